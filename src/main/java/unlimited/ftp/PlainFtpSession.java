/*
 * Drives one FTP control connection and opens a separate data socket for each transfer or listing.
 * Commands go through execCommand, which sends a CRLF-terminated line and reads the numbered reply
 * through readReply and readServerResponse. It maps the reply to REPLY_OK, REPLY_PENDING or
 * REPLY_ERROR, and every reply line also collects in responseLines for peekResponse and
 * getResponse. connect must succeed before login or any other command. A 1xx reply sets
 * replyPending, so its final reply is read by readTransferComplete or before the next command.
 * Data connections use PASV or PORT according to passiveMode, and the session's socket options are
 * applied to each.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;
import unlimited.support.SocketConnector;

public class PlainFtpSession implements FtpConnection {
    /**
     * Prints commands, replies and timestamps to standard output; execCommand masks the PASS
     * argument.
     */
    boolean debug = false;
    /**
     * Set by connect once the greeting is accepted; cleared by quit, disconnect, a failed
     * sendServer, or isOpen finding timeout in the replies.
     */
    boolean connected = false;
    public static final int DEFAULT_PORT = 21;
    static int REPLY_OK;
    static int REPLY_PENDING;
    static int REPLY_ERROR;
    Socket dataSocket = null;
    /**
     * True after a 1xx preliminary reply whose final reply has not been read yet.
     */
    boolean replyPending = false;
    /**
     * Cached transfer type; false means TYPE A is assumed without having been sent.
     */
    boolean binaryMode = false;
    boolean passiveMode = false;
    String username = null;
    String password = null;
    /**
     * Last command sent; readReply checks its prefix to choose a specific exception for some 5xx
     * replies.
     */
    String lastCommand;
    int lastResponseCode;
    public String message;
    /**
     * Collects every reply line, each ending in LF, until getResponse replaces it, so
     * peekResponse may span several replies.
     */
    protected Vector responseLines = new Vector(1);
    protected Socket controlSocket = null;
    public PrintStream controlOut;
    public InputStream controlIn;
    /**
     * Used as milliseconds: the reply polling window, the accept wait in active mode, and the
     * value handed to SocketConnector.connect.
     */
    int timeout = 20000;
    /**
     * For soTimeout and soLinger, -1 means the socket's own default is left in place.
     */
    int soTimeout = -1;
    int soLinger = -1;
    boolean tcpNoDelay = true;
    /**
     * Requested send and receive buffer sizes, 128 KiB each, applied to data sockets by
     * reflection.
     */
    int sendBufferSize = 131072;
    int receiveBufferSize = 131072;
    static final int OPTION_BIT_2 = 2;
    static final int OPTION_BIT_4 = 4;
    static final int OPTION_BIT_8 = 8;
    static final int OPTION_BIT_16 = 16;
    int trafficClass = 8;
    /**
     * When true, socket code first asks the netscape.security PrivilegeManager for privileges and
     * connects with the plain Socket constructor.
     */
    boolean privileged = false;
    private String transferMode = "standard";
    public static String TIMEOUT_MESSAGE;

    public PlainFtpSession() throws IOException {
    }

    public String getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(String mode) {
        transferMode = mode;
    }

    public void setSoTimeout(int timeout) {
        soTimeout = timeout;
    }

    public void setSoLinger(int time) {
        soLinger = time;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean t) {
        tcpNoDelay = t;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getSoLinger() {
        return soLinger;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Stores the value unchanged; the rest of the class treats it as milliseconds.
     */
    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public void setPrivileged(boolean value) {
        privileged = value;
    }

    public boolean isPrivileged() {
        return privileged;
    }

    /**
     * Reflects the socket only, not the connected flag that constructors and connect set and
     * send failures clear.
     */
    public boolean isConnected() {
        return controlSocket != null;
    }

    public void setPassive(boolean passive) {
        passiveMode = passive;
    }

    /**
     * Reads one complete reply with blocking reads and returns its three-digit code. It returns -1
     * if the stream ends before any line or the first line has no numeric code. Each line goes
     * into responseLines, and a dash as fourth character opens a multi-line reply that ends at a
     * line with the same code and no dash. Example: 220-Welcome, 220-Files, 220 Ready returns 220
     * after adding all three lines.
     */
    public int readServerResponse() throws IOException {
        StringBuffer replyBuf = new StringBuffer(32);
        int multilineCode = -1;
        int code = -1;
        if (debug) {
            System.out.println("readServerResponse start");
        }
        if (debug) {
            System.out.println(new Date());
        }
        int errorCount = 0;
        try {
            int c;
            while (true) {
                if ((c = controlIn.read()) != -1) {
                    // CR LF collapses to LF; a CR followed by any other character is kept together
                    // with that character.
                    if ((c == 13) &&
                            ((c = controlIn.read()) != 10)) {
                        replyBuf.append('\r');
                    }
                    replyBuf.append((char) c);
                    // Reading continues until LF; end of stream also ends the current line.
                    if (c != 10) {
                        continue;
                    }
                }
                if (debug) {
                    System.out.println("Now past inner while loop");
                }
                String line = replyBuf.toString();
                replyBuf.setLength(0);
                if (debug) {
                    System.out.print("response: " + line);
                }
                // End of stream with nothing decoded yet ends the read with code -1.
                if ((c == -1) && (code == -1) &&
                        (multilineCode == -1)) {
                    break;
                }
                try {
                    code = Integer.parseInt(line.substring(0, 3));
                } catch (NumberFormatException e) {
                    code = -1;
                } catch (StringIndexOutOfBoundsException e) {
                    // Lines shorter than three characters are dropped without being logged, and
                    // the eleventh such line ends the read. At end of stream inside a multi-line
                    // reply, each pass yields an empty line, so this count is what stops the loop.
                    if (errorCount++ < 10) {
                        continue;
                    }
                    break;
                }
                responseLines.addElement(line);
                // On the first line, a dash after the code starts a multi-line reply; otherwise
                // the reply is this one line.
                if (multilineCode == -1) {
                    if ((line.length() >= 4) && (line.charAt(3) == '-')) {
                        multilineCode = code;
                        continue;
                    }
                    break;
                }
                // Inside a multi-line reply, lines with another code or with a dash continue it;
                // only the matching code without a dash closes it.
                if ((code != multilineCode) ||
                        ((line.length() >= 4) && (line.charAt(3) == '-'))) {
                    continue;
                }
                multilineCode = -1;

                break;
            }
        } catch (Exception e) {
            // Any failure while reading, including a runtime one, reaches the caller as a
            // SocketException carrying the original message.
            e.printStackTrace();
            throw new SocketException(e.getMessage());
        }
        if (debug) {
            System.out.println(new Date());
        }
        if (debug) {
            System.out.println("readServerResponse done");
        }
        lastResponseCode = code;
        return code;
    }

    /**
     * Parses replies the same way as readServerResponse, but polls available() and returns -1 if
     * no byte arrives within timeout milliseconds of the call. The window covers the whole reply,
     * not each line, and the loop does not sleep while waiting. Exceptions are printed and
     * swallowed, so the code parsed so far is returned.
     */
    public int readServerResponseWithTimeout() throws IOException {
        StringBuffer replyBuf = new StringBuffer(32);

        int c = -1;

        int multilineCode = -1;
        int code = -1;

        boolean responded = false;
        if (debug) {
            System.out.println("readServerResponse start");
        }
        int errorCount = 0;
        try {
            long startTime = new Date().getTime();
            while (true) {
                long currentTime = new Date().getTime();
                responded = false;
                while (currentTime - startTime < timeout) {
                    // Once any byte is available, the rest of the line is read with blocking
                    // reads.
                    if (controlIn.available() > 0) {
                        responded = true;
                        do {
                            if ((c = controlIn.read()) == -1)
                                break;
                            if ((c == 13) &&
                                    ((c = controlIn.read()) != 10)) {
                                replyBuf.append('\r');
                            }
                            replyBuf.append((char) c);
                        } while (c != 10);
                    } else {
                        currentTime = new Date().getTime();
                    }
                    if (responded) {
                        break;
                    }
                }

                // On a timeout, lastResponseCode keeps its previous value.
                if (!responded) {
                    return -1;
                }
                if (debug) {
                    System.out.println("Now past inner while loop");
                }
                String line = replyBuf.toString();
                replyBuf.setLength(0);
                if (debug) {
                    System.out.print("response: " + line);
                }
                if ((c == -1) && (code == -1) &&
                        (multilineCode == -1)) {
                    break;
                }

                try {
                    code = Integer.parseInt(line.substring(0, 3));
                } catch (NumberFormatException e) {
                    code = -1;
                } catch (StringIndexOutOfBoundsException e) {
                    if (errorCount++ < 10) {
                        continue;
                    }
                    break;
                }
                responseLines.addElement(line);
                // Same multi-line rules as readServerResponse, tested in the opposite order.
                if (multilineCode != -1) {
                    if ((code != multilineCode) ||
                            ((line.length() >= 4) && (line.charAt(3) == '-'))) {
                        continue;
                    }

                    multilineCode = -1;
                    break;
                }

                if ((line.length() >= 4) && (line.charAt(3) == '-')) {
                    multilineCode = code;
                    continue;
                }

                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (debug) {
            System.out.println("readServerResponse done");
        }
        lastResponseCode = code;
        return code;
    }

    /**
     * Appends CRLF, and the LF flushes the autoflush PrintStream built in connect. PrintStream
     * records write errors instead of throwing them, so this catch mostly sees cases such as a
     * null stream after disconnect, and then clears connected.
     */
    public void sendServer(String msg) {
        try {
            if (debug) {
                System.out.println("sendServer start");
            }
            controlOut.print(msg + "\r\n");
            if (debug) {
                System.out.println("sendServer done");
            }
        } catch (Throwable e) {
            connected = false;
        }
    }

    public boolean isOpen() {
        // Any collected reply text containing timeout, in any letter case, marks the session
        // closed. Replies stay in responseLines until getResponse clears them.
        if (peekResponse().toLowerCase().indexOf("timeout") != -1) {
            connected = false;
        }
        return connected;
    }

    /**
     * Joins every collected reply line and starts a new empty collection; peekResponse joins them
     * without clearing.
     */
    public String getResponse() {
        String retVal = new String();
        for (int i = 0; i < responseLines.size(); i++) {
            retVal += (String) responseLines.elementAt(i);
        }
        responseLines = new Vector(1);

        return retVal;
    }

    public int getLastResponseCode() {
        return lastResponseCode;
    }

    public String peekResponse() {
        String retVal = new String();
        for (int i = 0; i < responseLines.size(); i++) {
            retVal += (String) responseLines.elementAt(i);
        }
        return retVal;

    }

    /**
     * Sends QUIT, then closes the control socket and drops both streams. An exception from the
     * QUIT exchange leaves before the socket is closed.
     */
    public void quit() throws IOException {
        if (isConnected()) {
            execCommand("QUIT");
            if (!isConnected()) {
                return;
            }
            controlSocket.close();
            controlSocket = null;
            controlIn = null;
            controlOut = null;
        }
        connected = false;
    }

    /**
     * Requires an open control socket. Unlike quit, it sends no QUIT.
     */
    public void disconnect() throws IOException {
        controlSocket.close();
        controlSocket = null;
        controlIn = null;
        controlOut = null;
        connected = false;
    }

    /**
     * Sends one command and returns its reply category. A reply still pending from an earlier 1xx
     * answer is read first, so this command's reply is not taken for it. A REPLY_PENDING (4xx)
     * answer causes a resend, up to six sends in all.
     */
    protected int execCommand(String cmd) throws IOException {
        // A CR or LF would let one call put extra command lines on the control connection.
        if ((cmd.indexOf('\r') != -1) || (cmd.indexOf('\n') != -1)) {
            throw new FtpException("Error: Invalid character in command!");
        }
        this.lastCommand = cmd;
        int tries = 0;
        int reply;

        if (debug) {
            System.out.println(cmd.startsWith("PASS ") ? "PASS ****" : cmd);
        }

        if (replyPending) {
            if (debug) {
                System.out.println("replyPending");
            }
            if (readReply() == REPLY_ERROR) {
                System.out.print("Error reading pending reply\n");
            }
        }

        replyPending = false;

        // Resend while the server answers with a transient (4xx) reply
        do {
            tries++;
            sendServer(cmd);
            reply = readReply();
            // From the second send on, a one-second pause follows every reply, including a
            // successful one.
            if (tries > 1) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
        }
        while ((reply == REPLY_PENDING) && (tries <= 5));

        return reply;
    }

    /**
     * With nothing pending, it reads nothing and returns 200, a reply code rather than a category.
     * Otherwise it returns readReply's category for the final reply.
     */
    public int readTransferComplete() throws IOException {
        if (!replyPending) {
            return 200;
        }
        replyPending = false;
        return readReply();
    }

    /**
     * Returns false instead of throwing when issueCommandCheck throws an IOException.
     */
    public boolean issueCommand(String cmd) {
        try {
            issueCommandCheck(cmd);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected void issueCommandCheck(String cmd) throws IOException {
        if (debug) {
            System.out.println("issueCommandCheck");
        }
        // Both REPLY_ERROR and a REPLY_PENDING still left after the retries count as failure; the
        // exception carries the command text.
        if (execCommand(cmd) != REPLY_OK) {
            throw new FtpException(cmd);
        }
    }

    /**
     * Maps the first digit of the code to a category: 1xx sets replyPending and counts as OK, 2xx
     * and 3xx are OK, and 4xx is PENDING. Anything else is ERROR, including -1 for no reply (-1 /
     * 100 is 0). Some 5xx replies throw instead, depending on lastCommand: 550 after STOR throws,
     * while 550 after DELE just returns REPLY_ERROR.
     */
    protected int readReply() throws IOException {
        lastResponseCode = readServerResponse();
        switch (lastResponseCode / 100) {
            case 1:
                // Preliminary reply. The final one still has to be read, by readTransferComplete or
                // before the next command.
                replyPending = true;
                break;
            case 2:
                return REPLY_OK;
            case 3:
                return REPLY_OK;
            case 4:
                return REPLY_PENDING;
            case 5:
                // lastCommand is still null while connect reads the greeting, so a 5xx greeting
                // returns REPLY_ERROR.
                if (lastCommand == null) {
                    return REPLY_ERROR;
                }
                // After PORT only 502 throws; 530 or 550 after PORT returns REPLY_ERROR.
                if (lastCommand.startsWith("PORT")) {
                    if (lastResponseCode == 502) {
                        throw new FtpException("Error: Can't act as an FXP sender!");
                    }
                } else if (lastResponseCode == 530) {
                    // Any 530 reply before a username has been stored throws, whatever the
                    // command.
                    if (username == null) {
                        throw new FtpCommandException("Not logged in");
                    }
                    if (lastCommand.startsWith("PASS")) {
                        throw new FtpCommandException("Error: Wrong Password!");
                    }
                }
                else if (lastResponseCode == 550) {
                    if (lastCommand.startsWith("PASS")) {
                        throw new FtpCommandException("Error: Wrong Password!");
                    }
                    if (lastCommand.startsWith("STOR")) {
                        throw new FtpException("Error: No Permission!");
                    }
                } else if ((lastResponseCode == 552) &&
                        (lastCommand.startsWith("STOR"))) {
                    throw new FtpException("Error: Insufficient disk space or quota exceeded!");
                }
            // 5xx replies that did not throw fall through to this case.
            default:
                return REPLY_ERROR;
        }
        return REPLY_OK;
    }

    /**
     * Opens a data connection without sending REST.
     */
    protected Socket openDataSocket(String command) throws IOException {
        return openDataConnection(command, 0L);
    }

    /**
     * Sends PASV and rewrites the numbers in the last parenthesised group of the collected replies
     * into the form portCommand accepts. Example: a reply ending (192,0,2,5,19,137) gives PORT
     * 192,0,2,5,19,137.
     */
    public String getPasvPortCommand() throws IOException {
        if (execCommand("PASV") == REPLY_ERROR) {
            throw new FtpException("PASV");
        }
        // peekResponse may still hold earlier uncleared replies, which is why the last pair of
        // parentheses is used.
        String tmpPort = peekResponse();

        tmpPort = tmpPort.substring(tmpPort.lastIndexOf("(") + 1, tmpPort.lastIndexOf(")"));
        return "PORT " + tmpPort;
    }

    public void portCommand(String cmd) throws IOException {
        if (execCommand(cmd) == REPLY_ERROR) {
            throw new FtpException("PORT");
        }
    }

    // Prefers a public IPv4 address over private and loopback ones
    InetAddress getLocalAddress()
            throws IOException {
        int bestAddress = 0;
        InetAddress realhost = null;
        InetAddress[] iArray = null;

        try {
            iArray = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (iArray != null) {
            if (debug)
                System.out.println("Found " + iArray.length + " local IP addresses.");
            for (int i = 0; i < iArray.length; i++) {
                // Each address that passes overwrites realhost, so the last one in the list wins;
                // the colon test leaves out IPv6 addresses.
                if ((!iArray[i].getHostAddress().startsWith("192.168.")) &&
                        (!iArray[i].getHostAddress().startsWith("10.0.0.")) &&
                        (!iArray[i].getHostAddress().startsWith("172.16.")) &&
                        (!iArray[i].getHostAddress().startsWith("127.0.0.1")) &&
                        (!iArray[i].isLoopbackAddress()) &&
                        (!iArray[i].isSiteLocalAddress()) &&
                        (!iArray[i].isLinkLocalAddress()) &&
                        (iArray[i].getHostAddress().indexOf(":") == -1)) {
                    bestAddress = 1;
                    realhost = iArray[i];
                }
            }
        }
        // With no qualifying address, or when the lookup failed and was only printed, the local
        // host is used, and its UnknownHostException reaches the caller.
        if (bestAddress == 0) {
            realhost = InetAddress.getLocalHost();
        }
        return realhost;
    }

    /**
     * Opens the data socket for command, sending REST first when restartAt is non-zero. In passive
     * mode it connects to the port the server names. In active mode it listens on a free local
     * port, announces it with PORT and accepts the server's connection. A 1xx reply to command
     * leaves replyPending set for readTransferComplete.
     */
    protected Socket openDataConnection(String command, long restartAt)
            throws IOException {
        // Privileges are requested before any socket is opened.
        if (privileged) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }
        ServerSocket sock = null;

        Object localhost;
        try {
            localhost = getLocalAddress();
        }
        catch (UnknownHostException ex) {
            sock = newServerSocket(0);
            localhost = sock.getInetAddress();
            sock.close();
        }
        byte[] addrbytes = ((InetAddress) localhost).getAddress();

        int port = 0;

        if (passiveMode) {
            // Records the command text among the replies, so peekResponse and getResponse show it.
            responseLines.addElement("PASV\n");
            if (execCommand("PASV") == REPLY_ERROR) {
                throw new FtpException("PASV");
            }
            String tmpPort = peekResponse();

            tmpPort = tmpPort.substring(tmpPort.lastIndexOf("(") + 1, tmpPort.lastIndexOf(")"));
            StringTokenizer st = new StringTokenizer(tmpPort, ",");
            String[] pparts = new String[6];
            int ct = 0;
            // A token past the sixth raises an index error that is printed and skipped.
            while (st.hasMoreElements()) {
                try {
                    pparts[ct] = st.nextToken();
                    ct++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The data connection goes to the host of the control connection
            String pasvHost = controlSocket.getInetAddress().getHostAddress();
            try {
                // The port is p1 * 256 + p2: tokens 19 and 137 give 4864 + 137 = 5001. A missing
                // or non-numeric token leaves port 0, which is rejected below.
                port = (Integer.parseInt(pparts[4]) << 8) + Integer.parseInt(pparts[5]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if ((pasvHost == null) || (port == 0)) {
                throw new FtpException("PASV");
            }

            try {
                dataSocket = newSocket(pasvHost, port);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new SocketException(ex.toString());
            }
            // If REST or the command throws, the already connected data socket is closed before
            // the exception leaves.
            boolean opened = false;
            try {
                if (restartAt != 0L) {
                    restartAt(restartAt);
                }
                if (execCommand(command) == REPLY_ERROR) {
                    throw new FtpException(command);
                }
                opened = true;
            } finally {
                if (!opened) {
                    dataSocket.close();
                }
            }
        } else {
            try {
                sock = newServerSocket(0);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new SocketException(ex.toString());
            }
            String portCmd = "PORT ";
            for (int i = 0; i < addrbytes.length; i++) {
                // Masking with 255 turns each signed byte into 0..255, so byte -58 is written as
                // 198.
                portCmd = portCmd + (addrbytes[i] & 255) + ",";
            }
            portCmd = portCmd + (sock.getLocalPort() >>> 8 & 255) + "," + (sock.getLocalPort() & 255);
            responseLines.addElement(portCmd + "\n");
            try {
                if (execCommand(portCmd) == REPLY_ERROR) {
                    FtpException e = new FtpException("PORT");
                    sock.close();
                    throw e;
                }
                if (restartAt != 0L) {
                    restartAt(restartAt);
                }
                if (execCommand(command) == REPLY_ERROR) {
                    FtpException e = new FtpException(command);
                    sock.close();
                    throw e;
                }
                // The server must connect back within timeout milliseconds, or accept throws.
                sock.setSoTimeout(timeout);
                dataSocket = sock.accept();
            } finally {
                // Closes only the listening socket; the accepted data socket stays open.
                sock.close();
            }
        }

        if (soLinger != -1) {
            dataSocket.setSoLinger(true, soLinger);
        }
        if (soTimeout != -1) {
            dataSocket.setSoTimeout(soTimeout);
        }
        dataSocket.setTcpNoDelay(tcpNoDelay);
        // Buffer sizes and traffic class are set by reflection with failures ignored, so a runtime
        // lacking these methods still returns a usable socket.
        try {
            Method sSBS = dataSocket.getClass().getMethod("setSendBufferSize", new Class[] {Integer.TYPE});
            Object[] params = {new Integer(sendBufferSize)};
            sSBS.invoke(dataSocket, params);
        } catch (Exception ex) {
        }
        try {
            Method sRBS = dataSocket.getClass().getMethod("setReceiveBufferSize", new Class[] {Integer.TYPE});
            Object[] params = {new Integer(receiveBufferSize)};
            sRBS.invoke(dataSocket, params);
        } catch (Exception ex) {
        }
        try {
            Method sTC = dataSocket.getClass().getMethod("setTrafficClass", new Class[] {Integer.TYPE});
            Object[] params = {new Integer(trafficClass)};
            sTC.invoke(dataSocket, params);
        } catch (Exception ex) {
        }
        return dataSocket;
    }

    /**
     * Port 0 asks the system for any free port.
     */
    public ServerSocket newServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    /**
     * Privileged mode uses the plain Socket constructor, which has no connect timeout; otherwise
     * SocketConnector.connect receives the timeout field.
     */
    public Socket newSocket(String host, int port) throws IOException {
        Socket sock = null;
        if (privileged) {
            sock = new Socket(host, port);
        } else {
            sock = SocketConnector.connect(host, port, timeout);

        }
        return sock;
    }

    public void connect(String host) throws IOException, UnknownHostException {
        connect(host, 21);
    }

    public void connect(String host, int port)
            throws IOException, UnknownHostException {
        if (privileged) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalAccept");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
        }

        // An existing control connection is ended with QUIT before the new one is opened.
        if (controlSocket != null) {
            quit();
        }
        controlSocket = newSocket(host, port);
        if (soLinger != -1) {
            controlSocket.setSoLinger(true, soLinger);
        }
        if (soTimeout != -1) {
            controlSocket.setSoTimeout(soTimeout);
        }
        controlSocket.setTcpNoDelay(tcpNoDelay);
        // Autoflush makes each sendServer line go out at once.
        controlOut = new PrintStream(new BufferedOutputStream(controlSocket.getOutputStream()), true);
        controlIn = new BufferedInputStream(controlSocket.getInputStream());
        boolean greeted = false;
        // A non-OK greeting, or an exception while reading it, closes the new socket again.
        try {
            if (readReply() != REPLY_OK)
                throw new FtpProtocolException("Welcome message");
            greeted = true;
        } finally {
            if (!greeted) {
                disconnect();
            }
        }
        connected = true;
    }


    /**
     * Stores the credentials, then sends USER and, when password is non-null, PASS. Only a
     * REPLY_ERROR result throws here. A 530 or 550 reply to PASS already throws Wrong Password
     * from readReply, so callers see that message instead.
     */
    public void login(String user, String password) throws IOException {
        if (!isConnected()) {
            throw new FtpCommandException("Error: not connected to host.\n");
        }
        this.username = user;
        this.password = password;
        if (execCommand("USER " + user) == REPLY_ERROR) {
            throw new FtpCommandException("Error: User not found.\n");
        }
        if ((password != null) &&
                (execCommand("PASS " + password) == REPLY_ERROR)) {
            throw new FtpCommandException("Error: Wrong Password.\n");
        }
    }

    /**
     * Stores the name as username, which readReply checks on 530 replies; no PASS is sent.
     */
    public void sendUser(String user) throws IOException {
        if (!isConnected()) {
            throw new FtpCommandException("not connected to host");
        }
        this.username = user;
        if (execCommand("USER " + user) == REPLY_ERROR) {
            throw new FtpCommandException("Error: Invalid Username.\n");
        }
    }

    public BufferedReader retrieveReader(String filename) throws IOException {
        Socket s = null;
        try {
            s = openDataSocket("RETR " + filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The data is decoded with the platform default charset.
        return new BufferedReader(new InputStreamReader(s.getInputStream()));
    }

    public BufferedInputStream retrieveStream(String filename) throws IOException {
        Socket s = null;
        try {
            s = openDataSocket("RETR " + filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return new BufferedInputStream(s.getInputStream());
    }

    /**
     * A non-zero offset sends REST before RETR, so the server starts sending from that byte.
     */
    public BufferedInputStream resumeRetrieve(String filename, long l) throws IOException {
        Socket s = null;
        try {
            s = openDataConnection("RETR " + filename, l);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return new BufferedInputStream(s.getInputStream());
    }

    /**
     * Characters are encoded with the platform default charset and buffered 4096 at a time.
     */
    public BufferedWriter openAsciiStore(String filename) throws IOException {
        Socket socket = openDataSocket("STOR " + filename);
        return new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()), 4096);
    }

    /**
     * Closing the returned stream closes the data socket, which ends the upload.
     * readTransferComplete then reads the final reply left pending by a 1xx answer.
     */
    public BufferedOutputStream openStore(String filename) throws IOException {
        Socket s = openDataSocket("STOR " + filename);
        return new BufferedOutputStream(s.getOutputStream());
    }

    public BufferedWriter openAsciiAppend(String filename) throws IOException {
        Socket socket = openDataSocket("APPE " + filename);
        return new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()), 4096);
    }

    public BufferedOutputStream openAppend(String filename) throws IOException {
        Socket s = openDataSocket("APPE " + filename);
        return new BufferedOutputStream(s.getOutputStream());
    }

    public BufferedInputStream listNames() throws IOException {
        Socket s = openDataSocket("NLST");
        return new BufferedInputStream(s.getInputStream());
    }

    public BufferedInputStream list() throws IOException {
        return listDir("");
    }

    /**
     * An empty directory name sends a bare LIST.
     */
    public BufferedInputStream listDir(String currDir) throws IOException {
        Socket s = null;
        if (currDir.equals(""))
            s = openDataSocket("LIST");
        else {
            s = openDataSocket("LIST " + currDir);
        }
        return new BufferedInputStream(s.getInputStream());
    }

    public void cwd(String dir) throws IOException {
        issueCommandCheck("CWD " + dir);
    }

    /**
     * RNTO is sent only when RNFR succeeded, because issueCommandCheck throws on failure.
     */
    public void rename(String from, String to) throws IOException {
        issueCommandCheck("RNFR " + from);
        issueCommandCheck("RNTO " + to);
    }

    public void site(String param) throws IOException {
        issueCommandCheck("SITE " + param);
    }

    public void allocate(long amt) throws IOException {
        issueCommandCheck("ALLO " + amt);
    }

    public void sendCommand(String command) throws IOException {
        issueCommandCheck(command);
    }

    public boolean setBinary() throws IOException {
        if (!binaryMode) {
            issueCommandCheck("TYPE I");
            binaryMode = true;
            return true;
        }
        return false;
    }

    /**
     * Because binaryMode starts false, this sends nothing until setBinary has run.
     */
    public boolean setAscii() throws IOException {
        if (binaryMode) {
            issueCommandCheck("TYPE A");
            binaryMode = false;
            return true;
        }
        return false;
    }

    public void abort() throws IOException {
        issueCommandCheck("ABOR");
    }

    public void sendRawCommand(String command) throws IOException {
        issueCommandCheck(command);
    }

    public void cdup() throws IOException {
        issueCommandCheck("CDUP");
    }

    public void mkdir(String name) throws IOException {
        issueCommandCheck("MKD " + name);
    }

    public void removeDirectory(String name) throws IOException {
        issueCommandCheck("RMD " + name);
    }

    public void deleteFile(String name) throws IOException {
        issueCommandCheck("DELE " + name);
    }

    public void restartAt(long offset) throws IOException {
        issueCommandCheck("REST " + offset);
    }

    /**
     * The directory comes back in the reply text, not as a return value, and the same holds for
     * SYST below; read it with getResponse or peekResponse.
     */
    public void pwd() throws IOException {
        issueCommandCheck("PWD");
    }

    public void getSystemType() throws IOException {
        issueCommandCheck("SYST");
    }

    public void noop() throws IOException {
        issueCommandCheck("NOOP");
    }

    public String getLastCommand() {
        return lastCommand;
    }

    public PlainFtpSession(String host)
            throws IOException {
        connect(host, 21);
        connected = true;
    }

    public PlainFtpSession(String host, int port)
            throws IOException {
        connect(host, port);
        connected = true;
    }

    /**
     * Options are stored before connect, so the control socket is created with them.
     */
    public PlainFtpSession(String host, int port, int soTimeout2, int soLinger2, boolean tcpNoDelay2)
            throws IOException {
        soTimeout = soTimeout2;
        soLinger = soLinger2;
        tcpNoDelay = tcpNoDelay2;
        connect(host, port);
        connected = true;
    }

    public PlainFtpSession(String host, int port, int soTimeout2, int soLinger2, boolean tcpNoDelay2, boolean priv)
            throws IOException {
        soTimeout = soTimeout2;
        soLinger = soLinger2;
        tcpNoDelay = tcpNoDelay2;
        privileged = priv;
        connect(host, port);
        connected = true;
    }

    /**
     * timeout2 is set before connect, so it already applies to the connection attempt and to
     * reading the greeting.
     */
    public PlainFtpSession(String host, int port, int timeout2, int soTimeout2, int soLinger2, boolean tcpNoDelay2, boolean priv)
            throws IOException {
        soTimeout = soTimeout2;
        soLinger = soLinger2;
        tcpNoDelay = tcpNoDelay2;
        timeout = timeout2;
        privileged = priv;
        connect(host, port);
        connected = true;
    }

    public void setDebug(boolean f) {
        debug = f;
    }

    static {
        // REPLY_OK 1, REPLY_PENDING 2 and REPLY_ERROR 3 are the categories that readReply and
        // execCommand return.
        REPLY_OK = 1;

        REPLY_PENDING = 2;

        REPLY_ERROR = 3;

        TIMEOUT_MESSAGE = "server time out.";
    }
}
