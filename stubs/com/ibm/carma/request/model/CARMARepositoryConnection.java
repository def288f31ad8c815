// Stand-in for CARMA, the client of the mainframe repository server: a connection, named by its identifier.
package com.ibm.carma.request.model;

public class CARMARepositoryConnection {

  private final String identifier;

  public CARMARepositoryConnection(String identifier) {
    this.identifier = identifier;
  }

  public String getIdentifier() {
    return identifier;
  }

  @Override
  public String toString() {
    return identifier;
  }
}
