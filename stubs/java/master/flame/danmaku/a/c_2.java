package master.flame.danmaku.a;

import master.flame.danmaku.b.a.e_2;

/** Stand-in for the danmaku library's draw driver, here only its callback. */
public final class c_2 {
    private c_2() {
    }

    /** Hears that the view is ready to play (a()), and of each frame's clock (a(timer)). */
    public interface a_2 {
        void a();

        void a(e_2 timer);
    }
}
