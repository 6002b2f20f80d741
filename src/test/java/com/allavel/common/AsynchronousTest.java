package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.allavel.Wait;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

@RunWith(RobolectricTestRunner.class)
public class AsynchronousTest {

	private final List<Object> outcome = new ArrayList<Object>();

	private Asynchronous run(Activity activity, final Exception failure) {
		Asynchronous asynchronous = new Asynchronous(activity);
		asynchronous.setLoadingMsg("loading");
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				outcome.add(Looper.myLooper() == Looper.getMainLooper());
				if (failure != null) {
					throw failure;
				}
				setCallbackParameter("answer", 42);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			@Override
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				outcome.add(Looper.myLooper() == Looper.getMainLooper());
				outcome.add(outputparameter.get("answer"));
				outcome.add(outputparameter.get("unset"));
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			@Override
			public void handle(Context context, Exception e, Message msg) {
				outcome.add(Looper.myLooper() == Looper.getMainLooper());
				outcome.add(e);
			}
		});
		return asynchronous;
	}

	private void startAndWait(Asynchronous asynchronous, final int size) throws Exception {
		asynchronous.start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return outcome.size() == size;
			}
		});
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deliversTheResultOnTheMainThread() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		startAndWait(run(activity, null), 4);
		assertEquals(false, outcome.get(0));
		assertEquals(true, outcome.get(1));
		assertEquals(42, outcome.get(2));
		assertNull(outcome.get(3));
	}

	@Test
	public void deliversTheExceptionOnTheMainThread() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Exception failure = new Exception("no network");
		startAndWait(run(activity, failure), 3);
		assertEquals(true, outcome.get(1));
		assertSame(failure, outcome.get(2));
	}
}
