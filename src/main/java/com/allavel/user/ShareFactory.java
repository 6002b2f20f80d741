/*
 * Picks a microblog share service by numeric type and pushes content to every account bound in
 * UserService, reporting which ones accepted it. Type 1 maps to SinaWeiboBasicService and 2 to
 * QQWeiboService; any other type yields null, and send swallows the resulting failure so that
 * account simply counts as not shared. Both sync methods give the QQ service its app keys, then
 * call send for each bound account in an Asynchronous task and hand the successes to the callback.
 * videoSyncWeibo is the interactive entry point: it checks login and bindings, lets the user edit
 * the text, then calls the unfiltered sync.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.share.QQWeiboService;
import com.allavel.user.share.SinaWeiboBasicService;

import java.util.ArrayList;
import java.util.Map;

public class ShareFactory {
	private static String TAG = "ShareFactory";
	/**
	 * Eagerly created single instance; the private constructor leaves getInstance as the only way
	 * in.
	 */
	private static final ShareFactory ourInstance = new ShareFactory();

	public static ShareFactory getInstance() {
		return ourInstance;
	}

	private ShareFactory() {
	}

	
	/**
	 * Same mapping as getShareService(int); type 0 and unknown types both return null.
	 */
	public ShareService getShareService(ShareObject  so){
		ShareService shareService=null;		
		 if(so.getSharetype() == 0){
		}else if(so.getSharetype() == 1){
			shareService=SinaWeiboBasicService.getInstance();		
		}else if(so.getSharetype() == 2){
			shareService=QQWeiboService.getInstance();
		}		
		return shareService;
	}
	
	
	public ShareService getShareService(int   sharetype){
		ShareService shareService=null;		
		 if(sharetype == 0){
		}else if(sharetype == 1){
			shareService=SinaWeiboBasicService.getInstance();		
		}else if(sharetype == 2){
			shareService=QQWeiboService.getInstance();
		}		
		return shareService;
	}

	/**
	 * Runs only when the user's sync-action string contains syncaction. The match is a substring
	 * test on its decimal form, so with sa "1,3" an action of 3 syncs while 2 only logs.
	 */
	public void sync(final String content,final int syncaction,final Activity activity,final String imageUrl){		
		Log.v(TAG, "imageUrl:" + imageUrl);
		UserService us = UserService.getInstance();
		if (us != null) {
			String sa = us.getSyncaction();
			if (sa != null && sa.trim().length() != 0) {
				QQWeiboService qQWeiboService = (QQWeiboService)QQWeiboService.getInstance();
				// Initialised before the task starts so the QQ service has its keys when send uses
				// it.
				qQWeiboService.init(BaseInterfaceConstants.QQCUSTOMKEY, BaseInterfaceConstants.QQCUSTOMSECRECT);
		      	    if(sa.indexOf(syncaction+"") > -1){
		      		Asynchronous asynchronous = new Asynchronous(activity);
				asynchronous.asyncProcess(new AsyncProcess() {
					@Override
					public int process(Context _c, Map<String, Object> inputparameter)
							throws Exception {
						
						UserService us = UserService.getInstance();
						
						ArrayList<ShareObject> result = new ArrayList<ShareObject>();
						
						ArrayList<ShareObject> list = us.getShareList();
						ShareContent sc = new ShareContent(content,imageUrl);
						Log.v(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@ list.size():"+(list == null ? 0 : list.size()));
						if(list != null && list.size() > 0){
							for(ShareObject so : list){
							    Log.v(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@ send Sharename"+so.getSharename()+" Sharetype="+so.getSharetype());
							    // A null result means the service failed or threw; only non-null
							    // results count as shared.
							    String res = send(sc,so);
							    Log.v(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@ res"+res);
							   if(res != null){
								   result.add(so);
							   }
							}
						}
			
						setCallbackParameter("result", result);
						return 0;
					}
				});
		
				asynchronous.asyncCallback(new AsyncCallback() {
					@Override
					public void callback(Context _c, Map<String, Object> outputparameter,
							Message m) {
						ArrayList<ShareObject> result = (ArrayList<ShareObject>) outputparameter
								.get("result");
						
						// Nothing is shown when no account succeeded; otherwise the share names
						// follow the prefix, joined by commas, such as "A,B" for two successes.
						if(result != null && result.size() != 0){
							
							UserService us = UserService.getInstance();
							String msg = "成功同步到";
							for(int i=0;i<result.size();i++){
								ShareObject so = result.get(i);
								if(i==0){
									msg += us.getShareName(so.getSharetype());
								}else{
									msg +=","+us.getShareName(so.getSharetype());
								}								
							}
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

							
						}
					}
				});
		
				// Failures in the task are dropped without any message.
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					@Override
					public void handle(Context _c, Exception e, Message m) {
					}
				});
				
				asynchronous.start();
		      	    }else{
		      		Log.v(TAG,"Syncaction is "+syncaction+" sa="+sa);
		      	    }
			}
		}
	}	
	
	/**
	 * Any exception, including a null service for an unmapped type, is printed and turns into a
	 * null result.
	 */
	public String send(ShareContent content,ShareObject so){
		String res = null;
		try{
		ShareService ss = getShareService(so.getSharetype());
		 Log.v(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ShareService "+ss);
		 res =ss.update(so.getShareusername(), so.getSharepassword(), content);
		}catch(Exception e){
			e.printStackTrace();
		}
	
		return res;
	}
	/**
	 * Three outcomes: logged in with bound accounts shows an editor prefilled with content; logged
	 * in without bindings offers to open UserForVideoActivity; not logged in offers
	 * UserLoginActivity, with callBack passed as the "callBackActivity" extra.
	 */
	public void videoSyncWeibo(String content,Activity activity,String callBack){
		UserService us = UserService.getInstance();
		if (us.getUsername() != null && us.getUsername().trim().length() != 0){
			ArrayList<ShareObject> list = us.getShareList();
			if(list != null && list.size() != 0){		
				LayoutInflater factory = LayoutInflater.from(activity);
				final View textEntryView = factory.inflate(R.layout.videosharecontentedit, null);
				EditText share_content_edit = (EditText)textEntryView.findViewById(R.id.share_content_edit);
				share_content_edit.requestFocus();
				share_content_edit.setText(content);
				
				Dialog dialog = new AlertDialog.Builder(activity).setTitle("分享内容")
						 .setView(textEntryView).setPositiveButton(
								R.string.str_ok, new DialogInterface.OnClickListener() {
	
									public void onClick(DialogInterface dialog, int whichButton) {
										

										// The text is read again from the dialog view at click
										// time, so the user's edits are what gets shared.
										EditText share_content_edit = (EditText)textEntryView.findViewById(R.id.share_content_edit);
										String content = share_content_edit.getText().toString();
										if(content != null && content.trim().length() != 0){
											// Shared without an image and without the sync-action
											// filter.
											sync(content,activity,null);
										}else{
											// Blank text shows the login-failed string resource
											// instead of sharing.
											Toast.makeText(
													activity,
													activity.getString(R.string.str_login_failed_msg),
													Toast.LENGTH_SHORT).show();
										}
									}
	
								}).setNegativeButton(R.string.str_cancel,
								new DialogInterface.OnClickListener() {
	
									public void onClick(DialogInterface dialog, int whichButton) {										
									}
	
								}).create();
				dialog.show();
			}else{				
				alert("您还没绑定微博 前往绑定吗?",activity,new DoAfterAlert() {
					@Override
					public void doit() {
						Intent intent = new Intent();
						intent.setClass(activity, UserForVideoActivity.class);
						activity.startActivity(intent);
						
					}
				});			
			}
		}else{
			
			alert("您还没有登录 前往登录吗?",activity,new DoAfterAlert() {
				@Override
				public void doit() {
					Intent intent = new Intent();
					intent.setClass(activity, UserLoginActivity.class);
					intent.putExtra("callBackActivity", callBack);
					activity.startActivity(intent);
			}});
			
		}
		
	}
	/**
	 * Action run when the user confirms an alert.
	 */
	private interface DoAfterAlert {
		public void doit();
	}
	/**
	 * Shows msg as the title of a confirm/cancel dialog; only the confirm button runs
	 * doAfterAlert, and a null action makes it a plain notice.
	 */
	private void alert(String msg,Activity activity,final DoAfterAlert doAfterAlert){		
		 Dialog dialog = new AlertDialog.Builder(activity).setTitle(msg)
				 .setPositiveButton(
						R.string.str_ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								if (doAfterAlert != null)
									doAfterAlert.doit();
							}

						}).setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								
							}

						}).create();
		dialog.show();
		
	}

	/**
	 * Same flow as the filtered sync but always runs, and always reports through an alert: a
	 * failure dialog when nothing was shared, or else the list of services that succeeded.
	 */
	public void sync(final String content,final Activity activity,final String imageUrl){		
		Log.v(TAG, "imageUrl:" + imageUrl);
		UserService us = UserService.getInstance();
		if (us != null) {		
			QQWeiboService qQWeiboService = (QQWeiboService)QQWeiboService.getInstance();
			qQWeiboService.init(BaseInterfaceConstants.QQCUSTOMKEY, BaseInterfaceConstants.QQCUSTOMSECRECT);
		     		Asynchronous asynchronous = new Asynchronous(activity);
				asynchronous.asyncProcess(new AsyncProcess() {
					@Override
					public int process(Context _c, Map<String, Object> inputparameter)
							throws Exception {
						
						UserService us = UserService.getInstance();
						
						ArrayList<ShareObject> result = new ArrayList<ShareObject>();
						
						ArrayList<ShareObject> list = us.getShareList();
						ShareContent sc = new ShareContent(content,imageUrl);
						if(list != null && list.size() > 0){
							for(ShareObject so : list){
							    String res = send(sc,so);
							   if(res != null){
								   result.add(so);
							   }
							}
						}
			
						setCallbackParameter("result", result);
						return 0;
					}
				});
		
				asynchronous.asyncCallback(new AsyncCallback() {
					@Override
					public void callback(Context _c, Map<String, Object> outputparameter,
							Message m) {
						ArrayList<ShareObject> result = (ArrayList<ShareObject>) outputparameter
								.get("result");
						
						// A missing or empty result is treated as a failed share.
						if(result == null || result.size() == 0){
							alert("分享失败",activity,null);
						}else{
							
							UserService us = UserService.getInstance();
							String msg = "成功同步到";
							for(int i=0;i<result.size();i++){
								ShareObject so = result.get(i);
								if(i==0){
									msg += us.getShareName(so.getSharetype());
								}else{
									msg +=","+us.getShareName(so.getSharetype());
								}								
							}
							alert(msg,activity,null);
							

							
						}
					}
				});
		
				// Exceptions from the task produce no dialog.
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					@Override
					public void handle(Context _c, Exception e, Message m) {
					}
				});			
				asynchronous.start();

		}
	}	
	
}
