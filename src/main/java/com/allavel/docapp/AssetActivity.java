/*
 * Shows one video asset's detail screen. initData looks up the asset, and for asset types other
 * than "10" a parent asset, from VideoAssetMap; initUI then loads its image, fetches vote stats
 * and wires the buttons. getPlayUrl fills siteUrls on a worker thread and posts MSG_PLAYURLS to
 * myViewUpdateHandler, which labels and enables the watch and download buttons, while vote
 * requests report through myVoteUpdateHandler, which stores a completed vote so repeat votes are
 * refused. startWatch and startDownload resolve media files in Asynchronous tasks and save the
 * chosen source under lastplayasset so later presses prefer it; asset must be set by initData
 * before initUI, getPlayUrl or any vote runs.
 */
package com.allavel.docapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.CloudShare.PushContent;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.HtmlUtil;
import com.allavel.common.Log;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.PlayUrl;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SiteUrls;
import com.allavel.common.SiteViewUrl;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.activity.BaseAssetActivity;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.common.entity.VideoUrl;
import com.allavel.other.CheckInActivity;
import com.allavel.other.CheckInMethods;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.ShareFactory;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.history.UserHistoryService;
import com.allavel.videoplayer.ThirdPartyVideoPlayerActivity;
import com.allavel.videoplayer.VideoPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

/**
 * Holds the shown asset, its parent and the resolved sources in fields that the main thread, the
 * worker threads and the two handlers all read and write.
 */
public class AssetActivity extends BaseAssetActivity {
	/**
	 * _context is this activity, kept so anonymous listeners and threads can reach it where their
	 * own this would be the inner object.
	 */
	private AssetActivity _context;
	private String TAG = "AssetActivity";
	/**
	 * MSG_PLAYURLS is only sent to myViewUpdateHandler, and MSG_SHOW, MSG_VOTE, MSG_ALVOTE and
	 * MSG_NETWORK_PROBLEM only to myVoteUpdateHandler, so MSG_PLAYURLS and MSG_SHOW sharing the
	 * value 0 never meet in one switch.
	 */
	private final int MSG_PLAYURLS = 0;
	private final int MSG_SHOW = 0;
	private final int MSG_VOTE = 1;
	private final int MSG_ALVOTE = 2;
	private final int MSG_NETWORK_PROBLEM = 3;
	private VideoAsset asset = null;
	/**
	 * parentAsset stays null for asset type "10" or when no parent is found; getVote and
	 * favoritesListener replace a null parent with asset itself, while startWatch and
	 * startDownload fall back to asset without storing it.
	 */
	private VideoAsset parentAsset = null;
	/**
	 * Kept so initData can read assetKey and assetType back when no intent is available.
	 */
	private Bundle savedInstanceStateBundle;
	private LocalActivityManager localActivityManager = null;
	private ImageView imageView = null;
	public String displayName = "";
	/**
	 * assetKey and assetType are filled by initData and written out in onSaveInstanceState.
	 */
	private String assetKey = "";
	private String assetType = "";

	/**
	 * Filled by getPlayUrl's worker thread through newInitialize and read on the main thread by
	 * myViewUpdateHandler and the watch and download listeners.
	 */
	SiteUrls siteUrls = new SiteUrls();

	public VideoAsset getAsset() {
		return asset;
	}

	public void setAsset(VideoAsset asset) {
		this.asset = asset;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this;
		this.savedInstanceStateBundle = savedInstanceState;

		NavigationBar.setup(this);

		// The manager is created with single mode off and receives the saved state through
		// dispatchCreate, so activities it hosts can restore themselves.
		setLocalActivityManager(new LocalActivityManager(this, false));
		getLocalActivityManager().dispatchCreate(savedInstanceState);

		// Gives the rating bar the voteprogress drawable; myVoteUpdateHandler later sets its
		// progress to the good-vote percentage.
		ProgressBar pgb = (ProgressBar) this.findViewById(R.id.pgbrating);
		Drawable drb = getResources().getDrawable(R.drawable.voteprogress);
		pgb.setProgressDrawable(drb);
	}

