/*
 * Starts BackendServer, gives the app a package signature and the phone-state permission, then
 * builds AssetListActivity. It runs the main looper until the list has rows or 15 s pass, lays the
 * window out at 480 by 800 and prints the title and the visible texts in tree order. A timeout is
 * not a failure; whatever is on screen is printed.
 */
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.allavel.docapp.AssetListActivity;

/**
 * Starts the program: the backend stand-in, then the launcher screen under Robolectric, lets
 * its first screen load and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() throws Exception {
		BackendServer.start();
		// what a device has: the app's signature and its granted permissions
		Application app = RuntimeEnvironment.getApplication();
		// Gives the package info a signature, so code that reads the app's signatures finds one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0102") };
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AssetListActivity activity = Robolectric.buildActivity(AssetListActivity.class).setup().get();
		long end = System.currentTimeMillis() + 15000;
		// Stops as soon as the adapter has a row, or after 15000 ms.
		while (activity.getListAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			// Runs queued main-thread work, so results posted from background threads reach the
			// list.
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		// Measures and lays out the whole window at a fixed 480 by 800 before the texts are read.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		System.out.println("== " + activity.getTitle() + " ==");
		for (String text : texts) {
			System.out.println(text);
		}
	}

	private static void collect(View view, List<String> texts) {
		// A view that is invisible or gone is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			// Depth first, in child order, so texts print as they sit in the view tree.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
