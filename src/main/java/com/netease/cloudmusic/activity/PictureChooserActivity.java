/*
 * Lists gallery image paths, newest first, in a grid and lets the user toggle each one; the done
 * menu item returns the picked list. That list is shared by the click handler, the adapter's check
 * boxes and the done item's count, so each toggle refreshes both the grid and the menu. The
 * caller's "from_priv_msg" flag is copied into the result.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.coolpad.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks pictures from the phone's gallery. Takes those already picked as "checked_pictures" and hands back the chosen file paths as "pictures".
 */
public class PictureChooserActivity extends BaseActivity {
    /**
     * Paths in query order; grid positions index straight into this list, which is filled once in
     * onCreate.
     */
    private final ArrayList<String> pictures = new ArrayList<>();
    /**
     * Picked paths in the order they were picked; this same list is put into the result.
     */
    private ArrayList<String> checked;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choosePicture);
        setContentView(R.layout.activity_picture_chooser);
        checked = getIntent().getStringArrayListExtra("checked_pictures");
        // An absent extra means starting with nothing picked.
        if (checked == null) {
            checked = new ArrayList<>();
        }
        loadPictures();
        GridView grid = (GridView) findViewById(R.id.pictureGrid);
        grid.setEmptyView(findViewById(R.id.pictureEmpty));
        grid.setAdapter(adapter = new PictureAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = pictures.get(position);
                // remove returns false when the path was not picked, so one click toggles: a
                // picked path is removed, any other is appended at the end.
                if (!checked.remove(path)) {
                    checked.add(path);
                }
                // Redraws the check boxes and rebuilds the menu so the done item's count follows,
                // e.g. picking a third picture relabels it with 3.
                adapter.notifyDataSetChanged();
                invalidateOptionsMenu();
            }
        });
    }

    private void loadPictures() {
        Cursor cursor = null;
        try {
            // Reads only the file path column, sorted by DATE_ADDED descending so the newest
            // images come first.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor skips the loop, leaving the list empty so the grid shows its empty
            // view.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Drops rows whose path is null or whose file is no longer on disk.
                if (path != null && new File(path).exists()) {
                    pictures.add(path);
                }
            }
        } catch (SecurityException e) {
            // A refused query is only logged; the grid keeps whatever was read and shows the empty
            // view if that is nothing.
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done item's label carries the current picked count; invalidateOptionsMenu rebuilds
        // it after each toggle.
        menu.add(0, R.id.menu_picture_done, 0, getString(R.string.pictureChosenCount, checked.size()))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_picture_done) {
            Intent data = new Intent();
            data.putStringArrayListExtra("pictures", checked);
            // Copies the caller's flag into the result, or false when the caller did not set it.
            data.putExtra("from_priv_msg", getIntent().getBooleanExtra("from_priv_msg", false));
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public String getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when one is given; otherwise inflates one without attaching
            // it to the parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_chooser_item, parent, false);
            }
            // Image and check state are set on every bind, because a recycled view still shows the
            // previous path's picture and check.
            String path = getItem(position);
            ((SimpleDraweeView) convertView.findViewById(R.id.picture)).setImageURI(Uri.fromFile(new File(path)));
            ((CheckBox) convertView.findViewById(R.id.pictureCheck)).setChecked(checked.contains(path));
            return convertView;
        }
    }
}
