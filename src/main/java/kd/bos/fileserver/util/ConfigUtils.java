package kd.bos.fileserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The settings of the file server. A key is read from the system properties first, then from the
 * optional fileserver.properties (a file in the working directory, else on the classpath).
 */
public class ConfigUtils {

    private static final String CONFIG_PROPERTIES = "fileserver.properties";
    private static final String CACHE_DIR_KEY = "previewcache.path";
    private static final String ENABLE_AUTHENTICATE_KEY = "enable_authenticate";
    private static final String CHECK_AUTH_ENABLE_KEY = "check_auth_enable";
    private static final String IMAGE_SERVER_KEY = "image_server";

    private static final Properties properties = loadProperties(CONFIG_PROPERTIES, false, true);

    /**
     * Returns null when the key is set nowhere.
     */
    public static String getProperty(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = properties.getProperty(key);
        }
        return value;
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public static int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        return StringUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        return StringUtils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * A timeout in seconds, written as a number with the unit s, m, h or d, e.g. "60d"; a bare
     * number counts as seconds.
     */
    public static long getTimeout(String key, String defaultValue) {
        String value = getProperty(key, defaultValue).trim().toLowerCase();
        long[] seconds = { 1, 60, 60 * 60, 24 * 60 * 60 };
        int unit = "smhd".indexOf(value.charAt(value.length() - 1));
        if (unit < 0) {
            return Long.parseLong(value);
        }
        return Long.parseLong(value.substring(0, value.length() - 1).trim()) * seconds[unit];
    }

    /**
     * A range of hours written "1-3", read as {1, 3}.
     */
    public static int[] getTimeRange(String key, int[] defaultValue) {
        String value = getProperty(key);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        String[] hours = value.split("-");
        return new int[] { Integer.parseInt(hours[0].trim()), Integer.parseInt(hours[1].trim()) };
    }

    /**
     * The preview cache folder; by default the folder previewcache in the temp dir.
     */
    public static String getCacheDir() {
        return getProperty(CACHE_DIR_KEY, new File(System.getProperty("java.io.tmpdir"), "previewcache").getPath());
    }

    /**
     * The storage root of a path: the storage map's root for it, else storage_path, else null.
     */
    public static String getRootDir(String path) {
        String rootDir = StorageMapUtils.getPathStorageMap(path);
        if (rootDir == null) {
            rootDir = PathUtils.getServerPath(null);
        }
        return rootDir;
    }

    public static boolean isEnableAuthenticate() {
        return getBoolean(ENABLE_AUTHENTICATE_KEY, false);
    }

    public static boolean isCheckAuthEnable() {
        return getBoolean(CHECK_AUTH_ENABLE_KEY, false);
    }

    public static boolean isImageServer() {
        return getBoolean(IMAGE_SERVER_KEY, false);
    }

    /**
     * Loads the file at path, else, when fromClasspath, the resource of that name. When there is
     * neither, a required file fails and an optional one gives empty properties.
     */
    public static Properties loadProperties(String path, boolean required, boolean fromClasspath) {
        Properties result = new Properties();
        File file = new File(path);
        try (InputStream in = file.isFile() ? new FileInputStream(file)
                : fromClasspath ? ConfigUtils.class.getClassLoader().getResourceAsStream(path) : null) {
            if (in != null) {
                result.load(in);
            } else if (required) {
                throw new KDException("can't find properties file:" + path);
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, "can't load properties file:" + path);
        }
        return result;
    }
}
