/*
 * Runs gift card transactions along two paths. In the first, the handler builds an XML_FILE
 * request and passes it to a RequestProcessor over a new Cards object. In the second, it sends a
 * GiftCardTransaction request through core.sendToHost and polls core.getHostReply in waitForReply.
 * Card input is either raw swipe text or markup holding a CardNumber element; isSwipe picks the
 * case, and parseCardNumber and parseTrack2 pull the account and track out of swipe text. Card
 * detail lookups run on a GiftDetailLoader thread over a TLS socket from the SSLContext built in
 * initialize, and hand their result back through the shared loadingGiftDetail and giftDetail
 * fields. initialize must run before anything else, because it sets core and ssl_ctx.
 */
package DalneNia;

import MilaRa.GiftCardHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import Cards.Cards;
import Cards.RequestProcessor;

import QuasaLix.GiftCardDetail;

import accuservermobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class GiftCardHandler implements ServerObject, GiftCardHandlerBase {

	/**
	 * Set by initialize; every other method calls through it, so none of them works before
	 * initialize runs.
	 */
	ServerCore core = null;
	ArrayList cardTypes = null;
	/**
	 * Defaults, replaced by the Host, Host2 and Port settings. getConnection tries host first and
	 * moves to host2 only after three failed attempts; both hosts use the same port.
	 */
	String host = "host-one.example";
	String host2 = "host-two.example";
	int port = 40389;
	/**
	 * Written by the loader thread and read by the thread spinning in getGiftCardDetail, so it
	 * must be volatile for the reader to see the change.
	 */
	volatile boolean loadingGiftDetail = false;
	/**
	 * Stays null if initialize fails. Each createSocket call then throws a NullPointerException,
	 * which the retry loops swallow, so getConnection returns null.
	 */
	SSLContext ssl_ctx = null;
	/**
	 * loadGiftDetail assigns this before it writes false to the volatile flag, so the polling
	 * thread sees the new value once it leaves its loop.
	 */
	GiftCardDetail giftDetail = null;

	/**
	 * Builds one TLS context from two BKS raw resources, a trust store and a client key store. Any
	 * failure goes to core.raiseException and leaves ssl_ctx null, but the handler is still
	 * registered at the end. Settings Host, Host2 and Port name the gift card hosts.
	 */
	public void initialize(ServerCore core, Hashtable settings) {
		this.core = core;
		
		// The gift card hosts may be set, e.g. to a host on this machine.
		String setting = (String)settings.get("Host");
		if (setting != null && !setting.isEmpty())
			host = setting;
		setting = (String)settings.get("Host2");
		if (setting != null && !setting.isEmpty())
			host2 = setting;
		// If parsing fails, the exception is reported and the default port is kept; surrounding
		// spaces are trimmed first, so " 9000 " is accepted.
		setting = (String)settings.get("Port");
		if (setting != null && !setting.isEmpty()) {
			try {
				port = Integer.parseInt(setting.trim());
			} catch (NumberFormatException e) {
				core.raiseException(e);
			}
		}
		
        try {
            KeyStore trustStore = KeyStore.getInstance("BKS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            InputStream trustIn = core.getServiceResources().openRawResource(R.raw.clienttruststore);

            // The key bytes from core, decoded as UTF-8, are the password for both stores and also
            // for recovering the client key.
            String password = new String(core.getEncodedKey(), "UTF-8");
            try {
                // The finally block closes the resource stream even when load throws; the
                // exception still reaches the catch list below.
                trustStore.load(trustIn, password.toCharArray());
            } finally {
                trustIn.close();
            }
            // The trust store decides which server certificates the sockets accept.
            tmf.init(trustStore);
            
            KeyStore clientStore = KeyStore.getInstance("BKS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            
            InputStream ksIn = core.getServiceResources().openRawResource(R.raw.client);
            try {
                clientStore.load(ksIn, password.toCharArray());
            } finally {
                ksIn.close();
            }

            // Every key entry must open with the same password, or init throws
            // UnrecoverableKeyException and ssl_ctx stays null.
            kmf.init(clientStore, password.toCharArray());

            this.ssl_ctx = SSLContext.getInstance("TLS");

            // A null SecureRandom makes the context use its default source.
            this.ssl_ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (KeyManagementException e) {
                 core.raiseException(e);
        } catch (IOException e) {
                 core.raiseException(e);
        } catch (CertificateException e) {
        	 core.raiseException(e);
        } catch (KeyStoreException e) {
        	 core.raiseException(e);
        } catch (NoSuchAlgorithmException e) {
        	 core.raiseException(e);
			} catch (UnrecoverableKeyException e) {
				 core.raiseException(e);
			}
		
		// Registration happens even when the TLS setup failed above.
		this.core.setGiftCardHandler(this);
	}

	public void output(String xml) {
		// Passes XML straight back into core.
		core.input(xml);	
	}

	
	/**
	 * Makes up to three attempts on host, 100 ms apart; exceptions from createSocket are dropped
	 * and count as a failed try. A timeout of 0 or less leaves the socket without a read timeout.
	 */
	public SSLSocket getConnection(int timeout) throws Exception {
		SSLSocket clientSocket = null;
		
		int maxRetry = 3;
		// maxRetry drops only on a failed attempt, so the loop ends on the first socket created or
		// after three failures.
		while (clientSocket == null && maxRetry > 0) {
			try {
				clientSocket = (SSLSocket)ssl_ctx.getSocketFactory().createSocket(host, port);
			} catch (Exception e) {
			}
			if (clientSocket != null && timeout > 0) {
				clientSocket.setSoTimeout(timeout);
				// This only logs; the socket is still returned as a success.
				if (clientSocket.isInputShutdown()) {
					System.out.println("host one down");
				}
			}
			if (clientSocket == null) {
				try {
					Thread.sleep(100);
				} catch (Exception e1) {
				}
				maxRetry--;
			}
		}
		if (clientSocket == null) {
			// Falls back to host2, which can still return null; callers must check for it.
			return getConnection2(timeout);
		} else {
			return clientSocket;
		}
	}

	/**
	 * Same three-attempt loop as getConnection, but against host2 and with no further fallback;
	 * returns null when all three attempts fail.
	 */
	public SSLSocket getConnection2(int timeout) throws Exception {
		SSLSocket clientSocket = null;
		
		int maxRetry = 3;
		while (clientSocket == null && maxRetry > 0) {
			try {
				clientSocket = (SSLSocket)ssl_ctx.getSocketFactory().createSocket(host2, port);
			} catch (Exception e) {
			}
			if (clientSocket != null && timeout > 0) {
				clientSocket.setSoTimeout(timeout);
				if (clientSocket.isInputShutdown()) {
					System.out.println("host two down");
				}
			}
			if (clientSocket == null) {
				try {
					Thread.sleep(100);
				} catch (Exception e1) {
				}
				maxRetry--;
			}
		}
		return clientSocket;
	}
	
	/**
	 * Takes the text between ';' and the next '?', then cuts it at '='. Example: ";6035=1?" gives
	 * ';' at 0 and '?' at 7, so the first cut is "6035=1"; '=' sits at 5, so the result is "6035".
	 * With no ';', no closing '?', or nothing between them, the result is "".
	 */
	public String parseCardNumber(String trackData) {

		int start = trackData.indexOf(';');
		String result = "";
		if (start > -1) {
			int end = trackData.indexOf('?', start + 1);
			if (end > start + 1)
				result = trackData.substring(start + 1, end);
			if (result.contains("=")) {
				end = trackData.indexOf("=");
				if (end > start + 1) {
					result = trackData.substring(start + 1, end);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the text between the first ';' and the next '?'. Example: "%B1^X?;6035=1?" gives
	 * "6035=1". If either mark is missing or nothing lies between them, the whole input comes back
	 * unchanged.
	 */
	public String parseTrack2(String trackData) {
		String track2;

		int start = trackData.indexOf(';');
		if (start >= 0) {
			int end = trackData.indexOf('?', start + 1);
			if (end > start + 1)
				track2 = trackData.substring(start + 1, end);
			else
				track2 = trackData;
		} else
			track2 = trackData;

		return track2;
	}
	
	/**
	 * Checks the first character, or the second one if the first is a space or control character
	 * (code below 33). '%', 'E' and ';' mean swipe data. An empty or too-short string throws, and
	 * the process methods' catch turns that into "ERROR".
	 */
	public boolean isSwipe(String cardData) {
		char ch = cardData.charAt(0);
		if (ch < 33)
			ch = cardData.charAt(1);
		if (ch == '%' || ch == 'E' || ch == ';')
			return true;
		else
			return false;
	}
	
	/**
	 * Example: an amount of -12.5 switches the command and sends 12.50. Because the sign check
	 * uses -.0001, a value such as -0.00001 keeps the first command.
	 */
	public String processGiftCard(String trackData, double amount, String user, String invoice) {
		// Two fixed decimals, no grouping: 1234.5 formats as "1234.50" and -3 as "-3.00".
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String cardNo;
		String manualFlag = "0";
		String xmlFile = "ERROR";
		try {
			boolean swipe = isSwipe(trackData);
			if (swipe)
				manualFlag = "1";

			String command = "    <COMMAND>25</COMMAND>\n";
			if (amount < -.0001) {
				command = "    <COMMAND>27</COMMAND>\n";
				amount = amount * -1;
			}
			xmlFile = "<XML_FILE>\n" + "  <XML_REQUEST>\n" + "    <USER_ID>"
					+ user + "</USER_ID>\n" + command + "    <ACCT_NUM>";
			// For manual entry the account comes from the CardNumber element; for a swipe it is
			// parsed from the raw text.
			if (swipe)
				cardNo = parseCardNumber(trackData);
			else
				cardNo = Utility.getElement("CardNumber", trackData);
			xmlFile = xmlFile + cardNo + "</ACCT_NUM>\n";
			xmlFile = xmlFile + "    <MANUAL_FLAG>" + manualFlag
					+ "</MANUAL_FLAG>\n";
			xmlFile = xmlFile + "    <TRANS_AMOUNT>";
			xmlFile = xmlFile + fmt.format(amount);
			xmlFile = xmlFile + "</TRANS_AMOUNT>\n";
			if (swipe) {
				xmlFile = xmlFile + "    <TRACK_DATA>";
				xmlFile = xmlFile + parseTrack2(trackData)
						+ "</TRACK_DATA>\n";
				// Unlike the activate and increment paths, the full raw input goes into
				// CARD_SWIPE_DATA here.
				xmlFile = xmlFile + "    <CARD_SWIPE_DATA>" + trackData
						+ "</CARD_SWIPE_DATA>\n";
			}
			xmlFile = xmlFile + "    <TICKET_NUM>" + invoice
					+ "</TICKET_NUM>\n";
			xmlFile = xmlFile + "    <MCSN>" + user + "</MCSN>\n";
			xmlFile = xmlFile + "  </XML_REQUEST>\n";
			xmlFile = xmlFile + "</XML_FILE>\n";

			// A new Cards and RequestProcessor are made for each call; the processor's reply
			// replaces the request text.
			Cards cards = new Cards();
			RequestProcessor r = new RequestProcessor(cards, "");
			xmlFile = r.process(xmlFile);

			// Appending the account after the reply lets the caller read which card was used.
			xmlFile = xmlFile + "<CARD_NUMBER>" + cardNo + "</CARD_NUMBER>\n";
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		}

		return xmlFile;
	}

	/**
	 * The swipe test looks at the CardNumber element when there is one, and at the whole input
	 * otherwise.
	 */
	public String processGiftActivate(String trackData, double amount, String user, String invoice) {
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String cardNo;
		String xmlFile = "ERROR";
		String manualFlag = "0";
		try {
			boolean swipe = false;
			cardNo = Utility.getElement("CardNumber", trackData);
			if (cardNo == null || cardNo.isEmpty())
				swipe = isSwipe(trackData);
			else
				swipe = isSwipe(cardNo);
			if (swipe)
				manualFlag = "1";

			xmlFile = "<XML_FILE>\n" + "  <XML_REQUEST>\n" + "    <USER_ID>"
					+ user + "</USER_ID>\n";
			// A negative amount is refused locally with NOT APPROVED and INVALID AMOUNT, and the
			// processor is never called.
			if (amount < -.0001) {
				xmlFile = "NOT APPROVED";
				xmlFile = "<XML_FILE>\n"
								+ "   <XML_REQUEST>\n"
								+ "       <RESULT>NOT APPROVED</RESULT>\n"
								+ "       <AUTH_CODE>INVALID AMOUNT</AUTH_CODE>\n"
								+ "    </XML_REQUEST>\n";
				xmlFile = xmlFile + "</XML_FILE>\n";
				return xmlFile;
			}
			String command = "    <COMMAND>28</COMMAND>\n";
			xmlFile = xmlFile + command;
			xmlFile = xmlFile
					+ "    <ACCT_NUM>"
					+ (swipe ? parseCardNumber(trackData) : Utility.getElement(
							"CardNumber", trackData)) + "</ACCT_NUM>\n";
			xmlFile = xmlFile + "    <MANUAL_FLAG>" + manualFlag
					+ "</MANUAL_FLAG>\n";
			xmlFile = xmlFile + "    <TRANS_AMOUNT>";
			xmlFile = xmlFile + fmt.format(amount);
			xmlFile = xmlFile + "</TRANS_AMOUNT>\n";
			if (swipe) {
				xmlFile = xmlFile + "    <TRACK_DATA>";
				xmlFile = xmlFile + parseTrack2(trackData)
						+ "</TRACK_DATA>\n";
				// Here CARD_SWIPE_DATA holds the CardNumber element, not the raw input.
				xmlFile = xmlFile
						+ "    <CARD_SWIPE_DATA>"
						+ Utility.getElement("CardNumber", trackData)
						+ "</CARD_SWIPE_DATA>\n";
			}
			xmlFile = xmlFile + "    <TICKET_NUM>" + invoice
					+ "</TICKET_NUM>\n";
			xmlFile = xmlFile + "    <MCSN>" + user + "</MCSN>\n";
			xmlFile = xmlFile + "  </XML_REQUEST>\n";
			xmlFile = xmlFile + "</XML_FILE>\n";

			Cards cards = new Cards();
			RequestProcessor r = new RequestProcessor(cards, "");
			xmlFile = r.process(xmlFile);
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		}

		return xmlFile;
	}

	/**
	 * Works like processGiftActivate but with a fixed command and no sign check, so a negative
	 * amount goes out as, for example, "-5.00".
	 */
	public String processGiftIncrement(String trackData, double amount, String user, String invoice) {
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String cardNo;
		String manualFlag = "0";
		String xmlFile = "ERROR";
		try {
			boolean swipe = false;
			cardNo = Utility.getElement("CardNumber", trackData);
			if (cardNo == null || cardNo.isEmpty())
				swipe = isSwipe(trackData);
			else
				swipe = isSwipe(cardNo);
			
			if (swipe)
				manualFlag = "1";

			xmlFile = "<XML_FILE>\n" + "  <XML_REQUEST>\n" + "    <USER_ID>"
					+ user + "</USER_ID>\n";
			String command = "    <COMMAND>27</COMMAND>\n";
			xmlFile = xmlFile + command;
			xmlFile = xmlFile
					+ "    <ACCT_NUM>"
					+ (swipe ? parseCardNumber(trackData) : Utility.getElement(
							"CardNumber", trackData)) + "</ACCT_NUM>\n";
			xmlFile = xmlFile + "    <MANUAL_FLAG>" + manualFlag
					+ "</MANUAL_FLAG>\n";
			xmlFile = xmlFile + "    <TRANS_AMOUNT>";
			xmlFile = xmlFile + fmt.format(amount);
			xmlFile = xmlFile + "</TRANS_AMOUNT>\n";
			if (swipe) {
				xmlFile = xmlFile + "    <TRACK_DATA>";
				xmlFile = xmlFile + parseTrack2(trackData)
						+ "</TRACK_DATA>\n";
				xmlFile = xmlFile
						+ "    <CARD_SWIPE_DATA>"
						+ Utility.getElement("CardNumber", trackData)
						+ "</CARD_SWIPE_DATA>\n";
			}
			xmlFile = xmlFile + "    <TICKET_NUM>" + invoice
					+ "</TICKET_NUM>\n";
			xmlFile = xmlFile + "    <MCSN>" + user + "</MCSN>\n";
			xmlFile = xmlFile + "  </XML_REQUEST>\n";
			xmlFile = xmlFile + "</XML_FILE>\n";

			Cards cards = new Cards();
			RequestProcessor r = new RequestProcessor(cards, "");
			xmlFile = r.process(xmlFile);
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		} 
		return xmlFile;
	}

	/**
	 * A balance request carries no user, amount or ticket. For manual entry the whole input is
	 * sent as ACCT_NUM, not a CardNumber element.
	 */
	public String processGiftBalance(String trackData) {
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String manualFlag = "0";
		String xmlFile = "ERROR";
		try {
			boolean swipe = isSwipe(trackData);
			if (swipe)
				manualFlag = "1";

			xmlFile = "<XML_FILE>\n"
					+ "  <XML_REQUEST>\n"
					+ "    <COMMAND>18</COMMAND>\n"
					+ "    <ACCT_NUM>";
			xmlFile = xmlFile + (swipe ? parseCardNumber(trackData) : trackData) + "</ACCT_NUM>\n";
			xmlFile = xmlFile + "    <MANUAL_FLAG>" + manualFlag
					+ "</MANUAL_FLAG>\n";
			if (swipe) {
				xmlFile = xmlFile + "    <TRACK_DATA>";
				xmlFile = xmlFile + parseTrack2(trackData)
						+ "</TRACK_DATA>\n";
				xmlFile = xmlFile + "    <CARD_SWIPE_DATA>" + trackData
						+ "</CARD_SWIPE_DATA>\n";
			}
			xmlFile = xmlFile + "  </XML_REQUEST>\n";
			xmlFile = xmlFile + "</XML_FILE>\n";

			Cards cards = new Cards();
			RequestProcessor r = new RequestProcessor(cards, "");
			xmlFile = r.process(xmlFile);
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		} 

		return xmlFile;
	}

	public String maskCardNumber(String acctNo) {
		return acctNo;
	}
	
	/**
	 * No swipe parsing happens here: TrackData goes into ACCT_NUM as given, and troutd fills both
	 * TROUTD and REFERENCE.
	 */
	public String processGiftVoid(String TrackData, double amount,
			String user, String invoice, String troutd) {
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String xmlFile = "ERROR";
		try {

			xmlFile = "<XML_FILE>\n" + "  <XML_REQUEST>\n" + "    <USER_ID>"
					+ user + "</USER_ID>\n";
			String command = "    <COMMAND>29</COMMAND>\n";
			xmlFile = xmlFile + command;
			xmlFile = xmlFile + "    <TROUTD>" + troutd + "</TROUTD>\n";
			xmlFile = xmlFile + "    <TRANS_AMOUNT>" + fmt.format(amount)
					+ "</TRANS_AMOUNT>\n";
			xmlFile = xmlFile + "    <REFERENCE>" + troutd + "</REFERENCE>\n";
			xmlFile = xmlFile + "    <TICKET_NUM>" + invoice
					+ "</TICKET_NUM>\n";
			xmlFile = xmlFile + "    <MCSN>" + user + "</MCSN>\n";
			xmlFile = xmlFile + "    <ACCT_NUM>" + TrackData + "</ACCT_NUM>\n";
			xmlFile = xmlFile + "  </XML_REQUEST>\n";
			xmlFile = xmlFile + "</XML_FILE>\n";

			Cards cards = new Cards();
			RequestProcessor r = new RequestProcessor(cards, "");
			xmlFile = r.process(xmlFile);
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		}

		return xmlFile;
	}

	/**
	 * Blocks the caller by polling loadingGiftDetail every 100 ms while a GiftDetailLoader thread
	 * does the network call. It returns "" when giftDetail is null, else "<RESULT>OK</RESULT>"
	 * followed by the detail XML. If reading the Cards config fails, the request goes out with
	 * an empty merchant.
	 */
	@Override
	public synchronized String getGiftCardDetail(String cardNumber) {
		// The flag is set before the loader starts, so the wait loop below cannot see false before
		// the loader has finished.
		loadingGiftDetail = true;
		String user = "";
		try {
			Cards cards = new Cards();
			// The merchant name comes from the Cards configuration; if that fails it stays "".
			user = cards.config.getUser();
		} catch (Exception ex) {
			core.raiseException(ex);
		}
		GiftDetailLoader loader = new GiftDetailLoader(user, cardNumber);
		loader.start();
		// The loop has no limit. An interrupt is reported and polling goes on, so only the loader
		// clearing the flag ends the wait.
		while (loadingGiftDetail) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				core.raiseException(e);
			}
		}
		String result = "";
		// This detail is the one the loader just stored; synchronized keeps a second lookup from
		// replacing it during this call.
		if (this.giftDetail != null) {
			result = "<RESULT>OK</RESULT>" + this.giftDetail.toXml();
		}
		return result;
	}
	
	/**
	 * Every exit path must clear loadingGiftDetail, because getGiftCardDetail spins until it is
	 * false. A null socket clears giftDetail before returning, so the caller reports no
	 * result.
	 */
	public void loadGiftDetail(String user, String cardNumber) {
		String request = "<GiftCardServicesRequest><Action>GetGiftCardDetail</Action>" +
								"<Merchant>" + user + "</Merchant>" +
								"<Account>" + cardNumber + "</Account></GiftCardServicesRequest>";
		Utility utility = new Utility();
		String response = "";
		try {
			// A timeout of 0 makes getConnection skip setSoTimeout, so the read in sendRequest has
			// no socket timeout.
			SSLSocket socket = this.getConnection(0);
			
			if (socket == null) {
				this.giftDetail = null;
				loadingGiftDetail = false;
				return;
			}
			response = utility.sendRequest(socket, request);
		} catch (Exception e) {
			// On an exception, giftDetail is still built below from this error text, so
			// getGiftCardDetail still prefixes its result with OK.
			response = "<Error>" + Utility.getExceptionText(e) + "<Error>";
			core.raiseException(e);
		}
		String gift = Utility.getElement("GiftCardDetail", response);
		this.giftDetail = new GiftCardDetail(gift);
		loadingGiftDetail = false;
		
	}
	
	/**
	 * Carries its two arguments onto a separate thread, so getGiftCardDetail can poll while the
	 * network call runs.
	 */
	class GiftDetailLoader extends Thread {
		String user = "";
		String cardNumber = "";
		public GiftDetailLoader(String user, String cardNumber) {
			this.user = user;
			this.cardNumber = cardNumber;
		}
		public void run() {
			loadGiftDetail(user, cardNumber);
		}
	}

	public int getType() {
		return CARDS_HANDLER;
	}

	/**
	 * Host path for sale and return: a negative amount becomes Return with its absolute value. The
	 * reply is looked up under "GiftCardTransaction" plus the invoice. Example: -20 is sent as
	 * Return 20.00, and an approved amount of "20" is reported as -20.00.
	 */
	@Override
	public String processGiftCardHost(String trackData, double amount, String user, String invoice) {
		String acction = "    <Action>Sale</Action>\n";
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String cardNo;
		String xmlFile = "ERROR";
		try {
			if (amount < -.0001) {
				acction = "    <Action>Return</Action>\n";
				amount = amount * -1;
			}
			cardNo = Utility.getElement("CardNumber", trackData);
			boolean swipe = false;
			// A swipe is detected only when a CardNumber element exists and starts with a swipe
			// marker; the number is then parsed from the whole input.
			if (cardNo != null && !cardNo.isEmpty())
				swipe = isSwipe(cardNo);
			if (swipe)
				cardNo = parseCardNumber(trackData);
			
			xmlFile = acction + "    <USER_ID>" + user + "</USER_ID>\n" +
					"    <Account>" + cardNo + "</Account>\n" +
					"    <Amount>" + fmt.format(amount) + "</Amount>\n" +
					"    <Invoice>" + invoice + "</Invoice>\n";
			
			String request = "<Request>GiftCardTransaction</Request>" + xmlFile;
			
			core.sendToHost(request);
			
			String response = waitForReply("GiftCardTransaction" + invoice);
			
			String authCode = Utility.getElement("AuthCode", response);
			String result = Utility.getElement("Result", response);
			String message = Utility.getElement("Message", response);
			String amountApproved = Utility.getElement("AmountApproved", response);
			double dAmtApp = 0;
			try {
				// An approved amount that is missing or cannot be parsed is reported as 0.00.
				dAmtApp = Double.parseDouble(amountApproved);
			} catch (Exception e) {
			}
			if (acction.contains("Return") && dAmtApp > 0) {
				dAmtApp = dAmtApp * -1;
			}
			// On NOT APPROVED, AUTH_CODE carries the Message text in place of an authorization
			// code.
			if (result.compareToIgnoreCase("NOT APPROVED") == 0)
				authCode = Utility.getElement("Message", response);

			xmlFile = "       <RESULT>" + result + "</RESULT>\n";
			xmlFile = xmlFile + "       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n";
			xmlFile = xmlFile + "       <AMOUNT_APPROVED>" + fmt.format(dAmtApp) + "</AMOUNT_APPROVED>\n";
			xmlFile = xmlFile + "       <TICKET>" + invoice + "</TICKET>\n";
			xmlFile = xmlFile + "       <MESSAGE>" + message + "</MESSAGE>";
			xmlFile = xmlFile + "<CARD_NUMBER>" + cardNo + "</CARD_NUMBER>\n";
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		} 

		return xmlFile;
	}

	/**
	 * Sends Activate with the amount as given and no invoice. The wait key is built from the card
	 * number here, while the sale path builds it from the invoice.
	 */
	@Override
	public String processGiftActivateHost(String trackData, double amount, String user, String invoice) {
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String cardNo;
		String xmlFile = "ERROR";
		try {
			cardNo = Utility.getElement("CardNumber", trackData);
			boolean swipe = false;
			if (cardNo != null && !cardNo.isEmpty())
				swipe = isSwipe(cardNo);
			if (swipe)
				cardNo = parseCardNumber(trackData);
			
			xmlFile = "    <Action>Activate</Action>\n" + "    <USER_ID>" + user + "</USER_ID>\n" +
					"    <Account>" + cardNo + "</Account>\n" +
					"    <Amount>" + fmt.format(amount) + "</Amount>\n";
			
			String request = "<Request>GiftCardTransaction</Request>" + xmlFile;
			
			core.sendToHost(request);

			String response = waitForReply("GiftCardTransaction" + cardNo);
			
			String authCode = Utility.getElement("AuthCode", response);
			String result = Utility.getElement("Result", response);
			String message = Utility.getElement("Message", response);
			
			if (result.compareToIgnoreCase("NOT APPROVED") == 0)
				authCode = Utility.getElement("Message", response);

			xmlFile = "ERROR" + "       <RESULT>" + result + "</RESULT>\n";
			xmlFile = xmlFile + "       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n";
			xmlFile = xmlFile + "       <MESSAGE>" + message + "</MESSAGE>";
			xmlFile = xmlFile + "<CARD_NUMBER>" + cardNo + "</CARD_NUMBER>\n";
			
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		}

		return xmlFile;
	}

	/**
	 * Same flow as processGiftActivateHost with Action Increment; the amount goes out with its
	 * sign, and the wait key is built from the card number.
	 */
	@Override
	public String processGiftIncrementHost(String trackData, double amount, String user, String invoice) {
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String cardNo;
		String xmlFile = "ERROR";
		try {
			cardNo = Utility.getElement("CardNumber", trackData);
			boolean swipe = false;
			if (cardNo != null && !cardNo.isEmpty())
				swipe = isSwipe(cardNo);
			if (swipe)
				cardNo = parseCardNumber(trackData);
			
			xmlFile = "    <Action>Increment</Action>\n" + "    <USER_ID>" + user + "</USER_ID>\n" +
					"    <Account>" + cardNo + "</Account>\n" +
					"    <Amount>" + fmt.format(amount) + "</Amount>\n";
			
			String request = "<Request>GiftCardTransaction</Request>" + xmlFile;
			
			core.sendToHost(request);
			
			String response = waitForReply("GiftCardTransaction" + cardNo);
			
			String authCode = Utility.getElement("AuthCode", response);
			String result = Utility.getElement("Result", response);
			String message = Utility.getElement("Message", response);
			
			if (result.compareToIgnoreCase("NOT APPROVED") == 0)
				authCode = Utility.getElement("Message", response);

			xmlFile = "ERROR" + "       <RESULT>" + result + "</RESULT>\n";
			xmlFile = xmlFile + "       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n" +
					"       <MESSAGE>" + message + "</MESSAGE>";
			xmlFile = xmlFile + "<CARD_NUMBER>" + cardNo + "</CARD_NUMBER>\n";
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		}

		return xmlFile;
	}

	/**
	 * Checks the CardNumber element, or the whole input when there is none, for a swipe. A Result
	 * of "0" maps to APPROVED and anything else to NOT APPROVED; in both cases AUTH_CODE takes the
	 * Message text.
	 */
	@Override
	public String processGiftBalanceHost(String cardNumber) {
		String xmlFile = "ERROR";
		try {
			String cardNo = Utility.getElement("CardNumber", cardNumber);
			if (cardNo == null || cardNo.isEmpty())
				cardNo = cardNumber;
			
			boolean swipe = false;
			if (cardNo != null && !cardNo.isEmpty())
				swipe = isSwipe(cardNo);
			if (swipe)
				cardNumber = parseCardNumber(cardNumber);
			
			String requestBody = "    <Action>Balance</Action>\n" +
					"    <Account>" + cardNumber + "</Account>\n";
			
			String request = "<Request>GiftCardTransaction</Request>" + requestBody;
			
			core.sendToHost(request);
			
			// The key uses cardNumber after any swipe parse, so it holds the bare account number
			// and not the track text.
			String response = waitForReply("GiftCardTransaction" + cardNumber);
			
			if (!response.isEmpty()) {
				String authCode = Utility.getElement("AuthCode", response);
				String result = Utility.getElement("Result", response);
				if (result.compareToIgnoreCase("0") == 0) {
					result = "APPROVED";
					authCode = Utility.getElement("Message", response);
				} else {
					result = "NOT APPROVED";
					authCode = Utility.getElement("Message", response);
				}
				xmlFile = "ERROR" + "       <RESULT>" + result + "</RESULT>\n";
				xmlFile = xmlFile + "       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n";
			}
			xmlFile = xmlFile + "<CARD_NUMBER>" + cardNumber + "</CARD_NUMBER>\n";
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		}

		return xmlFile;
	}

	/**
	 * Sends Action Return with the amount as given; troutd is not put in the request. The reply is
	 * looked up by invoice, as on the sale path.
	 */
	@Override
	public String processGiftVoidHost(String cardNumber, double amount, String user, String invoice, String troutd) {
		DecimalFormat fmt = new DecimalFormat("####0.00;-####0.00");
		String xmlFile = "ERROR";
		try {
			boolean swipe = false;
			if (cardNumber != null && !cardNumber.isEmpty())
				swipe = isSwipe(cardNumber);
			if (swipe)
				cardNumber = parseCardNumber(cardNumber);

			xmlFile = "    <Action>Return</Action>\n" + "    <USER_ID>" + user + "</USER_ID>\n" +
					"    <Account>" + cardNumber + "</Account>\n" +
					"    <Amount>" + fmt.format(amount) + "</Amount>\n"+
					"    <Invoice>" + invoice + "</Invoice>\n";
			
			
			String request = "<Request>GiftCardTransaction</Request>" + xmlFile;
			
			core.sendToHost(request);
			
			String response = waitForReply("GiftCardTransaction" + invoice);
			
			String authCode = Utility.getElement("AuthCode", response);
			String result = Utility.getElement("Result", response);
			String message = Utility.getElement("Message", response);
			
			if (result.compareToIgnoreCase("NOT APPROVED") == 0)
				authCode = Utility.getElement("Message", response);

			xmlFile = "ERROR" + "       <RESULT>" + result + "</RESULT>\n";
			xmlFile = xmlFile + "       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n" +
					"       <MESSAGE>" + message + "</MESSAGE>";
			xmlFile = xmlFile + "<CARD_NUMBER>" + cardNumber + "</CARD_NUMBER>\n";
		} catch (Exception ex) {
			core.raiseException(ex);
			xmlFile = "ERROR";
		}

		return xmlFile;
	}

	/**
	 * done stays true while no reply has arrived and turns false once a reply is found or the wait
	 * gives up.
	 */
	public String waitForReply(String transId) {
		boolean done = true;
		int count = 30;
		String reply = "";
		// polls once a second, up to 30 tries, before reporting a timeout
		do {
			reply = core.getHostReply(transId);
			// A null or empty reply counts as not ready. The 30th empty poll returns "TIMED_OUT"
			// after 29 one-second sleeps, so a reply can be reported at most about 29 seconds
			// after the first poll; interrupts during a sleep are ignored.
			if (reply == null || reply.isEmpty()) {
				count--;
				if (count > 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				} else {
					reply = "TIMED_OUT";
					done = false;
				}
			} else {
				done = false;
			}
		} while (done);
		return reply;
	}

}
