/*
 * Runs the server socket that POS terminals connect to. initialize reads the secure and port
 * properties and opens a plain or TLS server socket. It then records the port with the core and
 * starts a listener thread. That thread accepts connections in a loop and gives each one to its
 * own request handler, which reports back through output, raiseException and the byte counters.
 * shutDown sets the stopped flag before closing the socket, so the accept failure that follows is
 * not reported as an error.
 */
package AlleLix;

import MilaRa.ServerCore;
import MilaRa.ServerObject;

import accuservermobile.R;

import android.content.res.Resources;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The POS terminals' socket: listens on the module's port (default 10000), over TLS with the server key
 * stores unless `secure` is "false", and hands each connection to its own
 * ZenveRelSocketConnectorRequestHandler. Client certificates are not required.
 */
public class ZenveRelSocketConnector implements ServerObject {

    ServerCore core = null;
    /**
     * Plain sockets are used only when the property is "false", in any letter case; any other
     * value, or none, keeps TLS.
     */
    private boolean isSecure = true;
    private int port = 10000;
    private ServerSocket serverSocket = null;
    private boolean stopped = false;

    @Override
    public void initialize(ServerCore core, Hashtable serviceProperties) {

        this.core = core;

        // check secure
        String secureStr = (String) serviceProperties.get("secure");
        if (secureStr != null && secureStr.equalsIgnoreCase("false")) {
            isSecure = false;
        }

        // check port
        String portStr = (String) serviceProperties.get("port");
        if (portStr != null && !portStr.isEmpty()) {
            try {
                // A non-numeric port such as "10a" falls back to 10000; an empty or missing one
                // leaves the default in place.
                port = Integer.valueOf(portStr);
            } catch (Exception e) {
                port = 10000;
            }
        }

        try {

            // if secure server use ssl, otherwise just use the standard ServerSocketFactory
            if (isSecure) {
                KeyStore trustStore = KeyStore.getInstance("BKS");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                Resources resources = core.getServiceResources();
                InputStream in = resources.openRawResource(R.raw.servertruststore);
                // The same password opens the trust store, the key store and its private keys.
                String pass = new String(core.getEncodedKey(), "UTF-8");
                try {
                    trustStore.load(in, pass.toCharArray());
                } finally {
                    in.close();
                }
                tmf.init(trustStore);

                KeyStore ks = KeyStore.getInstance("BKS");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                InputStream inKs = resources.openRawResource(R.raw.server);
                try {
                    ks.load(inKs, pass.toCharArray());
                } finally {
                    inKs.close();
                }
                kmf.init(ks, pass.toCharArray());

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // The trust managers would let client certificates be checked, but the server
                // socket does not ask for them.
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                ServerSocketFactory socketFactory = sslContext.getServerSocketFactory();

                serverSocket = socketFactory.createServerSocket(port);
            } else {
                ServerSocketFactory serverSocketFactory = ServerSocketFactory.getDefault();
                serverSocket = serverSocketFactory.createServerSocket(port);
            }

        } catch (Exception e) {
            output("\nZenveRel Socket Connector error - " + e.getMessage());
            core.raiseException(e);
            // After any setup failure nothing listens and the core's port is left unchanged.
            return;
        }

        // Recorded only after the socket is open, so the core only receives a port that was bound
        // here.
        core.setServerPort(port);
        core.updateMonitorServerPort(port);

        // listen for POS connections
        new SocketListenerThread().start();

        output("\nZenveRel Socket Connector Started on port " + port + "...");
    }

    public void output(String message) {
        core.input(message);
    }

    public void raiseException(Exception e) {
        core.raiseException(e);
    }

    public void addBytesIn(int bytes) {
        core.updateMonitorBytesIn(bytes);
    }

    public void addBytesOut(int bytes) {
        core.updateMonitorBytesOut(bytes);
    }

    /**
     * stops listening; connections being served are finished by their handlers.
     */
    public void shutDown() {
        // Set before closing, so the listener thread can tell a deliberate close from a failure.
        stopped = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
            raiseException(e);
        }
    }

    private class SocketListenerThread extends Thread {

        @Override
        public void run() {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    // Each connection gets its own thread, so a slow terminal does not hold up
                    // further accepts.
                    new ZenveRelSocketConnectorRequestHandler(ZenveRelSocketConnector.this, socket).start();
                }
            } catch (Exception e) {
                if (!stopped) {
                    output("\nZenveRel Socket Connector Error: " + e.getMessage());
                    raiseException(e);
                }
            }
        }
    }
}
