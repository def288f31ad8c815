package com.ibm.ez.endevor.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.workspace.gotosource.ReceiveContentCallback;
import com.ibm.ez.endevor.internal.Activator;
import com.ibm.ez.endevor.internal.Messages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.io.file.PathUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in as the host does: carma.root points the CARMA stand-in at a folder laid out
 * here, and dialogs are answered through Display.timerExec.
 */
class EndevorSourceServiceImplTest {

  @TempDir
  Path root;
  private Display display;
  private EndevorSourceServiceImpl service;
  /**
   * Keyed by the path handed to receiveContent; dummy mode hands null, which HashMap accepts as a
   * key.
   */
  private final Map<String, String> received = Collections.synchronizedMap(new HashMap<String, String>());
  private final AtomicInteger errors = new AtomicInteger();
  private final List<String> shown = new ArrayList<String>();
  private final ReceiveContentCallback rc = new ReceiveContentCallback() {
    public void receiveContent(String path, IFile file, StringBuilder content) {
      received.put(path, content.toString());
    }

    public void onErrorOrCancel() {
      errors.incrementAndGet();
    }
  };

  @BeforeEach
  void setUp() {
    new Activator();
    service = new EndevorSourceServiceImpl();
    display = Display.getDefault();
    System.setProperty("carma.root", root.toString());
  }

  @AfterEach
  void tearDown() {
    // Both properties are cleared so that neither the root nor dummy mode carries over into the
    // next test.
    System.clearProperty("carma.root");
    System.clearProperty("useDummy");
  }

