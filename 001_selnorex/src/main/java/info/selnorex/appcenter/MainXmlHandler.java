/*
 * Collects main.xml's categories in document order, along with its bundle URL; callers read both
 * through the getters once parsing ends.
 */
package info.selnorex.appcenter;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** main.xml: <main bundle="first-run zip url"><category id="" name="" url="folder of info.xml"/>...</main> */
class MainXmlHandler extends DefaultHandler {
	private final Vector<CategoryInfo> categories = new Vector<CategoryInfo>();
	/**
	 * getValue returns null for a missing attribute, so a main element without bundle sets this to
	 * null.
	 */
	private String bundleUrl = "";

	MainXmlHandler(AppCenter appCenter) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("main")) {
			bundleUrl = attributes.getValue("bundle");
		} else if (qName.equals("category")) {
			// A missing or non-numeric id makes parseInt throw, which aborts the whole parse.
			categories.add(new CategoryInfo(Integer.parseInt(attributes.getValue("id")), attributes.getValue("name"),
					attributes.getValue("url")));
		}
	}

	Vector<CategoryInfo> getCategories() {
		return categories;
	}

	String getBundleUrl() {
		return bundleUrl;
	}
}
