package wizard;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import MilaRa.Utility;

/**
 * Stands in for the setup wizard service that AlleLix.WizardSocketConnector asks for a store's
 * setup (SetupDataReceiver's Host and Port settings). Each connection carries one
 * <WizardRequest><Action>..</Action><SerialNumber>..</SerialNumber><Password>..</Password>
 * </WizardRequest>; the reply is <WizardReply><Status>..</Status><Data>..</Data></WizardReply>,
 * and closing the socket ends it. "Ping" answers OK for the serial number and password the
 * stand-in was given; a request with another serial number is refused with the Status
 * SerialNumberError, one with another password with PasswordError (what SetupDataReceiverScreen
 * tells the user). Every other
 * Action (GetSetupCompanyDetails, GetSetupUsers, ...) answers the Data put for it with put(), or
 * an empty Data. The connector speaks TLS with the client key of res/raw, so start() takes the
 * server's key store and the trust store of the client key (res/raw server and servertruststore,
 * BKS) and their password.
 */
public class WizardStandIn implements Runnable {
    String serialNumber;
    String password;
    Hashtable data = new Hashtable();
    ServerSocket server = null;
    /** Every request received, in order: "Action SerialNumber". */
    public final Vector received = new Vector();

    public WizardStandIn(String serialNumber, String password) {
        this.serialNumber = serialNumber;
        this.password = password;
    }

    /** The contents of <Data> for an Action; for lists, one element per record. */
    public synchronized void put(String action, String dataXml) {
        data.put(action, dataXml);
    }

    public void start(int port, InputStream keyStore, InputStream trustStore, String storePassword) throws Exception {
        KeyStore keys = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        keys.load(keyStore, storePassword.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, storePassword.toCharArray());
        KeyStore trusted = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        trusted.load(trustStore, storePassword.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        socket.setNeedClientAuth(true);
        server = socket;
        Thread listener = new Thread(this, "WizardStandIn");
        listener.setDaemon(true);
        listener.start();
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (Exception e) {
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        while (!server.isClosed()) {
            Socket socket = null;
            try {
                socket = server.accept();
                socket.setSoTimeout(10000);
                // The connector keeps its side open until the reply ends, so the request ends
                // with its closing tag.
                InputStreamReader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
                StringBuilder request = new StringBuilder();
                char[] buffer = new char[1024];
                int n;
                while (request.indexOf("</WizardRequest>") < 0 && (n = in.read(buffer)) > 0) {
                    request.append(buffer, 0, n);
                }
                OutputStream out = socket.getOutputStream();
                out.write(reply(request.toString()).getBytes("UTF-8"));
                out.flush();
            } catch (Exception e) {
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    synchronized String reply(String request) {
        String action = Utility.getElement("Action", request);
        String serial = Utility.getElement("SerialNumber", request);
        received.add(action + " " + serial);
        if (!serialNumber.equals(serial) || !password.equals(Utility.getElement("Password", request))) {
            return "<WizardReply><Status>" + (serialNumber.equals(serial) ? "PasswordError" : "SerialNumberError") + "</Status></WizardReply>\n";
        }
        if (action.equals("Ping")) {
            return "<WizardReply><Status>OK</Status></WizardReply>\n";
        }
        String d = (String) data.get(action);
        return "<WizardReply><Status>OK</Status><Data>" + ((d == null) ? "" : d) + "</Data></WizardReply>\n";
    }
}
