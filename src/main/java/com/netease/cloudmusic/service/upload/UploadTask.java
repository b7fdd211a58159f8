/*
 * Uploads one recorded program file and then publishes it on its radio. The upload goes through
 * NosUploader, which reports progress into currentOffset and checks the cancelled flag so that it
 * can stop early. A positive file id is then passed to ApiClient.createProgram, and the
 * ProgramStore row is updated from the result. Cancellation may come from another thread and can
 * land between any of these steps.
 */
package com.netease.cloudmusic.service.upload;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.dao.ProgramStore;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException2;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.module.transfer.common.CancelSignal;
import com.netease.cloudmusic.module.transfer.common.ProgressListener;
import com.netease.cloudmusic.module.transfer.upload.nos.NosUploader;

import java.io.File;

/**
 * Uploads one recorded program from UPLOAD_DIR and publishes it on its radio. Its row in upload_program ends in state 3
 * with the published program's id, or in state 2 with a retry time. Tasks are equal when their file names are.
 */
public class UploadTask {

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    static final long RETRY_DELAY = 10 * 60 * 1000L;

    private final String fileName;
    private LocalProgram program;
    private volatile boolean cancelled;
    private volatile boolean finished;
    /**
     * Written by the uploader's progress callback and read by other threads, so it is volatile
     * like the two flags.
     */
    private volatile long currentOffset;

    public UploadTask(LocalProgram program, boolean force) {
        this.program = program;
        this.fileName = program.getFileName();
    }

    public UploadTask(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    public boolean isFinished() {
        return finished;
    }

    public void cancel() {
        cancelled = true;
    }

    public void upload() {
        ProgramStore store = ProgramStore.getInstance();
        File file = new File(AppConstants.UPLOAD_DIR, fileName);
        // A task cancelled before it starts leaves its store row untouched.
        if (cancelled) {
            return;
        }
        // Stays -1 when the file is gone, so nothing is published and the row falls through to the
        // retry state.
        long fileId = -1;
        if (file.isFile()) {
            // The cancel signal reads the live flag, so a cancel() from another thread can stop a
            // transfer that is under way.
            fileId = NosUploader.upload(file, "audio", fileName, null, true, new ProgressListener() {
                @Override
                public void onProgress(long current, long total) {
                    currentOffset = current;
                }
            }, new CancelSignal() {
                @Override
                public boolean isCancelled() {
                    return cancelled;
                }
            });
        }
        // Stays 0 when the upload failed, the task was cancelled or the API call threw, and 0
        // chooses the retry branch below.
        long programId = 0;
        if (fileId > 0 && !cancelled) {
            // the sound goes on the radio as a program, with what was given when publishing
            try {
                // A program with no radio is sent with radio id 0.
                programId = ApiClient.getInstance().createProgram(program.getRadio() != null ? program.getRadio().getRadioId() : 0,
                        program.getName(), program.getIntroduction(), program.getCoverDocId(), fileId, program.getSongIds(),
                        program.getCreateTime());
            } catch (ApiException2 e) {
                e.printStackTrace();
            }
        }
        // Cancelling after the upload or publish step also skips every store write, even when
        // publishing succeeded.
        if (cancelled) {
            return;
        }
        // A publish at 12:00 that fails leaves state 2 with a retry time of 12:10.
        if (programId > 0) {
            store.setLongValue(fileName, programId);
            store.setIntValue(fileName, 3);
            finished = true;
        } else {
            store.setIntValue(fileName, 2);
            store.setRetryTime(fileName, System.currentTimeMillis() + RETRY_DELAY);
        }
    }

    @Override
    public boolean equals(Object o) {
        // A task with a null file name equals no task, not even itself.
        return o instanceof UploadTask && fileName != null && fileName.equals(((UploadTask) o).fileName);
    }

    @Override
    public int hashCode() {
        // Null names hash to 0, which stays consistent with equals.
        return fileName != null ? fileName.hashCode() : 0;
    }
}
