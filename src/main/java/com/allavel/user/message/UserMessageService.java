package com.allavel.user.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.user.UserInfoCrypto;
import com.allavel.user.UserService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessageService {
	private String TAG = "UserMessageService";
	private static UserMessageService ourInstance = new UserMessageService();
	private long lastPollTimeStamp;
	private long interval = 60000;//防止频繁请求
	public static final String USER_MESSAGE_SHAREDPREFERENCES = "USER_MESSAGE_SHAREDPREFERENCES";
	public static final String BROADCAST_MESSAGE_IDS = "BROADCAST_MESSAGE_IDS";//记录所有广播ID，逗号相隔
	public static final String INBOX_MESSAGE_COUNT = "INBOX_MESSAGE_COUNT";
	public static final String LAST_BROADCAST_MESSAGE_ID = "LAST_BROADCAST_MESSAGE_ID";
	private static MultiThreadedHttpConnectionManager mgr = new MultiThreadedHttpConnectionManager();

	private UserMessageService() {
	}

	public static UserMessageService getInstance() {
		return ourInstance;
	}
	
	/*
	 * 轮询
	 * 1. 检查收件箱
	 * 2. 检查广播消息
	 * 3. 显示通知
	*/
	public void poll(final Context context,final NavBCallback navBCallback) {
		UserService userService = UserService.getInstance();
		final String username = userService.getUsername();
		// With no logged-in user nothing is polled and the callback is never called.
		if (username == null || username.trim().length()==0)
			return;
		final String pollUrl = BaseInterfaceConstants.MYMESSAGE_POLL_URL;
		long nowTimeStamp = System.currentTimeMillis();
		// Polls closer together than interval (60 s) are dropped. The timestamp is not
		// synchronized, so two threads calling at once can both pass.
		if (nowTimeStamp - this.lastPollTimeStamp< interval) {
			return;
		}
		// The timestamp is set before the request runs, so a failed request still blocks retries
		// for the full interval.
		this.lastPollTimeStamp = System.currentTimeMillis();
		Thread thread = new Thread() {						
			@Override
			public void run() {
				try {
					doPoll(context,username, navBCallback);							
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Every failure, including a missing layout or icon, is swallowed so a poll never fails
	 * because of the notification.
	 */
	private void showNotification(Context context,int count) {	
		try {
			//检查是否设置接收消息通知
			if(!isOpenMessage(context)) return;

			NotificationManager nm = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
			// Both notification methods share the id 9999999, so any newer one replaces the
			// earlier one.
			nm.cancel(9999999);
			int icon = context.getResources().getIdentifier(
					context.getPackageName() + ":drawable/mail", null,
					null);
			Notification nf = new Notification(icon,
					"您有新消息", System.currentTimeMillis());
			nf.contentView = new RemoteViews(context.getPackageName(),
					R.layout.message_notification);
			nf.icon = icon;
			nf.contentView.setTextViewText(R.id.message_info, "您有新消息");
			nf.contentView.setTextViewText(R.id.message_count,(new StringBuilder("您有")).append(count).append("条新消息").toString());
			nf.contentView.setImageViewResource(R.id.message_icon,icon);
			Intent nfIntent = new Intent(context, UserMessageListActivity.class);			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					nfIntent, 0);

			nf.contentIntent = contentIntent;
			// FLAG_INSISTENT repeats the alert sound until the user responds; FLAG_AUTO_CANCEL
			// clears it once tapped.
			nf.flags = Notification.FLAG_INSISTENT;
			nf.flags |= Notification.FLAG_AUTO_CANCEL;			
			nm.notify(9999999, nf);
		} catch (Exception e) {
		}
	}
	public void showNotificationFirstTime(Context context) {
		try {
			//检查是否设置接收消息通知
			if(!isOpenMessage(context)) return;
			NotificationManager nm = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(9999999);
			int icon = context.getResources().getIdentifier(
					context.getPackageName() + ":drawable/mail", null,
					null);
			Notification nf = new Notification(icon,
					"您有新消息", System.currentTimeMillis());
			nf.contentView = new RemoteViews(context.getPackageName(),
					R.layout.message_notification);
			nf.icon = icon;
			nf.contentView.setTextViewText(R.id.message_info, "您有新消息");
			nf.contentView.setTextViewText(R.id.message_count,(new StringBuilder("您有新的消息")).toString());
			nf.contentView.setImageViewResource(R.id.message_icon,icon);
			Intent nfIntent = new Intent(context, UserMessageListActivity.class);			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					nfIntent, 0);

			nf.contentIntent = contentIntent;
			nf.flags = Notification.FLAG_INSISTENT;
			nf.flags |= Notification.FLAG_AUTO_CANCEL;			
			nm.notify(9999999, nf);
		} catch (Exception e) {
		}
	}
	//获取未读取消息数
	public int getInboxCount(Context context) {
		// Unread total is the number of non-blank stored broadcast ids plus the stored inbox
		// count, which doPoll writes without those ids.
		SharedPreferences settings = context.getSharedPreferences(UserMessageService.USER_MESSAGE_SHAREDPREFERENCES, 0);	
		String messageIds = settings.getString(UserMessageService.BROADCAST_MESSAGE_IDS, "");
		String countStr = settings.getString(UserMessageService.INBOX_MESSAGE_COUNT, "0");
		int count = 0;
		String[] idarr = messageIds.split(",");
		if (idarr.length>0) {
			for (String id : idarr) {
				if (id!=null && id.trim().length()>0) {
					count++;
				}
			}
		}
		// Throws NumberFormatException if the stored count is not an integer; the default "0"
		// covers a missing key.
		count = count + Integer.parseInt(countStr);
		return count;
	}
	//是否开启有新消息接收通知
	public boolean isOpenMessage(Context context){
		// Off unless the resource string parses as "true" (case-insensitive); empty or any other
		// text means off.
		String mymessage_switch = context.getString(R.string.mymessage_switch);
		boolean isOpenMessage = false;
		if(mymessage_switch!=null&&mymessage_switch.trim().length()!=0){
			try {
				isOpenMessage= Boolean.parseBoolean(mymessage_switch);
			} catch (Exception e) {
			}
		}	
		return isOpenMessage;
	}

	//是否开启有新好友请求接收通知
	public boolean isOpenFriend(Context context){
		String mymessage_switch = context.getString(R.string.myfriend_switch);
		boolean isOpenMessage = false;
		if(mymessage_switch!=null&&mymessage_switch.trim().length()!=0){
			try {
				isOpenMessage= Boolean.parseBoolean(mymessage_switch);
			} catch (Exception e) {
			}
		}	
		return isOpenMessage;
	}

	public void doPoll(Context context,String username,NavBCallback navBCallback){	
		try {
			// The switch is also checked here, so with notifications turned off no request is made
			// and the callback is not called.
			if(!isOpenMessage(context)) return;
			String pollUrl = BaseInterfaceConstants.MYMESSAGE_POLL_URL;
			String response = requestInvoker(pollUrl + "?username=" + URLEncoder.encode(username, "UTF-8"));			
			if (response == null || response.trim().length()==0) return;
			response = response.trim();
			Log.v(TAG, pollUrl + " response=[" + response + "]");
			if (response.equals("0")) return; 
			// Poll reply is "count" or "count|broadcastId"; a bare "0" was already handled above.
			// Any other number of fields leaves count null, so c stays 0 and only the callback
			// runs.
			String[] arrStr = response.split("\\|");
			String count = null;
			String broadcastMessageId = null;
			if (arrStr.length==1) {
				count = arrStr[0];
			} else if (arrStr.length==2) {
				count = arrStr[0];
				broadcastMessageId = arrStr[1];
			}
			int c = 0;
			// A missing or non-numeric count is treated as zero rather than aborting the poll.
			try {
				c = Integer.parseInt(count);
			} catch (Exception e2) {
			}
			int inbox = c;
			
			// The broadcast id is recorded first so the tally read next already includes it; the
			// total is inbox count plus every broadcast id stored so far, e.g. "3|42" with ids
			// "40,41," stored gives 3 + 3 = 6.
			if (broadcastMessageId!=null) {
				recordLastBroadcastMessageId(broadcastMessageId,context);
				int countRecordBroadcastMessageId = getCountRecordBroadcastMessageId(context);
				c = c + countRecordBroadcastMessageId;
			}
			// The stored inbox count, without the broadcast ids, is only overwritten when c is
			// positive, so a zero poll leaves the previous value in place; the callback still gets c
			// either way.
			if (c>0) {
				SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);	
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(INBOX_MESSAGE_COUNT, inbox+"");
				editor.commit();	
				showNotification(context,c);										
			} 
			navBCallback.taskFinished(c);			
			Log.v(TAG, "inbox count ="+count+" broadcastMessageId ="+broadcastMessageId);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private void recordBroadcastMessageId(String broadcastMessageId, Context context) {
		SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);	
		String messageIds = settings.getString(BROADCAST_MESSAGE_IDS, "");
		String ids = buildMessageIds(messageIds,broadcastMessageId);		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(BROADCAST_MESSAGE_IDS, ids);
		editor.commit();
	}
	
	private void recordLastBroadcastMessageId(String broadcastMessageId, Context context) {
		SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);	
		String oldmsgid = settings.getString(LAST_BROADCAST_MESSAGE_ID, "0");
		// Both ids must parse as longs; a non-numeric id throws here and ends the whole poll
		// through the outer catch in doPoll.
		long newmid = Long.parseLong(broadcastMessageId);
		long oldmid = Long.parseLong(oldmsgid);
		// Only an id larger than the last one seen is stored, so an equal or older broadcast is
		// neither re-added nor counted again.
		if (newmid>oldmid) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(LAST_BROADCAST_MESSAGE_ID, broadcastMessageId);
			editor.commit();
			recordBroadcastMessageId(broadcastMessageId,context);
		}		
	}
	
	private int getCountRecordBroadcastMessageId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);	
		String messageIds = settings.getString(BROADCAST_MESSAGE_IDS, "");
		String[] idarr = messageIds.split(",");
		int count = 0;
		if (idarr.length>0) {
			for (String id : idarr) {
				if (id!=null && id.trim().length()>0) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns the union of the stored ids and the new one, each followed by a comma, e.g. "40,41,"
	 * plus "42" gives the three ids in HashMap order, not numeric order. Duplicates collapse
	 * because the ids are map keys.
	 */
	private String buildMessageIds(String messageIds,String broadcastMessageId) {
		String ids = "";
		String[] idsArray = messageIds.split(",");
		Map<String,String> map = new HashMap<String,String>();
		// String.split always returns at least one element, so this branch always runs; an empty
		// stored string yields [""], which the blank check skips.
		if (idsArray.length>0) {
			for (String id : idsArray) {
				if (id!=null && id.trim().length()>0)
					map.put(id, id);
			}
			map.put(broadcastMessageId, broadcastMessageId);
			Set<String> keySet = map.keySet();
			Iterator<String> iter = keySet.iterator();			
			while (iter.hasNext()) {
				String id = iter.next();
				ids = ids + id +",";
			}
		} else {
			ids = broadcastMessageId+",";
		}
		return ids;
	}
	
	public List<UserMessage> getMessage(String fromuser,int type,Context context) {	
		List<UserMessage> result = new ArrayList<UserMessage>();
		UserService userService = UserService.getInstance();
		String touser = userService.getUsername();
		try {
			// Names are GBK-URL-encoded for the request JSON and decoded back for the local
			// queries, which hold the decoded names.
			String s = URLEncoder.encode(fromuser,"GBK");
			touser = URLEncoder.encode(touser,"GBK");
			UserMessageSqlLiteHelper userMessageSqlLiteHelper = new UserMessageSqlLiteHelper(context);
			//取本地最新私信的ID
			String privatesql = "select * from user_message t where t.FROMUSERNAME=? and t.TOUSERNAME=? and t.TYPE=0 order by t.id desc";
			List<UserMessage> list = userMessageSqlLiteHelper.query(privatesql, new String[] { URLDecoder.decode(s,"GBK"), URLDecoder.decode(touser,"GBK") });
			// "0" asks the server for the whole conversation when nothing is cached locally.
			String lastmessageid = "0";
			if (list!=null && list.size()>0) {
				UserMessage aUserMessage  = list.get(0);				
				lastmessageid = aUserMessage.getId()+"";
			}
			String data = "{\"action\":\"getdetail\",\"fromuser\":\"" + s +
			"\",\"touser\":\"" + touser + 
			"\",\"type\":\"" + 0 + 
			"\",\"lastmessageid\":\"" + lastmessageid +
			"\"}";
			//從服務器查取最新的消息，並保存到sqlite中
			Map<String, UserMessage> unreadmap = doGetMessage(data,context,userMessageSqlLiteHelper);
			
		       //获取每次请求返回的未读取消息列表unreadmap，用来从数据库改变消息状态
		        //从数据库获取所有消息(广播消息，私信 不包括系统消息)
				String s1 = URLDecoder.decode(s,"GBK");
				touser = URLDecoder.decode(touser,"GBK");
				// Type 1 rows addressed to nobody (empty TOUSERNAME) from this sender, e.g.
				// broadcasts, are listed before the two-way private conversation.
				String sql1 = "select * from user_message t where t.FROMUSERNAME in (?) and t.TOUSERNAME ='' and t.TYPE in (1)order by t.id desc";
				List<UserMessage> dbList = userMessageSqlLiteHelper.query(sql1, new String[] { s1 });
				String sql2 = "select * from user_message t where t.FROMUSERNAME in (?,?) and t.TOUSERNAME in (?,?) order by t.id desc";
				dbList.addAll(userMessageSqlLiteHelper.query(sql2, new String[] { s1, touser, touser, s1 }));
				// Only ids returned by this request count as unread (status 0); everything else is
				// marked read, whatever status the server sent.
				for (UserMessage um:dbList) {
					if (unreadmap.containsKey(um.getId()+"")) {
						um.setStatus(0);
					} else {
						um.setStatus(1);
					}
					result.add(um);
				}	
				return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public List<String> deleteMessage(Context context, String ids){
		List<String> successList = new ArrayList<String>();
		try {
			UserService userService = UserService.getInstance();

			String data = "{\"action\":\"del\",\"messageids\":\"" + ids +
			"\",\"fromuser\":\"" + userService.getUsername() + "\"}";
			Log.v(TAG, "request:" + data);
			data = UserInfoCrypto.encrypt(data);
			String url = BaseInterfaceConstants.MYMESSAGE_RECEIVE;
			String response = StringUtil.requestInvoker(url, data);
			// A reply of "ok" followed by one separator character and then ";"-separated ids lists
			// the deleted ids; "ok" alone gives an empty list.
			if (response!=null && response.startsWith("ok")) {
				Log.v(TAG, "response:" + response);
				if (response.length()>3) {
					String[] arr = response.substring(3, response.length()).split(";");
					if(arr==null || arr.length<=0) return successList;
					for (String str:arr) {
						if (str!=null && str.trim().length()>0)
							successList.add(str);
					}
					return successList;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return successList;
	}

	public boolean deleteMessageSqlLite(Context context, String ids) {
		boolean result = false;
		try {
			UserMessageSqlLiteHelper userMessageSqlLiteHelper = new UserMessageSqlLiteHelper(context);
			userMessageSqlLiteHelper.delete(ids);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 从服务器获取消息后，保存到本地,并且返回未读取消息列表
	 * **/
	private Map<String,UserMessage> doGetMessage(String data,Context context,UserMessageSqlLiteHelper userMessageSqlLiteHelper) {
		Map<String,UserMessage> map = new HashMap<String, UserMessage>();
		try {
			// 传送请求数据
			Log.v(TAG, "request:" + data);
			data = UserInfoCrypto.encrypt(data);
			String url = BaseInterfaceConstants.MYMESSAGE_RECEIVE;
			String response = StringUtil.requestInvoker(url, data);
			response = UserInfoCrypto.decrypt(response);
			Log.v(TAG, "response:" + response);
			if (response != null && response.trim().length() > 0) {
				JSONArray array = new JSONArray(response);
				if (array!=null && array.length()>0) {
					UserMessage userMessage = null;
					for (int i = 0; i < array.length(); i++) {
						JSONObject arrayobj = array.getJSONObject(i);

						long id = arrayobj.getLong("id");
						int msgtype =  arrayobj.getInt("type");
						String createTime =  arrayobj.getString("createTime");
						String message =  arrayobj.getString("message");
						String fromUser =  arrayobj.getString("fromUser");
						String touser =  arrayobj.getString("toUser");
						int messagestatus = 0;
						// A missing status throws JSONException, which is not caught here, so it
						// ends the loop and loses the rest of the array.
						try {
							messagestatus = arrayobj.getInt("status");
							fromUser = URLDecoder.decode(fromUser,"GBK");
							message = URLDecoder.decode(message,"GBK");
							touser = URLDecoder.decode(touser,"GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						userMessage = new UserMessage();
						userMessage.setFromusername(fromUser);
						userMessage.setContent(message);
						userMessage.setDate(createTime);
						userMessage.setTousername(touser);
						userMessage.setId(id);
						userMessage.setType(msgtype);
						userMessage.setStatus(messagestatus);
						
						this.saveUserMessage(userMessage,userMessageSqlLiteHelper);
						map.put(userMessage.getId()+"", userMessage);
					}						
					return map;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Inserts only when no row has this id, so refetched messages keep their stored version.
	 */
	private void saveUserMessage(UserMessage userMessage,UserMessageSqlLiteHelper userMessageSqlLiteHelper) {
		try {
			String msgId = userMessage.getId() + "";
			List<UserMessage> userMessageList = userMessageSqlLiteHelper.query("select * from user_message t where t.ID=?", new String[] { msgId });
			if (userMessageList == null || userMessageList.size() == 0) {				
				userMessageSqlLiteHelper.insert(userMessage);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only a 200 response returns a body; any other status or an IOException returns null. The
	 * connection always goes back to the shared manager.
	 */
	private String requestInvoker(String url) {
		if (url==null || url.trim().length()==0) return null;
		HttpClient client = new HttpClient(mgr);
		GetMethod method = new GetMethod(url);

		try {
			int statusCode = client.executeMethod(method);
			if (statusCode == HttpStatus.SC_OK) {
				Log.v(TAG, url + " status=" + statusCode);
				return method.getResponseBodyAsString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}
		return null;
	}

	public String doSendMsg(String fromusername, String tousername,
			String type, String content, Context context) {
		String result = "failed";
		try {
			if (content==null || content.trim().length()==0) return result;
			if (fromusername==null || fromusername.trim().length()==0) return result;
			if (tousername==null || tousername.trim().length()==0) return result;

			String json = "{\"action\":\"send\",\"fromuser\":\""+URLEncoder.encode(fromusername,"gbk")+"\","+
			"\"touser\":\""+URLEncoder.encode(tousername,"gbk")+"\","+
			"\"message\":\""+URLEncoder.encode(content,"gbk")+"\"}";			
			Log.v(TAG, "json:" + json);
			json = UserInfoCrypto.encrypt(json);			
			Log.v(TAG, "json b64:" + json);
			String sendUrl = BaseInterfaceConstants.MYMESSAGE_RECEIVE;
			Log.v(TAG, "sendurl:" + sendUrl);
			String response = StringUtil.requestInvoker(sendUrl, json);
			Log.v(TAG, "response:" + response);
			if (response != null && response.trim().equals("ok")) {
				result = "ok";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String doReplyMsg(String fromusername, String tousername,
			String type, String content,String broadcastid, Context context) {
		String result = "failed";
		try {
			if (content==null || content.trim().length()==0) return result;
			if (fromusername==null || fromusername.trim().length()==0) return result;
			if (tousername==null || tousername.trim().length()==0) return result;

			String json = "{\"action\":\"reply\",\"fromuser\":\""+URLEncoder.encode(fromusername,"gbk")+"\","+
			"\"touser\":\""+URLEncoder.encode(tousername,"gbk")+"\","+
			"\"message\":\""+URLEncoder.encode(content,"gbk")+"\","+
			"\"type\":\""+type+"\","+
			"\"broadcastid\":\""+broadcastid+"\"}";			
			Log.v(TAG, "json:" + json);
			json = UserInfoCrypto.encrypt(json);			
			Log.v(TAG, "json b64:" + json);
			String sendUrl = BaseInterfaceConstants.MYMESSAGE_RECEIVE;
			Log.v(TAG, "sendurl:" + sendUrl);
			String response = StringUtil.requestInvoker(sendUrl, json);
			Log.v(TAG, "response:" + response);
			if (response != null && response.trim().equals("ok")) {
				result = "ok";
			} else if (response != null && response.trim().equals("404")) {
				//回复广播消息时，如果广播不存在则表示该广播已被系统删除
				//同时，要删除本地缓存的对应的UserMessage数据				
				deleteMessageSqlLite(context,broadcastid);
				result = "对不起，该广播消息已被管理员删除,无法回复";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 保存好友列表
	 * **/
	public String addFriends(String friendname, Context context) {
		UserService userService = UserService.getInstance();
		String username = userService.getUsername();
		String mymessageFriend = BaseInterfaceConstants.MYMESSAGE_FRIEND;

		String owner = "";
		try {
			owner = URLEncoder.encode(username,"GBK");
			friendname =  URLEncoder.encode(friendname,"GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String data;
		try {
			data = "{\"action\":\"add\",\"owner\":\"" + owner + 
			"\",\"friend\":\"" + friendname + "\"}";
			// 传送数据
			Log.v(TAG, "request:" + data);
			data = UserInfoCrypto.encrypt(data);

			String response = StringUtil.requestInvoker(mymessageFriend, data);
			Log.v(TAG, "response:" + response);
			// Returns null for an empty or failed request, "ok" or "failed" otherwise.
			if (response != null && response.trim().length() > 0) {
				Log.v(TAG, "response:" + response);
				if (response != null && response.trim().equals("ok")) {
					return "ok";
				} else {
					return "failed";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 删除好友列表
	 * **/
	public String delFriends(String friendnames, Context context) {
		UserService userService = UserService.getInstance();
		String username = userService.getUsername();
		String mymessageFriend = BaseInterfaceConstants.MYMESSAGE_FRIEND;

		String owner = "";
		try {
			owner = URLEncoder.encode(username,"GBK");
			friendnames =  URLEncoder.encode(friendnames,"GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String data;
		try {
			data = "{\"action\":\"del\",\"owner\":\"" + owner + 
			"\",\"friends\":\"" + friendnames + "\"}";
			// 传送数据
			Log.v(TAG, "request:" + data);
			data = UserInfoCrypto.encrypt(data);

			String response = StringUtil.requestInvoker(mymessageFriend, data);
			Log.v(TAG, "response:" + response);
			// Same result convention as addFriends: null, "ok" or "failed".
			if (response != null && response.trim().length() > 0) {
				Log.v(TAG, "response:" + response);
				if (response != null && response.trim().equals("ok")) {
					return "ok";
				} else {
					return "failed";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public interface NavBCallback {
		public void taskFinished(int count);
	}
}
