/*
 * Holds one ad parsed from an XML pull stream, where parseElement is called once per start tag and
 * fills the ad attributes, image variants, gateway, click, share, tracking and video info. After
 * parsing, selectBestItem picks the image variant whose width ratio to the device short side is
 * closest to 1. getUrl and getFileName then take the video URL if one was parsed and the selected
 * image URL otherwise. checkCache must run before saveToCache because it creates the CacheManager
 * that saveToCache uses, and data must hold the downloaded bytes when saving.
 */
package com.norvivia;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 廣告資訊
 */
final class AdResource
{
	/**
	 * 分享標題的標籤名稱
	 */
	protected static final Object subjectKey = "subject";
	/**
	 * 分享內容的標籤名稱
	 */
	protected static final Object contentKey = "content";

	/**
	 * One image variant. Width and height stay "-1" until parsed, and the rates compare device
	 * sides to the image size.
	 */
	final class CacheItem
	{
		String url;
		String value;
		String duration = null;
		String width = "-1";
		String height = "-1";
		double scale = -1;
		double widthRate = -1;
		double heightRate = -1;
	}

	final class Gateway
	{
		String url;
	}

	static final class ShareInfo
	{
		String type;
		String widthRate;
		String subject = "";
		String content = "";
	}

	static final class TrackInfo
	{
		ArrayList<String> impressions = new ArrayList<String>();
		ArrayList<String> clicks = new ArrayList<String>();
	}

	static final class VideoInfo
	{
		String url;
		String fileName;
	}

	/**
	 * 是否需要Logo
	 */
	boolean needLogo = true;
	/**
	 * Attributes of the ad tag. selectBestItem calls equals on get("type"), so the ad tag must
	 * have supplied a type before selection, or Hashtable.get returns null and the call throws a
	 * NullPointerException.
	 */
	Hashtable<String, String> attributes = new Hashtable<String, String>();
	String type = "";
	/**
	 * 相符合的廣告資訊
	 */
	CacheItem selectedItem = null;
	/**
	 * 影片廣告檔案位置
	 */
	VideoInfo videoInfo;
	Gateway gateway;
	ClickInfo clickInfo;
	ShareInfo shareInfo;
	TrackInfo trackInfo;
	CacheManager cacheManager;
	/**
	 * Downloaded ad bytes, which saveResource writes to the cache and then sets to null.
	 */
	byte[] data;
	/**
	 * 圖片廣告檔案位置
	 */
	ArrayList<CacheItem> items = new ArrayList<CacheItem>();
	/**
	 * 快取檔案名稱
	 */
	private String fileName = null;