	/**
	 * Resolves the asset's play and download sources off the main thread and posts MSG_PLAYURLS so
	 * the handler can label and enable the buttons; asset must already be set by initData.
	 */
	public void getPlayUrl() {

		new Thread() {
			public void run() {
				// Both the source lookup and siteUrls.newInitialize run on this worker thread, and
				// the message is sent only after newInitialize has returned.
				ArrayList<PlayUrl> urls = ObtainVideoService.getNewPlayUrls(
						asset, getApplication());
				SiteConfigs siteConfigs = SystemConfigs.instance(
						getApplication()).getSiteConfigs();
				siteUrls.newInitialize(urls, siteConfigs, getApplication());
				// Notify to view.

				Message message = Message.obtain(myViewUpdateHandler);
				message.what = MSG_PLAYURLS;
				// arg1 is 1 when getNewPlayUrls returned a list and 0 when it returned null;
				// newInitialize is called in either case.
				if (urls != null)
					message.arg1 = 1;
				else
					message.arg1 = 0;
				message.sendToTarget();
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			

			// These four buttons are the ones initUI inflates from asset_activity_link_buttons;
			// they are looked up again on each message.
			Button watchNowButton = (Button) findViewById(R.id.watchnowbutton);
			Button moreWatchNowButton = (Button) findViewById(R.id.morewatchnowbutton);
			String watchNowLabel = _context.getString(R.string.watchNowLabel);
			Button downloadNowButton = (Button) findViewById(R.id.downloadnowbutton);
			Button moreDownloadNowButton = (Button) findViewById(R.id.moredownloadnowbutton);
			String downloadNowLabel = _context
					.getString(R.string.downloadNowLabel);

			switch (msg.what) {
			case MSG_PLAYURLS:
				if (siteUrls != null){
					ArrayList<SiteUrls.SiteUrl> playUrls = siteUrls.getPlayUrls();
					// The stored value has the form resourceCode,urlType and is written per asset
					// id by the startWatch and startDownload callbacks.
					String lastPlayResource=PreferenceSetting.getSharedPreferences(
							_context, getString(R.string.lastplayasset),
							asset.getAssetId() + "");
					String[] temp = new String[2];
					if (lastPlayResource != null) {
						temp = lastPlayResource.split(",");
					}
					SiteUrls.SiteUrl siteUrl = null;
					// Scans from the last source back to the first and stops at the one matching
					// the stored resource code and URL type; with no match siteUrl ends on index
					// 0. With three sources and a stored pair matching index 1, the loop stops at
					// 1. When nothing is stored, temp[0] is null, equals returns false and
					// parseInt is never reached.
					for (int i = playUrls.size() - 1; i >= 0; i--) {
						siteUrl = playUrls.get(i);
						if (siteUrl.getResouceCode().equals(temp[0])&&siteUrl.getUrlType()==Integer.parseInt(temp[1]))
							break;
					}
					// No sources disables both buttons; one source enables only the main button,
					// labelled with the chosen source's name in brackets; two or more also enable
					// the button that opens the full source list.
					switch (playUrls.size()) {
					case 0:
						watchNowButton.setEnabled(false);
						moreWatchNowButton.setEnabled(false);
						break;
					case 1:

						watchNowLabel = watchNowLabel + "["
								+siteUrl.getDisplayName() + "]";
						watchNowButton.setText(watchNowLabel);
						Log.v(TAG, "watchNowLabel is: " + watchNowLabel);
						watchNowButton.setEnabled(true);
						moreWatchNowButton.setEnabled(false);
						break;
					default:
						watchNowLabel = watchNowLabel + "["
								+siteUrl.getDisplayName() + "]";
						watchNowButton.setText(watchNowLabel);
						Log.v(TAG, "watchNowLabel is: " + watchNowLabel);
						watchNowButton.setEnabled(true);

						moreWatchNowButton.setText(_context
								.getString(R.string.moreWatchNowLabel));
						moreWatchNowButton.setEnabled(true);
						break;
					}

					// Download buttons follow the same rules and prefer the same stored source,
					// since startDownload writes to the same lastplayasset entry.
					ArrayList<SiteUrls.SiteUrl> downloadUrls = siteUrls
							.getDownloadUrls();
					temp = new String[2];
					if (lastPlayResource != null) {
						temp = lastPlayResource.split(",");
					}
					siteUrl = null;
					for (int i = downloadUrls.size() - 1; i >= 0; i--) {
						siteUrl = downloadUrls.get(i);
						if (siteUrl.getResouceCode().equals(temp[0])&&siteUrl.getUrlType()==Integer.parseInt(temp[1]))
							break;
					}
					switch (downloadUrls.size()) {
					case 0:
						downloadNowButton.setEnabled(false);
						moreDownloadNowButton.setEnabled(false);
						break;
					case 1:

						downloadNowLabel = downloadNowLabel + "["
								+siteUrl.getDisplayName() + "]";
						downloadNowButton.setText(downloadNowLabel);
						downloadNowButton.setEnabled(true);
						moreDownloadNowButton.setEnabled(false);
						break;
					default:
						downloadNowLabel = downloadNowLabel + "["
								+ siteUrl.getDisplayName() + "]";
						downloadNowButton.setText(downloadNowLabel);
						downloadNowButton.setEnabled(true);

						moreDownloadNowButton
								.setText(_context
										.getString(R.string.moreDownloadNowLabel));
						moreDownloadNowButton.setEnabled(true);
						break;
					}
				}
				TextView numOfSources = (TextView) AssetActivity.this
						.findViewById(R.id.numberOfSources);
				// Every "0" in the label text is replaced with the number of download sources, so
				// a label holding one "0" and three download sources shows "3".
				numOfSources.setText(_context
						.getString(R.string.number_of_sources_label).replace(
								"0", (siteUrls.getDownloadUrls().size() + "")));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 评价匹配
	 * 
	 * @param type
	 *            0:评价匹配,1:好片，2:烂片
	 * @param isshow
	 *            控制是否只显示评价 true：显示 false:不显示
	 */

	public void getVote(final String type, final boolean isshow) {
		// The device id and MAC address are sent with each vote request and stored with a
		// completed vote.
		TelephonyManager tm = (TelephonyManager) _context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// With no device id, the current time in milliseconds is used instead, so such calls send
		// a different id each time.
		if (deviceId == null || deviceId.trim().length() == 0)
			deviceId = String.valueOf(System.currentTimeMillis());
		String mac = "";
		// If reading the Wi-Fi connection info throws, mac stays the empty string.
		try {
			WifiManager wifi = (WifiManager) _context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();
		} catch (Exception e) {

		}
		final String OLD_PREFS_NAME = getString(R.string.prefs_name);
		final String NEW_PREFS_NAME =InterfaceConstants.NEW_PREFS_NAME;
		// Points at the XML file Android keeps for the OLD_PREFS_NAME preferences under the app's
		// data directory.
		File file = new File("/data/data/" + getPackageName().toString()
				+ "/shared_prefs", OLD_PREFS_NAME + ".xml");

		// When that older file exists, all its keys are joined into a comma list, so keys 12 and
		// 34 give "12,34", and posted through commitHistoryVote, which deletes the file only on an
		// "ok" reply; an empty file gives an empty list.
		if (file.exists()) {
			SharedPreferences settings = getSharedPreferences(OLD_PREFS_NAME,
					Context.MODE_PRIVATE);
			String assetids = "";
			String[] temp = settings.getAll().keySet()
					.toArray(new String[settings.getAll().size()]);
			for (int i = 0; i < temp.length; i++) {
				assetids += temp[i] + ",";
			}

			if (assetids.length() > 0)
				assetids = assetids.substring(0, assetids.length() - 1);

			commitHistoryVote(file, assetids, UserService.getInstance()
					.getUsername(), deviceId, mac);
		}
		SharedPreferences settings = getSharedPreferences(NEW_PREFS_NAME,
				Context.MODE_PRIVATE);
		final String assetid = getAsset().getAssetId() + "";
		// A non-empty value means this device already voted on the asset; myVoteUpdateHandler
		// writes it after a successful vote.
		final String cookValue = settings.getString(assetid, "");
		Log.v("message", "type:" + type + "assetid=" + assetid + "cookValue="
				+ cookValue);

		// Stats are fetched when only displaying, even after a vote, or when no vote is stored; a
		// new vote for an already voted asset goes straight to MSG_ALVOTE without a request.
		if (isshow || "".equals(cookValue)) {

			// The query values are joined as they are; only the username is URL-encoded.
			final String voteUrl = InterfaceConstants.VOTEURL + "&assetid="
					+ assetid + "&" + "assettype=" + getAsset().getAssetType()
					+ "&" + "type=" + type + "&" + "usercode="
					+ Uri.encode(UserService.getInstance().getUsername()) + "&" + "deviceid="
					+ deviceId + "&" + "mac=" + mac;

			Log.v("sentvoteUrl=", voteUrl);
			// Copied into final locals so the worker thread can capture them.
			final String aDeviceId = deviceId;
			final String aMac = mac;
			final String usercode=UserService.getInstance()
			.getUsername();
			new Thread() {
				public void run() {
					// Carries the three counters as strings plus the vote inputs, so the handler
					// can show the stats and persist the vote.
					Map votemes = new HashMap();
					Message m = Message.obtain(myVoteUpdateHandler);
					try {
						URL url = new URL(voteUrl);
						BufferedReader br = new BufferedReader(
								new InputStreamReader(url.openStream()));
						String s;
						StringBuffer sb = new StringBuffer("");
						while ((s = br.readLine()) != null) {
							sb.append(s);
						}
						br.close();
						// The response is read whole and parsed as one JSON object; a missing
						// goodrate, badvoter or goodvoter key throws into the catch below.
						JSONObject json = new JSONObject(sb.toString());
						votemes.put("goodrate", json.get("goodrate").toString());
						votemes.put("badvoter", json.get("badvoter").toString());
						votemes.put("goodvoter", json
								.get("goodvoter").toString());
						votemes.put("type", type);
						votemes.put("usercode", usercode);
						votemes.put("deviceid", aDeviceId);
						votemes.put("mac", aMac);
						// Display-only requests post MSG_SHOW; real votes post MSG_VOTE so the
						// handler stores them.
						if (isshow) {
							m.what = MSG_SHOW;
						} else {

							m.what = MSG_VOTE;
						}
						m.obj = votemes;

					} catch (Exception ex) {
						ex.printStackTrace();
						// Any failure, from opening the connection to reading the JSON keys, posts
						// MSG_NETWORK_PROBLEM with no obj.
						m.what = MSG_NETWORK_PROBLEM;
					}
					m.sendToTarget();
				}
			}.start();

			// For a real vote the share text is built and synced right after the thread starts,
			// without waiting for the request's outcome; type "1" adds ",好片" and any other type
			// ",烂片".
			if (!type.equals("0")) {

				String v;
				if (type.equals("1"))
					v = ",好片";
				else
					v = ",烂片";

				// A missing parent is replaced with asset itself, which changes the field for
				// every later caller.
				if (parentAsset == null)
					parentAsset = asset;
				String viewurl = SiteViewUrl.getAssetUrl4W(
						parentAsset.getAssetType(), parentAsset.getAssetKey(),
						_context);
				String mytext = "评价了  " + parentAsset.getAssetName() + v
						+ "! #视频快手分享# " + viewurl;
				ShareFactory sf = ShareFactory.getInstance();
				sf.sync(mytext, 1, _context, parentAsset.getSmallPhotoImageUrl());

			}

		} else {
			Message m = Message.obtain(myVoteUpdateHandler);
			m.what = MSG_ALVOTE;
			m.sendToTarget();
		}

	}

	/**
	 * Posts the collected asset ids with the user and device data as form fields on a worker
	 * thread; the file is deleted only when the status is 200 and the body, after
	 * StringUtil.replace of "\r\n" with "", equals "ok". Any exception is swallowed and the file
	 * stays, so the next getVote sends the list again.
	 */
	private void commitHistoryVote(final File file, String assetids,
			String usercode, String deviceid, String mac) {
		final String url=InterfaceConstants.HISTORYVOTEURL;
		final NameValuePair[] data = {
				new NameValuePair("assetids", assetids),
				new NameValuePair("usercode", usercode),
				new NameValuePair("deviceid", deviceid),
				new NameValuePair("mac", mac) };
		new Thread() {
			public void run() {
				HttpClient httpClient = new HttpClient();
				PostMethod postMethod = new PostMethod(url);
				postMethod.setRequestBody(data);
				String str = "";
				try {
					int statusCode = httpClient
							.executeMethod(postMethod);
					if (statusCode == HttpStatus.SC_OK) {
						str = StringUtil.replace(postMethod
								.getResponseBodyAsString(), "\r\n", "");

						if ("ok".equals(str)) {
							file.delete();
						}

					}
				} catch (Exception e) {

				}
				// Reached whether or not the request succeeded, since the catch swallows every
				// exception.
				postMethod.releaseConnection();
			}
		}.start();

	}

	/**
	 * Runs on the main thread; MSG_SHOW and MSG_VOTE both land in the default branch, which reads
	 * the map built by getVote.
	 */
	Handler myVoteUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			Map vote;
			ProgressBar pgb = (ProgressBar) AssetActivity.this
					.findViewById(R.id.pgbrating);
			TextView txtrating = (TextView) AssetActivity.this
					.findViewById(R.id.txtratingNum);
			final String NEW_PREFS_NAME = InterfaceConstants.NEW_PREFS_NAME;
			SharedPreferences settings = getSharedPreferences(NEW_PREFS_NAME,
					Context.MODE_PRIVATE);

			switch (msg.what) {
			case MSG_ALVOTE:
				txtrating.setText(getString(R.string.alreadyvote));
				break;
			case MSG_NETWORK_PROBLEM:
				Toast.makeText(AssetActivity.this,
						getString(R.string.network_problem), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				vote = (Map) msg.obj;
				if (vote != null) {
					// goodrate is a fraction turned into a truncated percentage, so "0.756" gives
					// 75 and, with 3 bad and 9 good voters, the text reads 75%/12人投票.
					int progress = (int) (Double.parseDouble(vote
							.get("goodrate").toString()) * 100);
					int badvoter = Integer.parseInt(vote.get("badvoter")
							.toString().trim());
					int goodvoter = Integer.parseInt(vote.get("goodvoter")
							.toString().trim());
					// With no voters the bar keeps its current progress and only the no-vote text
					// is shown.
					if (badvoter == 0 && goodvoter == 0) {
						txtrating.setText(R.string.novote);
					} else {
						txtrating.setText(progress + "%" + "/"
								+ (badvoter + goodvoter) + "人投票");
						pgb.setProgress(progress);
						pgb.setSecondaryProgress(100);
					}
					SharedPreferences.Editor editor = settings.edit();

					// Only a real vote is saved, keyed by asset id as deviceid,mac,usercode,type;
					// that non-empty value makes later votes on this asset go to MSG_ALVOTE.
					if (msg.what == MSG_VOTE) {
						editor.putString(getAsset().getAssetId() + "",vote.get("deviceid")+","+vote.get("mac") + "," + vote.get("usercode")+ "," + vote.get("type"));
						editor.commit();
					}
				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Fetches an XML document on the calling thread and collects the non-blank text of every
	 * DOCUMENT/asset/playurls/url element in document order. A null stream gives an empty list;
	 * any exception gives null.
	 */
	public ArrayList<String> parse(String playAddressServiceUrl) {
		RootElement root = new RootElement("DOCUMENT");
		final ArrayList<String> urls = new ArrayList<String>();
		Element url = root.getChild("asset").getChild("playurls").getChild(
				"url");
		url.setEndElementListener(new EndElementListener() {
			public void end() {

			}
		});
		url.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (body != null && !body.trim().equals(""))
					urls.add(new String(body));
			}
		});

		try {
			URL docServiceUrl = new URL(playAddressServiceUrl);
			InputStream inputStream = (java.io.InputStream) docServiceUrl
					.getContent();
			if (inputStream != null)
				Xml.parse(inputStream, Xml.Encoding.UTF_8, root
						.getContentHandler());
			else
				Log.v(TAG, "inputStream is null: " + playAddressServiceUrl);
			return urls;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Records a viewing history entry, then resolves the source into media files in an
	 * Asynchronous task and opens either the third-party player or VideoPlayerActivity. The
	 * history uses the parent when present, with index and show time from asset, or 0 and an empty
	 * string when asset is null.
	 */
	public void startWatch(final SiteUrls.SiteUrl siteUrl) {
		
		VideoAsset aVideoAsset = parentAsset;
		if (aVideoAsset == null) {
			aVideoAsset = asset;
		}
		long assetIdx = 0;
		String showtime="";
		if(asset!=null)
		  {
			assetIdx=asset.getAssetIdX();
			showtime=asset.getShowTime();
		  }
		UserHistoryService userHistoryService = UserHistoryService
				.getInstance();
		userHistoryService.recordHistory(aVideoAsset,
				"android", getString(R.string.appcode),"2", this,assetIdx,showtime);

		Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg(getString(R.string.get_video_ing));
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				VideoUrl videoUrl = ObtainVideoService.getVideoUrl(
						siteUrl.url, getApplication(),siteUrl.urlType);
				// Only a result with at least one media file starts a player; otherwise a
				// parse-failure toast is shown.
				if (videoUrl != null
						&& (videoUrl.getMediaFileList() != null && videoUrl
								.getMediaFileList().size() > 0)) {
					// The player preference decides which screen opens; only the third-party path
					// also passes isRealfilepath.
					if (PreferenceSetting.getThirdpartyVideoplayer(getApplication())) {
						Intent intent = new Intent();
						intent.setClass(AssetActivity.this,
								ThirdPartyVideoPlayerActivity.class);
						// fileUris holds each media file passed through Uri.parse and back to a
						// string; the extra set from it further down replaces the "urls" list
						// taken from getMediaFileList, so the third-party player receives
						// fileUris.
						ArrayList<String> fileUris = new ArrayList<String>();
						for (int i = 0; i < videoUrl.getMediaFileList().size(); ++i) {
							fileUris.add(Uri.parse(
									videoUrl.getMediaFileList().get(i))
									.toString());
						}
						intent.putStringArrayListExtra("urls", videoUrl
								.getMediaFileList());
						intent.putExtra("valid", videoUrl.getValid());
						intent.putExtra("videoType", siteUrl.urlType);

						intent.putExtra("isRealfilepath", videoUrl
								.getIsRealfilepath());
						if (siteUrl.url != null)
							intent.putExtra("referer", siteUrl.url); 

						intent.putStringArrayListExtra("urls", fileUris);
						startActivity(intent);
						return 0;
					} else {
						Intent intent = new Intent();
						intent.setClass(_context,
								VideoPlayerActivity.class);
						intent.putStringArrayListExtra("urls", videoUrl
								.getMediaFileList());
						intent.putExtra("valid", videoUrl.getValid());
						intent.putExtra("videoType", siteUrl.urlType);
						
						if (siteUrl.url != null)
							intent.putExtra("referer", siteUrl.url);
						_context.startActivity(intent);
					}
				
				}else {
					 Toast.makeText(_context, getString(R.string.flvcat_exception_parsefail), Toast.LENGTH_LONG).show();
						return 0;
				}
				return 0;
			}
		});

		asynchronous.asyncCallback(new AsyncCallback() {

			@Override
			public void callback(Context _context,
					Map<String, Object> outputparameter, Message m) {
				// Counts the play with kind "1"; for asset types other than "10" the chosen source
				// is saved as resourceCode,urlType under the asset id and MSG_PLAYURLS is reposted
				// so the button labels show it.
				HtmlUtil.statistics(asset.getAssetType(), asset.getAssetId(),
						asset.getItemId(), "android",
						getString(R.string.appcode), "1", _context);
				if (!"10".equals(asset.getAssetType())) {
					PreferenceSetting.setSharedPreferences(_context,
							getString(R.string.lastplayasset), asset
									.getAssetId()
									+ "", siteUrl.getResouceCode() + ","
									+ siteUrl.getUrlType());

					Message message = Message.obtain(myViewUpdateHandler);
					message.what = MSG_PLAYURLS;
					message.sendToTarget();
				}

			}

		});

		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {

			@Override
			public void handle(Context _context, Exception e, Message m) {
				// Errors from the process step are shown with the exception's own message.
				Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}

		});

		asynchronous.start();
	}

	
	/**
	 * Sends a play URL to the device whose cloud-share machine code is stored, then shows the
	 * server's message or an error label.
	 */
	public void push(VideoAsset asset, SiteUrls.SiteUrl siteUrl, int shareType) {

		final PushContent pushContent = new PushContent();
		pushContent.setVideoName(asset
				.getDisplayName((Application) _context.getApplicationContext()));
		pushContent.setPlayUrl(siteUrl.url);
		pushContent.setVideoType(siteUrl.urlType);
		pushContent.setType(shareType);

		final String machineCode = PreferenceSetting.getCloudshareMachinecode(getApplication());

		Asynchronous asynchronous = new Asynchronous(_context);
		String loadInfo = getString(R.string.wait4push_label);
		// The loading text has {videoname} replaced with the video's display name.
		loadInfo = StringUtil.replace(loadInfo, "{videoname}", pushContent
				.getVideoName());
		asynchronous.setLoadingMsg(loadInfo);

		asynchronous.asyncProcess(new AsyncProcess() {

			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				// Without a non-blank machine code no request is sent and no result parameter is
				// set.
				if (machineCode != null && machineCode.trim().length() > 0) {
					String push_url = InterfaceConstants.PUSH_URL;

					Log.v(TAG, "push_url = " + push_url);

					Map<String, Object> parms = new HashMap<String, Object>();
					parms.put("playurl", pushContent.getPlayUrl());
					parms.put("videoname", StringUtil.urlEncode(pushContent
							.getVideoName(), "UTF-8"));
					parms.put("videotype", String
							.valueOf(pushContent.getVideoType()));
					parms.put("type", String.valueOf(pushContent.getType()));
					parms.put("token", machineCode);
					// t gets a fresh random double on every push.
					parms.put("t", new Random().nextDouble());
					String result = StringUtil.getStringURLtoPost(push_url,
							parms).trim();

					
					Log.v(TAG, result);
					
					// The trimmed response is handed to the callback under the key result.
					setCallbackParameter("result", result);
				}
				return 0;
			}
		});
		
		asynchronous.asyncCallback(new AsyncCallback(){

			@Override
			public void callback(Context _context,
					Map<String, Object> outputparameter, Message m) {
				String result = (String) outputparameter.get("result");
				try{
					// A reply that is not JSON, lacks a numeric status or lacks a message string
					// falls into the catch and shows the push error label instead of the server's
					// message.
					JSONObject jsonObject = new JSONObject(result);
				    jsonObject.getInt("status"); 
				    String message = jsonObject.getString("message");	
                    Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
				}catch(Exception e)
				{
					Toast.makeText(_context, getString(R.string.push_error_label), Toast.LENGTH_LONG).show();
				}
			}
			
		});
		
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

			@Override
			public void handle(Context _context, Exception e, Message m) {
			  Toast.makeText(_context, getString(R.string.push_error_label), Toast.LENGTH_LONG).show();	
			}
			
		});
			
