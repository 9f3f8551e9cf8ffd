/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code.
 * The stanza parsing of the library; the wire forms it reads are listed in the headers of Message,
 * Presence, RosterPacket and smackx VCard.
 */
package org.jivesoftware.smack.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each parse method starts on the stanza's (or element's) START_TAG and ends on its END_TAG; the
 * parser is namespace aware.
 */
public class PacketParserUtils {

	private static final Logger LOG = Logger.getLogger("org.jivesoftware.smack");

	private static final String[] PHONE_TYPES = { "VOICE", "FAX", "PAGER", "MSG", "CELL", "VIDEO", "BBS", "MODEM",
			"ISDN", "PCS" };

	/**
	 * A message, presence or iq; null for another element or an iq whose provider failed (dropped).
	 */
	public static Packet parseStanza(XmlPullParser parser) throws Exception {
		String name = parser.getName();
		if ("message".equals(name)) {
			return parseMessage(parser);
		} else if ("presence".equals(name)) {
			return parsePresence(parser);
		} else if ("iq".equals(name)) {
			return parseIQ(parser);
		}
		skip(parser);
		return null;
	}

	private static String attr(XmlPullParser parser, String name) {
		return parser.getAttributeValue("", name);
	}

	private static void setCommon(Packet packet, XmlPullParser parser) {
		packet.setPacketID(attr(parser, "id"));
		packet.setTo(attr(parser, "to"));
		packet.setFrom(attr(parser, "from"));
	}

	/**
	 * True when the parser stands on the END_TAG of the element at the given depth.
	 */
	private static boolean atEnd(XmlPullParser parser, int depth) throws XmlPullParserException {
		int event = parser.getEventType();
		if (event == XmlPullParser.END_DOCUMENT) {
			throw new XmlPullParserException("Unexpected end of stream");
		}
		return event == XmlPullParser.END_TAG && parser.getDepth() == depth;
	}

