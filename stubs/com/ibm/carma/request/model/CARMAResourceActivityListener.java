// Stand-in for CARMA, the client of the mainframe repository server: told when a resource's contents arrive.
package com.ibm.carma.request.model;

public interface CARMAResourceActivityListener {

  void resourceContentsUpdated(CARMAResourceEvent e);
}
