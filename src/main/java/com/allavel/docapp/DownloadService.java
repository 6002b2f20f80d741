/*
 * Runs downloads as a bound, sticky Android service: clients obtain it through DownloadBinder and
 * hand it DownloadTaskEntity or DownloadTask objects. Each task is registered once in tasks and
 * callbacksMap and saved as a .task file in the download directory. It is then either started into
 * activeTasks or parked in toStartTasks until a slot under the preference's active-task limit
 * frees up. Task callbacks drive the flow: readiness saves the task and may post the foreground
 * notification, while finish or failure frees the slot, refills free slots from the queue oldest
 * first, and posts a per-task notification. Toasts from any thread go through a Handler, and
 * initializeDownloadTasks rebuilds the lists from saved .task files while serviceStatus is NONE.
 */
package com.allavel.docapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.allavel.common.DownloadTask;
import com.allavel.common.FileUtil;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.entity.DownloadTaskEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Download Service
 */

public class DownloadService extends Service {
	private static String TAG = "DownloadService";
	
	/**
	 * Static, so shared across instances; onCreate resets it to NONE, initializeDownloadTasks
	 * moves it to INIT then DONE, and startDownload queues new tasks instead of starting them
	 * until it reaches DONE.
	 */
	public static int serviceStatus = 0;
	public static int SERVICE_STATUS_NONE = 0;
	public static int SERVICE_STATUS_INIT = 1;
	public static int SERVICE_STATUS_DONE = 2;
	
	/**
	 * Cap on the size of tasks, finished ones included; a new task beyond it is rejected with a
	 * toast rather than queued.
	 */
	public static int MAX_TOTAL_TASK_COUNT = 50;
	
	private File downloadDir = null;
	private File mediaFileDir = null;
	
	// Keep track of all the tasks
	ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	/**
	 * Tasks currently downloading; its size is compared against the max active task count before
	 * every start.
	 */
	ArrayList<DownloadTask> activeTasks = new ArrayList<DownloadTask>();
	/**
	 * Waiting tasks; entries are inserted at index 0 and taken from the end, so the list runs
	 * newest to oldest and starts happen in arrival order.
	 */
	ArrayList<DownloadTask> toStartTasks = new ArrayList<DownloadTask>();
	
	/**
	 * A key's presence marks the task as registered, which is how duplicates are refused and how
	 * deleteDownloadTask knows there is something to clean; weak references keep the service from
	 * holding client callbacks alive.
	 */
	HashMap<String, ArrayList<WeakReference<TaskProgressCallback>>> callbacksMap = 
		new HashMap<String, ArrayList<WeakReference<TaskProgressCallback>>>();
		
	/**
	 * Copied from the auto-resume preference in onCreate; decides whether tasks restored from
	 * .task files are started or queued, or only listed.
	 */
	private boolean initializeToStart = false;
		
	NotificationManager nm = null;
	HashMap<Long, RemoteViews> remoteViewsMap = new HashMap<Long, RemoteViews>();
	final long downloadingNotificationId = 1;
	
	@Override
	public void onCreate() {
		// The directory preferences are set before being read back below, and both directories are
		// created if absent; a failed mkdirs is only logged.
		PreferenceSetting.setDownloadDir(this);
		PreferenceSetting.setMediaFileDir(this, null);
		
		initializeToStart = PreferenceSetting.getDownloadAutoResume(this);
		
		Log.v(TAG, "----downloadDir is " + PreferenceSetting.getDownloadDir());
		Log.v(TAG, "----mediaFileDir is " + PreferenceSetting.getMediaFileDir());		
		
		downloadDir = new File(PreferenceSetting.getDownloadDir());
		mediaFileDir = new File(PreferenceSetting.getMediaFileDir());
		
		try {
			if (!downloadDir.exists()) {
				if (!downloadDir.mkdirs())
					Log.v(TAG, "creating " + downloadDir.getAbsolutePath() + "fails.");
				else
					Log.v(TAG, "creating " + downloadDir.getAbsolutePath() + "succeeds.");
			} else
				Log.v(TAG, "downloadDir exists: " + downloadDir.getAbsolutePath());
			
			if (!mediaFileDir.exists()) {
				if (!mediaFileDir.mkdirs())
					Log.v(TAG, "creating " + mediaFileDir.getAbsolutePath() + "fails.");
				else
					Log.v(TAG, "creating " + mediaFileDir.getAbsolutePath() + "succeeds.");
			} else
				Log.v(TAG, "mediaFileDir exists: " + mediaFileDir.getAbsolutePath());
		} catch(Exception e) {
			e.printStackTrace();
			// Any exception while checking or creating the directories becomes a toast instead of
			// stopping creation.
			sendMessage(getString(R.string.download_service_error_suggestion));
		}
		Log.v(TAG, "downloadService is created");
		
		serviceStatus = SERVICE_STATUS_NONE;
		
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);		
		
