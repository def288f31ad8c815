// Stand-in for CARMA, the client of the mainframe repository server: a checked exception that its requests declare.
package com.ibm.carma.request;

public class CARMANotSynchronizedException extends Exception {
}
