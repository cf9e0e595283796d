/*
 * Shared by the socket stand-ins (not a stand-in itself): listens on 127.0.0.1 and serves each
 * connection on a thread of its own until stop(), which frees the port before it returns.
 */
package standins;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

public abstract class SocketStandIn {
    private ServerSocket server = null;
    private Thread acceptThread = null;

    /** Listens at port (0 picks a free one), in the clear or, with a context, over TLS; answers the port. */
    protected int listen(int port, SSLContext context) throws IOException {
        ServerSocket socket = context == null ? new ServerSocket() : context.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        return listen(socket);
    }

    /** Serves the connections of a bound server socket; answers its port. */
    protected synchronized int listen(final ServerSocket listening) {
        server = listening;
        acceptThread = new Thread() {
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        new Thread() {
                            public void run() {
                                try {
                                    serve(socket);
                                } catch (Exception e) {
                                    if (!listening.isClosed())
                                        e.printStackTrace();
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                    }
                                }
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
        return listening.getLocalPort();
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

    public synchronized int getPort() {
        return server.getLocalPort();
    }

    /** Answers one connection; the socket is closed after. */
    protected abstract void serve(Socket socket) throws Exception;
}
