/*
 * Saves radio programs into the music download folder under the program name plus its id, and tags
 * finished mp3 files with the program name and id.
 */
package com.netease.cloudmusic.service.download;

import android.content.Context;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.meta.Program;

import java.io.File;

/**
 * A radio program download task (type 2)
 */
public class ProgramDownloadTask extends DownloadJob {

    private Program program;

    public ProgramDownloadTask(Program program, Context context) {
        super(program.getId(), 2, context);
        this.program = program;
    }

    public Program getProgram() {
        return program;
    }

    @Override
    public String getJobName() {
        return program.getName();
    }

    @Override
    protected String getFilePath(String fileType) {
        new File(AppConstants.MUSIC_DOWNLOAD_DIR).mkdirs();
        // The id suffix keeps programs that share a name from overwriting each other's files.
        return new File(AppConstants.MUSIC_DOWNLOAD_DIR,
                MusicDownloadTask.toFileName(program.getName()) + "_" + program.getId() + "." + fileType).getAbsolutePath();
    }

    @Override
    protected String getTempPath() {
        new File(AppConstants.TEMP_DIR).mkdirs();
        return new File(AppConstants.TEMP_DIR, "program_" + program.getId() + ".tmp").getAbsolutePath();
    }

    @Override
    protected void onFileMoved(String path) {
        setPath(path);
        // Tagging only happens after the move, so the ID3 rewrite works on the final file.
        writeId3Tag(program, path);
    }

    public static boolean writeId3Tag(Program program, String path) {
        // No artist is passed, so the tag holds only a TIT2 title and the TXXX id frame.
        return Id3Writer.write(path, program.getName(), null, program.getId());
    }
}
