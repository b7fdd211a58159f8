/*
 * Builds a share or invite screen in code: a centered image at the top, text lines under it and a
 * button area that a subclass supplies. onCreate reads the intent action. For "share" it takes the
 * resource type and object from the extras, fills the title, author, link and log fields for that
 * type, and lays out a cover with an overlay. For any other action it shows a small local image,
 * the app name and a footer. The cover loads asynchronously and sets image and imageState, which
 * getBitmap checks when a subclass button needs the picture; for comment shares the bitmap is
 * instead captured from an embedded fragment. startShareActivity packs the extras that onCreate
 * reads back.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ShareCommentFragment;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.GenericConcert;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.StreamUtils;
import org.xjy.android.image.listener.CommentListener;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public abstract class TencentShareAbstractActivity extends BaseActivity {
    /**
     * Type code from the "res_type" extra. The casts in onCreate tie 4 to MusicInfo, 0 to
     * PlayList, 3 to Album, 1 to Program, 5 to MV, 6 to Subject, 14 to Radio, 22 to GenericConcert
     * and 13 to Comment.
     */
    protected int resType;
    /**
     * The shared object. Its runtime class must match resType, because onCreate casts it without
     * checking.
     */
    protected Object resObj;
    /**
     * Optional text from the "yx_comment" extra. For songs (type 4), a non-empty value changes the
     * logged type from "song" to "lyric".
     */
    protected String yxComment;
    protected boolean motive;

    /**
     * Display and link fields that onCreate fills per resource type for subclasses to use. label
     * and authorLabel are set to empty strings for types that show no label.
     */
    protected String title;
    protected String label;
    protected String author;
    protected String authorLabel;
    protected String coverUrl;
    protected String shareUrl;
    /**
     * Stays null for songs, radios and concerts, since those branches never assign it.
     */
    protected String threadId;
    /**
     * Type string sent with each share click in logShareClick.
     */
    protected String type;
    protected long resId;

    /**
     * True only when the intent action equals "share"; any other action, including "invite" or
     * none, builds the invite layout.
     */
    protected boolean share;
    protected Resources resources;
    protected boolean nightMode;
    /**
     * 0xff333333 by day, or the theme's night variant of it; createNameView and
     * createInviteButtons reuse it.
     */
    protected int textColor;
    private int margin;

    protected Bitmap image;
    /**
     * 0 while the image is pending, 1 once a bitmap arrived, -1 after a failure. getBitmap hands
     * out image only in state 1.
     */
    protected int imageState;

    /**
     * Created only for comment shares (type 13) on a fresh start, and then used by the render
     * callbacks and onWindowFocusChanged.
     */
    private ShareCommentFragment commentFragment;
    private SimpleDraweeView imageView;
    /**
     * Set on the first window focus of a comment share. The fragment bitmap is captured only after
     * both the render callback and this focus have happened, whichever comes second.
     */
    private boolean focused;

    /**
     * Builds the whole view tree in code. Order matters because each view is placed by a
     * RelativeLayout rule: the name goes BELOW the image, the description BELOW the name, and the
     * subclass view BELOW whichever of these exists last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RelativeLayout rootLayout = new RelativeLayout(this);
        rootLayout.setId(R.id.content);
        setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        resources = getResources();
        ThemeResourceManager manager = ThemeResourceManager.getInstance();
        nightMode = manager.isNightMode();
        textColor = nightMode ? manager.getNightColor(0xff333333) : 0xff333333;
        int subtextColor = nightMode ? manager.getNightColor(0xff666666) : 0xff666666;
        margin = NeteaseMusicUtils.dpToPx(10);

        Intent intent = getIntent();
        share = "share".equals(intent.getAction());
        // The hierarchy is kept in a local that the callbacks capture, so placeholder and overlay
        // can still change after the view is added.
        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(resources).build();
        imageView = new SimpleDraweeView(this, hierarchy);
        imageView.setId(android.support.design.R.id.image);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.tencentShareImageMarginTop);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(imageView, layoutParams);

        if (share) {
            // init data
            resType = intent.getIntExtra("res_type", Integer.MIN_VALUE);
            resObj = intent.getSerializableExtra("res_obj");
            yxComment = intent.getStringExtra("yx_comment");
            motive = intent.getBooleanExtra("motive", false);

            // Without an object there is nothing to show: a diagnostic is logged, the activity
            // finishes, and the return skips the layout.
            if (resObj == null) {
                LogWriter.logWithArgs("sysdebug", new Object[]{"name", "TencentShareAbstractActivity", "action", intent.getAction(), "resType", resType, "comment", yxComment, "motive", motive});
                finish();
                return;
            }

            // Each branch derives resId, coverUrl, the texts and shareUrl. Most links are
            // formatted from a string resource with ApiRequest.host, the resource id and the
            // current user id. Type 13 matches no branch here and gets its title further down.
            if (resType == 4) {
                MusicInfo music = (MusicInfo) resObj;
                resId = music.getId();
                coverUrl = music.getAlbumCoverUrl();
                title = music.getMusicNameAndTransNames(null, false).toString();
                label = "";
                author = music.getSingerName();
                authorLabel = "";
                shareUrl = getString(R.string.trackUrl, ApiRequest.host, resId, SessionManager.getInstance().getUserId());
                type = TextUtils.isEmpty(yxComment) ? "song" : "lyric";
            } else if (resType == 0) {
                PlayList list = (PlayList) resObj;
                resId = list.getId();
                coverUrl = list.getCoverUrl();
                title = list.getName();
                label = getString(R.string.sharePlaylistLabel);
                author = list.getCreateUser().getNickname();
                authorLabel = getString(R.string.creatorLabel);
                // Playlist links also carry the creator's user id before the viewer's id.
                shareUrl = getString(R.string.playlistUrl, ApiRequest.host, resId, list.getCreateUser().getUserId(), SessionManager.getInstance().getUserId());
                threadId = String.valueOf(list.getThreadId());
                type = "list";
            } else if (resType == 3) {
                Album album = (Album) resObj;
                resId = album.getId();
                coverUrl = album.getImage();
                title = album.getName();
                label = getString(R.string.shareAlbumLabel);
                author = album.getArtistsName();
                authorLabel = getString(R.string.artistLabel);
                shareUrl = getString(R.string.albumUrl, ApiRequest.host, resId, SessionManager.getInstance().getUserId());
                threadId = album.getThreadId();
                type = "album";
            } else if (resType == 1) {
                Program program = (Program) resObj;
                resId = program.getId();
                coverUrl = program.getCoverUrl();
                title = program.getName();
                label = getString(R.string.shareProgramLabel);
                author = program.getBrand();
                authorLabel = "";
                // Program links carry the DJ's user id in the same position.
                shareUrl = getString(R.string.programUrl, ApiRequest.host, resId, program.getDj().getUserId(), SessionManager.getInstance().getUserId());
                threadId = program.getThreadId();
                type = "dj";
            } else if (resType == 5) {
                MV mv = (MV) resObj;
                resId = mv.getId();
                coverUrl = mv.getCover();
                title = mv.getName();
                label = getString(R.string.shareMVLabel);
                author = mv.getArtistName();
                authorLabel = getString(R.string.artistLabel);
                shareUrl = getString(R.string.mvUrl, ApiRequest.host, resId, SessionManager.getInstance().getUserId());
                threadId = mv.getCommentThreadId();
                type = "mv";
            } else if (resType == 6) {
                Subject subject = (Subject) resObj;
                resId = subject.getId();
                coverUrl = subject.getCoverUrl();
                title = subject.getMainTitle();
                label = getString(R.string.shareSubjectLabel);
                author = subject.getCreator().getNickname();
                authorLabel = getString(R.string.creatorLabel);
                // Appends a "userid" query parameter to the subject's own URL; for example
                // "…/t?a=1" with user 42 becomes "…/t?a=1&userid=42".
                shareUrl = Uri.parse(subject.getUrl()).buildUpon().appendQueryParameter("userid", SessionManager.getInstance().getUserId() + "").toString();
                threadId = subject.getThreadId();
                type = "topic";
            } else if (resType == 14) {
                Radio radio = (Radio) resObj;
                resId = radio.getRadioId();
                coverUrl = radio.getPicUrl();
                title = radio.getName();
                label = getString(R.string.shareRadioLabel);
                author = radio.getDj().getNickname();
                authorLabel = getString(R.string.creatorLabel);
                shareUrl = getString(R.string.radioUrl, ApiRequest.host, resId, SessionManager.getInstance().getUserId());
                type = "djradio";
            } else if (resType == 22) {
                GenericConcert concert = (GenericConcert) resObj;
                resId = concert.getId();
                coverUrl = concert.getCover();
                title = concert.getName();
                label = getString(R.string.shareConcert);
                // Concerts show their formatted time in the author line, labelled by timeLabel,
                // and share their own URL unchanged.
                author = concert.getFormatTime();
                authorLabel = getString(R.string.timeLabel);
                shareUrl = concert.getUrl();
                type = "concert";
            }

            // The disk placeholder shows until the cover loads; comment shares later replace it
            // with the captured bitmap.
            hierarchy.setPlaceholderImage(R.drawable.placeholder_disk_660, ScalingUtils.ScaleType.CENTER_CROP);
            int topRuleId;
            // a shared comment is rendered into an image by the comment fragment
            if (resType == 13) {
                // Runs only on a fresh start. When the activity is recreated with saved state,
                // this block is skipped.
                if (savedInstanceState == null) {
                    final FrameLayout container = new FrameLayout(this);
                    container.setId(R.id.container);
                    // Inserted at index 0, so the full-size container is drawn behind the image
                    // and the buttons.
                    rootLayout.addView(container, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    Bundle args = new Bundle();
                    args.putSerializable("comment", (Comment) resObj);
                    commentFragment = (ShareCommentFragment) Fragment.instantiate(this, ShareCommentFragment.class.getName(), args);
                    commentFragment.setCallback(new CommentListener() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                            // Both callbacks copy shareUrl from the fragment. If the window has no
                            // focus yet, onWindowFocusChanged does the capture later.
                            imageState = 1;
                            shareUrl = commentFragment.getShareUrl();
                            if (focused) {
                                image = commentFragment.captureBitmap();
                                hierarchy.setPlaceholderImage(new BitmapDrawable(image));
                            }
                        }

                        @Override
                        public void onFailure(String msg, Throwable t) {
                            // A failure still captures and shows what the fragment drew, but
                            // imageState -1 makes getBitmap refuse it.
                            imageState = -1;
                            shareUrl = commentFragment.getShareUrl();
                            if (focused) {
                                image = commentFragment.captureBitmap();
                                hierarchy.setPlaceholderImage(new BitmapDrawable(image));
                            }
                        }
                    });
                    getSupportFragmentManager().beginTransaction().add(R.id.container, commentFragment).commit();
                }
                title = getString(R.string.commentShare);
                // A 230dp square. No name or description views are created here, so topRuleId
                // points at the image itself.
                layoutParams.width = layoutParams.height = NeteaseMusicUtils.dpToPx(230);
                Drawable shareCover = resources.getDrawable(R.drawable.share_cover);
                // At night a black layer with alpha 0x4d (about 30%) is stacked over the frame to
                // darken it.
                hierarchy.setOverlayImage(nightMode ? new LayerDrawable(new Drawable[]{shareCover, new ColorDrawable(0x4d000000)}) : shareCover);
                topRuleId = android.support.design.R.id.image;
            } else {
                if (resType == 5) {
                    // MVs use a 308x173dp landscape frame with their own overlay; every other type
                    // gets a 173dp square.
                    layoutParams.width = NeteaseMusicUtils.dpToPx(308);
                    layoutParams.height = NeteaseMusicUtils.dpToPx(173);
                    Drawable shareCover = resources.getDrawable(R.drawable.share_cover_mv);
                    hierarchy.setOverlayImage(nightMode ? new LayerDrawable(new Drawable[]{shareCover, new ColorDrawable(0x4d000000)}) : shareCover);
                } else {
                    layoutParams.height = layoutParams.width = NeteaseMusicUtils.dpToPx(173);
                    Drawable shareCover = resources.getDrawable(R.drawable.share_cover);
                    hierarchy.setOverlayImage(nightMode ? new LayerDrawable(new Drawable[]{shareCover, new ColorDrawable(0x4d000000)}) : shareCover);
                }
                createNameView(rootLayout).setText(title);

                TextView descView = new TextView(this);
                descView.setId(R.id.desc);
                descView.setGravity(Gravity.CENTER);
                descView.setTextSize(12);
                descView.setTextColor(subtextColor);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(-1, -2);
                descParams.addRule(RelativeLayout.BELOW, R.id.name);
                descParams.topMargin = NeteaseMusicUtils.dpToPx(6);
                descParams.leftMargin = descParams.rightMargin = margin;
                rootLayout.addView(descView, descParams);
                descView.setText(author);
                topRuleId = R.id.desc;
            }

            // The subclass view must already carry RelativeLayout.LayoutParams, because they are
            // cast here and reused in addView.
            View view = createContentView(rootLayout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, topRuleId);
            params.topMargin = resources.getDimensionPixelSize(R.dimen.tencentShareButtonsMarginTop);
            rootLayout.addView(view, params);
        } else {
            // Invite layout: fade 0 shows the image at once, the frame is 76dp, and coverUrl is a
            // local resource URI, so the loader below still runs.
            hierarchy.setFadeDuration(0);
            if (nightMode)
                hierarchy.setOverlayImage(new ColorDrawable(0x4d000000));
            layoutParams.width = layoutParams.height = NeteaseMusicUtils.dpToPx(76);
            coverUrl = "res:///2130838188";
            createNameView(rootLayout).setText(resources.getString(R.string.appName));
            // createFooterView has the same contract: RelativeLayout.LayoutParams, with the view
            // not yet attached.
            View view = createFooterView(rootLayout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.name);
            params.topMargin = resources.getDimensionPixelSize(R.dimen.tencentShareButtonsMarginTop);
            rootLayout.addView(view, params);
        }

        // Comment shares never set coverUrl, so they skip this load and take their image from the
        // fragment.
        if (!TextUtils.isEmpty(coverUrl)) {
            // The listener is built with this activity and records the loaded bitmap for
            // getBitmap.
            FrescoImageHelper.setImageCached(imageView, coverUrl, new FrescoImageHelper.LifecycleImageListener(this) {
                @Override
                public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                    imageState = 1;
                    image = bitmap;
                }

                @Override
                public void onFailureUnchecked(String msg, Throwable t) {
                    imageState = -1;
                }
            });
        }
    }

    /**
     * Supplies the invite-mode footer, placed under the name view.
     */
    protected abstract View createFooterView(ViewGroup parent);

    /**
     * Supplies the share-mode buttons, placed under the description, or under the image for
     * comments.
     */
    protected abstract View createContentView(ViewGroup parent);

    /**
     * Called once on either path. Its R.id.name is the anchor for the description and the footer.
     */
    private TextView createNameView(final RelativeLayout rootLayout) {
        TextView nameView = new TextView(this);
        nameView.setId(R.id.name);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextSize(16);
        nameView.setTextColor(textColor);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(-1, -2);
        nameParams.addRule(RelativeLayout.BELOW, android.support.design.R.id.image);
        nameParams.topMargin = NeteaseMusicUtils.dpToPx(24);
        nameParams.leftMargin = nameParams.rightMargin = margin;
        rootLayout.addView(nameView, nameParams);
        return nameView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && resType == 13) {
            focused = true;
            // A non-zero imageState means the fragment already reported, so the capture happens
            // here. Otherwise the callback captures, now that focused is true.
            if (imageState != 0 && commentFragment != null) {
                image = commentFragment.captureBitmap();
                imageView.getHierarchy().setPlaceholderImage(new BitmapDrawable(image));
            }
        }
    }

    /**
     * Inflates two buttons with text and themed icons from the given drawable ids. Subclasses
     * index the result as [layout, sessionBtn, sessionText, timelineBtn, timelineText].
     */
    protected View[] createInviteButtons(ViewGroup parent, int sessionId, int timelineId) {
        View sessionBtn, timelineBtn;
        TextView sessionText, timelineText;

        View layout = LayoutInflater.from(this).inflate(R.layout.wx_invite, parent, false);
        sessionBtn = layout.findViewById(R.id.sessionBtn);
        sessionText = (TextView) layout.findViewById(R.id.sessionText);
        timelineBtn = layout.findViewById(R.id.timelineBtn);
        timelineText = (TextView) layout.findViewById(R.id.timelineText);

        StateListDrawable draw = SelectorDrawables.createStateListDrawable(nightMode ? R.drawable.btn_white_normal_night_prs : R.drawable.btn_white_normal_prs, 0, 0, nightMode ? R.drawable.btn_white_normal_night : R.drawable.btn_white_normal);
        Drawable sessionIcon = resources.getDrawable(sessionId);
        Drawable timelineIcon = resources.getDrawable(timelineId);
        if (nightMode) {
            // mutate() keeps the night color filter from spreading to other drawables loaded from
            // the same resource.
            sessionIcon.mutate().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
            timelineIcon.mutate().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
        }
        sessionBtn.setBackgroundDrawable(draw);
        sessionText.setTextColor(textColor);
        sessionText.setCompoundDrawablesWithIntrinsicBounds(sessionIcon, null, null, null);
        // The second button gets a fresh copy from the constant state, because one Drawable
        // instance keeps one state and one set of bounds and cannot back two views.
        timelineBtn.setBackgroundDrawable(draw.getConstantState().newDrawable());
        timelineText.setTextColor(textColor);
        timelineText.setCompoundDrawablesWithIntrinsicBounds(timelineIcon, null, null, null);
        return new View[]{layout, sessionBtn, sessionText, timelineBtn, timelineText};
    }

    /**
     * Returns null and shows a toast while the image is pending (0) or has failed (-1); callers
     * must handle null.
     */
    protected Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (imageState == 0) {
            PlaybackDialogs.showToastResId(R.string.loadingImage);
        } else if (imageState == -1) {
            PlaybackDialogs.showToastResId(R.string.imageLoadFailedAndRetry);
        } else {
            bitmap = image;
        }
        return bitmap;
    }

    /**
     * Type codes 1–6 map to action names that are logged with this.type and resId in share mode.
     * In invite mode only codes 1 and 2 log an event.
     */
    protected void logShareClick(int type) {
        if (share) {
            String action = null;
            switch (type) {
                case 1:
                    LogWriter.logEvent("l132");
                    action = "towxsession";
                    break;
                case 2:
                    LogWriter.logEvent("l133");
                    action = "towxtimeline";
                    break;
                case 3:
                    action = "toqq";
                    break;
                case 4:
                    action = "toqzone";
                    break;
                case 5:
                    LogWriter.logEvent("l162");
                    action = "toyxsession";
                    break;
                case 6:
                    LogWriter.logEvent("l163");
                    action = "toyxtimeline";
                    break;
            }
            LogWriter.logWithArgs(action, new Object[]{"type", this.type, "id", resId});
        } else {
            if (type == 1) {
                LogWriter.logEvent("f1441");
            } else if (type == 2) {
                LogWriter.logEvent("f1442");
            }
        }
    }

    /**
     * Scales to fit within 150x150, then JPEG-encodes at quality 75. The result is null on any
     * Throwable as well as when oversized, so callers need a fallback.
     */
    public static byte[] compressThumbnail(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            Bitmap bitmap = ImageUtils.scaleToFit(bmp, 150, 150, true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            result = baos.toByteArray();
            // thumbnails larger than 32 KB are not returned
            if (result.length > 32768)
                result = null;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure.
            StreamUtils.closeQuietly(baos);
        }
        return result;
    }

    /**
     * Invite intents carry only the action. Share intents carry the extras that onCreate reads,
     * and a null resObj there makes the activity finish at once.
     */
    protected static void startShareActivity(Context context, Class<?> clazz, boolean invite, int resType, Serializable resObj, String comment, boolean motive) {
        Intent intent = new Intent(context, clazz);
        if (invite) {
            intent.setAction("invite");
        } else {
            intent.setAction("share");
            intent.putExtra("res_type", resType);
            intent.putExtra("res_obj", resObj);
            // An empty comment is left out, so onCreate reads null and type 4 logs as "song".
            if (!TextUtils.isEmpty(comment))
                intent.putExtra("yx_comment", comment);
            intent.putExtra("motive", motive);
        }
        context.startActivity(intent);
    }
}
