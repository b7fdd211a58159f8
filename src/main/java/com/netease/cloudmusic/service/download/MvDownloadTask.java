/*
 * Saves MV downloads into the general download folder, using the artist and name as the file name,
 * with the bitrate added to both the final and the temporary file names.
 */
package com.netease.cloudmusic.service.download;

import android.content.Context;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.meta.MV;

import java.io.File;

/**
 * An MV download task (type 3)
 */
public class MvDownloadTask extends DownloadJob {

    private MV mv;

    public MvDownloadTask(MV mv, Context context) {
        super(mv.getId(), 3, context);
        this.mv = mv;
    }

    public MV getMv() {
        return mv;
    }

    @Override
    public String getJobName() {
        return mv.getName();
    }

    @Override
    protected String getFilePath(String fileType) {
        new File(AppConstants.DOWNLOAD_DIR).mkdirs();
        // The bitrate suffix lets two qualities of the same MV exist side by side, e.g. "A -
        // B_720.mp4" and "A - B_1080.mp4".
        return new File(AppConstants.DOWNLOAD_DIR, MusicDownloadTask.toFileName(mv.getArtistsName() + " - "
                + mv.getName()) + "_" + mv.getCurrentBitrate() + "." + fileType).getAbsolutePath();
    }

    @Override
    protected String getTempPath() {
        new File(AppConstants.TEMP_DIR).mkdirs();
        // The temporary name depends on both id and bitrate, so a partial file only continues the
        // same quality.
        return new File(AppConstants.TEMP_DIR, "mv_" + mv.getId() + "_" + mv.getCurrentBitrate() + ".tmp").getAbsolutePath();
    }

    @Override
    protected void onFileMoved(String path) {
        setPath(path);
    }
}
