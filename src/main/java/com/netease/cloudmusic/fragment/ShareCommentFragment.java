/*
 * Fills a card from a serialized Comment and can render that card as a bitmap. loadData takes the
 * card's image, name, subtitle and share URL from the resource the comment is attached to, chosen
 * by resource type. It then formats the comment text, adding a quoted original when the comment
 * replies to another user. onCreateView passes the fragment arguments to the base reload;
 * shouldReload always returns true, and reloadComment passes new arguments the same way. Image
 * load results are forwarded to an optional CommentListener.
 */
package com.netease.cloudmusic.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.utils.FrescoImageHelper;

import org.xjy.android.image.listener.CommentListener;

public class ShareCommentFragment extends BaseFragment {

    private SimpleDraweeView resImage;
    private TextView resName;
    private TextView resSubtext;
    private TextView commentText;

    private View originBlock;
    private TextView originCommentText;

    /**
     * The region captureBitmap draws; its current bounds set the bitmap size.
     */
    private View shareCommentView;

    /**
     * Set by loadData for each matched resource type; stays null until a comment has been loaded.
     */
    private String shareUrl;
    /**
     * May be null; each forward checks it first.
     */
    private CommentListener callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_comment, container, false);
        shareCommentView = view.findViewById(R.id.shareComment);
        resImage = (SimpleDraweeView) view.findViewById(R.id.resImage);
        resName = (TextView) view.findViewById(R.id.resName);
        resSubtext = (TextView) view.findViewById(R.id.resSubtext);
        commentText = (TextView) view.findViewById(R.id.comment);
        originBlock = view.findViewById(R.id.originBlock);
        originCommentText = (TextView) view.findViewById(R.id.originComment);
        reload(getArguments());
        return view;
    }

    /**
     * Same as captureBitmap, which returns null on failure.
     */
    public Bitmap getCommentBitmap() {
        return captureBitmap();
    }

    public void setListener(CommentListener callback) {
        setCallback(callback);
    }

    public void reloadComment(Bundle args) {
        reload(args);
    }

    public Bitmap captureBitmap() {

        Bitmap bmp = null;
        try {
            // The bitmap size comes from the view's laid-out bounds. Before layout they are zero,
            // createBitmap throws, and the catch returns null.
            bmp = Bitmap.createBitmap(shareCommentView.getRight()
                    - shareCommentView.getLeft(), shareCommentView.getBottom()
                    - shareCommentView.getTop(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            shareCommentView.draw(c);
        } catch (Throwable e) {
            e.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

    public void setCallback(CommentListener callback) {
        this.callback = callback;
    }

    @Override
    protected boolean shouldReload(Bundle bundle) {
        return true;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    @Override
    protected void loadData(Bundle bundle) {
        // Stays empty when the resource type matches no case, and shareUrl then keeps its previous
        // value.
        String artworkUrl = "";
        Comment comment = (Comment) bundle.getSerializable("comment");

        // The case numbers follow the casts below: 0 playlist, 4 track, 3 album, 5 MV, 1 program,
        // 6 subject.
        switch (comment.getResourceType()) {
            case 0:
                PlayList playList = (PlayList) comment.getResObj();
                artworkUrl = playList.getCoverUrl();
                resName.setText(playList.getName());
                resSubtext.setText("by " + playList.getCreateUser().getNickname());
                // Built from a string resource with the API host, the resource ids and the
                // signed-in user's id; the subject case instead uses the subject's own URL.
                shareUrl = getString(R.string.playlistUrl, ApiRequest.host, playList.getId(), playList.getCreateUser().getUserId(), SessionManager.getInstance().getUserId());
                break;
            case 4:
                MusicInfo info = (MusicInfo) comment.getResObj();
                artworkUrl = info.getAlbumCoverUrl();
                resName.setText(info.getMusicNameAndTransNames(null,false));
                resSubtext.setText(info.getSingerName());
                shareUrl = getString(R.string.trackUrl, ApiRequest.host,info.getId(),  SessionManager.getInstance().getUserId());
                break;
            case 3:
                Album album = (Album) comment.getResObj();
                artworkUrl = album.getImage();
                resName.setText(album.getName());
                resSubtext.setText(album.getArtistsName());
                shareUrl = getString(R.string.albumUrl, ApiRequest.host,album.getId(),  SessionManager.getInstance().getUserId());
                break;
            case 5:
                MV mv = (MV) comment.getResObj();
                artworkUrl = mv.getCover();
                resName.setText(mv.getName());
                resSubtext.setText(mv.getArtistName());
                shareUrl = getString(R.string.mvUrl, ApiRequest.host,mv.getId(),  SessionManager.getInstance().getUserId());
                break;
            case 1:
                Program program = (Program) comment.getResObj();
                artworkUrl = program.getCoverUrl();
                resName.setText(program.getName());
                resSubtext.setText("by " + program.getDJNickName());
                shareUrl = getString(R.string.programUrl, ApiRequest.host,program.getId(),  program.getDj().getUserId(),SessionManager.getInstance().getUserId());
                break;
            case 6:
                final Subject subject = (Subject) comment.getResObj();
                artworkUrl = subject.getCoverUrl();
                resName.setText(subject.getMainTitle());
                resSubtext.setText("by " + subject.getCreator().getNickname());
                shareUrl = subject.getUrl();
                break;
        }


        // The cover load result is passed on only while a callback is set; success and failure go
        // to separate callback methods.
        FrescoImageHelper.setImageCached(resImage, artworkUrl, new FrescoImageHelper.LifecycleImageListener(this) {
            @Override
            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                if (callback != null) {
                    callback.onBitmapReady(bitmap, bitmapFactory, executorSupplier);
                }
            }

            @Override
            public void onFailureUnchecked(String id, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(id, throwable);
                }
            }
        });

        String commentContent = comment.getContent();

        String resultContent = "";
        Profile beRepliedUser = comment.getBeRepliedUser();

        // A top-level comment uses commentFormat2 and hides the quoted block, while a reply uses
        // commentFormat.
        if (beRepliedUser == null) {
            resultContent = getString(R.string.commentFormat2, comment.getUser().getNickname(), commentContent);
            originBlock.setVisibility(View.GONE);

        } else {
            resultContent = getString(R.string.commentFormat, comment.getUser().getNickname(), commentContent);

            originBlock.setVisibility(View.VISIBLE);
            int originalStatus = comment.getOriginalStatus();
            String originalContent = comment.getOriginalContent();


            // The quoted original shows only when originalStatus is 0; any other status hides the
            // block that was just made visible.
            if (originalStatus != 0) {
                originBlock.setVisibility(View.GONE);
            } else {
                originCommentText.setText(EmotionView.applyEmotions(null, new SpannableString(getString(R.string.referenceCommentContent, beRepliedUser.getNickname(), originalContent)), true));
                // 51 is Gravity.TOP (48) combined with Gravity.LEFT (3).
                originCommentText.setGravity(51);
            }
        }
        // Emotion spans are applied to the final formatted text, author name included.
        commentText.setText(EmotionView.applyEmotionSpans(null, new SpannableString(resultContent), true, false));
    }

}
