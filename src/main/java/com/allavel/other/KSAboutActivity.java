/*
 * Shows an about screen for the app passed in the launching intent, derives the user's own invite
 * code from the activation token, and lets the user submit a friend's code or share their own.
 * onCreate reads the token from the active info and turns it into a short code with genInviteCode.
 * It then queues a message whose handler fills the views after onCreate has returned. Submitting a
 * code runs invite, which converts it back to a number with genToken and sends it with the user's
 * token to a log server; an accepted result stores the invite preference as 2, and that value
 * later hides the entry form.
 */
package com.allavel.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.AppActiveUtil;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.ksfamily.KSApp;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KSAboutActivity extends Activity {

	private String TAG = "KSAboutActivity";
	
	private Context _context = null;
	
	private final int MSG_LIST = 0;
	private final int MSG_NETWORK_PROBLEM = 1;
	private final int MSG_PARTNER_SUCC = 2;
	private final int MSG_PARTNER_FAIL = 3;
	
	private KSApp ksAppInfo = null;
	
	private AsyncImageLoader asyncImageLoader = null;
	
	/**
	 * Activation token read from the active info; stays 0 when the info or its key is missing, and
	 * then no invite code is built.
	 */
	private long token = 0;
	
	/**
	 * The user's own invite code shown in the label; left null when token is not positive.
	 */
	private String invitecode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ksabout_activity);
		
		_context = this;
		asyncImageLoader = AsyncImageLoader.instance();
		
		// The launching intent is expected to carry the KSApp under the "ksAppInfo" key.
		ksAppInfo = (KSApp) this.getIntent().getSerializableExtra("ksAppInfo");
		
		if (ksAppInfo != null) {
			// Queued rather than applied directly: the handler runs after onCreate returns, by
			// which time invitecode has been computed below, so the label gets the real code.
			Message m = Message.obtain(myViewUpdateHandler);
			m.what = MSG_LIST;
			m.obj = ksAppInfo;
			m.sendToTarget();
		}
		
		final LinearLayout ksapppartnerLL = (LinearLayout)KSAboutActivity.this.findViewById(R.id.ksapp_partner_layout);
		
		JSONObject activeInfo = AppActiveUtil.getActiveInfo(_context);
		
		if (activeInfo != null)
		try {
			int status = activeInfo.getInt("status");
			String partnerCode = activeInfo.getString("partner");
			// The token is stored as a string and parsed here; a missing key lands in the catch
			// and leaves token at 0.
			token = Long.valueOf(activeInfo.getString("token"));
		} catch (JSONException e) {
			Log.v(TAG, "JSONException = " + e.getMessage());
		}
		
		if (token > 0) {
			invitecode = genInviteCode(token);
		}
		
		// The invite form is hidden when the app already has a partner code or when an earlier
		// accepted submission stored the invite preference as 2; otherwise the button submits
		// whatever is typed.
		if ((ksAppInfo.getPartner() != null && ksAppInfo.getPartner().trim().length() > 0) || PreferenceSetting.getSharedPreferences(getApplication(), "d_mobile_apps_log", "invite", 0) == 2) {
			Log.v(TAG, "client is actived!!!");
			ksapppartnerLL.setVisibility(View.GONE);
		} else {
			final EditText partnerET = (EditText) findViewById(R.id.ksapp_invitecode);
			
			Button activeBTN = (Button) findViewById(R.id.ksapp_invite_btn);
			if (activeBTN != null && partnerET != null) {
				activeBTN.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Trimming and the blank check happen inside invite's background step, not
						// here.
						invite(partnerET.getText().toString());
					}
				});
			}
		}
		
		final Button removeAD_btn = (Button) findViewById(R.id.ksapp_invite_removead_btn);
		removeAD_btn.setText(this.getString(R.string.ksapp_invite_removead));
		removeAD_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Builds a plain-text share whose body fills the {appname}, {invitecode} and
				// {apkdownloadurl} placeholders of the share template, and lets the user pick the
				// target app from a chooser titled with the activity title.
				Intent intent = new Intent(Intent.ACTION_SEND);  
				intent.setType("text/plain");  
				intent.putExtra(Intent.EXTRA_SUBJECT, KSAboutActivity.this.getString(R.string.share_friend));  
				String content = KSAboutActivity.this.getString(R.string.removead_share_content);
				content = StringUtil.replace(content, "{appname}", KSAboutActivity.this.getString(R.string.app_name));
				// The code is rebuilt from the current token; with token 0 genInviteCode gives an
				// empty string.
				content = StringUtil.replace(content, "{invitecode}", genInviteCode(token));
				content = StringUtil.replace(content, "{apkdownloadurl}", KSAboutActivity.this.ksAppInfo.getDownloadurl());
				intent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(Intent.createChooser(intent, getTitle()));
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	
	/**
	 * Created during construction on the main thread, so its messages are handled on the UI
	 * thread; only MSG_LIST is acted on.
	 */
	Handler myViewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_LIST: {
					final KSApp currKSApp = (KSApp)msg.obj;
					if (currKSApp != null){
						ImageView imageView = (ImageView)findViewById(R.id.ksapp_icon);
						if (imageView != null){
							// The icon comes from the ksAppInfo field and the other values from
							// the message's object; onCreate sends that same object.
							imageView.setImageResource(ksAppInfo.getAppicon());
						}
						
						TextView ksappnameTT = (TextView)findViewById(R.id.ksapp_name);
						if (ksappnameTT != null){
							ksappnameTT.setText(currKSApp.getAppname());
						}
						
						TextView ksappversionnameTT = (TextView)findViewById(R.id.ksapp_versionname);
						if (ksappversionnameTT != null){
							// Both the {versionname} and {versioncode} placeholders of the version
							// template are filled in.
							String v = StringUtil.replace(getString(R.string.versionname_text), "{versionname}", currKSApp.getVersionname());
							v = StringUtil.replace(v, "{versioncode}", String.valueOf(currKSApp.getVersioncode()));
							ksappversionnameTT.setText(v);
						}
						
						TextView ksappinvitecodeTT = (TextView)findViewById(R.id.ksapp_invitecode_label);
						if (ksappinvitecodeTT != null){
							// invitecode is still null here when there was no positive token.
							String v = StringUtil.replace(getString(R.string.invitecode_text), "{invitecode}", invitecode);
							ksappinvitecodeTT.setText(v);
						}
						
						TextView ksappdescriptionTT = (TextView)findViewById(R.id.ksapp_description);
						if (ksappdescriptionTT != null){
							ksappdescriptionTT.setText(currKSApp.getDescription());
						}
						
						((LinearLayout)findViewById(R.id.loadProgress)).setVisibility(View.GONE);
					}
					
				} break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * With value true, inserts are replaced by an empty string and deletions return the removed
	 * text from dst, so the field can't be edited; with false the filter returns null and every
	 * change is accepted.
	 */
	private void lockEditText(final EditText editText, boolean value) {
		if (value) {
			editText.setFilters(new InputFilter[]{
	            	new InputFilter()
		            {
		               public CharSequence filter(CharSequence src,int start,
		            		   int end,Spanned dst,int dstart,int dend)
		               {
		               	if(src.length()<1){
		               		return dst.subSequence(dstart,dend);
		               	}
		               	return "";
		               }
		            }
	        	});
		} else {
			editText.setFilters(new InputFilter[]{
	            	new InputFilter()
		            {
		               public CharSequence filter(CharSequence src,int start,
		            		   int end,Spanned dst,int dstart,int dend)
		               {
		               	return null;
		               }
		            }
	        	});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.ksfamilymenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_back: {
				// The back item reuses backListener, which only finishes the activity; the view
				// passed in is not used.
				backListener.onClick(getCurrentFocus());
				result = true;
			} break;
			default:
				result = super.onOptionsItemSelected(item);		
		}
		return result;
	}
	
	OnClickListener backListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			KSAboutActivity.this.finish();
		}
	};
	
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
	
	// Submits the entered invite code to the log server
	private void invite(final String inviteCode) {
		// The work runs in three parts: process builds and fetches the request, callback shows the
		// result, and the exception handler reports failures such as network or JSON errors.
		final Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg("正在提交邀请码...");
		asynchronous.asyncProcess(new AsyncProcess() {

			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				// Blank input short-circuits with resultcode -1 and sends no request; the callback
				// turns that into a prompt toast.
				if (inviteCode == null || inviteCode.trim().length() == 0) {
					setCallbackParameter("resultcode", -1);
					return 0;
				}
				String inviteurl = StringUtil.replace("http://log.example/ksapps/kslog/i.jsp?action={action}&appCode={packageName}&ic={inviteCode}&token={token}", "{action}", "invite");
				inviteurl = StringUtil.replace(inviteurl, "{packageName}", _context.getPackageName());
				
				// The typed code is converted back to the inviter's token, so the server receives
				// two numbers; an undecodable code becomes 0. For example, "c1p67890" is sent as
				// 1234567890.
				inviteurl = StringUtil.replace(inviteurl, "{inviteCode}", String.valueOf(genToken(inviteCode)));
				String url = StringUtil.replace(inviteurl, "{token}", String.valueOf(token));
				String jsonString = StringUtil.getStringFromURL(url);
				JSONObject jsonObject = new JSONObject(jsonString);
				// getInt and getString throw on missing keys, and the exception handler then shows
				// the failure toast.
				setCallbackParameter("resultcode", jsonObject.getInt("resultcode"));
				setCallbackParameter("resultmsg", jsonObject.getString("resultmsg"));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {

			@Override
			public void callback(Context _context,
					Map<String, Object> outputparameter, Message msg) {
				int resultcode = (Integer) outputparameter.get("resultcode");
				if (resultcode == -1) {
					Toast.makeText(
							_context,
							"请输入您收到的邀请码",
							Toast.LENGTH_LONG).show();
				} else {
					String resultmsg = (String)outputparameter.get("resultmsg");
					Toast.makeText(
							_context,
							resultmsg,
							Toast.LENGTH_LONG).show();
					
					// Codes 0 and 1 both count as accepted: the preference checked in onCreate is
					// set to 2 and the form is hidden at once.
					if (resultcode == 0 || resultcode == 1) {
						PreferenceSetting.setSharedPreferences(KSAboutActivity.this.getApplication(), "d_mobile_apps_log", "invite", 2);
						final LinearLayout ksapppartnerLL = (LinearLayout)KSAboutActivity.this.findViewById(R.id.ksapp_partner_layout);
						if (ksapppartnerLL != null) {
							ksapppartnerLL.setVisibility(View.GONE);
						}
					}
				}
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {

			@Override
			public void handle(Context _context, Exception e,
					Message msg) {
			   Toast.makeText(
						_context,
						"邀请码提交失败，请检查网络",
						Toast.LENGTH_LONG).show();
			}
		});
		asynchronous.start();
	}
	
	// First five digits of the token in base 32, followed by the remaining digits
	private String genInviteCode(long token) {
		// Example: in token 1234567890 the digits "12345" become "c1p" in base 32, giving
		// "c1p67890". A token with fewer than five digits throws in substring, and the empty
		// result is returned.
		String result = "";
		try {			
			String t = String.valueOf(token);
			String code = t.substring(0, 5);
			String p = Long.toString(Long.valueOf(code), 32);
			result =  p + t.substring(5, t.length());
		} catch (Exception e) {
		}
		return result;
	}
	
	// Decodes the base-32 characters back to the five digits: three characters give 10000 to
	// 32767, four the rest
	private long genToken(String inviteCode) {
		long result = 0;
		try {
			String s = inviteCode.toLowerCase();
			// The five digits lie between 10000 and 99999. Three base-32 characters reach at most
			// 32767, so a three-character prefix worth 10000 or more means a three-character code.
			// A four-character code's first three characters stay below 10000: 40000 is "1720",
			// whose prefix "172" is 1250.
			int n = Long.parseLong(s.substring(0, 3), 32) < 10000 ? 4 : 3;
			String p = String.valueOf(Long.parseLong(s.substring(0, n), 32));
			// Any parse failure, including a code shorter than its prefix, returns 0.
			result = Long.valueOf(p + s.substring(n, s.length()));
		} catch (Exception e) {
		}
		return result;
	}
}
