package master.flame.danmaku.b.b;

// SKELETON
public class b_2 {
}
