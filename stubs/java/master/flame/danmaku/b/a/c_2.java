package master.flame.danmaku.b.a;

/**
 * Stand-in for the danmaku library's comment item, with the fields that the app sets: a time (ms), b text,
 * d text colour, g shadow colour, i_2 text size (px), k padding (px), l priority, s live, x alpha (0..255).
 */
public class c_2 {
    public long a;
    public CharSequence b;
    public int d;
    public int g;
    public float i_2;
    public int k;
    public byte l;
    public boolean s;
    public int x = 255;

    /** The kind of item, 1 for one that scrolls from right to left. */
    public final int type;

    public c_2(int type) {
        this.type = type;
    }
}
