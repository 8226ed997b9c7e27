/*
 * Stand-in for an RTMP ingest server, speaking the plain protocol of the RtmpFromFile stand-in:
 * the sender writes "PUBLISH <path>", the server answers "OK" (or "REFUSED" when a stream key was
 * given at start and the path's last part is not that key), then counts the bytes sent and prints
 * them when the connection closes.
 *   java stubs/RtmpServer.java PORT [KEY]      (PORT 0 takes a free one; the line printed names it)
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RtmpServer {
    public static void main(String[] args) throws Exception {
        String key = args.length > 1 ? args[1] : null;
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("listening on " + server.getLocalPort());
        for (int n = 1; ; n++) {
            Socket s = server.accept();
            int id = n;
            new Thread(() -> serve(s, id, key)).start();
        }
    }

    static void serve(Socket s, int id, String key) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; line.append((char) c)) if (c < 0) return;
            String path = line.toString().replaceFirst("^PUBLISH ", "");
            boolean ok = key == null || path.endsWith("/" + key);
            out.write((ok ? "OK\n" : "REFUSED\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (!ok) {
                System.out.println("connection " + id + " " + path + ": refused");
                return;
            }
            long bytes = 0;
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) bytes += n;
            System.out.println("connection " + id + " " + path + ": " + bytes + " bytes");
        } catch (Exception e) {
            System.out.println("connection " + id + ": " + e);
        }
    }
}
