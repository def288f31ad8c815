package com.ibm.ez.endevor.internal;

import org.eclipse.core.runtime.Plugin;

/**
 * The plug-in's activator; the framework creates the one instance, which getDefault then returns.
 */
public class Activator extends Plugin {

	private static Activator plugin;

	public Activator() {
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}
}
