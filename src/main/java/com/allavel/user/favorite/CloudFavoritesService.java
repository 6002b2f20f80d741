/*
 * Static helpers that post form-style requests to favourite-list URLs and cache the JSON replies
 * in shared preferences. The request methods build a map holding an action, a username and other
 * fields, then pass it to StringUtil.getStringURLtoPost. They return the raw reply, or null if it
 * is blank or anything throws. saveMusicForm2Share fetches the user's forms, then goes through
 * saveMusic2Form, getMusic4Form and getJSONArray4Service for each form. Along the way it caches
 * each item by asset id, each form's item list by directory id, and each form's flattened record
 * by its decoded name. getMFString4JSON and getJsonobj4Array rewrite server objects as JSON text
 * in which most values are quoted strings.
 */
package com.allavel.user.favorite;

import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.StringUtil;
import com.allavel.user.UserService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFavoritesService {
	
	/**
	 * Returns "" when there is no name or GBK encoding fails. Otherwise the name is URL-encoded in
	 * GBK, so a space becomes "+".
	 */
	public static String getUserName()
	{
		UserService service=UserService.getInstance();
		
		String username="";
		try{
			username = service.getUsername();
			
			if(username==null || username.trim().length()==0)
				username="";
			else
				username=java.net.URLEncoder.encode(username, "GBK");
			
		}
		catch(UnsupportedEncodingException e)
		{username="";}
		return username;
	}
	
	/**
	 * Sends action "select" to the form URL to list every form of the current user.
	 */
	public static String getMusicForm(Context context)
	{
		String username=getUserName();
		String searchformUrl=BaseInterfaceConstants.ADD_MUSICFORM_URL;
		
		try
		{
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("action", "select");
			map.put("username", username);

			String response=StringUtil.getStringURLtoPost(searchformUrl, map);
			
			if(response==null || response.trim().length()==0)
			{
				return null;
			}
			
			return response;
		}catch(Exception e)
		{
			
		}
		return null;
	}
	
	/**
	 * Lists the items of one form; formid is sent as directoryid.
	 */
	public static String getMusic4Form(Context context,long formid,String packagename)
	{
		String username=getUserName();
		try
		{
			String searchMusicUrl=BaseInterfaceConstants.ADD_MUSIC2FORM_URL;
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("action", "select");
			map.put("directoryid", formid);
			map.put("username", username);
			map.put("packagename", packagename);

			String response=StringUtil.getStringURLtoPost(searchMusicUrl, map);
			
			if(response==null || response.trim().length()==0)
			{
				return null;
			}
			return response;
		}catch(Exception e)
		{
			
		}
		return null;
	}
	
	/**
	 * Same request, but the username is sent exactly as passed, without the GBK encoding
	 * getUserName applies.
	 */
	public static String getMusic4Form(Context context,long formid,String packagename,String username)
	{
	
		try
		{
			String searchMusicUrl=BaseInterfaceConstants.ADD_MUSIC2FORM_URL;
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("action", "select");
			map.put("directoryid", formid);
			map.put("username", username);
			map.put("packagename", packagename);

			String response=StringUtil.getStringURLtoPost(searchMusicUrl, map);
			
			if(response==null || response.trim().length()==0)
			{
				return null;
			}
			return response;
		}catch(Exception e)
		{
			
		}
		return null;
	}
	
	/**
	 * Sends action "dosort" with the asset id and actiontype to the item URL. The reply is
	 * returned as is, for the caller to interpret.
	 */
	public static String getOrderList(Context context,long formid,String packagename,long assetid,String actiontype)
	{
		String username=getUserName();
		try
		{
			String searchMusicUrl=BaseInterfaceConstants.ADD_MUSIC2FORM_URL;
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("action", "dosort");
			map.put("directoryid", formid);
			map.put("username", username);
			map.put("packagename", packagename);
			map.put("assetid", assetid);
			map.put("actiontype",actiontype);

			String response=StringUtil.getStringURLtoPost(searchMusicUrl, map);
			
			if(response==null || response.trim().length()==0)
			{
				return null;
			}
			return response;
		}catch(Exception e)
		{
			
		}
		return null;
	}
	
	public static void saveMusicForm2Share(Context context,String packagename)
	{
		String result=getMusicForm(context);
		JSONArray array=null;
		boolean isadd=false;
		
		// isadd becomes true only when the reply parses as a non-empty array. A blank or malformed
		// reply means nothing is stored.
		if(result!=null && result.trim().length()>0)
		{
			try {
				array=new JSONArray(result);
				if(array!=null && array.length()>0)
					isadd=true;
					
			} catch (JSONException e) {
			}
		}
		
		try
		{
			if(isadd)
			{
				JSONObject json=null;
				for(int ii=0;ii<array.length();ii++)
				{
					
					json=(JSONObject)array.get(ii);
					// The decoded name becomes the preference key, so two forms with the same name
					// share one entry and the later one in the array wins.
					String directoryname=java.net.URLDecoder.decode(json.get("directoryname").toString(), "GBK");
					long id=Long.parseLong(json.get("id").toString());
		
					String jsonstr=getMFString4JSON(json);
					
					// Each form's items are fetched and cached before the form's own entry is
					// written. A JSONException or decode failure on any form ends the loop, but
					// forms committed earlier stay stored.
					saveMusic2Form(context,packagename,id);
					SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.MUSICFORM_KEY), 0);
			        SharedPreferences.Editor editor = sharedPreferences.edit();
			        editor.putString(directoryname, jsonstr);
			        editor.commit();

				}
			}
		}
		catch(JSONException e)
		{}
		catch(UnsupportedEncodingException e)
		{}

	}
	
	/**
	 * Re-serialises a form as a flat object with every value quoted; the name and user code are
	 * escaped. Returns null on a missing field or bad encoding.
	 */
	private static String getMFString4JSON(JSONObject jsonObj)
	{
		// Stays null if any field access or decode throws, which makes the method return null.
		StringBuffer sbf=null;
		try{
			String directoryname=java.net.URLDecoder.decode(jsonObj.get("directoryname").toString(), "GBK");
			long id=Long.parseLong(jsonObj.get("id").toString());
			String usercode=java.net.URLDecoder.decode(jsonObj.get("usercode").toString(), "GBK");
			String createtime=jsonObj.get("createtime").toString();
			SimpleDateFormat date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long time=0;
			try {
				// Parsed in the device's default time zone into epoch milliseconds. Text that does
				// not parse leaves time at 0.
				time = date.parse(createtime).getTime();
			} catch (ParseException e) {
			}
			String sharetime=jsonObj.get("sharetime").toString();
			int hotcount=Integer.parseInt(jsonObj.get("hotcount").toString());
			int isshare=Integer.parseInt(jsonObj.get("isshare").toString());
			
			// Numbers are written as quoted strings, for example {"id":"12","createtime":"0",...}.
			// Only directoryname and usercode go through JSONObject.quote; sharetime is copied as
			// is.
			sbf=new StringBuffer("");
			sbf.append("{");
			sbf.append("\"").append("id").append("\":\"").append(id).append("\",");
			sbf.append("\"").append("createtime").append("\":\"").append(time).append("\",");
			sbf.append("\"").append("sharetime").append("\":\"").append(sharetime).append("\",");
			sbf.append("\"").append("hotcount").append("\":\"").append(hotcount).append("\",");
			sbf.append("\"").append("isshare").append("\":\"").append(isshare).append("\",");
			sbf.append("\"").append("directoryname").append("\":").append(JSONObject.quote(directoryname)).append(",");
			sbf.append("\"").append("usercode").append("\":").append(JSONObject.quote(usercode));
			sbf.append("}");
			
		}catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return sbf == null ? null : sbf.toString();

		
	}
	
	/**
	 * Returns the parsed item array, or null if the reply is blank or not an array.
	 */
	public static JSONArray saveMusic2Form(Context context,String packagename,long directoryid)
	{	
		String result=getMusic4Form(context,directoryid,packagename);
		JSONArray jsona=getJSONArray4Service(result, directoryid, context);
			
		return jsona;
	}
	
	public static JSONArray getJSONArray4Service(String result,long directoryid,Context context)
	{
		JSONArray jsona=null;
		// The array is returned whenever it parses, even if an element later throws; entries
		// committed before that element remain saved.
		if(result!=null && result.trim().length()>0)
		{
			try{
				jsona=new JSONArray(result);
				
				if(jsona!=null && jsona.length()>0)
				{
					long assetid=0;
					JSONObject jsonObj=null;
					
					StringBuffer svjson=new StringBuffer();
					for(int i=0;i<jsona.length();i++)
					{
						jsonObj=(JSONObject)jsona.get(i);
						// Every element needs a numeric assetid, because getLong throws when it is
						// missing and that aborts the remaining elements.
						assetid=jsonObj.getLong("assetid");
					
						String sbf=getJsonobj4Array(jsonObj);
						SharedPreferences share = context.getSharedPreferences(context.getString(R.string.MUSIC_KEY), 0);
				        SharedPreferences.Editor edit = share.edit();
				        edit.putString(assetid+"", sbf);
				        edit.commit();
				        
				        // Items are joined with ";" and the trailing separator is cut below. For
				        // example, two items stored as "{a};{b};" become "{a};{b}" under the
				        // directory id.
				        svjson.append(sbf).append(";");
					}
					String jsons=svjson.substring(0, svjson.toString().lastIndexOf(";"));
					SharedPreferences share = context.getSharedPreferences(context.getString(R.string.MUSIC4FORM_KEY), 0);
			        SharedPreferences.Editor edit = share.edit();
			        edit.putString(directoryid+"", jsons);
			        edit.commit();
			        
			        return jsona;
				}
				

			}catch(JSONException e)
			{}
		}
		return jsona;
	}
	
	/**
	 * Copies fields into a fixed key order, writing assetid under "id" and an empty assetcode.
	 * assetname and singer are URL-decoded from GBK and inserted without quoting. A missing
	 * required field yields null.
	 */
	public static String getJsonobj4Array(JSONObject jsonObj)
	{
		StringBuffer sbf=null;
		try{
		    long addtimestamp=jsonObj.getLong("addtimestamp");
	 		int topsort=jsonObj.getInt("topsort");
	  		  
	 		String assetname=java.net.URLDecoder.decode(jsonObj.getString("assetname"), "GBK");
	  		int type=jsonObj.getInt("assettype");
	  		long acount=jsonObj.getLong("acount");
	  		long create=0;
	  		try{
	  			// Only a bad createtime format is tolerated (create stays 0); a missing createtime
	  			// key raises JSONException and the method returns null.
	  			String time=jsonObj.get("createtime").toString();
	  			SimpleDateFormat date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  			create = date.parse(time).getTime();
	  		}catch(java.text.ParseException e)
	  		{}
	  		long assetid=jsonObj.getLong("assetid");
	  		int idx=jsonObj.getInt("idx");
	  		int language=jsonObj.getInt("alanguage");
	  		long lastmodify=jsonObj.getLong("lastmodify");
	  		String playurl=jsonObj.getString("playurl");
	  		int reservedint1=jsonObj.getInt("reservedint1");
	  		String reservedstr1=jsonObj.getString("reservedstr1");
	  		 		 
	  		// The decoded reservedstr1 is read here but is not written to the output object.
	  		reservedstr1=java.net.URLDecoder.decode(reservedstr1, "GBK");
	  		 		 
	  		String singer=jsonObj.getString("singer");
	  		String singer1=java.net.URLDecoder.decode(singer,"GBK");
	  		 		 
	  		String resourcescode=jsonObj.getString("resourcescode");
	  		sbf=new StringBuffer("");
			sbf.append("{");
			sbf.append("\"").append("id").append("\":\"").append(assetid).append("\",");
			sbf.append("\"").append("assetname").append("\":\"").append(assetname).append("\",");
			sbf.append("\"").append("resourcescode").append("\":\"").append(resourcescode).append("\",");
			sbf.append("\"").append("playurl").append("\":\"").append(playurl).append("\",");
			sbf.append("\"").append("lastmodify").append("\":\"").append(lastmodify).append("\",");
			sbf.append("\"").append("createtime").append("\":\"").append(create).append("\",");
			sbf.append("\"").append("assettype").append("\":\"").append(type).append("\",");
			sbf.append("\"").append("singer").append("\":\"").append(singer1).append("\",");
			sbf.append("\"").append("idx").append("\":\"").append(idx).append("\",");
			sbf.append("\"").append("topsort").append("\":\"").append(topsort).append("\",");
			sbf.append("\"").append("acount").append("\":\"").append(acount).append("\",");
			sbf.append("\"").append("assetcode").append("\":\"").append("").append("\",");
			sbf.append("\"").append("addtimestamp").append("\":\"").append(addtimestamp).append("\",");
			sbf.append("\"").append("reservedint1").append("\":\"").append(reservedint1).append("\",");
			sbf.append("\"").append("alanguage").append("\":\"").append(language).append("\"");
			sbf.append("}");
		}catch(JSONException e)
		{}catch(UnsupportedEncodingException e)
		{}
		
		return sbf == null ? null : sbf.toString();
	}
}
