/*
 * Shows a fixed, single-page list of artist categories in five groups, each opened by a section
 * title row. Three parallel arrays indexed by list position hold the row texts, the type codes
 * used for click logging and the numeric ids passed to the artist list. Null entries in the titles
 * mark title rows; itemTypes records them so the adapter can pick the layout and disable clicks.
 * Clicking an enabled row logs its type code, checks the network and launches ArtistListActivity
 * with the row's id and title.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ArtistListActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtistCategoryFragment extends BaseFragment{
    private PagerListView<String> listView;
    /**
     * Maps each list position to its view type: 1 for a title row, 0 for a category row. Filled
     * once in onCreateView and read by the adapter.
     */
    private SparseIntArray itemTypes = new SparseIntArray();
    // null entries mark section title rows
    private final String divider = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] titles = new String[]{
                divider,
                getString(R.string.artistType1),
                getString(R.string.artistType2),
                getString(R.string.artistType3),
                divider,
                getString(R.string.artistType4),
                getString(R.string.artistType5),
                getString(R.string.artistType6),
                divider,
                getString(R.string.artistType7),
                getString(R.string.artistType8),
                getString(R.string.artistType9),
                divider,
                getString(R.string.artistType10),
                getString(R.string.artistType11),
                getString(R.string.artistType12),
                divider,
                getString(R.string.artistType13),
                getString(R.string.artistType14),
                getString(R.string.artistType15)
        };

        // Must have the same length and title positions as titles, because onItemClick indexes it
        // with the clicked position.
        final String[] typeCodes = new String[]{
                divider,
                "cnmaleartist",
                "cnfemaleartist",
                "cnbandartist",
                divider,
                "eumaleartist",
                "eufemaleartist",
                "eubandartist",
                divider,
                "krmaleartist",
                "krfemaleartist",
                "krbandartist",
                divider,
                "krmaleartist",
                "krfemaleartist",
                "krbandartist",
                divider,
                "othermaleartist",
                "otherfemaleartist",
                "otherbandartist"
        };

        // A zero sits at each title position. For example, position 5 gives id 2001 with code
        // "eumaleartist" and the artistType4 text.
        final int[] typeIds=new int[]{0, 1001, 1002, 1003, 0, 2001, 2002, 2003, 0, 3001, 3002, 3003, 0, 4001, 4002, 4003, 0, 5001, 5002, 5003};

        View view = inflater.inflate(R.layout.layout_pagelistview, container, false);
        listView = (PagerListView) view.findViewById(R.id.pagerListview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Title rows hold null, so this test, together with isEnabled, keeps a click on
                // them from launching anything.
                if (parent != null && parent.getItemAtPosition(position) != null) {
                    String item = parent.getItemAtPosition(position).toString();
                    try {
                        JSONObject js=new JSONObject();
                        js.put("type",typeCodes[position]);
                        LogWriter.logJson("click",js.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogWriter.logEvent("");
                    // If either check returns true the click stops after logging and nothing is
                    // launched.
                    if (PlaybackDialogs.checkNetworkAvailable(getActivity()) || PlaybackDialogs.checkWifiOnly(getActivity()))
                        return;
                    ArtistListActivity.launch(getActivity(), typeIds[position], item);
                }
            }
        });
        ArtistCategoryAdapter adapter=new ArtistCategoryAdapter(getActivity());
        listView.setAdapter(adapter);

        List<String> list = Arrays.asList(titles);
        int index=0;
        for(String str:list){
            // This reference comparison is true exactly for the null title entries. Positions 0,
            // 4, 8, 12 and 16 get type 1.
            if(str==divider){
                itemTypes.put(index, 1);
            }else{
                itemTypes.put(index,0);
            }
            index++;
        }

        ((ArtistCategoryAdapter)(listView.getRealAdapter())).replaceAll(list);
        // All twenty rows are given at once, so the list is marked as having no further pages.
        listView.markNoMoreData();
        return view;
    }

    @Override
    public void loadData(Bundle savedInstanceState){

    }

    class ArtistCategoryAdapter extends BaseListAdapter<String> {

        public ArtistCategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so clicks rely on position rather than id.
            return 0;
        }

        @Override
        public int getItemViewType(int pos){
            // Relies on itemTypes having an entry for each position it is asked about.
            return itemTypes.get(pos);
        }

        @Override
        public int getViewTypeCount(){
            // Two view types, matching the 0 and 1 values stored in itemTypes, so the list
            // recycles title and category rows separately.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Title rows cannot be clicked or selected.
            return getItemViewType(position)!=1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A view without a holder tag is inflated again. The layout is chosen by type, with a
            // fixed row height taken from resources.
            if (convertView == null || convertView.getTag() == null) {
                View view;
                if(this.getItemViewType(position)==1){
                    view = LayoutInflater.from(context).inflate(R.layout.artist_category_title, null);
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.artistCategoryTitleLineHeight)));
                }else{
                    view = LayoutInflater.from(context).inflate(R.layout.artist_category_item, null);
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.artistCategoryLineHeight)));
                }
                holder = new ViewHolder(view);
                view.setTag(holder);
                convertView=view;

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bind(position);
            return convertView;
        }


        private class ViewHolder {
            private View itemView;

            public ViewHolder(View itemView) {
                this.itemView = itemView;
            }

            public void bind(int position) {

                // Only category rows get their text from the list; title rows keep their layout as
                // inflated.
                if(getItemViewType(position)==0){
                    String item = ArtistCategoryAdapter.this.getItem(position);
                    CustomThemeTextView artistType=(CustomThemeTextView)itemView.findViewById(R.id.artistType);
                    artistType.setText(item);
                }
            }
        }
    }
}