	public static Message parseMessage(XmlPullParser parser) throws Exception {
		Message message = new Message();
		setCommon(message, parser);
		message.setType(Message.Type.fromString(attr(parser, "type")));
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				String name = parser.getName();
				String namespace = parser.getNamespace();
				if ("subject".equals(name)) {
					String subject = readText(parser);
					if (message.getSubject() == null) {
						message.setSubject(subject);
					}
				} else if ("body".equals(name)) {
					String body = readText(parser);
					if (message.getBody() == null) {
						message.setBody(body);
					}
				} else if ("thread".equals(name)) {
					message.setThread(readText(parser));
				} else if ("date".equals(name)) {
					message.setDate(readText(parser));
				} else if ("groupinfo".equals(name) && "group:info".equals(namespace)) {
					message.setGroupEnd("true".equals(attr(parser, "end")));
					message.setGroupNewName(attr(parser, "name"));
					message.setGroupNewPublic(attr(parser, "public"));
					message.setNickJid(attr(parser, "nickjid"));
					message.setNickName(attr(parser, "nickname"));
					message.setGroupAction(attr(parser, "action"));
					message.setMemberRole(attr(parser, "role"));
					skip(parser);
				} else if ("pushmail".equals(name) && "mail:push".equals(namespace)) {
					message.setPushMail(true);
					message.setMailFrom(attr(parser, "from"));
					skip(parser);
				} else {
					// An error child also lands here and, with no provider for it, is discarded;
					// Smack parses it into the packet's XMPPError.
					PacketExtension extension = parseExtension(parser);
					if (extension != null) {
						message.addExtension(extension);
					}
				}
			}
			if (atEnd(parser, depth)) {
				return message;
			}
		}
	}

	public static Presence parsePresence(XmlPullParser parser) throws Exception {
		Presence presence = new Presence(Presence.Type.fromString(attr(parser, "type")));
		setCommon(presence, parser);
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				String name = parser.getName();
				if ("status".equals(name)) {
					presence.setStatus(readText(parser));
				} else if ("priority".equals(name)) {
					try {
						presence.setPriority(Integer.parseInt(readText(parser).trim()));
					} catch (NumberFormatException e) {
						// no priority
					}
				} else if ("show".equals(name)) {
					presence.setMode(Presence.Mode.fromString(readText(parser).trim()));
				} else if ("sign".equals(name)) {
					presence.setSign(readText(parser));
				} else if ("version".equals(name)) {
					presence.setVersion(readText(parser));
				} else {
					PacketExtension extension = parseExtension(parser);
					if (extension != null) {
						presence.addExtension(extension);
					}
				}
			}
			if (atEnd(parser, depth)) {
				return presence;
			}
		}
	}

	/**
	 * jabber:iq:roster and vcard-temp are parsed here; any other first child goes to the IQ
	 * provider registered for it; without one the iq is a plain IQ. Null when the provider threw.
	 */
	public static IQ parseIQ(XmlPullParser parser) throws Exception {
		String id = attr(parser, "id");
		String to = attr(parser, "to");
		String from = attr(parser, "from");
		IQ.Type type = IQ.Type.fromString(attr(parser, "type"));
		IQ iq = null;
		boolean childSeen = false;
		boolean dropped = false;
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				String name = parser.getName();
				String namespace = parser.getNamespace();
				// An error child of an iq is skipped, not parsed into an XMPPError as in Smack.
				if (childSeen || "error".equals(name)) {
					skip(parser);
				} else {
					childSeen = true;
					if ("query".equals(name) && "jabber:iq:roster".equals(namespace)) {
						iq = parseRoster(parser);
					} else if ("vCard".equals(name) && "vcard-temp".equals(namespace)) {
						iq = parseVCard(parser);
					} else {
						Object provider = ProviderManager.getInstance().getIQProvider(name, namespace);
						if (provider instanceof IQProvider) {
							try {
								iq = ((IQProvider) provider).parseIQ(parser);
							} catch (Exception e) {
								// Smack lets the provider's exception propagate out of the parse;
								// here it is logged and the whole iq dropped, so parseStanza
								// returns null.
								LOG.log(Level.WARNING, "IQ provider failed, iq dropped: " + name + " " + namespace, e);
								dropped = true;
							}
						} else {
							skip(parser);
						}
					}
				}
			}
			if (atEnd(parser, depth)) {
				break;
			}
		}
		if (dropped) {
			return null;
		}
		if (iq == null) {
			iq = new IQ() {
				public String getChildElementXML() {
					return null;
				}
			};
		}
		iq.setPacketID(id);
		iq.setTo(to);
		iq.setFrom(from);
		if (type != null) {
			iq.setType(type);
		}
		return iq;
	}

	private static PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		Object provider = ProviderManager.getInstance().getExtensionProvider(parser.getName(), parser.getNamespace());
		PacketExtension extension = null;
		// Without a registered provider the child is discarded and null returned, unlike Smack,
		// which builds a DefaultPacketExtension from its text children; a provider's exception is
		// logged and swallowed here instead of propagating.
		if (provider instanceof PacketExtensionProvider) {
			try {
				extension = ((PacketExtensionProvider) provider).parseExtension(parser);
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Extension provider failed: " + parser.getName(), e);
			}
		}
		// to the element's end, wherever the provider stopped inside it
		while (parser.getDepth() >= depth && !atEnd(parser, depth)) {
			parser.next();
		}
		return extension;
	}

	private static RosterPacket parseRoster(XmlPullParser parser) throws Exception {
		RosterPacket roster = new RosterPacket();
		roster.setVersion(attr(parser, "ver"));
		int depth = parser.getDepth();
		RosterPacket.Item item = null;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				if ("item".equals(parser.getName())) {
					item = new RosterPacket.Item(attr(parser, "jid"), attr(parser, "name"), attr(parser, "mobile"),
							attr(parser, "telephone"), attr(parser, "itemtop"));
					item.setItemType(RosterPacket.ItemType.fromString(attr(parser, "subscription")));
					roster.addRosterItem(item);
				} else if ("group".equals(parser.getName()) && item != null) {
					item.addGroupName(readText(parser));
				}
			}
			if (atEnd(parser, depth)) {
				return roster;
			}
		}
	}

	private static VCard parseVCard(XmlPullParser parser) throws Exception {
		VCard card = new VCard();
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				String name = parser.getName();
				if ("NICKNAME".equals(name)) {
					card.setNickName(readText(parser));
				} else if ("PICVER".equals(name)) {
					card.setPicVer(readText(parser));
				} else if ("DESC".equals(name)) {
					card.setDescription(readText(parser));
				} else if ("TITLE".equals(name)) {
					card.setTitle(readText(parser));
				} else if ("EMAIL".equals(name) || "TEL".equals(name) || "ORG".equals(name) || "PHOTO".equals(name)) {
					parseVCardGroup(parser, card);
				} else {
					// Unlisted elements with children, such as ADR, give null here and are left
					// out of the card, though Smack's VCardProvider reads addresses.
					String value = readSimpleText(parser);
					if (value != null) {
						card.setField(name, value);
					}
				}
			}
			if (atEnd(parser, depth)) {
				return card;
			}
		}
	}

	/**
	 * EMAIL, TEL, ORG or PHOTO: empty flag children and text children.
	 */
	private static void parseVCardGroup(XmlPullParser parser, VCard card) throws Exception {
		String group = parser.getName();
		int depth = parser.getDepth();
		boolean home = false;
		String phoneType = null;
		String text = null;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				String name = parser.getName();
				if ("USERID".equals(name) || "NUMBER".equals(name) || "BINVAL".equals(name)) {
					text = readText(parser);
				} else if ("ORGNAME".equals(name)) {
					card.setOrganization(readText(parser));
				} else if ("ORGUNIT".equals(name)) {
					card.setOrganizationUnit(readText(parser));
				} else {
					if ("HOME".equals(name)) {
						home = true;
					}
					for (String type : PHONE_TYPES) {
						if (type.equals(name)) {
							phoneType = type;
						}
					}
					skip(parser);
				}
			}
			if (atEnd(parser, depth)) {
				break;
			}
		}
		// HOME entries are dropped and only the work email and phone are set, where Smack's
		// VCardProvider fills the home fields too.
		if (text == null || home) {
			return;
		}
		if ("EMAIL".equals(group)) {
			card.setEmailWork(text);
		} else if ("TEL".equals(group)) {
			card.setPhoneWork(phoneType == null ? "VOICE" : phoneType, text);
		} else if ("PHOTO".equals(group)) {
			String encoded = text.replaceAll("\\s", "");
			card.setEncodedImage(encoded);
			card.setAvatarWithoutEncode(Base64.decode(encoded));
		}
	}

	/**
	 * The text of the element the parser stands on (child elements are skipped); ends on its
	 * END_TAG.
	 */
	public static String readText(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
			if (atEnd(parser, depth)) {
				return text.toString();
			}
		}
	}

	/**
	 * Like readText, but null when the element has child elements.
	 */
	private static String readSimpleText(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		StringBuilder text = new StringBuilder();
		boolean simple = true;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				simple = false;
			}
			if (atEnd(parser, depth)) {
				return simple ? text.toString() : null;
			}
		}
	}

	/**
	 * From a START_TAG to its END_TAG.
	 */
	public static void skip(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		while (!atEnd(parser, depth)) {
			parser.next();
		}
	}
}
