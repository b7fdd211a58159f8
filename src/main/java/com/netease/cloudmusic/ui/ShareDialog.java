/*
 * Shows a list of share targets that slides up from the bottom for one shareable object, then
 * carries out the chosen action. The constructor stores four things: the object, an integer share
 * type that names its class (4 song, 0 playlist, 3 album, 1 program, 5 MV, 6 subject, 14 radio, 13
 * comment, 22 concert), an optional extra text and an image flag. onCreate builds the rows, and
 * ShareAdapter turns each tap into a screen launch, a clipboard copy or the system chooser. The
 * chooser path runs ShareTask in the background: it builds text through buildShareText, for
 * comments waits for an image through the host's ShareCallback and saves it with saveBitmap, then
 * hands the result to shareContent. show overrides the base method and skips display for a null
 * object, a finishing activity or a song that tryPlayMusic takes over.
 */
package com.netease.cloudmusic.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.BaseDialog;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.Share2FriendActivity;
import com.netease.cloudmusic.activity.ShareActivity;
import com.netease.cloudmusic.activity.TencentShareActivity;
import com.netease.cloudmusic.activity.YXShareActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.GenericConcert;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.xjy.android.image.listener.CommentListener;
import org.xjy.android.nova.widget.NovaRecyclerView;

public class ShareDialog extends BaseDialog {
    /**
     * Set by the CommentListener given to the host for comment shares and polled by ShareTask from
     * its background thread. It is reset to false on every chooser tap, so a success from an
     * earlier tap is not reused.
     */
    private boolean imageReady = false;
    /**
     * One fixed file that every saveBitmap call overwrites and that shareContent gives the chooser
     * when an image is attached, so the attachment is always the most recently saved bitmap.
     */
    public static final String imagePath = AppConstants.APP_DIR + File.separator + "shareimage.jpg";
    /**
     * Row height in pixels, set in onCreate from 46 dp before the adapter exists. It is used both
     * for the landscape height cap and for each row's divider.
     */
    private int itemHeight;
    /**
     * Cast in several places to the class that shareType names. The code never checks that the
     * object and the type match, and a mismatch throws ClassCastException at the first cast.
     */
    private Serializable shareObject;
    private boolean shareWithImage;
    /**
     * Holds the latest chooser task, so a repeated tap cancels the previous task before starting
     * another.
     */
    private ShareTask shareTask;
    /**
     * For songs, a non-empty value switches to the lyric row set and the "lyric" log type, and
     * buildShareText puts it in front of the message.
     */
    private String shareExtra;
    private int shareType;

    /**
     * Must be implemented by the base context of the dialog's context whenever shareType is 13.
     * The chooser tap and ShareTask both cast the unwrapped ContextWrapper to this interface
     * without checking.
     */
    public interface ShareCallback {
        Bitmap getShareBitmap();

        void prepareCommentImage(Comment comment, CommentListener commentListener);
    }

    /**
     * One row's icon, title and subtitle. The icon resource also serves as the action key in
     * bindItem, so two rows with the same icon would act alike, and a new icon needs its own case
     * there.
     */
    class ShareItem {
        String desc;
        int iconRes;
        String title;

        ShareItem(int iconRes, String titleRes, String descRes) {
            this.iconRes = iconRes;
            this.title = titleRes;
            this.desc = descRes;
        }
    }

    /**
     * Looks up the icon, name and desc views of one inflated share_item row.
     */
    class ShareItemHolder extends NovaRecyclerView.NovaViewHolder {
        TextView desc;
        ImageView icon;
        TextView name;

        ShareItemHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.desc = (TextView) itemView.findViewById(R.id.desc);
        }
    }

    /**
     * Binds ShareItem rows and dispatches taps. Colors are worked out once, when the adapter is
     * built, from the night-mode setting at that moment; createItemView reuses the cached values.
     */
    private class ShareAdapter extends NovaRecyclerView.NovaAdapter {
        private int dividerColor;
        private int textColor;
        private int descColor;

        private boolean nightMode;
        private Context context;
        private ThemeResourceManager theme;

        ShareAdapter() {
            context = getContext();
            theme = ThemeResourceManager.getInstance();
            nightMode = theme.isNightMode();
            // In night mode the day colors go through the theme's night mapping; otherwise they
            // are used as they are.
            textColor = nightMode ? theme.getNightColor(Color.parseColor("#333333")) : Color.parseColor("#333333");
            descColor = nightMode ? theme.getNightColor(Color.parseColor("#666666")) : Color.parseColor("#666666");
            dividerColor = nightMode ? 234881023 : 419430400;
        }

        public void bindItem(ShareItemHolder vh, int position) {
            // The cast relies on onCreate filling the adapter with ShareItem objects only.
            final ShareItem item = (ShareItem) getItem(position);

            vh.icon.setImageResource(item.iconRes);
            vh.name.setText(item.title);
            vh.desc.setText(item.desc);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String content = null;
                    long id = 0L;
                    // Dispatch keys on the icon resource rather than on the position, because the
                    // row set and its order differ by share type.
                    switch (item.iconRes) {
                        case R.drawable.lay_logo_msg: // 发送给好友
                            // checkLogin opens the login screen when login is needed and returns
                            // false, so the action is skipped. The dialog is still dismissed at
                            // the end of onClick.
                            if (checkLogin()) {
                                EventLogger.logEvent("l121");
                                Share2FriendActivity.launch(getContext(), shareObject, shareType, shareExtra, shareWithImage);
                            }
                            break;
                        case R.drawable.lay_logo_copylink: // 复制链接
                            EventLogger.logEvent("l171");
                            // Passes shortenURL false, so the copied text carries the full link,
                            // built on the main thread. Only the chooser path asks for a shortened
                            // link.
                            NeteaseMusicUtils.copyToClipboard(getContext(), buildShareText(false, getContext(), shareObject, shareType,
                                    shareExtra, true), true);

                            // Picks a log label and an id for the object's type. For example, a
                            // song with a non-empty shareExtra logs type "lyric" with the song id.
                            // Types without a case leave content null, and the log call below is
                            // then skipped.
                            switch (shareType) {
                                case 4:
                                    content = TextUtils.isEmpty(shareExtra) ? "song" : "lyric";
                                    id = ((MusicInfo) shareObject).getId();
                                    break;
                                case 0:
                                    content = "list";
                                    id = ((PlayList) shareObject).getId();
                                    break;
                                case 3:
                                    content = "album";
                                    id = ((Album) shareObject).getId();
                                    break;
                                case 1:
                                    content = "dj";
                                    id = ((Program) shareObject).getId();
                                    break;
                                case 5:
                                    content = "mv";
                                    id = ((MV) shareObject).getId();
                                    break;
                                case 6:
                                    content = "topic";
                                    id = ((Subject) shareObject).getId();
                                    break;
                                case 14:
                                    content = "djradio";
                                    id = ((Radio) shareObject).getRadioId();
                                    break;
                                case 22:
                                    content = "concert";
                                    id = ((GenericConcert) shareObject).getId();
                                default:
                                    break;
                            }

                            if (!TextUtils.isEmpty(content)) {
                                EventLogger.logWithArgs("tolink", "type", content, "id", id);
                            }
                            break;
                        case R.drawable.lay_logo_share: // 分享到动态
                            if (checkLogin()) {
                                EventLogger.logEvent("l111");
                                ShareActivity.launch(getContext(), shareObject, shareType, shareExtra, shareWithImage);
                            }
                            break;
                        case R.drawable.lay_logo_weixin: // 分享到微信、QQ
                            EventLogger.logEvent("l131");
                            TencentShareActivity.launch(getContext(), shareType, shareObject, shareWithImage);
                            break;
                        case R.drawable.lay_logo_more: // 分享到更多
                            // For comments, the image is requested from the host before the task
                            // starts, so the task's polling can see imageReady turn true. The flag
                            // is cleared first so that only this request's callback counts.
                            if (shareType == 13) {
                                imageReady = false;
                                ((ShareCallback) ((ContextWrapper) getContext()).getBaseContext())
                                        .prepareCommentImage((Comment) shareObject, new CommentListener() {
                                            @Override
                                            public void onBitmapReady(Bitmap bmp, PlatformBitmapFactory bitmapFactory,
                                                    ExecutorSupplier executorSupplier) {
                                                imageReady = true;
                                            }

                                            @Override
                                            public void onFailure(String reason, Throwable e) {
                                                imageReady = false;
                                            }
                                        });
                            }
                            EventLogger.logEvent("l151");
                            // cancel(true) can interrupt an earlier task while it sleeps in its
                            // poll loop. That interruption lands in the task's catch block, and
                            // the task still returns its text.
                            if (shareTask != null) {
                                shareTask.cancel(true);
                            }
                            shareTask = new ShareTask(getContext());
                            shareTask.doExecute(new Void[0]);
                            break;
                        case R.drawable.lay_logo_yixin: // 分享到易信
                            EventLogger.logEvent("l161");
                            YXShareActivity.startShare(getContext(), shareType, shareObject,
                                    TextUtils.isEmpty(shareExtra) ? null : shareExtra, shareWithImage);
                        default:
                            break;
                    }
                    // Runs after every branch, so the dialog closes on any tap, even when login is
                    // required or the task is still running.
                    ShareDialog.this.dismiss();
                }
            });
        }

        /**
         * Inflates a row and styles it from the adapter's cached night-mode colors. The divider is
         * sized by itemHeight, so onCreate must set that field before rows are created.
         */
        public ShareItemHolder createItemView(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.share_item, parent, false);
            ShareItemHolder holder = new ShareItemHolder(v);

            holder.itemView.setBackgroundResource(nightMode ? R.drawable.list_selector_white_night
                    : R.drawable.list_selector_white);
            if (nightMode)
                holder.icon.setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
            holder.name.setTextColor(textColor);
            holder.desc.setTextColor(descColor);
            holder.setDivider(1, dividerColor, itemHeight, 0, false);

            if (nightMode)
                holder.icon.setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
            return holder;
        }

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder holder, int position) {
            // The base adapter calls this for each normal row. It passes the holder made by
            // createItemView, so the cast to ShareItemHolder holds.
            bindItem((ShareItemHolder) holder, position);
        }

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }
    }

    /**
     * Builds the share text with a shortened link, for comments waits for and saves the image,
     * then opens the system chooser. It reads the dialog's fields directly, so it shares whatever
     * object and type the dialog holds.
     */
    private class ShareTask extends NeteaseAsyncTask<Void, Void, String> {
        private Bitmap bitmap;

        ShareTask(Context context) {
            super(context, "");
        }

        @Override
        protected String realDoInBackground(Void... nil) {
            // Built first and outside the try, so the text is still returned if the image wait is
            // interrupted or saving throws.
            String ret = buildShareText(true, getContext(), shareObject, shareType, shareExtra, true);

            try {
                if (shareType == 13) {
                    // Poll until the comment image is ready, the task is cancelled or about six seconds have passed
                    int count = 0;
                    // count starts at 0 and is tested after each half-second sleep. The test
                    // passes for 0 through 10 and fails at 11, giving at most twelve sleeps; an
                    // early imageReady or a cancel ends the loop sooner.
                    do {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } while (!imageReady && count++ <= 10 && !this.isCancelled());
                    if (imageReady) {
                        // Reads the host's bitmap only after the ready callback has fired. For
                        // other share types bitmap stays null, so only comment shares can attach
                        // an image.
                        bitmap = ((ShareCallback) ((ContextWrapper) context).getBaseContext()).getShareBitmap();
                    }
                }
                // A failed save drops the bitmap. The chooser then falls back to plain text,
                // because hasImage is passed as bitmap != null.
                if (bitmap != null && ShareDialog.saveBitmap(bitmap) < 0) {
                    bitmap = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void realOnPostExecute(String res) {
            // Does nothing when the task's context is gone or its activity is finishing, so no
            // chooser starts from a closing screen.
            Context context = this.context;
            boolean finishing = false;
            if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
                finishing = true;
            }

            if (context != null && !finishing) {
                // For comments, a missing image shows a load-failure toast instead of a text-only
                // share. Other types always go to the chooser, with an image only when one was
                // saved.
                if (shareType == 13 && !imageReady)
                    PlaybackDialogs.showToastResId(R.string.loadFail);
                else
                    shareContent(this.context, res, bitmap != null);
            }
        }
    }

    /**
     * Only stores the arguments: the rows are built in onCreate, and the null check on shareObject
     * happens in show. Tapping outside the dialog closes it.
     */
    public ShareDialog(Context context, @NonNull Serializable shareObject, int shareType, String shareExtra,
                       boolean shareWithImage) {
        super(context, R.style.Dialog_SlideFromBottom);
        this.shareObject = shareObject;
        this.shareType = shareType;
        this.shareExtra = shareExtra;
        this.shareWithImage = shareWithImage;
        setCanceledOnTouchOutside(true);
    }

    /**
     * Shorter form with shareWithImage false; the friend-message, feed and WeChat/QQ launches then
     * receive false.
     */
    public ShareDialog(Context context, @NonNull Serializable shareObject, int shareType, String shareExtra) {
        this(context, shareObject, shareType, shareExtra, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(80);
        Context context = getContext();
        // Set before the adapter is created, because the landscape cap and every row divider read
        // it.
        itemHeight = NeteaseMusicUtils.dpToPx(46.0F);
        NovaRecyclerView list = new NovaRecyclerView(context);
        ArrayList<ShareItem> items = new ArrayList<>();

        // Chooses one of three row sets. A song with lyric text (type 4 and a non-empty
        // shareExtra) gets five rows without WeChat/QQ, and a comment (type 13) gets five rows
        // without copy link. Every other type gets all six, and the feed row comes first in each
        // set.
        if (shareType == 4 && !TextUtils.isEmpty(shareExtra)) {
            items.add(new ShareItem(R.drawable.lay_logo_share, context.getString(R.string.shareToALL), context
                    .getString(R.string.canSyncToWeibo)));
            items.add(new ShareItem(R.drawable.lay_logo_msg, context.getString(R.string.shareWithPrivateMsg), ""));
            items.add(new ShareItem(R.drawable.lay_logo_yixin, context.getString(R.string.share2Yx), ""));
            items.add(new ShareItem(R.drawable.lay_logo_copylink, context.getString(R.string.copyLink), ""));
            items.add(new ShareItem(R.drawable.lay_logo_more, context.getString(R.string.share2Other), ""));
        } else if (shareType == 13) {
            items.add(new ShareItem(R.drawable.lay_logo_share, context.getString(R.string.shareToALL), context
                    .getString(R.string.canSyncToWeibo)));
            items.add(new ShareItem(R.drawable.lay_logo_msg, context.getString(R.string.shareWithPrivateMsg), ""));
            items.add(new ShareItem(R.drawable.lay_logo_weixin, context.getString(R.string.share2WxQQ), ""));
            items.add(new ShareItem(R.drawable.lay_logo_yixin, context.getString(R.string.share2Yx), ""));
            items.add(new ShareItem(R.drawable.lay_logo_more, context.getString(R.string.share2Other), ""));
        } else {
            items.add(new ShareItem(R.drawable.lay_logo_share, context.getString(R.string.shareToALL), context
                    .getString(R.string.canSyncToWeibo)));
            items.add(new ShareItem(R.drawable.lay_logo_msg, context.getString(R.string.shareWithPrivateMsg), ""));
            items.add(new ShareItem(R.drawable.lay_logo_weixin, context.getString(R.string.share2WxQQ), ""));
            items.add(new ShareItem(R.drawable.lay_logo_yixin, context.getString(R.string.share2Yx), ""));
            items.add(new ShareItem(R.drawable.lay_logo_copylink, context.getString(R.string.copyLink), ""));
            items.add(new ShareItem(R.drawable.lay_logo_more, context.getString(R.string.share2Other), ""));
        }

        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // The list spans the full screen width and wraps its height, unless the landscape cap
        // below applies.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dm.widthPixels,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // In landscape, the list is capped at 61.8% of the screen height when the rows would not
        // fit. For example, with heightPixels 1080 the cap is 667; six rows at an itemHeight of
        // 138 need 828, so the height becomes 667 and the rest of the list scrolls.
        if (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int maxHeight = (int) (dm.heightPixels * 0.618);
            int reqHeight = itemHeight * items.size();
            if (reqHeight > maxHeight) {
                params.height = maxHeight;
            }
        }

        setContentView(list, params);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        // Auto-measure lets the wrap-content list size itself to its rows.
        llm.setAutoMeasureEnabled(true);
        list.setLayoutManager(llm);
        list.addItemDecoration(new NovaRecyclerView.NovaItemDecoration());
        ShareAdapter adapter = new ShareAdapter();
        list.setAdapter(adapter);
        adapter.setItems(items);
    }

    @Override
    public void show() {
        // Logs an error and returns without showing, so the dialog never appears for a null
        // object.
        if (shareObject == null) {
            Log.e("ShareDialog", "Share object should not be null!");
            return;
        }

        // The dialog context may be a ContextThemeWrapper around the activity. Unwrapping it lets
        // the finishing check reach the real activity; a context that is neither kind is shown
        // without that check.
        Context context = getContext();
        if (!(context instanceof Activity) && (context instanceof ContextThemeWrapper)
                && (((ContextThemeWrapper)context).getBaseContext() instanceof Activity)) {
            context = ((ContextThemeWrapper)context).getBaseContext();
        }

        if (!(context instanceof Activity) || !((Activity)context).isFinishing()) {
            // For songs, PlaybackDialogs.tryPlayMusic is called first with the song and the
            // unwrapped context. When it returns true, the share dialog is not shown.
            if (shareType == 4
                    && PlaybackDialogs.tryPlayMusic(
                            (MusicInfo) shareObject, context, 1)) {
                return;
            }
            super.show();
        }
    }

    /**
     * Returns 1 on success and -1 when the file cannot be opened. On -1 ShareTask drops the
     * bitmap and shares text instead.
     */
    public static int saveBitmap(Bitmap bitmap) {
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(imagePath);
            // Writes a quality-100 JPEG over any earlier image at imagePath. Only
            // FileNotFoundException is turned into -1; other exceptions reach the caller, and
            // ShareTask catches them.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            return 1;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Closes the stream on every path, including after both returns above.
            StreamUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Builds an ACTION_SEND intent carrying either the saved image file or the text, not both, so
     * the text is left out when an image is attached. The intent is wrapped in a chooser, and a
     * missing handler shows a toast instead of throwing.
     */
    public static void shareContent(Context context, String shareText, boolean hasImage) {
        Intent intent = new Intent("android.intent.action.SEND");

        if (hasImage) {
            intent.setType("image/*");
            intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(imagePath)));
        } else {
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
        }

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareTo)));
        } catch (ActivityNotFoundException ane) {
            PlaybackDialogs.showToastResId(R.string.shareAppNotFound);
        }
    }

    /**
     * Formats the share message for shareObject as the class that shareType names. With buildUrl
     * false the link is a single space, and shortenURL has effect only when buildUrl is true. A
     * null object, a null context or an unlisted type gives an empty string. Example: a song with
     * shareExtra "la la" and buildUrl true gives "la la " followed by the track format filled with
     * singer, name and link.
     */
    public static String buildShareText(boolean shortenURL, Context context, Object shareObject, int shareType,
                                        String shareExtra, boolean buildUrl) {
        String ret = "";

        if (shareObject != null && context != null) {
            boolean shorten = shortenURL && buildUrl;

            switch (shareType) {
                case 4:
                    MusicInfo info = (MusicInfo) shareObject;
                    String singerName = info.getSingerName();
                    String musicName = info.getMusicNameAndTransNames(null, false).toString();
                    String url = " ";

                    if (buildUrl) {
                        url = context.getString(R.string.trackUrl, ApiRequest.host, info.getId(),
                                SessionManager.getInstance().getUserId());
                    }

                    // shorten is true only when both flags are set, so text without a link is
                    // never sent to shortenUrl.
                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }

                    ret = context.getString(R.string.smsShareTrackContentFormat, singerName, musicName, url);
                    if (!TextUtils.isEmpty(shareExtra)) {
                        ret = shareExtra + ' ' + ret;
                    }
                    break;
                case 0:
                    PlayList playlist = (PlayList) shareObject;
                    String creatorName = playlist.getCreateUser().getNickname();
                    String title = playlist.getName();
                    url = " ";

                    if (buildUrl) {
                        url = context.getString(R.string.playlistUrl, ApiRequest.host, playlist.getId(), playlist
                                .getCreateUser().getUserId(), SessionManager.getInstance().getUserId());
                    }

                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }
                    ret = context.getString(R.string.smsSharePlaylistContentFormat, creatorName, title, url);
                    break;
                case 3:
                    Album album = (Album) shareObject;
                    singerName = album.getArtistsName();
                    title = album.getName();
                    url = " ";

                    if (buildUrl) {
                        url = context.getString(R.string.albumUrl, ApiRequest.host, album.getId(), SessionManager
                                .getInstance().getUserId());
                    }

                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }
                    ret = context.getString(R.string.smsShareAlbumContentFormat, singerName, title, url);
                    break;
                case 1:
                    Program program = (Program) shareObject;
                    creatorName = program.getRadio().getName();
                    title = program.getName();
                    url = " ";

                    if (buildUrl) {
                        url = context.getString(R.string.programUrl, ApiRequest.host, program.getId(), program.getDj()
                                .getUserId(), SessionManager.getInstance().getUserId());
                    }

                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }
                    ret = context.getString(R.string.smsShareProgramContentFormat, creatorName, title, url);
                    break;
                case 5:
                    MV mv = (MV) shareObject;
                    singerName = mv.getArtistName();
                    title = mv.getName();
                    url = " ";

                    if (buildUrl) {
                        url = context.getString(R.string.mvUrl, ApiRequest.host, mv.getId(), SessionManager
                                .getInstance().getUserId());
                    }

                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }
                    ret = context.getString(R.string.smsShareMVContentFormat, singerName, title, url);
                    break;
                case 6:
                    Subject subject = (Subject) shareObject;
                    creatorName = subject.getCreator().getNickname();
                    title = subject.getSubjectTitle();
                    url = " ";

                    if (buildUrl) {
                        // The subject link comes from the subject's own URL, with the current user
                        // id added as a userid query parameter, rather than from a string
                        // resource.
                        Uri uri = Uri.parse(subject.getUrl());
                        Uri.Builder builder = uri.buildUpon();
                        url = builder.appendQueryParameter("userid", SessionManager.getInstance().getUserId() + "")
                                .toString();
                    }

                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }
                    ret = context.getString(R.string.smsShareSubjectContentFormat, creatorName, title, url);
                    break;
                case 14:
                    Radio radio = (Radio) shareObject;
                    title = radio.getName();
                    url = " ";

                    if (buildUrl) {
                        url = context.getString(R.string.radioUrl, ApiRequest.host, radio.getRadioId(), SessionManager
                                .getInstance().getUserId());
                    }

                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }
                    ret = context.getString(R.string.smsShareRadioContentFormat, title, url);
                    break;
                case 13:
                    Comment comment = (Comment) shareObject;
                    url = " ";

                    if (buildUrl) {
                        // The link is built from the resource the comment belongs to. buildUrl
                        // returns null when that resource is of an unlisted type.
                        url = buildUrl(comment.getResObj());
                    }

                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }
                    ret = context.getString(R.string.smsShareCommentFormat, url);
                    break;
                case 22:
                    GenericConcert concert = (GenericConcert) shareObject;

                    url = " ";
                    if (buildUrl) {
                        // A concert uses its own URL, with no user id added.
                        url = concert.getUrl();
                    }
                    if (shorten) {
                        url = AccountBindingHelper.shortenUrl(url);
                    }

                    ret = context.getString(R.string.smsShareConcertFormat, concert.getName(), url);
                    break;
            }
        }

        return ret;
    }

    @Nullable
    private static String buildUrl(@Nullable Object object) {
        String url = null;

        if (object instanceof MusicInfo) {
            url = NeteaseMusicApplication.getInstance().getString(
                    R.string.trackUrl,
                    ApiRequest.host, ((MusicInfo) object).getId(),
                    SessionManager.getInstance().getUserId());
        } else if (object instanceof PlayList) {
            PlayList playlist = (PlayList) object;
            url = NeteaseMusicApplication.getInstance().getString(
                        R.string.playlistUrl,
                        ApiRequest.host,
                        playlist.getId(),
                            playlist.getCreateUser().getUserId(),
                            SessionManager.getInstance().getUserId());
        } else if (object instanceof Album) {
            url = NeteaseMusicApplication.getInstance().getString(
                        R.string.albumUrl,
                    ApiRequest.host,
                        ((Album) object).getId(),
                    SessionManager.getInstance().getUserId());
        } else if (object instanceof Program) {
            Program program = (Program) object;
            url = NeteaseMusicApplication.getInstance().getString(
                        R.string.programUrl,
                    ApiRequest.host,
                        program.getId(),
                            program.getDj().getUserId(),
                    SessionManager.getInstance().getUserId());
        } else if (object instanceof MV) {
            url = NeteaseMusicApplication.getInstance().getString(
                        R.string.mvUrl,
                    ApiRequest.host,
                        ((MV) object).getId(),
                    SessionManager.getInstance().getUserId());
        } else if (object instanceof Subject) {
            return ((Subject) object).getUrl();
        } else if (object instanceof Radio) {
            url = NeteaseMusicApplication.getInstance().getString(
                        R.string.radioUrl,
                    ApiRequest.host,
                        ((Radio) object).getRadioId(),
                SessionManager.getInstance().getUserId());
        }

        return url;
    }

    /**
     * Returns false after opening the login screen when NeteaseMusicUtils.needLogin() says login
     * is needed; callers then skip their action.
     */
    private boolean checkLogin() {
        if (NeteaseMusicUtils.needLogin()) {
            LoginActivity.launch(getContext());
            return false;
        } else {
            return true;
        }
    }

}
