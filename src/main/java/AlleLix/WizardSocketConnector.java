/*
 * Client side of a TLS link to the wizard host. The constructor builds an SSLContext from the
 * client key and trust stores bundled as raw resources, then stores the core, host and port. Each
 * request method formats a WizardRequest XML with an action, serial number and password, opens a
 * fresh socket with getConnection, sends it through sendRequest and returns the reply text.
 * Failures are passed to core.raiseException, and the request methods then return an empty string
 * instead of throwing.
 */
package AlleLix;

import MilaRa.ServerCore;
import MilaRa.Utility;

import accuservermobile.R;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class WizardSocketConnector
{
	ServerCore core = null;
    int wizardPort = 0;
    String wizardHost = "";
    Thread listenerThread = null;
    /**
     * Chooses TLS sockets from ssl_ctx when true and plain sockets when false.
     */
    boolean secure = true;
    /**
     * Stays null when the constructor fails to load the stores or build the context.
     */
    SSLContext ssl_ctx = null;
    
    public WizardSocketConnector(ServerCore c, String host, int port)
    {

    		InputStream trustIn = null;
    		InputStream in = null;
    		try
    		{
				KeyStore trustStore = KeyStore.getInstance("BKS");
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustIn = c.getServiceContext().getResources().openRawResource(R.raw.clienttruststore);
				// The same password, the core's encoded key read as UTF-8, opens the trust store,
				// the key store and the private keys.
				String t = new String (c.getEncodedKey(), "UTF-8");
				trustStore.load(trustIn, t.toCharArray());
				
				trustManagerFactory.init(trustStore);
				
				KeyStore privStore = KeyStore.getInstance("BKS");
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				in = c.getServiceContext().getResources().openRawResource(R.raw.client);
				privStore.load(in, t.toCharArray());
				
				keyManagerFactory.init(privStore, t.toCharArray());
				
				ssl_ctx = SSLContext.getInstance("TLS");
		        ssl_ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
    		}
    		catch (Exception err)
    		{
    			// The parameter c is used because the core field is not assigned until after this
    			// block; after a failure the object is still built with core, host and port set,
    			// but ssl_ctx stays null.
    			c.raiseException(err);
    		}
    		finally
    		{
    			// Both streams are closed whether or not loading succeeded, and a failure to close
    			// is ignored.
    			try { if (trustIn != null) trustIn.close(); } catch (Exception e) { }
    			try { if (in != null) in.close(); } catch (Exception e) { }
    		}
			    	
    	core = c;
    	wizardHost = host;
    	wizardPort = port;
    }
	
	public Socket getConnection(int timeout) throws Exception
	{
		Socket socket = null;
		SSLSocket ss = null;
		
		// createSocket either returns a connected socket or throws, so one pass ends the loop; a
		// throw is reported and turned into a null return.
		while (socket == null)
		{
			try
			{
				if (secure)
				{
					// With ssl_ctx null this throws a NullPointerException, which takes the same
					// report-and-return-null path.
					ss = (SSLSocket) ssl_ctx.getSocketFactory().createSocket(wizardHost, wizardPort);
					socket = ss;
				}
				else
				{
					socket = SocketFactory.getDefault().createSocket(wizardHost, wizardPort);
				}
			}
			catch (Exception err)
			{
				core.raiseException(err);
				return null;
			}
	
			if (socket != null)
			{
				// The timeout is the read timeout in milliseconds: 0 waits without limit, as the
				// setup requests use, while pingWizard passes 5000 so a read on this socket times
				// out after five seconds.
				socket.setSoTimeout(timeout);
				if (socket.isInputShutdown())
				{
					System.out.println("down");
				}
			}
		}
		
		return socket;
	}
	
	/**
	 * Needs a connected socket; a null from getConnection makes this throw. The read closes the
	 * socket, so each socket serves one request.
	 */
	public String sendRequest(Socket socket, String message) throws Exception
	{
		try
		{
		BufferedOutputStream oos = new BufferedOutputStream(socket.getOutputStream());
		OutputStreamWriter outs = new OutputStreamWriter(oos, "UTF8");
		outs.write(message);
			
		// The writer buffers, so the flush is what puts the request on the wire before the reply
		// is read.
		outs.flush();
		
		Utility utility = new Utility();
		return utility.readSocketBytes(socket, "WizardRequest");
		}
		catch (Exception err)
		{
			if (socket != null)
			{
				try { socket.close(); } catch (Exception e) { }
			}
			// Rethrows after closing, so each caller decides how to report the failure.
			throw err;
		}
	}
	
	public String getSetupCompanyDetails(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupCompanyDetails</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// Timeout 0 means the read waits until the wizard replies or closes; a null from
			// getConnection ends with the error raised to the core and the empty string returned.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}

	public String pingWizard(String sn, String pwd)
			throws InterruptedException
		{
			String resp = "";
			StringBuilder message = new StringBuilder("<WizardRequest>")
	    			.append("<Action>Ping</Action>")
	    			.append("<SerialNumber>" + sn + "</SerialNumber>")
	    			.append("<Password>" + pwd + "</Password>")
	    			.append("</WizardRequest>");
			
			try
			{
				resp = sendRequest(getConnection(5000), message.toString());
			}
			catch (Exception err)
			{
				core.raiseException(err);
			}
			// Only the Status element of the reply is returned; a null or empty reply, including
			// after any failure, gives the empty string.
			if (resp != null && !resp.isEmpty())
				resp = Utility.getElement("Status", resp);
			else
				resp = "";
			
			return resp;
		}

	public String getSetupFoodService(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupFoodService</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// Same request shape as getSetupCompanyDetails with GetSetupFoodService as the action;
			// the raw reply is returned unparsed.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}
	
	public String getSetupRoomTableData(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupRoomTableData</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// Room and table data come back as the raw reply, or the empty string when any step
			// fails.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}

	public String getSetupRetailData(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupRetailData</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// Retail data uses the same fresh-socket, no-timeout request as the other setup calls.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}

	public String getSetupUserGroups(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupUserGroups</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// User groups are fetched on their own connection, since each socket serves one
			// request.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}

	public String getSetupUsers(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupUsers</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// Users are requested separately from their groups, each with its own socket.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}

	public String getSetupStationsData(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupStationsData</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// Station data comes back as the raw reply, or the empty string on failure.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}

	public String getSetupReceiptDetails(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupReceiptDetails</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// Receipt details follow the same single-request pattern with no read timeout.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}

	public String getSetupProductLines(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupProductLines</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		
		String data = "";
		
		try
		{
			// Product lines come back as the raw reply; errors go to the core and leave the empty
			// string.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}

	public String getSetupItems(String sn, String pwd)
		throws InterruptedException
	{
		StringBuilder message = new StringBuilder("<WizardRequest>")
    			.append("<Action>GetSetupItems</Action>")
    			.append("<SerialNumber>" + sn + "</SerialNumber>")
    			.append("<Password>" + pwd + "</Password>")
    			.append("</WizardRequest>");
		String data = "";
		try
		{
			// Items are fetched like the other setup data: no read timeout, and an empty string
			// when any step fails.
			data = sendRequest(getConnection(0), message.toString());
		}
		catch (Exception err)
		{
			core.raiseException(err);
		}
		
		return data;
	}
	
}
