/*
 * Shows one list row per sender, with the unread and total message counts fetched from a server.
 * The first resume with an empty list triggers loading. buildData then calls getMessageCount,
 * which takes the newest local message id (or a stored fallback) and builds a JSON request. It
 * encrypts the request, posts it, decrypts the reply and parses it into MessageCount rows, which
 * buildRow renders. A tap opens the detail screen for that sender; a long press offers a dialog
 * that adds the sender as a friend through an Asynchronous task.
 */
package com.allavel.user.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class UserMessageListActivity extends CommonListActivity {
	private static String TAG = "UserMessageListActivity";
	/**
	 * Self-reference used by the anonymous listeners and async callbacks below, where plain this
	 * would mean the inner object.
	 */
	private UserMessageListActivity context = this;
	
	@Override
	protected void onResume() {
		// Loads only when nothing is shown yet, so coming back from the detail screen with, say, 5
		// rows keeps them without a new request.
		if (getListAdapter() == null || getListAdapter().getCount() == 0) {
			getData();
		}
		   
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
		// Shows the progress spinner and loading text and hides the more-data button while a load
		// runs.
		ProgressBar moreProgress = (ProgressBar) findViewById(R.id.statusProgress);
		moreProgress.setVisibility(View.VISIBLE);
		TextView loadingView = (TextView) findViewById(R.id.Loading);
		loadingView.setText(getString(R.string.getdata));
		Button theMoreData = (Button) findViewById(R.id.moreData);
		theMoreData.setVisibility(View.GONE);
	}
	
	@Override
	protected void afterGetData(BaseAdapter adapter, CommonResultSet results){
		// Only a non-null result set clears the spinner and sets the fixed status text; with null
		// the loading indicators stay as beforeGetData left them.
		if(null != results){
			TextView statusView = (TextView) findViewById(R.id.Status);
			ProgressBar moreProgress = (ProgressBar) findViewById(R.id.statusProgress);
			moreProgress.setVisibility(View.GONE);
			TextView loadingView = (TextView) findViewById(R.id.Loading);
			loadingView.setText("");
			statusView.setText("已加消息");
		}
	}
	
	@Override
	protected void errorGetData(){
		
	}

	@Override
	protected CommonResultSet buildData() {
		CommonResultSet results = new CommonResultSet();
		
		// getMessageCount never returns null, so on any failure the list is set to an empty list.
		List messageCounts = getMessageCount();
		results.setResults(messageCounts);
		
		return results;
	}
	
	@SuppressWarnings("unchecked")
	private List getMessageCount(){
		List result = new ArrayList();
		UserService userService = UserService.getInstance();
		String username = userService.getUsername();
		String mymessage_receive = BaseInterfaceConstants.MYMESSAGE_RECEIVE;
		// If GBK encoding fails, u stays empty and the request is still sent with an empty
		// fromuser.
		String u = "";
		try {
			u = URLEncoder.encode(username,"GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			UserMessageSqlLiteHelper userMessageSqlLiteHelper = 
				new UserMessageSqlLiteHelper(context);
			
			// Descending id order puts the highest type-1 id in the first row, which is the only
			// row read below.
			String sql = "select * from user_message t where t.TYPE=1 order by t.id desc";

			List<UserMessage> list = userMessageSqlLiteHelper.query(sql, 
					new String[]{});
			String lastmessageid = "0";
			// Example: rows with ids 42 and 17 give lastmessageid "42"; with no rows it stays "0".
			if(list != null && list.size() > 0){
				UserMessage um = list.get(0);
				lastmessageid = um.getId()+"";
			}
			// A local result of "0", from no rows or a stored id of 0, falls back to the saved
			// preference, which itself defaults to "0".
			if(lastmessageid.equals("0")){
				SharedPreferences settings = context.getSharedPreferences(
						"USER_MESSAGE_SHAREDPREFERENCES", context.MODE_PRIVATE);
				lastmessageid = settings.getString("LAST_BROADCAST_MESSAGE_ID", "0");
			}
			String data = "";
			
			// Values are inserted into the JSON text by concatenation; the user name is already
			// GBK URL-encoded here, and the server must decode it the same way.
			data = "{\"action\":\"receive\",\"fromuser\":\"" + u + "\",\"sysmessageid\":\"" + lastmessageid + "\"}";
			
			Log.v(TAG,"request:" + data);
			
			// The request is encrypted before sending, and the reply must be decrypted before it
			// can be parsed as a JSON array.
			data = UserInfoCrypto.encrypt(data);
			
			String res = StringUtil.requestInvoker(mymessage_receive, data);
			
			res = UserInfoCrypto.decrypt(res);
			
			Log.v(TAG,"response:" + res);
			
			int unreadMessageCount = 0;
			int messageCount = 0;
			String fromUser = "";
			int type = 0;
			// A null or blank reply skips parsing and returns the empty list.
			if(res != null && res.trim().length() > 0){
				JSONArray array = new JSONArray(res);
				if(array != null && array.length() > 0){
					for(int i = 0;i < array.length();i++){
						JSONObject arrayobj = array.getJSONObject(i);
						// getInt and getString throw if a key is missing; the outer catch then
						// returns only the elements already added.
						unreadMessageCount = arrayobj.getInt("unreadMessageCount");
						messageCount = arrayobj.getInt("messageCount");
						type = arrayobj.getInt("type");
						fromUser = arrayobj.getString("fromUser");
						try {
							// Sender names arrive GBK URL-encoded, mirroring the encoding of the
							// outgoing user name.
							fromUser = URLDecoder.decode(fromUser,"GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						MessageCount mc = new MessageCount();
						mc.setFromUser(fromUser);
						mc.setMessageCount(messageCount);
						mc.setType(type);
						mc.setUnreadMessageCount(unreadMessageCount);
						result.add(mc);
					}
					// Returns the same list as the fall-through return below; both paths hand back
					// result.
					return result;
				}
			}
		}catch(Exception e){
			// Any failure (network, crypto, JSON, database) is printed and swallowed, so the list
			// is empty or partial rather than an error.
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// The type goes to the detail screen as a string, and the sender as the decoded name.
		MessageCount messageCount = (MessageCount)getItemObject(position);
		Log.v(TAG,"request:" + messageCount.getFromUser());
		Intent intent = new Intent();
		intent.setClass(context, UserMessageDetailActivity.class);
		intent.putExtra("type", messageCount.getType() + "");
		intent.putExtra("fromUser", messageCount.getFromUser());
		startActivity(intent);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);
		
		// Starts with an empty list so the count check in onResume triggers the first load.
		initList(context, new ArrayList(), R.layout.messagelistrow, false, 2);
		
		TextView statusView = (TextView) context.findViewById(R.id.Status);
		if(statusView != null){
			statusView.setText(context.getString(R.string.retrieving));
		}
		
		// Each creation resets these two preference keys; commit writes them synchronously before
		// the list loads.
		SharedPreferences settings = context.getSharedPreferences(
				"USER_MESSAGE_SHAREDPREFERENCES", context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("BROADCAST_MESSAGE_IDS", "");
		editor.putString("INBOX_MESSAGE_COUNT", "0");
		editor.commit();
		
		getListView().setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Returning true consumes the long press, so the normal item click that opens the
                // detail screen does not also fire.
                final MessageCount aMessageCount = (MessageCount)getItemObject(position);
                Dialog dialog = adFriends(aMessageCount);
                dialog.show();
                return true;
            }
        });
	}
	
	protected Dialog adFriends(final MessageCount aMessageCount){
        return new AlertDialog.Builder(UserMessageListActivity.this)
        .setTitle(UserMessageListActivity.this.getString(R.string.app_name))
        .setItems(R.array.add_mymessage_friend_arr,
                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the first dialog entry (index 0) has an action; any other
                            // choice just closes the dialog.
                            switch( which ) {
                                case 0: {
                                	Asynchronous asynchronous = new Asynchronous(context);
                            		asynchronous.setLoadingMsg("好友添加中,请稍等...");
                                	
                                	// The work step calls addFriends for the row's sender and
                                	// hands the raw reply to the callback under the key "res".
                                	asynchronous.asyncProcess(new AsyncProcess() {
                            			@Override
                            			public int process(Context c, Map<String, Object> inputparameter) {
                            				UserMessageService userMessageService = UserMessageService.getInstance();
                            				String res = userMessageService.addFriends(aMessageCount.getFromUser(),c);
                            				setCallbackParameter("res",res);
                            				return 0;
                            			}
                                	});
                                	asynchronous.asyncCallback(new AsyncCallback() {
                            			@Override
                            			public void callback(Context c,  Map<String, Object> outputparameter, Message msg) {
                            				String res = (String)outputparameter.get("res");
                            				// Success requires the trimmed reply to equal "ok";
                            				// null or any other text shows the failure toast.
                            				if(res != null && res.trim().equals("ok")){
                            					Toast.makeText(context, "好友添加成功", Toast.LENGTH_SHORT).show();
                            				}else{
                            					Toast.makeText(context, "好友添加失败", Toast.LENGTH_SHORT).show();
                            				}
                            			}
                                	});
                                	// An exception during the task shows the same failure toast as
                                	// a non-"ok" reply.
                                	asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
                            			@Override
                            			public void handle(Context c, Exception exception, Message msg) {
                            				Toast.makeText(context, "好友添加失败", Toast.LENGTH_SHORT).show();
                            			}

                            		});
                                	asynchronous.start();
                                }
                            }
                        }
        })
        .create();
	}
	
	@Override
	protected View buildRow(Object rowObj, int position, View v, ViewGroup parent){
		// Renders the sender name and "(unread/total)"; for example, 3 unread of 10 shows
		// "(3/10)". Null rows or missing views are left untouched.
		MessageCount aMessageCount = (MessageCount)rowObj;
		if (aMessageCount != null) {
			TextView fromusername = (TextView)v.findViewById(R.id.fromusername);
			TextView msgcount = (TextView)v.findViewById(R.id.msgcount);
			if(fromusername != null){
				fromusername.setText(aMessageCount.getFromUser());
			}
			if(msgcount != null){
				msgcount.setText("(" + aMessageCount.getUnreadMessageCount() + "/" + aMessageCount.getMessageCount() + ")");
			}
		}
		return v;
	}
	
	/**
	 * Holds one parsed server entry: the sender, the total and unread counts, and the message type
	 * passed to the detail screen.
	 */
	private class MessageCount{
		private String fromUser;
		private int messageCount;
		private int unreadMessageCount;
		private int type;
		public int getUnreadMessageCount() {
			return unreadMessageCount;
		}
		public void setUnreadMessageCount(int unreadMessageCount) {
			this.unreadMessageCount = unreadMessageCount;
		}
		public String getFromUser() {
			return fromUser;
		}
		public void setFromUser(String fromUser) {
			this.fromUser = fromUser;
		}
		public int getMessageCount() {
			return messageCount;
		}
		public void setMessageCount(int messageCount) {
			this.messageCount = messageCount;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}

	}
}
