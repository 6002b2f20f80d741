/*
 * Checks a server for a newer app version and a system announcement, at most once per 24 hour
 * window and only when called with an Activity. A background thread fetches a pipe-separated
 * update record and a JSON announcement, then posts to myViewUpdateHandler, which shows either the
 * announcement or an update prompt. Accepting the prompt calls downloadAPK, whose thread streams
 * the APK through downloadFile; sendMsg relays start, progress, completion and failure to a second
 * handler that drives the progress dialog and finally launches the installer. Cancelling flips the
 * thread's entry in downloadThreadMap, which the read loop checks before every chunk. Static state
 * (_context, system_message_content, fileSize, the dialog and its view) links these steps, so
 * checkUpdate must run before either handler or downloadAPK.
 */
package com.allavel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.ksfamily.KSApp;
import com.allavel.other.PreferenceSettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {

	public static String TAG = "UpdateUtil";
    /**
     * Key under which getActiveInfo reads a JSON string from the package's ".activeinfo"
     * preferences file.
     */
    private static String ACTIVEINFO_KEY = "ACTIVEINFO";
    
	/**
	 * Context saved by the latest checkUpdate call; both handlers, installAPK and the download
	 * thread use it, and the announcement case casts it to Activity.
	 */
	static Context _context = null;
	
	/**
	 * Announcement text written by the check thread before it posts a message and read by the
	 * MSG_SYSTEM_UPDATED case; reset to "" on every checkUpdate so an earlier announcement is not
	 * shown again.
	 */
	static String system_message_content = "";
 
	/**
	 * Start time in epoch millis of the last check; the initial 0 makes the first call always pass
	 * the 24 hour test.
	 */
	private static long lastCheckedTime = 0;

	/**
	 * 程序更新版本状态
	 */
	private static final int MSG_UPDATE = 0;
	/**
	 * downloadFile also sends MSG_UPDATE, MSG_NO_UPDATE and MSG_NETWORK_PROBLEM to the progress
	 * handler, where their values 0, 1 and 2 select the start, progress and completion cases, so
	 * changing these values changes download handling too.
	 */
	private static final int MSG_NO_UPDATE = 1;
	private static final int MSG_NETWORK_PROBLEM = 2;
	private static final int MSG_SYSTEM_UPDATED = 3;

	/**
	 * Receives check results; the no-argument Handler binds to the looper of the thread that first
	 * loads UpdateUtil, so the dialogs are built there rather than on the check thread.
	 */
	static final Handler myViewUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_SYSTEM_UPDATED:
					// Shown only for non-blank text and only while no
					// pref_last_push_id_on_ksfamily entry is stored; the cast holds because
					// checkUpdate starts a check only for an Activity.
					if(system_message_content != null && !"".equals(system_message_content.trim()) && !PreferenceSetting.preferenceManagerContains(_context, _context.getString(R.string.pref_last_push_id_on_ksfamily))){
						StringUtil.showPubPromoteDialog((Activity)_context, "重要公告", system_message_content, Constants.PUB_PROMOTE_TYPE_IMPORTANT, true);
					}
				break;
				case MSG_UPDATE:
					// msg.obj is the KSApp filled from the update record; OK starts the download,
					// Cancel just closes the prompt.
					final KSApp ksApp = (KSApp) msg.obj;
					new AlertDialog.Builder(_context).setIcon(R.drawable.ksicon).setTitle(ksApp.getAppname()).setMessage(ksApp.getUpdateinfo())
						.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								downloadAPK(ksApp);
							}
						}).setNegativeButton(R.string.str_cancel, null).show();
					break;
				case MSG_NO_UPDATE:
				break;
				case MSG_NETWORK_PROBLEM:
					break;
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * Returns false at once in every case; any result arrives later through myViewUpdateHandler.
	 */
	public static boolean checkUpdate(Context context) {
		if(PreferenceSetting.getDownloadDir() == null){
			PreferenceSetting.setDownloadDir(context);
		}
		_context = context;
		
		system_message_content = "";

		if(context instanceof Activity) {
	        // Both times are truncated to whole hours since the epoch, so the gap counts hour
	        // boundaries: a last check at 10:59 and a call at 10:01 the next day give 34 - 10 = 24
	        // and proceed after only 23 hours 2 minutes.
	        long begintime = lastCheckedTime/(1000*60*60); 


	        long endtime = System.currentTimeMillis()/(1000*60*60); 


	         

	        if(endtime-begintime>=24) {

	        	// Stamped before the thread starts, so another call inside the window starts no
	        	// second check even if this one fails.
	        	lastCheckedTime = System.currentTimeMillis();
	        	
				// Runs on the calling thread because it may show a dialog.
				checkCPUInfo(_context);
				
				Thread t = new Thread(new Runnable() {
	
					public void run() {
						KSApp upVersionInfo = null;
						try {
							upVersionInfo = new KSApp();	
							int versionCode = 0;
							try {
								versionCode = _context.getPackageManager().getPackageInfo(
										_context.getPackageName(), 0).versionCode;
								
								Log.v(TAG, "versionCode = " + versionCode);
								String packageName = _context.getPackageManager().getPackageInfo(
										_context.getPackageName(), 0).packageName;
								
								Log.v(TAG, "packageName = " + packageName);
								
								// The URL template's {packageName}, {partner} (URL-encoded
								// resource string) and {status} placeholders are filled in turn.
								String url = BaseInterfaceConstants.APPUPDATEURL;
								url = StringUtil.replace(url, "{packageName}", packageName);
								url = StringUtil.replace(url, "{partner}", StringUtil.urlEncode(_context.getString(R.string.partner)));
								
	                            // Stays 0 when no activation info is stored or it has no numeric
	                            // "status"; any exception while reading it is ignored.
	                            int status = 0;
	                            try {
	                                    JSONObject activeinfo = getActiveInfo(_context);
	                                    if(activeinfo != null) {
	                                            status = activeinfo.getInt("status");
	                                    }
	                            } catch(Exception e) {

	                            }
	                            
	                            url = StringUtil.replace(url, "{status}", String.valueOf(status));
							
								Log.v(TAG, "getStringFromURL " + url);
								String result = StringUtil.getStringFromURL(url);
								
								Log.v(TAG, "result = " + result);
	
								// Fields 1 to 5 of the pipe-separated reply are version code,
								// version name, app name, update text and download URL; field 0 is
								// not read. "x|12|1.2|App|notes|url" gives version code 12, while
								// a reply with fewer than six fields throws and is swallowed
								// below, so nothing is posted.
								if(result != null && result.trim().length() != 0) {
									String[] appupdateinfoarr = result.split("\\|");
									
									try{
										// A non-numeric version code becomes 0, which no installed
										// version code is below, so it is handled as no update.
										upVersionInfo.setVersioncode(Integer.valueOf(appupdateinfoarr[1]));
									}catch(Exception e){
										upVersionInfo.setVersioncode(0);
									}
									upVersionInfo.setVersionname(appupdateinfoarr[2]);
									upVersionInfo.setAppname(appupdateinfoarr[3]);
									upVersionInfo.setUpdateinfo(appupdateinfoarr[4]);
									upVersionInfo.setDownloadurl(appupdateinfoarr[5]);
									upVersionInfo.setPackagename(packageName);
									
									DialogInfo dialogInfo = null;
									String systemupdateurl = BaseInterfaceConstants.SYSTEMUPDATEURL;
									// If the reply does not parse, dialogInfo stays null; a key
									// missing after parsing leaves a partly filled DialogInfo
									// whose content may be null, which the announcement case
									// tolerates.
									try {
										String result1 = StringUtil.getStringFromURL(systemupdateurl);
										try {
											JSONObject jsonObj = new JSONObject(result1);
											dialogInfo = new DialogInfo();
											dialogInfo.setId(Integer.parseInt(jsonObj.get("id").toString()));
											dialogInfo.setTitle(jsonObj.get("title").toString());
										    dialogInfo.setContent(jsonObj.get("content").toString());
										    dialogInfo.setDate(jsonObj.get("createtime").toString());
										
										}catch(JSONException ex){
											
										}
										
									}catch(IOException e) {
										
									
									}
									// Installed code at or above the server's means only the
									// announcement may be shown; otherwise the update prompt is
									// posted, with announcement text stored only when non-blank.
									if (versionCode >= upVersionInfo.getVersioncode()) {
										if(dialogInfo != null)
										{
											system_message_content = dialogInfo.getContent();
											Message m = Message.obtain(myViewUpdateHandler);
											m.what = MSG_SYSTEM_UPDATED;
											m.obj = dialogInfo;
											m.sendToTarget();	
										}
										
									}else{
										Message m = Message.obtain(myViewUpdateHandler);
										m.what = MSG_UPDATE;
										m.obj = upVersionInfo;
										if(dialogInfo != null && dialogInfo.getContent() != null && !"".equals(dialogInfo.getContent().trim()))
											system_message_content = dialogInfo.getContent();
										m.sendToTarget();
									}
								}
	
							} catch(IOException e) {
								
							} catch(Exception e) {
								
							}
						} catch(Exception e) {
							
						}
					}
				});
				t.start();
	        }
		}else{
			Log.v(TAG, "context is not available");
		}

		return false;
	}

	/**
	 * ACTION_VIEW with the APK MIME type hands the saved file to the package installer.
	 */
	private static void installAPK(String filename) {
        String path = filename;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		_context.startActivity(intent);
	}

	/**
	 * Set by downloadAPK and read by the progress handler, which looks up its views in
	 * downLoadView, so progress messages must follow a downloadAPK call.
	 */
	private static Dialog downloadDialog;

	private static View downLoadView;

	private static int fileSize;

	/**
	 * Download thread id mapped to whether it should keep running: the thread stores true for
	 * itself, cancel stores false.
	 */
	private static Map<Long, Boolean> downloadThreadMap = new HashMap<Long, Boolean>();

	/**
	 * Id of the most recently started download thread; cancel and Back only affect this one.
	 */
	private static long downloadThreadID = 0L;

	static synchronized void downloadAPK(final KSApp ksApp) {
		LayoutInflater inflater = LayoutInflater.from(_context);
		View dialogView = inflater.inflate(R.layout.dialog_view, null);
		TextView dialogcontentTV = (TextView) dialogView.findViewById(R.id.dialogcontent);
		dialogcontentTV.setText("准备下载更新...");
		Dialog dialog = new AlertDialog.Builder(_context)
			.setIcon(R.drawable.ksicon)
			.setTitle(ksApp.getAppname())
			.setView(dialogView)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Marks the running download as cancelled; downloadFile sees it before its
					// next write and returns.
					downloadThreadMap.put(downloadThreadID, false);
					Log.v(TAG, "downloadThreadID = " + downloadThreadID);
					dialog.cancel();
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back also cancels; returning false leaves the key to the dialog's normal
					// handling.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						downloadThreadMap.put(downloadThreadID, false);
						Log.v(TAG, "downloadThreadID = " + downloadThreadID);
						dialog.cancel();
					}
					return false;
				}
			}).create();
		dialog.show();
		downloadDialog = dialog;
		downLoadView = dialogView;

		ProgressBar download_PB = (ProgressBar) dialogView.findViewById(R.id.download_pb);
		download_PB.setVisibility(View.VISIBLE);

	    
	    Thread t = new Thread() {

			public void run() {
				try {
				    // getDir creates the "update" directory if needed; the file is named after the
				    // package, so each download overwrites the previous one.
				    File mediaFilesDir = _context.getDir("update", Context.MODE_WORLD_READABLE);
				    
				    String savepath = mediaFilesDir.getAbsolutePath() + "/" +  ksApp.getPackagename() + ".apk";
					
				    Log.d(TAG,"downloadAPK start");
				    
				    // The thread registers its own id before reading, so downloadFile always finds
				    // an entry for it.
				    downloadThreadMap.put(getId(), true);

					downloadFile(ksApp.getDownloadurl(), savepath, getId());
				} catch (IOException e) {
	                // Any IOException, including a missing content length, reaches the handler as
	                // -1 and shows the failure text.
	                sendMsg(-1, null);
				}
			}
		};

		t.start();
		
		downloadThreadID = t.getId();

	}
	
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// Views come from the latest download dialog.
        	ProgressBar download_PB = (ProgressBar) downLoadView.findViewById(R.id.download_pb);
    		TextView dialogcontentTV = (TextView) downLoadView.findViewById(R.id.dialogcontent);
            Thread c = Thread.currentThread();
            if(!c.isInterrupted()){
            	
				switch (msg.what) {
				// 正在下载
					case 0:
						// 设置进度条最大值
						download_PB.setMax(fileSize);
						// falls through to show the initial progress
					case 1:
						// 获取当前下载量
						int downLoadFileSize = (Integer) msg.obj;
						download_PB.setProgress(downLoadFileSize);
						// Multiplying in long avoids int overflow on large files: 30,000,000 * 100
						// exceeds 2,147,483,647, while in long 15,000,000 of 30,000,000 gives 50.
						int result = (int) (downLoadFileSize * 100L / fileSize);
						dialogcontentTV.setText("下载进度：" + result + "%");
						break;
					case 2:
						dialogcontentTV.setText("更新下载完成");
						if(downloadDialog != null){
			            	downloadDialog.dismiss();
		            	}
	                	// msg.obj is the saved path sent by downloadFile.
	                	String filepath = (String)msg.obj;
	                	// 安装文件
	                	installAPK(filepath);
	
	                	break;
	
					case -1:
						dialogcontentTV.setText("下载更新失败，请检查网络");
						break;
	                }            
            	}
            super.handleMessage(msg);
            }

    };

	/**
	 * Streams the URL into savepath in 1 KB chunks, storing the Content-Length in the static
	 * fileSize that the progress handler divides by.
	 */
	public static void downloadFile(String path, String savepath, long threadId)
	        throws IOException {
	    URL myURL = new URL(path);
	    URLConnection conn = myURL.openConnection();
	    conn.connect();
	    InputStream is = conn.getInputStream();
	    fileSize = conn.getContentLength();// 根据响应获取文件大小

	    // A length of -1 (unknown) or 0 is rejected because the progress percentage divides by it.
	    if (fileSize <= 0)
	
			throw new IOException("无法获知文件大小 ");
		if (is == null)
			throw new IOException("stream is null");
		FileOutputStream fos = new FileOutputStream(savepath);
		byte[] buf = new byte[1024];
		int numread;
		int downLoadFileSize = 0;
		sendMsg(MSG_UPDATE, 0);

		// 循环读取
		while ((numread = is.read(buf)) != -1) {
			// Unboxing would throw if threadId had no entry; the download thread stores its own
			// entry before calling.
			boolean flag = downloadThreadMap.get(threadId);
			if(!flag){
				// download was cancelled
				return;
			}
			fos.write(buf, 0, numread);
			downLoadFileSize += numread;
			// One message per chunk: a 1 MB file posts about 1024 progress messages.
			sendMsg(MSG_NO_UPDATE, downLoadFileSize);
		}
		fos.close();
		// Sent after fos is closed, so the handler's install step gets the fully written file.
		sendMsg(MSG_NETWORK_PROBLEM, savepath);
		
		
       	try {
       	    // set the file permissions through the hidden android.os.FileUtils API
       	    Class fileUtils = Class.forName("android.os.FileUtils");
       	    Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
       	    // Done by reflection; any failure is only printed, and the completion message has
       	    // already been sent.
       	    setPermissions.invoke(null, savepath, 0766, -1, -1);
       	} catch (Exception e) {
       		e.printStackTrace();
       	}

		
		
		try {
			is.close();
		} catch (Exception ex) {
			Log.e("tag", "error: " + ex.getMessage(), ex);
		}

	}
	
	/**
	 * Handler.sendMessage queues the message for the handler's looper, so the download thread can
	 * report progress through it.
	 */
	private static void sendMsg(int flag, Object obj) {
	    Message msg = new Message();
	    msg.what = flag;
	    msg.obj = obj;
	    handler.sendMessage(msg);
	}

    /**
     * Returns null when the package lookup fails, the key is absent or blank, or the stored text
     * is not valid JSON.
     */
    public static JSONObject getActiveInfo(Context context)
    {
            JSONObject ai = null;
            String PREFS_NAME = "";
            try {
                String packageName = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).packageName;
                PREFS_NAME = packageName + ".activeinfo";
            } catch (PackageManager.NameNotFoundException e) {
                    return null;
            }

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            
            String aistr = settings.getString(ACTIVEINFO_KEY, "");
            if(aistr != null && aistr.trim().length() > 0){
                    try {
                            ai = new JSONObject(aistr);
                    } catch (JSONException e) {

                    }
            }

            return ai;
    }
    
	/**
	 * Holds the announcement's id, title, content and creation time; the private constructor
	 * limits creation to UpdateUtil.
	 */
	static class DialogInfo{
		private int id;
		private String date;
		private String content;
		private String title;
		private DialogInfo() {
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		
	}
	
	/**
	 * Acts only when the resource flag is "true": an ARMv6 processor under 800 BogoMIPS with no
	 * stored low-bitrate setting gets it set to true and sees the dialog. Because the key is
	 * written first, the dialog appears at most once.
	 */
	private static void checkCPUInfo(final Context context) {
		try{
			String isDisplay = context.getString(R.string.setting_lowbitrate_model_display);
			if("true".equals(isDisplay)){
				Map cpuinfo = getCPUInfo();
				String processor = ConvertUtil.NVL(cpuinfo.get("Processor"), "");
				// A missing BogoMIPS value becomes "0", which counts as slow; a non-numeric value
				// throws NumberFormatException, caught below.
				float bogomips = Float.parseFloat(ConvertUtil.NVL(cpuinfo.get("BogoMIPS"), "0"));
				if (processor.toLowerCase().contains("armv6") && bogomips < 800 && !PreferenceSetting.preferenceManagerContains(context, context.getString(R.string.setting_lowbitrate_model_key))) {
					PreferenceSetting.setPreferenceManagerValue(context, context.getString(R.string.setting_lowbitrate_model_key), true);
					
					AlertDialog dlg = new AlertDialog.Builder(context)
						.setIcon(R.drawable.ksicon)
						.setTitle(R.string.setting_system_title)
						.setMessage(R.string.setting_lowbitrate_model_message)
						.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.setNegativeButton(R.string.setting_system_title, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int whichButton) {
		        				//启动设置
		        				Intent intent = new Intent();
					            intent.setClass(context, PreferenceSettingActivity.class);
					            // The negative button opens the settings screen instead of just
					            // closing.
					            context.startActivity(intent);
		        			}
		        		}).create();
					dlg.show();
				}
			}
		} catch(NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads /proc/cpuinfo through cat and maps each "key : value" line to trimmed key and value;
	 * an IOException returns an empty map.
	 */
	private static Map getCPUInfo(){
		Map result = new HashMap();
		try {
			String[] cmd= {"/system/bin/cat", "/proc/cpuinfo"};
			String info = StringUtil.getCMDExecuteResult(cmd, "/system/bin/");
			Log.v("result", "result=" + result);
			String[] infoarr = info.split("\r\n");
			if(infoarr != null && infoarr.length > 0){
				for(int i=0; i<infoarr.length; i++){
					if(infoarr[i] != null && infoarr[i].indexOf(":") > -1)
					{
						String[] infofiled = infoarr[i].split(":");
						// split(":") cuts at every colon, so only the text between the first and
						// second colon becomes the value.
						result.put(infofiled[0].trim(), infofiled[1].trim());
					}
				}
			}
		} catch (IOException e) {
		}
		return result;
	}
}
