package master.flame.danmaku.b.a;

// SKELETON
public class e_2 {
}
