/*
 * Opens a Socket with a time limit: connect runs the blocking constructor on a helper thread,
 * joins it for up to timeout ms, then returns the socket, rethrows the thread's IOException, or
 * throws a timeout IOException.
 */
package unlimited.support;

import java.io.IOException;
import java.net.Socket;

public class SocketConnector implements Runnable {

  private IOException exception = null;
  private boolean failed = false;
  private Socket socket = null;
  private boolean abandoned = false;
  private String host;
  private int port;

  public SocketConnector(final String host, final int port) {
    this.host = host;
    this.port = port;
  }

  public static Socket connect(final String ip, final int port, final int timeout) throws IOException {
    final SocketConnector connector = new SocketConnector(ip, port);
    final Thread thread = new Thread(connector);
    thread.start();
    try {
      // A timeout of 0 waits until the thread finishes; an interrupt just ends the wait early.
      thread.join(timeout);
    } catch (final InterruptedException ex) {
    }
    if (connector.getFailed()) {
      throw connector.getException();
    }
    // Marking abandoned under the lock makes a connection that completes later close itself in run
    // instead of being left open.
    synchronized (connector) {
      if (connector.getSocket() == null) {
        connector.abandoned = true;
        throw new IOException("Socket connect timout");
      }
    }
    return connector.getSocket();
  }

  public void run() {
    try {
      final Socket created = new Socket(host, port);
      synchronized (this) {
        if (abandoned) {
          created.close();
        } else {
          socket = created;
        }
      }
    } catch (final IOException ex) {
      exception = ex;
      failed = true;
    }
  }

  public boolean getFailed() {
    return failed;
  }

  public IOException getException() {
    return exception;
  }

  public Socket getSocket() {
    return socket;
  }
}
