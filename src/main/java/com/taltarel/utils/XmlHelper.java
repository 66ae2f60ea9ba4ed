/*
 * Reads the text of the version, name and url elements from an XML string in one pull-parser pass,
 * ignoring every other element. The result maps each element name to its trimmed text.
 */
package com.taltarel.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;

/**
 * Reads the version file: the text of its version, name and url elements. A reply without a
 * version element is not a version file.
 */
public class XmlHelper {

	public HashMap<String, String> parseXml(String content) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(content));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("version".equals(name) || "name".equals(name) || "url".equals(name)) {
					// nextText reads an element's text and throws if the element holds child tags.
					// A repeated element overwrites the earlier value, so the last one wins.
					map.put(name, parser.nextText().trim());
				}
			}
		}
		if (!map.containsKey("version")) {
			throw new Exception("not a version file");
		}
		return map;
	}
}
