/*
 * Converts string maps to and from two text forms: JSON through the Codehaus Jackson mapper, and
 * the older comma-separated key=value form. The JSON methods wrap any parse or write failure in a
 * RuntimeException that carries the offending text.
 */
package kd.bos.fileserver.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

public class ResolveUtils {
    static final Pattern COMMA_PATTERN = Pattern.compile("\\s*,\\s*");
    static final Pattern EQUAL_PATTERN = Pattern.compile("\\s*=\\s*");
    
    private static ObjectMapper MAPPER = new ObjectMapper();

    public static Map<String, String> resolveJson(String headString) {
        try {
            return MAPPER.readValue(headString, HashMap.class);
        } catch (Exception e) {
            throw new RuntimeException("Json转Map错误:json=" + headString, e);
        }
    }

    public static String resolveJson(Map<String, String> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            throw new RuntimeException("Map转Json错误map=" + map.toString(), e);
        }
    }


    /**
     * Splits on commas and then on '=', trimming surrounding whitespace, so "a = 1 , b=2" gives
     * {a=1, b=2}; each item must contain '=', and for "k=x=y" only x is kept as the value. A later
     * duplicate key overwrites an earlier one.
     */
    public static Map<String, String> resolveOld(String headString) {
        String[] keyValue = COMMA_PATTERN.split(headString);
        int len = keyValue.length;
        Map<String, String> map = new HashMap<String, String>(len);
        if (len > 0) {
            for (String item : keyValue) {
                String[] entry = EQUAL_PATTERN.split(item);
                map.put(entry[0], entry[1]);
            }
        }
        return map;
    }

    /**
     * Writes entries in the map's iteration order, skipping null keys, with commas only between
     * entries; a null or empty map gives an empty string.
     */
    public static String resolveOld(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            Iterator<Map.Entry<String, String>> itor = map.entrySet().iterator();
            while (itor.hasNext()) {
                Map.Entry<String, String> entry = itor.next();
                if (entry.getKey() != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Round-trips a three-entry map through JSON and prints the parsed result.
     */
    public static void main(String[] args){
        Map<String,String> map = new HashMap<>();
        map.put("key1","aaa");
        map.put("key2","bbb");
        map.put("key3","ccc");
        String jsonStr = ResolveUtils.resolveJson(map);
        Map<String,String> parsed = ResolveUtils.resolveJson(jsonStr);
        ResolveUtils.resolveJson(parsed);
        System.out.print(parsed.toString());
    }
}
