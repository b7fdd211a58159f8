/*
 * A bottom-sheet entry for a MyMusicEntry that also owns the confirmation dialogs and background
 * tasks for removing a playlist. showDeleteDialog handles only subscribed entries and runs a
 * PlaylistSubscribeTask, while showDeleteDialogById works from a bare id and runs a
 * DeletePlaylistTask. Both ask through a checkbox dialog when downloaded tracks exist in the
 * playlist and through a plain message dialog otherwise, then log an event before starting the
 * task. The constructor is private, so createItem is the only way to build an entry.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.task.DeletePlaylistTask;
import com.netease.cloudmusic.task.PlaylistSubscribeTask;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.EventLogger;

public class MyMusicMenuItem extends BottomSheetItem {

    private MyMusicEntry entry;
    public MyMusicEntry getMusicEntry(){
        return entry;
    }

    private MyMusicMenuItem(Context context, MyMusicEntry entry, OnItemAction action, int type, @NonNull MusicAction actionType) {
        super(context, action, type, actionType);
        this.entry = entry;
    }
    /**
     * Starts a PlaylistSubscribeTask for the playlist id and forwards delSongs. The result code
     * passed to onResult is not acted on.
     */
    private void deletePlaylist(PlayList playlist, boolean delSongs) {
        new PlaylistSubscribeTask(getContext(), playlist, new PlaylistSubscribeTask.PlaylistSubscribeCallback() {
            @Override
            public void onResult(int code) {
            }
        }, delSongs, 0, false).doExecute(new Long[]{playlist.getId()});
    }
    /**
     * Entries that are not subscribed get no dialog at all. The entry itself is passed on as the
     * PlayList to remove.
     */
    public void showDeleteDialog(final MyMusicEntry entry) {
        if (entry.isSubscribed()) {
            if (NeteaseMusicApplication.getInstance().getDownloadManager().hasTracksInPlaylist(entry.getId())) {
                DialogHelper.showCheckboxDialog(context, R.string.delete_playlist_q3, R.string.deleteDownloadFileInPlayListSameTime, new DialogHelper.CheckCallback() {
                    @Override
                    public void onChecked(boolean check) {
                        // A checked box passes delSongs false and an unchecked box passes true;
                        // each choice logs its own event first.
                        if (check) {
                            EventLogger.logEvent("n1512");
                            deletePlaylist(entry, false);
                        } else {
                            EventLogger.logEvent("n1511");
                            deletePlaylist(entry, true);
                        }
                    }
                }, R.string.unsubscribe, R.string.cancel, false);

            } else {
                // Without downloaded tracks, confirming the message dialog always passes delSongs
                // true.
                DialogHelper.showMessageDialog(context, R.string.delete_playlist_q, R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deletePlaylist(entry, true);
                    }
                });
            }
        }

    }

    /**
     * Runs whether or not the playlist is subscribed, and uses showDeleteConfirm instead of the
     * unsubscribe checkbox dialog.
     */
    public void showDeleteDialogById(final long playlistId) {
        if (NeteaseMusicApplication.getInstance().getDownloadManager().hasTracksInPlaylist(playlistId)) {
            DialogHelper.showDeleteConfirm(context, R.string.delete_playlist_q, R.string.deleteDownloadFileInPlayListSameTime, new DialogHelper.CheckCallback() {
                @Override
                public void onChecked(boolean check) {
                    // Same mapping as showDeleteDialog: checked gives false, unchecked gives true.
                    if (check) {
                        EventLogger.logEvent("p111");
                        deletePlaylistById(playlistId, false);
                    } else {
                        EventLogger.logEvent("p112");
                        deletePlaylistById(playlistId, true);
                    }
                }
            });

        } else {
            Log.e("ok","");
            DialogHelper.showMessageDialog(context, R.string.delete_playlist_q, R.string.delete, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletePlaylistById(playlistId, true);
                }
            });
        }

    }

    /**
     * Every id-based deletion logs this event first, whichever dialog branch led here, then runs
     * the task with no parameters.
     */
    private void deletePlaylistById(long playlistId, boolean delSongs) {
        EventLogger.logEvent("d117");
        DeletePlaylistTask deletePlaylistTask = new DeletePlaylistTask(context, playlistId, delSongs);
        deletePlaylistTask.doExecute(new Void[0]);
    }

    /**
     * The click behaviour comes from BottomSheetItem.createAction for the given action type.
     */
    public static MyMusicMenuItem createItem(Context context, MyMusicEntry entry, int type, MusicAction actionType) {
        return new MyMusicMenuItem(context, entry, BottomSheetItem.createAction(actionType), type, actionType);
    }
}
