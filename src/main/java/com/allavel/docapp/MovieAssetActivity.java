/*
 * Shows one video asset's detail header, a like/dislike rating bar and a paged list of its
 * episodes. Each onResume calls initAsset, which loads the asset through Asynchronous; its
 * callback fills the header with initHeadUI, asks for vote counts with getVote("0", true), builds
 * listUrl and calls initEpisodeList. Each episode page is fetched and SAX-parsed by parse/fetch,
 * then appended to AssetAdapter, whose getView asks for the next page when the last row is drawn.
 * Vote results come back from worker threads as messages to myVoteUpdateHandler, and a finished
 * vote is stored in shared preferences under the asset id.
 */
package com.allavel.docapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.Log;
import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SiteViewUrl;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.other.CheckInActivity;
import com.allavel.other.CheckInMethods;
import com.allavel.user.ShareFactory;
import com.allavel.user.UserService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

/**
 * 电影剧集列表的页面
 * 
 */
public class MovieAssetActivity extends ListActivity {
	private final String TAG = "MovieAssetActivity";
	private long validDataThreadId = -1;
	private MovieAssetActivity _context;
	private SystemConfigs systemConfigs = null;
	private String listUrl = "";
	private VideoAsset asset = null;
	private ImageView imageView = null;
	private View head = null ;
	private View footer = null ;
	/**
	 * Total count reported by the server for the latest page; getView keeps requesting pages while
	 * the adapter holds fewer rows than this, and refresh resets it to 0.
	 */
	private int totalResultCount = 0 ;
	/**
	 * Both paging values are recomputed after each page arrives and passed to EpisodeAssetActivity
	 * on item click.
	 */
	private int totalpage = 0;
    private int pageSize = 20;
    /**
     * True from the start of a page request until its callback or error handler runs, so getView
     * cannot start a second overlapping request.
     */
    private boolean episodesLoading = false;
	private int currPage = 0;
	
	/**
	 * Director and actor names shown in the search dialog; initHeadUI clears and refills it so
	 * names do not pile up across resumes.
	 */
	private final List<String> list = new ArrayList<String>();
	
	private final int MSG_SHOW = 0 ;
	private final int MSG_VOTE = 1 ;
	private final int MSG_ALVOTE = 2;
	private final int MSG_NETWORK_PROBLEM = 3;
	
