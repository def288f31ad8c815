// Stand-in for the host workbench's API: the host hands this callback in to receive the sources.
package com.ez.workspace.gotosource;

import org.eclipse.core.resources.IFile;

public interface ReceiveContentCallback {

  void receiveContent(String path, IFile file, StringBuilder content);

  void onErrorOrCancel();
}
