/*
 * Runs an AsyncProcess on a new thread and reports back on the main thread through finish. The
 * setters must be called before start, because the worker thread and finish read those fields when
 * they run.
 */
package com.allavel.common.asynchronous;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allavel.common.Log;

import java.util.HashMap;

/**
 * 异步执行: start() 后在后台线程中执行 AsyncProcess.process, 然后在主线程中调用
 * AsyncCallback.callback, 或在出错时调用 AsyncExceptionHandle.handle. 设置了载入信息时,
 * 执行期间显示进度对话框.
 */
public class Asynchronous {

	private static final String TAG = "Asynchronous";

	private final Context context;
	private String loadingMsg;
	private AsyncProcess process;
	private AsyncCallback callback;
	private AsyncExceptionHandle exceptionHandle;
	private ProgressDialog dialog;

	public Asynchronous(Context context) {
		this.context = context;
	}

	public void setLoadingMsg(String loadingMsg) {
		this.loadingMsg = loadingMsg;
	}

	public void asyncProcess(AsyncProcess process) {
		this.process = process;
	}

	public void asyncCallback(AsyncCallback callback) {
		this.callback = callback;
	}

	public void asyncExceptionHandle(AsyncExceptionHandle exceptionHandle) {
		this.exceptionHandle = exceptionHandle;
	}

	public void start() {
		// The dialog appears only for an Activity that is not finishing; a plain Context gets
		// none.
		if (loadingMsg != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog = ProgressDialog.show(context, null, loadingMsg, true);
		}
		// The Handler is bound to the main looper, so finish runs on the main thread whichever
		// thread called start.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				Exception error = null;
				try {
					if (process != null) {
						process.process(context, new HashMap<String, Object>());
					}
				} catch (Exception e) {
					Log.v(TAG, "process failed: " + e);
					error = e;
				}
				final Exception failure = error;
				handler.post(new Runnable() {
					public void run() {
						finish(failure);
					}
				});
			}
		}.start();
	}

	private void finish(Exception failure) {
		// A failing dismiss is only logged, so the callback or exception handler still runs.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				Log.v(TAG, "dismiss failed: " + e);
			}
		}
		Message msg = new Message();
		if (failure != null) {
			// With no exception handler set, a failure is only logged by the worker.
			if (exceptionHandle != null) {
				exceptionHandle.handle(context, failure, msg);
			}
		} else if (callback != null) {
			// A null process still counts as success and gets an empty parameter map.
			callback.callback(context, process == null ? new HashMap<String, Object>() : process.callbackParameter, msg);
		}
	}
}
