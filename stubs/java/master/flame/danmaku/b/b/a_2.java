package master.flame.danmaku.b.b;

// SKELETON
public class a_2 {
}
