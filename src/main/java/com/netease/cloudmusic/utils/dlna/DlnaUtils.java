/*
 * Builds the DIDL-Lite XML metadata for one track from its id, title, artist, album, cover URL,
 * duration and stream URL, escaping every text value so it can sit inside an element or attribute.
 */
package com.netease.cloudmusic.utils.dlna;

/**
 * The DIDL-Lite description sent to the renderer with the URL. Its neteasemusicdlna and netease:musicId entries
 * let DlnaHelper tell whether the renderer plays a song it sent itself.
 */
public class DlnaUtils {

    /**
     * The id appears twice, as the item id and as netease:musicId; both are digits from the long
     * and are not escaped. A null text field gives an empty element, such as
     * <upnp:album></upnp:album>.
     */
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

    /**
     * Null becomes "" instead of the text "null".
     */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; "Tom & Jerry's" becomes "Tom &amp; Jerry&apos;s".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
