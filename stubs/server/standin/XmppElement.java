/*
 * Stand-in helper for the company's XMPP server (see XmppServer): one parsed XML element of a
 * client stream (name, namespace, plain attributes, text, children), read from a namespace-aware
 * xmlpull parser and written back as XML. Wire choices: see XmppServer.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

class XmppElement {
	final String name;
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<XmppElement> children = new ArrayList<XmppElement>();
	final StringBuilder text = new StringBuilder();

	XmppElement(String name, String ns) {
		this.name = name;
		this.ns = ns == null ? "" : ns;
	}

	/** Reads the element whose START_TAG the parser is on, up to and including its END_TAG. */
	static XmppElement read(XmlPullParser parser) throws Exception {
		XmppElement e = new XmppElement(parser.getName(), parser.getNamespace());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String ans = parser.getAttributeNamespace(i);
			String aname = parser.getAttributeName(i);
			if ("http://www.w3.org/XML/1998/namespace".equals(ans)) {
				aname = "xml:" + aname;
			} else if (ans != null && ans.length() > 0) {
				continue;
			}
			e.attrs.put(aname, parser.getAttributeValue(i));
		}
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				e.children.add(read(parser));
			} else if (event == XmlPullParser.TEXT) {
				e.text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				return e;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new java.io.EOFException("stream ended inside <" + e.name + ">");
			}
		}
	}

	String attr(String key) {
		return attrs.get(key);
	}

	String text() {
		return text.toString();
	}

	XmppElement child(String childName) {
		for (XmppElement c : children) {
			if (c.name.equals(childName)) {
				return c;
			}
		}
		return null;
	}

	XmppElement child(String childName, String childNs) {
		for (XmppElement c : children) {
			if (c.name.equals(childName) && c.ns.equals(childNs)) {
				return c;
			}
		}
		return null;
	}

	/** Text of the first child of that name, null when there is none. */
	String childText(String childName) {
		XmppElement c = child(childName);
		return c == null ? null : c.text();
	}

	XmppElement first() {
		return children.isEmpty() ? null : children.get(0);
	}

	/** XML of this element; xmlns is written when it differs from the enclosing namespace. */
	String toXML(String parentNs) {
		StringBuilder b = new StringBuilder();
		b.append('<').append(name);
		if (!ns.equals(parentNs)) {
			b.append(" xmlns='").append(esc(ns)).append('\'');
		}
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
		}
		if (children.isEmpty() && text.length() == 0) {
			return b.append("/>").toString();
		}
		b.append('>').append(esc(text.toString()));
		for (XmppElement c : children) {
			b.append(c.toXML(ns));
		}
		return b.append("</").append(name).append('>').toString();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '\'':
				b.append("&apos;");
				break;
			case '"':
				b.append("&quot;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}
}
