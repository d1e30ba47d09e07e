/*
 * Maps file paths to storage names configured in a properties file whose keys are slash-separated
 * path prefixes. The file is read once, on first use, into a prefix map in which every
 * intermediate prefix is present, empty unless configured itself. getPathStorageMap walks a path
 * segment by segment through that map and returns the value of the deepest configured prefix.
 */
package kd.bos.fileserver.util;

import com.google.common.base.Splitter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class StorageMapUtils {

    private static final String CONFIG_PROPERTIES_KEY= "storagemap.properties.filepath";
    private static final String DEFAULT_CONFIG_PROPERTIES ="storagemap.properties";
    private static final String DEFAULT_STORAGEMAP_VALUE = "";
    /**
     * Built lazily under double-checked locking; volatile makes the fully built map visible to
     * other threads, and once set it is never reloaded, so later changes to the file are not seen.
     */
    private static volatile Map<String,String> STORAGEMAP;

    private static Map<String,String> getStorageMap(){
        if (STORAGEMAP == null) {
            synchronized (StorageMapUtils.class) {
                if (STORAGEMAP == null) {
                    // The JVM system property wins over an environment variable of the same name,
                    // and the default file name is used when neither is set.
                    String path = System.getProperty(CONFIG_PROPERTIES_KEY);

                    if (StringUtils.isEmpty(path)) {
                        path = System.getenv(CONFIG_PROPERTIES_KEY);
                        if (StringUtils.isEmpty(path)) {
                            path = DEFAULT_CONFIG_PROPERTIES;
                        }
                    }
                    Properties properties = ConfigUtils.loadProperties(path, false,true);
                    Map<String,String> map = new HashMap<>();
                    for (Object key : properties.keySet() ) {
                        String keyStr = String.valueOf(key);
                        // Splitting trims each segment and drops empty ones, so "tenantA/2019",
                        // "/tenantA/2019" and "//tenantA/2019/" all normalize to /tenantA/2019.
                        Iterator<String> iterable = Splitter.on('/').trimResults().omitEmptyStrings().split(keyStr).iterator();
                        StringBuilder mapKeyBuilder = new StringBuilder();
                        while (iterable.hasNext()){
                            mapKeyBuilder.append('/').append(iterable.next());
                            String mapKey = mapKeyBuilder.toString();
                            // Only absent prefixes get the empty placeholder, so a configured
                            // value for /tenantA is not overwritten when /tenantA/2019 is
                            // processed after it.
                            if(map.get(mapKey) == null){
                                map.put(mapKey,DEFAULT_STORAGEMAP_VALUE);
                            }
                        }
                        // The full key then gets its real value, replacing any placeholder left by
                        // an earlier, deeper key.
                        map.put(mapKeyBuilder.toString(),properties.getProperty(keyStr));
                    }
                    STORAGEMAP = map;
                }
            }
        }
        return STORAGEMAP;
    }

    public static String getPathStorageMap(String path){

        String pathStorage = null;
        Map<String,String> storageMap = getStorageMap();
        // An empty path or an empty map returns null without any lookup.
        if(    !StringUtils.isEmpty(path) && !storageMap.isEmpty() ){

            Iterator<String> iterator =  Splitter.on('/').trimResults().omitEmptyStrings().split(path).iterator();
            StringBuilder mapKeyBuilder = new StringBuilder();
            boolean isBreak = false;
            // Stops at the first prefix not in the map, since every prefix of a key was inserted
            // and so no deeper key can exist beneath it; with /tenantA empty and /tenantA/2019 set
            // to s1, /tenantA/2019/10/a.txt yields s1 after /tenantA/2019/10 misses.
            while(iterator.hasNext() && !isBreak){
                mapKeyBuilder.append('/').append(iterator.next());
                String value = storageMap.get(mapKeyBuilder.toString());
                if(value == null){
                    isBreak = true;
                    continue;
                }
                if(!DEFAULT_STORAGEMAP_VALUE.equals(value)){
                    pathStorage = value;
                }

            }

        }
        return  pathStorage;
    }

    public static void main(String[] args) {

        String path = "/tenantA/2019/10/a.txt";
        System.out.println(path+"  storageMap:"+StorageMapUtils.getPathStorageMap(path));
        path = "//tenantA/2019/11/a.txt";
        System.out.println(path+"  storageMap:"+StorageMapUtils.getPathStorageMap(path));
        path = "/tenantA/2020/11/a.txt";
        System.out.println(path+"  storageMap:"+StorageMapUtils.getPathStorageMap(path));
        path = "/tenantA/2021/10/a.txt";
        System.out.println(path+"  storageMap:"+StorageMapUtils.getPathStorageMap(path));

        path = "/tenantB/2019/10/a.txt";
        System.out.println(path+"  storageMap:"+StorageMapUtils.getPathStorageMap(path));
        path = "//tenantB/2020/10/a.txt";
        System.out.println(path+"  storageMap:"+StorageMapUtils.getPathStorageMap(path));
        path = "/tenantB/2021/10/a.txt";
        System.out.println(path+"  storageMap:"+StorageMapUtils.getPathStorageMap(path));

        path = "/tenantC/2021/10/a.txt";
        System.out.println(path+"  storageMap:"+StorageMapUtils.getPathStorageMap(path));

    }
}
