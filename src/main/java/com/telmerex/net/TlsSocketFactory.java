/*
 * Builds a TLS socket factory whose sockets are all limited to TLSv1.2 and a chosen cipher suite
 * list. Both constructors run initialize, which sets up the SSLContext first and only then
 * computes the suites, because selectCipherSuites reads that context. Each createSocket overload
 * asks the context's own factory for a socket, casts it to SSLSocket and applies the same two
 * arrays before returning it. The arrays are fixed at construction and shared by every socket.
 */
package com.telmerex.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Initialized once in initialize; every createSocket call takes a fresh factory from it, so
     * all sockets share its trust settings.
     */
    private SSLContext sslContext;

    /**
     * The same array instance is handed to each socket and returned by both cipher suite getters.
     */
    private String[] enabledCipherSuites;
    private String[] enabledProtocols;

    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Null trust managers let SSLContext.init fall back to the provider's default trust.
        this.initialize(null);
    }

    public TlsSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        this.initialize(trustManagers);
    }

    private void initialize(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        this.sslContext = SSLContext.getInstance("TLS");
        // init must run before getSocketFactory is used; null key managers and random source leave
        // those choices to the provider.
        this.sslContext.init(null, trustManagers, null);

        this.enabledProtocols = new String[]{"TLSv1.2"};

        this.enabledCipherSuites = this.selectCipherSuites();
    }

    /**
     * Keeps the preferred suites in their listed order, drops any the provider doesn't support,
     * then appends the renegotiation signaling suite.
     */
    private String[] selectCipherSuites() {
        String[] preferredCipherSuites = {"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA"};

        // If this fails, fall back to default suites that should work on everything, plus the TLS signaling cipher suite
        String[] supportedCipherSuites;
        try {
            supportedCipherSuites = sslContext.getSocketFactory().getSupportedCipherSuites();
            // binarySearch below needs a sorted array; on unsorted input it can miss suites that
            // are present.
            Arrays.sort(supportedCipherSuites);
        } catch (Exception e) {
            return new String[]{"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_256_CBC_SHA256",
                    "TLS_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"};
        }

        List<String> savedCipherSuites = new ArrayList<String>();
        for (int i = 0; i < preferredCipherSuites.length; i++) {
            // Example: if the provider supports only TLS_RSA_WITH_AES_128_CBC_SHA of the six, the
            // result is that suite followed by TLS_EMPTY_RENEGOTIATION_INFO_SCSV; if it supports
            // none, only the signaling suite remains.
            if (Arrays.binarySearch(supportedCipherSuites, preferredCipherSuites[i]) >= 0) {
                savedCipherSuites.add(preferredCipherSuites[i]);
            }
        }

        savedCipherSuites.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

        return savedCipherSuites.toArray(new String[0]);
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
        return socket;
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the
        // returned socket also closes the underlying one.
        SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        s.setEnabledProtocols(enabledProtocols);
        s.setEnabledCipherSuites(enabledCipherSuites);
        return s;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        // Reports the filtered list rather than the provider's defaults; getSupportedCipherSuites
        // below returns the same array.
        return enabledCipherSuites;
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return enabledCipherSuites;
    }
}
