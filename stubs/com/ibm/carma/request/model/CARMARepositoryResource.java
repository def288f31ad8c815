// Stand-in for CARMA, the client of the mainframe repository server: an element, whose contents are its file's.
package com.ibm.carma.request.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class CARMARepositoryResource {

  private final Path file;
  private final List<CARMAResourceActivityListener> listeners = new CopyOnWriteArrayList<CARMAResourceActivityListener>();

  public CARMARepositoryResource(Path file) {
    this.file = file;
  }

  public void addCARMAResourceActivityListener(CARMAResourceActivityListener listener) {
    listeners.add(listener);
  }

  public void removeCARMAResourceActivityListener(CARMAResourceActivityListener listener) {
    listeners.remove(listener);
  }

  /** Reads the element's file and tells each listener. */
  public void extractContents() throws CoreException {
    final byte[] bytes;
    try {
      bytes = Files.readAllBytes(file);
    } catch (IOException e) {
      throw new CoreException(Status.error("cannot read " + file, e));
    }
    // Only getName, getContents and getCharset are called on the extracted file.
    IFile contents = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] {IFile.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getName":
              return file.getFileName().toString();
            case "getContents":
              return new ByteArrayInputStream(bytes);
            case "getCharset":
              return "UTF-8";
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
    for (CARMAResourceActivityListener listener : listeners) {
      listener.resourceContentsUpdated(new CARMAResourceEvent(contents));
    }
  }

  public void removeFilterView() {
    // nothing is filtered in this stand-in
  }
}
