/*
 * Sends an HTTP GET through HttpUtil and, in the xml variants, parses the reply into a dom4j
 * Document. The overloads fill in defaults and delegate to the headers-taking stringTrigger. build
 * returns null for a null body or unparsable XML, so xmlTrigger callers get null on either
 * failure.
 */
package com.quasator.upload;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * @description 该类用于发起Http请求，以判断是否成功调用api
 * 
 */
public class Trigger {

	public static String singleThreadTrigger(String triggerUrl) throws IOException {
		return stringTrigger(triggerUrl, null, 5);
	}

	public static String stringTrigger(String triggerUrl, int timeout) {
		return stringTrigger(triggerUrl, null, timeout);
	}

	public static String stringTrigger(String triggerUrl, HashMap<String, String> headers, int timeout) {
		return HttpUtil.httpGet(triggerUrl, headers);
	}

	public static Document xmlTrigger(String triggerUrl, int timeout) {
		return xmlTrigger(triggerUrl, null, timeout);
	}

	public static Document xmlTrigger(String triggerUrl, HashMap<String, String> headers, int timeout) {
		return build(stringTrigger(triggerUrl, headers, timeout));
	}

	public static Document build(String xmlstring) {
		if(xmlstring == null) {
			return null;
		}
		try {
			SAXReader reader = new SAXReader();
			// Resolves every external entity or DTD to empty text, so parsing loads nothing the
			// document references.
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			return reader.read(new StringReader(xmlstring));
		} catch (DocumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
