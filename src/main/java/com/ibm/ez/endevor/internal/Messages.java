/*
 * Resolves externalized message strings for this package's classes by handing each lookup to
 * ExternalizeMessages, together with a builder that loads bundles by name.
 */
package com.ibm.ez.endevor.internal;

import com.ez.mu.utils.ExternalizeMessages;

import java.util.ResourceBundle;

/**
 * Externalized strings class. Uses ExternalizeMessages class in order to
 * retrieve messages from a resource bundle.
 */
public class Messages extends ExternalizeMessages {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

	private Messages() {
		// to prevent instantiating
	}

	/**
	 * Shared by both getString overloads; it passes the bundle path it is given straight to
	 * ResourceBundle.getBundle, which uses the default locale and throws MissingResourceException
	 * if no such bundle exists.
	 */
	static ResourceBundleBuilder builder = new ResourceBundleBuilder() {
		public ResourceBundle getBundle(String bundlePath) {
			return ResourceBundle.getBundle(bundlePath);
		}
	};

	public static String getString(Class parentClass, String messageKey) {
		return ExternalizeMessages.getString(parentClass, messageKey, null,
				builder);
	}

	/**
	 * Same lookup as the two-argument form, but messageArgs fill the message's placeholders in
	 * order.
	 */
	public static String getString(Class parentClass, String messageKey,
			Object[] messageArgs) {
		return ExternalizeMessages.getString(parentClass, messageKey,
				messageArgs, builder);
	}
}
