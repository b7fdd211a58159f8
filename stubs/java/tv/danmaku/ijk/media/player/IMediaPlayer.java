package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's player interface, with its listeners of preparation, completion and errors. */
public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    boolean isPlaying();

    int getVideoWidth();

    int getVideoHeight();
}
