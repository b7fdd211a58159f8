/*
 * Refreshes a program's comment, like, listener and subscription counts from the server. It writes
 * them back onto the program and into ResourcePlayHelper, then hands a ResourceInfo snapshot to a
 * PlayService context. setProgram must be called before start, and matchesId lets a caller test
 * which program id a task is for.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.ResourceInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.utils.ResourcePlayHelper;

public class ResourceCountTask extends NeteaseAsyncTask<Void, Void, ResourceInfo> {
    private long programId;
    private Program program;

    public ResourceCountTask(Context context, long programId) {
        // No loading text, so the refresh runs without a dialog.
        super(context);
        this.programId = programId;
    }

    public void setProgram(Program program) {
        this.program = program;
    }
    
    public boolean matchesId(long id) {
        return programId == id;
    }

    @Override
    protected ResourceInfo runInBackground(Void... params) {
        ResourceInfo info = null;
        try {
            // The array is read by position: 0 comments, 1 likes, 2 liked flag where 1 means
            // liked, 3 listeners, 4 radio subscribers.
            int[] data = ApiClient.getInstance().getResourceCounts(programId, 1);
            program.setCommentCount(data[0]);
            program.setLikedCount(data[1]);
            program.setLiked(data[2] == 1);
            program.setListenerCount(data[3]);
            program.setRadioSubCount(data[4]);
            // The counts are written onto the program first, so the cache here and the snapshot
            // below read back the same values.
            ResourcePlayHelper.getInstance().createEditor().setCommentCount(program.getCommentCount())
                                                           .setPraiseCount(program.getLikedCount())
                                                           .setPraised(program.isLiked())
                                                           .setListenCount(program.getListenerCount())
                                                           .setSubscribedCount(program.getRadioSubCount())
                                                           .apply(program.getId());

            info = new ResourceInfo();
            info.setCommentCount(program.getCommentCount());
            info.setPraiseCount(program.getLikedCount());
            info.setPraised(program.isLiked());
            info.setListenCount(program.getListenerCount());
            info.setSubscribedCount(program.getRadioSubCount());
            info.setSubscribed(program.getRadio() != null && program.getRadio().isSubscribed());
            info.setResourceId(program.getId());
        } catch (Throwable e) {
            info = null;
        }
        return info;
    }

    @Override
    protected void onResult(final ResourceInfo info) {
        // Only a PlayService context receives the counts. They go out as its callback message 16
        // with the info as payload, to the program player screen, the notification and the widget.
        if (info != null&&context instanceof PlayService) {
            ((PlayService) context).postToPlayer(new Runnable() {
                @Override
                public void run() {
                    ((PlayService) context).sendCallbackMessage(16, 0, 0,
                            info);
                }
            });
        }
    }
}
