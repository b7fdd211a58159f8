package master.flame.danmaku.b.a;

/** Stand-in for the danmaku library's clock: the play position (ms) that the view draws at. */
public class e_2 {
    public long a;

    public e_2(long position) {
        a = position;
    }
}
