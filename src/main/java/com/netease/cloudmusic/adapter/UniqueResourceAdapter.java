/*
 * Shows featured resource entries as wide cover cards in unique_resource_listview_item rows, each
 * with a type icon, a name and a month-day time. The cover width is the screen width minus padding
 * on both sides, computed once per adapter and applied by each new holder. Clicking a card logs
 * the event and opens UniqueResourceActivity with the entry's type, id, object and 1-based
 * position. The static setResourceIcon and getResourceIconRes map a resource type code to an icon
 * and can be called without an adapter.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.UniqueResourceActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.UniqueResourceEntry;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class UniqueResourceAdapter extends BaseListAdapter<UniqueResourceEntry> {
    /**
     * Both sizes are read when the adapter is created, so a later change in screen width is not
     * picked up by this adapter.
     */
    private int itemPadding=NeteaseMusicUtils.getDimensionPixelSize(new int[]{R.dimen.uniqueItemNormalPadding});
    private int coverWidth=NeteaseMusicUtils.getScreenWidth(NeteaseMusicApplication.getInstance())-itemPadding*2;

    public UniqueResourceAdapter(Context context) {
        // Assigns the inherited context directly; getView and the click handler both read it.
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // The resource id serves as the row id, and a null item gives 0.
        return getItem(position) != null ? getItem(position).getResourceId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UniqueResourceHolder holder;
        // Inflates a new row when there is no view to recycle or the view carries no holder tag.
        if(convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.unique_resource_listview_item, null);
            holder=new UniqueResourceHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (UniqueResourceHolder) convertView.getTag();
        }
        holder.bindData(getItem(position),position);
        return convertView;
    }

    private class UniqueResourceHolder {
        private View container;
        private SimpleDraweeView cover;
        private ImageView icon;
        private TextView nameView;
        private TextView timeView;

        public UniqueResourceHolder(View view) {
            container=view.findViewById(R.id.uniqeResourceContainer);
            cover=(SimpleDraweeView) view.findViewById(R.id.uniqeResourceCover);
            icon=(ImageView)view.findViewById(R.id.uniqeResourceIcon);
            nameView=(TextView)view.findViewById(R.id.uniqeResourceName);
            timeView=(TextView)view.findViewById(R.id.uniqeResourceTime);

            // set cover size
            cover.getLayoutParams().width=coverWidth;
            // The height keeps a fixed width-to-height ratio, and the int cast drops the fraction.
            // For example, a 1080px screen with 30px padding gives a width of 1020 and a height of
            // 376.
            cover.getLayoutParams().height=(int)(coverWidth/ 2.706766917293233);
        }

        protected void bindData(final UniqueResourceEntry entry,final int position){
            // A null entry leaves the row's previous content and click handler in place.
            if (entry != null) {
                FrescoImageHelper.setImage(cover, entry.getResourcePicUrl());
                setResourceIcon(icon, entry.getResourceType());
                nameView.setText(entry.getResourceName());
                timeView.setText(DateUtils.formatMonthDay(entry.getResourceTime()));
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("c381");
                        // The position is passed 1-based.
                        UniqueResourceActivity.openByType(context, entry.getResourceType(), entry.getResourceId(), entry.getUniqueObject(),true,position+1);
                    }
                });
            }
        }
    }

    public static void setResourceIcon(ImageView icon,int resourceType) {
        // A null view is ignored.
        if(icon!=null){
            icon.setImageResource(getResourceIconRes(resourceType));
        }
    }

    /**
     * Codes 6 and 19 share the subject icon, and any code not listed falls back to the broadcaster
     * icon.
     */
    public static int getResourceIconRes(int resourceType) {
        int res;
        switch (resourceType) {
            case 3:
                res = R.drawable.recommend_icn_alb;
                break;
            case 21:
                res=R.drawable.recommend_icn_topic;
                break;
            case 5:
                res=R.drawable.recommend_icn_video;
                break;
            case 6:
            case 19:
                res=R.drawable.recommend_icn_subject;
                break;
            case 1:
                res=R.drawable.recommend_icn_program;
                break;
            default:
                res=R.drawable.recommend_icn_broadcaster;
                break;
        }
        return res;
    }
}
