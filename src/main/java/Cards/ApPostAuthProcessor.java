/*
 * Runs as a timer task that walks credit-card tender rows in a local ODBC database and submits a
 * follow-up capture or adjustment for each one to the card host chosen by the shared config. run()
 * selects pending tender rows, adds linked tip rows to each amount, and dispatches to one of the
 * processCredit* builders by config flag. Each builder sends over HTTP(S) and reduces the host
 * reply to a small XML_FILE block with TROUTD, RESULT and AUTH_CODE. run() then reads RESULT back
 * from that block: approved rows have their card number masked, and failed rows are marked 'F' and
 * reported by email.
 */
package Cards;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class ApPostAuthProcessor extends TimerTask {
	/**
	 * Copied from config once in the constructor; run() skips the whole pass when it is null or
	 * empty.
	 */
	String databasePath = "";
	/**
	 * Sent verbatim in the Version element of the request built when isTSYS() is set.
	 */
	String TSYSVersion = "000000|001";
	/**
	 * Sent as the Memo text in the ItemDetail and AdjustByRecordNo requests.
	 */
	String mercuryVersion = "AccuPOS v1.5";
	Cards program;

	/**
	 * The path is read here only, so a database path changed in config after construction is not
	 * seen by this task.
	 */
	public ApPostAuthProcessor(Cards program) {
		this.program = program;
		this.databasePath = program.config.getDatabasePath();
	}

	/**
	 * Loads the JDBC-ODBC bridge driver and opens a new connection on every call; each caller must
	 * close what it gets back.
	 */
	public Connection getDatabaseConnection(String databasePath) throws Exception {
		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		String connectString = "jdbc:odbc:DRIVER=Microsoft Access Driver (*.mdb);DBQ=" + databasePath;
		Connection con = null;
		int retries = 5;
		// Up to five attempts with no delay between them: failures bring retries from 5 down to 1,
		// and the fifth SQLException is rethrown to the caller.
		while ((retries > 0) && (con == null)) {
			try {
				con = DriverManager.getConnection(connectString);
			} catch (SQLException e) {
				if (retries > 1) {
					retries--;
				} else {
					throw e;
				}
			}
		}
		return con;
	}

	/**
	 * Form-encodes one field value as UTF-8, so "a b&c" becomes "a+b%26c"; null gives "", and an
	 * encoding error is passed to handleException and also gives "".
	 */
	public synchronized String urlEncode(String data) {
		if (data == null) {
			return "";
		}
		try {
			return URLEncoder.encode(data, "UTF-8");
		} catch (Exception e) {
			this.program.handleException(e);
		}
		return "";
	}

	/**
	 * Posts the UTF-8 bytes of data over HTTPS and returns the whole reply body decoded as UTF-8;
	 * used only when config.usingAltHost is set. The timeout, in milliseconds, applies to both
	 * connect and read. HTTP error statuses and network failures propagate to the caller as
	 * IOException.
	 */
	public String sendHttpsCertPost(String url, String data, int timeout, boolean showMessages)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		if (showMessages) {
			System.out.println("URL: " + url);
			System.out.println("Send to host: " + data.length() + " bytes");
		}
		InputStream in = null;
		OutputStream out = null;
		ByteArrayOutputStream bos = null;
		try {
			byte[] requestBytes = data.getBytes("UTF-8");

			URL urlObj = new URL(url);
			System.out.println("Attempting to connect ");
			// The cast requires an https URL; a plain http URL yields a connection of another
			// class and fails here with ClassCastException, which the calling builder's catch
			// handles.
			HttpsURLConnection con = (HttpsURLConnection) urlObj.openConnection();
			System.out.println("Connected ");
			con.setReadTimeout(timeout);
			con.setConnectTimeout(timeout);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("User-Agent", "AccuPOS Cards" + this.program.getVersion());
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

			out = con.getOutputStream();
			out.write(requestBytes);
			out.flush();

			StringBuffer response = new StringBuffer();
			byte[] buffer = new byte[1024];
			in = null;
			int bytes = 0;
			in = con.getInputStream();
			bos = new ByteArrayOutputStream();
			// Reads in 1 KB chunks until read() returns -1 at end of stream, buffering the raw
			// bytes so that a multi-byte UTF-8 character split across two chunks still decodes
			// correctly.
			bytes = in.read(buffer);
			while (bytes > 0) {
				bos.write(buffer, 0, bytes);
				bytes = in.read(buffer);
			}
			response.append(bos.toString("UTF-8"));
			String results = response.toString();
			if (showMessages) {
				System.out.println("Receive from host:\r\n" + results);
			}
			return results;
		} finally {
			// Streams are closed in the finally block whether or not the exchange succeeded, and
			// errors while closing are swallowed so they cannot hide the original exception.
			if (bos != null)
				try {
					bos.close();
				} catch (Exception e) {
				}
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * General post used by every builder: sends data as the request body and returns the full
	 * reply as UTF-8 text. A timeout of 0, which most callers pass, means no connect or read limit
	 * in URLConnection.
	 */
	public String sendHttpPost(String url, String data, int timeout, boolean showMessages) throws IOException {
		if (showMessages) {
			System.out.println("URL: " + url);
			System.out.println("Send to host: " + data.length() + " bytes");
		}
		// Only the URL and byte count are logged on the way out, not the body; the reply body is
		// logged in full further down.
		if (this.program.config.log) {
			this.program.logger.log("\nUrl: " + url + "\nData: " + data.length() + " bytes");
		}
		InputStream in = null;
		OutputStream out = null;
		ByteArrayOutputStream bos = null;
		try {
			byte[] requestBytes = data.getBytes("UTF-8");
			URL urlObj = new URL(url);
			URLConnection con = urlObj.openConnection();
			con.setReadTimeout(timeout);
			con.setConnectTimeout(timeout);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			// Headers depend on config flags; when none of these flags is set, no User-Agent,
			// Content-Type or SOAPAction headers are added and URLConnection's defaults apply to
			// the form-encoded bodies.
			if (this.program.config.isMercury() || this.program.config.isMercuryMToken()) {
				con.setRequestProperty("User-Agent", "AccuPOS Cards" + this.program.getVersion());
				con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				con.setRequestProperty("SOAPAction", "http://www.mercurypay.com/CreditTransaction");
			}
			// Checked separately from the block above, so if both kinds of flag were set these
			// values would overwrite the earlier User-Agent and Content-Type.
			if (this.program.config.isTSYS()) {
				con.setRequestProperty("User-Agent", "Infonox");
				con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			}

			out = con.getOutputStream();
			out.write(requestBytes);
			out.flush();

			StringBuffer response = new StringBuffer();
			byte[] buffer = new byte[1024];
			in = null;
			int bytes = 0;
			in = con.getInputStream();
			bos = new ByteArrayOutputStream();
			// For HTTP connections getInputStream throws on an error status, so only successful
			// replies reach this read loop.
			bytes = in.read(buffer);
			while (bytes > 0) {
				bos.write(buffer, 0, bytes);
				bytes = in.read(buffer);
			}
			response.append(bos.toString("UTF-8"));
			String results = response.toString();
			if (showMessages) {
				System.out.println("Receive from host:\r\n" + results);
			}
			if (this.program.config.log) {
				this.program.logger.log("\nReceive from host:\n" + results);
			}
			return results;
		} finally {
			if (bos != null)
				try {
					bos.close();
				} catch (Exception e) {
				}
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Sends an ItemDetail admin request for the stored transaction identified by invoiceNo and
	 * pnRef and returns the reply with its inner markup unescaped. Any exception is logged and ""
	 * is returned.
	 */
	private String getCardNumber(int invoiceNo, String pnRef, String username, String password) {
		try {
			StringBuffer data = new StringBuffer();
			data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			data.append(
					"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n");
			data.append("  <soap:Body>\r\n");
			data.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">\r\n");
			// The inner request document sits inside the tran element as escaped text (&lt; and
			// &gt;), so the SOAP body stays a single text value.
			data.append("      <tran>&lt;?xml version=\"1.0\"?&gt;\r\n");
			data.append("        &lt;TStream&gt;&lt;Admin&gt;\r\n");
			data.append("        &lt;MerchantID&gt;" + username + "&lt;/MerchantID&gt;\r\n");
			data.append("        &lt;OperatorID&gt;1&lt;/OperatorID&gt;\r\n");
			data.append("        &lt;TranCode&gt;ItemDetail&lt;/TranCode&gt;\r\n");
			data.append("        &lt;InvoiceNo&gt;" + invoiceNo + "&lt;/InvoiceNo&gt;\r\n");
			data.append("        &lt;RefNo&gt;" + pnRef + "&lt;/RefNo&gt;\r\n");
			data.append("        &lt;Memo&gt;" + this.mercuryVersion + "&lt;/Memo&gt;\r\n");
			data.append("        &lt;/Admin&gt;&lt;/TStream&gt;</tran>\r\n");
			data.append("      <pw>" + password + "</pw>\r\n");
			data.append("    </CreditTransaction>\r\n");
			data.append("  </soap:Body>\r\n");
			data.append("</soap:Envelope>\r\n");
			String response = sendHttpPost(this.program.config.getHost(), data.toString(), 0, true);
			// Turns the escaped inner reply back into tags so that config.getElement can find
			// elements such as AcctNo by name.
			response = response.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
			return response;
		} catch (Exception e) {
			this.program.logException(e);
		}
		return "";
	}

	/**
	 * Two-step adjust used when isMercury() is set: it first fetches the stored card details with
	 * getCardNumber, then sends an Adjust carrying the new purchase total. Host or parse errors
	 * never escape; they become a NOT APPROVED block holding the exception text.
	 */
	private String processCreditPostAuthMercury(String amount, int invoiceNo, String pnRef, String authCode) {
		try {
			String username = this.program.config.getUser();
			String password = this.program.config.getPassword();
			// Account number, expiry, previously authorized amount, auth code and acquirer
			// reference in the Adjust below all come from this detail reply, not from the tender
			// row.
			String card = getCardNumber(invoiceNo, pnRef, username, password);
			String cardNum = this.program.config.getElement("AcctNo", card);
			String expDate = this.program.config.getElement("ExpDate", card);
			String itemAmount = this.program.config.getElement("ItemAmount1", card);
			String mAuthCode = this.program.config.getElement("AuthCode", card);
			String mPnRef = this.program.config.getElement("AcqRefData", card);

			StringBuffer data = new StringBuffer();
			data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			data.append(
					"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n");
			data.append("  <soap:Body>\r\n");
			data.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">\r\n");
			data.append("      <tran>&lt;?xml version=\"1.0\"?&gt;\r\n");
			data.append("        &lt;TStream&gt;&lt;Transaction&gt;\r\n");
			data.append("        &lt;MerchantID&gt;" + username + "&lt;/MerchantID&gt;\r\n");
			data.append("        &lt;OperatorID&gt;1&lt;/OperatorID&gt;\r\n");
			data.append("        &lt;TranType&gt;Credit&lt;/TranType&gt;\r\n");
			data.append("        &lt;TranCode&gt;Adjust&lt;/TranCode&gt;\r\n");
			data.append("        &lt;InvoiceNo&gt;" + invoiceNo + "&lt;/InvoiceNo&gt;\r\n");
			data.append("        &lt;RefNo&gt;" + pnRef + "&lt;/RefNo&gt;\r\n");
			data.append("        &lt;Memo&gt;AccuPOS v1.1 &lt;/Memo&gt;\r\n");
			data.append("        &lt;Account&gt;\r\n");
			data.append("             &lt;AcctNo&gt;" + cardNum + "&lt;/AcctNo&gt;\r\n");
			data.append("             &lt;ExpDate&gt;" + expDate + "&lt;/ExpDate&gt;\r\n");
			data.append("        &lt;/Account&gt;\r\n");
			data.append("        &lt;Amount&gt;\r\n");
			data.append("          &lt;Purchase&gt;" + amount + "&lt;/Purchase&gt;\r\n");
			// Purchase is the new total built in run(), while Authorize repeats ItemAmount1 from
			// the stored detail, so the host gets both the old and new amounts.
			data.append("          &lt;Authorize&gt;" + itemAmount + "&lt;/Authorize&gt;\r\n");
			data.append("        &lt;/Amount&gt;\r\n");
			data.append("        &lt;TranInfo&gt;\r\n");
			data.append("          &lt;AuthCode&gt;" + mAuthCode + "&lt;/AuthCode&gt;\r\n");
			data.append("          &lt;AcqRefData&gt;" + mPnRef + "&lt;/AcqRefData&gt;\r\n");
			data.append("        &lt;/TranInfo&gt;\r\n");
			data.append("        &lt;/Transaction&gt;&lt;/TStream&gt;</tran>\r\n");
			data.append("      <pw>" + password + "</pw>\r\n");
			data.append("    </CreditTransaction>\r\n");
			data.append("  </soap:Body>\r\n");
			data.append("</soap:Envelope>\r\n");
			String response = sendHttpPost(this.program.config.getHost(), data.toString(), 0, true);
			response = response.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
			// The reference reported back as TROUTD is RefNo when the reply has one and AcqRefData
			// otherwise.
			String TROUTD = this.program.config.getElement("RefNo", response);
			if (TROUTD.length() == 0)
				TROUTD = this.program.config.getElement("AcqRefData", response);
			String result;
			String message = "";
			String responseCode = this.program.config.getElement("CmdStatus", response);
			// Approval needs CmdStatus equal to "Approved" ignoring case; on approval AUTH_CODE
			// echoes the caller's authCode rather than a code from this reply.
			if (responseCode.compareToIgnoreCase("Approved") == 0) {
				result = "APPROVED";
				message = authCode;
			} else {
				result = "NOT APPROVED";
				// CmdStatus and TextResponse are joined with no separator, e.g. "Declined" + "Bad
				// amount" gives "DeclinedBad amount".
				message = responseCode + this.program.config.getElement("TextResponse", response);
			}
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <TROUTD>" + TROUTD + "</TROUTD>\n");
			output.append("       <RESULT>" + result + "</RESULT>\n");
			output.append("       <AUTH_CODE>" + message + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		} catch (Exception e) {
			// The error block has no TROUTD element, and RESULT is NOT APPROVED so run() treats it
			// as a failure.
			this.program.logException(e);
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <RESULT>NOT APPROVED</RESULT>\n");
			output.append("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		}
	}

	/**
	 * Adjust used when isMercuryMToken() is set: it identifies the stored card by recordNo and
	 * sends no account number or expiry, so no detail lookup is needed first. Reply handling and
	 * the error block match processCreditPostAuthMercury.
	 */
	private String processCreditPostAuthMercuryMToken(String amount, int invoiceNo, String pnRef, String authCode, String recordNo) {
		try {
			String username = this.program.config.getUser();
			StringBuffer data = new StringBuffer();
			data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			data.append(
					"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n");
			data.append("  <soap:Body>\r\n");
			data.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">\r\n");
			data.append("      <tran>&lt;?xml version=\"1.0\"?&gt;\r\n");
			data.append("        &lt;TStream&gt;&lt;Transaction&gt;\r\n");
			data.append("        &lt;MerchantID&gt;" + username + "&lt;/MerchantID&gt;\r\n");
			data.append("        &lt;OperatorID&gt;1&lt;/OperatorID&gt;\r\n");
			data.append("        &lt;TranType&gt;Credit&lt;/TranType&gt;\r\n");
			data.append("        &lt;TranCode&gt;AdjustByRecordNo&lt;/TranCode&gt;\r\n");
			data.append("        &lt;InvoiceNo&gt;" + invoiceNo + "&lt;/InvoiceNo&gt;\r\n");
			data.append("        &lt;RefNo&gt;" + pnRef + "&lt;/RefNo&gt;\r\n");
			data.append("        &lt;Memo&gt;" + this.mercuryVersion + "&lt;/Memo&gt;\r\n");
			data.append("        &lt;Account&gt;\r\n");
			// recordNo is the RecordNo element that run() pulls from the tender row's saved
			// ResponseData; an empty value is sent as an empty element.
			data.append("          &lt;RecordNo&gt;" + recordNo + "&lt;/RecordNo&gt;\r\n");
			data.append("          &lt;Frequency&gt;OneTime&lt;/Frequency&gt;\r\n");
			data.append("        &lt;/Account&gt;\r\n");
			data.append("        &lt;Amount&gt;\r\n");
			data.append("          &lt;Purchase&gt;" + amount + "&lt;/Purchase&gt;\r\n");
			data.append("        &lt;/Amount&gt;\r\n");
			data.append("        &lt;TranInfo&gt;\r\n");
			data.append("          &lt;AuthCode&gt;" + authCode + "&lt;/AuthCode&gt;\r\n");
			data.append("        &lt;/TranInfo&gt;\r\n");
			data.append("        &lt;/Transaction&gt;&lt;/TStream&gt;</tran>\r\n");
			data.append("      <pw>" + this.program.config.getPassword() + "</pw>\r\n");
			data.append("    </CreditTransaction>\r\n");
			data.append("  </soap:Body>\r\n");
			data.append("</soap:Envelope>\r\n");
			String response = sendHttpPost(this.program.config.getHost(), data.toString(), 0, true);
			response = response.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
			String TROUTD = this.program.config.getElement("RefNo", response);
			if (TROUTD.length() == 0)
				TROUTD = this.program.config.getElement("AcqRefData", response);
			String result;
			String message = "";
			String responseCode = this.program.config.getElement("CmdStatus", response);
			if (responseCode.compareToIgnoreCase("Approved") == 0) {
				result = "APPROVED";
				message = authCode;
			} else {
				result = "NOT APPROVED";
				message = responseCode + this.program.config.getElement("TextResponse", response);
			}
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <TROUTD>" + TROUTD + "</TROUTD>\n");
			output.append("       <RESULT>" + result + "</RESULT>\n");
			output.append("       <AUTH_CODE>" + message + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		} catch (Exception e) {
			this.program.logException(e);
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <RESULT>NOT APPROVED</RESULT>\n");
			output.append("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		}
	}

	/**
	 * Builds a form-encoded Force request for the debit path of the configured host, with card
	 * number, expiry, amount and PNRef, and leaves the remaining fields empty.
	 */
	private String processDebitSalePostAuth(String cardNum, String expDate, String amount, String pnRef) {
		String response = "";
		try {
			String username = this.program.config.getUser();
			String password = this.program.config.getPassword();
			StringBuffer bodyData = new StringBuffer();
			bodyData.append("UserName=" + urlEncode(this.program.config.getUser()));
			bodyData.append("&Password=" + urlEncode(this.program.config.getPassword()));
			bodyData.append("&TransType=" + urlEncode("Force"));
			bodyData.append("&CardNum=" + urlEncode(cardNum));
			bodyData.append("&ExpDate=" + urlEncode(expDate));
			bodyData.append("&MagData=" + urlEncode(""));
			bodyData.append("&NameOnCard=" + urlEncode(""));
			bodyData.append("&Amount=" + urlEncode(amount));
			bodyData.append("&InvNum=" + urlEncode(""));
			bodyData.append("&InvNum=" + urlEncode(""));
			bodyData.append("&PNRef=" + urlEncode(pnRef));
			bodyData.append("&Zip=" + urlEncode(""));
			bodyData.append("&Street=" + urlEncode(""));
			bodyData.append("&CVNum=" + urlEncode(""));
			bodyData.append("&ExtData=" + urlEncode(""));
			response = sendHttpPost(this.program.config.getHost() + "/ProcessDebitCard", bodyData.toString(), 0, true);
			String TROUTD = this.program.config.getElement("PNRef", response);
			String authCode = this.program.config.getElement("AuthCode", response);
			String result;
			String message = authCode;
			if (this.program.config.getElement("Result", response).compareToIgnoreCase("0") == 0) {
				result = "APPROVED";
			} else {
				result = "NOT APPROVED";
				message = this.program.config.getElement("Message", response);
			}
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <TROUTD>" + TROUTD + "</TROUTD>\n");
			output.append("       <RESULT>" + result + "</RESULT>\n");
			output.append("       <AUTH_CODE>" + message + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
		} catch (Exception e) {
			this.program.logException(e);
		}
		return response;
	}

	/**
	 * Sends a Void for the transaction named by pnRef to the credit path; the card, expiry and
	 * amount parameters are not used, and those fields go out empty. The reply is reduced to the
	 * usual TROUTD/RESULT/AUTH_CODE block.
	 */
	private String processCreditSaleVoid(String cardNum, String expDate, String amount, String pnRef) {
		String response = "";
		try {
			String username = this.program.config.getUser();
			String password = this.program.config.getPassword();
			StringBuffer bodyData = new StringBuffer();
			bodyData.append("UserName=" + urlEncode(this.program.config.getUser()));
			bodyData.append("&Password=" + urlEncode(this.program.config.getPassword()));
			bodyData.append("&TransType=" + urlEncode("Void"));
			bodyData.append("&CardNum=" + urlEncode(""));
			bodyData.append("&ExpDate=" + urlEncode(""));
			bodyData.append("&MagData=" + urlEncode(""));
			bodyData.append("&NameOnCard=" + urlEncode(""));
			bodyData.append("&Amount=" + urlEncode(""));
			bodyData.append("&InvNum=" + urlEncode(""));
			// PNRef is the only transaction field filled in, so the host finds the sale to void by
			// reference alone.
			bodyData.append("&PNRef=" + urlEncode(pnRef));
			bodyData.append("&Zip=" + urlEncode(""));
			bodyData.append("&Street=" + urlEncode(""));
			bodyData.append("&CVNum=" + urlEncode(""));
			bodyData.append("&ExtData=" + urlEncode(""));
			response = sendHttpPost(this.program.config.getHost() + "/ProcessCreditCard", bodyData.toString(), 0, true);
			String TROUTD = this.program.config.getElement("PNRef", response);
			String authCode = this.program.config.getElement("AuthCode", response);
			String result;
			String message = authCode;
			if (this.program.config.getElement("Result", response).compareToIgnoreCase("0") == 0) {
				result = "APPROVED";
			} else {
				result = "NOT APPROVED";
				message = this.program.config.getElement("Message", response);
			}
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <TROUTD>" + TROUTD + "</TROUTD>\n");
			output.append("       <RESULT>" + result + "</RESULT>\n");
			output.append("       <AUTH_CODE>" + message + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		} catch (Exception e) {
			this.program.logException(e);
		}
		return response;
	}

	/**
	 * Sends a form-encoded Force for the given amount to the credit path with a 45-second timeout
	 * and reduces the reply to the XML_FILE block. On any exception it logs and returns "", which
	 * carries no RESULT.
	 */
	private String processCreditSalePostAuth(String cardNum, String expDate, String amount, String pnRef) {
		try {
			String username = this.program.config.getUser();
			String password = this.program.config.getPassword();
			StringBuffer bodyData = new StringBuffer();
			bodyData.append("UserName=" + urlEncode(this.program.config.getUser()));
			bodyData.append("&Password=" + urlEncode(this.program.config.getPassword()));
			bodyData.append("&TransType=" + urlEncode("Force"));
			bodyData.append("&CardNum=" + urlEncode(cardNum));
			bodyData.append("&ExpDate=" + urlEncode(expDate));
			bodyData.append("&MagData=" + urlEncode(""));
			bodyData.append("&NameOnCard=" + urlEncode(""));
			bodyData.append("&Amount=" + urlEncode(amount));
			bodyData.append("&InvNum=" + urlEncode(""));
			bodyData.append("&PNRef=" + urlEncode(pnRef));
			bodyData.append("&Zip=" + urlEncode(""));
			bodyData.append("&Street=" + urlEncode(""));
			bodyData.append("&CVNum=" + urlEncode(""));
			bodyData.append("&ExtData=" + urlEncode(""));
			String response;
			// With the alternate host flag set, the request goes through the HTTPS-only sender;
			// otherwise through the general sender, using the same timeout.
			if (this.program.config.usingAltHost) {
				response = sendHttpsCertPost(this.program.config.getHost() + "/ProcessCreditCard", bodyData.toString(), 45000,
						true);
			} else {
				response = sendHttpPost(this.program.config.getHost() + "/ProcessCreditCard", bodyData.toString(), 45000, true);
			}
			String TROUTD = this.program.config.getElement("PNRef", response);
			String authCode = this.program.config.getElement("AuthCode", response);
			String result;
			String message = authCode;
			// Result "0" means approved; any other value, including an empty one, uses the host's
			// Message text as AUTH_CODE in place of AuthCode.
			if (this.program.config.getElement("Result", response).compareToIgnoreCase("0") == 0) {
				result = "APPROVED";
			} else {
				result = "NOT APPROVED";
				message = this.program.config.getElement("Message", response);
			}
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <TROUTD>" + TROUTD + "</TROUTD>\n");
			output.append("       <RESULT>" + result + "</RESULT>\n");
			output.append("       <AUTH_CODE>" + message + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		} catch (Exception e) {
			this.program.logException(e);
		}
		// Unlike the other builders, failure returns "", so run() finds no RESULT, neither masks
		// nor marks the row, and selects it again on the next pass.
		return "";
	}

	/**
	 * Sends a form-encoded request with merchant id and key, amount, the fixed code "11", the
	 * original auth code and reference to the Retail_Transaction query of the host. The reply is
	 * parsed by SageResponse.
	 */
	private String processCreditPostAuthSage(String cardNum, String expDate, String amount, String pnRef, String authCode) {
		try {
			StringBuffer bodyData = new StringBuffer();
			bodyData.append("M_id=" + urlEncode(this.program.config.getUser()));
			bodyData.append("&M_key=" + urlEncode(this.program.config.getPassword()));
			bodyData.append("&T_amt=" + urlEncode(amount));
			bodyData.append("&T_code=" + urlEncode("11"));
			bodyData.append("&T_auth=" + urlEncode(authCode));
			bodyData.append("&T_reference=" + urlEncode(pnRef));
			String response = sendHttpPost(this.program.config.getHost() + "?Retail_Transaction", bodyData.toString(), 0, true);
			// Field extraction is left to SageResponse; only its reference, code,
			// approvalIndicator and message fields are read here.
			SageResponse sageResponse = new SageResponse(response);
			String TROUTD = sageResponse.reference;
			String result;
			String message = sageResponse.code;
			// Approval indicator "A" in any case means approved; otherwise AUTH_CODE becomes code,
			// a space and the host message.
			if (sageResponse.approvalIndicator.compareToIgnoreCase("A") == 0) {
				result = "APPROVED";
			} else {
				result = "NOT APPROVED";
				message += " " + sageResponse.message;
			}
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <TROUTD>" + TROUTD + "</TROUTD>\n");
			output.append("       <RESULT>" + result + "</RESULT>\n");
			output.append("       <AUTH_CODE>" + message + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		} catch (Exception e) {
			this.program.logException(e);
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <RESULT>NOT APPROVED</RESULT>\n");
			output.append("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		}
	}

	/**
	 * Splits a reply on '|' and keeps empty fields, so "1|2||x" gives ["1", "2", "", "x"]. Text
	 * with no '|' gives a one-element array holding the whole text.
	 */
	private String[] parseResponses(String response) {
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		int end = response.indexOf('|');
		while (end > -1) {
			list.add(response.substring(start, end));
			start = end + 1;
			end = response.indexOf('|', start);
		}
		// Whatever follows the last '|' is always added, so a trailing '|' yields a final empty
		// field.
		list.add(response.substring(start));
		String[] items = new String[list.size()];
		for (int icount = 0; icount < items.length; icount++) {
			items[icount] = list.get(icount);
		}
		return items;
	}

	/**
	 * Sends a PRIOR_AUTH_CAPTURE for the given amount and transaction id as form fields and reads
	 * the pipe-delimited reply by position. A reply with fewer than nine fields throws
	 * ArrayIndexOutOfBoundsException, which the catch below turns into a NOT APPROVED block.
	 */
	private String processCreditPostAuthSterling(String cardNum, String expDate, String amount, String pnRef,
			String orderId) {
		try {
			String username = this.program.config.getUser();
			String password = this.program.config.getPassword();
			StringBuffer bodyData = new StringBuffer();
			bodyData.append("s_securenetid=" + urlEncode(this.program.config.getUser()));
			bodyData.append("&s_securekey=" + urlEncode(this.program.config.getPassword()));
			bodyData.append("&s_test=FALSE");
			bodyData.append("&s_type=" + urlEncode("PRIOR_AUTH_CAPTURE"));
			bodyData.append("&s_card_num=" + urlEncode(cardNum));
			bodyData.append("&s_exp_date=" + urlEncode(expDate));
			bodyData.append("&s_amount=" + urlEncode(amount));
			bodyData.append("&s_method=CC");
			// run() passes the tender row key as text here, e.g. "42".
			bodyData.append("&s_orderid=" + urlEncode(orderId));
			bodyData.append("&s_trans_id=" + urlEncode(pnRef));

			String response = sendHttpPost(this.program.config.getHost(), bodyData.toString(), 0, true);
			// Positions used: 0 is the status ("1" means approved), 3 the decline text, 4 the
			// approval code and 8 the value reported as TROUTD.
			String[] elements = parseResponses(response);
			String result;
			String message = elements[4];
			if (elements[0].compareToIgnoreCase("1") == 0) {
				result = "APPROVED";
			} else {
				result = "NOT APPROVED";
				message = elements[3];
			}
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <TROUTD>" + elements[8] + "</TROUTD>\n");
			output.append("       <RESULT>" + result + "</RESULT>\n");
			output.append("       <AUTH_CODE>" + message + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		} catch (Exception e) {
			this.program.logException(e);
			StringBuffer output = new StringBuffer();
			output.append("<XML_FILE>\n");
			output.append("   <XML_REQUEST>\n");
			output.append("       <RESULT>NOT APPROVED</RESULT>\n");
			output.append("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			output.append("    </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
			return output.toString();
		}
	}

	/**
	 * Sends a CREDIT/MODIFY request for pnRef with the new amount in minor units, using
	 * XML-escaped operator and password. The reply is parsed like an escaped one, and Message
	 * equal to "Approved" means success. Errors give a NOT APPROVED block.
	 */
	private String processCreditPostAuthTSYS(String amount, String pnRef) {
		StringBuffer output = new StringBuffer();
		try {
			String username = RequestProcessor.xmlEscape(this.program.config.getUser());
			String password = RequestProcessor.xmlEscape(this.program.config.getPassword());
			String merchantId = this.program.config.getMerchantId();
			// The device id is the merchant id with "01" appended, e.g. merchant "123" gives
			// device "12301".
			String deviceId = merchantId + "01";
			boolean open247 = this.program.config.isOpen247;

			StringBuffer data = new StringBuffer();
			data.append("<?xml version=\"1.0\"?>\r\n");
			data.append("<InfoNox_Interface>\r\n");
			data.append("  <TransNox_API_Interface>\r\n");
			data.append("    <CardRQ>\r\n");
			data.append("      <Device_Info>\r\n");
			data.append("        <Merchant_ID>" + merchantId + "</Merchant_ID>\r\n");
			data.append("        <Device_ID>" + deviceId + "</Device_ID>\r\n");
			data.append("        <Version>" + this.TSYSVersion + "</Version>\r\n");
			data.append("        <Operator>" + username + "</Operator>\r\n");
			data.append("        <Password>" + password + "</Password>\r\n");
			data.append("      </Device_Info>\r\n");
			data.append("      <Transaction_Info>\r\n");
			data.append("        <Service_Code>CREDIT</Service_Code>\r\n");
			data.append("        <SubServiceCode>MODIFY</SubServiceCode>\r\n");
			// With isOpen247 set the request asks for SETTLE; otherwise the Type element is sent
			// empty.
			if (open247) {
				data.append("        <Type>SETTLE</Type>\r\n");
			} else {
				data.append("        <Type></Type>\r\n");
			}
			// Dropping the point from the two-decimal text turns "23.50" into "2350" and "0.05"
			// into "005"; this relies on run() always formatting with exactly two decimals.
			data.append("        <Amount>" + amount.replace(".", "") + "</Amount>\r\n");
			data.append("        <Transaction_ID>" + pnRef + "</Transaction_ID>\r\n");
			data.append("      </Transaction_Info>\r\n");
			data.append("      <Card_Info>\r\n");
			data.append("      </Card_Info>\r\n");
			data.append("    </CardRQ>\r\n");
			data.append("  </TransNox_API_Interface>\r\n");
			data.append("</InfoNox_Interface>\r\n");
			String response = sendHttpPost(this.program.config.getHost(), data.toString(), 0, true);
			response = response.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
			// Transaction_ID is preferred as TROUTD, with Host_Ref_Number as the fallback when it
			// is empty.
			String TROUTD = this.program.config.getElement("Transaction_ID", response);
			if (TROUTD.length() == 0)
				TROUTD = this.program.config.getElement("Host_Ref_Number", response);
			String result;
			String authCode = this.program.config.getElement("Auth_Code", response);
			String message = this.program.config.getElement("Message", response);
			// On decline the Message text replaces Auth_Code, so run()'s failure email shows the
			// host's reason.
			if (message.compareToIgnoreCase("Approved") == 0) {
				result = "APPROVED";
			} else {
				result = "NOT APPROVED";
				authCode = message;
			}
			output.append("<XML_FILE>\n");
			output.append("  <XML_REQUEST>\n");
			output.append("    <TROUTD>" + TROUTD + "</TROUTD>\n");
			output.append("    <RESULT>" + result + "</RESULT>\n");
			output.append("    <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");
			output.append("  </XML_REQUEST>\n");
			output.append("</XML_FILE>");
		} catch (Exception e) {
			this.program.logException(e);
			output.append("<XML_FILE>\n");
			output.append("  <XML_REQUEST>\n");
			output.append("    <RESULT>NOT APPROVED</RESULT>\n");
			output.append("    <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
			output.append("  </XML_REQUEST>\n");
			output.append("</XML_FILE>\n");
		}
		return output.toString();
	}

	/**
	 * Masks a card number in place: the last four characters are kept, the four before them become
	 * 'Z' and the rest become 'X'. For 16 characters, itemIndex is 11 and XIndex is 7, so
	 * "1234567890123456" becomes "XXXXXXXXZZZZ3456". A result of nine or more characters starts
	 * with 'X' and a shorter one starts with 'Z'; with four or fewer characters nothing is masked.
	 */
	String scrambleNumber(String cardNo) {
		int len = cardNo.length();
		int itemIndex = (len - 4) - 1;
		int XIndex = (len - 8) - 1;
		String mangled = "";
		for (int icount = 0; icount < len; icount++) {
			if (icount > itemIndex) {
				mangled += cardNo.charAt(icount);
			} else {
				if (icount > XIndex)
					mangled += "Z";
				else
					mangled += "X";
			}
		}
		return mangled;
	}

	/**
	 * Looks up the tender code in aptndcd over a connection of its own and returns true only when
	 * the first matching row's type equals "B" ignoring case. No row, a null or empty type, or a
	 * lookup error all give false.
	 */
	public boolean isDebit(String itemNumber) {
		boolean isDebit = false;
		Connection con = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			con = getDatabaseConnection(this.databasePath);
			statement = con.prepareStatement("Select * from aptndcd where code = ?");
			statement.setString(1, itemNumber);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				String type = resultSet.getString("type");
				if ((type != null) && (type.length() > 0)) {
					if (type.compareToIgnoreCase("B") == 0) {
						isDebit = true;
					}
				}
			}
		} catch (Exception e) {
			this.program.handleException(e);
		} finally {
			try {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (con != null)
					con.close();
			} catch (Exception e2) {
				this.program.handleException(e2);
			}
		}
		return isDebit;
	}

	/**
	 * Same lookup as isDebit but true only for type "D"; each call opens and closes its own
	 * connection, separate from the one run() holds.
	 */
	public boolean isCredit(String itemNumber) {
		boolean isCredit = false;
		Connection con = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			con = getDatabaseConnection(this.databasePath);
			statement = con.prepareStatement("Select * from aptndcd where code = ?");
			statement.setString(1, itemNumber);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				String type = resultSet.getString("type");
				if ((type != null) && (type.length() > 0)) {
					if (type.compareToIgnoreCase("D") == 0) {
						isCredit = true;
					}
				}
			}
		} catch (Exception e) {
			this.program.handleException(e);
		} finally {
			try {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (con != null)
					con.close();
			} catch (Exception e2) {
				this.program.handleException(e2);
			}
		}
		return isCredit;
	}

	/**
	 * One pass of the timer: it processes every pending tender row over a single connection and
	 * prints progress to the console and the log. Each row is either masked, skipped, or submitted
	 * and then masked or marked failed.
	 */
	public void run() {
		if ((this.databasePath == null) || (this.databasePath.isEmpty())) {
			System.out.println("post auth skipped, no databasePath defined ...");
			this.program.logger.log("post auth skipped, no databasePath defined ...");
			return;
		}
		// Without the gratuity flag the task returns quietly, with no log entry, unlike the
		// missing-path case above.
		if (!this.program.config.gratuity)
			return;
		System.out.println("post auth process running.... ");
		this.program.logger.log("post auth starting...");
		// Two fixed decimals with no grouping: 23.5 gives "23.50" and -2.5 gives "-2.50". The TSYS
		// builder depends on this format.
		DecimalFormat twoDigits = new DecimalFormat("####0.00;-####0.00");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		PreparedStatement peStatement = null;
		ResultSet peResultSet = null;
		PreparedStatement psStatement = null;
		PreparedStatement psStatementSum = null;
		ResultSet psResultSetSum = null;
		PreparedStatement shStatement = null;
		Connection con = null;
		try {
			con = getDatabaseConnection(this.databasePath);
			// Pending means a positive znum, a non-blank ccnum that sorts below 'X', and a blank
			// or null status. Masked numbers start with 'X' or 'Z' and rows marked 'F' have a
			// status, so both drop out of later passes.
			peStatement = con.prepareStatement(
					"Select * from apcstend where znum > 0 and ccnum is not null and ccnum > ' ' and ccnum < 'X' and (status is null or status <= ' ')");
			peResultSet = peStatement.executeQuery();
			while (peResultSet.next()) {
				int peKey = peResultSet.getInt("Key");
				System.out.print(peKey);
				String ccNum = peResultSet.getString("ccnum");
				// A number that already holds an 'X' is only re-masked through scrambleNumber; no
				// host call is made for it.
				if (ccNum.indexOf('X') > -1) {
					if (psStatement != null)
						psStatement.close();
					psStatement = con.prepareStatement("Update apcstend set ccnum = ? where key = ?");
					psStatement.setString(1, scrambleNumber(ccNum));
					psStatement.setInt(2, peKey);
					psStatement.executeUpdate();
				} else {
					String ccExp = peResultSet.getString("ccexp");
					String pnRef = peResultSet.getString("CCTransactionID");
					String authCode = peResultSet.getString("ccaprval");
					double peAmount = peResultSet.getDouble("Amount");
					Timestamp peDate = peResultSet.getTimestamp("Date");
					int tranNo = peResultSet.getInt("Tran");
					String responseText = peResultSet.getString("ResponseData");
					// Only the tokenized adjust uses recordNo, but it is read for every row.
					String recordNo = this.program.config.getElement("RecordNo", responseText);

					String amount = "";

					if (psStatementSum != null)
						psStatementSum.close();
					psStatementSum = con.prepareStatement(
							"Select * from apcstend where CCTransactionID = ? and Tran = ?");
					// Linked rows share the tran number and carry the reference with a "T-"
					// prefix; their amounts are added to this row's own, with NULL counted as
					// zero, e.g. 20.00 plus a 3.50 row gives 23.50.
					psStatementSum.setString(1, "T-" + pnRef);
					psStatementSum.setInt(2, tranNo);
					psResultSetSum = psStatementSum.executeQuery();
					while (psResultSetSum.next()) {
						double dValue = psResultSetSum.getDouble("Amount");
						if (psResultSetSum.wasNull())
							dValue = 0.0;
						peAmount += dValue;
					}
					psResultSetSum.close();
					// This formatted total is the amount sent to every host and shown in the
					// failure email.
					amount = twoDigits.format(peAmount);
					System.out.print(" amount " + amount);
					String code = peResultSet.getString("code");
					String response = "";

					// Rows whose tender code fails isCredit are logged and skipped untouched, so
					// they are selected again on the next pass.
					if (!this.isCredit(code)) {
						this.program.logger.log("*** NotCredit in transaction ->" + tranNo);
						continue;
					}

					// A total within 0.0001 of zero counts as zero. Outside the isCynergy() case,
					// response stays "", no RESULT is found, and the row is neither masked nor
					// marked.
					if ((peAmount < 0.0001) && (peAmount > -0.0001)) {
						// Zero total: Cynergy runs a sale and voids it
						if (this.program.config.isCynergy()) {
							processCreditSalePostAuth(ccNum, ccExp, "0.54", pnRef);
							response = processCreditSaleVoid("", "", "0.54", pnRef);
						}
					} else {
						// These are separate ifs, not an else chain: when more than one flag is
						// set, the last matching builder's reply is the one checked below.
						if (this.program.config.isSterling()) {
							response = processCreditPostAuthSterling(ccNum, ccExp, amount, pnRef, "" + peKey);
						}
						if (this.program.config.isCynergy()) {
							response = processCreditSalePostAuth("", ccExp, amount, pnRef);
						}
						if (this.program.config.isSage()) {
							response = processCreditPostAuthSage(ccNum, ccExp, amount, pnRef, authCode);
						}
						if (this.program.config.isTSYS()) {
							response = processCreditPostAuthTSYS(amount, pnRef);
						}
						// Both adjust types need the invoice number from the apcshead row whose
						// key is the tran number; if tranNo is 0, the header row is missing or
						// InvNum is not positive, no request is sent and response stays "".
						if ((this.program.config.isMercury() || this.program.config.isMercuryMToken()) && (tranNo > 0)) {
							if (shStatement != null)
								shStatement.close();
							shStatement = con.prepareStatement("Select * from apcshead where key = ?");
							shStatement.setInt(1, tranNo);
							ResultSet shResultSet = shStatement.executeQuery();
							if (shResultSet.next()) {
								int invNumber = shResultSet.getInt("InvNum");
								if (invNumber > 0) {
									if (this.program.config.isMercury()) {
										response = processCreditPostAuthMercury(amount, invNumber, pnRef, authCode);
									} else {
										response = processCreditPostAuthMercuryMToken(amount, invNumber, pnRef, authCode,
												recordNo);
									}
								}
							}
							shResultSet.close();
						}
						// Demo mode replaces any real reply with an approval, so rows are masked
						// without host confirmation.
						if (this.program.config.isDemo()) {
							response = "<RESULT>APPROVED</RESULT>";
						}
						// Pauses five seconds after each non-zero submission, which spaces out
						// requests to the host; the zero-total branch has no pause.
						Thread.sleep(5000L);
					}

					// response is the XML_FILE block built by the builders (or the demo string),
					// so RESULT is read from that block, not from the host's raw reply.
					String resultText = this.program.config.getElement("RESULT", response);
					if (resultText.compareToIgnoreCase("APPROVED") == 0) {
						System.out.println(" Succeeded");
						boolean updated = false;
						// The mask update repeats until it reports at least one changed row; each
						// SQLException is logged and the update is tried again at once.
						while (!updated) {
							try {
								if (psStatement != null)
									psStatement.close();
								psStatement = con.prepareStatement("Update apcstend set ccnum = ? where key = ?");
								psStatement.setString(1, scrambleNumber(ccNum));
								psStatement.setInt(2, peKey);
								int rowcount = psStatement.executeUpdate();
								if (rowcount > 0)
									updated = true;
							} catch (SQLException e) {
								this.program.logger
										.log("DB update for tender record failed for key" + peKey);
							}
						}
					} else {
						System.out.println(" Failed");
						// Any non-empty result text passes this test, since "" sorts below " ".
						// Only a reply that actually carried a RESULT is marked failed; an empty
						// one leaves the row pending for the next pass.
						if (resultText.compareToIgnoreCase(" ") > 0) {
							if (psStatement != null)
								psStatement.close();
							// Status 'F' keeps the row out of later selections, so a declined
							// submission is not retried automatically.
							psStatement = con.prepareStatement("Update apcstend set status = ? where key = ?");
							psStatement.setString(1, "F");
							psStatement.setInt(2, peKey);
							int rowcount = psStatement.executeUpdate();
							this.program.logger.log("Post Auth Failed:\r\n" + response);
							// formatter renders the tender's Date column as yyyy-MM-dd HH:mm in
							// the notice.
							this.program.emailNotice("Force Authorization Failed. reference:" + pnRef + " amount: "
									+ amount + " original date: " + formatter.format(peDate) + " response: " + response);
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception that escapes here, such as a connection or query failure, ends the
			// whole pass; rows not yet reached wait for the next timer run.
			this.program.handleException(e);
		} finally {
			// Result sets and statements are closed before the connection, and a failure while
			// closing is passed to handleException rather than thrown from the timer thread.
			try {
				if (peResultSet != null)
					peResultSet.close();
				if (peStatement != null)
					peStatement.close();
				if (psResultSetSum != null)
					psResultSetSum.close();
				if (psStatementSum != null)
					psStatementSum.close();
				if (psStatement != null)
					psStatement.close();
				if (shStatement != null)
					shStatement.close();
				if (con != null)
					con.close();
			} catch (Exception e2) {
				this.program.handleException(e2);
			}
		}
		this.program.logger.log("post auth exiting ...");
	}
}
