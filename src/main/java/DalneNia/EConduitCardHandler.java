/*
 * Connects the server core to a remote payment-terminal service by sending HTTPS GET requests.
 * initialize must run first: it stores the ServerCore, reads the Url, TimeOut and Debug settings,
 * and registers this handler with the core. Each terminal operation builds a query of credentials
 * and parameters and sends it through sendHttpsCertGet. It then pulls fields out of the JSON reply
 * with the string-scanning getJSON helpers and returns an XML-like fragment whose Result element
 * carries the outcome. getTipAmount chains getUserSelection and getUserInput into a tip dialog on
 * the terminal, and getSignaturePointsXml turns a returned signature image into pixel coordinates.
 */
package DalneNia;

import MilaRa.EConduitHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.EConduitTerminal;

import accuservermobile.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * After initialize, the request methods change no field other than companyReferenceId, so repeated
 * calls share only the settings read at startup.
 */
public class EConduitCardHandler implements ServerObject, EConduitHandlerBase {
	/**
	 * Set by initialize; output in debug mode, the terminal lookups and the HTTPS client all
	 * dereference it, so they rely on initialize having run.
	 */
	ServerCore core = null;
	String host = null;
	/**
	 * Base address; each request appends /services/api.asmx/ and then the command with its query,
	 * for example runTransaction?command=sale&key=...
	 */
	String url = null;
	/**
	 * Connect and read timeout in milliseconds; 0 is both the default and the value after an
	 * unparseable TimeOut, and HttpClient then waits without limit.
	 */
	int timeOut = 0;
	SSLContext ssl_ctx = null;
	/**
	 * Replaced with the core's serial number on every pairTerminal call and sent as ReferenceID.
	 */
	String companyReferenceId = "";
	String postResponse = "";
	boolean waitingOnResponse = true;
	/**
	 * When true, output also forwards messages to the core, and sendHttpsCertGet reports I/O and
	 * algorithm failures through core.raiseException.
	 */
	boolean debug = false;

	/**
	 * initParams supply Url (the service's address, https://econduitapp.com when not given),
	 * TimeOut, in seconds, and Debug.
	 */
	@Override
	public void initialize(ServerCore serverCore, Hashtable initParams) {
		this.core = serverCore;

		// Set Config Params
		String ip = "econduitapp.com";
		this.host = ip;
		this.url = "https://" + ip;
		String sUrl = (String)initParams.get("Url");
		if ((sUrl != null) && (!sUrl.isEmpty())) {
			this.url = sUrl;
		}

		String
				sTimeOut = (String)initParams.get("TimeOut");
		if ((sTimeOut != null) && (!sTimeOut.isEmpty())) {
			try {
				// TimeOut is given in seconds, so "30" becomes 30000 ms; a non-numeric value falls
				// back to 0, meaning no timeout.
				this.timeOut = 1000*Integer.parseInt(sTimeOut);
			} catch (NumberFormatException numberformatexception) {
				this.timeOut = 0;
			}
		}

		String sDebug = (String)initParams.get("Debug");
		if ((sDebug != null) && (!sDebug.isEmpty())) {
			try {
				// parseBoolean does not throw; only the text true, in any letter case, turns debug
				// on, and any other text turns it off.
				this.debug = Boolean.parseBoolean(sDebug);
			} catch (NumberFormatException numberformatexception) {
				this.debug = false;
			}
		}

		// Hands this instance to the core before the startup message is reported.
		serverCore.setEConduitCardHandler(this);
		core.input("Vantiv eConduit Handler Successfully Started");
	}

	@Override
	public void output(String message) {
		// Every message goes to standard output, and only in debug mode is it also passed to
		// core.input, so callers never need to check debug themselves.
		System.out.println(message);
		if (debug)
			core.input(message);
	}

	// Hides passwords before text is written to the log
	private String maskSecrets(String text) {
		// Three patterns cover the forms a secret takes here: a password= query parameter up to
		// the next &, a JSON ApiPassword value up to its closing quote, and an XML ApiPassword
		// element up to the next tag. For example, key=k&password=abc&terminalID=7 becomes
		// key=k&password=****&terminalID=7. Null is returned unchanged.
		if (text == null) return text;
		return text.replaceAll("(password=)[^&]*", "$1****")
				.replaceAll("(\"ApiPassword\":\\s*\")[^\"]*", "$1****")
				.replaceAll("(<ApiPassword>)[^<]*", "$1****");
	}

	/**
	 * Puts a backslash before each double quote, so a"b becomes a\"b; the backslashes are doubled
	 * because replaceAll treats a backslash in the replacement as special.
	 */
	public String fixQuotes(String inputString) {
		return inputString.replaceAll("\"", "\\\\\"");
	}

