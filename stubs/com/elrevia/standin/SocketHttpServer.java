// Part of the HTTP stand-ins (WalletServer, the remote-admin AdminServer): HTTP/1.1 over a plain or
// TLS server socket on this machine, one request a connection, each on its own thread. They don't
// use com.sun.net.httpserver, which changes the case of header names (Set-cookie,
// X-admin-next-uri) that the SDK looks up exactly.
package com.elrevia.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class SocketHttpServer {
    protected final ServerSocket socket;

    protected SocketHttpServer(ServerSocket socket, String name) {
        this.socket = socket;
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
        }, name);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /**
     * Answers one request (header names in lower case) with its status line and header lines, each
     * ending in CRLF, and its body.
     */
    protected abstract Object[] respond(String method, String path, Map<String, String> headers, byte[] body) throws IOException;

    private void serve(Socket connection) {
        try (Socket s = connection) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header; !(header = line(in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            // Only Content-Length sets the body, so a chunked request body is not read, unlike
            // HTTP/1.1 servers, which must accept chunked transfer coding.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Object[] answer = respond(requestLine[0], requestLine.length > 1 ? requestLine[1] : "", headers, body);
            byte[] out = (byte[]) answer[1];
            String head = answer[0] + "Content-Length: " + out.length + "\r\nConnection: close\r\n\r\n";
            OutputStream stream = s.getOutputStream();
            stream.write(head.getBytes(StandardCharsets.US_ASCII));
            stream.write(out);
            stream.flush();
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
