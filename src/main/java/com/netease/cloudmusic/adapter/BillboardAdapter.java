/*
 * Renders a chart list in which some positions are section title rows and the rest are chart
 * entries, each drawn by a per-type view holder. A position counts as a title when it is a key in
 * titlePositions, and its value is passed to TextView.setText(int) as the title's string resource.
 * Other rows take their view type from the Billboard at that position. getView creates or reuses a
 * HolderDispatcher stored as the view's tag, and the dispatcher forwards bind to the holder it
 * built for that type. Row clicks either log and open a playlist or open one of the artist or user
 * chart screens, depending on the chart's special type.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.ArtistBillboardActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.UserBillboardActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Billboard;
import com.netease.cloudmusic.theme.ui.CustomThemeLinearLayout;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BillboardAdapter extends BaseListAdapter<Billboard> {
    /**
     * Maps list position to a string resource id for title rows. Callers fill it through
     * getTitlePositions, which returns this same instance, so keys must match positions in the
     * item list.
     */
    private SparseIntArray titlePositions = new SparseIntArray(3);

    public BillboardAdapter(Context context) {
        this.context = context;
    }

    public SparseIntArray getTitlePositions() {
        return titlePositions;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // The list recycles views by type, so every value getItemViewType returns must lie in 0 to
        // 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // A key in titlePositions wins over the item's own type. The default of -1 marks "not a
        // title", because a stored resource id is never -1.
        return titlePositions.get(position, -1) != -1 ? 0 : getItem(position).getBillboardType();

    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        HolderDispatcher holderDispatcher = null;
        int viewType = getItemViewType(position);
        // A view without a tag is treated like a missing one and inflated again. Otherwise the
        // list hands back a view of the same type, so its tag's holder matches viewType.
        if (view == null || view.getTag() == null) {
            switch (viewType) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.find_billborad_title, null);
                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.find_official_billboard_item, null);
                    break;
                case 2:
                case 3:
                    view = LayoutInflater.from(context).inflate(R.layout.find_billboard_item, null);
                    break;
                default:
                    break;
            }
            holderDispatcher = new HolderDispatcher(view, viewType);
            view.setTag(holderDispatcher);
        } else {
            holderDispatcher = (HolderDispatcher) view.getTag();
        }
        // Binding runs on both new and recycled views, so each holder must reset every view state
        // it changes.
        holderDispatcher.bind(position);
        return view;
    }

    private void openArtistBillboard() {
        ArtistBillboardActivity.start(context);
    }

    private void openUserBillboard() {
        LogWriter.logType("talentnormal", "c531", "page");
        // Opens the user chart screen with mode 6. The new-user variant below differs only in its
        // log type and mode 7.
        UserBillboardActivity.start(context, 6);
    }

    private void openNewUserBillboard() {
        LogWriter.logType("talentnewnormal", "c533", "page");
        UserBillboardActivity.start(context, 7);
    }

    /**
     * Logs a page event whose JSON value is the chart name, for example
     * {"type":"toplist","value":<name>}. Clicks at positions 1 and 2 also log their own event ids.
     * A JSONException is only printed and does not stop the click's navigation.
     */
    private void reportBillboardClick(Billboard billboard, int position) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "toplist");
            json.put("value", billboard.getName());
            LogWriter.logJson("page", json.toString());
            if (position == 1) {
                LogWriter.logEvent("c371");
            } else if (position == 2) {
                LogWriter.logEvent("c372");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the holder chosen for one view type so getView can store a single object as the view
     * tag.
     */
    private class HolderDispatcher {
        private BaseBillboardHolder holder;
        private int viewType;

        public HolderDispatcher(View view, int viewType) {
            this.viewType = viewType;
            switch (viewType) {
                case 0:
                    holder = new TitleHolder(view);
                    break;
                case 1:
                    holder = new OfficialBillboardHolder(view);
                    break;
                case 2:
                case 3:
                    holder = new BillboardItemHolder(view);
                    break;
                default:
                    break;
            }
        }

        public void bind(int position) {
            holder.bind(position);
        }
    }

    private abstract class BaseBillboardHolder {
        protected abstract void bind(int position);
    }

    /**
     * Title row. Its text comes from titlePositions rather than from the item list.
     */
    private class TitleHolder extends BaseBillboardHolder {
        private View rootView;
        private TextView titleView;

        public TitleHolder(View view) {
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.mainPagerBillboardTitle);
        }

        @Override
        protected void bind(int position) {
            // Both branches set the top padding because a recycled title view keeps the padding
            // from its previous position. The first row gets 13dp, and later titles get 30dp to
            // set sections apart.
            if (position != 0) {
                rootView.setPadding(rootView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(30f), rootView.getPaddingRight(), rootView.getPaddingBottom());
            } else {
                rootView.setPadding(rootView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(13f), rootView.getPaddingRight(), rootView.getPaddingBottom());
            }

            titleView.setText(getTitlePositions().get(position));
        }
    }

    private class OfficialBillboardHolder extends BaseBillboardHolder {
        private CustomThemeLinearLayout container;
        /**
         * Padding read from the layout when the holder is built, so it can be restored after
         * position 1 changes it.
         */
        private int defaultTopPadding;
        private SimpleDraweeView coverView;
        private TextView updateDateView;
        private TextView top1NameView, top1HotView;
        private TextView top2NameView, top2HotView;
        private TextView top3NameView, top3HotView;

        public OfficialBillboardHolder(View root) {
            coverView = (SimpleDraweeView) root.findViewById(R.id.billboardImg);
            updateDateView = (TextView) root.findViewById(R.id.billboardUpdateDate);
            top1NameView = (TextView) root.findViewById(R.id.mainBillboardItemTop1Name);
            top1HotView = (TextView) root.findViewById(R.id.mainBillboardItemTop1Hot);
            top2NameView = (TextView) root.findViewById(R.id.mainBillboardItemTop2Name);
            top2HotView = (TextView) root.findViewById(R.id.mainBillboardItemTop2Hot);
            top3NameView = (TextView) root.findViewById(R.id.mainBillboardItemTop3Name);
            top3HotView = (TextView) root.findViewById(R.id.mainBillboardItemTop3Hot);
            container = (CustomThemeLinearLayout) root.findViewById(R.id.find_official_billboard_container);
            defaultTopPadding = container.getPaddingTop();
        }

        @Override
        protected void bind(final int position) {
            final Billboard billboard = getItem(position);
            if (billboard != null) {
                FrescoImageHelper.setImage(coverView, billboard.getCoverImgUrl());
                // Position 1 gets a 14dp top padding. Any other position restores the layout
                // value, so a reused view does not keep the 14dp.
                if (position == 1) {
                    container.setPadding(container.getPaddingLeft(), NeteaseMusicUtils.dpToPx(14f), container.getPaddingRight(), container.getPaddingBottom());
                } else {
                    container.setPadding(container.getPaddingLeft(), defaultTopPadding, container.getPaddingRight(), container.getPaddingBottom());
                }
                container.setItemHeight(NeteaseMusicUtils.dpToPx(114f), false);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Special type 3 opens the artist chart without logging. Type 4 logs and
                        // opens the playlist by id. Any other type makes the click do nothing.
                        switch (billboard.getBillboardSpecialType()) {
                            case 3:
                                openArtistBillboard();
                                break;
                            case 4:
                                reportBillboardClick(billboard, position);
                                PlayListActivity.start(context, billboard.getId());
                                break;
                        }

                    }
                });

                // Fills the three name rows only when the list has at least three entries. With
                // fewer, the name and hot views keep whatever they showed before.
                if (billboard.getBillboarNameTop3List().size() >= 3) {
                    top1NameView.setText(billboard.getBillboarNameTop3List().get(0).first);
                    top2NameView.setText(billboard.getBillboarNameTop3List().get(1).first);
                    top3NameView.setText(billboard.getBillboarNameTop3List().get(2).first);
                    // A second value of -1 means there is no hot figure. In that case the hot
                    // view's visibility and text stay as they are. Otherwise the number is shown
                    // as text.
                    if (billboard.getBillboarNameTop3List().get(0).second != -1) {
                        top1HotView.setVisibility(View.VISIBLE);
                        top1HotView.setText(billboard.getBillboarNameTop3List().get(0).second + "");
                    }
                    if (billboard.getBillboarNameTop3List().get(1).second != -1) {
                        top2HotView.setVisibility(View.VISIBLE);
                        top2HotView.setText(billboard.getBillboarNameTop3List().get(1).second + "");
                    }
                    if (billboard.getBillboarNameTop3List().get(2).second != -1) {
                        top3HotView.setVisibility(View.VISIBLE);
                        top3HotView.setText(billboard.getBillboarNameTop3List().get(2).second + "");
                    }
                }
                updateDateView.setText(billboard.getUpdateFrequency());

            }

        }

    }

    /**
     * Plain chart row with a cover, a name and an update frequency. It is used for view types 2
     * and 3.
     */
    private class BillboardItemHolder extends BaseBillboardHolder {
        private CustomThemeLinearLayout container;
        private SimpleDraweeView coverView;
        private TextView updateDateView, nameView;

        public BillboardItemHolder(View root) {
            container = (CustomThemeLinearLayout) root.findViewById(R.id.find_billboard_container);
            coverView = (SimpleDraweeView) root.findViewById(R.id.billboardImg);
            nameView = (TextView) root.findViewById(R.id.billboardName);
            updateDateView = (TextView) root.findViewById(R.id.billboardUpdateDate);
        }

        @Override
        protected void bind(final int position) {
            final Billboard billboard = getItem(position);
            if (billboard != null) {
                // loadCover returns the cover URL it used. The click handler keeps that URL so it
                // can be passed on to the playlist screen together with the cover view.
                final String coverImageUrl = PlayListActivity.loadCover(coverView, billboard.getCoverImgUrl(), R.dimen.normalBillboardImgCoverWidth, R.dimen.normalBillboardImgCoverWidth);
                container.setItemHeight(NeteaseMusicUtils.dpToPx(84f), false);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the official row, every click is logged first, whatever the
                        // special type.
                        reportBillboardClick(billboard, position);
                        switch (billboard.getBillboardSpecialType()) {
                            // Type 1 opens the user chart, type 2 opens the new-user chart, and
                            // type 4 opens the playlist with its name and cover. Other types only
                            // log.
                            case 1:
                                openUserBillboard();
                                break;
                            case 2:
                                openNewUserBillboard();
                                break;
                            case 4:

                                PlayListActivity.start(context, billboard.getId(), billboard.getName(), coverImageUrl, false, coverView);
                                break;
                        }
                    }
                });

                updateDateView.setText(billboard.getUpdateFrequency());
                nameView.setText(billboard.getName());
            }

        }
    }
}
