/*
 * Decides whether an XML reply reports success. It parses the string into a DOM, takes the first
 * device element, reads the text of its first status child and compares it with success, ignoring
 * case. Any parse error or missing element is caught and yields false.
 */
package com.renvovia.plugins.registerpush;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PushRegistrationResponseParser {

	static final String KEY_ITEM = "device" ;
	
	public static boolean isPostSuccess(String xml) {
		boolean isSuccess = false;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded, and DOCTYPE declarations are refused where
			// the parser supports that feature; otherwise parsing proceeds without it.
			dbf.setExpandEntityReferences(false);
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is); 
			NodeList nl = doc.getElementsByTagName(KEY_ITEM);
			Element e = (Element) nl.item(0);

			NodeList status = e.getElementsByTagName("status");
			String r = "";
			Node line = status.item(0);
			Node fc = line.getFirstChild();
			// Only a text first child counts, so <status><b>success</b></status> leaves r empty
			// and gives false.
			if (fc.getNodeType() == Node.TEXT_NODE) {
				r = fc.getNodeValue();
			}
			// The value is not trimmed: "SUCCESS" gives true but " success " gives false.
			if (r.equalsIgnoreCase("success")) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}

		} catch (Exception e) {

		}

		return isSuccess;

	}
}
