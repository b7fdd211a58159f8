package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

/**
 * Sets an alias for a followed user. Once saved, the changed Profile goes back as "profile".
 */
public class SetAliasActivity extends BaseActivity {
    private Profile profile;
    private EditText aliasEdit;

    public static void start(Context context, Profile profile) {
        Intent intent = new Intent(context, SetAliasActivity.class);
        intent.putExtra("profile", profile);
        context.startActivity(intent);
    }

    public static void launch(Context context, Profile profile) {
        start(context, profile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = (Profile) getIntent().getSerializableExtra("profile");
        if (profile == null) {
            PlaybackDialogs.showToastResId(R.string.userCantFind);
            finish();
            return;
        }
        setTitle(R.string.setAlias);
        setContentView(R.layout.activity_set_alias);
        aliasEdit = (EditText) findViewById(R.id.aliasEdit);
        aliasEdit.setHint(profile.getNickname());
        aliasEdit.setText(profile.getAlias());
        aliasEdit.setSelection(aliasEdit.getText().length());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.menu_save_alias, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save_alias) {
            final String alias = aliasEdit.getText().toString().trim();
            new NeteaseAsyncTask<Void, Void, Boolean>(this, "") {
                @Override
                protected Boolean realDoInBackground(Void... params) {
                    return ApiClient.getInstance().setAlias(profile.getUserId(), alias);
                }

                @Override
                protected void realOnPostExecute(Boolean success) {
                    if (success != null && success) {
                        profile.setAlias(alias);
                        PlaybackDialogs.showToastResId(R.string.setAliasSuccess);
                        setResult(RESULT_OK, new Intent().putExtra("profile", profile));
                        finish();
                    } else {
                        PlaybackDialogs.showToastResId(R.string.operatFail);
                    }
                }
            }.doExecute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
