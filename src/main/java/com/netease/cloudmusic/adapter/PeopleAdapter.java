/*
 * Lists user profiles, with behaviour chosen by a mode value set through the two-argument
 * constructor or setMode. bind uses the mode to decide the gender and VIP icons, the click-through
 * to the profile, the mail button, the description line and the follow controls. A keyword
 * delivered through onStringResult is highlighted in names and in some descriptions. Following
 * someone adds the row position to pendingIds, shows a spinner and runs FollowUserTask. Its
 * callback updates the profile, may offer a snackbar to save the contact's name as an alias,
 * clears the pending entry and calls notifyDataSetChanged so that every row rebinds from its
 * profile state.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.callback.StringCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.ExternalFriend;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.FollowUserTask;
import com.netease.cloudmusic.task.SetAliasTask;
import com.netease.cloudmusic.theme.ui.CustomThemeHighlightTextView;
import com.netease.cloudmusic.theme.ui.CustomThemeProgressBar;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleAdapter extends BaseListAdapter<Profile> implements StringCallback {

    /**
     * Compared with the logged-in user's id in bind. The mail button shows only when the mode is
     * MODE_OWN_PROFILE and this id equals the session user's id.
     */
    private long ownerId;

    /**
     * The mode values are compared with == against mode in bind. Only modes 6 through 10 (external
     * friend, recommend, DJ follower, activity friend, suggested) show the follow controls. Modes
     * 1, 2, 3 and 5 hide them.
     */
    public static int MODE_FOLLOWER = 1;
    public static int MODE_NO_CLICK = 2;
    public static int MODE_OWN_PROFILE = 3;
    public static int MODE_SEARCH_RESULT = 5;
    public static int MODE_EXTERNAL_FRIEND = 6;
    public static int MODE_RECOMMEND = 7;
    public static int MODE_DJ_FOLLOWER = 8;
    public static int MODE_ACTIVITY_FRIEND = 9;
    public static int MODE_SUGGESTED = 10;

    /**
     * Stays 0 if only the one-argument constructor is used and setMode is never called. 0 matches
     * none of the constants, so rows then get the gender icon and a click listener but no follow
     * area.
     */
    private int mode;
    /**
     * Holds row positions, not user ids, whose follow request is still running. While a position
     * is present, its row shows a spinner and its follow button has no click listener.
     */
    private HashSet<Integer> pendingIds = new HashSet<Integer>();
    /**
     * The first newCount rows get the avatar's new marker. For example, a value of 3 marks
     * positions 0, 1 and 2.
     */
    private int newCount;
    /**
     * Null until onStringResult delivers a value. It is passed to every highlighted name, and to
     * descriptions only when needHightlight stays true.
     */
    private String keyword;

    @Override
    public void onStringResult(String string) {
        keyword = string;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setMode(int modeI) {
        mode = modeI;
    }

    public PeopleAdapter(Context context, int modeI) {
        this(context);
        setMode(modeI);
    }

    public PeopleAdapter(Context context) {
        super(context);
    }

    public void setNewCount(int newCountI) {
        newCount = newCountI;
    }

    public int getNewCount() {
        return newCount;
    }

    @Override
    public long getItemId(int position) {
        Profile profile = getItem(position);
        return profile == null ? 0 : profile.getUserId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PeopleViewHolder holder;
        // A view is reused only if its tag carries a holder. Otherwise a fresh row is inflated and
        // tagged.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.relative_people_item, null);
            holder = new PeopleViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PeopleViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    /**
     * Caches the row's child views and fills them from the profile at a position. Each call to
     * bind resets every view that depends on the mode or the profile, because the row may be
     * recycled.
     */
    private class PeopleViewHolder {

        ImageView sendMailButton;
        VFaceImage avatar;
        CustomThemeHighlightTextView nameText;
        CustomThemeHighlightTextView infoText;
        View itemArea;
        CustomThemeTextView followButton;
        CustomThemeTextView followedButton;
        View followArea;

        public PeopleViewHolder(View convertView) {
            sendMailButton = (ImageView) convertView.findViewById(R.id.sendMailBtn);
            avatar = (VFaceImage) convertView.findViewById(R.id.peopleImage);
            nameText = (CustomThemeHighlightTextView) convertView.findViewById(R.id.peopleName);
            infoText = (CustomThemeHighlightTextView) convertView.findViewById(R.id.peopleOtherInfo);
            itemArea = convertView.findViewById(R.id.realItemArea);

            followButton = (CustomThemeTextView) convertView.findViewById(R.id.recommendFriendFollowAction);
            // The follow and followed buttons both get the night or day selector. It is chosen
            // once, when the row is inflated, not on each bind.
            DeviceUtils.setBackgroundDrawableKeepPadding(followButton, context.getResources().getDrawable(NeteaseMusicUtils.isNightMode() ? R.drawable.follow_btn_night_selector : R.drawable.follow_btn_selector));
            followedButton = (CustomThemeTextView) convertView.findViewById(R.id.recommendFriendFollowed);
            DeviceUtils.setBackgroundDrawableKeepPadding(followedButton, context.getResources().getDrawable(!NeteaseMusicUtils.isNightMode() ? R.drawable.follow_btn_selector : R.drawable.follow_btn_night_selector));
            followArea = convertView.findViewById(R.id.followArea);
        }

        public void bind(final int position) {
            final Profile profile = getItem(position);
            // The mail button is hidden for every other mode and user, and later code sets its
            // listener only when this made it visible.
            if (mode == MODE_OWN_PROFILE && ownerId == SessionManager.getInstance().getProfile().getUserId()) {
                sendMailButton.setVisibility(View.VISIBLE);
            } else {
                sendMailButton.setVisibility(View.GONE);
            }
            // A position below newCount marks the avatar as new. Setting it explicitly on every
            // bind clears the marker on recycled rows.
            avatar.setNew(position < newCount);
            // MODE_FOLLOWER and MODE_OWN_PROFILE get the gender and VIP icons. Recommend, DJ
            // follower, activity friend and suggested get neither. Every other mode, including an
            // unset 0, gets only the gender icon.
            if (mode != MODE_FOLLOWER && mode != MODE_OWN_PROFILE) {
                if (mode != MODE_RECOMMEND && mode != MODE_DJ_FOLLOWER && mode != MODE_ACTIVITY_FRIEND && mode != MODE_SUGGESTED) {
                    VipIconHelper.setGenderIcon(context, profile, nameText);
                }
            } else {
                VipIconHelper.setGenderAndVipIcon(context, profile, nameText);
            }
            if (mode != MODE_NO_CLICK)
                itemArea.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The logged event depends on the list the tap came from. Every mode that
                        // reaches this listener then opens the profile.
                        if (mode == MODE_OWN_PROFILE) {
                            LogWriter.logEvent("m131");
                        } else if (mode == MODE_FOLLOWER) {
                            LogWriter.logEvent("m141");
                        }
                        ProfileActivity.start(context, profile);
                    }
                });

            avatar.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
            if (StringUtils.isNotBlank(profile.getAlias())) {
                // The alias comes first, with the nickname in full-width parentheses. For alias
                // "Amy" and nickname "amy_01", the text is "Amy（amy_01）". The span runs from the
                // "（" at index 3 up to index 11, which is one past the "）" at index 10, so only
                // the parenthesised nickname is recoloured.
                String aliasAndNickname = profile.getAlias() + "（" + profile.getNickname() + "）";
                SpannableStringBuilder style = new SpannableStringBuilder(aliasAndNickname);
                if (NeteaseMusicUtils.isNightMode()) {
                    style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.nightY7)), aliasAndNickname.indexOf("（"), aliasAndNickname.indexOf("）") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.normalC5)), aliasAndNickname.indexOf("（"), aliasAndNickname.indexOf("）") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                nameText.setHighlightText(style, keyword);
            } else {
                nameText.setHighlightText(profile.getNickname(), keyword);
            }

            // These flags pick the logo drawable and decide whether the description gets keyword
            // highlighting. By default the signature is shown with highlighting.
            boolean hasIconMobile = false;
            boolean hasIconSina = false;
            boolean needHightlight = true;

            String desc = profile.getSignature();

            // In DJ follower mode the description replaces the signature, still highlighted.
            if (mode == MODE_DJ_FOLLOWER) {
                desc = profile.getDesc();
                needHightlight = true;
            } else if (mode == MODE_EXTERNAL_FRIEND && profile instanceof ExternalFriend) {
                ExternalFriend externalfriend = (ExternalFriend) profile;
                switch (externalfriend.getExternalType()) {
                    case 1:
                        desc = externalfriend.getExternalNickname();
                        needHightlight = false;
                        hasIconMobile = true;
                        break;
                    case 2:
                        desc = externalfriend.getExternalNickname();
                        hasIconSina = true;
                        needHightlight = false;
                        break;
                    default:
                        needHightlight = false;
                        break;
                }
            } else if (profile instanceof ExternalFriend) {
                desc = ((ExternalFriend) profile).getReason();
                needHightlight = false;
            }

            // The drawables are always set, and cleared to 0 when there is no logo, so a recycled
            // row does not keep an earlier logo.
            if (hasIconMobile) {
                infoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.act_logo_mobile, 0, 0, 0);
            } else if (hasIconSina) {
                infoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.act_logo_sina, 0, 0, 0);
            } else {
                infoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // A blank description hides the info line entirely. Otherwise the line is shown again,
            // since an earlier bind may have hidden it.
            if (StringUtils.isBlank(desc)) {
                infoText.setVisibility(View.GONE);
            } else {
                if (needHightlight) {
                    infoText.setHighlightText(desc, keyword);
                } else {
                    infoText.setText(desc);
                }
                infoText.setVisibility(View.VISIBLE);
            }

            // people send mail
            if (sendMailButton.getVisibility() == View.VISIBLE) {
                // This relies on the visibility decided at the top of bind. The menu is titled
                // with the nickname and built from this profile.
                sendMailButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("m132");
                        MusicActionDialog.show(context,
                                profile.getNickname(),
                                BottomSheetMenuFactory
                                        .getProfileMenuItems(context, profile));
                    }
                });
            }

            // follow button
            if (mode == MODE_ACTIVITY_FRIEND || mode == MODE_SUGGESTED || mode == MODE_DJ_FOLLOWER || mode == MODE_EXTERNAL_FRIEND || mode == MODE_RECOMMEND) {

                // The follow area is hidden on the logged-in user's own row, so no one is offered
                // a follow of themselves.
                followArea.setVisibility(SessionManager.getInstance().getUserId() == profile.getUserId() ? View.GONE : View.VISIBLE);

            } else {
                followArea.setVisibility(View.GONE);
            }

            if (mode == MODE_SUGGESTED || mode == MODE_ACTIVITY_FRIEND || mode == MODE_DJ_FOLLOWER || mode == MODE_EXTERNAL_FRIEND || mode == MODE_RECOMMEND) {
                // The lookup is by row position, matching how the click handler adds the entry and
                // the callback removes it.
                boolean isProcessed = pendingIds.contains(position);
                // Which button shows depends only on the profile's following flag. So after a
                // successful follow and a rebind, the row switches to the followed button.
                if (profile.isFollowing()) {
                    followButton.setVisibility(View.GONE);
                    followedButton.setVisibility(View.VISIBLE);
                    if (NeteaseMusicUtils.isNightMode()) {
                        followedButton.setTextColor(context.getResources().getColor(R.color.nightY4));
                    }
                } else {
                    followButton.setVisibility(View.VISIBLE);
                    followedButton.setVisibility(View.GONE);
                }

                // While a request is pending, the listener is removed so more taps cannot start a
                // second request. A new small progress drawable replaces the add icon.
                if (isProcessed) {
                    followButton.setOnClickListener(null);
                    CustomThemeProgressBar.CustomThemeProgressDrawable wait = CustomThemeProgressBar.getCustomThemeProgressBarSmallDrawable();
                    followButton.setCompoundDrawablesWithIntrinsicBounds(wait, null, null, null);
                    wait.start();
                } else {
                    // Stops any spinner left on this button by an earlier bind or request, then
                    // restores the add icon.
                    if (followButton.getCompoundDrawables()[0] instanceof Animatable) {
                        ((Animatable) followButton.getCompoundDrawables()[0]).stop();
                    }
                    followButton.setThemedCompoundDrawables(R.drawable.btn_icn_add, 0, 0, 0);
                    if (NeteaseMusicUtils.isNightMode()) {
                        followButton.setTextColor(context.getResources().getColor(R.color.nightY4));
                    }
                    followButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // DJ follower mode logs a JSON click record in addition to the
                            // per-mode event below. A JSONException there is only printed and does
                            // not stop the follow.
                            if (mode == MODE_DJ_FOLLOWER) {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("type", "followdj");
                                    LogWriter.logJson("click", json.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (mode == MODE_EXTERNAL_FRIEND) {
                                LogWriter.logEvent("e1361");
                            } else if (mode == MODE_DJ_FOLLOWER) {
                                LogWriter.logEvent("e1371");
                            } else if (mode == MODE_ACTIVITY_FRIEND) {
                                LogWriter.logEvent("e1374");
                            } else if (mode == MODE_SUGGESTED) {
                                LogWriter.logEvent("e1376");
                            } else if (mode == MODE_RECOMMEND) {
                                LogWriter.logEvent("e1382");
                            }
                            // When login is needed, the user is sent to log in and the row is not
                            // marked pending, so the button stays clickable.
                            if (NeteaseMusicUtils.needLogin()) {
                                LoginActivity.start(context);
                            } else {
                                // The position is marked pending before the task starts. A rebind
                                // during the request then keeps the spinner and keeps the listener
                                // off.
                                pendingIds.add(position);
                                followButton.setOnClickListener(null);
                                CustomThemeProgressBar.CustomThemeProgressDrawable wait = CustomThemeProgressBar.getCustomThemeProgressBarSmallDrawable();
                                followButton.setCompoundDrawablesWithIntrinsicBounds(wait, null, null, null);
                                wait.start();
                                // The task gets a new Profile carrying only the user id and
                                // following=false. The list's own profile is changed only in the
                                // callback.
                                Profile p = new Profile();
                                p.setFollowing(false);
                                p.setUserId(profile.getUserId());
                                new FollowUserTask(context, p, new FollowUserTask.FollowCallback() {
                                    @Override
                                    public void onResult(boolean isSuccess) {
                                        // The item's following flag changes only on success. On
                                        // failure, the rebind below shows the follow button again.
                                        if (isSuccess) {
                                            profile.setFollowing(true);
                                        }
                                        if (followButton.getCompoundDrawables()[0] instanceof Animatable) {
                                            ((Animatable) followButton.getCompoundDrawables()[0]).stop();
                                        }

                                        // The alias snackbar is offered only for external type 1
                                        // in external friend mode. The external nickname must
                                        // differ from the account nickname and pass
                                        // isNicknameValid.
                                        if (mode == MODE_EXTERNAL_FRIEND && profile instanceof ExternalFriend) {
                                            ExternalFriend externalFriend = (ExternalFriend) profile;
                                            if (externalFriend.getExternalType() == 1 &&
                                                    !externalFriend.getExternalNickname().equals(externalFriend.getNickname()) && isNicknameValid(externalFriend.getExternalNickname())) {
                                                // Snackbar.make throws an IllegalArgumentException
                                                // when it finds no suitable parent. The search here
                                                // makes sure a CoordinatorLayout or FrameLayout
                                                // ancestor exists first.
                                                if (findContentRoot(followButton) != null) {
                                                    final Snackbar snackbar = Snackbar.make(followButton, String.format(context.getString(R.string.snackbarText), externalFriend.getExternalNickname()), Snackbar.LENGTH_LONG);
                                                    // This profile carries the user id, the external
                                                    // nickname as the alias and following=true. The
                                                    // snackbar action hands it to SetAliasTask and then
                                                    // dismisses the snackbar.
                                                    final Profile p = new Profile();
                                                    p.setUserId(externalFriend.getUserId());
                                                    p.setAlias(externalFriend.getExternalNickname());
                                                    p.setFollowing(true);
                                                    snackbar.setActionTextColor(context.getResources().getColor(R.color.md_material_btn_blue));
                                                    snackbar.show();
                                                    snackbar.setAction(R.string.setAliasOK, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            LogWriter.logEvent("e1362");
                                                            new SetAliasTask(context, p, false).doExecute(new Void[]{});
                                                            snackbar.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                        // Runs on both success and failure. Removing the position
                                        // and calling notifyDataSetChanged makes every row rebind,
                                        // so this one drops its spinner and shows the new
                                        // following state.
                                        pendingIds.remove(position);
                                        notifyDataSetChanged();
                                    }
                                }).doExecute(new Long[]{profile.getUserId()});
                            }

                        }
                    });
                }
            }
        }

        // Nearest CoordinatorLayout, else the content FrameLayout, else the outermost FrameLayout found
        private ViewGroup findContentRoot(View view) {
            // Each FrameLayout passed on the way up overwrites fallback, so it ends as the
            // outermost one. A FrameLayout with the id android.R.id.content returns at once.
            ViewGroup fallback = null;
            while (!(view instanceof CoordinatorLayout)) {
                if (view instanceof FrameLayout) {
                    if (view.getId() == android.R.id.content) {
                        return (ViewGroup) view;
                    }
                    fallback = (ViewGroup) view;
                }

                if (view != null) {
                    final ViewParent parent = view.getParent();
                    view = parent instanceof View ? (View) parent : null;
                }
                // The walk stops when a parent is not a View, meaning the top of the hierarchy was
                // reached. It also stops when the starting view is null. In both cases the last
                // FrameLayout seen, or null, is returned.
                if (view == null) {
                    return fallback;
                }
            }
            // This is reached only when the current view is a CoordinatorLayout, which wins over
            // any FrameLayout further up.
            return (ViewGroup) view;
        }

        private boolean isNicknameValid(String nickName) {
            // A display length of 30 passes and 31 fails. The name must also contain none of the
            // characters that containsInvalidChar rejects.
            return NeteaseMusicUtils.getDisplayLength(nickName) <= 30
                   && !NeteaseMusicUtils.containsInvalidChar(nickName);
        }
    }
}
