// Does the host workbench's part: loads the plug-in, hands it workspace paths and prints what comes back.
package com.ibm.ez.endevor.example;

import com.ez.workspace.gotosource.ReceiveContentCallback;
import com.ibm.ez.endevor.Init;
import com.ibm.ez.endevor.internal.Activator;
import com.ibm.ez.endevor.service.EndevorSourceServiceImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class GoToSourceExample {

  /**
   * Activator's constructor stores the instance that getDefault returns, so it is created before
   * Init runs and before the service is built.
   */
  public static void main(String[] args) throws InterruptedException {
    new Activator();
    new Init().run();

    final EndevorSourceServiceImpl service = new EndevorSourceServiceImpl();
    Map<String, Properties> propMap = new HashMap<String, Properties>();
    for (String path : args) {
      propMap.put(path, new Properties());
    }
    // The call drops every path it does not handle from propMap, so the keys printed next are just
    // the ones it kept; a false result means none was kept.
    if (!service.isEnableGoToSource(propMap)) {
      System.out.println("Go to source is not enabled for these paths.");
      return;
    }
    for (String path : propMap.keySet()) {
      System.out.println("Kept: " + path);
    }

    // This thread becomes the UI thread.
    Display display = Display.getDefault();
    service.openSource(new ReceiveContentCallback() {
      public void receiveContent(String path, IFile file, StringBuilder content) {
        // The dummy mode hands in no path.
        System.out.println("\n" + (path == null ? "" : path + "\n" + service.getFileDetails(path) + "\n") + content);
      }

      public void onErrorOrCancel() {
        System.out.println("The request ended in an error or was cancelled.");
      }
    }, null);
    // The events are pumped here until no job is queued or running, so any dialog or callback
    // scheduled on this display can run. Sleeping 50 ms only when no event was waiting keeps the
    // loop from spinning.
    while (!Job.getJobManager().isIdle()) {
      if (!display.readAndDispatch()) {
        Thread.sleep(50);
      }
    }
    display.dispose();
  }
}
