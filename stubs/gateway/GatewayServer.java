package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the server-side service gateway program, which is not part of this product: in
 * service mode (applet parameters useSerfo, SerfoLocation) ServiceSession sends it one HTTP request
 * per FTP operation (command in "c", arguments in the query) and TransferWorker posts upload chunks
 * to it. Instead of holding a real FTP session it serves one local folder as "/". It accepts any
 * login and decodes nothing (the scrambled u, h, p parameters and the PS, IP headers are ignored);
 * per session id (SID) it keeps the working folder and, for uploads sent with frs=false, the files
 * staged until MOVE/SAVELOCAL (commit) or DELETELOCAL (discard). Replies are FTP-style lines (5xx on
 * failure); upload chunks answer "error ..." on failure; LIST/NLST/GET/GETRESUME answer the body
 * (gzip when gz=true) or, on failure, HTTP 404 with a 5xx line, so the client sees an error.
 * Start: java -cp target/classes gateway.GatewayServer PORT FOLDER (binds 127.0.0.1; port 0 = any).
 */
public class GatewayServer {
    static final String CERTINFO = "Service gateway stand-in (local test server): plain HTTP, no "
            + "certificate; the connection is not encrypted.";

    final Path root;
    final Path staging;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();

    static class Session {
        String cwd = "/";
        final Map<Path, Path> staged = new LinkedHashMap<>(); // target -> staged upload
    }

    static class Failure extends IOException {
        Failure(String line) {
            super(line);
        }
    }

    GatewayServer(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.staging = Files.createTempDirectory("gateway-staging");
        staging.toFile().deleteOnExit();
    }

