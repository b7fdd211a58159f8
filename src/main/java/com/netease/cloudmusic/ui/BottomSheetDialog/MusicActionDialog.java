/*
 * A bottom-sheet dialog that lists action rows for a song or a program, with all its configuration
 * held in MusicActionDialogBuilder. build links the builder to a new dialog, and show fills in
 * musicInfo or program from the first item before showing it. setupContent creates the list, the
 * optional header and the adapter over builder.items. When the sheet appears, a ResourceStatusTask
 * and a RewardInfoTask start in the background, and their callbacks rewrite row titles or insert a
 * color ring row. Each callback ignores late results once the sheet is no longer showing. The
 * reward icon animation plays at most once for songs and once for programs, tracked in
 * AppPreferences.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.ResourceStatusTask;
import com.netease.cloudmusic.task.RewardInfoTask;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.WeakDrawableImageSpan;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicActionDialog extends BaseBottomSheetDialog {
    private BottomSheetListView listView;

    private TextView headerTitle;
    private TextView headerRightTitle;   //标题右侧
    /**
     * Holds at most one running status task; refreshDynamicItems will not start a second while
     * this one is RUNNING.
     */
    ResourceStatusTask commentTask;
    private RewardInfoTask rewardTask;
    private ItemAdapter adapter;
    /**
     * Must be assigned before the sheet is set up or shown, because setupContent, onSheetShown and
     * every callback read it; build is what assigns it.
     */
    private MusicActionDialogBuilder builder;

    /**
     * Package-private, so dialogs come from MusicActionDialogBuilder.build, which also attaches
     * the builder.
     */
    MusicActionDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void setupContent() {
        listView = (BottomSheetListView) LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_dialog_listview, null);
        // The list background follows the theme manager's night flag at creation time and does not
        // change while the sheet is open.
        listView.setBackgroundColor(getContext().getResources().getColor(NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ? R.color.bottomSheetNormalBackgroundNight : R.color.bottomSheetNormalBackground));
        slidingLayout.addView(listView);
        slidingLayout.scrollableView = listView;
        setContentView(slidingLayout);
        // The header is inflated only when at least one title is non-null, and each text view is
        // made visible only for its own non-null value.
        if (!(builder.title == null && builder.rightTitle == null)) {
            View headerView = LayoutInflater.from(getContext()).inflate(R.layout.music_action_bottom_sheet_dialog_listview_header_layout, null);
            if (builder.title != null) {
                headerTitle = (TextView) headerView.findViewById(R.id.bottomSheetListviewHeaderTitle);
                headerTitle.setText(builder.title);
                headerTitle.setVisibility(View.VISIBLE);
            }
            if (builder.rightTitle != null) {
                headerRightTitle = (TextView) headerView.findViewById(R.id.bottomSheetListviewHeaderRightTitle);
                headerRightTitle.setText(builder.rightTitle);
                headerRightTitle.setVisibility(View.VISIBLE);
            }
            // Passing false makes the header non-selectable. The header also shifts ListView child
            // indices, which animateRewardIfNeeded corrects with getHeaderViewsCount.
            listView.addHeaderView(headerView, null, false);
        }
        this.adapter = new ItemAdapter<>(getContext());
        listView.setAdapter(this.adapter);
        this.adapter.setItems(builder.items);
    }

    @Override
    protected void onSheetDismissed() {
    }

    @Override
    protected void onSheetShown() {
        // Order matters: refreshDynamicItems may remove a ColorRing row first, and only then are
        // the visible rows indexed for the animation and searched for a reward row.
        refreshDynamicItems();
        animateRewardIfNeeded();
        Pair<Integer, Long> rewardInfo = findRewardItem();
        // findRewardItem returns -1 as the type when no reward row exists, so no reward request is
        // made.
        if (rewardInfo.first != -1) {
            loadRewardInfo(rewardInfo.first, rewardInfo.second);
        }
    }

    private void animateRewardIfNeeded() {
        boolean rewardInSongShowed = AppPreferences.isRewardHintShownInMusicPlayer();
        boolean rewardInProgramShowed = AppPreferences.isRewardHintShownInProgram();
        // Each flag covers one kind (song or program); the method goes on as long as either hint
        // is still unshown.
        if (rewardInSongShowed && rewardInProgramShowed) {
            return;
        }
        List<BottomSheetItem> items = adapter.getItems();
        if (items.size() == 0) {
            return;
        }
        for (int i = 0; i < items.size(); ++i) {
            MusicAction action = items.get(i).getActionType();
            // Scanning stops at the first row with no action type, so reward rows after such a row
            // are never examined.
            if (action == null) {
                break;
            }
            // Only the first reward row of either kind is considered; the loop breaks whether or
            // not it animates.
            if (action == MusicAction.Reward) {
                if(!rewardInSongShowed) {
                    // The adapter position is mapped to a ListView child by adding the header
                    // count, and the row's second child is the view that gets animated.
                    View rewardIcon = ((ViewGroup) listView.getChildAt(i + listView.getHeaderViewsCount())).getChildAt(1);
                    playRewardAnimation(rewardIcon);
                    // The preference is marked when the animation starts, so closing the sheet
                    // early still prevents a replay.
                    AppPreferences.markRewardHintShownInMusicPlayer();
                }
                break;
            } else if (action == MusicAction.Program_Reward) {
                if(!rewardInProgramShowed) {
                    View rewardIcon = ((ViewGroup) listView.getChildAt(i + listView.getHeaderViewsCount())).getChildAt(1);
                    playRewardAnimation(rewardIcon);
                    AppPreferences.markRewardHintShownInProgram();
                }
                break;
            }
        }
    }

    private void playRewardAnimation(View rewardIcon) {
        AnimatorSet animatorSet = new AnimatorSet();
        // rotationX settles from 180 through the damped swings -30, 30, -15 and 15 to 0, while
        // alpha rises evenly from 0.16 to 1. Both run together for 1700 ms after a 300 ms delay.
        ObjectAnimator rewardAnimator1 = ObjectAnimator.ofFloat(rewardIcon, "rotationX", new float[]{180, -30, 30, -15, 15, 0});
        ObjectAnimator rewardAnimator2 = ObjectAnimator.ofFloat(rewardIcon, "alpha", new float[]{0.16f, 0.32f, 0.48f, 0.64f, 0.8f, 1.0f});
        animatorSet.playTogether(rewardAnimator1, rewardAnimator2);
        animatorSet.setStartDelay(300);
        animatorSet.setDuration(1700).start();
    }

    /**
     * Returns (1, itemId) for a Reward row, (2, itemId) for a Program_Reward row, or (-1, 0) when
     * neither exists; the first match wins. Both reward action types are cast to RewardItem.
     */
    private Pair<Integer, Long> findRewardItem() {
        int rewardType = -1;
        long itemId = 0;
        ArrayList<BottomSheetItem> items = adapter.getItems();
        Iterator<BottomSheetItem> it = items.iterator();
        while (it.hasNext()) {
            BottomSheetItem item = it.next();
            MusicAction action = item.getActionType();
            if (action != null && action == MusicAction.Reward) {
                rewardType = 1;
                MusicRewardInfo data = ((RewardItem) item).getRewardInfo();
                itemId = data.getItemId();
                break;
            } else if (action != null && action == MusicAction.Program_Reward) {
                rewardType = 2;
                itemId = ((RewardItem) item).getRewardInfo().getItemId();
                break;
            }
        }
        return new Pair<>(rewardType, itemId);
    }

    private void loadRewardInfo(int rewardType, long itemId) {
        // A running request is left alone. A finished or pending one is cancelled and replaced, so
        // only one RewardInfoTask belongs to the dialog.
        if (rewardTask != null && rewardTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        if (rewardTask != null) {
            rewardTask.cancel(true);
        }
        rewardTask = new RewardInfoTask(getContext(), itemId, rewardType, new RewardInfoTask.RewardInfoCallback() {
            @Override
            public void onRewardInfo(MusicRewardInfo rewardInfo) {
                // Results that arrive after dismissal are dropped without touching the items.
                if (!isShowing()) {
                    return;
                }
                long rewardCount = rewardInfo.getRewardCount();
                ArrayList<BottomSheetItem> items = adapter.getItems();
                Iterator<BottomSheetItem> it = items.iterator();
                while (it.hasNext()) {
                    BottomSheetItem item = it.next();
                    MusicAction action = item.getActionType();
                    // Only the first Reward or Program_Reward row is updated; the break below ends
                    // the scan after it.
                    if (action == null || (action != MusicAction.Reward && action != MusicAction.Program_Reward)) {
                        continue;
                    }
                    MusicRewardInfo data = ((RewardItem) item).getRewardInfo();
                    // The count is stored even when it is zero, but the title changes only when it
                    // is positive. For example, a count of 3 with reward type 1 becomes
                    // rewardSongWithCount formatted with 3; any other type uses
                    // rewardProgramWithCount.
                    data.setRewardCount(rewardInfo.getRewardCount());
                    if (rewardCount > 0) {
                        int resId = rewardInfo.getRewardType() == 1 ? R.string.rewardSongWithCount : R.string.rewardProgramWithCount;
                        item.setTitle(NeteaseMusicApplication.getInstance().getString(resId, rewardCount));
                    }
                    break;
                }
                // The list is refreshed only when a title may have changed, which means a positive
                // count.
                if (isShowing() && rewardCount > 0) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        rewardTask.doExecute(new Void[]{});
    }

    /**
     * Retitles the first row of the given type with commentCount; for example, a count of 12
     * becomes commentCount formatted with 12. The refresh is skipped once the sheet is hidden.
     */
    private void updateCommentCount(MusicAction type, int count) {
        ArrayList<BottomSheetItem> items = adapter.getItems();
        Iterator<BottomSheetItem> it = items.iterator();
        while (it.hasNext()) {
            BottomSheetItem item = it.next();
            if (item.getActionType() != null && item.getActionType() == type) {
                item.setTitle(NeteaseMusicApplication.getInstance().getString(R.string.commentCount, count));
                break;
            }
        }
        if (isShowing()) {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean hasCommentMusic() {
        ArrayList<BottomSheetItem> items = adapter.getItems();
        Iterator<BottomSheetItem> it = items.iterator();
        boolean hasCommentMusic = false;
        while (it.hasNext()) {
            BottomSheetItem item = it.next();
            if (item != null && item.getActionType() != null && item.getActionType() == MusicAction.Comment_Music) {
                hasCommentMusic = true;
                break;
            }
        }
        return hasCommentMusic;
    }

    private boolean hasProgramComment() {
        ArrayList<BottomSheetItem> items = adapter.getItems();
        Iterator<BottomSheetItem> it = items.iterator();
        boolean hasComment = false;
        while (it.hasNext()) {
            BottomSheetItem item = it.next();
            if (item != null && item.getActionType() != null && item.getActionType() == MusicAction.Program_Comment) {
                hasComment = true;
                break;
            }
        }
        return hasComment;
    }

    /**
     * When a color ring check or a Comment_Music row needs server data, one ResourceStatusTask is
     * started with the matching callbacks. Otherwise, for a song with no matched id (zero or
     * less), the first ColorRing row is removed. The program comment count always comes from
     * builder.program, with no request.
     */
    private void refreshDynamicItems() {
        boolean shouldCheckColorRing = shouldCheckColorRing();
        final boolean hasCommentMusic = hasCommentMusic();
        ResourceStatusTask.ToggleCallback colorRingCallback = null;
        ResourceStatusTask.StatusCallback statusCallback = null;
        if (hasCommentMusic) {
            statusCallback = new ResourceStatusTask.StatusCallback() {
                @Override
                public void onStatusUpdate(int type, long rid, int count) {
                    if (!isShowing()) {
                        return;
                    }
                    // The count is applied only when the callback's rid equals the matched music
                    // id, the type equals getCommentResourceType, and the count is positive. The
                    // task itself is created with getFilterMusicId.
                    if (builder.musicInfo.getMatchedMusicId() == rid && type == getCommentResourceType() && count > 0) {
                        builder.musicInfo.setCommentCount(count);
                        updateCommentCount(MusicAction.Comment_Music, count);
                    }
                }
            };
        }
        if (shouldCheckColorRing) {
            colorRingCallback = new ResourceStatusTask.ToggleCallback() {
                @Override
                public void onToggle(boolean show) {
                    if (show) {
                        // The Handler is bound to the calling thread's looper, and the ColorRing
                        // row is inserted 300 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<BottomSheetItem> items = adapter.getItems();
                                // The new row gets sort index 0, and sortByOrder then moves it to
                                // its place among the others.
                                items.add(new MusicMenuItem(getContext(), builder.musicInfo, BottomSheetMenuItem.createAction(MusicAction.ColorRing), 0, MusicAction.ColorRing));
                                BottomSheetMenuFactory.sortByOrder(items);
                                adapter.notifyDataSetChanged();
                                // Marking the song as having a color ring makes
                                // shouldCheckColorRing false on later shows, so the row is not
                                // requested again.
                                builder.musicInfo.setHasColorRing(true);
                            }
                        }, 300);
                    }
                }
            };
        }
        if (builder.musicInfo != null) {
            if (!shouldCheckColorRing && !hasCommentMusic) {
                if (builder.musicInfo.getMatchedMusicId() <= 0) {
                    List<BottomSheetItem> items = adapter.getItems();
                    for (BottomSheetItem item : items) {
                        if (item.getActionType() == MusicAction.ColorRing) {
                            // The break right after remove is required: continuing the for-each
                            // over a list changed this way would throw
                            // ConcurrentModificationException.
                            items.remove(item);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else {
                if (commentTask != null && commentTask.getStatus() == AsyncTask.Status.RUNNING) {
                    // Returning here also skips the program comment update at the end of the
                    // method.
                    return;
                }
                cancelCommentTask();
                // The resource type constant passed here is the same one onStatusUpdate checks, so
                // the two must stay equal.
                commentTask = ResourceStatusTask.create(getContext(), builder.musicInfo.getFilterMusicId(), getCommentResourceType(), colorRingCallback, statusCallback);
                commentTask.doExecute(new Long[]{});
            }
        }
        if (builder.program != null && hasProgramComment()) {
            updateCommentCount(MusicAction.Program_Comment, builder.program.getCommentCount());
        }
    }

    private int getCommentResourceType() {
        return 4;
    }

    private boolean shouldCheckColorRing() {
        // True only when the builder asks for color ring, the song has none yet, and the song is
        // either not a LocalMusicInfo or is one with a matched id above zero.
        return builder.needsColorRing && !builder.musicInfo.hasColorRing() && (!(builder.musicInfo instanceof LocalMusicInfo) || builder.musicInfo.getMatchedMusicId() > 0);
    }

    private void cancelCommentTask() {
        if (commentTask != null) {
            commentTask.cancel(true);
        }
    }


    /**
     * Binds BottomSheetItem rows to bs_list_entry views and dismisses the dialog after any handled
     * click.
     */
    public class ItemAdapter<T extends BottomSheetItem> extends BaseBottomSheetDialog.BaseListAdapter {
        public ItemAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false tells ListView that rows may differ in whether they are enabled, so
            // it asks about each position.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A recycled view is reused only when it carries an ItemViewHolder tag; otherwise a
            // new row is inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.bs_list_entry, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.bindItem((T) getItem(position));
            return convertView;
        }

        class ItemViewHolder {
            private View itemView;
            private CustomThemeTextView titleView;
            private ImageView imageView;

            private ItemViewHolder(View itemView) {
                this.itemView = itemView.findViewById(R.id.bs_list_item);
                this.titleView = (CustomThemeTextView) itemView.findViewById(R.id.bs_list_title);
                final int normalColor = 0xFF333333;
                // Disabled titles use the normal color at alpha 76 out of 255, about 30 percent.
                int disabledColor = ColorUtils.setAlphaComponent(normalColor, 76);
                titleView.setTextColorOriginal(NeteaseMusicUtils.createColorStateList(context, normalColor, null, disabledColor));
                this.imageView = (ImageView) itemView.findViewById(R.id.bs_list_image);
            }

            protected void bindItem(final BottomSheetItem item) {
                titleView.setSingleLine(true);
                titleView.setText(item.getTitle());
                titleView.setEnabled(item.isEnabled());
                if (item.isEnabled()) {
                    imageView.setImageResource(item.getIconRes());
                } else {
                    // A disabled icon is drawn from the same resource with alpha 85 instead of a
                    // separate asset.
                    imageView.setImageDrawable(NeteaseMusicUtils.getAlphaDrawable(NeteaseMusicApplication.getInstance().getResources().getDrawable(item.getIconRes()), 85));
                }
                // ADD_NEXT_PLAY rows stay clickable even when disabled. A click runs the item's
                // action first and then dismisses the sheet.
                if (item.isEnabled() || item.getActionType() == MusicAction.ADD_NEXT_PLAY) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.getAction().onAction(item);
                            dismiss();
                        }
                    });
                }
                itemView.setClickable(item.isEnabled() || item.getActionType() == MusicAction.ADD_NEXT_PLAY);
                itemView.setEnabled(item.isEnabled() || item.getActionType() == MusicAction.ADD_NEXT_PLAY);
                // Quality rows may wrap and can get a VIP badge appended to the title.
                if (item.getActionType() == MusicAction.Quality) {
                    titleView.setSingleLine(false);
                    //添加vip标识
                    MusicInfo musicInfo = builder.musicInfo;
                    //musicInfo为普通类型
                    if (!NeteaseMusicUtils.isVipBadgeHidden() && musicInfo != null && !musicInfo.isPrivateCloudSong() && !(musicInfo instanceof LocalMusicInfo)) {
                        Drawable vipDrawable = null;
                        if (!NeteaseMusicUtils.isVipBadgeHidden()) {
                            // At 400000 or more the square icon shows for paid music or any VIP.
                            // From 160000 to 399999 it shows only for QQ music that is also paid
                            // or VIP; for example, 320000 takes the second branch. Lower rates get
                            // no badge.
                            if (musicInfo.getCurrentBitRate() >= 400000) {
                                if (musicInfo.isPayedMusic() || SessionManager.getInstance().isAnyVip()) {
                                    vipDrawable = VipIconHelper.getSquareVipIcon();
                                }
                            } else if (musicInfo.getCurrentBitRate() >= 160000) {  //vip标识显示
                                if (musicInfo.isQQMusic() && (musicInfo.isPayedMusic() || SessionManager.getInstance().isAnyVip())) {
                                    vipDrawable = VipIconHelper.getVipIconSmall();
                                }
                            }
                        }
                        if (vipDrawable != null) {
                            CharSequence oldTitle = item.getTitle();
                            // Two spaces are appended and the image span covers only the last one,
                            // so the badge sits one space after the text. For "HQ", the new length
                            // is 4 and the span covers index 3 to 4.
                            CharSequence appendTitle = oldTitle + "  ";
                            SpannableString result = new SpannableString(appendTitle);
                            Object span = new WeakDrawableImageSpan(vipDrawable, 2);
                            int size = appendTitle.length();
                            result.setSpan(span, size - 1, size, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            titleView.setText(result);
                        }
                    }
                }
            }
        }
    }

    /**
     * A shortcut with no right title and no color ring check.
     */
    public static void show(Context context, CharSequence title, ArrayList<? extends BottomSheetItem> items) {
        MusicActionDialog.show(context, title, null, items, false);
    }

    public static void show(Context context, CharSequence title, CharSequence rightTitle, ArrayList<? extends BottomSheetItem> items, boolean needsColorRing) {
        MusicActionDialogBuilder builder = new MusicActionDialogBuilder(context);
        builder.needsColorRing = needsColorRing;
        builder.setTitle(title).setRightTitle(rightTitle).setItems(items).show();
    }

    /**
     * Holds all dialog settings as public fields. musicInfo and program can be set directly or
     * left null for inferFromItems to fill in.
     */
    public static class MusicActionDialogBuilder {
        public final Context context;
        public int styleRes;
        public CharSequence title;
        public CharSequence rightTitle;
        public boolean needsColorRing;
        public ArrayList<? extends BottomSheetItem> items;
        public MusicInfo musicInfo;
        public Program program;

        public MusicActionDialogBuilder(@NonNull Context context) {
            this(context, R.style.BottomSheet_Dialog);
            // The style comes from the theme attribute bottomSheetCustomStyle, falling back to
            // BottomSheet_Dialog. The array is recycled in finally, even if the lookup throws.
            final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    new int[] {R.attr.bottomSheetCustomStyle});
            try {
                styleRes = styledAttributes.getResourceId(0, R.style.BottomSheet_Dialog);
            } finally {
                styledAttributes.recycle();
            }
        }

        public MusicActionDialogBuilder(Context context, @StyleRes int themeResId) {
            this.context = context;
            this.styleRes = themeResId;
        }

        public MusicActionDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public MusicActionDialogBuilder setRightTitle(CharSequence rightTitle) {
            this.rightTitle = rightTitle;
            return this;
        }

        public MusicActionDialogBuilder setItems(ArrayList<? extends BottomSheetItem> items) {
            this.items = items;
            return this;
        }

        public MusicActionDialog show() {
            MusicActionDialog dialog = build();
            // Inference runs after build but before dialog.show, so the inferred musicInfo or
            // program is in place when the sheet's show-time code reads the builder.
            inferFromItems();
            dialog.show();
            return dialog;
        }

        /**
         * Only the first item is inspected, and values already set are kept. A MusicMenuItem fills
         * musicInfo, a ProgramBottomSheetDialog fills program, and any other BottomSheetMenuItem
         * fills musicInfo.
         */
        private void inferFromItems() {
            if (items != null && items.size() > 0) {
                BottomSheetItem item = items.get(0);
                if (musicInfo == null && item instanceof MusicMenuItem) {
                    musicInfo = ((MusicMenuItem) items.get(0)).getMusicInfo();
                } else if (program == null && item instanceof ProgramBottomSheetDialog) {
                    program = ((ProgramBottomSheetDialog) items.get(0)).getProgram();
                } else if (musicInfo == null && item instanceof BottomSheetMenuItem) {
                    musicInfo = ((BottomSheetMenuItem) item).getMusicInfo();
                }
            }
        }

        public MusicActionDialog build() {
            MusicActionDialog dialog = new MusicActionDialog(context, styleRes);
            // The dialog keeps a reference to this builder, so later changes to its fields are
            // seen by the dialog.
            dialog.builder = this;
            return dialog;
        }
    }
}
