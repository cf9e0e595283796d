/*
 * Opens sockets to a remote display and sends it XML requests. The constructor builds a TLS
 * context from two BKS key stores in the app's raw resources, both unlocked with the core's
 * encoded key read as UTF-8 text, and then reads Host and Port from the config table. pingServer
 * and displayOrder each wrap an Action in a RemoteDisplayRequest element, get a new socket from
 * getConnection, and hand it to Utility.sendRequest. Their failures come back as an Error element
 * and are also passed to the core.
 */
package AlleLix;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.DisplayOrder;

import accuservermobile.R;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class RemoteDisplaySocketConnector {

    String host = "";
    int port = 0;
    /**
     * Nothing in this class sets this to false, so getConnection always takes the TLS path.
     */
    boolean secure = true;
    /**
     * If TLS setup fails, the error goes to the core, construction carries on, and this stays
     * null.
     */
    SSLContext ssl_ctx = null;
    ServerCore core = null;


    public RemoteDisplaySocketConnector(ServerCore core, Hashtable config) {

        String key = "";

        this.core = core;

        try {
            // The same key text is the password for the trust store, the private store and the
            // private keys in it.
            key = new String(core.getEncodedKey(), "UTF-8");
        } catch (Exception e) {
        }

        // The client key and trust stores are the app's raw resources, as in WizardSocketConnector.
        try {
            KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream trustIn = core.getServiceContext().getResources().openRawResource(R.raw.clienttruststore);
            try {
                trustStore.load(trustIn, key.toCharArray());
            } finally {
                // The finally blocks close each resource stream whether or not load succeeds.
                trustIn.close();
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            KeyStore privStore = KeyStore.getInstance("BKS");
            InputStream in = core.getServiceContext().getResources().openRawResource(R.raw.client);
            try {
                privStore.load(in, key.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(privStore, key.toCharArray());
            ssl_ctx = SSLContext.getInstance("TLS");
            // Passing null lets SSLContext use its default random source. The trust managers
            // decide which server certificates are accepted, and the key managers supply this
            // client's certificate.
            ssl_ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            core.raiseException(e);
        }


        // Runs even when TLS setup failed, so host and port are always read and posted.
        initialize(config);
    }


    public int getModuleType() {
        return 17;
    }


    /**
     * Returns null after five failed attempts, and each failure is also passed to the core, so a
     * display that cannot be reached causes five reports. A timeout above zero becomes the
     * socket's read timeout in milliseconds; 0 skips setSoTimeout.
     */
    public Socket getConnection(int timeout) throws Exception {

        int max_timeout = 5;
        Socket result = null;


        // retry up to five times, 100 ms apart
        while (result == null && max_timeout > 0) {

            try {

                if (secure) {
                    SSLSocketFactory factory = ssl_ctx.getSocketFactory();
                    result = (SSLSocket) factory.createSocket(host, port);

                } else {
                    result = SocketFactory.getDefault().createSocket(host, port);
                }

            } catch (Exception e) {
                raiseException(e);
            }

            if (result != null) {

                if (timeout > 0) {
                    result.setSoTimeout(timeout);
                    if (result.isInputShutdown()) {
                        System.out.println("down");
                    }
                }
            }


            if (result == null) {

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    raiseException(e);
                }

                max_timeout--;
            }
        }

        return result;
    }


    public void raiseException(Exception e) {

        core.raiseException(e);
    }


    /**
     * Port and Host are both required. A missing, blank or non-numeric value is reported to the
     * core but not thrown, which leaves port at 0 or host empty, and both values are posted as
     * messages either way.
     */
    public void initialize(Hashtable config) {

        String the_port = (String) config.get("Port");

        if (the_port != null && the_port.trim().length() != 0) {

            try {
                this.port = Integer.parseInt(the_port.trim());

            } catch (NumberFormatException e) {
                core.raiseException(e);
            }

        } else {
            core.raiseException(new RuntimeException("Missing PORT for RemoteDisplaySocketConnector"));
        }

        String the_host = (String) config.get("Host");
        if (the_host != null && the_host.trim().length() != 0) {
            // The host is stored as given, without trimming, while the port text was trimmed
            // before parsing.
            this.host = the_host;

        } else {
            core.raiseException(new RuntimeException("Missing HOST for RemoteDisplaySocketConnector"));
        }

        core.postMessage("RemoteDisplay Socket Host set to " + host);
        core.postMessage("RemoteDisplay Socket Port set to " + port);
    }


    public void output(String request) {
        core.input(request);
    }

    public String pingServer() {

        Utility util = new Utility();

        String toSend = "<RemoteDisplayRequest>" +
                "<Action>Ping</Action>" +
                "</RemoteDisplayRequest>";

        String result = null;

        try {

            // Passing 0 means no read timeout is set on this socket.
            Socket socket = getConnection(0);

            result = util.sendRequest(socket, toSend);

        } catch (Exception e) {
            // Callers get failures as text in an Error element rather than as an exception, so
            // they must check the returned string.
            result = "<Error>" + Utility.getExceptionText(e) + "</Error>";
            raiseException(e);

        }

        return result;
    }


    public String displayOrder(DisplayOrder order) {

        StringBuilder builder = new StringBuilder();

        builder.append("<RemoteDisplayRequest>");
        builder.append("<Action>DisplayOrder</Action>");
        // The order supplies its own XML, placed between the Action element and the closing tag.
        builder.append(order.toXml());
        builder.append("</RemoteDisplayRequest>");

        String toSend = builder.toString();

        Utility util = new Utility();

        String result = null;

        try {

            Socket socket = getConnection(0);

            result = util.sendRequest(socket, toSend);

        } catch (Exception e) {
            result = "<Error>" + Utility.getExceptionText(e) + "</Error>";
            raiseException(e);
        }

        return result;
    }

}
