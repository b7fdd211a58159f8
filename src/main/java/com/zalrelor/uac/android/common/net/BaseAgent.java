/*
 * Holds the result state of one HTTP exchange and turns a JSON reply into it. A subclass's
 * execute() calls reset(), sends the request, writes the transport result into statusCode and may
 * pass the decoded text to parseResponse, which fills statusCode, reasonCode, message, items and
 * bundle. Callers then read isSuccess, getResultCode and the getters. gzipBody and decompress
 * convert between UTF-8 text and gzip bytes, and ParamsBuilder builds JSON request bodies.
 */
package com.zalrelor.uac.android.common.net;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrelor.uac.android.common.util.ExtraUtils;
import com.zalrelor.uac.android.common.util.FileLogger;
import com.zalrelor.uac.android.common.util.GzipUtils;
import com.zalrelor.uac.android.common.util.UacLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAgent {
    protected int statusCode = 1;
    protected int parseState = 0;
    /**
     * -2 means no "reason" field was read; any other value takes precedence in getResultCode.
     */
    protected int reasonCode = -2;
    protected String message = null;
    protected byte[] body = null;
    protected String bodyText = null;
    protected Bundle bundle = null;
    protected List<Bundle> items = null;
    protected Uri uri = null;
    protected String[] hosts = null;

    public BaseAgent(Uri uri, String[] hosts) {
        super();
        this.uri = uri;
        this.hosts = hosts;
    }

    /**
     * Any failure, including a null argument raising inside the try, is logged and yields null, so
     * callers must check for null.
     */
    protected static byte[] gzipBody(String bodyText) {
        byte[] body = null;
        try {
            body = GzipUtils.gzip(bodyText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            UacLog.error("HTTPAgent",
                    "gzip failed(UnsupportedEncodingException)", e);
        } catch (Exception e) {
            UacLog.error("HTTPAgent", "gzip failed(Exception)", e);
        }
        return body;
    }

    public abstract void execute();

    public boolean isSuccess() {
        return this.statusCode == 0;
    }

    // Prefers the server's reason code; a status code in the 3xxx range is reported as 3000.
    public int getResultCode() {
        int result = 3000;
        // Example: reason 12 gives 12 whatever the status; status 4001 with no reason gives 4001;
        // status 3000 with no reason gives 3000.
        if (this.reasonCode != -2) {
            result = this.reasonCode;
        } else if (this.statusCode < 3000 || 
                this.statusCode >= 4000) {
            result = this.statusCode;
        } else {
            return 3000;
        }
        return result;
    }

    public byte[] getBody() {
        return this.body;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public String getString(String key) {
        return getStringValue(key, null);
    }

    public boolean getFlag(String key) {
        String strValue = getStringValue(key, "0");
        // A missing key yields "0" and so false, and only exactly 1 is true. A non-integer value
        // makes parseInt throw NumberFormatException to the caller.
        int iValue = Integer.parseInt(strValue);
        return iValue == 1;
    }

    private String getStringValue(String key, String defValue) {
        return ExtraUtils.getString(this.bundle, key, defValue);
    }

    /**
     * body, uri and hosts are not cleared, so getBody keeps the previous response bytes until a
     * new one is stored.
     */
    protected void reset() {
        this.statusCode = 1;
        this.reasonCode = -2;
        this.message = null;
        this.bodyText = null;
        this.bundle = null;
        this.items = null;
        this.parseState = 0;
    }

    /**
     * Always returns true; the outcome lives in the fields. Keys are matched case-insensitively,
     * and any key other than rtncode, reason, rtnmsg and list is copied into bundle as a string.
     * With no rtncode, statusCode keeps the value set before the call, such as 0 from the
     * transport.
     */
    protected boolean parseResponse(String reqb) {
        String string;
        // An empty or null reply is reported as 3003 without touching bundle.
        if (TextUtils.isEmpty(reqb)) {
            UacLog.error("HTTPAgent", "[response:" + reqb + "] response is empty");
            this.statusCode = 3003;
            return true;
        }

        JSONObject json = null;
        JSONArray names = null;
        try {
            // Created before parsing, so after a failure the bundle holds the keys copied before
            // the exception.
            this.bundle = new Bundle();
            json = new JSONObject(reqb);
            names = json.names();
            for (int i = 0; i < names.length(); i++) {
                string = names.getString(i);
                if ("rtncode".equalsIgnoreCase(string)) {
                    // A non-numeric value raises NumberFormatException, caught below as 3002.
                    this.statusCode = Integer.parseInt(json.getString(string));
                    // any 3xxx return code is collapsed to 3000
                    if (this.statusCode >= 3000 &&
                            this.statusCode < 4000) {
                        this.statusCode = 3000;
                    }
                } else if ("reason".equalsIgnoreCase(string)) {
                    this.reasonCode = Integer.parseInt(json.getString(string));
                } else if ("rtnmsg".equalsIgnoreCase(string)) {
                    this.message = json.getString(string);
                } else if ("list".equalsIgnoreCase(string)) {
                    this.items = parseList(json.getJSONArray(string));
                } else {
                    ExtraUtils.putString(this.bundle,string, json.getString(string));
                }
            }
        } catch (JSONException e) {
            // Text that is not a JSON object ends here with 4001. Other exceptions, such as a
            // non-numeric rtncode or reason, end with 3002.
            FileLogger.error("HTTPAgent", "[response:" + reqb + "] json parse failed(Exception)",
                    e);
            this.statusCode = 4001;
            this.parseState = 0;
        } catch (Exception e) {
            FileLogger.error("HTTPAgent", "[response:" + reqb + "] json parse failed(Exception)",
                    e);
            this.statusCode = 3002;
            this.parseState = 0;
        }
        return true;
    }

    /**
     * Inverse of gzipBody, returning null on any failure; callers report null as 4008.
     */
    protected String decompress(byte[] reqb) {
        String bodyText = null;
        try {
            byte[] result = GzipUtils.ungzip(reqb);
            bodyText = new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            UacLog.error("HTTPAgent",
                    "ungzip failed(UnsupportedEncodingException)", e);
        } catch (Exception e) {
            UacLog.error("HTTPAgent", "ungzip failed(Exception)", e);
        }
        return bodyText;
    }

    /**
     * Returns null for a null array. An element that is not a JSON object makes getJSONObject
     * throw, which aborts the list and reaches parseResponse's catch.
     */
    protected List<Bundle> parseList(JSONArray array) throws JSONException {
        List<Bundle> bundles = null;
        if (array == null) {
            return null;
        }
        bundles = new ArrayList<Bundle>();
        for (int i = 0; i < array.length(); i++) {
            Bundle bundle = parseBundle(array.getJSONObject(i));
            if (bundle != null) {
                bundles.add(bundle);
            }
        }
        return bundles;
    }

    protected Bundle parseBundle(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        String key = null;
        String value = null;
        JSONArray names = json.names();
        Bundle bundle = new Bundle();
        for (int i = 0; i < names.length(); i++) {
            key = names.getString(i);
            value = json.getString(key);
            // Entries with an empty key or value are dropped.
            if (!TextUtils.isEmpty(key)
                    && !TextUtils.isEmpty(value)) {
                ExtraUtils.putString(bundle, key, json.getString(key));
            }
        }
        return bundle;
    }

    public static class ParamsBuilder {
        private JSONObject json = new JSONObject();

        public ParamsBuilder put(String name, String value) {
            try {
                // Null or empty values are left out, so put("a","1").put("b","") builds {"a":"1"}.
                // A JSONException is logged and the builder is returned unchanged.
                if (!TextUtils.isEmpty(value)) {
                    json.put(name, value);
                }
            } catch (JSONException e) {
                UacLog.debug("HTTPAgent",
                        "[key:" + name + "][value:" + value
                                + "] put to json object failed(JSONException): "
                                + e.getMessage());
            }
            return this;
        }

        public String build() {
            return json.toString();
        }
    }
}