    public static HttpServer start(int port, String folder) throws IOException {
        GatewayServer gateway = new GatewayServer(Paths.get(folder));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", gateway::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Service gateway stand-in at http://127.0.0.1:"
                + server.getAddress().getPort() + "/ serving " + args[1]);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String c = q.getOrDefault("c", "");
        boolean upload = c.equals("PUT") || c.equals("APPE");
        boolean data = c.equals("LIST") || c.equals("NLST") || c.equals("GET") || c.equals("GETRESUME");
        try {
            if (c.equals("CERTINFO")) {
                reply(ex, 200, CERTINFO);
                return;
            }
            if (c.equals("LOGIN")) {
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, new Session());
                reply(ex, 200, "230 User logged in.\r\nSID " + sid + "\r\nPWD\r\n257 \"/\" is current directory.");
                return;
            }
            Session s = sessions.get(q.getOrDefault("sid", ""));
            if (s == null) throw new Failure("530 Not logged in: unknown session id.");
            if (upload) {
                reply(ex, 200, upload(s, c, q, ex.getRequestBody().readAllBytes()));
            } else if (c.equals("LIST") || c.equals("NLST")) {
                body(ex, q, new ByteArrayInputStream(listing(s, c.equals("LIST")).getBytes(StandardCharsets.UTF_8)));
            } else if (data) {
                SeekableByteChannel in = Files.newByteChannel(file(s, q.get("f")));
                in.position(Long.parseLong(q.getOrDefault("o", "0")));
                body(ex, q, Channels.newInputStream(in));
            } else {
                if (c.equals("QUIT")) sessions.remove(q.get("sid"));
                reply(ex, 200, control(s, c, q));
            }
        } catch (Exception e) {
            String line = e instanceof Failure ? e.getMessage() : "550 " + c + " failed: " + e.getClass().getSimpleName();
            reply(ex, data ? 404 : 200, upload ? "error " + line : line);
        }
    }

    String control(Session s, String c, Map<String, String> q) throws Exception {
        switch (c) {
            case "CHDIR":
                s.cwd = virtual(dir(s, q.get("nd")));
                return "250 CWD command successful.";
            case "CDUP":
                if (!s.cwd.equals("/")) s.cwd = virtual(resolve(s, ".."));
                return "250 CDUP command successful.";
            case "PWD":
                return "257 \"" + s.cwd + "\" is current directory.";
            case "MKDIR":
                Files.createDirectory(below(resolve(s, q.get("nd"))));
                return "257 \"" + q.get("nd") + "\" directory created.";
            case "RMDIR":
                Files.delete(below(dir(s, q.get("nd"))));
                return "250 RMD command successful.";
            case "DELE":
                Files.delete(file(s, q.get("f")));
                return "250 DELE command successful.";
            case "RENAME":
                Path from = below(resolve(s, q.get("of")));
                if (!Files.exists(from)) throw new Failure("550 " + q.get("of") + ": No such file or directory.");
                Files.move(from, below(resolve(s, q.get("nf"))), StandardCopyOption.REPLACE_EXISTING);
                return "250 Rename successful.";
            case "SITE":
                String[] w = q.getOrDefault("st", "").trim().split(" +", 3);
                if (w.length < 3 || !w[0].equalsIgnoreCase("chmod")) return "502 SITE " + w[0] + " not implemented.";
                int mode = Integer.parseInt(w[1], 8);
                StringBuilder rwx = new StringBuilder();
                for (int bit = 8; bit >= 0; bit--) rwx.append((mode >> bit & 1) != 0 ? "rwx".charAt((8 - bit) % 3) : '-');
                Files.setPosixFilePermissions(below(resolve(s, w[2])), PosixFilePermissions.fromString(rwx.toString()));
                return "200 SITE CHMOD command successful.";
            case "QUOTE":
                String[] cmd = q.getOrDefault("qc", "").trim().split(" +", 2);
                if (cmd[0].equalsIgnoreCase("SIZE") && cmd.length == 2) {
                    Path p = resolve(s, cmd[1]);
                    synchronized (s) {
                        return "213 " + Files.size(s.staged.containsKey(p) ? s.staged.get(p) : file(s, cmd[1]));
                    }
                }
                if (cmd[0].equalsIgnoreCase("MDTM") && cmd.length == 2 && cmd[1].matches("\\d{14} .+")) {
                    Date time = new SimpleDateFormat("yyyyMMddHHmmss").parse(cmd[1].substring(0, 14));
                    Files.setLastModifiedTime(file(s, cmd[1].substring(15)), FileTime.fromMillis(time.getTime()));
                    return "213 Modify time set.";
                }
                return "502 " + cmd[0] + " not implemented.";
            case "ALLO":
                return "202 ALLO command ignored.";
            case "SYST":
                return "215 UNIX Type: L8";
            case "NOOP":
                return "200 NOOP command successful.";
            case "QUIT":
                return "221 Goodbye.";
            case "TESTRESUME":
                return "true";
            case "MOVE":
            case "SAVELOCAL":
            case "DELETELOCAL":
                int n = 0;
                synchronized (s) {
                    for (Iterator<Map.Entry<Path, Path>> it = s.staged.entrySet().iterator(); it.hasNext(); n++) {
                        Map.Entry<Path, Path> e = it.next();
                        if (c.equals("DELETELOCAL")) Files.delete(e.getValue());
                        else Files.move(e.getValue(), e.getKey(), StandardCopyOption.REPLACE_EXISTING);
                        it.remove();
                    }
                }
                return "226 " + n + " staged file(s) " + (c.equals("DELETELOCAL") ? "deleted." : "moved.");
            default:
                return "500 " + c + ": command not understood.";
        }
    }

    // One chunk of an upload: PUT starts the file, APPE adds to it. With frs=false the chunks go to
    // a staged copy that MOVE or SAVELOCAL puts in place.
    String upload(Session s, String c, Map<String, String> q, byte[] body) throws IOException {
        if ("true".equals(q.get("gz"))) {
            // every chunk is its own gzip stream; an empty file arrives as an empty zip, not gzip
            boolean gzip = body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
            body = gzip ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : new byte[0];
        }
        Path target = below(resolve(s, q.get("f")));
        if (!Files.isDirectory(target.getParent())) throw new Failure("553 " + q.get("f") + ": No such directory.");
        Path to = target;
        if ("false".equals(q.get("frs"))) {
            synchronized (s) {
                to = s.staged.get(target);
                if (to == null) {
                    to = Files.createTempFile(staging, "upload", ".part");
                    if (c.equals("APPE") && Files.isRegularFile(target)) {
                        Files.copy(target, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                    s.staged.put(target, to);
                }
            }
        }
        if (c.equals("PUT")) Files.write(to, body);
        else Files.write(to, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "226 Transfer complete.";
    }

    // Unix "ls -l" lines (LIST) or bare names (NLST) of the working folder, sorted by name.
    String listing(Session s, boolean full) throws IOException {
        StringBuilder out = new StringBuilder();
        long now = System.currentTimeMillis();
        try (Stream<Path> entries = Files.list(dir(s, ""))) {
            for (Path p : (Iterable<Path>) entries.sorted()::iterator) {
                String name = p.getFileName().toString();
                if (full) {
                    BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
                    long t = a.lastModifiedTime().toMillis();
                    String perms;
                    try {
                        perms = PosixFilePermissions.toString(Files.getPosixFilePermissions(p));
                    } catch (Exception e) {
                        perms = a.isDirectory() ? "rwxr-xr-x" : "rw-r--r--";
                    }
                    String when = t <= now && now - t < 180L * 86400000 ? "MMM dd HH:mm" : "MMM dd  yyyy";
                    out.append(a.isDirectory() ? 'd' : '-').append(perms).append(" 1 owner group ")
                            .append(a.size()).append(' ')
                            .append(new SimpleDateFormat(when, Locale.ENGLISH).format(new Date(t))).append(' ');
                }
                out.append(name).append("\r\n");
            }
        }
        return out.toString();
    }

    Path resolve(Session s, String name) throws Failure {
        String path = name == null ? "" : name;
        if (!path.startsWith("/")) path = s.cwd + "/" + path;
        Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(root)) throw new Failure("550 " + name + ": outside the served folder.");
        return p;
    }

    Path below(Path p) throws Failure {
        if (p.equals(root)) throw new Failure("550 Not allowed on the root folder.");
        return p;
    }

    Path dir(Session s, String name) throws Failure {
        Path p = resolve(s, name);
        if (!Files.isDirectory(p)) throw new Failure("550 " + name + ": No such directory.");
        return p;
    }

    Path file(Session s, String name) throws Failure {
        Path p = resolve(s, name);
        if (!Files.isRegularFile(p)) throw new Failure("550 " + name + ": No such file.");
        return p;
    }

    String virtual(Path p) {
        return "/" + root.relativize(p).toString().replace(File.separatorChar, '/');
    }

    // Reply lines as the client reads them: DataInputStream.readLine, one byte per character.
    static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = (text + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void body(HttpExchange ex, Map<String, String> q, InputStream in) throws IOException {
        ex.sendResponseHeaders(200, 0);
        OutputStream raw = ex.getResponseBody();
        try (InputStream from = in; OutputStream out = "true".equals(q.get("gz")) ? new GZIPOutputStream(raw) : raw) {
            from.transferTo(out);
        }
    }
}
