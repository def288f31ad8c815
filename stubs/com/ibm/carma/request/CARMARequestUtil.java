// Stand-in for CARMA, the client of the mainframe repository server. It serves elements from the folder named by
// the system property carma.root: each sub-folder is a connection named after it, which has the Endevor SCM RAM
// when it holds a folder Endevor; an element is Endevor/<environment>/<system>/<subsystem>/<stage>/<type>/<element>.
package com.ibm.carma.request;

import com.ibm.carma.request.model.CARMARepositoryConnection;
import com.ibm.carma.request.model.CARMARepositoryResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;

public class CARMARequestUtil {

  public static List<CARMARepositoryConnection> getCarmaConnections() {
    List<CARMARepositoryConnection> connections = new ArrayList<CARMARepositoryConnection>();
    String root = System.getProperty("carma.root");
    if (root == null || !Files.isDirectory(Paths.get(root))) {
      return connections;
    }
    try (Stream<Path> folders = Files.list(Paths.get(root))) {
      folders.filter(Files::isDirectory).sorted()
          .forEach(f -> connections.add(new CARMARepositoryConnection(f.getFileName().toString())));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return connections;
  }

  public static boolean hasEndevorSCMRam(CARMARepositoryConnection connection) {
    return Files.isDirectory(folder(connection).resolve("Endevor"));
  }

  public static CARMARepositoryResource createCARMAMemberInstance(CARMARepositoryConnection connection,
      String environment, String system, String subsystem, String stage, String type, String element,
      String version, String level)
      throws CARMANotSynchronizedException, CARMAConnectionNotConnectedException,
      CARMAUnsupportedOperationException, CoreException, InterruptedException {
    Path folder = folder(connection);
    if (!Files.isDirectory(folder)) {
      throw new CARMAConnectionNotConnectedException(connection.getIdentifier());
    }
    Path file = folder.resolve(Paths.get("Endevor", environment, system, subsystem, stage, type, element));
    return Files.isRegularFile(file) ? new CARMARepositoryResource(file) : null;
  }

  private static Path folder(CARMARepositoryConnection connection) {
    return Paths.get(System.getProperty("carma.root", ""), connection.getIdentifier());
  }
}
