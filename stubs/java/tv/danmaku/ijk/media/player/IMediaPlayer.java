package tv.danmaku.ijk.media.player;

// SKELETON
public interface IMediaPlayer {
}