  private void element(String connection, String name, String text) throws IOException {
    Path file = root.resolve(connection + "/Endevor/ENV1/SYS1/SUB1/1/COBOL/" + name);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  private static String path(String connection, String element) {
    // The workspace segment ENV1.SYS1.SUB1.COBOL.1 puts the type before the stage, the reverse of
    // the folder order that element writes.
    return "C:\\ws\\Mainframe Library Members\\" + connection + "\\Endevor\\ENV1.SYS1.SUB1.COBOL.1\\" + element;
  }

  private Map<String, Properties> enable(String... paths) {
    Map<String, Properties> map = new HashMap<String, Properties>();
    for (String path : paths) {
      map.put(path, new Properties());
    }
    // The returned map holds the same Properties objects the service keeps, so a test can add keys
    // to them after enabling.
    assertTrue(service.isEnableGoToSource(map));
    return map;
  }

  /**
   * Calls openSource, then dispatches events until rc has been called calls times in all. A dialog
   * that no test answers is closed after ten seconds.
   */
  private void openAndWait(int calls) throws InterruptedException {
    Runnable closeAll = () -> {
      for (Shell shell : display.getShells()) {
        shell.close();
      }
    };
    display.timerExec(10000, closeAll);
    service.openSource(rc, null);
    long deadline = System.currentTimeMillis() + 10000;
    // The count is cumulative: received entries plus errors, so later calls in one test pass the
    // running total. On a timeout the loop simply ends, and the assertions that follow fail.
    while (received.size() + errors.get() < calls && System.currentTimeMillis() < deadline) {
      if (!display.readAndDispatch()) {
        Thread.sleep(10);
      }
    }
    // A negative delay cancels the pending closeAll, so it cannot close a later test's shells.
    display.timerExec(-1, closeAll);
  }

  /** Once a shell titled with the message key's text shows, records the title and answers it. */
  private void answer(String titleKey, Consumer<Shell> answer) {
    final String title = Messages.getString(EndevorSourceServiceImpl.class, titleKey);
    // Every 100 ms the timer checks for a visible shell with that title and queues itself again
    // until one shows; it runs only while the display is dispatching.
    display.timerExec(100, () -> {
      for (Shell shell : display.getShells()) {
        if (title.equals(shell.getText()) && shell.isVisible()) {
          shown.add(title);
          answer.accept(shell);
          return;
        }
      }
      answer(titleKey, answer);
    });
  }

  private static <T> T find(Composite parent, Class<T> type, Object data) {
    for (Control child : parent.getChildren()) {
      // JFace dialogs store a button's id as its data, so an Integer id finds the button; a null
      // data matches the first control of the type.
      if (type.isInstance(child) && (data == null || data.equals(child.getData()))) {
        return type.cast(child);
      }
      T found = child instanceof Composite ? find((Composite) child, type, data) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static void press(Shell shell, int buttonId) {
    // This runs the selection listeners directly, without a real click.
    find(shell, Button.class, buttonId).notifyListeners(SWT.Selection, new Event());
  }

  @Test
  void isEnableGoToSourceKeepsOnlyEndevorMembers() {
    // Mixed case in the library and Endevor folder names still matches, so the check ignores case.
    String kept = "C:\\ws\\MAINFRAME library members\\conn1\\endevor\\ENV1.SYS1.SUB1.COBOL.1\\PROG1";
    Map<String, Properties> map = new HashMap<String, Properties>();
    map.put(kept, new Properties());
    map.put("C:\\ws\\Mainframe Library Members\\conn1\\MVS\\PROG1", new Properties());
    map.put("C:\\ws\\Projects\\Endevor\\PROG1", new Properties());
    assertTrue(service.isEnableGoToSource(map));
    assertEquals(Set.of(kept), map.keySet());

    assertFalse(service.isEnableGoToSource(null));
    Map<String, Properties> none = new HashMap<String, Properties>();
    none.put("C:\\ws\\Projects\\PROG1.cbl", new Properties());
    assertFalse(service.isEnableGoToSource(none));
  }

  @Test
  void openSourceHandsEachElementsTextAndDetails() throws Exception {
    element("conn1", "PROG1", "text of PROG1");
    element("conn1", "PROG2", "text of PROG2");
    // conn2 has no Endevor folder, so conn1 is the only Endevor connection and this test answers
    // no chooser.
    Files.createDirectories(root.resolve("conn2"));
    Properties prop = enable(path("conn1", "PROG1"), path("conn1", "PROG2")).get(path("conn1", "PROG1"));
    // Because these are the Properties the service kept, V3 and L7 reach the carma.detail text
    // checked below.
    prop.put("elm_version", "V3");
    prop.put("elm_level", "L7");

    openAndWait(2);
    assertEquals(Map.of(path("conn1", "PROG1"), "text of PROG1", path("conn1", "PROG2"), "text of PROG2"), received);
    assertEquals(Messages.getString(EndevorSourceServiceImpl.class, "carma.detail",
        new Object[] {"PROG1", "conn1", "ENV1", "SYS1", "SUB1", "1", "COBOL", "V3", "L7"}),
        service.getFileDetails(path("conn1", "PROG1")));
  }

  @Test
  void failedRequestsCallOnErrorOrCancel() throws Exception {
    element("conn1", "PROG1", "text of PROG1");
    enable(path("conn1", "PROG9"));
    openAndWait(1);
    assertEquals(1, errors.get());

    // The chosen connection's folder is gone by the time the job asks for the element.
    element("conn2", "PROG1", "text of PROG1");
    enable(path("conn1", "PROG1"));
    answer("dialog.carmas.title", shell -> {
      try {
        PathUtils.deleteDirectory(root.resolve("conn1"));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      press(shell, IDialogConstants.OK_ID);
    });
    openAndWait(2);
    assertEquals(2, errors.get());
    assertTrue(received.isEmpty());
  }

  @Test
  void noEndevorConnectionWarnsAndCallsOnErrorOrCancel() throws Exception {
    // The only connection, conn2, has no Endevor folder, so the service warns with the notconn
    // dialog; closing that shell ends the request.
    Files.createDirectories(root.resolve("conn2"));
    enable(path("conn1", "PROG1"));
    answer("dialog.notconn.title", Shell::close);
    openAndWait(1);
    assertEquals(List.of(Messages.getString(EndevorSourceServiceImpl.class, "dialog.notconn.title")), shown);
    assertEquals(1, errors.get());
  }

  @Test
  void chooserFetchesFromTheChosenConnectionAndCancelCallsOnErrorOrCancel() throws Exception {
    element("conn1", "PROG1", "text from conn1");
    element("conn2", "PROG1", "text from conn2");
    enable(path("conn1", "PROG1"));
    final List<String[]> items = new ArrayList<String[]>();
    answer("dialog.carmas.title", shell -> {
      org.eclipse.swt.widgets.List list = find(shell, org.eclipse.swt.widgets.List.class, null);
      items.add(list.getItems());
      items.add(list.getSelection());
      // select fires no event of its own, so the dialog sees the new choice only through the
      // Selection notification.
      list.select(1);
      list.notifyListeners(SWT.Selection, new Event());
      press(shell, IDialogConstants.OK_ID);
    });
    openAndWait(1);
    assertArrayEquals(new String[] {"conn1", "conn2"}, items.get(0));
    assertArrayEquals(new String[] {"conn1"}, items.get(1));
    // The text is still stored under the conn1 path even though it was fetched from conn2.
    assertEquals("text from conn2", received.get(path("conn1", "PROG1")));

    answer("dialog.carmas.title", shell -> press(shell, IDialogConstants.CANCEL_ID));
    // Two calls are awaited because received already holds one entry from the first request.
    openAndWait(2);
    assertEquals(1, errors.get());
  }

  @Test
  void dummyModeHandsDummyContent() throws Exception {
    System.setProperty("useDummy", "true");
    enable("C:\\ws\\Mainframe Library Members\\conn1\\Endevor\\SMPLTEST.EZLPROJ.EZLITLS.COBOLII.T\\programEndevor");
    openAndWait(1);
    // Dummy mode hands a null path, so its content is stored under the null key.
    assertEquals("dummy content", received.get(null));
  }

  @Test
  void extractDetailsFromPathReadsUncPathWithExtraFolders() {
    Properties prop = new Properties();
    // A UNC path with an extra folder between the Endevor segment and the element still yields the
    // connection after the library folder, the five dotted parts and the last name as the element.
    prop.put("path", "\\\\server\\share\\ws\\Mainframe Library Members\\conn9\\Endevor\\ENVA.SYSB.SUBC.TYPD.E\\more\\ELEM");
    RequestContentJob.extractDetailsFromPath(prop);
    assertEquals("conn9", prop.get("ip"));
    assertEquals("ENVA", prop.get("environment"));
    assertEquals("SYSB", prop.get("system"));
    assertEquals("SUBC", prop.get("subsystem"));
    assertEquals("TYPD", prop.get("type"));
    assertEquals("E", prop.get("stage"));
    assertEquals("ELEM", prop.get("element"));
  }
}
