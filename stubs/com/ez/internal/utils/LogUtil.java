// Stand-in for the host workbench's API: the host's error dialog; this one prints the message to standard error.
package com.ez.internal.utils;

import org.eclipse.core.runtime.Plugin;

public class LogUtil {

  public static void displayErrorMessage(String title, String message, Plugin plugin, boolean log) {
    System.err.println(message);
  }
}
