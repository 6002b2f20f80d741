/*
 * Builds the bottom navigation bar shared by activities whose layout holds its views. setup finds
 * the five tabs and wires each one to start an activity or open a popup grid menu. It then
 * highlights the tab that matches the calling activity and attaches an ad view. All state is
 * static, so the tab views and popup belong to whichever activity called setup last. checkUpdate
 * asks the favorite and message services for counts; their callbacks store the counts and post
 * messages to a static Handler that fills the badge views, and the next setup and the More menu
 * read those stored counts.
 */
package com.allavel.docapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.eventadapter.GmAdWhirlEventHandler;
import com.adwhirl.eventadapter.KuaishouAdapterData;
import com.allavel.common.Log;
import com.allavel.common.StatisticsUtil;
import com.allavel.ksfamily.KSApp;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.message.UserMessageService;

import java.util.ArrayList;
import java.util.HashMap;

//底部导航条
public class NavigationBar {
	static String TAG = "NavigationBar";
	/**
	 * Filled by setup and dereferenced by selectMainBar, so setup must run on the current activity
	 * before any highlight change.
	 */
	public static  TextView tv_index,tv_more,tv_favorite,tv_down,tv_search;
	/**
	 * Order fixes the positions handled in the menu's item click listener; menu_image_array must
	 * keep the same length and order, since getMenuAdapter indexes both arrays with the same i.
	 */
	static String[] menu_name_array = { "用户", "设置"  , "家族", "帮助","关于","软件推荐"};
	static int[] menu_image_array = {R.drawable.menu_user, R.drawable.menu_syssettings, 
		R.drawable.menu_inputurl, R.drawable.menu_help,R.drawable.menu_clearmainpagedata,R.drawable.menu_jingpin};
	static GridView menuGrid;	//底部菜单
	static PopupWindow popupWindow=null;
	/**
	 * Overwritten by every message poll result, zero included; when positive, setup shows the
	 * message badge and getMenuAdapter swaps the first menu icon for the mail icon.
	 */
	private static int messageCount = 0;//消息数
	/**
	 * Replaced only when the favorite check reports 0 or more, so a -1 result keeps the previous
	 * value.
	 */
	private static int favCount = 0;//收藏更新数
	/**
	 * Expects what to be the id of a badge TextView, obj the activity holding it and arg1 the
	 * count: 12 shows "12+", 3 shows "3", and 0 leaves the badge visible with empty text.
	 */
	static Handler myViewUpdateHandler = new Handler() {//Handler更新图标
        public void handleMessage(Message msg) {
        	Activity context = (Activity)msg.obj;
          TextView updateText = (TextView) context.findViewById(msg.what);
          if (updateText != null) {
            updateText.setVisibility(View.VISIBLE);
            if (msg.arg1 > 9) {
              updateText.setText(msg.arg1 + "+");
            } else {
              updateText.setText(msg.arg1 == 0 ? "" : String.valueOf(msg.arg1));
            }
          }
          super.handleMessage(msg);
        }
    };
    
