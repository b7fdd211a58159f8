package im.yixin.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;

/** Stand-in for the Yixin SDK's factory: the API it makes finds no Yixin app to take a request, so it refuses it. */
public final class YXAPIFactory {
    private YXAPIFactory() {
    }

    public static IYXAPI createYXAPI(final Context context, String appId) {
        return new IYXAPI() {
            @Override
            public boolean isYXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("im.yixin", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendRequest(SendMessageToYX.Req req) {
                return false;
            }
        };
    }
}
