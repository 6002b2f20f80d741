/*
 * Shows the signed-in user's friend list and lets the user open a conversation with a friend or
 * delete one. buildData calls getFriends, which sends an encrypted JSON select request carrying
 * the GBK URL-encoded username, then decrypts the reply and parses it as an array of friend and
 * createtime objects. Each object becomes a UserFriend row, and buildRow renders the friend's
 * name. Deletion runs through Asynchronous, and a reply of "ok" clears the rows and fetches the
 * list again.
 */
package com.allavel.user.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.StringUtil;
import com.allavel.common.activity.CommonListActivity;
import com.allavel.common.activity.CommonResultSet;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserInfoCrypto;
import com.allavel.user.UserService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFriendListActivity extends CommonListActivity {
	private static String TAG = "UserFriendListActivity";
	private UserFriendListActivity context = this;
	
	@Override
	protected void onResume() {
		// The list is fetched only when the adapter is missing or empty, so coming back from a
		// conversation screen keeps the rows already loaded.
		if(getListAdapter()==null || getListAdapter().getCount()== 0 ) getData();
		StatisticsUtil.updateCount(this);
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
	
	@Override
	protected void beforeGetData() {
		// Shows the spinner and loading text and hides the more-data button.
		ProgressBar statusProgress = (ProgressBar) findViewById(R.id.statusProgress);
		statusProgress.setVisibility(View.VISIBLE);
		TextView status = (TextView) findViewById(R.id.Loading);
		status.setText(getString(R.string.getdata));
		Button moreData = (Button) findViewById(R.id.moreData);
		moreData.setVisibility(View.GONE);
	}

	@Override
	protected void afterGetData(BaseAdapter adapterData, CommonResultSet rs) {
		// A null result set leaves the spinner visible. Otherwise the status shows the row count,
		// for example 3 friends.
		if(rs!=null){
			TextView status = (TextView) findViewById(R.id.Status);
			ProgressBar statusProgress = (ProgressBar) findViewById(R.id.statusProgress);
			statusProgress.setVisibility(View.GONE);
			TextView loading = (TextView) findViewById(R.id.Loading);
			loading.setText("");
			status.setText("已加载"+rs.getSize()+"位好友");
		}
	}
	
	@Override
	protected void errorGetData() {
		
	}
	
	@Override
	protected CommonResultSet buildData() {
		// getFriends returns an empty list rather than null on failure, so the result set is never
		// null.
		CommonResultSet crs = new CommonResultSet();
		List<UserFriend> friends = getFriends();
		crs.setResults(friends);
		return crs;
	}
	
	private List getFriends(){
		List result = new ArrayList();
		String jsonStr = null;
    	UserService userService = UserService.getInstance();
    	String username = userService.getUsername();
    	String path = BaseInterfaceConstants.MYMESSAGE_FRIEND;
    	String unameEncode = "";//编码用户名到后台（编码格式GBK）
		try {
			// If GBK encoding throws, the catch only logs the error and the raw username is not
			// used in its place.
			unameEncode = URLEncoder.encode(username,"GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String request;
		try {
			//调用查询接口，{"action":"select","owner":"用户名"}
			request = "{\"action\":\"select\",\"owner\":\""+unameEncode+"\"}";
			Log.v(TAG, "request:"+request);
			// The request is encrypted before sending and the reply is decrypted, in that order,
			// before it is parsed as a JSON array.
			request = UserInfoCrypto.encrypt(request);
			jsonStr = StringUtil.requestInvoker(path,request);
			jsonStr = UserInfoCrypto.decrypt(jsonStr);//解密
			Log.v(TAG, "response:"+jsonStr);
			// A blank reply gives an empty list.
			if(jsonStr!=null && jsonStr.trim().length()>0){
				JSONArray array = new JSONArray(jsonStr);
    			if(array!=null && array.length()>0){
    				for (int i = 0; i < array.length(); i++){
    					JSONObject arrayobj = array.getJSONObject(i);
    					// getString throws if the key is missing. The outer catch then drops the
    					// remaining items, but rows added before it are still returned.
    					String friend = arrayobj.getString("friend");
    					try {
							// Names arrive GBK URL-encoded and are decoded here, so display,
							// messaging and deletion all use the plain name.
							friend = URLDecoder.decode(friend,"GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
    					String createtime = arrayobj.getString("createtime");
    					
    					UserFriend uf = new UserFriend();
    					uf.setCreatetime(createtime);
    					uf.setFriend(friend);
    					result.add(uf);
    				}
    			}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onListItemClick(final ListView l, View v, final int position, final long id) {
		UserFriend uf = (UserFriend)getItemObject(position);
		Log.v(TAG, "request:"+uf.getFriend());
		
		Intent intent = new Intent();
		intent.setClass(context, UserMessageDetailActivity.class);
		// The detail screen receives type "0" and the friend's name as fromUser.
		intent.putExtra("type", "0");
		intent.putExtra("fromUser", uf.getFriend());
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagefriendlist);
		// The adapter starts with an empty list, so the empty check in onResume triggers the first
		// load.
		initList(context, new ArrayList(), R.layout.messagefriendrow, false, 2);
		
		TextView status = (TextView) findViewById(R.id.Status);
		if(status!=null) status.setText(getString(R.string.retrieving));
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final UserFriend uf = (UserFriend)getItemObject(position);
                    Dialog dialog = delFriends(uf);
                    dialog.show();
                    // Returning true consumes the long press, so the tap handler does not also
                    // open the conversation screen.
                    return true;
            }
		});
		
	}
	
	protected Dialog delFriends(final UserFriend uf) {
		return new AlertDialog.Builder(this).setTitle(this.getString(R.string.app_name)).setItems(R.array.del_mymessage_friend_arr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only item 0 does anything. Any other choice just closes the dialog.
				switch(which){
				case 0:
					Asynchronous asynchronous = new Asynchronous(context);
					asynchronous.setLoadingMsg("好友删除中,请稍等...");
					asynchronous.asyncProcess(new AsyncProcess() {
						
						public int process(Context context,Map<String, Object> inputparameter) {
							UserMessageService userMessageService = UserMessageService.getInstance();
							String res = userMessageService.delFriends(uf.getFriend(), context);
							// The service reply is passed to the callback under the key "res".
							setCallbackParameter("res", res);
							return 0;
						}
					});

					asynchronous.asyncCallback(new AsyncCallback() {
						
						public void callback(Context context,Map<String, Object> outputparameter,Message msg) {
							String res = (String)outputparameter.get("res");
							// Success requires the trimmed reply to equal "ok". Null or any other
							// text counts as failure. On success the whole list is cleared and
							// fetched again instead of removing one row.
							if(res!=null && res.trim().equals("ok")){
								//删除成功
								Toast.makeText(UserFriendListActivity.this.context, "好友删除成功", Toast.LENGTH_SHORT).show();
								clearRowAdapter();
								getData();
							} else{//删除失败
								Toast.makeText(UserFriendListActivity.this.context, "好友删除失败", Toast.LENGTH_SHORT).show();
							}
						}
					});

					asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
						
						public void handle(Context context,Exception e,Message msg) {
							// A thrown exception shows the same failure message as a non-"ok"
							// reply.
							Toast.makeText(UserFriendListActivity.this.context, "好友删除失败", Toast.LENGTH_SHORT).show();
						}
					});
					
					// Started only after the process, callback and exception handlers are all
					// registered.
					asynchronous.start();
					break;
				}
			}
		}).create();
	}
	
	@Override
	protected View buildRow(Object rowObj, int position, View v,ViewGroup parent) {
		UserFriend uf = (UserFriend) rowObj;
		if (uf != null) {
			// Only the name is shown; createtime is stored but not displayed.
			TextView friendsname = (TextView) v.findViewById(R.id.friendsname);
			if (friendsname != null) {
				friendsname.setText(uf.getFriend());
			}
		}
		return v;
	}
	
	/**
	 * Holds one friend entry, with createtime kept as the string received from the server.
	 */
	private class UserFriend{
		private String friend;
		private String createtime;
		
		public String getFriend() {
			return friend;
		}
		public void setFriend(String friend) {
			this.friend = friend;
		}
		public String getCreatetime() {
			return createtime;
		}
		public void setCreatetime(String createtime) {
			this.createtime = createtime;
		}
	}
	
}