		// startForeground and stopForeground are looked up by reflection once here; if either is
		// missing both stay null and the compat wrappers fall back to setForeground plus a plain
		// notification.
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "Received start id " + startId + ": " + intent);
		
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is only logged.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Active downloads are stopped before the foreground state and notifications are cleared.
		stopAllActiveTasks();
		
		stopForegroundCompat(1, true);
		
		Log.v(TAG, "downloadService is destroyed");
		
		// Cancel all notifications
		if(nm != null)
			nm.cancelAll();
	}
	
	/**
	 * Only stops downloads; the tasks remain in activeTasks.
	 */
	public void stopAllActiveTasks() {
		for(int i=0; i<activeTasks.size(); i++) {
			activeTasks.get(i).stopDownload();
		}
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new DownloadBinder();

	/**
	 * Class for clients to access.
	 */
	public class DownloadBinder extends Binder {
		/**
		 * Hands bound clients the service instance itself, so they call its methods directly.
		 */
		DownloadService getService() {
			return DownloadService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Starts at once if an active slot is free, otherwise queues.
	 */
	protected void startDownloadTask(DownloadTask task) {
		startDownloadTask(task, true);
	}
	
	/**
	 * Registers the task but always queues it, even with free slots; activateQueuedTask starts it
	 * later.
	 */
	protected void queueDownloadTask(DownloadTask task) {
		startDownloadTask(task, false);
	}
	
	/**
	 * Only a paused task that is neither queued nor active can restart; any other state yields
	 * false and a toast. A restart takes a free slot via startDownload(true), or else is queued at
	 * index 0 with PREPARING status.
	 */
	public boolean restartDownloadTask(DownloadTask task) {
		boolean result = true;
		if(task.isPaused() && !toStartTasks.contains(task) && !activeTasks.contains(task)) {
			if(activeTasks.size() < PreferenceSetting.getMaxActiveTaskCount(this)) {
				activeTasks.add(task);
				task.startDownload(true);	
			} else {
				task.setTaskStatus(DownloadTask.TASK_STATUS_PREPARING);
				toStartTasks.add(0, task);
				
	    		sendMessage(task.getVideoName() + getString(R.string.put_into_queue_text));
			}
		} else {
			result = false;
    		sendMessage(task.getVideoName() + getString(R.string.cannot_restart_text));
		}
		return result;
	}
	
	protected void startDownloadTask(DownloadTask task, boolean immediate) {
		startDownloadTask(task, immediate, true);
	}
		
	/**
	 * An existing key in callbacksMap gets an already-existed toast, and a tasks list at
	 * MAX_TOTAL_TASK_COUNT (50) gets an over-limit toast; both leave the task unregistered. A new
	 * task is added at the front of tasks, given a callback and saved to its .task file. Example
	 * with a max of 2 and two active tasks: an immediate new task is queued, not started.
	 */
	protected void startDownloadTask(DownloadTask task, boolean immediate, boolean toStart) {
		ArrayList<WeakReference<TaskProgressCallback>> tmp = callbacksMap.get(task.getKey());
		if (tmp == null) {
			if(tasks.size() >= MAX_TOTAL_TASK_COUNT) {
				sendMessage(getString(R.string.over_max_downloads_text));
			} else {
				callbacksMap.put(task.getKey(),
						new ArrayList<WeakReference<TaskProgressCallback>>());
	
				tasks.add(0, task);
				task.setTaskCallback(new DownloadTask.TaskCallback() {
					@Override
					public void taskFinished() {
						// Removing it first frees the slot, so a queued task starts before the
						// toast and notification.
						removeActiveTask(task);
	
						sendMessage(task.getVideoName() + getString(R.string.download_finished_text));
	
						taskProgressUpdated();
						
						taskFinishNotification(task);
					}
					
					@Override
					public void taskReady() {
						// Overwrites the .task file written at registration.
						saveDownloadTask(task);
						taskProgressUpdated();
						
						// Posts the foreground notification only if this is the sole active task.
						initTaskNotification(task);
					}
	
					@Override
					public void taskFailed() {						
						removeActiveTask(task);
						
						sendMessage(task.getVideoName() + getString(R.string.download_failed_text));
	
						taskProgressUpdated();
						
						taskFailNotification(task);
					}
	
					@Override
					public void taskProgressUpdated() {
						ArrayList<WeakReference<TaskProgressCallback>> progressCallbacks = 
							callbacksMap.get(task.getKey());
						if(progressCallbacks != null) {
							// Walks from the newest entry, drops cleared weak references, and
							// notifies only the first live callback found; registerProgressUpdater
							// keeps at most one entry anyway.
							for(int i=progressCallbacks.size() - 1; i >= 0; i--) {
								WeakReference<TaskProgressCallback> callback = progressCallbacks.get(i);
								TaskProgressCallback c = callback.get();
								if(c != null) {
									Log.v(TAG, task.getVideoName() + " No " + i + " TaskProgressCallback ");
									c.progressUpdated();
									break;
								} else {
									progressCallbacks.remove(i);
								}
							}
						}
					}
					
					@Override
					public void networkStauts() {
						// Only shows the Wi-Fi alert toast.
						sendMessage(getString(R.string.setting_download_wifi_alert));					
					}
				});
	
				saveDownloadTask(task);
				
				// Only unfinished tasks that should start are started or queued
				if(!task.isFinished() && toStart)
				if (activeTasks.size() < PreferenceSetting.getMaxActiveTaskCount(this) && immediate) {
					activeTasks.add(0, task);
					task.startDownload();
				} else {
					task.setTaskStatus(DownloadTask.TASK_STATUS_PREPARING);
					toStartTasks.add(0, task);
					
					sendMessage(getString(R.string.put_into_queue_text));
				}
	    	}
		} else {
    		sendMessage(task.getVideoName() + getString(R.string.already_existed));
    		Log.v(TAG, "Task Key is " + task.getKey());
    	}
	}
	
	/**
	 * Runs only while serviceStatus is NONE, so repeat calls are ignored until the next onCreate.
	 * It loads each .task file in name order and re-registers it through startDownloadTask. Only
	 * then does it mark DONE and start queued tasks up to the limit.
	 */
	public void initializeDownloadTasks() {
		if(serviceStatus != SERVICE_STATUS_NONE) {
			Log.v(TAG, "serviceStatus is not Service_STATUS_NONE.");
		} else {
			Log.v(TAG, "serviceStatus is Service_STATUS_NONE.");
			serviceStatus = SERVICE_STATUS_INIT;
			
			File[] taskFiles = downloadDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".task");
				}
			});
			
			if (taskFiles != null) {
				// Names compare as strings, so 10.task sorts before 2.task; since each restored
				// task is inserted at the front of tasks, that list ends up in reverse of this
				// order.
				Arrays.sort(taskFiles, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						return f1.getName().compareTo(f2.getName());
					}
				});
			}
			
			
			if(taskFiles != null && taskFiles.length > 0) {
				int i=0;
				while (i < taskFiles.length) {
					Log.v(TAG, "initializing " + taskFiles[i].getName());
					DownloadTask task = DownloadTask.initializeFromFile(taskFiles[i], getApplication());
					if(task != null) {
						// A task whose media directory is unmounted is listed but never started or
						// queued; others follow the auto-resume preference.
						if(task.getTaskStatus() == DownloadTask.TASK_STATUS_MEDIADIR_UNMOUNTED) 
							startDownloadTask(task, true, false);
						else
							startDownloadTask(task, true, initializeToStart);
					} else
						Log.v(TAG, "failed in initializing " + taskFiles[i].getName());
					i++;
				}
			}
			
			serviceStatus = SERVICE_STATUS_DONE;
			// Starts restored tasks that were queued because the slot limit was reached during the
			// loop.
			activateQueuedTask();
			FileUtil.storageDefrag(mediaFileDir, taskFiles);
		}
	}
	
	/**
	 * Shared by finish and failure: frees the slot, refills it from the queue, and leaves
	 * foreground only when nothing remains active.
	 */
	private void removeActiveTask(DownloadTask task) {
		activeTasks.remove(task);
		activateQueuedTask();
		
		if(activeTasks.size() == 0) {
			stopForegroundCompat(1, true);
		}
	}

	/**
	 * Fills free slots from the end of toStartTasks, the oldest queued entry. Example with a limit
	 * of 2, one active task and queue [C, B, A]: A starts, the active count reaches 2 and the loop
	 * stops with [C, B] waiting.
	 */
	private synchronized void activateQueuedTask() {
		while (toStartTasks.size() > 0
				&& activeTasks.size() < PreferenceSetting.getMaxActiveTaskCount(DownloadService.this)) {
			DownloadTask next = toStartTasks.remove(toStartTasks.size() - 1);
			if (next != null) {
				activeTasks.add(0, next);
				next.startDownload(true);
			}
		}
	}

	/**
	 * Writes the task's generated properties to taskId.task in the download directory, the file
	 * initializeDownloadTasks reads back; errors are only printed.
	 */
	protected void saveDownloadTask(DownloadTask task) {
		try {
			FileOutputStream out = new FileOutputStream(new File(
					downloadDir, task.getTaskId() + ".task"));

			String comment = "";
			
			task.generateProperties().store(out, comment);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the task from both the queue and the active list but keeps it registered in tasks
	 * and callbacksMap.
	 */
	protected void stopDownloadTask(DownloadTask task) {
		task.stopDownload();

		toStartTasks.remove(task);
		activeTasks.remove(task);
	}

	/**
	 * File and registry cleanup happens only for a registered key; an unregistered task is just
	 * stopped. The per-task notification is canceled last.
	 */
	protected void deleteDownloadTask(DownloadTask task) {
		stopDownloadTask(task);

		ArrayList<WeakReference<TaskProgressCallback>> callbacksToDelete = 
			callbacksMap.get(task.getKey());
		if (callbacksToDelete != null) {			
			task.clean();
				
			File taskFile = new File(downloadDir, task.getTaskId() + ".task");
			if(taskFile.exists()) {
				taskFile.delete();
			}	
			
			tasks.remove(task);
			
			callbacksMap.remove(task.getKey());
			
			taskRemoveNotification(task);
		}
	}

	/**
	 * Entities without a referer page are ignored; until restore reaches DONE the new task is
	 * queued, otherwise it may start immediately.
	 */
	public void startDownload(DownloadTaskEntity taskEntity) {
		if (taskEntity.getRefererPage() != null) {
			if (taskEntity.getVideoName() != null)
				taskEntity.getVideoName();
			DownloadTask task = new DownloadTask(taskEntity, getApplication());
			
			if(serviceStatus == SERVICE_STATUS_DONE) 
				startDownloadTask(task);
			else
				queueDownloadTask(task);
		}
	}

	/**
	 * Returns the live list, not a copy, ordered newest registration first.
	 */
	public ArrayList<DownloadTask> getAllDownloadTasks() {
		return tasks;
	}

	/**
	 * Clearing first means each task keeps only its most recently registered callback; a task not
	 * yet registered gets none and the call is only logged.
	 */
	public void registerProgressUpdater(DownloadTask task, TaskProgressCallback callback) {
		ArrayList<WeakReference<TaskProgressCallback>> callbacks = callbacksMap
				.get(task.getKey());
		if (callbacks != null) {
			callbacks.clear();
			Log.v(TAG, "adding a new callback to " + callbacks.size() + " callbacks for "
					+ task.getTaskId() + " " + task.getVideoName());
			callbacks.add(new WeakReference<TaskProgressCallback>(callback));
		} else {
			Log.v(TAG, "no callbacks for " + task.getTaskId() + " " + task.getVideoName());
		}
	}

	public interface TaskProgressCallback {
		void progressUpdated();
	}
	
	/**
	 * Created with the service, so it is bound to that thread's Looper and toasts show there
	 * whichever thread calls sendMessage.
	 */
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			String text = (String)msg.obj;
			
			Toast toast = Toast.makeText(DownloadService.this, 
					text,
					Toast.LENGTH_SHORT);
			toast.show();
			super.handleMessage(msg);
		}

	};
	
	private void sendMessage(String content) {
		// The text travels as msg.obj; handleMessage casts it back to String.
		Message m = Message.obtain(myViewUpdateHandler);
		m.obj = content;
		m.sendToTarget();
	}
	
	// This is the Notification Init
	private static final Class[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
		boolean.class};
	
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Reused argument arrays for the reflective calls; each call overwrites their slots before
	 * invoking.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];	
	
	/**
	 * With startForeground present the platform shows the notification and failures are only
	 * logged; otherwise setForeground is used and the notification is posted under the same id.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w(TAG, "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "Unable to invoke startForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		setForeground(true);
		nm.notify(id, notification);
	}

	/**
	 * This is a wrapper around the new stopForeground method, if it is present
	 * on the device.
	 */
	void stopForegroundCompat(int id, boolean removeNotification) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// removeNotification maps to the Boolean argument; on the fallback path the
			// notification with this id is canceled regardless of the flag.
			if(removeNotification) {
				mStopForegroundArgs[0] = Boolean.TRUE;
			} else {
				mStopForegroundArgs[0] = Boolean.FALSE;
			}
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w(TAG, "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "Unable to invoke stopForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		nm.cancel(id);
		setForeground(false);
	}
	
	// This is the Notification Section
	public void initTaskNotification(DownloadTask task) {
		// Only the first active task posts the ongoing notification under id 1, which puts the
		// service in the foreground; later tasks leave it as is.
		if(activeTasks.size() == 1) {
	        String title = getString(R.string.app_name) + getString(R.string.service_is_running);
	        int icon = this.getApplicationInfo().icon;
	        Notification nf = new Notification(icon, title, System.currentTimeMillis());
	        nf.icon = icon;
	        
	        Intent nfIntent = new Intent(this, DownloadServiceActivity.class);
		  	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
		  	nf.contentIntent = contentIntent;
		  	nf.setLatestEventInfo(this, title, title, contentIntent);
		  	
		  	startForegroundCompat(1, nf);
		}
	}
	
	/**
	 * Per-task notifications use the task id cast to int, so taskRemoveNotification can cancel
	 * each one; any exception is discarded, so the task callback never sees it.
	 */
	public void taskFinishNotification(DownloadTask task) {
		try {
	        String title = task.getVideoName();
	        
	        // Looked up by resource name at runtime; an unknown name gives 0.
	        int icon = getResources().getIdentifier(
	        		getPackageName() + ":drawable/taskdone", null, null);
	        Notification nf = new Notification(icon, title, System.currentTimeMillis());
	
	        nf.contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
	        nf.icon = icon;
	        nf.contentView.setTextViewText(R.id.download_taskname, title);
	        nf.contentView.setTextViewText(R.id.download_taskstatus, "下载完成 ");
	        // Max 100 and value 100 draw a full bar.
	        nf.contentView.setProgressBar(R.id.download_pb, 100, 100, false);
	        nf.contentView.setImageViewResource(R.id.download_icon, icon);
	        Intent nfIntent = new Intent(this, DownloadServiceActivity.class);
	
		  
		  	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
		  	nf.contentIntent = contentIntent;
		  	// Assigning replaces any default flags; INSISTENT repeats the alert until the user
		  	// acts, AUTO_CANCEL clears it on tap.
		  	nf.flags = Notification.FLAG_INSISTENT;
		  	nf.flags |= Notification.FLAG_AUTO_CANCEL;
	
	        nm.notify((int)task.getTaskId(), nf);
		} catch (Exception e) {
			
		}
	}
	
	public void taskFailNotification(DownloadTask task) {
		try {
			String title = task.getVideoName();
			
	        int icon = getResources().getIdentifier(
	        		getPackageName() + ":drawable/taskpause", null, null);
	        Notification nf = new Notification(icon, title, System.currentTimeMillis());
	
	        nf.contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
	        nf.icon = icon;
	        nf.contentView.setTextViewText(R.id.download_taskname, title);
	        nf.contentView.setTextViewText(R.id.download_taskstatus, "下载停止");
	        // With max 100, the overall progress is drawn as a percentage of the bar.
	        nf.contentView.setProgressBar(R.id.download_pb, 100, task.getOverallProgress(), false);
	        nf.contentView.setImageViewResource(R.id.download_icon, icon);
	        Intent nfIntent = new Intent(this, DownloadServiceActivity.class);
	
		  
		  	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
		  	nf.contentIntent = contentIntent;
		  	nf.flags = Notification.FLAG_INSISTENT;
		  	nf.flags |= Notification.FLAG_AUTO_CANCEL;
	
	        nm.notify((int) task.getTaskId(), nf);
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Cancels only this task's notification; the foreground one under id 1 stays.
	 */
	public void taskRemoveNotification(DownloadTask task) {
		try {
			nm.cancel((int)task.getTaskId());
		} catch (Exception e) {
			
		}
	}

}
