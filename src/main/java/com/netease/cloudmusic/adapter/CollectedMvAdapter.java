/*
 * Lists collected MVs and keeps a per-MV state keyed by MV id, which getView reads when binding
 * each row. updateState, removeState and getState keep that map current, and a state of 2 marks a
 * row as downloaded. A downloaded row shows its download icon and adds a delete-download callback
 * to its action menu. Rows are recycled through an MvViewHolder stored in the view tag, and
 * tapping a row opens the MV player for that id.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.callback.MvCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.concurrent.ConcurrentHashMap;

public class CollectedMvAdapter extends BaseListAdapter<MV> {
    /**
     * Maps MV id to state; as a ConcurrentHashMap it allows reads during binding and writes from
     * the update methods without external locking.
     */
    private ConcurrentHashMap<Long, Integer> playStates = new ConcurrentHashMap();

    public CollectedMvAdapter(Context context) {
        super(context);
    }

    public void updateState(long id, int state, boolean present) {
        // A new id is stored only when present is true; otherwise only ids already tracked get a
        // new state. For example, updateState(5, 2, false) does nothing if 5 was never stored,
        // while updateState(5, 2, true) stores it.
        if (present || this.playStates.containsKey(id)) {
            this.playStates.put(id, state);
        }
    }

    public void removeState(long id) {
        // Removing the key from the key-set view also removes its mapping from the map.
        this.playStates.keySet().remove(id);
    }

    public int getState(long id) {
        Integer state = this.playStates.get(id);
        // Missing ids read as -1, so an untracked MV is never treated as downloaded.
        return state == null ? -1 : state;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay attached to an MV when the list contents change.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MvViewHolder holder;
        // A recycled view is reused only if it carries a tag, which this adapter always sets to an
        // MvViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.collected_mv_item, parent, false);
            holder = new MvViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MvViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return convertView;
    }

    class MvViewHolder {
        View collectedItem;
        ImageView actionButton;
        NeteaseMusicSimpleDraweeView cover;
        TextView mvName;
        TextView artistName;
        TextView playCount;
        ImageView downloadIcon;

        public MvViewHolder(View v) {
            collectedItem = v.findViewById(R.id.collectedMVItem);
            cover = (NeteaseMusicSimpleDraweeView) v.findViewById(R.id.mvCover);
            playCount = (TextView) v.findViewById(R.id.mvPlayCount);
            mvName = (TextView) v.findViewById(R.id.mvName);
            downloadIcon = (ImageView) v.findViewById(R.id.downloadIcon);
            artistName = (TextView) v.findViewById(android.support.design.R.id.info);
            actionButton = (ImageView) v.findViewById(R.id.actionBtn);
        }

        public void bind(final MV item) {
            final long id = item.getId();
            FrescoImageHelper.setImage(cover, item.getCover());
            playCount.setText(NeteaseMusicUtils.formatCount(item.getPlayCount()));
            mvName.setText(item.getName());
            // The download state is sampled once per bind, and the click handler below uses this
            // snapshot, so a later state change shows only after the row is bound again.
            final boolean downloaded = CollectedMvAdapter.this.getState(id) == 2;
            downloadIcon.setVisibility(downloaded ? View.VISIBLE : View.GONE);
            artistName.setText(item.getArtistName());
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicActionDialog.show(context, getFormattedString(R.string.menuViewMVInfo, item.getName()),
                            BottomSheetMenuFactory.getMvMenuItems(
                                    context, item, 1, downloaded ? new MvCallback() {
                                        @Override
                                        public void onMvResult(MV mv) {
                                            DownloadService.deleteDownloadedMv(context, mv.getId());
                                        }
                                    } : null));
                }
            });
            collectedItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the MV by the id captured at bind time, with fixed play-extra values.
                    MVActivity.start(context, id, new PlayExtraInfo(0L, null, 0, null, "submv"));
                }
            });
        }
    }
}
