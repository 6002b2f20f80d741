/*
 * A download manager page bound to DownloadService. The list reads tasks straight from the service
 * each time, so it is empty until the connection arrives and again after a disconnect. On
 * connection, extras from a video page become a DownloadTaskEntity that is started once. Row
 * clicks open a dialog that pauses, restarts or deletes that task. Progress callbacks from the
 * service refresh the list through a Handler.
 */
package com.allavel.docapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavel.common.ConvertUtil;
import com.allavel.common.DownloadTask;
import com.allavel.common.entity.DownloadTaskEntity;

/**
 * 下载管理: 启动并绑定下载服务; 由视频页打开时把要下载的视频交给服务; 列出所有任务及其
 * 状态与进度, 点击任务可暂停, 继续或删除.
 */
public class DownloadServiceActivity extends ListActivity {

	private static final String TAG = "DownloadServiceActivity";

	/**
	 * getCount returns 0 while this is null, which keeps getItem and getView from being reached
	 * without a service.
	 */
	DownloadService downloadService;
	private TaskAdapter adapter;
	/**
	 * Created while the activity is constructed on the main thread, so posted refreshes run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * 服务只弱引用进度回调, 所以由本页面持有
	 */
	private final DownloadService.TaskProgressCallback progressUpdater = new DownloadService.TaskProgressCallback() {
		public void progressUpdated() {
			handler.post(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to DownloadBinder to reach the service object, and tasks are
			// initialised before the list is refreshed.
			downloadService = ((DownloadService.DownloadBinder) service).getService();
			downloadService.initializeDownloadTasks();
			Intent intent = getIntent();
			// The handed flag is written into this activity's own intent, so a later connection
			// with the same intent does not start the same download again.
			if (intent.getStringExtra("refererPage") != null && !intent.getBooleanExtra("handed", false)) {
				intent.putExtra("handed", true);
				DownloadTaskEntity entity = new DownloadTaskEntity();
				entity.setVideoName(intent.getStringExtra("videoName"));
				entity.setVideoType(intent.getIntExtra("videoType", 0));
				entity.setRefererPage(intent.getStringExtra("refererPage"));
				entity.setFileType(intent.getStringExtra("fileType"));
				entity.setAssetId(intent.getLongExtra("assetId", 0));
				// assetType arrives as a string extra and is passed through ConvertUtil.NVL with 0
				// to fill the entity's int field.
				entity.setAssetType(ConvertUtil.NVL(intent.getStringExtra("assetType"), 0));
				entity.setItemId(intent.getLongExtra("itemId", 0));
				downloadService.startDownload(entity);
			}
			adapter.notifyDataSetChanged();
		}

		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_service_activity);
		NavigationBar.setup(this);
		adapter = new TaskAdapter();
		setListAdapter(adapter);
		Intent service = new Intent(this, DownloadService.class);
		// The service is started as well as bound, so it keeps running after this page unbinds in
		// onDestroy.
		startService(service);
		bindService(service, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final DownloadTask task = (DownloadTask) adapter.getItem(position);
		final boolean paused = task.isPaused();
		// Item 0 is pause or restart and item 1 is delete. paused is captured when the dialog
		// opens, so the action always matches the label shown.
		String[] items = { getString(paused ? R.string.download_restart : R.string.download_pause), getString(R.string.download_delete) };
		new AlertDialog.Builder(this).setTitle(task.getVideoName()).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 1) {
					downloadService.deleteDownloadTask(task);
				} else if (paused) {
					downloadService.restartDownloadTask(task);
				} else {
					downloadService.stopDownloadTask(task);
				}
				adapter.notifyDataSetChanged();
			}
		}).show();
	}

	private String statusText(DownloadTask task) {
		// Unmounted media gets its own text. Any other status must be a valid index into
		// download_task_status, e.g. status 1 at 40 gives texts[1] followed by " 40%".
		if (task.getTaskStatus() == DownloadTask.TASK_STATUS_MEDIADIR_UNMOUNTED) {
			return getString(R.string.download_unmounted);
		}
		String[] texts = getResources().getStringArray(R.array.download_task_status);
		return texts[task.getTaskStatus()] + " " + task.getOverallProgress() + "%";
	}

	private class TaskAdapter extends BaseAdapter {

		public int getCount() {
			return downloadService == null ? 0 : downloadService.getAllDownloadTasks().size();
		}

		public Object getItem(int position) {
			return downloadService.getAllDownloadTasks().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(DownloadServiceActivity.this).inflate(R.layout.download_notification, parent, false);
			DownloadTask task = (DownloadTask) getItem(position);
			// The page's callback is registered for a task each time its row is bound, so every
			// task shown gets the same progressUpdater.
			downloadService.registerProgressUpdater(task, progressUpdater);
			((TextView) row.findViewById(R.id.download_taskname)).setText(task.getVideoName());
			((TextView) row.findViewById(R.id.download_taskstatus)).setText(statusText(task));
			((ProgressBar) row.findViewById(R.id.download_pb)).setProgress(task.getOverallProgress());
			((ImageView) row.findViewById(R.id.download_icon)).setImageResource(task.isFinished() ? R.drawable.taskdone : R.drawable.taskpause);
			return row;
		}
	}
}
