/*
 * Copies data from a source to a destination on its own thread and reports progress to observers
 * while it runs. Each constructor picks a mode through streamMode, fileMode and httpMode, and
 * run() sends control to the matching loop: bytes from a stream to a stream, bytes into a
 * RandomAccessFile, characters from a reader to a writer, or an upload that POSTs each block it
 * reads to a URL as its own request. All loops share the doneBytes and sessionBytes counters, the
 * speed in KB per second and the volatile stopped flag, which another thread can set through
 * setStopped to end a loop at its next read. Buffer sizes and config must be set before run(),
 * because buffers are allocated and config is read once a loop starts. When a loop ends, stopped,
 * failed, connectionBroken and errorMessage tell observers how the transfer finished.
 */
package unlimited.transfer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Observable;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import unlimited.b.Digest;
import unlimited.ftp.FtpClient;

/**
 * Observers are notified with no argument, so they pull the current state through the getters; the
 * notification runs on the worker's own thread.
 */
public class TransferWorker extends Observable implements Runnable {

    /**
     * Target of HTTP uploads; after the first chunk it is replaced by the APPE form, so it changes
     * while the upload runs.
     */
    private URL url = null;
    private InputStream input = null;
    private OutputStream output = null;
    private RandomAccessFile file = null;
    private BufferedReader reader = null;
    private BufferedWriter writer = null;


    private String label = "";
    /**
     * Volatile so a setStopped call from another thread is seen by the running loop; the loops
     * also set it themselves once they finish.
     */
    volatile boolean  stopped = false;
    /**
     * run() tests fileMode before streamMode, so the file constructor, which sets both, runs
     * transferToFile.
     */
    boolean  streamMode = true;
    boolean  httpMode = false;
    boolean  fileMode = false;
    /**
     * KB per second over this session only: sessionBytes / 1024 divided by seconds since
     * startTime.
     */
    double speed = 0;
    /**
     * Set by the file, text and HTTP loops but not by transferStream; getPercent recomputes the
     * value instead of reading this field.
     */
    int percent = 0;
    long totalSize = 0;
    /**
     * Starts at the offset given to the constructor, so a resumed transfer counts earlier bytes:
     * resuming at 600 of 1000 bytes and reading 200 more gives 800, or 80 percent.
     */
    long doneBytes = 0;
    /**
     * Counts only what this run moved (200 in the resume example), so earlier bytes do not inflate
     * the speed.
     */
    long sessionBytes = 0;
    boolean failed = false;
    boolean connectionBroken = false;
    long startTime = 0;
    /**
     * Byte block size for stream and file modes; the character mode uses charBufferSize instead.
     */
    int bufferSize = 256;
    int charBufferSize = 256;
    /**
     * Starting upload chunk size; transferOverHttp resets it after every chunk from the measured
     * speed.
     */
    int httpBufferSize = 1024*20;
    /**
     * Read only by the HTTP upload, whose isMacClassic() result picks how connections are opened
     * and how replies are read; it must be set before an HTTP worker runs.
     */
    FtpClient config = null;

    /**
     * Sent as the PS request header, as the text "true" or "false".
     */
    boolean premium = false;

    /**
     * Seconds of data each upload chunk aims to carry at the measured speed.
     */
    private int  speedFactor = 2;
    private String errorMessage;
    /**
     * Delay between upload chunks; zero means no sleep.
     */
    private long pauseMillis = 0;

