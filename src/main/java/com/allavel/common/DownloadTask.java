/*
 * Manages one multi-chapter video download. It resolves chapter URLs from a referer page, then
 * downloads the chapters one at a time through the shared AsyncVideoLoader into ".tmp" files. Each
 * finished chapter is renamed into place, and progress and state changes are reported through
 * TaskCallback. The whole task's state lives in taskStatus, the chapter target paths in
 * downloadedFiles, and currentPosition ties loader callbacks back to the chapter being written. A
 * failure schedules a delayed retry on a new thread, up to a fixed limit, before the task pauses
 * and reports failure. Tasks are saved as Properties and rebuilt by initializeFromFile, which
 * reuses chapter files already on disk.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.common.entity.DownloadTaskEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class DownloadTask implements AsyncVideoLoader.VideoCallback {

	/**
	 * STATUS_* values are per-chapter states kept in statusMap, while TASK_STATUS_* values
	 * describe the whole task and are held in taskStatus.
	 */
	public static final int STATUS_TO_DOWNLOAD = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DOWNLOADED = 2;
	public static final int STATUS_FAILED = 3;
	public static final int TASK_STATUS_PREPARING = 0;
	public static final int TASK_STATUS_READY = 1;
	public static final int TASK_STATUS_RUNNING = 2;
	public static final int TASK_STATUS_PAUSED = 3;
	public static final int TASK_STATUS_FINISHED = 4;
	public static final int TASK_STATUS_MEDIADIR_UNMOUNTED = -1;
	/**
	 * Bounds the number of scheduled retries; stopDownload sets the counter to this value so any
	 * pending or later taskFailed pauses instead of retrying.
	 */
	private static final int MAX_RETRANSMIT_TIMES = 30;
	private static final int RETRANSMIT_INTERVAL = 15000;//in milliseconds, waiting time before the next transmit.
	private static String TAG = "DownloadTask";


	/**
	 * Callbacks may run on the retry thread started in taskFailed as well as on whatever thread
	 * calls this task.
	 */
	public interface TaskCallback {
		public void taskProgressUpdated();
		public void taskFailed();
		public void taskFinished();
		public void taskReady();
		/**
		 * the network becomes problematic
		 */
		public void networkStauts();
	}

	private long taskId = 0;
	private String videoName  = null;
	private int videoType     = 0;
	private String suffix     = "";
	private String refererPage   = null;
	private int numOfChapters = 0;
	private int numOfDownloaded = 0;
	private long fileSize = 0;
	private String mediaFileDir = null;
	private ArrayList<String> extractedVideoUrls = null;
	/**
	 * One target path per chapter, where index i holds "chapter(i+1)" plus the suffix; built by
	 * initializeDownloadedFiles.
	 */
	private ArrayList<String> downloadedFiles = new ArrayList<String>(); 
	private DownloadTaskEntity downloadTaskEntity = null;
	private AsyncVideoLoader asyncVideoLoader = AsyncVideoLoader.instance();
	/**
	 * Temporary paths handed to the loader, kept so _stopDownload can stop each one; an entry is
	 * removed when its load completes or fails.
	 */
	private ArrayList<String> activeTmpFiles = new ArrayList<String>();
	/**
	 * Keyed by the chapter's ".tmp" path, not by the final file path.
	 */
	private HashMap<String, Integer> statusMap = new HashMap<String, Integer>();
	/**
	 * Starts as paused, so the guard in startDownload(boolean) lets a first start through.
	 */
	private int taskStatus = TASK_STATUS_PAUSED;
	private int currentTransmitCount = 0;
	TaskCallback taskCallback;
	Application app = null;
	AsyncVideoLoader.CacheFile currentCacheFile = null;
	long currentCacheFileBufferSize = 0;
	long oldCacheFileBufferSize = 0;
	/**
	 * Stays -1 until a chapter starts loading; videoLoaded indexes downloadedFiles with it, so it
	 * must be set before loadVideo is called.
	 */
	int currentPosition = -1;
	long previousTime = 0, currentTime = 0;
	long currentDownloadSpeed = -1;
	long previousDownloadSpeed = 1;
	
	public DownloadTask(DownloadTaskEntity downloadTaskEntity, Application app) {
		initialize(downloadTaskEntity, app);
	}
	
	public int getCurrentTransmitCount() {
		return currentTransmitCount;
	}
	
	public long getCurrentDownloadSpeed() {
		return currentDownloadSpeed;
	}
	
	public AsyncVideoLoader.CacheFile getCurrentCacheFile() {
		return currentCacheFile;
	}

	/**
	 * Clears both buffer counters, so progress and speed for a new chapter start from zero and are
	 * not measured against the previous chapter's bytes.
	 */
	public void setCurrentCacheFile(AsyncVideoLoader.CacheFile currentCacheFile) {
		this.currentCacheFile = currentCacheFile;
		currentCacheFileBufferSize = 0;
		oldCacheFileBufferSize = 0;
	}
	
	/**
	 * video's key, built from the referer page and the video type
	 *
	 * @return the string identifies a task, it's used for mappings 
	 */
	public String getKey() {
		return refererPage+videoType;
	}
	

	/**
	 * For a stored task (taskId > 0), the saved directory is used, or the default one if none was
	 * saved. If that directory is missing, the status becomes unmounted and the method returns
	 * before chapter paths are built, so downloadedFiles stays empty.
	 */
	protected void initialize(DownloadTaskEntity downloadTaskEntity, Application app) {
		setDownloadTaskEntity(downloadTaskEntity);
		videoName      = downloadTaskEntity.getVideoName();
		videoType      = downloadTaskEntity.getVideoType();
		refererPage    = downloadTaskEntity.getRefererPage();
		this.app = app;
		Log.v(TAG, "tId = " + downloadTaskEntity.getTaskId());
		Log.v(TAG, "vFileDir = " + downloadTaskEntity.getMediaFileDir());
		if (downloadTaskEntity.getTaskId() > 0) {
			taskId = downloadTaskEntity.getTaskId();
			if (downloadTaskEntity.getMediaFileDir() != null && 
				downloadTaskEntity.getMediaFileDir().trim().length() != 0) {
				setMediaFileDir(downloadTaskEntity.getMediaFileDir());
			} else {
				setMediaFileDir(getDefaultDownloadDir());
			}
			if (!new File(getMediaFileDir()).exists()) {
				setTaskStatus(TASK_STATUS_MEDIADIR_UNMOUNTED);
				return;
			}
		} else {
			// taskId must be set before getDownloadDir runs, because with mediaFileDir still null
			// that call appends the id, giving the preference directory plus taskId plus "/".
			taskId = System.currentTimeMillis();
			setMediaFileDir(getDownloadDir());
			new File(getMediaFileDir()).mkdirs();
		}
		// With zero chapters the paths are built later, when taskReady runs after the URLs have
		// been extracted.
		if (downloadTaskEntity.getNumOfChapters() > 0) {
			numOfChapters  = downloadTaskEntity.getNumOfChapters();
			initializeDownloadedFiles();
		} 
		Log.v(TAG, "mediaFileDir = " + mediaFileDir);
	}

	/**
	 * Paths are the directory joined directly with "chapterN" and the suffix, so the directory
	 * must end in "/". For example, videoType 2 with 3 chapters gives chapter1.mp4 to
	 * chapter3.mp4. If chapter1 and chapter2 exist, numOfDownloaded becomes 2 and the status is
	 * left unchanged.
	 */
	public void initializeDownloadedFiles() {
		File downDir = new File(getMediaFileDir());
		downDir.mkdirs();
		// file suffix by video type, otherwise taken from the entity's file type
		switch (videoType) {
		case 1:
			suffix = ".flv";
			break;
		case 2:
			suffix = ".mp4";
			break;
		case 3:
			suffix = ".m3u8";
			break;
		default:
			suffix = "."+downloadTaskEntity.getFileType();
			break;
		}
		boolean finished = true;
		Log.v(TAG, "total " + numOfChapters + " chapters.");
		numOfDownloaded = 0;
		downloadedFiles.clear();
		for (int i=0; i<numOfChapters; i++) {
			String filePath = getMediaFileDir()+"chapter"+(i+1)+suffix;
			downloadedFiles.add(filePath);
			Log.v(TAG, "-------filePath = " + filePath);
			if (new File(filePath).exists()) {
				statusMap.put(getTmpDownloadFile(filePath), new Integer(STATUS_DOWNLOADED));	
			} else {
				statusMap.put(getTmpDownloadFile(filePath), new Integer(STATUS_TO_DOWNLOAD));
			}
			if (new File(filePath).exists()) {
				numOfDownloaded++;
			} else {
				finished = false;
			}
		}
		// The task is marked finished only when every chapter file exists and at least one chapter
		// is known.
		if (finished && numOfChapters > 0) {
			taskStatus = TASK_STATUS_FINISHED;
		}
	}
	
	/**
	 * Once mediaFileDir is set, it is returned as is, so the preference-based path is built only
	 * on the first call.
	 */
	public String getDownloadDir() {
		if (mediaFileDir != null) {
			return mediaFileDir;
		}
		return PreferenceSetting.getMediaFileDir()+taskId+"/";
	}
	
	public String getDefaultDownloadDir() {
		return PreferenceSetting.getDownloadDir()+taskId+"/";
	}
	
	/**
	 * For example, ".../chapter1.mp4" becomes ".../chapter1.mp4.tmp".
	 */
	public String getTmpDownloadFile(String targetFile) {
		return targetFile + ".tmp";
	}
	
	/**
	 * Uses the same keys that initializeFromFile reads back.
	 */
	public Properties generateProperties() {
		Properties pro = new Properties();
		pro.setProperty("videoName", getVideoName());
		pro.setProperty("videoType", ""+getVideoType());
		pro.setProperty("refererPage", getRefererPage());
		pro.setProperty("taskId", ""+getTaskId());
		pro.setProperty("numOfChapters", ""+getNumOfChapters());
		pro.setProperty("mediaFileDir", ""+getDownloadDir());
		pro.setProperty("fileType", ""+downloadTaskEntity.getFileType());
		pro.setProperty("assetId", downloadTaskEntity.getAssetId()+"");
		pro.setProperty("assetType", downloadTaskEntity.getAssetType()+"");
		pro.setProperty("itemId", downloadTaskEntity.getItemId()+"");
		return pro;
	}
	
	/**
	 * Returns null when the file does not exist or when building the task throws. If loading
	 * fails, the Properties stay empty and every field takes its default.
	 */
	public static DownloadTask initializeFromFile(File file, Application app) {
		DownloadTask result = null;
		if (file.exists()) {
			Properties pro = new Properties();
			try {
				FileInputStream in = new FileInputStream(file);
				pro.load(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// Each value is read through ConvertUtil.NVL with a default of the matching type.
				// An empty directory falls back to the properties file's parent directory plus the
				// taskId.
				String mFileDir = ConvertUtil.NVL(pro.get("mediaFileDir"), "");
				if (mFileDir == null || mFileDir.trim().length() == 0) {
					mFileDir = file.getParent()+"/"+((String)pro.get("taskId"))+"/";
				}
				DownloadTaskEntity taskEntity = new DownloadTaskEntity();
				taskEntity.setVideoName(ConvertUtil.NVL(pro.get("videoName"), ""));
				taskEntity.setVideoType(ConvertUtil.NVL(pro.get("videoType"), 0));
				taskEntity.setRefererPage(ConvertUtil.NVL(pro.get("refererPage"), ""));
				taskEntity.setNumOfChapters(ConvertUtil.NVL(pro.get("numOfChapters"), 0));
				taskEntity.setTaskId(ConvertUtil.NVL(pro.get("taskId"), 0l));
				taskEntity.setFileType(ConvertUtil.NVL(pro.get("fileType"), ""));
				taskEntity.setAssetId(ConvertUtil.NVL(pro.get("assetId"), 0l));
				taskEntity.setAssetType(ConvertUtil.NVL(pro.get("assetType"), 0));
				taskEntity.setItemId(ConvertUtil.NVL(pro.get("itemId"), 0l));
				taskEntity.setMediaFileDir(mFileDir);
				result = new DownloadTask(taskEntity, app);
			} catch (Exception e) {
			}
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Removes every "/" so a name cannot add path levels, for example "a/b" becomes "ab"; null
	 * stays null.
	 */
	private String normalizeFileName(String toNormalize) {
		String result = null;
		if (toNormalize != null) {
			result = toNormalize.replace("/", "");
		}
		return result ;
	}

	public DownloadTaskEntity getDownloadTaskEntity() {
		return downloadTaskEntity;
	}

	public void setDownloadTaskEntity(DownloadTaskEntity downloadTaskEntity) {
		this.downloadTaskEntity = downloadTaskEntity;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}


	public String getRefererPage() {
		return refererPage;
	}

	public void setRefererPage(String refererPage) {
		this.refererPage = refererPage;
	}

	public int getNumOfChapters() {
		return numOfChapters;
	}

	public void setNumOfChapters(int numOfChapters) {
		this.numOfChapters = numOfChapters;
	}

	public ArrayList<String> getExtractedVideoUrls() {
		return extractedVideoUrls;
	}

	public void setExtractedVideoUrls(ArrayList<String> extractedVideoUrls) {
		this.extractedVideoUrls = extractedVideoUrls;
	}

	public ArrayList<String> getDownloadedFiles() {
		return downloadedFiles;
	}

	public void setDownloadedFiles(ArrayList<String> downloadedFiles) {
		this.downloadedFiles = downloadedFiles;
	}

	/**
	 * Falls back to getDownloadDir while no directory has been set.
	 */
	public String getMediaFileDir() {
		
		return mediaFileDir==null?
				getDownloadDir() : mediaFileDir  ;
	}

	public void setMediaFileDir(String mediaFileDir) {
		this.mediaFileDir = mediaFileDir;
	}

	public void startDownload() {
		startDownload(false);
	}
	
	/**
	 * Ignored while running or finished. Resetting the counter gives each fresh start the full
	 * retry budget.
	 */
	public void startDownload(boolean restart) {
		if (taskStatus != TASK_STATUS_RUNNING &&
				taskStatus != TASK_STATUS_FINISHED) {
			currentTransmitCount = 0;
			_startDownload(restart);
		}
	}
	
	/**
	 * Extracts URLs again when restarting or when not yet ready. A URL count equal to the known
	 * chapter count is accepted, and with no known count the URL count is adopted. Any other case
	 * fails, for example 3 stored chapters but 2 URLs.
	 */
	private void _startDownload(boolean restart) {
		if (restart || taskStatus != TASK_STATUS_READY) {
			taskStatus = TASK_STATUS_PREPARING;
			try {
				extractedVideoUrls = ObtainVideoService.getVideos(refererPage, app, videoType);
			} catch (KSException e) {
				e.printStackTrace();
				taskFailed();
				return;
			}
			if (extractedVideoUrls == null) {
				taskFailed();
				return;
			}
			if (extractedVideoUrls.size() == numOfChapters && 
					numOfChapters > 0) {
				taskReady();
			} else if (extractedVideoUrls.size() > 0 && numOfChapters == 0) {
				numOfChapters = extractedVideoUrls.size();
				taskReady();
			} else {
				taskFailed();
				return;
			}
		}
		if (taskStatus != TASK_STATUS_READY || numOfChapters <= 0) {
			Log.v(TAG, "we cannot start Task " + taskId);
			return;
		}
		// Starts at the first chapter whose target file is missing. If all exist, the last index
		// reports the task finished.
		for (int i=0; i<numOfChapters; i++){
			if (!new File(downloadedFiles.get(i)).exists()) {
				taskStatus = TASK_STATUS_RUNNING;
				startDownload(i);
				return;
			} else {
				if (i==(numOfChapters-1)) {
					taskFinished();
				}
			}
		}
	}
	
	/**
	 * Chapters whose target file already exists are skipped by recursing to the next position, and
	 * past the last one the task finishes.
	 */
	private void startDownload(int position) {
		if (extractedVideoUrls.size() == 0 || 
				position >= numOfChapters) {
			taskFailed();
			return;
		}

		String urlToSave = extractedVideoUrls.get(position);
		String tmpFile = getTmpDownloadFile(downloadedFiles.get(position));
		String targetFile = downloadedFiles.get(position);
		if (new File(targetFile).exists()) {
			if (position < numOfChapters-1) {
				startDownload(position+1);	
			} else {
				taskFinished();
			}
			return;
		}
		activeTmpFiles.add(tmpFile);
		//Reset the current position
		currentPosition = position;
		Log.v(TAG, "startDownload the " + position + "th at Round " + currentTransmitCount);
		asyncVideoLoader.loadVideo(urlToSave, refererPage,tmpFile, this, app);
	}
	
	public void setNumOfDownloaded(int numOfDownloaded) {
		this.numOfDownloaded = numOfDownloaded;
	}

	public int getNumOfDownloaded() {
		return numOfDownloaded;
	}

	public void taskFinished() {
		taskStatus = TASK_STATUS_FINISHED;
		if (taskCallback != null) {
			taskCallback.taskFinished();
		}
	}

	/**
	 * Each call below the limit increments the counter and starts a thread that sleeps 15000 ms
	 * and then restarts with fresh URL extraction. With a limit of 30, that allows up to 30
	 * retries and at least 7.5 minutes of waiting before the task pauses and calls the callback's
	 * taskFailed.
	 */
	public void taskFailed() {
		if (currentTransmitCount < MAX_RETRANSMIT_TIMES) {//Whether it's necessary to retransmit the task?
			currentTransmitCount++;
			Thread t = new Thread() {
				@Override
				public void run() {
					Log.v(TAG, "waiting to retransmit: " + currentTransmitCount);
					try {
						Thread.sleep(RETRANSMIT_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// After stopDownload the counter is already at the limit, so this call goes
					// straight to the paused branch and reports through the callback.
					if (taskStatus == TASK_STATUS_PAUSED) { // stopped while waiting: pause and report
						taskFailed();
					} else {
						_startDownload(true); //restart a new round!
					}
				}
			};
			t.start();
		} else {
			taskStatus = TASK_STATUS_PAUSED;
			if (taskCallback != null) {
				taskCallback.taskFailed();
			}
		}
	}
	
	/**
	 * Rebuilds chapter paths now that numOfChapters is known. Any finished status set there is
	 * overwritten with ready, and _startDownload then finds all files present and calls
	 * taskFinished.
	 */
	public void taskReady() {
		initializeDownloadedFiles();
		taskStatus = TASK_STATUS_READY;
		if (taskCallback != null) {
			taskCallback.taskReady();
		}
	}
	
	/**
	 * Reattaches this task to a loader transfer still writing a ".tmp" file for a chapter whose
	 * target is missing. Only the first chapter the loader recognises is resumed.
	 */
	public void checkRunning() {
		for (int i = 0; i < downloadedFiles.size(); i++) {
			String filePath = downloadedFiles.get(i);
			if (!(new File(filePath).exists()) && (new File(getTmpDownloadFile(filePath)).exists())) {
				AsyncVideoLoader.CacheFile cache = asyncVideoLoader.updateVideoCallback(
						getTmpDownloadFile(filePath), this);
				if (cache != null) {
					Log.v(TAG, "updated videoCallback for " + filePath);
					currentPosition = i;
					currentCacheFile = cache;
					taskStatus = TASK_STATUS_RUNNING;
					taskProgressUpdated();
					return;
				}
			}
		}
	}

	

	public void taskProgressUpdated() {
		Log.v(TAG, videoName+" progress updated, status:"+taskStatus);
		if (taskCallback != null) {
			taskCallback.taskProgressUpdated();
		}
	}

	public TaskCallback getTaskCallback() {
		return taskCallback;
	}

	public void setTaskCallback(TaskCallback taskCallback) {
		this.taskCallback = taskCallback;
	}

	public void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}

	public int getTaskStatus() {
		return taskStatus;
	}
	
	public boolean isFinished() {
		return taskStatus == TASK_STATUS_FINISHED;
	}

	public boolean isPaused() {
		return taskStatus == TASK_STATUS_PAUSED;
	}
	
	/**
	 * clean up the rubbish and remove them from the sdcard
	 *
	 * @return false if a file could not be deleted
	 */
	public boolean clean() {
		boolean result = true;
		try {
			File dir = new File(getMediaFileDir());
			if (dir != null && dir.exists()) {
				File[] files = dir.listFiles();
				for (File file : files) {
					if (file.exists()) {
						if (!file.delete()) {
							result = false;
						}
					}
				}
				dir.delete();
			}
		} catch(Exception e) {
			
		}
		return result;
	}
	
	/**
	 * Putting the counter at the limit keeps a retry thread that is already sleeping from
	 * restarting the download.
	 */
	public void stopDownload() {
		currentTransmitCount = MAX_RETRANSMIT_TIMES;
		_stopDownload();
	}

	private void _stopDownload() {
		for (int i=0; i<activeTmpFiles.size(); i++) {
			asyncVideoLoader.stopLoading(activeTmpFiles.get(i));
		}
		taskStatus = TASK_STATUS_PAUSED;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public long getTaskId() {
		return taskId;
	}
	
	/**
	 * Percentage of the current chapter's bytes buffered, for example 250000 of 1000000 gives 25.
	 * A missing cache file, a zero size or a value above 100 gives 0.
	 */
	public int getCurrentFileProgress() {
		int progress = 0;
		if (isFinished()) {
			progress = 100;
		} else if (currentCacheFile == null) {
			progress = 0;
		} else if (currentCacheFile.fileSize == 0) {
			progress = 0;
		} else {
			File f = new File(currentCacheFile.cachePath);
			if (f != null && f.exists()) {
				progress =  new Long(100*currentCacheFileBufferSize/currentCacheFile.fileSize).intValue();
				Log.v(TAG, "current progress is "+currentCacheFileBufferSize+"/"+currentCacheFile.fileSize);
			} else {
				progress = 0;
			}
			if (progress > 100) {
				Log.v(TAG, "progress is greater than 100 for " + f.getAbsolutePath());
				progress = 0;
			}
		}
		return progress;
	}
	
	/**
	 * Completed chapters give whole shares and the current chapter adds a fraction of one share.
	 * For example, 4 chapters with 1 done and the current one at 50 gives 25 + 12.5, truncated to
	 * 37, then clamped to 0..100.
	 */
	public int getOverallProgress() {
		int p;
		if (getNumOfChapters() < 1) {
			p = getCurrentFileProgress();
		} else {
			p = (int) (((int)((double)getNumOfDownloaded()/getNumOfChapters()*100)) + 
					getCurrentFileProgress()*1.0/getNumOfChapters());
		}
		if (p >= 100) {
			p = 100;
		} else if (p < 0 ){
			p = 0;
		}
		return p;
	}
	
	@Override
	public void videoInitialized(AsyncVideoLoader.CacheFile cache, String videoUrl) {
		statusMap.put(cache.cachePath, new Integer(STATUS_DOWNLOADING));
		setCurrentCacheFile(cache);
		previousTime = System.currentTimeMillis();
		previousDownloadSpeed = 1L;
	}

	@Override
	public void videoLoaded(AsyncVideoLoader.CacheFile cache, String videoUrl) {
		File f = new File(cache.cachePath);
		if (!f.renameTo(new File(downloadedFiles.get(currentPosition)))) {
			Log.v("VideoCallback", "rename " + downloadedFiles.get(currentPosition) + " failed.");
			taskFailed();
		} else {
			statusMap.put(cache.cachePath, new Integer(STATUS_DOWNLOADED));
			numOfDownloaded++;
			if (currentPosition < numOfChapters-1) {
				startDownload(currentPosition+1);
				taskProgressUpdated();
			} else {
				taskFinished();
			}
		}
		activeTmpFiles.remove(cache.cachePath);
	}

	@Override
	public void videoLoadingFailed(Exception e, String videoUrl, String filePath) {
		statusMap.put(filePath, new Integer(STATUS_FAILED));
		e.printStackTrace();
		activeTmpFiles.remove(filePath);
		taskFailed();
	}

	@Override
	public void videoBufferProgressChanged(Long newBufferSize, String videoUrl) {
		taskStatus = TASK_STATUS_RUNNING;
		currentCacheFileBufferSize = newBufferSize;
		currentTime = System.currentTimeMillis();
		// Speed is in bytes per millisecond, using integer division. For example, a buffer growing
		// from 100000 to 150000 bytes over 500 ms gives 100. Reports within one millisecond count
		// as one millisecond apart.
		currentDownloadSpeed = (currentCacheFileBufferSize - oldCacheFileBufferSize)/Math.max(1, currentTime - previousTime);
		oldCacheFileBufferSize = currentCacheFileBufferSize;
		previousTime = currentTime;
		if (currentDownloadSpeed >= 0) {
			Log.v(TAG, "currentDownload speed is !" + currentDownloadSpeed);
			taskProgressUpdated();
		} else {
			Log.v(TAG, "speed is negative, weird!");
			taskFailed();
		}
		previousDownloadSpeed = currentDownloadSpeed;
	}

	@Override
	public void networkStatus(final String message) {
		if (taskCallback != null) {
			taskCallback.networkStauts();
		}
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
