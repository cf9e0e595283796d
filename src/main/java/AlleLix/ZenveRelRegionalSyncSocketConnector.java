/*
 * Sends regional sync commands to one peer store's server and hands back that server's answers.
 * The constructor fixes the peer address, port and mode. In secure mode it also builds one TLS
 * context from the client trust store and key store, and every later connection shares it. Each
 * public sync method wraps its arguments in tagged XML after a Command element and passes the text
 * to runCommand. runCommand gives the text to a fresh ZenveRelRegionalSyncRequestor, which calls
 * back into getConnection and raiseException.
 */
package AlleLix;

import MilaRa.ServerCore;

import accuservermobile.R;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client for another store's POS socket (a ZenveRelSocketConnector of its own server), used by the
 * regional sync. Each sync method builds a command for ZenveRelRegionalSyncRequestor, which sends it
 * as a POSServerRequest, and returns the reply XML (with its Status), or "<Status>FAILED</Status>".
 * Over TLS with the client key stores unless secure is false. Every request opens a new socket.
 */
public class ZenveRelRegionalSyncSocketConnector
{
    /**
     * Supplies the raw resources, the key store password and the error reporting used throughout
     * this class.
     */
    ServerCore core = null;
    int serverPort = 0;
    String serverAddress = "";
    boolean secure = true;
    /**
     * Built once by the constructor in secure mode; it stays null in plain mode or when building
     * it failed.
     */
    SSLContext ssl_ctx = null;

    public ZenveRelRegionalSyncSocketConnector(ServerCore core, int serverPort, String serverAddress, boolean secure)
    {
        this.core = core;
        this.serverPort = serverPort;
        this.serverAddress = serverAddress;
        this.secure = secure;

        if (secure)
        {
            try
            {
                KeyStore trustStore = KeyStore.getInstance("BKS");
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                InputStream trustIn = core.getServiceResources().openRawResource(R.raw.clienttruststore);
                // One password, read from the core's encoded key as UTF-8 text, opens both stores
                // and the private keys in the key store.
                String t = new String(core.getEncodedKey(), "UTF-8");
                try
                {
                    // The finally block closes the stream whether or not the load succeeds, so a
                    // wrong password or a damaged resource leaves no stream open.
                    trustStore.load(trustIn, t.toCharArray());
                }
                finally
                {
                    trustIn.close();
                }
                // The trust managers decide which server certificates the peer may present; the
                // key managers built below supply this side's client certificate.
                trustManagerFactory.init(trustStore);

                KeyStore privStore = KeyStore.getInstance("BKS");
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                InputStream in = core.getServiceResources().openRawResource(R.raw.client);
                try
                {
                    privStore.load(in, t.toCharArray());
                }
                finally
                {
                    in.close();
                }
                keyManagerFactory.init(privStore, t.toCharArray());

                ssl_ctx = SSLContext.getInstance("TLS");
                // A null random source lets the provider pick its default.
                ssl_ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            }
            catch (Exception err)
            {
                // ssl_ctx stays null: every secure getConnection then fails and returns null.
                core.raiseException(err);
            }
        }
    }

    /**
     * A new socket to the peer, with the given read timeout in milliseconds (0 waits with no
     * limit). Returns null when the peer cannot be reached.
     */
    public Socket getConnection(int timeout) throws Exception
    {
        Socket s = null;

        try
        {
            if (secure)
            {
                // Connects to the fixed address and port at once; a TLS handshake happens on the
                // first read or write.
                s = ssl_ctx.getSocketFactory().createSocket(serverAddress, serverPort);
            }
            else
            {
                s = SocketFactory.getDefault().createSocket(serverAddress, serverPort);
            }
        }
        catch (Exception err)
        {
            // Connection errors are reported here instead of thrown, so callers must check for
            // null.
            core.raiseException(err);
            return null;
        }

        s.setSoTimeout(timeout);

        return s;
    }

    public void raiseException(Exception e)
    {
        core.raiseException(e);
    }

    private String runCommand(String command)
    {
        // A new requestor for each command, so no state is carried from one sync to the next.
        ZenveRelRegionalSyncRequestor requestor = new ZenveRelRegionalSyncRequestor(this);
        requestor.processCommand(command);
        return requestor.getReply();
    }

    public String menuKeysSync(String menuKeys, String choicesKeys, String keyItems)
    {
        // Each argument goes between its tags as given, without escaping, so it must already be
        // valid XML content for that element; e.g. menuKeys "<Key>1</Key>" gives
        // "<MenuKeys><Key>1</Key></MenuKeys>".
        return runCommand("<Command>MenuKeysSync</Command>" +
                          "<MenuKeys>" + menuKeys + "</MenuKeys>" +
                          "<ChoicesKeys>" + choicesKeys + "</ChoicesKeys>" +
                          "<KeyItems>" + keyItems + "</KeyItems>");
    }

    public String itemsSync(String items, String followOns, String UOMs, String itemGroups, String salePrices,
                            String flexGroups, String flexGroupDetails, String noPartialQtys)
    {
        // All eight payloads go in one command, in this tag order.
        return runCommand("<Command>ItemsSync</Command>" +
                          "<Items>" + items + "</Items>" +
                          "<FollowOns>" + followOns + "</FollowOns>" +
                          "<UOMs>" + UOMs + "</UOMs>" +
                          "<ItemGroups>" + itemGroups + "</ItemGroups>" +
                          "<SalePrices>" + salePrices + "</SalePrices>" +
                          "<FlexGroups>" + flexGroups + "</FlexGroups>" +
                          "<FlexGroupDetails>" + flexGroupDetails + "</FlexGroupDetails>" +
                          "<NoPartialQtys>" + noPartialQtys + "</NoPartialQtys>");
    }

    public String priceLevelsSync(String priceLevels)
    {
        // The remaining sync methods follow the same pattern with one payload each.
        return runCommand("<Command>PriceLevelsSync</Command><PriceLevels>" + priceLevels + "</PriceLevels>");
    }

    public String customerTermsSync(String customerTerms)
    {
        return runCommand("<Command>CustomerTermsSync</Command><CustomerTerms>" + customerTerms + "</CustomerTerms>");
    }

    public String remoteDisplaysSync(String remoteDisplays)
    {
        return runCommand("<Command>RemoteDisplaysSync</Command><RemoteDisplays>" + remoteDisplays + "</RemoteDisplays>");
    }

    public String compReasonsSync(String compReasons)
    {
        return runCommand("<Command>CompReasonsSync</Command><CompReasons>" + compReasons + "</CompReasons>");
    }

    public String userGroupsSync(String userGroups)
    {
        return runCommand("<Command>UserGroupsSync</Command><UserGroups>" + userGroups + "</UserGroups>");
    }
}
