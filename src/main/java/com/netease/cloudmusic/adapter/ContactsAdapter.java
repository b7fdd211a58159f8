/*
 * Turns a paged list of profiles into list rows, plus one extra section row titled with the
 * all-contacts label. The section row sits at position 0 by default, or at
 * FriendRecommendFragment.RECENT_CONTACT_COUNT once setHeaderEnabled(true) is called, and the
 * profiles before that point show directly. getProfileAt maps each adapter position to an index in
 * the underlying list and returns null for the section row. getCount, getItemId, getItemViewType
 * and both row binders rely on that mapping. getView builds one of two holders by view type and
 * keeps it in the view's tag for reuse.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.FriendRecommendFragment;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.theme.ui.CustomThemeIconImageView;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

public class ContactsAdapter extends BaseListAdapter implements SectionIndexer {
    private PagerListView<Profile> listView;
    /**
     * Adapter position of the section row while headerEnabled is true. It is only set by
     * setHeaderEnabled(true), and every reader checks headerEnabled first, so a stale value left
     * after disabling is never read.
     */
    private int headerPosition;
    boolean headerEnabled = false;
    @Override
    public Object getItem(int position) {
        return getProfileAt(position);
    }

    public ContactsAdapter(Context context, PagerListView<Profile> listView) {
        super(context);
        this.listView = listView;
    }

    public void setHeaderEnabled(boolean enabled){
        headerEnabled = enabled;
        if (enabled) headerPosition = FriendRecommendFragment.RECENT_CONTACT_COUNT;
    }

    @Override
    public long getItemId(int position) {
        Profile profile = getProfileAt(position);
        // The section row has no profile, so its id is 0.
        return profile == null ? 0 : profile.getUserId();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the section row and 1 a profile row. The test picks the same position that
        // getProfileAt treats as the section.
        return headerEnabled ? (position == headerPosition ? 0 : 1) : (position == 0 ? 0 : 1);
    }

    public int getCount(){
        // Adds one row for the section, so 10 profiles give 11 rows. An empty list gives 0 rather
        // than a lone section row, and hidden content also gives 0.
        return NeteaseMusicUtils.isContentHidden() ? 0 : (super.getCount() == 0 ? 0 : super.getCount() + 1);
    }

    /**
     * With headerPosition 3, positions 0 to 2 read items 0 to 2, position 3 is the section and
     * gives null, and position 4 reads item 3. With the header disabled, position 0 gives null and
     * position n reads item n - 1.
     */
    public Profile getProfileAt(int position){
        Profile p = null;
        if(headerEnabled){
            if(position < headerPosition){
                p = (Profile) super.getItem(position);
            }else if(position != headerPosition){
                p = (Profile) super.getItem(position - 1);
            }
        }else{
            if (position != 0) p = (Profile) super.getItem(position - 1);
        }
        return p;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RowBinder binder = null;
        int viewType = getItemViewType(position);
        // A tagged view is reused as it is. This relies on the list handing back only views of the
        // same type, because the tag's binder is not checked against viewType.
        if(view!= null && view.getTag() != null) {
            binder = (RowBinder) view.getTag();
        }else {
            switch (viewType) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.common_section, null);
                    binder = new SectionViewHolder(view);
                    view.setTag(binder);
                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.friend_recomment_and_message_item, null);
                    binder = new PeopleViewHolder(view);
                    view.setTag(binder);
                    break;
            }
        }

        binder.bind(position);
        return view ;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Scans for the first profile whose category starts with char code section. The result counts
        // the list's header views, and -1 means no match.
        for(int j=0;j<getCount();j++){
            // Section rows give null and are skipped.
            if(getProfileAt(j)!=null){
                String categoryChar = getProfileAt(j).getCategoryChar();
                if(!StringUtils.isBlank(categoryChar) && categoryChar.charAt(0) == section) return j + listView.getHeaderViewsCount();
            }
        }
        return -1;
    }



    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    interface RowBinder{
        void bind(int position);
    }

    public class SectionViewHolder implements RowBinder{
        CustomThemeTextView titleView;
        public SectionViewHolder(View view){
            titleView = (CustomThemeTextView)view.findViewById(R.id.sectionName);
        }

        @Override
        public void bind(int position) {
            // Same test as getItemViewType, so the title shows only on the section row and is
            // hidden otherwise.
            if((headerEnabled && position == headerPosition) || (position == 0 && !headerEnabled)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.allContacts);
            }
            else titleView.setVisibility(View.GONE);
        }
    }


    private class PeopleViewHolder implements RowBinder{
        VFaceImage avatarView;
        TextView nameView;
        View itemArea;
        ImageView mailButton;

        public PeopleViewHolder(View view) {
            avatarView = (VFaceImage) view.findViewById(R.id.peopleImage);
            nameView = (TextView) view.findViewById(R.id.peopleName);
            itemArea = view.findViewById(R.id.realItemArea);
            mailButton = (CustomThemeIconImageView)view.findViewById(R.id.sendMailBtn);
        }

        @Override
        public void bind(int position) {
            // Null at the section position, in which case the row is left unbound.
            final Profile profile = getProfileAt(position);
            if(profile != null) {
                // A profile counts as recent when its category char equals the recent-contact
                // symbol string. The flag picks which log event each of the two click handlers
                // sends.
                final boolean recent = NeteaseMusicApplication.getInstance().getString(R.string.recentContactPeopleSymbol).equals(profile.getCategoryChar());

                itemArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent(recent ? "e13a" : "e13b");
                        ProfileActivity.start(context, profile);
                    }
                });
                avatarView.loadBadge(profile.getAuthStatus(),profile.getAvatarUrl(),profile.getUserType());
                nameView.setText(profile.getAliasNone());
                VipIconHelper.setDefaultVipTextIcon(profile, nameView);
                mailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogWriter.logEvent(recent ? "e13a1" : "e13b1");
                        PrivateMsgDetailActivity.start(context, profile);
                    }
                });
            }
        }
    }
}