	@Override
	public String pairTerminal(String terminalnumber, String businessname, String contactName, String address, String city, String state, String zip, String email, String phone)	{
		// The reference id is refreshed from the core's serial number on every pairing and kept in
		// companyReferenceId.
		this.companyReferenceId = this.core.getSerialNumber();

		// Builds the pairing request from the terminal serial number and the business and contact
		// details. Only spaces are encoded, as %20 below; every other character in a value goes
		// into the query as given.
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		urlParams.append("pairTerminal?");
		urlParams.append("BusinessName=" + businessname + "&");
		urlParams.append("ContactName=" + contactName + "&");
		urlParams.append("Address=" + address + "&");
		urlParams.append("City=" + city + "&");
		urlParams.append("State=" + state + "&");
		urlParams.append("ZipCode=" + zip + "&");
		urlParams.append("Email=" + email + "&");
		urlParams.append("Phone=" + phone + "&");
		urlParams.append("ResellerName=examplepos&");
		urlParams.append("ReferenceID=" + this.companyReferenceId + "&");
		urlParams.append("TerminalSerialNumber=" + terminalnumber);

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			// Passing true makes sendHttpsCertGet print the masked URL and the response to
			// standard output whatever the debug field says.
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + maskSecrets(finalDataReturned));
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Registering eConduit Terminal");
			// Any failure, a timeout included, replaces the response with this XML text. It has no
			// quoted JSON keys, so the Status and ErrorMessage lookups below both yield empty
			// strings and the reply becomes an empty Result with an empty ErrorMessage.
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Registering eConduit Terminal</ErrorMessage>";
		}

		// Pairing reports success through a JSON Status of Success in any letter case. For
		// example, {"Status":"Success","TerminalID":"12",...} yields
		// <Result>OK</Result><TerminalID>12</TerminalID>, followed by the key and password
		// elements.
		String result = getJSONString(finalDataReturned,"Status");

		if (result.compareToIgnoreCase("Success") == 0)
		{
			srvrReply =
					"<Result>" + "OK" + "</Result>" +
							"<TerminalID>" + getJSONString(finalDataReturned,"TerminalID") + "</TerminalID>" +
							"<ApiKey>" + getJSONString(finalDataReturned,"ApiKey") + "</ApiKey>" +
							"<ApiPassword>" + getJSONString(finalDataReturned,"ApiPassword") + "</ApiPassword>";
		}
		else
		{
			String msg = getJSONString(finalDataReturned,"ErrorMessage");

			output("eConduit Error: " + msg);

			// On failure the service's own Status text becomes the Result, so callers see that
			// word rather than OK.
			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		// The reply carries the new ApiPassword, so it is masked for the log; the string returned
		// to the caller is not masked.
		output("eConduit Reply: " + maskSecrets(srvrReply));

		return srvrReply;
	}

	@Override
	public String unpairTerminal(String terminalId)	{
		// Unpairing takes its key, password and terminal id from the terminal record the core
		// holds for terminalId, not from the caller.
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuilder urlParams = new StringBuilder();

		String finalDataReturned = "";
		String srvrReply = "";

		urlParams.append("unPairTerminal?");
		EConduitTerminal terminal = core.getEConduitTerminalById(terminalId);
		// With no matching terminal no request is sent: the response stays empty, and the reply is
		// <Result></Result><ErrorMessage></ErrorMessage>.
		if (terminal!= null) {
			try {
				urlParams.append("key=" + terminal.apiKey + "&");
				urlParams.append("password=" + terminal.apiPswd + "&");
				urlParams.append("terminalId=" + terminal.terminalId);

				String urlParameters = urlParams.toString();
				urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

				output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
				finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
				output("eConduit Response Data: " + finalDataReturned);
			} catch (Exception ex) {
				output(ex.toString());
				output("Error Unpairing eConduit Terminal");
				finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Unpairing eConduit Terminal</ErrorMessage>";
			}
		}

		// Same Status check as pairing; a successful reply carries only the OK result.
		String result = getJSONString(finalDataReturned,"Status");

		if (result.compareToIgnoreCase("Success") == 0)
		{
			srvrReply =
					"<Result>" + "OK" + "</Result>";
		}
		else
		{
			String msg = getJSONString(finalDataReturned,"ErrorMessage");

			output("eConduit Error: " + msg);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String processSale(double orderTotal, double gratuity, String refId, String tid, String key, String pwd)	{
		// Sends a sale for orderTotal only; gratuity is never sent to the service and is just
		// echoed back in the reply.
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		urlParams.append("runTransaction?command=sale&");
		urlParams.append("key=" + key + "&");
		urlParams.append("password=" + pwd + "&");
		urlParams.append("terminalID=" + tid + "&");
		// Two decimals with at least one integer digit, rounded half-even as DecimalFormat does by
		// default and written with the default locale's decimal symbol; 12.5 becomes 12.50 and
		// 0.125 becomes 0.12.
		urlParams.append("amount=" + new DecimalFormat("#####0.00").format(orderTotal) + "&");
		urlParams.append("refID=" + refId + "&");

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + finalDataReturned);
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Sending Sale Command to eConduit Terminal");
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Sending Sale to eConduit Terminal</ErrorMessage>";
		}

		// Transaction commands report through ResultCode rather than Status, and only Approved, in
		// any letter case, counts as success.
		String result = getJSONString(finalDataReturned,"ResultCode");

		if (result.compareToIgnoreCase("Approved") == 0)
		{
			String authCode = getJSONString(finalDataReturned,"AuthCode");
			String amount = getJSONString(finalDataReturned,"AmountString");
			String cardType = getJSONString(finalDataReturned, "CardType");
			// Only the last four digits come back, so the account number is rebuilt as twelve X
			// characters plus those digits; Last4 4242 gives XXXXXXXXXXXX4242, and with no Last4
			// field the X characters stand alone.
			String acctNumber = "XXXXXXXXXXXX" + getJSONString(finalDataReturned,"Last4");
			String cardHolder =  getJSONString(finalDataReturned,"Name");
			String transactionId = getJSONString(finalDataReturned,"RefID");
			String signatureData = getJSONString(finalDataReturned,"SignatureData");
			String signaturePointsXml = "";

			// A signature image, when present, is reduced to point XML; an image that cannot be
			// decoded or has no black pixels leaves SignatureData empty.
			if (signatureData != null && !signatureData.isEmpty())
				signaturePointsXml = getSignaturePointsXml(signatureData);

			// Gratuity is written as Java's default double text, so 2.5 appears as 2.5 rather than
			// 2.50, while AmountString is the service's own text. The full JSON response is
			// embedded, unescaped, in ResponseData.
			srvrReply =
					"<Result>" + result + "</Result>" +
							"<AuthCode>" + authCode + "</AuthCode>" +
							"<RefID>" + transactionId + "</RefID>" +
							"<AmountString>" + amount + "</AmountString>" +
							"<GratuityAmountString>" + gratuity + "</GratuityAmountString>" +
							"<CardType>" + cardType + "</CardType>" +
							"<AcctNumber>" + acctNumber + "</AcctNumber>" +
							"<CardHolderName>" + cardHolder + "</CardHolderName>" +
							"<SignatureData>" + signaturePointsXml + "</SignatureData>" +
							"<ResponseData>" + finalDataReturned + "</ResponseData>";
		}
		else
		{
			// Declines and errors take their text from the Message field, whereas pairing reads
			// ErrorMessage.
			String msg = getJSONString(finalDataReturned,"Message");

			output("eConduit Error: " + msg);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String processVoid(double transactionAmount, String originalAuthCode, String tid, String key, String pwd, String xmlresponse)	{
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		String newTerminalId = "";
		String newKey = "";
		String newPwd = "";

		urlParams.append("runTransaction?command=void&");

		// The caller's terminal and credentials are used when tid is non-empty, or when tid is
		// empty and no stored response is given. Otherwise, that is with tid null or with tid
		// empty and a stored response, the TerminalID is read from the stored JSON and that
		// terminal's key and password come from the core. For example, tid "" with
		// {"TerminalID":"7",...} voids on terminal 7.
		if (tid != null && (!tid.isEmpty() || xmlresponse == null || xmlresponse.isEmpty())) {
			newTerminalId = tid;
			newKey = key;
			newPwd = pwd;
		}
		else {
			newTerminalId = getJSONString(xmlresponse, "TerminalID");
			EConduitTerminal terminal = core.getEConduitTerminalById(newTerminalId);
			newKey = terminal.apiKey;
			newPwd = terminal.apiPswd;
		}

		urlParams.append("key=" + newKey + "&");
		urlParams.append("password=" + newPwd + "&");
		urlParams.append("terminalID=" + newTerminalId + "&");
		urlParams.append("amount=" + new DecimalFormat("#####0.00").format(transactionAmount) + "&");
		// The original transaction is identified to the service by originalAuthCode, sent as
		// refID.
		urlParams.append("refID=" + originalAuthCode + "&");

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + finalDataReturned);
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Sending Void Command to eConduit Terminal");
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Sending Void to eConduit Terminal</ErrorMessage>";
		}

		// An approved void reply omits the account number, card holder and signature elements that
		// a sale reply has.
		String result = getJSONString(finalDataReturned,"ResultCode");

		if (result.compareToIgnoreCase("Approved") == 0)
		{
			String authCode = getJSONString(finalDataReturned,"AuthCode");
			String amount = getJSONString(finalDataReturned,"AmountString");
			String cardType = getJSONString(finalDataReturned, "CardType");
			String transactionId2 = getJSONString(finalDataReturned,"RefID");

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<AuthCode>" + authCode + "</AuthCode>" +
							"<RefID>" + transactionId2 + "</RefID>" +
							"<AmountString>" + amount + "</AmountString>" +
							"<CardType>" + cardType + "</CardType>" +
							"<ResponseData>" + finalDataReturned + "</ResponseData>";
		}
		else
		{
			String msg = getJSONString(finalDataReturned,"Message");

			output("eConduit Error: " + msg);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String processRefund(double orderTotal, double gratuity, String refId, String tid, String key, String pwd)	{
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		// Mirrors processSale with command=refund, including the echoed gratuity and the signature
		// conversion.
		urlParams.append("runTransaction?command=refund&");
		urlParams.append("key=" + key + "&");
		urlParams.append("password=" + pwd + "&");
		urlParams.append("terminalID=" + tid + "&");
		urlParams.append("amount=" + new DecimalFormat("#####0.00").format(orderTotal) + "&");
		urlParams.append("refID=" + refId + "&");

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + finalDataReturned);
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Sending Return Command to eConduit Terminal");
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Sending Return to eConduit Terminal</ErrorMessage>";
		}

		String result = getJSONString(finalDataReturned,"ResultCode");

		if (result.compareToIgnoreCase("Approved") == 0)
		{
			String authCode = getJSONString(finalDataReturned,"AuthCode");
			String amount = getJSONString(finalDataReturned,"AmountString");
			String cardType = getJSONString(finalDataReturned, "CardType");
			String acctNumber = "XXXXXXXXXXXX" + getJSONString(finalDataReturned,"Last4");
			String cardHolder =  getJSONString(finalDataReturned,"Name");
			String transactionId = getJSONString(finalDataReturned,"RefID");
			String signatureData = getJSONString(finalDataReturned,"SignatureData");
			String signaturePointsXml = "";

			if (signatureData != null && !signatureData.isEmpty())
				signaturePointsXml = getSignaturePointsXml(signatureData);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<AuthCode>" + authCode + "</AuthCode>" +
							"<RefID>" + transactionId + "</RefID>" +
							"<AmountString>" + amount + "</AmountString>" +
							"<GratuityAmountString>" + gratuity + "</GratuityAmountString>" +
							"<CardType>" + cardType + "</CardType>" +
							"<AcctNumber>" + acctNumber + "</AcctNumber>" +
							"<CardHolderName>" + cardHolder + "</CardHolderName>" +
							"<SignatureData>" + signaturePointsXml + "</SignatureData>" +
							"<ResponseData>" + finalDataReturned + "</ResponseData>";
		}
		else
		{
			String msg = getJSONString(finalDataReturned,"Message");

			output("eConduit Error: " + msg);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String processTip(double gratuity, String refId, String tid, String key, String pwd)	{
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		// A tip adjustment sends the gratuity itself as amount against refId; a gratuity of 3 is
		// sent as 3.00.
		urlParams.append("runTransaction?command=tipadjust&");
		urlParams.append("key=" + key + "&");
		urlParams.append("password=" + pwd + "&");
		urlParams.append("terminalID=" + tid + "&");
		urlParams.append("amount=" + new DecimalFormat("#####0.00").format(gratuity) + "&");
		urlParams.append("refID=" + refId + "&");

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + finalDataReturned);
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Sending Adjust Tip Command to eConduit Terminal");
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Sending Adjust Tip to  eConduit Terminal</ErrorMessage>";
		}

		String result = getJSONString(finalDataReturned,"ResultCode");

		if (result.compareToIgnoreCase("Approved") == 0)
		{
			String authCode = getJSONString(finalDataReturned,"AuthCode");
			String amount = getJSONString(finalDataReturned,"AmountString");
			String cardType = getJSONString(finalDataReturned, "CardType");
			String acctNumber = "XXXXXXXXXXXX" + getJSONString(finalDataReturned,"Last4");
			String cardHolder =  getJSONString(finalDataReturned,"Name");
			String transactionId = getJSONString(finalDataReturned,"RefID");

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<AuthCode>" + authCode + "</AuthCode>" +
							"<RefID>" + transactionId + "</RefID>" +
							"<AmountString>" + amount + "</AmountString>" +
							"<CardType>" + cardType + "</CardType>" +
							"<AcctNumber>" + acctNumber + "</AcctNumber>" +
							"<CardHolderName>" + cardHolder + "</CardHolderName>" +
							"<ResponseData>" + finalDataReturned + "</ResponseData>";
		}
		else
		{
			String msg = getJSONString(finalDataReturned,"Message");

			output("eConduit Error: " + msg);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String processPreAuth(double orderTotal, String refId, String tid, String key, String pwd)	{
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		// Sends command=auth for orderTotal; an approved reply has account and card holder
		// elements but no signature or gratuity.
		urlParams.append("runTransaction?command=auth&");
		urlParams.append("key=" + key + "&");
		urlParams.append("password=" + pwd + "&");
		urlParams.append("terminalID=" + tid + "&");
		urlParams.append("amount=" + new DecimalFormat("#####0.00").format(orderTotal) + "&");
		urlParams.append("refID=" + refId + "&");

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + finalDataReturned);
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Sending Pre Auth Command to eConduit Terminal");
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Sending Pre Auth to  eConduit Terminal</ErrorMessage>";
		}

		String result = getJSONString(finalDataReturned,"ResultCode");

		if (result.compareToIgnoreCase("Approved") == 0)
		{
			String authCode = getJSONString(finalDataReturned,"AuthCode");
			String amount = getJSONString(finalDataReturned,"AmountString");
			String cardType = getJSONString(finalDataReturned, "CardType");
			String acctNumber = "XXXXXXXXXXXX" + getJSONString(finalDataReturned,"Last4");
			String cardHolder =  getJSONString(finalDataReturned,"Name");
			String transactionId = getJSONString(finalDataReturned,"RefID");

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<AuthCode>" + authCode + "</AuthCode>" +
							"<RefID>" + transactionId + "</RefID>" +
							"<AmountString>" + amount + "</AmountString>" +
							"<CardType>" + cardType + "</CardType>" +
							"<AcctNumber>" + acctNumber + "</AcctNumber>" +
							"<CardHolderName>" + cardHolder + "</CardHolderName>" +
							"<ResponseData>" + finalDataReturned + "</ResponseData>";
		}
		else
		{
			String msg = getJSONString(finalDataReturned,"Message");

			output("eConduit Error: " + msg);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String processCapture(double orderTotal, String refId, String tid, String key, String pwd)	{
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		// Sends command=capture for refId and orderTotal; an approved reply has no account number
		// or card holder elements.
		urlParams.append("runTransaction?command=capture&");
		urlParams.append("key=" + key + "&");
		urlParams.append("password=" + pwd + "&");
		urlParams.append("terminalID=" + tid + "&");
		urlParams.append("amount=" + new DecimalFormat("#####0.00").format(orderTotal) + "&");
		urlParams.append("refID=" + refId + "&");

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + finalDataReturned);
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Sending Auth Capture Command to eConduit Terminal");
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Sending Auth Capture to  eConduit Terminal</ErrorMessage>";
		}

		String result = getJSONString(finalDataReturned,"ResultCode");

		if (result.compareToIgnoreCase("Approved") == 0)
		{
			String authCode = getJSONString(finalDataReturned,"AuthCode");
			String amount = getJSONString(finalDataReturned,"AmountString");
			String cardType = getJSONString(finalDataReturned, "CardType");
			String transactionId = getJSONString(finalDataReturned,"RefID");

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<AuthCode>" + authCode + "</AuthCode>" +
							"<RefID>" + transactionId + "</RefID>" +
							"<AmountString>" + amount + "</AmountString>" +
							"<CardType>" + cardType + "</CardType>" +
							"<ResponseData>" + finalDataReturned + "</ResponseData>";
		}
		else
		{
			String msg = getJSONString(finalDataReturned,"Message");

			output("eConduit Error: " + msg);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String getUserSelection(String title, Vector options, String tid, String key, String pwd)  {
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		// Asks the terminal to show title with a list of choices and returns the chosen text.
		urlParams.append("getUserSelection?");
		urlParams.append("key=" + key + "&");
		urlParams.append("password=" + pwd + "&");
		urlParams.append("terminalID=" + tid + "&");
		urlParams.append("title=" + title + "&");

		// Each option becomes its own options= parameter, joined by & with none after the last, so
		// Yes and No give options=Yes&options=No. With no options, the query ends at the & after
		// title.
		if (options != null && options.size() > 0)  {
			int total = options.size();
			for(int i=0; i<total; i++)  {
				urlParams.append("options=" + (String) options.get(i));
				if (i < total-1) urlParams.append("&");
			}
		}

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ", "%20");       //    Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + finalDataReturned);
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Sending Get Selection Command to eConduit Terminal");
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Sending Get Selection to  eConduit Terminal</ErrorMessage>";
		}

		// Selection prompts answer with ResultCode Success and put the chosen text in UserInput.
		String result = getJSONString(finalDataReturned,"ResultCode");

		// An empty ResultCode, as after a failed request, returns the raw response itself, so the
		// caller receives the XML error text built in the catch block.
		if (result != null && !result.isEmpty()) {
			if (result.compareToIgnoreCase("Success") == 0) {
				String userSelection = getJSONString(finalDataReturned, "UserInput");

				srvrReply =
						"<Result>" + result + "</Result>" +
								"<UserSelection>" + userSelection + "</UserSelection>";
			} else {
				String msg = getJSONString(finalDataReturned, "Message");

				output("eConduit Error: " + msg);

				srvrReply =
						"<Result>" + result + "</Result>" +
								"<ErrorMessage>" + msg + "</ErrorMessage>";
			}
		}
		else srvrReply = finalDataReturned;

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String getUserInput(String title, String type, int maxLength, String tid, String key, String pwd)  {
		String urlAddress = this.url + "/services/api.asmx/";
		StringBuffer urlParams = new StringBuffer();

		urlParams.append("getUserInput?");
		urlParams.append("key=" + key + "&");
		urlParams.append("password=" + pwd + "&");
		urlParams.append("terminalID=" + tid + "&");
		urlParams.append("title=" + title + "&");
		urlParams.append("type=" + type + "&");
		// maxLength limits the length of the entry on the terminal; getTipAmount asks for 6
		// characters.
		urlParams.append("maxLength=" + maxLength);

		String urlParameters = urlParams.toString();
		urlParameters = urlParameters.replaceAll(" ","%20");        //  Get rid of spaces

		String finalDataReturned = "";
		String srvrReply = "";

		try
		{
			output("eConduit Get Data: " + urlAddress + maskSecrets(urlParameters));
			finalDataReturned = sendHttpsCertGet(urlAddress + urlParameters, this.timeOut, true);
			output("eConduit Response Data: " + finalDataReturned);
		}
		catch (Exception ex)
		{
			output(ex.toString());
			output("Error Sending Get User Input Command to eConduit Terminal");
			finalDataReturned = "<Result>ERROR</Result><ErrorMessage>Error Sending Get User Input to  eConduit Terminal</ErrorMessage>";
		}

		String result = getJSONString(finalDataReturned,"ResultCode");

		// Same Success check as selection prompts, with the typed text returned in UserInput.
		if (result.compareToIgnoreCase("Success") == 0)
		{
			String userInput = getJSONString(finalDataReturned,"UserInput");

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<UserInput>" + userInput + "</UserInput>";
		}
		else
		{
			String msg = getJSONString(finalDataReturned,"Message");

			output("eConduit Error: " + msg);

			srvrReply =
					"<Result>" + result + "</Result>" +
							"<ErrorMessage>" + msg + "</ErrorMessage>";
		}

		output("eConduit Reply: " + srvrReply);

		return srvrReply;
	}

	@Override
	public String getTipAmount(double amount, String tid, String key, String pwd, Vector tips) {
		// Suggested tips are offered only when tips has entries, and each entry is read as a
		// percentage string.
		boolean suggestTips = (tips != null && tips.size() > 0);
		// Amounts get two decimals and percentages none, both with an explicit minus for
		// negatives; 40 gives 40.00, and 15.5 gives 16 under half-even rounding.
		DecimalFormat amt = new DecimalFormat("####0.00;-####0.00");
		DecimalFormat per = new DecimalFormat("####0;-####0");
		String dollarAmount = amt.format(amount);
		String dollarSymbol = core.getLiteral("$");
		core.getLiteral("%");

		// The first prompt shows the order total with a single Continue choice, so the tip screen
		// appears only after the customer confirms the total.
		String message = core.getLiteral("Order Total: ") + dollarSymbol + dollarAmount;
		Vector<String> options = new Vector<String>();
		options.add(core.getLiteral("Continue"));
		String userSelection = getUserSelection(message, options, tid, key, pwd);
		String result = Utility.getElement("Result", userSelection);

		// If this first prompt fails, the method returns an error reply before any tip screen is
		// shown.
		if (result.compareToIgnoreCase("Success") == 0) {
			String title = "";
			options = new Vector<String>();

			if (suggestTips) {
				title = core.getLiteral("Suggested Tips");
				String option, amountText;
				int numTips = tips.size();
				// Each entry is parsed as a percentage of amount. An entry of 15 on an amount of
				// 40 gives 15, a space and the Percent literal, then a dash, the dollar symbol and
				// 6.00. Entries that do not parse as numbers are dropped without notice.
				for (int i = 0; i < numTips; i++) {
					option = (String) tips.get(i);

					try {
						double percentage = Double.parseDouble(option);
						option = per.format(percentage) + " " + core.getLiteral("Percent");
						double suggestedAmount = amount * (percentage / 100);
						amountText = dollarSymbol + amt.format(suggestedAmount);
						option += " - " + amountText;
						options.add(option);
					} catch (Exception ex) {
					}
				}
			} else title = core.getLiteral("Add a Tip?");

			// Custom Amount and No Tip are always offered, after any suggestions.
			options.add(core.getLiteral("Custom Amount"));
			options.add(core.getLiteral("No Tip"));

			userSelection = getUserSelection(title, options, tid, key, pwd);
			result = Utility.getElement("Result", userSelection);
			String newAmount = "";
			double gratAmt = 0.0;

			// If this second prompt fails, newAmount stays empty and the method returns an empty
			// string.
			if (result.compareToIgnoreCase("Success") == 0) {
				title = Utility.getElement("UserSelection", userSelection);

				// The chosen text is matched by containment against the literals, so the order of
				// these checks decides which branch wins.
				if (title.contains(core.getLiteral("Custom Amount"))) {
					// The typed digits are read as cents, so 1250 becomes 12.5; text that does not
					// parse gives a gratuity of 0.0.
					String gratData = Utility.getElement("UserInput", getUserInput(core.getLiteral("Enter Tip:"), "c", 6, tid, key, pwd));
					try { gratAmt = (Double.parseDouble(gratData) / 100); }
					catch (Exception ex)  {
						output("eConduit Error: Error Parsing Gratuity Amount");
						gratAmt = 0.0;
					}

					// Amount and GratuityAmount are written as Java's default double text, for
					// example 40.0 and 12.5.
					newAmount =
							"<Amount>" + amount + "</Amount>" +
									"<GratuityAmount>" + gratAmt + "</GratuityAmount>";
				} else if (title.contains(core.getLiteral("No Tip"))) {
					gratAmt = 0.0;

					newAmount =
							"<Amount>" + amount + "</Amount>" +
									"<GratuityAmount>" + gratAmt + "</GratuityAmount>";
				} else {
					// For a suggested tip, the amount is recovered from the option text:
					// everything after the first dash, trimmed and without the dollar symbol, such
					// as the 6.00 of the example above. If the text has no dash, indexOf gives -1
					// and the whole text is kept.
					int pos = title.indexOf("-");
					title = title.substring(pos+1).trim();  // remove all chars before '-' position
					title = title.replace(dollarSymbol,"");

					newAmount =
							"<Amount>" + amount + "</Amount>" +
									"<GratuityAmount>" + title + "</GratuityAmount>";
				}
			}
			// On success the Amount and GratuityAmount pair replaces the result text and is
			// returned without any Result element.
			result = newAmount;
		}
		else return "<Result>ERROR</Result><ErrorMessage>Error Communicating with eConduit Terminal</ErrorMessage>";

		output("eConduit Reply: " + result);
		return result;
	}

	/**
	 * Holds one pixel coordinate; the int constructor widens the values to float, and GetIntX and
	 * GetIntY truncate them back toward zero.
	 */
	public class Point
	{
		float x;
		float y;

		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int GetIntX()
		{
			return (int)this.x;
		}

		public int GetIntY()
		{
			return (int)this.y;
		}
	}

	public String getSignaturePointsXml(String signatureData)
	{
		// Decodes the Base64 text with default flags and then decodes the image bytes with
		// BitmapFactory, which gives null for data it cannot read.
		byte[] reivedBase64Bytes = signatureData.getBytes();
		byte[] decodedSigBytes = Base64.decode(reivedBase64Bytes, 0);

		Bitmap bmp;
		bmp = BitmapFactory.decodeByteArray(decodedSigBytes, 0, decodedSigBytes.length);

		if (bmp != null)
		{
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			// The image is doubled and then reduced to a third, two thirds of the original size
			// overall, with filtering both times; 300 by 90 becomes 600 by 180 and then 200 by 60.
			float scalar = 2.0f;
			bmp = Bitmap.createScaledBitmap(bmp,
					(int)(width * scalar),
					(int)(height * scalar),
					true);

			Vector<Point> pointsVector = new Vector<Point>();

			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();

			int widthScale = bmpWidth / 3;
			int heightScale = bmpHeight / 3;

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, widthScale, heightScale, true);

			width = scaledBitmap.getWidth();
			height = scaledBitmap.getHeight();

			// Scans column by column, top to bottom within each column, and keeps only pixels
			// exactly equal to opaque black, so grey edge pixels produced by filtering do not
			// count.
			for(int x=0; x < width; x++)
			{
				for(int y=0; y < height; y++)
				{
					int pixelColor = scaledBitmap.getPixel(x,y);

					if (pixelColor == Color.BLACK)
					{
						pointsVector.add(new Point(x,y));
					}
				}
			}

			if (bmp != null && pointsVector.size() > 0)
			{
				// The points are written as one SEGMENT of x,y pairs with a comma after every
				// number, so the list ends in a comma; points (3,4) and (3,5) give 3,4,3,5,.
				String signatureXml = "<SIGNATURE><DIMENSIONS><WIDTH>" + scaledBitmap.getWidth() + "</WIDTH><HEIGHT>" + scaledBitmap.getHeight() + "</HEIGHT></DIMENSIONS>";

				signatureXml += "<SEGMENT>";

				for(int i=0;i<pointsVector.size();i++)
				{
					bmpWidth = pointsVector.get(i).GetIntX();
					bmpHeight = pointsVector.get(i).GetIntY();

					signatureXml += bmpWidth + ",";
					signatureXml += bmpHeight + ",";
				}

				signatureXml += "</SEGMENT></SIGNATURE>";

				signatureData = signatureXml;
			}
			else
			{
				signatureData = "";
			}
		}
		else
		{
			signatureData = "";
		}

		return signatureData;
	}

	/**
	 * Finds the first occurrence of the quoted field name directly followed by a colon, anywhere
	 * in the text, nested objects included. It takes everything up to the next comma, or else the
	 * next closing brace, or else the end, and then removes all double quotes. Field Status in
	 * {"Status":"Success","Code":1} gives Success; a value containing a comma is cut at that
	 * comma, and a space after the colon is kept.
	 */
	public String getJSONString (String json, String field) {
		if (json == null || json.isEmpty()) return "";
		String identifier = "\""+field+"\":";


		int pos = json.indexOf(identifier);
		if (pos == -1) return "";
		pos += identifier.length();
		int start = pos;
		pos = json.indexOf(",", start);
		if (pos == -1) pos = json.indexOf("}", start);
		if (pos == -1) pos = json.length();
		String elementData = json.substring(start, pos);
		elementData = elementData.replaceAll("\"", "");
		return elementData;
	}

	/**
	 * Uses the same scan as getJSONString; empty input, a missing field or text that parseDouble
	 * rejects gives 0.0, while 12.50 gives 12.5.
	 */
	public double getJSONDouble (String json, String field) {
		if (json == null || json.isEmpty()) return 0.0;
		String identifier = "\""+field+"\":";

		int pos = json.indexOf(identifier);
		if (pos == -1) return 0.0;
		pos += identifier.length();
		int start = pos;
		pos = json.indexOf(",", start);
		if (pos == -1) pos = json.indexOf("}", start);
		if (pos == -1) pos = json.length();
		String elementData = json.substring(start, pos);
		elementData = elementData.replaceAll("\"", "");
		double value = 0.0d;
		try {
			value = Double.parseDouble(elementData);
		} catch (Exception ex) {}
		return value;
	}

	/**
	 * Starts from the current time, which is returned for empty input, a missing field, or text
	 * that does not fit day.month.year followed by hours:minutes:seconds, where hh is read on a 1
	 * to 12 clock.
	 */
	public Date getJSONDate(String json, String field) {
		Date value = new Date();
		if (json == null || json.isEmpty()) return value;

		String identifier = "\""+field+"\":";
		int pos = json.indexOf(identifier);
		if (pos == -1) return value;
		pos += identifier.length();
		int start = pos;
		pos = json.indexOf(",", start);
		if (pos == -1) pos = json.indexOf("}", start);
		if (pos == -1) pos = json.length();
		String elementData = json.substring(start, pos);
		elementData = elementData.replaceAll("\"", "");

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
			value = sdf.parse(elementData);
		} catch (Exception ex) {}

		return value;
	}

	/**
	 * Works like getJSONDate but wraps the result in a Timestamp; any failure leaves the current
	 * time.
	 */
	public Timestamp getJSONTimestamp(String json, String field) {
		Timestamp value = new Timestamp(new Date().getTime());
		if (json == null || json.isEmpty()) return value;

		String identifier = "\""+field+"\":";
		int pos = json.indexOf(identifier);
		if (pos == -1) return value;
		pos += identifier.length();
		int start = pos;
		pos = json.indexOf(",", start);
		if (pos == -1) pos = json.indexOf("}", start);
		if (pos == -1) pos = json.length();
		String elementData = json.substring(start, pos);
		elementData = elementData.replaceAll("\"", "");

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
			java.util.Date parsedDate = sdf.parse(elementData);
			value = new Timestamp(parsedDate.getTime());
		} catch (Exception ex) {}

		return value;
	}

	/**
	 * parseInt rejects decimals, so a value such as 1.5 gives 0, as do empty input and a missing
	 * field.
	 */
	public int getJSONInt (String json, String field) {
		if (json == null || json.isEmpty()) return 0;
		String identifier = "\""+field+"\":";
		int pos = json.indexOf(identifier);
		if (pos == -1) return 0;
		pos += identifier.length();
		int start = pos;
		pos = json.indexOf(",", start);
		if (pos == -1) pos = json.indexOf("}", start);
		if (pos == -1) pos = json.length();
		String elementData = json.substring(start, pos);
		elementData = elementData.replaceAll("\"", "");
		int value = 0;
		try {
			value = Integer.parseInt(elementData);
		} catch (Exception ex) {}
		return value;
	}

	/**
	 * Locates the quoted field followed by [, finds the matching ], strips quotes and splits on
	 * commas, so "ids":["a","b"] gives a and b. An empty array gives one empty string, and the
	 * brackets of nested arrays stay inside the pieces.
	 */
	public String[] getJSONArray (String json, String field) {
		String[] emptyArray = new String[0];
		if (json == null || json.isEmpty()) return emptyArray;
		String identifier = "\""+field+"\":[";
		int pos = json.indexOf(identifier);
		if (pos == -1) return emptyArray;
		// The search starts at the field name, so findJSONArrayEnd counts the array's own opening
		// bracket.
		int end = findJSONArrayEnd(json, pos);
		String elementData = json.substring(pos + identifier.length(), end);
		elementData = elementData.replaceAll("\"", "");  // strip out quotes
		return elementData.split(",");
	}

	/**
	 * Returns the body of each object in the array without its braces. For example,
	 * "items":[{"a":1},{"b":2}] gives "a":1 and "b":2, which the getJSON helpers can read in turn.
	 */
	public Vector getJSONElementList(String json, String field) {
		Vector elements = new Vector();
		if (json == null || json.isEmpty()) return elements;
		String identifier = "\""+field+"\":[";
		int pos = json.indexOf(identifier);
		if (pos == -1) return elements;
		int end = findJSONArrayEnd(json, pos);
		String elementData = json.substring(pos + identifier.length(), end);

		// Each pass takes the object that starts at objStart and then moves to the next opening
		// brace after its end; findJSONObjectEnd steps over the braces of nested objects.
		int objStart = elementData.indexOf("{");
		int objEnd;
		boolean done = false;
		while (!done) {
			objEnd = findJSONObjectEnd(elementData, objStart);
			elements.add(elementData.substring(objStart + 1, objEnd));
			objStart = elementData.indexOf("{", objEnd);
			if (objStart == -1 || objStart > end) done = true;
		}
		return elements;
	}

	/**
	 * Returns the index of the ] that closes the first [ at or after startPos. It counts the [
	 * characters before the first ], then walks forward matching that many closing brackets and
	 * steps over any inner pair it meets. In "a":[[1],[2]] from 0, the first ] is at 7 with two [
	 * before it; the walk matches 7, skips the pair from 9 to 11, and matches 12, the outer close.
	 * The result is -1 when no ] follows startPos.
	 */
	public int findJSONArrayEnd(String data, int startPos) {
		if (data == null || data.isEmpty()) return -1;
		int pos = data.indexOf("]", startPos);
		if (pos < 0) return -1;
		int inc = 0;
		int end = pos;
		int start = startPos;
		boolean done = false;
		int posO=0;

		while (start < end && !done) {
			posO = data.indexOf("[", start);
			if (posO == -1 || posO >= end) done = true;
			else {
				inc++;
				start = posO + 1;
			}
		}

		// One [ before the first ] means no nesting, so that ] closes the array; with none, the
		// loop below does not run and the first ] is returned too.
		if (inc == 1) return end;

		int matched = 0;
		done = false;

		// Expects balanced brackets: this loop ends once inc closing brackets have been matched,
		// or when no closing bracket is left. Brackets inside quoted strings are counted like any other.
		while (matched < inc) {
			pos = data.indexOf("]", start);
			posO = data.indexOf("[", start);

			if (pos != -1) {
				// An opening bracket before the next closing one starts an inner pair, and jumping
				// to the ] after it skips that pair without counting it.
				if ((posO > -1) && (posO < pos)) {
					pos = data.indexOf("]", posO);
					start = pos + 1;
				} else {
					matched++;
					start = pos + 1;
					end = pos;
				}
			} else break;
		}

		return end;
	}

	/**
	 * Runs the same walk as findJSONArrayEnd on { and } characters; braces inside quoted strings
	 * are counted like any others.
	 */
	public int findJSONObjectEnd(String data, int startPos) {
		if (data == null || data.isEmpty()) return -1;
		int pos = data.indexOf("}", startPos);
		if (pos < 0) return -1;
		int inc = 0;
		int end = pos;
		int start = startPos;
		boolean done = false;
		int posO=0;

		while (start < end && !done) {
			posO = data.indexOf("{", start);
			if (posO == -1 || posO >= end) done = true;
			else {
				inc++;
				start = posO + 1;
			}
		}

		if (inc == 1) return end;

		int matched = 0;
		done = false;

		while (matched < inc) {
			pos = data.indexOf("}", start);
			posO = data.indexOf("{", start);

			if (pos != -1) {
				if ((posO > -1) && (posO < pos)) {
					pos = data.indexOf("}", posO);
					start = pos + 1;
				} else {
					matched++;
					start = pos + 1;
					end = pos;
				}
			} else break;
		}

		return end;
	}

	/**
	 * An Apache HttpClient whose https scheme trusts the certificates in the bundled BKS trust
	 * store, which is read through the given Android Context.
	 */
	public class EConduitHttpClient extends DefaultHttpClient {
		final Context context;

		public EConduitHttpClient(Context context) {
			this.context = context;
		}

		@Override
		protected ClientConnectionManager createClientConnectionManager() {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", newSslSocketFactory(), 443));
			return new SingleClientConnManager(getParams(), registry);
		}

		private SSLSocketFactory newSslSocketFactory() {
			try {
				KeyStore trustStore = KeyStore.getInstance("BKS");
				// The store is read from the raw resource, and the stream is closed even if
				// loading fails.
				InputStream in = context.getResources().openRawResource(R.raw.econduit);
				try {
					trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
				} finally {
					in.close();
				}
				SSLSocketFactory factory = new SSLSocketFactory(trustStore);
				// Strict verification requires the server certificate's names to match the
				// requested host.
				factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				return factory;
			} catch (Exception e) {
				// Any setup failure becomes an AssertionError, which is an Error and not an
				// Exception, so the catch (Exception) blocks of the request methods do not
				// intercept it.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Sends one GET for the complete URL and returns the whole body as text. The debug parameter,
	 * not the field, controls the masked console echo of URL and body. The field decides whether
	 * I/O and algorithm failures are also reported to the core before being rethrown.
	 */
	public String sendHttpsCertGet(String requestString, int timeOut, boolean debug) throws IOException, NoSuchAlgorithmException, KeyManagementException, Exception {
		if (debug) System.out.println("URL: " + maskSecrets(requestString));

		// Declared outside the try so the finally block can close them.
		InputStream is = null;
		ByteArrayOutputStream outputStream = null;

		String responseString = null;
		int bytesRead = 0;
		DefaultHttpClient httpclient = null;
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			// A new client is built per call, so no connection is reused between requests.
			// A plain http Url (a service on this machine) needs no trust store.
			httpclient = requestString.startsWith("http://") ? new DefaultHttpClient() : new EConduitHttpClient(this.core.getServiceContext());
			// The connect and read timeouts take the same millisecond value, and 0 means wait
			// indefinitely.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeOut);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeOut);
			HttpGet httpget = new HttpGet(requestString);
			// The body is read and returned whatever the HTTP status, so callers judge success
			// only from its JSON fields.
			HttpResponse response = httpclient.execute(httpget);

			HttpEntity entity = response.getEntity();
			StringBuffer respData = new StringBuffer();

			byte[] buff = new byte[1024];
			is = entity.getContent();
			// Reads in 1024-byte chunks, turning each chunk into text with the platform default
			// charset and appending it, until read returns -1 or 0.
			bytesRead = is.read(buff);
			while (bytesRead > 0) {
				byte[] actual = new byte[bytesRead];
				outputStream = new ByteArrayOutputStream();
				outputStream.write(buff, 0, bytesRead);
				byte[] stringdata = outputStream.toByteArray();
				respData.append(new String(stringdata));
				bytesRead = is.read(buff);
			}
			responseString = respData.toString();

			if (debug) System.out.println("Receive from host:\r\n" + maskSecrets(responseString));
		} catch (NoSuchAlgorithmException nsae) {
			// The exception is reported to the core only in debug mode and is always rethrown, so
			// the calling method's catch block still substitutes its error text.
			if (this.debug) core.raiseException(nsae);
			throw nsae;
		} catch (IOException ioe) {
			if (this.debug) core.raiseException(ioe);
			throw ioe;
		} finally {
			// Cleanup failures are ignored so they never replace the result or the original
			// exception, and shutting down the connection manager releases this call's connection.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			} catch (Exception ex) {
			}
		}

		return responseString;
	}

	/**
	 * Identifies this object to the core as the card handler through the inherited CARDS_HANDLER
	 * constant.
	 */
	public int getType() {
		return CARDS_HANDLER;
	}
}
