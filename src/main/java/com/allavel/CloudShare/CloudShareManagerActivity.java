/*
 * Lists the cloud devices bound to the logged-in user, keeps them as a JSON array in shared
 * preferences, and lets the user add, select or remove one. onCreate installs an empty adapter
 * with an add footer and calls getData. getData's background thread reads the stored array through
 * getMachineList and posts it to myViewUpdateHandler, which fills the adapter on the UI thread.
 * Tapping the footer checks an entered code against a remote URL and stores the returned device
 * through putMachineList. Tapping a row either saves that device as the chosen one and finishes
 * with RESULT_OK, or removes it through delMachineList; both write paths call getData(true) on
 * success so the list is rebuilt.
 */
package com.allavel.CloudShare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudShareManagerActivity extends ListActivity {

	private String TAG = CloudShareManagerActivity.class.getSimpleName();

	/**
	 * Message codes sent from the getData thread to myViewUpdateHandler; MSG_REFRESH_LIST clears
	 * the adapter before adding rows, while MSG_LIST only appends.
	 */
	private final int MSG_NO_LOGIN = -1;

	private final int MSG_LIST = 0;

	private final int MSG_REFRESH_LIST = 1;

	private final int MSG_DATA_ERROR = 2;

	/**
	 * Id of the most recently started getData thread. A thread posts its list only while its own
	 * id still matches, so an older, slower load cannot overwrite a newer one. It is volatile
	 * because one thread writes it and another reads it.
	 */
	private volatile long validDataThreadId = 0l;

	private View head = null;

	private TextView footer = null;
	
	private Context context = null;

	/**
	 * Set by each getData thread from UserService; the add and delete paths read it, so they act
	 * on whichever user the latest load saw.
	 */
	private String username = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudshare_manager_activity);
		context = this;
		getListView().setHeaderDividersEnabled(true);
		getListView().setFooterDividersEnabled(true);
		
		// The footer row is the entry point for binding a new device; onListItemClick recognises
		// it by position.
		footer = new TextView(this);
		footer.setText("添加云设备码");
		footer.setTextSize(22);
		footer.setPadding(6,18,0,18);
		
		// Add Footer to ListView
		getListView().addFooterView(footer,null,true);
		
		// The adapter starts empty; getData(false) fills it later through MSG_LIST.
		List<MachineInfo> machineInfoList = new ArrayList<MachineInfo>();
		setListAdapter(new MachineInfoAdapter(this, R.layout.cloudshare_manager_activity_row,
				machineInfoList));
		getListView().setTextFilterEnabled(true);
		getData(false);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// getListAdapter returns the adapter set in onCreate, whose count excludes the footer.
		// With 3 devices the footer sits at position 3, which equals getCount().
		if(position == getListAdapter().getCount()){
			//add machine
			final EditText machinetoken_ET=new EditText(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
			layoutParams.setMargins(10, 10, 10, 10);
			machinetoken_ET.setLayoutParams(layoutParams);
			machinetoken_ET.setHint("请输入云设备的机器码");
			Dialog dialog = new AlertDialog.Builder(context).setIcon(R.drawable.ksicon).setTitle(getString(R.string.app_name)).setView(machinetoken_ET).setPositiveButton(R.string.str_binding,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Asynchronous asynchronous = new Asynchronous(context);
						asynchronous.setLoadingMsg("正在验证机器码...");
						asynchronous.asyncProcess(new AsyncProcess() {
							@Override
							public int process(Context context, Map<String, Object> inputparameter) throws Exception {
								// The trimmed code goes through StringUtil.genToken and replaces
								// {token} in the check URL; the raw response is handed to the
								// callback under the key result.
								String machineToken = machinetoken_ET.getText().toString().trim();
								String checkurl = StringUtil.replace(BaseInterfaceConstants.CHECKDEVICE_URL, "{token}", StringUtil.genToken(machineToken)+"");
								String result = StringUtil.getStringFromURL(checkurl);
								setCallbackParameter("result", result);
								return 0;
							}
						});
						asynchronous.asyncCallback(new AsyncCallback() {
							@Override
							public void callback(Context context, Map<String, Object> outputparameter, Message m) {
								// A null response means nothing came back. Otherwise, status 0
								// with a machineinfo object leads to putMachineList, whose result
								// 0, 1 or 2 picks the success, failure or duplicate toast; any
								// other status shows the server's message field.
								String result = (String) outputparameter.get("result");
								if(result != null){
									try {
										JSONObject jsonObject = new JSONObject(result);
										int status = jsonObject.getInt("status");
										if(status == 0){
											JSONObject machineObject = jsonObject.getJSONObject("machineinfo");
											if(machineObject != null){
												int putResult = putMachineList(username,machineObject);
												switch(putResult){
												case 0:
													Toast.makeText(context, "机器码绑定成功", Toast.LENGTH_LONG).show();
													// Reloading with refresh set clears the adapter
													// before the new list is added, so existing rows are
													// not shown twice.
													getData(true);
													break;
												case 1:
													Toast.makeText(context, "验证绑定机器码失败", Toast.LENGTH_LONG).show();
													break;
												case 2:
													Toast.makeText(context, "机器码已存在，请勿重复绑定。", Toast.LENGTH_LONG).show();
													break;
												}
												
											}
										}else{
											Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
										}
									} catch (Exception e) {
										// JSON errors are only printed; no toast is shown in that
										// case.
										e.printStackTrace();
									}
								}else{
									Toast.makeText(context, "验证绑定机器码失败", Toast.LENGTH_LONG).show();
								}
							}
						});
						asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
							@Override
							public void handle(Context context, Exception e, Message m) {
								// Any exception raised during the check ends here and is reported
								// to the user as a timeout.
								Toast.makeText(context, "验证绑定机器码超时,请检查网络状态!", Toast.LENGTH_LONG).show();
							}
						});
						asynchronous.start();
					}
				}).setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			dialog.show();
		}else{
			final MachineInfo machineInfo = ((MachineInfoAdapter) getListAdapter()).getItem(position);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The dialog title shows the code derived from the stored token, the same text the row
			// displays.
			builder.setTitle("云设备:"+StringUtil.genMachineCode(machineInfo.getToken()));
			String[] optItems = {"绑定设备","删除设备"};
			builder.setItems(optItems, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch(which){
					case 0:
						// Saves the chosen token as the active machine code, and the device as the
						// remote-control push target, and returns RESULT_OK to the caller.
						PreferenceSetting.setPreferenceManagerValue(context, getString(R.string.setting_cloudshare_machinecode_key), machineInfo.getToken());
						PreferenceSetting.setSharedPreferences(context, getString(R.string.remote_control_panel_setting_prefername), getString(R.string.remote_control_panel_setting_key_machine), DataInterfaceService.convertMachineInfo2Json(machineInfo));
						setResult(RESULT_OK);
						finish();
						break;
					case 1:
						// Deletion uses the same Asynchronous pattern as the bind check; a 0 from
						// delMachineList triggers a refresh, and anything else shows a failure
						// toast.
						Asynchronous asynchronou = new Asynchronous(context);
						asynchronou.asyncProcess(new AsyncProcess() {

							@Override
							public int process(Context context, Map<String, Object> inputparameter)
									throws Exception {
								int result = delMachineList(username,machineInfo.getToken());
								setCallbackParameter("result", result);
								return 0;
							}
						});
						
						asynchronou.asyncCallback(new AsyncCallback() {

							@Override
							public void callback(Context context,
									Map<String, Object> outputparameter, Message m) {
								// The result was stored as an int, so it comes back boxed and is
								// unboxed here.
								int result = (Integer) outputparameter.get("result");
								if(result == 0){
									getData(true);
								}else{
									Toast.makeText(context, "删除设备失败", Toast.LENGTH_LONG).show();
								}
							}
						});
						
						asynchronou.asyncExceptionHandle(new AsyncExceptionHandle() {
							
							@Override
							public void handle(Context _context, Exception e, Message m) {
								Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
								
							}
						});
						
						asynchronou.start();
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Starts a new loader thread on every call and marks it as the only one whose result counts.
	 * The thread reports MSG_NO_LOGIN when UserService has no username and MSG_DATA_ERROR when an
	 * exception escapes. Otherwise it sends the list as MSG_REFRESH_LIST or MSG_LIST, depending on
	 * refresh.
	 */
	protected synchronized void getData(final boolean refresh) {

		Log.v(TAG, "refresh/initialDataThreadId" + refresh + "/" + validDataThreadId);
		Thread t = new Thread() {
			@Override
			public void run() {
				Message m;
				try {
					UserService userService = UserService.getInstance();
					username =  userService.getUsername();
					if(username != null && username.trim().length() != 0){
						List<MachineInfo> tmpMachineList = null;
						tmpMachineList = getMachineList(username);
						// Results from a superseded thread are dropped silently, but the no-login
						// and error messages below are sent without this check.
						if (validDataThreadId == this.getId()) {
							m = Message.obtain(myViewUpdateHandler);
							if (refresh) {
								m.what = MSG_REFRESH_LIST;
							} else {
								m.what = MSG_LIST;
							}
							m.obj = tmpMachineList;
							m.sendToTarget();
						}
					}else{
						Message m1 = Message.obtain(myViewUpdateHandler);
						m1.what = MSG_NO_LOGIN;
						m1.sendToTarget();
					}
					
				} catch (Exception e) {
					m = Message.obtain(myViewUpdateHandler);
					m.what = MSG_DATA_ERROR;
					m.sendToTarget();
				}
			}
		};
		// The id is recorded before start, so the new thread already counts as current when it
		// checks.
		validDataThreadId = t.getId();
		Log.v(TAG, "Change DataThreadId to " + validDataThreadId);
		t.start();
	}

	/**
	 * Reads the user's device array from preferences. It returns null for a blank username, an
	 * empty list when nothing is stored, and one MachineInfo per entry otherwise. Each entry must
	 * hold mac, manufacturer, model, token and deviceid, or the whole read returns null.
	 */
	private List<MachineInfo> getMachineList(String username) {
		if(username == null || username.trim().length() == 0)
			return null;
		List<MachineInfo> result = new ArrayList<MachineInfo>();
		String localMachineInfo = PreferenceSetting.getSharedPreferences(getApplication(), 
				getString(R.string.setting_cloudshare_local_machineinfo_key),genUserMachineinfoKey(username));
		if(localMachineInfo != null && localMachineInfo.trim().length() != 0){
			try {
				JSONArray jsonArray = new JSONArray(localMachineInfo);
				JSONObject jsonObject = null;
				for (int i=0; i<jsonArray.length(); i++){
					jsonObject = (JSONObject)jsonArray.get(i);
					MachineInfo machineInfo = new MachineInfo();
					machineInfo.setMac(jsonObject.getString("mac"));
					machineInfo.setManufacturer(jsonObject.getString("manufacturer"));
					machineInfo.setModel(jsonObject.getString("model"));
					machineInfo.setToken(jsonObject.getString("token"));
					machineInfo.setDeviceid(jsonObject.getString("deviceid"));
					result.add(machineInfo);
				}
			} catch (Exception e) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Appends a device to the user's stored array unless an entry with the same token exists. It
	 * returns 0 after saving, 1 for null or blank input or a parse error, and 2 for a duplicate
	 * token; only 0 writes anything. For example, stored [{token:A}] plus {token:B} saves a
	 * two-entry array indented by 4.
	 */
	private int putMachineList(String username,JSONObject newMachineInfo){
		if(newMachineInfo == null || username == null || username.trim().length() == 0)
			return 1;
		int result = 0;
		String jsonString = "";
		String localMachineInfo = PreferenceSetting.getSharedPreferences(getApplication(), 
				getString(R.string.setting_cloudshare_local_machineinfo_key),genUserMachineinfoKey(username));
		
		if(localMachineInfo != null && localMachineInfo.trim().length() != 0){
			try {
				JSONArray jsonArray = new JSONArray(localMachineInfo);
				//loop to compare the token
				for (int i=0; i<jsonArray.length(); i++){
					JSONObject o = (JSONObject) jsonArray.get(i);
					// Returning here skips the write, so the stored array stays unchanged for a
					// duplicate.
					if(newMachineInfo.getString("token").equals(o.getString("token")))
						return 2;
				}
				jsonArray.put(newMachineInfo);
				jsonString = jsonArray.toString(4);
			} catch (Exception e) {
				//catch the JSONArray parse error
				result = 1;
			}
		}else{
			// With nothing stored yet, the new device starts a one-entry array.
			try {
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(newMachineInfo);
				jsonString = jsonArray.toString(4);
			} catch (JSONException e) {
				result = 1;
			}
		}
		if(result == 0){
			PreferenceSetting.setSharedPreferences(getApplication(), 
				getString(R.string.setting_cloudshare_local_machineinfo_key),genUserMachineinfoKey(username), jsonString);
		}
		return result;
	}
	
	/**
	 * Rewrites the user's array without the entries whose token equals machineCode. It returns 0
	 * even when no entry matched, and when nothing was stored it saves an empty array. It returns
	 * 1, writing nothing, for null or blank input or a parse error.
	 */
	private int delMachineList(String username,String machineCode){
		if(machineCode == null || username == null || username.trim().length() == 0)
			return 1;
		int result = 0;
		JSONArray newJsonArray = new JSONArray();
		String jsonString = "";
		String localMachineInfo = PreferenceSetting.getSharedPreferences(getApplication(), 
				getString(R.string.setting_cloudshare_local_machineinfo_key),genUserMachineinfoKey(username));
		if(localMachineInfo != null && localMachineInfo.trim().length() != 0){
			try {
				JSONArray jsonArray = new JSONArray(localMachineInfo);
				//loop to compare the token
				for (int i=0; i<jsonArray.length(); i++){
					JSONObject o = (JSONObject) jsonArray.get(i);
					if(!machineCode.equals(o.getString("token"))){
						newJsonArray.put(o);
					}
				}
				jsonString = newJsonArray.toString(4);
			} catch (Exception e) {
				//catch the JSONArray parse error
				result = 1;
			}
		}else{
			try {
				jsonString = newJsonArray.toString(4);
			} catch (JSONException e) {
				result = 1;
			}
		}
		if(result == 0){
			PreferenceSetting.setSharedPreferences(getApplication(), 
				getString(R.string.setting_cloudshare_local_machineinfo_key),
				genUserMachineinfoKey(username), jsonString);
		}
		
		return result;
	}
	
	/**
	 * Key under which one user's array is kept; username u1 gives the settings key string followed
	 * by _u1. The same resource string also names the preferences file in all three callers.
	 */
	private String genUserMachineinfoKey(String username){
		String key = getString(R.string.setting_cloudshare_local_machineinfo_key);
		return key+"_"+username;
	}
	
	/**
	 * Runs on the thread that created the activity. MSG_REFRESH_LIST has no break and falls
	 * through into MSG_LIST, so a refresh clears and then refills the adapter. A null list adds
	 * nothing but still triggers the notify.
	 */
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			MachineInfoAdapter myAdatper =(MachineInfoAdapter)getListAdapter();
			switch (msg.what) {
				case MSG_NO_LOGIN:
					Toast.makeText(context, "越权操作，请登陆用户", Toast.LENGTH_LONG).show();
					break;
				case MSG_REFRESH_LIST:
					myAdatper.clear();
				case MSG_LIST:
					List<MachineInfo> tmpMachineList = (List<MachineInfo>) msg.obj;
	
					if (tmpMachineList != null) {
						int totalResultCount = tmpMachineList.size();
						for (int i = 0; i < totalResultCount; i++) {
							myAdatper.add(tmpMachineList.get(i));
						}
					}
	
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					break;
				case MSG_DATA_ERROR:
					Toast.makeText(context, "本地数据错误", Toast.LENGTH_LONG).show();
					break;
			}
	
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Keeps its own reference to the backing list, so getView reads the same items that add and
	 * clear change. Each row shows the code derived from the token, and the model joined to the
	 * manufacturer by an underscore.
	 */
	private class MachineInfoAdapter extends ArrayAdapter<MachineInfo> {

		private List<MachineInfo> items;

		public MachineInfoAdapter(Context context, int textViewResourceId, List<MachineInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused, and a new one is inflated only when none is offered.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cloudshare_manager_activity_row, null);
			}
			MachineInfo machineInfo = items.get(position);
			if (machineInfo != null) {
				TextView machinecode_TT = (TextView) v.findViewById(R.id.machinecode);
				if (machinecode_TT != null) {
					machinecode_TT.setText(StringUtil.genMachineCode(machineInfo.getToken()));
				}
				TextView machineinfo_TT = (TextView) v.findViewById(R.id.machineinfo);
				if (machineinfo_TT != null) {
					machineinfo_TT.setText(machineInfo.getModel()+"_"+machineInfo.getManufacturer());
				}
			}
			return v;
		}
	}
}
