/*
 * Runs the TLS WebSocket server for this module and sends text out to the core. initialize reads
 * the port, builds the connector under the object lock and starts a thread whose startup loads the
 * key stores, builds a TLSv1.2 context and starts the server unless shutDown has already set
 * stopped. Replies stored by setReply are taken once by getClientReply or polled by waitForReply.
 * Each send method wraps its text in a POSServerReply XML block for the connector and passes any
 * failure to core.raiseException.
 */
package AlleLix;

import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.WebSocketHostBase;

import accuservermobile.R;

import android.content.res.Resources;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

/**
 * Hosts the TLS WebSocket server on the module's Port (41000 when it has none), forwards its text to
 * the core, and keeps client replies keyed by guid until they are read.
 */
public class WebSocketHost implements ServerObject, WebSocketHostBase
{
	ServerCore core = null;
	WebSocketConnector webSocket = null;
	/**
	 * Replies keyed by guid; null until the first setReply, and getClientReply removes each entry
	 * as it reads it, so a reply is returned only once.
	 */
	Hashtable clientReplies = null;
	int port = 41000;
	/**
	 * Set by shutDown and cleared by initialize; read under the object lock so that startup does
	 * not start a server that shutDown has already stopped.
	 */
	boolean stopped = false;
	
	public void initialize(ServerCore c, Hashtable d)
	{
		core = c;
		String p = (String) d.get("Port");
		// The Port entry is trimmed and parsed, so " 42000 " gives 42000; a missing or empty entry
		// keeps 41000, and a non-numeric one throws NumberFormatException out of initialize.
		if (p != null && !p.isEmpty())
			port = Integer.parseInt(p.trim());
		synchronized (this)
		{
			stopped = false;
			webSocket = new WebSocketConnector(port, this);
		}
		// the secure socket server is brought up on its own thread
		StartWebSocketConnector start = new StartWebSocketConnector();
		start.start();
		// Registered right after the thread starts, so the core can call this host before startup
		// has started the socket server.
		core.setWebSocketHost(this);
	}
	
    public void output(String text)
    {
    	core.input(text);
    }
	
	class StartWebSocketConnector extends Thread
	{
		public void run() {
			startup();
		}
	}
	
	public void startup()
	{
		System.out.println("WebSocketHost Starting");
		output("WebSocketHost Starting");
		
		try
		{
			KeyStore trustStore = KeyStore.getInstance("BKS");
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			Resources res = core.getServiceResources();
			InputStream trustIn = res.openRawResource(R.raw.servertruststore);
			// One password, the core's encoded key read as UTF-8, opens both stores and the
			// private keys.
			String t = new String (core.getEncodedKey(), "UTF-8");
			try { trustStore.load(trustIn, t.toCharArray()); } finally { trustIn.close(); }
			trustManagerFactory.init(trustStore);
			
			KeyStore privStore = KeyStore.getInstance("BKS");
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			InputStream in = res.openRawResource(R.raw.server);
			try { privStore.load(in, t.toCharArray()); } finally { in.close(); }
			keyManagerFactory.init(privStore, t.toCharArray());
			
			SSLContext sslCtx = SSLContext.getInstance("TLSv1.2");
	        // The key managers present this server's key and the trust managers check peer
	        // certificates against the trust store; a null random source makes the context use its
	        // default.
	        sslCtx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
	        
	        webSocket.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslCtx));
	        // A shutDown that runs at any point before this block leaves stopped true, so the
	        // server is then never started.
	        synchronized (this)
	        {
	        	if (!stopped)
	        		webSocket.start();
	        }
	        webSocket.setConnectionLostTimeout(300);
		}
		catch (Exception e)
		{
			// Any failure while loading stores or building the context reaches the core, and the
			// socket server is then not started.
			e.printStackTrace();
			core.raiseException(e);
		}
		
        
		
	}
	
	/**
	 * Stops the socket server when the core stops its modules, so that the server started again
	 * can listen on the port.
	 */
	public void shutDown()
	{
		try
		{
			synchronized (this)
			{
				stopped = true;
				if (webSocket != null)
					webSocket.stop();
			}
		}
		catch (Exception e)
		{
			core.raiseException(e);
		}
	}
	
    public String getClientReply(String guid)
    {
    	if (clientReplies == null)
    		return null;
    	
    	String reply = (String) clientReplies.get(guid);
    	clientReplies.remove(guid);
    	
    	return reply;
    }

	public void setReply(String guid, String data)
	{
		if (clientReplies == null)
			clientReplies = new Hashtable();
		
		clientReplies.put(guid, data);
	}

    // polls for a reply once a second, giving up after 30 tries
    public String waitForReply(String guid)
    {
    	boolean needToWait = true;
    	int maxTry = 30;
    	String reply = "";
    	
    	while (needToWait)
    	{
	    	// Trace with no reply: the loop reads 30 times and sleeps 29 times between reads,
	    	// about 29 seconds, then returns the last read, null or an empty string; a stored
	    	// empty string counts as no reply.
	    	reply = getClientReply(guid);
	    	
	    	if (reply != null && !reply.isEmpty())
	    	{
	    		needToWait = false;
	    	}
	    	else
	    	{
	    		maxTry--;
	    		
	    		if (maxTry <= 0)
	    			break;
	    		
	    		try {	Thread.sleep(1000);		} catch (InterruptedException e) {	}
	    	}
    	}
    	return reply;
    }
	
	public void sendMessage(String terminalIP, String request, String message, String guid)
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append("<POSServerReply>\n");
			sb.append("  <Request>" + request + "</Request>\n");
			// The guid goes in the Status element here; sendAllPOSMessage puts a fixed OK there
			// instead.
			sb.append("  <Status>" + guid + "</Status>\n");
			sb.append("  <Message>" + message + "</Message>\n");
			sb.append("</POSServerReply>\n");
						
			webSocket.sendTo(terminalIP, sb.toString());
		}
		catch (Exception ex)
		{
			core.raiseException(ex);
		}
	}

	public void sendAllPOSMessage(String message)
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append("<POSServerReply>\n");
			sb.append("  <Request>ShowMessage</Request>\n");
			sb.append("  <Status>OK</Status>\n");
			sb.append("  <Message>" + message + "</Message>\n");
			sb.append("</POSServerReply>\n");
			
			webSocket.sendAllPOSMessage(sb.toString());
		}
		catch (Exception ex)
		{
			core.raiseException(ex);
		}
	}
	
	public void sendAdapterMessage(String message)
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append("<POSServerReply>\n");
			sb.append("  <Message>" + message + "</Message>\n");
			sb.append("</POSServerReply>\n");
			
			// Adapter messages carry only the Message element, with no Request or Status.
			webSocket.sendAdapterMessage(sb.toString());
		}
		catch (Exception ex)
		{
			core.raiseException(ex);
		}
	}

	
	public String getHash(String text)
	{
		return text;
	}

	public void handleException(Exception ex)
	{
		
	}
	
	
}
