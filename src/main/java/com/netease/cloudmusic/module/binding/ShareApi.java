/*
 * Calls the Weibo, WeChat and Douban HTTP APIs through the client from HttpClientFactory to read
 * user profiles, post statuses, upload pictures and list Weibo friends. Picture posts build a
 * multipart/form-data body in memory: writeTextParts first, then writeImagePart, then the closing
 * delimiter, all using BOUNDARY, which must match the Content-Type header. The four status-posting
 * methods return 1 on success, 2 when the service sent one of the listed token error codes (after
 * AccountBindingHelper.invalidateToken), and 3 for any other error or exception, logging service
 * errors through reportShareFailure. Profile fetches return null on failure, and the friend page
 * fetch throws ShareException.
 */
package com.netease.cloudmusic.module.binding;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imageformat.ImageFormatChecker;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.exception.ShareException;
import com.netease.cloudmusic.meta.virtual.InviteFriendEntry;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.ImageUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.mam.org.apache.http.HttpEntity;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.NameValuePair;
import com.netease.mam.org.apache.http.ParseException;
import com.netease.mam.org.apache.http.client.ClientProtocolException;
import com.netease.mam.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import com.netease.mam.org.apache.http.client.methods.HttpPost;
import com.netease.mam.org.apache.http.client.utils.URLEncodedUtils;
import com.netease.mam.org.apache.http.entity.BufferedHttpEntity;
import com.netease.mam.org.apache.http.entity.ByteArrayEntity;
import com.netease.mam.org.apache.http.impl.client.DefaultHttpClient;
import com.netease.mam.org.apache.http.message.BasicNameValuePair;
import com.netease.mam.org.apache.http.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareApi {
    /**
     * Shared by the part headers, the closing delimiters and the multipart Content-Type headers,
     * so they all change together; the value must not occur inside any part's data.
     */
    private static final String BOUNDARY = "1qn9XCSsnUbFAbhuoQRgbc8KkD-feUtS";

    /**
     * Writes each pair as a text/plain form-data part, walking the list from last to first, so a
     * list of [access_token, status] puts status first in the body. Names and values go in as they
     * are, encoded as UTF-8; the caller creates and closes the stream.
     */
    private static void writeTextParts(ArrayList<NameValuePair> params, OutputStream dos) throws IOException {
        for (int i = params.size() - 1; i >= 0; i--) {
            NameValuePair param = params.get(i);
            String line = "--" + BOUNDARY + "\r\n" +
                    "Content-Disposition: form-data; name=\"" + param.getName() + "\"\r\n" +
                    "Content-Type: text/plain; charset=UTF-8\r\n" +
                    "Content-Transfer-Encoding: 8bit\r\n\r\n"
                    + param.getValue() + "\r\n";
            dos.write(line.getBytes("utf-8"));
        }
    }

    /**
     * Writes one binary part and copies the whole input into it in 8192-byte chunks until read
     * returns -1, without closing the input. With a null stream nothing is written, so the body
     * then carries only text parts. The part is named pic, or image when siteType is 3, and always
     * declares image/png whatever the bytes are.
     */
    private static void writeImagePart(InputStream is, OutputStream dos, int siteType) throws IOException {
        if (is != null && dos != null) {
            String picTag = "pic";
            if (siteType == 3) {
                picTag = "image";
            }

            String head = "--" + BOUNDARY + "\r\n" +
                    "Content-Disposition: form-data; name=\"" + picTag + "\"; filename=\"new_image\"\r\n" +
                    "Content-Type: image/png\r\n" +
                    "Content-Transfer-Encoding: binary\r\n\r\n";
            dos.write(head.getBytes("utf-8"));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                dos.write(buffer, 0, len);
            }
            // Ends the part's data; callers write the closing delimiter next.
            dos.write("\r\n".getBytes("utf-8"));
        }
    }

    /** fetchWeixinUser under the name and argument order the login page calls. */
    public static ExternalUserInfo getWeixinUserInfo(String accessToken, String openId) {
        return fetchWeixinUser(openId, accessToken);
    }

    /** fetchWeiboUser under the name and argument order the login page calls. */
    public static ExternalUserInfo getSinaUserInfo(String accessToken, String uid) {
        return fetchWeiboUser(uid, accessToken);
    }

    /**
     * Sends openid and access_token as a URL-encoded GET query to the WeChat userinfo endpoint.
     * Returns null when the reply carries an errcode or when the request, the body or the JSON
     * fails; otherwise builds the profile from nickname and headimgurl with an empty description.
     */
    public static ExternalUserInfo fetchWeixinUser(String openId, String accessToken) {
        ExternalUserInfo info = null;
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("openid", openId));
        params.add(new BasicNameValuePair("access_token", accessToken));

        String requestUrl = "https://api.weixin.qq.com/sns/userinfo?" + URLEncodedUtils.format(params, "utf-8");

        try {
            HttpGet httpGet = new HttpGet(requestUrl);
            HttpResponse httpResponse = HttpClientFactory.getHttpClient().execute(httpGet);
            String responseStr = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            JSONObject responseJson = new JSONObject(responseStr);
            // isNull is true both for a missing key and for a JSON null, so only a present,
            // non-null errcode counts as failure.
            if (!responseJson.isNull("errcode")) {
                Log.e("open_api", "wx sns/userinfo failed, errorCode: " + responseJson.getLong("errcode")
                        + " msg: " + responseJson.getString("errmsg"));
            } else {
                // sex 1 maps to 1 and every other value, 0 and 2 included, maps to 2; a reply
                // without sex throws JSONException, so null is returned.
                int gender = responseJson.getInt("sex") == 1 ? 1 : 2;
                info = new ExternalUserInfo(responseJson.getString("nickname"), responseJson.getString("headimgurl"), "", gender);
            }
        } catch (JSONException | ParseException | IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Uploads one picture to the upload_pic endpoint and returns the pic_id from the reply, or
     * null on any error. The source depends on imgUrl: a string starting with http in any letter
     * case is downloaded, a local non-GIF file is decoded within 2048 by 2048 and recompressed
     * under 1024 * 1024 bytes, and a local GIF is streamed from disk unchanged.
     */
    public static String uploadWeiboPic(String imgUrl, OAuthToken token) {
        String picId = null;
        InputStream in = null;
        ByteArrayOutputStream dos = null;

        try {
            HttpResponse picResponse;
            DefaultHttpClient httpClient = HttpClientFactory.getHttpClient();
            if (imgUrl.toLowerCase().startsWith("http")) {
                // BufferedHttpEntity holds the full download, so the picture is complete before
                // the multipart body is built.
                HttpEntity entity = new BufferedHttpEntity(
                        httpClient.execute(new HttpGet(imgUrl)).getEntity());
                in = entity.getContent();
            } else if (ImageFormatChecker.getImageFormat(imgUrl) != DefaultImageFormats.GIF) {
                Bitmap bitmap = ImageUtils.decodeSampled(imgUrl, 2048, 2048);
                // Returning here still runs the finally block, where in and dos are both still
                // null.
                if (bitmap == null) {
                    return null;
                }
                in = new ByteArrayInputStream(ImageUtils.compressToLimit(bitmap, 1024 * 1024));
            } else {
                in = new BufferedInputStream(new FileInputStream(imgUrl));
            }

            ArrayList<NameValuePair> params = new ArrayList<>();
            // The token travels as a part of the multipart body, not as a query parameter.
            params.add(new BasicNameValuePair("access_token", token.getAccessToken()));

            HttpPost post = new HttpPost("https://api.weibo.com/2/statuses/upload_pic.json");
            post.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            dos = new ByteArrayOutputStream();
            writeTextParts(params, dos);
            writeImagePart(in, dos, 2);
            // Closing delimiter; without it the multipart body is incomplete.
            dos.write(("\r\n--" + BOUNDARY + "--").getBytes("utf-8"));
            byte[] bd = dos.toByteArray();
            post.setEntity(new ByteArrayEntity(bd));
            picResponse = httpClient.execute(post);
            String picResponseStr = EntityUtils.toString(picResponse.getEntity());
            JSONObject jsonObj = new JSONObject(picResponseStr);
            // Success is judged by the absence of error_code; a reply that also lacks pic_id
            // throws JSONException, which is caught, so null is returned.
            if (!jsonObj.has("error_code")) {
                picId = jsonObj.getString("pic_id");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(dos);
        }
        return picId;
    }

    /** A Weibo status with a link: postWeiboUrlStatus. */
    public static int shareToSina(String status, String[] picids, String url, OAuthToken token) {
        return postWeiboUrlStatus(status, picids, url, token);
    }

    /** A Weibo status with a picture: postWeiboWithPic. */
    public static int shareImageToSina(String status, String imageUrl, Bitmap postImage, OAuthToken token) {
        return postWeiboWithPic(status, imageUrl, postImage, token);
    }

    /** A share to target 3: postDoubanStatus. */
    public static int shareToTencent(String status, String postImageUrl, Bitmap postImage, OAuthToken token) {
        return postDoubanStatus(status, postImageUrl, postImage, token);
    }

    /**
     * Posts text to upload_url_text.json as a URL-encoded form. A non-empty picids wins: its ids
     * are joined with commas into pic_id (for example {"a","b"} sends pic_id=a,b) and url is not
     * sent; url is sent only when there are no picids and it is non-empty.
     */
    public static int postWeiboUrlStatus(String status, String[] picids, String url, OAuthToken token) {
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("access_token", token.getAccessToken()));
        params.add(new BasicNameValuePair("status", status));
        if (picids != null && picids.length > 0) {
            params.add(new BasicNameValuePair("pic_id", StringUtils.join(picids, ",")));
        } else if (!TextUtils.isEmpty(url)) {
            params.add(new BasicNameValuePair("url", url));
        }

        // Stays 1 only when the reply parses and has no error_code; an exception or any error code
        // replaces it.
        int returnCode = 1;
        try {
            HttpPost post = new HttpPost("https://api.weibo.com/2/statuses/upload_url_text.json");
            post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse response = HttpClientFactory.getHttpClient().execute(post);
            String responseStr = EntityUtils.toString(response.getEntity());
            JSONObject responseJson = new JSONObject(responseStr);
            if (responseJson.has("error_code")) {
                long errorCode = responseJson.getLong("error_code");
                String errorMessage = responseJson.getString("error");
                reportShareFailure(2, errorCode, errorMessage);
                Log.e("open_api", "sina statuses/upload_url_text failed, errorCode: " + errorCode + " msg: " + errorMessage);
                // These six codes are handled as a token problem: the token is invalidated and 2
                // is returned; every other code returns 3.
                if (errorCode == 21314 || errorCode == 21315 || errorCode == 21316
                        || errorCode == 21317 || errorCode == 21327 || errorCode == 10006) {
                    AccountBindingHelper.invalidateToken(token);
                    returnCode = 2;
                } else {
                    returnCode = 3;
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            returnCode = 3;
        }

        return returnCode;
    }

    /**
     * Text-only status through update.json, with the same error handling and return codes as
     * postWeiboUrlStatus.
     */
    public static int postWeiboStatus(String status, OAuthToken token) {
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("access_token", token.getAccessToken()));
        params.add(new BasicNameValuePair("status", status));

        int returnCode = 1;
        try {
            HttpPost post = new HttpPost("https://api.weibo.com/2/statuses/update.json");
            post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse response = HttpClientFactory.getHttpClient().execute(post);
            String responseStr = EntityUtils.toString(response.getEntity());
            JSONObject responseJson = new JSONObject(responseStr);
            if (responseJson.has("error_code")) {
                long errorCode = responseJson.getLong("error_code");
                String errorMessage = responseJson.getString("error");
                reportShareFailure(2, errorCode, errorMessage);
                Log.e("open_api", "sina statuses/update failed, errorCode: " + errorCode + " msg: " + errorMessage);
                if (errorCode == 21314 || errorCode == 21315 || errorCode == 21316
                        || errorCode == 21317 || errorCode == 21327 || errorCode == 10006) {
                    AccountBindingHelper.invalidateToken(token);
                    returnCode = 2;
                } else {
                    returnCode = 3;
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            returnCode = 3;
        }
        return returnCode;
    }

    /**
     * Posts text and one picture to upload.json as multipart form data. A non-null postImage wins
     * and is recompressed; otherwise imageUrl is downloaded, so it then has to be a reachable URL.
     */
    public static int postWeiboWithPic(String status, String imageUrl, Bitmap postImage, OAuthToken token) {
        int returnCode = 1;
        InputStream picStream = null;
        ByteArrayOutputStream out = null;
        try {
            DefaultHttpClient httpClient = HttpClientFactory.getHttpClient();
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("access_token", token.getAccessToken()));
            params.add(new BasicNameValuePair("status", status));

            HttpPost post = new HttpPost("https://api.weibo.com/2/statuses/upload.json");
            post.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            out = new ByteArrayOutputStream();
            writeTextParts(params, out);
            if (postImage != null) {
                // The limit is 1024 * 1024 * 5 = 5,242,880 bytes, five times the limit
                // uploadWeiboPic uses for local files.
                picStream = new ByteArrayInputStream(ImageUtils.compressToLimit(postImage, 1024 * 1024 * 5));
            } else {
                HttpEntity entity = new BufferedHttpEntity(
                        httpClient.execute(new HttpGet(imageUrl)).getEntity());
                picStream = entity.getContent();
            }
            // Written after the text parts, so the picture part always follows status and
            // access_token in the body.
            writeImagePart(picStream, out, 2);
            out.write(("\r\n--" + BOUNDARY + "--").getBytes("utf-8"));
            byte[] bd = out.toByteArray();
            post.setEntity(new ByteArrayEntity(bd));
            HttpResponse response = httpClient.execute(post);
            String responseStr = EntityUtils.toString(response.getEntity());
            JSONObject responseJson = new JSONObject(responseStr);
            if (responseJson.has("error_code")) {
                long errorCode = responseJson.getLong("error_code");
                String errorMessage = responseJson.getString("error");
                reportShareFailure(2, errorCode, errorMessage);
                Log.e("open_api", "sina statuses/upload failed, errorCode: " + errorCode + " msg: " + errorMessage);
                if (errorCode == 21314 || errorCode == 21315 || errorCode == 21316
                        || errorCode == 21317 || errorCode == 21327 || errorCode == 10006) {
                    AccountBindingHelper.invalidateToken(token);
                    returnCode = 2;
                } else {
                    returnCode = 3;
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            returnCode = 3;
        } finally {
            StreamUtils.closeQuietly(picStream);
            StreamUtils.closeQuietly(out);
        }

        return returnCode;
    }

    /**
     * Fetches two pages of 200 friends at once: cursor 200 on a NeteaseAsyncTask thread and cursor
     * 0 on the calling thread, which blocks on the network. The result lists the cursor-0 page
     * before the cursor-200 page. A ShareException from the cursor-0 page reaches the caller,
     * while any exception in the background page is printed and leaves that page empty.
     */
    public static List<InviteFriendEntry> getWeiboFriends(final OAuthToken token) {
        final List<InviteFriendEntry> returnList = new ArrayList<>();
        final List<InviteFriendEntry> t1 = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    t1.addAll(fetchFriendsPage(token, 200, 200));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counted down outside the try so the waiting thread is released even when the
                // fetch failed.
                latch.countDown();
            }
        });
        List<InviteFriendEntry> t2 = fetchFriendsPage(token, 0, 200);
        returnList.addAll(t2);
        try {
            // Waits at most 5 seconds after the first page returns; on timeout the second page is
            // left out even if it finishes later, so the list may hold only the first 200.
            if (latch.await(5, TimeUnit.SECONDS)) {
                returnList.addAll(t1);
            }
        } catch (InterruptedException e) {
            // On interrupt only the first page is returned.
            e.printStackTrace();
        }
        return returnList;
    }

    /**
     * Reads one page of friendships/friends with the token's access token and uid. Errors become
     * ShareException: 1 for the listed token codes after invalidating the token, 4 for other API
     * errors and protocol failures, 2 for other I/O failures, 3 for bad JSON. Each user becomes an
     * InviteFriendEntry holding the numeric id as a string, the screen name, null and 2.
     */
    private static List<InviteFriendEntry> fetchFriendsPage(OAuthToken token, int cursor, int count) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("access_token", token.getAccessToken()));
        params.add(new BasicNameValuePair("uid", token.getUid()));
        params.add(new BasicNameValuePair("count", count + ""));
        params.add(new BasicNameValuePair("cursor", cursor + ""));
        List<InviteFriendEntry> friendsList = new ArrayList<>();
        String url = "https://api.weibo.com/2/friendships/friends.json?" + URLEncodedUtils.format(params, "utf-8");
        try {
            HttpGet get = new HttpGet(url);
            HttpResponse response = HttpClientFactory.getHttpClient().execute(get);
            String responseStr = EntityUtils.toString(response.getEntity());
            JSONObject userListObj = new JSONObject(responseStr);
            if (userListObj.has("error_code")) {
                long errorCode = userListObj.getLong("error_code");
                String errorMessage = userListObj.getString("error");
                Log.e("open_api", "sina friendships/friends failed, errorCode: " + errorCode + " msg: " + errorMessage);
                if (errorCode == 21314 || errorCode == 21315 || errorCode == 21316
                        || errorCode == 21317 || errorCode == 21327 || errorCode == 10006) {
                    AccountBindingHelper.invalidateToken(token);
                    throw new ShareException(1, "");
                }
                throw new ShareException(4, errorMessage);
            }
            JSONArray userArray = userListObj.getJSONArray("users");
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject userObj = userArray.getJSONObject(i);
                InviteFriendEntry entry = new InviteFriendEntry(userObj.getLong("id") + "",
                        userObj.getString("screen_name"), null, 2);
                friendsList.add(entry);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ShareException(4, "");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ShareException(2, "");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ShareException(3, "");
        }
        return friendsList;
    }

    /**
     * GETs users/show.json with uid and access_token and builds the profile from screen_name,
     * avatar_large and description. Returns null on an error_code reply or any exception; a reply
     * missing any of those keys or gender also gives null, since getString throws.
     */
    public static ExternalUserInfo fetchWeiboUser(String uid, String accessToken) {
        ExternalUserInfo info = null;
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("access_token", accessToken));
        String requestUrl = "https://api.weibo.com/2/users/show.json?" + URLEncodedUtils.format(params, "utf-8");
        try {
            HttpGet httpGet = new HttpGet(requestUrl);
            HttpResponse httpResponse = HttpClientFactory.getHttpClient().execute(httpGet);
            String responseStr = EntityUtils.toString(httpResponse.getEntity());
            JSONObject responseJson = new JSONObject(responseStr);
            if (!responseJson.isNull("error_code")) {
                Log.e("open_api", "sina users/show failed, errorCode: " + responseJson.getLong("error_code")
                        + " msg: " + responseJson.getString("error"));
            } else {
                String avatarUrl = responseJson.getString("avatar_large");
                // Any avatar URL containing /0/ is replaced by an empty string instead of being
                // passed on.
                if (avatarUrl.contains("/0/")) {
                    avatarUrl = "";
                }

                String genderString = responseJson.getString("gender");
                int gender = 0;
                // m gives 1, f gives 2 and any other string 0; unlike fetchWeixinUser, an
                // unmatched value is not mapped to 2.
                if (genderString.equals("m")) {
                    gender = 1;
                } else if (genderString.equals("f")) {
                    gender = 2;
                }

                info = new ExternalUserInfo(responseJson.getString("screen_name"), avatarUrl,
                        responseJson.getString("description"), gender);
            }
        } catch (JSONException | ParseException | IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Posts a status to Douban with the token as a Bearer header and alt, source and text as text
     * parts. The picture is optional: a bitmap is recompressed under 1024 * 1024 * 3 bytes, else a
     * non-empty postImageUrl is downloaded, else no image part is written and the body holds only
     * text. Returns 1, 2 or 3 like the Weibo posts.
     */
    public static int postDoubanStatus(String status, String postImageUrl, Bitmap postImage, OAuthToken token) {
        int returnCode = 1;
        InputStream picStream = null;
        ByteArrayOutputStream out = null;
        try {
            DefaultHttpClient httpClient = HttpClientFactory.getHttpClient();
            HttpPost post = new HttpPost("https://api.douban.com/shuo/statuses/");
            post.setHeader("Authorization", "Bearer " + token.getAccessToken());
            post.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("alt", "json"));
            params.add(new BasicNameValuePair("source", "YOUR_DOUBAN_API_KEY"));
            params.add(new BasicNameValuePair("text", status));
            out = new ByteArrayOutputStream();
            writeTextParts(params, out);
            if (postImage != null) {
                picStream = new ByteArrayInputStream(ImageUtils.compressToLimit(postImage, 1024 * 1024 * 3));
            } else if (!TextUtils.isEmpty(postImageUrl)) {
                HttpEntity entity = new BufferedHttpEntity(
                        httpClient.execute(new HttpGet(postImageUrl)).getEntity());
                picStream = entity.getContent();
            }
            writeImagePart(picStream, out, 3);
            // This closing delimiter has no leading CRLF and ends with one, unlike the Weibo
            // bodies; the previous part, text or image, already ends with CRLF.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
            byte[] bd = out.toByteArray();
            post.setEntity(new ByteArrayEntity(bd));
            HttpResponse response = httpClient.execute(post);
            String responseStr = EntityUtils.toString(response.getEntity());
            JSONObject responseJson = new JSONObject(responseStr);
            // Failure is recognised by a non-null msg, with the numeric code read from code; a msg
            // without a code key throws JSONException and returns 3.
            if (!responseJson.isNull("msg")) {
                long errorCode = responseJson.getLong("code");
                String errorMessage = responseJson.getString("msg");
                reportShareFailure(3, errorCode, errorMessage);
                Log.e("open_api", "douban shuo/statuses failed, errorCode: " + errorCode + " msg: " + errorMessage);
                // Codes 102, 103, 106 and 123 invalidate the token and return 2; any other code
                // returns 3.
                if (errorCode == 102 || errorCode == 103 || errorCode == 106 || errorCode == 123) {
                    AccountBindingHelper.invalidateToken(token);
                    returnCode = 2;
                } else {
                    returnCode = 3;
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            returnCode = 3;
        } finally {
            StreamUtils.closeQuietly(picStream);
            StreamUtils.closeQuietly(out);
        }
        return returnCode;
    }

    /**
     * Logs an error event of type ShareFailed. sourceId 2 is labelled Sina Weibo and every other
     * value Douban, so a Weibo failure reads "新浪微博: " followed by the message. errorCode is turned
     * into text by concatenation, so a long 21314 is logged as "21314".
     */
    private static void reportShareFailure(int sourceId, Object errorCode, String errorMessage) {
        String source = "豆瓣";
        if (sourceId == 2) {
            source = "新浪微博";
        }

        LogWriter.logWithArgs("error",
                "type", "ShareFailed",
                "code", errorCode + "",
                "message", source + ": " + errorMessage);
    }
}
