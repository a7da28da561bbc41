/*
 * Starts an embedded Apache FtpServer for the FTP tests, with both its control listener and its
 * passive data address on 127.0.0.1. The constructor picks a free port and builds one listener
 * named "default". It adds each extra user and then "user", all with password "pass", one temp
 * home folder and write permission, and starts the server. Tests create files through file() and
 * compare them with what the client sees. dropSessions cuts the open connections, and stop ends
 * the whole server.
 */
package unlimited.ftp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on a free loopback port; user "user" (and any more names given), password "pass",
 * writable temp home.
 */
class TestFtpServer {
  final File home;
  final int port;
  private final FtpServer server;

  TestFtpServer(String... moreUsers) throws Exception {
    home = Files.createTempDirectory("ftphome").toFile();
    // The port is known before the server binds, so tests can pass it to clients and harness
    // parameters.
    port = freePort();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(port);
    DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
    data.setPassiveAddress("127.0.0.1");
    listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    factory.addListener("default", listener.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    // Every name gets the same home, so all users see the same files.
    for (String name : moreUsers) addUser(users, name);
    addUser(users, "user");
    factory.setUserManager(users);
    server = factory.createServer();
    server.start();
  }

  void addUser(UserManager users, String name) throws Exception {
    BaseUser user = new BaseUser();
    user.setName(name);
    user.setPassword("pass");
    user.setHomeDirectory(home.getPath());
    // Write permission lets clients upload, delete, rename and make folders.
    user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
    users.save(user);
  }

  static int freePort() throws Exception {
    // Port 0 asks the system for any free port. try-with-resources closes the socket before the
    // number is returned, freeing the port for the server.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  File file(String path) {
    return new File(home, path);
  }

  /** Closes every control connection, as a server that drops its clients. */
  void dropSessions() {
    // The cast and the "default" name match how the constructor built the server.
    // awaitUninterruptibly waits until each session is really closed.
    for (FtpIoSession s : ((DefaultFtpServer) server).getListener("default").getActiveSessions()) {
      s.closeNow().awaitUninterruptibly();
    }
  }

  void stop() {
    server.stop();
  }
}
