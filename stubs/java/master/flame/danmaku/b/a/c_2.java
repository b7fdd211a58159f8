package master.flame.danmaku.b.a;

// SKELETON
public class c_2 {
}
