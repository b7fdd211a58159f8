package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for ijkplayer's video view, on the platform's VideoView and MediaPlayer: it plays the stream it is given,
 * shows the buffering indicator while the player buffers, and hands the player's events to ijkplayer's listeners.
 * The choice of hardware decoding is left to the platform.
 */
public class VideoView extends android.widget.VideoView {
    private View bufferingIndicator;
    private int openMediaCodec;
    private MediaPlayer player;

    private final IMediaPlayer mediaPlayer = new IMediaPlayer() {
        @Override
        public boolean isPlaying() {
            return VideoView.this.isPlaying();
        }

        @Override
        public int getVideoWidth() {
            return player != null ? player.getVideoWidth() : 0;
        }

        @Override
        public int getVideoHeight() {
            return player != null ? player.getVideoHeight() : 0;
        }
    };

    public VideoView(Context context) {
        super(context);
        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (bufferingIndicator != null) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        bufferingIndicator.setVisibility(View.VISIBLE);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        bufferingIndicator.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
    }

    public void setMediaBufferingIndicator(View indicator) {
        bufferingIndicator = indicator;
    }

    /** 1 asks for hardware decoding; the platform player decides by itself. */
    public void setOpenMediaCodec(int openMediaCodec) {
        this.openMediaCodec = openMediaCodec;
    }

    @Override
    public void setVideoPath(String path) {
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(View.VISIBLE);
        }
        super.setVideoPath(path);
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player = mp;
                if (bufferingIndicator != null) {
                    bufferingIndicator.setVisibility(View.GONE);
                }
                if (listener != null) {
                    listener.onPrepared(mediaPlayer);
                }
            }
        });
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onCompletion(mediaPlayer);
                }
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (bufferingIndicator != null) {
                    bufferingIndicator.setVisibility(View.GONE);
                }
                return listener != null && listener.onError(mediaPlayer, what, extra);
            }
        });
    }
}
