/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One provider per (element, namespace); a later add replaces the earlier one.
 */
public class ProviderManager {

	private static ProviderManager instance;

	private final Map<String, Object> iqProviders = new ConcurrentHashMap<String, Object>();
	private final Map<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();

	public static synchronized ProviderManager getInstance() {
		if (instance == null) {
			instance = new ProviderManager();
		}
		return instance;
	}

	private ProviderManager() {
	}

	private static String key(String elementName, String namespace) {
		return "<" + elementName + "/><" + namespace + "/>";
	}

	public void addIQProvider(String elementName, String namespace, Object provider) {
		// Any object is stored, unlike Smack, which throws IllegalArgumentException for one that
		// is neither an IQProvider nor a Class; PacketParserUtils uses only provider instances.
		iqProviders.put(key(elementName, namespace), provider);
	}

	public Object getIQProvider(String elementName, String namespace) {
		return iqProviders.get(key(elementName, namespace));
	}

	public void addExtensionProvider(String elementName, String namespace, Object provider) {
		extensionProviders.put(key(elementName, namespace), provider);
	}

	public Object getExtensionProvider(String elementName, String namespace) {
		return extensionProviders.get(key(elementName, namespace));
	}
}
