/*
 * Builds query URLs for a remote resolving service from stored preferences, the app's partner
 * string and its package name. It fetches them over HTTP and parses the XML replies with
 * android.sax listeners that fill a list or object created before parsing starts. getVideos and
 * getVideoUrl turn a play page address into media file addresses, and getVideos hands TYPE_UNKNOWN
 * to getVideoUrl. getPlayUrls and getNewPlayUrls turn a VideoAsset into play page addresses: a
 * public method builds the query and a private one fetches and parses it. getNewPlayUrls keeps the
 * playurl element being read in a static field, so its child listeners rely on the start listener
 * having run first.
 */
package com.allavel.common;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.allavel.R;
import com.allavel.common.entity.VideoUrl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 通过播放地址获取电影文件地址服务
 * 
 */
public class ObtainVideoService {
	
	static String TAG = "ObtainVideoService";
	
	/**
	 * Format codes accepted by getVideos and getVideoUrl; the switch maps them to the hd query
	 * value: FLV 0, MP4 1, M3U8 2, FLV_SD 3, MP4_SD 4, UNKNOWN -1. Any other int adds no hd
	 * parameter at all.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_FLV = 1;
    public static final int TYPE_MP4 = 2;
    public static final int TYPE_M3U8 = 3;
    public static final int TYPE_FLV_SD = 4;
    public static final int TYPE_MP4_SD = 5;
    
    /**
     * The playurl element currently being parsed by getNewPlayUrls: replaced at each playurl
     * start, then filled by the resourcecode, hd, ipad and url listeners. Being static, it is
     * shared by every call of that method.
     */
    private static PlayUrl playUrl = null;
	
