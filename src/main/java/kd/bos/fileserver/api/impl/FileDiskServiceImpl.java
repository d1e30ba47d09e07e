/*
 * Stores, reads, deletes and previews files on the server's disk through the file-system manager
 * `fsManager` inherited from the superclass. Upload and save build a target path under a storage
 * root or the cache directory. File names on disk are URL-encoded with '%' removed, unless the
 * target is the cache or an image server. Reads try the encoded name first and then the raw name.
 * Download, delete and preview paths are checked to stay inside their root before use. Deleting a
 * file also deletes its preview cache, and download streams stay open in the returned FileInfo for
 * the caller to close.
 */
package kd.bos.fileserver.api.impl;

import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileserver.api.Argument;
import kd.bos.fileserver.api.FileInfo;
import kd.bos.fileserver.api.RequestContext;
import kd.bos.fileserver.api.StorageType;
import kd.bos.fileserver.api.WebFileService;
import kd.bos.fileserver.util.ConfigUtils;
import kd.bos.fileserver.util.FileCacheUtils;
import kd.bos.fileserver.util.StringUtils;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.vfs2.FileNotFoundException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.log4j.Logger;

/**
 * 文件访问接口磁盘存储实现
 */
public class FileDiskServiceImpl extends AbstractServiceSupport implements WebFileService {
    private static Logger logger = Logger.getLogger(FileDiskServiceImpl.class);

    public FileDiskServiceImpl() {
        // Each construction starts another CacheCleaner bound to the shared `fsManager`.
        new CacheCleaner(fsManager).start();
    }

    @Override
    public boolean exist(FileInfo fileInfo) {
        // Passes a context with no request on to `getServerPath`.
        return exists(new RequestContext(null), fileInfo.getPath());
    }

