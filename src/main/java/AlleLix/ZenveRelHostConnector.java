/*
 * Keeps a TLS WebSocket connection to a host endpoint whose path is built from a base URI, the
 * core's serial number and the Android device id, and keeps reconnecting after losses. initialize
 * starts a thread that waits for registration, then runs a blocking connect loop that retries
 * every minute. Outgoing data passes through send, which forwards ordinary data only while
 * connected and treats three control markers as orders to stop, disable or delay retrying. Each
 * incoming message gets its own handler thread. The volatile flags connected, disableRetry and
 * delayRetry coordinate the start thread, the library's callback threads and the one-hour reset
 * thread.
 */
package AlleLix;

import MilaRa.ZenveRelHostConnectorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import accuservermobile.R;

import android.content.res.Resources;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Is registered with the core through setHostConnector once a connection succeeds, so the core can
 * route outgoing data to send.
 */
public class ZenveRelHostConnector implements ServerObject, ZenveRelHostConnectorBase
{
    /**
     * Replaced by a new client on every connection attempt, so close() and send() act on the
     * client of the latest attempt.
     */
    HostWebSocket webSocket = null;
    
    ServerCore core = null;

    /**
     * Base endpoint; each attempt appends two path segments, base + "/" + serialNumber + "/" +
     * machineId.
     */
    String webSocketUri = "wss://sync-host.example:40000";
    
    /**
     * Both stay null until StartHostWebSocketClient has seen registration and non-empty values,
     * and they are written there before any connection attempt reads them.
     */
    String serialNumber = null, machineId = null;
    
    /**
     * Volatile because several threads read and write them: connected gates send and every retry
     * loop, disableRetry ends onClose's reconnect loop, and delayRetry makes connect attempts
     * return at once and onClose idle.
     */
    volatile boolean connected = false, disableRetry = false, delayRetry = false;

    /**
     * Copies an optional "Uri" entry from initData over the default endpoint, then returns at
     * once; the connection is made on another thread, so no connection exists yet when this
     * returns.
     */
    @Override
    public void initialize(ServerCore core, Hashtable initData)
    {
        this.core = core;

        String uri = null;
        
        if (initData != null)
        {
            uri = (String)initData.get("Uri");
        }
        
        if (uri != null)
        {
            webSocketUri = uri;
        }
        
        new StartHostWebSocketClient(core).start();
    }
    
    @Override
    public void output(String message)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Checks data for the markers in a fixed order: refused, then disabled, then delayed. A
     * message holding more than one is handled by the first that matches, and only data holding
     * none of them reaches the socket.
     */
    @Override
    public void send(String data)
    {
       //find the constant in the 'data'
       if (data.contains("HostConnectionRefused"))
       {
          core.input("Disabling Host Connection Retry because Connection was Refused");
          // Set before close() so the onClose that the close triggers sees disableRetry and skips
          // its reconnect loop; only DelayedConnectionResetThread clears it again.
          disableRetry = true;
          
            try
            {
                webSocket.close();
            }
            catch (Exception x)
            {
                core.raiseException(x);
            }
       }
       else
       {
           if (data.contains("HostConnectionDisabled"))
           {
               core.input("Deactivating Host Connection Retry because Connection was Disabled");
               // Same effect as the refused case; only the logged text differs.
               disableRetry = true;
               
                try
                {
                    webSocket.close();
                }
                catch (Exception x)
                {
                    core.raiseException(x);
                }
           }
           else
           {
               if (data.contains("HostConnectionDelayed"))
               {
                   core.input("Delaying Host Connection Retry for 1 hour");
                   // delayRetry is set before close() so onClose only idles instead of
                   // reconnecting. The thread started next clears delayRetry and disableRetry after one hour.
                   delayRetry = true;
                   
                    startDelayedConnectionResetThread();
                    
                    try
                    {
                        webSocket.close();
                    }
                    catch (Exception x)
                    {
                        core.raiseException(x);
                    }
               }
               else
               {
                    // Ordinary data sent while not connected is dropped without any log entry.
                    if (connected)
                    {
                        webSocket.send(data);
                    }
               }
           }
       }
    }
    
