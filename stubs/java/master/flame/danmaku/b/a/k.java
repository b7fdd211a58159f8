package master.flame.danmaku.b.a;

// SKELETON
public class k {
}
