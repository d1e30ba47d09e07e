/*
 * Periodically removes expired preview-cache entries under the configured cache directory. A Timer
 * task runs only while cleaning is enabled and the current hour lies in the configured range. It
 * walks the tree and queues expired ".meta" files together with their matching ".pdf" or ".zip",
 * plus empty subfolders. A daemon thread takes each group from the queue and deletes it, and
 * nothing is cleaned until start is called.
 */
package kd.bos.fileserver.api.impl;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileserver.util.ConfigUtils;
import kd.bos.fileserver.util.FileCacheUtils;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.log4j.Logger;

public class CacheCleaner {

	private static Logger logger = Logger.getLogger(CacheCleaner.class);

	private static final String enableKey = "previewcache.cleanEnable";
	private static final String timeoutKey = "previewcache.timeout";
	private static final String cleanTimeRangeKey = "previewcache.cleanTimeRange";
	private static final String timeIntervalKey = "previewcache.cleanInterval";

	private static final String DEFAULT_TIMEOUT = "60d";
	private static final int DEFAULT_TIMEINTERVAL = 1200;
	private static final int[] DEFAULT_CLEANTIMERANGE = { 1, 3 };

	private FileSystemManager fsManager;

	private String fullPreviewcachePath;

	private TimerTask task;

	private int period;

	private int[] timeRange;

	public CacheCleaner(FileSystemManager fsManager) {
		this.fsManager = fsManager;

		// 设置缺省预览图的过期时间
		long timeout = 1000L * ConfigUtils.getTimeout(timeoutKey, DEFAULT_TIMEOUT);
		// The interval is also in seconds; the default 1200 gives a schedule period of 1,200,000
		// ms, or 20 minutes.
		period = 1000 * ConfigUtils.getInt(timeIntervalKey, DEFAULT_TIMEINTERVAL);
		timeRange = ConfigUtils.getTimeRange(cleanTimeRangeKey, DEFAULT_CLEANTIMERANGE);

		String cacheDir = ConfigUtils.getCacheDir();

		fullPreviewcachePath = cacheDir.replaceAll("\\\\", "/");

		FileObject root;
		try {
			root = fsManager.resolveFile(fullPreviewcachePath);
		} catch (FileSystemException e) {
			throw new KDException(
					new ErrorCode("CacheCleanerInitError", "Can't resolve file:" + fullPreviewcachePath), e);
		}

		// root is resolved once, so each run walks the same directory object.
		task = new TimerTask() {
			public void run() {
				if (enableNow()) {
					collect(root, timeout, true);
				}
			}
		};
	}

	/**
	 * With a capacity of one, collect blocks on put until the delete thread has taken the previous
	 * group, which keeps the walk and the deletion in step.
	 */
	private BlockingQueue<FileObject[]> toDeletedQueue = new LinkedBlockingQueue<>(1);

	private class DeleteRunnable implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					FileObject[] files = toDeletedQueue.take();
					delete(files);
				} catch (Exception e) {
					// Errors are printed and the loop continues, so one failed group never stops
					// the deleter.
					e.printStackTrace();
				}
			}
		}
	}

	public void start() {
		Thread thread = new Thread(new DeleteRunnable(), "Cache-cleaner-delete");
		thread.setDaemon(true);
		thread.start();
		Timer timer = new Timer("Cache-cleaner-collect");
		// The first run comes after one second and then one every period; the timer thread is not
		// a daemon.
		timer.schedule(task, 1000L, period);
	}

	private boolean enableNow() {
		if (!ConfigUtils.getBoolean(enableKey, true)) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Both bounds are inclusive, so the default {1, 3} runs from 01:00 to 03:59.
		int h = cal.get(Calendar.HOUR_OF_DAY);
		return h >= timeRange[0] && h <= timeRange[1];
	}

	private void delete(FileObject[] files) throws Exception {
		// A lone folder that has gained children since it was queued is kept.
		if ((files.length == 1) && (files[0].isFolder()) && (files[0].getChildren().length > 0)) {
			return;
		}
		for (FileObject file : files) {
			if (file.exists()) {
				try {
					// A group stops at the first file that fails to delete, so the .meta listed
					// last survives when its data file cannot be removed, and the pair is found
					// again on a later run.
					if (!file.delete()) {
						return;
					}
				} catch (Throwable e) {
					logger.error("delete file " + file.getName() + " error.", e);
					return;
				}
			}
		}
	}

	private void collect(FileObject parent, long timeout, boolean isRoot) {
		try {
			if (!parent.exists()) {
				return;
			}
			FileObject[] children = parent.getChildren();
			if ((children == null) || (children.length == 0)) {
				// An empty root is never queued; only empty subfolders are.
				if (!isRoot) {
					this.toDeletedQueue.put(new FileObject[] { parent });
				}
				return;
			}
			for (FileObject file : children) {
				if (file.isFolder()) {
					collect(file, timeout, false);
				} else {
					String fileName = file.getName().getBaseName();
					if ((file.exists()) && (fileName.endsWith(".meta"))) {
						long createTimeStamp = FileCacheUtils.getTime(file.getContent().getInputStream());
						// An entry expires when the creation time read from the .meta content plus
						// the timeout lies before the current time.
						boolean isExpire = createTimeStamp + timeout < System.currentTimeMillis();
						if (isExpire) {
							String createTimePath = file.getName().toString();
							String cachePdfPath = createTimePath.substring(0, createTimePath.lastIndexOf(".meta"))
									+ ".pdf";
							String cacheZipPath = createTimePath.substring(0, createTimePath.lastIndexOf(".meta"))
									+ ".zip";
							FileObject pdfFile = this.fsManager.resolveFile(cachePdfPath);
							if (pdfFile.exists()) {
								// The .pdf sibling is preferred, the .zip is looked up only when
								// no .pdf exists, and a .meta with neither is deleted alone.
								this.toDeletedQueue.put(new FileObject[] { pdfFile, file });
							} else {
								FileObject zipFile = this.fsManager.resolveFile(cacheZipPath);
								if (zipFile.exists()) {
									this.toDeletedQueue.put(new FileObject[] { zipFile, file });
								} else {
									this.toDeletedQueue.put(new FileObject[] { file });
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Cleaner collect error:", e);
		}
	}
}
