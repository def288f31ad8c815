// Stand-in for CARMA, the client of the mainframe repository server: the connection's folder is gone.
package com.ibm.carma.request;

public class CARMAConnectionNotConnectedException extends Exception {

  public CARMAConnectionNotConnectedException(String message) {
    super(message);
  }
}
