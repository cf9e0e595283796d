/*
 * Settles previously authorized card tenders for a closed shift (z number) by sending each one, or
 * one batch, to whichever card processor the Cards configuration selects. The server core calls
 * initialize to hand over settings and register this object, then calls processPostAuth, which
 * loads the shift's tender records and routes them to a processor-specific builder. Each builder
 * sends its request through one of the HTTP helpers and usually rewrites the host reply as a small
 * XML_FILE block with TROUTD, RESULT and AUTH_CODE. processPostAuth reads RESULT from that block
 * to mark each tender settled or failed and to send failure emails. The shared cards object
 * supplies host, credentials, logging and element extraction to every step.
 */
package DalneNia;

import MilaRa.CardPostAuthBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import Cards.CardsUtilities;
import Cards.Cards;
import Cards.SageResponse;

import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Tender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Acts both as a server plug-in (ServerObject) and as the post-auth handler the core calls at
 * shift close (CardPostAuthBase).
 */
public class CardPostAuthProcessor implements ServerObject, CardPostAuthBase
{
	/**
	 * Assigned only in initialize, so any method that uses core must run after initialize.
	 */
	ServerCore core = null;
	/**
	 * Recipient list for SendEmailThread, split from the Email setting; it stays null when that
	 * setting is missing or empty.
	 */
	String[] emailAddresses = null;
	/**
	 * Created in the constructor and shared by every request builder for configuration, logging
	 * and exception reporting; it stays null if construction of Cards throws.
	 */
	Cards cards = null;
	
	/**
	 * Sent unchanged as the Version element of each TSYS request.
	 */
	String TSYSVersion = "000000|001";
	/**
	 * Used as the Memo element in the Mercury lookup and MToken requests; the plain Mercury adjust
	 * request writes its own literal memo instead.
	 */
	String mercuryVersion = "AccuPOS v1.5";
	/**
	 * Set from the NoTimeLimit setting; only the SHVA batch branch of processPostAuth checks it to
	 * skip the seven-day age cutoff.
	 */
	boolean noTimeLimit = false;
	
	/**
	 * Cards is loaded here, before initialize, so core is still null and any load failure only
	 * prints a stack trace.
	 */
	public CardPostAuthProcessor()
	{
		loadCards();
	}
	
	/**
	 * Swallows a failure from the Cards constructor, leaving cards null, and reports it through
	 * core when core has already been set.
	 */
	public void loadCards()
	{
		try
		{
			cards = new Cards();
		}
		catch (Exception e){if (core != null) core.raiseException(e); else e.printStackTrace();}
	}

	@Override
	public void initialize(ServerCore core, Hashtable settings) 
	{
		// Must be assigned before setCardPostAuthProcessor below, because the core may call back
		// into methods that use it.
		this.core = core;
		String eMails = (String)settings.get("Email");
		
		// A value such as "first;second" becomes two recipients; a trailing semicolon adds no
		// empty entry, because String.split drops trailing empty strings.
		if(eMails != null && !eMails.isEmpty())
			emailAddresses = eMails.split(";");
		
		// Any case of "true" turns the limit off; a missing key or any other value leaves it on.
		String noTime = (String)settings.get("NoTimeLimit");
		
		if(noTime != null && noTime.equalsIgnoreCase("TRUE"))
			noTimeLimit = true;
		
		// Registers this object with the core so that the core's post-auth step reaches
		// processPostAuth.
		this.core.setCardPostAuthProcessor(this);
	}
	
	/**
	 * Forwards text to the core's input channel, the same channel processPostAuth uses for its
	 * start and exit notices.
	 */
	@Override
	public void output(String msg) 
	{
		core.input(msg);
	}
	



