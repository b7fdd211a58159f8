/*
 * Drives a camera screen that scans barcodes and hands each decoded result to a handler chosen
 * from its content. The camera opens only once the preview surface exists: onResume either opens
 * it right away or waits for surfaceCreated, and onPause stops the capture handler and closes the
 * camera. On create it may also replay a recently saved code key as a login if it is under two
 * minutes old. When the camera fails to open, a dialog explains why, and every button or cancel on
 * it ends the activity.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.Result;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.barcode.BarcodeHandlerFactory;
import com.netease.cloudmusic.module.barcode.CaptureHandler;
import com.netease.cloudmusic.module.barcode.ScanHandler;
import com.netease.cloudmusic.module.barcode.DecodeCallback;
import com.netease.cloudmusic.module.barcode.ViewfinderView;
import com.netease.cloudmusic.module.barcode.camera.CameraManager;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ButtonDrawables;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.IOException;

public class ScanBarcodeActivity extends BaseActivity implements SurfaceHolder.Callback, DecodeCallback {
    private static final String tag = ScanBarcodeActivity.class.getSimpleName();
    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether onResume can open the
     * camera at once or must wait for the callback.
     */
    private boolean hasSurface;
    /**
     * Created only after the camera opens, and set back to null on pause and at the start of each
     * resume; callers must allow for null.
     */
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    private CameraManager cameraManager;
    private SurfaceHolder surfaceHolder;

    /**
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking a second scanner.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ScanBarcodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public void restartPreview() {
        // Does nothing when the camera is not open yet or the activity is paused, because the
        // handler is null then.
        if (captureHandler != null) {
            captureHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onBarcodeDecoded(Result rawResult, Bitmap barcode, float scaleFactor) {
        // ZXing turns the raw text into a typed result, and the factory picks a ScanHandler from
        // that type.
        ParsedResult result = ResultParser.parseResult(rawResult);
        ScanHandler handler = BarcodeHandlerFactory.createHandler(ScanBarcodeActivity.this, result);
        // The activity closes only when the handler reports it dealt with the code; otherwise the
        // scanner stays open.
        if (handler.handle()) {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            return;
        }

        // Guards against opening twice if the callback fires again while the surface is still
        // alive.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan_barcode);
        setupToolbar();
        TextView myBarcode = (TextView) findViewById(R.id.myBarcode);
        if (NeteaseMusicUtils.shouldHideMyBarcode()) {
            myBarcode.setVisibility(View.GONE);
        } else {
            myBarcode.setVisibility(View.VISIBLE);
            myBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("f11p1");
                    MyBarcodeActivity.start(ScanBarcodeActivity.this);
                }
            });
            // In night mode the text uses a dimmed grey, otherwise white; the first colour in the
            // list is the same colour at alpha 128 of 255, roughly half opacity.
            int textColor = getThemeInfo().isNightMode() ? 0xffadaeb3 : 0xffffffff;
            ColorStateList textColorList = SelectorDrawables.createColorStateList(ColorUtils.setAlphaComponent(textColor, 128), textColor, textColor);
            myBarcode.setTextColor(textColorList);
            Drawable icon = AppCompatDrawableManager.get().getDrawable(this, R.drawable.vd_edit_icn_scan);
            // The icon is tinted with the same state list, so it changes colour together with the
            // text.
            icon = com.netease.cloudmusic.theme.core.ThemeUtils.tintDrawable(icon, textColorList);
            myBarcode.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            com.netease.cloudmusic.utils.DeviceUtils.setBackground(myBarcode, ButtonDrawables.getSelectableBackground(this));
        }
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        viewfinderView = (ViewfinderView) findViewById(R.id.finderView);
        surfaceHolder = surfaceView.getHolder();
        // Reset here; surfaceCreated sets it once the SurfaceView's surface exists.
        hasSurface = false;
        // The stored value is expected as code key, two spaces, then a millisecond timestamp. It
        // is read here and cleared in onResume, so it is acted on at most once.
        String scanContent = AppPreferences.getBarcodeContent();
        if (!StringUtils.isBlank(scanContent)) {
            String[] result = scanContent.split("  ");
            //2 min
            long obsoleteTimeout = 1000 * 60 * 2;
            // Example: saved at time t and read at t + 90000 ms; 90000 < 120000, so the login
            // runs. At t + 130000 it is skipped.
            if (System.currentTimeMillis() - Long.parseLong(result[1]) < obsoleteTimeout) {
                BarcodeHandlerFactory.LoginUrlHandler.loginWithCodeKey(this, result[0]);
            }
        }

        // The mask is shown only in night mode, over the camera area.
        findViewById(R.id.mask).setVisibility(getThemeInfo().isNightMode() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean shouldShowHomeAsUp() {
        return false;
    }

    @Override
    protected boolean isToolbarVisible() {
        return false;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // With a translucent status bar, the toolbar is pushed down by the status bar height and
        // made taller to match, so its content is not hidden under the bar.
        if (DeviceUtils.hasTranslucentStatusBar()) {
            toolbar.setPadding(0, NeteaseMusicUtils.getStatusBarHeight(this), 0, 0);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            lp.height = NeteaseMusicUtils.getToolbarHeightWithStatusBar(this);
        }
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setTransparentToolbar(true);
        setTitle(R.string.menuScanBarcode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences.setBarcodeContent("");
        // A new CameraManager is built on every resume, because onPause closed the driver of the
        // previous one.
        cameraManager = new CameraManager(getApplication());
        viewfinderView.setCameraManager(cameraManager);
        viewfinderView.resume();
        captureHandler = null;

        // If the surface survived the pause, it can be used now. If not, opening is deferred to
        // surfaceCreated.
        if (hasSurface) {
            initCamera2(surfaceHolder);
        } else {
            // surface 尚未创建，等待回调后再打开相机
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }

        viewfinderView.pause();
        cameraManager.closeDriver();

        // The callback is removed only when no surface was reached; with a live surface it stays
        // registered.
        if (!hasSurface) {
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    /**
     * 打开相机，在surface创建后
     */
    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        // A late surfaceCreated after onResume has already opened the camera would land here; it
        // is logged and ignored.
        if (cameraManager.isOpen()) {
            NeteaseMusicUtils.log(tag, (Object) "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // The handler is made only after openDriver succeeds, so a failed open leaves
            // captureHandler null.
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, null, null, null, cameraManager);
            }
        } catch (IOException ioe) {
            NeteaseMusicUtils.log(tag, ioe);
            showCameraError();
        } catch (RuntimeException e) {
            NeteaseMusicUtils.log(tag, (Object) ("Unexpected error initializing camera" + e.toString()));
            String message = e.getMessage();
            // These two message prefixes are treated as a permission problem, and the dialog
            // offers the app settings screen. Any other runtime error gets the generic error
            // dialog.
            if (message != null && (message.startsWith("Fail to connect to camera service") || message.startsWith("Camera is being used after Camera.release() was called"))) {
                DialogHelper.showCancelableActionDialog(this, R.string.scanBarcodePermission, R.string.scanBarcodePermissionContent, R.string.toSetting, R.string.cancel, new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The activity finishes before the settings screen opens, so
                                // returning from settings does not land back on a failed scanner.
                                finish();
                                DeviceUtils.openAppSettings(ScanBarcodeActivity.this, NeteaseMusicApplication.getInstance().getPackageName());
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                finish();
                            }
                        }, false,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }
                );
            } else {
                showCameraError();
            }
        }
    }

    /**
     * Has only a positive button, no negative text. OK and cancel both finish the activity.
     */
    private void showCameraError() {
        DialogHelper
                .showCancelableActionDialog(
                        this,
                        R.string.error_msg,
                        R.string.openCameraError,
                        R.string.ok,
                        null,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                finish();
                            }
                        },
                        false,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }
                );
    }
}