	/**
	 * 剖析廣告原始資料
	 * @param ctx
	 * @param parser
	 * @param tagName
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected final void parseElement(Context ctx, XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
	{
		// Expects the parser to sit on the start tag named tagName, and dispatches on that name.
		if (tagName.equals("ad"))
		{
			for (int i = 0, n = parser.getAttributeCount(); i < n; ++i)
			{
				attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
		}
		else if (tagName.equals("img"))
		{
			// The container only carries the img tag's duration down to each child variant.
			CacheItem container = new CacheItem();
			String dldBase = parser.getAttributeValue(null, "dld_base");
			container.duration = parser.getAttributeValue(null, "duration");
			// Consumes every child event up to the matching img end tag, so the parser is left on
			// that end tag for the caller.
			int eventType = parser.next();
			do
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					parser.getName();
					CacheItem item = new CacheItem();
					item.width = parser.getAttributeValue(null, "width");
					item.height = parser.getAttributeValue(null, "height");
					item.value = parser.getAttributeValue(null, "value");
					item.url = dldBase + item.value;
					// parseInt is not guarded, so a missing or non-integer width or height throws
					// a NumberFormatException out of parseElement.
					double w = Integer.parseInt(item.width);
					double h = Integer.parseInt(item.height);
					double sw = DeviceInfo.getInstance().getShortSide(ctx);
					double sh = DeviceInfo.getInstance().getLongSide(ctx);
					item.widthRate = sw / w;
					item.heightRate = sh / h;
					// Scale is the smaller ratio, so the image fits both sides. For example, with
					// a 720x1280 device and a 320x480 image, widthRate is 2.25, heightRate is
					// about 2.667, and scale is 2.25.
					if (item.widthRate < item.heightRate)
					{
						item.scale = item.widthRate;
					}
					else
					{
						item.scale = item.heightRate;
					}
					item.duration = container.duration;
					// 新增廣告
					items.add(item);
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (parser.getName().equals("img"))
					{
						break;
					}
				}
				eventType = parser.next();
			} while (true);
		}
		else if (tagName.equals("gateway"))
		{
			gateway = new Gateway();
			gateway.url = parser.getAttributeValue(null, "url");
		}
		else if (tagName.equals("clk"))
		{
			clickInfo = ClickInfo.parse(parser, tagName);
		}
		else if (tagName.equals("share"))
		{
			parseShare(parser, tagName);
		}
		else if (tagName.equals("tracks"))
		{
			parseTracks(parser, tagName);
		}
		else if (tagName.equals("video"))
		{
			this.videoInfo = new VideoInfo();
			videoInfo.url = parser.getAttributeValue(null, "url");
			// The file name is the last path segment, so ".../a/b.mp4" gives "b.mp4".
			String tmpSpl[] = videoInfo.url.split("/");
			videoInfo.fileName = tmpSpl[tmpSpl.length - 1];
		}
		else if (tagName.equals("need-logo"))
		{
			// needLogo changes only when the tag has attributes. A value of "0" turns the logo
			// off, and any other value turns it on.
			if (parser.getAttributeCount() > 0)
			{
				String result = parser.getAttributeValue(null, "value");
				if (result.equals("0"))
				{
					needLogo = false;
				}
				else
				{
					needLogo = true;
				}
			}
		}
	}

	/**
	 * 剖析追蹤網址資訊
	 * @param parser
	 * @param tagName
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseTracks(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
	{
		// startTag holds the type attribute of the latest child start tag. Text under sm_imp or
		// um_imp goes to impressions, text under sm_clk or um_clk goes to clicks, and each is
		// split on newlines with the lines kept untrimmed.
		trackInfo = new TrackInfo();
		String startTag = tagName;
		int eventType = parser.next();
		do
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				startTag = parser.getAttributeValue(null, "type");
			}
			else if (eventType == XmlPullParser.TEXT)
			{
				String blank = parser.getText().trim();
				if (blank.length() != 0)
				{
					if (startTag.equals("sm_imp") || startTag.equals("um_imp"))
					{
						String urls[] = parser.getText().split("\n");
						for (int i = 0; i < urls.length; ++i)
						{
							if (urls.length > 0)
								trackInfo.impressions.add(urls[i]);
						}
					}
					else if (startTag.equals("sm_clk") || startTag.equals("um_clk"))
					{
						String urls[] = parser.getText().split("\n");
						for (int i = 0; i < urls.length; ++i)
						{
							trackInfo.clicks.add(urls[i]);
						}
					}
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				// After an end tag, startTag becomes that tag's name, so whitespace or text that
				// follows no longer matches a track type.
				startTag = parser.getName();
				if (startTag.equals("tracks"))
				{
					break;
				}
			}

			eventType = parser.next();
		}
		while (true);
	}

	/**
	 * 剖析分享資訊
	 * @param parser
	 * @param tagName
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseShare(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
	{
		// Works like parseTracks but keys on child tag names. subjectKey and contentKey are String
		// values, so String.equals matches them despite their Object type.
		shareInfo = new ShareInfo();
		shareInfo.type = parser.getAttributeValue(null, "type");
		shareInfo.widthRate = parser.getAttributeValue(null, "widthrate");
		String startTag = tagName;
		int eventType = parser.next();
		do
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				startTag = parser.getName();
			}
			else if (eventType == XmlPullParser.TEXT)
			{
				String blank = parser.getText().trim();
				if (blank.length() != 0)
				{
					if (startTag.equals(subjectKey))
					{
						shareInfo.subject = parser.getText();
					}
					else if (startTag.equals(contentKey))
					{
						shareInfo.content = parser.getText();
					}
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				startTag = parser.getName();
				if (startTag.equals("share"))
				{
					break;
				}
			}

			eventType = parser.next();
		}
		while (true);
	}

	/**
	 * 挑選最合適的廣告
	 * @return
	 */
	protected final CacheItem selectBestItem()
	{
		// The large starting difference lets the first item always win, and the strict comparison
		// keeps the earliest item among ties.
		double dif = 268435454;
		// The result is cached, so later calls return the first selection without rescanning. With
		// no items, this returns null.
		if (selectedItem == null && items.size() > 0)
		{
			CacheItem item;
			// Both branches score by the absolute value of widthRate minus 1. For example,
			// widthRates 2.25, 1.125 and 0.75 give differences 1.25, 0.125 and 0.25, so the second
			// item is chosen.
			if (attributes.get("type").equals("banner"))
			{
				// 當類型為banner
				for (int i = 0; i < items.size(); ++i)
				{
					item = items.get(i);
					if (dif > Math.abs(item.widthRate - 1))
					{
						dif = Math.abs(item.widthRate - 1);
						selectedItem = item;
					}
				}
			}
			else
			{
				// 當類型非banner
				for (int i = 0; i < items.size(); ++i)
				{
					item = items.get(i);
					if (dif > Math.abs(item.widthRate - 1))
					{
						dif = Math.abs(item.widthRate - 1);
						selectedItem = item;
					}
				}
			}
		}
		return selectedItem;
	}

