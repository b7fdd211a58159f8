package master.flame.danmaku.a;

// SKELETON
public class c_2 {
    public static class a_2 {
    }
}
