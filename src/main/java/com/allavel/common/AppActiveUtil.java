/*
 * Runs a background activation and usage report for the app and a cached check of its signing
 * certificate. appActive first calls cs, then stops unless a day has passed since the last open,
 * and otherwise either reports usage with a stored token or requests activation. Both paths write
 * the server's JSON, plus device fields, to the "<package>.activeinfo" preferences under
 * ACTIVEINFO_KEY, which getActiveInfo parses back. A per-install UUID lives in a Runtime.dat
 * properties file in a ".system" folder beside the download directory. updatePartner edits the
 * stored JSON and reports the outcome to a Handler. The static _context and the retry counters are
 * shared state across calls.
 */
package com.allavel.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.allavel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActiveUtil {

	private final int MSG_LIST = 0;
	public static String TAG = "AppActiveUtil";
	/**
	 * Set by appActive and updatePartner; cs reads the package name from it, so one of them must
	 * run before cs.
	 */
	private static Context _context = null;
	public static final int ACTIVE_STATUS_ACTIVATED = 1;
	public static final int ACTIVE_STATUS_NOTACTIVATED = 0;
	public static String ACTIVEINFO_KEY = "ACTIVEINFO";	
	private static String LAST_OPEN_TIME_KEY = "LAST_OPEN_TIME";
	// salt for the signature hash
	private static byte[] M = "SALT_PLACEHOLDER".getBytes();
	/**
	 * S and P become, via new String, the preference key names under which cs caches the verified
	 * hash and the time it was verified.
	 */
	public static byte[] S = new byte[]{121,122,120,48,119,99,120,48,106,108};
	private static byte[] P = new byte[]{118,112,52,55,104,53,50,100,101};

	
    private static final int MSG_NETWORK_PROBLEM = 1;
    private static final int MSG_PARTNER_SUCC = 2;
    private static final int MSG_PARTNER_FAIL = 3;
    
    /**
     * Counts failed signature checks; retryPeriod holds the time of the latest failure, and cs
     * uses both to limit how often it tries.
     */
    private static int retry = 0;
    private static long retryPeriod = 0;
    
	/**
	 * Does nothing unless context is an Activity; all work, including network calls, runs on a new
	 * thread, and any exception inside is printed and ends the run.
	 */
	public static void appActive(final Context context, final String parm_partner){

		_context = context;
		

		if (context instanceof Activity) {
			

			Thread t = new Thread(new Runnable(){				

				@Override
				public void run() {
					try {
					
						// The run continues whether cs returns true or false; the call refreshes
						// or clears the cached signature hash.
						cs(context);
						
						//以下判断当天是否已经启动过软件。若否则会调用统计接口进行系统功能性使用的统计
						String PREFS_NAME_lot = "";
						try {
							String packageName_lot = context.getPackageManager().getPackageInfo(
									context.getPackageName(), 0).packageName;
							// The last-open time is kept in its own preferences file, separate
							// from the activation JSON.
							PREFS_NAME_lot = packageName_lot + "." + LAST_OPEN_TIME_KEY;					
						} catch (PackageManager.NameNotFoundException e) {
							
						}
						SharedPreferences settings_lot = context.getSharedPreferences(PREFS_NAME_lot, Context.MODE_PRIVATE);
						long lastOpenTime = settings_lot.getLong(LAST_OPEN_TIME_KEY, 0);						
						Log.v(TAG, "lastOpenTime = " + lastOpenTime);
						
						// The millisecond gap is divided as longs before becoming a double, so
						// only whole days count. For example, 30 hours gives 108000000 / 86400000
						// = 1 and the run proceeds, while 23 hours gives 0 and it stops. A missing
						// value reads as 0, so the first run always proceeds.
						double openedDays = (System.currentTimeMillis() - lastOpenTime) / (long)(1000 * 3600 * 24);						
						if (openedDays < 1){
							Log.v(TAG, "Open less than a day!!!");
							return;
						}
						
						// The time is stored before any network call, so a run that fails later
						// still counts as this day's open.
						lastOpenTime = System.currentTimeMillis();
				    	SharedPreferences.Editor editor = settings_lot.edit();
				    	editor.putLong(LAST_OPEN_TIME_KEY, lastOpenTime);
				    	editor.commit();
				    				 
				    	// uuid stays null unless stored JSON supplies one, which sends it to the
				    	// file lookup below.
				    	String uuid = null;
				    	String model = android.os.Build.MODEL; 
				    	String manufacturer = android.os.Build.MANUFACTURER;
				    	String version = android.os.Build.VERSION.RELEASE;
				    	
				    	Log.v(TAG, "uuid1 = " + uuid);
				    	
				    	// Any failure reading the Wi-Fi MAC leaves mac as an empty string.
				    	String mac = "";
				    	try{
				            WifiManager wifi = (WifiManager) context
				                    .getSystemService(Context.WIFI_SERVICE);
				            WifiInfo info = wifi.getConnectionInfo();
				            Log.v(TAG, "MacAddress = " + info.getMacAddress());
				            
				            mac = info.getMacAddress();
				    	}
				    	catch (Exception e){
				    		
				    	}
				    	
					    String packageName = "";
						String token = "";
						String deviceId = "";
						String partner = "";
						long lastVisitTime = 0;				
						int status = ACTIVE_STATUS_NOTACTIVATED;
						
						Log.v(TAG, "partner = " + partner);
						// A non-null argument is used only when no stored JSON exists; stored JSON
						// overwrites partner below.
						if (parm_partner != null)
							partner = parm_partner;
						
						/*
						 * 查看本地是否存储token信息。若有，则调用使用统计接口并更新本地时间。
						 * 若无则调用激活服务器获取token
						 */						
						
						JSONObject jsonObject = getActiveInfo(_context);
						
						// Every one of the eight keys must be present. A missing key throws
						// JSONException, and the run ends without any request, so both write paths
						// must store all of them.
						if (jsonObject != null){
							try {
								Log.v(TAG, "local jsonObject = " + jsonObject.toString(4));
								packageName = jsonObject.getString("packageName");
								token = jsonObject.getString("token");
								deviceId = jsonObject.getString("deviceId");
								partner = jsonObject.getString("partner");
								status = jsonObject.getInt("status");
								lastVisitTime = jsonObject.getLong("lastVisitTime");
								uuid = jsonObject.getString("uuid");
								mac = jsonObject.getString("mac");
							} catch (JSONException e) {					
								return;
							}						
						}

						// readUUID runs first and sets the download directory if it is unset,
						// which saveUUID relies on to build its path.
						if (uuid == null || uuid.trim().length() == 0 ){
							uuid = readUUID(context);
				    		if (uuid == null || uuid.trim().length() == 0 ){
					    		uuid = UUID.randomUUID().toString();
					    		saveUUID(uuid);
				    		}
						}

						// The usage report needs a non-blank token and the activated status;
						// anything else, including no stored JSON, goes to activation.
						if (token != null && token.trim().length() > 0  && status == ACTIVE_STATUS_ACTIVATED){
							//continue to call appUse
							double intervalDay = (System.currentTimeMillis() - lastVisitTime)
									/ (long) (1000 * 3600 * 24);

							// The interval is a whole number of days read from a string resource;
							// the day count is computed the same way as above, so it holds only
							// whole days.
							if (intervalDay < Integer.valueOf(_context
									.getString(R.string.ksapp_use_interval))) {
								return;
							}
					
							// Each placeholder in the usage URL template is replaced in turn.
							// Version, uuid and mac are inserted without URL encoding, and
							// appversion is the package versionCode.
							String	appUseUrl = StringUtil.replace(BaseInterfaceConstants.APPUSEURL, "{packageName}", StringUtil.urlEncode(packageName));	
							appUseUrl = StringUtil.replace(appUseUrl, "{partner}", StringUtil.urlEncode(partner));	
							appUseUrl = StringUtil.replace(appUseUrl, "{deviceId}", StringUtil.urlEncode(deviceId));	
							
							appUseUrl = StringUtil.replace(appUseUrl, "{model}", StringUtil.urlEncode(model));	
							appUseUrl = StringUtil.replace(appUseUrl, "{manufacturer}", StringUtil.urlEncode(manufacturer));	
							appUseUrl = StringUtil.replace(appUseUrl, "{version}", version);	
							appUseUrl = StringUtil.replace(appUseUrl, "{uuid}", uuid);	
							appUseUrl = StringUtil.replace(appUseUrl, "{mac}", mac);
							appUseUrl = StringUtil.replace(appUseUrl, "{appversion}", ConvertUtil.NVL(_context.getPackageManager().getPackageInfo(
									   _context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode, "0"));	
							
							// The current time is appended as a t parameter, so each request URL
							// differs.
							appUseUrl += "&t=" + System.currentTimeMillis();
							
							Log.v(TAG, "appUseUrl = " + appUseUrl);

							String returnContent;
							try {
								returnContent = StringUtil.getStringFromURL(appUseUrl);
								Log.v(TAG, "returnContent = " + returnContent);
							} catch (IOException e1) {									
								return;
							}

							if (returnContent == null || returnContent.trim().length() <= 0) {
								return;
							}

							String jsonContent;
							try {
								// The response body must be a number; it becomes the new
								// lastVisitTime. Non-numeric text throws NumberFormatException,
								// which the outer catch prints, and nothing is saved.
								jsonObject.put("lastVisitTime", Long.valueOf(returnContent));
								jsonContent = jsonObject.toString(4);
								Log.v(TAG, "jsonContent = " + jsonContent);
							} catch (JSONException e) {
								return;
							}

							String PREFS_NAME;
							try {
								packageName = context.getPackageManager().getPackageInfo(
										context.getPackageName(), 0).packageName;
								PREFS_NAME = packageName + ".activeinfo";
							} catch (PackageManager.NameNotFoundException e) {
								return;
							}

							SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
									Context.MODE_PRIVATE);
							
							// Reuses the editor variable from the last-open step, but it now
							// targets the activation preferences.
							editor = settings.edit();
							editor.putString(ACTIVEINFO_KEY, jsonContent);	

							editor.commit();
							
						}
						else{
							//call appactive
							String PREFS_NAME;
							try {
								packageName = context.getPackageManager().getPackageInfo(
										context.getPackageName(), 0).packageName;
								PREFS_NAME = packageName + ".activeinfo";
							} catch (PackageManager.NameNotFoundException e) {
								return;
							}														
							// The activation branch uses the telephony device ID, not any stored
							// one.
							TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
							
							deviceId = tm.getDeviceId();
							
							// With no device ID, the current time in milliseconds is sent in its
							// place and stored with the result.
							if (deviceId == null || deviceId.trim().length() == 0){
								deviceId = String.valueOf(System.currentTimeMillis());
							}
							
							// The token placeholder gets whatever token holds here, which is empty
							// when nothing was stored.
							String appActiveUrl = StringUtil.replace(BaseInterfaceConstants.APPACTIVEURL, "{packageName}", StringUtil.urlEncode(packageName));	
							appActiveUrl = StringUtil.replace(appActiveUrl, "{partner}", StringUtil.urlEncode(partner));	
							appActiveUrl = StringUtil.replace(appActiveUrl, "{deviceId}", StringUtil.urlEncode(deviceId));								
							appActiveUrl = StringUtil.replace(appActiveUrl, "{model}", StringUtil.urlEncode(model));	
							appActiveUrl = StringUtil.replace(appActiveUrl, "{manufacturer}", StringUtil.urlEncode(manufacturer));	
							appActiveUrl = StringUtil.replace(appActiveUrl, "{version}", version);	
							
							appActiveUrl = StringUtil.replace(appActiveUrl, "{token}", StringUtil.urlEncode(token));
							appActiveUrl = StringUtil.replace(appActiveUrl, "{uuid}", uuid);		
							appActiveUrl = StringUtil.replace(appActiveUrl, "{mac}", mac);							
							
							appActiveUrl += "&t=" + System.currentTimeMillis();
							
							String jsonResult;
							try {
								jsonResult = StringUtil.getStringFromURL(appActiveUrl);
							} catch (IOException e1) {									
								return;
							}							
							
							if (jsonResult == null || jsonResult.trim().length() <= 0) {
								return;
							}
							
							// The server reply must be a JSON object; local fields are added to it
							// before it replaces the stored activation info.
							try {
								JSONObject _jsonObject = new JSONObject(jsonResult);
								_jsonObject.put("deviceId", deviceId);
								_jsonObject.put("packageName", packageName);
								_jsonObject.put("partner", partner);
								_jsonObject.put("lastVisitTime", System.currentTimeMillis());
								_jsonObject.put("uuid", uuid);
								_jsonObject.put("mac", mac);
								jsonResult = _jsonObject.toString(4);
							} catch (JSONException e) {				
								return;
							}
							
							Log.v(TAG, "Client get the token = " + token);
							
					    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					    	SharedPreferences.Editor editor2 = settings.edit();
					    	editor2.putString(ACTIVEINFO_KEY, jsonResult);	
					    	editor2.commit();
						}						
						
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
				}				
			});		
			t.start();
		} 
		else {
			Log.v(TAG, "context is not available");
		}
		
	}	
	
	
	
	/**
	 * Acts only for a non-blank partner; for a blank or null one no preference is written and no
	 * message is sent.
	 */
	public static void updatePartner(final Context context,final  Handler myViewUpdateHandler, final String partner){

		_context = context;
		
		if (context instanceof Activity) {
			
			Thread t = new Thread(new Runnable(){				

				@Override
				public void run() {
					try {
						boolean result = true;
						// Each failure below only clears result, so the write and the message
						// still happen.
						if (partner != null && partner.trim().length() > 0){
							String PREFS_NAME = null;
							try {
								String packageName = context.getPackageManager().getPackageInfo(
										context.getPackageName(), 0).packageName;
								PREFS_NAME = packageName + ".activeinfo";
							} catch (PackageManager.NameNotFoundException e) {
								result = false;
							}
							
							JSONObject localinfo = getActiveInfo(context);
							String localinfoString = "";
							
		
							// With no stored info, localinfoString stays empty, and writing it
							// leaves getActiveInfo returning null afterwards. A blank token still
							// gets the new partner saved but reports failure.
							if (localinfo != null){
								try {
									String token = localinfo.getString("token");
									
									if (token == null || token.trim().length() == 0){
										result = false;
									}
									
									localinfo.put("partner", partner);
									localinfoString = localinfo.toString(4);
								} catch (JSONException e) {									
									result = false;
								}
							}
							else{
								result = false;
							}
							
					    	// If the package lookup failed, PREFS_NAME is still null here.
					    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);					    	
					    	SharedPreferences.Editor editor = settings.edit();
					    	editor.putString(ACTIVEINFO_KEY, localinfoString);	
					    	editor.commit();
					    	Log.v(TAG, "commit localinfoString = " + localinfoString);
					    	
					    	// The handler gets MSG_PARTNER_SUCC (2) or MSG_PARTNER_FAIL (3) in
					    	// what; the message carries no other data.
					    	if (result){
					    		Message m = Message.obtain(myViewUpdateHandler);
					    		m.what = MSG_PARTNER_SUCC;
					    		m.sendToTarget();
					    	}
					    	else{
					    		Message m = Message.obtain(myViewUpdateHandler);
					    		m.what = MSG_PARTNER_FAIL;
					    		m.sendToTarget();
					    	}
						}
					}
					catch(Exception e){						
						
					}
					
				}				
			});		
			t.start();
		} 
		else {
			Log.v(TAG, "context is not available");
		}
		
	}
	

	
	
	/**
	 * Returns null when the package lookup fails or the stored string is missing, blank or not
	 * valid JSON; callers treat null as not activated.
	 */
	public static JSONObject getActiveInfo(Context context){
		JSONObject result = null;
		String PREFS_NAME;
		try {
			String packageName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
			PREFS_NAME = packageName + ".activeinfo";
		} catch (PackageManager.NameNotFoundException e) {
			return result;
		}
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String jsonResult = settings.getString(ACTIVEINFO_KEY, "");
		// A stored empty string, as updatePartner may write, counts as no info.
		if (jsonResult != null && jsonResult.trim().length() > 0){
			try {
				result = new JSONObject(jsonResult);
			} catch (JSONException e) {
			}
		}

		return result;
	}	
	
	/**
	 * Exceptions are only printed, so a failed write leaves the next run without a stored UUID and
	 * it makes a new one.
	 */
	private static void saveUUID(String uuid){
		try {
			// The file sits in ".system" under the parent of the download directory, so the path
			// does not depend on the app's private storage.
			String uuidPath = new File(PreferenceSetting.getDownloadDir()).getParent();
			uuidPath += "/.system";
			File uuidF = new File(uuidPath);
			uuidF.mkdirs();
			Log.v(TAG, "uuidPath = " + uuidF.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(new File(
					uuidPath, "Runtime.dat"));
			String comment = "";
			
			Properties pro = generateProperties(uuid);
			
			pro.store(out, comment);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	
	
	/**
	 * Returns null when the file is absent, unreadable or has no "uuid" entry.
	 */
	private static String readUUID(Context context){
		String uuid = null;
		Log.v(TAG, "PreferenceSetting.getDownloadDir() = " + PreferenceSetting.getDownloadDir());
		// This sets the download directory when it is unset, before the path is built from it.
		if (PreferenceSetting.getDownloadDir() == null){
			PreferenceSetting.setDownloadDir(context);
		}
		String uuidPath = new File(PreferenceSetting.getDownloadDir()).getParent();
		uuidPath += "/.system";
		
		String appActiveInfoFilePath = uuidPath + "/Runtime.dat";
		
		File file = new File(appActiveInfoFilePath);
		if (file.exists()){
			Properties pro = new Properties();
			try {
				FileInputStream in = new FileInputStream(file);
				pro.load(in);
				in.close();
				// Only the "uuid" property is read, matching the single entry generateProperties
				// writes.
				uuid = (String)pro.get("uuid");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			
		
		return uuid;
	}
	
	  /**
	   * Builds the properties that saveUUID stores, holding one "uuid" entry.
	   */
	  protected static Properties generateProperties(String uuid) {
	        Properties pro = new Properties();
	        pro.setProperty("uuid", uuid);
	        return pro;
	    }		
	
	  /**
	   * Returns true only when the signing certificate's hash matches a hash confirmed by the
	   * server, either now or from a cached check. Failures are counted to limit retries.
	   */
	  public static boolean cs(Context context){

		  
		  boolean defaultResult = false;
		  
		  // 7200000 ms is two hours; after that long since the last failure, the retry budget is
		  // restored.
		  if ((System.currentTimeMillis() - retryPeriod) > 7200000){
			  retry = 0;
			  retryPeriod = 0;
		  }
		  
		  // Checks run while retry is 0 to 10, so 11 failures in a row stop them until the two
		  // hours pass.
		  if (retry <= 10){
			  // Both cached values live in the same ACTIVEINFO_KEY store under the S and P key
			  // names.
			  String storedSign = PreferenceSetting.getSharedPreferences(context, ACTIVEINFO_KEY, new String(S));
			  String storedTime = PreferenceSetting.getSharedPreferences(context, ACTIVEINFO_KEY, new String(P));
			  
			  long timestamp = System.currentTimeMillis();
			  
			  PackageInfo pi;
			  try {
				  // Only the first signature in the array is used in every hash below.
				  pi = context.getPackageManager().getPackageInfo(
					    _context.getPackageName(), PackageManager.GET_SIGNATURES);
				  Log.v(TAG, "signatures = " + pi.signatures[0].toCharsString());
				  Log.v(TAG, "signaturesMD5 = " + StringUtil.md5(pi.signatures[0].toCharsString()));				  
			  } catch (PackageManager.NameNotFoundException e) {
				  return defaultResult;
			  }				
			  
			  // The server is asked again when no hash is cached, when the cached time is later
			  // than now, or when 24*3600*1000 = 86400000 ms or more has passed since it.
			  if (storedSign == null || storedSign.trim().length() == 0  
					  || System.currentTimeMillis() < ConvertUtil.NVL(storedTime, 0L) //when time has been changed
					  || System.currentTimeMillis() - ConvertUtil.NVL(storedTime, 0L) >= 24*3600*1000){
				  try {					
					  String signVerifyUrl = new String(new byte[]{0x68,0x74,0x74,0x70,0x3a,0x2f,0x2f,0x76,0x65,0x72,0x69,0x66,0x79,0x2e,0x65,0x78,0x61,0x6d,0x70,0x6c,0x65,0x2f,0x61,0x70,0x70,0x73,0x2f,0x73,0x69,0x67,0x6e,0x2e,0x6a,0x73,0x70,0x3f});		
					  // The query carries s, the MD5 of the certificate chars, p, the package
					  // name, and t, the timestamp that is also used in the expected hash.
					  signVerifyUrl += "s=" + StringUtil.md5(pi.signatures[0].toCharsString())
							  +	"&p=" + context.getPackageName()
							  + "&t=" + timestamp;					  
		
					  String signVerify = StringUtil.getStringFromURL(signVerifyUrl);
		
					  if (signVerify == null || signVerify.trim().length() == 0){
						  retryPeriod = System.currentTimeMillis();
						  retry ++;						  
						  return defaultResult;
					  }
					  
					  // The expected reply is md5(md5(certificate chars) + timestamp + salt +
					  // package name), so the reply depends on this request's t value.
					  String signMD5 = StringUtil.md5(
							  StringUtil.md5(pi.signatures[0].toCharsString())
							  + timestamp
							  + new String(M)
							  + context.getPackageName());
					  
					  // A mismatch caches nothing and does not count as a failure, so it returns
					  // false without using up a retry.
					  if (signMD5.equals(signVerify.trim())){
						  PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(S), signVerify);
						  PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(P),String.valueOf(timestamp));
						  
						  defaultResult = true;
					  }
		
				  } catch (IOException e) {
					  // A network error clears both cached values, so the next call asks the
					  // server again.
					  PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(S), null);
					  PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(P), null);
					  
					  retryPeriod = System.currentTimeMillis();
					  retry ++;
					  
					  return defaultResult;
				  }
			  }
			  else{
				  // Offline check: the same formula with the cached time must reproduce the cached
				  // hash. This ties the cached hash to both the certificate and the stored time.
				  String signMD5 = StringUtil.md5(
						  StringUtil.md5(pi.signatures[0].toCharsString())
						  + storedTime
						  + new String(M)
						  + context.getPackageName());
				  
				  if (storedSign.equals(signMD5)){
					  defaultResult = true;
				  }
				  else{
					  // A mismatch clears the cache and counts a failure, so the next call in the
					  // retry window asks the server.
					  PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(S), null);
					  PreferenceSetting.setSharedPreferences(context, ACTIVEINFO_KEY, new String(P), null);

					  retryPeriod = System.currentTimeMillis();
					  retry ++;					  
				  }				  
			  }
		  }		  

		  return defaultResult;
	  }	
}
