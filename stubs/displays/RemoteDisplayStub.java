/*
 * Stand-in for a remote (kitchen) display that AlleLix.RemoteDisplaySocketConnector talks to: it
 * listens on a port of this machine (the connector's Host and Port settings), reads one
 * <RemoteDisplayRequest> per connection (Ping or DisplayOrder), keeps it, answers with a
 * <POSReply> whose Status is OK and closes the connection, which ends the connector's read.
 * The connector speaks TLS with the app's client stores; start(port, serverContext(...)) answers
 * it with the server stores (R.raw.server and R.raw.servertruststore), start(port, null) plainly.
 */
package displays;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class RemoteDisplayStub {

    static final String END = "</RemoteDisplayRequest>";

    private ServerSocket server = null;
    private Thread acceptThread = null;
    private final Vector requests = new Vector();

    /**
     * A TLS context from BKS key and trust stores that share one password; the server asks for
     * the client's certificate, as the connector presents one.
     */
    public static SSLContext serverContext(InputStream keyStore, InputStream trustStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("BKS");
        keys.load(keyStore, password);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keys, password);
        KeyStore trusted = KeyStore.getInstance("BKS");
        trusted.load(trustStore, password);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return context;
    }

    public synchronized void start(int port, SSLContext context) throws IOException {
        if (context == null) {
            server = new ServerSocket();
        } else {
            SSLServerSocket secure = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
            secure.setNeedClientAuth(true);
            server = secure;
        }
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        final ServerSocket listening = server;
        acceptThread = new Thread() {
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        new Thread() {
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Closes the port; it is free again when this returns, so a test can start another. */
    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
                acceptThread.join(5000);
            }
        } catch (Exception e) {
        }
        server = null;
    }

    /** Every request received so far, each the whole <RemoteDisplayRequest> text. */
    public synchronized Vector getRequests() {
        return new Vector(requests);
    }

    /** Waits until at least count requests have been received; false when the time runs out. */
    public synchronized boolean waitForRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (requests.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (!request.toString("UTF-8").contains(END) && (count = in.read(buffer)) > 0) {
                request.write(buffer, 0, count);
            }
            String text = request.toString("UTF-8");
            if (text.contains(END)) {
                synchronized (this) {
                    requests.add(text.substring(0, text.indexOf(END) + END.length()));
                    notifyAll();
                }
                OutputStream out = socket.getOutputStream();
                out.write("<POSReply>\n    <Status>OK</Status>\n    <Message></Message>\n</POSReply>\n".getBytes("UTF-8"));
                out.flush();
            }
        } catch (IOException e) {
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
