/*
 * Supplies search suggestions from a remote search service, falling back to the recent-query
 * history kept by SearchRecentSuggestionsProvider. The framework query method takes the typed text
 * from selectionArgs[0] and passes it to query(String). That method builds the service URL limited
 * to five rows and gets a VideoAsset list through parse and fetch. Each asset becomes one
 * suggestion row. If the text is empty, the fetch or parse fails, or any exception is thrown, the
 * stored history is queried instead.
 */
package com.allavel.docapp;

import android.app.Application;
import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.Log;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SearchSuggestionProvider extends  SearchRecentSuggestionsProvider  {
	private static final String TAG = "SearchSuggestionProvider";
	/**
	 * Writers of the recent-query history must use this same authority and mode; two-line mode
	 * lets each stored query keep a second display line.
	 */
	public  static final int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
	public static String  AUTHORITY = "com.allavel.docapp.SearchSuggestionProvider";

	SystemConfigs systemConfigs;
	
	
	public SearchSuggestionProvider() {
		super();
		
		systemConfigs = null;
		
		// Registers authority and mode with the base class, which needs them before its own query
		// can read the history database.
		setupSuggestions(AUTHORITY, MODE);

	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.v(TAG,"query begin");
		
        List resultList;
        VideoAsset videoAsset = null;
        Cursor returnCursor;
        String queryValue;
		try {
	        // Throws on null or empty selectionArgs; the catch below turns that into a history
	        // query.
	        queryValue = selectionArgs[0];
	        
	        String columnNames[] = {"_ID",
			    SearchManager.SUGGEST_COLUMN_TEXT_1,
			    SearchManager.SUGGEST_COLUMN_TEXT_2,
			    SearchManager.SUGGEST_COLUMN_FORMAT,
	            SearchManager.SUGGEST_COLUMN_QUERY};
			
	        MatrixCursor mc = new SearchCursor(columnNames);
			
	        resultList = query(queryValue);
	        if(resultList != null)
	        {
		        for(int i = 0; i < resultList.size();i++)
		        {
		        	videoAsset = (VideoAsset)resultList.get(i);
		        	// Values follow columnNames: row index as _ID, asset name as the first line,
		        	// actor as the second line, format "0", and the name again as the query
		        	// submitted when the suggestion is picked.
		        	Object extraData[] = new Object[] {Integer.toString(i),
		            	   videoAsset.getAssetName(), 
		                   videoAsset.getAssetActor(), "0", videoAsset.getAssetName()};
		        	
		        	mc.addRow(extraData);
		        }
		        Log.v(TAG,"query end");
		        return mc;
	        }
	        else
	        {
				// Empty input or a failed fetch or parse yields null, so the history suggestions
				// are returned instead.
				returnCursor = super.query(uri, projection, selection,selectionArgs, sortOrder);
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			returnCursor = super.query(uri, projection, selection,selectionArgs, sortOrder);
		}
		return returnCursor;
		
	}

    private class SearchCursor extends MatrixCursor {
        public SearchCursor(String[] columnNames) {
            super(columnNames);
        }
    }
	
    /**
     * Returns null for null or empty input and whenever parse fails; otherwise returns the parsed
     * asset list.
     */
    public List query(String q)
    {
    	if(q == null || "".equals(q)) {
    		return null;
    	}
    	AssetList assetList = null;
    	List ret_list = null;
    	// Swaps the template's 20-row limit for 5 and inserts the URL-encoded query text; if the
    	// template lacks "&rows=20", the limit stays unchanged.
    	String url = InterfaceConstants.SEARCHSERVICEPREFIX.replace("&rows=20", "&rows=5");
    	url = url.replace("{query}", URLEncoder.encode(q));
    	systemConfigs = SystemConfigs.instance((Application)getContext().getApplicationContext());
    	SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();
        if(siteConfigs != null) {
        	// Appends the download-source filter from the site configuration only when that
        	// configuration is loaded.
        	url += "&" + siteConfigs.getDownloadSourcesQueryString((Application)getContext().getApplicationContext());
        }
        else {
    		Log.v(TAG,"SiteConfigs is null");
    	}
        Log.v(TAG,url);
    	assetList = parse(url);
    	
    	if(assetList == null)
    	{
    		ret_list = null;
    	}
    	else
    	{
    		ret_list = assetList.getList();
    	}
    	
		return ret_list;
    	
    }
    
	/**
	* 从服务器获取XML解析并且生成List
	*/
	private AssetList parse(String path){
	
		// The handler fills assetList while the parser streams the response. Any exception,
		// network failures from fetch included, discards the partial list and returns null.
		AssetList assetList = new AssetList();
		
		AssetListSaxHandler assetListSaxHandler = new AssetListSaxHandler(getContext(), assetList);

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// The fetched content must be an InputStream; anything else throws ClassCastException,
			// which the catch below turns into a null result.
			parser.parse((InputStream) fetch(path), assetListSaxHandler);
		} catch (Exception e) {
			e.printStackTrace();
			assetList = null;
		}

		return assetList;
	}
	
	/**
	 * Opens the URL and returns whatever content object its protocol handler produces, leaving the
	 * type check to the caller.
	 */
	private  Object fetch(String address) throws MalformedURLException,IOException {
       Log.v(TAG,"Fetching  " + address);
       URL url = new URL(address);
       Object content = url.getContent();
       return content;
    }

}
