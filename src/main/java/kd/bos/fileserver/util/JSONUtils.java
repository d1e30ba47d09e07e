/*
 * Wraps one shared Jackson ObjectMapper for turning objects into JSON text and for parsing JSON
 * into plain or parameterized types. Every public method logs an IOException and rethrows it, so
 * callers still see the failure. Parsing goes through reader, which decides per call whether
 * unknown JSON fields are rejected or skipped.
 */
package kd.bos.fileserver.util;

import java.io.IOException;

import org.apache.log4j.Logger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

public class JSONUtils {
    private final static Logger logger = Logger.getLogger(JSONUtils.class);
    private final static ObjectMapper mapper = new ObjectMapper();

    public static String toString(Object source) throws IOException {
        return toString(source, false);
    }

    public static String toString(Object source, boolean indent) throws IOException {
        if (indent) {
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(source);
            } catch (IOException e) {
                logger.error("cast source object toString error", e);
                throw e;
            }
        } else {
            try {
                return mapper.writeValueAsString(source);
            } catch (IOException e) {
                logger.error("cast source object toString error", e);
                throw e;
            }
        }
    }


    public static <T> T cast(String source, Class<T> type) throws IOException {
        return cast(source, type, false);
    }

    /**
     * Single-type parsing defaults to strict mode through the two-argument overload, so a JSON
     * field the type lacks throws unless ignoreUnkownField is true.
     */
    public static <T> T cast(String source, Class<T> type, boolean ignoreUnkownField) throws IOException {
        try {
            return reader(ignoreUnkownField).forType(type).readValue(source);
        } catch (IOException e) {
            logger.error("cast object from source error", e);
            throw e;
        }
    }


    /**
     * Unlike the single-type overload, this one defaults to ignoring unknown fields; for example
     * cast(json, List.class, Item.class) yields a List of Item.
     */
    public static <T> T cast(String source, Class<?> collectionType, Class<?>... elementType) throws IOException {
        return cast(source, true, collectionType, elementType);
    }

    public static <T> T cast(String source, boolean ignoreUnkownField, Class<?> collectionType,
                             Class<?>... elementType) throws IOException {
        try {
            JavaType type = JSONUtils.getCollectionType(collectionType, elementType);
            return reader(ignoreUnkownField).forType(type).readValue(source);
        } catch (IOException e) {
            logger.error("cast object from source error", e);
            throw e;
        }
    }

    /**
     * Builds a reader from the shared mapper on each call; the lenient variant turns off
     * FAIL_ON_UNKNOWN_PROPERTIES only on the returned reader, leaving the mapper's own settings
     * unchanged.
     */
    private static ObjectReader reader(boolean ignoreUnkownField) {
        return ignoreUnkownField ? mapper.reader().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                : mapper.reader();
    }

    public static JavaType getCollectionType(Class<?> collectionClass, Class<?>... elementClasses) {
        return mapper.getTypeFactory().constructParametricType(collectionClass, elementClasses);
    }

    public static String getEmpty() {
        return "{}";
    }
}
