/*
 * Decides whether to show a share-encouragement hint for the current song and plays it.
 * showShareExcite requires a starred song with a shareable source type and loads the config from
 * SettingsPrefs. shouldShowShare then applies the monthly and streak limits kept in
 * AppPreferences, and on a yes the helper logs an impression and runs the timed animation. The
 * limit check updates the stored counters while deciding, so each positive answer counts as a
 * shown hint.
 */
package com.netease.cloudmusic.utils;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.ShareExciteInfo;
import com.netease.cloudmusic.ui.ShareExciteView;

import java.util.Random;

public class ShareExciteHelper {

    public static void showShareExcite(MusicInfo curMusicInfo, ShareExciteView exciteView, TextView toast, Handler handler) {
        if (curMusicInfo != null && MusicInfo.isStarred(curMusicInfo.getMatchedMusicId())
                && curMusicInfo.getMusicSource() != null && ShareExciteHelper.isShareableSource(curMusicInfo.getMusicSource().getSourceType())) {
            ShareExciteInfo shareExciteInfo = SettingsPrefs.getShareExcitementConfig();
            if (shareExciteInfo != null && shouldShowShare(shareExciteInfo, exciteView)) {
                ShareExciteHelper.logExciteHint("sharehintimpress", curMusicInfo.getMusicSource().getSourceType(), curMusicInfo.getId());
                showExciteAnimation(shareExciteInfo, exciteView, toast, handler);
            }
        }
    }

    private static boolean shouldShowShare(ShareExciteInfo info, View exciteView) {
        boolean shouldShow = false;
        // An already visible excite view blocks a new hint, so a running animation is never
        // restarted; isOpen 0 turns the feature off.
        if (info != null && info.isOpen != 0 && exciteView.getVisibility() != View.VISIBLE) {
            String month = DateUtils.getCurrentYearMonth();
            int currentDay = Integer.parseInt(DateUtils.getTodayDay());
            // Counters are kept per calendar month, and days are day-of-month numbers; a new month
            // resets them and shows the hint.
            if (month.equals(AppPreferences.getShareExciteMonthRecord())) {
                int totalCount = AppPreferences.getShareExciteThisMonthShowedTimes();
                int continuousCount = AppPreferences.getShareExciteContinuousTimes();
                int lastDay = AppPreferences.getShareExciteLastShowedDay();
                if (totalCount < info.totalNum) {
                    // 当前为最大连续次数内
                    if (continuousCount < info.continuousNum) {
                        AppPreferences.setShareExciteThisMonthShowedTimes(totalCount + 1);
                        AppPreferences.setShareExciteContinuousTimes(continuousCount + 1);
                        // 更新连续提示天数
                        if ((continuousCount + 1) >= info.continuousNum) {
                            AppPreferences.setShareExciteLastShowedDay(currentDay);
                        }
                        shouldShow = true;
                    } else {
                        // 当前为最大连续次数外
                        if (currentDay - lastDay >= info.gapDays) {
                            AppPreferences.setShareExciteContinuousTimes(1);
                            AppPreferences.setShareExciteThisMonthShowedTimes(totalCount + 1);
                            // 更新连续提示天数
                            if ((continuousCount + 1) >= info.continuousNum) {
                                AppPreferences.setShareExciteLastShowedDay(currentDay);
                            }
                            shouldShow = true;
                        }
                    }


                }
            } else {
                AppPreferences.setShareExciteMonthRecord(month);
                AppPreferences.setShareExciteThisMonthShowedTimes(1);
                AppPreferences.setShareExciteContinuousTimes(1);
                // The day is recorded at once only when a single show already completes a streak.
                if (info.continuousNum <= 1) {
                    AppPreferences.setShareExciteLastShowedDay(currentDay);
                }
                shouldShow = true;
            }
        }
        return shouldShow;
    }

    private static void showExciteAnimation(final ShareExciteInfo info, final ShareExciteView view, final TextView textView, final Handler handler) {
        //展示
        view.setVisibility(View.VISIBLE);
        final String text = pickExciteText(info, view);


        // The text fades in after 2400ms, matching the 2400ms view animation started by
        // pickExciteText. Everything hides 4500ms later, about 6.9s after the start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
                AlphaAnimation anim = new AlphaAnimation(0.0f, 0.95f);
                anim.setFillAfter(true);
                anim.setDuration(300);
                textView.startAnimation(anim);
                textView.setVisibility(View.VISIBLE);

                // textview消失
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textView.setVisibility(View.GONE);
                        textView.clearAnimation();
                        view.setVisibility(View.GONE);
                        // Passing null removes every pending callback and message on this handler,
                        // not only the ones posted here.
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 4500);
            }
        }, 2400);
    }


    private static String pickExciteText(ShareExciteInfo info, ShareExciteView view) {
        // Seeded from the clock; nextInt(2) picks one of two animation variants. Each variant has
        // its own text list, with a string resource default when that list is null or empty.
        Random rand = new Random(System.currentTimeMillis());
        String text;
        if (rand.nextInt(2) == 0) {
            view.startExciteAnimation(0, 2400);
            if (info.encourageTextDuoduo == null || info.encourageTextDuoduo.size() == 0) {
                //默认
                text = NeteaseMusicApplication.getInstance().getString(R.string.shareExciteDefaultTextDuoDuo);
            } else {
                text = info.encourageTextDuoduo.get(rand.nextInt(info.encourageTextDuoduo.size()));
            }
        } else {
            view.startExciteAnimation(1, 2400);
            if (info.encourageTextXixi == null || info.encourageTextXixi.size() == 0) {
                //默认
                text = NeteaseMusicApplication.getInstance().getString(R.string.shareExciteDefaultTextXiXi);
            } else {
                text = info.encourageTextXixi.get(rand.nextInt(info.encourageTextXixi.size()));
            }
        }
        return text;
    }

    /**
     * Only source types 14, 105 and 6 qualify, the same types that logExciteHint labels.
     */
    public static boolean isShareableSource(int sourceType) {
        switch (sourceType) {
            case 14: {
                return true;
            }
            case 105: {
                return true;
            }
            case 6: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static void logExciteHint(String name, int sourceType, long musicId) {
        // Other source types log nothing.
        if (sourceType == 105) {
            EventLogger.logWithArgs(name, "name", "userfm", "resourceid", musicId);
        } else if (sourceType == 14) {
            EventLogger.logWithArgs(name, "name", "dailyrecommend", "resourceid", musicId);
        } else if (sourceType == 6) {
            EventLogger.logWithArgs(name, "name", "search", "resourceid", musicId);
        }
    }
}
