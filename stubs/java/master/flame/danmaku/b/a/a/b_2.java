package master.flame.danmaku.b.a.a;

// SKELETON
public class b_2 {
}
