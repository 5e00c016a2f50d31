/*
 * Converts between JSON text and DataMap/ObjectList trees and reads loosely typed values out of
 * them. Parsing streams tokens through a JsonReader: parseValue picks object or array at the top
 * level, parseObject and parseArray recurse into each other, and parseNumber picks the narrowest
 * numeric type, with a Cancellable polled after every value. Writing walks plain Java values,
 * collections, maps and org.json types recursively into a JsonWriter. The as* helpers coerce a
 * stored value to one type, falling back to a default.
 */
package app.media;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtil {
    public static final ObjectList EMPTY = new ObjectList(Collections.<Object>emptyList());

    static {
        new DataMap(Collections.<String, Object>emptyMap());
    }

    /**
     * Reads one object into a new DataMap; cancellable must be non-null, since it is polled after
     * each entry, and parseValue substitutes a never-cancelled one for null.
     */
    public static DataMap parseObject(JsonReader reader, Cancellable cancellable) throws IOException {
        DataMap data = new DataMap();
        Map<String, Object> entries = data.entries;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // JSON null values fall to the default branch and are skipped, so such keys are absent
            // from the map; a repeated key keeps its last value.
            switch (reader.peek()) {
            case BEGIN_ARRAY:
                entries.put(key, parseArray(reader, cancellable));
                break;
            case BEGIN_OBJECT:
                entries.put(key, parseObject(reader, cancellable));
                break;
            case STRING:
                entries.put(key, reader.nextString());
                break;
            case BOOLEAN:
                data.putBoolean(key, reader.nextBoolean());
                break;
            case NUMBER:
                entries.put(key, parseNumber(reader));
                break;
            default:
                reader.skipValue();
                break;
            }
            // A cancelled parse returns what it has so far, leaving the reader inside the object
            if (cancellable.isCancelled()) return data;
        }
        reader.endObject();
        return data;
    }
    /**
     * Parses a whole string whose top level must be an object or array; the result type is
     * inferred by the caller, so a wrong guess fails with ClassCastException where the caller
     * assigns it.
     */
    public static <T> T parse(String json, Cancellable cancellable) throws IOException {
        return parseValue(new JsonReader(new StringReader(json)), cancellable);
    }
    /**
     * Reads one array into a new ObjectList in order; unlike in objects, JSON null elements are
     * kept as null entries, so positions are preserved.
     */
    public static ObjectList parseArray(JsonReader reader, Cancellable cancellable) throws IOException {
        ObjectList list = new ObjectList();
        List<Object> items = list.items;
        reader.beginArray();
        while (reader.hasNext()) {
            switch (reader.peek()) {
            case BEGIN_ARRAY:
                list.add(parseArray(reader, cancellable));
                break;
            case BEGIN_OBJECT:
                items.add(parseObject(reader, cancellable));
                break;
            case STRING:
                list.add(reader.nextString());
                break;
            case BOOLEAN:
                items.add(reader.nextBoolean());
                break;
            case NUMBER:
                list.add(parseNumber(reader));
                break;
            case NULL:
                reader.nextNull();
                list.add(null);
                break;
            default:
                reader.skipValue();
                break;
            }
            // A cancelled parse returns what it has so far, leaving the reader inside the array
            if (cancellable.isCancelled()) return list;
        }
        reader.endArray();
        return list;
    }
    public static Number parseNumber(JsonReader reader) throws IOException {
        // nextString gives the number's literal text, which is then narrowed: "42" gives Integer
        // 42, "3000000000" overflows Integer and gives Long, "1.5" gives Double 1.5, and "1e3",
        // with no dot but failing both integer parses, gives Double 1000.0.
        String val = reader.nextString();
        if (val.indexOf('.') == -1) {
            try {
                return Integer.valueOf(val, 10);
            } catch (NumberFormatException e) {}
            try {
                return Long.valueOf(val, 10);
            } catch (NumberFormatException e) {}
        }
        return Double.valueOf(val);
    }
    /**
     * Opens the source named by url through FoodsUtils and parses it; closing the JsonReader in
     * finally also closes the underlying stream when parsing throws or returns early.
     */
    public static <T> T parseStream(Context context, Object url, Cancellable cancellable) throws IOException {
        InputStream is = FoodsUtils.openInputStream(context, url);
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        try {
            return parseValue(reader, cancellable);
        } finally {
            reader.close();
        }
    }
    @SuppressWarnings("unchecked")
    public static <T> T parseValue(JsonReader reader, Cancellable cancellable) throws IOException {
        switch (reader.peek()) {
        case BEGIN_OBJECT:
            return (T) parseObject(reader, FoodsUtils.orNeverCancelled(cancellable));
        case BEGIN_ARRAY:
            return (T) parseArray(reader, FoodsUtils.orNeverCancelled(cancellable));
        default:
            throw new AssertionError("Invalid json token - " + reader.peek());
        }
    }
    /**
     * A null map yields null; otherwise the DataMap's own getMap or getList lookup decides.
     */
    public static DataMap getObject(DataMap map, String key) {
        return (map == null) ? null : map.getMap(key);
    }
    public static ObjectList getArray(DataMap map, String key) {
        return (map == null) ? null : map.getList(key);
    }
    /**
     * A null map, or a key that is missing or maps to null, yields def; any other value is turned
     * into text by asText, so 5 becomes "5".
     */
    public static String getString(DataMap json, String key, String def) {
        return (json == null) ? def : asText(json.entries.get(key), def);
    }
    /**
     * Same lookup as getString, but coerced by asInt, so "7.9" gives 7 and "abc" gives def.
     */
    public static int getInt(DataMap json, String key, int def) {
        return (json == null) ? def : asInt(json.entries.get(key), def);
    }
    /**
     * StringWriter itself never throws IOException, so the catch rethrows one as an
     * AssertionError.
     */
    public static String toJson(Object json) {
        StringWriter writer = new StringWriter();
        try {
            writeValue(new JsonWriter(writer), json);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return writer.toString();
    }
    @SuppressWarnings("unchecked")
    public static JsonWriter writeValue(JsonWriter writer, Object value) throws IOException {
        if (value == null || value == JSONObject.NULL) {
            return writer.nullValue();
        }
        if (value instanceof String) {
            return writer.value((String) value);
        }
        if (value instanceof Number) {
            return writer.value((Number) value);
        }
        if (value instanceof Boolean) {
            return writer.value(((Boolean) value).booleanValue());
        }
        if (value instanceof Object[]) {
            return writeArray(writer, Arrays.asList((Object[]) value));
        }
        // A set of map entries, as ContentValues.valueSet() gives, is an object; other sets are arrays.
        if (value instanceof Set && !((Set) value).isEmpty() && ((Set) value).iterator().next() instanceof Map.Entry) {
            return writeObject(writer, (Set) value);
        }
        // Reached by lists and by sets whose first element is not a Map.Entry, including empty
        // sets, which become [].
        if (value instanceof Collection) {
            return writeArray(writer, (Collection<Object>) value);
        }
        if (value instanceof Map) {
            return writeObject(writer, ((Map) value).entrySet());
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            writer.beginArray();
            for (int i = 0, count = array.length(); i < count; ++i) {
                // opt returns JSONObject.NULL for JSON nulls, which the first branch writes as
                // null.
                value = array.opt(i);
                writeValue(writer, value);
            }
            return writer.endArray();
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> it = object.keys();
            writer.beginObject();
            while (it.hasNext()) {
                String key = it.next();
                value = object.opt(key);
                writeValue(writer.name(key), value);
            }
            return writer.endObject();
        }
        return writer.value(value.toString());
    }
    public static JsonWriter writeArray(JsonWriter writer, Collection<Object> values) throws IOException {
        writer.beginArray();
        for (Object value:values) {
            writeValue(writer, value);
        }
        return writer.endArray();
    }
    public static JsonWriter writeObject(JsonWriter writer, Set<Map.Entry<String, Object>> values) throws IOException {
        writer.beginObject();
        for (Map.Entry<String, Object> e:values) {
            writeValue(writer.name(e.getKey()), e.getValue());
        }
        return writer.endObject();
    }
    /**
     * Numbers narrow with intValue, so Long 3000000000 wraps to -1294967296 and 2.7 truncates to
     * 2; strings are parsed as a double and then cast, so "2.7" gives 2 and "1e10" clamps to
     * Integer.MAX_VALUE; anything else, null included, gives def.
     */
    public static int asInt(Object object, int def) {
        if (object instanceof Number) {
            Number number = (Number) object;
            return number.intValue();
        }
        if (object instanceof String) {
            String s = (String) object;
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e) {}
        }
        return def;
    }
    /**
     * Same rules as asInt but with long, so "9.99" gives 9 and Double values truncate toward zero.
     */
    public static long asLong(Object object, long def) {
        if (object instanceof Number) {
            Number number = (Number) object;
            return number.longValue();
        }
        if (object instanceof String) {
            String s = (String) object;
            try {
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException e) {}
        }
        return def;
    }
    /**
     * Only a Boolean or the strings "true" and "false", in any case, are recognized; "1", "yes" or
     * a number give def.
     */
    public static boolean asBoolean(Object object, boolean def) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        if (object instanceof String) {
            String s = ((String) object);
            if ("true".equalsIgnoreCase(s)) return true;
            if ("false".equalsIgnoreCase(s)) return false;
        }
        return def;
    }
    /**
     * Any non-null value becomes text, a String as is and others by toString, so Integer 5 gives
     * "5" and only null gives def.
     */
    public static String asText(Object object, String def) {
        if (object instanceof String) {
            return (String) object;
        }
        return (object != null) ? object.toString() : def;
    }
}
