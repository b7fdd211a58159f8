package master.flame.danmaku.b.b;

import master.flame.danmaku.b.a.k;

/** Stand-in for the danmaku library's parser: a() gives the comment items to start with. */
public abstract class a_2 {
    protected abstract k a();

    public k parse() {
        return a();
    }
}
