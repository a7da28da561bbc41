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

  abstract void setDebugMode(boolean b);

  abstract boolean isConnected();

  abstract String getReply();

  abstract String getWelcome();

  abstract void disconnect() throws IOException;

  abstract void login(String username,String password) throws IOException;

  abstract void changeDirectory(String path) throws IOException;

  abstract BufferedReader openRetrieveReader(String retrievePath) throws IOException;

  abstract BufferedInputStream openRetrieveStream(String retrievePath) throws IOException;

  /**
   * offset is the byte position in the remote file where reading resumes.
   */
  abstract BufferedInputStream openResumeStream(String retrievePath,long offset) throws IOException;

  abstract BufferedWriter openStoreWriter(String storePath) throws IOException;

  abstract BufferedOutputStream openStoreStream(String storePath) throws IOException;

  abstract BufferedWriter openAppendWriter(String storePath) throws IOException;

  abstract BufferedOutputStream openAppendStream(String storePath) throws IOException;

  abstract BufferedInputStream openListStream() throws IOException;
 
  abstract BufferedInputStream openDataStream() throws IOException; 
  
  abstract BufferedInputStream openNameListStream(String path) throws IOException;

  abstract void abort() throws IOException;

  abstract boolean isLoggedIn();

  abstract void deleteFile(String path) throws IOException;

  abstract void renameFile(String fromPath,String toPath) throws IOException;

  abstract void makeDirectory(String path) throws IOException;

  /**
   * Sets the byte offset where the next transfer starts, as with the FTP REST command.
   */
  abstract void setRestartOffset(long offset) throws IOException;

  abstract boolean completePendingCommand() throws IOException;

  abstract boolean isServerAlive() throws IOException;

  abstract void keepAlive() throws IOException;

  abstract void reset() throws IOException;

  abstract void setTransferType(String type) throws IOException;

  abstract void removeDirectory(String path) throws IOException;

  abstract void setTransferMode(String mode) throws IOException;

  abstract void noop() throws IOException;

  abstract void flush() throws IOException;

  abstract void closeDataConnection() throws IOException;

  abstract String getSystemType();

  abstract void setAutoLogin(boolean b);

  abstract void setTimeout(int timeout);

  abstract void setBufferSize(int bufferSize);

  abstract int getBufferSize();

  abstract int getTimeout();

  abstract void setPassiveMode(boolean b);

  abstract boolean isPassiveMode();

  abstract void sendCommand(String command) throws IOException;
}
