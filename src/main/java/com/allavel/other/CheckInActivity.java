/*
 * Shows a paged list of check-in entries for one video asset, lets the signed-in user submit a
 * check-in with an optional comment and optional sharing through two checkboxes, and lets them act
 * on other users' entries. onCreate builds the asset from intent extras and a first query URL,
 * then getData fetches JSON on a worker thread, parses it with getJsonList and posts it to
 * updateListViewHandler. Scrolling to the end calls getData(false), which advances the static
 * parseurl. Submitting runs HintCommentOnclick on an Asynchronous worker, whose status code goes
 * to updateCheckinHandler, while item-dialog results go to friendHandler.
 */
package com.allavel.other;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.ConvertUtil;
import com.allavel.common.DateUtil;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.UserService;
import com.allavel.user.message.UserMessageDetailActivity;
import com.allavel.user.message.UserMessageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInActivity extends ListActivity {
	
	private final String TAG = "CheckInActivity";


	/**
	 * These are the Message.what codes that HintCommentOnclick posts to updateCheckinHandler,
	 * which switches on them. getCheckInUrl and sendShareWeibo return values that land in the same
	 * code, so their results must use these numbers.
	 */
	private final int CHECKIN_STATUS_SUCC = 0;
	private final int CHECKIN_STATUS_FAIL = 1;
	private final int CHECKIN_STATUS_REPEAT = 2;
	private final int CHECKIN_STATUS_UNKNOWNUSERNAME = 3;
	
	/**
	 * Codes 4 to 8 are also passed unchanged to getCheckInToast, which picks the toast shown.
	 */
	private final int CHECKIN_STATUS_NOLOGIN = 4;
	private final int CHECKIN_SINAWEIBO_NOBINDING = 5;
	private final int CHECKIN_QQWEIBO_NOBINDING = 6;
	private final int CHECKIN_QQSENDWEIBO_FALL = 7;
	private final int CHECKIN_SINASENDWEIBO_FALL = 8;

	/**
	 * These are the what codes for updateListViewHandler. MSG_SHOW_LIST appends a first page or
	 * reports a failed fetch, and MSG_ADD_LIST appends a following page.
	 */
	private final int MSG_ADD_LIST = 0;
	private final int MSG_SHOW_LIST = 1;
	
	/**
	 * This static reference is read by friendHandler, updateCheckinHandler and the item-click
	 * listener. onCreate resets it to null and keeps its adapter in a local variable, so it is set
	 * only once updateListViewHandler handles MSG_SHOW_LIST or a successful check-in builds a new
	 * adapter.
	 */
	private static CheckinAdapter checkinAdapter = null;
	
	/**
	 * This is filled on a worker thread by SubReadText. Being static, it outlives this instance,
	 * and isHintArray reuses it without re-reading.
	 */
	private static String[] hint_text_commentArray = null;
	private static Button hint_text_content_btn = null;
	private static String[] friend_text_Array = null;
	/**
	 * This is the URL of the page to fetch next. onCreate sets it to the first page, and each
	 * getData(false) replaces it with ResultParseurl(parseurl, current row count) before fetching.
	 */
	private static String parseurl = "";
	/**
	 * This holds the text of the last submitted check-in, which checkinOnClickListener passes to
	 * isRepeatCheckin. onResume clears it.
	 */
	private static String comments = "";

	private CheckInActivity _context = null;
	/**
	 * This list is given to the adapter in onCreate, but getJsonList reassigns the field to each
	 * freshly parsed page. After a fetch it refers to the last page and is no longer the adapter's
	 * backing list.
	 */
	private ArrayList<CheckIn> mylist;

	/**
	 * getCheckInUrl builds this to mirror the values it posts. It is sent as msgObj to
	 * updateCheckinHandler, which inserts it into the list on success.
	 */
	private CheckIn checkIn;
	private VideoAsset asset;

	/**
	 * The footer holds the listLoading spinner. getData shows it when a fetch starts and
	 * updateListViewHandler hides it.
	 */
	private View footer ;// 加载进度

	CheckBox sinaShareCb;
	CheckBox qqShareCb;
	
	/**
	 * This comes from the intent or from isLogin. Joined with assetKey as username_assetKey, it
	 * forms the preferences key used for the repeat check and cleared on failures.
	 */
	private String username = "";
	private String assetKey = "";
	/**
	 * This preferences file holds the share flags sinashareflag and qqshareflag, and the
	 * username_assetKey entries.
	 */
	private final String PREFENAME = "com.allavel.checkin";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkindialog);
		mylist = new ArrayList<CheckIn>();
		checkIn = null;
		checkinAdapter = null;
		_context = this;
		CheckInMethods checkinservice = CheckInMethods.getInstance();

		friend_text_Array = _context.getResources().getStringArray(
				R.array.friend_text_array);
		// The footer is added before setListAdapter because older Android releases reject
		// addFooterView after an adapter is set. It also counts in getListView().getCount(), which
		// is why updateListViewHandler subtracts 1.
		footer = View.inflate(_context, R.layout.listfooter, null) ;
		getListView().setFooterDividersEnabled(false) ;
		getListView().addFooterView(footer) ;

		// Get data of bundle.
		long itemid = getIntent().getLongExtra("itemid", 0);
		// Missing long extras default to 0, and getCheckInUrl sends any id that is 0 or more, so 0
		// is posted for an absent id.
		long assetid = getIntent().getLongExtra("assetid", 0);
		String assetname = getIntent().getStringExtra("assetname");
		String assetcode = getIntent().getStringExtra("assetcode");
		String assettype = getIntent().getStringExtra("assettype");
		String bigimageurl = getIntent().getStringExtra("bigimageurl");
		
		this.assetKey = getIntent().getStringExtra("assetKey");
		this.username = getIntent().getStringExtra("username");
		// fall back to the logged-in user
		if (this.username == null || "".equals(this.username.trim())) {
			this.username = checkinservice.isLogin(_context);
		}
		
		asset = new VideoAsset();
		asset.setItemId(itemid);
		asset.setAssetId(assetid);
		asset.setAssetName(assetname);
		asset.setAssetCode(assetcode);
		asset.setAssetType(assettype);
		asset.setBigImageUrl(bigimageurl);
		asset.setAssetKey(this.assetKey);

		TextView assetnameet = (TextView) findViewById(R.id.assetnameet);
		assetnameet.setText(assetname);

		// This builds the first-page URL, with 0 and 20 as its last two arguments. getData(true)
		// fetches it unchanged.
		String url = checkinservice.QueryUrl(
				BaseInterfaceConstants.CHECKIN_SEARCH_PREFIXURL, asset, 0, 20);
		parseurl = null;
		parseurl = url;
		// This local shadows the static checkinAdapter field, so the field stays null here.
		CheckinAdapter checkinAdapter = new CheckinAdapter(this,
				R.layout.checkindialog, mylist);
		setListAdapter(checkinAdapter);
		// This is the first fetch with refresh true, so its result arrives as MSG_SHOW_LIST.
		getData(true, _context);
		this.beginCheckInOnclik();
		getListView().setOnItemClickListener(this.FriendOnItemClickListener);
		getListView().setOnScrollListener(this.onScrollListener) ;
		// This must run before any submit, because HintCommentOnclick reads sinaShareCb and
		// qqShareCb, which are assigned here.
		shareWeiboCheckbox();
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "---------onResume---------------");
		// Clearing the last-submitted text means the comparison in checkinOnClickListener starts
		// fresh after each resume.
		comments = "";
		// isHintArray starts a background read and returns the field right away, so on a first
		// call this is usually still null. The hint button reads the static field itself and sees
		// the array once the thread has stored it.
		hint_text_commentArray = isHintArray(BaseInterfaceConstants.CHECKIN_HINT_CONTENTURL);
		hint_text_content_btn = (Button) findViewById(R.id.checkin_hint_content_button);
		hint_text_content_btn.setOnClickListener(hinthintContentbtnOnListener);
		// Re-resolving an empty username here picks up a login done while this activity was
		// paused.
		if (this.username == null || "".equals(this.username.trim())) {
			this.username = CheckInMethods.getInstance().isLogin(_context);
		}
		Log.v(TAG, "LoginName = " + username);
		super.onResume();
	}


	/**
	 * Runs the check-in and any requested shares off the UI thread, then forwards one status code
	 * and the built CheckIn to updateCheckinHandler. The typed text is read on the UI thread
	 * before the worker starts.
	 */
	private void HintCommentOnclick() {
		String Str = "";
		EditText Et = (EditText) _context.findViewById(R.id.checkin_content);
		if (Et == null) {
			Str = "";
		} else {
			Str = Et.getText().toString();
		}
		final String str = Str;

		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg("正在签到中,请稍等...");
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context context,
					Map<String, Object> inputparameter) throws Exception {
				// Starts as 1, which is CHECKIN_STATUS_FAIL, so a path that sets nothing reports
				// failure.
				int checkin_status = 1;
				int sinastatus = 0;
				int qqstatus = 0;
				CheckInMethods cms = CheckInMethods.getInstance();
				if (username != null && !"".equals(username.trim())) { // 首先判断用户是否登录
					// qqstatus is still 0 here, so the first check depends only on its checkbox.
					// The qq check runs only when the sina check returned 0, so a nonzero sina
					// result skips it.
					if (sinaShareCb.isChecked() && qqstatus == 0) {
						sinastatus = cms.checkBinding(1);
					}
					if (qqShareCb.isChecked() && sinastatus == 0) {
						qqstatus = cms.checkBinding(2);
					}
					// The check-in itself is posted only when every binding check that ran
					// returned 0.
					if (qqstatus == 0 && sinastatus == 0) {

						String key = username + "_" + assetKey;
						Application app = getApplication();
						// A true result reports CHECKIN_STATUS_REPEAT and returns early, so
						// neither share runs.
						if (cms.isNotRepeatCheckin(
								2, app, PREFENAME,
								key, 1)) {
							checkin_status = CHECKIN_STATUS_REPEAT;
							setCallbackParameter("msgType", checkin_status);
							setCallbackParameter("msgObj", checkIn);
							return 0;
						} else {
							// The count from checkinCount and the typed text go to isNullcomments,
							// whose result is the comment actually posted. Its last argument is
							// the string resource checkin_isnull_comments.
							int count = cms.checkinCount(app, PREFENAME, key,
									1);
							String comment = cms.isNullcomments(username,
									count, str, asset,
									getString(R.string.checkin_isnull_comments));
							// A FAIL result returns at once and skips sharing. Any other value
							// falls through and may be overwritten by a share result below.
							checkin_status = getCheckInUrl(asset, username,
									comment);
							if (checkin_status == CHECKIN_STATUS_FAIL) {
								setCallbackParameter("msgType", checkin_status);
								setCallbackParameter("msgObj", checkIn);
								return 0;
							}
						}
					}
				} else {
					// With no user, processing still continues into the share block, where the
					// same condition sets NOLOGIN again.
					checkin_status = CHECKIN_STATUS_NOLOGIN;
				}
				// 分享微博处理
				String app_name = getString(getApplicationInfo().labelRes);
				CheckInMethods cm = CheckInMethods.getInstance();
				// A successful bound share replaces the check-in status with the sendShareWeibo
				// result and persists sinashareflag, which shareWeiboCheckbox uses to pre-check
				// the box next time. For example, a check-in returning 0 followed by a share
				// returning 8 posts 8.
				if (sinaShareCb.isChecked() && sinastatus == 0) {
					checkin_status = cm.sendShareWeibo(asset,
							1, app_name,
							checkIn,_context);
					PreferenceSetting.setSharedPreferences(getApplication(),
							PREFENAME, "sinashareflag", true);
				} else if ("".equals(username.trim()) || username == null) {
					checkin_status = CHECKIN_STATUS_NOLOGIN;
				} else {
					// sinastatus is nonzero only when the box was checked and the binding check
					// failed. That case posts NOBINDING and skips the qq share.
					if (sinastatus != 0) {
						checkin_status = CHECKIN_SINAWEIBO_NOBINDING;
						setCallbackParameter("msgType", checkin_status);
						setCallbackParameter("msgObj", checkIn);
						return 0;
					}
				}
				// When both shares run, the qq result is the one posted, because it is assigned
				// last.
				if (qqShareCb.isChecked() && qqstatus == 0) {
					checkin_status = cm.sendShareWeibo(asset,
							2, app_name,
							checkIn,_context);
					PreferenceSetting.setSharedPreferences(getApplication(),
							PREFENAME, "qqshareflag", true);
				} else if ("".equals(username.trim()) || username == null) {
					checkin_status = CHECKIN_STATUS_NOLOGIN;
				} else {
					if (qqstatus != 0) {
						checkin_status = CHECKIN_QQWEIBO_NOBINDING;
						setCallbackParameter("msgType", checkin_status);
						setCallbackParameter("msgObj", checkIn);
						return 0;
					}
				}

				setCallbackParameter("msgType", checkin_status);
				setCallbackParameter("msgObj", checkIn);
				return 0;
			}
		});
		// The callback copies msgType into Message.what and msgObj into Message.obj for
		// updateCheckinHandler's switch.
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter,
					Message m) {
				int msgType = (Integer)outputparameter.get("msgType");
				CheckIn checkIn = (CheckIn)outputparameter.get("msgObj");
				Message ms = Message.obtain(updateCheckinHandler);
				ms.what = msgType;
				ms.obj = checkIn;
				ms.sendToTarget();
			}
		});
		// Any exception thrown in process is shown as a long toast of its message, and no status
		// message is posted.
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context _context, Exception e, Message m) {
				Toast.makeText(_context,
						e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		});
		asynchronous.start();
		
	}
	
	private void shareWeiboCheckbox() { // 各选项合适的处理
		// Both boxes are restored from flags written after successful shares, which default to
		// false. The listener is attached only after setChecked, so restoring the state does not
		// trigger checkBindShare.
		sinaShareCb = (CheckBox) findViewById(R.id.checkin_sinaweibo_cbox);
		qqShareCb = (CheckBox) findViewById(R.id.checkin_qqweibo_cbox);
		SharedPreferences weiboStatusSp = getSharedPreferences(PREFENAME,
				Context.MODE_PRIVATE);
		boolean issinaflag = weiboStatusSp.getBoolean("sinashareflag", false);
		boolean isqqflag = weiboStatusSp.getBoolean("qqshareflag", false);
		if (issinaflag) {
			sinaShareCb.setChecked(issinaflag);
		}
		if (isqqflag) {
			qqShareCb.setChecked(isqqflag);
		}

		sinaShareCb.setOnCheckedChangeListener(weiboCheckboxListener);
		qqShareCb.setOnCheckedChangeListener(weiboCheckboxListener);

	}
	
	/**
	 * Any change to either box calls checkBindShare with both boxes and the current username.
	 */
	private CompoundButton.OnCheckedChangeListener weiboCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			CheckInMethods.getInstance().checkBindShare(CheckInActivity.this,
					sinaShareCb, qqShareCb, username);
		}
	};


	/**
	 * Wires the submit button to checkinOnClickListener and the arrow image to a toggle of the
	 * hidelinear panel.
	 */
	public void beginCheckInOnclik() {
		Button submitBtn = (Button) _context
				.findViewById(R.id.checkin_submitbtn);
		ImageView hidelinearImage = (ImageView) _context
				.findViewById(R.id.hideconent);

		submitBtn.setOnClickListener(checkinOnClickListener);
		hidelinearImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					ImageView im = (ImageView) findViewById(R.id.hideconent);
					LinearLayout hidelinear = (LinearLayout) findViewById(R.id.hidelinear);
					// This toggles only between GONE and VISIBLE, swapping the arrow drawable each
					// time. An INVISIBLE panel matches neither branch and is left alone, and
					// exceptions are ignored.
					if (hidelinear.getVisibility() == View.GONE
							&& hidelinear != null) {
						im.setImageResource(R.drawable.hidecheckin_up);
						hidelinear.setVisibility(View.VISIBLE);
					} else if (hidelinear.getVisibility() == View.VISIBLE
							&& hidelinear != null) {
						im.setImageResource(R.drawable.hidecheckin_down);
						hidelinear.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Turns each JSON object into a CheckIn and also stores the result in mylist. On JSONException
	 * it returns null, which getData forwards as msg.obj, and both handler branches skip a null
	 * list.
	 */
	public ArrayList<CheckIn> getJsonList(JSONArray jsonArray) {
		try {
			mylist = new ArrayList<CheckIn>();
			CheckInMethods checkinservice = CheckInMethods.getInstance();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject checkinContent = (JSONObject) jsonArray.get(i);
				CheckIn _checkin = new CheckIn();

				String currDate = checkinservice.getJsonStr(checkinContent,
						"createtime");
				// This cuts createtime two characters after its last '-'. For a value shaped
				// yyyy-MM-dd HH:mm:ss, the last '-' is at index 7 and substring(0, 10) keeps
				// yyyy-MM-dd, the same shape updateCheckinHandler stamps on new entries.
				currDate = currDate.substring(0,
						currDate.lastIndexOf("-") + 3);

				_checkin.setUsername(checkinservice.getJsonStr(
						checkinContent, "username"));
				_checkin.setCreatetime(currDate);
				_checkin.setText_comments(checkinservice.getJsonStr(
						checkinContent, "text_comments"));
				// id, useful and useless each go through ConvertUtil.NVL with 0 as the second
				// argument.
				_checkin.setId(ConvertUtil.NVL(checkinservice.getJsonStr(
						checkinContent, "id"), 0));
				_checkin.setUseful(ConvertUtil.NVL(checkinservice.getJsonStr(
						checkinContent, "useful"), 0));
				_checkin.setUseless(ConvertUtil
						.NVL(checkinservice.getJsonStr(checkinContent,
								"useless"), 0));

				mylist.add(_checkin);
			}
			return mylist;

		} catch (JSONException ex) {
			return null;
		}
	}


	/**
	 * Posts the check-in parameters to CHECKIN_ADD_PREFIXURL and fills the checkIn field with the
	 * same values. It returns the getFromUrltoPost result, CHECKIN_STATUS_NOLOGIN when there is no
	 * user, or 1 when the asset is null or any exception is caught.
	 */
	public int getCheckInUrl(VideoAsset asset, String username,
			String text_comments) {
		int Checkin_status = 1;
		try {
			// The buffer holds only the prefix URL, and every parameter travels in the map.
			StringBuffer buffer = new StringBuffer();
			Map<String, Object> parms = new HashMap<String, Object>();
			String checkin_addprefixUrl = BaseInterfaceConstants.CHECKIN_ADD_PREFIXURL;
			buffer.append(checkin_addprefixUrl);
			CheckInMethods cm = CheckInMethods.getInstance();
			if (username != null && !"".equals(username.trim())) { // 首先判断用户是否登录
				if (asset != null) {
					checkIn = new CheckIn();
					// Ids of 0 or more are included, so an id defaulted to 0 from the intent is
					// still sent.
					if (asset.getAssetId() >= 0) {
						parms.put("assetid", asset.getAssetId());
						checkIn.setAssetid(asset.getAssetId());
					}
					if (asset.getItemId() >= 0) {
						parms.put("itemid", asset.getItemId());
						checkIn.setItemid(asset.getItemId());
					}
					// Text fields are sent only when non-blank after trimming. username, assetname
					// and text_comments use the one-argument URLEncoder.encode, which uses the
					// platform default encoding. text_comments is tested trimmed but encoded
					// untrimmed, so a comment of only spaces is left out entirely.
					if (!"".equals(asset.getAssetType().trim())
							&& asset.getAssetType() != null) {
						parms.put("assettype", asset.getAssetType().trim());
						checkIn.setAssettype(asset.getAssetType().trim());
					}
					if (!"".equals(asset.getAssetCode().trim())
							&& asset.getAssetCode() != null) {
						parms.put("assetcode", asset.getAssetCode().trim());
						checkIn.setAssetcode(asset.getAssetCode().trim());
					}
					if (!"".equals(username.trim()) && username != null) {
						parms.put("username",
								java.net.URLEncoder.encode(username.trim()));
						// The CheckIn keeps the raw username, while the posted value is trimmed
						// and encoded.
						checkIn.setUsername(username);
					}
					if (!"".equals(asset.getAssetName().trim())
							&& asset.getAssetName() != null) {
						parms.put("assetname", java.net.URLEncoder
								.encode(asset.getAssetName().trim()));
					}
					if (!"".equals(text_comments.trim())
							&& text_comments != null) {
						parms.put("text_comments",
								java.net.URLEncoder.encode(text_comments));
						checkIn.setText_comments(text_comments);
					}
					// mac and deviceid are added only when the lookups return non-null values.
					String mac = cm.getLocalMacAddress(_context);
					String deviceid = cm.getLocaldeviceId(_context);
					if (mac != null) {
						parms.put("mac", mac);
					}
					if (deviceid != null) {
						parms.put("deviceid", deviceid);
					}
					// assetKey is recorded only on the CheckIn and is never posted.
					if (!"".equals(asset.getAssetKey()) && asset != null) {
						checkIn.setAssetKey(asset.getAssetKey().trim());
					}
					Checkin_status = CheckInMethods.getInstance()
							.getFromUrltoPost(buffer.toString(), parms);

				}
			} else {
				Checkin_status = CHECKIN_STATUS_NOLOGIN;
			}

		} catch (Exception c) {
		}
		return Checkin_status;
	}

	/**
	 * Fetches one page on a new thread. When refresh is true it uses parseurl as it stands and
	 * posts MSG_SHOW_LIST. When false it first advances parseurl using the adapter's row count and
	 * posts MSG_ADD_LIST. getListAdapter returns the adapter that was set, so the footer is not
	 * counted.
	 */
	protected void getData(boolean refresh, Context context) {
		_context = (CheckInActivity) context;
		// Shows the footer spinner before the fetch, and both handler branches hide it again.
		if (footer.findViewById(R.id.listLoading).getVisibility() == View.GONE) {
			footer.findViewById(R.id.listLoading).setVisibility(View.VISIBLE);
		}
		Thread t = new Thread() {
			public void run() {
				CheckInMethods methods = new CheckInMethods() ;
				if (refresh == false) {
					parseurl = methods.ResultParseurl(parseurl, getListAdapter().getCount());
				}
				JSONArray _jsonArray = methods.getJsonArray(parseurl);
				// A null array is still reported as MSG_SHOW_LIST with no list, so the handler
				// hides the spinner and updates only the empty-list text.
				if (_jsonArray == null) {
					Message msg = Message.obtain(updateListViewHandler);
					msg.arg1 = 2;
					msg.what = MSG_SHOW_LIST ;
					msg.sendToTarget();
					
				} else {
					ArrayList<CheckIn> arrList = getJsonList(_jsonArray);
					Message msg = Message.obtain(updateListViewHandler);
					msg.obj = arrList;
					if (refresh == false) {
						msg.what = MSG_ADD_LIST;
					} else {
						msg.what = MSG_SHOW_LIST;
					}
					msg.sendToTarget();
				}
			}
		};
		t.start();
		Log.v(TAG,"end getData ....") ;
	}

	/**
	 * Reads the hint file on a new thread and splits it on "####". For example, a####b gives {a,
	 * b}. Empty text, text without the separator, or any exception leaves the array null. The
	 * synchronized modifier covers only starting the thread.
	 */
	public synchronized void SubReadText(final String urlPath) {
		Thread t = new Thread() {
			public void run() {
				try {
					CheckInMethods checkin = CheckInMethods.getInstance();
					String read = checkin.getYCFile(urlPath);
					if (!"".equals(read.trim()) && read.contains("####")) {
						hint_text_commentArray = read.split("####");
					} else {
						hint_text_commentArray = null;
					}

				} catch (Exception e) {
					hint_text_commentArray = null;
				}
			}
		};
		t.start();
	}

	/**
	 * Returns the cached array, or starts SubReadText and returns the field's current value, which
	 * the new thread has usually not set yet.
	 */
	public String[] isHintArray(String urlPath) {
		String[] hint;
		if (hint_text_commentArray != null) {
			hint = hint_text_commentArray;
		} else {
			SubReadText(urlPath);
			hint = hint_text_commentArray;
		}

		return hint;
	}

	/**
	 * Keeps its own reference to the list it was given, and add, set, getCount and getItem work on
	 * that list directly. Callers must therefore call notifyDataSetChanged themselves after
	 * changing it, as every caller in this activity does.
	 */
	class CheckinAdapter extends ArrayAdapter<CheckIn> {

		private Context _context = null;
		private List<CheckIn> _item = null;

		public CheckinAdapter(Context context, int textViewResourceId,
				List<CheckIn> item) {
			super(context, textViewResourceId, item);
			this._item = item;
			this._context = context;
		}

		@Override
		public void add(CheckIn checkin) {
			if (this._item == null) {
				this._item = new ArrayList<CheckIn>();
			}
			this._item.add(checkin);
		}

		/**
		 * Used by updateCheckinHandler to place a new check-in at index 0, the top of the list.
		 */
		public void add(int index, CheckIn checkin) {
			this._item.add(index, checkin);
		}

		public void set(int index, CheckIn checkIn) {
			this._item.set(index, checkIn);
		}

		@Override
		public int getCount() {
			return _item == null ? 0 : _item.size();
		}

		@Override
		public CheckIn getItem(int position) {
			return this._item.get(position);
		}

		@Override
		public View getView(int position, View _convertView, ViewGroup parent) {
			// A recycled row view is reused, and checkin_listview is inflated only when none is
			// supplied.
			if (_convertView == null) {
				LayoutInflater factory = LayoutInflater.from(_context);
				View textEntryView = factory.inflate(
						R.layout.checkin_listview, null);
				_convertView = textEntryView;
			}
			CheckIn checkin = this._item.get(position);
			if (checkin != null) {
				TextView nametv = (TextView) _convertView
						.findViewById(R.id.unametx);
				if (nametv != null) {
					String name = checkin.getUsername().trim();
					nametv.setText(name);
				}
				TextView checkincreatetime = (TextView) _convertView
						.findViewById(R.id.checkincreatetime);
				if (checkincreatetime != null) {
					String createtime = checkin.getCreatetime();
					checkincreatetime.setText(createtime);
				}
				TextView text_comments = (TextView) _convertView
						.findViewById(R.id.text_comments);
				if (text_comments != null) {
					String tc = checkin.getText_comments();
					text_comments.setText(tc);
				}
				TextView usefulView = (TextView) _convertView
						.findViewById(R.id.useful);
				if (usefulView != null) {
					long useful = checkin.getUseful();
					// Counts above 99 are capped for display, so 150 shows as 99+ and 42 shows as
					// 42.
					if (useful > 99) {
						usefulView.setText("99+");
					} else {
						usefulView.setText(useful + "");
					}
				}
				TextView uselessView = (TextView) _convertView
						.findViewById(R.id.useless);
				if (uselessView != null) {
					long useless = checkin.getUseless();
					if (useless > 99) {
						uselessView.setText("99+");
					} else {
						uselessView.setText(useless + "");
					}
				}
			}
			return _convertView;
		}
	}

	//添加好友，查看吐槽，有用，没用监听
	AdapterView.OnItemClickListener FriendOnItemClickListener = new AdapterView.OnItemClickListener() {
		// Clicking the footer gives a position equal to the row count, so getItem throws and the
		// catch substitutes an empty CheckIn. The same happens while checkinAdapter is still null.
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			CheckIn itemCheckin = null;
			try {
				itemCheckin = checkinAdapter.getItem(position);
			} catch (Exception e) {
				itemCheckin = new CheckIn();
			}
			final CheckIn friendCheckIn = itemCheckin;
			// Only entries by another user with a non-blank name open the dialog, and the user's
			// own entries are ignored.
			if (!friendCheckIn.getUsername().trim().equals(username.trim())
					&& !friendCheckIn.getUsername().trim().equals("")) {
				if ("".equals(username)) {
					CheckInMethods.getInstance().getCheckInToast(
							CHECKIN_STATUS_NOLOGIN, _context);
				} else {
					final String url = BaseInterfaceConstants.CHECKIN_ADDCOMMENT_PREFIXURL;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							_context);
					builder.setTitle(friendCheckIn.getUsername());
					// Choice 0 adds the friend, 1 opens UserMessageDetailActivity with type "0"
					// and fromUser, 2 posts a useful vote and 3 a useless vote. Results reach
					// friendHandler with what 0, 2 or 3, and the vote cases carry the row position
					// so the count can be raised.
					builder.setItems(friend_text_Array,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										Asynchronous asynchronous = new Asynchronous(CheckInActivity.this);
										asynchronous.setLoadingMsg("正在添加好友,请稍等...");
										asynchronous.asyncProcess(new AsyncProcess() {
											public int process(Context context, Map<String, Object> inputparameter) throws Exception {
												// An empty reply is only logged and is still
												// forwarded, and friendHandler treats anything other
												// than "ok" as failure.
												String res = UserMessageService.getInstance().addFriends(friendCheckIn.getUsername(), CheckInActivity.this);
												if (res == null ||res.trim().length() == 0) {
													Log.v(TAG,"----[failed response is null! res]------:"+res);
												}
												setCallbackParameter("result", res);
												return 0;
											}
										});
										asynchronous.asyncCallback(new AsyncCallback() {
											public void callback(Context context, Map<String, Object> outputparameter, Message m) {
												String res = (String)outputparameter.get("result");
												Message ms = Message.obtain(friendHandler);
												ms.what = 0;
												ms.obj = res;
												ms.sendToTarget();
											}
										});
										asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
											public void handle(Context _context, Exception e, Message m) {
												Toast.makeText(_context, e.getMessage(),Toast.LENGTH_LONG).show();
											}
										});
										asynchronous.start();
										break;
									case 1:
										Intent intent = new Intent();
										intent.setClass(_context,UserMessageDetailActivity.class);
										intent.putExtra("type", "0");
										intent.putExtra("fromUser",friendCheckIn.getUsername());
										startActivity(intent);
										break;
									case 2:
										Asynchronous asynchronou = new Asynchronous(CheckInActivity.this);
										asynchronou.asyncProcess(new AsyncProcess() {
											public int process(Context context, Map<String, Object> inputparameter) throws Exception {
												String res = CheckInMethods.getInstance().addComment(getApplication(),PREFENAME,_context, url,friendCheckIn,
																"useful");
												setCallbackParameter("res", res);
												setCallbackParameter("index", position);
												return 0;
											}
										});
										asynchronou.asyncCallback(new AsyncCallback() {
											public void callback(Context context, Map<String, Object> outputparameter, Message m) {
												String res = (String)outputparameter.get("res");
												// The position is read back through ConvertUtil.NVL
												// with 0 as the second argument.
												int index = ConvertUtil.NVL(outputparameter.get("index"), 0);
												Message ms = Message.obtain(friendHandler);
												ms.what = 2;
												ms.obj = res;
												ms.arg1 = index;
												ms.sendToTarget();
											}
										});
										asynchronou.asyncExceptionHandle(new AsyncExceptionHandle() {
											public void handle(Context _context, Exception e, Message m) {
												Toast.makeText(_context, e.getMessage(),Toast.LENGTH_LONG).show();
											}
										});
										asynchronou.start();
										break;
									case 3:
										Asynchronous asy = new Asynchronous(CheckInActivity.this);
										asy.asyncProcess(new AsyncProcess() {
											public int process(Context context, Map<String, Object> inputparameter) throws Exception {
												String res = CheckInMethods.getInstance().addComment(getApplication(),PREFENAME,_context, url,friendCheckIn,
																"useless");
												setCallbackParameter("index", position);
												setCallbackParameter("res", res);
												return 0;
											}
										});
										asy.asyncCallback(new AsyncCallback() {
											public void callback(Context context, Map<String, Object> outputparameter, Message m) {
												String res = (String)outputparameter.get("res");
												int index = ConvertUtil.NVL(outputparameter.get("index"), 0);
												Message ms = Message.obtain(friendHandler);
												ms.what = 3;
												ms.obj = res;
												ms.arg1 = index;
												ms.sendToTarget();
											}
										});
										asy.asyncExceptionHandle(new AsyncExceptionHandle() {
											public void handle(Context _context, Exception e, Message m) {
												Toast.makeText(_context, e.getMessage(),Toast.LENGTH_LONG).show();
											}
										});
										asy.start();
										break;
									}
								}
							});
					builder.create().show();
				}
			}
		}
	};

	// 监听
	View.OnClickListener checkinOnClickListener = new View.OnClickListener() {
		// Submits only when isRepeatCheckin returns true for the typed text and the last submitted
		// text. It records the text first, so a second tap with the same text is compared against
		// it.
		public void onClick(View v) {
			EditText checkinEt = (EditText) _context
					.findViewById(R.id.checkin_content);
			String hintStr = "";
			if (checkinEt == null) {
				hintStr = "";
			} else {
				hintStr = checkinEt.getText().toString();
			}
			if (CheckInMethods.getInstance().isRepeatCheckin(hintStr, comments,
					_context)) {
				comments = hintStr;
				HintCommentOnclick();
			}
		}
	};

	View.OnClickListener hinthintContentbtnOnListener = new View.OnClickListener() {

		// Requires a login through UserService.islogin. It shows a retry toast while the hint
		// array is still null, and otherwise lists the hints and copies the chosen one into the
		// comment box.
		public void onClick(View view) {
			final EditText checkinEt = (EditText) _context
					.findViewById(R.id.checkin_content);
			if (!UserService.getInstance().islogin(_context)) {
				CheckInMethods.getInstance().getCheckInToast(
						CHECKIN_STATUS_NOLOGIN, _context);
			} else {
				if (hint_text_commentArray == null) {
					Toast.makeText(_context, "获取信息失败,请稍候再试!", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				builder.setTitle("请选择签到内容");
				builder.setItems(hint_text_commentArray,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								checkinEt.setText(hint_text_commentArray[which]);
							}
						});
				builder.create().show();
			}
		}
	};

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		// flag records whether the last row, footer included, was visible on the latest onScroll
		// call. A new page is requested only when a touch scroll starts while it is true.
		boolean flag = false ;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
					&& flag ){
				getData(false,_context) ;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, 20 rows plus the footer give totalItemCount 21, and firstVisibleItem 15
			// with 6 visible rows sums to 21, so flag becomes true.
			if((firstVisibleItem+visibleItemCount) == totalItemCount){
				flag = true ;
			}else{
				flag = false ;
			}
		}
	};
	
	/**
	 * Handles results from the item dialog. what 0 toasts success only for a case-insensitive "ok"
	 * reply. For 2 and 3, "ok" passes 9 to getCheckInToast and raises the row's count by one,
	 * "repeat" passes 11, and anything else passes 10.
	 */
	Handler friendHandler = new Handler() {
		CheckInMethods friendCm = CheckInMethods.getInstance() ;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String res = (String)msg.obj;
			int index = msg.arg1;
			switch (msg.what) {
			case 0:
				if(res != null && "ok".equalsIgnoreCase(res.trim())){
					Toast.makeText(_context, "添加成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(_context, "添加失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if ("ok".equalsIgnoreCase(res.trim())) {
					this.friendCm.getCheckInToast(9,_context);
					// The adapter is re-read from the ListActivity into the static field because
					// that field may still be null at this point.
					checkinAdapter = (CheckinAdapter)getListAdapter();
					CheckIn c1 = checkinAdapter.getItem(index);
					c1.setUseful(c1.getUseful()+1);
					checkinAdapter.set(index, c1);
					checkinAdapter.notifyDataSetChanged();
				}else if("repeat".equalsIgnoreCase(res.trim())){
					this.friendCm.getCheckInToast(11,_context);
				}else{
					this.friendCm.getCheckInToast(10,_context);
				}
				break;
			case 3:
				if ("ok".equalsIgnoreCase(res.trim())) {
					this.friendCm.getCheckInToast(9,_context);
					checkinAdapter = (CheckinAdapter)getListAdapter();
					CheckIn c1 = checkinAdapter.getItem(index);
					c1.setUseless(c1.getUseless()+1);
					checkinAdapter.set(index, c1);
					checkinAdapter.notifyDataSetChanged();
				}else if("repeat".equalsIgnoreCase(res.trim())){
					this.friendCm.getCheckInToast(11,_context);
				}else{
					this.friendCm.getCheckInToast(10,_context);
				}
				break;
			}
		}
	};



	/**
	 * Maps each status code to UI changes and a toast. Failure codes remove the username_assetKey
	 * preference entry, and share failures also remove their share flag so the box is not
	 * pre-checked next time. Unlisted codes toast FAIL without touching preferences.
	 */
	Handler updateCheckinHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CheckInMethods cm = CheckInMethods.getInstance();
			SharedPreferences sharedPreferences = getSharedPreferences(PREFENAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			switch (msg.what) {
			case CHECKIN_STATUS_SUCC:
				CheckIn _checkin = (CheckIn) msg.obj;
				if (_checkin != null) {
					
					try {
						TextView loadcheckincontext = (TextView) findViewById(R.id.loadcheckincontext);
						// The empty-list text is hidden only when the new entry has a non-blank
						// comment.
						if(loadcheckincontext.getVisibility() == View.VISIBLE && loadcheckincontext != null && _checkin.getText_comments().trim().length() > 0){
							loadcheckincontext.setVisibility(View.GONE);
						}
						// Today's date is stamped in yyyy-MM-dd form, matching the trimmed
						// createtime that getJsonList produces for fetched rows.
						String currDate = DateUtil.formatDate(new Date(System.currentTimeMillis()),"yyyy-MM-dd");
						_checkin.setCreatetime(currDate);
						// mylist refers to the last parsed page here, so a non-empty page together
						// with existing rows inserts at the top. Entries with a blank comment are
						// not added, but the success toast still shows.
						if (mylist != null && mylist.size() > 0
								&& checkinAdapter.getCount() > 0) {
							if(_checkin.getText_comments().trim().length() > 0){
								checkinAdapter.add(0, _checkin);
							}
						} else {
							if(_checkin.getText_comments().trim().length() > 0){
								mylist.add(_checkin);
							}
							// Otherwise a new adapter over mylist replaces the old one, and the
							// static field is re-read from the ListActivity.
							checkinAdapter = new CheckinAdapter(
									CheckInActivity.this, R.layout.checkindialog,
									mylist);
							setListAdapter(checkinAdapter);
							checkinAdapter = (CheckinAdapter) getListAdapter();
						}
						checkinAdapter.notifyDataSetChanged();
						cm.getCheckInToast(CHECKIN_STATUS_SUCC, _context);
					} catch (Exception e) {
						cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
					}
				}
				break;
			case CHECKIN_SINAWEIBO_NOBINDING:
				// The box is unchecked and disabled for the rest of this screen, because
				// checkBindShare is not called again from here.
				sinaShareCb.setChecked(false);
				sinaShareCb.setEnabled(false);
				editor.remove("sinashareflag");
				editor.remove(username + "_" + assetKey);
				editor.commit();
				cm.getCheckInToast(CHECKIN_SINAWEIBO_NOBINDING, _context);
				break;
			case CHECKIN_QQWEIBO_NOBINDING:
				qqShareCb.setChecked(false);
				qqShareCb.setEnabled(false);
				editor.remove("qqshareflag");
				editor.remove(username + "_" + assetKey);
				editor.commit();
				cm.getCheckInToast(CHECKIN_QQWEIBO_NOBINDING, _context);
				break;
			case CHECKIN_STATUS_REPEAT:
				cm.getCheckInToast(CHECKIN_STATUS_REPEAT, _context);
				break;
			case CHECKIN_STATUS_UNKNOWNUSERNAME:
				editor.remove(username + "_" + assetKey);
				editor.commit();
				cm.getCheckInToast(CHECKIN_STATUS_UNKNOWNUSERNAME, _context);
				break;
			case CHECKIN_STATUS_NOLOGIN:
				editor.remove(username + "_" + assetKey);
				editor.commit();
				cm.getCheckInToast(CHECKIN_STATUS_NOLOGIN, _context);
				break;
			case CHECKIN_QQSENDWEIBO_FALL:
				editor.remove(username + "_" + assetKey);
				editor.remove("qqshareflag");
				editor.commit();
				cm.getCheckInToast(CHECKIN_QQSENDWEIBO_FALL, _context);
				break;
			case CHECKIN_SINASENDWEIBO_FALL:
				editor.remove(username + "_" + assetKey);
				editor.remove("sinashareflag");
				editor.commit();
				cm.getCheckInToast(CHECKIN_SINASENDWEIBO_FALL, _context);
				break;
			case CHECKIN_STATUS_FAIL:
				editor.remove(username + "_" + assetKey);
				editor.commit();
				cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
				break;
			default:
				cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
				break;
			}
		}
	};

	/**
	 * Runs on the UI thread. MSG_SHOW_LIST appends into whatever adapter is set and records it in
	 * the static field, and MSG_ADD_LIST appends through that field.
	 */
	Handler updateListViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			TextView loadcheckincontext = (TextView)_context.findViewById(R.id.loadcheckincontext) ;
			switch (msg.what) {
			case MSG_SHOW_LIST:
				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				CheckinAdapter myAdapter = (CheckinAdapter) getListAdapter();
				Log.v("==MSG_SHOW_LIST==", "MSG_SHOW_LIST");
				ArrayList<CheckIn> arrList = (ArrayList<CheckIn>) msg.obj;
				int arg1 = msg.arg1;
				try {
					if (arrList != null && arrList.size() > 0) {
						for (int j = 0; j < arrList.size(); j++) {
							myAdapter.add(arrList.get(j));
						}
						checkinAdapter = myAdapter;
						checkinAdapter.notifyDataSetChanged();
					}
					// The ListView count includes the footer, so count - 1 equal to 0 means no
					// rows and shows the empty-list text. For 20 rows the count is 21, so the text
					// is hidden.
					if((getListView().getCount()-1) == 0){
						if(loadcheckincontext.getVisibility() == View.GONE && loadcheckincontext != null){
							loadcheckincontext.setVisibility(View.VISIBLE);
						}
					}else if((getListView().getCount()-1) > 0){
						if(loadcheckincontext.getVisibility() == View.VISIBLE && loadcheckincontext != null){
							loadcheckincontext.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					// On an exception, the failure text is written only when the view is currently
					// GONE.
					if(loadcheckincontext.getVisibility() == View.GONE && loadcheckincontext != null){
						loadcheckincontext.setText("加载失败");
					}
					Log.v(TAG, "MSG_SHOW_LIST is Exception "); 
					Log.v(TAG, "+++++++++arrList is null++++++++++++++++");
				}
				break;

			case MSG_ADD_LIST:
				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				Log.v("==MSG_ADD_LIST==", "MSG_ADD_LIST");
				try {
						// The next page was fetched by the getData thread.
						ArrayList<CheckIn> arr = (ArrayList<CheckIn>) msg.obj;
							// An exception here, such as a still-null checkinAdapter, is caught
							// and ignored, and the spinner has already been hidden above.
							if (arr != null && arr.size() > 0) {
								for (int j = 0; j < arr.size(); j++) {
									checkinAdapter.add(arr.get(j));
								}
								checkinAdapter.notifyDataSetChanged();
							}
					
				} catch (Exception e) {
				}
				break;

			default:
				Log.v(TAG, "+++++++++arrList is null++++++++++++++++");
				break;
			}
			super.handleMessage(msg);
		}
	};

}