    public void setConfig(FtpClient config) {
        this.config = config;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setCharBufferSize(int charBufferSize) {
        this.charBufferSize = charBufferSize;
    }

    public void setHttpBufferSize(int httpBufferSize) {
        this.httpBufferSize = httpBufferSize;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isConnectionBroken() {
        return connectionBroken;
    }

    public TransferWorker(String label, long totalSize, long doneBytes, InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        this.label = label;
        this.totalSize = totalSize;
        this.doneBytes = doneBytes;
        this.streamMode = true;
    }

    /**
     * Character mode; doneBytes, totalSize and speed are then counted in characters rather than
     * bytes.
     */
    public TransferWorker(String label, long totalSize, long doneBytes, BufferedReader reader, BufferedWriter writer) {
        this.reader = reader;
        this.writer = writer;
        this.label = label;
        this.totalSize = totalSize;
        this.doneBytes = doneBytes;
        this.streamMode = false;
    }



    /**
     * Writes go to the file's current pointer, so the caller positions the file before a resumed
     * transfer.
     */
    public TransferWorker(String label, long totalSize, long doneBytes, InputStream input, RandomAccessFile file) {
        this.input = input;
        this.file = file;
        this.label = label;
        this.totalSize = totalSize;
        this.doneBytes = doneBytes;
        this.streamMode = true;
        this.fileMode = true;
    }


    /**
     * Leaves streamMode false and sets httpMode, so run() chooses the upload loop; each request
     * opens its own connection to url.
     */
    public TransferWorker(String label, long totalSize, long doneBytes, InputStream input, OutputStream output, URL url, boolean premium) {
        this.input = input;

        this.label = label;
        this.totalSize = totalSize;
        this.doneBytes = doneBytes;
        this.streamMode = false;
        this.httpMode = true;

        this.url = url;
        this.premium = premium;
    }


    public void run() {
        if (fileMode) {
            transferToFile();
        } else if (streamMode) {
            transferStream();

        } else if (httpMode) {
            transferOverHttp();
        } else {
            transferText();
        }
    }

    private void transferToFile() {
        try {
            int count = 0;
            double prevSpeed  = 0;
            byte buffer[] = new byte[bufferSize];
            int size = 0;
            int speedCheckIntervalIndex = 3;
            startTime = new Date().getTime();

            // The read happens before the stopped test, so when stopped is set the block just read
            // is dropped without being written.
            while ((size =  input.read(buffer)) != -1 && !stopped) {
                file.write(buffer, 0 , size);
                this.doneBytes += size;

                sessionBytes += size;

                // recompute progress after N operations
                if (count++ % speedCheckIntervalIndex == 0) {
                    // On the first pass count is 0, so this runs right after the first read, when
                    // elapsed time can still be 0 ms and the speed infinite. Example: 512000 bytes
                    // in 2 s gives 500 / 2 = 250 KB/s.
                    double speed = sessionBytes / 1024.0 / ((new Date().getTime() - startTime) / 1000.0);
                    this.speed = speed;
                    // Example: 300 of 1200 bytes done gives 0.25 * 100 = 25.
                    percent = (int)Math.round((double) this.doneBytes / totalSize * 100D);

                    this.notifyProgress();

                    // After 30 reads the update gap grows with speed: at 250 KB/s, 250 / 4 + 1 =
                    // 63, so observers are notified every 63 reads rather than every 3.
                    if (count > 30) {
                        speedCheckIntervalIndex = (int) (Math.round(speed) / 4  + 1);
                    }

                    // The int cast keeps only the low 32 bits of the long, so a huge or infinite
                    // speed can give zero or a negative value; without this clamp count % 0 would
                    // throw ArithmeticException.
                    if (speedCheckIntervalIndex <= 0) {
                        speedCheckIntervalIndex = 1;
                    }
                }
            }

            // Both ends are closed before stopped is set, so an observer that sees stopped can
            // treat the destination as complete.
            input.close();

            file.close();

            this.stopped = true;
            this.notifyProgress();
        } catch (IOException io1) {
            try {
                // An IOException whose message is exactly "Socket closed" leaves failed false, so
                // that ending is reported like a normal stop.
                if (!"Socket closed".equals(io1.getMessage())) {
                    failed = true;
                }

                input.close();

                file.close();

                this.stopped = true;
                this.notifyProgress();
            } catch (IOException io2) {
                if (!"Socket closed".equals(io2.getMessage())) {
                    failed = true;
                }

                io2.printStackTrace();
            }
            io1.printStackTrace();
        }
    }


    private void transferText() {
        try {
            int count = 0;
            double prevSpeed  = 0;
            char buffer[] = new char[charBufferSize];
            int size = 0;
            int speedCheckIntervalIndex = 3;
            startTime = new Date().getTime();

            // Same loop as transferToFile, moving characters; the stopped test again follows the
            // read.
            while ((size =  reader.read(buffer)) != -1 && !stopped) {

                writer.write(buffer, 0 , size);
                this.doneBytes += size;
                sessionBytes += size;

                // recompute progress after N operations
                if (count++ % speedCheckIntervalIndex == 0) {
                    double speed = sessionBytes / 1024.0 / ((new Date().getTime() - startTime) / 1000.0);
                    this.speed = speed;
                    percent = (int)Math.round((double) this.doneBytes / totalSize * 100D);

                    this.notifyProgress();

                    if (count > 30) {
                        speedCheckIntervalIndex = (int) (Math.round(speed) / 4  + 1);
                    }

                    if (speedCheckIntervalIndex <= 0) {
                        speedCheckIntervalIndex = 1;
                    }
                }
            }

            reader.close();

            // Pushes buffered characters out before the writer is closed.
            writer.flush();
            writer.close();

            this.stopped = true;
            this.notifyProgress();
        } catch (IOException io1) {
            // Unlike the byte modes, any IOException here marks the transfer failed, whatever its
            // message.
            failed = true;
            try {
                reader.close();

                writer.flush();
                writer.close();

                this.stopped = true;
                this.notifyProgress();
            } catch (IOException io2) {
                io2.printStackTrace();
            }
            io1.printStackTrace();
        }
    }

    private void transferStream() {
          int count = 0;
          double prevSpeed  = 0;
          int speedCheckIntervalIndex = 3;
          startTime = new Date().getTime();
          byte buffer[] = new byte[bufferSize];
          double speed = 0;

          int size = 0;
          try {
            while ((size =  input.read(buffer)) != -1 && !stopped) {

                output.write(buffer, 0 , size);
                this.doneBytes += size;
                sessionBytes += size;

                // recompute progress after N operations
                if (count++ % speedCheckIntervalIndex == 0) {
                    speed = sessionBytes / 1024.0 / ((new Date().getTime() - startTime) / 1000.0);
                    this.speed = speed;

                    // Only speed is refreshed here; percent is left alone, and observers get it
                    // from getPercent.
                    this.notifyProgress();

                    if (count > 30) {
                        speedCheckIntervalIndex = (int) (Math.round(speed) / 4  + 1);
                    }

                    if (speedCheckIntervalIndex <= 0) {
                        speedCheckIntervalIndex = 1;
                    }
                }

            }
            // Recomputed after the loop so the final notification carries the average over the
            // whole session, not the value from the last periodic check.
            this.speed = speed = sessionBytes / 1024.0 / ((new Date().getTime() - startTime) / 1000.0);

            input.close();

            output.flush();
            output.close();


            this.stopped = true;
            this.notifyProgress();
        } catch (SocketException ioe) {
            try {
                if (this.doneBytes != totalSize) {
                    failed = true;
                    connectionBroken = true;
                }

                input.close();

                output.flush();
                output.close();
                this.errorMessage = ioe.getMessage();
                this.stopped = true;
                this.notifyProgress();
            } catch (IOException io2) {
                if (!"Socket closed".equals(io2.getMessage())) {
                    failed = true;
                }

                io2.printStackTrace();
            }
            ioe.printStackTrace();
        } catch (NullPointerException ioe) {
            failed = true;
            connectionBroken = true;

            this.errorMessage = ioe.getMessage();
            this.stopped = true;
            this.notifyProgress();

            ioe.printStackTrace();
        }  catch (IOException ioe) {
            try {
                // Any message other than "Pipe broken" or "Pipe closed", including a null message,
                // marks the transfer failed with a broken connection.
                if (!"Pipe broken".equals(ioe.getMessage()) && !"Pipe closed".equals(ioe.getMessage())) {
                    failed = true;
                    connectionBroken = true;
                } else {
                    if (ioe.getMessage().compareTo("Socket closed")!=0) {
                        failed = true;
                    }
                    connectionBroken = true;

                    if (ioe.getMessage().indexOf("Connection reset by peer") != -1)  {
                        if (this.doneBytes != totalSize) {
                            failed = true;
                            connectionBroken = true;
                        }
                    }
                }

                // Kept so observers can show why the transfer stopped.
                this.errorMessage = ioe.getMessage();

                input.close();

                output.flush();
                output.close();


                this.stopped = true;
                this.notifyProgress();
            } catch (IOException io2) {
                if (!"Socket closed".equals(io2.getMessage())) {
                    failed = true;
                }


                io2.printStackTrace();
            }
            ioe.printStackTrace();
        }
    }



    /**
     * Uploads input to url. With nothing available it sends one empty request; otherwise it POSTs
     * each block read as a separate request and reads the server's reply lines after each.
     */
    private void transferOverHttp() {

        try {
            int count = 0;
            this.startTime = new Date().getTime();

            byte buffer[] = new byte[httpBufferSize];

            int size = 0;
            String address  = null;
            try {
                // The first address of the local host name is hashed with Digest and sent as hex
                // in the IP header; on any failure address stays null and the header becomes the
                // text "null".
                InetAddress find[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                address  = find[0].getHostAddress();

                Digest hash = new Digest();
                byte[] hashData = new byte[16];
                hash.update(address.getBytes(), 0, address.length());
                hashData = hash.digest();
                address = Digest.toHex(hashData);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Compression is chosen by the URL itself: any occurrence of "gz=true" in it turns it
            // on.
            boolean gz = url.toString().indexOf("gz=true") != -1;
            // Lets observers show the worker before the first request.
            notifyProgress();

            // available() only estimates readable bytes, so a source that has data it cannot
            // report without blocking also takes this single empty-request path.
            if (input.available() <= 0)  {
                URLConnection params = null;

                if (config.isMacClassic()) {
                    try {
                        // On that platform the connection is built by reflection through the
                        // constructor taking URL, host String and int port.
                        Class c = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
                        Object[] args  = new Object[3];
                        args[0] = url;
                        args[1] = url.getHost();
                        args[2] = new Integer(url.getPort());
                        Constructor con = c.getConstructor(new Class[] {url.getClass(), url.getHost().getClass(), int.class});
                        params = (URLConnection)con.newInstance(args);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else {
                    params =  url.openConnection();
                }

                params.setRequestProperty("PS",""+premium);
                params.setRequestProperty("IP","" + address);
                // Enabling output makes an HTTP URLConnection send a POST.
                params.setDoOutput(true);
                params.setDoInput(true);
                params.setRequestProperty("Content-type","multipart/form-data");

                DataOutputStream fileWriter = null;
                ZipOutputStream zipOutputStream = null;

                if (!gz) {
                    fileWriter = new DataOutputStream(new BufferedOutputStream(params.getOutputStream()));
                } else {
                    zipOutputStream = new ZipOutputStream(params.getOutputStream());
                    fileWriter = new DataOutputStream(new BufferedOutputStream(zipOutputStream));
                }


                // The body is flushed and closed without any data being written; in gz mode the
                // zip stream is finished with no entries.
                fileWriter.flush();
                if (gz) {
                    zipOutputStream.finish();
                }
                fileWriter.close();

                // The reply is scanned line by line: "limit" stops the upload, and a line starting
                // with "error" stops it, marks it failed and keeps the line as errorMessage.
                DataInputStream results = new DataInputStream(params.getInputStream());
                String line = "";
                while ((line = results.readLine()) != null) {
                    if (line.equals("limit")) {
                        this.stopped = true;
                    }

                    if (line.startsWith("error")) {
                        this.stopped = true;
                        failed = true;
                        errorMessage = line;
                    }
                }
                results.close();
            } else {
                // Each pass sends one block as its own request; the loop ends at end of input or
                // when a reply sets stopped.
                while ((size =  input.read(buffer)) != -1 && !stopped) {

                    URLConnection params = null;

                    if (config.isMacClassic()) {
                        try {
                            Class c = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
                            Object[] args  = new Object[3];
                            args[0] = url;
                            args[1] = url.getHost();
                            args[2] = new Integer(url.getPort());
                            Constructor con = c.getConstructor(new Class[] {url.getClass(), url.getHost().getClass(), int.class});
                            params = (URLConnection)con.newInstance(args);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    } else {
                        params =  url.openConnection();
                    }

                    params.setRequestProperty("PS",""+premium);
                    params.setRequestProperty("IP","" + address);
                    params.setDoOutput(true);
                    params.setDoInput(true);

                    params.setUseCaches(false);
                    params.setRequestProperty("Content-type","multipart/form-data");

                    DataOutputStream fileWriter = null;
                    GZIPOutputStream zipOutputStream = null;

                    if (!gz) {
                        fileWriter = new DataOutputStream(new BufferedOutputStream(params.getOutputStream()));
                    } else {
                        // The compressor's internal buffer size is the length of this chunk.
                        zipOutputStream = new GZIPOutputStream(params.getOutputStream(), size);
                    }

                    if (gz) {
                        zipOutputStream.write(buffer, 0, size);
                        zipOutputStream.finish();
                        zipOutputStream.close();
                    } else {
                        fileWriter.write(buffer, 0, size);
                        fileWriter.flush();
                        fileWriter.close();
                    }

                    // Counted once the body is written, before the reply is read, so a chunk
                    // refused by an "error" reply is still included.
                    this.doneBytes += size;

                    sessionBytes += size;

                    DataInputStream results = new DataInputStream(params.getInputStream());
                    String line = "";

                    // Here the whole reply is read byte by byte until read() returns 0 or -1 and
                    // checked as one string, so "limit" matches only when it is the entire body.
                    if (config.isMacClassic()) {
                        StringBuffer linebuf = new StringBuffer();
                        int c = 0;
                        while ((c = results.read()) > 0) {
                            linebuf.append((char)c);
                        }
                        line  = new String(linebuf);
                        if (line.equals("limit")) {
                            this.stopped = true;
                        }

                        if (line.startsWith("error")) {
                            this.stopped = true;
                            failed = true;
                            errorMessage = line;
                        }

                    } else {
                        while ((line = results.readLine()) != null) {
                            if (line.equals("limit")) {
                                this.stopped = true;
                            }

                            if (line.startsWith("error")) {
                                this.stopped = true;
                                failed = true;
                                errorMessage = line;
                            }
                        }

                    }

                    results.close();

                    this.speed = sessionBytes / 1024.0 / ((new Date().getTime() - startTime) / 1000.0);


                    // Sizes the next chunk to last about speedFactor seconds: 100 KB/s with factor
                    // 2 gives 204800 bytes; 5 KB/s gives 10240, raised to 20480; 1000 KB/s gives
                    // 2048000, lowered to 1024000.
                    int desiredSize = (int) (speed * 1024.0 * speedFactor);
                    if (desiredSize < 20480) {
                        desiredSize = 20480;
                    }

                    if (desiredSize > 1024*1000) {
                        desiredSize = 1024*1000;
                    }

                    setHttpBufferSize(desiredSize);
                    // A new array is needed because the chunk size can change after every request.
                    buffer = new byte[httpBufferSize];

                    // Uses doneBytes, which includes any resumed offset.
                    percent = (int)Math.round((double) this.doneBytes / totalSize * 100D);

                    this.notifyProgress();


                    // following chunks are sent with the last URL parameter set to APPE
                    // Everything after the last '=' is replaced, so "?a=1&m=X" becomes
                    // "?a=1&m=APPE". The mode must be the last parameter. Without any '=', the new
                    // URL is just "APPE" and the URL constructor throws, which ends the loop in
                    // the catch below.
                    String requestString = url.toString();
                    String first = requestString.substring(0, requestString.lastIndexOf("=")+1);
                    String mode = "APPE";
                    String requestString2 = first + mode;
                    url = new URL(requestString2);
                    // An interrupt during the pause is ignored and the next chunk is sent.
                    if (pauseMillis > 0) {
                        try {
                            Thread.sleep(pauseMillis);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Reached on end of input, on a stop from a reply or setStopped, and after the
            // empty-request path.
            input.close();
            notifyProgress();

            this.stopped = true;
        } catch (IOException e) {
            e.printStackTrace();
            connectionBroken = true;
            failed = true;
            try {
                input.close();

                this.stopped = true;
                this.notifyProgress();
            } catch (IOException io) {
                if (!"Socket closed".equals(io.getMessage())) {
                    failed = true;
                    connectionBroken = true;
                }
                io.printStackTrace();
            }
            e.printStackTrace();
        }

    }

    /**
     * setChanged must come first; Observable.notifyObservers does nothing unless the object is
     * marked changed, and it clears the mark after calling the observers.
     */
    public void notifyProgress() {
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Recomputed from doneBytes on every call, so it is current in every mode, including
     * transferStream, which never sets percent.
     */
    public int getPercent() {
      return (int)Math.round((double) this.doneBytes / totalSize * 100D);
    }

    public double getSpeed() {
        return speed;
    }

    public String getName() {
        return label;
    }

    public long getDoneBytes() {
        return doneBytes;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Setting true ends a running loop at its next read check; the block read at that moment is
     * not written.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;


    }

    /**
     * Measured from the startTime set when a loop began; before run() startTime is 0, so the
     * result is the whole epoch time in seconds.
     */
    public double getElapsedSeconds()   {
        return (new Date().getTime() - startTime) / 1000.0D;
    }

    public boolean isStreamMode() {
        return streamMode;
    }

    public boolean isHttp () {
        return httpMode;
    }

    /**
     * Read after every upload chunk, so a change takes effect on the next chunk.
     */
    public void setSpeedFactor(int i) {
        this.speedFactor = i;
    }

    public int getSpeedFactor() {
        return speedFactor;
    }


    public void setErrorMessage(String msg) {
        this.errorMessage = msg;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getSessionBytes() {
        return sessionBytes;
    }


    public long getPauseMillis() {
        return pauseMillis;
    }

    public void setPauseMillis(long pauseMillis) {
        this.pauseMillis = pauseMillis;
    }

}
