package com.netease.cloudmusic.task;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Copies the song's local file into the ringtone directory, registers the copy in MediaStore and
 * makes it the default ringtone.
 */
public class SetRingtoneTask extends NeteaseAsyncTask<MusicInfo, Object, Boolean> {

    public SetRingtoneTask(Context context) {
        super(context, R.string.loading);
    }

    @Override
    protected Boolean realDoInBackground(MusicInfo... musics) {
        MusicInfo music = musics[0];
        String title = music.getMusicName();
        String path;
        if (music instanceof LocalMusicInfo) {
            path = ((LocalMusicInfo) music).getFilePath();
        } else {
            // A non-local song needs a downloaded copy. With none found, the task fails before any
            // existing ringtone file is touched.
            List vms = NeteaseMusicApplication.getInstance().getDownloadManager()
                    .getTracksByIds(Arrays.asList(music.getId()));
            if (vms.size() > 0) {
                path = ((LocalMusicInfo) vms.get(0)).getFilePath();
            } else {
                return false;
            }
        }
        // !remove existing ringtones
        File[] ringtones = new File(AppConstants.RINGTONE_DIR).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(AppConstants.RINGTONE_NAME_PREFIX);
            }
        });

        // !copy file
        String dstPath = AppConstants.RINGTONE_FILE_PREFIX + System.currentTimeMillis();
        // The timestamp suffix gives each copy a new file name.
        if (!FileUtils.copyFile(path, dstPath, false)) {
            return false;
        }
        // listFiles returns null when the directory is missing or unreadable. Every prefixed file
        // is deleted, but subdirectories are kept, so at most one copy stays. This runs after the
        // copy and uses the list taken before it, so a failed copy keeps the earlier ringtone file.
        if (null != ringtones) {
            for (File ringtone : ringtones) {
                if (!ringtone.isDirectory()) {
                    ringtone.delete();
                }
            }
        }

        // !generate mediastore info
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, dstPath);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, music.getSingerName());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // !delete previous info from mediastore
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(dstPath);
        // Removes any MediaStore row for earlier ringtone copies so the insert below does not add a
        // duplicate entry.
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[]{AppConstants.RINGTONE_FILE_PREFIX + "%"});

        // !insert into mediastore and set as ringtone
        uri = context.getContentResolver().insert(uri, values);
        try {
            // Any failure while setting the default ringtone, including a SecurityException, makes
            // the task report false.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    @Override
    protected void realOnPostExecute(Boolean result) {
        PlaybackDialogs.showToastResId(result ? R.string.setRingtoneSuc : R.string.setRingtoneFail);
    }
}
