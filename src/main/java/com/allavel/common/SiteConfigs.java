/*
 * Keeps a list of site records and sorts them into derived lists by substrings of each site's file
 * type. It then builds Solr-style "fq=" query strings from those lists and checks URLs against
 * each site's prefix rules. setSiteConfigs must run before the other methods, because it is the
 * only place the derived lists are filled. A site can land in several lists at once.
 * siteConfigsToXml writes the full list back out as a small XML document.
 */
package com.allavel.common;

import android.app.Application;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteConfigs {
	
	static String TAG = "SiteConfigs";

	/**
	 * setSiteConfigs replaces this reference with the caller's list; it does not copy it.
	 */
	ArrayList<Site> siteConfigs = new ArrayList<Site>();
	
	/**
	 * Holds sites whose fileType contains "mp4". Because this is a substring test, "mp4_sd" sites
	 * land here too.
	 */
	ArrayList<Site> playableSiteConfigs = new ArrayList<Site>();
	
	/**
	 * Matched by substring, so "flv_sd" sites are also included here.
	 */
	ArrayList<Site> flvSiteConfigs = new ArrayList<Site>();
	
	ArrayList<Site> m3u8SiteConfigs = new ArrayList<Site>();
	
	ArrayList<Site> flvSDSiteConfigs = new ArrayList<Site>();
	
	ArrayList<Site> mp4SDSiteConfigs = new ArrayList<Site>();
	
	ArrayList<Site> webpageSiteConfigs = new ArrayList<Site>();

	public SiteConfigs() {
	}
	
	public void setSiteConfigs(ArrayList<Site> siteConfigs){
		// The derived lists are cleared on every call, so repeated calls never stack duplicates. A
		// site with a null fileType throws NullPointerException in the loop below.
		this.playableSiteConfigs.clear();
		this.siteConfigs = siteConfigs;
		this.flvSiteConfigs.clear();
		this.webpageSiteConfigs.clear();
		this.m3u8SiteConfigs.clear();
		this.flvSDSiteConfigs.clear();
		this.mp4SDSiteConfigs.clear();
		// For example, fileType "flv,mp4_sd" adds the site to playable (it contains "mp4"), flv
		// and mp4SD, but not to flvSD.
		for(int i=0; i<this.siteConfigs.size(); i++){
			Site site = this.siteConfigs.get(i);
			if(site.fileType.contains("mp4")){
				this.playableSiteConfigs.add(site);
			}
			if(site.fileType.contains("flv")){
				this.flvSiteConfigs.add(site);
			}
			if(site.fileType.contains("m3u8")){
				this.m3u8SiteConfigs.add(site);
			}
			if(site.fileType.contains("flv_sd")){
				this.flvSDSiteConfigs.add(site);
			}
			if(site.fileType.contains("mp4_sd")){
				this.mp4SDSiteConfigs.add(site);
			}
			if(site.fileType.contains("webpage")){
				this.webpageSiteConfigs.add(site);
			}
		}
	}
	
	/**
	 * Values sit inside CDATA, so characters like < and & need no escaping. A null value
	 * concatenates as the text "null".
	 */
	public String cdataText(String t){
		return "<![CDATA[" + t + "]]>";
	}
	
	/**
	 * Produces one <site> element per entry with code, filetype and one <match> per URL rule. The
	 * name, referer and bitratelevel fields are not written.
	 */
	public String siteConfigsToXml(){
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		
		result += "<DOCUMENT><sites>";
		
		for(int i=0; i<siteConfigs.size(); i++){
			Site site = siteConfigs.get(i);
			result += "<site>";
			result += "<code>" + cdataText(site.code) + "</code>";
			result += "<filetype>" + cdataText(site.fileType) + "</filetype>";
			result += "<urlrules>";
			for(int j=0; j<site.urlRules.size(); j++){
				result += "<match>" + cdataText(site.urlRules.get(j)) + "</match>";
			}
			result += "</urlrules>";
			result += "</site>";
		}
		
		result += "</sites></DOCUMENT>";
		
		return result;
	}

	/**
	 * %3A%28 and %29 are the percent-encoded ":(" and ")". For codes a and b this yields
	 * "fq=resourcesCode%3A%28a%29+OR+resourcesCode%3A%28b%29". With no qualifying site the result
	 * is just "fq=". In low-bitrate mode, sites with bitratelevel above 0 are skipped.
	 */
	public String getPlaySourcesQueryString(Application app){
		String result = "fq=";
		
		boolean flag = false;
		boolean lowbitrateModel = PreferenceSetting.getLowbitrateModel(app);
		for(int i=0; i<this.playableSiteConfigs.size(); i++){
			Site site = this.playableSiteConfigs.get(i);
			if(lowbitrateModel && site.getBitratelevel() > 0){
				continue;
			}
			// sites listed after an openv site are left out
			if(site.code.contains("openv")){
				break;
			}
			if(flag){
				result += "+OR+resourcesCode%3A%28"+site.code+"%29";
			} else {
				result += "resourcesCode%3A%28"+site.code+"%29";
				flag = true;
			}
		}
		
		Log.v(TAG, "playable sources string is " + result);
		
		return result;
	}
	
	/**
	 * Same walk as getPlaySourcesQueryString, including the openv cutoff, but it queries the
	 * reservedstr2 field instead of resourcesCode.
	 */
	public String getPlaySourcesQueryStringForShortVideo(Application app){
		String result = "fq=";
		
		boolean flag = false;
		boolean lowbitrateModel = PreferenceSetting.getLowbitrateModel(app);
		for(int i=0; i<this.playableSiteConfigs.size(); i++){
			Site site = this.playableSiteConfigs.get(i);
			if(lowbitrateModel && site.getBitratelevel() > 0){
				continue;
			}
			// sites listed after an openv site are left out
			if(site.code.contains("openv")){
				break;
			}
			if(flag){
				result += "+OR+reservedstr2%3A%28"+site.code+"%29";
			} else {
				result += "reservedstr2%3A%28"+site.code+"%29";
				flag = true;
			}
		}
		
		Log.v(TAG, "playable sources string is " + result);
		
		return result;
	}
	
	/**
	 * Covers every configured site with no openv cutoff; only the low-bitrate filter applies.
	 */
	public String getDownloadSourcesQueryString(Application app){
		String result = "fq=";
		
		boolean flag = false;
		boolean lowbitrateModel = PreferenceSetting.getLowbitrateModel(app);
		for(int i=0; i<this.siteConfigs.size(); i++){
			Site site = this.siteConfigs.get(i);
			if(lowbitrateModel && site.getBitratelevel() > 0){
				continue;
			}
			if(flag){
				result += "+OR+resourcesCode%3A%28"+site.code+"%29";
			} else {
				result += "resourcesCode%3A%28"+site.code+"%29";
				flag = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Joins every webpage site's code, with no bitrate filtering.
	 */
	public String getWebpageSourcesQueryString(Application app){
		String result = "fq=";
		
		boolean flag = false;
		for(int i=0; i<this.webpageSiteConfigs.size(); i++){
			Site site = this.webpageSiteConfigs.get(i);
			if(flag){
				result += "+OR+resourcesCode%3A%28"+site.code+"%29";
			} else {
				result += "resourcesCode%3A%28"+site.code+"%29";
				flag = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Expects JSON with a "data" array of objects carrying "assetkey", plus an integer
	 * "totalCount". With keys k1 and k2 and a total of 5, it returns
	 * "fq=(key%3Ak1+OR+key%3Ak2)&totalCount=5". Any exception is logged, and whatever was built so
	 * far is returned.
	 */
	public String getAssetKeys(String url){
		String result = "fq=";
		try {
			Log.v(TAG, url);
			String jsonStr = StringUtil.getStringFromURL(url);
			
			if(jsonStr != null && jsonStr.trim().length() > 0){
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				Log.v(TAG, String.valueOf(jsonArray.length()));
				JSONObject item;
				boolean flag = false;
				for(int x=0; x<jsonArray.length(); x++){
					item = (JSONObject)jsonArray.get(x);
					if(flag){
						result += "+OR+key%3A"+item.getString("assetkey");
					} else {
						result += "(key%3A"+item.getString("assetkey");
						flag = true;
					}
					// The closing parenthesis goes on only after the last item. An empty data
					// array therefore gives "fq=&totalCount=N" with no parentheses.
					if(x == jsonArray.length()-1){
						result += ")";
					}
				}
				
				result += "&totalCount=" + jsonObject.getInt("totalCount");
			}
		} catch (Exception e) {
			Log.v(TAG, e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * The filter is scanned for "<code>_mp4". For example, a filter of "abc_mp4" skips site abc.
	 * The first prefix match on any remaining playable site returns true.
	 */
	public boolean isMp4Site(String url, String filter, boolean lowbitrateModel){
		for(int i=0; i<this.playableSiteConfigs.size(); i++){
			Site site = this.playableSiteConfigs.get(i);
			
			if(lowbitrateModel && site.getBitratelevel() > 0){
				continue;
			}
			
			if(!(filter == null) && filter.indexOf(site.getCode()+"_mp4") > -1){
				continue;
			}
			
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Besides the prefix test, the PlayUrl's resource code must equal the site code. A site whose
	 * fileType holds both flv and mp4 (any case) rejects hd below 1. So "FLV,MP4" with hd 0
	 * returns false, and with hd 1 returns true.
	 */
	public boolean isMp4Site(PlayUrl playUrl, String filter, boolean lowbitrateModel){
		for(int i=0; i<this.playableSiteConfigs.size(); i++){
			Site site = this.playableSiteConfigs.get(i);
			
			if(lowbitrateModel && site.getBitratelevel() > 0){
				continue;
			}
			
			if(!(filter == null) && filter.indexOf(site.getCode()+"_mp4") > -1){
				continue;
			}
			
			if(playUrl.getResourcecode().equals(site.getCode())){
				String url = playUrl.getUrl();
				for(int j=0; j<site.urlRules.size(); j++){
					if(url.startsWith(site.urlRules.get(j))){
						if(site.getFileType().toLowerCase().contains("flv") && site.getFileType().toLowerCase().contains("mp4") && playUrl.getHd() < 1){
							return false;
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Only PlayUrls with hd exactly 2 can match. Resource code and URL prefix must then both fit
	 * an mp4_sd site.
	 */
	public boolean isMp4SDSite(PlayUrl playUrl, String filter, boolean lowbitrateModel){
		if(playUrl.getHd() == 2){
			for(int i=0; i<this.mp4SDSiteConfigs.size(); i++){
				Site site = this.mp4SDSiteConfigs.get(i);
				if(playUrl.getResourcecode().equals(site.getCode())){
					String url = playUrl.getUrl();
					for(int j=0; j<site.urlRules.size(); j++){
						if(url.startsWith(site.urlRules.get(j))){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Mirrors the String form of isMp4Site over flv sites, with the filter key suffix "_flv".
	 */
	public boolean isFlvSite(String url, String filter, boolean lowbitrateModel){
		for(int i=0; i<this.flvSiteConfigs.size(); i++){
			Site site = this.flvSiteConfigs.get(i);
			
			if(lowbitrateModel && site.getBitratelevel() > 0){
				continue;
			}
			
			if(!(filter == null) && filter.indexOf(site.getCode()+"_flv") > -1){
				continue;
			}
			
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same shape as isMp4SDSite, applied to the flv_sd list.
	 */
	public boolean isFlvSDSite(PlayUrl playUrl, String filter, boolean lowbitrateModel){
		if(playUrl.getHd() == 2){
			for(int i=0; i<this.flvSDSiteConfigs.size(); i++){
				Site site = this.flvSDSiteConfigs.get(i);
				if(playUrl.getResourcecode().equals(site.getCode())){
					String url = playUrl.getUrl();
					for(int j=0; j<site.urlRules.size(); j++){
						if(url.startsWith(site.urlRules.get(j))){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Matches by prefix against every m3u8 site, without bitrate or filter skipping.
	 */
	public boolean isM3u8Site(String url, String filter, boolean lowbitrateModel){
		for(int i=0; i<this.m3u8SiteConfigs.size(); i++){
			Site site = this.m3u8SiteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isWebpageSite(String url, String filter, boolean lowbitrateModel){
		for(int i=0; i<this.webpageSiteConfigs.size(); i++){
			Site site = this.webpageSiteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when any configured site's rule is a prefix of the URL.
	 */
	public boolean isDownloadableSite(String url, String filter){
		for(int i=0; i<siteConfigs.size(); i++){
			Site site = siteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the referer value of the first site, in list order, whose rule prefixes the URL, or
	 * 0 if none match. Where rules overlap, list order decides.
	 */
	public int isReferer(String url){
		for(int i=0; i<siteConfigs.size(); i++){
			Site site = siteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return site.referer;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Hands back the live list. Editing it does not update the derived lists until setSiteConfigs
	 * runs again.
	 */
	public ArrayList<Site> getSiteConfigs(){
		return this.siteConfigs;
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing SiteConfigs. code serves as both
	 * the query term and the filter key prefix.
	 */
	public class Site {
		
		String code = null;
		
		String name = null;
		
		String fileType = null;
		
		int referer = 0;
		
		/**
		 * Under low-bitrate mode, any value above 0 excludes the site from queries and from the
		 * mp4 and flv checks.
		 */
		int bitratelevel = 0;
		
		/**
		 * Each entry is compared to URLs with startsWith, so it acts as a literal prefix, not a
		 * pattern.
		 */
		ArrayList<String> urlRules = new ArrayList<String>();

		
		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFileType() {
			return fileType;
		}

		public void setFileType(String fileType) {
			this.fileType = fileType;
		}

		public int getReferer() {
			return referer;
		}

		public void setReferer(int referer) {
			this.referer = referer;
		}

		public ArrayList<String> getUrlRules() {
			return urlRules;
		}

		public void setUrlRules(ArrayList<String> urlRules) {
			this.urlRules = urlRules;
		}

		public int getBitratelevel() {
			return bitratelevel;
		}

		public void setBitratelevel(int bitratelevel) {
			this.bitratelevel = bitratelevel;
		}
		
	}
}
