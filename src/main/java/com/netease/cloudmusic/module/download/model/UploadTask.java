/*
 * Runs the upload of one local file for one user as a TaskQueue task, carrying the file's stored
 * record and keeping UploadMusicDao and listeners up to date at each stage. run hashes the file,
 * asks the server for a check id and whether the file still needs sending, uploads it through
 * NosUploader if so, and then submits the song details. Each intermediate result is written to the
 * table before the next step. Failures store state 4 with a reason and send a local broadcast, and
 * setting the inherited state to 3 cancels the run between steps.
 */
package com.netease.cloudmusic.module.download.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.exception.RegionBlockedException;
import com.netease.cloudmusic.module.transfer.common.CancelException;
import com.netease.cloudmusic.module.transfer.common.CancelSignal;
import com.netease.cloudmusic.module.transfer.common.ProgressListener;
import com.netease.cloudmusic.module.download.base.TaskQueue;
import com.netease.cloudmusic.module.download.stream.FileHasher;
import com.netease.cloudmusic.module.transfer.upload.nos.NosUploader;
import com.netease.cloudmusic.module.download.util.LongPacker;
import com.netease.cloudmusic.utils.NetworkUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class UploadTask extends TaskQueue.BaseTask {
    private String filePath;
    private DownloadInfo record;
    private long userId;

    UploadTask(DownloadInfo record, long userId) {
        // The path comes from the record's fileName, the field the DAO fills with file_path.
        this.filePath = record.getFileName();
        this.record = record;
        this.userId = userId;
    }

    UploadTask() {
    }

    UploadTask(String filePath) {
        // Sets only the path; the record stays null and userId stays 0.
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public Object getResult() {
        return getFilePath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UploadTask task = (UploadTask) o;

        // Equality and the hash depend only on filePath, so two tasks for the same file are equal
        // whatever their record or user.
        return !(filePath != null ? !filePath.equals(task.filePath) : task.filePath != null);
    }

    @Override
    public int hashCode() {
        return filePath != null ? filePath.hashCode() : 0;
    }

    DownloadInfo getRecord() {
        return record;
    }

    @Override
    public void run() {
        // State 2 marks the task as running; the cancel checks below test for 3, which this method
        // never sets itself.
        state = 2;
        LocalUploadQueue queue = LocalUploadQueue.getInstance();
        UploadMusicDao dao = UploadMusicDao.getInstance();
        try {
            final File file = new File(filePath);
            // File is deleted
            if (!file.exists()) {
                dao.updateState(filePath, 4, 1, userId);
                broadcastState(4, 1);
                return;
            }

            int networkType = NetworkUtils.getNetworkType();
            // No network
            if (networkType == 0) {
                // With no network, the task ends without writing a failure and calls
                // setBlocked(false) on the queue.
                queue.setBlocked(false);
                return;
            }

            broadcastState(2, 0);

            CancelSignal cancelSignal = new CancelSignal() {
                @Override
                public boolean isCancelled() {
                    return state == 3;
                }
            };

            // Compute md5
            String md5 = record.getETag();
            // A stored ETag holds the md5 from an earlier run, so hashing happens only when it is
            // empty, and a new hash is saved at once.
            if (TextUtils.isEmpty(md5)) {
                md5 = FileHasher.computeMd5(file, cancelSignal);
                dao.updateMd5(filePath, md5, userId);
            }

            // Check canceled
            if (state == 3) {
                return;
            }

            String checkId = record.getLastModified();
            long fileId = record.getDownloadedBytes();
            String fileName = file.getName();
            // No check id yet: ask the server about this file
            if (TextUtils.isEmpty(checkId)) {
                int dotIndex = fileName.lastIndexOf(".");
                // The extension is whatever follows the last dot, but only when that dot is not
                // the first character: song.mp3 sends mp3, while .hidden or a name without a dot
                // sends an empty string. The type is divided by 1000, so 320000 becomes 320.
                Object ret[] = ApiClient.getRepository().fetchArray(md5, file.length(), record.getType() / 1000, dotIndex > 0 ? fileName.substring(dotIndex + 1) : "");
                int code = (int) ret[0];
                if (code != 200) {
                    int failReason = 0;
                    // 501 maps to reason 2; 506 maps to reason 3 and also blocks the queue; any
                    // other non-200 code maps to reason 0.
                    if (code == 501) {
                        failReason = 2;
                    } else if (code == 506) {
                        failReason = 3;
                        queue.setBlocked(true);
                    }
                    dao.updateState(filePath, 4, failReason, userId);
                    broadcastState(4, failReason);
                    return;
                }

                checkId = (String) ret[1];
                // A true third element sets file id 0, which makes the upload step below run;
                // false sets -1, which skips it.
                fileId = (boolean) ret[2] ? 0L : -1L;
                // Update checkId
                dao.updateCheckInfo(filePath, checkId, fileId, userId);

            }

            // Check canceled
            if (state == 3) {
                return;
            }

            // File not uploaded yet
            if (fileId == 0) {
                ProgressListener progress = new ProgressListener() {
                    @Override
                    public void onProgress(long current, long total) {
                        if (state == 3) {
                            // Throwing is how the callback stops NosUploader mid-transfer; the
                            // catch block returns quietly for CancelException code 1.
                            throw new CancelException(1);
                        }
                        broadcastProgress("com.netease.cloudmusic.action.UPLOAD_MUSIC_PROGRESS_CHANGE", filePath, current, total);
                    }
                };
                fileId = NosUploader.upload(file, "audio", "audio/mpeg", md5, true, progress, cancelSignal);
                // Upload failed
                if (fileId < 0) {
                    // -2 ends the task without writing a failure. -1 maps to reason 1; -3 and -4
                    // map to reason 6 after a one-second pause and a fresh cancel check; -5 and -6
                    // map to reason 7; any other negative value maps to reason 0.
                    if (fileId != -2) {
                        int failReason = 0;
                        if (fileId == -1) {
                            failReason = 1;
                        } else if (fileId == -3 || fileId == -4) {
                            TimeUnit.SECONDS.sleep(1);
                            if (state == 3) {
                                return;
                            }
                            failReason = 6;
                        } else if (fileId == -5 || fileId == -6) {
                            failReason = 7;
                        }

                        dao.updateState(filePath, 4, failReason, userId);
                        broadcastState(4, failReason);
                    }
                    return;
                }

                // Update file id
                dao.updateFileId(filePath, fileId, userId);
            }

            // Check canceled
            if (state == 3) {
                return;
            }

            // Submit the song info
            Object musicRet[] = ApiClient.getRepository().fetchArrayFull(md5, checkId, fileId, fileName, record.getUrl(), record.getMd5(), record.getSavePath(), record.getType() / 1000, 0, 0, 0, null);

            int music_code = (int) musicRet[0];
            if (music_code == 200) {
                long songId = (long) musicRet[1];
                // Update song id and state
                dao.updateSongAndState(filePath, songId, 5, userId);
                broadcastState(5, 0);
                // State 1 is set only on this path, after the row and the broadcast already show
                // state 5.
                state = 1;
                // Update queue
                queue.refresh();
            } else {
                int failReason;
                if (music_code == 501) {
                    failReason = 2;
                } else {
                    // Reason 4 makes UploadMusicDao.updateState also clear md5 and check_id.
                    failReason = 4;
                }
                dao.updateState(filePath, 4, failReason, userId);
                broadcastState(4, failReason);
            }
        } catch (Throwable e) {
            e.printStackTrace();

            int failReason = 0;
            if (e instanceof RegionBlockedException) {
                failReason = 5;
            } else if (e instanceof ApiException) {
                // ApiException code 2 maps to reason 6 and any other code to 7; an exception type
                // not listed here keeps reason 0.
                failReason = ((ApiException) e).getCode() == 2 ? 6 : 7;
            } else if (e instanceof LogException) {
                failReason = 6;
            } else if (e instanceof CancelException && ((CancelException) e).getCode() == 1) {
                return;
            }

            // Wait a moment before reporting
            if (failReason == 6) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

            // Upload failed
            if (state != 3) {
                dao.updateState(filePath, 4, failReason, userId);
                broadcastState(4, failReason);
            }
        }
    }

    private void broadcastState(int state, int failReason) {
        Intent intent = new Intent("com.netease.cloudmusic.action.UPLOAD_MUSIC_STATE_CHANGE");
        intent.putExtra("path", filePath);
        // State and reason travel in one extra, combined by LongPacker.pack, and
        // LocalBroadcastManager keeps the broadcast inside this app's process.
        intent.putExtra("state", LongPacker.pack(state, failReason));
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }
}