    //initial NavigationBar
	public static void setup(Activity context)
	{
		tv_index = (TextView) context.findViewById(R.id.v_bottom_index);
        
        tv_more = (TextView)     context.findViewById(R.id.v_bottom_more);
        tv_favorite = (TextView) context.findViewById(R.id.v_bottom_favorite);
        tv_down = (TextView)     context.findViewById(R.id.v_bottom_down);
        tv_search = (TextView)   context.findViewById(R.id.v_bottom_search);
        
        TextView favText = (TextView)context.findViewById(R.id.v_update_favorite);
		// Same 9+ rule as the handler: favCount 15 shows "15+", 4 shows "4", 0 hides the badge.
		// The message badge below only toggles visibility and gets no number.
		if(favCount > 0) {//收藏数
			favText.setVisibility(View.VISIBLE);
		    
		    if(favCount > 9){
		    	favText.setText(favCount + "+"); 
		    	}
		    else{
		    	favText.setText(String.valueOf(favCount));
		    	}
		}
		else {
			favText.setVisibility(View.GONE);
		}
		
		TextView messageText = (TextView)context.findViewById(R.id.v_update_message);
		if(messageCount > 0) {//消息数
			messageText.setVisibility(View.VISIBLE);
		}
		else {
			messageText.setVisibility(View.GONE);
		}

		tv_index.setOnClickListener(new OnClickListener() {
        	
			public void onClick(View v) {
				//资源目录
				Log.v(TAG,"invoking content");
				Intent intent = new Intent();
				intent.setClass(context,AssetListActivity.class);
				context.startActivity(intent);
			}
		});
		

		tv_favorite.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Log.v(TAG,"invoking favorites");
				Intent intent = new Intent();
				intent.setClass(context,MyKSActivity.class );
				// CLEAR_TOP brings an existing MyKSActivity in the task forward and closes the
				// activities above it, instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
		
		tv_down.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Log.v(TAG,"invoking profile");
				Intent intent = new Intent();
				intent.setClass(context,DownloadServiceActivity.class);
				context.startActivity(intent);
			}
		});
		tv_search.setOnClickListener(new OnClickListener() {//搜索
			public void onClick(View v) {
				context.onSearchRequested();
			}
		});
		
		///////////////////////弹出菜单
		tv_more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The menu is inflated again on every tap, so its icons reflect messageCount at
				// the moment of the tap.
				ViewGroup menu = (ViewGroup) mLayoutInflater.inflate(R.layout.gridview_pop, null, true);
				
				menuGrid = (GridView)menu.findViewById(R.id.menuGridChange);
				menuGrid.setAdapter(getMenuAdapter(menu_name_array, menu_image_array,context));	        
		        
		        menuGrid.requestFocus();

		        // Positions 0 to 5 follow menu_name_array. Every branch ends by dismissing
		        // popupWindow, which is assigned further down in this same onClick before any item
		        // can be clicked.
		        menuGrid.setOnItemClickListener(new OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						
						
					        Intent intent = new Intent();
							if(position == 0) {
								//用户
								UserService userService = UserService.getInstance();
								// Login is delegated to UserService; the intent created above is
								// not used on this branch.
								userService.login(context, context.getString(R.string.loginHomeActivity));
							}
							else if(position == 1) {
								//设置
								intent.setClass(context, PreferenceSettingActivity.class);
							    intent.putExtra("SystemConfigFilter", true);
							    context.startActivity(intent);
							}
							else if(position == 2) {
								//家族
								intent.setClass(context, KSFamilyListActivity.class);
							    context.startActivity(intent);
							}
							else if(position == 3) {
								//帮助
								intent.setClass(context, KSHelpActivity.class);
								KSApp ksApp = new KSApp();
								ksApp.setAppname(context.getString(R.string.app_name));
								ksApp.setAppicon(R.drawable.kstogo);
					            Bundle mBundle = new Bundle();      
					            mBundle.putSerializable("ksAppInfo", ksApp);   
					            intent.putExtras(mBundle);
					            context.startActivity(intent);
							}
							else if(position == 4) {
								//关于
								intent.setClass(context, KSAboutActivity.class);
								KSApp ksApp = new KSApp();    
								ksApp.setAppname(context.getString(R.string.app_name));
								ksApp.setPartner(context.getString(R.string.partner));
								ksApp.setAppicon(context.getApplicationInfo().icon);
							    ksApp.setDescription(context.getString(R.string.app_description));
							    ksApp.setDownloadurl("http://downloads.example/download/KSDOCAPP.apk");
								try {
									// Package name and version fields come from this app's own
									// PackageInfo. If the lookup fails, both strings are set empty
									// and the version code is left unset.
									ksApp.setPackagename(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName);
									ksApp.setVersionname(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
									ksApp.setVersioncode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
								} catch (NameNotFoundException e) {
									ksApp.setPackagename("");
									ksApp.setVersionname("");
								}
					            Bundle mBundle = new Bundle();      
					            mBundle.putSerializable("ksAppInfo", ksApp);   
					            intent.putExtras(mBundle);
					            context.startActivity(intent);
							}
							else if(position == 5) {
				    			//精品
				    			Intent exchangeIntent = new Intent();
				    			exchangeIntent.setClass(context, ExchangeListActivity.class);
								context.startActivity(exchangeIntent);
							}
	
							popupWindow.dismiss();
					   }
				});
				//菜单键 关闭窗口
				menuGrid.setOnKeyListener(new View.OnKeyListener() {			
					// Returns true for every key, so the grid consumes all key events while it has
					// focus; only the menu key acts, by closing the popup.
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_MENU:
								if (popupWindow != null && popupWindow.isShowing()) {
									popupWindow.dismiss();
								}
								break;
						}
						return true;
			    	}
				});
	
				
				//显示底部
				popupWindow = new PopupWindow(menu, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,true);
				
		        // The popup is created focusable; giving a PopupWindow a background drawable is
		        // what lets it close on outside touches and on the back key.
		        popupWindow.setBackgroundDrawable(new BitmapDrawable());
		        // Anchored at the bottom of the screen via the navigation view, spanning the full
		        // width.
		        popupWindow.showAtLocation((View) context.findViewById(R.id.navigation), Gravity.BOTTOM, 0, 0);
		        popupWindow.update();
				  
			}
		    });
		

		// Must come after the tab lookups above, since it sets backgrounds on those views.
		selectMainBar(context);
		
		//统计请求地址
		StatisticsUtil.updateCount(context);
		
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	    RelativeLayout adBottomLayout = (RelativeLayout)context.findViewById(R.id.ADBottomLayout);
	    // When the layout has no ad container, the calling activity is finished instead of being
	    // shown.
	    if (adBottomLayout != null) {
			View ret = NavigationBar.createADView(context);
	        adBottomLayout.addView(ret, lp);
	    } else {
	    	context.finish();
	    }

	}
	
	
	/**
	 * Builds an AdWhirl layout keyed by an id derived from this package name. Its event handler is
	 * stored as the view's tag, so the handler stays reachable for as long as the view is.
	 */
	public static View createADView(Activity activity) {
	    AdWhirlLayout ret = new AdWhirlLayout(activity, KuaishouAdapterData.getAdwhirlID(activity.getPackageName()));
	    GmAdWhirlEventHandler eventHandler = new GmAdWhirlEventHandler(ret,null);
	    ret.setTag(eventHandler);
	    return ret;
	}

	/**
	 * Resets all five tabs to their normal backgrounds, then switches at most one to its
	 * highlighted _h variant based on the activity's class; any other activity leaves every tab
	 * normal.
	 */
	public static void selectMainBar(Activity context) {
		tv_index.setBackgroundResource(R.drawable.bar_index);
		tv_more.setBackgroundResource(R.drawable.bar_more);	
		tv_favorite.setBackgroundResource(R.drawable.bar_favorite);
	    tv_down.setBackgroundResource(R.drawable.bar_down);
	    tv_search.setBackgroundResource(R.drawable.bar_search);
	    if(context instanceof AssetListActivity) {
	    	tv_index.setBackgroundResource(R.drawable.bar_index_h);
	    }  else if(context instanceof SearchActivity) {
	    	tv_search.setBackgroundResource(R.drawable.bar_search_h);
	    }  else if(context instanceof DownloadServiceActivity) {
	    	tv_down.setBackgroundResource(R.drawable.bar_down_h);
	    }  else if(context instanceof MyKSActivity) {
	    	tv_favorite.setBackgroundResource(R.drawable.bar_favorite_h);
	    }
	    
	}
	
	/**
	 * The favorite check is skipped when the caller is MyKSActivity; the message poll always runs.
	 * Results arrive in callbacks that store the counts and, when positive, post to
	 * myViewUpdateHandler so the badge view is changed from the handler's thread.
	 */
	public static void checkUpdate(final Activity context) {
		if(!(context instanceof MyKSActivity))
		{
			UserFavoriteService.getInstance().checkFavorite(context.getString(R.string.appcode), context, new UserFavoriteService.NavBCallback() {
			      public void taskFinished(int updateCount) {
			    	  // -1 means no result: favCount keeps its old value and no badge message is
			    	  // sent.
			    	  if(updateCount > -1) {
			    		  favCount = updateCount;
			    	  }
			        if (updateCount > 0) {
			          Message m = Message.obtain(myViewUpdateHandler);
			          m.what = R.id.v_update_favorite;
			          m.obj = context;
			          // Only the favorite message carries a count. The message badge's Message
			          // leaves arg1 at 0, so the handler shows that badge with empty text.
			          m.arg1 = updateCount;
			          m.sendToTarget();
			        }
			      } });
		}
		
	    UserMessageService userMessageService = UserMessageService.getInstance();
	    userMessageService.poll(context, new UserMessageService.NavBCallback() {
	      public void taskFinished(int updateCount) {
	        if (updateCount > 0) {
	          Message m = Message.obtain(myViewUpdateHandler);
	          m.what = R.id.v_update_message;
	          m.obj = context;
	          m.sendToTarget();
	        }
	        // Stored even when zero or negative, so the next setup hides the badge and the menu
	        // goes back to the normal user icon.
	        NavigationBar.messageCount = updateCount;
	      } });
	}
	
	
	/**
	 * Builds one map per menu entry, with keys itemImage and itemText bound by SimpleAdapter to
	 * item_image and item_text in item_menu. For example, with messageCount 2, entry 0 gets the
	 * mail icon instead of menu_user.
	 */
	static ListAdapter getMenuAdapter(String menuNameArray[], int[] imageResourceArray,Activity context) {
        
        ArrayList<HashMap<String,Object>> data=new ArrayList<HashMap<String,Object>>();
        for(int i=0;i<menuNameArray.length;i++){
                HashMap<String,Object> map=new HashMap<String,Object>();
                if(i == 0 && messageCount > 0) {
                	map.put("itemImage", R.drawable.mail);
                }
                else {
                	map.put("itemImage", imageResourceArray[i]);
                }
                map.put("itemText", menuNameArray[i]);
                data.add(map);
        }
        SimpleAdapter simperAdapter= new SimpleAdapter(context,data,R.layout.item_menu,
    	        new String[]{ "itemImage","itemText"}, 
    	        new int[]{R.id.item_image,R.id.item_text}
    	        );
		return simperAdapter;
	}
}
