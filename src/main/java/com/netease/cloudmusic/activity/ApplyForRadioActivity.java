package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ApplyForRadioFragment;
import com.netease.cloudmusic.fragment.TextAreaEditFragment;
import com.netease.cloudmusic.fragment.TextEditFragment;
import com.netease.cloudmusic.meta.RadioCategory;

import java.util.List;

/**
 * The form to apply to be a DJ (create a radio). The name and introduction editors go over the form, and the menu's Save puts the input back into the form;
 * the category chooser hands its choice back through onCategorySelected.
 */
public class ApplyForRadioActivity extends BaseActivity {
    public static final int TYPE_APPLY = 0;
    public static final int TYPE_UPDATE = 1;
    /**
     * "Edit an existing radio" when choosing a category; the same value as TYPE_UPDATE
     */
    public static final int TYPE_MODIFY = TYPE_UPDATE;
    /**
     * The edit mode of the program editor (PublishProgramActivity)
     */
    public static final int TYPE_EDIT_PROGRAM = 2;
    private static final String FORM_FRAGMENT_TAG = "APPLY_FOR_RADIO_FRAGMENT_TAG";
    private static final String EDIT_NAME_FRAGMENT_TAG = "EDIT_NAME_FRAGMENT_TAG";
    private static final String EDIT_DESC_FRAGMENT_TAG = "EDIT_DESC_FRAGMENT_TAG";
    private static final int MENU_SAVE = 1;

    private List<RadioCategory> radioCategories;

    public static void start(Context context) {
        Intent intent = new Intent(context, ApplyForRadioActivity.class);
        intent.putExtra("type", TYPE_APPLY);
        context.startActivity(intent);
    }

    public static void launch(Context context) {
        start(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getIntExtra("type", TYPE_APPLY) == TYPE_UPDATE ? R.string.updateRadio : R.string.applyForRadio);
        setContentView(R.layout.activity_apply_for_radio);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, ApplyForRadioFragment.class.getName()), FORM_FRAGMENT_TAG)
                    .commit();
        }
    }

    private ApplyForRadioFragment getFormFragment() {
        return (ApplyForRadioFragment) getSupportFragmentManager().findFragmentByTag(FORM_FRAGMENT_TAG);
    }

    /**
     * The editor goes over the form, which keeps what was filled in
     */
    public void addFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().hide(getFormFragment()).add(R.id.container, fragment, tag).addToBackStack(null).commit();
    }

    public List<RadioCategory> getRadioCategories() {
        return radioCategories;
    }

    public void setRadioCategories(List<RadioCategory> radioCategories) {
        this.radioCategories = radioCategories;
    }

    public void onCategorySelected(String name, long id) {
        getFormFragment().setCategory(name, id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(EDIT_NAME_FRAGMENT_TAG) != null || fm.findFragmentByTag(EDIT_DESC_FRAGMENT_TAG) != null) {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            FragmentManager fm = getSupportFragmentManager();
            TextEditFragment nameFragment = (TextEditFragment) fm.findFragmentByTag(EDIT_NAME_FRAGMENT_TAG);
            TextAreaEditFragment descFragment = (TextAreaEditFragment) fm.findFragmentByTag(EDIT_DESC_FRAGMENT_TAG);
            String text = nameFragment != null ? nameFragment.getInputText() : descFragment != null ? descFragment.getInputText() : null;
            // Too long: getInputText has said so already; stay in the editor
            if (text != null) {
                if (nameFragment != null) {
                    getFormFragment().setRadioName(text.trim());
                } else {
                    getFormFragment().setRadioDesc(text);
                }
                popFragmentSafely();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
