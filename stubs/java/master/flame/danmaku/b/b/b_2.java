package master.flame.danmaku.b.b;

import master.flame.danmaku.b.a.c_2;

/** Stand-in for the danmaku library's item factory: a(type) makes an empty comment item of that kind. */
public final class b_2 {
    private b_2() {
    }

    public static c_2 a(int type) {
        return new c_2(type);
    }
}
