// Stand-in for the host workbench's API: the go-to-source service that the host calls.
package com.ez.workspace.gotosource;

import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IGoToSourceService {

  boolean isEnableGoToSource(Map<String, Properties> propMap);

  void openSource(ReceiveContentCallback rc, IProgressMonitor pmonitor);

  String getFileDetails(String path);

  String getQueryForVersion();
}
