package io.codetail.a;

// SKELETON
public class e_2 {
}
