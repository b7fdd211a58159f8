package master.flame.danmaku.b.a.a;

/** Stand-in for the danmaku library's global settings: a(speedFactor) scales scrolling time, a(merge) merges repeats. */
public class b_2 {
    public static final b_2 a = new b_2();

    private float scrollSpeedFactor = 1f;
    private boolean duplicateMerging;

    public b_2 a(float scrollSpeedFactor) {
        if (scrollSpeedFactor > 0) {
            this.scrollSpeedFactor = scrollSpeedFactor;
        }
        return this;
    }

    public b_2 a(boolean duplicateMerging) {
        this.duplicateMerging = duplicateMerging;
        return this;
    }

    public float getScrollSpeedFactor() {
        return scrollSpeedFactor;
    }

    public boolean isDuplicateMerging() {
        return duplicateMerging;
    }
}
