/*
 * Shows a page of unique resources through a fragment in its layout, and offers a static
 * dispatcher that opens the screen for a numeric resource type. openByType switches on the type,
 * starts the matching activity or playback, and records a label for the log. When eventLog is set,
 * it logs a click with the id, or with the url when the id is 0 and extra is a String. Unhandled
 * types open nothing and are logged only when extra is a String.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.UniqueResourceFragment;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.utils.EventLogger;

public class UniqueResourceActivity extends BaseActivity {
    private UniqueResourceFragment resourceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unique);
        setTitle(R.string.neteaseUnique);
        resourceFragment = (UniqueResourceFragment) getSupportFragmentManager().findFragmentById(
                R.id.uniqueResourceFragment);
    }

    public static void start(Context context) {
        // Logs the page visit before launching.
        EventLogger.logType("unique", null, "page");
        context.startActivity(new Intent(context, UniqueResourceActivity.class));
    }

    public static void openByType(Context context, int type, long id, Object extra, boolean eventLog, int position) {
        // Stays empty for unhandled types and for type 1 without a Program.
        String typeStr = "";
        switch (type) {
            case 0:
                PlayListActivity.start(context, id);
                typeStr = "list";
                break;
            case 1:
                if (extra != null && extra instanceof Program) {
                    Program program = (Program) extra;
                    // For programs the logged id comes from the Program itself, replacing the id
                    // argument.
                    id = program.getId();
                    PlayControlActivity.playProgram(context, program, new PlayExtraInfo(0L, null, 0, null, "dujia"));
                    typeStr = "dj";
                    break;
                }
                // Without a Program nothing is started, and an id of 0 keeps the id log from
                // firing.
                id = 0;
                break;
            case 3:
                AlbumActivity.start(context, id);
                typeStr = "album";
                break;
            case 5:
                MVActivity.start(context, id, new PlayExtraInfo(0L, null, 0, null, "dujia"));
                typeStr = "mv";
                break;
            case 6:
                SubjectActivity.start(context, id, "");
                typeStr = "topic";
                break;
            case 14:
                RadioDetailActivity.start(context, id);
                typeStr = "djradio";
                break;
            case 17:
                ArtistActivity.start(context, id);
                typeStr = "artist";
                break;
            case 19:
                // The String extra is opened as a page in the embedded browser; id is forced to 0
                // so the click is logged through the url branch.
                if (extra != null && extra instanceof String) {
                    EmbedBrowserActivity.startWithShareTarget(context, (String) extra);
                }
                id = 0;
                typeStr = "activity";
                break;
            case 20:
                LiveActivity.start(context, id);
                typeStr = "live";
                break;
            case 21:
                ActivityTrackActivity.startByTrackId(context, id);
                typeStr = "eventactivity";
                break;
            default:
                id = 0;
                break;
        }
        if (eventLog) {
            // For example, type 3 with id 42 logs type "album" and id 42, while type 19 with a
            // String extra logs type "activity" and that url.
            if (id != 0) {
                EventLogger.logWithArgs("click", new Object[]{"type", typeStr, "position", position, "id", id, "name",
                        "unique"});
            } else if (extra != null && extra instanceof String) {
                EventLogger.logWithArgs("click", new Object[]{"type", typeStr, "position", position, "url", extra, "name", "unique"});
            }
        }
    }
}
