package com.netease.cloudmusic.data.api;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.util.Base64;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.RegionBlockedException;
import com.netease.cloudmusic.fragment.MainPagerRcmdFragment;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.*;
import com.netease.cloudmusic.meta.virtual.*;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.datapackage.DataPackageStatus;
import com.netease.cloudmusic.module.poststatus.LyricsSource;
import com.netease.cloudmusic.module.transfer.upload.nos.UploadInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.utils.ApiInvocationHandler;
import com.netease.mam.org.apache.http.client.methods.HttpPost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server interface. Each call sends a "resource/action" request (for example playlist/detail) to {@link ApiRequest#apiBase},
 * its parameters by name; every reply is {"code":200,"data":...,"page":{...}}: data becomes the method's return type's model,
 * page is written back into the PageValue the caller passed (hasMore, intValue, longValue).
 * A failure throws ApiException (1 server or data error, 2 network error, 3 not found); an expired login throws RegionBlockedException(2).
 * Writes that return an int status give the server's code as it is (200 success), and the callers tell the failure codes apart.
 */
public class ApiClient implements MusicRepository {
    private static final ApiClient instance = new ApiClient();

    /**
     * Calls forwarded by ApiInvocationHandler: an expired guest is restored first, Wi-Fi only refuses calls that aren't cached, and IO/JSON exceptions become ApiException.
     */
    private static final MusicRepository repository = (MusicRepository) Proxy.newProxyInstance(MusicRepository.class.getClassLoader(),
            new Class<?>[]{MusicRepository.class}, new ApiInvocationHandler(instance));

    public static ApiClient getInstance() {
        return instance;
    }

    public static MusicRepository getRepository() {
        return repository;
    }

    public static ApiClient getApi() {
        return instance;
    }

    public static ApiClient getService() {
        return instance;
    }

    public static ApiClient getMusicRepository() {
        return instance;
    }

    protected ApiClient() {
    }

    // ---------------------------------------------------------------- requests

    /**
     * Sends the request and returns the whole reply; a code other than 200 throws by its code.
     */
    private JSONObject call(String path, Object... keyAndValues) {
        return call(path, null, keyAndValues);
    }

    private JSONObject call(String path, RequestCallback callback, Object... keyAndValues) {
        JSONObject reply = send(path, callback, keyAndValues);
        int code = reply.optInt("code", 200);
        if (code == 200) {
            return reply;
        }
        if (code == 301) {
            throw new RegionBlockedException(2);
        }
        throw new ApiException(code == 404 ? 3 : 1, path + ": " + reply.optString("message", String.valueOf(code)));
    }

    /**
     * Writes: return the server's code, throwing for no failure code (a network error aside).
     */
    private int code(String path, Object... keyAndValues) {
        return send(path, null, keyAndValues).optInt("code", 200);
    }

    /**
     * Sign-in calls: on success the reply's user data goes into SessionManager; returns the server's code (such as 501 no such user, 502 wrong password).
     * The answer's data holds the account (its id and the login's type, 1 for a phone), the bound accounts' tokens
     * and the profile; a new account (code -1) has no profile until its nickname is set.
     */
    private int signInWith(String path, Object... keyAndValues) {
        JSONObject reply = send(path, null, keyAndValues);
        int code = reply.optInt("code", 200);
        JSONObject data = reply.optJSONObject("data");
        if ((code == 200 || code == -1) && data != null) {
            if (data.optJSONObject("account") != null) {
                SessionManager.getInstance().setAccount(bind(data.optJSONObject("account"), Account.class));
            }
            if (data.optJSONArray("bindings") != null) {
                AccountBindingHelper.saveTokensFromJson(data.optJSONArray("bindings"));
            }
            if (data.optJSONObject("profile") != null) {
                SessionManager.getInstance().setProfile(bind(data.optJSONObject("profile"), Profile.class));
            }
        }
        return code;
    }

    private JSONObject send(String path, RequestCallback callback, Object... keyAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i + 1 < keyAndValues.length; i += 2) {
            Object value = toParam(keyAndValues[i + 1]);
            if (value != null) {
                params.put((String) keyAndValues[i], value.toString());
            }
        }
        ApiRequest request = new ApiRequest(path, params);
        if (callback != null) {
            HttpPost post = new HttpPost();
            request.setRequest(post);
            callback.onRequest(post);
        }
        String body;
        try {
            body = request.execute2().getResponseString();
        } catch (IOException e) {
            throw new ApiException(2, e.getMessage());
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ApiException(1, "bad reply of " + path);
        } catch (NullPointerException e) {
            throw new ApiException(1, "empty reply of " + path);
        }
    }

    private static List<Long> idsOf(Collection<MusicInfo> musics) {
        List<Long> ids = new ArrayList<Long>();
        for (MusicInfo music : musics) {
            ids.add(music.getId());
        }
        return ids;
    }

    /**
     * Request parameters: numbers, booleans and strings go as they are, collections and arrays as JSON arrays, bitmaps as PNG in Base64, models as their JSON.
     */
    private static Object toParam(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof byte[]) {
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        if (value instanceof Bitmap) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        return toJson(value);
    }

    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONObject
                || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(Array.get(value, i)));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
            } else if (value instanceof SparseIntArray) {
                SparseIntArray sparse = (SparseIntArray) value;
                for (int i = 0; i < sparse.size(); i++) {
                    json.put(String.valueOf(sparse.keyAt(i)), sparse.valueAt(i));
                }
            } else if (value instanceof LongSparseArray) {
                LongSparseArray<?> sparse = (LongSparseArray<?>) value;
                for (int i = 0; i < sparse.size(); i++) {
                    json.put(String.valueOf(sparse.keyAt(i)), toJson(sparse.valueAt(i)));
                }
            } else if (value instanceof Pair) {
                return new JSONArray().put(toJson(((Pair<?, ?>) value).first)).put(toJson(((Pair<?, ?>) value).second));
            } else {
                // A model sends only its plain properties (id, name, numbers), enough for the server to find and update its record
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers()) || name.equals("getClass")) {
                        continue;
                    }
                    Class<?> type = method.getReturnType();
                    if (!(type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class) || type == void.class) {
                        continue;
                    }
                    String key = name.startsWith("get") && name.length() > 3 ? name.substring(3) : name.startsWith("is") && name.length() > 2 ? name.substring(2) : null;
                    if (key == null) {
                        continue;
                    }
                    try {
                        Object result = method.invoke(value);
                        if (result != null) {
                            json.put(Character.toLowerCase(key.charAt(0)) + key.substring(1), result);
                        }
                    } catch (Exception e) {
                        // Properties that fail to read are left out
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // ---------------------------------------------------------------- replies

    /**
     * Takes the reply's data, and writes its page into the caller's PageValue.
     */
    @SuppressWarnings("unchecked")
    private static <T> T data(JSONObject reply, Type type, PageValue page) {
        if (page != null) {
            JSONObject pageJson = reply.optJSONObject("page");
            if (pageJson != null) {
                bindInto(page, pageJson);
            }
        }
        return (T) convert(reply.opt("data"), type);
    }

    private static <T> T data(JSONObject reply, Type type) {
        return data(reply, type, null);
    }

    /**
     * Builds a generic type from a raw type and its arguments, such as type(List.class, MusicInfo.class).
     */
    private static Type type(final Class<?> raw, final Type... args) {
        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return args;
            }

            @Override
            public Type getRawType() {
                return raw;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }

    /**
     * Converts a JSON value to the given type: primitives, strings, arrays, List/Set/Map, LongSparseArray, Pair and models.
     * A model uses its own JSON parser first (static, taking a JSONObject), else the setters by property name.
     * For an Object target, an object with "_type" becomes the model of that class name (under meta or meta.virtual).
     */
    static Object convert(Object json, Type type) {
        if (json == JSONObject.NULL) {
            json = null;
        }
        Class<?> raw = rawType(type);
        if (raw.isPrimitive() || raw == Integer.class || raw == Long.class || raw == Boolean.class || raw == Double.class || raw == Float.class
                || raw == Short.class) {
            return toPrimitive(json, raw);
        }
        if (json == null) {
            return null;
        }
        if (raw == String.class || raw == CharSequence.class) {
            return json instanceof String ? json : json.toString();
        }
        if (raw == JSONObject.class || raw == JSONArray.class) {
            return raw.isInstance(json) ? json : null;
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(json.toString())) {
                    return constant;
                }
            }
            return null;
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (raw.isArray()) {
            Type component = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            JSONArray array = toArray(json);
            Object result = Array.newInstance(rawType(component), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, convert(array.opt(i), component));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> result = Set.class.isAssignableFrom(raw) ? new HashSet<Object>() : new ArrayList<Object>();
            JSONArray array = toArray(json);
            for (int i = 0; i < array.length(); i++) {
                result.add(convert(array.opt(i), arg(args, 0)));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> result = raw == ArrayMap.class ? new ArrayMap<Object, Object>() : raw == LinkedHashMap.class ? new LinkedHashMap<Object, Object>()
                    : new HashMap<Object, Object>();
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                for (int i = 0; i < array.length(); i++) {
                    result.put(convert(String.valueOf(i), arg(args, 0)), convert(array.opt(i), arg(args, 1)));
                }
            } else if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(convert(key, arg(args, 0)), convert(object.opt(key), arg(args, 1)));
                }
            }
            return result;
        }
        if (raw == LongSparseArray.class) {
            LongSparseArray<Object> result = new LongSparseArray<Object>();
            if (json instanceof JSONObject && ((JSONObject) json).has("id")) {
                // A single object
                result.put(((JSONObject) json).optLong("id"), convert(json, arg(args, 0)));
            } else if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(Long.parseLong(key), convert(object.opt(key), arg(args, 0)));
                }
            } else {
                JSONArray array = toArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    result.put(item != null ? item.optLong("id", i) : i, convert(array.opt(i), arg(args, 0)));
                }
            }
            return result;
        }
        if (raw == Pair.class) {
            JSONArray array = toArray(json);
            return Pair.create(convert(array.opt(0), arg(args, 0)), convert(array.opt(1), arg(args, 1)));
        }
        if (raw == Object.class || raw == Serializable.class) {
            return toObject(json);
        }
        if (json instanceof JSONObject) {
            return bind((JSONObject) json, namedSubclass((JSONObject) json, raw));
        }
        return raw.isInstance(json) ? json : null;
    }

    /**
     * The class that an object's "_type" names where it is one of raw's kind (a comment list's SpecialComment), else raw.
     */
    private static Class<?> namedSubclass(JSONObject json, Class<?> raw) {
        String typeName = json.optString("_type", null);
        for (String pkg : new String[]{"com.netease.cloudmusic.meta.", "com.netease.cloudmusic.meta.virtual."}) {
            try {
                Class<?> named = typeName == null ? raw : Class.forName(pkg + typeName);
                return raw.isAssignableFrom(named) ? named : raw;
            } catch (ClassNotFoundException e) {
                // Tries the next package
            }
        }
        return raw;
    }

    private static Type arg(Type[] args, int index) {
        if (index >= args.length) {
            return Object.class;
        }
        Type arg = args[index];
        return arg instanceof WildcardType ? ((WildcardType) arg).getUpperBounds()[0] : arg;
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawType(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            return rawType(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static JSONArray toArray(Object json) {
        if (json instanceof JSONArray) {
            return (JSONArray) json;
        }
        JSONArray array = new JSONArray();
        if (json instanceof JSONObject) {
            // An object taken as its values
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                array.put(object.opt(keys.next()));
            }
        } else if (json != null) {
            array.put(json);
        }
        return array;
    }

    /**
     * Numbers, booleans and strings convert among themselves; a list becomes its length as an int and whether it is empty as a boolean; an object becomes its id as an int/long.
     */
    private static Object toPrimitive(Object json, Class<?> raw) {
        if (raw == boolean.class || raw == Boolean.class) {
            if (json instanceof Boolean) {
                return json;
            }
            if (json instanceof Number) {
                return ((Number) json).intValue() != 0;
            }
            if (json instanceof JSONArray) {
                return ((JSONArray) json).length() > 0;
            }
            if (json instanceof JSONObject) {
                return true;
            }
            return json != null && Boolean.parseBoolean(json.toString());
        }
        double number = 0;
        if (json instanceof Number) {
            number = ((Number) json).doubleValue();
        } else if (json instanceof Boolean) {
            number = (Boolean) json ? 1 : 0;
        } else if (json instanceof JSONArray) {
            number = ((JSONArray) json).length();
        } else if (json instanceof JSONObject) {
            number = ((JSONObject) json).optLong("id");
        } else if (json != null) {
            try {
                number = Double.parseDouble(json.toString());
            } catch (NumberFormatException e) {
                number = 0;
            }
        }
        if (raw == long.class || raw == Long.class) {
            return json instanceof Number ? ((Number) json).longValue() : (long) number;
        }
        if (raw == double.class || raw == Double.class) {
            return number;
        }
        if (raw == float.class || raw == Float.class) {
            return (float) number;
        }
        if (raw == short.class || raw == Short.class) {
            return (short) number;
        }
        return (int) number;
    }

    private static Object toObject(Object json) {
        if (json instanceof JSONObject) {
            String typeName = ((JSONObject) json).optString("_type", null);
            if (typeName != null) {
                for (String pkg : new String[]{"com.netease.cloudmusic.meta.", "com.netease.cloudmusic.meta.virtual."}) {
                    try {
                        return bind((JSONObject) json, Class.forName(pkg + typeName));
                    } catch (ClassNotFoundException e) {
                        // Tries the next package
                    }
                }
            }
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toObject(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json;
    }

    /**
     * Builds a model: with its JSON parser where it has one, else a new object with its properties set.
     */
    static <T> T bind(JSONObject json, Class<T> clazz) {
        for (Method method : clazz.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // MusicInfo.buildMusicInfoByJsonMeta reads the JSON of a song file's tag, not a song in an API reply
            if (Modifier.isStatic(method.getModifiers()) && params.length == 1 && params[0] == JSONObject.class && clazz.isAssignableFrom(method.getReturnType())
                    && !method.getName().equals("buildMusicInfoByJsonMeta")) {
                try {
                    T parsed = clazz.cast(method.invoke(null, json));
                    if (parsed != null) {
                        return parsed;
                    }
                } catch (Exception e) {
                    // When the parser fails, the properties are set one by one
                }
            }
        }
        try {
            T object = newModel(clazz, json);
            bindInto(object, json);
            return object;
        } catch (Exception e) {
            throw new ApiException(1, "cannot build " + clazz.getSimpleName() + ": " + e);
        }
    }

    /**
     * Makes a new model: by its no-argument constructor; else by its one constructor: one taking only the id (such as AlarmInfo(int)) gets the id,
     * one made of a parent model plus some numbers (such as ArtistLive(Artist, int)) gets the parent model built from the same JSON, the numbers set by setters afterwards.
     */
    private static <T> T newModel(Class<T> clazz, JSONObject json) throws Exception {
        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            if (constructor.getParameterTypes().length == 0) {
                constructor.setAccessible(true);
                return clazz.cast(constructor.newInstance());
            }
        }
        Class<?>[] params = constructors.length == 1 ? constructors[0].getParameterTypes() : new Class<?>[0];
        if (params.length == 0 || !params[0].isPrimitive() && params[0] != clazz.getSuperclass()) {
            throw new NoSuchMethodException(clazz.getName() + "()");
        }
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            if (i > 0 && !params[i].isPrimitive()) {
                throw new NoSuchMethodException(clazz.getName() + "()");
            }
            args[i] = i == 0 && !params[0].isPrimitive() ? bind(json, params[0]) : toPrimitive(i == 0 ? json.opt("id") : null, params[i]);
        }
        constructors[0].setAccessible(true);
        return clazz.cast(constructors[0].newInstance(args));
    }

    /**
     * Calls the setter of each JSON key's name ("name" calls setName), the value converted to the setter's parameter type.
     */
    static void bindInto(Object target, JSONObject json) {
        Map<String, Method> setters = new HashMap<String, Method>();
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1 && !Modifier.isStatic(method.getModifiers())) {
                setters.put(method.getName().substring(3).toLowerCase(), method);
            }
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Method setter = setters.get(key.toLowerCase());
            if (setter == null) {
                continue;
            }
            try {
                setter.invoke(target, convert(json.opt(key), setter.getGenericParameterTypes()[0]));
            } catch (Exception e) {
                // Properties of a type that doesn't fit are skipped, the rest set as usual
            }
        }
    }

    // ---------------------------------------------------------------- calls
    @Override
    public int getTrackCount(long userId) {
        return code("user/unblock", "userId", userId);
    }

    @Override
    public PlayList getPlaylist(long id) {
        return data(call("playlist/detail", "id", id), PlayList.class);
    }

    @Override
    public boolean isBlocked(long id) {
        return code("playlist/delete", "id", id) == 200;
    }

    @Override
    public int getSongCount(long userId) {
        return code("user/block", "userId", userId);
    }

    @Override
    public int getLevel(long userId) {
        return code("user/unfollow", "userId", userId);
    }

    @Override
    public boolean deletePrivateMessage(long id) {
        return code("message/delete", "id", id) == 200;
    }

    @Override
    public PlayList getPlayList(long id) {
        return data(call("playlist/detail", "id", id), PlayList.class);
    }

    @Override
    public LongSparseArray<SongPrivilege> fetchAlbumPrivileges(long id) {
        return data(call("song/privilege", "id", id), type(LongSparseArray.class, SongPrivilege.class));
    }

    @Override
    public PlayList getPlaylistDetail(long id) {
        return data(call("playlist/detail", "id", id), PlayList.class);
    }

    @Override
    public List<ProgramBitrateInfo> getBitrates(long programId) {
        // the bit rates the program's main song can be downloaded at, each with its file's size
        return data(call("program/bitrates", "programId", programId), type(List.class, ProgramBitrateInfo.class));
    }

    @Override
    public LiveToplist getLiveToplist(long liveId) {
        return data(call("live/toplist", "liveId", liveId), LiveToplist.class);
    }

    @Override
    public int getCountById(long userId) {
        return code("user/follow", "userId", userId);
    }

    @Override
    public void clearNewProgramCount(long radioId) {
        // the subscribed radio was tapped in My radios: none of its programs out until now is new
        call("radio/clearnewprograms", "radioId", radioId);
    }

    @Override
    public void logHearingInterrupt(long sourceId) {
        call("hearing/interrupt", "sourceId", sourceId);
    }

    @Override
    public List<ConcertInfo> getArtistConcerts(long artistId) {
        return data(call("artist/concerts", "artistId", artistId), type(List.class, ConcertInfo.class));
    }

    @Override
    public List<Long> getTripleIds(long programId) {
        // the likes the lockable program still needs, the ms until the radio page asks again, its lock state
        return data(call("program/unlockprogress", "programId", programId), type(List.class, Long.class));
    }

    @Override
    public Object[] fetchExtras(long id) throws IOException, JSONException {
        return data(call("misc/list", "id", id), Object[].class);
    }

    @Override
    public ThemeInfo getThemeInfo(long id) {
        return data(call("theme/detail", "id", id), ThemeInfo.class);
    }

    @Override
    public int getIncreasedPoints(long accountType) {
        // the points that binding an account of the type earned, as getCountForType asks
        return ApiClient.<Integer>data(call("sns/points", "type", accountType), int.class);
    }

    @Override
    public int getRank(long playlistId) {
        return code("playlist/unsubscribe", "id", playlistId);
    }

    @Override
    public List<Profile> fetchBlacklist(long userId) {
        return data(call("user/blacklist", "userId", userId), type(List.class, Profile.class));
    }

    @Override
    public Subject getSubject(long id) {
        return data(call("subject/detail", "id", id), Subject.class);
    }

    @Override
    public String getCopyrightToast(long songId) {
        return data(call("song/copyrighttoast", "songId", songId), String.class);
    }

    @Override
    public int setPlayListPrivacy(long id) {
        return code("playlist/update", "id", id);
    }

    @Override
    public List<ArtistInfoGroup> getArtistInfoGroups(long artistId) {
        return data(call("artist/infogroups", "artistId", artistId), type(List.class, ArtistInfoGroup.class));
    }

    @Override
    public JSONArray fetchJsonList(long id) throws IOException, JSONException {
        return data(call("misc/detail", "id", id), JSONArray.class);
    }

    @Override
    public int reportMusicBug(int reportCode, int scene, long id, String text) {
        return code("song/log", "type", reportCode, "type2", scene, "id", id, "text", text);
    }

    @Override
    public int getPlatformShareInfo(int platform, long resourceId) {
        // the points that a share to the platform (platform: 2 Weibo, 3 WeChat, 4 QQ) earned
        return ApiClient.<Integer>data(call("share/points", "platform", platform, "resourceId", resourceId), int.class);
    }

    @Override
    public int updateLocation(long schoolId, double lat, double lng) {
        // the school the user chose, and where it was chosen
        return code("school/choose", "schoolId", schoolId, "lat", lat, "lng", lng);
    }

    @Override
    public int optTrack(long eventId, long actId, long userId, int op, String text, long extraId) {
        if (op == 4) {
            // TrackOptTask.OP_DELETE: the signed-in user's own post, by its id and its poster's; a code other than 200 deleted nothing
            return code("event/delete", "eventId", eventId, "userId", userId);
        }
        if (op == 5) {
            // TrackOptTask.OP_REPORT_EXTRA_ID: an artist (extraId) taken off the friends page's 推荐歌手, not recommended to the user any more
            return code("rcmdartist/remove", "artistId", extraId);
        }
        if (op == 3) {
            // TrackOptTask.OP_CLOSE_ACTIVITY: the topic recommended in the friends' feed (its actId), kept out of the signed-in user's feed
            return code("activity/close", "actId", actId);
        }
        if (op == 1) {
            // TrackOptTask.OP_DISLIKE: 不感兴趣 on a recommended entry of the friends' feed (a post, or a recommended comment by
            // its comment's id), by its id and its poster's; 200 keeps it out of the user's feed
            return code("event/dislike", "trackId", eventId, "userId", userId);
        }
        // TrackAdapter's order: the event, its activity, its poster, the operation (TrackAdapter.OP_*), a text, the extra id of the operation
        return code("event/update", "eventId", eventId, "actId", actId, "userId", userId, "op", op, "text", text, "extraId", extraId);
    }

    @Override
    public int saveComment(long eventId, long userId, String reason) {
        // reports an event: the event's id, its poster's id, the reason
        return code("event/report", "eventId", eventId, "userId", userId, "reason", reason);
    }

    @Override
    public int saveSetting(long songId, long cloudUserId, boolean like, PageValue page) {
        // data: 1 done, -2 the song already was so; page: the liked id (longValue) and the points earned (intValue)
        return ApiClient.<Integer>data(call("song/star", "songId", songId, "cloudUserId", cloudUserId, "like", like), int.class, page);
    }

    @Override
    public int savePage(long playlistId, PageValue page) {
        return code("playlist/subscribe", "id", playlistId);
    }

    @Override
    public int externalLogin(long type, String token) {
        return signInWith("user/login", "type", type, "token", token);
    }

    @Override
    public int saveNameWithType(long id, String text, int type) {
        return code("misc/update", "id", id, "text", text, "type", type);
    }

    @Override
    public int sendMessage(long resourceId, String msgType, String userIds, String msg, long lastTime, String resourceType, String picture, List<PrivateMessageDetail> newerMessages) {
        // PrivateMsgDetailFragment sends no shared resource (0 and null); the kind is "text" or "pic", the receivers a
        // JSON array of user ids. The answer holds the conversation's messages after lastTime, the one sent among them
        JSONObject reply = send("message/send", null, "msgType", msgType, "userIds", userIds, "msg", msg, "time", lastTime, "picture", picture);
        int code = reply.optInt("code", 200);
        if (code == 200 && newerMessages != null) {
            List<PrivateMessageDetail> messages = data(reply, type(List.class, PrivateMessageDetail.class));
            if (messages != null) {
                newerMessages.addAll(messages);
            }
        }
        return code;
    }

    @Override
    public int updatePlayListTags(long id, List<String> tags) {
        return code("playlist/updatetags", "id", id, "tags", tags);
    }

    @Override
    public int doLike(LikeTask.LikeType likeType) {
        String name = likeType.name();
        // LikeTrack, UnLikeComment and so on: the prefix is the action, the rest the resource
        boolean like = !name.toLowerCase().startsWith("unlike");
        String target = name.substring(like ? 4 : 6).toLowerCase();
        String resource = target.equals("track") ? "event" : target.equals("concert") ? "artist" : target;
        // a comment is named by its thread and id, the rest by their thread (label);
        // the reply's data is 1 done or 2 already so, anything else is 3 (failed)
        JSONObject reply = send(resource + (like ? "/like" : "/unlike"), null, "threadId", likeType.getLabel(), "commentId", target.equals("comment") ? likeType.getId() : null);
        return reply.optInt("code", 200) == 200 ? reply.optInt("data", 3) : 3;
    }

    @Override
    public int addRadio(Radio radio, int type) {
        // type is the source: 1 subscribe, 2 unsubscribe; 1 on success
        int code = code(type == 2 ? "radio/unsubscribe" : "radio/subscribe", "id", radio.getRadioId());
        return code == 200 ? 1 : code;
    }

    @Override
    public int removeComment(String threadId, long resourceId, int resourceType, long commentId) {
        // 1 when deleted
        int code = code("comment/delete", "threadId", threadId, "resourceId", resourceId, "resourceType", resourceType, "commentId", commentId);
        return code == 200 ? 1 : code;
    }

    @Override
    public int forwardTrack(String msg, long eventId, long userId) {
        // a forward: its words, the event forwarded and its poster
        return code("event/forward", "msg", msg, "eventId", eventId, "userId", userId);
    }

    @Override
    public int addUserAction(String content, long commentId, String origin, boolean anonymous, String reason) {
        // reports a comment
        return code("comment/report", "content", content, "commentId", commentId, "origin", origin, "anonymous", anonymous, "reason", reason);
    }

    @Override
    public int cellphoneLogin(String phone, String password) {
        return signInWith("user/login", "phone", phone, "password", password);
    }

    @Override
    public int addSongToPlaylist(String nickname, String signature, int gender, int province, int city, long birthday, PageValue page) {
        // saves the signed-in user's profile; page gets the points that completing it earned
        JSONObject reply = send("user/profile", null, "nickname", nickname, "signature", signature, "gender", gender, "province", province,
                "city", city, "birthday", birthday);
        data(reply, Object.class, page);
        return reply.optInt("code", 200);
    }

    @Override
    public int resetPassword(String phone, String password, String captcha) {
        return code("user/password", "phone", phone, "password", password, "captcha", captcha);
    }

    @Override
    public int registerByCellphone(String phone, String password, String captcha, String nickname) {
        return signInWith("user/register", "phone", phone, "password", password, "captcha", captcha, "nickname", nickname);
    }

    @Override
    public int submitNickname(String account, String nickname, String location, String description, int gender, String extraInfo) {
        return signInWith("user/nickname", "account", account, "nickname", nickname, "location", location, "description", description, "gender", gender, "extraInfo", extraInfo);
    }

    @Override
    public int sortPlaylists(ArrayList<Long> ids, boolean flag) {
        return code("playlist/update", "ids", ids, "flag", flag);
    }

    @Override
    public int addAll(Collection<Long> artistIds) {
        return ApiClient.<Integer>data(call("artist/subscribe", "artistIds", artistIds), int.class);
    }

    @Override
    public int sortTracks(Collection<Long> ids, long id) {
        return code("playlist/update", "ids", ids, "id", id);
    }

    @Override
    public int subscribeArtists(HashSet<Long> ids) {
        return code("artist/subscribe", "ids", ids);
    }

    @Override
    public int deletePlaylists(HashSet<Long> ids, boolean flag) {
        return code("playlist/delete", "ids", ids, "flag", flag);
    }

    @Override
    public int syncPlaylist(List<Long> ids, List<Long> ids2, long id, String text, Map<Long, List<Long>> map) {
        return code("playlist/update", "ids", ids, "ids2", ids2, "id", id, "text", text, "map", map);
    }

    @Override
    public long createPlaylist(String name, String description, ArrayList<Long> songIds, long userId, long privacy, long category, long origin, ArrayList<Integer> trackCounts) {
        return ApiClient.<Long>data(call("playlist/create", "name", name, "description", description, "songIds", songIds, "userId", userId, "privacy", privacy, "category", category, "origin", origin, "trackCounts", trackCounts), long.class);
    }

    @Override
    public LongSparseArray<SongUrlInfo> requestSongUrls(List<Long> ids, int bitrate, List<Long> snapshotIds, boolean flag, RequestCallback callback) {
        return data(call("song/url", callback, "ids", ids, "br", bitrate, "snapshotIds", snapshotIds), type(LongSparseArray.class, SongUrlInfo.class));
    }

    @Override
    public Pair<Integer, String> sendBarrage(long liveId, int color, String content, long artistId) {
        return data(call("live/barrage", "liveId", liveId, "color", color, "content", content, "artistId", artistId), type(Pair.class, Integer.class, String.class));
    }

    @Override
    public Artist getArtistDetail(long id) {
        return data(call("artist/detail", "id", id), Artist.class);
    }

    @Override
    public LyricInfo getLyric(LyricInfo lyricInfo) {
        return data(call("lyric/detail", "musicId", lyricInfo.getMusicId(), "version", lyricInfo.getLyricVersion()), LyricInfo.class);
    }

    @Override
    public LyricInfo getLyric(LyricInfo lyricInfo, long userId) {
        return data(call("lyric/detail", "musicId", lyricInfo.getMusicId(), "version", lyricInfo.getLyricVersion(), "userId", userId), LyricInfo.class);
    }

    @Override
    public MusicInfo identifyMusic(String artist, String album, String title, int sampleRate, List<byte[]> chunks) {
        // a local file's tags (artist, album, title) and its decoded start (16-bit PCM at sampleRate Hz): the song it is, or none
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            pcm.write(chunk, 0, chunk.length);
        }
        return data(call("song/identifyfile", "artist", artist, "album", album, "title", title, "sampleRate", sampleRate,
                "pcm", pcm.toByteArray()), MusicInfo.class);
    }

    @Override
    public PageValue likeSportFmSong(long songId, int source, String alg, boolean like, int sourceType, int progress) {
        return data(call("song/like", "songId", songId, "source", source, "alg", alg, "like", like, "sourceType", sourceType, "progress", progress), PageValue.class);
    }

    @Override
    public PlayList fetchPlayListUpdate(long id, long trackUpdateTime, LinkedHashMap<Long, MusicExtraInfo> unmatchedMusics, LinkedHashMap<Long, Integer> trackVersions, LongSparseArray<SongPrivilege> privileges) {
        return data(call("playlist/detail", "id", id, "trackUpdateTime", trackUpdateTime, "unmatchedMusics", unmatchedMusics, "trackVersions", trackVersions, "privileges", privileges), PlayList.class);
    }

    @Override
    public Profile refreshProfile(Profile profile, String[] names) {
        return data(call("user/detail", "profile", profile, "names", names), Profile.class);
    }

    @Override
    public PushMessage fetchPushMessage(boolean flag) {
        return data(call("push/counts"), PushMessage.class);
    }

    @Override
    public Radio applyForRadio(String name, long categoryId, String desc, long coverDocId, PageValue page) {
        return data(call("radio/create", "name", name, "categoryId", categoryId, "desc", desc, "coverDocId", coverDocId), Radio.class, page);
    }

    @Override
    public SportFM getSportFmResult(List<Long> songIds, int duration, int stepRate, int type3, int steps, int averageStepRate) {
        // SportRadioFinishActivity's order: the songs played, the seconds run, the step rate, 0, the steps, the average step rate
        return data(call("song/sportresult", "songIds", songIds, "duration", duration, "stepRate", stepRate, "steps", steps, "averageStepRate", averageStepRate), SportFM.class);
    }

    @Override
    public UserTrack getUserTrack(long userId, long eventId) {
        return data(call("event/detail", "userId", userId, "eventId", eventId), UserTrack.class);
    }

    @Override
    public UserTrack refreshUserTrack(String text, int type, UserTrack userTrack) {
        return data(call("event/detail", "text", text, "type", type, "userTrack", userTrack), UserTrack.class);
    }

    @Override
    public SongUrlInfo getSongUrl(long songId, int bitrate, long cloudUserId, boolean flag) {
        // the download url of the song at the bit rate (bitrate): code 200, or -105 for a fee song not paid
        return data(call("song/downloadurl", "songId", songId, "br", bitrate), SongUrlInfo.class);
    }

    @Override
    public VideoInfo getMvUrl(long mvId, int bitrate, boolean flag) {
        return data(call("mv/url", "mvId", mvId, "br", bitrate), VideoInfo.class);
    }

    @Override
    public Object fetchObject(int type, long songId, String alg) {
        // type 4 (the only one sent here): the daily songs without the song the user dislikes
        return data(call("song/dislike", "songId", songId, "alg", alg), Object.class);
    }

    @Override
    public Object fetchObjectWithIds(int type, long entryId, String alg, List<Long> shownIds, List<Long> recentSongIds) {
        // the recommendation entry that takes the disliked one's place, or a message
        return data(call("rcmd/dislike", "requestType", type, "entryId", entryId, "alg", alg, "shownIds", shownIds, "recentSongIds", recentSongIds), Object.class);
    }

    @Override
    public String uploadImage(Bitmap image) {
        return data(call("image/upload", "image", image), String.class);
    }

    @Override
    public String uploadImageWithId(Bitmap image, long playlistId) {
        // the new cover of the user's playlist playlistId (the playlist editor's); the answer is the cover's address
        return data(call("playlist/cover", "playlistId", playlistId, "cover", image), String.class);
    }

    @Override
    public String uploadImagePaged(Bitmap image, PageValue page) {
        // the user's new avatar (the profile editor's); the answer is its address
        return data(call("user/avatar", "avatar", image), String.class, page);
    }

    @Override
    public String getKeyValue(String codeKey, int type, long userId) {
        // type 1: the code was scanned (answers the platform that shows it), 2: authorize that sign-in, 3: refuse it
        return data(call(type == 1 ? "qrlogin/scan" : type == 2 ? "qrlogin/authorize" : "qrlogin/cancel", "codeKey", codeKey, "userId", userId), String.class);
    }

    @Override
    public ArrayList<Comment> fetchComments(String text, int limit, int offset, PageValue page) {
        return data(call("comment/list", "text", text, "limit", limit, "offset", offset), type(ArrayList.class, Comment.class), page);
    }

    @Override
    public HashMap<String, List<Radio>> getRadioMap(int limit, long offset, PageValue page) {
        return data(call("radio/mine", "limit", limit, "offset", offset), type(HashMap.class, String.class, type(List.class, Radio.class)), page);
    }

    @Override
    public HashMap<String, ArrayList<Comment>> getComments(String threadId, long resourceId, int resourceType, int limit, long time, PageValue page, long commentId) {
        // The comment page: the thread id (or the resource type and id), the page size, the time of the previous page's last comment, the comment to find
        return data(call("comment/thread", "threadId", threadId, "resourceId", resourceId, "resourceType", resourceType, "limit", limit, "time", time, "commentId", commentId), type(HashMap.class, String.class, type(ArrayList.class, Comment.class)), page);
    }

    @Override
    public List<Pair<String, String>> getCommonProblems() {
        return data(call("faq/list"), type(List.class, type(Pair.class, String.class, String.class)));
    }

    @Override
    public List<NearbyTrack> getNearbyTracks(double lat, double lng, int limit) {
        return data(call("event/list", "lat", lat, "lng", lng, "limit", limit), type(List.class, NearbyTrack.class));
    }

    @Override
    public List<NearbyTrack> getFirstNearbyTracks(double lat, double lng, int type, int limit, int offset, String text, int type2, PageValue page) {
        return data(call("event/list", "lat", lat, "lng", lng, "limit", limit, "offset", offset, "type", type, "text", text, "type2", type2), type(List.class, NearbyTrack.class), page);
    }

    @Override
    public List<MusicInfo> getNewMusic(int areaType) {
        // areaType: the area (NewMusicFragment's MUSIC_TYPE: 7 华语, 96 欧美, 16 韩国, 8 日本)
        return data(call("song/newest", "areaType", areaType), type(List.class, MusicInfo.class));
    }

    @Override
    public List<Artist> getArtistList(int category, int initial, int offset, int limit, PageValue page) {
        // ArtistListActivity's order: the category, the letter (-1 hot, 0 other, else its char code), the offset, the page size
        return data(call("artist/category", "category", category, "initial", initial, "offset", offset, "limit", limit), type(List.class, Artist.class), page);
    }

    @Override
    public List<Profile> getProfiles(int category, int limit, int offset, PageValue page) {
        JSONObject reply = call("user/category", "category", category, "limit", limit, "offset", offset);
        List<Profile> result = data(reply, type(List.class, Profile.class), page);
        if (page != null && reply.optJSONObject("page") != null) {
            // the counts of the star users and the talents, as the int[] the star user screen reads
            page.setObject(convert(reply.optJSONObject("page").opt("object"), int[].class));
        }
        return result;
    }

    @Override
    public List<ExternalFriend> getExternalFriends(int limit, int offset, PageValue page) {
        return data(call("user/external", "limit", limit, "offset", offset), type(List.class, ExternalFriend.class), page);
    }

    @Override
    public List<Profile> getHotUserBillboard(int limit, int offset, PageValue page, PageValue page2) {
        return data(call("user/hotrank", "limit", limit, "offset", offset), type(List.class, Profile.class), page2);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MV> getFilteredMvs(int limit, int offset, Map<String, List<String>> filterGroups, Map<String, String> filters, PageValue page, boolean flag) {
        // filters: the chosen value of each filter group; filterGroups (when empty) is filled with the groups and their values
        JSONObject reply = call("mv/filter", "filters", filters, "limit", limit, "offset", offset);
        JSONObject found = reply.optJSONObject("data");
        JSONArray groups = filterGroups.isEmpty() ? found.optJSONArray("tags") : null;
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            filterGroups.put(group.optString("name"), (List<String>) convert(group.optJSONArray("values"), type(List.class, String.class)));
        }
        if (page != null && reply.optJSONObject("page") != null) {
            bindInto(page, reply.optJSONObject("page"));
        }
        return (List<MV>) convert(found.opt("mvs"), type(List.class, MV.class));
    }

    @Override
    public List<Profile> getArtistToplist(int chartType, PageValue page) {
        // the chart (1 华语, 2 欧美, 3 韩国, 4 日本): each row the artist's name, id, picture and score
        return data(call("artist/toplist", "chartType", chartType), type(List.class, Profile.class), page);
    }

    @Override
    public List<MusicRewardInfo> getRewardTopList(int type, boolean flag, int limit, int offset) {
        return data(call("reward/list", "type", type, "flag", flag, "limit", limit, "offset", offset), type(List.class, MusicRewardInfo.class));
    }

    @Override
    public List<Long> getIdList(long resourceId, int resourceType) {
        return data(call("resource/authors", "resourceId", resourceId, "resourceType", resourceType), type(List.class, Long.class));
    }

    @Override
    public List<MV> getArtistMvs(long artistId, int limit, int offset) {
        return data(call("artist/mvs", "artistId", artistId, "limit", limit, "offset", offset), type(List.class, MV.class));
    }

    @Override
    public List<Radio> getCategoryRadios(long id, int limit, int offset, int type, PageValue page) {
        return data(call("radio/list", "id", id, "limit", limit, "offset", offset, "type", type), type(List.class, Radio.class), page);
    }

    @Override
    public List<Pair<String, List<Album>>> fetchSectionedAlbums(long artistId, int limit, int offset, long id2, PageValue page) {
        // offset: the albums listed so far (the page's intValue); each section's [album count, right text] goes to the page's
        // object, which the section titles read
        JSONObject reply = call("album/sections", "artistId", artistId, "limit", limit, "offset", offset);
        List<Pair<String, List<Album>>> result = data(reply, type(List.class, type(Pair.class, String.class, type(List.class, Album.class))), page);
        if (page != null && reply.optJSONObject("page") != null) {
            page.setObject(convert(reply.optJSONObject("page").opt("object"), type(HashMap.class, String.class, type(Pair.class, Integer.class, String.class))));
        }
        return result;
    }

    @Override
    public List<MusicInfo> getArtistMusics(long artistId, int limit, int offset, PageValue page) {
        return data(call("artist/songs", "artistId", artistId, "limit", limit, "offset", offset), type(List.class, MusicInfo.class), page);
    }

    @Override
    public List<Album> fetchAlbums(long id, int limit, int offset, PageValue page, boolean flag) {
        return data(call("album/list", "id", id, "limit", limit, "offset", offset, "flag", flag), type(List.class, Album.class), page);
    }

    @Override
    public List<Profile> getProfilesFlag(long userId, int limit, int offset, boolean flag, PageValue page) {
        return data(call("user/follows", "userId", userId, "limit", limit, "offset", offset), type(List.class, Profile.class), page);
    }

    @Override
    public List<Profile> fetchFollowProfiles(long userId, int limit, int offset, boolean flag, PageValue page, boolean flag2) {
        return data(call("user/follows", "userId", userId, "limit", limit, "offset", offset), type(List.class, Profile.class), page);
    }

    @Override
    public List<Program> getRadioPrograms(long id, int limit, int offset, boolean flag, boolean flag2, PageValue page) {
        return data(call("program/list", "id", id, "limit", limit, "offset", offset, "flag", flag, "flag2", flag2), type(List.class, Program.class), page);
    }

    /**
     * A profile's first screen: [profile, bound social networks (type -> home page URL, 2 Sina Weibo, 3 Douban), created radios, columns].
     * counts gets in order: the total collections of the created playlists, the created playlists, the collected playlists, the comments written, the songs listened to.
     */
    @Override
    public List<Object> getObjectList(long userId, int limit, int offset, int[] counts) {
        JSONObject user = call("user/detail", "id", userId).optJSONObject("data");
        Profile profile = (Profile) convert(user, Profile.class);
        SparseArray<String> bindings = new SparseArray<String>();
        JSONObject urls = user != null ? user.optJSONObject("bindings") : null;
        if (urls != null) {
            for (Iterator<String> keys = urls.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bindings.put(Integer.parseInt(key), urls.optString(key));
            }
        }
        List<PlayList> playLists = data(call("playlist/user", "userId", userId), type(List.class, PlayList.class));
        int created = 0;
        int subscribed = 0;
        for (PlayList playList : playLists) {
            if (playList.getCreateUser() != null && playList.getCreateUser().getUserId() == userId) {
                created++;
                subscribed += playList.getBookedCount();
            }
        }
        PageValue comments = new PageValue();
        data(call("comment/list", "userId", userId, "limit", 1), type(List.class, Comment.class), comments);
        counts[0] = subscribed;
        counts[1] = created;
        counts[2] = playLists.size() - created;
        counts[3] = comments.getIntValue();
        counts[4] = (int) profile.getListenSongs();
        List<Object> result = new ArrayList<Object>();
        result.add(profile);
        result.add(bindings);
        result.add(data(call("radio/created", "userId", userId, "limit", limit, "offset", offset), type(List.class, Radio.class)));
        result.add(data(call("column/created", "userId", userId, "limit", limit, "offset", offset), type(List.class, Topic.class)));
        return result;
    }

    @Override
    public List<Profile> getProfileList(long playlistId, int limit, PageValue page) {
        return data(call("playlist/subscribers", "playlistId", playlistId, "limit", limit), type(List.class, Profile.class), page);
    }

    @Override
    public List<MusicInfo> getMusicByName(long id, int limit, String text) {
        return data(call("song/list", "id", id, "limit", limit, "text", text), type(List.class, MusicInfo.class));
    }

    @Override
    public List<MusicInfo> getMusicByNameFiltered(long id, int limit, String text, boolean flag, PageValue page) {
        return data(call("song/list", "id", id, "limit", limit, "text", text, "flag", flag), type(List.class, MusicInfo.class), page);
    }

    @Override
    public List<PrivateMessageDetail> fetchMessages(long userId, long time, int limit, PageValue page) {
        // the conversation with a user: the page before the time given (-1: the latest page)
        return data(call("message/conversation", "userId", userId, "time", time, "limit", limit), type(List.class, PrivateMessageDetail.class), page);
    }

    @Override
    public List<Profile> getProfilesForPair(long radioId, long offset, PageValue page) {
        return data(call("radio/subscribers", "radioId", radioId, "offset", offset), type(List.class, Profile.class), page);
    }

    @Override
    public List<Profile> getFollowedProfiles(long userId, long before, boolean flag, int limit, int offset, int type, PageValue page) {
        return data(call("user/followers", "userId", userId, "before", before, "limit", limit), type(List.class, Profile.class), page);
    }

    @Override
    public List<UserTrack> getFriendTracks(long before, boolean recommend, int limit, PageValue page) {
        // before: the time of the last post shown (-1 the newest page); the posts of the users followed and the user's own before it;
        // recommend: a signed-in user's first page, among whose posts the service sets its recommended entries
        return data(call("event/friends", "before", before, "limit", limit, "recommend", recommend), type(List.class, UserTrack.class), page);
    }

    @Override
    public List<Billboard> fetchBillboards(SparseIntArray sparseIntArray) {
        return data(call("toplist/list"), type(List.class, Billboard.class));
    }

    @Override
    public List<TrackActivity> fetchTrackActivities(SparseIntArray sparseIntArray, int limit, int offset, int type, PageValue page) {
        // picking a topic: type recommended topics from offset limit, under a section title row at 0 (its text in sparseIntArray)
        List<TrackActivity> result = data(call("activity/recommend", "offset", limit, "limit", type), type(List.class, TrackActivity.class), page);
        if (!result.isEmpty()) {
            result.add(0, null);
            sparseIntArray.put(0, com.netease.cloudmusic.coolpad.R.string.rcmdForUTrackActivityTitle);
        }
        return result;
    }

    @Override
    public List<Radio> getCategoryRadiosWithTitles(SparseIntArray sectionTitles, long categoryId, int limit, int offset, int type, PageValue page) {
        // the hot tab's first page: the category's newest radios, then its hot ones, each section under a title row (a null
        // item) whose text goes in sectionTitles at its position
        List<List<Radio>> sections = data(call("radio/category", "categoryId", categoryId, "limit", limit, "offset", offset), type(List.class, type(List.class, Radio.class)), page);
        int[] titles = {com.netease.cloudmusic.coolpad.R.string.radioCategoryNewTitle, com.netease.cloudmusic.coolpad.R.string.radioCategoryHotTitle};
        List<Radio> result = new ArrayList<>();
        for (int i = 0; i < sections.size() && i < titles.length; i++) {
            if (!sections.get(i).isEmpty()) {
                sectionTitles.put(result.size(), titles[i]);
                result.add(null);
                result.addAll(sections.get(i));
            }
        }
        return result;
    }

    @Override
    public List<RadioAndPrgSpotEntry> getRadioAndProgramBillboard(PageValue page, int billboardType) {
        return data(call("radio/billboard", "billboardType", billboardType), type(List.class, RadioAndPrgSpotEntry.class), page);
    }

    @Override
    public List<String> getSearchSuggestions(String text) {
        return data(call("search/suggest", "text", text), type(List.class, String.class));
    }

    @Override
    public List<PlayListSimple> getTagPlaylists(String tag, int offset, int limit, PageValue page, List<String> tagNames, boolean entranceLoaded) {
        return data(call("playlist/tagged", "tag", tag, "offset", offset, "limit", limit, "tagNames", tagNames, "entranceLoaded", entranceLoaded), type(List.class, PlayListSimple.class), page);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PlayListSimple> getCreamPlaylists(String tag, int limit, PageValue page, boolean withTags, List<TagsEntry> tags) {
        // the page before the last playlist shown (page's longValue, -1 at first); with withTags, the tag chooser's entries (into tags)
        JSONObject reply = call("playlist/highquality", "tag", tag, "limit", limit, "before", page.getLongValue(), "withTags", withTags);
        if (withTags) {
            tags.addAll((List<TagsEntry>) convert(reply.optJSONArray("tags"), type(List.class, TagsEntry.class)));
        }
        return data(reply, type(List.class, PlayListSimple.class), page);
    }

    @Override
    public List<TrackActivity> searchTrackActivities(String s, int limit, ListViewStatus listViewStatus) {
        return data(call("activity/search", "s", s, "limit", limit, "listViewStatus", listViewStatus), type(List.class, TrackActivity.class));
    }

    @Override
    public List<?> searchSongs(String s, boolean flag, int type, int limit, int offset, List<String> names, List<Radio> radios) {
        return data(call("song/search", "s", s, "flag", flag, "limit", limit, "offset", offset, "type", type, "names", names, "radios", radios), type(List.class, Object.class));
    }

    @Override
    public List<MusicInfo> getSportFmOfflineMusic(List<Long> heldIds, int limit) throws IOException, JSONException {
        // heldIds: the songs the offline cache already holds; limit: how many it holds at most
        return data(call("song/sportoffline", "heldIds", heldIds, "limit", limit), type(List.class, MusicInfo.class));
    }

    @Override
    public List<UserTrack> getActivityTracks(List<TrackActivity> list, String title, long actId, int total, int limit, boolean flag, PageValue page) {
        // A topic page: the first page (list not null) puts the topic itself into list first; the posts are the topic's, later pages going back from the previous page's last time
        if (list != null) {
            list.add(data(call("activity/detail", "actId", actId, "title", title), TrackActivity.class));
        }
        return data(call("activity/tracks", "actId", actId, "title", title, "limit", limit, "before", list != null ? 0 : page.getLongValue()), type(List.class, UserTrack.class), page);
    }

    @Override
    public List<MainPagerRcmdEntryGroup> fetchMainPagerRcmd(List<MainPagerRcmdFragment.MainRcmdType> sectionOrder, List<MainPagerRcmdGridEntry> list2) {
        // Home recommendations: the server gives each section's rows of slots, ordered here by the user's order of sections, each section after a title row (viewType 5)
        List<MainPagerRcmdEntryGroup> rows = data(call("rcmd/list"), type(List.class, MainPagerRcmdEntryGroup.class));
        List<MainPagerRcmdEntryGroup> result = new ArrayList<MainPagerRcmdEntryGroup>();
        for (MainPagerRcmdFragment.MainRcmdType section : sectionOrder) {
            int inner = 0;
            for (MainPagerRcmdEntryGroup row : rows) {
                if (row.getTitleType() != section) {
                    continue;
                }
                if (inner == 0) {
                    MainPagerRcmdEntryGroup title = new MainPagerRcmdEntryGroup();
                    title.setTitleType(section);
                    title.setViewType(5);
                    title.setMainPagerRcmdEntryList(new ArrayList<MainPagerRcmdGridEntry>());
                    result.add(title);
                }
                row.setInnerPosition(inner++);
                result.add(row);
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<NewRadioAndProgramGroup> getRadioRecommendGroups(List<RadioCategory> categories, List<String> names, boolean firstPage, boolean withCategories, int offset, int limit, PageValue page, RadioAndPrgSpotEntry radioAndPrgSpotEntry) {
        // firstPage: the first screen, which also brings the chart's covers (into names); withCategories: also the categories (into categories)
        JSONObject reply = call("radio/recommend", "firstPage", firstPage, "withCategories", withCategories, "limit", limit, "offset", offset);
        JSONObject found = reply.optJSONObject("data");
        if (firstPage) {
            names.clear();
            names.addAll((List<String>) convert(found.optJSONArray("billboardCovers"), type(List.class, String.class)));
        }
        if (withCategories) {
            categories.addAll((List<RadioCategory>) convert(found.optJSONArray("categories"), type(List.class, RadioCategory.class)));
        }
        bindInto(page, reply.optJSONObject("page"));
        return (List<NewRadioAndProgramGroup>) convert(found.optJSONArray("groups"), type(List.class, NewRadioAndProgramGroup.class));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MusicInfo> fetchMusicsByMap(Map<Long, Integer> versions, Map<Long, SongPrivilege> privileges) {
        // versions: each song's cached version (0 none); the songs newer than that come back, and each song's privilege goes into privileges
        List<Long> ids = new ArrayList<Long>(versions.keySet());
        JSONObject found = call("song/versions", "ids", ids, "versions", new ArrayList<Integer>(versions.values())).optJSONObject("data");
        privileges.putAll((Map<Long, SongPrivilege>) convert(found.optJSONObject("privileges"), type(Map.class, Long.class, SongPrivilege.class)));
        return (List<MusicInfo>) convert(found.optJSONArray("songs"), type(List.class, MusicInfo.class));
    }

    @Override
    public List<String> reportRomInfo(boolean miui, String manufacturer) {
        return data(call("device/rom", "miui", miui, "manufacturer", manufacturer), type(List.class, String.class));
    }

    @Override
    public List<Object> loadAppData(boolean flag, boolean flag2, String[] names) {
        // Index 0: the signed-in user's profile (null for a guest, that is no profile or a user id not above 0); index 1: whether it was fetched
        Profile current = SessionManager.getInstance().getProfile();
        List<Object> result = new ArrayList<Object>();
        result.add(flag && current != null && current.getUserId() > 0 ? refreshProfile(current, names) : null);
        result.add(Boolean.TRUE);
        return result;
    }

    @Override
    public List<MusicInfo> recognizeAudio(boolean flag, byte[] fingerprint) {
        // fingerprint: the recording's features (DetectorHelper.fingerprint); the answer is the songs it is, or none
        return data(call("song/identify", "fingerprint", fingerprint), type(List.class, MusicInfo.class));
    }

    @Override
    public List<NewAlbumsEntry> getNewAlbums(int[] yearMonth, PageValue page, int limit) {
        // yearMonth: the month the page starts at ([year, month]), limit the most months it holds; yearMonth is set to the last month
        // answered, from which NewAlbumsFragment steps back for the next page
        JSONObject reply = call("album/newest", "year", yearMonth[0], "month", yearMonth[1], "limit", limit);
        List<NewAlbumsEntry> result = data(reply, type(List.class, NewAlbumsEntry.class), page);
        JSONArray last = reply.optJSONObject("page") != null ? reply.optJSONObject("page").optJSONArray("object") : null;
        if (last != null && last.length() == 2) {
            yearMonth[0] = last.optInt(0);
            yearMonth[1] = last.optInt(1);
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> fetchMyPlaylists(int limit, int offset) {
        // the user's own and collected playlists, and the counts of the collected radios, artists and MVs
        JSONObject mine = call("playlist/mine", "limit", limit, "offset", offset).optJSONObject("data");
        List<MyMusicEntry> entries = new ArrayList<MyMusicEntry>();
        for (PlayList playList : (List<PlayList>) convert(mine.optJSONArray("playlists"), type(List.class, PlayList.class))) {
            // a row of My Music; MyMusicFragment sets its type (created, liked or collected)
            entries.add(new MyMusicEntry(playList, false, 0));
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("playlists", entries);
        result.put("subscibeCount", convert(mine.opt("subscibeCount"), type(Map.class, String.class, Integer.class)));
        return result;
    }

    @Override
    public Map<String, InviteFriendEntry> matchExternalFriends(int type, List<InviteFriendEntry> friends) {
        // type is the source: 1 contacts (keyed by number), 2 Weibo (keyed by Weibo uid)
        return data(call("user/match", "type", type, "friends", friends), type(Map.class, String.class, InviteFriendEntry.class));
    }

    @Override
    public Map<String, String> getStringMap(long id, boolean flag) throws IOException, JSONException {
        return data(call("misc/list", "id", id, "flag", flag), type(Map.class, String.class, String.class));
    }

    @Override
    public Map<Integer, PlayList> getPlaylistMap(String name, int privacy) {
        // Key 1: the playlist created; key 2: not created (a duplicate name, over the limit...), with an empty value
        Map<Integer, PlayList> result = new HashMap<Integer, PlayList>();
        JSONObject reply = send("playlist/create", null, "name", name, "privacy", privacy);
        if (reply.optInt("code", 200) == 200) {
            result.put(1, getPlaylistDetail(reply.optLong("data")));
        } else {
            result.put(2, null);
        }
        return result;
    }

    @Override
    public Map<Integer, Comment> getCommentsMap(String threadId, long id, int limit, long replyTo, String content, PageValue page) {
        // Replying to the comment replyTo: sends content into the thread threadId
        return posted(call("comment/create", "threadId", threadId, "content", content, "replyTo", replyTo));
    }

    @Override
    public Map<Integer, Comment> getCommentsMapByKey(String threadId, long id, int limit, String content, PageValue page) {
        return posted(call("comment/create", "threadId", threadId, "content", content));
    }

    /**
     * A posted comment's result goes under key 1 as CommentLoadTask expects: the new comment the server gave (with its author).
     */
    private static Map<Integer, Comment> posted(JSONObject reply) {
        Comment comment = data(reply, Comment.class);
        Map<Integer, Comment> result = new HashMap<Integer, Comment>();
        result.put(1, comment);
        return result;
    }

    @Override
    public Map<Integer, MusicInfo> fetchMusicsByMeta(String files, boolean force) {
        // files: the files' tags as a JSON array of {title, artist, album, duration, persistId}; the answer maps persistId to its song
        return data(call("song/match", "files", files, "force", force), type(Map.class, Integer.class, MusicInfo.class));
    }

    @Override
    public Map<String, String> removeTracks(boolean flag, List<Long> songIds, List<Long> ids2, long playlistId, Set<Long> ids3, boolean flag2, boolean flag3) {
        // the songs songIds taken out of the playlist playlistId; the answer's "state" is below 0 when refused
        return data(call("playlist/removetracks", "playlistId", playlistId, "songIds", songIds), type(Map.class, String.class, String.class));
    }

    @Override
    public void uploadLocation(double lat, double lng) {
        call("location/upload", "lat", lat, "lng", lng);
    }

    @Override
    public void skipSportFmSong(long id, int type, String text, int type2, int type3) {
        call("song/log", "id", id, "type", type, "text", text, "type2", type2, "type3", type3);
    }

    @Override
    public void checkNewTracks(TrackActivity trackActivity, long since) {
        // the number of the topic's posts newer than since (the newest shown) goes to refreshType, which shows the new-posts toast
        trackActivity.setRefreshType(ApiClient.<Integer>data(call("activity/check", "actId", trackActivity.getActId(), "title", trackActivity.getTitle(), "since", since), int.class));
    }

    @Override
    public void updatePushToken(boolean bind, String pushToken, String client, String sessionKey) {
        call(bind ? "push/bind" : "push/unbind", "pushToken", pushToken, "client", client, "sessionKey", sessionKey);
    }

    @Override
    public boolean checkValue(int type, String text) {
        return ApiClient.<Boolean>data(call("misc/info", "type", type, "text", text), boolean.class);
    }

    @Override
    public boolean uploadLyricAdjustment(long songId, int lyricVersion, long offset) {
        return code("lyric/upload", "songId", songId, "lyricVersion", lyricVersion, "offset", offset) == 200;
    }

    @Override
    public boolean updateProgram(long programId, String name, long coverDocId, String introduction) {
        return code("program/update", "programId", programId, "name", name, "coverDocId", coverDocId, "introduction", introduction) == 200;
    }

    @Override
    public boolean updateRadio(long radioId, String name, long categoryId, String desc, long coverDocId, PageValue page) {
        return code("radio/update", "radioId", radioId, "name", name, "categoryId", categoryId, "desc", desc, "coverDocId", coverDocId) == 200;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean syncStarMusicIds(long checkPoint, List<Long> updatedIds, List<Long> deletedIds) {
        // the liked and unliked song ids since the check point; true when the whole set is to be fetched again
        JSONObject changes = call("song/starsync", "checkPoint", checkPoint).optJSONObject("data");
        updatedIds.addAll((List<Long>) convert(changes.optJSONArray("updates"), type(List.class, Long.class)));
        deletedIds.addAll((List<Long>) convert(changes.optJSONArray("deletes"), type(List.class, Long.class)));
        return changes.optBoolean("full");
    }

    @Override
    public boolean updateNotifySettings(Boolean allowNewFollowerNotify, Boolean allowSubscriptionNotify, Boolean allowPlayListSharedNotify, Boolean allowDJRadioSubscriptionNotify, Integer shareSetting, Integer socialSetting, Integer hearSongSetting, Boolean peopleNearbyCanSeeMe, Boolean allowLikedNotify, Boolean allowOfflineNotify, Boolean allowTrackRcmd) {
        // The argument order is the settings page's SaveSettingTask's, sent under the preference keys that getNotifySettings reads back
        return code("setting/update", "allowNewFollowerNotify", allowNewFollowerNotify, "allowSubscriptionNotify", allowSubscriptionNotify, "allowPlayListSharedNotify", allowPlayListSharedNotify,
                "allowDJRadioSubscriptionNotify", allowDJRadioSubscriptionNotify, "shareSetting", shareSetting, "socialSetting", socialSetting, "hearSongSetting", hearSongSetting,
                "peopleNearbyCanSeeMe", peopleNearbyCanSeeMe, "allowLikedNotify", allowLikedNotify, "allowOfflineNotify", allowOfflineNotify, "allowTrackRcmd", allowTrackRcmd) == 200;
    }

    @Override
    public boolean checkStrings(String text, String text2, String text3, String text4, String text5, String text6, String text7, String text8, String text9, String text10) {
        return ApiClient.<Boolean>data(call("misc/info", "text", text, "text2", text2, "text3", text3, "text4", text4, "text5", text5, "text6", text6, "text7", text7, "text8", text8, "text9", text9, "text10", text10), boolean.class);
    }

    @Override
    public boolean saveRcmdTags(ArrayList<RcmdTag> tags) {
        return code("rcmdtag/save", "tags", tags) == 200;
    }

    @Override
    public boolean uploadContacts(List<InviteFriendEntry> contacts) {
        return code("contact/upload", "contacts", contacts) == 200;
    }

    @Override
    public boolean uploadBugReport(byte[] data) {
        return code("bugreport/upload", "report", data) == 200;
    }

    @Override
    public boolean uploadLog(byte[] data, String token) {
        return code("log/upload", "log", data, "token", token) == 200;
    }

    @Override
    public int[] getResourceStatus(long resourceId, int resourceType, boolean commentCount, boolean colorRing) {
        // [whether the song has a colour ring (1 yes), the resource's comment count]; -1 for what was not asked
        return data(call("resource/status", "resourceId", resourceId, "resourceType", resourceType, "commentCount", commentCount, "colorRing", colorRing), int[].class);
    }

    @Override
    public Object[] buyTheme(long productType, long productId, String productName, int payType, String platform, String text3, String text4, boolean flag) {
        // [code, message, order id, what the pay method opens]
        return data(call("theme/buy", "productType", productType, "productId", productId, "productName", productName, "payType", payType, "platform", platform), Object[].class);
    }

    @Override
    public Object[] buyThemeWithPoints(long productType, long productId, String productName, long id3, String text2, boolean flag) {
        // [code, message]
        return data(call("theme/pointsbuy", "productType", productType, "productId", productId, "productName", productName), Object[].class);
    }

    @Override
    public Object[] pollLive(long liveId, long since, boolean flag, boolean flag2) {
        // [the live show, ms to wait before the next poll, the barrages after since (newest first), white team's artist ids, red team's]
        JSONArray reply = call("live/poll", "liveId", liveId, "since", since).optJSONArray("data");
        return new Object[]{convert(reply.opt(0), LiveInfo.class), reply.optLong(1), convert(reply.opt(2), type(ArrayList.class, Barrage.class)),
                convert(reply.opt(3), type(List.class, Long.class)), convert(reply.opt(4), type(List.class, Long.class))};
    }

    @Override
    public Object[] fetchArray(String md5, long size, int bitrate, String ext) {
        // the cloud drive's check of a file: [code, checkId, needUpload]
        return data(call("cloud/check", "md5", md5, "size", size, "bitrate", bitrate, "ext", ext), Object[].class);
    }

    @Override
    public Object[] shareResource(String type, long resourceId, String msg, String sourceFrom, String pictures, String statusId, long sourceId, boolean flag) {
        // [code, the server's message on failure, 0, the new event's id, the poster's nickname, @ names per platform, the new event]
        JSONObject reply = send("event/share", null, "type", type, "resourceId", resourceId, "msg", msg, "sourceFrom", sourceFrom, "pictures", pictures, "statusId", statusId, "sourceId", sourceId);
        JSONObject posted = reply.optJSONObject("data");
        if (posted == null) {
            return new Object[]{reply.optInt("code", 200), reply.optString("message", null), 0, 0L, null, new HashMap<String, HashMap<Integer, String>>(), null};
        }
        return new Object[]{reply.optInt("code", 200), null, 0, posted.optLong("id"), posted.optString("nickname"), new HashMap<String, HashMap<Integer, String>>(),
                convert(posted.opt("event"), UserTrack.class)};
    }

    @Override
    public Object[] fetchArrayFull(String md5, String checkId, long fileId, String fileName, String song, String album, String artist, int bitrate, long offset, long id2, long id3, String text7) {
        // the song put into the cloud drive: [code, songId]
        JSONArray result = data(call("cloud/submit", "md5", md5, "checkId", checkId, "fileId", fileId, "fileName", fileName, "song", song, "album", album, "artist", artist, "bitrate", bitrate), JSONArray.class);
        return new Object[]{result.optInt(0), result.optLong(1)};
    }

    @Override
    public String[] getStringArray(String text, PageValue page) {
        return data(call("misc/list", "text", text), String[].class, page);
    }

    @Override
    public RewardedPeopleRankInfo getRewardedPeopleRankInfo(long id) {
        return data(call("rewardrank/detail", "id", id), RewardedPeopleRankInfo.class);
    }

    @Override
    public int bindValue(int type, long id, String text) {
        return code("user/bind", "type", type, "id", id, "text", text);
    }

    @Override
    public int queryCachedInt(int type, String text) {
        return code("misc/info", "type", type, "text", text);
    }

    @Override
    public int bindName(long id, String text) throws IOException, JSONException {
        return code("user/update", "id", id, "text", text);
    }

    @Override
    public int login(String email, String password) {
        return signInWith("user/login", "email", email, "password", password);
    }

    @Override
    public LongSparseArray<SongPrivilege> getSongPrivileges(long id) {
        return data(call("song/privilege", "id", id), type(LongSparseArray.class, SongPrivilege.class));
    }

    @Override
    public LongSparseArray<SongPrivilege> getSongPrivileges(Collection<MusicInfo> collection) {
        return data(call("song/privilege", "ids", idsOf(collection)), type(LongSparseArray.class, SongPrivilege.class));
    }

    @Override
    public LiveInfo getLiveInfo(long id, boolean flag) {
        return data(call("live/detail", "id", id, "flag", flag), LiveInfo.class);
    }

    @Override
    public UploadInfo openSession(String name, String bucket, String ext) {
        return data(call("nos/session", "name", name, "bucket", bucket, "ext", ext), UploadInfo.class);
    }

    @Override
    public String getDescription(int upgradedCount, int percent) {
        // the share picture's url
        return data(call("upgrade/shareimage", "upgradedCount", upgradedCount, "percent", percent), String.class);
    }

    @Override
    public String uploadImageToPage(Bitmap image, PageValue page) {
        // the user's new profile background; the answer is its address
        return data(call("user/background", "background", image), String.class, page);
    }

    @Override
    public ArrayList<UniqueResourceEntry> getUniqueResources(int limit, PageValue page) {
        return data(call("unique/list", "limit", limit), type(ArrayList.class, UniqueResourceEntry.class), page);
    }

    @Override
    public List<Banner> fetchBanners() throws IOException, JSONException {
        return data(call("banner/list"), type(List.class, Banner.class));
    }

    @Override
    public List<Pair<String, Long>> getNearbySchools(double lng, double lat) {
        return schools(call("school/list", "lat", lat, "lng", lng));
    }

    @Override
    public List<NearbyTrack> getNearbyTracks(double lat, double lng, int type, int limit, int offset, String text, int type2, PageValue page) {
        return data(call("event/list", "lat", lat, "lng", lng, "limit", limit, "offset", offset, "type", type, "text", text, "type2", type2), type(List.class, NearbyTrack.class), page);
    }

    @Override
    public List<MusicInfo> getSongsByBpm(int bpm) {
        // AsyncMusicQueue passes the target BPM
        return data(call("song/bpm", "bpm", bpm), type(List.class, MusicInfo.class));
    }

    @Override
    public List<MV> getMvsByPage(int limit, int offset, PageValue page) {
        return data(call("mv/sublist", "limit", limit, "offset", offset), type(List.class, MV.class), page);
    }

    @Override
    public List<Profile> getNewUserBillboard(int limit, int offset, PageValue page, PageValue page2) {
        return data(call("user/newrank", "limit", limit, "offset", offset), type(List.class, Profile.class), page2);
    }

    @Override
    public List<MusicInfo> getPrivateCloudMusic(int limit, long offset, PageValue page) {
        JSONObject reply = call("cloud/list", "limit", limit, "offset", offset);
        List<MusicInfo> songs = data(reply, type(List.class, MusicInfo.class), page);
        if (page != null) {
            // Used and total space (bytes): an array in the page, which the cloud drive page reads as Pair<Long, Long>
            JSONObject pageJson = reply.optJSONObject("page");
            page.setObject(convert(pageJson != null ? pageJson.opt("object") : null, type(Pair.class, Long.class, Long.class)));
        }
        return songs;
    }

    @Override
    public List<PlayList> getPlaylists(long userId, int limit, int offset, PageValue page) {
        // a user's playlists: those created, then those collected
        return data(call("playlist/user", "userId", userId, "limit", limit, "offset", offset), type(List.class, PlayList.class), page);
    }

    @Override
    public List<PrivateMessage> getPrivateMessageList(long before, int limit, PageValue page) {
        // the conversations, the page before the time of the last one shown (-1: the first page)
        return data(call("message/conversations", "before", before, "limit", limit), type(List.class, PrivateMessage.class), page);
    }

    @Override
    public List<MusicInfo> getMusicByKeyword(long id, int limit, String path) {
        // the songs that the local file (id; path: its path) is, by its tags as the local scan read them
        LocalMusicInfo local = LocalMusicManager.getInstance().getLocalMusicById(id);
        if (local == null) {
            return new ArrayList<MusicInfo>();
        }
        return data(call("song/matchfile", "title", local.getMusicName(), "artist", local.getSingerName(), "limit", limit), type(List.class, MusicInfo.class));
    }

    @Override
    public List<UserTrack> getUserTracks(long userId, long before, int limit, PageValue page) {
        // a user's events, the page before the time of the last one shown (-1: the first page)
        return data(call("event/user", "userId", userId, "before", before, "limit", limit), type(List.class, UserTrack.class), page);
    }

    @Override
    public List<PrivateMessageDetail> fetchNewMessages(long userId, long time, PageValue page) {
        // the conversation with a user: what came after the time given
        return data(call("message/conversation", "userId", userId, "time", time), type(List.class, PrivateMessageDetail.class), page);
    }

    @Override
    public List<Object> getBestMatch(String keyword) {
        return data(call("search/bestmatch", "keyword", keyword), type(List.class, Object.class));
    }

    @Override
    public List<Profile> getProfilesByName(String text, int limit, int offset, PageValue page) {
        return data(call("user/list", "text", text, "limit", limit, "offset", offset), type(List.class, Profile.class), page);
    }

    @Override
    public Map<String, Long> getUserIdsByNicknames(List<String> nicknames) {
        return data(call("user/ids", "nicknames", nicknames), type(Map.class, String.class, Long.class));
    }

    @Override
    public void trashSportFmSong(long id, int type, String text, int type2, int type3) {
        call("trash/create", "id", id, "type", type, "text", text, "type2", type2, "type3", type3);
    }

    @Override
    public boolean uploadRecognizeAudio(long fileId, List<Long> songIds) {
        // the recording (the object store's file id) that identification matched to the songs
        return code("identify/upload", "fileId", fileId, "songIds", songIds) == 200;
    }

    @Override
    public boolean unbindAccount(String uid, int type) {
        // the account of the type (1 the phone, 0 the mail account, others a platform's) whose user is uid
        return keepBindings(send("user/unbind", null, "uid", uid, "type", type)).optInt("code", 200) == 200;
    }

    /**
     * A binding's change answers the user's bindings as they now stand: they replace the stored ones that the
     * binding screens read (AccountBindingHelper.getBinding), as a sign-in's do.
     */
    private static JSONObject keepBindings(JSONObject reply) {
        if (reply.optJSONArray("bindings") != null) {
            AccountBindingHelper.saveTokensFromJson(reply.optJSONArray("bindings"));
        }
        return reply;
    }

    @Override
    public boolean verifyBytesSigned(byte[] data, String text) {
        return ApiClient.<Boolean>data(call("misc/verify", "data", data, "text", text), boolean.class);
    }

    @Override
    public int[] getResourceCounts(long resourceId, int resourceType) {
        return data(call("resource/counts", "resourceId", resourceId, "resourceType", resourceType), int[].class);
    }

    @Override
    public int updateValue(int type, long id, String reason) {
        // reports a resource: type 3001 a program, 4001 a subject, 5001 an album
        String resource = type == 3001 ? "program" : type == 4001 ? "subject" : type == 5001 ? "album" : "resource";
        return code(resource + "/report", "id", id, "reason", reason);
    }

    @Override
    public int renamePlayList(long id, String name) {
        return code("playlist/rename", "id", id, "name", name);
    }

    @Override
    public int bindCoolpadAccount(String coolpadUid) {
        return signInWith("coolpad/bind", "coolpadUid", coolpadUid);
    }

    @Override
    public int updatePair(String threadKey, String content) {
        // posts content in the thread of the key threadKey (a:b:threadId); 1 when posted
        int code = code("comment/create", "threadKey", threadKey, "content", content);
        return code == 200 ? 1 : code;
    }

    @Override
    public int countIds(List<Long> artistIds) {
        return ApiClient.<Integer>data(call("artist/unsubscribe", "artistIds", artistIds), int.class);
    }

    @Override
    public Album getAlbumById(long id) {
        return data(call("album/detail", "id", id), Album.class);
    }

    @Override
    public RewardGiftInfo getRewardGift(String itemId, String rewardType, String giftId) {
        // the artist's thank-you gift (giftId, empty for the first) for the user's reward of the item itemId of the reward type rewardType
        return data(call("reward/gift", "itemId", itemId, "rewardType", rewardType, "giftId", giftId), RewardGiftInfo.class);
    }

    @Override
    public String getHint(int id) {
        // the online ring's audio url
        return data(call("alarm/url", "id", id), String.class);
    }

    @Override
    public List<HotSearchInfo> getHotSearchList() {
        return data(call("search/hot"), type(List.class, HotSearchInfo.class));
    }

    @Override
    public List<MusicInfo> getMusicByTypePaged(int limit, int offset, PageValue page) {
        return data(call("song/list", "limit", limit, "offset", offset), type(List.class, MusicInfo.class), page);
    }

    @Override
    public List<MusicInfo> getListenRank(long userId, int type) {
        // type is the ranking: 1 this week, 0 all time
        return data(call("song/listenrank", "userId", userId, "type", type), type(List.class, MusicInfo.class));
    }

    @Override
    public List<Comment> getComments(long userId, int limit, int offset, PageValue page) {
        // Comments the user received; page's intValue is the count of new comments
        return data(call("comment/received", "toUserId", userId, "limit", limit, "offset", offset), type(List.class, Comment.class), page);
    }

    @Override
    public List<MV> getMvsByKeyword(String text, int limit, int offset, PageValue page) {
        return data(call("mv/list", "text", text, "limit", limit, "offset", offset), type(List.class, MV.class), page);
    }

    @Override
    public Map<Integer, Object> fetchMessages(long before, int limit, PageValue page) {
        // Notices: index 0 the count of new notices, index 1 the page of notices before the time before (the previous page's last time, -1 for the first page)
        List<Message> notices = data(call("notice/list", "toUserId", SessionManager.getInstance().getUserId(), "before", before, "limit", limit),
                type(List.class, Message.class), page);
        Map<Integer, Object> result = new HashMap<Integer, Object>();
        result.put(0, page != null ? page.getIntValue() : notices.size());
        result.put(1, notices);
        return result;
    }

    @Override
    public boolean vote(long liveId, long artistId, int votes, PageValue page) {
        // votes: the votes for the artist artistId of the live show liveId; page's intValue tells the votes left
        JSONObject reply = send("live/vote", null, "liveId", liveId, "artistId", artistId, "votes", votes);
        if (page != null && reply.optJSONObject("page") != null) {
            bindInto(page, reply.optJSONObject("page"));
        }
        return reply.optInt("code", 200) == 200;
    }

    @Override
    public boolean setActivityNotify(long actId, boolean notify) {
        // the signed-in user's reminder of the star topic's start, on or off
        return code("activity/notify", "actId", actId, "notify", notify) == 200;
    }

    @Override
    public Object[] getSubscribedArtists(int limit, int offset) {
        // Collected artists: this page's artists, whether there are more, the total collected
        PageValue page = new PageValue();
        List<GenericArtist> artists = data(call("artist/sublist", "limit", limit, "offset", offset), type(ArrayList.class, GenericArtist.class), page);
        return new Object[]{artists, page.isHasMore(), page.getIntValue()};
    }

    @Override
    public Object[] getArrayByName(int type, String token) {
        return data(call("sns/bind", "type", type, "token", token), Object[].class);
    }

    @Override
    public int updateSongBitrate(long id, int type) {
        return code("song/update", "id", id, "type", type);
    }

    @Override
    public int checkCoolpadLoginStatus(String coolpadUid) {
        return signInWith("user/login", "coolpadUid", coolpadUid);
    }

    @Override
    public LongSparseArray<SongPrivilege> getArtistSongPrivileges(long id) {
        return data(call("song/privilege", "id", id), type(LongSparseArray.class, SongPrivilege.class));
    }

    @Override
    public Radio getRadioDetail(long id, int type, int type2, PageValue page) {
        return data(call("radio/detail", "id", id, "type", type, "type2", type2), Radio.class, page);
    }

    @Override
    public String getStringById(int type) {
        return data(call("misc/info", "type", type), String.class);
    }

    @Override
    public List<NewForwardData> getAtMessages(long before, int limit, PageValue page) {
        // @me: before is the previous page's cursor (-1 for the first page), page's intValue the count of new messages
        return data(call("mention/list", "toUserId", SessionManager.getInstance().getUserId(), "before", before, "limit", limit),
                type(List.class, NewForwardData.class), page);
    }

    @Override
    public List<Subject> getSubjectsByThreadId(String threadId, int offset, int limit, PageValue page) {
        return data(call("subject/thread", "threadId", threadId, "limit", limit, "offset", offset), type(List.class, Subject.class), page);
    }

    @Override
    public List<MusicInfo> getMusicByIdList(List<Long> ids) {
        return data(call("song/list", "ids", ids), type(List.class, MusicInfo.class));
    }

    @Override
    public Map<String, String> getMiGuMusicInfo(long id, String text) {
        return data(call("song/list", "id", id, "text", text), type(Map.class, String.class, String.class));
    }

    @Override
    public boolean getNotifySettings() {
        // The server's notify and privacy settings go into the preferences, and the settings page reads them back: the three privacy settings (*Setting) are option numbers, the rest switches
        JSONObject settings = call("setting/info").optJSONObject("data");
        if (settings == null) {
            return false;
        }
        android.content.SharedPreferences.Editor editor = com.netease.cloudmusic.utils.AppPreferences.getPreferences().edit();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.endsWith("Setting")) {
                editor.putInt(key, settings.optInt(key));
            } else {
                editor.putBoolean(key, settings.optBoolean(key));
            }
        }
        return editor.commit();
    }

    @Override
    public Object[] bindCellphone(String phone, String captcha) {
        return data(keepBindings(call("cellphone/bind", "phone", phone, "captcha", captcha)), Object[].class);
    }

    @Override
    public int updateStatus(long userId, String reason) {
        // reports a user
        return code("user/report", "userId", userId, "reason", reason);
    }

    @Override
    public int loginByCellphone(String phone, String password) {
        return signInWith("user/login", "phone", phone, "password", password);
    }

    @Override
    public int countByIds(List<Long> mvIds) {
        return ApiClient.<Integer>data(call("mv/unsubscribe", "mvIds", mvIds), int.class);
    }

    @Override
    public MusicRewardInfo getRewardInfo(long id, int type) throws IOException, JSONException {
        return data(call("reward/detail", "id", id, "type", type), MusicRewardInfo.class);
    }

    @Override
    public List<Subject> getSubjectsById(long columnId, int offset, int limit, PageValue page) {
        return data(call("column/subjects", "columnId", columnId, "limit", limit, "offset", offset), type(List.class, Subject.class), page);
    }

    @Override
    public Map<String, List<MV>> getAreaMvs(int limit) {
        return data(call("mv/group", "key", "area", "limit", limit), type(Map.class, String.class, type(List.class, MV.class)));
    }

    @Override
    public int[] fetchPushCounts() throws IOException, JSONException {
        return data(call("push/list"), int[].class);
    }

    @Override
    public int[] fetchAlbumDynamicInfo(long albumId) {
        return data(call("album/dynamic", "albumId", albumId), int[].class);
    }

    @Override
    public Object[] queryCellphoneStatus(String phone) {
        return data(call("cellphone/status", "phone", phone), Object[].class);
    }

    @Override
    public int getCountForType(int type) {
        // the points that binding an account of the type earned
        return data(call("sns/points", "type", type), Integer.class);
    }

    @Override
    public int getCountForName(long userId, String reason) {
        // reports a private conversation by the other user's id
        return code("message/report", "userId", userId, "reason", reason);
    }

    @Override
    public Pair<Integer, ConcertInfo> getArtistSubscribeAndConcert(long artistId) {
        return data(call("artist/dynamic", "artistId", artistId), type(Pair.class, Integer.class, ConcertInfo.class));
    }

    @Override
    public RewardInfo getRewardInfoPaged(long id, int type) throws IOException, JSONException {
        // the signed-in user's income from the rewards of the user's artist (MainActivity passes -1, -1)
        return data(call("reward/income"), RewardInfo.class);
    }

    @Override
    public List<TagsEntry> fetchTags() {
        return data(call("tag/list"), type(List.class, TagsEntry.class));
    }

    @Override
    public void reportLogWriteError(String message, String detail) throws IOException {
        call("log/writeerror", "message", message, "detail", detail);
    }

    @Override
    public boolean hasCached(String username) {
        return code("user/session", "username", username) == 200;
    }

    @Override
    public boolean hasIdsList(List<Long> songIds) {
        // takes the songs out of the user's cloud drive
        return ApiClient.<Boolean>data(call("cloud/delete", "songIds", songIds), boolean.class);
    }

    @Override
    public ArrayMap<String, Ad> getAds(List<String> names) {
        return data(call("ad/list", "names", names), type(ArrayMap.class, String.class, Ad.class));
    }

    @Override
    public PlayList getPlayListById(long id) {
        return data(call("playlist/detail", "id", id), PlayList.class);
    }

    @Override
    public RewardGiftShareInfo getRewardGiftShareInfo(int giftId) {
        return data(call("reward/giftshare", "giftId", giftId), RewardGiftShareInfo.class);
    }

    @Override
    public List<MusicInfo> getDailyRecommendMusics() {
        return data(call("song/dailyrecommend"), type(List.class, MusicInfo.class));
    }

    @Override
    public void reportAdClick(String text) {
        call("ad/log", "text", text);
    }

    @Override
    public Object[] bindEmail(String email, String password) {
        return data(keepBindings(call("email/bind", "email", email, "password", password)), Object[].class);
    }

    @Override
    public int loginByCoolpadUid(String coolpadUid) {
        return signInWith("user/login", "coolpadUid", coolpadUid);
    }

    @Override
    public String getStringByPair(String bucket, String object) {
        // a new upload token for the object
        return data(call("nos/token", "bucket", bucket, "object", object), String.class);
    }

    @Override
    public List<String> getDomainWhiteList() {
        return data(call("datapackage/list"), type(List.class, String.class));
    }

    @Override
    public List<MusicInfo> getProgramMusics(long programId) {
        return data(call("song/list", "programId", programId), type(List.class, MusicInfo.class));
    }

    @Override
    public void uploadInstalledPackages(List<String> packageNames) {
        call("device/packages", "packageNames", packageNames);
    }

    @Override
    public int sendCaptcha(String phone) {
        return code("captcha/send", "phone", phone);
    }

    @Override
    public Program getProgram(long programId) {
        return data(call("program/detail", "programId", programId), Program.class);
    }

    /**
     * Publishes a recorded program on its radio, its sound being the uploaded file fileId (publishTime 0: now): the
     * new program's id.
     */
    public long createProgram(long radioId, String name, String introduction, long coverDocId, long fileId, List<Long> songIds, long publishTime) {
        return call("program/create", "radioId", radioId, "name", name, "introduction", introduction, "coverDocId", coverDocId,
                "fileId", fileId, "songIds", songIds, "publishTime", publishTime).optLong("data");
    }

    @Override
    public List<Long> fetchStarMusicIds() {
        return data(call("song/starred"), type(List.class, Long.class));
    }

    @Override
    public int getArtistNewCount() {
        // the artists to recommend: My Music's "my artists" row opens the recommendations when there are some
        return ApiClient.<Integer>data(call("artist/recommendcount"), int.class);
    }

    @Override
    public boolean deletePrivateMessages(long id) {
        return code("message/delete", "id", id) == 200;
    }

    @Override
    public Object[] fetchExtrasByKey(String text) throws IOException, JSONException {
        return data(call("misc/list", "text", text), Object[].class);
    }

    @Override
    public int getPlayCount(long artistId) {
        // 1 collected, -2 already collected, -3 over the limit of collected artists
        return ApiClient.<Integer>data(call("artist/subscribe", "artistId", artistId), int.class);
    }

    @Override
    public int getCountByKey(String text) {
        return code("misc/info", "text", text);
    }

    @Override
    public List<MusicInfo> getSongChannelMusics() {
        return data(call("song/personalfm"), type(List.class, MusicInfo.class));
    }

    @Override
    public int getTotalCount() {
        return code("misc/info");
    }

    @Override
    public int getCommentCount(long mvId) {
        // 1 collected, -2 already collected, -3 over the limit of collected MVs
        return ApiClient.<Integer>data(call("mv/subscribe", "mvId", mvId), int.class);
    }

    @Override
    public LyricsSource getPictureInfo(String path) {
        // path: the picture's local file, uploaded; the answer is the stored image's ids and format
        byte[] picture;
        try {
            picture = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
        } catch (IOException e) {
            throw new ApiException(1, "picture/upload: " + e);
        }
        return data(call("picture/upload", "picture", picture, "name", new java.io.File(path).getName()), LyricsSource.class);
    }

    @Override
    public int getTypeById(long id) {
        return ApiClient.<Integer>data(call("misc/detail", "id", id), int.class);
    }

    @Override
    public long getTimestamp(String text) {
        return ApiClient.<Long>data(call("misc/info", "text", text), long.class);
    }

    @Override
    public List<RadioCategory> getRadioCategories() {
        return data(call("radio/categories"), type(List.class, RadioCategory.class));
    }

    @Override
    public int getLastIndex() {
        return code("misc/info");
    }

    @Override
    public DataPackageStatus getDataPackageStatus(String deviceId) {
        JSONObject status = data(call("datapackage/status", "deviceId", deviceId), JSONObject.class);
        return status == null ? null : new DataPackageStatus(status.optInt("spType"), status.optInt("status"), status.optLong("expireTime"),
                status.isNull("cellphone") ? null : status.optString("cellphone"), status.isNull("packageName") ? null : status.optString("packageName"));
    }

    @Override
    public boolean deleteProgram(long id) {
        return code("program/delete", "id", id) == 200;
    }

    @Override
    public MusicInfo getMusicInfo(long id) {
        return data(call("song/detail", "id", id), MusicInfo.class);
    }

    @Override
    public ArrayList<AlarmInfo> getRemoteAlarms() {
        return data(call("alarm/list"), type(ArrayList.class, AlarmInfo.class));
    }

    @Override
    public List<Pair<String, Long>> searchSchools(String s) {
        return schools(call("school/search", "s", s));
    }

    /**
     * The school list: each school's name and id.
     */
    private static List<Pair<String, Long>> schools(JSONObject reply) {
        List<Pair<String, Long>> result = new ArrayList<Pair<String, Long>>();
        JSONArray array = toArray(reply.opt("data"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject school = array.optJSONObject(i);
            result.add(Pair.create(school.optString("name"), school.optLong("id")));
        }
        return result;
    }

    @Override
    public Profile getProfile(long id) {
        return data(call("user/detail", "id", id), Profile.class);
    }

    @Override
    public ArrayList<RcmdTag> fetchRcmdTags() {
        return data(call("rcmdtag/list"), type(ArrayList.class, RcmdTag.class));
    }

    @Override
    public long getLatestSubjectId() {
        // the subject that tells the app's newest features (the settings screen's "new features")
        return ApiClient.<Long>data(call("subject/newfeatures"), long.class);
    }

    @Override
    public void logHearingPlayEnd(long sourceId) {
        call("hearing/playend", "sourceId", sourceId);
    }

    @Override
    public List<TrackActivity> fetchDefaultTrackActivities() {
        return data(call("activity/list"), type(List.class, TrackActivity.class));
    }

    @Override
    public void logHearingUi(long sourceId) {
        call("hearing/ui", "sourceId", sourceId);
    }

    @Override
    public ArrayList<ThemeInfo> getThemes() {
        return data(call("theme/list"), type(ArrayList.class, ThemeInfo.class));
    }

    @Override
    public void markConcertRead(long artistId) {
        // artistId: the artist whose concerts the user has seen
        call("concert/read", "artistId", artistId);
    }

    @Override
    public Pair<String, ArrayList<String>> getNamePair() {
        return data(call("misc/info"), type(Pair.class, String.class, type(ArrayList.class, String.class)));
    }

    @Override
    public boolean isFollowing(long id) {
        return code("song/delete", "id", id) == 200;
    }

    @Override
    public boolean removeTrashMusic(long id) {
        return code("trash/delete", "id", id) == 200;
    }

    @Override
    public Object[] getArrayAll() {
        return data(call("misc/list"), Object[].class);
    }

    @Override
    public MV getMv(long mvId) {
        return data(call("mv/detail", "mvId", mvId), MV.class);
    }

    @Override
    public String[] getDataPackageProxies() {
        return data(call("datapackage/list"), String[].class);
    }

    @Override
    public ArrayList<GenericArtist> getArtistSubscriptions() {
        return data(call("artist/list"), type(ArrayList.class, GenericArtist.class));
    }

    @Override
    public List<MV> getSimilarMvs(long mvId) {
        return data(call("mv/similar", "mvId", mvId), type(List.class, MV.class));
    }

    @Override
    public List<Artist> getSimilarArtists(long artistId) {
        return data(call("artist/similar", "artistId", artistId), type(List.class, Artist.class));
    }

    @Override
    public HashMap<String, Object> getCarModeRadios() {
        return data(call("radio/carmode"), type(HashMap.class, String.class, Object.class));
    }

    @Override
    public Pair<String, Long> getSchoolInfo() {
        return data(call("school/mine"), type(Pair.class, String.class, Long.class));
    }

    @Override
    public List<Object> getSimilarRecommend(long songId) {
        // SimilarRecommendActivity reads the lists by position: the playlists, the songs and the users
        JSONArray lists = call("song/similar", "songId", songId).optJSONArray("data");
        List<Object> result = new ArrayList<Object>();
        result.add(convert(lists.opt(0), type(List.class, PlayList.class)));
        result.add(convert(lists.opt(1), type(List.class, MusicInfo.class)));
        result.add(convert(lists.opt(2), type(List.class, Profile.class)));
        return result;
    }

    @Override
    public ActivityDetail getActivityDetail(long id) {
        return data(call("activity/detail", "id", id), ActivityDetail.class);
    }

    @Override
    public int verifyCaptcha(String phone, String captcha) {
        return code("captcha/verify", "phone", phone, "captcha", captcha);
    }

    public Map<String, String> addMusicToPlayList(boolean flag, List<Long> songIds, List<Long> cloudUserIds, long playlistId, Set<Long> streamIds, boolean firstAdd, boolean flag3) {
        // data: "state" (the count added, or -2 all there already, -3 no such playlist of the user's, -4 over the count), the
        // playlist's "coverImgUrl" after a first add, and the "streamIds" added, which go into streamIds
        JSONObject reply = call("playlist/addsongs", "playlistId", playlistId, "songIds", songIds, "cloudUserIds", cloudUserIds, "firstAdd", firstAdd);
        JSONArray added = reply.optJSONObject("data").optJSONArray("streamIds");
        for (int i = 0; added != null && i < added.length(); i++) {
            streamIds.add(added.optLong(i));
        }
        return data(reply, type(Map.class, String.class, String.class));
    }

    public int checkMvDownload(long mvId, String text, int bitrate) {
        return ApiClient.<Integer>data(call("mv/downloadcheck", "mvId", mvId, "br", bitrate), int.class);
    }

    public int subscribeMv(long mvId) {
        return ApiClient.<Integer>data(call("mv/subscribe", "mvId", mvId), int.class);
    }

    public PlayList fetchPlayList(long id) {
        return getPlaylistDetail(id);
    }

    public MusicRewardInfo getMusicRewardInfo(long id, int type) {
        return data(call("reward/detail", "id", id, "type", type), MusicRewardInfo.class);
    }

    public VideoInfo getMvVideoInfo(long mvId, int bitrate, boolean flag) {
        return getMvUrl(mvId, bitrate, flag);
    }

    public VideoInfo getVideoInfo(long mvId, int bitrate, boolean flag) {
        return getMvUrl(mvId, bitrate, flag);
    }

    public int updatePlayListDescription(long id, String description) {
        return code("playlist/updatedesc", "id", id, "description", description);
    }

    public List<MV> getToplistMvs(int area, int limit, int offset, PageValue page) {
        // area: the chart's tab, its area
        return data(call("mv/toplist", "area", area, "limit", limit, "offset", offset), type(List.class, MV.class), page);
    }

    public boolean setAlias(long id, String text) {
        return code("user/update", "id", id, "text", text) == 200;
    }

    public void clearRadioNewCount() {
        // My radios was opened: My Music's row no longer counts the programs out until now
        call("radio/clearnew");
    }

    public Album fetchAlbum(long id) {
        return getAlbumById(id);
    }

    public List<Profile> fetchFollowList(long userId, int limit, int offset, boolean flag, PageValue page) {
        return getProfilesFlag(userId, limit, offset, flag, page);
    }

    public List<Profile> fetchProfiles(long userId, int limit, int offset, boolean flag, PageValue page) {
        return getProfilesFlag(userId, limit, offset, flag, page);
    }

    public LongSparseArray<SongPrivilege> fetchSongPrivileges(List<MusicInfo> list) {
        return getSongPrivileges(list);
    }

    public Album getAlbum(long id) {
        return getAlbumById(id);
    }

    public String getMergedPictureId(String text) {
        return data(call("image/upload", "text", text), String.class);
    }

    public MusicInfo getMusicDetail(long id) {
        return getMusicInfo(id);
    }

    public List<MusicInfo> getMusicInfos(List<Long> ids) {
        return getMusicByIdList(ids);
    }

    public static List<MusicInfo> getMusicsByIds(JSONArray json) {
        return data(getInstance().call("song/list", "ids", json), type(List.class, MusicInfo.class));
    }

    public MV getMvDetail(long id) {
        return getMv(id);
    }

    public SongUrlInfo getSongUrlInfo(long songId, int bitrate, long cloudUserId, boolean flag) {
        return getSongUrl(songId, bitrate, cloudUserId, flag);
    }

    public List<TagsEntry> getTagList() {
        return fetchTags();
    }

    public List<MusicInfo> getTrashMusicList(int limit, long offset, PageValue page) {
        return data(call("trash/list", "limit", limit, "offset", offset), type(List.class, MusicInfo.class), page);
    }

    public String getUnicomAuthInfo() {
        return data(call("datapackage/unicomauth"), String.class);
    }

    public List<PlayList> getUserPlayLists(long userId, int limit, int offset, PageValue page) {
        return getPlaylists(userId, limit, offset, page);
    }

    public Map<Integer, MusicInfo> matchMusics(String files, boolean force) {
        return fetchMusicsByMeta(files, force);
    }

    public static Profile parseProfile(JSONObject json) {
        return bind(json, Profile.class);
    }

    public static PushMessage parsePushMessage(JSONObject json) {
        return bind(json, PushMessage.class);
    }

    public void removeHighQualityFlag(long playlistId) {
        call("playlist/removehighquality", "playlistId", playlistId);
    }

    @SuppressWarnings("unchecked")
    public List<Serializable> searchPage(String s, boolean flag, int type, int limit, int offset, List<String> names, List<Radio> radios) {
        // data: the page of results of the type, the corrections of the keyword (into names) and the radios it names (into radios)
        JSONObject found = call("search/search", "keyword", s, "type", type, "limit", limit, "offset", offset).optJSONObject("data");
        names.addAll((List<String>) convert(found.optJSONArray("corrections"), type(List.class, String.class)));
        radios.addAll((List<Radio>) convert(found.optJSONArray("radios"), type(List.class, Radio.class)));
        return (List<Serializable>) convert(found.optJSONArray("results"), type(List.class, Serializable.class));
    }

    public int setPassword(String phone, String password, String captcha) {
        return code("user/password", "phone", phone, "password", password, "captcha", captcha);
    }

    public int shareToUsers(long resourceId, String type, String userIds, String msg, long id2, String threadId, String text5, String text6) {
        // ShareFragment's order: the resource, its type ("song", "djradio"...), the receivers (a JSON array of user ids), the words, 0, the resource's comment thread, -, -
        return code("event/create", "resourceId", resourceId, "type", type, "userIds", userIds, "msg", msg, "id2", id2, "threadId", threadId, "text5", text5, "text6", text6);
    }

    public int signIn(int type, long adId) {
        // the points earned, -2 when already signed in today
        return data(call("user/signin", "type", type, "adId", adId), Integer.class);
    }
}
