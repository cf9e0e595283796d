/*
 * Talks to the 10bis money-card web service: the debit, refund and balance calls each first call
 * checkForValidToken, then build a REST URL that embeds the current login token and send it
 * through sendUrlRequest. loginTenbis and sendUrlRequest each start a SendHttpsPost thread and
 * poll until it clears waitingOnResponse, then read the postResponse it left behind. Both are
 * synchronized on the handler, so only one of them at a time owns those two shared fields. Results
 * come back as tag-wrapped text headed by a RESULT element.
 */
package DalneNia;

import MilaRa.MoneyCardHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class TenbisCardHandler implements ServerObject, MoneyCardHandlerBase 
{
	/**
	 * Set by initialize, which must run before any other method, since literals, logging and
	 * exception reporting all go through it.
	 */
	ServerCore core = null;

	/* 10bis */
	String hostUrl = "https://www.10bis.co.il/api/reshome/v2/reshomeservice.svc/";
	/**
	 * Credentials and ids are spliced raw into URL paths; each stays empty when setup lacks it.
	 */
	String userName = "";
	String userPassword = "";
	String resId = "";
	String vendor = "";
	boolean debug = false;
	/**
	 * Shared between the calling thread and the SendHttpsPost worker; volatile so the polling loop
	 * sees the worker's writes.
	 */
	volatile boolean waitingOnResponse = false;
	/**
	 * Null after a request means the worker hit an exception and read no response.
	 */
	volatile String postResponse = "";
	String token = "";
	/**
	 * Start of the current two-hour token window in epoch milliseconds; 0 until the first token
	 * check.
	 */
	long tokenTime = 0;
	/**
	 * Chooses the SSL context protocol: "TLS" when true, "TLSv1.2" otherwise.
	 */
	boolean six = false;
	/**
	 * Always two decimals, e.g. 12.5 becomes "12.50" and -3 becomes "-3.00".
	 */
	DecimalFormat decimal = new DecimalFormat ("####0.00;-####0.00");
	
	/*************************/
	/* Set up main attributes */
	/*************************/
	public void initialize (ServerCore core, Hashtable setup)
	{
		this.core = core;
		String setupItem;

		/* Retrieve initial setup information */
		setupItem = (String)setup.get ("UserName");
		// A missing or empty setup value keeps the field's default; the same rule holds for every
		// key below.
		if (setupItem != null && setupItem.length () > 0)
			userName = setupItem;
		setupItem = (String)setup.get ("UserPassword");
		if (setupItem != null && setupItem.length () > 0)
			userPassword = setupItem;
		setupItem = (String)setup.get ("ResId");
		if (setupItem != null && setupItem.length () > 0)
			resId = setupItem;
		setupItem = (String)setup.get ("Vendor");
		if (setupItem != null && setupItem.length () > 0)
			vendor = setupItem;
		setupItem = (String)setup.get ("Debug");
		// Any value other than "true" (case ignored) turns debugging off.
		if (setupItem != null && setupItem.length () > 0)
			debug = setupItem.equalsIgnoreCase ("true");
		/* The service's address, e.g. a service on this machine */
		setupItem = (String)setup.get ("HostUrl");
		if (setupItem != null && setupItem.length () > 0)
			hostUrl = setupItem;
		setupItem = (String)setup.get ("Six");
		if (setupItem != null && setupItem.length () > 0)
			six = setupItem.equalsIgnoreCase ("true");
		// Registers this handler with the core so the core can route money-card work here.
		this.core.setTenbisCardHandler (this);
	}
	/***********************************/
	/* Handler output message function */
	/***********************************/
	public void output (String message)
	{
		core.input (message);
	}
	/***************************************/
	/* Process 10BIS money card functions */
	/***************************************/
	public String processMoneyCard (String CardNumber, double moneyCardAmount, int trainer)
	{
		StringBuilder sb = new StringBuilder();
		// An empty status means a token is held; otherwise the status is the login error text.
		String tokenStatus = checkForValidToken ();
		if (tokenStatus.isEmpty ())
		{
			String url =
				hostUrl + "DebitMoneycard/" + vendor + "/" + resId + "/" + CardNumber + "/false/none/12345/" +
				decimal.format (moneyCardAmount) + "/" + token + "/Auto";
			sb.append (sendUrlRequest (url, "POST"));
			// On approval, the DebitLimitSum element is read to report the balance after this
			// debit.
			if (Utility.getElement ("RESULT", sb.toString ()).equalsIgnoreCase ("APPROVED"))
			{
				String debitLimitSum = Utility.getElement ("DebitLimitSum", sb.toString ());
				// Stays -1 if DebitLimitSum does not parse, so no balance message is added.
				double balanceAmount = -1;
				try
				{
					balanceAmount = Double.valueOf (debitLimitSum).doubleValue ();
				}
				catch (java.lang.NumberFormatException e)
				{}
				// Shown balance is limit minus amount: DebitLimitSum 100 and amount 30 give
				// "70.00".
				if (balanceAmount >= 0)
					sb.append ("<MESSAGE>").append (core.getLiteral ("Money Card Balance")).append (": ")
							.append (decimal.format (balanceAmount - moneyCardAmount)).append ("</MESSAGE>");
			}
		}
		else
			sb.append ("<RESULT>").append (tokenStatus).append ("</RESULT>\n");
		return sb.toString ();
	}
	public String processMoneyCardVoid (String CardNumber)
	{
		// Returns empty text without contacting the service.
		return "";
	}
	public String processMoneyCardVoid (String CardNumber, double moneyCardAmount)
	{
		StringBuilder sb = new StringBuilder();
		String tokenStatus = checkForValidToken ();
		if (tokenStatus.isEmpty ())
		{
			// Refund URL mirrors the debit URL with the same amount formatting; the service
			// response is returned as is.
			String url =
				hostUrl + "RefundMoneycard/" + vendor + "/" + resId + "/" + CardNumber + "/12345/" +
				decimal.format (moneyCardAmount) + "/" + token + "/Auto";
			sb.append (sendUrlRequest (url, "POST"));
		}
		else
			sb.append ("<RESULT>").append (tokenStatus).append ("</RESULT>\n");
		return sb.toString ();
	}
	public String processMoneyCardBalance (String CardNumber)
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		String tokenStatus = checkForValidToken ();
		if (tokenStatus.isEmpty ())
		{
			// Balance lookup is a GET with no amount in the path.
			String url = hostUrl + "GetMoneycardDebitLimit/" + CardNumber + "/" + resId + "/" + token;
			sb.append (sendUrlRequest (url, "GET"));
			String result = Utility.getElement ("RESULT", sb.toString ());
			// On approval the output is rebuilt with only RESULT and BALANCE; otherwise the error
			// text passes through unchanged.
			if (result != null && result.equalsIgnoreCase ("APPROVED"))
			{
				sb2.append ("<RESULT>").append (result).append ("</RESULT>\n");
				String limit = Utility.getElement ("a:Limit", sb.toString ());
				// A missing, unparsable or negative limit is reported as 0.00.
				if (limit == null || limit.isEmpty ())
					sb2.append ("<BALANCE>0.00</BALANCE>\n");
				else
				{
					double limitValue = -1;
					try
					{
						limitValue = Double.valueOf (limit).doubleValue ();
					}
					catch (java.lang.NumberFormatException e)
					{}
					if (limitValue >= 0)
						sb2.append ("<BALANCE>").append (decimal.format (limitValue)).append ("</BALANCE>\n");
					else
						sb2.append ("<BALANCE>0.00</BALANCE>\n");
				}
			}
			else
				sb2.append (sb.toString ());
		}
		else
			sb2.append ("<RESULT>" + tokenStatus + "</RESULT>\n");
		return sb2.toString ();
	}
	/*****************/
	/* LoginTENBIS */
	/*****************/
	private synchronized String loginTenbis()
	{
		// Stays an error unless login yields a non-empty token, so a Success of true with an empty
		// Token still returns this literal and keeps the old token.
		String loginError = core.getLiteral ("UNKNOWN LOGIN ERROR");
		String tokenLocal = "";
		String url =
			hostUrl + "Login/" + userName + "/" + userPassword + "/" + resId + "/" + "12345";
		// Set before the thread starts so the wait loop cannot read a stale false.
		waitingOnResponse = true;
		SendHttpsPost sendHttpPost = new SendHttpsPost (url, "GET");
		sendHttpPost.start ();
		/* Wait for the response */
		while (waitingOnResponse)
		{
			try
			{
				// Polls every 100 ms with no timeout; the loop ends only when the worker's run
				// finishes.
				Thread.sleep (100);
			}
			catch (InterruptedException ignore)
			{
				core.raiseException (ignore);
			}
		}
		// Null means the worker threw, reported as a connection failure.
		if (postResponse != null)
		{
			String success = Utility.getElement ("Success", postResponse);
			if (success == null || !success.equalsIgnoreCase ("true"))
			{
				/* LOGIN ERROR */
				String loginErrorDesc = Utility.getElement ("a:ErrorDesc", postResponse);
				if (loginErrorDesc != null && !loginErrorDesc.isEmpty ())
					loginError = loginErrorDesc;
			}
			else
			{
				/* LOGIN SUCCESSFUL */
				tokenLocal = Utility.getElement ("Token", postResponse);
				if (tokenLocal != null && !tokenLocal.isEmpty ())
				{
					token = tokenLocal;
					loginError = "";
				}
			}
		}
		else
			loginError = core.getLiteral ("Could not connect") + "\n\n" + core.getLiteral ("Check connection and try again");
		return loginError;
	}
	/********************/
	/* SendUrlRequest */
	/********************/
	private synchronized String sendUrlRequest(String url, String getPost)
	{
		StringBuilder responseValues = new StringBuilder();
		// Same wait pattern as loginTenbis; if the worker threw, postResponse is null and an empty
		// string is returned.
		waitingOnResponse = true;
		SendHttpsPost sendHttpPost = new SendHttpsPost (url, getPost);
		sendHttpPost.start ();
		/* Wait for the response */
		while (waitingOnResponse)
		{
			try
			{
				Thread.sleep (100);
			}
			catch (InterruptedException ignore)
			{
				core.raiseException (ignore);
			}
		}
		if (postResponse != null)
		{
			String success = Utility.getElement ("Success", postResponse);
			if (success == null || !success.equalsIgnoreCase ("true"))
			{
				/* ERROR */
				String errorCode = Utility.getElement ("a:ErrorCode", postResponse);
				// Error code 704 clears the token so the next checkForValidToken logs in again.
				if (errorCode != null && errorCode.equalsIgnoreCase ("704"))
				{
					token = ""; /* force LOGIN on next transaction */
					responseValues.append ("<RESULT>").append (core.getLiteral ("Login token has expired, Please try again.")).append ("</RESULT>\n");
				}
				else
				{
					String errorDesc = Utility.getElement ("a:ErrorDesc", postResponse);
					if (errorDesc != null)
						responseValues.append ("<RESULT>").append (errorDesc).append ("</RESULT>\n");
					else
						responseValues.append ("<RESULT>").append (core.getLiteral ("Unknown Error")).append ("</RESULT>\n");
				}
			}
			else
			{
				/* SUCCESSFUL */
				String data = Utility.getElement ("Data", postResponse);
				// DATA carries the text of the response's Data element.
				responseValues.append ("<RESULT>APPROVED</RESULT>\n");
				responseValues.append ("<DATA>").append (data).append ("</DATA>\n");
			}
		}
		return responseValues.toString ();
	}
	/******************************/
	/* Check for valid login token */
	/******************************/
	private String checkForValidToken ()
	{
		String result = "";
		// The window is measured from the first check, not from login; 7200000 ms is 2 × 60 × 60 ×
		// 1000.
		if (tokenTime > 0)
		{
			long currentTime = System.currentTimeMillis ();
			long elapsedTime = currentTime - tokenTime;
			/* tokens are renewed after 2 hours */
			if (elapsedTime >= 7200000L)
			{
				token = "";
				// Starts a new window at the moment the token is dropped.
				tokenTime = currentTime;
				if (debug)
					System.out.println ("\nLogin token older than 2 hours, new token requested\n");
			}
		}
		else
			tokenTime = System.currentTimeMillis ();
		/* If a current token exists, just return */
		if (token != null && !token.isEmpty ())
			return result;
		/* login to 10bis */
		result = loginTenbis ();
		return result;
	}
	/****************/
	/* SendHttpPost */
	/****************/
	public class SendHttpsPost extends Thread
	{
		String urlRequest;
		String getPostRequest;

		public SendHttpsPost(String url, String getPost)
		{
			urlRequest = url;
			getPostRequest = getPost;
		}
		public void run()
		{
			InputStreamReader isrIn = null;
			BufferedReader brBuff = null;
			// Reset first so that any failure below leaves null for the caller.
			postResponse = null;
			if (debug)
			{
				/* keep the password out of the logs */
				String loggedRequest = userPassword.isEmpty () ? urlRequest : urlRequest.replace (userPassword, "********");
				System.out.println ("urlRequest:\r\n" + loggedRequest);
				core.debugLog ("TENBIS REQUEST:\r\n" + loggedRequest);
			}
			try
			{
				// Use the platform's default certificate validation
				SSLContext sc;
				if (six)
					sc = SSLContext.getInstance ("TLS");
				else
					sc = SSLContext.getInstance ("TLSv1.2");
				sc.init (null, null, new java.security.SecureRandom ());
				// Replaces the process-wide default socket factory, affecting every later
				// HttpsURLConnection, not just this one.
				HttpsURLConnection.setDefaultSSLSocketFactory (sc.getSocketFactory ());
				URL url = new URL(urlRequest);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection ();
				connection.setRequestMethod (getPostRequest);
				connection.setRequestProperty ("Accept", "application/xml");
				connection.setRequestProperty ("Content-Type", "application/xml; charset=utf-8");
				connection.setDoInput (true);
				connection.setUseCaches (false);
				// POST sends no body; chunked streaming uses the default chunk size.
				if (getPostRequest.equalsIgnoreCase ("POST"))
				{
					connection.setDoOutput (true);
					connection.setChunkedStreamingMode (0);
				}
				StringBuilder responseValues = new StringBuilder();
				int responseCode = connection.getResponseCode ();
				if (debug)
				{
					System.out.println ("responseCode=" + responseCode);
					core.debugLog ("TENBIS HTTP RESPONSE CODE = " +
							responseCode + "\r\nRESPONSE DATA:\r\n" +
							responseValues.toString ());
				}
				if (responseCode == 200)
				{
					isrIn = new InputStreamReader(connection.getInputStream (), "UTF-8");
					brBuff = new BufferedReader (isrIn);
					String line;
					while ((line = brBuff.readLine ()) != null)
						responseValues.append (line).append ("\n");
					postResponse = responseValues.toString ();
					if (debug)
					{
						System.out.println ("Receive from host:\r\n" + postResponse);
						core.debugLog ("TENBIS RESPONSE:\r\n" + postResponse);
					}
				}
				else
				{
					// Builds an error body with no Success element, so callers take the error
					// path: a 500 ends up as RESULT "HTTP Result Code: 500".
					responseValues.append ("<a:ErrorCode>").append (responseCode).append ("</a:ErrorCode>");
					responseValues.append ("<a:ErrorDesc>HTTP Result Code: ").append (responseCode).append ("</a:ErrorDesc>");
					postResponse = responseValues.toString ();
				}
			}
			catch (Exception errorProcessing)
			{
				// Leaves postResponse null, which callers treat as a failed connection.
				core.raiseException (errorProcessing);
			}
			finally
			{
				try
				{
					if (isrIn != null)
						isrIn.close ();
					if (brBuff != null)
						brBuff.close ();
				}
				catch (Exception ignoreSocketClose)
				{}
			}
			// Runs after finally on every path, releasing the caller's wait loop.
			waitingOnResponse = false;
		}
	}
}
