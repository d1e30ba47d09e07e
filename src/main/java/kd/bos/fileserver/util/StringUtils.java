/*
 * Null-safe checks in which null and "" count as empty but whitespace does not.
 */
package kd.bos.fileserver.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
