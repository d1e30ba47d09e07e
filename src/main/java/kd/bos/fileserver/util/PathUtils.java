/*
 * Resolves the upload directory and the temporary-file directory from the storage_path and
 * temp_storage_path configuration keys, with /WEB-INF defaults.
 */
package kd.bos.fileserver.util;

public class PathUtils {
    public static final String STORAGE_KEY                 = "storage_path";
    public static final String Temp_STORAGE_KEY                 = "temp_storage_path";
    public static final String DEFAULT_TEMP_FILE_PATH      = "/WEB-INF/temp";

    public static final String DEFAULT_UPLOAD_PATH = "/WEB-INF/upload";

    /**
     * Passes null as the default and substitutes DEFAULT_UPLOAD_PATH whenever that lookup returns
     * null.
     */
    public static  String getServerPath(){
        String path = getServerPath(null);
        if(path == null){
            return DEFAULT_UPLOAD_PATH;
        }
        return path;
    }

    /**
     * Hands defaultValue straight to ConfigUtils with the storage_path key.
     */
    public static  String getServerPath(String defaultValue){
        return ConfigUtils.getProperty(STORAGE_KEY, defaultValue);
    }

    /**
     * Falls back to DEFAULT_TEMP_FILE_PATH when temp_storage_path is not configured.
     */
    public static  String getServerTempPath(){
        String path = getServerTempPath(null);
        if(path == null){
            return DEFAULT_TEMP_FILE_PATH;
        }
        return path;
    }

    public static  String getServerTempPath(String defaultValue){
        return ConfigUtils.getProperty(Temp_STORAGE_KEY, defaultValue);
    }

}