	/**
	 * 取得廣告路徑
	 * @return
	 */
	final String getUrl()
	{
		String url = null;
		// A parsed video takes precedence over image variants.
		if (videoInfo != null)
		{
			url = videoInfo.url;
		}
		else
		{
			CacheItem item = selectBestItem();
			if (item != null)
			{
				url = item.url;
			}
		}
		return url;
	}

	/**
	 * 取得快取廣告名稱
	 * @return
	 */
	final String getFileName()
	{
		// The name is computed once and reused on every later call.
		if (fileName != null)
		{
			return fileName;
		}
		String ext = null;
		String url = null;
		if (videoInfo != null)
		{
			url = videoInfo.url;
		}
		else
		{
			CacheItem item = selectBestItem();
			if (item != null)
			{
				url = item.url;
			}
		}
		if (url != null)
		{
			// The extension keeps its dot, so ".../x.png" yields ".png". Without a dot, the name
			// has no extension.
			int extIndex = url.lastIndexOf('.');
			if (extIndex >= 0)
			{
				ext = url.substring(extIndex);
			}
			try
			{
				// The name is the hex MD5 of the URL bytes plus the extension, so the same URL
				// always maps to the same cache file. Any failure leaves the name null.
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] ba = digest.digest(url.getBytes());
				fileName = DeviceInfo.toHex(ba);
				if (ext != null)
				{
					fileName = fileName + ext;
				}
			}
			catch (Exception e)
			{
				fileName = null;
				e.printStackTrace();
			}
		}
		return fileName;
	}

	/**
	 * 確認已有快取中已有此資訊
	 * @param parent
	 * @return
	 */
	final boolean checkCache(NorviViaAdView parent)
	{
		// A new manager is created on each call and kept for saveToCache.
		cacheManager = new CacheManager();
		if (cacheManager.hasCachedResource(parent, this))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 存到快取
	 * @param parent
	 * @return
	 */
	final boolean saveToCache(NorviViaAdView parent)
	{
		// cacheManager is set only by checkCache, so that call must come first.
		return cacheManager.saveResource(parent, this);
	}
}
