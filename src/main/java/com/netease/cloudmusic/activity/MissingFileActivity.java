/*
 * Lists by name the downloaded items that DownloadDao reports as missing. They are loaded on a
 * background task, and an empty view is shown when there are none. Items may be songs, programs or
 * MVs, and nameOf picks each display name by runtime type.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.DownloadDao;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Songs, programs and MVs that were downloaded but whose files are no longer on the phone (the "missing files" entry of the download pages).
 */
public class MissingFileActivity extends BaseActivity {
    private ListView listView;
    private TextView emptyView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MissingFileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.missingFile);
        setContentView(R.layout.activity_missing_file);
        listView = (ListView) findViewById(R.id.missingFileList);
        emptyView = (TextView) findViewById(R.id.missingFileEmpty);
        // The ListView also toggles this view by itself while the adapter is empty.
        listView.setEmptyView(emptyView);
        new NeteaseAsyncTask<Void, Void, List<Serializable>>(this) {
            @Override
            protected List<Serializable> realDoInBackground(Void... params) {
                // The result is iterated without a null check in realOnPostExecute, so this must
                // return a list, possibly empty.
                return DownloadDao.getInstance().getMissingFiles();
            }

            @Override
            protected void realOnPostExecute(List<Serializable> result) {
                List<String> names = new ArrayList<>();
                for (Serializable item : result) {
                    names.add(nameOf(item));
                }
                // Each name is shown in the platform's single-TextView row.
                listView.setAdapter(new ArrayAdapter<>(MissingFileActivity.this, android.R.layout.simple_list_item_1, names));
                emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.doExecute();
    }

    private static String nameOf(Serializable item) {
        if (item instanceof MusicInfo) {
            return ((MusicInfo) item).getMusicName();
        } else if (item instanceof Program) {
            return ((Program) item).getName();
        } else if (item instanceof MV) {
            return ((MV) item).getName();
        }
        // Any other type falls back to toString, and a null item gives "null" because no
        // instanceof branch matches.
        return String.valueOf(item);
    }
}
