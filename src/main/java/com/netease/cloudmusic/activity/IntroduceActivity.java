/*
 * Shows the start-up introduction as a pager of full-screen images, with a dot indicator and login
 * / use-now buttons: four pages on the first open and one page otherwise. Each exit (either
 * button, or a swipe or tap on the last page) goes through finishWithResult. That method records
 * the seen introduction version, returns RESULT_OK with a "coolpad_login" flag, may install a
 * bundled APK and clears the first-open flag. The install offer appears when a bundle is supported
 * and its package is missing. A manifest receiver, enabled just before installing, notices the
 * install, logs it, disables itself and deletes cached APK files.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;

public class IntroduceActivity extends BaseActivity {
    /**
     * Page views built once in onCreate; the adapter adds and removes these same instances.
     */
    private ArrayList<View> pages;
    private ViewGroup dotContainer;
    /**
     * Touch-down position on the last page, used to tell a tap from a left swipe.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Read from "firstOpenApp", which stays true until completeIntroduce runs.
     */
    private boolean firstOpen;

    private boolean fromCoolpadLogin;
    private boolean youdaoBundleNeeded;
    private boolean kaolaBundleNeeded;
    private boolean cloudReadBundleNeeded;
    private boolean youdaoSupported;
    private boolean kaolaSupported;
    private boolean cloudReadSupported;
    private View bundleInstallBlock;
    private CheckBox bundleInstallCheckBox;
    /**
     * Asset name of the APK to copy and install, chosen in onCreate from whichever bundles are
     * needed.
     */
    private String apkFileName;

    public IntroduceActivity() {
        pages=new ArrayList<>();
        youdaoBundleNeeded=false;
        kaolaBundleNeeded=false;
        cloudReadBundleNeeded=false;
        youdaoSupported=false;
        kaolaSupported=false;
        cloudReadSupported=false;
        apkFileName="";
    }

    @Override
    protected boolean hasPlayerBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is set before super.onCreate and setContentView so the window
        // starts without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
        fromCoolpadLogin=getIntent().getBooleanExtra("coolpad_login", false);
        View v=null;
        int currentId;
        int[] layouts;
        int bg=getResources().getColor(R.color.introduceBg);
        firstOpen=AppPreferences.getPreferences().getBoolean("firstOpenApp", true);
        // The first open shows four images; later opens show only the single image that is also
        // the third page of the first-open set.
        if(firstOpen){
            layouts=new int[]{R.drawable.start_i1, R.drawable.start_i2, R.drawable.start_i8, R.drawable.start_i3};
        }else{
            layouts=new int[]{R.drawable.start_i8};
        }
        // After the loop v holds the last page, which is the only page given the touch listener
        // below.
        for(int layout:layouts){
            currentId=layout;
            v=new ImageView(this);
            ((ImageView) v).setImageResource(currentId);
            ((ImageView) v).setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setBackgroundColor(bg);
            pages.add(v);
        }
        // Swiping left or tapping on the last page leaves the introduction
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Any move at least 5 px left of the touch-down point counts as swiping out;
                    // the many MOVE events that follow are stopped by the isFinishing check in
                    // finishWithResult.
                    if (touchStartX - event.getX() >= 5) {
                        finishWithResult(false);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release within 5 px of the touch-down point on both axes counts as a tap.
                    // Returning true consumes every event on this page.
                    if (Math.abs(event.getX() - touchStartX) <= 5 && Math.abs(event.getY() - touchStartY) <= 5) {
                        finishWithResult(false);
                    }
                }
                return true;
            }
        });
        bundleInstallBlock=findViewById(R.id.bundleInstallBlock);
        youdaoSupported=NeteaseMusicUtils.isYoudaoBundleSupported();
        cloudReadSupported=NeteaseMusicUtils.isCloudReadBundleSupported();
        kaolaSupported=NeteaseMusicUtils.isKaolaBundleSupported();
        // A bundle is needed only when its feature is supported and its package is not installed.
        youdaoBundleNeeded=youdaoSupported&&!isPackageInstalled("com.youdao.note");
        kaolaBundleNeeded=kaolaSupported&&!isPackageInstalled("com.kaola");
        cloudReadBundleNeeded=cloudReadSupported&&!isPackageInstalled("com.netease.pris");
        if (hasBundleToInstall()) {
            bundleInstallBlock.setVisibility(View.VISIBLE);
        }
        // Later checks overwrite earlier ones, so with several bundles needed the last one wins,
        // in the order youdao, then cloudRead, then kaola. For example, if youdaoBundleNeeded and
        // kaolaBundleNeeded are both true, apkFileName ends as "kaola.apk" and the kaola
        // description is shown.
        int bundleInstallDescription=0;
        if (youdaoBundleNeeded) {
            apkFileName="youdaonote.apk";
            bundleInstallDescription=R.string.youdaoNoteBundleInstallDes;
        }
        if (cloudReadBundleNeeded) {
            apkFileName="yunyuedu.apk";
            bundleInstallDescription=R.string.cloudReadBundleInstallDes;
        }
        if (kaolaBundleNeeded) {
            apkFileName="kaola.apk";
            bundleInstallDescription=R.string.kaolaBundleInstallDes;
        }
        bundleInstallCheckBox=(CheckBox)findViewById(R.id.bundleInstall);
        // With no bundle needed the description id stays 0, and the layout's own text is kept.
        if (bundleInstallDescription>0) {
            TextView bundleInstallText=(TextView)findViewById(R.id.bundleInstallText);
            bundleInstallText.setText(bundleInstallDescription);
        }
        ViewPager viewPager=(ViewPager)findViewById(R.id.introduceViewPager);
        dotContainer=(ViewGroup)findViewById(R.id.dotParent);
        // Inflates one dot per page into dotContainer; inflating with a parent attaches the dot,
        // so child i is the dot just added, and dot 0 starts focused.
        for (int i=0;i<pages.size();i++) {
            LayoutInflater.from(this).inflate(R.layout.dot, dotContainer);
            if (i==0){
                dotContainer.getChildAt(i).setBackgroundResource(R.drawable.dot_focused_i);
            } else {
                dotContainer.getChildAt(i).setBackgroundResource(R.drawable.dot_normal_i);
            }
        }
        viewPager.setAdapter(new IntroducePagerAdapter());
        viewPager.setOnPageChangeListener(new DotPageChangeListener());
        View btnLogin=findViewById(R.id.loginOrRegister);
        btnLogin.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.start_btn_left, R.drawable.start_btn_left_prs, -1, -1));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks a login attempt in the "login_record" preferences before returning with
                // the login flag set to true.
                SharedPreferences loginRecord = getSharedPreferences("login_record",0);
                boolean loginSuc = loginRecord.getBoolean("login_suc",false);
                if (!loginSuc){
                    loginRecord.edit().putBoolean("login_suc", true).commit();
                }
                NeteaseMusicUtils.sendStatistic("MUSIC_A");
                finishWithResult(true);
            }
        });
        // Login is hidden when entry is restricted and not explicitly allowed, or when the
        // "coolpad_login" extra was true.
        boolean hideLogin=NeteaseMusicUtils.isLoginEntryRestricted()&&!NeteaseMusicUtils.isLoginEntryAllowed();
        TextView btnRegister=(TextView)findViewById(R.id.useNow);
        btnRegister.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.start_btn_right, R.drawable.start_btn_right_prs, -1, -1));
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(false);
            }
        });
        if(hideLogin||fromCoolpadLogin){
            findViewById(R.id.loginOrRegister).setVisibility(View.GONE);
        }
    }

    /**
     * True when at least one bundle is both supported and not installed.
     */
    private boolean hasBundleToInstall() {
        return youdaoBundleNeeded||cloudReadBundleNeeded||kaolaBundleNeeded;
    }

    /**
     * Returns false only when the package manager throws NameNotFoundException for the name.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm=getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Switches the manifest-declared PackageInstalledReceiver on or off; DONT_KILL_APP keeps the
     * running app alive across the change.
     */
    public static void setPackageInstalledReceiverEnabled(Context context, boolean enabled){
        int state=enabled?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, PackageInstalledReceiver.class), state, PackageManager.DONT_KILL_APP);
    }

    public static class PackageInstalledReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Packages are matched by the suffix of the intent data string, so any data ending in
            // one of the three package names counts.
            String packageName=intent.getDataString();
            boolean isYoudaoInstalled=packageName.endsWith("com.youdao.note");
            boolean isCloudReadInstalled=packageName.endsWith("com.netease.pris");
            boolean isKaolaInstalled=packageName.endsWith("com.kaola");
            if (!TextUtils.isEmpty(packageName)&&(isYoudaoInstalled||isCloudReadInstalled||isKaolaInstalled)){
                // The receiver turns itself off after the first matching install, so later package
                // events are ignored.
                IntroduceActivity.setPackageInstalledReceiverEnabled(NeteaseMusicApplication.getInstance(), false);
                if (isYoudaoInstalled){
                    LogWriter.logEvent("o1142");
                } else if(isCloudReadInstalled){
                    LogWriter.logEvent("o1132");
                    // Asks the newly installed package to run its shortcut service; a failure is
                    // printed and does not stop the cleanup below.
                    try {
                        Intent service=new Intent("com.netease.pris.intent.ACTION_PRIS_INSTALL");
                        service.setClassName("com.netease.pris","com.netease.pris.activity.BoundInstallShortcutService");
                        context.startService(service);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else if(isKaolaInstalled){
                    LogWriter.logEvent("o1172");
                }
                try {
                    // Deletes every .apk left in the cache directory, including the copy made by
                    // installBundledApk; errors are swallowed.
                    File cacheDir=context.getCacheDir();
                    File[] files=cacheDir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".apk");
						}
					});
					if(files!=null){
						for(File file:files){
							if(file!=null){
								file.delete();
							}
						}
					}
                } catch (Exception e){
                }
            }
        }
    }

    // Copies the bundled APK from the assets to the cache dir and opens the installer
    private void installBundledApk(){
        // The receiver is enabled first so that it is ready to see the install once the installer
        // completes.
        setPackageInstalledReceiverEnabled(this, true);
        String apkName=getCacheDir().getAbsolutePath() + "/" + apkFileName;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File fApk=new File(apkName);
            // An existing copy in the cache is reused, so the asset is copied only once.
            if (!fApk.exists()) {
                is = getAssets().open(apkFileName);
                fos = new FileOutputStream(fApk);
                int byteCount;
                byte[] buffer = new byte[1024 * 8];
                // Copies in 8 KB chunks until read returns 0 or -1.
                while ((byteCount = is.read(buffer)) > 0)
                    fos.write(buffer, 0, byteCount);
                fos.flush();
                is.close();
                fos.close();
                // The streams are nulled after a normal close so the finally block does not close
                // them a second time.
                is=null;
                fos=null;
            }
            // The cache directory is private to the app, so the file is made world-readable for
            // the system installer, which opens it through the file URI below.
            String command="chmod 644 "+apkName;
            Runtime runtime=Runtime.getRuntime();
            runtime.exec(command);
            Intent i = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the installer run in its own task while this activity finishes.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.parse("file://" + apkName), "application/vnd.android.package-archive");
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(fos);
        }
    }

    private void finishWithResult(boolean fromCoolpad){
        // Guards against repeated calls, such as the stream of MOVE events during a swipe, once
        // finish has been requested.
        if (isFinishing()) {
            return;
        }
        // Stores the introduction version so later launches can tell this version was already
        // seen.
        AppPreferences.getPreferences().edit().putInt("introduceVersion", AppConstants.INTRODUCE_VERSION).commit();
        Intent intent=new Intent();
        intent.putExtra("coolpad_login", fromCoolpad);
        setResult(RESULT_OK, intent);
        // The install runs only when the offer is visible and its box is checked. The event logged
        // follows the first supported flag, in the order youdao, cloudRead, kaola, based on
        // support rather than need.
        if (bundleInstallBlock.getVisibility()==View.VISIBLE){
            if (bundleInstallCheckBox.isChecked()){
                if (youdaoSupported){
                    LogWriter.logEvent("o114");
                } else if(cloudReadSupported){
                    LogWriter.logEvent("o113");
                } else if(kaolaSupported){
                    LogWriter.logEvent("o117");
                }
                installBundledApk();
            } else {
                if (youdaoSupported){
                    LogWriter.logEvent("o1141");
                } else if(cloudReadSupported){
                    LogWriter.logEvent("o1131");
                } else if(kaolaSupported){
                    LogWriter.logEvent("o1171");
                }
            }
        }
        completeIntroduce();
    }

    class IntroducePagerAdapter extends PagerAdapter{
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view==object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * These View-container overloads add and remove the prebuilt page views rather than
         * creating new ones.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }
    }

    class DotPageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Every dot is set focused, then all but the selected one are reset, which leaves
            // exactly one focused dot.
            for (int index=0;index<dotContainer.getChildCount();index++){
                dotContainer.getChildAt(index).setBackgroundResource(R.drawable.dot_focused_i);
                if (position!=index) {
                    dotContainer.getChildAt(index).setBackgroundResource(R.drawable.dot_normal_i);
                }
            }
            // The offer shows on the last page, or on every page when kaola is needed, and only if
            // some bundle is needed. With four pages and only youdao needed, it shows at position
            // 3 alone.
            bundleInstallBlock.setVisibility(hasBundleToInstall()&&(position==pages.size()-1||kaolaBundleNeeded==true)?View.VISIBLE:View.GONE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    private void completeIntroduce(){
        // Clears the first-open flag so the next launch shows the single-page version and the next
        // Introduce session skips the extra images.
        AppPreferences.getPreferences().edit().putBoolean("firstOpenApp", false).commit();
        finish();
    }

    /**
     * context must be an Activity, because the result is delivered back to it through
     * onActivityResult with requestCode.
     */
    public static void start(Context context,int requestCode,boolean isFromCoolpadLogin){
        Intent intent=new Intent(context,IntroduceActivity.class);
        intent.putExtra("coolpad_login", isFromCoolpadLogin);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }
}
