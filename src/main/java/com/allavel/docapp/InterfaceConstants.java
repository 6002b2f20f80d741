/*
 * Holds the service endpoints and a preference name: an app download address, a site configuration
 * document, Solr queries on one index, ranking, vote, push and play-detail services. Only
 * APP_DOWNLOAD_URL is final, so other code can reassign the rest at runtime.
 */
package com.allavel.docapp;

import com.allavel.common.BaseInterfaceConstants;

public class InterfaceConstants extends BaseInterfaceConstants {
	public static final String APP_DOWNLOAD_URL = "http://download.example/download/DOCAPP.apk";

	public static String SITECONFIGURL = "http://config.example/SystemConfig4Documentary.xml";
	
	/**
	 * start=0 and rows=20 ask Solr for the first 20 matches, sorted by sortrate descending.
	 */
	public static String LATESTDOCUMENTARYLIST = "http://search.example/solr/spiderSchemaIndex/select/?q=*%3A*&fq=assetType%3A16&fq=type%3A0&fq=platform%3A0+OR+platform%3A2&sort=sortrate+desc&start=0&rows=20";
	
	public static String EPISODESLIST = "http://search.example/solr/spiderSchemaIndex/select/?q=*%3A*&sort=idx+desc&fq=platform%3A0+OR+platform%3A2&start=0&rows=20&fq=-idx:0";

	/**
	 * The {query} token sits in four weighted clauses, so every occurrence must be replaced.
	 */
	public static String SEARCHSERVICEPREFIX = "http://search.example/solr/spiderSchemaIndex/select/?fq=assetType%3A16&fq=type%3A0&sort=sortrate+desc&start=0&rows=20&q=(assetName:{query})^7+OR+(pinyin:{query}*)^6+OR+(personnel1:{query})^6+OR+(personnel2:{query})^5";
	
	public static String SINGLEASSETSERVICEPREFIX = "http://search.example/solr/spiderSchemaIndex/select/?q=*%3A*&start=0&rows=1";

	public static String RANKINGSERVICEURL1 = "http://web.example/webservice/exttop.jsp?type=16&originType=0&size=50";
	
	public static String VOTEURL = "http://web.example/user?action=vote";
	
	public static String HISTORYVOTEURL = "http://web.example/user?action=historyvote";
	
	public static String NEW_PREFS_NAME = "docapp_votes";
	
	/** Push to a cloud device by its token, as a form POST. */
	public static String PUSH_URL = "http://web.example/cloudshare/push.jsp";
	
	/**
	 * Ends with ?, so parameters are appended directly.
	 */
	public static String PLAYURLSERVICEPREFIX = "http://web.example/webservice/playdetail_new.jsp?";
}
