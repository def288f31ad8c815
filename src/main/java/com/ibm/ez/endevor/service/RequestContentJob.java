/*
 * Fetches the contents of each selected Endevor element from a CARMA connection in the background
 * and delivers them to a ReceiveContentCallback. run walks a copy of the properties map and calls
 * makeRequest for each entry. makeRequest parses the path into Endevor coordinates, creates the
 * remote member and asks it to extract its contents. The contents arrive later through
 * UpdateContentListener, which reads the file into text, passes it to the callback and then
 * detaches itself on a separate thread. Each failure branch in makeRequest and in the listener
 * reports through onErrorOrCancel.
 */
package com.ibm.ez.endevor.service;

import com.ez.internal.utils.LogUtil;
import com.ez.workspace.gotosource.ReceiveContentCallback;
import com.ibm.carma.request.CARMAConnectionNotConnectedException;
import com.ibm.carma.request.CARMANotSynchronizedException;
import com.ibm.carma.request.CARMARequestUtil;
import com.ibm.carma.request.CARMAUnsupportedOperationException;
import com.ibm.carma.request.model.CARMARepositoryConnection;
import com.ibm.carma.request.model.CARMARepositoryResource;
import com.ibm.carma.request.model.CARMAResourceActivityListener;
import com.ibm.carma.request.model.CARMAResourceEvent;
import com.ibm.ez.endevor.internal.Activator;
import com.ibm.ez.endevor.internal.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContentJob
    extends Job {

  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

  private static final Logger L = LoggerFactory.getLogger(RequestContentJob.class);
  private CARMARepositoryConnection carma = null;
  private ReceiveContentCallback rc = null;
  private Map<String, Properties> propMap = null;
  /**
   * Holds the listener of the most recent request; each makeRequest call replaces it.
   */
  private CARMAResourceActivityListener listener;

  public RequestContentJob(CARMARepositoryConnection carma, Map<String, Properties> propMap,
                           ReceiveContentCallback rc) {
    super(Messages.getString(RequestContentJob.class, "job.name"));
    this.carma = carma;
    // The map is copied, so later changes to the caller's key set do not affect this job; the
    // Properties objects inside are shared, and the parsed details are written into them.
    this.propMap = new HashMap<String, Properties>(propMap);
    this.rc = rc;
  }

  @Override
  protected IStatus run(IProgressMonitor pmonitor) {
    // Each entry gets 100 ticks, so three entries count 300, and each makeRequest receives a
    // 100-tick child.
    SubMonitor monitor = SubMonitor.convert(pmonitor, 100 * propMap.size());
    monitor.setTaskName(Messages.getString(RequestContentJob.class, "task.name.parse"));
    for (Properties prop : propMap.values()) {
      // Once the job is cancelled, the remaining entries are skipped and it ends with
      // CANCEL_STATUS.
      if (!monitor.isCanceled()) {
        makeRequest(prop, monitor.newChild(100));
      }
    }
    return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
  }

  private void makeRequest(Properties prop, IProgressMonitor pmonitor) {
    final String path = prop.getProperty("path");
    L.debug("start request job for {}", path); //$NON-NLS-1$

    SubMonitor monitor = SubMonitor.convert(pmonitor, 100 * propMap.size());
    monitor.setTaskName(Messages.getString(
        RequestContentJob.class, "task.name.parse.path", new String[] {
            path
        }));
    // Parsing writes ip, environment, system, subsystem, type, stage and element into prop, which
    // the reads below rely on; elm_version and elm_level are not set here and are read from prop
    // as it was received.
    extractDetailsFromPath(prop);
    String targetEnvironment = prop.getProperty("environment");
    String targetSystem = prop.getProperty("system"); //$NON-NLS-1$
    String targetSubSystem = prop.getProperty("subsystem"); //$NON-NLS-1$
    String stage = prop.getProperty("stage");
    String type = prop.getProperty("type"); //$NON-NLS-1$
    String elementName = prop.getProperty("element"); //$NON-NLS-1$
    String elementVersion = prop.getProperty("elm_version");
    String elementLevel = prop.getProperty("elm_level");
    monitor.worked(20);
    monitor.beginTask(Messages.getString(RequestContentJob.class, "task.name", new String[] {
        elementName
    }), 100);
    L.debug(
        "environment: {} element name: {} targetSystem: {} targetSubSystem: {} stage: {}  type: {} elemVersion: {} elemLevel: {}",
        new Object[] {
            targetEnvironment, elementName, targetSystem,
            targetSubSystem, stage, type, elementVersion, elementLevel
        });
    try {
      // Create the repository resource
      CARMARepositoryResource resource;

      resource = CARMARequestUtil.createCARMAMemberInstance(carma, targetEnvironment, // environment name
          targetSystem, // systemname
          targetSubSystem, // subsystem
          stage, // stage
          type, // element type
          elementName, // element name
          elementVersion, elementLevel);
      monitor.worked(50);
      // A null resource means the member could not be created; the callback is told, and an error
      // naming the six coordinates is shown.
      if (resource != null) {
        if (!monitor.isCanceled()) {
          // The listener is added before extractContents, so an update raised during that call
          // still reaches rc. Its cleanup thread removes it from this resource.
          this.listener = new UpdateContentListener(resource, path);
          resource.addCARMAResourceActivityListener(listener);
          resource.extractContents();
        } else {
          rc.onErrorOrCancel();
        }
      } else {
        rc.onErrorOrCancel();
        final String msg = Messages.getString(RequestContentJob.class, "error.msg", new String[] {
            targetEnvironment, targetSystem,
            targetSubSystem, stage, type, elementName
        });
        L.error("Error getting the element from the CA Endevor repository");
        LogUtil.displayErrorMessage(null, msg, Activator.getDefault(), true);
      }

    } catch (OperationCanceledException ce) {
      // Cancellation raised during the request is reported to the callback and also shown as an
      // error message.
      rc.onErrorOrCancel();
      L.error("The processing was cancelled by user. {}", ce);
      final String msg = Messages.getString(RequestContentJob.class, "cancel.msg.log", new Object[] {
          ce
      });
      LogUtil.displayErrorMessage(null, msg, Activator.getDefault(), true);

    } catch (CARMANotSynchronizedException | CARMAConnectionNotConnectedException
        | CARMAUnsupportedOperationException | CoreException
        | InterruptedException e) {
      // Connection, synchronization, unsupported-operation, workspace and interrupt failures are
      // all handled the same way: the callback is notified, and the message is logged and
      // displayed.
      rc.onErrorOrCancel();
      final String msg = Messages.getString(RequestContentJob.class, "error.msg.ex", new Object[] {
          e
      });
      L.error("Error getting the element from the CA Endevor repository {}", e.getMessage());
      LogUtil.displayErrorMessage(null, msg, Activator.getDefault(), true);
    } finally {
      monitor.done();
    }
  }

  /**
   * Drops the first two characters of the path and splits the rest on backslashes. The segment
   * after a Mainframe Library Members folder is the connection, and the segment after an Endevor
   * folder is split on dots as environment.system.subsystem.type.stage. Each later segment
   * replaces the element name, so the last one wins.
   */
  public static void extractDetailsFromPath(Properties prop) {
    final String path = prop.getProperty("path");
    // For C:\Mainframe Library Members\host1\Endevor\ENV1.SYS1.SUB1.COBOL.1\PROG1 the segments are
    // empty, Mainframe Library Members, host1, Endevor, ENV1.SYS1.SUB1.COBOL.1 and PROG1, so ip is
    // host1, type is COBOL, stage is 1 and element is PROG1.
    String[] info = path.substring(2).split("\\\\");

    String connectionIp = null;

    boolean foundLIBDir = false;
    boolean foundEndevor = false;
    boolean foundDetails = false;
    String[] connInfo = null;
    String elementName = null;
    // the connection follows the library folder; the dotted details and the element follow the Endevor folder
    for (String part : info) {
      if ("Mainframe Library Members".equalsIgnoreCase(part)) {
        foundLIBDir = true;
      } else if (foundLIBDir) {
        connectionIp = part;
        foundLIBDir = false;
      } else if ("Endevor".equalsIgnoreCase(part)) {
        foundEndevor = true;
      } else if (!foundDetails && foundEndevor) {
        connInfo = part.split("\\.");
        foundDetails = true;
      } else if (foundEndevor && foundDetails) {
        elementName = part;
      }
    }
    // At least five dotted parts are required. With fewer, indexing throws
    // ArrayIndexOutOfBoundsException, and with no Endevor folder connInfo is still null and this
    // line throws NullPointerException.
    String targetEnvironment = connInfo[0];
    String targetSystem = connInfo[1]; //$NON-NLS-1$
    String targetSubSystem = connInfo[2]; //$NON-NLS-1$
    // Index 4 is the stage and index 3 the type, matching the
    // environment.system.subsystem.type.stage order.
    String stage = connInfo[4];
    String type = connInfo[3]; //$NON-NLS-1$
    // Properties rejects null values, so a path with no connection segment or no element after the
    // details makes these puts throw NullPointerException.
    prop.put("ip", connectionIp);
    prop.put("environment", targetEnvironment);
    prop.put("system", targetSystem);
    prop.put("subsystem", targetSubSystem);
    prop.put("type", type);
    prop.put("stage", stage);
    prop.put("element", elementName);
  }

  /**
   * Receives the content event for one resource and path, forwards the text to the callback, then
   * detaches from the resource.
   */
  private final class UpdateContentListener
      implements CARMAResourceActivityListener {
    private CARMARepositoryResource resource;
    private String path;

    private UpdateContentListener(CARMARepositoryResource resource, String path) {
      this.resource = resource;
      this.path = path;
    }

    @Override
    public void resourceContentsUpdated(CARMAResourceEvent e) {
      IFile contents = e.getContents();
      if (contents != null) {
        L.debug(new StringBuilder("update Content for editor ").append(contents.getName())
            .toString());
        InputStream is = null;
        try {
          is = contents.getContents();
          StringWriter writer = new StringWriter();
          // The file's declared charset decodes the bytes, and the StringBuilder below copies the
          // writer's buffer into the text handed to the callback.
          IOUtils.copy(is, writer, contents.getCharset());
          rc.receiveContent(path, contents, new StringBuilder(writer.getBuffer()));
        } catch (Exception ex) {
          // Any failure reading or decoding the file, including CoreException from the workspace
          // calls, is reported to the callback as an error.
          rc.onErrorOrCancel();
          L.error("exception when convert content of the file {}", ex);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException io) {
              L.error("exception when try to close {}", io);
            }
          }
        }
      } else {
        // A missing file in the event also counts as a failed request.
        rc.onErrorOrCancel();
        L.warn("empty content");
      }

      // Cleanup runs on a new thread whatever happened above, after the callback has been called.
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          if (resource != null) {
            // Cleanup the workspace resources
            // mark the associated source in CARMA as viewable for future
            // reference
            resource.removeFilterView();
            // Remove the listener from the resource and delete the
            // workspace resource associated
            resource.removeCARMAResourceActivityListener(UpdateContentListener.this);
            // Clearing resource makes any later event skip this cleanup.
            resource = null;
          }
        }

      });
      // A daemon thread does not keep the JVM alive if cleanup is still pending at exit.
      t.setDaemon(true);
      t.start();
    }
  }
}
