/*
 * Shows the live chat as a scrolling list of barrages, each with avatar, nickname, an artist flag
 * and colored text. Callers push messages through appendBarrages for batches and addBarrage for
 * single ones; both feed the shared barrages list, capped by trimBarrages, and a map keyed by
 * uuid. appendBarrages skips uuids already held and scrolls to the newest entry only when the last
 * row was already visible, so reading older messages is not interrupted.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.LiveActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Barrage;
import com.netease.cloudmusic.meta.LiveInfo;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveDiscussFragment extends BaseFragment {

    private class BarrageViewHolder {

        private VFaceImage avatarView;
        private TextView nicknameView;
        private TextView flagView;
        private TextView contentView;

        public BarrageViewHolder(View root) {
            avatarView = (VFaceImage)root.findViewById(R.id.comment_userIcon);
            nicknameView = (TextView)root.findViewById(R.id.comment_userName);
            flagView = (TextView)root.findViewById(R.id.comment_userFlag);
            contentView = (TextView)root.findViewById(R.id.comment_userContent);
        }

        public void bind(final Barrage barrage) {
            // The avatar is loaded with fixed status and type values, and a tap opens the sender's
            // profile by user id.
            avatarView.loadBadge(0, barrage.getAvatarUrl(), -1);
            avatarView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ProfileActivity.startWithUserId(LiveDiscussFragment.this.getActivity(), barrage.getUserId());
                }
            });
            nicknameView.setText(barrage.getNickname());
            // A barrage without an artist name shows the passer-by string instead.
            if (barrage.getArtistName() == null) {
                flagView.setText(LiveDiscussFragment.this.getResources().getString(R.string.iPasser));
            } else {
                flagView.setText(barrage.getArtistName());
            }

            // With voteValid 0 the flag is made INVISIBLE, not GONE, so it keeps its space in the
            // row.
            if (liveInfo.getVoteValid() == 0) {
                flagView.setVisibility(View.INVISIBLE);
            } else {
                flagView.setVisibility(View.VISIBLE);
            }

            contentView.setText(barrage.getContent());
            // White text turns black in day mode, black text gets a translucent dark color in night mode
            int contentViewColor = barrage.getColor() | -16777216;
            if (contentViewColor == -1 && !NeteaseMusicUtils.isNightMode()) {
                contentViewColor = -16777216;
            } else if (contentViewColor == -16777216 && NeteaseMusicUtils.isNightMode()) {
                contentViewColor = 1712789530;
            }

            contentView.setTextColor(contentViewColor);

        }
    }

    /**
     * Reads the fragment's barrages field directly, so notifyAdapter is all that is needed after
     * the list changes.
     */
    private class BarrageAdapter extends BaseAdapter {

        private Context context;

        public BarrageAdapter(Context context2) {
            context = context2;
        }

        @Override
        public int getCount() {
            return barrages.size();
        }

        @Override
        public Object getItem(int position) {
            return getBarrage(position);
        }

        public Barrage getBarrage(int position) {
            return barrages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            BarrageViewHolder holder;

            if (convertView == null || convertView.getTag() == null) {
                View root = LayoutInflater.from(context).inflate(R.layout.live_comment_item, null);
                holder = new BarrageViewHolder(root);
                convertView = root;
                convertView.setTag(holder);
            } else {
                holder = (BarrageViewHolder)convertView.getTag();
            }

            holder.bind(getBarrage(position));
            return convertView;
        }
    }

    /**
     * The index of the last row seen at the previous update, shifted down by trimBarrages when old
     * rows are dropped and compared with the old last index in appendBarrages.
     */
    private int lastVisiblePos;
    private List<Barrage> barrages = new ArrayList();
    /**
     * Index of barrages by uuid, used to drop repeated messages in appendBarrages; trimmed
     * barrages are removed from it too.
     */
    private Map<String, Barrage> barrageById = new HashMap();
    private BarrageAdapter barrageAdapter;
    private LiveInfo liveInfo;
    private ListView listView;
    /**
     * True when the previous appendBarrages left the list scrolled to the newest barrage.
     */
    private boolean atBottom = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        liveInfo = ((LiveActivity) getActivity()).getLiveInfo();
        View root = inflater.inflate(R.layout.fragment_live_discuss, null);
        listView = (ListView) root.findViewById(R.id.live_discusslist);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        barrageAdapter = new BarrageAdapter(getActivity());
        listView.setAdapter(barrageAdapter);
        // barrages belongs to the fragment, not the view, so a recreated view opens at the last
        // kept message.
        if (barrages.size() > 0 ) {
            listView.setSelection(barrages.size()-1);
        }
        lastVisiblePos = listView.getLastVisiblePosition();
        return root;
    }


    protected void loadData(Bundle initArguments) {

    }

    public void appendBarrages(ArrayList<Barrage> newBarrages, boolean append) {

        // After an append that left the list at the bottom, the old last index is taken as visible
        // without asking the ListView.
        if (atBottom && append) {
            lastVisiblePos = barrages.size() - 1;
        } else {
            lastVisiblePos = listView.getLastVisiblePosition();
        }

        int previousLastIdx = barrages.size() -1;

        if (newBarrages != null && barrageAdapter != null){
            // The batch is reversed in place, changing the caller's list, and its items are then
            // added in that order.
            Collections.reverse(newBarrages);
            for(Barrage b : newBarrages) {
                if (!barrageById.containsKey(b.getUuid())) {
                    barrageById.put(b.getUuid(), b);
                    barrages.add(b);
                }
            }
            int sizeBeforeTrim = barrages.size();
            trimBarrages();
            if (barrages.size() < sizeBeforeTrim) {
                // After a trim the remembered last index drops by 200 just as lastVisiblePos did,
                // so they still compare. Example: 990 items, last index 989, user at the bottom;
                // 20 new ones make 1010, the trim leaves 810, both values become 789, and the list
                // scrolls to 809.
                previousLastIdx = Math.max(previousLastIdx - 200, 0);
            }
        }
        notifyAdapter();
        // Keep following the newest barrage only if the list was already scrolled to the end
        if(lastVisiblePos == previousLastIdx) {
            listView.setSelection(barrages.size()-1);
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    // Drops the oldest 200 barrages once the list reaches 1000
    private void trimBarrages() {
        // Runs after additions; lastVisiblePos shifts down by 200, floored at 0. The uuids leave
        // the map first, then clearing the subList view removes those 200 items from barrages
        // itself.
        if (barrages.size() >= 1000) {
            if(lastVisiblePos < 200) {
                lastVisiblePos = 0;
            } else {
                lastVisiblePos -= 200;
            }
            List<Barrage> dropped = barrages.subList(0, 200);
            for (Barrage b : dropped) {
                barrageById.remove(b.getUuid());
            }
            dropped.clear();
        }
    }

    private void notifyAdapter() {
        barrageAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike appendBarrages, this adds the barrage without checking its uuid and then scrolls to
     * the newest row wherever the user was reading.
     */
    public void addBarrage(Barrage barrage) {
        if (barrage != null && barrageAdapter != null) {
            barrageById.put(barrage.getUuid(), barrage);
            barrages.add(barrage);
            trimBarrages();
            notifyAdapter();
        }
        listView.setSelection(barrages.size() - 1);
    }
}
