/*
 * Shows a private-message conversation in a ListView. getItemViewType folds each message's type
 * code into one of nine row kinds, and getView inflates that kind's layout once and keeps its
 * holder in the view's tag. Every holder's bind runs the shared steps first (sender side, bubble,
 * date heading and send time, avatar), then its own content, often through a helper holder.
 * Holders remember the side of their last bind, so layout rules are rebuilt only when a recycled
 * row changes side. A long-press delete removes the local copy and runs DeleteMessageTask, which
 * drops the item from the list when the server succeeds.
 */
package com.netease.cloudmusic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.ImageBrowseActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.ThanksForRewardActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.PrivateMsgDetailFragment;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.CommonMessage;
import com.netease.cloudmusic.meta.Event;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.PrivatePicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.PromotionUrl;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.update.ApkFiles;
import com.netease.cloudmusic.module.link.UrlHandler;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.dao.PrivateMessageDao;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeProgressBar;
import com.netease.cloudmusic.theme.ui.CustomThemeRelativeLayout;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.BubbleImage;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Items live in BaseListAdapter's list (getItem, getItems, addItem, addItems). The fragment is
 * kept so rows can ask it to resend, cancel an upload or record a result, and the list view is
 * kept so deletion can switch its transcript mode.
 */
public class PrivateMsgAdapter extends BaseListAdapter<PrivateMessageDetail> {
    private ListView listView;
    private PrivateMsgDetailFragment fragment;
    /**
     * Widest a received bubble may be: screen width less the avatar size, the container's left
     * margin and 50 dp. With made-up numbers, a 1080 px screen, 150 px of dimensions and 150 px
     * for 50 dp give 780 px. Being static, it is computed once, when the class is first loaded.
     */
    private static final int leftMaxWidth = NeteaseMusicUtils.getScreenWidth(NeteaseMusicApplication.getInstance()) 
    		- NeteaseMusicUtils.getDimensionSum(new int[]{R.dimen.privateMsgVFace, R.dimen.privateMsgMainContainerMarginLeft}) - NeteaseMusicUtils.dpToPx(50.0f);
    /**
     * Widest a sent bubble may be: screen width less 80 dp. At a density where 80 dp is 240 px, a
     * 1080 px screen gives 840 px. No avatar width is taken off because bindAvatar hides the
     * avatar on sent messages.
     */
    private static final int rightMaxWidth = NeteaseMusicUtils.getScreenWidth(NeteaseMusicApplication.getInstance()) - NeteaseMusicUtils.dpToPx(80.0f);
    /**
     * Edge of the square resource thumbnail; it is also the height of album covers and event
     * images.
     */
    private static final int resImgWidth = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.primsgResItemNormalImgWidth);

    /**
     * Position that must show a date heading even when the message before it has the same date.
     * Integer.MAX_VALUE matches no real row, so until setTimeLineStartPosition is called only row
     * 0 and rows where the date changes get a heading.
     */
    private int timeLineStartPosition = Integer.MAX_VALUE;
    /**
     * Row kinds returned by getItemViewType. They must stay within 0 to getViewTypeCount() - 1
     * because ListView uses them to pick its recycle pool.
     */
    private static final int MessageTypeText = 0;
    private static final int MessageTypeCommonContent = 1;
    private static final int MessageTypeArtist = 2;
    private static final int MessageTypeMV = 3;
    private static final int MessageTypeComment = 4;
    private static final int MessageTypeSubject = 5;
    private static final int MessageTypeEventOrPromotionUrl = 6;
    private static final int MessageTypePicture = 7;
    private static final int MessageTypeCommonLayout = 8;

    /**
     * Inner spacing for bubbles and cards. bubblePaddingTop gives the uniform card padding in
     * applyBubbleBackground, and bubblePaddingHorizontal also fills the top edge of text bubbles.
     */
    private int bubblePaddingTop = NeteaseMusicUtils.dpToPx(10f);
    private int bubblePaddingHorizontal = NeteaseMusicUtils.dpToPx(10f);
    private int bubblePaddingBottom = NeteaseMusicUtils.dpToPx(13f);
    
    private ThemeResourceManager themeResourceManager;
    /**
     * Read once in the constructor, so rows bound later keep using this value for as long as the
     * adapter exists.
     */
    private boolean nightMode;

    public PrivateMsgAdapter(Context context, PrivateMsgDetailFragment fragment, ListView listView) {
        this.context = context;
        this.fragment = fragment;
        this.listView = listView;
        themeResourceManager = ThemeResourceManager.getInstance();
        nightMode = themeResourceManager.isNightMode();
    }

    /**
     * Read by bindTimeLine, so only rows bound after this call see the new value.
     */
    public void setTimeLineStartPosition(int timeLineStartPosition) {
        this.timeLineStartPosition = timeLineStartPosition;
    }
    
    @Override
    public int getViewTypeCount() {
        // Nine kinds, one for each constant from 0 to 8. A constant above 8 would also need a
        // larger count here, or recycling would fail.
        return 9;
    }
    
    @Override
    public int getItemViewType(int position) {
    	// Several type codes share one row kind. A null item is treated as code -1 and, like any
    	// code not listed, gets the common resource card. For example, codes 16 and 20 both map to
    	// MessageTypePicture, so their rows recycle into each other.
    	int type = MessageTypeCommonContent;
    	PrivateMessageDetail detail = getItem(position);
    	switch (detail != null ? detail.getType() : -1) {
			case -1:
			case 1:
			case 2:
			case 4:
			case 5:
			case 13:
			case 14:
			case 17:
			case 18:
			case 22:
			{
				type = MessageTypeCommonContent;
				break;
			}
			case 3:
			case 10:
			{	
				type = MessageTypeArtist;
				break;
			}
			case 6:
			{
				type = MessageTypeText;
				break;
			}
			case 7:
			case 21:
			{
				type = MessageTypeMV;
				break;
			}
			case 8:
			case 19:
			{
				type = MessageTypeSubject;
				break;
			}
			case 11:
			case 12:
			{
				type = MessageTypeEventOrPromotionUrl;
				break;
			}
			case 15:
			{
				type = MessageTypeComment;
				break;
			}
			case 16:
			case 20:
			{
				type = MessageTypePicture;
				break;
			}
			case 23:
			{
				type = MessageTypeCommonLayout;
				break;
			}
			default:
				type = MessageTypeCommonContent;
				break;
		}
        return type;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell messages apart.
        return 0L;
    }

    @Override
    @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
        // ListView passes back only a convertView taken from the same kind's pool. That is why the
        // holder cast from the tag matches the layout chosen by kind below.
        int type = getItemViewType(position);
        
        BaseHolder holder;
        // A recycled view already carries its holder, so the child lookups and one-time setup in
        // initViews are skipped.
        if (convertView != null && convertView.getTag() != null) {
        	holder = (BaseHolder) convertView.getTag();
        } else {
            View view = null;
            switch (type) {
            case MessageTypeText:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_text, null);
                holder = new TextHolder(view);
                break;
            case MessageTypeCommonContent:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_common_res, null);
                holder = new CommonResItemHolder(view);
                break;
            case MessageTypeArtist:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_profileartist, null);
                holder = new ArtistHolder(view);
                break;
            case MessageTypeMV:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_mv, null);
                holder = new MvItemHolder(view);
                break;
            case MessageTypeComment:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_cmt, null);
                holder = new CommentItemHolder(view);
                break;
            case MessageTypeSubject:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_subject, null);
                holder = new SubjectItemHolder(view);
                break;
            case MessageTypeEventOrPromotionUrl:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_eventurl, null);
                holder = new EventHolder(view);
                break;
            case MessageTypePicture:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_picture, null);
                holder = new PicHolder(view);
                break;
            case MessageTypeCommonLayout:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_common_layout, null);
                holder = new CommonLayoutItemHolder(view);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.privatemsg_detail_item_common_res, null);
                holder = new TextHolder(view);
                break;
            }
            // This stored holder is what the branch above casts back when the view is reused.
            view.setTag(holder);
            convertView = view;
        }
        PrivateMessageDetail detail = getItem(position);
        // Binding is skipped for a null item, and the row is returned as it was inflated or last
        // bound.
        if (detail != null) {
        	holder.bind(detail, position);
        }
        return convertView;
    }
    
    /**
     * Base of every row holder. bind fixes the order: bubble, then date heading and send time,
     * then avatar. Subclasses call super.bind first and add their content afterwards.
     */
    private abstract class BaseHolder {
        // 1 when the message was sent by the current user, 0 otherwise
        protected int side = -1;
        /**
         * True when this bind's side differs from the last one. Because side starts at -1, the
         * first bind always counts as a change, so layout rules are set at least once per view.
         */
        protected boolean sideChanged;
        protected View itemView;
        protected ViewGroup bubbleContainer;
        protected TextView timeLine;
        protected TextView sendTime;
        protected VFaceImage avatar;
        /**
         * Type code of the message last bound. The long-press menu in bindBubble and the
         * subclasses that branch on the code both read it.
         */
        protected int messageType;

        public BaseHolder(View itemView) {
            this.itemView = itemView;
            // Called from the constructor, so a subclass override runs before that subclass's own
            // field initializers. Fields assigned in initViews must be declared without
            // initializers, as they are here; otherwise the initializers would overwrite them once
            // super() returns.
            initViews(itemView);
        }

        protected void bind(final PrivateMessageDetail detail, int position) {
            // Side 1 means the signed-in user sent the message: right-aligned, no avatar. Any
            // other sender gives side 0.
            int side = detail.getFromUser().getUserId() == SessionManager.getInstance().getUserId() ? 1 : 0;
            boolean sideChanged = side != this.side;
            this.sideChanged = sideChanged;
            this.side = side;
            messageType = detail.getType();
            // bindBubble reads the sideChanged and messageType fields, so both must be assigned
            // before this call.
            bindBubble(detail);
            bindTimeLine(detail, position, side, sideChanged);
            bindAvatar(detail, position, side, sideChanged);
        }

        protected void bindTimeLine(PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
            // Hidden first, so a recycled row that showed a heading loses it unless one of the
            // checks below shows it again.
            timeLine.setVisibility(View.GONE);
            // parts[0] is the text compared between neighbouring messages and shown as the
            // heading. parts[1] is shown as this message's send time.
            String[] parts = DateUtils.formatDateTimeParts(detail.getTime());
            // Row 0, any negative position and the forced start position always show the heading.
            // A negative position comes from rebind, which passes -1 for an item no longer in the
            // list.
            if (position <= 0 || position == timeLineStartPosition) {
                timeLine.setText(parts[0]);
                timeLine.setVisibility(View.VISIBLE);
            } else {
                // Otherwise the heading appears only where parts[0] differs from the previous
                // message's. Two messages with equal parts[0] leave the second one without a
                // heading.
                PrivateMessageDetail preDetail = getItem(position - 1);
                if (!DateUtils.formatDateTimeParts(preDetail.getTime())[0].equals(parts[0])) {
                    timeLine.setText(parts[0]);
                    timeLine.setVisibility(View.VISIBLE);
                }
            }
            sendTime.setText(parts[1]);
            // The send-time label follows the bubble edge: right-aligned under sent bubbles,
            // left-aligned under received ones. addRule with 0 clears the opposite rule; left in
            // place, it would pin the label to both edges of the container.
            if (sideChanged) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sendTime.getLayoutParams();
                if (side == 1) {
                    params.addRule(RelativeLayout.ALIGN_LEFT, 0);
                    params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.priMsgMainContainer);
                } else {
                    params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                    params.addRule(RelativeLayout.ALIGN_LEFT, R.id.priMsgMainContainer);
                }
            }
        }
        /**
         * Received messages show the sender's badge avatar, and tapping it opens that sender's
         * profile; sent messages hide it. The listener captures this bind's profile, so a recycled
         * row opens the current sender.
         */
        public void bindAvatar(PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
            if (side == 1) {
                avatar.setVisibility(View.GONE);
            } else {
                avatar.setVisibility(View.VISIBLE);
                avatar.loadBadge(detail.getFromUser().getAuthStatus(), detail.getFromUser().getAvatarUrl(), detail.getFromUser().getUserType());
                final Profile p = detail.getFromUser();
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(context, p);
                    }
                });
            }
        }

        protected void initViews(View itemView) {
            bubbleContainer = (ViewGroup) itemView.findViewById(R.id.priMsgMainContainer);
            timeLine = (TextView) itemView.findViewById(R.id.privateMsgTimeLine);
            sendTime = (TextView) itemView.findViewById(R.id.privateMsgSendTimeTag);
            avatar = (VFaceImage) itemView.findViewById(R.id.privateMsgAvatar);
        }

        protected int getRightMaxWidth() {
            return rightMaxWidth;
        }

        protected int getLeftMaxWidth() {
            return leftMaxWidth;
        }

        protected boolean isRightSide() {
            return side == 1;
        }
        
        /**
         * The bubble drawable, alignment, width and padding depend only on the side, so they are
         * redone only when sideChanged. The wider 15 dp padding goes on the right of sent bubbles
         * and the left of received ones. The opposite edge and the top get 10 dp, the bottom 13
         * dp.
         */
        protected void bindBubble(final PrivateMessageDetail detail) {
            if (sideChanged) {
                if (isRightSide()) {
                    // In night mode the sent bubble is tinted with a night colour after it is set.
                    // The received one is tinted white before it is set.
                    Drawable align_right = themeResourceManager.getDrawable(R.drawable.chat_right_bg);
                    bubbleContainer.setBackgroundDrawable(align_right);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleContainer.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    if (nightMode){
                    	ThemeUtils.tintDrawable(bubbleContainer.getBackground(), context.getResources().getColor(R.color.nightForRightPriMainContainer));
                    }
                    // Subclasses override the width getters. Text and picture rows return
                    // WRAP_CONTENT, so their bubble shrinks to its content instead of taking the
                    // side's full width.
                    layoutParams.width = getRightMaxWidth();
                    bubbleContainer.setPadding(bubblePaddingHorizontal, bubblePaddingHorizontal, NeteaseMusicUtils.dpToPx(15f), bubblePaddingBottom);
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleContainer.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    Drawable align_left = themeResourceManager.getDrawable(R.drawable.chat_left_bg);
                    if (nightMode){
                    	ThemeUtils.tintDrawable(align_left , Color.WHITE);
                    }
                    layoutParams.width = getLeftMaxWidth();
                    bubbleContainer.setBackgroundDrawable(align_left);
                    bubbleContainer.setPadding(NeteaseMusicUtils.dpToPx(15f), bubblePaddingHorizontal, bubblePaddingHorizontal, bubblePaddingBottom);
                }
            }
            
            // Code -1 gets no long-press menu. Otherwise the menu is copy and delete, or delete
            // alone for code 21. So a chosen position means different things: for code 21,
            // position 0 deletes; for other codes, 0 copies and 1 deletes.
            bubbleContainer.setOnLongClickListener(messageType == -1 ? null :
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                    	int[] menuItems = new int[] {R.string.privateMsgCopy, R.string.privateMsgDelete};	
                    	if(messageType == 21) {
                    		menuItems = new int[] {R.string.privateMsgDelete};
                    	}
                    	
                        DialogHelper.showListDialog(context, null, menuItems, null, -1, new ChoiceListAdapter.ItemSelectListener() {
                        	@Override
                        	public void onItemSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        		super.onItemSelected(dialog, itemView, position, text);
                                if (detail.getType() == 21) {
                                	if (position == 0) {
		                               // Deleting needs a signed-in user. Without one, the login
		                               // page opens and nothing is removed.
		                               if (NeteaseMusicUtils.needLogin()) {
		                            	   LoginActivity.start(context);
		                               } else {
		                              	   // The local stored copy is removed at once, matched by
		                              	   // sender id, recipient id and time. The row itself
		                              	   // leaves the list only when DeleteMessageTask reports
		                              	   // server success.
		                              	   PrivateMessageDao.getInstance().deleteMessage(detail.getFromUser().getUserId(), detail.getToUser().getUserId(), detail.getTime());
		                                   new DeleteMessageTask(context, detail).doExecute(new Long[]{detail.getId()});                          	
		                               }
                                	}
                                } else {
                                	if (position == 0) {
                                    	// Copies only the message content, not the title that
                                    	// bindContent puts in front of it.
                                    	NeteaseMusicUtils.copyToClipboard(context, detail.getMsgContent(), true);
		                            } else if (position == 1) {
		                               if (NeteaseMusicUtils.needLogin()) {
		                            	   LoginActivity.start(context);
		                               } else {
		                              	   PrivateMessageDao.getInstance().deleteMessage(detail.getFromUser().getUserId(), detail.getToUser().getUserId(), detail.getTime());
		                                   new DeleteMessageTask(context, detail).doExecute(new Long[]{detail.getId()});                          	
		                               }
		                            }
                                }
	                        }
	                    });
                        return true;
                    }
                });
        }
    }
    
    /**
     * Background for the resource cards inside a bubble, chosen by side and night mode. Padding is
     * reset to a uniform 10 dp afterwards, because setting a background drawable can replace the
     * view's padding with the drawable's own.
     */
    private void applyBubbleBackground(View v, int side){
    	if (side == 1){
    		if (nightMode){
    			// Sent cards in night mode use a state list built from two translucent black
    			// colour drawables instead of a themed drawable.
    			DeviceUtils.setBackgroundDrawableKeepPadding(v, NeteaseMusicUtils.createStateListDrawable(context,new ColorDrawable(0x33000000),new ColorDrawable(0x22000000),null,null));
            } else {
            	v.setBackgroundDrawable(themeResourceManager.getDrawable(R.drawable.chat_res_right_bg));
            }
    	} else {
    		if (nightMode){
    			DeviceUtils.setBackgroundDrawableKeepPadding(v, context.getResources().getDrawable(R.drawable.list_selector_white_night));
    		} else {
            	v.setBackgroundDrawable(themeResourceManager.getDrawable(R.drawable.chat_res_left_bg));
    		}
    	}
    	v.setPadding(bubblePaddingTop, bubblePaddingTop, bubblePaddingTop, bubblePaddingTop);        	
    }
    
    /**
     * Plain text row: the shared content binding plus a send-failed marker.
     */
    private class TextHolder extends ContentBaseHolder {
        private SendFailedTagHolder sendFailedHolder;
        
        public TextHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getRightMaxWidth() {
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so text bubbles size to their text,
            // capped by the setMaxWidth call in bindContent.
            return -2;
        }

        @Override
        protected int getLeftMaxWidth() {
            return -2;
        }

        @Override
        protected void bind(final PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            // Runs after super.bind, so the marker reflects the message whose content was just
            // bound.
            sendFailedHolder.bind(detail, position, side, sideChanged);
        }
        
        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            sendFailedHolder = new SendFailedTagHolder(itemView);
        }

    }
    
    /**
     * Picture row. It loads the image from a local file while one still exists and from its URL
     * otherwise, shows upload progress while sending, and opens the conversation's pictures in a
     * browser. It is public, with updateUploadProgress and rebind, for callers outside the
     * adapter.
     */
    public class PicHolder extends BaseHolder {
        private TextView uploadState;
        private BubbleImage pictureImage;

        private SendFailedTagHolder sendFailedHolder;
        
        public PicHolder(View itemView) {
            super(itemView);
        }
        
        @Override
        protected void bind(final PrivateMessageDetail detail, final int position) {
            super.bind(detail, position);
            // The message object is cast without a type check, so picture-type messages must carry
            // a PrivatePicInfo.
            PrivatePicInfo pic = (PrivatePicInfo) detail.getMsgObject();
            if (pic != null) {
                String picUrl;
                if (StringUtils.isNotBlank(pic.getOrginalpath()) && new File(pic.getOrginalpath()).exists()) {
                    picUrl = "file:///" + pic.getOrginalpath();
                } else if (StringUtils.isNotBlank(pic.getPath()) && new File(pic.getPath()).exists()) {
                    picUrl = "file:///" + pic.getPath();
                } else {
                    picUrl = pic.getUrl();
                }

                boolean isGif = pic.isGif();
                // The arguments are the side, whether the id is -3 (the sending state, which also
                // shows upload progress below), the GIF flag, the chosen URL, and the stored width
                // and height.
                pictureImage.loadImage(side == 1, detail.getId() == -3L, isGif, picUrl, pic.getWidth(), pic.getHeight());

                // Without a URL there is nothing to browse, so taps are turned off.
                if (StringUtils.isBlank(picUrl)) {
                    pictureImage.setOnClickListener(null);
                } else {
                    pictureImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	LogWriter.logEvent("");
                        	// Code 20 taps also log a JSON event with the sender id and the
                        	// picture's id string.
                        	if(detail.getType() == 20) {
                        		LogWriter.logEvent("");
                        		LogWriter.logJson("click",
                        				NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
                						Long.valueOf(detail.getFromUser().getUserId()), "signature",
                						((PrivatePicInfo) detail.getMsgObject()).getPicIdStr()));
                        	}

                            // Builds parallel lists over every picture message (codes 16 and 20)
                            // that resolves to a URL, using the same source order as above, and
                            // records the tapped picture's index among them. For example, items
                            // [picture, text, tapped picture, picture] give three entries and
                            // offset 1. Pictures without a URL are left out of the lists.
                            ArrayList<String> imgs = new ArrayList<String>();
                            ArrayList<String> thumbs = new ArrayList<String>();
                            ArrayList<Boolean> gifs = new ArrayList<Boolean>();
                            int itemSize = 0;
                            int itemOffsetForCurrentItem = 0;
                            List<PrivateMessageDetail> items = getItems();
                            for (int i = 0; i < items.size(); i++) {
                                // This loop variable hides the message bound to the row; inside
                                // the loop it is the message being scanned.
                                PrivateMessageDetail detail = items.get(i);
                                if (detail.getType() == 16
                                		|| detail.getType() == 20) {
                                    String url = null;
                                    PrivatePicInfo img = (PrivatePicInfo) detail.getMsgObject();
                                    if (StringUtils.isNotBlank(img.getOrginalpath()) && new File(img.getOrginalpath()).exists()) {
                                        url = "file:///" + img.getOrginalpath();
                                    } else if (StringUtils.isNotBlank(img.getPath()) && new File(img.getPath()).exists()) {
                                        url = "file:///" + img.getPath();
                                    } else {
                                        url = img.getUrl();
                                    }
                                    if (StringUtils.isNotBlank(url)) {
                                        imgs.add(url);
                                        float[] size = BubbleImage.getDisplaySize(img.getWidth(), img.getHeight());
                                        // Thumbnail URLs are requested at the size
                                        // BubbleImage.getDisplaySize gives for the picture's
                                        // stored width and height.
                                        thumbs.add(ImageUrlUtils.getThumbnailUrlNoQuality(url, (int) size[0], (int) size[1]));
                                        gifs.add(img.isGif());
                                        if (i == position) {
                                            itemOffsetForCurrentItem = itemSize;
                                        }
                                        ++itemSize;
                                    } else if (i == position) {
                                        // When the tapped picture has no URL, the browser opens at
                                        // the previous listed picture: itemSize - 1, clamped to 0
                                        // when nothing came before it.
                                        int offset = itemSize - 1;
                                        itemOffsetForCurrentItem = offset > 0 ? offset : 0;
                                    }
                                }
                            }
                            // The browser takes a primitive array, so the boxed GIF flags are
                            // copied over; gifs holds exactly itemSize entries.
                            boolean[] gifsa = new boolean[itemSize];
                            for (int j = 0; j < itemSize; j++) {
                                gifsa[j] = gifs.get(j);
                            }
                            ImageBrowseActivity.StatisticWrapper itemData = new ImageBrowseActivity.StatisticWrapper();
                            itemData.originalLogTag = "";
                            ImageBrowseActivity.startWithGifFlags(context, imgs, itemOffsetForCurrentItem, gifsa, false, thumbs,itemData);
                        }
                    });
                }
                
                // Long-pressing the image replays the bubble's long click, so the same delete menu
                // appears.
                pictureImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return bubbleContainer.performLongClick();
                    }
                });
                
                sendFailedHolder.bind(detail, position, side, sideChanged);
                // Id -3 marks a picture still uploading. The label shows its progress percentage,
                // plus a spinner in the top compound-drawable slot (index 1), created the first
                // time it is needed and then started. Any other id stops that spinner and hides
                // the label, so a recycled row does not keep animating.
                if(detail.getId() == -3L) {
                	uploadState.setVisibility(View.VISIBLE);
                	Object msgObject = detail.getMsgObject();
                	if(msgObject instanceof PrivatePicInfo) {
                		uploadState.setText(((PrivatePicInfo) msgObject).getProgress() + "%");
                	}
                	Drawable[] topCompoundDrawables = uploadState.getCompoundDrawables();
                	Drawable progressDrawable = topCompoundDrawables[1];
					if (progressDrawable == null
							|| !(progressDrawable instanceof CustomThemeProgressBar.CustomThemeProgressDrawable)) {
						progressDrawable = CustomThemeProgressBar.getCustomThemeProgressBarSmallDrawable();
						uploadState.setCompoundDrawablesWithIntrinsicBounds(null, progressDrawable, null, null);
					}
					((CustomThemeProgressBar.CustomThemeProgressDrawable) progressDrawable).start();
                } else {
					Drawable[] topCompoundDrawables = uploadState.getCompoundDrawables();
					Drawable progressDrawable = topCompoundDrawables[1];
					if (progressDrawable != null
							&& progressDrawable instanceof CustomThemeProgressBar.CustomThemeProgressDrawable) {
						((CustomThemeProgressBar.CustomThemeProgressDrawable) progressDrawable).stop();
					}
                    uploadState.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            pictureImage = (BubbleImage) itemView.findViewById(R.id.privateMsgPicture);
            uploadState = (TextView) itemView.findViewById(R.id.uploadState);
            sendFailedHolder = new SendFailedTagHolder(itemView);
        }
        
        @Override
        protected int getRightMaxWidth() {
            // WRAP_CONTENT on both sides lets the picture set the bubble's size.
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        @Override
        protected int getLeftMaxWidth() {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        
        /**
         * Pictures get no bubble drawable; only alignment, width and a 10 dp gap on the inner side
         * change with the side. The long-press menu offers delete alone.
         */
        @Override
        protected void bindBubble(final PrivateMessageDetail detail) {
            if (sideChanged) {
                if (isRightSide()) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleContainer.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.width = getRightMaxWidth();
                    bubbleContainer.setPadding(bubblePaddingHorizontal, 0, 0, 0);
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleContainer.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    layoutParams.width = getLeftMaxWidth();
                    bubbleContainer.setPadding(0, 0, bubblePaddingHorizontal, 0);
                }
            }
            
            bubbleContainer.setOnLongClickListener(messageType == -1 ? null :
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DialogHelper.showListDialog(context, null, new int[]{R.string.privateMsgDelete}, null, -1, new ChoiceListAdapter.ItemSelectListener() {
                            @Override
                            public void onItemSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                super.onItemSelected(dialog, itemView, position, text);
                                if (position == 0) {
                                    if (NeteaseMusicUtils.needLogin()) {
                                        LoginActivity.start(context);
                                    } else {
                                    	// An upload still in progress (id -3) is cancelled through
                                    	// the fragment first, and a failed send (id -2) is only
                                    	// logged. Then the server task starts, the local copy is
                                    	// removed and the temporary picture file is deleted.
                                    	if(-3L == detail.getId()) {
                                    		fragment.cancelSending(detail);
                                    	} else if (-2L == detail.getId()) {
											LogWriter.logEvent("");
										}
                                        new DeleteMessageTask(context, detail).doExecute(new Long[]{detail.getId()});
                                        PrivateMessageDao.getInstance().deleteMessage(detail.getFromUser().getUserId(), detail.getToUser().getUserId(), detail.getTime());
                                        PrivateMsgDetailFragment.deleteTempPicture(detail);
                                    }
                                }
                            }
                        });
                        return true;
                    }
                });
        }

        /**
         * Shows the label and its percentage but does not start the spinner; bind does that for id
         * -3.
         */
        public void updateUploadProgress(int progress) {
            uploadState.setVisibility(View.VISIBLE);
            uploadState.setText(progress + "%");
        }

        /** updateUploadProgress under the name the message page calls. */
        public void showUploadProgress(int progress) {
            updateUploadProgress(progress);
        }

        /**
         * Rebinds at the item's current index. If detail is no longer in the list, indexOf gives
         * -1, which bindTimeLine treats like row 0, so the date heading shows.
         */
        public void rebind(PrivateMessageDetail detail) {
            bind(detail, getItems().indexOf(detail));
        }
    }

    /**
     * Comment row: the shared text line plus a card for the shared comment, drawn by
     * CommentHolder.
     */
    private class CommentItemHolder extends ContentBaseHolder {
        private CommentHolder commentHolder;

        public CommentItemHolder(View itemView) {
            super(itemView);
        }
        
        @Override
        protected void bind(PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            commentHolder.bind(detail, position, side, sideChanged);
        }

        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            commentHolder = new CommentHolder(itemView);
        }
    }
    
    /**
     * Views of the shared-comment card; filling them is handed to
     * TrackAdapter.CommentTrackHolder.bindCommentResource.
     */
    private class CommentHolder {
        private TextViewFixTouchConsume contentView;
        private RelativeLayout attachedContentArea;
        private RelativeLayout resImgContainer;
        private LinearLayout originContentContainer;
        private TextViewFixTouchConsume originContentView;
        private TextView resInfo;
        private View originContentLine;
        private NeteaseMusicSimpleDraweeView resImage;
        private ImageView resPlayIcon;
        
        
        public CommentHolder(View itemView) {
            attachedContentArea = (RelativeLayout) itemView.findViewById(R.id.commentAttachedContentAreaContainer);
            resImgContainer = (RelativeLayout) itemView.findViewById(R.id.trackCommentResImgContainer);
            originContentContainer = (LinearLayout) itemView.findViewById(R.id.trackCommentOriginContentContainer);
            resInfo = (TextView) itemView.findViewById(R.id.trackCommentResInfo);
            contentView = (TextViewFixTouchConsume) itemView.findViewById(R.id.trackCommentContent);
            originContentView = (TextViewFixTouchConsume) itemView.findViewById(R.id.trackCommentOriginContent);
            originContentLine = itemView.findViewById(R.id.trackCommentOriginContentLine);
            resImage = (NeteaseMusicSimpleDraweeView) itemView.findViewById(R.id.trackCommentResImg);
            resPlayIcon = (ImageView) itemView.findViewById(R.id.trackCommentResPlayIcon);
        }

        public void bind(PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
            Comment comment = (Comment) detail.getMsgObject();
            // A null comment is shown as deleted: origin and resource parts hidden, text greyed.
            // Each branch sets visibility and colour explicitly, so a recycled row does not keep
            // the other branch's state.
            if (comment == null) {
                originContentContainer.setVisibility(View.GONE);
                resImgContainer.setVisibility(View.GONE);
                contentView.setText(R.string.commentDeleted);
                contentView.setTextColorOriginal(NeteaseMusicApplication.getInstance().getResources().getColor(R.color.theme_color_c6_999));
            } else {
                originContentContainer.setVisibility(View.VISIBLE);
                resImgContainer.setVisibility(View.VISIBLE);
                contentView.setTextColorOriginal(NeteaseMusicApplication.getInstance().getResources().getColor(R.color.theme_color_c3_333));
                TrackAdapter.CommentTrackHolder.bindCommentResource(context, detail, -1, comment,
                        attachedContentArea, resInfo, originContentContainer, contentView, originContentView,
                        attachedContentArea, originContentLine, resImage, resPlayIcon, false);
            }
            // The card background depends only on the side, so it is set only when the side
            // changes.
            if (sideChanged) {
                applyBubbleBackground(attachedContentArea, side);
            }
        }
    }
    
    /**
     * Common resource row, also used for code -1 and any unmapped code. The text line above the
     * card is hidden for code -1.
     */
    private class CommonResItemHolder extends ContentBaseHolder {
        private CommonResHolder commonResHolder;

        public CommonResItemHolder(View itemView) {
            super(itemView);
        }
        
        @Override
        protected void bind(PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            contentText.setVisibility(
            		detail.getType() == -1 ? View.GONE : View.VISIBLE);
            commonResHolder.bind(detail, position, side, sideChanged);
        }

        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            commonResHolder = new CommonResHolder(itemView);
        }
    }
    
    /**
     * Row for code 23: the shared text line plus a generic card with title, subtitle and image
     * that opens its URL.
     */
    private class CommonLayoutItemHolder extends ContentBaseHolder {
        private CommonMessageHolder commonLayoutHolder;

        public CommonLayoutItemHolder(View itemView) {
            super(itemView);
        }
        
        @Override
        protected void bind(PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            commonLayoutHolder.bind(detail, position, side, sideChanged);
        }

        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            commonLayoutHolder = new CommonMessageHolder(itemView);
        }
    }

    /**
     * Fills the shared resource card for songs, albums, playlists, programs, radios, concerts and
     * the code -1 hint.
     */
    private class CommonResHolder {
        private CustomThemeRelativeLayout contentArea;
        private NeteaseMusicSimpleDraweeView resImage;
        private ImageView coverImage;
        private CustomThemeTextView resName;
        private CustomThemeTextView resCreator;
        private ImageView highQualityIcon;
        
        public CommonResHolder(View itemView) {
            resImage = (NeteaseMusicSimpleDraweeView) itemView.findViewById(R.id.trackResImg);
            contentArea = (CustomThemeRelativeLayout) itemView.findViewById(R.id.commonResAttachedContentArea);
            highQualityIcon = (ImageView) itemView.findViewById(R.id.highQualityplaylistIcon);
            coverImage = (ImageView) itemView.findViewById(R.id.trackResCoverImg);
            resName = (CustomThemeTextView) itemView.findViewById(R.id.trackResName);
            resCreator = (CustomThemeTextView) itemView.findViewById(R.id.trackResCreator);
        }
        
        /**
         * Display state from an earlier bind is reset first. The high-quality badge and the cover
         * overlay start hidden and are shown again only by the branches that need them.
         */
        public void bind(final PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
            String imgUrl = null;
            highQualityIcon.setVisibility(View.GONE);
            coverImage.setVisibility(View.GONE);
            if (sideChanged) {
                applyBubbleBackground(contentArea, side);
            }
            
            CharSequence creatorStr = null;
            CharSequence resNameStr = null;
            
            
            int type = detail.getType();
            // Codes 1, 14 and 17 carry a MusicInfo, and code 14 adds a cloud icon to the singer
            // line. Each branch returns early when its object is null, before name, creator and
            // image are set.
            if (type == 1 || type == 14 || type == 17) {
                final MusicInfo musicInfo = (MusicInfo) detail.getMsgObject();
                boolean isCouldRes = type == 14;
				if(musicInfo == null) {
                	return;
                }
                imgUrl = musicInfo.getAlbum().getImage();
                contentArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("");
                        LogWriter.logJson("click",
                        		NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
								Long.valueOf(detail.getFromUser().getUserId()), "song",
								Long.valueOf(musicInfo.getId())));
                        // Playback is credited to the other party: the recipient when the
                        // signed-in user sent the message, the sender otherwise.
                        Profile profile = detail.getFromUser().getUserId() == SessionManager.getInstance().getUserId() ? detail
								.getToUser() : detail.getFromUser();
				
                        PlayControlActivity.playMusicAndOpenPlayer(context, musicInfo, new PlayExtraInfo(profile.getUserId(), null,
                        		5, null, null));                  
                    }
                });
                resNameStr = context.getString(R.string.privateResName, musicInfo.getMusicNameAndTransNames(null, false));              
                TrackAdapter.setTextWithCloudIcon(resCreator, musicInfo.getSingerName(), isCouldRes);
                creatorStr = musicInfo.getSingerName();
            } else if (type == 2) {
                final Album album = (Album) detail.getMsgObject();
                if(album == null) {
                	return;
                }
                imgUrl = album.getImage();
                contentArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("");
                        LogWriter.logJson("click",
                        		NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
								Long.valueOf(detail.getFromUser().getUserId()), "album",
								Long.valueOf(album.getId())));
                        AlbumActivity.start(context, album.getId());
                    }
                });
                resNameStr = context.getString(R.string.privateResName, album.getName());
                creatorStr = album.getArtistsName();
            } else if (type == 4) {
                final PlayList playList = (PlayList) detail.getMsgObject();
                if(playList == null) {
                	return;
                }
                imgUrl = playList.getCoverUrl();
                contentArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("");
                        LogWriter.logJson("click",
                        		NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
								Long.valueOf(detail.getFromUser().getUserId()), "list",
								Long.valueOf(playList.getId())));
                        PlayListActivity.start(context, playList);
                    }
                });
                String creator = "" + playList.getCreateUser().getAliasNone();
                // Below API 11 the name is plain text. From API 11 on, it is a span with an image
                // label built from the playlist string, at size 10.
                if(Build.VERSION.SDK_INT < 11) {
                	resNameStr = playList.getName();
                } else {
                	resNameStr = PlaybackDialogs.buildImageTextSpan(context, context.getString(R.string.playlist), playList.getName(), 10, resName);
                }
                // Only playlists can show the high-quality badge that was hidden at the top of
                // bind.
                highQualityIcon.setVisibility(playList.isHighQuality() ? View.VISIBLE : View.GONE);
                creatorStr = creator;
            } else if (type == 5 || type == 18) {
                final Program program = (Program) detail.getMsgObject();
                if(program == null) {
                	return;
                }
                imgUrl = program.getCoverUrl();
                contentArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("");
                        LogWriter.logJson("click",
                        		NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
								Long.valueOf(detail.getFromUser().getUserId()), "",
								Long.valueOf(program.getId())));
                        
                        // Same crediting as for songs: the party other than the signed-in user.
                        Profile profile = detail.getFromUser().getUserId() == SessionManager.getInstance().getUserId() ? detail
								.getToUser() : detail.getFromUser();
				
						PlayControlActivity.playProgram(context, program, new PlayExtraInfo(profile.getUserId(), null,
								5, null, "msg"));
                    }
                });
                resNameStr = context.getString(R.string.privateResName, program.getName());
                if(Build.VERSION.SDK_INT < 11) {
                	creatorStr = program.getBrand();
                } else {
                	creatorStr = PlaybackDialogs.buildImageTextSpan(context, program.getTagName(), program.getBrand(), 8, resName);
                }
            } else if (type == 13) {
            	// Code 13 opens the radio's detail page and logs no click.
            	final Radio radioInfo = (Radio) detail.getMsgObject();
                if (radioInfo == null) {
                	return;
                }
                imgUrl = radioInfo.getPicUrl();
                contentArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	RadioDetailActivity.start(context, radioInfo);
                    }
                });
                String creator = "" + radioInfo.getDJAliasNone();
                resNameStr = context.getString(R.string.privateResName, radioInfo.getName());
                creatorStr = creator;
			} else if (type == 22) {
				// Code 22 is a concert card that opens its URL in the embedded browser. It sets no
				// creator text, so creatorStr stays null and the creator line is hidden below.
				final ConcertInfo concertInfo = (ConcertInfo) detail.getMsgObject();
				if (concertInfo == null) {
					return;
				}
				imgUrl = concertInfo.getCover();
				contentArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogWriter.logJson("click",
								NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
                                Long.valueOf(detail.getFromUser().getUserId()), "concert",
								Long.valueOf(concertInfo.getId())));
						EmbedBrowserActivity.startWithShareTarget(context, concertInfo.getUrl());
					}
				});
				if(Build.VERSION.SDK_INT < 11){
					resNameStr = concertInfo.getName();
				} else {
					resNameStr = PlaybackDialogs.buildImageTextSpan(context, context.getString(R.string.concert), concertInfo.getName(), 10, resName);
				}
			} else if (type == -1) {
            	// Code -1 shows a fixed resource image and an HTML hint chosen by side and by
            	// whether a newer version exists. Tapping it starts the upgrade flow.
            	imgUrl = "res:///2130838817";
            	if (side == 1){
            		resNameStr = Html.fromHtml(NeteaseMusicApplication.getInstance().getString(NeteaseMusicUtils.hasNewVersion() ? R.string.unknowMessageTypeHintRight : 
    				R.string.unknowMessageTypeHintRightNoUpgrade));
            	} else {
	               	resNameStr = Html.fromHtml(NeteaseMusicApplication.getInstance().getString(NeteaseMusicUtils.hasNewVersion() ? R.string.unknowMessageTypeHint : 
	            	R.string.unknowMessageTypeHintNoUpgrade));
            	}
            	contentArea.setOnClickListener(ApkFiles.createUpgradeClickListener(context));
            }
            // A null creatorStr or resNameStr hides that line. Branches that leave them unset,
            // like the concert's creator, depend on this.
            if (creatorStr != null) {
                resCreator.setVisibility(View.VISIBLE);
                resCreator.setText(creatorStr);
            } else {
                resCreator.setVisibility(View.GONE);
            }
            if (resNameStr != null) {
                resName.setVisibility(View.VISIBLE);
                // Line rules are set on every bind because the view may have been set up for
                // another code: up to 4 lines with 2 dp spacing for code -1, 3 lines with 4 dp for
                // concerts, and a single line otherwise.
                if(type == -1) {
                	resName.setSingleLine(false);
                	resName.setMaxLines(4);
                	resName.setLineSpacing(NeteaseMusicUtils.dpToPx(2.0f), 1.0f);
            	} else if (type == 22) {
					resName.setSingleLine(false);
					resName.setMaxLines(3);
					resName.setLineSpacing(NeteaseMusicUtils.dpToPx(4.0f), 1.0f);
				} else {
                	resName.setSingleLine(true);
                	resName.setLineSpacing(0.0f, 1.0f);
                }
                resName.setText(resNameStr);            
            } else {
                resName.setVisibility(View.GONE);
            }
            
            if (StringUtils.isNotBlank(imgUrl)) {
                resImage.setVisibility(View.VISIBLE);
                // Background and padding are cleared first, because only the album case sets them
                // and a recycled view may still have them.
                resImage.setBackgroundResource(0);
                resImage.setPadding(0, 0, 0, 0);
                
                ViewGroup.LayoutParams resImageLayoutParams = resImage.getLayoutParams();
                // Code -1 and most resources use a resImgWidth square. Albums use the album width
                // dimension with a frame drawable and 12.67 dp right padding. Concerts use a 60 by
                // 80 dp portrait.
                if(type == -1) {
                	resImageLayoutParams.width = resImgWidth;
                	resImageLayoutParams.height = resImgWidth;
                } else {
					if (type == 2) {
						resImage.setBackgroundResource(R.drawable.chat_cover_alb);
						resImage.setPadding(TrackAdapter.thinLineWidth, TrackAdapter.thinLineWidth, NeteaseMusicUtils.dpToPx(12.67f),
								TrackAdapter.thinLineWidth);
						resImageLayoutParams.width = (int) NeteaseMusicApplication.getInstance().getResources()
								.getDimension(R.dimen.primsgResItemAlbumImgWidth);
						resImageLayoutParams.height = resImgWidth;
					} else if (type == 22) {
						resImageLayoutParams.width = NeteaseMusicUtils.dpToPx(60.0f);
						resImageLayoutParams.height = NeteaseMusicUtils.dpToPx(80.0f);
					} else {
						resImageLayoutParams.width = resImgWidth;
						resImageLayoutParams.height = resImgWidth;
					}

					// Codes 5, 1, 14 and 17, the programs and songs, show the cover overlay on top
					// of the image.
					if (type == 5 
							|| type == 1
							|| type == 14
							|| type == 17
                    	) {
                		coverImage.setVisibility(View.VISIBLE);
                	}            
                }
                
                // The params object is set back on the view so the new size takes effect before
                // the image loads.
                resImage.setLayoutParams(resImageLayoutParams);
                FrescoImageHelper.setImage(resImage, imgUrl);
            } else {
                resImage.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * MV row. Its helper's long-click callback replays the bubble's long click, so the MV card can
     * raise the message menu.
     */
    private class MvItemHolder extends ContentBaseHolder {
        private MvHolder mvHolder;

        public MvItemHolder(View itemView) {
            super(itemView);
        }
        
        @Override
        protected void bind(PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            mvHolder.bind(detail, position, side, sideChanged);
        }

        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            mvHolder = new MvHolder(itemView, new ItemLongClickListener() {
                @Override
                public void onLongClick() {
                    bubbleContainer.performLongClick();
                }
            });
        }
    }
    
    /**
     * Views and binding for the MV card; code 21 is drawn without name or artist.
     */
    private class MvHolder {
    	private RelativeLayout mvContainer;
        private SimpleDraweeView mvImage;
        private TextView mvName;
        private TextView mvArtistName;
        private ImageView mvPlayIcon;
        private ItemLongClickListener longClickCallback;

        /**
         * The play icon gets a normal and a pressed drawable. This constructor leaves
         * longClickCallback null, and bind calls the callback only for code 21.
         */
        public MvHolder(View itemView) {
            mvImage = (SimpleDraweeView) itemView.findViewById(R.id.trackMvImg);
            mvName = (TextView) itemView.findViewById(R.id.trackMvName);
            mvArtistName = (TextView) itemView.findViewById(R.id.trackMvArtistName);
            mvContainer = (RelativeLayout) itemView.findViewById(R.id.priMvAttachedContainer);
            mvPlayIcon = (ImageView) itemView.findViewById(R.id.trackMvIcon);
            mvPlayIcon.setImageDrawable(NeteaseMusicUtils.createStateListDrawableFromRes(context, R.drawable.nact_mv_play, R.drawable.nact_mv_play_prs, -1, -1));
        }

        public MvHolder(View itemView, ItemLongClickListener l) {
            this(itemView);
            longClickCallback = l;
        }

        public void bind(final PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
            final MV mv = (MV) detail.getMsgObject();
            if (mv != null) {
				LinearLayout.LayoutParams mvContainerParams =
						(LinearLayout.LayoutParams)mvContainer.getLayoutParams();

                // Code 21 hides name and artist and places the card 3 dp below the content; other
                // codes show both with a 9 dp gap. The margin is changed on the params object in
                // place.
                if (detail.getType() == 21) {
                	mvName.setVisibility(View.GONE);
                    mvArtistName.setVisibility(View.GONE);
					mvContainerParams.setMargins(0,
							NeteaseMusicUtils.dpToPx(3.0f), 0, 0);
                } else {
                	mvName.setVisibility(View.VISIBLE);
                	mvName.setText(mv.getName());
                    mvArtistName.setVisibility(View.VISIBLE);
                	mvArtistName.setText(mv.getArtistName());
					mvContainerParams.setMargins(0,
							NeteaseMusicUtils.dpToPx(9.0f), 0, 0);
                }
                
				mvContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Code 21 opens the reward thanks page for the video with the message's
                    	// gift id. Other codes open the MV page, passing the message id as extra
                    	// info.
                    	if (detail.getType() != 21) {
                    		LogWriter.logEvent("");
                    		LogWriter.logJson("click",
                    				NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
									Long.valueOf(detail.getFromUser().getUserId()), "",
									Long.valueOf(mv.getId())));
                    		MVActivity.start(context, mv.getId(), 
    								new PlayExtraInfo(detail.getId(), null, 
    										0, null, "msg"));
                    	} else {
                    		LogWriter.logEvent("");
                            LogWriter.logJson("click",
                            		NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
									Long.valueOf(detail.getFromUser().getUserId()), "rewardvideo",
									Long.valueOf(mv.getId())));
                            ThanksForRewardActivity.startForVideo(context, mv, (int) detail.getGiftId(), 2, false);
                    	}
					}
				});
                
				// The size is recomputed only when the side changes. Width is the side's bubble
				// limit less 25 dp, and height is 0.5625 of it, a 16:9 frame: an 840 px limit with
				// 75 px for 25 dp gives 765 by 430. Then a thumbnail of that size loads. When the
				// side is unchanged, the cover URL loads as it is.
				if (!sideChanged) {
                    FrescoImageHelper.setImage(mvImage, mv.getCover());
                } else {   
                	LinearLayout.LayoutParams mvContainerLayoutParams = (LinearLayout.LayoutParams) mvContainer.getLayoutParams();
					int mvMaxWidth = (side == 1 ? rightMaxWidth : leftMaxWidth) - NeteaseMusicUtils.dpToPx(25f);
					int mvMaxHeight = (int) (mvMaxWidth * 0.5625f);
                	mvContainerLayoutParams.width = mvMaxWidth;
                    mvContainerLayoutParams.height = mvMaxHeight;
                    mvContainer.setLayoutParams(mvContainerLayoutParams);
                    
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mvImage.getLayoutParams();
                    rp.width = mvMaxWidth;
                    rp.height = mvMaxHeight;
                    mvImage.setLayoutParams(rp);
                    FrescoImageHelper.setImage(mvImage, ImageUrlUtils.getThumbnailUrlNoQuality(mv.getCover(), mvMaxWidth, mvMaxHeight));
                }
                
                // Only code 21 cards handle long press themselves, by calling longClickCallback;
                // for other codes the listener is cleared.
                mvContainer.setOnLongClickListener(detail.getType() != 21 ? null :
	                new View.OnLongClickListener() {
	                    @Override
	                    public boolean onLongClick(View v) {
	                        longClickCallback.onLongClick();
	                        return true;
	                    }
	                });
            }
        }

    }
    
    /**
     * Row for code 10 (a profile card with link icon and avatar) and code 3 (an artist card with
     * image).
     */
    private class ArtistHolder extends ContentBaseHolder {
    	private View contentArea;
        private VFaceImage avatar;
        private SimpleDraweeView artistImage;
        private CustomThemeTextView nameText;
        private View linkIcon;
        
        public ArtistHolder(View itemView) {
            super(itemView);
        }
        
        @Override
        protected void bind(final PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            // Here the background is reapplied on every bind, not only when the side changes.
            applyBubbleBackground(contentArea, side);
            // Link icon, avatar and artist image visibility is switched per code, so a recycled
            // row drops the other card's parts. For code 3 the switch happens only when the artist
            // is non-null.
            if (messageType == 10) {
                linkIcon.setVisibility(View.VISIBLE);
                avatar.setVisibility(View.VISIBLE);
                artistImage.setVisibility(View.GONE);
                final Profile profile = (Profile) detail.getMsgObject();
                if (profile != null) {
                    avatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
                    contentArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileActivity.startWithUserId(context, profile.getUserId());
                        }
                    });
                    nameText.setText(profile.getNickname());
                }
            } else if (messageType == 3) {
                final Artist artist = (Artist) detail.getMsgObject();
                if(artist != null) {
                	linkIcon.setVisibility(View.GONE);
                	avatar.setVisibility(View.GONE);
                	artistImage.setVisibility(View.VISIBLE);
                	contentArea.setOnClickListener(new View.OnClickListener() {                    
                		@Override
                		public void onClick(View v) {
                			LogWriter.logEvent("");
                			LogWriter.logJson("click",
                					NeteaseMusicApplication.getInstance().getString(R.string.json_listid_private_message, "private",
									Long.valueOf(detail.getFromUser().getUserId()), "artist",
									Long.valueOf(artist.getId())));
							ArtistActivity.start(context, artist.getId());
						}
					});
                
                	nameText.setText(artist.getName());
                	FrescoImageHelper.setImage(artistImage, artist.getImageUrl());
                }
            }
        }

        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            contentArea = itemView.findViewById(R.id.attachedContentArea);
            linkIcon = itemView.findViewById(R.id.profileNameLinkIcon);
            avatar = (VFaceImage) itemView.findViewById(R.id.profileImg);
            artistImage = (NeteaseMusicSimpleDraweeView) itemView.findViewById(R.id.artistImg);
            nameText = (CustomThemeTextView) itemView.findViewById(R.id.profileName);
        }
        
    }
   
    /**
     * Column card: a title with an image label and a rectangular picture; tapping opens the column
     * page by id and title.
     */
    private class SubjectHolder {
    	private SimpleDraweeView subjectImage;
        private TextView subjectName;
        private View subjectContainer;
        
        public void bind(PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
        	final Subject subject = (Subject) detail.getMsgObject();
        	if(subject != null) {
        		bindSubject(context, subjectImage, subjectName, subject);
        		applyBubbleBackground(subjectContainer, side);
        		subjectContainer.setOnClickListener(new View.OnClickListener() {	
        			@Override
        			public void onClick(View v) {
        				SubjectActivity.start(context, subject.getId(), subject.getTitle());
        			}
        		});
        	}
        }
        
        /**
         * Works on its parameters rather than the holder's fields, so it fills whichever image and
         * title views it is given.
         */
        public void bindSubject(Context context, SimpleDraweeView subjectImage, TextView subjectName, Subject subject) {
        	subjectName.setText(PlaybackDialogs.buildImageTextSpan(context, context.getString(R.string.column), subject.getTitle(), 10, subjectName));
        	FrescoImageHelper.setImage(subjectImage, subject.getRectanglePicUrl());
        }
        
        public SubjectHolder(View itemView) {
        	subjectImage = (SimpleDraweeView) itemView.findViewById(R.id.trackSubjectPic);
        	subjectName = (TextView) itemView.findViewById(R.id.trackSubjectName);
        	subjectContainer = itemView.findViewById(R.id.trackSubjectContainer);
        }
    }

    private class SubjectItemHolder extends ContentBaseHolder {
        private SubjectHolder subjectHolder;
        
        public SubjectItemHolder(View itemView) {
            super(itemView);
        }
        
        @Override
        protected void bind(PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            subjectHolder.bind(detail, position, side, sideChanged);
        }

        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            subjectHolder = new SubjectHolder(itemView);
        }
             
    }
    
    /**
     * Row for code 11 (an event) and code 12 (a promotion link); both open their URL in the
     * embedded browser.
     */
    private class EventHolder extends ContentBaseHolder {
    	private NeteaseMusicSimpleDraweeView eventImage;
        private CustomThemeTextView eventName;
        private View eventArea;

        public EventHolder(View itemView) {
            super(itemView);
        }
        
        @Override
        protected void bind(PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            applyBubbleBackground(eventArea, side);
            String imgUrl = null;
            String url = null;
            // A null event or promotion returns before the click handler and image are set.
            if (messageType == 11) {
            	Event event = (Event) detail.getMsgObject();
            	if(event == null) {
            		return;
            	}
            	imgUrl = event.getPromotionPicUrl();
            	url = event.getEventUrl();
                eventName.setText(event.getTitle());
			} else if (messageType == 12) {
				PromotionUrl promotionUrl = (PromotionUrl) detail.getMsgObject();
				if(promotionUrl == null) {
					return;
				}
				url = promotionUrl.getUrl();
				imgUrl = promotionUrl.getCoverUrl();
				eventName.setText(promotionUrl.getTitle());
			}
            // Copied to a final local so the click uses this bind's URL; for codes other than 11
            // and 12 it is null.
            final String clickUrl = url;
            eventArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    EmbedBrowserActivity.startWithShareTarget(context, clickUrl);
				}
			});
            
            // The image is 3:2: its height is resImgWidth and its width 1.5 times that, so 150 px
            // gives 225 px.
            if (StringUtils.isNotBlank(imgUrl)) {
            	eventImage.getLayoutParams().height = resImgWidth;
            	eventImage.getLayoutParams().width =(int)(resImgWidth*3.0/2.0);
            	FrescoImageHelper.setImage(eventImage, imgUrl);
            }
        }
        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            eventArea = itemView.findViewById(R.id.primsgEventAttachedContentArea);
            eventImage = (NeteaseMusicSimpleDraweeView) itemView.findViewById(R.id.primsgEventUrlImg);
            eventName = (CustomThemeTextView) itemView.findViewById(R.id.primsgEventUrlName);
        }
    }
    
    /**
     * Shows the send-failed marker for messages with id -2. Tapping it offers resend, or delete
     * for pictures whose local file is gone.
     */
    private class SendFailedTagHolder {
    	ImageView sendFailedTag;
    	public SendFailedTagHolder(View itemView) {
    		sendFailedTag = (ImageView) itemView.findViewById(R.id.privateMsgSendFailedTag);
    	}
    	
    	public void bind(final PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
            if(detail.getId() == -2L) {
            	sendFailedTag.setVisibility(View.VISIBLE);
            	// The message is kept in the view's tag and read back at click time, so the click
            	// acts on the message from the latest bind.
            	sendFailedTag.setTag(detail);
    			sendFailedTag.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(final View tagView) {
    					final PrivateMessageDetail detail = (PrivateMessageDetail) tagView.getTag();
						Boolean picNotExistTag = false;
						Object msgObject = detail.getMsgObject();
						// Only picture messages can lack a file; the picture counts as present if
						// either local path exists. All other messages take the resend path.
						if(msgObject != null && msgObject instanceof PrivatePicInfo) {
			              	PrivatePicInfo pic = (PrivatePicInfo) msgObject;
							File picRealFile = null;
							if( StringUtils.isNotBlank(pic.getOrginalpath()) && new File(pic.getOrginalpath()).exists()) {
								picRealFile = new File(pic.getOrginalpath());
							} else if( StringUtils.isNotBlank(pic.getPath()) && new File(pic.getPath()).exists()) {
								picRealFile = new File(pic.getPath());
							}
			              	if(picRealFile != null) {
			              		picNotExistTag = false;
			              	} else {
			              		picNotExistTag = true;
			              	}
						}
						if(picNotExistTag) {
							// A picture with no local file cannot be resent, so the dialog offers
							// to delete it from the local store and the server.
							DialogHelper.showMessageDialog(context, R.string.privatePicMsgDeletePrompt, R.string.confirm, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									PrivateMessageDao.getInstance().deleteMessage(detail.getFromUser().getUserId(), detail.getToUser().getUserId(), detail.getTime());
									new DeleteMessageTask(context, detail).doExecute(new Long[]{detail.getId()});
								}
							});
						} else {
							DialogHelper.showMessageDialog(context, R.string.privateMsgResendPrompt, R.string.confirm, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The fragment does the resend, given the message read from
									// the tag.
									fragment.resendMessage((PrivateMessageDetail) tagView.getTag());
								}
							});
						}
					}
    			});
            } else {
            	sendFailedTag.setVisibility(View.GONE);
            }
		}
    }

    /**
     * Callback from a helper holder to its row, used to raise the row's long-press menu.
     */
    public interface ItemLongClickListener { public void onLongClick(); }
    
    /**
     * Base for rows that show a text line above their card. The text is bound after the shared
     * bubble, heading and avatar steps.
     */
    private abstract class ContentBaseHolder extends BaseHolder {
        protected TextViewFixTouchConsume contentText;

        public ContentBaseHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        @Override
        protected void bind(PrivateMessageDetail detail, int position) {
            super.bind(detail, position);
            bindContent(detail, position, side, sideChanged);
        }
        
        protected void bindContent(PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
            String title = detail.getTitle();
            String content = detail.getMsgContent();

            // Codes 17, 18 and 19 get the reward layout: reward title, colon, currency symbol,
            // then the content. The text from the symbol on is bold at 20 dip. For example, if
            // titleStr has 7 characters, both spans run from index 7 to the end.
            if (messageType == 19 || messageType == 18
					|| messageType == 17) {
                contentText.setVisibility(View.VISIBLE);
                String titleStr = context.getString(R.string.rewardTitle) + context.getString(R.string.colon);
				SpannableString ss = new SpannableString(titleStr
						+ context.getString(R.string.rmbSymbol) + content);
                ss.setSpan(new StyleSpan(Typeface.BOLD), titleStr.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(20, true), titleStr.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contentText.setText(ss);
            } else if(21 == detail.getType()) {
				// Code 21 shows no text line.
				contentText.setVisibility(View.GONE);
            } else {
				contentText.setVisibility(View.VISIBLE);
                // Title and content are joined, and a blank content adds nothing. The plain text
                // is set first and then replaced by the emoticon-converted, link-spanned version.
                // If conversion returns null, the plain text stays, and this bind skips the width
                // and colour step below.
                contentText.setText("" + title + (StringUtils.isNotBlank(content) ? content : ""));          
                Spannable text = EmotionView.toSpannable("" + title + (StringUtils.isNotBlank(content) ? content : "").toString());
                if (text == null) {
                    return;
                }
                contentText.setText(PrivateMsgAdapter.this.linkify(EmotionView.applyEmotionsDefault(null, text)));             
            }
            
            if (sideChanged) {
                // The max width is the side's bubble limit less 25 dp; with the WRAP_CONTENT
                // bubble widths, this caps text rows.
                contentText.setMaxWidth((side == 1 ? rightMaxWidth : leftMaxWidth) - NeteaseMusicUtils.dpToPx(25f));
                contentText.setTextColorOriginal(themeResourceManager.getColor(side == 1 ? R.color.chatRightTextContentColor : R.color.chatLeftTextContentColor));
            }
        }
        
        @Override
        protected void initViews(View itemView) {
            super.initViews(itemView);
            contentText = (TextViewFixTouchConsume) itemView.findViewById(R.id.privateMsgContent);
            // This movement method lets the ClickableSpans added by linkify respond to taps.
            contentText.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());
        }
    }
    
    /**
     * Adds a tappable span over each range that PlaybackDialogs.findLinkRanges reports; tapping
     * opens the link in the embedded browser, and the span is drawn in the theme's blue. Each
     * range is a start index and an end index past the last character, used by both substring and
     * setSpan. The source is changed in place and returned; null gives an empty string.
     */
    public CharSequence linkify(Spannable source){
    	CharSequence tmSourceCharSequence = source;
    	if (tmSourceCharSequence == null){
    		tmSourceCharSequence = "";
    		return tmSourceCharSequence;
    	}
    	String sourceString = source.toString();
    	List<int[]> linkRanges = PlaybackDialogs.findLinkRanges(sourceString);
    	for (final int[] tmpRange : linkRanges){
    		final String link = sourceString.substring(tmpRange[0], tmpRange[1]);
    		source.setSpan(new ClickableSpan() {				
				@Override
				public void onClick(View widget) {
					EmbedBrowserActivity.startWithShareTarget(context, link);
				}
				
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(NeteaseMusicApplication.getInstance().getThemeManager().getColor(R.color.theme_color_c9_blue));
				}
			}, tmpRange[0], tmpRange[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
		return tmSourceCharSequence;
    }

    
    /**
     * Generic card for code 23: a title with a tag label, an optional subtitle with its own label,
     * an image, and a link opened through UrlHandler.
     */
    private class CommonMessageHolder {
    	private CustomThemeRelativeLayout contentArea;
        private NeteaseMusicSimpleDraweeView image;
        private ImageView symbol;
        private CustomThemeTextView title;
        private CustomThemeTextView subTitle;
        private ImageView highQualityIcon;
        
        public CommonMessageHolder(View itemView) {
        	// Two of the view ids come from the support design library's R class rather than the
        	// app's.
        	image = (NeteaseMusicSimpleDraweeView) itemView.findViewById(android.support.design.R.id.image);
        	contentArea = (CustomThemeRelativeLayout) itemView.findViewById(R.id.commonResAttachedContentArea);
        	highQualityIcon = (ImageView) itemView.findViewById(R.id.highQualityplaylistIcon);
        	symbol = (ImageView) itemView.findViewById(R.id.symbol);
        	title = (CustomThemeTextView) itemView.findViewById(android.support.design.R.id.title);
        	subTitle = (CustomThemeTextView) itemView.findViewById(R.id.subTitle);
        }
        
        public void bind(final PrivateMessageDetail detail, int position, int side, boolean sideChanged) {
        	highQualityIcon.setVisibility(View.GONE);
        	symbol.setVisibility(View.GONE);
        	if(sideChanged) {
        		applyBubbleBackground(contentArea, side);
        	}
        	final CommonMessage message = (CommonMessage) detail.getMsgObject();
        	if(Build.VERSION.SDK_INT<11){
        		title.setText(message.getTitle());
        	} else {
        		title.setText(PlaybackDialogs.buildImageTextSpan(context,
						message.getTag(), message.getTitle(), 10,
						title));
        	}
    			
        	// With a subtitle, the title is held to one line. Without one, it may wrap to two
        	// lines with 4 dp spacing.
        	if(StringUtils.isNotBlank(message.getSubTitle())){
        		subTitle.setVisibility(View.VISIBLE);
        		if(Build.VERSION.SDK_INT < 11){
        			subTitle.setText(message.getSubTitle());
        		} else {
        			subTitle.setText(PlaybackDialogs.buildImageTextSpan(context,
						message.getSubTag(), message.getSubTitle(), 8,
						subTitle));
        		}
        		title.setSingleLine(true);
        		title.setLineSpacing(0.0f, 1.0f);
        	} else {
        		subTitle.setVisibility(View.GONE);
        		title.setSingleLine(false);
        		title.setMaxLines(2);
        		title.setLineSpacing(NeteaseMusicUtils.dpToPx(4.0f), 1.0f);
    		}
        	FrescoImageHelper.setImage(image, message.getImage());

        	contentArea.setOnClickListener(new View.OnClickListener(){

        		@Override
        		public void onClick(View v) {
        			// The click is logged with the link and the sender's id before the link opens.
        			UrlHandler.logLinkClick(message.getUrl(),detail.getFromUser().getUserId());
        			UrlHandler.openLink(context, message.getUrl());
        		}
        	});
        }
        
    }
    
    /**
     * Deletes one message on the server in the background while a wait dialog shows. On success
     * the message is removed from this adapter's items.
     */
    private class DeleteMessageTask extends NeteaseAsyncTask {
        PrivateMessageDetail msg;

        public DeleteMessageTask(Context context, PrivateMessageDetail msg) {
            super(context, R.string.loadingWait);
            this.msg = msg;
        }

        @Override
        protected void realOnPostExecute(Object result) {
            onDeleteResult((Boolean) result);
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return deleteMessage((Long[]) params);
        }

        protected Boolean deleteMessage(Long... params) {
            // params[0] is the message id, and the API result is returned as it is.
            long id = params[0];
            return ApiClient.getInstance().deletePrivateMessage(id);
        }

        @Override
        protected void onError(Throwable e) {
            // An exception in the background ends in the same toast as a false result.
            PlaybackDialogs.showToastRes(context, R.string.operatFail);
        }

        protected void onDeleteResult(Boolean result) {
            // On success the item is removed and the list refreshed with transcript mode NORMAL,
            // so the refresh does not force a scroll to the bottom. 20 ms later ALWAYS_SCROLL is
            // restored, so new messages scroll into view again. The fragment is told through
            // setActivityResult(false).
            if (result) {
                getItems().remove(msg);
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                notifyDataSetChanged();
                PrivateMsgAdapter.this.fragment.setActivityResult(false);
                new Handler().postDelayed(new Runnable() {
                	
                	@Override
                	public void run() {
                		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                	}
                }, 20L);
            } else {
                PlaybackDialogs.showToastRes(context, R.string.operatFail);
            }
        }
    }
    

    /** addItems under the name the message page calls. */
    public void addMessages(List<PrivateMessageDetail> messages) {
        addItems(messages);
    }

    /** addItem under the name the message page calls. */
    public void addMessage(PrivateMessageDetail message) {
        addItem(message);
    }
}
