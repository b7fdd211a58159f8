package master.flame.danmaku.b.a.a;

// SKELETON
public class c_2 {
}
