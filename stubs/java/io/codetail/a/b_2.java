package io.codetail.a;

// SKELETON
public class b_2 {
    public static class b_3 {
    }
}
