/*
 * Holds process-wide ad SDK settings in static fields and keeps some of them in the "ntesaddata"
 * SharedPreferences file through getPref and putPref. init copies density, city, province, login
 * and channel values from preferences into the fields, and the setters write changes back.
 * buildPayload turns the app key, login, device and location data into an encrypted string.
 * needCollectIdSend uses that payload to report device IDs at most about once a day, and
 * saveCollectTime records each successful report so the next check can measure elapsed time.
 */
package com.netease.ad.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;

import com.netease.ad.AdCore;
import com.netease.ad.model.AdConstants;
import com.netease.ad.net.DataCipher;
import com.netease.ad.net.HttpRequest;
import com.netease.ad.net.ResponseListener;
import com.netease.ad.util.AdLogger;
import com.netease.ad.util.DeviceInfo;
import com.netease.ad.util.StringUtil2;
import com.netease.ad.util.UrlHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

    private static String appKey;
    private static String appKeyHash;
    private static boolean enabled;
    /**
     * buildPayload adds the location fields only when both longitude and latitude are non-empty,
     * so with these empty defaults no location is sent.
     */
    private static String longitude = "";
    private static String latitude = "";
    private static long gpsTime = 0L;
    private static int locationType = 0;
    public static final String sdkVersion = AdCore.getSdkVersion();
    public static String city;
    public static String platform;
    public static String province;
    /**
     * Placeholder density that init replaces with the real densityDpi of the context.
     */
    static int screenDensity;
    private static String loginUrs;
    private static String appChannel;
    /**
     * Preference keys under which setLoginUrs and setAppChannel persist their values and init
     * reads them back.
     */
    public static String loginUrsKey = "ad_loginURS";
    public static String appChannelKey = "ad_appChannel";


    static {
        AdConfig.city = "";
        AdConfig.platform = "android";
        AdConfig.province = "";
        AdConfig.screenDensity = 240;
        AdConfig.loginUrs = "";
        AdConfig.appChannel = "";
    }



    /**
     * City and province become "" when nothing is stored, while login and channel keep their
     * current field values when the stored value is empty.
     */
    public static void init(final boolean enabled, final Context context) {
        AdConfig.enabled = enabled;
        AdConfig.screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        AdConfig.city = getPref(context, "city");
        AdConfig.province = getPref(context, "province");
        AdConfig.loginUrs = getPrefOrDefault(context, AdConfig.loginUrsKey, AdConfig.loginUrs);
        AdConfig.appChannel = getPrefOrDefault(context, AdConfig.appChannelKey, AdConfig.appChannel);

    }

	/**
	 * Stores the wall-clock time in milliseconds as a decimal string, which needCollectIdSend
	 * later parses to measure elapsed time.
	 */
	private static boolean saveCollectTime(){
		return putPref(null, "ad_prev_collect_time", Long.toString(System.currentTimeMillis()));
	}
	
	/**
	 * Sends the type 1 payload as the url-encoded uid parameter of a GET to UrlHelper.getUrl(3);
	 * the reply arrives asynchronously through the listener.
	 */
	private static void sendCollectedIds(){
		String ret = buildPayload(1);
		try {
		// An empty payload means buildPayload failed, so no request is made and only a warning is
		// logged.
		if (ret.length() > 0) {
                final StringBuffer url = new StringBuffer(UrlHelper.getUrl(3));
                url.append("?timestamp=").append(UrlHelper.urlEncodeLong(UrlHelper.now())).append("&uid=").append(UrlHelper.urlEncode(ret));
                AdLogger.info("sendCollectIDs startup url:" + url.toString());
                final HttpRequest sender = new HttpRequest(url.toString());
                sender.send(new ResponseListener() {
                    @Override
                    public void onResponse(AdConstants result) {
                        if (result != null && result.isSuccess()) {
                        	AdLogger.info("collected id send success, update the send time.");
                            // The time is saved only on success, so after a failed send the next
                            // needCollectIdSend call sends again.
                            saveCollectTime();
                        } else if (result != null) {
                        	AdLogger.warn("collected id send failed, result:" + result.code);
                        }
                    }
                });
                return;
            }
            AdLogger.warn("getCollectIDs ADID_COLLECT result empty.");
        } catch (Exception e) {
        	AdLogger.error("AdConfig sendCollectIDs error.", e);
        }

	}
	
	/**
	 * Returns true and starts a send when no time is stored or more than 24 hours have passed;
	 * e.g. stored 1,000 and now 86,401,001 gives 86,400,001 ms, which is above the limit. A stored
	 * value that fails to parse is caught and gives false.
	 */
	public static boolean needCollectIdSend(){
		boolean should = false;
		try{
			String timeStr = getPref(null, "ad_prev_collect_time");
			if(timeStr.length() <= 0){
				should = true;
				AdLogger.info("first time to send collect id.");
			}else{
				long prevTime = Long.parseLong(timeStr);
				final long nowTime = UrlHelper.now();
				final long elpase = nowTime - prevTime;

                // 86,400,000 ms is one day and fits in an int, so the product does not overflow.
                if (elpase > 24*3600*1000) {
					AdLogger.info("elpase :" + elpase + " should send id again.");
					should = true;
				}

			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// The send runs asynchronously, so true means a request was started, not that it
		// succeeded.
		if(should)
			sendCollectedIds();
		return should;
	}
	
    /**
     * The first call stores the current time, and every later call returns that same first value;
     * any exception returns 0.
     */
    public static long getPersistedTime() {
        long persisted = 0L;
        try {
            final String ps = getPref(null, "da_persistedTime");
            if (ps.length() <= 0) {
                final long current = UrlHelper.now();
                putPref(null, "da_persistedTime", Long.toString(current));
                persisted = current;
            } else {
                persisted = Long.parseLong(ps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return persisted;
    }
    
    
    public static String getAppKey() {
        return AdConfig.appKey;
    }
    
    public static String getAppKeyHash() {
        return AdConfig.appKeyHash;
    }
    
    /**
     * The hash becomes part of every AdFileCache cache directory name, so changing the key moves
     * cached files to a new folder.
     */
    public static void setAppKey(final String key) {
        AdConfig.appKey = key;
        AdConfig.appKeyHash = StringUtil2.hash(key);
    }

    public static int getLocationType() {
        return AdConfig.locationType;
    }

    /**
     * The value passed in is encrypted with UrlHelper.encrypt before it is stored and persisted,
     * and getLoginUrs decrypts it again; an empty input clears both the field and the stored
     * value.
     */
    public static void setLoginUrs(final String encryptedUrs) {
    	if (StringUtil2.isEmpty(encryptedUrs)) {
    		AdConfig.loginUrs = "";
    	} else {
    		AdConfig.loginUrs = UrlHelper.encrypt(encryptedUrs);
    	}
    	putPref(null, AdConfig.loginUrsKey, AdConfig.loginUrs);
    }

    public static void setAppChannel(final String channel) {
    	AdConfig.appChannel = channel;
    	putPref(null, AdConfig.appChannelKey, AdConfig.appChannel);
    }

    public static String getLoginUrs() {
    	return (StringUtil2.isEmpty(AdConfig.loginUrs) ? "" : UrlHelper.decrypt(AdConfig.loginUrs));
    }

    public static String getAppChannel() {
    	return AdConfig.appChannel;
    }
    
    /**
     * A stored empty string counts as absent, so an empty value can never override the default.
     */
    public static String getPrefOrDefault(Context context, String key, String defaultValue) {
        String ret = getPref(context, key);
        if (ret == null || ret.length() <= 0) {
            return defaultValue;
        }
        return ret;
    }

    /**
     * A null context falls back to the AdCore context; a null key, no context or any exception
     * returns "".
     */
    public static String getPref(Context context, String key) {
        if (key != null) {
        	try {
        		if(context == null) {
        			context = AdCore.getInstance().getContext();
        		}
        		if (context != null) {
    	            SharedPreferences prefs = context.getSharedPreferences("ntesaddata", Context.MODE_PRIVATE);
    	    		return prefs.getString(key, "");
    	        }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return "";
    }
    
    /**
     * Writes with a synchronous commit and returns its result; a null key or value, no context or
     * an exception returns false.
     */
    public static boolean putPref(Context context, String key, String value) {
        boolean ret = false;
        if (key != null && value != null) {
        	try {
        		if(context == null) {
        			context = AdCore.getInstance().getContext();
        		}
        		if (context != null) {
    	            SharedPreferences prefs = context.getSharedPreferences("ntesaddata", Context.MODE_PRIVATE);
    	    		SharedPreferences.Editor editor = prefs.edit();
    	    		editor.putString(key, value);
    	    		ret = (editor.commit());
    	        }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return ret;
    }

    // Builds the encrypted report; type selects which device fields are included.
    public static String buildPayload(int type) {
        // Stays "" if JSON building fails, which callers read as failure.
        String payload = "";
        try {
            final JSONObject pay = new JSONObject();
            pay.put("app", getAppKey());
            pay.put("urs", getLoginUrs());
            pay.put("imei", DeviceInfo.getImei());
            pay.put("sdkVersion", AdCore.getSdkVersion());
            
            final WifiInfo info = DeviceInfo.getWifiInfo();
            // The MAC is added only when Wi-Fi info is available, in every payload type.
            if (info != null) pay.put("mac", info.getMacAddress());
            
            // Type 0 adds network, BSSID and location; type 2 adds agent type and network; type 1
            // adds the full device profile; any other type sends only the common fields.
            switch (type) {
                case 0: {
                    pay.put("network_status", DeviceInfo.getNetworkStatus());
                    if (info != null && info.getBSSID() != null) pay.put("bssid", info.getBSSID());
                    if (AdConfig.longitude.length() > 0 && AdConfig.latitude.length() > 0) {
                        pay.put("la", AdConfig.latitude);
                        pay.put("lo", AdConfig.longitude);
                        pay.put("gps_timestamp", AdConfig.gpsTime);
                        pay.put("loa_type", getLocationType());
                    }
                    break;
                }
                case 2: {
                    pay.put("agent_type", DeviceInfo.getAgentType());
                    pay.put("network_status", DeviceInfo.getNetworkStatus());
                    break;
                }
                case 1: {
                    pay.put("os", DeviceInfo.getOsName());
                    pay.put("os_ver", DeviceInfo.getOsVersion());
                    pay.put("company", DeviceInfo.getCompany());
                    // Gives a string like "1080x1920" from the AdCore screen size.
                    pay.put("scr_res", AdCore.getInstance().screenWidth + "x" + AdCore.getInstance().screenHeight);
                    pay.put("agent_type", DeviceInfo.getAgentType());
                    if (info != null && info.getBSSID() != null) pay.put("bssid", info.getBSSID());
                    if (AdConfig.longitude.length() > 0 && AdConfig.latitude.length() > 0) {
                        pay.put("la", AdConfig.latitude);
                        pay.put("lo", AdConfig.longitude);
                        pay.put("gps_timestamp", AdConfig.gpsTime);
                        pay.put("loa_type", getLocationType());
                    }
                    pay.put("datype", "adsdk");
                    pay.put("uptime", UrlHelper.now());
                    // getPersistedTime may write the preference on its first use, so building a
                    // type 1 payload can change stored state.
                    pay.put("persistedTime", getPersistedTime());
                    pay.put("appVer", DeviceInfo.getAppVersion());
                    pay.put("appChannel", getAppChannel());
                    pay.put("daid", DeviceInfo.getDaid());
                    pay.put("model", DeviceInfo.getModel());
                    pay.put("carrier", DeviceInfo.getCarrier());
                    pay.put("network_status", DeviceInfo.getNetworkStatus());
                    pay.put("language", DeviceInfo.getLanguage());
                    pay.put("country", DeviceInfo.getCountry());
                    break;
                }
                default:
                    break;
            }
            
            // The whole JSON text is encrypted with DataCipher and the false flag, and that result
            // is the payload.
            payload = DataCipher.encrypt(pay.toString(), false);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return payload;
    }
}
