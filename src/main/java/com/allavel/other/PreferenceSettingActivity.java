/*
 * Builds the settings screen from an XML preference resource and keeps it in step with stored
 * settings. onCreate finds writable storage locations in external storage, its second-card
 * subfolders, the temp directory and /mnt. It removes duplicates by canonical path, sorts the
 * locations by total size and offers them as download directories. It also fills the parallel-task
 * and priority lists, loads checkbox states, hides items whose display resources are "false", then
 * calls init. init loads the service list in the background; its callback fills the service
 * entrance list and only then registers the activity for shared preference changes, which
 * onDestroy undoes. Tapping the device code item either asks a logged-out user to log in or opens
 * the cloud-share screen, and an OK result from that screen refreshes the code's summary.
 */
package com.allavel.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.allavel.CloudShare.CloudShareManagerActivity;
import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MemoryStatus;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.ServiceConfig;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Activity reference kept for the login dialog's button handler, which runs after onCreate and
	 * passes it to login.
	 */
	private Context _context = null;
	private String TAG = "PreferenceSettingActivity";
	/**
	 * Request code for the cloud-share screen; onActivityResult matches it before refreshing the
	 * device code summary.
	 */
	public static final int REQUEST_CODE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_context = this;
		
		// 设置Preference资源文件
        addPreferencesFromResource(R.xml.preferencesetting_activity);
        
        // 下载目录
        ListPreference downloadDir_LP = (ListPreference)findPreference(getString(R.string.setting_download_dir_key));
        
        //初始化当前设置目录列表 
        String currDownloadDir = PreferenceSetting.getMediaFileDir();
        Log.v(TAG, "currDownloadDir = " + currDownloadDir);
        // A null or blank stored directory is replaced by passing null to PreferenceSetting and
        // reading back what it then stores, so the suffix handling below works on that value.
        if(currDownloadDir == null || "".equals(currDownloadDir.trim())) { 
        	PreferenceSetting.setMediaFileDir(this, null);
	        currDownloadDir = PreferenceSetting.getMediaFileDir();	
        }
        // Cuts the download subfolder suffix off the stored path so the summary names the storage
        // root: root plus suffix becomes root, a trailing slash is added if missing, and a value
        // that is only the suffix becomes "/".
        if(currDownloadDir.endsWith(getString(R.string.kuaishou_downloadDir))) {
        	currDownloadDir = currDownloadDir.substring(0, currDownloadDir.lastIndexOf(getString(R.string.kuaishou_downloadDir)));
    	    if("".equals(currDownloadDir) || !currDownloadDir.endsWith("/"))
    		  currDownloadDir = currDownloadDir + "/";
        }
        
        Log.v(TAG, "currDownloadDir = " + currDownloadDir);
        
        // Candidate storage locations, each holding a display label, the directory saved when
        // chosen, and a total size used for sorting.
        List<StorageInfo> storageInfos = new  ArrayList<StorageInfo>(); 
        
        // Canonical paths already offered; checkTmpdir looks paths up here so one volume reached
        // by two paths, such as through a symlink, is listed once. The value "1" is only a marker.
        Map<String,String> tmpDirMap = new HashMap<String,String>();
        
        // Only with mounted external storage: offers its root and root/video/, both labelled with
        // the root's available and total size.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
        	String sdDir = Environment.getExternalStorageDirectory().toString();
        	StorageInfo storageInfo = new StorageInfo();
			storageInfo.setEntry(sdDir + " (可用" + MemoryStatus.getAvailableExternalMemorySizeText(sdDir) + "/总" + MemoryStatus.getTotalExternalMemorySizeText(sdDir) + ")");
        	storageInfo.setEntryValue(sdDir);
        	// Total size, not available space, is stored, so the later sort puts bigger volumes
        	// first regardless of how full they are.
        	storageInfo.setSize(MemoryStatus.getTotalExternalMemorySize(sdDir));
        	storageInfos.add(storageInfo);
        	
        	storageInfo = new StorageInfo();
        	storageInfo.setEntry(sdDir + "/video/" + " (可用" + MemoryStatus.getAvailableExternalMemorySizeText(sdDir) + "/总" + MemoryStatus.getTotalExternalMemorySizeText(sdDir) + ")");
        	storageInfo.setEntryValue(sdDir + "/video/");
        	storageInfo.setSize(MemoryStatus.getTotalExternalMemorySize(sdDir));
        	storageInfos.add(storageInfo);
        	
        	// If canonicalizing throws IOException, the path is not recorded, and a later alias of
        	// it can be listed again.
        	try{
	        tmpDirMap.put((new File(sdDir)).getCanonicalPath(), "1");
	        }
	        catch(IOException e){}
         
        	// A second card may appear as a subfolder of primary storage; it is offered only when
        	// it is a readable and writable directory whose canonical path is not yet recorded.
        	String external_sd = sdDir + "/sd"; 
        	if(!checkTmpdir(tmpDirMap, external_sd)) {      	
	        	File external_sd_file = new File(external_sd);
	        	if(external_sd_file.isDirectory() && external_sd_file.canRead() && external_sd_file.canWrite()) {
	        		storageInfo = new StorageInfo();
	            	storageInfo.setEntry(external_sd + " (可用" + MemoryStatus.getAvailableExternalMemorySizeText(external_sd) + "/总" + MemoryStatus.getTotalExternalMemorySizeText(external_sd) + ")");
	            	storageInfo.setEntryValue(external_sd);
	            	storageInfo.setSize(MemoryStatus.getTotalExternalMemorySize(external_sd));
	            	storageInfos.add(storageInfo);		
	            	
	            	try{
	                tmpDirMap.put((new File(external_sd)).getCanonicalPath(), "1");
	                }
	                catch(IOException e){}
	        	}
        	}
        	
        	// The same check for the other subfolder name a second card may use.
        	external_sd = sdDir + "/external_sd";
        	if(!checkTmpdir(tmpDirMap, external_sd)) {
	        	File external_sd_file = new File(external_sd);
	        	if(external_sd_file.isDirectory() && external_sd_file.canRead() && external_sd_file.canWrite()) {
	        		storageInfo = new StorageInfo();
	            	storageInfo.setEntry(external_sd + " (可用" + MemoryStatus.getAvailableExternalMemorySizeText(external_sd) + "/总" + MemoryStatus.getTotalExternalMemorySizeText(external_sd) + ")");
	            	storageInfo.setEntryValue(external_sd);
	            	storageInfo.setSize(MemoryStatus.getTotalExternalMemorySize(external_sd));
	            	storageInfos.add(storageInfo);		
	            	
	            	try{
	                tmpDirMap.put((new File(external_sd)).getCanonicalPath(), "1");
	                }
	                catch(IOException e){}
	        	}
        	}
        }
        
        // The JVM temp directory and its video/ subfolder are offered when not yet seen, when its
        // file system reports blocks, and when the external storage path does not end with it. Any
        // exception, such as StatFs rejecting the path, just leaves it out.
        if(!checkTmpdir(tmpDirMap, System.getProperty("java.io.tmpdir")) ) {       
        	try {			 
			     long  sfsize = (new StatFs(System.getProperty("java.io.tmpdir"))).getBlockCount();
			     if(!Environment.getExternalStorageDirectory().toString().endsWith(System.getProperty("java.io.tmpdir")) && sfsize > 0) {
			    	 String tmpStorageDir = System.getProperty("java.io.tmpdir");
			    	 StorageInfo storageInfo = new StorageInfo();
		        	 storageInfo.setEntry(tmpStorageDir + " (可用" + MemoryStatus.getAvailableExternalMemorySizeText(tmpStorageDir) + "/总" + MemoryStatus.getTotalExternalMemorySizeText(tmpStorageDir) + ")");
		        	 storageInfo.setEntryValue(tmpStorageDir);
		        	 storageInfo.setSize(MemoryStatus.getTotalExternalMemorySize(tmpStorageDir));
		        	 storageInfos.add(storageInfo);	
		        	 
		        	 storageInfo = new StorageInfo();
		        	 storageInfo.setEntry(tmpStorageDir + "/video/" + " (可用" + MemoryStatus.getAvailableExternalMemorySizeText(tmpStorageDir) + "/总" + MemoryStatus.getTotalExternalMemorySizeText(tmpStorageDir) + ")");
		        	 storageInfo.setEntryValue(tmpStorageDir + "/video/");
		        	 storageInfo.setSize(MemoryStatus.getTotalExternalMemorySize(tmpStorageDir));
		        	 storageInfos.add(storageInfo);	
		        	 
		        	 try{
		             tmpDirMap.put((new File(tmpStorageDir)).getCanonicalPath(), "1");
		             }
		             catch(IOException e){}
				  }
        	} catch(Exception e) { }  
        }
    	
        // Scans /mnt. A child whose name ends in flash, sdcard or nand (case-insensitive) is
        // judged itself and never descended into. Any other child is searched one level down
        // instead.
        File baseDir = new File("/mnt");
        // listFiles returns null when /mnt cannot be listed, which the null check covers.
        File[] externalCards = baseDir.listFiles();
        if(externalCards != null) {
	        for(File f : externalCards) {
	        	     Log.v(TAG, "f.getAbsolutePath() = " + f.getAbsolutePath());
	        	     Log.v(TAG, "f.canWrite() = " + f.canWrite());
	        	     // Skips entries whose canonical path was already offered, for example a /mnt
	        	     // child that resolves to the primary storage root added above.
	        	     if(checkTmpdir(tmpDirMap, f.getAbsolutePath())) continue;
			        try {
			        StatFs sf = new StatFs(f.getAbsolutePath());
			        Log.v(TAG, " sf.getBlockCount() = " + sf.getBlockCount());
			        // Requires a file system with blocks, write access and a directory, plus a
			        // name-suffix match and an absolute path not already present as a key.
			        if(sf.getBlockCount() > 0 && f.canWrite() && f.isDirectory() && (f.getAbsolutePath().toLowerCase().endsWith("flash") || f.getAbsolutePath().toLowerCase().endsWith("sdcard") || f.getAbsolutePath().toLowerCase().endsWith("nand")) && !tmpDirMap.containsKey(f.getAbsolutePath())) {
			        	String externalSd = f.getAbsolutePath();
			        	StorageInfo storageInfo = new StorageInfo();
		            	storageInfo.setEntry(externalSd + " (可用" + MemoryStatus.getAvailableExternalMemorySizeText(externalSd) + "/总" + MemoryStatus.getTotalExternalMemorySizeText(externalSd) + ")");
		            	storageInfo.setEntryValue(externalSd);
		            	storageInfo.setSize(MemoryStatus.getTotalExternalMemorySize(externalSd));
		            	storageInfos.add(storageInfo);		
		            	
		            	try{
		                tmpDirMap.put((new File(externalSd)).getCanonicalPath(), "1");
		                }
		                catch(IOException e){}
			        }
			        if(f.getAbsolutePath().toLowerCase().endsWith("flash") || f.getAbsolutePath().toLowerCase().endsWith("sdcard") || f.getAbsolutePath().toLowerCase().endsWith("nand")) continue;
			        // Inner candidates need only blocks, write access and being a directory. An
			        // exception for one child skips that child, while one from listing the parent,
			        // such as a null array, reaches the outer catch and skips the whole entry.
			        for(File f1 : f.listFiles()) {
			        	        Log.v(TAG, "f1.getAbsolutePath() = " + f1.getAbsolutePath());
			        	        Log.v(TAG, "f1.canWrite() = " + f1.canWrite());
			        	        if(checkTmpdir(tmpDirMap, f1.getAbsolutePath())) continue;
		        	        	try {
							        StatFs sf1 = new StatFs(f1.getAbsolutePath());
							        Log.v(TAG, " sf.getBlockCount() = " + sf1.getBlockCount());
							        if(sf1.getBlockCount() > 0 && f1.canWrite() && f1.isDirectory() && !tmpDirMap.containsKey(f1.getAbsolutePath())) {
							            String externalSd = f1.getAbsolutePath();
							            StorageInfo storageInfo = new StorageInfo();
						            	storageInfo.setEntry(externalSd + " (可用" + MemoryStatus.getAvailableExternalMemorySizeText(externalSd) + "/总" + MemoryStatus.getTotalExternalMemorySizeText(externalSd) + ")");
						            	storageInfo.setEntryValue(externalSd);
						            	storageInfo.setSize(MemoryStatus.getTotalExternalMemorySize(externalSd));
						            	storageInfos.add(storageInfo);		
						            	
						            	try{
						                tmpDirMap.put((new File(externalSd)).getCanonicalPath(), "1");
						                }
						                catch(IOException e){}
							        }
		        	            } catch(Exception e) {}
			        }
			      
	        } catch(Exception e) {}
	        }
        }       
        
        
        
        // Orders candidates largest total size first; see StorageInfoComparator.
        StorageInfoComparator comp = new StorageInfoComparator();
        Collections.sort(storageInfos,comp);  
        
        // Parallel arrays: entries[i] is the label whose saved value is entryValues[i], so both
        // are filled from the same sorted list in one loop.
        CharSequence[] entries = new CharSequence[storageInfos.size()];
        CharSequence[] entryValues = new CharSequence[storageInfos.size()];
       
        for(int i=0;i<storageInfos.size();i++) {
        	entries[i] = storageInfos.get(i).getEntry();
        	entryValues[i] = storageInfos.get(i).getEntryValue();
        }
        
        
        downloadDir_LP.setEntries(entries);
        downloadDir_LP.setEntryValues(entryValues);
        // The summary shows the stored directory with its suffix cut off above, not the label of
        // an entry in the list.
        downloadDir_LP.setSummary(currDownloadDir);
        
        // The directory list sends edits to onPreferenceChange, which also saves the choice
        // through PreferenceSetting.
        downloadDir_LP.setOnPreferenceChangeListener(this);

        // 同时下载任务数
        ListPreference activetask_LP = (ListPreference) findPreference(getString(R.string.setting_download_activetask_key));
        // Offers 1 to 3 parallel tasks, with entry and value sharing the same text; index 0 gives
        // "1".
        CharSequence[] a_entries = new CharSequence[3];        
        CharSequence[] a_entryValues = new CharSequence[a_entries.length];        
        for(int i=0;i<a_entries.length;i++) {
        	a_entries[i] = (i+1) + "";
        	a_entryValues[i] = (i+1) + "";
        }
        activetask_LP.setEntries(a_entries);
	    activetask_LP.setEntryValues(a_entryValues);
	    // getEntry is null when the stored value matches no entry value; then "3", the last entry,
	    // is shown and saved as the default.
	    if(activetask_LP.getEntry()==null || "".equals(activetask_LP.getEntry())) {
        	activetask_LP.setSummary(a_entries[2]);
	        activetask_LP.setValue(a_entryValues[2] + "");
        } else {
        	activetask_LP.setSummary(activetask_LP.getEntry());
        }

	    //系统优先级
	    ListPreference systemconfigPriority_LP = (ListPreference) findPreference(getString(R.string.setting_systemconfig_priority_key));
        // Labels come from resources, and each saved value is its index as text, so the first
        // label saves "0".
        CharSequence[] sp_entries = getResources().getStringArray(R.array.setting_systemconfig_priority_entries);        
        CharSequence[] sp_entryValues = new CharSequence[sp_entries.length];        
        for(int i=0;i<sp_entries.length;i++) {
        	sp_entryValues[i] = i + "";
        }
        systemconfigPriority_LP.setEntries(sp_entries);
	    systemconfigPriority_LP.setEntryValues(sp_entryValues);
	    // With no matching stored value, the first label is shown and "0" is saved.
	    if(systemconfigPriority_LP.getEntry()==null || "".equals(systemconfigPriority_LP.getEntry())) {
        	systemconfigPriority_LP.setSummary(sp_entries[0]);
        	systemconfigPriority_LP.setValue(sp_entryValues[0] + "");
        } else {
        	systemconfigPriority_LP.setSummary(systemconfigPriority_LP.getEntry());
        }
	    
        // 低画质模式
        CheckBoxPreference lowbitrateModel = (CheckBoxPreference) findPreference(getString(R.string.setting_lowbitrate_model_key));
        // Checkbox states are set from PreferenceSetting, so the screen shows what that class
        // reports for each setting.
        boolean isLowBitrate = PreferenceSetting.getLowbitrateModel(getApplication());
        lowbitrateModel.setChecked(isLowBitrate);
        
        // Wifi下载
        CheckBoxPreference wifiOnly = (CheckBoxPreference) findPreference(getString(R.string.setting_download_wifi_key));
        boolean isDownloadByWifi = PreferenceSetting.getDownloadByWifi(getApplication());
        wifiOnly.setChecked(isDownloadByWifi);
        
        // 自动续传
        CheckBoxPreference autoResume = (CheckBoxPreference) findPreference(getString(R.string.setting_download_autoResume_key));
        boolean isDownloadAutoResume = PreferenceSetting.getDownloadAutoResume(getApplication());
        autoResume.setChecked(isDownloadAutoResume);
        
        // 全屏播放
        CheckBoxPreference fullscreen = (CheckBoxPreference) findPreference(getString(R.string.setting_videoplayer_fullscreen_key));
        boolean videoplayerFullscreen_checked = PreferenceSetting.getVideoplayerFullscreen(getApplication());
        fullscreen.setChecked(videoplayerFullscreen_checked);
        
        // 第三方视频播放器
        CheckBoxPreference thirdparty_videoplayer = (CheckBoxPreference) findPreference(getString(R.string.setting_thirdparty_videoplayer_key));
        boolean thirdpartyVideoplayer_checked = PreferenceSetting.getThirdpartyVideoplayer(getApplication());
        thirdparty_videoplayer.setChecked(thirdpartyVideoplayer_checked);
        
        // 设备码显示
        Preference cloudshareMachinecode_EP = findPreference(getString(R.string.setting_cloudshare_machinecode_key));
        String cloudshareMachinecode = PreferenceSetting.getCloudshareMachinecode(getApplication());
        // The stored code is shown through StringUtil.genMachineCode rather than as raw text;
        // onActivityResult repeats this step after the cloud-share screen reports success.
        cloudshareMachinecode_EP.setSummary(StringUtil.genMachineCode(cloudshareMachinecode));        
        
        // 获取 PreferenceScreen
        PreferenceScreen ps = (PreferenceScreen) findPreference("settingScreen");
        
        // 获取 PreferenceGroup
        final PreferenceGroup pg_system = (PreferenceGroup) findPreference("settingGroup_system");
        PreferenceGroup pg_download = (PreferenceGroup) findPreference("settingGroup_download");
        PreferenceGroup pg_play = (PreferenceGroup) findPreference("settingGroup_play");
        final PreferenceGroup pg_cloudshare = (PreferenceGroup) findPreference("settingGroup_cloudshare");
        
        // 去除设置项
        if("false".equals(getString(R.string.setting_download_autoResume_display))) {
        	// Each item is removed when its display resource is exactly "false", and any other
        	// value keeps it. Removal comes after setup, so values and defaults set above were
        	// already applied.
        	pg_download.removePreference(autoResume);
        }
        if("false".equals(getString(R.string.setting_download_wifi_display))) {
        	pg_download.removePreference(wifiOnly);
        }
        if("false".equals(getString(R.string.setting_download_dir_display))) {
        	pg_download.removePreference(downloadDir_LP);
        }
        if("false".equals(getString(R.string.setting_download_activetask_display))) {
            pg_download.removePreference(activetask_LP);
        }
        
        // 去除系统选项
        if("false".equals(getString(R.string.setting_service_entrance_display))) {
            // The service entrance list is looked up here only for removal; otherwise init fills
            // it later.
            ListPreference serviceEntrance_LP = (ListPreference) findPreference(getString(R.string.setting_service_entrance_key));
            pg_system.removePreference(serviceEntrance_LP);
        }
        if("false".equals(getString(R.string.setting_videoplayer_fullscreen_display))) {
            
        	pg_play.removePreference(fullscreen);
        }
        if("false".equals(getString(R.string.setting_thirdparty_videoplayer_display))) {
            
        	pg_play.removePreference(thirdparty_videoplayer);
        }
        // 低画质模式
        if("false".equals(getString(R.string.setting_lowbitrate_model_display))) {
	        pg_system.removePreference(lowbitrateModel);
	    }   
        // 系统优先级
        if("false".equals(getString(R.string.setting_systemconfig_priority_display))) {
	        pg_system.removePreference(systemconfigPriority_LP);
	    }    
        
        /*
         * 设备码分组
         */
        if("false".equals(getString(R.string.setting_cloudshare_machinecode_display))) {
        	// The whole device code group is removed from the screen, not just its single item.
        	ps.removePreference(pg_cloudshare);
        }
        
        // Starts the background load that fills the service entrance list and, once it succeeds,
        // registers for shared preference changes.
        init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in init's callback, so the activity stops receiving change
		// events once destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	

	@Override
	public boolean onPreferenceClick(Preference preference) {		

		return false;
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		final String CLOUDSHARE_MACHINECODE_KEY = getString(R.string.setting_cloudshare_machinecode_key);
		
		String key = preference.getKey();

		// Only the device code item gets special handling; every path still calls the superclass
		// so default tree-click handling runs.
		if (key.equals(CLOUDSHARE_MACHINECODE_KEY)){
			UserService userService = UserService.getInstance();
			String userName = userService.getUsername();
			// A null or blank user name counts as not logged in: a dialog offers login, and the
			// cloud-share screen is not opened.
			if(userName==null || userName.trim().length() == 0) {
				AlertDialog dlg = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ksicon)
                .setTitle(getString(R.string.not_login_short))
                .setPositiveButton(R.string.str_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	UserService userService = UserService.getInstance();
                    	// Passes the activity held in _context, because this code runs inside the
                    	// dialog's click listener.
                    	userService.login(_context);
                    }})
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();

	            dlg.show();
				
				return super.onPreferenceTreeClick(preferenceScreen,
						preference);
			}
			
			// Started for a result so onActivityResult can refresh the device code summary when
			// the screen returns RESULT_OK.
			Intent i = new Intent();
            i.setClass(this, CloudShareManagerActivity.class);
            startActivityForResult(i,REQUEST_CODE);
			
			return super.onPreferenceTreeClick(preferenceScreen,
					preference);
		}
		
		return super.onPreferenceTreeClick(preferenceScreen,
				preference);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the framework save newValue; a key matching no branch returns false,
		// which rejects the change.
		Log.v(TAG, "preference is changed");
		Log.v(TAG, preference.getKey());
		if(preference.getKey().equals(getString(R.string.setting_download_autoResume_key))) {
			Log.v(TAG, "setting_download_autoResume_key preference is changed");			
		}else if(preference.getKey().equals(getString(R.string.setting_download_wifi_key))) {
			Log.v(TAG, "setting_download_wifi_key preference is changed");			
		}else if(preference.getKey().equals(getString(R.string.setting_download_dir_key))) {
			
			    //保存设置
			    String dir = (String) newValue;
				// The summary shows the raw chosen path, and the value also goes to
				// PreferenceSetting, which onCreate reads as the current directory.
				ListPreference downloadDir_LP = (ListPreference)findPreference(getString(R.string.setting_download_dir_key));
				downloadDir_LP.setSummary(dir);
				downloadDir_LP.setValue(dir);
				PreferenceSetting.setMediaFileDir(this, dir);
			
			Log.v(TAG, "setting_download_dir_key preference is changed = " + newValue);			
		}else if(preference.getKey().equals(getString(R.string.setting_videoplayer_fullscreen_key))) {
			Log.v(TAG, "--------------newValue = " + newValue);
			
			SharedPreferences settings = getSharedPreferences(
					getString(R.string.video_progress_settings), 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.video_fullscreen_attr), false);
			editor.commit();
		}else {
			return false;
		}
		return true;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Called for each key written to the default preferences while registered. Each branch
		// either refreshes a list summary from its new entry or copies a value into another
		// settings file.
		if(key.equals(getString(R.string.setting_service_entrance_key))) {
			ListPreference serviceEntrance_LP = (ListPreference) findPreference(getString(R.string.setting_service_entrance_key));
		    serviceEntrance_LP.setSummary(serviceEntrance_LP.getEntry());
		}else if(key.equals(getString(R.string.setting_videoplayer_fullscreen_key))) {
			// Copies the new fullscreen checkbox state into the video progress settings file,
			// reading false if the key is absent.
			boolean newValue = sharedPreferences.getBoolean(getString(R.string.setting_videoplayer_fullscreen_key), false);
			Log.v(TAG, "---newValue = " + newValue);
			SharedPreferences settings = getSharedPreferences(
					getString(R.string.video_progress_settings), 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.video_fullscreen_attr), newValue);
			editor.commit();
		}else if(key.equals(getString(R.string.setting_download_activetask_key))) {
			ListPreference activetask_LP = (ListPreference) findPreference(getString(R.string.setting_download_activetask_key));
		    activetask_LP.setSummary(activetask_LP.getEntry());
        }else if(key.equals(getString(R.string.setting_lowbitrate_model_key))) {
        	// Low bitrate mode only shows a tip toast here; no other state changes.
        	Toast.makeText(this, R.string.setting_change_tip, Toast.LENGTH_SHORT).show();
        }else if(key.equals(getString(R.string.setting_systemconfig_priority_key))) {
        	ListPreference systemconfigPriority_LP = (ListPreference) findPreference(getString(R.string.setting_systemconfig_priority_key));
        	systemconfigPriority_LP.setSummary(systemconfigPriority_LP.getEntry());
        }
	}
	
	/**
	 * Returns true when the canonical path of objDir is a key in tmpDirMap. If canonicalizing
	 * throws, it returns false and the path counts as unseen. For example, a symlink pointing at
	 * an already added root returns true.
	 */
	private boolean checkTmpdir(Map tmpDirMap, String objDir) {
		boolean valMap;

        try{
  	    File test = new File(objDir);
  	    valMap = tmpDirMap.containsKey(test.getCanonicalPath());
        } catch(IOException e) {  
        	valMap = false;
        }
       return valMap;
	}
	
	/**
	 * One candidate download directory, turned into an entry and entry value of the directory
	 * list.
	 */
	public class StorageInfo {
		
		//在列表中显示的条目
		private String entry; 
		//条目中选中后的值
		private String entryValue;  
		//存储设备的尺寸
		private long size;
		public String getEntry() {
			return entry;
		}
		public void setEntry(String entry) {
			this.entry = entry;
		}
		public String getEntryValue() {
			return entryValue;
		}
		public void setEntryValue(String entryValue) {
			this.entryValue = entryValue;
		}
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
	}
	
	
	/**
	 * Sorts by size, descending: returning 1 when the second is larger puts it first, so sizes 8
	 * and 32 end up as 32 then 8. Equal sizes return 0, and Collections.sort, being stable, keeps
	 * their discovery order.
	 */
	class StorageInfoComparator implements Comparator{
		public int compare(Object arg0,Object arg1){
			StorageInfo c1 = (StorageInfo)arg0;
			StorageInfo c2 = (StorageInfo)arg1;
			if(c2.getSize()>c1.getSize()) return 1;
			if(c2.getSize()==c1.getSize()) return 0;
			return -1;
		}
	}
	
	/*
	 * 异步加载系统配置信息
	 */
	@SuppressWarnings("deprecation")
	private void init(Context _context){
		
		// Final copy of the parameter, used by the exception handler's toast.
		final Context _cotext = _context;
		
		Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg("正在载入系统配置信息...");
		asynchronous.asyncProcess(new AsyncProcess(){

			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				// Runs off the main thread; the service list and system configs reach the callback
				// through its parameter map under these two keys.
				List<ServiceConfig.ServiceEntrance> servicelist = ServiceConfig.instance(getApplication()).getServiceList();
				SystemConfigs systemConfigs = SystemConfigs.instance(getApplication());
				setCallbackParameter("servicelist",servicelist);
				setCallbackParameter("systemConfigs",systemConfigs);
				return 0;
			}
			
		});
		
		asynchronous.asyncCallback(new AsyncCallback(){
			@Override
			public void callback(Context context,
					Map<String, Object> outputparameter, Message m) {
				// 获取系统信息
				
				List<ServiceConfig.ServiceEntrance> servicelist = (List<ServiceConfig.ServiceEntrance>)outputparameter.get("servicelist");
				// A missing list ends the callback early, leaving the service list unfilled and
				// the shared preference listener unregistered.
				if(servicelist==null)return;
				       

		            // 加载到设置页面中，在加载时要去系统其他配置中去获取可换源的服务商列表(系统其他配置中配置的)
			        ListPreference serviceEntrance_LP = (ListPreference) findPreference(getString(R.string.setting_service_entrance_key));
	                CharSequence[] s_entries = new CharSequence[servicelist.size()];
	                CharSequence[] s_entryValues = new CharSequence[servicelist.size()];
	                
	                for(int i=0;i<servicelist.size();i++) {
	                	s_entries[i] = servicelist.get(i).getName();
	                	s_entryValues[i] = servicelist.get(i).getEntrance();
	                }
	                serviceEntrance_LP.setEntries(s_entries);
			        serviceEntrance_LP.setEntryValues(s_entryValues);
			        // With no matching stored entrance, the first service, if any, is selected and saved.
			        if((serviceEntrance_LP.getEntry()==null || "".equals(serviceEntrance_LP.getEntry())) && s_entries.length > 0) {
	                	serviceEntrance_LP.setSummary(s_entries[0]);
	                	serviceEntrance_LP.setValue(s_entryValues[0] + "");
	                } else {
	                	serviceEntrance_LP.setSummary(serviceEntrance_LP.getEntry());
	                }
			        SharedPreferences prefs; 
			        prefs = PreferenceManager.getDefaultSharedPreferences(
			                PreferenceSettingActivity.this);	
			        // Registered only after the default above is saved, so that write does not
			        // trigger onSharedPreferenceChanged.
			        prefs.registerOnSharedPreferenceChangeListener(PreferenceSettingActivity.this);	
			}
		});
		
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

			@Override
			public void handle(Context context, Exception e, Message m) {
				// Reports a loading failure with a short toast.
				Toast.makeText(_cotext, "载入系统配置信息异常,请检查网络或磁盘状态!", Toast.LENGTH_SHORT).show();
			}
			
		});
		
		asynchronous.start();
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("CheckStartActivity", "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a REQUEST_CODE result with RESULT_OK refreshes the summary; a cancelled result or
		// any other code changes nothing.
		switch (requestCode) {
			case REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					
					// 更新设备码显示
			        Preference cloudshareMachinecode_EP = findPreference(getString(R.string.setting_cloudshare_machinecode_key));
			        // Reads the code again because the cloud-share screen may have changed it
			        // while it was open.
			        String cloudshareMachinecode = PreferenceSetting.getCloudshareMachinecode(getApplication());
			        cloudshareMachinecode_EP.setSummary(StringUtil.genMachineCode(cloudshareMachinecode));  					
				}
				break;
			default:
				break;
		}
	}
    
	
	
}
