// Stand-in for the JADAPTIVE server's HTML helpers and i18n: texts come from i18n/<bundle>.properties.
package com.jadaptive.api.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Html {

	public static Element div(String... classes) {
		Element div = new Element("div");
		for(String c : classes) {
			div.addClass(c);
		}
		return div;
	}

	public static Element i18n(String bundle, String key, Object... args) {
		return new Element("span").text(text(bundle, key, args));
	}

	static String text(String bundle, String key, Object... args) {
		try {
			return MessageFormat.format(ResourceBundle.getBundle("i18n/" + bundle).getString(key), args);
		} catch(MissingResourceException e) {
			return key;
		}
	}

	static void translate(Document doc) {
		for(Element e : doc.select("[jad:i18n]")) {
			e.text(text(e.attr("jad:bundle"), e.attr("jad:i18n")));
		}
	}
}
