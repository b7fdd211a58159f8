package master.flame.danmaku.ui.widget;

// SKELETON
public class DanmakuSurfaceView {
}
