package json.map;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonMap extends HashMap implements JsonSerializable, Map {

    /**
     * Returns the literal null for a null map. Entries appear in the map's own iteration order.
     */
    public static String mapToJson(final Map map) {
        if (map == null) return "null";
        StringBuffer strBuff = new StringBuffer();
        boolean notFirst = false;
        Iterator entryIterator = map.entrySet().iterator();
        strBuff.append('{');
        while (entryIterator.hasNext()) {
            // A comma goes before every entry except the first.
            if (notFirst) {
                strBuff.append(',');
            } else {
                notFirst = true;
            }
            Map.Entry entry = (Map.Entry) entryIterator.next();
            // String.valueOf turns a null key into the quoted text "null".
            appendEntry(String.valueOf(entry.getKey()), entry.getValue(), strBuff);
        }
        strBuff.append('}');
        return strBuff.toString();
    }

    @Override
    public String toJsonString() {
        return mapToJson(this);
    }

    /**
     * Writes "key":value into strBuff. The returned string is ignored by mapToJson.
     */
    private static String appendEntry(final String entryKey, final Object entryValue, final StringBuffer strBuff) {
        strBuff.append('\"');
        //Append key of entry
        if (entryKey == null) {
            strBuff.append("null");
        } else {
            JsonHelper.escape(entryKey, strBuff);
        }
        strBuff.append('\"').append(':');
        //Append value of entry
        strBuff.append(JsonHelper.toJson(entryValue));
        return strBuff.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