    /**
     * Reads the Android secure ANDROID_ID setting through the service context's content resolver;
     * it becomes the last path segment of the endpoint.
     */
    private String getServerDeviceId()
    {
        String deviceIdentity = null;
            
        deviceIdentity = Settings.Secure.getString(core.getServiceContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return(deviceIdentity);
    }
    
    /**
     * Called from onClose; it blocks that callback thread until a connection succeeds, or returns
     * at once if delayRetry is set.
     */
    public void restartHostWebSocketClient()
    {
        startHostWebSocketClient();
    }
    
    /**
     * Loops until a connection succeeds: each pass builds a new client, loads the client keys and
     * the trusted certificates from two raw BKS resources, and connects over TLS. Each failure is
     * logged by its kind and followed by a one-minute sleep. delayRetry is checked only once on
     * entry, so setting it while the loop runs does not end the loop.
     */
    public void startHostWebSocketClient()
    {
        String uri;
       
       if (!delayRetry)
       {   
            while (!connected)
            {
                
            try
            {
                uri = webSocketUri + "/" + serialNumber + "/" + machineId;

                webSocket = new HostWebSocket(new URI(uri));

                Resources resources = core.getServiceResources();

                String keystorePassword = "KEYSTORE_PASSWORD";

                // The same KeyStore object first holds the client key material and is reloaded
                // with the trust store contents further down, so the key manager factory has to be
                // initialized before that reload.
                KeyStore keyStore = KeyStore.getInstance("BKS");

                InputStream resourceInput = resources.openRawResource(R.raw.hostkeystore);

                InputStream truststoreInputStream = resources.openRawResource(R.raw.hosttruststore);

                keyStore.load(resourceInput, keystorePassword.toCharArray());

                resourceInput.close();

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                keyManagerFactory.init(keyStore, keystorePassword.toCharArray());

                // This trust factory is initialized again after the key store is reloaded from the
                // trust store, and getTrustManagers is only called after that second init.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                trustManagerFactory.init(keyStore);

                keyStore.load(truststoreInputStream, keystorePassword.toCharArray());

                truststoreInputStream.close();

                trustManagerFactory.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");

                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

                // Sets the process-wide default factory, so every later HttpsURLConnection in the
                // process uses this context too, not only the WebSocket.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                SSLSocketFactory sf = sslContext.getSocketFactory();

                // createSocket() with no arguments returns an unconnected socket; the client uses
                // it for the connection that connectBlocking opens.
                webSocket.setSocket(sf.createSocket());

                // onOpen may already have set connected during the handshake, so both places set
                // it; the else branch logs only when neither did.
                if (webSocket.connectBlocking())
                {
                    connected = true;
                    core.setHostConnected(true);
                    core.input(String.format("Connected with the ZenveRelCloud on %s", uri));
                    core.setHostConnector(this);
                }
                else if (!connected)
                {
                    core.input(String.format("Could not establish connection with the ZenveRelCloud on %s", uri));
                }
            }
            catch (URISyntaxException e)
            {
                core.input("The given URI for the proxy server is invalid");
            }
            catch (KeyStoreException e)
            {
                core.input("Could not load the key store for a secure connection with the proxy server");
            }
            catch (UnknownHostException e)
            {
                core.input(String.format("Could not establish connection with ZenveRelHost on %s", webSocketUri + "/" + serialNumber + "/" + machineId));
            }
            catch (IOException e)
            {
                // String.valueOf turns a null message into "null", so the check cannot throw. A
                // refused connection is logged as a host failure, and any other IOException as a
                // key store file problem, because reading the raw resources raises IOException as
                // well.
                if (String.valueOf(e.getMessage()).contains("Connection refused: connect"))
                {
                    core.input(String.format("Could not establish connection with ZenveRelHost on %s", webSocketUri + "/" + serialNumber + "/" + machineId));
                }
                else
                {
                    core.input("Could not load the key store file for a secure connection with the proxy server");
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                core.input("Invalid encryption algorithm for secure connection with the proxy server");
            }
            catch (CertificateException e)
            {
                core.input("Invalid certificate for a secure connection with the proxy server");
            }
            catch (UnrecoverableKeyException e)
            {
                core.input("Unrecoverablel key for a secure connection with the proxy server");
            }
            catch (KeyManagementException e)
            {
                core.input("Unable to load key store management for a secure connection with the proxy server");
            }
            catch (InterruptedException e)
            {
                if (!String.valueOf(e.getMessage()).contains("Connection refused: connect"))
                {
                    core.input("Connection with secure proxy server interrupted");
                }
            }
            
            // One-minute pause between attempts; an interrupt only cuts the pause short, and the
            // loop then tries again.
            if (!connected)
            {
                core.input("Starting ZenveRelHost connection retry");
                
                try
                {
                    Thread.sleep(60000);
                }
                catch (Exception x)
                {
                }
            }
            
        } //while !connected
     } //if !delayRetry
    }
    
    /**
     * An inner class, so its callbacks share the outer flags, core and identifiers with the
     * connect loop.
     */
    class HostWebSocket extends WebSocketClient
    {
        public HostWebSocket(URI uri) 
        {
            super(uri);
            
            // In the WebSocket library a value of 0 turns the lost-connection check off; the
            // second call leaves it on with a 300-second interval.
            setConnectionLostTimeout(0);
            setConnectionLostTimeout(300);
        }

        @Override
        public void onOpen(ServerHandshake sh) 
        {
           connected = true;
           
           core.setHostConnected(true);   
           
           System.out.println("ZenveRel on open");
        }

        @Override
        public void onMessage(String string) 
        {
            // Every message is handled on a new thread with the current serial number and device
            // id, so several messages can be processed at the same time.
            new HostRequestHandler(core, serialNumber, machineId, string).start();
        }

        /**
         * Acts only if the connection was open; a close from an attempt that never reached onOpen
         * does nothing, which keeps failed attempts from starting nested retry loops. The loop
         * runs on this client's callback thread and blocks it until the connection is back or
         * retry is disabled.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) 
        {
            if (connected)
            {
               connected = false;
               
               // Host sync is turned off before the core is told the connection is gone.
               core.disableHostSync();
               
               core.setHostConnected(false);
            
               core.addToLog("ZenveRelHost connection lost");
            
               //keep trying to connect until connected or retry is disabled
               while (!connected && !disableRetry)
               {
                if (!delayRetry)
                {
                 core.addToLog("Retrying ZenveRelHost connection every 15 seconds");
                 // 60000 ms taken in 15000 ms steps gives at most four restart calls per pass,
                 // with timeLeft at 45000, 30000, 15000 and 0. A restart returns only once
                 // connected or delayed, so the next step usually breaks out.
                 int timeLeft = 60000;
                 
                for (; timeLeft > 0;)
                {   
                    try
                    {
                        Thread.sleep(15000);
                        
                        timeLeft -= 15000;
                    
                        if (!connected && !disableRetry)
                        {
                          restartHostWebSocketClient();
                        }
                        else
                        {
                            break;
                        }
                    }
                    catch (Exception x)
                    {
                        break;
                    }
                }
                }
                else
                {
                    // While delayed, the loop wakes every 15 seconds to check the flags again,
                    // until the reset thread clears delayRetry.
                    try
                    {
                        Thread.sleep(15000);
                    }
                    catch (Exception x)
                    {
                    }
                }
               }
            }
        }

        /**
         * Sorts the error into four known cases by its message text or class name, logs each with
         * the endpoint, and sleeps one minute on the callback thread; any other error also goes to
         * raiseException. A null message makes contains throw, and the outer catch then reports
         * and sleeps in the same way.
         */
        @Override
        public void onError(Exception exception) 
        {
          try   
          {
            // toString() on a Class gives "class " plus the full name, e.g. "class
            // java.net.UnknownHostException", which the substring check further down matches.
            String errorClass = exception.getClass().toString();
            
            if (exception.getMessage().contains("Connection refused: connect"))
            {
               core.addToLog(String.format("Could not establish connection with ZenveRelHost on %s - Connection refused", webSocketUri + "/" + serialNumber + "/" + machineId));
               core.addToLog("Retrying ZenveRelHost connection in 1 minute");
               
               try
               {
                 Thread.sleep(60000);
               }
               catch (Exception x)
               {
                   
               }
            }
            else
            {
                if (exception.getMessage().contains("Connection timed out"))
                {
                    core.addToLog(String.format("Could not establish connection with ZenveRelHost on %s - Connection timed out", webSocketUri + "/" + serialNumber + "/" + machineId));
                    core.addToLog("Retrying ZenveRelHost connection in 1 minute");
            
                    try
                    {
                        Thread.sleep(60000);
                    }
                    catch (Exception x)
                    {
                    
                    }
                }
                else
                {
                    if (exception.getMessage().contains("Socket closed"))
                    {
                        core.addToLog(String.format("Could not establish connection with ZenveRelHost on %s - Socket was already closed", webSocketUri + "/" + serialNumber + "/" + machineId));
                        core.addToLog("Retrying ZenveRelHost connection in 1 minute");
            
                        try
                        {
                            Thread.sleep(60000);
                        }
                        catch (Exception x)
                        {
                    
                        }
                    }
                    else
                    {
                        if (errorClass.contains("UnknownHostException"))
                        {
                            core.addToLog(String.format("Could not establish connection with ZenveRelHost on %s - UnknownHostException", webSocketUri + "/" + serialNumber + "/" + machineId));
                            core.addToLog("Retrying ZenveRelHost connection in 1 minute");
            
                            try
                            {
                                Thread.sleep(60000);
                            }
                            catch (Exception x)
                            {
                    
                            }
                        }
                        else
                        {
                            core.raiseException(exception);
                    
                            core.addToLog("Uncaught AccuPOS Host Exception: " + exception.getMessage());
                            core.addToLog("Retrying ZenveRelHost connection in 1 minute");
        
                            try
                            {
                                Thread.sleep(60000);
                            }
                            catch (Exception x)
                            {
                            }
                        }
                    }
                }
            }
        }
        catch (Exception x)
        {
            core.raiseException(x);
            
            core.addToLog("Uncaught AccuPOS Host Exception: " + x.getMessage());
        
            try
            {
                Thread.sleep(60000);
            }
            catch (Exception y)
            {
            }
        }
      }
    }
    
    /**
     * Polls every 2 seconds until the core reports registration and both the serial number and the
     * device id are non-empty, then stores them and runs the blocking connect loop on this same
     * thread.
     */
    class StartHostWebSocketClient extends Thread
    {
        ServerCore core = null;
        
        public StartHostWebSocketClient(ServerCore core)
        {
            this.core = core;
        }
        
        @Override
        public void run()
        {
            String sn = "", mid = "";
            boolean ready = false;
            
            while (!ready)
            {
                 if (core.isRegistered())
                 {
                     sn = core.getSerialNumber();
            
                     mid = getServerDeviceId();
                
                     if (!sn.isEmpty() && !mid.isEmpty())
                     {
                         ready = true;
                     }
                 }
                 
                 try
                 {
                     // The sleep also runs on the pass that sets ready, so the first connection
                     // attempt comes at least 2 seconds after the values are found.
                     Thread.sleep(2000);
                 }
                 catch (InterruptedException e)
                 {

                 }
            }

            serialNumber = sn;
            machineId = mid;
            
            startHostWebSocketClient();
        }
    }

    /**
     * Each call starts its own one-hour timer, so repeated delay notices leave several timers
     * running and the first to finish clears both flags.
     */
    void startDelayedConnectionResetThread()
    {
        new DelayedConnectionResetThread().start();
    }
    
/**
 * Sleeps one hour, then clears delayRetry and disableRetry. An interrupt ends the sleep early and
 * still clears them.
 */
class DelayedConnectionResetThread extends Thread
{
    @Override
    public void run()
    {
        try
        {
          Thread.sleep(3600000); //1 hour, 3600000 millisecs
        }
        catch (Exception x)
        {
        }
        
        // Once this is false, an onClose loop idling in its delay branch goes back to reconnect
        // attempts at its next 15-second check, and clearing disableRetry lets later closes retry
        // again.
        delayRetry = false;
        disableRetry = false;
    }
}
}
