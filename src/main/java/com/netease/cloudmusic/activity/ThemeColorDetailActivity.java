/*
 * Lets the user choose a custom theme color and returns it to the caller as an activity result. A
 * two-page pager holds a horizontal list of fifteen preset swatches plus a trailing 0 entry that
 * opens the second page, a free ColorPicker. selectedColor is previewed as a DST_OVER tint on a
 * model image. appliedColor decides which swatch shows the check mark and is set to 0 after any
 * picker change. The confirm menu item stores both through ThemeConstants.setCustomColor and
 * returns "color".
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.drawable.RoundedColorDrawable;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeConstants;
import com.netease.cloudmusic.ui.SwipeDisableViewPager;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.ui.widget.ColorPicker;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.util.Arrays;
import java.util.List;

import org.xjy.android.nova.widget.NovaRecyclerView;

public class ThemeColorDetailActivity extends BaseActivity {
    /**
     * The trailing 0x00000000 entry is not a color. Binding and click handling treat 0 as the
     * entry that opens the picker page.
     */
    private List<Integer> colors;
    private NovaRecyclerView colorList;
    private ImageView modelImage;
    private SwipeDisableViewPager palettePager;
    private int selectedColor;
    /**
     * Either the tapped preset or 0 when the color came from the picker. A value of 0 puts the
     * check on the trailing picker entry.
     */
    private int appliedColor;

    private ColorPicker colorPicker;

    private final int tapLimit = 666;
    /**
     * Counts picker changes from 1. Compared against tapLimit to decide when a change opens the
     * color dialog.
     */
    private int tapCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customColor);

        colors = Arrays.asList(
                0xff313638,
                0xff9c27b0,
                0xff673ab7,
                0xff3f51b5,
                0xff2196f3,
                0xff00bcd4,
                0xffffa000,
                0xffb8c500,
                0xff8bc34a,
                0xff4caf50,
                0xff009688,
                0xfff57c00,
                0xfff44336,
                0xffe91e63,
                0xffc2185b,
                0x00000000
        );

        int color = ThemeConstants.getCurrentThemeId();
        // Only the theme id -2 branch restores the stored custom and preset colors. Any other
        // theme starts on the first swatch.
        selectedColor = color == -2 ? ThemeConstants.getCustomColor() : colors.get(0);
        appliedColor = color == -2 ? ThemeConstants.getCustomPresetColor() : colors.get(0);

        setContentView(R.layout.activity_theme_color_detail);

        modelImage = (ImageView) findViewById(R.id.model);
        palettePager = (SwipeDisableViewPager) findViewById(R.id.palette);
        // DST_OVER draws the color behind the image's own pixels, so it shows only where the model
        // image is transparent or translucent.
        modelImage.setColorFilter(selectedColor, PorterDuff.Mode.DST_OVER);
        // With only two pages, a limit of 2 keeps both alive. The picker's back button relies on
        // colorList still existing.
        palettePager.setOffscreenPageLimit(2);
        palettePager.setAdapter(new ColorPagerAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected checks for confirm.
        MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, R.string.confirm), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            LogWriter.logEvent("f11c18");
            int color = selectedColor;
            ThemeConstants.setCustomColor(color, appliedColor);
            Intent intent = new Intent();
            intent.putExtra("color", color);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, ThemeColorDetailActivity.class);
        // The caller must match this request code when handling the result.
        activity.startActivityForResult(intent, 10000 + 14);
    }

    class ColorListAdapter extends NovaRecyclerView.NovaAdapter {

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder viewHolder, int position) {
            bindColorViewHolder((ColorViewHolder) viewHolder, position);
        }

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            return createColorViewHolder(parent, viewType);
        }

        public ColorViewHolder createColorViewHolder(ViewGroup parent, int viewType) {
            return new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_color_item, parent, false));
        }

        /**
         * The 0 entry shows the picker icon, and the others show an 8 dp rounded swatch. Tapping 0
         * loads the current selection into the picker and switches pages. Tapping a color sets
         * both fields and rebinds the list so the check moves.
         */
        public void bindColorViewHolder(final ColorViewHolder holder, int position) {
            final int color = (Integer) getItem(position);
            if (color == 0) {
                holder.colorView.setImageResource(R.drawable.skin_slide_block_select);
            } else {
                holder.colorView.setImageDrawable(new RoundedColorDrawable(NeteaseMusicUtils.dpToPx(8.0F), color));
            }
            holder.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (color == 0) {
                        LogWriter.logEvent("f11c17");
                        if (colorPicker != null) {
                            colorPicker.setColor(selectedColor);
                        }
                        palettePager.setCurrentItem(1);
                    } else {
                        LogWriter.logEvent("f11c16");
                        selectedColor = color;
                        appliedColor = color;
                        modelImage.setColorFilter(selectedColor, PorterDuff.Mode.DST_OVER);
                        notifyDataSetChanged();
                    }
                }
            });
            if (color == appliedColor) {
                holder.applyMark.setVisibility(View.VISIBLE);
            } else {
                holder.applyMark.setVisibility(View.INVISIBLE);
            }
        }
    }

    class ColorViewHolder extends NovaRecyclerView.NovaViewHolder {
        ImageView colorView;
        ImageView applyMark;
        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (ImageView) itemView.findViewById(R.id.color);
            applyMark = (ImageView) itemView.findViewById(R.id.applyMark);
        }
    }

    /**
     * Page 0 is built in code as the swatch list, and page 1 is inflated as the picker. Both
     * assign the activity fields that other handlers read.
     */
    class ColorPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            View view;
            if (position == 0) {
                view = colorList = new NovaRecyclerView(context);
                colorList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container.addView(colorList);
                colorList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                colorList.setHasFixedSize(true);
                colorList.addItemDecoration(new RecyclerView.ItemDecoration() {
                    // The first item gets 7 dp on the left, the last gets 10 dp on the left and 1
                    // dp on the right, and every other item gets 10 dp on the left.
                    private int leftInset = NeteaseMusicUtils.dpToPx(7.0F);
                    private int midInset = NeteaseMusicUtils.dpToPx(10.0F);
                    private int rightInset = NeteaseMusicUtils.dpToPx(1.0F);

                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        int pos = parent.getChildAdapterPosition(view);
                        if (pos == 0) {
                            outRect.set(leftInset, 0, 0, 0);
                        } else if (pos == (colors.size() - 1)) {
                            outRect.set(midInset, 0, rightInset, 0);
                        } else {
                            outRect.set(midInset, 0, 0, 0);
                        }
                    }
                });
                ColorListAdapter adapter = new ColorListAdapter();
                colorList.setAdapter(adapter);
                adapter.setItems(colors);
            } else {
                view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.theme_color_picker, container, false);
                ImageView back = (ImageView) view.findViewById(R.id.back);
                back.setImageDrawable(SelectorDrawables.createStateDrawable(R.drawable.skin_slide_btn_arr_prs, 0, 0, R.drawable.skin_slide_btn_arr));
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("f11c19");
                        palettePager.setCurrentItem(0);
                        // Rebinding on return lets the check mark reflect an appliedColor that was
                        // reset to 0 on the picker page.
                        colorList.getAdapter().notifyDataSetChanged();
                    }
                });
                colorPicker = (ColorPicker) view.findViewById(R.id.colorPicker);
                colorPicker.setColor(selectedColor);
                colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        // After enough color changes, open the color dialog instead of applying directly
                        if (tapCount > tapLimit) {
                            // Starting from 1, the 667th change is the first to reach this branch.
                            // After the reset to 0, it takes 668 more changes. That change is not
                            // previewed directly; only the dialog's callback applies a color.
                            tapCount = 0;
                            DialogHelper.showColorPickerDialog(ThemeColorDetailActivity.this, color, new ColorPicker.OnColorChangedListener() {
                                @Override
                                public void onColorChanged(int color) {
                                    colorPicker.setColor(color);
                                    applyPreviewColor(color);
                                }
                            });
                        } else {
                            tapCount++;
                            applyPreviewColor(color);
                        }
                    }
                });
                container.addView(view);
            }
            return view;
        }

        /**
         * Clearing appliedColor to 0 removes the check from every preset, so only the trailing
         * picker entry is marked.
         */
        private void applyPreviewColor(int color) {
            selectedColor = color;
            appliedColor = 0;
            modelImage.setColorFilter(selectedColor, PorterDuff.Mode.DST_OVER);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
