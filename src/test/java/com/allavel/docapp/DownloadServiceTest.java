/*
 * Runs DownloadService and DownloadTask against the local backend. It covers a download started
 * from the screen, queuing under an active-task limit, pausing and restarting, refusing tasks over
 * the total cap, saving tasks to .task files and restoring them in a new service, deleting them,
 * and a chapter that fails during retry. setUp starts the backend and registers a bound service,
 * entity builds task fixtures, and waitFinished polls a task until it is done.
 */
package com.allavel.docapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import backend.BackendServer;

import com.allavel.Wait;
import com.allavel.common.AsyncVideoLoader;
import com.allavel.common.DownloadTask;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.entity.DownloadTaskEntity;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DownloadService service;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		service = newService();
	}

	/**
	 * Registers the service's binder so that any bindService for DownloadService in the app
	 * reaches this instance. A second call stands in for a restarted service that reads the saved
	 * tasks.
	 */
	private DownloadService newService() {
		DownloadService s = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), s.onBind(null));
		return s;
	}

	private DownloadTaskEntity entity(String name, String key) throws InterruptedException {
		Thread.sleep(2); // task ids come from the clock
		// The key becomes the last path part of the referer page. The video type and the flv file
		// type are the same for every fixture.
		DownloadTaskEntity entity = new DownloadTaskEntity();
		entity.setVideoName(name);
		entity.setVideoType(1);
		entity.setRefererPage("http://v.siteb.example/v/" + key);
		entity.setFileType("flv");
		return entity;
	}

	private void waitFinished(final DownloadTask task) throws Exception {
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return task.isFinished();
			}
		});
	}

	/**
	 * The limit is stored as a string preference.
	 */
	private void setActiveLimit(String limit) {
		PreferenceSetting.setPreferenceManagerValue(app, app.getString(com.allavel.R.string.setting_download_activetask_key), limit);
	}

	@Test
	public void theScreenDownloadsATwoChapterTaskToTheEnd() throws Exception {
		// These extras give the screen the fields of a new task. Idling the main looper lets it
		// reach the bound service and add the task.
		Intent intent = new Intent(app, DownloadServiceActivity.class);
		intent.putExtra("videoName", "蓝色星球 第1集");
		intent.putExtra("videoType", 1);
		intent.putExtra("refererPage", "http://v.siteb.example/v/101_10101");
		intent.putExtra("fileType", "flv");
		intent.putExtra("assetId", 101L);
		intent.putExtra("assetType", "16");
		intent.putExtra("itemId", 10101L);
		DownloadServiceActivity activity = Robolectric.buildActivity(DownloadServiceActivity.class, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, service.getAllDownloadTasks().size());
		DownloadTask task = service.getAllDownloadTasks().get(0);
		waitFinished(task);

		// Both chapters arrive at 20000 bytes each, and no .tmp file is left once a chapter is
		// complete.
		assertEquals(2, task.getDownloadedFiles().size());
		for (String file : task.getDownloadedFiles()) {
			assertEquals(20000, new File(file).length());
			assertFalse(new File(file + ".tmp").exists());
		}
		assertEquals(100, task.getOverallProgress());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the task id cast to int.
		assertNotNull(shadowOf(nm).getNotification((int) task.getTaskId()));
		assertEquals("蓝色星球 第1集" + app.getString(R.string.download_finished_text), ShadowToast.getTextOfLatestToast());

		// Under Robolectric the list has to be measured and laid out before getChildAt returns a
		// row.
		activity.getListView().measure(0, 0);
		activity.getListView().layout(0, 0, 480, 800);
		TextView status = (TextView) activity.getListView().getChildAt(0).findViewById(R.id.download_taskstatus);
		assertEquals("已完成 100%", status.getText().toString());
		activity.findViewById(R.id.v_bottom_index).performClick();
		assertEquals(AssetListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void queuedTasksWaitForAFreeSlotAndPausedOnesForARestart() throws Exception {
		setActiveLimit("1");
		service.startDownload(entity("a", "101_10101"));
		service.startDownload(entity("b", "101_10103"));
		service.startDownload(entity("c", "103_10301"));
		// toStartTasks keeps the newest task first, so a is at index 2 and c at index 0.
		assertEquals(3, service.toStartTasks.size());
		DownloadTask a = service.toStartTasks.get(2), b = service.toStartTasks.get(1), c = service.toStartTasks.get(0);

		// With a limit of 1, initializing starts only the oldest task, a.
		service.initializeDownloadTasks();
		assertEquals(1, service.activeTasks.size());
		assertEquals(a, service.activeTasks.get(0));
		// The queued b is paused before it starts, and it stays paused after a and c finish, so a
		// free slot goes only to tasks that are not paused.
		service.stopDownloadTask(b);
		assertTrue(b.isPaused());
		waitFinished(a);
		waitFinished(c);
		assertTrue(b.isPaused());
		// Restart returns false for the finished c and true for the paused b, which then
		// completes.
		assertFalse(service.restartDownloadTask(c));
		assertTrue(service.restartDownloadTask(b));
		waitFinished(b);
	}

	@Test
	public void aTaskStillQueuedIsDownloadedAfterARestart() throws Exception {
		setActiveLimit("1");
		// Initializing before any task exists means the first task goes straight to active and the
		// second waits in toStartTasks.
		service.initializeDownloadTasks();
		service.startDownload(entity("a", "101_10101"));
		service.startDownload(entity("b", "101_10103"));
		DownloadTask queued = service.toStartTasks.get(0);
		service.stopDownloadTask(service.activeTasks.get(0));
		service.stopDownloadTask(queued);

		// The new service restores both stopped tasks and finishes them, listing the task that was
		// still queued first.
		DownloadService restarted = newService();
		restarted.initializeDownloadTasks();
		for (DownloadTask task : restarted.getAllDownloadTasks()) {
			waitFinished(task);
		}
		assertEquals(queued.getTaskId(), restarted.getAllDownloadTasks().get(0).getTaskId());
	}

	@Test
	public void aTaskPastTheTotalLimitIsRefused() throws Exception {
		// The cap is a mutable static, so it is restored in finally for the other tests.
		int max = DownloadService.MAX_TOTAL_TASK_COUNT;
		DownloadService.MAX_TOTAL_TASK_COUNT = 1;
		try {
			service.initializeDownloadTasks();
			service.startDownload(entity("a", "101_10101"));
			service.startDownload(entity("b", "102_10201"));
			// The refusal toast is posted to the main looper, so the looper is idled before the
			// check.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(1, service.getAllDownloadTasks().size());
			assertTrue(ShadowToast.showedToast(app.getString(R.string.over_max_downloads_text)));
		} finally {
			DownloadService.MAX_TOTAL_TASK_COUNT = max;
		}
	}

	@Test
	public void savedTasksAreRestoredAndDeletedWithTheirFiles() throws Exception {
		service.initializeDownloadTasks();
		service.startDownload(entity("a", "101_10101"));
		DownloadTask task = service.getAllDownloadTasks().get(0);
		waitFinished(task);
		// Each task is saved as <taskId>.task in the download directory.
		File taskFile = new File(PreferenceSetting.getDownloadDir(), task.getTaskId() + ".task");
		assertTrue(taskFile.exists());

		DownloadService restarted = newService();
		restarted.initializeDownloadTasks();
		assertEquals(1, restarted.getAllDownloadTasks().size());
		DownloadTask restored = restarted.getAllDownloadTasks().get(0);
		assertEquals(task.getTaskId(), restored.getTaskId());
		assertEquals("a", restored.getVideoName());
		waitFinished(restored);

		File mediaDir = new File(restored.getMediaFileDir());
		assertTrue(mediaDir.exists());
		// Deleting removes the media directory, the .task file, the list entry and the
		// notification.
		restarted.deleteDownloadTask(restored);
		assertFalse(mediaDir.exists());
		assertFalse(taskFile.exists());
		assertTrue(restarted.getAllDownloadTasks().isEmpty());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification((int) task.getTaskId()));
	}

	@Test
	public void aFailedChapterGoesToTheRetryPath() throws Exception {
		// Built without a service. The callback only records whether taskFailed was called.
		final DownloadTask task = new DownloadTask(entity("x", "101_10101"), app);
		final boolean[] reported = new boolean[1];
		task.setTaskCallback(new DownloadTask.TaskCallback() {
			public void taskFailed() { reported[0] = true; }
			public void taskProgressUpdated() {}
			public void taskFinished() {}
			public void taskReady() {}
			public void networkStauts() {}
		});
		String tmp = new File(app.getCacheDir(), "chapter1.flv.tmp").getPath();
		// The wait ends when the task's transmit count reaches 1.
		AsyncVideoLoader.instance().loadVideo("http://downloads.example/media/siteb/101_10101/9.flv", task.getRefererPage(), tmp, task, app);
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return task.getCurrentTransmitCount() == 1;
			}
		});
		task.stopDownload();
		// stopped while the retry waits: the retry does not start it again, but reports it
		Thread.sleep(15500);
		// The test waits 15.5 seconds, then checks that the task is still paused and that the
		// failure was reported.
		assertEquals(DownloadTask.TASK_STATUS_PAUSED, task.getTaskStatus());
		assertTrue(reported[0]);
	}

	@Test
	public void progressReportsWithinOneMillisecondKeepTheTaskRunning() throws Exception {
		DownloadTask task = new DownloadTask(entity("y", "101_10101"), app);
		// Sizes 1 to 1000 are reported one right after another, so many arrive within the same
		// millisecond, and the task has to stay running.
		for (long size = 1; size <= 1000; size++) {
			task.videoBufferProgressChanged(size, "http://downloads.example/media/siteb/101_10101/1.flv");
		}
		assertEquals(DownloadTask.TASK_STATUS_RUNNING, task.getTaskStatus());
	}
}
