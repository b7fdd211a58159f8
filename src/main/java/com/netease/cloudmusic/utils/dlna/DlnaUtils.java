package com.netease.cloudmusic.utils.dlna;

/**
 * 投放时随地址发给渲染器的 DIDL-Lite 描述. 其中的 neteasemusicdlna 与 netease:musicId 两项
 * 让 DlnaHelper 认出渲染器正在放的是不是自己发的歌.
 */
public class DlnaUtils {

    public static String play(long musicId, String name, String album, String artistName, String imageUrl, String duration, String url) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:netease=\"urn:cloudmusic:dlna\">"
                + "<item id=\"" + musicId + "\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + escape(name) + "</dc:title>"
                + "<upnp:artist>" + escape(artistName) + "</upnp:artist>"
                + "<upnp:album>" + escape(album) + "</upnp:album>"
                + "<upnp:albumArtURI>" + escape(imageUrl) + "</upnp:albumArtURI>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<neteasemusicdlna>1</neteasemusicdlna>"
                + "<netease:musicId>" + musicId + "</netease:musicId>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"" + escape(duration) + "\">" + escape(url) + "</res>"
                + "</item></DIDL-Lite>";
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
