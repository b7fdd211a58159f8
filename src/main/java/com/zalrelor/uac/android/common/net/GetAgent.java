/*
 * Performs a GET of the agent's URI against the configured hosts and keeps the raw response bytes.
 * Unlike PostAgent it neither decompresses nor parses them, so getBody is the only result beyond
 * the status, and bundle stays null after reset.
 */
package com.zalrelor.uac.android.common.net;

import android.net.Uri;

import com.zalrelor.uac.android.common.util.UacLog;

import java.util.HashMap;
import java.util.Map;

public class GetAgent extends BaseAgent {

    public GetAgent(Uri uri, String[] hosts) {
        super(uri, hosts);
    }

    @Override
    public void execute() {
        HttpTransporter transporter = HttpTransporter.create();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/octet-stream");
        headers.put("Charset", "UTF-8");
        // reset runs before the request so status fields from an earlier call do not leak into
        // this one.
        reset();
        final String url = uri.toString();
        boolean ret = transporter.getFromHosts(hosts, uri.toString(), headers,
                new HttpTransporter.PostCallback() {
                    @Override
                    public void onComplete(int result, byte[] responseValue) {
                        statusCode = result;
                        if (statusCode == 0
                                && responseValue != null) {
                            body = responseValue;
                            if (body != null) {
                                UacLog.debug("GetAgent", "[url:" + url
                                        + "] http(get) body:\n" + new String(responseValue));
                            } else {
                                UacLog.error("GetAgent", "[url:" + url
                                        + "] http(get) unzip body failed");
                                statusCode = 4008;
                            }
                        }
                    }
                });
        // A false return from the transporter is reported as 3000, replacing any status the
        // callback set.
        if (!ret) {
            statusCode = 3000;
        }
    }
}
