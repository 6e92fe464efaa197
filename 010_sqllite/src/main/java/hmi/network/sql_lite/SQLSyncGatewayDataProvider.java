/*
 * Opens a socket to a gateway given as "host:port" in the properties and forwards SQL statement
 * batches over it, turning the XML replies into update counts or result sets. The constructor
 * first sends the database URL. Unless the URL uses the "mops" protocol, it then sends the joined
 * text of every MIB file matched under MIB_DIR. Only after that do executeSync and
 * executeQuerySync use the same read and write streams. Each call writes one message with its
 * statements joined by ";" and reads one reply, so requests and replies alternate on the single
 * socket.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.utils.DatabaseURL;
import hmi.network.mib.Mib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@GwtIncompatible
class SQLSyncGatewayDataProvider extends SQLDataProviderAdapter {

  /**
   * Created and connected by the constructor; readStream and writeStream are its two directions,
   * and close() closes it.
   */
  private Socket gatewaySocket;
  private InputStream readStream = null;
  private OutputStream writeStream = null;

  SQLSyncGatewayDataProvider(DatabaseURL dbURL, Map<String, Object> propInfo, XmlDocHelper xmlDocHelper, Mib mib) throws SQLException {
    super(xmlDocHelper, propInfo);
    try {
      gatewaySocket = new Socket();
      // The value is split at the first ":", so "gateway:4711" gives host "gateway" and port 4711.
      // A value without a colon makes substring(0, -1) throw, and that error is caught below and
      // rethrown as SQLException.
      String gateway = propInfo.get(MibConnection.PROP_GATEWAY_HOST).toString();
      int sep = gateway.indexOf(":");
      String host = gateway.substring(0, sep);
      int port = Integer.parseInt(gateway.substring(sep + 1));
      gatewaySocket.connect(new InetSocketAddress(host, port));
      this.readStream = gatewaySocket.getInputStream();
      this.writeStream = gatewaySocket.getOutputStream();
      // The URL goes out before the MIB text. The gatewayHost and MIB_DIR query parameters are removed
      // from it first.
      sendURL(dbURL);
      // A URL with the "mops" protocol gets no MIB text, so the gateway receives only the URL
      // message.
      if (!dbURL.containsProtocol("mops")) {
        sendMIB();
      }

    } catch (Exception ex) {
      // Any failure closes the socket before rethrowing. A failed close is attached as suppressed,
      // so the original cause stays the one reported.
      try {
        if (gatewaySocket != null) {
          gatewaySocket.close();
        }
      } catch (IOException closeEx) {
        ex.addSuppressed(closeEx);
      }
      throw new SQLException(ex);
    }
  }

  @Override
  public boolean supportsSyncAccess() {
    return true;
  }

  /**
   * Each matched file is read whole and decoded with the platform default charset. The files are
   * joined with a trailing space each and go out as one message.
   */
  private void sendMIB() throws Exception {
    StringBuilder mibData = new StringBuilder();
    for (java.nio.file.Path path : build(propInfo.get("MIB_DIR").toString())) {
      mibData.append(new String(Files.readAllBytes(path))).append(" ");
    }
    GatewayUtilities.sendMsg(writeStream, mibData.toString());
  }

  private List<Path> build(String mibDirs) throws IOException {
    final List<Path> availMibReaders = new ArrayList<>();
    for (String mibDir : mibDirs.split(";")) {
      int sep = mibDir.lastIndexOf("/");
      final String pattern = mibDir.substring(sep + 1);
      final Path startingDir = Paths.get(mibDir.substring(0, sep));
      final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
      FileVisitor<java.nio.file.Path> matcherVisitor = new SimpleFileVisitor<java.nio.file.Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attribs) {
          Path name = file.getFileName();
          // The glob is matched against the path relative to the starting directory. Because "*"
          // does not cross "/", "*.mib" matches only files directly in that directory, while a
          // "**" pattern reaches deeper ones.
          name = startingDir.relativize(file);
          if (matcher.matches(name)) {
            availMibReaders.add(file);
          }
          return FileVisitResult.CONTINUE;
        }
      };
      // The walk descends into subdirectories. A missing start directory makes it throw, and the
      // constructor turns that into SQLException.
      Files.walkFileTree(startingDir, matcherVisitor);
    }

    return availMibReaders;
  }

  private void sendURL(DatabaseURL dbURL) throws Exception {
    GatewayUtilities.sendMsg(writeStream, dbURL.removeQuery(new String[]{MibConnection.PROP_GATEWAY_HOST, "MIB_DIR"}));
  }

  /**
   * Executes sync list of DML Statements
   */
  @Override
  public List<Integer> executeSync(List<DMLStmt> dmlList) throws SQLException {
    // Statements are sent as one message joined by ";", so statements A and B go out as "A;B". The
    // result holds one integer per "updateCount" element in the reply, so its size follows the
    // reply, not the input list.
    List<Integer> resultSetList = new ArrayList<>();
    StringBuilder dmlStatements = new StringBuilder();
    for (DMLStmt dmlStmt : dmlList) {
      // The separator is added only once something is already in the builder, so no leading ";"
      // appears.
      if (!dmlStatements.toString().isEmpty()) {
        dmlStatements.append(";");
      }
      dmlStatements.append(dmlStmt.toString());
    }

    try {
      GatewayUtilities.sendMsg(writeStream, dmlStatements.toString());
      String received = GatewayUtilities.readMsg(readStream);
      Document doc = xmlHelper.parseDocument(received);
      // getElementsByTagName searches all descendants and returns them in document order, which
      // fixes the order of the counts.
      NodeList nl = doc.getDocumentElement().getElementsByTagName("updateCount");
      for (int i = 0; i < nl.getLength(); i++) {
        String content = ((Element) nl.item(i)).getTextContent();
        // Text that is not a decimal integer throws NumberFormatException, which the catch below
        // wraps in SQLException.
        resultSetList.add(Integer.valueOf(content));
      }
      return resultSetList;

    } catch (Exception ex) {
      throw new SQLException(ex);
    }
  }

  @Override
  public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
    // Uses the same framing as executeSync. Each "table" element in the reply becomes one proxy
    // result set, in document order.
    List<NavigableResultSet> resultSetList = new ArrayList<>();
    StringBuilder queryStatements = new StringBuilder();
    for (SelectStmt query : selectList) {
      if (!queryStatements.toString().isEmpty()) {
        queryStatements.append(";");
      }
      queryStatements.append(query.toString());
    }
    String received = null;
    try {
      GatewayUtilities.sendMsg(writeStream, queryStatements.toString());
      received = GatewayUtilities.readMsg(readStream);
      Document doc = xmlHelper.parseDocument(received);
      NodeList nl = doc.getDocumentElement().getElementsByTagName("table");
      for (int i = 0; i < nl.getLength(); i++) {
        resultSetList.add(new GatewayUtilities.NavigableResultSetProxy((Element) nl.item(i)));
      }
      return resultSetList;
    } catch (hmi.dom.base.ParseException pe) {
      throw new SQLException(received);
    } catch (Exception ex) {
      throw new SQLException(ex);
    }
  }

  /**
   * Closing the socket also closes both streams obtained from it.
   */
  @Override
  public void close() throws Exception {
    gatewaySocket.close();
  }
}
