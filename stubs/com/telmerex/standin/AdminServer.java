// Stand-in for the GlobalPlatform remote-admin server of the push job (https://api.primary.example
// and https://api.secondary.example, which runs point at this machine with -Djdk.net.hosts.file):
// an HTTPS server that answers each POST with the next queued script of C-APDUs, as
// AF 80 {22 len C-APDU}… 00 00 with X-Admin-Next-URI and, when given, X-Admin-Targeted-Application,
// keeps the R-APDUs posted back in the same form, and ends the session with 204 when no script is
// left. Its key is the one in the keystore named by the system property standin.keystore. It
// speaks HTTP over a TLS server socket (SocketHttpServer).
package com.telmerex.standin;

import com.cynedor.app.standin.ApiServer;
import com.elrevia.standin.SocketHttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class AdminServer extends SocketHttpServer {
    private final Deque<Object[]> scripts = new ArrayDeque<>();
    /** Each POST as "Host path X-Admin-From" */
    public final List<String> requests = new ArrayList<>();
    /** The R-APDUs posted back, in order */
    public final List<byte[]> responses = new ArrayList<>();

    public AdminServer(int port) throws Exception {
        super(ApiServer.sslContext(System.getProperty("standin.keystore")).getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress()), "AdminServer");
    }

    /** Queues a script: its C-APDUs for the targeted application (null: the one selected before). */
    public synchronized void script(String targetedApplication, byte[]... commands) {
        Object[] script = new Object[commands.length + 1];
        script[0] = targetedApplication;
        System.arraycopy(commands, 0, script, 1, commands.length);
        scripts.add(script);
    }

    @Override
    protected synchronized Object[] respond(String method, String path, Map<String, String> headers, byte[] body) {
        requests.add(headers.get("host") + " " + path + " " + headers.get("x-admin-from"));
        // AF 80 {tag len R-APDU}… 00 00, a length of 128 or more as 81-84 and its bytes
        for (int i = 2; i + 1 < body.length && body[i] != 0; ) {
            int n = body[i + 1] & 0xFF, at = i + 2;
            if (n > 0x80) {
                int end = at + n - 0x80;
                for (n = 0; at < end; at++) {
                    n = n << 8 | body[at] & 0xFF;
                }
            }
            responses.add(Arrays.copyOfRange(body, at, at + n));
            i = at + n;
        }
        Object[] script = scripts.poll();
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
        return new Object[] {head, out.toByteArray()};
    }
}
