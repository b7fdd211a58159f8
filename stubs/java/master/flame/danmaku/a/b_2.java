package master.flame.danmaku.a;

// SKELETON
public class b_2 {
}
