/*
 * Pairs the two file-service versions with their text labels, which `toString` returns.
 */
package kd.bos.fileserver.api.impl;

/**
 * 文件服务的版本
 */
public enum FileServiceVersion {
    /**
     * 0.0版本
     */
    VERSION0("v0.0"),


    /**
     * 1.0版本
     */
    VERSION1("v1.0");

    private String versionNumber;

    private FileServiceVersion(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    @Override
    public String toString() {
        return this.versionNumber;
    }


    /**
     * Returns the constant whose label equals the text, e.g. "v1.0" gives VERSION1; unknown text
     * or null gives null.
     */
    public static FileServiceVersion getValueOf(String versionNumber) {
        FileServiceVersion result = null;
        FileServiceVersion[] types = values();
        for (FileServiceVersion type : types) {
            if (type.versionNumber.equals(versionNumber)) {
                result = type;
            }
        }
        return result;
    }
}
