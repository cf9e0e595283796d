/*
 * Opens plain or TLS sockets to one configured host and port and sends single-line XML requests of
 * the form POSServerRequest/Action through Utility.sendRequest, reading fields from the replies
 * with Utility.getElement or getBooleanElement. The TLS context is built once from two BKS
 * keystores bundled as raw resources and cached in ssl_ctx for later calls. Each request method
 * opens its own connection through getConnection, and exceptions are passed to
 * core.raiseException. createSetupData does not wait: it hands its request to a
 * ServiceSocketRequestor running on a new thread.
 */
package zenverel.mobile;

import MilaRa.Utility;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class ServiceSocketConnector {
    ZenveRel core;
    int serverPort;
    boolean secure;
    String serverHost;
    int timeout = 0;
    Thread listenerThread = null;
    /**
     * Stays null until the first secure getConnection, then is reused by every later connection.
     */
    SSLContext ssl_ctx = null;

    /**
     * Only stores settings; no connection or TLS setup happens until getConnection.
     */
    public ServiceSocketConnector(ZenveRel core, int port, String host, boolean secure){
        this.serverPort = port;
        this.serverHost = host;
        this.secure = secure;
        this.core = core;
    }

    /**
     * Returns a connected socket or null. Keystore or TLS setup failures are thrown to the caller,
     * but any IOException while connecting returns null at once. A positive socketTimeout becomes
     * the read timeout in milliseconds, for example 2000 waits two seconds per read; zero or less
     * keeps the socket default.
     */
    public Socket getConnection(int socketTimeout) throws Exception {
        Socket s = null;
        this.timeout = socketTimeout;

        // If loading a keystore fails, ssl_ctx is still null, so the next secure call tries the
        // whole setup again.
        if (secure && ssl_ctx == null) {
            KeyStore trustStore = KeyStore.getInstance("BKS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust store holds the certificates the server is checked against; the key store
            // loaded below supplies the client's own key and certificate.
            InputStream in = core.getApplicationContext().getResources().openRawResource(accuservermobile.R.raw.clienttruststore);
            // The same decoded key unlocks both stores and the private key passed to the key
            // manager factory.
            String keyph = new String(core.getEncodedKey(), "UTF-8");
            try {
                trustStore.load(in, keyph.toCharArray());
            } finally {
                in.close();
            }
            tmf.init(trustStore);
            KeyStore keyStore = KeyStore.getInstance("BKS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            InputStream kin = core.getApplicationContext().getResources().openRawResource(accuservermobile.R.raw.client);
            try {
                keyStore.load(kin, keyph.toCharArray());
            } finally {
                kin.close();
            }
            kmf.init(keyStore, keyph.toCharArray());


            ssl_ctx = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = tmf.getTrustManagers();
            KeyManager[] keyManagers = kmf.getKeyManagers();
            ssl_ctx.init(keyManagers, trustManagers, null);
        }
        // The loop repeats only when createSocket returns null without throwing, sleeping 100 ms
        // between tries, so at most three tries are made.
        int attempts = 3;
        while (s == null && attempts > 0) {
            try {
                if (secure) {
                    SSLSocketFactory socketFactory = ssl_ctx.getSocketFactory();
                    // Devices whose manufacturer and device strings match these checks are limited
                    // to a fixed list of cipher suites; every other device uses the factory's
                    // defaults.
                    if (Build.MANUFACTURER.contains("LANDI") && Build.DEVICE.contains("A8")) {
                        SSLSocket socket = (SSLSocket)
                                socketFactory.createSocket(serverHost, serverPort);
                        socket.setEnabledCipherSuites(new String [] {
                                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                                "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                                "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"
                        });
                        s = socket;
                    } else if (Build.MANUFACTURER.contains("LANDI") && Build.DEVICE.contains("AECR C9")) {
                        SSLSocket socket = (SSLSocket)
                                socketFactory.createSocket(serverHost, serverPort);
                        socket.setEnabledCipherSuites(new String [] {
                                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
                        });
                        s = socket;
                    } else {
                        s = socketFactory.createSocket(serverHost, serverPort);
                    }
                } else {
                    s = SocketFactory.getDefault().createSocket(serverHost,serverPort);
                }
            } catch (IOException ioe) {
                String ste = ioe.getMessage();
                // Both branches are empty, so whatever the message, the method returns null after
                // the first IOException and skips any remaining attempts.
                if (ste.contains("The operation timed out") || ste.contains("Connection timed out")
                        || ste.contains("No route to host")) {
                    // timed out or unreachable
                } else if (ste.contains("Connection refused")) {
                    // refused
                }
                return null;
            }
            System.out.println("server " + serverHost + "  port " +serverPort);
            if (s != null && socketTimeout > 0) {
                s.setSoTimeout(socketTimeout);
                if (s.isInputShutdown()) {
                    System.out.println("down");
                }
            }

            if (s == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // An interrupted sleep is reported, but the attempt is still counted and the
                    // loop carries on.
                    raiseException(e);
                }
                attempts--;
            }
        }
        return s;
    }

    public void raiseException(Exception e) {
        core.raiseException(e);
    }

    /**
     * Uses a 2-second read timeout and returns the raw reply, or an empty string if no connection
     * is made or an exception is raised.
     */
    public String getMonitorInfo() {
        String reply = "";
        Utility u = new Utility();
        try {
            Socket s = getConnection(2000);
            if (s != null)
                reply = u.sendRequest(s, "<POSServerRequest><Action>GetMonitorInfo</Action></POSServerRequest>\r\n");
        } catch (Exception e) {
            core.raiseException(e);
        }
        return reply;
    }

    /**
     * Returns true once the request is sent; the reply is not examined. Returns false only when
     * there is no connection or an exception.
     */
    public boolean shutDownService() {
        Utility u = new Utility();
        try {
            Socket s = getConnection(20000);
            if (s == null)
                return false;
            u.sendRequest(s, "<POSServerRequest><Action>ShutdownZenveRel</Action></POSServerRequest>\r\n");
        } catch (Exception e) {
            core.raiseException(e);
            return false;
        }
        return true;
    }

    /**
     * No connection counts as restarting and returns true, while an exception returns false.
     */
    public boolean serviceIsRestarting() {
        boolean restarting = false;
        Utility u = new Utility();
        try {
            Socket s = getConnection(20000);
            String reply = "";
            if (s == null)
                return true;
            reply = u.sendRequest(s, "<POSServerRequest><Action>ServiceIsRestarting</Action></POSServerRequest>\r\n");
            restarting = Utility.getBooleanElement("IsRestarting", reply);
        } catch (Exception e) {
            core.raiseException(e);
            return false;
        }
        return restarting;
    }

    /**
     * On an exception the reply stays empty, and the element is still looked up in it.
     */
    public boolean getServerUpdatesAvailable() {
        String reply = "";
        Utility u = new Utility();
        try {
            Socket s = getConnection(20000);
            if (s == null)
                return false;
            reply = u.sendRequest(s, "<POSServerRequest><Action>GetServerUpdatesAvailable</Action></POSServerRequest>\r\n");
        } catch (Exception e) {
            core.raiseException(e);
        }
        return Utility.getBooleanElement("UpdatesAvailable", reply);
    }

    public String getServerUpdateYear() {
        String reply = "";
        Utility u = new Utility();
        try {
            Socket s = getConnection(20000);
            if (s == null)
                return "";
            reply = u.sendRequest(s, "<POSServerRequest><Action>GetServerUpdateYear</Action></POSServerRequest>\r\n");
        } catch (Exception e) {
            core.raiseException(e);
        }
        return Utility.getElement("UpdateYear", reply);
    }

    /**
     * Returns as soon as the thread starts. The requestor is not kept, so its reply cannot be read
     * back through this class.
     */
    public void createSetupData(String serialNumber, String password) {
        String commandXml = "<WizardSerialNumber>" + serialNumber + "</WizardSerialNumber>" +
                "<WizardPassword>" + password + "</WizardPassword>";

        ServiceSocketRequestor requestor = new ServiceSocketRequestor(this);
        requestor.setCommand("<Command>CreateSetupData</Command>" + commandXml);
        Thread s = new Thread(requestor);
        s.start();
    }

    /**
     * Returns an empty string when no connection is made; on an exception the element is looked up
     * in the empty reply.
     */
    public String getSetupDataMessage() {
        String reply = "";
        Utility u = new Utility();
        try {
            Socket s = getConnection(20000);
            if (s == null)
                return "";
            reply = u.sendRequest(s, "<POSServerRequest><Action>GetSetupDataMessage</Action></POSServerRequest>\r\n");
        } catch (Exception e) {
            core.raiseException(e);
        }
        return Utility.getElement("SetupDataMessage", reply);
    }
}