		asynchronous.start();
	}

	/**
	 * Mirrors startWatch but opens DownloadServiceActivity with the asset metadata and media list,
	 * counts kind "2", and writes the same lastplayasset entry.
	 */
	public void startDownload(final SiteUrls.SiteUrl siteUrl) {
		VideoAsset aVideoAsset = parentAsset;
		if (aVideoAsset == null) {
			aVideoAsset = asset;
		}
		long assetIdx = 0;
		String showtime="";
		if(asset!=null)
		  {
			assetIdx=asset.getAssetIdX();
			showtime=asset.getShowTime();
		  }
		UserHistoryService userHistoryService = UserHistoryService
				.getInstance();
		userHistoryService.recordHistory(aVideoAsset,
				"android", getString(R.string.appcode),"2", this,assetIdx,showtime);

		Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg("下载视频文件获取中...");
		asynchronous.asyncProcess(new AsyncProcess() {

			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				VideoUrl videoUrl = ObtainVideoService.getVideoUrl(
						siteUrl.url, getApplication(),siteUrl.urlType);
				if (videoUrl != null
						&& (videoUrl.getMediaFileList() != null && videoUrl
								.getMediaFileList().size() > 0)) {

				    // The download screen receives the resolved file type and media URLs along
				    // with the asset's name, id, type and item id and the source page as referer.
				    Intent intent = new Intent();
					intent.setClass(_context, DownloadServiceActivity.class);
				    intent.putExtra("videoName", asset.getDisplayName(getApplication()));
				    intent.putExtra("videoType", siteUrl.urlType);
				    intent.putExtra("refererPage", siteUrl.url);
				    intent.putExtra("fileType", videoUrl.getFiletype());
				    intent.putExtra("assetId", asset.getAssetId());
				    intent.putExtra("assetType",asset.getAssetType());
				    intent.putExtra("itemId", asset.getItemId());
				    intent.putStringArrayListExtra("videoUrls",videoUrl.getMediaFileList());
					startActivity(intent);
					
				}else {
					 Toast.makeText(_context, getString(R.string.flvcat_exception_parsefail), Toast.LENGTH_LONG).show();
						return 0;
				}
				return 0;
			}
		});

		asynchronous.asyncCallback(new AsyncCallback() {

			@Override
			public void callback(Context _context,
					Map<String, Object> outputparameter, Message m) {
				HtmlUtil.statistics(asset.getAssetType(), asset.getAssetId(),
						asset.getItemId(), "android",
						getString(R.string.appcode), "2", _context);
				// The saved source and reposted MSG_PLAYURLS mean the watch label also switches to
				// the source last downloaded.
				if (!"10".equals(asset.getAssetType())) {
					PreferenceSetting.setSharedPreferences(_context,
							getString(R.string.lastplayasset), asset
									.getAssetId()
									+ "", siteUrl.getResouceCode() + ","
									+ siteUrl.getUrlType());
					Message message = Message.obtain(myViewUpdateHandler);
					message.what = MSG_PLAYURLS;
					message.sendToTarget();
				}

			}

		});

		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {

			@Override
			public void handle(Context _context, Exception e, Message m) {
				Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}

		});

		asynchronous.start();
	}

	/**
	 * 设置LocalActivityManager
	 * 
	 * @param localActivityManager
	 */
	public void setLocalActivityManager(
			LocalActivityManager localActivityManager) {
		this.localActivityManager = localActivityManager;
	}

	/**
	 * 获取LocalActivityManager
	 * 
	 * @return
	 */
	public LocalActivityManager getLocalActivityManager() {
		return localActivityManager;
	}

	/**
	 * 设置当前页签样式
	 * 
	 * @param tab
	 */
	public void setTabStyle(TextView tab) {
		TabUtil.setTabStyle(this, tab);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu items come from R.menu.assetmenu after the base class has handled the menu.
		getMenuInflater().inflate(R.menu.assetmenu, menu);

		return true;
	}

	public void onResume() {
        super.onResume();
	}
	
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These two keys are what initData reads back from savedInstanceStateBundle.
		outState.putString("assetKey", assetKey);
		outState.putString("assetType", assetType);
	}
	
	/**
	 * Resolves asset from VideoAssetMap by key and type, preferring the launching intent over the
	 * saved bundle. finish() does not end this method, so the lookup still runs with the empty
	 * initial keys.
	 */
	public void initData() {
		if (getIntent() != null) {
			assetKey = getIntent().getStringExtra("assetKey");
			assetType = getIntent().getStringExtra("assetType");
		} else if (savedInstanceStateBundle != null) {
			assetKey = savedInstanceStateBundle.getString("assetKey");
			assetType = savedInstanceStateBundle.getString("assetType");
		} else {
			finish();
		}

		asset = VideoAssetMap.instance().getAsset(assetKey, assetType, getApplication());

		if (getAsset() != null) {
			displayName = getAsset().getDisplayName(getApplication());
			if (!getAsset().getAssetType().equals("10")) {
				// The parent key is the part before the first underscore plus "_0", so "123_4"
				// maps to "123_0"; asset type "10" gets no parent.
				String parentAssetKey = getAsset().getAssetKey().split("_")[0]
						+ "_0";
				parentAsset = VideoAssetMap.instance().getAsset(parentAssetKey,
						getAsset().getAssetType(), getApplication());
				Log.v("assetKey", parentAssetKey);
			}

		}

	}

	/**
	 * Shows the asset image, requests the vote stats and wires the vote, check-in, watch and
	 * download buttons; a null asset closes the screen before any of that.
	 */
	public void initUI() {
		if (getAsset() != null) {
			Log.v("MovieAssetActivity", "Asset is " + getAsset().getAssetName());
			imageView = (ImageView) findViewById(R.id.assetImage);
			if (imageView != null) {
				imageView.setTag(getAsset().getBigImageUrl());
				// The bitmap comes back at once when cached; otherwise imageLoaded sets it when
				// loading completes.
				Bitmap cachedImage = AsyncImageLoader.instance().loadBitmap(
						getAsset().getBigImageUrl(),
						new AsyncImageLoader.ImageCallback1() {

							public void imageLoaded(Bitmap imageDrawable,
									String imageUrl) {
								if (imageView != null) {
									imageView.setImageBitmap(imageDrawable);
								}
							}
						});

				if (cachedImage != null) {
					imageView.setImageBitmap(cachedImage);
				}
			} else {
				Log.v(TAG, "imageView is null!");
			}
		} else {
			Log.v(TAG, "asset is null!");
			Toast.makeText(this, R.string.asset_is_null, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		// Type "0" with isshow true only fetches and shows the current stats.
		getVote("0", true);

		// Likes send type "1" and dislikes type "2"; getVote refuses either when a vote for this
		// asset is already stored.
		Button btnlike = (Button) findViewById(R.id.btnlike);
		btnlike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getVote("1", false);

			}
		});
		Button btnnolike = (Button) findViewById(R.id.btnnolike);
		btnnolike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getVote("2", false);

			}
		});
		Button btncheckin = (Button) findViewById(R.id.btncheckin);
		btncheckin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v1) {
				// Any exception here, including a non-numeric item id from findAssetItemid, shows
				// the network toast instead of opening the check-in screen.
				CheckInMethods checkInMethods = new CheckInMethods();
				try {
					boolean flag = UserService.getInstance().islogin(_context);
					Intent intent = new Intent();
					intent.setClass(_context, CheckInActivity.class);
					intent.putExtra("itemid",
							Long.parseLong(checkInMethods
									.findAssetItemid(asset)));
					intent.putExtra("assetid", asset.getAssetId());
					String assetname = checkInMethods.findAssetName(asset,
							parentAsset, getApplication());
					intent.putExtra("assetname", assetname);
					intent.putExtra("assetcode", asset.getAssetCode().trim());
					intent.putExtra("assettype", asset.getAssetType().trim());
					intent.putExtra("assetKey", asset.getAssetKey().trim());
					intent.putExtra("bigimageurl", asset.getBigImageUrl());
					// A user who is not logged in is sent with an empty username.
					if (!flag)
						intent.putExtra("username", "");
					else {
						UserService us = UserService.getInstance();
						intent
								.putExtra("username", us.getUsername() == null ? ""
										: us.getUsername().trim());
					}
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(_context,
							getString(R.string.network_problem), 0).show();
				}
			}
		});

		// The watch and download buttons are added only for assets whose type is not "0", or whose
		// asset type is "10". A null asset has closed the screen above.
		if (!asset.getType().equals("0") || asset.getAssetType().equals("10")) {
			// Inflating with root attaches the buttons to it and returns root, so the lookups
			// below search the whole root layout.
			LinearLayout root = (LinearLayout) findViewById(R.id.root);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View buttonRoot = inflater.inflate(
					R.layout.asset_activity_link_buttons, root);

			Button watchNowButton = (Button) buttonRoot
					.findViewById(R.id.watchnowbutton);
			// Each button starts disabled; myViewUpdateHandler enables them once the sources are
			// known.
			watchNowButton.setEnabled(false);
			watchNowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Picks the source the same way as myViewUpdateHandler, so the click plays the
					// source the button label names.
					ArrayList<SiteUrls.SiteUrl> playUrls = siteUrls.getPlayUrls();
					if (playUrls != null && playUrls.size() > 0) {
						String lastPlayResource=PreferenceSetting.getSharedPreferences(
								_context,
								AssetActivity.this.getString(R.string.lastplayasset),
								asset.getAssetId() + "");
						String[] temp=new String[2];
						if(lastPlayResource!=null){
							temp=lastPlayResource.split(",");
						}
						SiteUrls.SiteUrl siteUrl = null;
						for(int i=playUrls.size()-1;i>=0;i--){
							siteUrl=playUrls.get(i);
							if(siteUrl.getResouceCode().equals(temp[0])&&siteUrl.getUrlType()==Integer.parseInt(temp[1]))
								break;
						}

						AssetActivity.this.startWatch(siteUrl);
					}
					return;
				}

		});


			Button moreWatchNowButton = (Button) buttonRoot
					.findViewById(R.id.morewatchnowbutton);
			moreWatchNowButton.setEnabled(false);
			moreWatchNowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (asset != null) {
						ArrayList<SiteUrls.SiteUrl> playUrls = siteUrls.getPlayUrls();
						if (playUrls != null && playUrls.size() > 0) 

						{

							// The dialog lists display names in source order, and which indexes
							// back into getPlayUrls() at click time.
							CharSequence[] names = new CharSequence[playUrls
									.size()];

							for (int i = 0; i < playUrls.size(); ++i) {

								Log.v(TAG, "URL " + i + " "
										+ playUrls.get(i).url);
								names[i] = playUrls.get(i).getDisplayName();

							}

							AlertDialog sourceDialog = new AlertDialog.Builder(
									AssetActivity.this)
									.setTitle(
											R.string.select_source_dialog_title)
									.setItems(
											names,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													AssetActivity.this
															.startWatch(siteUrls
																	.getPlayUrls()
																	.get(which));

												}
											}).create();
							sourceDialog.show();
						}

					}

				}
			});

			Button downloadNowButton = (Button) buttonRoot
					.findViewById(R.id.downloadnowbutton);
			downloadNowButton.setEnabled(false);
			downloadNowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (asset != null) {
						ArrayList<SiteUrls.SiteUrl> downloadUrls = siteUrls
								.getDownloadUrls();
						if (downloadUrls != null && downloadUrls.size() > 0) 

						{
							// Uses the same preferred-source choice as the download button label
							// set by myViewUpdateHandler.
							String lastPlayResource=PreferenceSetting.getSharedPreferences(
									_context,
									AssetActivity.this.getString(R.string.lastplayasset),
									asset.getAssetId() + "");
							String[] temp=new String[2];
							if(lastPlayResource!=null){
								temp=lastPlayResource.split(",");
							}
							SiteUrls.SiteUrl siteUrl = null;
							for(int i=downloadUrls.size()-1;i>=0;i--){
								siteUrl=downloadUrls.get(i);
								if(siteUrl.getResouceCode().equals(temp[0])&&siteUrl.getUrlType()==Integer.parseInt(temp[1]))
									break;
							} 
							AssetActivity.this.startDownload(siteUrl);
						} else {
							Log.v(TAG, "downloadUrls is null.");
						}

					}

				}
			});

			Button moreDownloadNowButton = (Button) buttonRoot
					.findViewById(R.id.moredownloadnowbutton);
			moreDownloadNowButton.setEnabled(false);
			moreDownloadNowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (asset != null) {
						ArrayList<SiteUrls.SiteUrl> downloadUrls = siteUrls
								.getDownloadUrls();
						if (downloadUrls != null && downloadUrls.size() > 0) 

						{

							CharSequence[] names = new CharSequence[downloadUrls
									.size()];

							for (int i = 0; i < downloadUrls.size(); ++i) {

								names[i] = downloadUrls.get(i).getDisplayName();

							}

							// Same pattern as the watch source list, starting a download for the
							// picked index.
							AlertDialog sourceDialog = new AlertDialog.Builder(
									AssetActivity.this)
									.setTitle(
											R.string.select_source_down_dialog_title)
									.setItems(
											names,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													AssetActivity.this.startDownload(siteUrls.getDownloadUrls().get(which));

												}
											}).create();
							sourceDialog.show();
						}

					}

				}
			});
		}

	}

	/**
	 * For a logged-in user, adds the parent asset, or asset when there is no parent, to favorites
	 * in the background and syncs a share text at once without waiting for the result; otherwise
	 * offers a login dialog.
	 */
	View.OnClickListener favoritesListener = new View.OnClickListener() {
		public void onClick(View v) {

			LayoutInflater factory = LayoutInflater.from(AssetActivity.this);
			final View textEntryView = factory.inflate(
					R.layout.text_entry_dialog, null);
			TextView favview = (TextView) textEntryView
					.findViewById(R.id.name_view);
			// A missing parent is replaced with asset here too, so the shown name and the favorite
			// refer to the same item.
			if (parentAsset == null)
				parentAsset = asset;
			favview.setText(parentAsset.getAssetName());

			UserService userService = UserService.getInstance();
			String userName = userService.getUsername();
			if ((userName != null && userName.trim().length() != 0)) {
				final FavoriteAsset favoritesAsset = new FavoriteAsset(
						parentAsset);

				Asynchronous asynchronous = new Asynchronous(_context);
				asynchronous.setLoadingMsg("收藏添加中,请稍等...");
				asynchronous.asyncProcess(new AsyncProcess() {
					@Override
					public int process(Context context,
							Map<String, Object> inputparameter) throws Exception {
						UserFavoriteService userFavoriteService = UserFavoriteService
								.getInstance();
						userFavoriteService.addFavorite(getString(R.string.appcode),_context, favoritesAsset);
						return 0;
					}
				});

				asynchronous.asyncCallback(new AsyncCallback() {

					@Override
					public void callback(Context context,
							Map<String, Object> outputparameter, Message m) {

						Toast.makeText(_context, "收藏成功!", Toast.LENGTH_SHORT)
								.show();
					}

				});

				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					@Override
					public void handle(Context context, Exception e, Message m) {
						Toast.makeText(_context, "收藏失败,请重试!", Toast.LENGTH_SHORT)
								.show();
					}

				});

				asynchronous.start();

				if (parentAsset == null)
					parentAsset = asset;
				String viewurl = SiteViewUrl.getAssetUrl4W(parentAsset
						.getAssetType(), parentAsset.getAssetKey(), _context);
				String mytext = "收藏了" + parentAsset.getAssetName()
						+ " #视频快手分享# " + viewurl;
				Log.v(TAG, "favorites text:" + mytext);
				ShareFactory sf = ShareFactory.getInstance();
				// The share kind passed here is 2, while getVote passes 1.
				sf.sync(mytext, 2, _context,parentAsset.getSmallPhotoImageUrl());

			} else {
				AlertDialog dlg = new AlertDialog.Builder(AssetActivity.this)
						.setIcon(R.drawable.del).setTitle(
								getString(R.string.not_login_short))
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										UserService userService = UserService
												.getInstance();
										// Only the OK button starts login; cancel just closes the
										// dialog.
										userService.login(_context);
									}
								}).setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				dlg.show();

			}

		}

	};

	/**
	 * Builds a plain-text send intent with the asset name, its web view URL and the app name and
	 * URL, and lets the user pick the target app.
	 */
	View.OnClickListener shareListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			String viewurl = SiteViewUrl.getAssetUrl4W(asset.getAssetType(),
					asset.getAssetKey(), _context);
			String text = getAsset().getDisplayName(
					(Application) _context.getApplicationContext())
					+ " " + viewurl + " From " + getString(R.string.app_name)
					+ getString(R.string.app_url);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(intent, getTitle()));
		}
	};

	View.OnClickListener settingListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Opens the settings screen with SystemConfigFilter set to true.
			Intent intent = new Intent();

			intent.setClass(_context, PreferenceSettingActivity.class);
			intent.putExtra("SystemConfigFilter", true);
			startActivity(intent);
		}
	};
}
