package master.flame.danmaku.a;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the danmaku library's filters: c() gives the shared set, a(name) turns a filter on. */
public class b_2 {
    /** The filter that drops an item repeating one already on screen. */
    public static final String DUPLICATE_MERGING_FILTER = "1012_Filter";

    private static final b_2 instance = new b_2();
    private final Set<String> enabled = new HashSet<>();

    public static b_2 c() {
        return instance;
    }

    public synchronized void a(String filterName) {
        enabled.add(filterName);
    }

    public synchronized boolean isEnabled(String filterName) {
        return enabled.contains(filterName);
    }
}
