/*
 * Builds the compose screen for posting a status or sharing one resource, reading the action type,
 * resource, preset text and topic from the host activity's intent and laying out a resource
 * preview, an edit box, an optional picture strip and an optional sync panel. Action types 3, 4
 * and 5 form the status mode, which hands the post to PostStatusManager and closes at once. Action
 * type 1 posts through PostStatusTask, and action type 2 sends to the uids parsed from the
 * fragment arguments through ShareToFriendsTask. Picked pictures live as path-tagged child views
 * of picContainer, which the chooser result rebuilds and the send paths read back. A text watcher
 * keeps a preset emotion topic from being edited away.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.PictureChooserActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.activity.Share2FriendActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.GenericConcert;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.module.binding.AnonymousLoginHelper;
import com.netease.cloudmusic.module.poststatus.LyricsSource;
import com.netease.cloudmusic.module.poststatus.PostStatusManager;
import com.netease.cloudmusic.module.poststatus.ShareStatusTask;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.StringUtils;

import org.xjy.android.image.listener.CommentListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends CommentBarFragment {

    /**
     * Tag under which the sync fragment is added to the child fragment manager; onActivityResult
     * looks it up by this tag so the deferred add happens at most once.
     */
    private final String syncFragmentTag = "sync_share_fragment";

    /**
     * isStatusMode holds for action types 3, 4 and 5. pendingSync marks a sync panel that was
     * created but held back until a resource is picked, which happens only for action type 3.
     * motive comes from the intent and makes a successful share call
     * AppPreferences.disableShareExciteThisMonth.
     */
    private boolean isStatusMode, pendingSync, motive;

    /**
     * Created in onCreateView unless the resource is a MusicInfo whose canShare() is false, or the
     * action type is 2; while it is null, every send path passes an empty list of selected sns
     * types.
     */
    private ShareSyncFragment syncFragment;

    /**
     * The item being shared, taken from the "resource_obj" extra or from the picker result. Its
     * runtime class must match resourceType, because the type switches below cast it without
     * checking.
     */
    private Serializable resource;
    /**
     * Receiver uids parsed from the "target" argument. It stays null when there is no such
     * argument, and action type 2 then refuses to send.
     */
    private ArrayList<Long> targetUids;
    private RelativeLayout resBlock;
    private FrameLayout imageContainer;
    private String coverUrl;
    private TextView nameText;
    /**
     * Horizontal strip of picked pictures. Each picture view carries its file path as its tag,
     * while the add button carries none, so the senders collect tags and skip empty ones.
     */
    private LinearLayout picContainer;
    private ImageView addPicButton, pictureButton;

    private PostStatusTask postTask;
    private ShareToFriendsTask shareTask;
    private ShareCommentFragment commentFragment;
    private int resourceType;
    private int actionType;
    private long tagId;
    private String tagName, presetContent;
    /**
     * Set by the ShareCommentFragment callback once its bitmap is ready; PostStatusTask captures
     * the comment image only when this is true, so an early tap shares without it.
     */
    private boolean commentReady = false;

    /**
     * Theme-adjusted text colors. They are assigned before bindExtraView runs, so the edit box
     * receives the night variants when night mode is on.
     */
    private int textColor;
    private int hintColor;


    /**
     * Span that draws its text inside a stroked rectangle in bgColor, sized by the text plus
     * padding. The constructor's second value is applied as the paint's text size, and the
     * rectangle is drawn with square corners.
     */
    public static class OutlineTagSpan extends ReplacementSpan {

        private int bgColor;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private CharSequence text;
        private int radius;
        private int width;
        private int baseline;
        private int height;

        public OutlineTagSpan(int bgColor, int defaultRadius) {
            this.bgColor = bgColor;
            radius = defaultRadius;
        }

        public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The text slice is cached on the first measurement only, so later measurements keep
            // drawing that first slice.
            if (this.text == null) {
                this.text = text.subSequence(start, end);
            }
            // baseline first holds ascent + descent of the paint's current font, then becomes
            // (that sum - height) / 2, the offset from the line's baseline y to the rectangle's
            // top. Example: ascent -28 and descent 7 give -21; with height 30 the offset is (-21 -
            // 30) / 2 = -25, so the box top sits 25px above the baseline.
            Paint.FontMetricsInt defaultFm = paint.getFontMetricsInt();
            baseline = defaultFm.descent + defaultFm.ascent;
            // Changes the text size of the passed paint before measuring, so width and height
            // below reflect the span's own smaller text rather than the line's text.
            paint.setTextSize(radius);
            // Width is the measured text plus left and right padding; returning it reserves
            // exactly that horizontal space in the line.
            width = (int) paint.measureText(text, start, end) + paddingLeft + paddingRight;
            Paint.FontMetricsInt fmTxt = paint.getFontMetricsInt();
            // Height uses top and bottom of the resized font, which span the whole glyph box, plus
            // vertical padding; with the padding of 0 used below it equals the font box.
            height = fmTxt.bottom - fmTxt.top + paddingTop + paddingBottom;
            baseline = (baseline - height) / 2;
            return width;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            // Color and STROKE are set on the paint itself, so both the rectangle outline and the
            // text are drawn in bgColor.
            paint.setColor(bgColor);
            paint.setStyle(Paint.Style.STROKE);
            int rectTop = baseline + y;
            canvas.drawRect(x, rectTop, x + width, rectTop + height, paint);
            // Text starts after the left padding; its y is the rectangle top plus top padding
            // minus fm.top, and since fm.top is negative this pushes the glyphs down inside the
            // box. Example: rectTop 100, paddingTop 0, top -12 gives y 112.
            canvas.drawText(this.text != null ? this.text : text, start, end, x + paddingLeft, rectTop + paddingTop - paint.getFontMetrics().top, paint);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final FragmentActivity activity = getActivity();

        // All launch parameters come from the host activity's intent; only the share targets come
        // from this fragment's arguments, read at the end.
        Intent intent = activity.getIntent();
        actionType = intent.getIntExtra("action_type", 0);
        resource = intent.getSerializableExtra("resource_obj");
        // Integer.MIN_VALUE stands for "no resource". It is forced when the object extra is
        // missing even if a type was sent, so none of the type branches below casts a null
        // resource.
        resourceType = intent.getIntExtra("resource_type", Integer.MIN_VALUE);
        if (resource == null) {
            resourceType = Integer.MIN_VALUE;
        }
        presetContent = intent.getStringExtra("preset_content");
        motive = intent.getBooleanExtra("motive", false);
        tagId = intent.getLongExtra("tag_id", 0);
        tagName = intent.getStringExtra("tag_name");

        // Action type 2 and any unlisted value keep the title the activity already has.
        if (actionType == 4) {
            activity.setTitle(R.string.postStatusForAttendingActivity);
        } else if (actionType == 5) {
            activity.setTitle(R.string.postStatusForAttendingMeetting);
        } else if (actionType == 3) {
            activity.setTitle(R.string.postStatus);
        } else if (actionType == 1) {
            activity.setTitle(R.string.shareToALL);
        }

        // Day colors as ARGB; in night mode each one is mapped through themeManager.getNightColor.
        int contentBgColor = 0xffffffff, windowBackgroundColor = 0xfff2f4f5, lineColor = 0x19000000;
        textColor = 0xff333333;
        hintColor = 0xff999999;

        if (nightMode) {
            contentBgColor = themeManager.getNightColor(contentBgColor);
            textColor = themeManager.getNightColor(textColor);
            hintColor = themeManager.getNightColor(hintColor);
            lineColor = themeManager.getNightColor(lineColor);
            windowBackgroundColor = themeManager.getNightColor(windowBackgroundColor);
        }

        isStatusMode = actionType == 3 || actionType == 4 || actionType == 5;

        View root = inflater.inflate(R.layout.fragment_share, container, false);
        LinearLayout content = (LinearLayout) root.findViewById(R.id.content);
        // Must run after textColor and hintColor are set and before editText is filled below,
        // because it assigns editText and applies those colors to it.
        bindExtraView(root);
        View line = root.findViewById(R.id.divider);
        line.setBackgroundColor(lineColor);

        resBlock = (RelativeLayout) root.findViewById(R.id.resBlock);
        imageContainer = (FrameLayout) root.findViewById(R.id.imageContainer);
        SimpleDraweeView coverImage = (SimpleDraweeView) root.findViewById(R.id.image);
        nameText = (TextView) root.findViewById(R.id.name);

        root.setBackgroundColor(windowBackgroundColor);
        content.setBackgroundColor(contentBgColor);
        View toolbar = root.findViewById(R.id.tools);
        toolbar.setBackgroundColor(contentBgColor);

        nameText.setTextColor(textColor);
        root.findViewById(R.id.line).setBackgroundColor(lineColor);

        // A preset topic is written as its formatted tag text followed by a space, with the cursor
        // at the end so typing continues after it. Outside status mode a non-empty preset_content
        // later replaces it.
        if (StringUtils.isNotBlank(tagName)) {
            String defaultText = getTagText() + " ";
            editText.setText(defaultText);
            editText.setSelection(defaultText.length());
        }

        GenericDraweeHierarchy hierarchy = coverImage.getHierarchy();
        if (isStatusMode) { // 发状态模式
            if (nightMode) {
                hierarchy.setOverlayImage(new ColorDrawable(0x4d000000));
            }
            // Status mode shrinks the block to a 50dp row with a 24dp icon and turns it into a
            // button that opens SearchActivity in select mode with request code 10012, whose
            // result sets the resource in onActivityResult.
            resBlock.getLayoutParams().height = NeteaseMusicUtils.dpToPx(50f);
            ViewGroup.LayoutParams params = coverImage.getLayoutParams();
            params.height = params.width = NeteaseMusicUtils.dpToPx(24f);
            int padding = resBlock.getPaddingLeft();
            resBlock.setBackgroundResource(nightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);
            resBlock.setPadding(padding, 0, padding, 0);
            resBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("e1147");
                    SearchActivity.startForSelect(getActivity(), 10012);
                }
            });
            hierarchy.setPlaceholderImage(R.drawable.nact_icn_music);
            // The hint text differs when the preset topic matches the emotion tag pattern.
            nameText.setText(hasEmotionTag() ? R.string.addMusicToStatusHintFromTrackActivity : R.string.addMusicToStatus);
            ImageView arrow = (ImageView) root.findViewById(R.id.arrow);
            if (nightMode) {
                arrow.setColorFilter(0xff303134, PorterDuff.Mode.SRC_ATOP);
            }
            arrow.setVisibility(View.VISIBLE);
            // A resource passed in the intent is shown at once, which also re-derives resourceType
            // from its class.
            if (resource != null) {
                refreshResourceInfo();
            }
            // The picker opens automatically only on first creation; after a recreation
            // savedInstanceState is non-null, so it is not launched again.
            if (intent.getBooleanExtra("auto_resource", false) && savedInstanceState == null) {
                resBlock.performClick();
            }
        } else {
            if (nightMode) {
                hierarchy.setOverlayImage(new ColorDrawable(0x4d000000));
            } else {
                GradientDrawable coverBorder = new GradientDrawable();
                coverBorder.setShape(GradientDrawable.RECTANGLE);
                coverBorder.setStroke(1, 0x19000000);
                hierarchy.setOverlayImage(coverBorder);
            }
            // Concert rows, type 22, are 70dp tall to fit the two-line name set further down;
            // every other type uses 56dp.
            int height = 56;
            if (resourceType == 22) {
                height = 70;
            }
            resBlock.getLayoutParams().height = NeteaseMusicUtils.dpToPx((float) height);

            TextView subText = (TextView) root.findViewById(R.id.subText);
            subText.setTextColor(hintColor);
            String name = null, artist = null;

            // Each branch casts resource to the class matching resourceType and fills the cover
            // URL, title and subtitle. An unlisted type leaves all three null.
            if (resourceType == 4) {
                MusicInfo music = (MusicInfo) resource;
                coverUrl = music.getAlbum().getImage();
                name = music.getMusicNameAndTransNames(null, false).toString();
                artist = getString(R.string.artistLabel) + music.getSingerName();
            } else if (resourceType == 0) {
                PlayList pl = (PlayList) resource;
                coverUrl = pl.getCoverUrl();
                name = pl.getName();
                artist = getString(R.string.creator, pl.getCreateUser().getNickname());
                // High-quality playlists get a badge image stacked over the cover inside the frame
                // container.
                if (pl.isHighQuality()) {
                    ImageView titleImg = new ImageView(activity);
                    if (nightMode) {
                        titleImg.setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
                    }
                    titleImg.setImageResource(R.drawable.list_sup_hot_sml);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageContainer.addView(titleImg, params);
                }
            } else if (resourceType == 1) {
                Program array = (Program) resource;
                coverUrl = array.getCoverUrl();
                name = array.getName();
                artist = array.getBrand();
            } else if (resourceType == 3) {
                Album obj = (Album) resource;
                coverUrl = obj.getImage();
                name = obj.getName();
                artist = getString(R.string.artistLabel) + obj.getArtistsName();
                // The album cover is widened to 50dp with a background drawable, padded 1dp on
                // three sides and 8dp on the right so the background shows around the image.
                coverImage.getLayoutParams().width = NeteaseMusicUtils.dpToPx(50f);
                coverImage.setBackgroundResource(R.drawable.nact_cover_alb);
                int borderWidth = NeteaseMusicUtils.dpToPx(1f),
                        rightMargin = NeteaseMusicUtils.dpToPx(8f);
                coverImage.setPadding(borderWidth, borderWidth, rightMargin, borderWidth);
            } else if (resourceType == 5) {
                MV mv = (MV) resource;
                coverUrl = mv.getCover();
                name = mv.getName();
                artist = getString(R.string.artistLabel) + mv.getArtistName();
                // MV covers are 77dp wide, and a plain view of the same size with an overlay
                // background is stacked over them.
                ViewGroup.LayoutParams params = coverImage.getLayoutParams();
                params.width = NeteaseMusicUtils.dpToPx(77f);
                hierarchy.setPlaceholderImage(R.drawable.placeholder_disk_150);
                View cover = new View(activity);
                cover.setBackgroundResource(R.drawable.act_cover_mv);
                imageContainer.addView(cover, new ViewGroup.LayoutParams(params.width, params.height));
            } else if (resourceType == 6) {
                Subject dj = (Subject) resource;
                coverUrl = dj.getCoverUrl();
                name = getString(R.string.column) + " " + dj.getMainTitle();
                artist = getString(R.string.subjectByWho, dj.getCreator().getNickname());
            } else if (resourceType == 14) {
                Radio dj = (Radio) resource;
                coverUrl = dj.getPicUrl();
                name = dj.getName();
                artist = dj.getDj().getNickname();
            } else if (resourceType == 13) {
                Comment comment = (Comment) resource;
                name = getString(R.string.commentFormat3, comment.getUser().getNickname(), comment.getContent());
            } else if (resourceType == 22) {
                GenericConcert concert = (GenericConcert) resource;
                coverUrl = concert.getCover();
                name = getString(R.string.concert) + " " + concert.getName();
                artist = concert.getFormatTime();
                // The concert cover grows to 56dp high and the name may wrap to two lines with 4dp
                // extra spacing.
                coverImage.getLayoutParams().height = NeteaseMusicUtils.dpToPx(56f);
                nameText.setSingleLine(false);
                nameText.setMaxLines(2);
                nameText.setLineSpacing(NeteaseMusicUtils.dpToPx(4f), 1f);
            }
            // Non-empty preset text replaces whatever was written into the edit box, including the
            // preset topic text.
            if (!TextUtils.isEmpty(presetContent)) {
                editText.setText(presetContent);
            }
            // Comments have no cover or subtitle; the name line shows the formatted comment run
            // through EmotionView.parseEmotions.
            if (resourceType == 13) {
                imageContainer.setVisibility(View.GONE);
                subText.setVisibility(View.GONE);
                nameText.setText(EmotionView.parseEmotions(null, new SpannableString(name), true));
                nameText.setFocusable(false);
                // For action type 1 on first creation a ShareCommentFragment renders the comment;
                // its callback flips commentReady, which PostStatusTask checks before capturing
                // the bitmap.
                if (actionType == 1 && savedInstanceState == null) {
                    Bundle args = new Bundle();
                    args.putSerializable("comment", resource);
                    commentFragment = (ShareCommentFragment) Fragment.instantiate(activity,
                            ShareCommentFragment.class.getName(), args);
                    commentFragment.setCallback(new CommentListener() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory, ExecutorSupplier executorSupplier) {
                            commentReady = true;
                        }
                    });
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.commentContainer, commentFragment).commit();
                }
            } else {
                FrescoImageHelper.loadImage(coverImage, coverUrl);
                // For topic (6) and concert (22) names the first two characters get an outlined
                // span in the theme color, with 10dp text and 2dp side padding.
                if (resourceType == 6 || resourceType == 22) {
                    SpannableString sp = new SpannableString(name);
                    OutlineTagSpan span = new OutlineTagSpan(themeManager.getThemeColor(), NeteaseMusicUtils.dpToPx(10f));
                    int padding = NeteaseMusicUtils.dpToPx(2f);
                    span.setPadding(padding, 0, padding, 0);
                    sp.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameText.setText(sp);
                } else {
                    nameText.setText(name);
                }
                subText.setVisibility(View.VISIBLE);
                subText.setText(artist);
            }
        }

        // For action type 2 everything in this block is skipped, so no at or topic buttons, no
        // picture strip and no sync panel are shown.
        if (actionType != 2) {

            atButton.setVisibility(View.VISIBLE);
            // The topic button stays hidden when the preset topic is an emotion tag, matching what
            // bindExtraView does.
            if (!hasEmotionTag()) {
                topicButton.setVisibility(View.VISIBLE);
            }

            if (nightMode) {
                ThemeUtils.tintDrawable(atButton.getDrawable(), 0xff5d5d63);
                ThemeUtils.tintDrawable(topicButton.getDrawable(), 0xff5d5d63);
            }

            // The picture strip is offered in status mode, and for action type 1 only when the
            // resource type is 4, 0, 3, 14 or 1.
            if (isStatusMode || (actionType == 1 &&
                    (resourceType == 4 ||
                            resourceType == 0 ||
                            resourceType == 3 ||
                            resourceType == 14 ||
                            resourceType == 1))) {
                HorizontalScrollView scrollView = new HorizontalScrollView(activity);
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setHorizontalFadingEdgeEnabled(false);
                // The scroll view is inserted at index 1 of content, right after its first child.
                content.addView(scrollView, 1, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                picContainer = new LinearLayout(activity);
                picContainer.setGravity(Gravity.CENTER_VERTICAL);
                picContainer.setOrientation(LinearLayout.HORIZONTAL);
                int padding = NeteaseMusicUtils.dpToPx(10f);
                picContainer.setPadding(padding, 0, padding, 0);
                scrollView.addView(picContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // The add button is the strip's trailing item; the picture count is bounded by
                // keeping at most four children in total, as onActivityResult does.
                addPicButton = new ImageView(activity);
                int picWidth = NeteaseMusicUtils.dpToPx(82f);
                addPicButton.setLayoutParams(new LinearLayout.LayoutParams(picWidth, picWidth));
                int top = NeteaseMusicUtils.dpToPx(5f);
                addPicButton.setPadding(0, top, top, 0);
                addPicButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (nightMode) {
                    addPicButton.setColorFilter(0xff5d5d63, PorterDuff.Mode.SRC_ATOP);
                }
                addPicButton.setImageDrawable(SelectorDrawables.createSelector(R.drawable.nact_btn_addmusic_prs, 0, 0,
                        R.drawable.nact_btn_addmusic));
                addPicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add tile delegates to the toolbar picture button, so both go through
                        // the same launch path and checks.
                        pictureButton.performClick();
                    }
                });
                picContainer.addView(addPicButton);
                pictureButton = (ImageView) root.findViewById(R.id.pictureBtn);
                pictureButton.setVisibility(View.VISIBLE);
                if (nightMode) {
                    ThemeUtils.tintDrawable(pictureButton.getDrawable(), 0xff5d5d63);
                }

                pictureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isStatusMode) {
                            LogWriter.logEvent("e1148");
                        } else {
                            LogWriter.logEvent("l119");
                        }
                        // Picking pictures requires mounted external storage; otherwise a toast is
                        // shown and the chooser does not open.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            PlaybackDialogs.showToastResId(R.string.noSd);
                            return;
                        }
                        // Current picture paths are passed as "checked_pictures" so the chooser
                        // can start from them; the add button has no tag and is skipped.
                        ArrayList<String> list = new ArrayList<>();
                        int count = picContainer == null ? 0 : picContainer.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View itemView = picContainer.getChildAt(i);
                            String image = (String) itemView.getTag();
                            if (image != null) {
                                list.add(image);
                            }
                        }
                        Intent intent = new Intent(activity, PictureChooserActivity.class);
                        intent.putStringArrayListExtra("checked_pictures", list);
                        startActivityForResult(intent, 10009);
                    }
                });
            }

            // The sync panel is added unless the resource is a MusicInfo whose canShare() is
            // false; a null resource or any other class gets it.
            if (!(resource instanceof MusicInfo && !((MusicInfo) resource).canShare())) {
                LinearLayout mainLayout = (LinearLayout) root.findViewById(R.id.main);
                FrameLayout syncShareContainer = new FrameLayout(activity);
                syncShareContainer.setId(R.id.syncShareContainer);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = NeteaseMusicUtils.dpToPx(47f);
                params.bottomMargin = NeteaseMusicUtils.dpToPx(15f);
                mainLayout.addView(syncShareContainer, params);
                syncFragment = (ShareSyncFragment) Fragment.instantiate(activity, ShareSyncFragment.class.getName());
                // For action type 3 the fragment is created but not attached; attaching waits for
                // a picked resource under request 10012. commitAllowingStateLoss lets the
                // transaction go through even after the state is saved.
                if (actionType == 3) {
                    pendingSync = true;
                } else {
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.syncShareContainer, syncFragment, syncFragmentTag).commitAllowingStateLoss();
                }
            }
        }

        // Targets arrive as a JSON array of objects that each hold a "uid"; for example
        // [{"uid":12},{"uid":34}] yields [12, 34]. On a parse error the trace is printed and uids
        // read before the failure stay in the list.
        Bundle args = getArguments();
        if (args != null) {
            String targetJson = args.getString("target");
            if (targetJson != null) {
                targetUids = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(targetJson);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jobject = array.getJSONObject(i);
                        targetUids.add(jobject.getLong("uid"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The options menu adds the post or share item; loadData does nothing when handed a null
        // Bundle.
        setHasOptionsMenu(true);
        reload(null);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is raised on start only for action types 2 and 3.
        if (actionType == 2 || actionType == 3) {
            showKeyboard();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10009 && resultCode == Activity.RESULT_OK) {
            Activity activity = getActivity();
            picContainer.removeAllViews();
            ArrayList<String> pictures = data.getStringArrayListExtra("pictures");
            final int size = pictures.size();
            for (int i = 0; i < size; i++) {
                final String image = pictures.get(i);
                final View itemView = LayoutInflater.from(activity).inflate(R.layout.status_pic_item, picContainer, false);
                itemView.setTag(image);
                SimpleDraweeView picView = (SimpleDraweeView) itemView.findViewById(R.id.picture);
                if (nightMode) {
                    picView.getHierarchy().setOverlayImage(new ColorDrawable(0x4d000000));
                } else {
                    GradientDrawable coverBorder = new GradientDrawable();
                    coverBorder.setShape(GradientDrawable.RECTANGLE);
                    coverBorder.setStroke(1, 0x19000000);
                    picView.getHierarchy().setOverlayImage(coverBorder);
                }
                ImageView delPicBtn = (ImageView) itemView.findViewById(R.id.delPicBtn);
                delPicBtn.setImageDrawable(nightMode ?
                        SelectorDrawables.createSelector(R.drawable.act_btn_del_night_prs, 0, 0, R.drawable.act_btn_del_night) :
                        SelectorDrawables.createSelector(R.drawable.act_btn_del_prs, 0, 0, R.drawable.act_btn_del));
                // Deleting a picture brings back the add button when fewer than four children
                // remain and the button is not already attached; the parent check matters because
                // adding a view that already has a parent throws.
                delPicBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        picContainer.removeView(itemView);
                        if (picContainer.getChildCount() < 4 && addPicButton.getParent() != picContainer) {
                            picContainer.addView(addPicButton);
                        }
                    }
                });
                picContainer.addView(itemView, i);
                FrescoImageHelper.loadLocalImage(picView, "file://" + image);
            }
            // The add button is appended only below four children. Example: three pictures leave
            // three children, so the button becomes the fourth; four pictures fill the strip and
            // it is left out.
            if (picContainer.getChildCount() < 4) {
                picContainer.addView(addPicButton);
            }
        } else if (requestCode == 10012) {
            if (resultCode != Activity.RESULT_OK) {
                getActivity().finish();
            } else {
                resource = data.getSerializableExtra("returnData");
                refreshResourceInfo();
                // The deferred sync panel is attached once; the tag lookup stops a second add when
                // the user picks another resource later.
                if (pendingSync && getChildFragmentManager().findFragmentByTag(syncFragmentTag) == null) {
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.syncShareContainer, syncFragment, syncFragmentTag).commitAllowingStateLoss();
                }
            }

        } else if (requestCode == AnonymousLoginHelper.REQUEST_CODE || requestCode == 10011) {
            // Login results are forwarded to every child fragment, skipping null slots in the
            // list.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            int size = fragments.size();
            for (int i = 0; i < size; i++) {
                if (fragments.get(i) != null) {
                    fragments.get(i).onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onTopicResult(int requestCode, int resultCode, Intent data) {
        // tagName takes the chosen track activity's title before the base handling runs, so later
        // hasEmotionTag and getTagText calls use the new topic; without that extra tagName stays
        // as it was.
        TrackActivity selectedActivity = (TrackActivity) data.getSerializableExtra("selectedTrackActivity");
        if (selectedActivity != null) {
            tagName = selectedActivity.getTitle();
        }
        super.onTopicResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is what onOptionsItemSelected checks; the label depends on the mode and the
        // item is always shown as an action.
        MenuItem postItem = menu.add(0, 1, 0, isStatusMode ? R.string.privatemsg_post : R.string.menuShare);
        MenuItemCompat.setShowAsAction(postItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            final Activity activity = getActivity();
            // Status mode goes through sendComment, action type 1 through PostStatusTask and
            // action type 2 through ShareToFriendsTask; any other action type consumes the tap and
            // does nothing.
            if (isStatusMode) {
                return sendComment();
            } else if (actionType == 1) {
                LogWriter.logEvent("l114");
                // The text is trimmed on this path, while the friends path below sends it
                // untrimmed; both are checked by weighted length against getMaxTextLength.
                String content = editText.getText().toString().trim();
                if (ShareStatusTask.getWeightedLength(content) > getMaxTextLength()) {
                    PlaybackDialogs.showToastRes(activity, R.string.inputLengthOverLimit);
                    return true;
                }

                ArrayList<String> tagList = new ArrayList<String>(4);
                int count = picContainer == null ? 0 : picContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View itemView = picContainer.getChildAt(i);
                    String tag = (String) itemView.getTag();
                    if (!TextUtils.isEmpty(tag)) {
                        tagList.add(tag);
                    }
                }

                // A task still held in the field is cancelled before a new one starts, so the
                // field always refers to the latest request.
                if (postTask != null) {
                    postTask.cancel(true);
                }
                postTask = new PostStatusTask(activity, content, tagList);
                postTask.setFragment(this);
                postTask.doExecute();
            } else if (actionType == 2) {
                LogWriter.logEvent("l125");
                // Sending to friends requires at least one parsed target uid; otherwise a toast
                // asks the user to pick one.
                if (targetUids == null || targetUids.size() == 0) {
                    PlaybackDialogs.showToastResId(R.string.selectFriend);
                    return true;
                }
                String content = editText.getText().toString();
                if (ShareStatusTask.getWeightedLength(content) > getMaxTextLength()) {
                    PlaybackDialogs.showToastResId(R.string.inputLengthOverLimit);
                    return true;
                }
                // l123 is logged only when a message was written.
                if (!TextUtils.isEmpty(content)) {
                    LogWriter.logEvent("l123");
                }
                if (shareTask != null) {
                    shareTask.cancel(true);
                }
                shareTask = new ShareToFriendsTask(activity);
                shareTask.doExecute(content);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadData(Bundle result) {
        // A reload result may carry a tag name, which is appended at the end of the edit box; a
        // null bundle or blank name does nothing.
        if (result != null) {
            String name = result.getString("tag_name");
            if (StringUtils.isNotBlank(name)) {
                editText.append(name);
            }
        }
    }

    @Override
    protected boolean shouldReload(Bundle result) {
        return true;
    }

    @Override
    protected void bindExtraView(View root) {
        // Binds the base class's shared views from this layout and hides the topic button for a
        // preset emotion tag. bindListeners runs last, after every view it may use is set.
        editText = (EditText) root.findViewById(R.id.status);
        emotionButton = (ImageView) root.findViewById(R.id.emotionBtn);
        emotionView = (EmotionView) root.findViewById(R.id.emotionView);
        editText.setTextColor(textColor);
        editText.setHintTextColor(hintColor);
        wordCountView = (TextView) root.findViewById(R.id.remainCount);
        atButton = (ImageView) root.findViewById(R.id.atBtn);
        topicButton = (ImageView) root.findViewById(R.id.hashTagBtn);
        if (hasEmotionTag()) {
            topicButton.setVisibility(View.GONE);
        }
        if (nightMode) {
            ThemeUtils.tintDrawable(emotionButton.getDrawable(), 0xff5d5d63);
            wordCountView.setTextColor(themeManager.getNightColor(Color.GRAY));
        }
        bindListeners();
    }

    @Override
    protected void onTopicClicked() {
        // Each logging hook picks its event by mode, and action type 2 logs nothing.
        if (actionType == 1){
            LogWriter.logEvent("l130");
        }else if (isStatusMode){
            LogWriter.logEvent("e11461");
        }
    }

    @Override
    protected void onHashTyped() {
        if (actionType == 1){
            LogWriter.logEvent("l1301");
        }else if (isStatusMode){
            LogWriter.logEvent("e11462");
        }
    }

    @Override
    protected void logAtClick() {
        // At clicks are logged only for action type 1.
        if (actionType == 1){
            LogWriter.logEvent("l120");
        }
    }

    @Override
    protected boolean isEnterToSend() {
        return true;
    }

    @Override
    protected boolean sendComment() {
        // Posts a status through PostStatusManager after checks, and returns true on every path so
        // the caller sees the event as handled.
        LogWriter.logEvent("e1184");
        String content = editText.getText().toString().trim();
        int count = picContainer == null ? 0 : picContainer.getChildCount();
        // Without a resource, a post that is not emotion-tagged needs profile permission 4, or the
        // resource block shakes; otherwise it still needs text beyond the bare tag or at least one
        // picture. count <= 1 means no picture, since one picture already gives two children with
        // the add button.
        if (resource == null) {
            if (!isEmotionTagged() && !SessionManager.getInstance().getProfile().hasPermission(4)) {
                resBlock.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
                return true;
            } else if (count <= 1 && (TextUtils.isEmpty(content) || (isEmotionTagged() && content.equals(getTagText())))) {
                PlaybackDialogs.showToastResId(R.string.emptyStatusPrompt);
                return true;
            }
        }
        // Over the weighted limit only a toast is shown and the screen stays open.
        if (ShareStatusTask.getWeightedLength(content) > getMaxTextLength()) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.inputLengthOverLimit);
        } else {
            ArrayList<String> tagList = new ArrayList<String>(4);
            for (int i = 0; i < count; i++) {
                View itemView = picContainer.getChildAt(i);
                String tag = (String) itemView.getTag();
                if (!TextUtils.isEmpty(tag)) {
                    tagList.add(tag);
                }
            }

            // The formatted text, resource, topic, pictures and selected sync types are handed
            // over; the activity then finishes without waiting here for any outcome.
            PostStatusManager.getInstance().postStatus(NeteaseMusicUtils.formatContent(content),
                    resourceType, resource, tagId, tagName, tagList,
                    syncFragment == null ? new ArrayList() : syncFragment.getSelectedSnsTypes());
            hideKeyboard();
            getActivity().finish();
        }

        return true;
    }

    /**
     * The limit is compared with ShareStatusTask.getWeightedLength rather than the raw string
     * length.
     */
    @Override
    protected int getMaxTextLength() {
        return 140;
    }

    class PostStatusTask extends NeteaseAsyncTask<Void, Integer, Object[]> {


        private String statusText;
        private ArrayList<String> tagList;
        private Bitmap bitmap;

        /**
         * The comment bitmap is captured in the constructor, on the thread that builds the task,
         * before any background work starts.
         */
        PostStatusTask(Context context, String statusText, ArrayList<String> tagList) {
            super(context, "");
            this.statusText = statusText;
            this.tagList = tagList;
            if (commentFragment != null && commentReady) {
                bitmap = commentFragment.captureBitmap();
            }
        }

        @Override
        protected Object[] realDoInBackground(Void... params) {
            // Sends the text, type, resource, picture paths, an empty lyrics list, the selected
            // sync types, the cover URL, the comment bitmap and whether preset content was given;
            // the result is an Object array read by index.
            return ShareStatusTask.shareToPlatform(statusText, resourceType, resource, tagList,
                    new ArrayList<LyricsSource>(4), syncFragment == null ? new ArrayList() : syncFragment.getSelectedSnsTypes(), null,
                    0L, null, coverUrl, bitmap, !TextUtils.isEmpty(presetContent), null);
        }

        @Override
        protected void realOnPostExecute(Object[] result) {
            final Activity activity = ShareFragment.this.getActivity();
            // Nothing is shown when the fragment has been detached or its activity is finishing.
            if (activity == null || activity.isFinishing() || !ShareFragment.this.isAdded()) {
                return;
            }
            // result[0] is the status code. On 200 the point gain in result[2] picks the toast,
            // result[6] is logged when it is a UserTrack, and the activity finishes. 400 shows the
            // message in result[1], 512 passes it to handleResourceClick, -1 reports a failed
            // image upload, and other codes leave the screen without feedback.
            int resultCode = (Integer) result[0];
            if (resultCode == 200) {
                broadcastShareSuccess();
                int pointGain = (Integer) result[2];
                if (pointGain <= 0) {
                    PlaybackDialogs.showToastResId(R.string.shareSuccess);
                } else {
                    PlaybackDialogs.showToastMessage(ShareFragment.this.getString(R.string.shareSuccessWithPoint, pointGain));
                }

                if (result.length > 6 && (result[6] instanceof UserTrack)) {
                    LogWriter.logWithArgs("shareevent", new Object[]{"id", "" + ((UserTrack) result[6]).getId()});
                }
                if (motive) {
                    AppPreferences.disableShareExciteThisMonth();
                }
                activity.finish();
            } else if (resultCode == 400) {
                PlaybackDialogs.showToastMessage((String) result[1]);
            } else if (resultCode == 501) {
                PlaybackDialogs.showToastResId(R.string.shareDeletedPrivateCloudMusic);
            } else if (resultCode == 510) {
                PlaybackDialogs.showToastResId(R.string.privateCloudCantShare);
            } else if (resultCode == 512) {
                PlaybackDialogs.handleResourceClick(context, resource, 3, (String) result[1], 1);
            } else if (resultCode == -1) {
                PlaybackDialogs.showToastResId(R.string.uploadImageFailed);
            }
        }

    }

    /**
     * Derives resourceType from the resource's runtime class and writes a labeled name; classes
     * not listed keep the previous type and name text. The image container is hidden on every
     * call.
     */
    private void refreshResourceInfo() {

        if (resource instanceof PlayList) {
            resourceType = 0;
            nameText.setText(getString(R.string.playlistName, ((PlayList) resource).getName()));
        } else if (resource instanceof MusicInfo) {
            resourceType = 4;
            nameText.setText(getString(R.string.songName, ((MusicInfo) resource).getMusicName()));
        } else if (resource instanceof Artist) {
            resourceType = 60;
            nameText.setText(getString(R.string.artistName, ((Artist) resource).getName()));
        } else if (resource instanceof Album) {
            resourceType = 3;
            nameText.setText(getString(R.string.albumName, ((Album) resource).getName()));
        } else if (resource instanceof Program) {
            resourceType = 1;
            nameText.setText(getString(R.string.programName, ((Program) resource).getName()));
        } else if (resource instanceof Radio) {
            resourceType = 14;
            nameText.setText(getString(R.string.radioName, ((Radio) resource).getName()));
        }

        imageContainer.setVisibility(View.GONE);
    }

    private void broadcastShareSuccess() {
        // Only types 0, 1, 13 and 3 yield an id; others keep 0, for which
        // sendShareSuccessBroadcast sends nothing.
        long id = 0;
        if (resourceType == 0) {
            id = ((PlayList) resource).getId();
        } else if (resourceType == 1) {
            id = ((Program) resource).getId();
        } else if (resourceType == 13) {
            id = ((Comment) resource).getCommentId();
        } else if (resourceType == 3) {
            id = ((Album) resource).getId();
        }
        sendShareSuccessBroadcast(resourceType, id);
    }

    /**
     * Sends a local, in-process broadcast with res_id and res_type; a zero id is skipped.
     */
    public static void sendShareSuccessBroadcast(int resourceType, long resourceId) {
        if (resourceId != 0) {
            Intent i = new Intent("com.netease.cloudmusic.action.SHARE_SUCCESS");
            i.putExtra("res_id", resourceId);
            i.putExtra("res_type", resourceType);
            LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(i);
        }
    }

    class ShareToFriendsTask extends NeteaseAsyncTask<String, Void, Integer> {

        ShareToFriendsTask(Context context) {
            super(context, "");
        }

        @Override
        protected Integer realDoInBackground(String... params) {
            // The message is recorded before the request. Each known type maps to an API type
            // string, an id and a log name; an unlisted type sends id -1 with an empty type
            // string, and a thread id is set only for comments.
            String content = params[0];
            NeteaseMusicUtils.recordText(content, "n141");
            long id = -1;
            String type = "", logType = "", threadId = null;
            if (resourceType == 0) {
                type = "playlist";
                id = ((PlayList) resource).getId();
                logType = "list";
            } else if (resourceType == 1) {
                type = "djprogram";
                id = ((Program) resource).getId();
                logType = "dj";
            } else if (resourceType == 4) {
                type = "song";
                id = ((MusicInfo) resource).getId();
                logType = "song";
            } else if (resourceType == 3) {
                type = "album";
                id = ((Album) resource).getId();
                logType = "album";
            } else if (resourceType == 5) {
                type = "mv";
                id = ((MV) resource).getId();
                logType = "mv";
            } else if (resourceType == 6) {
                type = "topic";
                id = ((Subject) resource).getId();
                logType = "topic";
            } else if (resourceType == 13) {
                type = "comment";
                id = ((Comment) resource).getCommentId();
                threadId = ((Comment) resource).getThreadId();
                logType = "comment";
            } else if (resourceType == 14) {
                type = "djradio";
                id = ((Radio) resource).getRadioId();
                logType = "djradio";
            } else if (resourceType == 22) {
                type = "concert";
                id = ((GenericConcert) resource).getId();
                logType = "concert";
            }

            LogWriter.logWithArgs("private",
                    new Object[]{"type", logType, "id", id});
            // targetUids is serialized as a JSON array of numbers, so [12, 34] becomes "[12,34]".
            return ApiClient.getInstance().shareToUsers(id, type,
                    new JSONArray(targetUids).toString(), content, 0L, threadId, null, null);
        }

        @Override
        protected void realOnPostExecute(Integer result) {
            // The host must be a Share2FriendActivity for this cast. On 200 it broadcasts, toasts
            // and finishes; 400 reports a missing resource, 512 calls handleResourceClick with 4,
            // and other codes show nothing.
            Share2FriendActivity activity = (Share2FriendActivity) ShareFragment.this.getActivity();
            if (activity == null || activity.isFinishing() || !ShareFragment.this.isAdded()) {
                return;
            }
            if (result == 200) {
                broadcastShareSuccess();
                PlaybackDialogs.showToastRes(context, R.string.shareSuccess);
                if (motive) {
                    AppPreferences.disableShareExciteThisMonth();
                }
                activity.finish();
            } else if (result == 501) {
                PlaybackDialogs.showToastResId(R.string.shareDeletedPrivateCloudMusic);
            } else if (result == 510) {
                PlaybackDialogs.showToastResId(R.string.privateCloudCantShare);
            } else if (result == 512) {
                PlaybackDialogs.handleResourceClick(context, resource, 4, null, 1);
            } else if (result == 400) {
                PlaybackDialogs.showToastRes(activity, R.string.shareResourceNotFound);
            }
        }
    }

    /**
     * True when a topic is set and its formatted text contains a match of EMOTION_TAG_PATTERN;
     * find() accepts a match anywhere, not only the whole text.
     */
    protected boolean hasEmotionTag() {
        return StringUtils.isNotBlank(tagName)
                && EmotionView.EMOTION_TAG_PATTERN.matcher(getTagText()).find();
    }

    private String getTagText() {
        return StringUtils.formatTopic(tagName);
    }

    /**
     * Overridable hook used by sendComment; here it gives the same answer as hasEmotionTag.
     */
    protected boolean isEmotionTagged() {
        return hasEmotionTag();
    }

    /**
     * Extra input means trimmed text that is not just the preset tag text, more than one child in
     * the strip (at least one picture), or a chosen resource in status mode.
     */
    @Override
    public boolean hasExtraInput() {
        String content = editText.getText().toString().trim();
        return  (content.length() > 0 && !(StringUtils.isNotBlank(tagName) && getTagText().equals(content))) ||
                (picContainer != null && picContainer.getChildCount() > 1) ||
                (isStatusMode && resource != null);
    }

    /**
     * 检测是否删除话题
     */
    private CharSequence lastText;
    /**
     * Set just before the text is restored, so the afterTextChanged call caused by that restore
     * returns early instead of being checked again.
     */
    private boolean ignoreTextChange;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        super.beforeTextChanged(s, start, count, after);
        if (s != null) {
            // Snapshot of the text before each edit, used to undo an edit that breaks the topic
            // link.
            lastText = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        if (ignoreTextChange) {
            ignoreTextChange = false;
            return;
        }
        // With an emotion tag preset, the text must still hold a TrackLinkSpan whose URL equals
        // tagName with every "#" removed; if none is found, the whole text is reset to the
        // snapshot.
        if (hasEmotionTag()) {
            TextViewFixTouchConsume.TrackLinkSpan[] spans = s.getSpans(0, s.length(),
                    TextViewFixTouchConsume.TrackLinkSpan.class);
            for (TextViewFixTouchConsume.TrackLinkSpan span : spans) {
                if (span.getUrl().equals(tagName.replace("#", ""))) {
                    return;
                }
            }
            ignoreTextChange = true;
            // Replacing the Editable calls this watcher again synchronously, which the flag set
            // above absorbs.
            s.replace(0, s.length(), lastText);
        }
    }
}
