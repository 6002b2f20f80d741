/*
 * Fetches the app family JSON array from the server on a worker thread while a loading message
 * shows. It turns each object into a KSApp and lists the apps in two-line rows with name and
 * description. A tap passes the chosen KSApp under ksAppInfo to the about screen. A network or
 * parse failure shows a toast and no list is set.
 */
package com.allavel.ksfamily;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.other.KSAboutActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用家族: 服务器上的应用列表, 选择一个打开它的关于页面
 */
public class KSFamilyListActivity extends ListActivity {

	private static final String TAG = "KSFamilyListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg(getString(R.string.getdata));
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				// getString and getInt throw when a key is missing, so one bad entry throws out of
				// process and stops the whole list instead of being skipped.
				JSONArray array = new JSONArray(StringUtil.getStringFromURL(BaseInterfaceConstants.KSFAMILYURL));
				List<KSApp> apps = new ArrayList<KSApp>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					KSApp app = new KSApp();
					app.setAppname(o.getString("appname"));
					// The icon comes from a bundled drawable, not from the JSON.
					app.setAppicon(R.drawable.kstogo);
					app.setDescription(o.getString("description"));
					app.setVersionname(o.getString("versionname"));
					app.setVersioncode(o.getInt("versioncode"));
					app.setDownloadurl(o.getString("downloadurl"));
					app.setPackagename(o.getString("packagename"));
					apps.add(app);
				}
				setCallbackParameter("apps", apps);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				final List<KSApp> apps = (List<KSApp>) outputparameter.get("apps");
				// simple_list_item_2 has text1 and text2. The base adapter fills text1 from
				// toString, and getView then overwrites both.
				setListAdapter(new ArrayAdapter<KSApp>(KSFamilyListActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, apps) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// super.getView inflates a new row or reuses the recycled one.
						View row = super.getView(position, convertView, parent);
						((TextView) row.findViewById(android.R.id.text1)).setText(apps.get(position).getAppname());
						((TextView) row.findViewById(android.R.id.text2)).setText(apps.get(position).getDescription());
						return row;
					}
				});
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception e, Message msg) {
				Toast.makeText(KSFamilyListActivity.this, R.string.network_problem, Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, KSAboutActivity.class);
		// getItem returns the KSApp itself, which is Serializable and so can travel in the Intent.
		intent.putExtra("ksAppInfo", (KSApp) getListAdapter().getItem(position));
		startActivity(intent);
	}
}