	/**
	 * Created as a field of the activity, so its messages are handled on the UI thread; it finds
	 * the rating views through the activity because the header is part of the list in the content
	 * view. MSG_SHOW and MSG_VOTE both fall to the default branch.
	 */
	Handler myVoteUpdateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ProgressBar pgb = (ProgressBar)findViewById(R.id.pgbrating);
			TextView txtrating = (TextView)findViewById(R.id.txtratingNum);				
			final String NEW_PREFS_NAME = InterfaceConstants.NEW_PREFS_NAME;
			SharedPreferences settings = getSharedPreferences(NEW_PREFS_NAME, 0);		
			switch(msg.what){
			case MSG_ALVOTE:
				txtrating.setText(getString(R.string.alreadyvote));
				break;
			case MSG_NETWORK_PROBLEM:
				Toast.makeText(_context, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
				break;
			default:
				@SuppressWarnings("unchecked")
				Map<String,String> vote =(Map<String,String>)msg.obj;
				if(vote!=null){
					// goodrate is a fraction scaled to a percentage, e.g. "0.5" gives 50.
					int progress = (int)(100 * Double.parseDouble(vote.get("goodrate").toString()));
					int badvoter = Integer.parseInt(vote.get("badvoter").toString().trim());
					int goodvoter = Integer.parseInt(vote.get("goodvoter").toString().trim());
					// With no voters the text says so and the bar keeps its previous state.
					if(badvoter==0 && goodvoter==0){
						txtrating.setText(R.string.novote);
					}else{
						// e.g. progress 50, 2 bad and 6 good voters shows "50%/8人投票".
						txtrating.setText(progress+"%/"+(badvoter+goodvoter)+"人投票");	
						pgb.setProgress(progress);				
						pgb.setSecondaryProgress(100);
					}
					SharedPreferences.Editor editor = settings.edit();
					// Only a real vote is saved; getVote later treats any non-empty value under
					// this asset id as "already voted".
					if(msg.what == MSG_VOTE){
						editor.putString(asset.getAssetId()+"", vote.get("deviceid")+","+vote.get("mac")+","+vote.get("usercode")+","+vote.get("type"));//保存投票.
						editor.commit();
					}				
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movieasset_activity);
		_context = this;
		NavigationBar.setup(_context);
		Log.v(TAG, "onCreate");
		
		// Header and footer are added before setListAdapter, which older ListView versions
		// require.
		head = View.inflate(this, R.layout.episodeasset_activity_head, null);
		getListView().addHeaderView(head);
		footer = View.inflate(this, R.layout.listfooter, null);
		getListView().setFooterDividersEnabled(false);
		getListView().addFooterView(footer);

		//评价相关控件.
		ProgressBar pgb = (ProgressBar)head.findViewById(R.id.pgbrating);
		Drawable drb = getResources().getDrawable(R.drawable.voteprogress);
		pgb.setProgressDrawable(drb);			  
		Button btnlike = (Button)head.findViewById(R.id.btnlike);
		Button btnnolike = (Button)head.findViewById(R.id.btnnolike);
		btnlike.setOnClickListener(onVoteClickListener);
		btnnolike.setOnClickListener(onVoteClickListener);		
		
		Button btncheckin = (Button)head.findViewById(R.id.btncheckin);
		btncheckin.setOnClickListener(checkInOnClickListener);
		
		// The footer button restarts the page request after an empty or failed load.
		Button btnredata = (Button)footer.findViewById(R.id.btnredata);
		btnredata.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				initEpisodeList();
			}
		});
		final AssetList myAssetList = new AssetList();
		// The adapter starts empty and is filled one page at a time by initEpisodeList.
		setListAdapter(new AssetAdapter(this, R.layout.assetrow, new ArrayList<SimpleVideoAsset>()));
	}

	/**
	 * Runs after onCreate too, so the first display and every return to the page reload header,
	 * votes and episodes.
	 */
	protected void onResume() {
		//每次回到页面时重新加载视频信息.
		initAsset();
		super.onResume();
	}
	
	/**
	 * 初始化页面顶部的资讯信息展示UI
	 */
	private void initHeadUI(){
		
		
		{
			// Requires asset to be loaded; it is called only from the initAsset callback after a
			// non-null check.
			TextView assetNameView  = (TextView)head.findViewById(R.id.assetName);
			assetNameView.setText(asset.getDisplayName(getApplication()));
			
			imageView = (ImageView)head.findViewById(R.id.assetImage);
			if(imageView != null){
				// The URL tag lets the loader callback match the view; a cached bitmap is returned
				// at once, otherwise the callback sets it later.
				imageView.setTag(asset.getBigImageUrl());
				Bitmap cachedImage = AsyncImageLoader.instance().loadBitmap(asset.getBigImageUrl(), new AsyncImageLoader.ImageCallback1() {
					public void imageLoaded(Bitmap imageBitmap,String imageUrl ) {
						if(imageView != null){
							imageView.setImageBitmap(imageBitmap);
						}
					}
				});
				if(cachedImage != null) {
					imageView.setImageBitmap(cachedImage);
				}		
			
				ImageButton search_btn=(ImageButton)findViewById(R.id.search_dir_act_btn);
	        	search_btn.setVisibility(View.VISIBLE);
				
				// 导演和演员名单每次重新生成
				list.clear();
				String text;
				TextView assetDirector = (TextView)head.findViewById(R.id.assetDirector);
				text = (asset.getAssetDirector()!=null) ? asset.getAssetDirector() : "";
				assetDirector.setText(getString(R.string.assetDirectorLabel)+text);
				// Names split on "/", e.g. "A/B" adds A and B, "A" adds just A, and an empty field
				// adds nothing.
				if("".equals(text) || text.indexOf("/") == -1){
					if(!"".equals(text)){
						list.add(text);
					}
				}else{
					final String[] dir = text.split("/");
					for(int i = 0;i<dir.length;i++){
						list.add(dir[i]);
					}				
				}
				
				TextView assetActor = (TextView)head.findViewById(R.id.assetActor);
				text = (asset.getAssetActor()!=null) ? asset.getAssetActor() : "";
				assetActor.setText(getString(R.string.assetActorLabel)+text);	
				if("".equals(text) || text.indexOf("/") == -1){
					if(!"".equals(text)){
						list.add(text);
					}		
				}else{
					final String[] act = text.split("/");
					for(int i = 0;i<act.length;i++){
						list.add(act[i]);
					}
				}
				
				TextView assetYear = (TextView)head.findViewById(R.id.assetYear);
				// A year of zero or less is shown as blank.
				text = (asset.getAssetYear()>0)?asset.getAssetYear()+"":"";
				assetYear.setText(getString(R.string.assetYearLabel)+text);
				
				TextView assetIntroduction = (TextView)head.findViewById(R.id.assetIntroduction);
				
				// Any exception here leaves text as already set, and the introduction is still
				// written below.
				try{
					final TextView introduction = assetIntroduction;
					text = (asset.getAssetDescription()!=null) ? asset.getAssetDescription().trim() : "";
					// Length is counted in bytes of the platform charset, so multi-byte characters
					// reach the 70 limit sooner than their character count.
					if(text.getBytes().length > 70){
						text = StringUtil.bSubstring(text, 70).trim();
						ImageView moreIntroduction = (ImageView) head.findViewById(R.id.txtmore);
						moreIntroduction.setVisibility(View.VISIBLE);
						// The tag tracks state: "hide" means the short text is showing; each click
						// swaps between short and full text and flips the tag and icon.
						moreIntroduction.setTag("hide");
						
						moreIntroduction.setOnClickListener(new View.OnClickListener() {
				             public void onClick(View view) {
				             	ImageView  aView =(ImageView)view;
				             	if("show".equals(aView.getTag().toString())){
				             		String description = StringUtil.bSubstring(asset.getAssetDescription().trim(), 70).trim();
				             		introduction.setText(getString(R.string.assetIntroductionLabel)+description);
				             		aView.setTag("hide");
				    				aView.setImageResource(R.drawable.show);
				             	}else{
				             		introduction.setText(getString(R.string.assetIntroductionLabel)+asset.getAssetDescription().trim());
				             		aView.setTag("show");
				    				aView.setImageResource(R.drawable.hide);
				             	}
				             	
				             }
				         });
					}
				}catch(Exception e){
					
				}
				assetIntroduction.setText(getString(R.string.assetIntroductionLabel)+text);
				
				TextView assetCategory = (TextView)head.findViewById(R.id.assetCategory);
				text = (asset.getCategory()!=null) ? asset.getCategory() : "";
				assetCategory.setText(getString(R.string.assetCategoryLabel)+text);
				
				
				// The dialog item index i maps straight to list.get(i), since persons is copied
				// from list in the same order.
				if(list!=null && list.size()>0){
					final CharSequence[] persons =new CharSequence[list.size()];
					for(int j=0;j<list.size();j++){
						persons[j]= (CharSequence)list.get(j);
					}
						search_btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								final android.app.AlertDialog builder = new AlertDialog.Builder(_context)
								.setTitle( getString(R.string.search_btn))
								.setItems(persons, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface,int i) {
										String diract = list.get(i);
										Intent intent = new Intent();
										if(diract!=null){
											// Spaces become "+", e.g. "Tom Hanks" is searched as
											// "Tom+Hanks".
											if(diract.trim().indexOf(" ")!=-1){
												diract=diract.trim().replace(" ", "+");
											}			    
											intent.setAction(Intent.ACTION_SEARCH);
											intent.putExtra(SearchManager.QUERY, diract);
											intent.setClass(_context, SearchActivity.class);
											startActivity (intent);
										}
									}
								}).create();
								builder.show();
				             }
				        });
				}else{
					// With no director or actor names the search button is hidden.
					search_btn.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 异步获取视频信息，同步剧集列表.
	 */
	private synchronized void initAsset() {
		// The process step reads the asset for the intent's "assetKey" and "assetType" extras; the
		// callback or exception handler then acts on the result.
		Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg(getString(R.string.get_videoinfo_ing));
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				// 读取本地视频信息
				asset = VideoAssetMap.instance().getAsset(
						getIntent().getStringExtra("assetKey"),
						getIntent().getStringExtra("assetType"),
						getApplication());
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			@Override
			public void callback(Context _context,
					Map<String, Object> outputparameter, Message msg) {
				// A null asset gets the same retry-or-leave dialog as an exception; retry re-runs
				// initAsset, go-back finishes the activity.
				if (asset != null) {
					initHeadUI();
					getVote("0",true);
					String episodeListServicePrefix = InterfaceConstants.EPISODESLIST;
					// e.g. asset id 123 gives EPISODESLIST followed by "&fq=id:123".
					listUrl = episodeListServicePrefix+"&fq=id:"+asset.getAssetId();
					initEpisodeList();
				} else {
					AlertDialog dlg = new AlertDialog.Builder(_context).setIcon(R.drawable.ksicon)
									.setTitle(R.string.app_name).setMessage(
											R.string.get_videoinfo_fail)
									.setPositiveButton(
											R.string.get_videoinfo_retry,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													initAsset();
												}
											})
									.setNegativeButton(
											R.string.get_videoinfo_goback,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													finish();
												}
											}).create();
					dlg.show();
				}
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			@Override
			public void handle(Context _context, Exception e, Message msg) {
				AlertDialog dlg = new AlertDialog.Builder(_context).setIcon(R.drawable.ksicon)
						.setMessage(R.string.get_videoinfo_fail)
						.setPositiveButton(R.string.get_videoinfo_retry,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										initAsset();
									}
								})
						.setNegativeButton(
								R.string.get_videoinfo_goback,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,int whichButton) {
										finish();
									}
								}).create();
				dlg.show();
			}
		});
		asynchronous.start();
	}
	
	/**
	 * 剧集列表
	 */
	private synchronized void initEpisodeList() {
		// The flag and spinner are set before the request starts, so getView sees the loading
		// state at once.
		episodesLoading = true;
		footer.findViewById(R.id.listLoading).setVisibility(View.VISIBLE);
		Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				String parseUrl = listUrl;
				
				// If SystemConfigs cannot be obtained, no result is stored, so the callback sees a
				// null list and shows the retry button.
				if (systemConfigs == null) {
					systemConfigs = SystemConfigs.instance(getApplication());
					if (systemConfigs == null) {
						return 0;
					}
				}

				// The loaded row count is the next offset, e.g. 20 rows turns "start=0" into
				// "start=20"; this only changes the URL if it holds that exact text.
				int currentCount = ((AssetAdapter)getListAdapter()).getCount();
				if(currentCount != 0) {
					parseUrl = parseUrl.replace("start=0", "start=" + currentCount);
				}
				final SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();
				if(siteConfigs != null) {
					parseUrl += "&" + siteConfigs.getDownloadSourcesQueryString(getApplication());
				} else {
					Log.v("MovieAssetActivity", "SiteConfigs is null");
				}

				Log.v("==============================", parseUrl);
				
				AssetList tmpAssetList = parse(parseUrl);
				
				// Stored under the key that the callback reads back from outputparameter.
				setCallbackParameter("tmpAssetList", tmpAssetList);
				
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback(){
			public void callback(Context _context,Map<String, Object> outputparameter, Message msg) {
				episodesLoading = false;
				AssetList tmpAssetList = (AssetList)outputparameter.get("tmpAssetList");
				AssetAdapter myAdatper = (AssetAdapter)getListAdapter();
				if(tmpAssetList != null) {
					totalResultCount = tmpAssetList.getTotalResultCount();
					// Zero results hides the spinner and offers retry.
					if(totalResultCount == 0){
						footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
						footer.findViewById(R.id.btnredata).setVisibility(View.VISIBLE);
					}else{
						// This check runs before the new page is added, so it compares the count
						// from before this page with the total.
						if(myAdatper.getCount() == totalResultCount){
							footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
							footer.findViewById(R.id.btnredata).setVisibility(View.GONE);
						}
					}
					for (int i = 0; i < tmpAssetList.getCurrentItemCount(); i++) {
						myAdatper.add(new SimpleVideoAsset(tmpAssetList.get(i), getApplication()));
					}
				} else {
					footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
					footer.findViewById(R.id.btnredata).setVisibility(View.VISIBLE);
				}
				
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				// Ceiling division, e.g. 45 results with pageSize 20 gives (45+19)/20 = 3 pages.
				totalpage = (totalResultCount + pageSize - 1) / pageSize;
				// Pages loaded so far, rounded up: 45 rows gives 2+1 = 3, 40 rows gives 2.
				currPage  = myAdatper.getCount()%pageSize>0?myAdatper.getCount()/pageSize + 1 : myAdatper.getCount()/pageSize;
			}
		});
		// A failed request clears the loading flag so scrolling or retry can request the page
		// again.
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
			public void handle(Context context, Exception e, Message msg) {
				episodesLoading = false;
				Toast.makeText(_context, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				footer.findViewById(R.id.btnredata).setVisibility(View.VISIBLE);
			}
		});
		asynchronous.start();
	}
	
	/**
	 * 获得剧集列表
	 * @param assetsListUrl HTTP地址
	 * @return AssetList对象
	 */
    public AssetList parse(final String assetsListUrl) {
        // Returns null on any failure, including a non-stream result from fetch; initEpisodeList
        // treats null as a failed load.
        AssetList results = new AssetList();
        AssetListSaxHandler saxHandler = new AssetListSaxHandler(this, results);
        
        try {
            InputStream input = (InputStream) fetch(assetsListUrl);
             		
			if(input == null){
				throw new IOException("inputStream is null:" + assetsListUrl);
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			
			sp.parse(input, saxHandler);			
        } catch(Exception e) {
        	e.printStackTrace();
            results = null;
        }
        return results;
    }
    
    /**
     * 使用URL.getContent()取回目标内容
     * @throws IOException 
     * @throws MalformedURLException 
     */
    public Object fetch(final String address) throws MalformedURLException,IOException {        
        // URL.getContent returns whatever the content handler produces; parse needs it to be an
        // InputStream.
        Log.v("AssetListActivity", "Fetching  " + address);
        URL url = new URL(address);
        Object content = url.getContent();
        return content;
    }
    
    /** 投票方法 */
	public void getVote(final String type,final boolean isshow){
		// type "0" only reads the counts, while the like and dislike buttons send "1" and "2";
		// isshow is true only for the read from initAsset.
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// Without a device id the current time in milliseconds is used instead.
		if( deviceId == null || deviceId.trim().length() == 0 ) {			
			deviceId = String.valueOf(System.currentTimeMillis());
		}
		String mac = "";
		// The MAC stays empty if the Wi-Fi lookup throws.
		try{
			WifiManager wifi = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);   
	        WifiInfo info = wifi.getConnectionInfo();  
	        mac = info.getMacAddress();
		}catch(Exception e){
			
		}
		
		final String OLD_PREFS_NAME = getString(R.string.prefs_name);
		final String NEW_PREFS_NAME = InterfaceConstants.NEW_PREFS_NAME;
		// If the old preferences file exists, its keys are joined with commas (e.g. keys 5 and 9
		// give "5,9") and posted; the file is removed only after the server answers "ok", so the
		// upload repeats on every call until then.
		File file = new File("/data/data/"+this.getPackageName().toString()+"/shared_prefs",OLD_PREFS_NAME+".xml");
    	if(file.exists()){
	        SharedPreferences settings = getSharedPreferences(OLD_PREFS_NAME, 0);
	        String assetids = "";
	        String[] temp = settings.getAll().keySet().toArray(new String[settings.getAll().size()]);
	        for(int i=0;i<temp.length;i++){
	        	assetids+=temp[i]+",";
	        }
	        if(assetids.length() > 0){
	        	assetids = assetids.substring(0, assetids.length()-1);
	        }
	        commitHistoryVote(file,assetids,UserService.getInstance().getUsername(),deviceId,mac);
    	}
		SharedPreferences settings = getSharedPreferences(NEW_PREFS_NAME, 0);
		final String assetid = asset.getAssetId()+"";
		final String cookValue = settings.getString(assetid, "");
		Log.v("message", "type:"+type+"assetid="+assetid+"cookValue="+cookValue);
		// A button vote on an asset with a stored vote just shows "already voted" and sends
		// nothing; a display request always queries the server.
		if(!isshow && !"".equals(cookValue)){
			Message msg = Message.obtain(myVoteUpdateHandler);
			msg.what = MSG_ALVOTE;
			msg.sendToTarget();
		}else{
			final String voteUrl=InterfaceConstants.VOTEURL+"&assetid="+assetid+"&assettype="+asset.getAssetType()+"&type="+type+"&usercode="+UserService.getInstance().getUsername()+"&deviceid="+deviceId+"&mac="+mac;
			Log.v("sentvoteUrl=", voteUrl);
			final String aDeviceId = deviceId;
			final String aMac = mac;
			final String usercode = UserService.getInstance().getUsername();
				// One Message is obtained per request and sent exactly once, on either the error
				// path or the success path.
				new Thread()
				{
					public void run()
					{
						Map<String, String> votemes= new HashMap<String, String>();
						Message msg = Message.obtain(myVoteUpdateHandler);
						try
						{
							URL url = new URL(voteUrl);
							BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
							StringBuffer sb= new StringBuffer("");
							String line="";
							while((line=br.readLine())!=null)
							{								
								sb.append(line);
							}		
							br.close();
							JSONObject json = new JSONObject(sb.toString());						
							// Any missing JSON field or read failure ends in the exception branch
							// and a network-problem toast.
							votemes.put("goodrate", json.get("goodrate").toString());
							votemes.put("badvoter", json.get("badvoter").toString());
							votemes.put("goodvoter", json.get("goodvoter").toString());
							votemes.put("type", type);
							votemes.put("usercode", usercode);
							votemes.put("deviceid", aDeviceId);
							votemes.put("mac", aMac);			
							
							
						} catch (Exception ex)
						{
							ex.printStackTrace();
							msg.what = MSG_NETWORK_PROBLEM;
							msg.sendToTarget();
							return;
						}
						// Display requests use MSG_SHOW, which is not saved; button votes use
						// MSG_VOTE, which the handler stores.
						if(isshow){
							msg.what = MSG_SHOW;
						}else{
							msg.what = MSG_VOTE;
						}
						msg.obj = votemes;
						msg.sendToTarget();
					}
				}.start();
				
				// Sharing runs right after the thread starts, without waiting for the vote result;
				// "1" adds ",好片" and any other non-zero type adds ",烂片".
				if(!type.equals("0")){
					String v = "";
					if(type.equals("1")){
						v = ",好片";
					}else{
						v = ",烂片";
					}
					String viewurl = SiteViewUrl.getAssetUrl4W(asset.getAssetType(), asset.getAssetKey(),_context);
					String mytext="评价了  "+asset.getAssetName()+v+"! #视频快手分享# "+viewurl;
					ShareFactory sf = ShareFactory.getInstance();
					sf.sync(mytext, 1, _context, asset.getSmallPhotoImageUrl());			
				}
			}
	}
    
    /**
     * Posts the old vote history as form fields on a background thread; exceptions are ignored,
     * and the connection is released in either case.
     */
    private void commitHistoryVote(final File file,String assetids,String usercode,String deviceid,String mac){
    	final String url = InterfaceConstants.HISTORYVOTEURL;
    	final NameValuePair[] data = {
		  new NameValuePair("assetids", assetids),
		  new NameValuePair("usercode", usercode),
		  new NameValuePair("deviceid", deviceid),
		  new NameValuePair("mac", mac)
    	};
    	new Thread(){
    		public void run(){
    			HttpClient httpClient = new HttpClient();
    			PostMethod postMethod = new PostMethod(url);
    			postMethod.setRequestBody(data);
    			try{
    				int statusCode = httpClient.executeMethod(postMethod);
    				if (statusCode == HttpStatus.SC_OK) {
    					// Line breaks are removed before the body is compared with "ok".
    					String response = StringUtil.replace(postMethod.getResponseBodyAsString(),"\r\n","");
    					if("ok".equals(response)){
    						file.delete();
    					}
    				}
    			}catch(Exception e){}
    			postMethod.releaseConnection();
    		}
    	}.start();
    }
    
    /**
     * Like sends type "1" and dislike "2", both with isshow false, so a stored vote blocks a
     * second one.
     */
    View.OnClickListener onVoteClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch(view.getId()){
			case R.id.btnlike:
				getVote("1",false);
				break;
			case R.id.btnnolike:
				getVote("2",false);
				break;
			}
		}
	};
	
	/** 标签评论的跳转事件 */
     View.OnClickListener checkInOnClickListener = new View.OnClickListener() {
         public void onClick(View view) {
         	CheckInMethods checkInMethods = new CheckInMethods();
             try {
             	boolean flag = UserService.getInstance().islogin(_context);
				Intent intent=new Intent();
				intent.setClass(_context,CheckInActivity.class);
				intent.putExtra("itemid", asset.getItemId());
				intent.putExtra("assetid", asset.getAssetId());
				String assetname = checkInMethods.findAssetName(asset, asset,getApplication());
				intent.putExtra("assetname",assetname);
				intent.putExtra("assetcode", asset.getAssetCode().trim());
				intent.putExtra("assettype", asset.getAssetType().trim());
				intent.putExtra("assetKey", asset.getAssetKey().trim());
				intent.putExtra("bigimageurl", asset.getBigImageUrl());
				
				if(!flag){
					intent.putExtra("username","");            	
				}
				else{
					intent.putExtra("username", UserService.getInstance().getUsername().trim());
				}
				startActivity(intent);
			 } catch (Exception e) {
				checkInMethods.getCheckInToast(2,_context);
			 }
         }
     };

	/**
	 * items is the same list given to ArrayAdapter, so rows added through add() and removed by
	 * clear() are the ones getView reads.
	 */
	private class AssetAdapter extends ArrayAdapter<SimpleVideoAsset> {
		private ArrayList<SimpleVideoAsset> items;

		public AssetAdapter(Context context, int textViewResourceId,
				ArrayList<SimpleVideoAsset> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused; only new rows are inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.episodeassetrow, null);
			}
			SimpleVideoAsset asset = items.get(position);
			if (asset != null) {
				ImageView imageView = (ImageView)v.findViewById(R.id.assetImage);
				if(imageView != null) {
					imageView.setTag(asset.getBigImageUrl());
					Bitmap cachedImage =AsyncImageLoader.instance().loadBitmap(asset.getBigImageUrl(),
							new AsyncImageLoader.ImageCallback1() {
								public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							        // The image is applied by finding the view that currently
							        // holds this URL tag, so a recycled row never gets another
							        // row's image; if the row has scrolled away, nothing is set.
							        ImageView imageViewByTag = (ImageView)getListView().findViewWithTag(imageUrl);
							        if(imageViewByTag != null) {
							        	imageViewByTag.setImageBitmap(imageBitmap);
							        }
								}
							});
					if(cachedImage != null) {
						imageView.setImageBitmap(cachedImage);
					}
				}
				
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				if (tt != null) {
					String assetName = asset.getDisplayName();
					tt.setText(assetName);
				}
			}
			
			// Check to see if at the end of the list
			Log.e(TAG, "====="+position+","+totalResultCount);
			// Drawing the last row starts the next page, unless all rows are loaded or a request
			// is already running, in which case the spinner is hidden.
			if ((position == getCount() - 1)) {
				Log.v("AssetListActivity", "Getting more data at position  " + position);
				if(getCount()<totalResultCount && !episodesLoading){ // none while a page is coming
					initEpisodeList();
				}else{
					footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				}
			}		
			return v;
		}

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	  // List position 0 is the header, so the first episode at position 1 becomes index 0; the
	  // footer's position is past the range and ignored.
	  position = position-1;
      Log.v("AssetListActivity", "Starting AssetActivity at position" + position);
      if(position >= 0 && position < getListAdapter().getCount())
      { 	  
    	  final SimpleVideoAsset asset = ((AssetAdapter)getListAdapter()).getItem(position);
        Intent intent = new Intent();
        // All loaded episode keys go along with the paging state and listUrl so
        // EpisodeAssetActivity can move through episodes.
        String[] assetKeys= new String[((AssetAdapter)getListAdapter()).getCount()];
      	for(int j=0;j<((AssetAdapter)getListAdapter()).getCount();j++){
      		assetKeys[j]=((AssetAdapter)getListAdapter()).getItem(j).getAssetKey();
      	}
      	intent.setClass(this, EpisodeAssetActivity.class);
      	intent.putExtra("position", position);
    	intent.putExtra("assetKeys", assetKeys);
    	intent.putExtra("currPage", currPage);
    	intent.putExtra("totalPage", totalpage);
    	intent.putExtra("listUrl", listUrl);
    	intent.putExtra("assetKey",asset.getAssetKey());
    	intent.putExtra("assetType",asset.getAssetType());
    	startActivity(intent);
      }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.assetlistmenu, menu);
		return true;
	}

	/**
	 * 菜单项点击事件响应方法
	 * @param item 被点击的菜单条目
	 * @return true 此点击事件将被消化
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh menu item reuses refreshListener.
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshListener.onClick(getListView());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/** 刷新时点击事件 */
	View.OnClickListener refreshListener = new View.OnClickListener() {
		public void onClick(View v) {
			// With the total reset and the adapter cleared, initAsset reloads the header and votes
			// and fetches the list again from offset 0.
			totalResultCount = 0;
			((AssetAdapter)getListAdapter()).clear();
			initAsset();
		}
	};
}
