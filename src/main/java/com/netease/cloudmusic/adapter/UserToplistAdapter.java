/*
 * Shows a user ranking on top of ProfileRankAdapter: createHolder supplies UserToplistHolder, and
 * getView hands the user_toplist_item layout to inflateItem. The inherited mode selects the badge
 * beside the name: mode 7 shows a gender icon, and other modes show a musician, V or talent badge.
 * Mode also shapes the click log, and every row click ends by opening the user's profile page.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.utils.LogWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class UserToplistAdapter extends ProfileRankAdapter {
    public UserToplistAdapter(Context context, int mode) {
        super(context, mode);
    }

    protected class UserToplistHolder extends ProfileRankAdapter.ProfileRankHolder {
        public UserToplistHolder(View view) {
            super(view);
        }

        @Override
        protected void bindTop(Profile profile) {
            // The name comes from getAliasNone.
            userName.setText(profile.getAliasNone());
            // Every branch below either sets one badge or clears the drawables, so a recycled row
            // never keeps the previous user's icon.
            if(mode==7){
                if (profile.getGender() == Profile.GENDER.MALE) {
                    userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_boy, 0);
                }else if (profile.getGender() == Profile.GENDER.FEMALE) {
                    userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_girl, 0);
                }else {
                    userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }else{
                // Musician takes precedence over V, and V over talent.
                if (profile.getUserType() == Profile.USERTYPE.MUSICIAN) {
                    userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_musician_letter, 0);
                }else if (profile.getAuthStatus() == Profile.AUTHSTATUS.V) {
                    userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_v_letter, 0);
                }else if (profile.getAuthStatus() == Profile.AUTHSTATUS.TALENT) {
                    userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_daren_letter, 0);
                }else {
                    userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

        }

        @Override
        protected void bindBottom(final Profile profile) {
            itemArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        JSONObject logInfo=new JSONObject();
                        // Modes 6 and 7 each log their own event and add a type to the click
                        // entry. Every other mode still logs a click, with an empty JSON object.
                        if(mode==6||mode==7){
                            if(mode==6){
                                LogWriter.logEvent("c532");
                            }else if(mode==7){
                                LogWriter.logEvent("c534");
                            }
                            logInfo.put("type", "talentnormal");
                        }
                        LogWriter.logJson("click",logInfo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ProfileActivity.start(context,profile);
                }
            });
        }
    }

    @Override
    public ProfileRankHolder createHolder(View convertView) {
        return new UserToplistHolder(convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateItem(position, convertView, parent, R.layout.user_toplist_item);
    }
}