    /**
     * Posts a UTF-8 body over HTTPS and returns the whole reply decoded as UTF-8; it is used only
     * when cards.config.usingAltHost is set, and a timeout of 0 means no limit on connect or read.
     */
    public String sendHttpsCertPost(String urlString, String xmlToSend, int timeout, boolean dumpMessage) throws IOException, NoSuchAlgorithmException, KeyManagementException
    {
        boolean needToClose = false;
        InputStream inResponse = null;
        OutputStream outRequest = null;
        OutputStream bais = null;
        
        try
        {
            if (dumpMessage) 
            {
                System.out.println("URL: " + urlString);
                System.out.println("Send to host: " + xmlToSend.length() + " bytes");
            }

            // The body is turned into bytes before connecting, so an encoding failure happens
            // before any network work.
            byte[] bufHttpRequest = xmlToSend.getBytes("UTF-8");
            byte[] buf = null;

            // use the default trust managers so the server certificate is validated
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            // setDefaultSSLSocketFactory is JVM-wide, so every HttpsURLConnection opened after
            // this call, anywhere in the process, uses this context.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            
            URL url = new URL(urlString);
            System.out.println("Attempting to connect ");
            HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
            System.out.println("Connected ");
            // Set only once a connection object exists, so a bad URL skips the stream cleanup in
            // finally.
            needToClose = true;

            // The same millisecond value limits both the connect and the read;
            // processCreditSalePostAuth passes 45000, which is 45 seconds.
            huc.setReadTimeout(timeout);
            huc.setConnectTimeout(timeout);
            huc.setDoInput(true);
            huc.setDoOutput(true);
            huc.setUseCaches(false);
            // The agent string ends with the version reported by cards, so cards must be non-null
            // here.
            huc.setRequestProperty("User-Agent", "AccuPOS Cards" + cards.getVersion());
            huc.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

            // send request to host
            outRequest = huc.getOutputStream();
            outRequest.write(bufHttpRequest);
            outRequest.flush();

            // read response
            StringBuffer sbHttpResponse = new StringBuffer();
            buf = new byte[1024];
            
            inResponse = huc.getInputStream();
            bais = new ByteArrayOutputStream();
            int size = inResponse.read(buf);
            // read returns -1 at end of stream, which ends the loop; every chunk is buffered first
            // so that a multi-byte UTF-8 character split across two reads is still decoded
            // correctly.
            while (size > 0)
            {
                // if the size smaller than 1024 bytes
                // we don't convert the unused part.
                bais.write(buf, 0, size);

                size = inResponse.read(buf);
            }
            // Decoding happens once over the complete byte array, never per 1024-byte chunk.
            sbHttpResponse.append(new String(((ByteArrayOutputStream) bais).toByteArray(), "UTF-8"));

            String httpResponse = sbHttpResponse.toString();

            if (dumpMessage) 
            {
                System.out.println("Receive from host:\r\n" + httpResponse);
            }

            return httpResponse;
        }
        finally 
        {
            // Each stream is closed in its own try, so a failure closing one still lets the others
            // close, and close errors never hide the return value or the original exception.
            if (needToClose) 
            {
                if (bais != null) 
                {
                    try 
                    {
                        bais.close();
                    }
                    catch (Exception e) {}
                }

                if (inResponse != null) 
                {
                    try 
                    {
                        inResponse.close();
                    }
                    catch (Exception e) {}
                }

                if (outRequest != null) 
                {
                    try 
                    {
                        outRequest.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
    }
	
	/**
	 * General HTTP(S) poster used by most processors: writes the UTF-8 body, returns the full
	 * UTF-8 reply, optionally echoes to stdout and the cards log, and lets IOException reach the
	 * caller.
	 */
	public String sendHttpPost(String urlString, String xmlToSend, int timeout, boolean dumpMessage) throws IOException
	{
		boolean needToClose = false;
		InputStream inResponse = null;
		OutputStream outRequest = null;
		OutputStream bais = null;
		
		try
		{
			if (dumpMessage) 
			{
				System.out.println("URL: " + urlString);
				System.out.println("Send to host: " + xmlToSend.length() + " bytes");
			}

			// Logs only the URL and the body length, not the body, when logging is enabled.
			if(cards.config.log)
				cards.logger.log("\nUrl: " + urlString + "\nData: " + xmlToSend.length() + " bytes");
			
			byte[] bufHttpRequest = xmlToSend.getBytes("UTF-8");
			URL url = new URL(urlString);

			// url.openConnection picks the protocol handler from the URL scheme, so an https host
			// still gets TLS here, using the JVM default socket factory.
			URLConnection huc = url.openConnection();
			needToClose = true;

			// Callers pass 0 here except processCreditSalePostAuth, and 0 means wait indefinitely
			// for connect and for read.
			huc.setReadTimeout(timeout);
			huc.setConnectTimeout(timeout);
			huc.setDoOutput(true);
			huc.setDoInput(true);
			huc.setUseCaches(false);

			// The SOAP headers are added only for the two Mercury modes; Sterling, Cynergy and
			// Sage posts go out with no Content-Type set here.
			if(cards.config.isMercury() || cards.config.isMercuryMToken())
			{
				huc.setRequestProperty("User-Agent", "AccuPOS Cards" + cards.getVersion());
				huc.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				huc.setRequestProperty("SOAPAction", "http://www.mercurypay.com/CreditTransaction");
			}

			// TSYS requests get their own agent string and an XML content type, but no SOAPAction.
			if(cards.config.isTSYS())
			{
				huc.setRequestProperty("User-Agent", "Infonox");
				huc.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			}
			

			// send request to host
			outRequest = huc.getOutputStream();
			outRequest.write(bufHttpRequest);
			outRequest.flush();

			// read response
			StringBuffer sbHttpResponse = new StringBuffer();
			byte[] buf = new byte[1024];
			
			inResponse = huc.getInputStream();
			bais = new ByteArrayOutputStream();
			int size = inResponse.read(buf);
			// Same chunked read as the HTTPS variant: collect raw bytes until read returns -1,
			// then decode once.
			while (size > 0)
			{
				// if the size smaller than 1024 bytes
				// we don't convert the unused part.
				bais.write(buf, 0, size);

				size = inResponse.read(buf);
			}
			// The cast is needed because bais is declared as OutputStream.
			sbHttpResponse.append(new String(((ByteArrayOutputStream) bais).toByteArray(), "UTF-8"));

			String httpResponse = sbHttpResponse.toString();

			if (dumpMessage) 
			{
				System.out.println("Receive from host:\r\n" + httpResponse);
			}

			if(cards.config.log)
				cards.logger.log("\nReceive from host:\n" + httpResponse);
			
			return httpResponse;
		}
		finally 
		{
			// Cleanup mirrors sendHttpsCertPost: each close is guarded separately and its
			// exceptions are dropped.
			if (needToClose) 
			{
				if (bais != null) 
				{
					try 
					{
						bais.close();
					} 
					catch (Exception e) {}
				}

				if (inResponse != null)  
				{
					try 
					{
						inResponse.close();
					} 
					catch (Exception e) {}
				}

				if (outRequest != null)
				{
					try 
					{
						outRequest.close();
					} 
					catch (Exception e) {}

				}
			}
		}
	}
	
	/***
	 * Mercury
	 */
	private String getCardNumber(int zNum, String transNo, String user, String password)
	{
		// Sends a Mercury ItemDetail admin request keyed by invoice (zNum) and RefNo (transNo) to
		// get the original authorization's details. It returns the reply with &lt; and &gt;
		// unescaped, or "" on any exception after logging it.
		StringBuffer xmlSent = new StringBuffer();
		
		try
		{
			// The inner TStream document is written with escaped angle brackets because it travels
			// as the text of the tran element inside the SOAP envelope.
			xmlSent.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			xmlSent.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n");
			xmlSent.append("  <soap:Body>\r\n");
			xmlSent.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">\r\n");
			xmlSent.append("      <tran>&lt;?xml version=\"1.0\"?&gt;\r\n");
			xmlSent.append("        &lt;TStream&gt;&lt;Admin&gt;\r\n");
			xmlSent.append("        &lt;MerchantID&gt;" + user + "&lt;/MerchantID&gt;\r\n");
			xmlSent.append("        &lt;OperatorID&gt;1&lt;/OperatorID&gt;\r\n");
			xmlSent.append("        &lt;TranCode&gt;ItemDetail&lt;/TranCode&gt;\r\n");
			xmlSent.append("        &lt;InvoiceNo&gt;" + zNum + "&lt;/InvoiceNo&gt;\r\n");			
			xmlSent.append("        &lt;RefNo&gt;" + transNo + "&lt;/RefNo&gt;\r\n");
			xmlSent.append("        &lt;Memo&gt;" + mercuryVersion + "&lt;/Memo&gt;\r\n");
			xmlSent.append("        &lt;/Admin&gt;&lt;/TStream&gt;</tran>\r\n");
			xmlSent.append("      <pw>" + password + "</pw>\r\n");
			xmlSent.append("    </CreditTransaction>\r\n");
			xmlSent.append("  </soap:Body>\r\n");
			xmlSent.append("</soap:Envelope>\r\n");
			
			// A timeout of 0 waits indefinitely; the true flag echoes the request and reply to
			// stdout.
			String xmlResponse = sendHttpPost(cards.config.getHost(), xmlSent.toString(), 0, true);

			// Reverses the escaping of the inner document so that getElement can find tags such as
			// AcctNo; the patterns hold no regex metacharacters, so replaceAll matches them
			// literally.
			xmlResponse = xmlResponse.replaceAll("&lt;", "<");
			xmlResponse = xmlResponse.replaceAll("&gt;", ">");

			return xmlResponse;
		}
		catch(Exception e)
		{
			cards.logException(e);
		};
		
		return "";
	}
	
	/**
	 * Runs in two steps: first fetches the stored card and authorization details through
	 * getCardNumber, then sends a Credit Adjust that replaces the purchase amount. It returns an
	 * XML_FILE block with RESULT APPROVED or NOT APPROVED, and any failure, including a lookup
	 * failure, becomes NOT APPROVED with the exception text as AUTH_CODE.
	 */
	private String processCreditPostAuthMercury(String amount, int zNum, String transNo, String authCode)
	{
		StringBuffer xmlSent = new StringBuffer();
		
		try
		{
			String user = cards.config.getUser();
			String password = cards.config.getPassword();
			String xmlReceived = getCardNumber(zNum, transNo, user, password);
			// getCardNumber returns "" only when it caught an exception, so throwing here sends
			// control to the catch, which builds a NOT APPROVED reply with this message.
			if(xmlReceived.length() == 0)
				throw new IOException("Card number lookup failed");
			
			String cardNumber = cards.config.getElement("AcctNo", xmlReceived);
			String expireDate = cards.config.getElement("ExpDate", xmlReceived);
			// ItemAmount1 from the lookup is the originally authorized amount, sent below as
			// Authorize beside the new Purchase amount.
			String authAmount = cards.config.getElement("ItemAmount1", xmlReceived);
			String authCode2 = cards.config.getElement("AuthCode", xmlReceived);
			// AcqRefData from the lookup is echoed back in TranInfo so that the host can tie the
			// adjust to the original authorization.
			String referenceNo = cards.config.getElement("AcqRefData", xmlReceived);
			
			xmlSent.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			xmlSent.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n");
			xmlSent.append("  <soap:Body>\r\n");
			xmlSent.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">\r\n");
			xmlSent.append("      <tran>&lt;?xml version=\"1.0\"?&gt;\r\n");
			xmlSent.append("        &lt;TStream&gt;&lt;Transaction&gt;\r\n");
			xmlSent.append("        &lt;MerchantID&gt;" + user + "&lt;/MerchantID&gt;\r\n");
			xmlSent.append("        &lt;OperatorID&gt;1&lt;/OperatorID&gt;\r\n");
			xmlSent.append("        &lt;TranType&gt;Credit&lt;/TranType&gt;\r\n");
			xmlSent.append("        &lt;TranCode&gt;Adjust&lt;/TranCode&gt;\r\n");
			xmlSent.append("        &lt;InvoiceNo&gt;" + zNum + "&lt;/InvoiceNo&gt;\r\n");			
			xmlSent.append("        &lt;RefNo&gt;" + transNo + "&lt;/RefNo&gt;\r\n");
			xmlSent.append("        &lt;Memo&gt;AccuPOS v1.1 &lt;/Memo&gt;\r\n");
			xmlSent.append("        &lt;Account&gt;\r\n");
			xmlSent.append("             &lt;AcctNo&gt;" + cardNumber + "&lt;/AcctNo&gt;\r\n");
			xmlSent.append("             &lt;ExpDate&gt;" + expireDate + "&lt;/ExpDate&gt;\r\n");
			xmlSent.append("        &lt;/Account&gt;\r\n");
			xmlSent.append("        &lt;Amount&gt;\r\n");
			// Purchase carries the amount formatted by processPostAuth, for example 23.50 for a
			// 20.00 sale plus a 3.50 tip.
			xmlSent.append("          &lt;Purchase&gt;" + amount + "&lt;/Purchase&gt;\r\n");
			xmlSent.append("          &lt;Authorize&gt;" + authAmount + "&lt;/Authorize&gt;\r\n");
			xmlSent.append("        &lt;/Amount&gt;\r\n");
			xmlSent.append("        &lt;TranInfo&gt;\r\n");
			xmlSent.append("          &lt;AuthCode&gt;" + authCode2 + "&lt;/AuthCode&gt;\r\n");
			xmlSent.append("          &lt;AcqRefData&gt;" + referenceNo + "&lt;/AcqRefData&gt;\r\n");
			xmlSent.append("        &lt;/TranInfo&gt;\r\n");
			xmlSent.append("        &lt;/Transaction&gt;&lt;/TStream&gt;</tran>\r\n");
			xmlSent.append("      <pw>" + password + "</pw>\r\n");
			xmlSent.append("    </CreditTransaction>\r\n");
			xmlSent.append("  </soap:Body>\r\n");
			xmlSent.append("</soap:Envelope>\r\n");
			
			// The adjust goes to the same host as the lookup, again with no timeout.
			xmlReceived = sendHttpPost(cards.config.getHost(), xmlSent.toString(), 0, true);

			xmlReceived = xmlReceived.replaceAll("&lt;", "<");
			xmlReceived = xmlReceived.replaceAll("&gt;", ">");

			StringBuffer xmlToPos = new StringBuffer();
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			
			// TROUTD prefers RefNo from the reply and falls back to AcqRefData when RefNo is
			// missing or empty.
			String pnRef = cards.config.getElement("RefNo", xmlReceived);
			if(pnRef.length() == 0)
				pnRef = cards.config.getElement("AcqRefData", xmlReceived);
			
			xmlToPos.append("       <TROUTD>" + pnRef + "</TROUTD>\n"); 
			
			String result = cards.config.getElement("CmdStatus", xmlReceived);

			// Only a CmdStatus of Approved, in any letter case, counts as success; any other
			// status, including an empty one, is NOT APPROVED.
			if(result.compareToIgnoreCase("Approved") == 0)
			{
				result = "APPROVED";
			}
			else
			{
				result = "NOT APPROVED";
				// On a decline, AUTH_CODE becomes CmdStatus followed directly by TextResponse with
				// no separator, so processPostAuth's log and email carry the host's reason.
				authCode = cards.config.getElement("CmdStatus", xmlReceived) + cards.config.getElement("TextResponse", xmlReceived);
			}
			
			xmlToPos.append("       <RESULT>" + result + "</RESULT>\n");
			xmlToPos.append("       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");
			
			xmlToPos.append("    </XML_REQUEST>\n");
			
			xmlToPos.append("</XML_FILE>\n");
			
			return xmlToPos.toString();
		}
		catch(Exception e)
		{
			// Logs through cards and then returns a well-formed NOT APPROVED block, so
			// processPostAuth still marks this tender failed instead of stopping.
			cards.logException(e);
		
			StringBuffer xmlToPos = new StringBuffer();
			
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			xmlToPos.append("       <RESULT>NOT APPROVED</RESULT>\n"); 
			xmlToPos.append("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			xmlToPos.append("    </XML_REQUEST>\n");
			xmlToPos.append("</XML_FILE>\n");
			
			return xmlToPos.toString();
		}
	}
	
	/**
	 * Tokenized variant: adjusts the sale with AdjustByRecordNo using the RecordNo token stored on
	 * the tender, so no card number or expiry is sent and no lookup call is made. Result mapping
	 * and error handling match processCreditPostAuthMercury.
	 */
	private String processCreditPostAuthMercuryMToken(String amount, int zNum, String transNo, String authCode, String recordNumber)
	{
	
		try
		{
			// Credentials and amounts are put into the inner document as given, without XML
			// escaping.
			String xmlSent = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
			"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n" + 
			"  <soap:Body>\r\n" +
			"    <CreditTransaction xmlns=\"http://www.mercurypay.com\">\r\n" +
			"      <tran>&lt;?xml version=\"1.0\"?&gt;\r\n" +
			"        &lt;TStream&gt;&lt;Transaction&gt;\r\n" +
			"        &lt;MerchantID&gt;" + cards.config.getUser() + "&lt;/MerchantID&gt;\r\n" +
			"        &lt;OperatorID&gt;1&lt;/OperatorID&gt;\r\n" +
			"        &lt;TranType&gt;Credit&lt;/TranType&gt;\r\n" +
			"        &lt;TranCode&gt;AdjustByRecordNo&lt;/TranCode&gt;\r\n" +
			"        &lt;InvoiceNo&gt;" + zNum + "&lt;/InvoiceNo&gt;\r\n" +
			"        &lt;RefNo&gt;" + transNo + "&lt;/RefNo&gt;\r\n" +
			"        &lt;Memo&gt;" + mercuryVersion + "&lt;/Memo&gt;\r\n"+
			"        &lt;Account&gt;\r\n" +
			"          &lt;RecordNo&gt;" + recordNumber + "&lt;/RecordNo&gt;\r\n" +
			"          &lt;Frequency&gt;OneTime&lt;/Frequency&gt;\r\n" +
			"        &lt;/Account&gt;\r\n" +
			"        &lt;Amount&gt;\r\n" +
			"          &lt;Purchase&gt;" + amount + "&lt;/Purchase&gt;\r\n" +
			"        &lt;/Amount&gt;\r\n" +
			"        &lt;TranInfo&gt;\r\n" +
			"          &lt;AuthCode&gt;" + authCode + "&lt;/AuthCode&gt;\r\n" +
			"        &lt;/TranInfo&gt;\r\n" +
			"        &lt;/Transaction&gt;&lt;/TStream&gt;</tran>\r\n" +
			"      <pw>" + cards.config.getPassword() + "</pw>\r\n" +
			"    </CreditTransaction>\r\n" +
			"  </soap:Body>\r\n" +
			"</soap:Envelope>\r\n";
			
			// Calling toString on a String returns the same text; postData is the whole SOAP
			// envelope.
			String postData = xmlSent.toString();
			// Goes through sendHttpPost, which adds the Mercury SOAP headers because
			// isMercuryMToken is set.
			String xmlReceived = sendHttpPost(cards.config.getHost(), postData, 0, true);

			xmlReceived = xmlReceived.replaceAll("&lt;", "<");
			xmlReceived = xmlReceived.replaceAll("&gt;", ">");

			StringBuffer xmlToPos = new StringBuffer();
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			
			// As in the Mercury path, TROUTD falls back from RefNo to AcqRefData.
			String pnRef = cards.config.getElement("RefNo", xmlReceived);
			if(pnRef.length() == 0)
				pnRef = cards.config.getElement("AcqRefData", xmlReceived);
			
			xmlToPos.append("       <TROUTD>" + pnRef + "</TROUTD>\n"); 
			
			String result = cards.config.getElement("CmdStatus", xmlReceived);

			if(result.compareToIgnoreCase("Approved") == 0)
			{
				result = "APPROVED";
			}
			else
			{
				result = "NOT APPROVED";
				// A failed adjust reports CmdStatus immediately followed by TextResponse as
				// AUTH_CODE.
				authCode = cards.config.getElement("CmdStatus", xmlReceived) + cards.config.getElement("TextResponse", xmlReceived);
			}
			
			xmlToPos.append("       <RESULT>" + result + "</RESULT>\n");
			xmlToPos.append("       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");
			
			xmlToPos.append("    </XML_REQUEST>\n");
			
			xmlToPos.append("</XML_FILE>\n");
			
			return xmlToPos.toString();
		}
		catch(Exception e)
		{
			// Any exception, including one from the network call, becomes a NOT APPROVED block
			// carrying e.toString() as AUTH_CODE.
			cards.logException(e);
		
			StringBuffer xmlToPos = new StringBuffer();
			
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			xmlToPos.append("       <RESULT>NOT APPROVED</RESULT>\n"); 
			xmlToPos.append("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			xmlToPos.append("    </XML_REQUEST>\n");
			xmlToPos.append("</XML_FILE>\n");
			
			return xmlToPos.toString();
		}
	}

	
	
	/**
	 * Posts a form-encoded debit Force transaction to the host's /ProcessDebitCard path. It
	 * returns the host reply text as received, or "" when an exception was logged.
	 */
	private String processDebitSalePostAuth(String cardNumber, String expireDate, String amount, String orderId)
	{

		String xmlReceived = "";
		
		try
		{
			cards.config.getUser();
			cards.config.getPassword();
			
			StringBuffer httpPostData = new StringBuffer();
			
			httpPostData.append("UserName=" + urlEncode(cards.config.getUser()));
			httpPostData.append("&Password=" + urlEncode(cards.config.getPassword()));
			// Force posts a sale against an earlier authorization; PNRef below names that earlier
			// transaction.
			httpPostData.append("&TransType=" + urlEncode("Force"));
			httpPostData.append("&CardNum=" + urlEncode(cardNumber));
			httpPostData.append("&ExpDate=" + urlEncode(expireDate));
			httpPostData.append("&MagData=" + urlEncode(""));
			httpPostData.append("&NameOnCard=" + urlEncode(""));
			httpPostData.append("&Amount=" + urlEncode(amount));
			httpPostData.append("&InvNum=" + urlEncode(""));
			httpPostData.append("&InvNum=" + urlEncode(""));
			// orderId is sent as PNRef, the host's reference to the original transaction.
			httpPostData.append("&PNRef=" + urlEncode(orderId));
			httpPostData.append("&Zip=" + urlEncode(""));
			httpPostData.append("&Street=" + urlEncode(""));
			httpPostData.append("&CVNum=" + urlEncode(""));
			httpPostData.append("&ExtData=" + urlEncode(""));
			
			xmlReceived = sendHttpPost(cards.config.getHost()+"/ProcessDebitCard", httpPostData.toString(), 0, true);

			StringBuffer xmlToPos = new StringBuffer();
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			xmlToPos.append("       <TROUTD>" + cards.config.getElement("PNRef", xmlReceived) + "</TROUTD>\n");

			String authCode = cards.config.getElement("AuthCode", xmlReceived);

			String result = cards.config.getElement("Result", xmlReceived);

			if(result.compareToIgnoreCase("0") == 0)
			{
				result = "APPROVED";
			}
			else
			{
				result = "NOT APPROVED";
				authCode = cards.config.getElement("Message", xmlReceived);
			}
			
			xmlToPos.append("       <RESULT>" + result + "</RESULT>\n");

			xmlToPos.append("       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");

			xmlToPos.append("    </XML_REQUEST>\n");
		}
		catch(Exception e)
		{
			cards.logException(e);
		}
		
		// Returns the raw host reply rather than an XML_FILE block.
		return xmlReceived;
	}

	/**
	 * Voids a credit transaction by reference: only PNRef carries a value, and card number, expiry
	 * and amount are sent empty. It returns the raw host reply, or "" after a logged exception.
	 */
	private String processCreditSaleVoid(String cardNumber, String expireDate, String amount, String transNo)
	{
		String xmlReceived = "";

		try
		{
			cards.config.getUser();
			cards.config.getPassword();
			
			StringBuffer httpPostData = new StringBuffer();
			
			httpPostData.append("UserName=" + urlEncode(cards.config.getUser()));
			httpPostData.append("&Password=" + urlEncode(cards.config.getPassword()));
			// Void cancels the transaction that PNRef names.
			httpPostData.append("&TransType=" + urlEncode("Void"));
			httpPostData.append("&CardNum=" + urlEncode(""));
			httpPostData.append("&ExpDate=" + urlEncode(""));
			httpPostData.append("&MagData=" + urlEncode(""));
			httpPostData.append("&NameOnCard=" + urlEncode(""));
			httpPostData.append("&Amount=" + urlEncode(""));
			httpPostData.append("&InvNum=" + urlEncode(""));
			// transNo, passed in as the tender reference, identifies the transaction to void.
			httpPostData.append("&PNRef=" + urlEncode(transNo));
			httpPostData.append("&Zip=" + urlEncode(""));
			httpPostData.append("&Street=" + urlEncode(""));
			httpPostData.append("&CVNum=" + urlEncode(""));
			httpPostData.append("&ExtData=" + urlEncode(""));
			
			// Always uses plain sendHttpPost with no timeout, even when the alternate HTTPS host
			// is configured.
			xmlReceived = sendHttpPost(cards.config.getHost()+"/ProcessCreditCard", httpPostData.toString(), 0, true);

			StringBuffer xmlToPos = new StringBuffer();
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			xmlToPos.append("       <TROUTD>" + cards.config.getElement("PNRef", xmlReceived) + "</TROUTD>\n");

			String authCode = cards.config.getElement("AuthCode", xmlReceived);

			String result = cards.config.getElement("Result", xmlReceived);

			if(result.compareToIgnoreCase("0") == 0)
			{
				result = "APPROVED";
			}
			else
			{
				result = "NOT APPROVED";
				authCode = cards.config.getElement("Message", xmlReceived);
			}
			
			xmlToPos.append("       <RESULT>" + result + "</RESULT>\n");

			xmlToPos.append("       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");

			xmlToPos.append("    </XML_REQUEST>\n");
		}
		catch(Exception e)
		{
			cards.logException(e);
		}
			
		// processPostAuth keeps this raw text as its result for the zero-amount Cynergy case.
		return xmlReceived;
	}
	
	/**
	 * Posts a credit Force to /ProcessCreditCard and maps Result 0 to APPROVED. It returns an
	 * XML_FILE block on success, or "" when an exception was logged.
	 */
	private String processCreditSalePostAuth(String cardNumber, String expireDate, String amount, String orderId)
	{
		
		try
		{
			cards.config.getUser();
			cards.config.getPassword();

			StringBuffer httpPostData = new StringBuffer();
			
			httpPostData.append("UserName=" + urlEncode(cards.config.getUser()));
			httpPostData.append("&Password=" + urlEncode(cards.config.getPassword()));
			// Force settles the amount against the earlier authorization named by PNRef.
			httpPostData.append("&TransType=" + urlEncode("Force"));
			httpPostData.append("&CardNum=" + urlEncode(cardNumber));
			httpPostData.append("&ExpDate=" + urlEncode(expireDate));
			httpPostData.append("&MagData=" + urlEncode(""));
			httpPostData.append("&NameOnCard=" + urlEncode(""));
			httpPostData.append("&Amount=" + urlEncode(amount));
			httpPostData.append("&InvNum=" + urlEncode(""));
			httpPostData.append("&PNRef=" + urlEncode(orderId));
			httpPostData.append("&Zip=" + urlEncode(""));
			httpPostData.append("&Street=" + urlEncode(""));
			httpPostData.append("&CVNum=" + urlEncode(""));
			httpPostData.append("&ExtData=" + urlEncode(""));
			
			String xmlReceived;
			
			// The flag picks the HTTPS helper, which installs a fresh default SSL context, or the
			// general poster; both get a 45000 ms timeout.
			if (cards.config.usingAltHost)
			{
				xmlReceived = sendHttpsCertPost(cards.config.getHost()+"/ProcessCreditCard", httpPostData.toString(), 45000, true);
			}
			else
			{
				xmlReceived = sendHttpPost(cards.config.getHost()+"/ProcessCreditCard", httpPostData.toString(), 45000, true);
			}

			StringBuffer xmlToPos = new StringBuffer();
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			xmlToPos.append("       <TROUTD>" + cards.config.getElement("PNRef", xmlReceived) + "</TROUTD>\n");

			String authCode = cards.config.getElement("AuthCode", xmlReceived);

			String result = cards.config.getElement("Result", xmlReceived);

			// Result is compared as text, so "0" approves and any other value, including an empty
			// one, declines.
			if(result.compareToIgnoreCase("0") == 0)
			{
				result = "APPROVED";
			}
			else
			{
				// On a decline the host's Message text replaces AuthCode in AUTH_CODE.
				authCode = cards.config.getElement("Message", xmlReceived);
				result = "NOT APPROVED";
			}
			
			xmlToPos.append("       <RESULT>" + result + "</RESULT>\n");

			xmlToPos.append("       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");

			xmlToPos.append("    </XML_REQUEST>\n");
			xmlToPos.append("</XML_FILE>\n");

			return xmlToPos.toString();
		}
		catch (Exception e)
		{
			// After logging, the method falls through and returns "".
			cards.logException(e);
		}
		
		return "";
	}
	


	
	/***
	 * Sage
	 */
	
	private String processCreditPostAuthSage(String cardNumber, String expireDate, String amount, String refNumber, String authCode)
	{
		// Posts a Sage retail transaction that captures a prior authorization, using the stored
		// approval code and reference. It turns the reply into the common XML_FILE result block;
		// any exception gives NOT APPROVED with the exception text.
		StringBuffer httpPostData = new StringBuffer();
		
		try
		{
			// M_id and M_key come from the configured user and password, each URL-encoded.
			httpPostData.append("M_id=" + urlEncode(cards.config.getUser()));
			httpPostData.append("&M_key=" + urlEncode(cards.config.getPassword()));
			httpPostData.append("&T_amt=" + urlEncode(amount));
			httpPostData.append("&T_code=" + urlEncode("11")); //T_code=11 - This is fixed
			httpPostData.append("&T_auth=" + urlEncode(authCode)); 
			httpPostData.append("&T_reference=" + urlEncode(refNumber)); 
			
			// The query string ?Retail_Transaction is appended to the host, and the form data goes
			// in the POST body.
			String xmlReceived = sendHttpPost(cards.config.getHost() + "?Retail_Transaction", httpPostData.toString(), 0, true);
			
			// SageResponse parses the reply into reference, code, message and approvalIndicator,
			// which the block below uses.
			SageResponse sendResponse = new SageResponse(xmlReceived);

			StringBuffer xmlToPos = new StringBuffer();
			
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			
			xmlToPos.append("       <TROUTD>" + sendResponse.reference + "</TROUTD>\n");
			
			String authCode2 = sendResponse.code;
			String message = sendResponse.message;
			String result = "";

			// Only an approval indicator of A, in any case, approves; anything else is NOT
			// APPROVED.
			if(sendResponse.approvalIndicator.compareToIgnoreCase("A") == 0)
			{
				result = "APPROVED";
			}
			else
			{
				// A declined AUTH_CODE joins the returned code and the message with one space, for
				// example code X1 and message BAD gives "X1 BAD".
				authCode2 = authCode2 + " " + sendResponse.message;
				result = "NOT APPROVED";
			}
			
			xmlToPos.append("       <RESULT>" + result + "</RESULT>\n");

			xmlToPos.append("       <AUTH_CODE>" + authCode2 + "</AUTH_CODE>\n");

			xmlToPos.append("    </XML_REQUEST>\n");
			
			xmlToPos.append("</XML_FILE>\n");
			
			return xmlToPos.toString();
		}
		catch (Exception e)
		{
			// Failures are logged and still reported as a NOT APPROVED block so that
			// processPostAuth records a failed tender.
			cards.logException(e);
		
			StringBuffer xmlToPos = new StringBuffer();

			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			xmlToPos.append("       <RESULT>NOT APPROVED</RESULT>\n"); 
			xmlToPos.append("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			xmlToPos.append("    </XML_REQUEST>\n");
			xmlToPos.append("</XML_FILE>\n");

			return xmlToPos.toString();
		}
	}
	
	/**
	 * Splits a pipe-delimited reply into fields, keeping empty fields at any position. For example
	 * "1|a||b" gives ["1","a","","b"], "a|" gives ["a",""], and text with no pipe gives a single
	 * element.
	 */
	private String[] parseResponses(String response)
	{
		ArrayList<String> responses = new ArrayList<String>();
		
		// The first field runs up to the first pipe, or covers the whole string when there is
		// none.
		int next = response.indexOf('|');
		responses.add(response.substring(0, next > -1 ? next : response.length()));
		// When no pipe exists, next is -1 and start becomes 0, but the loop below does not run, so
		// nothing more is added.
		int start = next + 1;
		
		// Each pass adds the text between start and the next pipe; when no pipe remains, the rest
		// of the string is added as the last field and the loop ends.
		while(next > -1)
		{
			next = response.indexOf('|', start);
			if(next > -1)
			{
				responses.add(response.substring(start, next));
				start = next + 1;
			}
			else
				responses.add(response.substring(start));
		}
		
		// Copies the list into a plain array for index access by processCreditPostAuthSterling.
		int size = responses.size();
		String[] results = new String[size];
		
		for(int i = 0; i < size; i++)
			results[i] = responses.get(i);
		
		return results;
	}
	
	/**
	 * Sends a Sterling PRIOR_AUTH_CAPTURE as URL-encoded form data and reads a pipe-delimited
	 * reply by fixed field positions. A reply with fewer than nine fields throws
	 * ArrayIndexOutOfBoundsException, which the catch turns into a NOT APPROVED block.
	 */
	private String processCreditPostAuthSterling(String cardNumber, String expireDate, String amount, String transNo, String orderId)
	{
		StringBuffer httpPostData = new StringBuffer();
		
		try
		{
			cards.config.getUser();
			cards.config.getPassword();
	
			httpPostData.append("s_securenetid=" + urlEncode(cards.config.getUser()));
			httpPostData.append("&s_securekey=" + urlEncode(cards.config.getPassword()));
			// The fixed values FALSE here and CC below are appended without URL-encoding, as they
			// contain no characters that need it.
			httpPostData.append("&s_test=" + "FALSE");
			// PRIOR_AUTH_CAPTURE captures funds held by an earlier authorization.
			httpPostData.append("&s_type=" + urlEncode("PRIOR_AUTH_CAPTURE"));
			httpPostData.append("&s_card_num=" + urlEncode(cardNumber));
			httpPostData.append("&s_exp_date=" + urlEncode(expireDate));
			httpPostData.append("&s_amount=" + urlEncode(amount));
			httpPostData.append("&s_method=" + "CC");

			// processPostAuth passes the tender id as orderId and the tender reference as transNo.
			httpPostData.append("&s_orderid=" + urlEncode(orderId));
			httpPostData.append("&s_trans_id=" + urlEncode(transNo));
					
			// parseResponses splits the reply on '|' into positional fields.
			String responses = sendHttpPost(cards.config.getHost(), httpPostData.toString(), 0, true);
			String[] xmlReceived = parseResponses(responses);		
			
			
			StringBuffer xmlToPos = new StringBuffer();
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");

			// Field 8 (the ninth) is taken as the host's transaction reference.
			String pnRef = xmlReceived[8];

			xmlToPos.append("       <TROUTD>" + pnRef + "</TROUTD>\n");
			
			// Field 4 holds the approval code on success.
			String authCode = xmlReceived[4];

			String result = xmlReceived[0];

			// Field 0 equal to "1" is the only approving value.
			if(result.compareToIgnoreCase("1") == 0)
			{
				result = "APPROVED";
			}
			else
			{
				// On a decline, field 3, the response text, replaces the approval code.
				authCode = xmlReceived[3];
				result = "NOT APPROVED";
			}
			
			xmlToPos.append("       <RESULT>" + result + "</RESULT>\n");

			xmlToPos.append("       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");

			xmlToPos.append("    </XML_REQUEST>\n");
			
			xmlToPos.append("</XML_FILE>\n");
			
			return xmlToPos.toString();
		}
		catch (Exception e)
		{
			// Index errors from a short reply also land here and yield NOT APPROVED with the
			// exception text.
			cards.logException(e);
		
			StringBuffer xmlToPos = new StringBuffer();
			
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("   <XML_REQUEST>\n");
			xmlToPos.append("       <RESULT>NOT APPROVED</RESULT>\n"); 
			xmlToPos.append("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			xmlToPos.append("    </XML_REQUEST>\n");
			xmlToPos.append("</XML_FILE>\n");
			
			return xmlToPos.toString();
		}
	}
	
	
	////////////////////////////////////////////////////////////
	// TSYS
	////////////////////////////////////////////////////////////
	
	private String processCreditPostAuthTSYS(String amount, String transactionId)
	{
		// Sends a TSYS CREDIT MODIFY request that changes the amount of an earlier transaction. It
		// maps the reply's Message to the common XML_FILE block and, unlike the other builders,
		// builds both success and failure blocks into one buffer that is returned once at the end.
		StringBuffer xmlSent = new StringBuffer();
		StringBuffer xmlToPos = new StringBuffer();

		try
		{
			
			// User and password are escaped because they go into element text; merchant number and
			// amount are inserted without escaping.
			String user = xmlEscape(cards.config.getUser());
			String password = xmlEscape(cards.config.getPassword());
			String merchantNo = cards.config.getMerchantId();
			// The device id is the merchant number with "01" appended, for example 8881234 becomes
			// 888123401.
			String deviceId = merchantNo + "01";
			boolean isOpen247 = cards.config.isOpen247;
			
			xmlSent.append("<?xml version=\"1.0\"?>\r\n");
			xmlSent.append("<InfoNox_Interface>\r\n");
			xmlSent.append("  <TransNox_API_Interface>\r\n");
			xmlSent.append("    <CardRQ>\r\n");
			xmlSent.append("      <Device_Info>\r\n");
			
			xmlSent.append("        <Merchant_ID>" + merchantNo + "</Merchant_ID>\r\n");
			xmlSent.append("        <Device_ID>" + deviceId + "</Device_ID>\r\n");
			xmlSent.append("        <Version>" + TSYSVersion + "</Version>\r\n");
			xmlSent.append("        <Operator>" + user + "</Operator>\r\n");
			xmlSent.append("        <Password>" + password + "</Password>\r\n");
			
			xmlSent.append("      </Device_Info>\r\n");
			xmlSent.append("      <Transaction_Info>\r\n");
			xmlSent.append("        <Service_Code>CREDIT</Service_Code>\r\n");
			xmlSent.append("        <SubServiceCode>MODIFY</SubServiceCode>\r\n");

			// When the merchant is configured as open around the clock, Type SETTLE is sent;
			// otherwise Type is sent empty.
			if(isOpen247)
				xmlSent.append("        <Type>SETTLE</Type>\r\n");
			else
				xmlSent.append("        <Type></Type>\r\n");
				
			// The decimal point is stripped, so the formatted amount 12.50 becomes 1250; this
			// depends on processPostAuth's two-decimal format, since 12.5 would become 125.
			xmlSent.append("        <Amount>" + amount.replace(".", "") + "</Amount>\r\n");
			xmlSent.append("        <Transaction_ID>" + transactionId + "</Transaction_ID>\r\n");
			xmlSent.append("      </Transaction_Info>\r\n");
			xmlSent.append("      <Card_Info>\r\n");

			xmlSent.append("      </Card_Info>\r\n");
			
			xmlSent.append("    </CardRQ>\r\n");
			xmlSent.append("  </TransNox_API_Interface>\r\n");
			xmlSent.append("</InfoNox_Interface>\r\n");
			

			String postData = xmlSent.toString();
			// sendHttpPost adds the TSYS agent and content type because isTSYS is set.
			String xmlReceived = sendHttpPost(cards.config.getHost(), postData, 0, true);

			xmlReceived = xmlReceived.replaceAll("&lt;", "<");
			xmlReceived = xmlReceived.replaceAll("&gt;", ">");
			
			// TROUTD prefers Transaction_ID and falls back to Host_Ref_Number when it is empty.
			String pnRef = cards.config.getElement("Transaction_ID", xmlReceived);

			if(pnRef.length() == 0)
				pnRef = cards.config.getElement("Host_Ref_Number", xmlReceived);
			
			String authCode = cards.config.getElement("Auth_Code", xmlReceived);

			String message = cards.config.getElement("Message", xmlReceived);
			String result = "";

			// Approval depends on the Message text being Approved in any case, not on a numeric
			// code.
			if(message.compareToIgnoreCase("Approved") == 0)
			{
				result = "APPROVED";
			}
			else
			{
				result = "NOT APPROVED";
				// On a decline the message itself is reported as AUTH_CODE.
				authCode = message;
			}
			
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("  <XML_REQUEST>\n");
			xmlToPos.append("    <TROUTD>" + pnRef + "</TROUTD>\n"); 
			xmlToPos.append("    <RESULT>" + result + "</RESULT>\n");
			xmlToPos.append("    <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");
			xmlToPos.append("  </XML_REQUEST>\n");
			xmlToPos.append("</XML_FILE>");
			
			
		}
		catch(Exception e)
		{
			// The failure block is added to xmlToPos here; the success block is never built when
			// an exception occurs, so the buffer holds only this one.
			cards.logException(e);
			
			xmlToPos.append("<XML_FILE>\n");
			xmlToPos.append("  <XML_REQUEST>\n");
			xmlToPos.append("    <RESULT>NOT APPROVED</RESULT>\n"); 
			xmlToPos.append("    <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			xmlToPos.append("  </XML_REQUEST>\n");
			xmlToPos.append("</XML_FILE>\n");
		}

		// Unlike the other builders, the success block ends without a trailing newline.
		return xmlToPos.toString();
	}
	
	/**
	 * Escapes the three characters that would break element text; null becomes "".
	 */
	private String xmlEscape(String input)
	{
		if (input == null)
			return "";
		
		// & must be replaced first, otherwise the &lt; produced for < would be escaped again; for
		// example "a<b" gives "a&lt;b", not "a&amp;lt;b".
		return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * URL-encodes a form value as UTF-8 and returns "" for null or on failure. Space becomes '+',
	 * so "a b&c" gives "a+b%26c".
	 */
	public synchronized String urlEncode(String input)
	{
		try 
		{
			// A null value is sent as an empty field rather than the text "null".
			if (input == null)
				return "";
			
			// The charset is named by string, so this call declares UnsupportedEncodingException,
			// which the catch below handles.
			String result = URLEncoder.encode(input, "UTF-8");
			return result;
		} 
		catch (Exception e) 
		{
			// Failures go to cards.handleException, and the caller still receives "".
			cards.handleException(e);
		}
		

 		return "";
	}  	
	
		
	/**
	 * Entry point at shift close: settles every eligible tender in the given z number. It does
	 * nothing unless gratuity is enabled, batches all tenders into one deposit for SHVA_WS, and
	 * otherwise sends one request per tender to the configured processor. Each tender is then
	 * marked settled or failed through core.updateCreditCardTender; exceptions are passed to
	 * cards.handleException and the exit notices still run.
	 */
	@Override
	public void processPostAuth(int zNumber)
	{
		// Formats with two decimals and no grouping, for example 1234.5 gives "1234.50" and -3
		// gives "-3.00"; processCreditPostAuthTSYS relies on this fixed two-decimal form.
		DecimalFormat money = new DecimalFormat("####0.00;-####0.00");
		
		// check if we are doing gratuities
		if(!cards.config.getGratuity())
			return;
		
		// Progress goes both to the core input channel and to the cards log.
		core.input("post auth process starting...");
		cards.logger.log("post auth starting...");
		
		try
		{
			// Fetches the shift's card tenders that still await post-authorization.
			POSDataContainer postAuthTenders = core.getPostAuthRecords(zNumber);
			
			// A null or empty container only logs a note; the exit notices below still run.
			if(postAuthTenders == null || postAuthTenders.isEmpty())
			{
				cards.logger.log("*** No Card Tender records in zNum ->"+ zNumber);
			}
			else if (cards.config.isSHVA_WS())
			{
				String result;
				
				// Collects the tenders actually included in the batch, so the update loop below
				// touches only those.
				POSDataContainer depositTenders = new POSDataContainer();
				StringBuilder transactionData = new StringBuilder();
				
				int recordCount = postAuthTenders.size();
				
				for(int i = 0; i < recordCount; i++)
				{
					Tender tender = (Tender)postAuthTenders.get(i);
					
					// 24*60*60*1000*7 is 604800000 ms, which fits in an int; tenders that old are
					// skipped unless noTimeLimit is set.
					if (!noTimeLimit && System.currentTimeMillis() - tender.created >= (24*60*60*1000 * 7)) // 1 week
						continue;
					
					// Amounts within 0.0001 of zero, both ends included, are treated as zero and
					// left out of the deposit.
					if (tender.amount >= -0.0001 && tender.amount <= 0.0001) // 0
						continue;
				
					depositTenders.add(tender);
					
					// Each included tender adds its TROUTD, read from the stored response data, as
					// one <string> entry in the batch array.
					transactionData.append("        <string>");
					transactionData.append(cards.config.getElement("TROUTD", tender.responseData));
					transactionData.append("</string>\r\n");
				}
				
				// One request deposits the whole batch; the reply is an XML_FILE block carrying
				// RESULT, AUTH_CODE, REFERENCE_NUMBER, TRANSACTION_ERRORS and TRANSMIT_DATE.
				result = processCreditPostAuthSHVA_WS(transactionData.toString());
				
				// Waits one second after the host call before handling the reply.
				Thread.sleep(1000);
				
				// The deposit date and reference number are later appended to every batched
				// tender's response data, whether the deposit passed or failed.
				String depositDate = cards.config.getElement("TRANSMIT_DATE", result);
				String depositRefNum = cards.config.getElement("REFERENCE_NUMBER", result);
				String errorRefsString = cards.config.getElement("TRANSACTION_ERRORS", result);
				
				boolean depositSuccess = false;
				String errorRefs[] = null;
				
				// deposit success or fail?
				String depositResult = cards.config.getElement("RESULT", result);
				// Only RESULT APPROVED, in any case, counts the whole batch as deposited.
				if(depositResult.compareToIgnoreCase("APPROVED") == 0)
				{
					depositSuccess = true;
				}
				else
				{
					// On failure the semicolon-separated list, for example "T1;T2;", becomes
					// ["T1","T2"], and split drops the trailing empty entry.
					if (errorRefsString != null && !errorRefsString.isEmpty())
					{
						// what posTroutd's are in error?
						errorRefs = errorRefsString.split(";");
					}
				}
				
				// Loops over only the batched tenders, not over every record fetched.
				recordCount = depositTenders.size();
				
				for(int i = 0; i < recordCount; i++)
				{
					Tender tender = (Tender)depositTenders.get(i);
					
					String tenderData = tender.responseData;
					
					// The deposit details are appended as extra elements to the existing response
					// text and saved with the tender.
					tenderData += "<REFERENCE_NUMBER>" + depositRefNum + "</REFERENCE_NUMBER>";
					tenderData += "<TRANSMIT_DATE>" + depositDate + "</TRANSMIT_DATE>";
					
					tender.responseData = tenderData;
					
					// A successful deposit marks each batched tender settled, with the batch
					// reference number.
					if (depositSuccess)
					{
						core.updateCreditCardTender(true, tender.cardNumber, tender.id, tender.responseData, depositRefNum);
					}
					else if (errorRefs != null && errorRefs.length > 0)
					{
						// When the host names failed transactions, each tender is matched by its
						// own TROUTD against that list.
						String posTroutd = cards.config.getElement("TROUTD", tender.responseData);
						
						// search through the error pos troutd's looking for ours
						boolean found = false;
						
						for (int errIndex = 0; errIndex < errorRefs.length; errIndex++)
						{
							if (errorRefs[errIndex].equals(posTroutd))
							{
								found = true;
								
								break;
							}
						}
						
						// A tender listed in the errors is emailed individually with the whole
						// deposit result.
						if (found)
							emailNotice(tender, result);
						
						// Tenders named in the error list are marked failed, while the rest of the
						// batch is marked settled.
						core.updateCreditCardTender(!found, tender.cardNumber, tender.id, tender.responseData, depositRefNum);
					}
					else
						core.updateCreditCardTender(false, tender.cardNumber, tender.id, tender.responseData, depositRefNum);
				}
								
				// After a failed deposit, one summary email and log entry are sent in addition to
				// any per-tender emails.
				if (!depositSuccess)
				{
					String authCode = cards.config.getElement("AUTH_CODE", result);
					
					core.input("Post Auth Failed: " + authCode + " \r\n");
					
					// A null tender makes emailNotice send only the failure text, not transaction
					// details.
					emailNotice(null, authCode);
					
					cards.logger.log("Post Auth Failed:\r\n" + result);
				}
			}
			else
			{
				// The per-tender path for every processor other than SHVA_WS.
				int recordCount = postAuthTenders.size();
				
				// keeps the previous tender's result when no processor handles the current one
				String result = "";
				
				for(int i = 0; i < recordCount; i++)
				{
					Tender tender = (Tender)postAuthTenders.get(i);
					
					// The seven-day cutoff always applies here, even when noTimeLimit is set.
					if (System.currentTimeMillis() - tender.created >= (24*60*60*1000 * 7)) // 1 week
						continue;
					
					// A zero amount is only acted on for Cynergy; for any other processor result
					// keeps its previous value, as the existing note says.
					if (tender.amount < 0.0001 && tender.amount > -0.0001) // 0
					{
						if(cards.config.isCynergy())
						{
							// auth for 0.54, then void it immediately
							processCreditSalePostAuth(tender.cardNumber, tender.cardExpiry, "0.54", tender.reference);
							
							// Both steps use the tender reference; result is the void's raw reply
							// rather than an XML_FILE block.
							result = processCreditSaleVoid("", "", "0.54", tender.reference);
						}
					}
					else
					{
						// Non-zero amounts are formatted once and then passed to whichever builder
						// matches the configuration.
						String amount = money.format(tender.amount);
						
						// The checks run in order Sterling, Cynergy, Sage, TSYS, Mercury, and only
						// the first match is used.
						if(cards.config.isSterling())
							result = processCreditPostAuthSterling(tender.cardNumber, tender.cardExpiry, amount, tender.reference, "" + tender.id);
						else if(cards.config.isCynergy())
							result = processCreditSalePostAuth("", tender.cardExpiry, amount, tender.reference);
						else if(cards.config.isSage())
							result = processCreditPostAuthSage(tender.cardNumber, tender.cardExpiry, amount, tender.reference, tender.approval);
						else if(cards.config.isTSYS())
							result = processCreditPostAuthTSYS(amount, tender.reference);
						else if(cards.config.isMercury() || cards.config.isMercuryMToken())
						{
							// we need the transaction's invoice number
							int transZNum = core.getInvoiceNumber(tender.transaction);

							// The Mercury paths need a positive invoice number; otherwise no
							// request is sent and result keeps its earlier value.
							if (transZNum > 0)
							{
								if(cards.config.isMercury())
									result = processCreditPostAuthMercury(amount, transZNum, tender.reference, tender.approval);
								else
								{
									// The MToken path reads the stored RecordNo token from the
									// tender's earlier response data.
									String recordNumber = cards.config.getElement("RecordNo", tender.responseData);
									result = processCreditPostAuthMercuryMToken(amount, transZNum, tender.reference, tender.approval, recordNumber);
								}
							}
						}
					
					}
					
					
					// Demo mode forces approval whatever the builders returned.
					if(cards.config.isDemo())
						result = "<RESULT>APPROVED</RESULT>";
					
					// A one-second pause follows every tender, including skipped requests and demo
					// mode.
					Thread.sleep(1000);
						
					
					boolean bVal = true;
					
					// Success is decided only by the RESULT element, matched case-insensitively
					// against APPROVED.
					String response = cards.config.getElement("RESULT", result);
					
					if(response.compareToIgnoreCase("APPROVED") != 0)
						bVal = false;
					
					// Unlike the SHVA branch, this path passes empty response data and reference
					// to the update.
					core.updateCreditCardTender(bVal, tender.cardNumber, tender.id, "", "");
					
					// Each failed tender is logged with its full result text and emailed on its
					// own.
					if(bVal == false)
					{
						cards.logger.log("Post Auth Failed:\r\n" + result);
						emailNotice(tender, result);
					}
				}
				
			}
		}
		catch(Exception e)
		{
			// An exception stops processing of any remaining tenders, but the exit notices below
			// still run.
			cards.handleException(e);
		}
		
		core.input("post auth process exiting...");
		cards.logger.log("post auth exiting...");
	}
	
	/**
	 * Emails a failure notice to the company address from the receipt print settings. With a
	 * tender it lists transaction, reference, amount, the last four card digits and RESULT; with
	 * null it sends only the given text.
	 */
	private void emailNotice(Tender tender, String result)
	{
		StringBuilder eMessage = new StringBuilder();

		try
		{
			// processPostAuth passes null for the batch-level deposit failure summary.
			if(tender != null)
			{
				eMessage.append("Transaction: " + tender.transaction);
				eMessage.append("\n\nReference: " + tender.reference);
				eMessage.append("\n\nAmount: " + tender.amount);
				// A card number shorter than four characters makes substring throw, and the catch
				// reports the error through core without sending.
				eMessage.append("\n\nCard Number ends with: " + tender.cardNumber.substring(tender.cardNumber.length() - 4));
				eMessage.append("\n\nResponse Code: " + Utility.getElement("RESULT", result));
			} 
			else
				eMessage.append("\n\nPost Auth Failed: " + result);
			

			// The recipient comes from the receipt print setup, not from the Email setting stored
			// in emailAddresses.
			ReceiptPrintSetup rps = core.getReceiptPrintSetup();
			
			// The core performs the actual sending, with a fixed subject.
			core.sendEmail(eMessage.toString(), rps.companyEmail, "Post Authorization Failed", "", "");
		}
		catch(Exception e) {core.raiseException(e);}
	}
	
	////////////////////////////////////////////////////////////
	// SHVA
	////////////////////////////////////////////////////////////
	
	private String processCreditPostAuthSHVA_WS(String transactionData)
	{
		// Builds one DepositTransactionsEx SOAP request for the batch and converts the numeric
		// reply to the common XML_FILE block. The result also carries the deposit reference,
		// failed TROUTDs and today's date as yyyyMMdd, for example 20240131 style values.
		Date transactionDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		StringBuilder responseData = new StringBuilder();

		try
		{
			// The configured user is sent as the merchant number and the separate merchant user
			// name as UserName.
			String merchantNumber = cards.config.getUser();
			String username = cards.config.getMerchantUserName();
			String password = cards.config.getPassword();
			
			String merchantNumberXml = "      <MerchantNumber>" + merchantNumber + "</MerchantNumber>\r\n";
			String usernameXml = "      <UserName>" + username + "</UserName>\r\n";
			String passwordXml = "      <Password>" + password + "</Password>\r\n";

			// transactionData is inserted as ready-made <string> lines built by processPostAuth;
			// credentials are not XML-escaped.
			String sendString = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" + 
			"  <soap:Body>\r\n" +
			"    <DepositTransactionsEx xmlns=\"http://shva.co.il/xmlwebservices/\">\r\n" +
			merchantNumberXml + usernameXml + passwordXml + "      <TransArr>\r\n" +
			transactionData + "      </TransArr>\r\n" +
			"    </DepositTransactionsEx>\r\n" +
			"  </soap:Body>\r\n" +
			"</soap:Envelope>\r\n";

			// The SOAP action is named so that sendSHVAHttpPost can build the SOAPAction header.
			String receiveString = sendSHVAHttpPost(cards.config.getHost(), sendString, "DepositTransactionsEx", 0, true);
			
			// Unescapes angle brackets before element lookup, as in the other SOAP paths.
			receiveString = receiveString.replaceAll("&lt;", "<");
			receiveString = receiveString.replaceAll("&gt;", ">");
			
			// Stays NOT APPROVED unless the status code below is exactly 000.
			String result = "NOT APPROVED";
			
			String depositRefNum = "";
			String errorRefs = "";
			String depositStatusCode = "";
			
			if(receiveString == null || receiveString.isEmpty())
			{
				// no response from host
			}
			else
			{
				// The numeric status comes from the DepositTransactionsExResult element.
				String status = cards.config.getElement("DepositTransactionsExResult", receiveString);
				
				// The status is zero-padded to three digits, so "5" becomes "005" and "0" becomes
				// "000"; a non-numeric or empty status makes Integer.valueOf throw, which yields
				// the NOT APPROVED catch block.
				depositRefNum = cards.config.getElement("ReferenceNumber", receiveString);
				errorRefs = cards.config.getElement("TransErrRef", receiveString);

				// Should return 3 characters.
				depositStatusCode = String.format("%03d", Integer.valueOf(status));
				
				System.out.println("SHVA DepositTransactionsExResult code=" + depositStatusCode);
				
				// Only 000 approves the deposit.
				if(depositStatusCode.equals("000"))
					result = "APPROVED";
				else
				{
					// On failure the padded code is replaced by its descriptive text and reported
					// as AUTH_CODE.
					depositStatusCode = CardsUtilities.getSHVAStatusCodeText(depositStatusCode);
					
					// When the host names no failed transactions, every TROUTD in the batch is
					// listed, so processPostAuth marks the whole batch failed and emails each
					// tender.
					if (errorRefs.isEmpty())
					{
						// Attach the posTroutd's
						Vector<String> posTroutdList = cards.config.getElementList("string", transactionData);
						
						if (posTroutdList != null)
						{
							// Each TROUTD is followed by ';', matching the split in
							// processPostAuth.
							int count = posTroutdList.size();

							for (int i = 0; i < count; i++)
							{
								errorRefs += posTroutdList.get(i) + ";";
							}
						}
					}
				}
			}

			// The date is taken locally at call time, not from the host reply.
			responseData.append("<XML_FILE>\n");
			responseData.append("  <XML_REQUEST>\n");
			responseData.append("    <RESULT>" + result + "</RESULT>\n");
			responseData.append("    <AUTH_CODE>" + depositStatusCode + "</AUTH_CODE>\n");
			responseData.append("    <REFERENCE_NUMBER>" + depositRefNum + "</REFERENCE_NUMBER>\n");
			responseData.append("    <TRANSACTION_ERRORS>" + errorRefs + "</TRANSACTION_ERRORS>\n");
			responseData.append("    <TRANSMIT_DATE>" + dateFormat.format(transactionDate) + "</TRANSMIT_DATE>\n");
			responseData.append("  </XML_REQUEST>\n");
			responseData.append("</XML_FILE>\n");
		}
		catch (Exception e)
		{
			// Any failure, including a bad status number, is logged and returned as a NOT APPROVED
			// block with the exception text.
			cards.logException(e);
			
			responseData.append("<XML_FILE>\n");
			responseData.append("<XML_FILE>\n");
			responseData.append("  <XML_REQUEST>\n");
			responseData.append("    <RESULT>NOT APPROVED</RESULT>\n"); 
			responseData.append("    <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			responseData.append("  </XML_REQUEST>\n");
			responseData.append("</XML_FILE>\n");
		}
		
		return responseData.toString();
	}
	
		
	/**
	 * Posts a SOAP body whose SOAPAction is the service base plus extrItem, and returns the full
	 * UTF-8 reply; IOException reaches the caller.
	 */
	public String sendSHVAHttpPost(String urlString, String xmlToSend, String extrItem, int timeout, boolean dumpMessage) throws IOException
	{
		boolean needToClose = false;
		InputStream inResponse = null;
		OutputStream outRequest = null;
		OutputStream bais = null;
		

		try
		{
			if (dumpMessage) 
			{
				System.out.println("URL: " + urlString);
				System.out.println("Send to host: " + xmlToSend.length() + " bytes");
			}

			if(cards.config.log)
				cards.logger.log("\nURL: " + urlString + "\nData: " + xmlToSend.length() + " bytes");
			
			byte[] bufHttpRequest = xmlToSend.getBytes("UTF-8");
			URL url = new URL(urlString);

			// No connect or read timeout is set on this connection.
			URLConnection huc = url.openConnection();
			needToClose = true;

			huc.setDoInput(true);
			huc.setDoOutput(true);
			huc.setUseCaches(false);
			// Content-Type is always XML here, whatever the configured processor.
			huc.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// Content-Length counts UTF-8 bytes, not characters; for example a body holding "é" is
			// one character but two bytes.
			huc.setRequestProperty("Content-Length", "" + bufHttpRequest.length);

			String action = "http://shva.co.il/xmlwebservices/";
			// The action is the service base followed by the operation name, for example the base
			// plus DepositTransactionsEx.
			huc.setRequestProperty("SOAPAction", action + extrItem);
			
			// send request to host
			outRequest = huc.getOutputStream();
			outRequest.write(bufHttpRequest);
			outRequest.flush();

			// read response
			StringBuilder sbHttpResponse = new StringBuilder();
			byte[] buf = new byte[1024];
			
			inResponse = huc.getInputStream();
			bais = new ByteArrayOutputStream();
			int size = inResponse.read(buf);
			// The same read-all loop as the other posters, ending when read returns -1.
			while (size > 0)
			{
				// if the size smaller than 1024 bytes
				// we don't convert the unused part.
				bais.write(buf, 0, size);

				size = inResponse.read(buf);
			}
			sbHttpResponse.append(new String(((ByteArrayOutputStream) bais).toByteArray(), "UTF-8"));

			String httpResponse = sbHttpResponse.toString();

			if (dumpMessage) 
			{
				System.out.println("Receive from host:\r\n" + httpResponse);
			}

			if(cards.config.log)
				cards.logger.log("\nReceive from host:\n" + httpResponse);
			
			return httpResponse;
		}
		finally 
		{
			if (needToClose) 
			{
				// All three closes share one try, and any exception from them is dropped.
				try
				{
					if (bais != null) 
						bais.close();

					if (inResponse != null)  
						inResponse.close();

					if (outRequest != null)
						outRequest.close();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Reports this object's kind to the core through the interface constant.
	 */
	public int getType() 
	{
		return CARDS_POSTAUTH_PROCESSOR;
	}

	/**
	 * Background sender that emails a failure text directly over SMTP to the emailAddresses list.
	 */
	private class SendEmailThread extends Thread
	{
		String emailBody;
		
		/**
		 * The text is wrapped in <HTML> tags when the thread runs.
		 */
		public SendEmailThread(String email)
		{
			emailBody = email;
		}
		
		@Override
		public void run()
		{			
			// Exceptions thrown out of sendSSL are reported to the core as a short failure
			// message.
			try
			{
				sendSSL("<HTML>" + emailBody + "</HTML>");
			}
			catch (Exception e2) {core.input("notify.example email failed");}
		}		

		
		/**
		 * Builds an SSL SMTP session on port 465 with authentication and sends one message to
		 * every configured recipient.
		 */
		private void sendSSL(String emailBody) 
		{
			try
			{
				String host = "secure.emailsrvr.com";
				String from = "alerts@notify.example";
				
				// The socket factory property makes JavaMail open an SSL socket directly on port
				// 465 instead of upgrading a plain connection.
				Properties properties = new Properties();
				properties.put("mail.smtp.host", host);
				properties.put("mail.smtp.socketFactory.port", "465");
				properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				properties.put("mail.smtp.auth", "true");
				properties.put("mail.smtp.port", "465");
	
				// Session.getDefaultInstance returns a process-wide session, so the properties and
				// authenticator from its first call are reused on later calls.
				Session session = Session.getDefaultInstance(properties, 
						new Authenticator()
						{
							@Override
							protected PasswordAuthentication getPasswordAuthentication()
							{
								return new PasswordAuthentication(from, "EMAIL_PASSWORD");
							}
						});
	
				Message message = new MimeMessage(session);
				message.setFrom(new InternetAddress(from));
				
				// Adds each address from the Email setting as a TO recipient of one message.
				for(int i = 0; i < emailAddresses.length; i++)
					message.addRecipient(Message.RecipientType.TO,new InternetAddress(emailAddresses[i]));
				 
				message.setSubject("Post Authorization Failed");
				message.setText(emailBody);
				message.setSentDate(new Date());
				// Transport.send connects, sends and closes in one call; a MessagingException goes
				// to core.raiseException.
				Transport.send(message);
				
				core.input("Emailed Post Authorization Failed Message");
			}
			catch(MessagingException e) {core.raiseException(e);}
			
		}
	}


}
