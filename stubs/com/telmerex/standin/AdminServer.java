// Stand-in for the GlobalPlatform remote-admin server of the push job (https://api.primary.example
// and https://api.secondary.example, which runs point at this machine with -Djdk.net.hosts.file):
// an HTTPS server that answers each POST with the next queued script of C-APDUs, as
// AF 80 {22 len C-APDU}… 00 00 with X-Admin-Next-URI and, when given, X-Admin-Targeted-Application,
// keeps the R-APDUs posted back in the same form, and ends the session with 204 when no script is
// left. Its key is the one in the keystore named by the system property standin.keystore. It
// speaks HTTP over a TLS server socket because com.sun.net.httpserver changes the case of header
// names (X-admin-next-uri), which the SDK matches exactly.
package com.telmerex.standin;

import com.cynedor.app.standin.ApiServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdminServer {
    private final ServerSocket socket;
    private final Deque<Object[]> scripts = new ArrayDeque<>();
    /** Each POST as "Host path X-Admin-From" */
    public final List<String> requests = new ArrayList<>();
    /** The R-APDUs posted back, in order */
    public final List<byte[]> responses = new ArrayList<>();

    public AdminServer(int port) throws Exception {
        socket = ApiServer.sslContext(System.getProperty("standin.keystore")).getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket connection = socket.accept();
                    Thread worker = new Thread(() -> serve(connection));
                    worker.setDaemon(true);
                    worker.start();
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        }, "AdminServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Queues a script: its C-APDUs for the targeted application (null: the one selected before). */
    public synchronized void script(String targetedApplication, byte[]... commands) {
        Object[] script = new Object[commands.length + 1];
        script[0] = targetedApplication;
        System.arraycopy(commands, 0, script, 1, commands.length);
        scripts.add(script);
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket connection) {
        try (Socket s = connection) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String path = line(in).split(" ")[1];
            Map<String, String> headers = new HashMap<>();
            for (String header; !(header = line(in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Object[] script;
            synchronized (this) {
                requests.add(headers.get("host") + " " + path + " " + headers.get("x-admin-from"));
                // AF 80 {tag len R-APDU}… 00 00, lengths below 128
                for (int i = 2; i + 1 < body.length && body[i] != 0; i += 2 + body[i + 1]) {
                    responses.add(Arrays.copyOfRange(body, i + 2, i + 2 + body[i + 1]));
                }
                script = scripts.poll();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String head = "HTTP/1.1 204 No Content\r\n";
            if (script != null) {
                out.write(0xAF);
                out.write(0x80);
                for (int i = 1; i < script.length; i++) {
                    byte[] command = (byte[]) script[i];
                    out.write(0x22);
                    out.write(command.length);
                    out.write(command, 0, command.length);
                }
                out.write(new byte[2], 0, 2);
                head = "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.globalplatform.card-content-mgt;version=1.0\r\n"
                        + "X-Admin-Next-URI: " + path + "\r\n"
                        + (script[0] != null ? "X-Admin-Targeted-Application: " + script[0] + "\r\n" : "");
            }
            head += "Content-Length: " + out.size() + "\r\nConnection: close\r\n\r\n";
            s.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            out.writeTo(s.getOutputStream());
            s.getOutputStream().flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                text.append((char) c);
            }
        }
        return text.toString();
    }
}
