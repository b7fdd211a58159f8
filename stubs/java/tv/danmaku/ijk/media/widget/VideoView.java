package tv.danmaku.ijk.media.widget;

// SKELETON
public class VideoView {
}
