/*
 * Decides whether selected files can be opened from an Endevor repository through CARMA, and
 * starts fetching their contents. isEnableGoToSource must run first: it keeps only paths under
 * both a Mainframe Library Members folder and an Endevor folder, and stores the filtered map that
 * openSource and getFileDetails read. openSource picks one CARMA connection with Endevor support,
 * asking the user when several exist, and hands the map to a RequestContentJob that reports back
 * through the callback. When the useDummy system property is true, it skips CARMA and replies with
 * fixed content.
 */
package com.ibm.ez.endevor.service;

import com.ez.workspace.gotosource.IGoToSourceService;
import com.ez.workspace.gotosource.ReceiveContentCallback;
import com.ibm.carma.request.CARMARequestUtil;
import com.ibm.carma.request.model.CARMARepositoryConnection;
import com.ibm.ez.endevor.internal.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndevorSourceServiceImpl
    implements IGoToSourceService {

  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

  private static final Logger L = LoggerFactory.getLogger(EndevorSourceServiceImpl.class);
  /**
   * Set by isEnableGoToSource to the caller's own map after filtering; null until then.
   */
  private Map<String, Properties> propertiesMap = null;

  public boolean isEnableGoToSource(Map<String, Properties> propMap) {
    L.debug("start isEnableGoToSource"); //$NON-NLS-1$
    if (propMap == null) {
      return false;
    }
    // the context could be with not valid or not retrieved from Endevor elements
    Set<String> toRemove = new HashSet<String>();
    // Matching ignores case, so C:\Mainframe Library Members\host\endevor\E.S.U.T.1\PROG passes,
    // while a path missing either backslash-delimited folder is dropped.
    for (String path : propMap.keySet()) {
      if (!path.toUpperCase()
          .contains("\\" + "Mainframe Library Members".toUpperCase() + "\\")
          ||
          !path.toUpperCase()
              .contains("\\" + "Endevor".toUpperCase() + "\\")) {
        L.debug("file isn't retrieved from Endevor {}", path); //$NON-NLS-1$
        toRemove.add(path);
        continue;
      }
      L.debug("extract carma connection info from {}", path); //$NON-NLS-1$
      // The path is copied into its own Properties so that
      // RequestContentJob.extractDetailsFromPath can parse it later.
      propMap.get(path).put("path", path);
    }
    // Keys are collected first and removed after the loop, so the keySet is not changed while it
    // is being iterated; the removal changes the map the caller passed in.
    propMap.keySet().removeAll(toRemove);
    propertiesMap = propMap;
    if (propertiesMap.size() == 0) {
      return false;
    }
    return true;
  }

  public void openSource(ReceiveContentCallback rc, IProgressMonitor pmonitor) {

    IProgressMonitor progress = pmonitor;
    if (progress == null) {
      progress = new NullProgressMonitor();
    }

    SubMonitor monitor = SubMonitor.convert(progress, 100);
    // Boolean.getBoolean reads a JVM system property and is true only when it is set to "true",
    // ignoring case.
    boolean useDummy = Boolean.getBoolean("useDummy");
    if (!useDummy) {
      List<CARMARepositoryConnection> carmas = CARMARequestUtil.getCarmaConnections();
      List<CARMARepositoryConnection> connectedCarmas = new ArrayList<CARMARepositoryConnection>();
      CARMARepositoryConnection carma = null;
      for (CARMARepositoryConnection c : carmas) {
        if (CARMARequestUtil.hasEndevorSCMRam(c)) {
          connectedCarmas.add(c);
        }
      }
      monitor.worked(20);
      // Exactly one usable connection is used without asking. None shows a warning and leaves
      // carma null. Two or more open the chooser, and cancelling it also leaves carma null.
      if (connectedCarmas.size() == 1) {
        carma = connectedCarmas.get(0);

        L.debug("try to use carma connection {}", carma); //$NON-NLS-1$
      } else {
        L.debug("no valid carma connection or multiple connections found"); //$NON-NLS-1$
        if (connectedCarmas.size() == 0) {
          final String dialogTitle = Messages.getString(EndevorSourceServiceImpl.class,
              "dialog.notconn.title");
          MessageDialog.openWarning(Display.getDefault()
              .getActiveShell(), dialogTitle, Messages.getString(EndevorSourceServiceImpl.class, "no.conn.msg"));
        } else {
          final String title = Messages.getString(EndevorSourceServiceImpl.class, "dialog.carmas.title");
          CarmaRepositoryDialog dialog = new CarmaRepositoryDialog(Display.getDefault()
              .getActiveShell(), title,
              connectedCarmas);
          dialog.create();
          boolean ok = dialog.open() == Window.OK;
          if (ok) {
            carma = dialog.getSelectedCarma();
          }
        }
      }

      // A null connection, whether from no connection or a cancelled dialog, is reported to the
      // callback through onErrorOrCancel instead of scheduling a job.
      if (carma != null) {
        RequestContentJob job = new RequestContentJob(carma, propertiesMap, rc);
        job.schedule();
      } else {
        L.debug("carma not selected");
        rc.onErrorOrCancel();
      }
    } else {
      // The dummy branch requires exactly one kept entry whose path parses to the fixed values
      // below, then delivers content at once with a null path and file.
      Assert.isTrue(propertiesMap.size() == 1);
      Properties properties = propertiesMap.values()
          .iterator()
          .next();
      RequestContentJob.extractDetailsFromPath(properties);
      Assert.isTrue("SMPLTEST".equals(properties.getProperty("environment")));
      Assert.isTrue("EZLPROJ".equals(properties.getProperty("system")));
      Assert.isTrue("EZLITLS".equals(properties.getProperty("subsystem")));
      Assert.isTrue("COBOLII".equals(properties.getProperty("type")));
      Assert.isTrue("T".equals(properties.getProperty("stage")));
      Assert.isTrue("programEndevor".equals(properties.getProperty("element")));
      rc.receiveContent(null, null, new StringBuilder("dummy content"));
    }

  }

  /**
   * path must be a key kept by isEnableGoToSource; the nine property values fill the placeholders
   * of the carma.detail message in order, starting with element.
   */
  public String getFileDetails(String path) {
    final Properties prop = propertiesMap.get(path);
    final String text = Messages.getString(EndevorSourceServiceImpl.class, "carma.detail",
        new Object[] {
            prop.get("element"),
            prop.get("ip"),
            prop.get("environment"), prop.get("system"),
            prop.get("subsystem"),
            prop.get("stage"), prop.get("type"),
            prop.get("elm_version"),
            prop.get("elm_level")
        });
    return text;
  }

  @Override
  public String getQueryForVersion() {
    return "EZViewer_MFMemberInfo_Selective";
  }
}
