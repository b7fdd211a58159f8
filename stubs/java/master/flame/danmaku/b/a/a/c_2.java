package master.flame.danmaku.b.a.a;

import master.flame.danmaku.b.a.k;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the danmaku library's list of comment items, kept in the order they were added. */
public class c_2 implements k {
    private final List<master.flame.danmaku.b.a.c_2> items = new ArrayList<>();

    @Override
    public synchronized void add(master.flame.danmaku.b.a.c_2 item) {
        items.add(item);
    }

    @Override
    public synchronized List<master.flame.danmaku.b.a.c_2> items() {
        return new ArrayList<>(items);
    }
}
