/*
 * Turns the ZXing parse result of a scanned code into a ScanHandler that acts on it from the
 * scanning screen. createHandler chooses the handler: a result that is not a URI or has blank text
 * gets the unsupported handler, a login URL with a codekey gets the login handler, and every other
 * URI gets the general URL handler. The handlers cast their activity to ScanBarcodeActivity to
 * restart the preview or finish, so they must be built with that activity.
 */
package com.netease.cloudmusic.module.barcode;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.LoginPermissionActivity;
import com.netease.cloudmusic.activity.ScanBarcodeActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.nativeurl.NativeUrlUtils;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.AbstractDataTask;
import com.netease.cloudmusic.task.PlayResourceTask;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class BarcodeHandlerFactory {

    public static ScanHandler createHandler(Activity activity, ParsedResult parsedResult){
        String content = parsedResult.getDisplayResult();
        if (!parsedResult.getType().equals(ParsedResultType.URI) || StringUtils.isBlank(content)){
            return new UnsupportedHandler(activity);
        }
        // Login URLs are tested before the fallback, because every login URL is also a URI that
        // UrlHandler would otherwise open.
        if (LoginUrlHandler.isLoginUrl(content)){
            return new LoginUrlHandler(activity, content);
        }
        return new UrlHandler(activity, content);
    }

    private static class UnsupportedHandler extends ScanHandler {

        public UnsupportedHandler(Activity activity) {
            super(activity);
        }

        /**
         * Shows a toast and restarts the preview, so the user can scan another code without
         * leaving the screen.
         */
        @Override
        public boolean handle() {
            PlaybackDialogs.showToastRes(activity, R.string.unsupportedType);
            ((ScanBarcodeActivity)activity).restartPreview();
            return false;
        }
    }

    private static class UrlHandler extends ScanHandler {

        private String url;

        public UrlHandler(Activity activity, String url) {
            super(activity);
            this.url = url;
        }

        @Override
        public boolean handle() {
            Uri uri = Uri.parse(url);
            // Only the nativeurl query parameter decides the branch: if isNeteaseHost accepts it,
            // it opens in the app; otherwise the whole scanned URL opens in the embedded browser.
            String nativeUrl = uri.getQueryParameter("nativeurl");
            if (NativeUrlUtils.isNeteaseHost(nativeUrl)){
                NeteaseMusicUtils.openNativeUrl(activity, nativeUrl, new PlayResourceTask.PlayResourceCallback() {
                    @Override
                    public void onLoaded(Object retData) {
                        // The load callback can arrive after the screen was closed, and a
                        // finishing activity is then left alone; a null result restarts scanning,
                        // any other result closes the scanner.
                        if (activity.isFinishing()){
                            return;
                        }
                        ScanBarcodeActivity barcodeActivity = (ScanBarcodeActivity) activity;
                        if (retData == null){
                            barcodeActivity.restartPreview();
                        } else {
                            barcodeActivity.finish();
                        }
                    }
                });
                // The return value depends on the native URL's host: program or song give false,
                // every other host gives true, even though the load callback may still be pending.
                Uri neUri = Uri.parse(nativeUrl);
                String neHost = neUri.getHost();
                if (neHost.equals("program") || neHost.equals("song")){
                    return false;
                }
            } else {
                EmbedBrowserActivity.startWithShareTarget(activity, url);
            }
            return true;
        }
    }

    public static class LoginUrlHandler extends ScanHandler {

        private String url;

        public LoginUrlHandler(Activity activity, String url) {
            super(activity);
            this.url = url;
        }

        @Override
        public boolean handle() {
            // When logged out, the scanned URL is saved in preferences, followed by two spaces and
            // the current time in milliseconds, and the login screen opens.
            if (NeteaseMusicUtils.isNotLoggedIn()) {
                LoginActivity.launch(activity);
                AppPreferences.setBarcodeContent(url+"  "+System.currentTimeMillis());
            } else {
                loginWithCodeKey(activity, url);
            }
            return false;
        }

        public static void loginWithCodeKey(final Context context, String url){
            // Clears any URL saved by handle() while logged out before the request is sent.
            AppPreferences.setBarcodeContent("");
            Uri uri = Uri.parse(url);
            final String codeKey = uri.getQueryParameter("codekey");
            // Sends the codekey, the constant 1 and the current user id; a result opens the
            // permission screen with the codekey and closes the scanner, and onCleanup also
            // restarts the preview. Both callbacks cast context to ScanBarcodeActivity.
            new AbstractDataTask(context, codeKey, 1, SessionManager.getInstance().getUserId()){

                @Override
                protected void onResult(String jsonData) {
                    LoginPermissionActivity.launch(context, jsonData, codeKey);
                    ((ScanBarcodeActivity)context).finish();
                }

                @Override
                protected void onCleanup() {
                    super.onCleanup();
                    ((ScanBarcodeActivity)context).restartPreview();
                }
            }.doExecute(new Void[0]);
        }

        /**
         * The prefix test lowercases the URL and accepts http or https, but the codekey is read
         * from the original URL; a login URL without a non-blank codekey returns false and falls
         * through to UrlHandler.
         */
        public static boolean isLoginUrl(String url) {
            boolean isLoginUrl = url.toLowerCase().startsWith("http://portal.example/login")
                                || url.toLowerCase().startsWith("https://portal.example/login");
            if (isLoginUrl){
                Uri uri = Uri.parse(url);
                String codeKey = uri.getQueryParameter("codekey");
                return StringUtils.isNotBlank(codeKey);
            }
            return false;
        }
    }

}
