/*
 * A bottom-sheet entry bound to one MusicInfo that extends BottomSheetItem with three optional
 * hooks the factory attaches per action: a delete callback, a restore ItemAction and a
 * ClickAction. createItem builds the entry with the default action for its type. Each hook stays
 * null until its setter runs.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;

public class BottomSheetMenuItem extends BottomSheetItem {
    protected MusicInfo info;

    public interface ItemAction {
        void onItemActionDone();

        /** perform: the name BottomSheetItem calls onItemActionDone by. */
        default void perform() {
            onItemActionDone();
        }
    }

    public interface ClickAction {
        void onClickActionDone();

        /** onClick: the name LocalMusicInfoDialog calls onClickActionDone by. */
        default void onClick() {
            onClickActionDone();
        }
    }

    /**
     * getRestoreCallback returns itemAction and setCallback stores clickAction; the accessor names
     * differ from the field names.
     */
    private ItemAction itemAction;
    private ClickAction clickAction;
    private MusicInfoCallback deleteCallback;

    public MusicInfoCallback getMusicCallback() {
        return deleteCallback;
    }

    public void setDeleteCallback(MusicInfoCallback callback) {
        deleteCallback = callback;
    }

    public ItemAction getRestoreCallback() {
        return itemAction;
    }

    public void setItemAction(ItemAction action) {
        itemAction = action;
    }

    public ClickAction getClickAction() {
        return clickAction;
    }

    public void setCallback(ClickAction action) {
        clickAction = action;
    }

    public BottomSheetMenuItem(Context context, MusicInfo info, OnItemAction action, int type, MusicAction actionType) {
        super(context, action, type, actionType);
        this.info = info;
    }

    /**
     * For Comment_Music with a positive count, the title is replaced by the formatted count, e.g.
     * 37 comments formats commentCount with 37. Otherwise the title set by BottomSheetItem stays.
     */
    public static BottomSheetMenuItem createItem(Context context, MusicInfo info, int type, MusicAction actionType) {
        BottomSheetMenuItem item = new BottomSheetMenuItem(context, info, createAction(actionType), type, actionType);
        if (info.getCommentCount() > 0 && actionType == MusicAction.Comment_Music) {
            item.setTitle(NeteaseMusicApplication.getInstance().getString(R.string.commentCount, info.getCommentCount()));
        }
        return item;
    }

    public MusicInfo getMusicInfo() {
        return info;
    }
}
