/*
 * Helper singleton for a check-in and comment feature. It fills URL templates that contain
 * placeholders, fetches and parses server replies, and turns numeric status codes into toasts or a
 * login dialog. Local state lives in SharedPreferences: per-asset JSON records holding a count and
 * the last check-in time (checkinCount, isNotRepeatCheckin), per-user comment flags (addComment),
 * and a per-asset record of user, asset id and item id (read by isAssetSharedPreferences). Share
 * bindings come from UserService's share list. They are checked either synchronously
 * (checkBinding) or by a background task that updates checkboxes when it finishes (isBindWeibo,
 * started by checkBindShare). Many methods catch exceptions and fall back to an empty string,
 * null, false or a default code instead of throwing.
 */
package com.allavel.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.ConvertUtil;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareFactory;
import com.allavel.user.ShareObject;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInMethods {
	/**
	 * Shared instance returned by getInstance. The class has no other state that changes, so all
	 * callers share the same constants.
	 */
	public static CheckInMethods Instance = new CheckInMethods();

	private final String TAG = "CheckInMethods";
	private static String[] hintArray;  
	private final String Vtprefixurl = "http://w.checkin.example/";     
	/**
	 * Status codes handled by getCheckInToast. Codes 0 to 8 come from check-in results:
	 * getFromUrltoPost yields 3 on a parse failure, and sendShareWeibo yields 7 or 8. Codes 9 to
	 * 12 cover comments.
	 */
	private final int CHECKIN_STATUS_SUCC = 0;
	public final int CHECKIN_STATUS_FAIL = 1;
	public final int CHECKIN_STATUS_REPEAT = 2;
	private final int CHECKIN_STATUS_UNKNOWNUSERNAME = 3;
	private final int CHECKIN_STATUS_NOLOGIN = 4;
	private final int CHECKIN_SINAWEIBO_NOBINDING = 5;
	private final int CHECKIN_QQWEIBO_NOBINDING = 6;
	private final int CHECKIN_QQSENDWEIBO_FALL = 7;
	private final int CHECKIN_SINASENDWEIBO_FALL = 8;
	public final int CHECKIN_COMMENT_SUCC = 9;
	public final int CHECKIN_COMMENT_FAIL = 10;
	public final int CHECKIN_COMMENT_REPEAT = 11;
	public final int CHENCKIN_STATUS_ERRORS = 12;	
	public final int FRIEND_ADD = 0;

	public static CheckInMethods getInstance() {
		return Instance;
	}

	//签到验证返回结果
	public void getCheckInToast(int Checkin_status, Context _context)
	{
		try {
			// Each known code shows one short toast, except 4, which opens the login dialog. Codes
			// not listed here show nothing.
			if (Checkin_status == CHECKIN_STATUS_SUCC) 
			{
				Toast.makeText(_context, "签到成功", Toast.LENGTH_SHORT).show();
			} else if (Checkin_status == CHECKIN_STATUS_FAIL) 
			{
				Toast.makeText(_context, "签到失败", Toast.LENGTH_SHORT).show();
			}else if(Checkin_status == CHECKIN_STATUS_REPEAT)
			{
				Toast.makeText(_context, "请勿短时间内重复签到", Toast.LENGTH_SHORT ).show();
			}else if(Checkin_status == CHECKIN_SINASENDWEIBO_FALL){
				Toast.makeText(_context, "签到成功,但未同步到新浪微博", Toast.LENGTH_SHORT ).show();
			}else if(Checkin_status == CHECKIN_STATUS_UNKNOWNUSERNAME)
			{
				Toast.makeText(_context, "未知类型", Toast.LENGTH_SHORT ).show();
			}else if(Checkin_status == CHECKIN_STATUS_NOLOGIN)
			{
				// ShowAlertDialog returns null if building the dialog failed. Calling show() then
				// throws, and the fallback toast appears instead.
				try {
					ShowAlertDialog(_context).show();
				} catch (Exception e) {
					Toast.makeText(_context, "未知类型", Toast.LENGTH_SHORT ).show();
				}	
			}
			else if(Checkin_status == CHECKIN_SINAWEIBO_NOBINDING)
			{
				Toast.makeText(_context, "签到失败,请先绑定新浪微博...", Toast.LENGTH_SHORT).show();
			}
			else if(Checkin_status == CHECKIN_QQWEIBO_NOBINDING)
			{
				Toast.makeText(_context, "签到失败,请先绑定腾讯微博...", Toast.LENGTH_SHORT).show();
			}
			else if(Checkin_status == CHECKIN_QQSENDWEIBO_FALL)
			{
				Toast.makeText(_context, "签到成功,但未同步到腾讯微博", Toast.LENGTH_SHORT).show();
			}else if(Checkin_status == CHECKIN_COMMENT_SUCC)
			{	
				Toast.makeText(_context, "点评成功", Toast.LENGTH_SHORT).show();
			}else if(Checkin_status == CHECKIN_COMMENT_FAIL)
			{
				Toast.makeText(_context, "点评失败",Toast.LENGTH_SHORT).show();
			}
			else if(Checkin_status == CHECKIN_COMMENT_REPEAT){		
				Toast.makeText(_context, "您已经点评过此评论!", Toast.LENGTH_SHORT ).show();
			}else if(Checkin_status == CHENCKIN_STATUS_ERRORS){
				Toast.makeText(_context, "您已经点评过此评论!", Toast.LENGTH_SHORT ).show();
			}
		} catch (Exception e) {

		}
	}

	//签到是否登陆提示框
	public AlertDialog ShowAlertDialog(final Context _context)
	{
		AlertDialog showDialog = null; 
		// On any builder failure the method returns null, so callers that call show() directly
		// depend on the catch around them.
		try {

			showDialog =   new AlertDialog.Builder(_context) 
			.setMessage("您尚未登录,请先登录...") 
			.setNegativeButton("返回", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel(); 
						}
					}).setPositiveButton("登录", new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialogInterface, int i) { 
							Intent   intent=new   Intent(); 
							intent.setClass(_context,   UserLoginActivity .class); 
							_context.startActivity(intent); 
						}   
					}).create(); 	    
		} catch (Exception e) {

		}
		return showDialog;
	}	

	//解析查询连接
	public String ResultParseurl(String parseurl, int currentCount){
		try {
			// Everything from "start=" to the end of the string is replaced, so any parameters
			// after it are dropped. Example: "a?id=5&start=20&rows=10" with 40 becomes
			// "a?id=5&start=40". If "start=" is absent, indexOf gives -1, substring throws, and
			// the method returns "".
			String val = parseurl.substring(parseurl.indexOf("start="),parseurl.length());
			String resurl = "start="+currentCount;
			return parseurl.replace(val, resurl);
		} catch (Exception e) {

		}
		return "";		
	}

	//从连接取得签到列表
	public JSONArray getJsonArray(String url){
		JSONArray jsonArray = null;
		try {
			// Any fetch failure, invalid JSON, or missing "signList" key lands in the catch, so
			// the method returns null rather than an empty array.
			String urls = StringUtil.getStringFromURL(url);            
			JSONObject jsonObject = new JSONObject(urls);
			jsonArray = jsonObject.getJSONArray("signList");
			return jsonArray;
		} catch (Exception e) {

		}
		return null;			
	}

	public String findAssetName(VideoAsset asset, VideoAsset parentAsset
			, Application app)
	{
		String assetname = "";
		try {	
			/** 特殊处理**/
			if (("".equals(asset.getAssetName().trim()))
					&& !("10".equals(asset.getAssetType())))
			{
				// The parent key is the part before the first underscore plus "_0". Example: key
				// "123_4" looks up "123_0".
				String assetid = asset.getAssetKey().split("_")[0]+"_0";
				VideoAsset videoasset = VideoAssetMap.instance(
						).getAsset(assetid,asset.getAssetType(), app);
				//专辑名字为空
				if ("12".equals(asset.getAssetType().toString().trim()))
				{
					// Type "12" appends the show time as an issue number, type "15" appends the
					// item index as a lecture, and any other type appends it as an episode.
					assetname  = videoasset.getAssetName().trim()+" "+"第"
					+ asset.getShowTime()+"期" ;	
				}else if("15".equals(asset.getAssetType().toString().trim()))
				{
					assetname  = videoasset.getAssetName().trim()+" "+"第"
					+ asset.getAssetIdX()+"讲" ;
				}
				else {
					assetname  = videoasset.getAssetName().trim()+" "+"第"
					+ asset.getAssetIdX()+"集" ;
				}
			}else {
				assetname = asset.getAssetName().trim();
			}								
		} catch (Exception e) {
			assetname = "";
			Log.v(TAG, "findAssetname is null");
		}
		return assetname;
	}

	//根据assetkey 取得itemid
	public String findAssetItemid(VideoAsset asset)
	{
		String itemid = "0";
		try {
			if (asset != null)
			{
				String assetkey = asset.getAssetKey();
				if (assetkey != null)
				{
					// Returns the part after the first underscore. Example: "123_4" gives "4". A
					// key with no underscore throws ArrayIndexOutOfBounds, which is caught, so the
					// result stays "0".
					itemid = assetkey.split("_")[1]; 
				}
			}		
		} catch (Exception e) {

		}	
		return itemid;		
	}


	//发布微博提示
	public int sendShareWeibo(VideoAsset asset, int sharetype,String appName
			,CheckIn checkin, Context context)
	{
		UserService us = UserService.getInstance();
		List<ShareObject> list = us.getShareList();
		ShareFactory shareFactory = ShareFactory.getInstance();
		// Stays 1 if anything throws before the end of the try. It becomes 0 when the text was
		// built and either no matching binding exists or the send returned text.
		int i = 1;	
		try {
			String checkin_comment = context.getString(R.string.checkin_content);
			Log.v(TAG,"##########################");
			Log.v("checkin_comment = ", checkin_comment);
			if (checkin_comment != null)
			{
				// Fills the {appname}, {assetname} and {comment} placeholders of the string
				// resource. A null asset name or comment makes replace throw, and the method
				// returns 1.
				checkin_comment = checkin_comment.replace("{appname}", appName);				
				checkin_comment = checkin_comment.replace("{assetname}",
						asset.getAssetName());
				checkin_comment = checkin_comment.replace("{comment}", 
						checkin.getText_comments());		
				// Share type 2 rewrites a mention in the text to a shorter form before sending.
				if (sharetype == 2)
				{
					//判断为腾讯微博
					checkin_comment = checkin_comment.replace("@视频快手官方微博"
							, "@视频快手" );
				}     
			}else {
				checkin_comment = "";
			}				
			Log.v("checkin_comment = ", checkin_comment);
			ShareContent sc = new ShareContent(checkin_comment, 
					asset.getBigImageUrl());

			//判断绑定微博
			if (list != null && list.size() > 0)
			{
				// Only the first bound account whose share type matches is used. The loop breaks
				// after one send.
				for (ShareObject so : list)
				{
					if (so.getSharetype() == sharetype)
					{
						String res = shareFactory.send(sc,so);
						// A null or blank reply from the share factory counts as a failed sync.
						// Type 1 gives code 8, and any other type gives code 7. getCheckInToast
						// shows both as a successful check-in that was not synced.
						if (res == null || res.trim().length() == 0) 
						{
							if (sharetype == 1)
							{
								return CHECKIN_SINASENDWEIBO_FALL;
							}else {
								return CHECKIN_QQSENDWEIBO_FALL;
							}
						}
						break;
					}
				}
			}			
			i = 0;
		} catch (Exception e) {

		}	

		return i;
	}

	//判断是否已经绑定微博
	public void isBindWeibo(final Activity activity, final int shareType)
	 {         
		// The handlers must be registered before start(). process runs the share-list fetch and
		// passes the list to callback under the key "result".
		Asynchronous asynchronous = new Asynchronous(activity); 
		asynchronous.asyncProcess(new AsyncProcess() {                     
			@Override                                                                                                                                      
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {   
				UserService us = UserService.getInstance();
				List<ShareObject> list = us.getShareList();
				setCallbackParameter("result", list);
				return 0;                                                                                                                       
			} 
		});                                                                                                              
		asynchronous.asyncCallback(new AsyncCallback() {                   
			@SuppressWarnings("unchecked")
			@Override                                                                                                                                      
			public void callback(Context context, Map<String, Object> outputparameter, Message m) {        
				// The cast assumes the share list is an ArrayList. A null list ends the callback
				// with no UI change.
				ArrayList<ShareObject> result = (ArrayList<ShareObject>) outputparameter.get("result");
				boolean isSinaShare = false;   
				boolean isQQShare = false;
				if (result == null)
				{
					return;
				}
				for (int i = 0; i <result.size(); i++) {
					ShareObject so = result.get(i);
					// Each flag is set only when the requested type is 1 or 2 and some entry
					// matches it. Any other shareType leaves both flags false and changes no
					// checkbox.
					if (so.getSharetype() == shareType && shareType == 1) {
						isSinaShare = true;
					}
					else if(so.getSharetype() == shareType && shareType == 2)
					{
						isQQShare = true;
					}
				}
				// When no binding exists, the callback shows a toast, then unchecks and disables
				// the checkbox for that type in the activity's layout, so the user cannot pick it
				// again on that screen.
				if ((isSinaShare == false) && (shareType == 1))
				{
					Toast.makeText(activity, "请先绑定新浪微博", Toast.LENGTH_SHORT).show();                                                    
					CheckBox sinaWeiboCheckbox = (CheckBox) activity.findViewById(R.id.checkin_sinaweibo_cbox);
					sinaWeiboCheckbox.setChecked(false);
					sinaWeiboCheckbox.setEnabled(false);
				}else if((isQQShare == false) && (shareType == 2))
				{
					Toast.makeText(activity, "请先绑定腾讯微博", Toast.LENGTH_SHORT).show();                                                    
					CheckBox qqWeiboCheckbox = (CheckBox) activity.findViewById(R.id.checkin_qqweibo_cbox);
					qqWeiboCheckbox.setChecked(false);
					qqWeiboCheckbox.setEnabled(false);
				}
			}                                                                    
		});                                                                          
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {                     
			@Override                                                                                                                                      
			public void handle(Context context, Exception e, Message m) {      		     
			}                                                                    
		});                                                                             
		asynchronous.start();                                                                                                                          	
	}   	

	//验证当前是否绑定微博（传递参数1 代表新浪微博，2代表腾讯微博）
	public int checkBinding(int shareType)
	{
		UserService us = UserService.getInstance();
		List<ShareObject> result = us.getShareList();
		// Result codes: 3 when there is no share list, 1 when type 1 is not bound, 2 when type 2
		// is not bound, 4 on an exception, and 0 otherwise. Any shareType other than 1 or 2 gives
		// 0.
		if (result == null)
		{
			return 3;
		}
		try {  
			boolean isSinaShare = false;     //新浪微博验证
			boolean isQQShare = false;      //腾讯微博验证
			for (int i = 0; i <result.size(); i++) 
			{
				ShareObject so = result.get(i);
				if (so.getSharetype() == shareType && shareType == 1) {
					isSinaShare = true;
				}
				else if(so.getSharetype() == shareType && shareType == 2)
				{
					isQQShare = true;
				}
			}  
			if ((isSinaShare == false) && (shareType == 1))
			{
				return 1;
			}else if((isQQShare == false) && (shareType == 2))
			{
				return 2;
			} 	
		} catch (Exception e) 
		{
			return 4;
		}   

		return 0;
	}

	//判断本地文件中是否有签到的影片
	public boolean isAssetSharedPreferences(Application app, String assetKey
			, VideoAsset asset, String username)
	{
		try {
			// The preferences file is named after the asset key, so each asset has its own record.
			SharedPreferences preferences = app.getSharedPreferences(assetKey, 0);

			String uname = preferences.getString("username", "");
			String assetid = preferences.getString("assetid", "");
			String itemid = preferences.getString("itemid", "");

			// If any of the three stored values is blank, the record counts as absent.
			if (("".equals(uname.trim()))  || ("".equals(assetid.trim()))
					|| ("".equals(itemid.trim())))
			{
				return false;
			}

			// All values are compared as trimmed strings, so numeric ids are turned into text
			// first. Example: stored assetid "42" matches getAssetId() 42. A null username throws,
			// is caught, and gives false.
			if(uname.trim().equals(username.trim()) && assetid.trim().
					equals(asset.getAssetId()+"") && (itemid.trim()).
					equals(asset.getItemId()+"") )
			{
				return true;
			} 
		} catch (Exception e) {  

		}

		return false;
	}

	/**
	 * 取得json数据里的数据
	 * @param jsonObject
	 * @param getStrName
	 * @return
	 */
	public String getJsonStr(JSONObject jsonObject, String getStrName)
	{
		String jsonStr = "";
		if (jsonObject == null)
		{
			return "";
		}
		try {
			// A missing key throws JSONException, which is swallowed, so the result is "" just as
			// for a null object. getString also turns numeric values into text, which lets the
			// count and time parsers read either form.
			jsonStr = jsonObject.getString(getStrName);
		} catch (JSONException e) {

		}catch (Exception e) {
			Log.v(TAG,"getJsonStr Exception");
		}

		return jsonStr;
	}

	/**
	 * 判断是否绑定分享
	 * @param activity
	 * @param sinaShareCb
	 * @param qqShareCb
	 * @param username
	 */
	public int[] checkBindShare(Activity activity
			, CheckBox sinaShareCb, CheckBox qqShareCb
			, String username)
	{
		// Slot 0 becomes 1 if the first checkbox was checked, and slot 1 becomes 2 if the second
		// was. This happens even when the box was then unchecked for a missing login. The binding
		// check runs in the background, so the returned array does not reflect its result.
		int[] checkboxStatusArry = new int[2];
		CheckInMethods cm = CheckInMethods.getInstance();

		// 判断是否绑定新浪微博
		try {
			if (sinaShareCb.isChecked()) 
			{
				// A blank or null username means the user is not logged in. The box is unchecked
				// and disabled, and the login dialog is shown instead of starting the binding
				// check.
				if (username != null && ! "".equals(username.trim())) 
				{
					cm.isBindWeibo(activity, 1);
				} else {
					sinaShareCb.setChecked(false);
					sinaShareCb.setEnabled(false);
					cm.ShowAlertDialog(activity).show();
				}
				checkboxStatusArry[0] = 1;
			}

			// 判断是否绑定腾讯微博
			if (qqShareCb.isChecked()) {
				if (username != null && ! "".equals(username.trim())) 
				{
					cm.isBindWeibo(activity, 2);
				} else {
					qqShareCb.setChecked(false);
					qqShareCb.setEnabled(false);
					cm.ShowAlertDialog(activity).show();
				}
				checkboxStatusArry[1] = 2;
			}
		} catch (Exception e) 
		{
			Log.v(TAG,"CheckinBinging Exception");
		}

		return checkboxStatusArry;
	}

	/** 添加评论内容并签到 */
	public String addComment(Application app, String prefeName, Context context
			, String url, CheckIn c, String commentName) 
	{
		String res = "error";
		try 
		{
			String userName = c.getUsername();
			// An id of 0 means an unsaved check-in, so no request is sent and the result stays
			// "error".
			String id = ConvertUtil.NVL(c.getId() + "", "0");
			if (userName.trim().length() != 0 
					&& !id.trim().equals("0")) 
			{
				// A flag keyed "<username>_<id>" in the named preferences file marks that this
				// user already commented on this check-in. It gives "repeat" without contacting
				// the server.
				boolean isshow = PreferenceSetting.getSharedPreferences(app,prefeName,
						userName + "_" + id, false);
				if (isshow) 
				{
					res = "repeat";
				} else 
				{
					// The username and comment are URL-encoded as UTF-8, but the id is inserted as
					// is. The order of replacement does not matter because the placeholders are
					// distinct.
					String s = StringUtil.replace(StringUtil.replace(StringUtil
							.replace(url, "{uid}",String.valueOf(id)), 
									"{username}",URLEncoder.encode(String.valueOf(userName), "UTF-8")),
									"{comment}", URLEncoder.encode(String.valueOf(commentName), "UTF-8"));

					String result = StringUtil.getStringFromURL(s);
					System.out.println("adcommentUrl[" + s + "]");
					// The reply is converted to an int with 0 as the fallback. A reply of 0 or 10
					// means failure. Any other number sets the flag and gives "ok", so later calls
					// return "repeat".
					int status = ConvertUtil.NVL(result, 0);
					if (status == 0 || status == 10) 
					{
						res = "error";
					} else {
						PreferenceSetting.setSharedPreferences(app,prefeName, 
								userName + "_" + id, true);
						res = "ok";
					}
				}
			}
		}catch (IOException e) 
		{
			e.printStackTrace();
		}
		return res;
	}	

	/**带参数的连接*/
	public int getFromUrltoPost(String url, Map<String, Object> parms)
	{
		int Checkin_status = 3;
		try {
			String checkin_status = StringUtil.getStringURLtoPost(url, parms);
			// The posted reply becomes the status with 2 as the fallback. A NumberFormatException
			// keeps 3. Both values match the status constants used by getCheckInToast.
			Checkin_status = ConvertUtil.NVL(checkin_status, 2);
		} catch (NumberFormatException e) 
		{
		}
		return Checkin_status;
	}


	public String QueryUrl(String queryUrl, VideoAsset asset, int start, int rows)
	{
		try {
			// Invalid input gives "" instead of a URL. Example: asset id 42, item id 3, start 0,
			// rows 10 fills {assetid}=42, {itemid}=3, {start}=0, {rows}=10.
			if (asset == null || asset.getAssetId() <= 0 || start < 0 || rows < 1)
			    return "";
			String url = StringUtil.replace(queryUrl, "{assetid}", String
					.valueOf(asset.getAssetId()));
			url = StringUtil.replace(url, "{rows}", String.valueOf(rows));
			url = StringUtil.replace(url, "{itemid}", String.valueOf(asset
					.getItemId()));
			url = StringUtil.replace(url, "{start}", String.valueOf(start));
			Log.v(TAG, "queryurl = " + url);
			return url;
		} catch (Exception e) {
		}
		return "";
	}	


	/**返回当前签到的个数*/
	public int checkinCount(Application app, String prefeName, String assetKey, int value)
	{
		// The stored record is JSON with "count" and "currtime" (epoch milliseconds). The method
		// returns the number for this check-in and saves the next one.
		int count = value;
		long TimeMillis = System.currentTimeMillis();
		count++;
		try {
			SharedPreferences preferences = app.getSharedPreferences(prefeName, 0);
			String resultJsonStr = preferences.getString(assetKey,"");

			// With no record, value is returned unchanged and value + 1 is stored. Example: value
			// 5 stores count 6 and returns 5. The next call then returns 6 and stores 7.
			if (resultJsonStr.trim().length() == 0)
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("count", count);
				jsonObject.put("currtime", TimeMillis);
				PreferenceSetting.setSharedPreferences(app, prefeName,assetKey, 
						jsonObject.toString(4));

			}else {
				JSONObject jsonObject = new JSONObject(resultJsonStr);
				// The stored count is this check-in's number, as the first-save branch stores value
				// + 1 for the next one; the increment stands in when the field is missing or not
				// numeric. The next number is saved.
				int cnt = ConvertUtil.NVL(getJsonStr(jsonObject, "count"), count);
				count = cnt + 1;
				JSONObject jsonObject1 = new JSONObject();
				jsonObject1.put("count", count);
				jsonObject1.put("currtime", TimeMillis);
				PreferenceSetting.setSharedPreferences(app, prefeName,assetKey, 
						jsonObject1.toString(4));
				value = cnt;
			}		
		} catch (Exception e) 
		{
			// If parsing or storing fails, the record is rebuilt by text substitution with count =
			// value (not incremented), and both fields are stored as quoted strings. The readers
			// accept this because getJsonStr returns text.
			String count_str = "{count}";
			String json = "{\"count\":\""+count_str+"\",\"currtime\":\"" 
			+TimeMillis+ "\"}";		
			json = StringUtil.replace(json, count_str,
					value+"");
			PreferenceSetting.setSharedPreferences(app, prefeName, assetKey,json);		
		}
		return value;
	}	

	//判断是否重复签到 上次签到在defaultValue分钟以内返回true，否则记录当前签到时间并返回false
	public boolean isNotRepeatCheckin(int defaultValue, Application app, String prefeName
			, String assetKey, int value)
	{
		SharedPreferences preferences = app.getSharedPreferences(prefeName,
				Context.MODE_PRIVATE);
		long TimeMillis = System.currentTimeMillis();
		long currMillis = TimeMillis;
		try {
			String resultJsonStr = preferences.getString(assetKey, "");	
			// An empty or malformed stored value makes the parse throw. The catch then writes a
			// fresh record with count = value and returns false, so a first check-in is never a
			// repeat.
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			currMillis = ConvertUtil.NVL(getJsonStr(jsonObject, "currtime"),
					currMillis);
			//代表未签到
			if (resultJsonStr.trim().length() == 0)
			{
				return false;
			}
			// Elapsed minutes use integer division. Example: with defaultValue 5, a gap of 5
			// minutes 59 seconds gives 5, which is not greater than 5, so the call returns true
			// (repeat). A gap of 6 minutes gives false and rewrites the time.
			long resultMil = (TimeMillis - currMillis)/(60 * 1000);    
			// A zero stored time, or a record that yields no usable time (currMillis falls back to
			// now, so the two are equal), is treated as a first check-in and overwritten rather
			// than reported as a repeat. The stored count is kept.
			if (resultMil > defaultValue || currMillis == 0 || TimeMillis == currMillis)
			{
				JSONObject jsonObject1 = new JSONObject();
				// The stored count is carried over, and value is used only when the count field is
				// missing or not numeric.
				jsonObject1.put("count", ConvertUtil.NVL(getJsonStr(jsonObject, "count"), value));
				jsonObject1.put("currtime", TimeMillis);
				PreferenceSetting.setSharedPreferences(app, prefeName,assetKey, 
						jsonObject1.toString(4));
				return false;
			}   
		} catch (Exception e) 
		{
			JSONObject jsonObject1 = new JSONObject();
			try {
				jsonObject1.put("count", value);
				jsonObject1.put("currtime", TimeMillis);
				PreferenceSetting.setSharedPreferences(app, prefeName,assetKey, 
						jsonObject1.toString(4));
			} catch (JSONException e1) 
			{
				String count_str = "{count}";
				String json = "{\"count\":\""+count_str+"\",\"currtime\":\"" 
				+TimeMillis+ "\"}";		
				json = StringUtil.replace(json, count_str,
						value+"");
				PreferenceSetting.setSharedPreferences(app, prefeName, assetKey,json);			
			}
			return false;
		}
		return true;
	}		

	//判断是否为空的评论信息
	public String isNullcomments(String username, int count, String comments
			, VideoAsset asset, String checkin_isnull_comments)
	{
		String text_comment = "";
		// A null or blank comment is replaced by a generated one. Example: username "u1", count 3
		// and a template "...{count}...{assetname}" give "u1" followed by the template with 3 and
		// the asset name in <<...>> filled in. A null asset leaves "<<>>".
		if (comments == null
				|| "".equals(comments.trim())) 
		{
			String text = StringUtil.replace(checkin_isnull_comments, "{count}",
					String.valueOf(count));

			text = StringUtil.replace(text, "{assetname}", "<<"
					+ (asset == null ? "" : asset.getAssetName())+ ">>");

			text_comment = username+ text;
		}else 
		{
			text_comment = comments;
		}
		return text_comment;
	}


	public  String getYCFile(String urlPath) {   
		String readStr = "";
		try 
		{   
			String strUrl = urlPath.trim();                                                                            // 得到输入的URL   
			URL url = new URL(strUrl);   
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();   
			// Waits up to 10 seconds to connect and 30 seconds for each read before an exception
			// gives "".
			urlCon.setConnectTimeout(10000);  
			urlCon.setReadTimeout(30000);  
			// The reply is decoded as GBK. Each line is trimmed and appended with no separator, so
			// line breaks and indentation are lost.
			BufferedReader in = new BufferedReader(new InputStreamReader(urlCon   
					.getInputStream(), "GBK"));   
			String inputLine;   
			while ((inputLine = in.readLine()) != null) 
			{    	
				readStr += inputLine.trim();   	
			}   
			in.close();   
		} catch (IOException e) {   
			readStr = "";
		}catch (Exception e) {   
			readStr = "";
		}
		return readStr;   
	}

	/**
	 * 取得设备MAC地址
	 * @param context
	 * @return
	 */
	public  String getLocalMacAddress(Context context) 
	{
		WifiManager wifi = (WifiManager) context.getSystemService(
				Context.WIFI_SERVICE);
		// Reads the address from the current Wi-Fi connection info. Unlike getLocaldeviceId, this
		// method has no fallback value.
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * 取得本地设备激活的ID
	 * @param _context
	 * @return
	 */
	public String getLocaldeviceId(Context _context)
	{
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(
				Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// A missing or blank device id is replaced by the current time in milliseconds. That value
		// changes on every call, so it does not stay the same for the device.
		if (deviceId == null || deviceId.trim().length() == 0)
		{
			deviceId = String.valueOf(System.currentTimeMillis());
		}
		return deviceId;
	}

	/**
	 * 判断当前是否登陆
	 * @param _context
	 * @return
	 */
	public String isLogin(Context _context)
	{
		String UserName = "";
		try {
			// Returns "" when not logged in or on any exception. Otherwise it returns the trimmed
			// username, so callers test for an empty string rather than null.
			boolean flag = UserService.getInstance().islogin(_context);    		
			if (!flag)
			{
				return UserName;
			}else {
				UserService us = UserService.getInstance();
				UserName = us.getUsername().trim();
			}
		} catch (Exception e) {

		} 
		return UserName;
	}

	/**
	 * 用户反馈意见对比
	 * @param newCheckin
	 * @param oldCheckin
	 * @return  true 代表不相同 false代表相同
	 */
	public boolean isRepeatCheckin(String newCheckin, String oldCheckin
			, Context context)
	{
		boolean flag = true;
		// Returns false only when both texts are non-null, the new one is not blank, and they are
		// equal after trimming. In that case a toast is shown too. Example: " ok " against "ok"
		// gives false, while a null old text always gives true.
		if (newCheckin != null && oldCheckin != null 
				&& newCheckin.trim().length() != 0)
		{
			if (newCheckin.trim().equals(oldCheckin.trim()))
			{
				flag = false;
			}
			if (!flag)
			{
				Toast.makeText(context,
						context.getString(R.string.checkin_repeat_comments),
						Toast.LENGTH_SHORT).show();
			}
		}
		return flag;
	}
}
