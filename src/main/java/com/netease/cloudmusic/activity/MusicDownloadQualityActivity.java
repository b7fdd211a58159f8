/*
 * Lets the user pick one of four download-quality tiers and stores the chosen value from the
 * playQualityValue array under "downloadQuality" in a private preferences file. onCreate sends
 * taps on each check icon, and on the row around it, to one shared listener. That listener checks
 * login or VIP status for the top two tiers, writes the preference, logs the choice and calls
 * updateSelection. updateSelection keeps at most one check icon visible and records its id in
 * selectedId. On open, the quality from DownloadHelper.getDownloadQuality() is mapped back to an
 * icon to restore the check mark.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

public class MusicDownloadQualityActivity extends BaseActivity {

    private ImageView normalIcon;

    private ImageView highIcon;

    private ImageView higherIcon;
    
    private ImageView losslessIcon;

    /**
     * View id of the icon shown as checked. It stays 0 when the stored quality matches no tier,
     * and updateSelection(0) then leaves every icon hidden.
     */
    private int selectedId;
    private ImageView losslessDescIcon;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.downloadTone);
        setContentView(R.layout.activity_dnload_quality);
        final SharedPreferences prefs = getSharedPreferences("com.netease.cloudmusic.preferences",
                Context.MODE_PRIVATE);
        // This screen reads only indices 1 to 4; index 0 is the auto tier used by the
        // online-quality screen. The array therefore needs at least five entries.
        final int[] qualityValues = getResources().getIntArray(R.array.playQualityValue);
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Tapping the tier that is already checked does nothing, so the preference is not
                // rewritten and no duplicate event is logged.
                if (id != selectedId) {
                    switch (id) {
                        case R.id.downloadNormal:
                            prefs.edit().putInt("downloadQuality", qualityValues[1]).apply();
                            EventLogger.logJson("downsetup", getString(R.string.json_qlty, getString(R.string.quality128)));
                            break;
                        case R.id.downloadHigh:
                            prefs.edit().putInt("downloadQuality", qualityValues[2]).apply();
                            EventLogger.logJson("downsetup", getString(R.string.json_qlty, getString(R.string.quality192)));
                            break;
                        case R.id.downloadHigher:
                            // The third tier needs a logged-in user. Otherwise the login screen
                            // opens, and the early return leaves both the preference and the check
                            // mark unchanged.
                            if(!NeteaseMusicUtils.needLogin()){
                                prefs.edit().putInt("downloadQuality", qualityValues[3]).apply();
                                EventLogger.logJson("downsetup", getString(R.string.json_qlty, getString(R.string.quality320)));
                            }else{
                                LoginActivity.start(MusicDownloadQualityActivity.this);
                                return;
                            }
                            break;
                        case R.id.downloadLossless:
                        	// Lossless needs any VIP status. Non-VIP users see the quality dialog,
                        	// and the return keeps the previous selection.
                        	if (SessionManager.getInstance().isAnyVip()) {
                        		prefs.edit().putInt("downloadQuality", qualityValues[4]).apply();
							} else {
								PlaybackDialogs.showSuperQualityDialog(MusicDownloadQualityActivity.this, 999000, false);
								return;
							}
                            break;
                    }
                    // Reached only after a preference write, so the check mark never moves to a
                    // tier that was refused.
                    updateSelection(id);
                }

            }
        };
        losslessDescIcon = (ImageView) findViewById(R.id.downloadLosslessIcon);
        losslessDescIcon.setImageDrawable(VipIconHelper.getSquareVipIcon());
        normalIcon = (ImageView) findViewById(R.id.downloadNormal);
        normalIcon.setOnClickListener(clickListener);
        ((View) normalIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwarding the row's tap to the icon makes the whole row a hit target while the
                // shared listener still receives the icon's id, never the row's.
                normalIcon.performClick();
            }
        });
        highIcon = (ImageView) findViewById(R.id.downloadHigh);
        highIcon.setOnClickListener(clickListener);
        ((View) highIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                highIcon.performClick();
            }
        });
        higherIcon = (ImageView) findViewById(R.id.downloadHigher);
        higherIcon.setOnClickListener(clickListener);
        ((View) higherIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                higherIcon.performClick();
            }
        });
        losslessIcon = (ImageView) findViewById(R.id.downloadLossless);
        losslessIcon.setOnClickListener(clickListener);
        ((View) losslessIcon.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                losslessIcon.performClick();
            }
        });

        // Example: if q equals qualityValues[2], selectedId becomes highIcon's id. A value found
        // at none of indices 1 to 4 leaves selectedId at 0.
        int q = DownloadHelper.getDownloadQuality();
        if (q == qualityValues[1]) {
            selectedId = normalIcon.getId();
        } else if (q == qualityValues[2]) {
            selectedId = highIcon.getId();
        } else if (q == qualityValues[3]) {
            selectedId = higherIcon.getId();
        } else if (q == qualityValues[4]) {
        	selectedId = losslessIcon.getId();
		} 
        updateSelection(selectedId);

        // Opening this screen clears the isFirstDownloadMusic flag.
        prefs.edit().putBoolean("isFirstDownloadMusic", false).apply();
    }

    /**
     * Hides all four icons first so that only the matching one is shown. An id that matches no
     * case still gets stored in selectedId, with nothing visible.
     */
    private void updateSelection(int id) {
        normalIcon.setVisibility(View.INVISIBLE);
        highIcon.setVisibility(View.INVISIBLE);
        higherIcon.setVisibility(View.INVISIBLE);
        losslessIcon.setVisibility(View.INVISIBLE);
        switch (id) {
            case R.id.downloadNormal:
                normalIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.downloadHigh:
                highIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.downloadHigher:
                higherIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.downloadLossless:
            	losslessIcon.setVisibility(View.VISIBLE);
                break;
        }
        selectedId = id;
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, MusicDownloadQualityActivity.class);
        context.startActivity(intent);
    }
}
