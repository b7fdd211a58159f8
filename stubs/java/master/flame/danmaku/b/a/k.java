package master.flame.danmaku.b.a;

import java.util.List;

/** Stand-in for the danmaku library's collection of comment items. */
public interface k {
    void add(c_2 item);

    List<c_2> items();
}
