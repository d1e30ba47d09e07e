/*
 * Keeps small properties-file metadata beside cached files and decides when a cache entry has
 * expired. writeMeta creates the metadata with a millisecond timestamp, a readable time and an
 * optional id, and updateMeta later refreshes both times. getId and getTime read values back, and
 * isCacheFileExpire compares a creation time plus a day count with the clock.
 */
package kd.bos.fileserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FileCacheUtils {
    private static Logger logger = Logger.getLogger(FileCacheUtils.class);

    /**
     * Adds dayTimeout calendar days to createTime and reports expiry once that moment is not after
     * now; for example a file created 10 days ago with dayTimeout 7 expired 3 days ago and yields
     * true, and an exact match also counts as expired.
     */
    public static boolean isCacheFileExpire(long createTime, int dayTimeout)  throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(createTime));

        calendar.add(Calendar.DATE, dayTimeout);  //创建时间加上过期天数得到缓存的过期时间

        if (calendar.getTime().getTime() > new Date().getTime()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the timestamp key from a properties stream that the caller still owns and must close;
     * a missing key makes parseLong throw NumberFormatException.
     */
    public static long getTime(InputStream in) throws Exception {
        Properties p = new Properties();

        p.load(in);

        return Long.parseLong(p.getProperty("timestamp"));
    }

    public static String getId(String path) {
        try {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(path)) {
                p.load(in);
            }
            return p.getProperty("id");
        } catch (IOException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Loads the whole file and writes it back, so other keys such as id survive; returns false on
     * any IOException, including a missing file.
     */
    public static boolean updateMeta(String path) {
        try {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(path)) {
                p.load(in);
            }

            p.setProperty("timestamp", "" + System.currentTimeMillis());
            p.setProperty("time", "" + new Date());

            try (FileOutputStream out = new FileOutputStream(path)) {
                p.store(out, "");
            }
        } catch (IOException e) {
            logger.error(e);
            return false;
        }
        return true;
    }


    public static void writeMeta(String path, String cacheId) throws Exception {
        FileOutputStream out = null;
            try {
                File file=new File(path);
                file.getParentFile().mkdirs();
                Properties p = new Properties();
                p.setProperty("timestamp", "" + System.currentTimeMillis());
                p.setProperty("time", "" + new Date());
                if (cacheId != null)
                    p.setProperty("id", cacheId);

                out = new FileOutputStream(path);
                p.store(out, "");

            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (Exception ex) {
                }
            }
    }

}