    @Override
    public boolean exists(RequestContext context, String path) {
        List<FileInfo> fileInfos = new ArrayList<FileInfo>(1);
        try {
            // Filling the list opens an input stream for the file when it exists, so the size
            // shows existence; the finally block closes those streams because only the count is
            // needed.
            fillFileInfos(context, fileInfos, path);
            return fileInfos.size() > 0;
        } catch (FileNotFoundException e) {
            throw new KDException("bos.downloadFailed:download failed file not fond.");
        } catch (FileSystemException e) {
            throw new KDException(e,
                    BosErrorCode.bOS,
                    new Object[]{"bos.downloadFailed:download failed FileSystemException."});
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e,
                    BosErrorCode.bOS,
                    new Object[]{"bos.downloadFailed:download failed UnsupportedEncodingException."});
        } finally {
            for (FileInfo fileInfo : fileInfos) {
                if (fileInfo.getInputStream() != null) {
                    try {
                        fileInfo.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<FileInfo> upload(RequestContext context) {
        HttpServletRequest request = context.getRequest();

        List<FileInfo> fileInfos = new ArrayList<FileInfo>();

        try {
            ensureFormSubmit(request);
            List<FileItem> fileItems = context.getFileItems();
            if (fileItems != null) {

                for (FileItem fileItem : fileItems) {

                    String fileName = fileItem.getName();

                    Argument argument = findArgument(context, fileName);
                    // An item is skipped when its matching argument is already marked done or the
                    // item has no file name.
                    if (argument != null && argument.getIsDone() != null && argument.getIsDone() ||
                            StringUtils.isEmpty(fileName)) {
                        continue;
                    }

                    // 去除文件名中包含的客户端路径
                    fileName = fileName.replaceAll("\\\\", "/");
                    int index = -1;
                    if ((index = fileName.lastIndexOf("/")) != -1) {
                        // Keeps only the last segment after turning backslashes into '/', e.g.
                        // "C:\docs\a.txt" becomes "a.txt".
                        fileName = fileName.substring(index + 1);
                    }

                    BasicInfo fileInfo = new BasicInfo(fileName);
                    fileInfo.setStorageType(StorageType.disk);
                    fileInfo.setUrl(context.getURL());
                    fileInfos.add(fileInfo);

                    check(fileInfo);
                    String uploadRootDir = getServerPath(StorageType.disk, fileInfo.getUrl(), request);
                    ensureDirctoryExist(uploadRootDir);

                    StringBuilder fullPath = new StringBuilder();
                    // The root is kept without a trailing '/' before the built path is appended to
                    // it.
                    if (uploadRootDir.endsWith("/")) {
                        fullPath.append(uploadRootDir.substring(0, uploadRootDir.length() - 1));
                    } else {
                        fullPath.append(uploadRootDir);
                    }
                    FileObject uploadFile;
                    // Root length is saved so each retry truncates the builder back to the root
                    // instead of appending to the previous attempt.
                    int rootLength = fullPath.length();
                    do {
                        // 生成下载路径、名称
                        fullPath.setLength(rootLength);
                        // The URL is reset every pass because `buildDownloadUrl` reads it and may
                        // change the file info.
                        fileInfo.setUrl(context.getURL());
                        buildDownloadUrl(context, fullPath, fileInfo);
                        String fullFilePath = fullPath.toString();
                        uploadFile = fsManager.resolveFile(fullFilePath);
                    } while (uploadFile.exists() && StringUtils.isEmpty(context.getURL())); // 如果重名，重头生成新的名称

                    FileObject uploadFile1 = resoveFileObject(context, fullPath.toString(), argument, false);
                    // Bytes are written through the object returned by `resoveFileObject`, not
                    // through the `uploadFile` found by the loop.
                    BufferedOutputStream out = new BufferedOutputStream(uploadFile1.getContent().getOutputStream());

                    InputStream in = null;
                    try {
                        in = fileItem.getInputStream();
                        byte[] buffer = new byte[1024];
                        int readSize = -1;
                        while ((readSize = in.read(buffer)) != -1) {
                            out.write(buffer, 0, readSize);
                        }
                        out.flush();
                    } finally {
                        try {
                            close(in, out);
                        } finally {
                            // The nested finally deletes the uploaded item's temporary data even
                            // when closing the streams throws.
                            fileItem.delete();
                        }
                    }
                }
            }
            return fileInfos;
        } catch (KDException e) {
            // Every failure, including a KDException, is rewrapped as an upload failure carrying
            // the original message.
            throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{e.getMessage()});
        } catch (Throwable e) {
            throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{e.getMessage()});
        }
    }

    @Override
    public String save(InputStream in, Argument argument) {
        BasicInfo fileInfo = new BasicInfo(argument.getFileName());
        if (StringUtils.isNotEmpty(argument.getUrl())) {
            fileInfo.setUrl(argument.getUrl());
        }
        fileInfo.setStorageType(StorageType.disk);
        check(fileInfo);
        String uploadRootDir = getServerPath(StorageType.disk, argument.getUrl(), null);
        // A cache upload replaces the storage root with the configured cache directory.
        if (argument.getIsUploadCache()) {
            uploadRootDir = ConfigUtils.getCacheDir();
        }

        try {
            ensureDirctoryExist(uploadRootDir);

            StringBuilder fullPath = new StringBuilder();
            // With an explicit path the file goes there, and the containment check further down is
            // skipped.
            if (StringUtils.isNotEmpty(argument.getPath())) {
                //如果指定了上传路径，取指定路径
                fullPath.append(argument.getPath());
            } else if (uploadRootDir.endsWith("/")) {
                fullPath.append(uploadRootDir.substring(0, uploadRootDir.length() - 1));
            } else {
                fullPath.append(uploadRootDir);
            }
            buildDownloadUrl(null, fullPath, fileInfo);
            if (StringUtils.isEmpty(argument.getPath())) {
                checkInsideDir(uploadRootDir, fsManager.resolveFile(fullPath.toString()));
            }
            // The built path is copied back into the argument only when the caller gave none.
            if (StringUtils.isNotEmpty(fileInfo.getPath()) && StringUtils.isEmpty(argument.getPath())) {
                argument.setPath(fileInfo.getPath());
            }
            String fullFilePath = fullPath.toString();

            // The unencoded path is kept so the cache's .meta file is named after the real file
            // name.
            String cacheFullPath = fullFilePath;
            int index = fullFilePath.lastIndexOf("/");
            String parentDir = fullFilePath.substring(0, index);//父目录
            String fileName = fullFilePath.substring(index + 1, fullFilePath.length());

            // Only the last segment is encoded, so the directories stay as built.
            fullFilePath = parentDir + "/" + encodeFileName(argument.getIsUploadCache(), fileName);
            if (argument.getIsUploadCache()) {
                // 如果上传至缓存目录，需要生成.meta缓存信息文件
                saveCacheMeta(cacheFullPath, argument);
            } else if (argument.getCreateNewFileWhenExists()) {
                // The existence test uses the encoded path; on a clash the raw name gets a
                // millisecond timestamp before its last dot, e.g. "report.pdf" becomes
                // "report_<millis>.pdf".
                boolean exists = existsFileObject(null, fullFilePath, argument, false);
                if (exists) {
                    int potIndex = fileName.lastIndexOf(".");
                    fileName = fileName.substring(0, potIndex) + "_" + System.currentTimeMillis() + fileName.substring(potIndex);
                    fileInfo.setFileName(fileName);
                }
            } else {
                resoveFileObject(null, fullFilePath, argument, false);
            }

            // Encodes the name that is finally used, including any timestamp suffix.
            fileName = encodeFileName(argument.getIsUploadCache(), fileName);
            //自定义上传如果指定的目录不存在，则创建
            ensureDirctoryExist(parentDir);
            // The file is opened with append false, so an existing file with the same encoded name
            // is replaced.
            BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(parentDir + "/" + fileName, false));

            try {
                ByteStreams.copy(in, out);
                out.flush();
            } finally {
                close(null, out);
            }
        } catch (KDException e) {
            logger.error("上传出错", e);
            throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{e.getMessage()});
        } catch (Throwable e) {
            logger.error("上传出错", e);
            throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{e.getMessage()});
        }
        // The returned name is the unencoded one, with any timestamp suffix, not the name stored
        // on disk.
        return fileInfo.getPath() + '/' + fileInfo.getFileName();
    }

    private void saveCacheMeta(String fullFilePath, Argument argument) throws Exception {
        // The .meta path replaces the text from the last dot onward, e.g. "/cache/x/a.pdf" gives
        // "/cache/x/a.meta".
        String metaPath = fullFilePath.substring(0, fullFilePath.lastIndexOf('.')) + ".meta";
        String cacheId = argument.getCacheId();
        FileCacheUtils.writeMeta(metaPath, cacheId);
    }

    /**
     * Cache files and image-server files keep their names. Otherwise the name is UTF-8 URL-encoded
     * and every '%' is removed, e.g. "文.txt" becomes "%E6%96%87.txt" and then "E69687.txt". A
     * result longer than 100 characters becomes its length followed by a hex hash.
     */
    private String encodeFileName(boolean cache, String fileName) throws UnsupportedEncodingException {
        if (cache || ConfigUtils.isImageServer()) {
            return fileName;
        } else {
            String s = URLEncoder.encode(fileName, "utf-8");
            s = s.replaceAll("%", "");
            if (s.length() > 100) {
                char value[] = new char[s.length()];
                s.getChars(0, s.length(), value, 0);
                int hashCode = stringHashCode(0, value);
                // The int hash is widened to long, so a negative hash prints as 16 hex digits and
                // a positive one as up to 8.
                s = s.length() + Long.toHexString(hashCode);
            }
            return s;
        }
    }

    /**
     * Applies the `String.hashCode` formula h = 31*h + c over the chars when the seed is 0; a
     * non-zero seed is returned unchanged.
     */
    private int stringHashCode(int hash, char value[]) {
        int h = hash;
        if (h == 0 && value.length > 0) {
            for (int i = 0; i < value.length; i++) {
                h = 31 * h + value[i];
            }
        }
        return h;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public boolean delete(RequestContext context) {
        try {
            List<Argument> arguments = context.getArguments();
            if (arguments != null) {
                boolean allDeleted = true;

                for (Argument argument : arguments) {

                    // A null done flag counts as not done.
                    if (!(argument.getIsDone() != null && argument.getIsDone())) {
                        String path = argument.getPath();
                        String fileName = path.substring(path.lastIndexOf("/") + 1);
                        // The extension after the last dot picks which preview cache file to
                        // remove.
                        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
                        if (!path.startsWith("/")) {
                            path = "/" + path;
                        }
                        String fullPath = getServerPath(StorageType.disk, path, context.getRequest()) + path;
                        fullPath = fullPath.replaceAll("\\\\", "/");
                        int index = fullPath.lastIndexOf("/");
                        String parentDir = fullPath.substring(0, index);//父目录
                        String filetempName = fullPath.substring(index + 1);
                        // Only the encoded name is tried here, unlike reads, which fall back to
                        // the raw name.
                        filetempName = encodeFileName(false, filetempName);
                        FileObject downLoadFile = fsManager.resolveFile(parentDir + "/" + filetempName);
                        checkInsideDir(getServerPath(StorageType.disk, path, context.getRequest()), downLoadFile);
                        // A file that is missing leaves the result unchanged; only a failed delete
                        // of an existing file makes the result false.
                        boolean alreadyExist = downLoadFile.exists();
                        if (alreadyExist) {
                            boolean isDelete = downLoadFile.delete();
                            if (isDelete) {
                                // 把预览缓存也删除
                                deleteFromCache(path, ext);
                            }
                            allDeleted = allDeleted && isDelete;
                        }
                    }
                }
                return allDeleted;
            }
            // Null arguments count as everything deleted.
            return true;
        } catch (Exception e) {
            throw new KDException(e,
                    BosErrorCode.uploadFailed,
                    new Object[]{"delete file failed"});
        }
    }

    private void deleteFromCache(String path, String ext) {
        try {
            String cacheDir = ConfigUtils.getCacheDir();
            // Cache entries mirror the file path under the cache directory.
            String cacheFilePath = new StringBuilder(cacheDir).append(path).toString();
            cacheFilePath = cacheFilePath.replaceAll("\\\\", "/");
            // The .meta name here is the full path plus ".meta".
            String metaPath = new StringBuilder(cacheFilePath).append(".meta").toString();
            String previewPath;
            if ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
                // Spreadsheets are previewed as a .zip and all other types as a .pdf.
                previewPath = new StringBuilder(cacheFilePath).append(".zip").toString();
            } else {
                previewPath = new StringBuilder(cacheFilePath).append(".pdf").toString();
            }
            FileObject metaFile = fsManager.resolveFile(metaPath);
            FileObject previewFile = fsManager.resolveFile(previewPath);
            boolean metaFileExists = metaFile.exists();
            boolean previewFileExists = previewFile.exists();
            if (metaFileExists) {
                if (!metaFile.delete()) {
                    // Failures are raised as KDException and then wrapped again by the catch below
                    // as "delete file failed".
                    throw new KDException(BosErrorCode.uploadFailed, new Object[]{"delete cache metaFile failed:", metaPath});
                }
            }
            if (previewFileExists) {
                if (!previewFile.delete()) {
                    throw new KDException(BosErrorCode.uploadFailed, new Object[]{"delete cache previewFile failed:", previewPath});
                }
            }
        } catch (Exception e) {
            throw new KDException(e,
                    BosErrorCode.uploadFailed,
                    new Object[]{"delete file failed"});
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<FileInfo> download(RequestContext context) {
        return download0(context);
    }

    @Override
    public List<FileInfo> preview(RequestContext context) {
        String previewUrl = context.getRequest().getHeader("preview.url");
        String previewMetaUrl = context.getRequest().getHeader("preview.metaUrl");
        try {
            // If decoding fails, the raw header values are used.
            previewUrl = URLDecoder.decode(previewUrl, "utf-8");
            previewMetaUrl = URLDecoder.decode(previewMetaUrl, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String cacheDir = ConfigUtils.getCacheDir();
        try {
            String metaPath = cacheDir + previewMetaUrl;
            String previewPath = cacheDir + previewUrl;
            // Either path escaping the cache directory makes the preview return null.
            if (!isInsideDir(cacheDir, metaPath) || !isInsideDir(cacheDir, previewPath)) {
                return null;
            }
            FileObject fileObject = fsManager.resolveFile(metaPath);
            FileObject previewObject = fsManager.resolveFile(previewPath);
            // The preview is served only when the meta file and the preview exist and
            // `FileCacheUtils.updateMeta` reports success.
            if (fileObject.exists() && previewObject.exists() && FileCacheUtils.updateMeta(metaPath)) {
                FileInputStream in = new FileInputStream(previewPath);
                FileInfo fileInfo = new BasicInfo();
                fileInfo.setInputStream(in);
                // A .zip preview needs the id stored in its meta as the file name; without it the
                // stream is closed and null is returned.
                if (previewPath.endsWith(".zip")) {
                    String id = FileCacheUtils.getId(metaPath);
                    if (id != null) {
                        fileInfo.setFileName(id);
                    } else {
                        in.close();
                        return null;
                    }
                }
                ArrayList<FileInfo> result = new ArrayList<>(1);
                result.add(fileInfo);
                return result;
            }
        } catch (Exception e) {
            // Errors are logged and the method falls through to return null.
            logger.error(e);
        }
        return null;
    }

    /**
     * A path that leaves its storage root, e.g. through "..", is refused.
     */
    private void checkInsideDir(String baseDir, FileObject file) throws FileSystemException {
        if (!fsManager.resolveFile(baseDir).getName().isDescendent(file.getName())) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"the path can not leave the storage root."});
        }
    }

    private boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The separator suffix keeps a sibling such as "/data/cache2" from matching the base
        // "/data/cache"; the base directory itself does not count as inside.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    @SuppressWarnings({"unchecked"})
    private List<FileInfo> download0(RequestContext context) {
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();

        try {
            List<Argument> arguments = context.getArguments();
            if (arguments != null) {
                for (Argument argument : arguments) {

                    // Done arguments are skipped; a missing file adds nothing, so the list may be
                    // shorter than the argument list.
                    if (argument.getIsDone() != null && argument.getIsDone()) {
                        continue;
                    }
                    String path = argument.getPath();
                    fillFileInfos(context, fileInfos, path);

                }
            }
            return fileInfos;
        } catch (FileNotFoundException e) {
            throw new KDException("bos.downloadFailed:download failed file not fond.");
        } catch (FileSystemException e) {
            throw new KDException(e,
                    BosErrorCode.bOS,
                    new Object[]{"bos.downloadFailed:download failed FileSystemException."});
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e,
                    BosErrorCode.bOS,
                    new Object[]{"bos.downloadFailed:download failed UnsupportedEncodingException."});
        }
    }

    private void fillFileInfos(RequestContext context,
                               List<FileInfo> fileInfos,
                               String path) throws UnsupportedEncodingException, FileSystemException {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // A version suffix of six characters is cut off, e.g. "a/b.pdf?v=1.0" becomes "/a/b.pdf".
        if (path.endsWith("?v=1.0")
                || path.endsWith("?v=0.0")
                || path.endsWith("?v=0.5")) {
            path = path.substring(0, path.length() - 6);
        }
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        FileInfo fileInfo = new BasicInfo(fileName, path);
        check(fileInfo);
        //获取根目录
        String fullPath = getServerPath(StorageType.disk, path, context.getRequest()) + path;
        fullPath = fullPath.replaceAll("\\\\", "/");
        int index = fullPath.lastIndexOf("/");
        String parentDir = fullPath.substring(0, index);//父目录
        String filetempName = fullPath.substring(index + 1);
        // Both names are resolved and checked against the root, because files may be stored under
        // either form.
        String encodeFiletempName = encodeFileName(false, filetempName);
        FileObject oldDownLoadFile = fsManager.resolveFile(parentDir + "/" + filetempName);
        FileObject downLoadFile = fsManager.resolveFile(parentDir + "/" + encodeFiletempName);
        String rootDir = getServerPath(StorageType.disk, path, context.getRequest());
        checkInsideDir(rootDir, oldDownLoadFile);
        checkInsideDir(rootDir, downLoadFile);
        if (downLoadFile.exists()) {
            fileInfo.setLastModifiedTime(downLoadFile.getContent().getLastModifiedTime());
            // The stream opened here stays open; the caller closes it.
            fileInfo.setInputStream(downLoadFile.getContent().getInputStream());
            fileInfos.add(fileInfo);
        } else if (oldDownLoadFile.exists()) {
            // 兼容旧的上传方式,不进行编码
            fileInfo.setLastModifiedTime(oldDownLoadFile.getContent().getLastModifiedTime());
            fileInfo.setInputStream(oldDownLoadFile.getContent().getInputStream());
            fileInfos.add(fileInfo);
        }
    }

    @Override
    public boolean delete(String path) throws Throwable {
        // The path is resolved exactly as given, with none of the name encoding the other methods
        // apply.
        FileObject fileObject = fsManager.resolveFile(path);
        return fileObject.delete();
    }

    @Override
    protected void buildDownloadUrl(RequestContext context, StringBuilder fullPath, BasicInfo fileInfo) {
        // Without a URL the inherited builder decides the path; with one the URL itself becomes
        // the path.
        String url = fileInfo.getUrl();
        if (StringUtils.isEmpty(url)) {
            super.buildDownloadUrl(context, fullPath, fileInfo);
            return;
        }
        // For "/docs/2/a.pdf" this gives path "/docs/2", name "a.pdf" and extension "pdf", and the
        // whole URL is appended to `fullPath`; a URL with no '/' or a name with no '.' is
        // rejected.
        int pos = url.lastIndexOf('/');
        if (pos < 0)
            throw new IllegalArgumentException("Wrong url format:" + url);
        String path = url.substring(0, pos);
        String fileName = url.substring(pos + 1);
        pos = fileName.lastIndexOf('.');
        if (pos < 0)
            throw new IllegalArgumentException("File extension required:" + fileName);
        String ext = fileName.substring(pos + 1);

        fileInfo.setExtension(ext);
        fileInfo.setFileName(fileName);
        fileInfo.setPath(path);
        fullPath.append(url);
    }

}
