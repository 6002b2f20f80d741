/*
 * Holds remote endpoint addresses and key strings as public static non-final fields, so any code
 * can reassign them at run time. Some addresses have no placeholders and instead end in "?" or
 * "url=", so callers append text directly.
 */
package com.allavel.common;

/**
 * Endpoint addresses shared by the apps. "{name}" placeholders are replaced by the callers
 * before the request.
 */
public class BaseInterfaceConstants {

	/**
	 * Differs from APPUSEURL in carrying a token where that one carries appversion.
	 */
	public static String APPACTIVEURL = "http://log.example/apps/active.jsp?packageName={packageName}&partner={partner}&deviceId={deviceId}&model={model}&manufacturer={manufacturer}&version={version}&token={token}&uuid={uuid}&mac={mac}";

	public static String APPUSEURL = "http://log.example/apps/use.jsp?packageName={packageName}&partner={partner}&deviceId={deviceId}&model={model}&manufacturer={manufacturer}&version={version}&uuid={uuid}&mac={mac}&appversion={appversion}";

	/**
	 * status carries the update result, alongside the package and partner that identify the app.
	 */
	public static String APPUPDATEURL = "http://log.example/apps/update.jsp?packageName={packageName}&partner={partner}&status={status}";

	public static String SYSTEMUPDATEURL = "http://log.example/apps/announcement.jsp";

	/** the maker's family of apps */
	public static String KSFAMILYURL = "http://log.example/apps/family.jsp";

	/** page use counts: page, packageName */
	public static String STATISTICSURL = "http://log.example/apps/count.jsp";

	/** watch (action 1) and download (action 2) counts of an asset */
	public static String ASSETSTATISTICSURL = "http://log.example/apps/assetcount.jsp";

	/**
	 * Ends in "?", so the caller appends the query parameters directly.
	 */
	public static String PLAYURLSERVICEPREFIX = "http://web.example/webservice/playdetail_new.jsp?";

	/**
	 * Ends in "url=", so the page address to resolve is appended. Its host is the default that
	 * PreferenceSetting.getServiceEntrance returns.
	 */
	public static String OBTAINVIDEOSERVICEPREFIX = "http://service.videohost.example/flvcatServlet?url=";

	/**
	 * Same page as ADD_MUSIC2FORM_URL; the two differ only in the action value, add here and
	 * additem there.
	 */
	public static String ADD_MUSICFORM_URL = "http://web.example/webservice/favoriteform.jsp?action=add";

	public static String ADD_MUSIC2FORM_URL = "http://web.example/webservice/favoriteform.jsp?action=additem";

	public static String CHECKDEVICE_URL = "http://web.example/cloudshare/checkdevice.jsp?token={token}";

	/**
	 * The playurl, videoname, videotype and type placeholders match PushContent's fields, and mac
	 * matches MachineInfo's.
	 */
	public static String PUSH_URL = "http://web.example/cloudshare/push.jsp?fromusername={fromusername}&username={username}&playurl={playurl}&videoname={videoname}&videotype={videotype}&type={type}&mac={mac}";

	/**
	 * rows and start page through the check-ins of one asset and item.
	 */
	public static String CHECKIN_SEARCH_PREFIXURL = "http://w.checkin.example/checkin/search.jsp?assetid={assetid}&itemid={itemid}&rows={rows}&start={start}";

	public static String CHECKIN_ADD_PREFIXURL = "http://w.checkin.example/checkin/add.jsp";

	/**
	 * The comment placeholder puts free text inside the query string.
	 */
	public static String CHECKIN_ADDCOMMENT_PREFIXURL = "http://w.checkin.example/checkin/comment.jsp?uid={uid}&username={username}&comment={comment}";

	public static String CHECKIN_HINT_CONTENTURL = "http://w.checkin.example/checkin/hints.txt";

	public static String MYMESSAGE_POLL_URL = "http://web.example/message/poll.jsp";

	public static String MYMESSAGE_RECEIVE = "http://web.example/message/receive.jsp";

	public static String MYMESSAGE_FRIEND = "http://web.example/message/friend.jsp";

	public static String USERLOGINURL = "http://web.example/user/login.jsp";

	public static String USERFAVORITEURL = "http://web.example/user/favorite.jsp";

	public static String USERHISTORYURL = "http://web.example/user/history.jsp";

	public static String QQCUSTOMKEY = "docapp";

	public static String QQCUSTOMSECRECT = "docapp-secret";
}
