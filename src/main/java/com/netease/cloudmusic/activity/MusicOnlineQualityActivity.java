/*
 * Lets the user pick the online playback quality among five tiers, starting with an auto tier at
 * index 0 of playQualityValue, and stores it under "playQuality" in AppPreferences. Each check
 * icon and its row feed one shared listener, which applies a login check to the fourth tier and a
 * VIP check to lossless. The listener then writes the value, logs the choice, updates the check
 * mark and calls PlayService.clearSongUrlCacheStatic(). updateSelection keeps at most one icon
 * visible and stores its id in selectedId. onCreate restores the mark from
 * NeteaseMusicUtils.getPlayQuality().
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

public class MusicOnlineQualityActivity extends BaseActivity {

    private ImageView autoIcon;

    private ImageView normalIcon;

    private ImageView highIcon;

    private ImageView higherIcon;

    private ImageView losslessIcon;
    private ImageView losslessDescIcon;

    /**
     * Id of the checked icon. It stays 0 when the stored quality matches none of the five tiers,
     * and then no icon is shown.
     */
    private int selectedId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.playSoundQuality);
        setContentView(R.layout.activity_online_quality);
        final SharedPreferences prefs = AppPreferences.getPreferences();
        // All five indices, 0 to 4, are read here, so the array must hold at least five values.
        final int[] qualityValues = getResources().getIntArray(R.array.playQualityValue);
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Re-tapping the current tier is ignored, which also skips the cache clear below.
                if (id != selectedId) {
                    switch (id) {
                        case R.id.onlineAuto:
                            prefs.edit().putInt("playQuality", qualityValues[0]).apply();
                            EventLogger.logJson("playsetup", getString(R.string.json_qlty, getString(R.string.qualityAuto)));
                            break;
                        case R.id.onlineNormal:
                            prefs.edit().putInt("playQuality", qualityValues[1]).apply();
                            EventLogger.logJson("playsetup", getString(R.string.json_qlty, getString(R.string.quality128)));
                            break;
                        case R.id.onlineHigh:
                            prefs.edit().putInt("playQuality", qualityValues[2]).apply();
                            EventLogger.logJson("playsetup", getString(R.string.json_qlty, getString(R.string.quality192)));
                            break;
                        case R.id.onlineHigher:
                            // The fourth tier is stored only for logged-in users. Otherwise the
                            // login screen opens, and the return skips both the selection update
                            // and the cache clear.
                            if (!NeteaseMusicUtils.needLogin()) {
                                prefs.edit().putInt("playQuality", qualityValues[3]).apply();
                                EventLogger.logJson("playsetup", getString(R.string.json_qlty, getString(R.string.quality320)));
                            } else {
                                LoginActivity.start(MusicOnlineQualityActivity.this);
                                return;
                            }
                            break;
                        case R.id.onlineLossless:
                        	// Non-VIP users get the quality dialog for lossless, and the selection
                        	// and stored value stay as they were.
                        	if (SessionManager.getInstance().isAnyVip()) {
                        		prefs.edit().putInt("playQuality", qualityValues[4]).apply();
							} else {
								PlaybackDialogs.showSuperQualityDialog(MusicOnlineQualityActivity.this, 999000, false);
								return;
							}
                            break;
                    }
                    updateSelection(id);
                    // Runs only when a tier was actually stored, because the login and VIP
                    // refusals return before this point.
                    PlayService.clearSongUrlCacheStatic();
                }

            }
        };
        losslessDescIcon = (ImageView) findViewById(R.id.onlineLosslessDescIcon);
        losslessDescIcon.setImageDrawable(VipIconHelper.getSquareVipIcon());
        TextView tAutoDesc = (TextView) findViewById(R.id.onlineAutoDesc);
        SpannableString s = new SpannableString(tAutoDesc.getText());
        // Colors characters 4 to 7 gray, since end index 8 is exclusive. The description text must
        // be at least 8 characters long or setSpan throws. With INCLUSIVE_EXCLUSIVE, text inserted
        // at index 4 takes the color and text inserted at 8 does not.
        s.setSpan(new ForegroundColorSpan(Color.GRAY), 4, 8, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tAutoDesc.setText(s);
        autoIcon = (ImageView) findViewById(R.id.onlineAuto);
        autoIcon.setOnClickListener(clickListener);
        ((View) autoIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Row taps are forwarded to the icon so the shared listener always sees the icon's
                // id.
                autoIcon.performClick();
            }
        });
        normalIcon = (ImageView) findViewById(R.id.onlineNormal);
        normalIcon.setOnClickListener(clickListener);
        ((View) normalIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                normalIcon.performClick();
            }
        });
        highIcon = (ImageView) findViewById(R.id.onlineHigh);
        highIcon.setOnClickListener(clickListener);
        ((View) highIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                highIcon.performClick();
            }
        });
        higherIcon = (ImageView) findViewById(R.id.onlineHigher);
        higherIcon.setOnClickListener(clickListener);
        ((View) higherIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                higherIcon.performClick();
            }
        });
        losslessIcon = (ImageView) findViewById(R.id.onlineLossless);
        losslessIcon.setOnClickListener(clickListener);
        ((View) losslessIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                losslessIcon.performClick();
            }
        });

        // Example: if q equals qualityValues[0], the auto icon is checked. A value at none of
        // indices 0 to 4 leaves selectedId at 0.
        int q = NeteaseMusicUtils.getPlayQuality();
        if (q == qualityValues[0]) {
            selectedId = autoIcon.getId();
        } else if (q == qualityValues[1]) {
            selectedId = normalIcon.getId();
        } else if (q == qualityValues[2]) {
            selectedId = highIcon.getId();
        } else if (q == qualityValues[3]) {
            selectedId = higherIcon.getId();
        } else if (q == qualityValues[4]) {
            selectedId = losslessIcon.getId();
        }
        updateSelection(selectedId);

        // Opening this screen also clears the isFirstDownloadMusic flag, here in AppPreferences.
        prefs.edit().putBoolean("isFirstDownloadMusic", false).apply();
    }

    /**
     * Hides all five icons, then shows the one matching id. Unmatched ids still get stored in
     * selectedId.
     */
    private void updateSelection(int id) {
        autoIcon.setVisibility(View.INVISIBLE);
        normalIcon.setVisibility(View.INVISIBLE);
        highIcon.setVisibility(View.INVISIBLE);
        higherIcon.setVisibility(View.INVISIBLE);
        losslessIcon.setVisibility(View.INVISIBLE);
        switch (id) {
            case R.id.onlineAuto:
                autoIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.onlineNormal:
                normalIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.onlineHigh:
                highIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.onlineHigher:
                higherIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.onlineLossless:
            	losslessIcon.setVisibility(View.VISIBLE);
                break;
        }
        selectedId = id;
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, MusicOnlineQualityActivity.class);
        context.startActivity(intent);
    }
}
