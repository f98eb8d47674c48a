/*
 * toJson picks the JSON form by the value's runtime type, tested in a fixed order. It recurses
 * through collections and arrays element by element, hands maps to JsonMap.mapToJson and quotes
 * strings through escape. Anything not matched earlier falls through to Gson.
 */
package json.map;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes maps, lists, arrays, org.json values and plain values as JSON text. org.json objects are
 * written as the JSON they hold; other objects as Gson writes them.
 */
public class JsonHelper {

    public static String toJson(Object value) {
        if (value == null) {
            // Null, whether at the top or inside a list or array, becomes the JSON literal null.
            return "null";
        }
        if (value instanceof String || value instanceof Character) {
            StringBuffer sb = new StringBuffer("\"");
            escape(value.toString(), sb);
            return sb.append('"').toString();
        }
        // Tested before the general Number case because JSON has no NaN or infinity: Double.NaN
        // gives null, while 1.5 gives 1.5.
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        if (value instanceof JsonSerializable) {
            return ((JsonSerializable) value).toJsonString();
        }
        if (value instanceof Map) {
            return JsonMap.mapToJson((Map) value);
        }
        if (value instanceof Collection) {
            return listToJson(((Collection) value).iterator());
        }
        // Arrays, primitive ones included, are read through reflection, so int[]{1, 2} gives
        // [1,2].
        if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) sb.append(',');
                sb.append(toJson(Array.get(value, i)));
            }
            return sb.append(']').toString();
        }
        return new Gson().toJson(value);
    }

    private static String listToJson(Iterator items) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        while (items.hasNext()) {
            // The comma goes before every item but the first, so an empty collection gives [].
            if (!first) sb.append(',');
            first = false;
            sb.append(toJson(items.next()));
        }
        return sb.append(']').toString();
    }

    /**
     * Appends the text with quotes, backslashes and control characters escaped.
     */
    public static void escape(String text, StringBuffer sb) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
    }
}
