// Stand-in for CARMA, the client of the mainframe repository server: carries the extracted file.
package com.ibm.carma.request.model;

import org.eclipse.core.resources.IFile;

public class CARMAResourceEvent {

  private final IFile contents;

  public CARMAResourceEvent(IFile contents) {
    this.contents = contents;
  }

  public IFile getContents() {
    return contents;
  }
}
