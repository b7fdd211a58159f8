/*
 * Sends the request body as gzip over POST to the configured hosts, then ungzips the reply and
 * passes the text to parseResponse, so results come back through the inherited fields. The
 * callback writes the transport result first, and parseResponse may then overwrite it with the
 * server's rtncode. Example: a reply of {"rtncode":"3005","reason":"12","token":"x"} leaves
 * statusCode 3000, reasonCode 12 and token in the bundle, so getResultCode returns 12 and
 * isSuccess is false.
 */
package com.zalrelor.uac.android.common.net;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrelor.uac.android.common.util.UacLog;

import java.util.HashMap;
import java.util.Map;

public class PostAgent extends BaseAgent {
    private String requestBody = null;
    /**
     * Selects postToHostsSecure over postToHosts; both paths handle the reply the same way.
     */
    private boolean useHttps = false;

    public PostAgent(Uri uri, String[] hosts, String requestBody) {
        super(uri, hosts);
        this.requestBody = requestBody;
    }

    @Override
    public void execute() {
        HttpTransporter transporter = HttpTransporter.create();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/octet-stream");
        headers.put("Charset", "UTF-8");
        byte[] body = null;
        // An empty or null request body is sent as null, without compression.
        if (!TextUtils.isEmpty(requestBody)) {
            body = BaseAgent.gzipBody(requestBody);
            if (body == null) {
                UacLog.error("PostAgent", "[reqb:" + requestBody + "] zip failed");
                // This early return happens before reset, so fields other than statusCode still
                // hold the previous call's values.
                statusCode = 4007;
                return;
            }
        }
        reset();
        final String url = uri.toString();
        boolean ret = false;
        if (useHttps) {
            ret = transporter.postToHostsSecure(hosts, url, headers, body,
                    new HttpTransporter.PostCallback() {
                        @Override
                        public void onComplete(int result,
                                byte[] responseValue) {
                            statusCode = result;
                            if (statusCode == 0
                                    && responseValue != null) {
                                // The qualified name is needed because the local variable body,
                                // which holds the request bytes, shadows the inherited field. The
                                // field keeps the still-compressed reply.
                                PostAgent.this.body = responseValue;
                                bodyText = decompress(responseValue);
                                if (bodyText != null) {
                                    UacLog.debug("PostAgent", "[url:" + url
                                            + "] https(post) body:\n"
                                            + bodyText);
                                    parseResponse(bodyText);
                                } else {
                                    UacLog.error("PostAgent", "[url:" + url
                                            + "] https(post) unzip body failed");
                                    // A reply that cannot be ungzipped is reported as 4008, and
                                    // nothing is parsed.
                                    statusCode = 4008;
                                }
                            }
                        }
                    });
        } else {
            ret = transporter.postToHosts(hosts, url, headers, body,
                    new HttpTransporter.PostCallback() {
                        @Override
                        public void onComplete(int result,
                                byte[] responseValue) {
                            statusCode = result;
                            if (statusCode == 0
                                    && responseValue != null) {
                                PostAgent.this.body = responseValue;
                                bodyText = decompress(responseValue);
                                if (bodyText != null) {
                                    UacLog.debug("PostAgent", "[url:" + url
                                            + "] http(post) body:\n" + bodyText);
                                    parseResponse(bodyText);
                                } else {
                                    UacLog.error("PostAgent", "[url:" + url
                                            + "] http(post) unzip body failed");
                                    statusCode = 4008;
                                }
                            }
                        }
                    });
        }
        // A false return from the transporter is reported as 3000, regardless of what either
        // callback set.
        if (!ret) {
            statusCode = 3000;
        }
    }
}
