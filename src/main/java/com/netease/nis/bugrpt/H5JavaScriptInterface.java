/*
 * Receives JavaScript error reports from a WebView, formats them into a text report and passes it
 * to CrashHandler's submitReport together with the Java stack recorded when the interface was
 * created. getInstance registers at most one interface per WebView in a static map and returns
 * null when the view already has one. reportJSException drops a report identical to the previous
 * one, then calls parseJsError, which returns the formatted fields and also sets jsStack. The
 * report is jsStack, then the fields, then javaStack.
 */
package com.netease.nis.bugrpt;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class H5JavaScriptInterface{

    /**
     * Raw string of the last reported error, used to drop an immediately repeated report.
     */
    private String lastJsError = "";
    private String javaStack = "";
    private String webDescription = "";
    private String jsStack = "";

    private Thread creatorThread = null;
    /**
     * Keys are interface instances and values are weak references to their WebViews, so a view is
     * found by a linear scan of the values.
     */
    private static HashMap instancesByView = new HashMap();

    private H5JavaScriptInterface()
    {
        javaStack = null;
        webDescription = null;
        jsStack = null;
    }

    /**
     * Compares views by identity and removes entries whose WebView has already been collected,
     * using the iterator's remove so the scan can continue.
     */
    private static boolean hasInterface(WebView view)
    {
        Iterator it = instancesByView.values().iterator();
        while(it.hasNext())
        {
            WebView v = (WebView) ((WeakReference) it.next()).get();
            if(v == null)
                it.remove();
            else if(v == view)
                return true;
        }
        return false;
    }

    private static String describeView(WebView view)
    {
        return "" + view.getContentDescription();
    }

    /**
     * Skips the first two frames and every frame whose text contains "bugrpt", writing one frame
     * per line after a leading newline; a null thread gives "".
     */
    private static String formatStackTrace(Thread creatorThread)
    {
        int start = 2;
        if(creatorThread == null)
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for(int i = start; i< creatorThread.getStackTrace().length; i++)
        {
            String ste = creatorThread.getStackTrace()[i].toString();
            if(!ste.contains("bugrpt"))
            {
                sb.append(ste).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Returns null when the view already has an interface, so callers must handle null; the Java
     * stack is captured on the calling thread.
     */
    public static H5JavaScriptInterface getInstance(WebView view)
    {
        if( hasInterface(view) )
        {
            return null;
        }
        H5JavaScriptInterface aThis = new H5JavaScriptInterface();
        H5JavaScriptInterface.instancesByView.put(aThis,new WeakReference(view));
        aThis.creatorThread = Thread.currentThread();
        aThis.javaStack = formatStackTrace(aThis.creatorThread);
        aThis.webDescription = describeView(view);

        new StringBuilder("mjavaStackTrace:").append(aThis.javaStack);
        new StringBuilder("mwebdescription:").append(aThis.webDescription);

        return aThis;
    }

    /**
     * Any missing key makes getString or getLong throw, and the catch then returns "". jsStack may
     * already have been updated if "stacktrace" was read before a later key failed.
     */
    private String parseJsError(String jsException)
    {
        if(jsException == null || jsException.length() <= 0)
        {
            return "";
        }

        String rtn = "";

        StringBuilder sb = new StringBuilder("");

        try {
            JSONObject hjo = new JSONObject(jsException);
            sb
                    .append("[projectRoot] = "+ hjo.getString("projectRoot")+"\n")
                    .append("[context] = "+hjo.getString("context")+"\n")
                    .append("[url] = "+hjo.getString("url")+"\n")
                    .append("[userAgent] = "+hjo.getString("userAgent")+"\n")
                    .append("[language] = "+hjo.getString("language")+"\n")
                    .append("[name] = "+hjo.getString("name")+"\n");
            // Kept in a field rather than in the returned text so reportJSException can place it
            // first in the report.
            jsStack = hjo.getString("stacktrace")+"\n";
            sb
                    .append("[file] = "+hjo.getString("file")+"\n")
                    .append("[lineNumber] = "+Long.toString(hjo.getLong("lineNumber"))+"\n")
                    .append("[columnNumber]  = "+Long.toString(hjo.getLong("columnNumber"))+"\n");
            rtn = sb.toString();
        } catch (Exception e) {
            //ignore it
        }

        return rtn;
    }

    @JavascriptInterface
    public void printLog(String log)
    {
    }

    @JavascriptInterface
    public void reportJSException(String jsException) {

        if (jsException != null) {
            // Only the previous string is compared, so reports A, A, B, A submit A, B, A.
            if (lastJsError == null || !lastJsError.equals(jsException)) {
                lastJsError = jsException;

                try {
                    String errorinfo = parseJsError(lastJsError);
                    // An empty result means empty input or a failed parse, and nothing is
                    // submitted.
                    if (!errorinfo.equals("")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(jsStack).append(errorinfo).append("javaStack:").append(javaStack);
                        CrashHandler.getInstance().submitReport(sb.toString(), "js", "exception");
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
