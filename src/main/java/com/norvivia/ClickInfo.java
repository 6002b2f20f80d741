/*
 * Gathers the attributes of the tag the parser is on into a name-to-value table. parse does not
 * move the parser and reads attributes only.
 */
package com.norvivia;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 點擊資訊
 */
final class ClickInfo
{
	/**
	 * Attribute name to value, as parsed.
	 */
	Hashtable<String, String> attributes = new Hashtable<String, String>();

	/**
	 * 剖析點擊標籤的屬性
	 * @param parser
	 * @param tagName
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	static ClickInfo parse(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
	{
		ClickInfo info = new ClickInfo();
		for (int i = 0, n = parser.getAttributeCount(); i < n; ++i)
		{
			// When a name repeats, the later value replaces the earlier one.
			info.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return info;
	}
}
