/*
 * Declares the contract for one FTP session: connection state, login, remote directory and file
 * commands, and buffered streams that carry file contents and listings. Callers get each transfer
 * as a stream from the matching retrieve, store, append or list method. The setters for debug,
 * timeout, passive and privileged modes are declared without IOException.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * One FTP session, covering both control and data operations. Server calls throw IOException,
 * which every FtpException subclass extends.
 */
public interface FtpConnection {

  abstract void setDebug(boolean b);

  abstract boolean isOpen();

  abstract String getResponse();

  abstract String getLastCommand();

  abstract void disconnect() throws IOException;

  abstract void login(String username,String password) throws IOException;

  abstract void cwd(String path) throws IOException;

  /**
   * Returns the remote file as text through a character reader, while retrieveStream below returns
   * it as raw bytes.
   */
  abstract BufferedReader retrieveReader(String retrievePath) throws IOException;

  abstract BufferedInputStream retrieveStream(String retrievePath) throws IOException;

  /**
   * offset is the byte position in the remote file where reading resumes.
   */
  abstract BufferedInputStream resumeRetrieve(String retrievePath,long offset) throws IOException;

  /**
   * Store and append each come in two forms: an Ascii variant that returns a BufferedWriter for
   * text, and a plain one that returns a BufferedOutputStream for bytes.
   */
  abstract BufferedWriter openAsciiStore(String storePath) throws IOException;

  abstract BufferedOutputStream openStore(String storePath) throws IOException;

  abstract BufferedWriter openAsciiAppend(String storePath) throws IOException;

  abstract BufferedOutputStream openAppend(String storePath) throws IOException;

  /**
   * list and listNames take no path, while listDir names the directory. All three return the
   * listing as a byte stream for the caller to read.
   */
  abstract BufferedInputStream list() throws IOException;
 
  abstract BufferedInputStream listNames() throws IOException; 
  
  abstract BufferedInputStream listDir(String path) throws IOException;

  abstract void abort() throws IOException;

  abstract boolean isConnected();

  abstract void deleteFile(String path) throws IOException;

  abstract void rename(String fromPath,String toPath) throws IOException;

  abstract void mkdir(String path) throws IOException;

  /**
   * Reserves space for a file of size bytes, as with the FTP ALLO command.
   */
  abstract void allocate(long size) throws IOException;

  /**
   * setBinary and setAscii report their outcome as a boolean and can also throw IOException.
   */
  abstract boolean setBinary() throws IOException;

  abstract boolean setAscii() throws IOException;

  abstract void quit() throws IOException;

  abstract void cdup() throws IOException;

  abstract void site(String param) throws IOException;

  abstract void removeDirectory(String path) throws IOException;

  abstract void sendUser(String user) throws IOException;

  abstract void noop() throws IOException;

  abstract void pwd() throws IOException;

  abstract void getSystemType() throws IOException;

  abstract String peekResponse();

  abstract void setPrivileged(boolean b);

  abstract void setTimeout(int timeout);

  abstract void setSoTimeout(int timeout);

  abstract int getSoTimeout();

  abstract int getTimeout();

  abstract void setPassive(boolean b);

  abstract boolean isPrivileged();

  abstract void sendCommand(String command) throws IOException;
}
