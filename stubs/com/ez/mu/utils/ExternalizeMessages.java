// Stand-in for the host workbench's API: looks messages up in the bundle "<package of the class>.messages".
package com.ez.mu.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ExternalizeMessages {

	public interface ResourceBundleBuilder {
		ResourceBundle getBundle(String bundlePath);
	}

	public static String getString(Class parentClass, String key, Object[] args,
			ResourceBundleBuilder builder) {
		String text = builder.getBundle(parentClass.getPackage().getName() + ".messages").getString(key);
		return args == null ? text : MessageFormat.format(text, args);
	}
}
