/*
 * Bridges two JSON libraries: fastjson reads and writes whole objects and lists from text or
 * files, while org.json trees are copied into objects by reflection or parsed field by field into
 * albums, artists and ringtone URLs. Most entry points catch their own failures and return a
 * fallback (null, false, "" or an empty collection) instead of throwing. parseAlbum and
 * jsonArrayToStringList are the exceptions: they pass JSONException on to the caller.
 * fromJsonObject, jsonObjectToMap and jsonArrayToList recurse into each other, so nested JSON
 * becomes nested Maps and Lists.
 */
package com.netease.cloudmusic.utils;

import com.alibaba.fastjson.JSON;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.RingtoneUrl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers: reads and writes objects with fastjson, fills objects and parses albums, artists
 * and ringtone URLs from org.json, and converts between string lists and org.json arrays.
 */
public class JsonUtils {

    public static JSONArray stringListToJson(List<String> list) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array rather than null.
        if (list != null) {
            for (String s : list) {
                array.put(s);
            }
        }
        return array;
    }

    /** An empty array or null gives an empty list; JSON null items are skipped */
    public static ArrayList<String> jsonToStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    // optString turns non-string items into text, so a number 5 becomes "5".
                    list.add(array.optString(i));
                }
            }
        }
        return list;
    }

    public static ArrayList<String> toStringList(JSONArray array) {
        return jsonToStringList(array);
    }

    public static <T> T parseObjectFromFile(Class<T> clazz, String filePath) {
        // Any failure, whether reading the file or parsing it, is printed and turned into null.
        try {
            return JSON.parseObject(TextFileUtils.readFileText(filePath), clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T parseObjectFromJson(Class<T> clazz, String json) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false when object is null, the path is blank or writing throws; otherwise it returns
     * whatever TextFileUtils.writeFile reports.
     */
    public static boolean saveObjectToFile(Object object, String filePath) {
        boolean saved = false;
        if (object != null) {
            if (!StringUtils.isBlank(filePath)) {
                try {
                    saved = TextFileUtils.writeFile(filePath, JSON.toJSONString(object));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    /**
     * Needs a no-argument constructor that newInstance can call. JSON keys are matched to field
     * names only, and fields without a key keep their default values.
     */
    public static <T> T fromJsonObject(Class<T> clazz, JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {
            T t = clazz.newInstance();
            // Walks from the concrete class up to, but not including, Object, so inherited fields
            // are filled too; a subclass's fields are visited before its superclass's.
            for (Class<?> clz = t.getClass(); clz != null && clz != Object.class; clz = clz.getSuperclass()) {
                Field[] fields = clz.getDeclaredFields();
                for (Field field : fields) {
                    if (!field.isSynthetic()) {
                        field.setAccessible(true);
                        String fieldName = field.getName();
                        if (jsonObject.has(fieldName)) {
                            // Map and List fields get converted copies. This relies on
                            // optJSONObject and optJSONArray returning null when the value has
                            // another type, which leaves the field null.
                            if (Map.class.isAssignableFrom(field.getType())) {
                                field.set(t, jsonObjectToMap(jsonObject.optJSONObject(fieldName)));
                            } else if (List.class.isAssignableFrom(field.getType())) {
                                field.set(t, jsonArrayToList(jsonObject.optJSONArray(fieldName)));
                            } else {
                                // JSONObject.NULL becomes a Java null. Any other value is set as
                                // it stands, so it must suit the field's type, because Field.set
                                // throws IllegalArgumentException otherwise and that exception is
                                // not caught here.
                                field.set(t, jsonObject.opt(fieldName) == JSONObject.NULL ? null : jsonObject.opt(fieldName));
                            }
                        }
                    }
                }
            }
            return t;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Map jsonObjectToMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Map map = new HashMap();
        Iterator keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            // A nested object becomes a Map and a nested array becomes a List. Everything else is
            // stored as opt returns it, so a JSON null stays JSONObject.NULL here, unlike in
            // fromJsonObject.
            Object value = jsonObject.optJSONObject(key) != null ? jsonObjectToMap(jsonObject.optJSONObject(key)) : jsonObject.optJSONArray(key) != null ? jsonArrayToList(jsonObject.optJSONArray(key)) : jsonObject.opt(key);
            map.put(key, value);
        }
        return map;
    }

    private static List jsonArrayToList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        List list = new ArrayList();
        int i = 0;
        while (i < jsonArray.length()) {
            Object value = jsonArray.optJSONObject(i) != null ? jsonObjectToMap(jsonArray.optJSONObject(i)) : jsonArray.optJSONArray(i) != null ? jsonArrayToList(jsonArray.optJSONArray(i)) : jsonArray.opt(i);
            list.add(value);
            i++;
        }
        return list;
    }

    /**
     * Unlike jsonToStringList, a null array gives null, no item is skipped, and a failing
     * getString throws to the caller.
     */
    public static List<String> jsonArrayToStringList(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        List<String> list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    /**
     * Takes alternating key and value arguments. The loop stops before the last index, so an
     * unpaired trailing key is dropped, and pairs with a null value are left out. For example,
     * ("a", 1, "b", null, "c") gives {"a":1}.
     */
    public static com.alibaba.fastjson.JSONObject buildJsonObject(Object... args) {
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        for (int i = 0; i < args.length - 1; i += 2) {
            Object value = args[i + 1];
            if (value != null) {
                jsonObject.put(args[i].toString(), value);
            }
        }
        return jsonObject;
    }

    public static String buildJsonString(String... args) {
        com.alibaba.fastjson.JSONObject jsonObject = buildJsonObject((Object[]) args);
        return jsonObject == null ? null : jsonObject.toString();
    }

    public static String buildJsonArrayString(String... args) {
        JSONArray jsonArray = new JSONArray();
        for (String value : args) {
            jsonArray.put(value);
        }
        return jsonArray.toString();
    }

    /**
     * The list must not be null; unlike stringListToJson, nothing guards it.
     */
    public static String stringListToJsonArrayString(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        for (String value : list) {
            jsonArray.put(value);
        }
        return jsonArray.toString();
    }

    public static String toJsonString(Object object) {
        try {
            return JSON.toJSONString(object);
        } catch (Exception e) {
            e.printStackTrace();
            // Failure gives an empty string, not null.
            return "";
        }
    }

    public static String collectionToJsonString(Collection<String> strings) {
        return toJsonString(strings);
    }

    public static <T> List<T> parseJsonList(String text, Class<T> clazz) {
        try {
            return JSON.parseArray(text, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList();
        }
    }

    public static com.alibaba.fastjson.JSONArray parseJsonArray(String text) {
        try {
            return JSON.parseArray(text);
        } catch (Exception e) {
            // Unlike parseJsonList, the failure is swallowed without printing.
            return new com.alibaba.fastjson.JSONArray();
        }
    }

    public static Album parseAlbum(JSONObject jsonAlbum) throws JSONException {
        Album album;
        if (jsonAlbum == null) {
            album = new Album();
        } else {
            // A missing id becomes Long.MIN_VALUE; a missing or null name becomes "" and a missing
            // pic becomes 0. A null jsonAlbum gives a default Album with no aliases.
            album = new Album(jsonAlbum.optLong("id", Long.MIN_VALUE), !jsonAlbum.isNull("name") ? jsonAlbum.optString("name", "") : "", jsonAlbum.optLong("pic", 0));
        }
        if (jsonAlbum != null && !jsonAlbum.isNull("alia")) {
            // If "alia" or "tns" is present but not an array, getJSONArray throws a JSONException
            // to the caller.
            album.setAlias(jsonArrayToStringList(jsonAlbum.getJSONArray("alia")));
        }
        if (jsonAlbum != null && !jsonAlbum.isNull("tns")) {
            album.setTransNames(jsonArrayToStringList(jsonAlbum.getJSONArray("tns")));
        }
        return album;
    }

    private static Artist parseArtist(JSONObject jsonObject) throws JSONException {
        Artist artist;
        if (jsonObject == null) {
            artist = new Artist();
        } else {
            // Same defaults as parseAlbum. Translated names go through setTransNamesNew rather
            // than setTransNames.
            artist = new Artist(jsonObject.optLong("id", Long.MIN_VALUE), !jsonObject.isNull("name") ? jsonObject.optString("name", "") : "");
        }
        if (!jsonObject.isNull("alia")) {
            artist.setAlias(jsonArrayToStringList(jsonObject.getJSONArray("alia")));
        }
        if (!jsonObject.isNull("tns")) {
            artist.setTransNamesNew(jsonArrayToStringList(jsonObject.getJSONArray("tns")));
        }
        return artist;
    }

    public static List<Artist> parseArtists(JSONArray jsonArtists) {
        List<Artist> artists = new ArrayList();
        // An item that is not an object, or whose "alia" or "tns" is not an array, is printed and
        // skipped; the remaining artists keep their order.
        for (int i = 0; i < jsonArtists.length(); i++) {
            try {
                artists.add(parseArtist(jsonArtists.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return artists;
    }

    public static List<RingtoneUrl> parseRingtoneUrls(JSONArray array) {
        List<RingtoneUrl> ringtoneUrls = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            try {
                RingtoneUrl ringtoneUrl = parseRingtoneUrl(array.getJSONObject(i));
                // Entries without a type or url give null and are left out of the list.
                if (ringtoneUrl != null) {
                    ringtoneUrls.add(ringtoneUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ringtoneUrls;
    }

    private static RingtoneUrl parseRingtoneUrl(JSONObject jsonObject) {
        // Both "type" and "url" must be present and non-null, or there is no result.
        if (jsonObject == null || jsonObject.isNull("type") || jsonObject.isNull("url")) {
            return null;
        }
        RingtoneUrl ringtoneUrl = null;
        try {
            ringtoneUrl = new RingtoneUrl();
            ringtoneUrl.setUrl(jsonObject.getString("url"));
            // If type cannot be read as an int, the catch below still returns this object, with
            // its url set and its type left unset.
            ringtoneUrl.setType(jsonObject.getInt("type"));
            return ringtoneUrl;
        } catch (JSONException e) {
            e.printStackTrace();
            return ringtoneUrl;
        }
    }
}