	/**
	 * 从解析服务器获取播放视频地址
	 * 
	 * @param playAddressServiceUrl 播放地址,比如http://www.56.com/u62/v_OTg5NDQzNzA.html
	 * @param app 主Application 以获取android Context
	 * @param type 视频格式
	 * @return 视频地址列表 
	 * @throws KSException
	 */
	public static ArrayList<String> getVideos(String playAddressServiceUrl, final Application app, int type) throws KSException {
		
		// getVideoUrl either throws or returns the VideoUrl it creates, which is never null, so a
		// TYPE_UNKNOWN call always ends here and the code below only serves the other types.
		if (type == TYPE_UNKNOWN) {
			VideoUrl videoUrl = getVideoUrl(playAddressServiceUrl, app, type);
		    if (videoUrl != null) {
		    	return videoUrl.getMediaFileList();
		    }
		}
		
		// Listeners fire only for the exact paths DOCUMENT/flvinfolist/flvurl and
		// DOCUMENT/resultcode; elements elsewhere in the reply are ignored.
		RootElement atsItem = new RootElement("DOCUMENT");
		final ArrayList<String> urls = new ArrayList<String>();
		
		Element atsFlvUrl = atsItem.getChild("flvinfolist").getChild("flvurl");
		Element atsResultCode = atsItem.getChild("resultcode");
		atsFlvUrl.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		// Each flvurl is added in document order with its original, untrimmed text; empty or
		// whitespace-only bodies are dropped.
		atsFlvUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
				    urls.add(new String(body));
				}
			}
		});
		
		atsResultCode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		// The KSException is caught in place, so any resultcode other than exactly "0" only prints
		// a stack trace; parsing continues and the collected urls are still returned.
		atsResultCode.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					String resultcode = new String(body);
				    if(!"0".endsWith(resultcode)) {
				    	try {
				    		throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
				    	} catch (KSException e) {
				    		e.printStackTrace();
				    	}
				    }
				}
			}
		});
		
		HttpURLConnection huc;
		try {
			// The host marker in the constant is replaced by the entrance stored in preferences.
			// Then "flvcatServlet?" is replaced so s, partner and packagename come first, with a
			// trailing & so whatever followed it in the constant still forms a separate parameter.
			String serviceEntrance = PreferenceSetting.getServiceEntrance(app);
			String flvcatServletPrefix = StringUtil.replace(BaseInterfaceConstants.OBTAINVIDEOSERVICEPREFIX, "service.videohost.example", serviceEntrance);
			Log.v(TAG, " serviceEntrance = "+flvcatServletPrefix);
			// AppActiveUtil.ACTIVEINFO_KEY names the stored value, and a new String built from
			// AppActiveUtil.S is passed as the default argument.
			String activeKey = PreferenceSetting.getSharedPreferences(app, 
					AppActiveUtil.ACTIVEINFO_KEY, 
					new String(AppActiveUtil.S));
			flvcatServletPrefix = StringUtil.replace(flvcatServletPrefix, "flvcatServlet?",
					"flvcatServlet?s="+activeKey+"&partner="+app.getString(R.string.partner)+"&packagename="+app.getPackageName()+"&");
			// The encoded play address is appended right after the prefix; the one-argument
			// URLEncoder.encode uses the platform default charset.
			String flvcatServletUrl = flvcatServletPrefix+URLEncoder.encode(playAddressServiceUrl);
			switch (type) {
			case TYPE_FLV:
				flvcatServletUrl += "&hd=0";
				break;
			case TYPE_MP4:
				flvcatServletUrl += "&hd=1";
				break;
			case TYPE_M3U8:
				flvcatServletUrl += "&hd=2";
				break;
			case TYPE_FLV_SD:
				flvcatServletUrl += "&hd=3";
				break;
			case TYPE_MP4_SD:
				flvcatServletUrl += "&hd=4";
				break;
			case TYPE_UNKNOWN:
				flvcatServletUrl += "&hd=-1";
				break;
			default:
				break;
			}
			
			String deviceInfo;
			try {
				// The token is the md5 of the Wi-Fi MAC address followed by the timestamp. Any
				// exception here, such as a missing WifiManager, falls back to the md5 of the
				// timestamp alone.
				WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wm.getConnectionInfo();
				Log.v(TAG, "MacAddress = "+wifiInfo.getMacAddress());
				deviceInfo = StringUtil.md5(wifiInfo.getMacAddress()+DateUtil.getTimestamp());
			} catch (Exception e) {
				deviceInfo = StringUtil.md5(DateUtil.getTimestamp());
			}
			
			flvcatServletUrl  = flvcatServletUrl + "&token=" + deviceInfo;
			
			Log.v(TAG, "get flvs from "+flvcatServletUrl);
			huc = (HttpURLConnection) new URL(flvcatServletUrl).openConnection();
			// getResponseCode sends the request. The status is checked by its first digit: 4xx and
			// 5xx give the notfound message, and every other non-2xx value gives parsefail, for
			// example 302, or -1 when the reply is not valid HTTP.
			Log.v(TAG, "getResponseCode = "+huc.getResponseCode());
			//判断服务器获取电影地址 方法是否正常
			//遇错误显示提示
			if(String.valueOf(huc.getResponseCode()).startsWith("5")
					||String.valueOf(huc.getResponseCode()).startsWith("4")) {
				throw new KSException(app.getString(R.string.flvcat_exception_notfound));
			} else if(!String.valueOf(huc.getResponseCode()).startsWith("2")) {
				throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
			}
			InputStream httpStream = huc.getInputStream();
			
			// The listeners above run synchronously inside this call, so urls is complete when it
			// returns.
			Xml.parse(httpStream, Xml.Encoding.UTF_8, atsItem.getContentHandler());
		} catch (MalformedURLException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
		} catch (IOException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
		} catch (SAXException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
		}
		// An empty list is returned when the reply holds no non-blank flvurl.
		return urls;
	}
	
	/**
	 * 从解析服务器获取播放视频地址
	 * 
	 * @param playAddressServiceUrl 播放地址,比如http://www.56.com/u62/v_OTg5NDQzNzA.html
	 * @param app 主Application 以获取android Context
	 * @param filetype 视频格式
	 * @return VideoUrl
	 * @throws KSException
	 */
	public static VideoUrl getVideoUrl(String playAddressServiceUrl, final Application app, int filetype) throws KSException {
		
		// Sends the same request as getVideos but also reads filetype, videotype, isRealfilepath,
		// referer and valid into the VideoUrl.
		RootElement atsItem = new RootElement("DOCUMENT");
		final VideoUrl videoUrl = new VideoUrl();
		
		Element atsFlvUrl = atsItem.getChild("flvinfolist").getChild("flvurl");
		Element atsResultCode = atsItem.getChild("resultcode");
		Element atsFiletype = atsItem.getChild("filetype");
		Element atsVideotype = atsItem.getChild("videotype");
		Element atsIsRealfilepath = atsItem.getChild("isRealfilepath");
		Element atsReferer = atsItem.getChild("referer");
		Element atsValid = atsItem.getChild("valid");
		atsFlvUrl.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		atsFlvUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					videoUrl.getMediaFileList().add(new String(body));
				}
			}
		});
		
		atsResultCode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		atsResultCode.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					String resultcode = new String(body);
					// The result code is stored before the check, so callers can read it even when
					// it is not "0".
					videoUrl.setResultcode(resultcode);
				    if(!"0".endsWith(resultcode)) {
				    	try {
				    		throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
				    	} catch (KSException e) {
				    		e.printStackTrace();
				    	}
				    }
				}
			}
		});
		
		atsFiletype.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		atsFiletype.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					videoUrl.setFiletype(new String(body));
				}
			}
		});
		
		atsReferer.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		// Integer.valueOf gets the untrimmed body, so non-numeric text and padded numbers such as
		// " 3" both throw NumberFormatException and store 0.
		atsReferer.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					try {
						videoUrl.setReferer(Integer.valueOf(new String(body)));
					} catch(NumberFormatException nfe) {
						videoUrl.setReferer(0);
					}
				}
			}
		});
		
		atsVideotype.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		// Same parsing as referer: non-numeric or padded text stores 0.
		atsVideotype.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					try {
						videoUrl.setVideotype(Integer.valueOf(new String(body)));
					} catch(NumberFormatException nfe) {
						videoUrl.setVideotype(0);
					}
				}
			}
		});
		
		atsIsRealfilepath.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		// Same parsing as referer: non-numeric or padded text stores 0.
		atsIsRealfilepath.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					try {
						videoUrl.setIsRealfilepath(Integer.valueOf(new String(body)));
					} catch(NumberFormatException nfe) {
						videoUrl.setIsRealfilepath(0);
					}
				}
			}
		});
		
		atsValid.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		atsValid.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					videoUrl.setValid(ConvertUtil.NVL(body, 
							-1));
				}
			}
		});
		
		HttpURLConnection huc;
		try {
			// The request is built exactly as in getVideos, so a change to the query format must
			// be made in both methods.
			String serviceEntrance = PreferenceSetting.getServiceEntrance(app);
			String flvcatServletPrefix = StringUtil.replace(BaseInterfaceConstants.OBTAINVIDEOSERVICEPREFIX, "service.videohost.example", serviceEntrance);
			Log.v(TAG, " serviceEntrance = "+flvcatServletPrefix);
			String activeKey = PreferenceSetting.getSharedPreferences(app, 
					AppActiveUtil.ACTIVEINFO_KEY, 
					new String(AppActiveUtil.S));
			flvcatServletPrefix = StringUtil.replace(flvcatServletPrefix, "flvcatServlet?",
					"flvcatServlet?s="+activeKey+"&partner="+app.getString(R.string.partner)+"&packagename="+app.getPackageName()+"&");
			String flvcatServletUrl = flvcatServletPrefix+URLEncoder.encode(playAddressServiceUrl);
			switch (filetype) {
			case TYPE_FLV:
				flvcatServletUrl += "&hd=0";
				break;
			case TYPE_MP4:
				flvcatServletUrl += "&hd=1";
				break;
			case TYPE_M3U8:
				flvcatServletUrl += "&hd=2";
				break;
			case TYPE_FLV_SD:
				flvcatServletUrl += "&hd=3";
				break;
			case TYPE_MP4_SD:
				flvcatServletUrl += "&hd=4";
				break;
			case TYPE_UNKNOWN:
				flvcatServletUrl += "&hd=-1";
				break;
			default:
				break;
			}
			
			String deviceInfo;
			try {
				WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wm.getConnectionInfo();
				Log.v(TAG, "MacAddress = "+wifiInfo.getMacAddress());
				deviceInfo = StringUtil.md5(wifiInfo.getMacAddress()+DateUtil.getTimestamp());
			} catch (Exception e) {
				deviceInfo = StringUtil.md5(DateUtil.getTimestamp());
			}
			
			flvcatServletUrl  = flvcatServletUrl + "&token=" + deviceInfo;
			
			Log.v(TAG, "get flvs from "+flvcatServletUrl);
			huc = (HttpURLConnection) new URL(flvcatServletUrl).openConnection();
			Log.v(TAG, "getResponseCode = "+huc.getResponseCode());
			//判断服务器获取电影地址 方法是否正常
			//遇错误显示提示
			if(String.valueOf(huc.getResponseCode()).startsWith("5")
					||String.valueOf(huc.getResponseCode()).startsWith("4")) {
				throw new KSException(app.getString(R.string.flvcat_exception_notfound));
			} else if(!String.valueOf(huc.getResponseCode()).startsWith("2")) {
				throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
			}
			InputStream httpStream = huc.getInputStream();
			
			Xml.parse(httpStream, Xml.Encoding.UTF_8, atsItem.getContentHandler());
		} catch (MalformedURLException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
		} catch (IOException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_notfound));
		} catch (SAXException e) {
			throw new KSException(app.getString(R.string.flvcat_exception_parsefail));
		}
		// Fields whose element is missing or blank in the reply keep whatever
		// VideoAsset-independent defaults VideoUrl starts with.
		return videoUrl;
	}
	
	/**
	 * A null asset returns null without any request. Here s and partner are inserted after
	 * "playdetail_new.jsp?" and "type=" is appended straight after the prefix. The item id (iid)
	 * is added only when the asset is not a parent asset.
	 */
	public static ArrayList<String> getPlayUrls(VideoAsset videoAsset, final Application app) {
		if(videoAsset != null) {
			String activeKey = PreferenceSetting.getSharedPreferences(app, 
					AppActiveUtil.ACTIVEINFO_KEY, 
					new String(AppActiveUtil.S));
			String playUrlPrefix = StringUtil.replace(BaseInterfaceConstants.PLAYURLSERVICEPREFIX, "playdetail_new.jsp?", 
					"playdetail_new.jsp?s="+activeKey+"&partner="+app.getString(R.string.partner));
			String url = playUrlPrefix+"type="+videoAsset.getAssetType()+"&id="+videoAsset.getAssetId();
			if(videoAsset.isParentAsset() != true) {
				url += "&iid="+videoAsset.getItemId();
			}
			return getPlayUrls(url, app);
		}
		return null;
	}
	
	/**
	 * Reads DOCUMENT/asset/playurls/url bodies into a flat list of strings.
	 */
	private static ArrayList<String> getPlayUrls(String playAddressServiceUrl, final Application app) {
		Log.v(TAG, "Getting playUrls at " + playAddressServiceUrl);
		RootElement atsItem = new RootElement("DOCUMENT");
		final ArrayList<String> urls = new ArrayList<String>();
		Element atsUrls = atsItem.getChild("asset").getChild("playurls").getChild("url");
		atsUrls.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		atsUrls.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A body holding '|' is split into its non-blank segments, kept untrimmed: "a| |c"
				// yields "a" and "c", and "a| b" yields "a" and " b".
				if(body != null && !body.trim().equals("")) {
					//多地址特殊处理
					//body contains |
					if(body.contains("|")) {
                        Log.v(TAG, "body contains |");						
						String[] segments = body.split("\\|");
						for(int i=0; i<segments.length; i++) {
							if(segments[i] != null && !segments[i].trim().equals("")) {
								Log.v(TAG, "Segment "+i+":"+segments[i]);
								urls.add(new String(segments[i]));
							}
						}
					} else {
					    urls.add(new String(body));
					}
				}
			}
		});
		
		InputStream inputStream;
		try {
			// URL.getContent is cast to InputStream. Any exception, including a failed cast, a
			// network error or a parse error, returns null instead of a partial list, while a null
			// stream returns an empty list.
			inputStream = (InputStream) new URL(playAddressServiceUrl).getContent();
			if(inputStream != null) {
			    Xml.parse(inputStream, Xml.Encoding.UTF_8, atsItem.getContentHandler());
			} else {
				Log.v(TAG, "inputStream is null: "+playAddressServiceUrl);
			}
		} catch (Exception e) {
			return null;
		} 
		return urls;
	}
	
	/**
	 * Unlike getPlayUrls, no partner is sent and a trailing & separates s from type. A priority
	 * value read from preferences is also added before the optional iid.
	 */
	public static ArrayList<PlayUrl> getNewPlayUrls(VideoAsset videoAsset, final Application app) {
		if(videoAsset != null) {
			String activeKey = PreferenceSetting.getSharedPreferences(app, 
					AppActiveUtil.ACTIVEINFO_KEY, 
					new String(AppActiveUtil.S));
			String playUrlPrefix = StringUtil.replace(BaseInterfaceConstants.PLAYURLSERVICEPREFIX, "playdetail_new.jsp?", 
					"playdetail_new.jsp?s="+activeKey+"&");
			String url = playUrlPrefix+"type="+videoAsset.getAssetType()+"&id="+videoAsset.getAssetId();
			url += "&priority=" + PreferenceSetting.getSystemconfigPriority(app);
			if(videoAsset.isParentAsset() != true) {
				url += "&iid="+videoAsset.getItemId();
			}
			return getNewPlayUrls(url, app);
		}
		return null;
	}
	
	/**
	 * Each playurl element yields one or more PlayUrl entries, carrying the resourcecode, hd and
	 * ipad read from its children.
	 */
	private static ArrayList<PlayUrl> getNewPlayUrls(String playAddressServiceUrl, final Application app) {
		Log.v(TAG, "Getting playUrls at " + playAddressServiceUrl);
		RootElement atsItem = new RootElement("DOCUMENT");
		final ArrayList<PlayUrl> urls = new ArrayList<PlayUrl>();
		
		Element atsUrls = atsItem.getChild("asset").getChild("playurls").getChild("playurl");
		atsUrls.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A fresh PlayUrl per playurl start keeps values from an earlier element out of
                // this one.
                playUrl = new PlayUrl();
            }
        });
		atsUrls.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		
		Element resourcecode = atsUrls.getChild("resourcecode");
		resourcecode.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if(body != null) {
                    // The trimmed body is stored, so an empty element sets an empty string rather
                    // than leaving the field unset.
                    playUrl.setResourcecode(body.trim());
                }
            }
        });
		
		Element hd = atsUrls.getChild("hd");
		hd.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if(body != null) {
                    // parseInt on a non-numeric body throws out of Xml.parse, and the catch below
                    // makes the whole call return null.
                    playUrl.setHd(Integer.parseInt(body.trim()));
                }
            }
        });
		
		Element ipad = atsUrls.getChild("ipad");
		ipad.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if(body != null) {
                    playUrl.setIpad(Integer.parseInt(body.trim()));
                }
            }
        });
		
		Element url = atsUrls.getChild("url");
		url.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
            }
        });
		// Only this listener adds to the list, so a playurl without a non-blank url contributes
		// nothing. Children that come after url in the reply still reach a single-url entry,
		// because the same object was added, but they do not reach the segment copies made here.
		url.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if(body != null && !body.trim().equals("")) {
					//多地址特殊处理
					//body contains |
					if(body.contains("|")) {
                        Log.v(TAG, "body contains |");						
						String[] segments = body.split("\\|");
						for(int i=0; i<segments.length; i++) {
							if(segments[i] != null && !segments[i].trim().equals("")) {
								Log.v(TAG, "Segment "+i+":"+segments[i]);
								// Each non-blank segment gets a PlayUrl of its own, with the
								// playurl's resourcecode, hd and ipad.
								PlayUrl segmentUrl = new PlayUrl();
								segmentUrl.setResourcecode(playUrl.getResourcecode());
								segmentUrl.setHd(playUrl.getHd());
								segmentUrl.setIpad(playUrl.getIpad());
								segmentUrl.setUrl(new String(segments[i]));
								urls.add(segmentUrl);
							}
						}
					} else {
					    // Without '|', the shared object itself is added; with "x|y", two copies
					    // with urls "x" and "y" are added instead.
					    playUrl.setUrl(new String(body));
					    urls.add(playUrl);
					}
				}
			}
		});
		
		InputStream inputStream;
		try {
			// Fetching and error handling match the private getPlayUrls: any exception returns
			// null, and a null stream returns an empty list.
			inputStream = (InputStream) new URL(playAddressServiceUrl).getContent();
			if(inputStream != null) {
			    Xml.parse(inputStream, Xml.Encoding.UTF_8, atsItem.getContentHandler());
			} else {
				Log.v(TAG, "inputStream is null: "+playAddressServiceUrl);
			}
		} catch (Exception e) {
			return null;
		} 
		return urls;
	}

}
