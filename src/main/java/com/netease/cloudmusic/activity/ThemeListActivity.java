/*
 * Lists themes. Three local entries with ids 0, -1 and -2 show at once. When ThemeListTask
 * returns, they are replaced by the same three followed by the server's list. A tap on id -2 asks
 * ThemeColorDetailActivity for a result, another built-in theme is applied through
 * ThemeDetailActivity.ThemeApplyTask, and any other theme opens ThemeDetailActivity. Results from
 * those screens either apply theme -2 or redraw the rows so their state labels refresh.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.theme.core.ThemeManager;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Themes: the built-in official red, official white and own colour, then the server's themes (API getThemes).
 * A built-in theme applies at a tap; own colour goes to ThemeColorDetailActivity to choose the colour first; other themes open ThemeDetailActivity.
 */
public class ThemeListActivity extends BaseActivity {
    /**
     * Read by the click listener, the list task and the result handler; it is created in onCreate
     * before any of them can fire.
     */
    private ThemeListAdapter adapter;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ThemeListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menuTheme);
        setContentView(R.layout.activity_theme_list);
        ListView listView = (ListView) findViewById(R.id.themeList);
        adapter = new ThemeListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onThemeClick(adapter.getItem(position));
            }
        });
        // The local entries fill the list while the server request is pending; the task later
        // replaces them rather than appending to them.
        adapter.replaceAll(builtInThemes());
        new ThemeListTask(this).doExecute();
    }

    private List<ThemeInfo> builtInThemes() {
        List<ThemeInfo> themes = new ArrayList<ThemeInfo>();
        // Ids and names pair by index: 0 with officialRed, -1 with officialWhite, -2 with
        // customColor, so both arrays must keep the same length.
        int[] ids = {0, -1, -2};
        int[] names = {R.string.officialRed, R.string.officialWhite, R.string.customColor};
        for (int i = 0; i < ids.length; i++) {
            ThemeInfo theme = new ThemeInfo(ids[i]);
            theme.setName(getString(names[i]));
            themes.add(theme);
        }
        return themes;
    }

    private void onThemeClick(ThemeInfo theme) {
        if (theme == null) {
            return;
        }
        // The -2 check must stay ahead of isBuiltIn, so the own-colour entry reaches the colour
        // picker whatever isBuiltIn reports for it.
        if (theme.getId() == -2) {
            ThemeColorDetailActivity.startForResult(this);
        } else if (theme.isBuiltIn()) {
            applyTheme(theme.getId());
        } else {
            ThemeDetailActivity.start(this, theme);
        }
    }

    private void applyTheme(int themeId) {
        // On the task's result the rows are only redrawn, so getStateText re-reads isUsing and the
        // "in use" label moves to the newly applied theme.
        new ThemeDetailActivity.ThemeApplyTask(this) {
            @Override
            protected void onApplyResult(Integer result) {
                adapter.notifyDataSetChanged();
            }
        }.doExecute(themeId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10014 also needs RESULT_OK, so a cancelled colour choice applies nothing;
        // request 10015 redraws whatever its result code.
        if (requestCode == 10014 && resultCode == Activity.RESULT_OK) {
            // ThemeColorDetailActivity has stored the colour; the custom theme is applied with it.
            applyTheme(-2);
        } else if (requestCode == 10015) {
            // the theme may have been bought, downloaded or applied there
            adapter.notifyDataSetChanged();
        }
    }

    class ThemeListTask extends NeteaseAsyncTask<Void, Void, ArrayList<ThemeInfo>> {

        ThemeListTask(Context context) {
            super(context);
        }

        @Override
        protected ArrayList<ThemeInfo> runInBackground(Void... params) {
            return ApiClient.getInstance().getThemes();
        }

        @Override
        protected void onResult(ArrayList<ThemeInfo> themes) {
            // Fresh local entries head the list each time; on a null server answer only those
            // three remain.
            List<ThemeInfo> all = builtInThemes();
            if (themes != null) {
                all.addAll(themes);
            }
            adapter.replaceAll(all);
        }
    }

    static class ThemeListAdapter extends BaseListAdapter<ThemeInfo> {

        ThemeListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps its old thumbnail and texts, so each of them is set again
            // below on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.theme_list_item, parent, false);
            }
            ThemeInfo theme = getItem(position);
            NeteaseMusicSimpleDraweeView thumbnail = (NeteaseMusicSimpleDraweeView) convertView.findViewById(R.id.themeThumbnail);
            FrescoImageHelper.setImage(thumbnail, theme.getThumbnailUrl());
            ((TextView) convertView.findViewById(R.id.themeName)).setText(theme.getName());
            ((TextView) convertView.findViewById(R.id.themeState)).setText(getStateText(theme));
            return convertView;
        }

        /**
         * In use / downloaded / price, points or who it is for (free for none); built-in themes are only marked in use.
         */
        private String getStateText(ThemeInfo theme) {
            // The order of the checks decides the label. "In use" wins, built-in themes stop with
            // an empty label, and "downloaded" comes before any price. Example: a theme that isn't
            // built in, has no price, 0 points and isn't for VIP or a digital album reads free.
            if (theme.isUsing()) {
                return context.getString(R.string.using);
            }
            if (theme.isBuiltIn()) {
                return "";
            }
            if (ThemeManager.getInstance().isThemeDownloaded(theme.getId())) {
                return context.getString(R.string.themeDownloaded);
            }
            // as the theme's detail names its price
            if (!StringUtils.isBlank(theme.getPrice())) {
                return theme.getPrice();
            }
            if (theme.getPoints() > 0) {
                return String.valueOf(theme.getPoints());
            }
            if (theme.isVip()) {
                return context.getString(R.string.vipExclusive);
            }
            return context.getString(theme.isDigitalAlbum() ? R.string.digitalAlbumExclusive : R.string.free);
        }
    }
}
