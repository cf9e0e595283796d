/*
 * Turns one card request into a call to the merchant's payment gateway, then turns the answer back
 * into the reply XML. process reads COMMAND and sends gift commands to processGift and the rest to
 * processCard. These pick a gateway builder from the configuration; the builder maps the command
 * to that gateway's transaction code, posts a form or XML body through sendHttpPost and maps the
 * answer through buildReply. process turns every exception into a NOT APPROVED reply and saves the
 * reply under the request id when there is one. The socket listener calls process directly with an
 * empty id, while the file form runs as its own thread.
 */
package Cards;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

/**
 * The card engine. It takes one request
 * <XML_FILE><XML_REQUEST><COMMAND>n</COMMAND><ACCT_NUM/><EXP_DATE/><TRANS_AMOUNT/>...</XML_REQUEST></XML_FILE>,
 * sends it to the merchant's gateway (config.getHost()) in that gateway's own form and answers
 * <XML_FILE><XML_REQUEST><TROUTD/><RESULT>APPROVED|NOT APPROVED</RESULT><AUTH_CODE/>...</XML_REQUEST></XML_FILE>;
 * on a decline AUTH_CODE holds the gateway's reason. The Demo gateway approves here, without a
 * host.
 *
 * Commands: 1 sale (an authorization only when gratuities are processed, since the post-auth
 * settles it later with the tip), 4 sale settled at once, 2 refund, 3 void, 97 capture of a
 * pre-authorization, 41/42 debit sale/return; gift cards: 25 sale, 27 refund or added value,
 * 28 activate, 18 balance, 29 void. The Demo gateway also approves the others (EBT 61-63 and 74,
 * checks 110-116, room charge 84/85, batch 95/96, merchant password 200); a gateway without the
 * command answers NOT APPROVED.
 *
 * The File form handles a request file dropped in the zenverel folder (name.inx, see
 * CardsWatcher): the file is renamed name.inp at once so the watcher does not pick it again, and
 * the reply is written beside it as name.otx.
 */
public class RequestProcessor extends Thread {
	Cards program;
	String requestId = "";
	File requestFile = null;
	/**
	 * Sent as the Version element of each CardRQ request.
	 */
	String TSYSVersion = "000000|001";
	/**
	 * Sent as the Memo of each TStream transaction.
	 */
	String mercuryVersion = "AccuPOS v1.5";
	/**
	 * Milliseconds, applied separately to connecting and to each read, so one post can wait about
	 * 45 s to connect and another 45 s on each silent read.
	 */
	int timeout = 45000;

	public RequestProcessor(Cards program, String requestId) {
		this.program = program;
		this.requestId = requestId;
	}

	public RequestProcessor(Cards program, File file) {
		this.program = program;
		String name = file.getName();
		// The name must end in ".inx"; e.g. "A17.inx" gives id "A17" and is renamed to "A17.inp".
		this.requestId = name.substring(0, name.length() - ".inx".length());
		File processing = new File(file.getParentFile(), this.requestId + ".inp");
		// If the rename fails, e.g. because another processor already renamed the file,
		// requestFile stays null and run does nothing.
		if (file.renameTo(processing)) {
			this.requestFile = processing;
		}
	}

	@Override
	public void run() {
		// Another processor already took the file.
		if (this.requestFile == null) {
			return;
		}
		try {
			String xml = CardsUtilities.getXml(this.requestFile.getPath());
			// A file that reads as null is processed as an empty request.
			String reply = process(xml == null ? "" : xml);
			File folder = this.requestFile.getParentFile();
			File temp = new File(folder, this.requestId + ".tmp");
			// Written under .tmp first and renamed afterwards, so anything waiting for the .otx
			// never reads a half-written reply.
			CardsUtilities.writeXml(temp.getPath(), reply);
			temp.renameTo(new File(folder, this.requestId + ".otx"));
			// The .inp is deleted only after the reply exists; if any step above throws, it stays
			// behind.
			this.requestFile.delete();
		} catch (Exception e) {
			this.program.logException(e);
		}
	}

	/** A gateway is chosen and, but for Demo, has a host to send to. */
	public boolean isStatusOk() {
		String gateway = this.program.config.getGateway();
		if ((gateway == null) || (gateway.isEmpty())) {
			return false;
		}
		if (this.program.config.isDemo()) {
			return true;
		}
		// getHost gives the card setup's alternate host when one is set, else the GatewayHost
		// setting.
		return !this.program.config.getHost().isEmpty();
	}

	public String process(String xml) {
		String reply;
		try {
			if (this.program.config.log) {
				this.program.logger.log("Request:\n" + maskRequest(xml));
			}
			int command = -1;
			try {
				// A missing or non-numeric COMMAND keeps -1; e.g. "abc" fails to parse and answers
				// INVALID COMMAND, as does any negative number.
				command = Integer.parseInt(getElement("COMMAND", xml).trim());
			} catch (NumberFormatException e) {
			}
			if (command < 0) {
				reply = buildReply("", "NOT APPROVED", "INVALID COMMAND", "");
			} else if ((command == 18) || (command == 25) || (command == 27) || (command == 28) || (command == 29)) {
				reply = processGift(command, xml);
			} else {
				reply = processCard(command, xml);
			}
		} catch (Exception e) {
			// Logged twice: the stack trace goes to the card log, and the merchant, the time and
			// the length of the masked request go to the exception log.
			this.program.logException(e);
			this.program.logException(maskRequest(xml), this.program.config.getMerchantId(), new Date().toString(), e.toString());
			// The exception text becomes the reason in AUTH_CODE.
			reply = buildReply("", "NOT APPROVED", e.toString(), "");
		}
		if (this.program.config.log) {
			this.program.logger.log("Reply:\n" + reply);
		}
		// Saved only for requests with an id, so socket requests, which have an empty id, are not
		// kept.
		if ((this.requestId != null) && (!this.requestId.isEmpty())) {
			this.program.saveReply(this.requestId, reply);
		}
		return reply;
	}

	private String processCard(int command, String xml) throws Exception {
		CardsConfiguration config = this.program.config;
		// Demo is checked before the host, so it works with no host configured.
		if (config.isDemo()) {
			return processDemo(command, xml);
		}
		if (config.getHost().isEmpty()) {
			return buildReply("", "NOT APPROVED", "NO GATEWAY HOST", "");
		}
		if (config.isCynergy()) {
			return processCynergy(command, xml);
		}
		if (config.isSterling()) {
			return processSterling(command, xml);
		}
		if (config.isSage()) {
			return processSage(command, xml);
		}
		// Both gateway names share one builder, which tells them apart itself.
		if (config.isMercury() || config.isMercuryMToken()) {
			return processMercury(command, xml);
		}
		if (config.isTSYS()) {
			return processTSYS(command, xml);
		}
		// A gateway name that none of the checks match answers NOT APPROVED, naming the command
		// and the gateway.
		return notSupported(command, config.getGateway());
	}

	private String processGift(int command, String xml) throws Exception {
		// Falls back to the card gateway when the setup names no gift gateway.
		String gateway = this.program.config.getGiftGateway();
		if (gateway.equalsIgnoreCase("Demo")) {
			return processDemo(command, xml);
		}
		if (gateway.equalsIgnoreCase("Cynergy")) {
			// Only this gift gateway needs a host; Demo answers without one.
			if (this.program.config.getHost().isEmpty()) {
				return buildReply("", "NOT APPROVED", "NO GATEWAY HOST", "");
			}
			return processCynergyGift(command, xml);
		}
		return notSupported(command, gateway);
	}

	/** Demo: every command is approved here, with codes made from the request. */
	private String processDemo(int command, String xml) {
		// A six-digit code from the request's hash: hash -1234567 gives 1234567 % 1000000 =
		// 234567, so "234567"; hash 42 gives "42", padded to "000042" with TROUTD "D000042". The
		// same request text always gets the same code.
		String code = "" + (Math.abs(xml.hashCode()) % 1000000);
		while (code.length() < 6) {
			code = "0" + code;
		}
		String extra = "";
		if (command == 18) {
			// The balance inquiry reports a zero balance.
			extra = "       <BALANCE>0.00</BALANCE>\n";
		}
		return buildReply("D" + code, "APPROVED", code, extra);
	}

	/** Cynergy: a form post to ProcessCreditCard/ProcessDebitCard; Result 0 approves. */
	private String processCynergy(int command, String xml) throws Exception {
		String path = "/ProcessCreditCard";
		String transType;
		String pnRef = "";
		switch (command) {
		case 1:
			transType = this.program.config.getGratuity() ? "Auth" : "Sale";
			break;
		case 4:
			transType = "Sale";
			break;
		case 2:
			transType = "Return";
			break;
		case 3:
			transType = "Void";
			// A void names the earlier transaction by TROUTD, falling back to REFERENCE; a capture
			// reads REFERENCE only and also sends the request's AUTH_CODE below.
			pnRef = getReference(xml);
			break;
		case 97:
			transType = "Force";
			pnRef = getElement("REFERENCE", xml);
			break;
		case 41:
			// Debit posts to its own path and, further down, sends the PIN block and key serial
			// number instead of the address and CVV fields.
			path = "/ProcessDebitCard";
			transType = "Sale";
			break;
		case 42:
			path = "/ProcessDebitCard";
			transType = "Return";
			break;
		default:
			return notSupported(command, "Cynergy");
		}
		StringBuffer bodyData = new StringBuffer();
		// Every value is URL-encoded, and urlEncode turns null into an empty value, so each field
		// name is always present.
		bodyData.append("UserName=" + urlEncode(this.program.config.getUser()));
		bodyData.append("&Password=" + urlEncode(this.program.config.getPassword()));
		bodyData.append("&TransType=" + urlEncode(transType));
		bodyData.append("&CardNum=" + urlEncode(getElement("ACCT_NUM", xml)));
		bodyData.append("&ExpDate=" + urlEncode(getElement("EXP_DATE", xml)));
		bodyData.append("&MagData=" + urlEncode(getElement("TRACK_DATA", xml)));
		bodyData.append("&NameOnCard=" + urlEncode(""));
		bodyData.append("&Amount=" + urlEncode(getElement("TRANS_AMOUNT", xml)));
		bodyData.append("&InvNum=" + urlEncode(getElement("TICKET_NUM", xml)));
		// Empty for sales and refunds; only a void or capture refers to an earlier transaction.
		bodyData.append("&PNRef=" + urlEncode(pnRef));
		if (command == 97) {
			bodyData.append("&AuthCode=" + urlEncode(getElement("AUTH_CODE", xml)));
		}
		if ((command == 41) || (command == 42)) {
			bodyData.append("&Pin=" + urlEncode(getElement("PIN_BLOCK", xml)));
			bodyData.append("&ExtData=" + urlEncode("<KeySerialNumber>" + getElement("KEY_SERIAL_NUM", xml) + "</KeySerialNumber>"));
		} else {
			bodyData.append("&Zip=" + urlEncode(""));
			bodyData.append("&Street=" + urlEncode(""));
			bodyData.append("&CVNum=" + urlEncode(""));
			bodyData.append("&ExtData=" + urlEncode(""));
		}
		// The configured host is the base address, and the path picks credit or debit.
		String response = sendHttpPost(this.program.config.getHost() + path, bodyData.toString(), null, null);
		return cynergyReply(response, "");
	}

	/** Cynergy gift cards: a form post to ProcessGiftCard. */
	private String processCynergyGift(int command, String xml) throws Exception {
		String transType;
		String pnRef = "";
		switch (command) {
		case 25:
			transType = "Redeem";
			break;
		case 27:
			transType = "Reload";
			break;
		case 28:
			transType = "Activate";
			break;
		case 18:
			transType = "Inquire";
			break;
		default:
			// Only 29 can reach this default, because process sends no other gift command here; it
			// voids the earlier transaction found as for a card void.
			transType = "Void";
			pnRef = getReference(xml);
			break;
		}
		StringBuffer bodyData = new StringBuffer();
		// The gift credentials fall back to the merchant's when no gift user is set.
		bodyData.append("UserName=" + urlEncode(this.program.config.getGiftCardUser()));
		bodyData.append("&Password=" + urlEncode(this.program.config.getGiftCardPassword()));
		bodyData.append("&TransType=" + urlEncode(transType));
		bodyData.append("&CardNum=" + urlEncode(getElement("ACCT_NUM", xml)));
		bodyData.append("&ExpDate=" + urlEncode(""));
		bodyData.append("&MagData=" + urlEncode(getElement("TRACK_DATA", xml)));
		bodyData.append("&NameOnCard=" + urlEncode(""));
		bodyData.append("&Amount=" + urlEncode(getElement("TRANS_AMOUNT", xml)));
		bodyData.append("&InvNum=" + urlEncode(getElement("TICKET_NUM", xml)));
		bodyData.append("&PNRef=" + urlEncode(pnRef));
		bodyData.append("&ExtData=" + urlEncode(""));
		String response = sendHttpPost(this.program.config.getHost() + "/ProcessGiftCard", bodyData.toString(), null, null);
		// The answer carries escaped markup; unescaping it lets getElement find Balance and the
		// result fields inside it.
		response = response.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		String balance = getElement("Balance", response);
		String extra = "";
		// The balance is added only when the host returned one, e.g. <BALANCE>25.00</BALANCE>.
		if (!balance.isEmpty()) {
			extra = "       <BALANCE>" + balance + "</BALANCE>\n";
		}
		return cynergyReply(response, extra);
	}

	private String cynergyReply(String response, String extra) {
		String TROUTD = getElement("PNRef", response);
		String authCode = getElement("AuthCode", response);
		String result;
		String message = authCode;
		// Result "0" approves and AUTH_CODE carries AuthCode; any other result puts the host's
		// Message there instead, while TROUTD is PNRef either way.
		if (getElement("Result", response).compareToIgnoreCase("0") == 0) {
			result = "APPROVED";
		} else {
			result = "NOT APPROVED";
			message = getElement("Message", response);
		}
		return buildReply(TROUTD, result, message, extra);
	}

	/** Sterling: a form post answered by a |-separated line; field 0 is 1 when approved. */
	private String processSterling(int command, String xml) throws Exception {
		String type;
		String transId = "";
		switch (command) {
		case 1:
			type = this.program.config.getGratuity() ? "AUTH_ONLY" : "AUTH_CAPTURE";
			break;
		case 4:
			type = "AUTH_CAPTURE";
			break;
		case 2:
			type = "CREDIT";
			break;
		case 3:
			type = "VOID";
			transId = getReference(xml);
			break;
		case 97:
			type = "PRIOR_AUTH_CAPTURE";
			transId = getElement("REFERENCE", xml);
			break;
		default:
			return notSupported(command, "Sterling");
		}
		StringBuffer bodyData = new StringBuffer();
		bodyData.append("s_securenetid=" + urlEncode(this.program.config.getUser()));
		bodyData.append("&s_securekey=" + urlEncode(this.program.config.getPassword()));
		// Always sends live, not test, transactions.
		bodyData.append("&s_test=FALSE");
		bodyData.append("&s_type=" + urlEncode(type));
		bodyData.append("&s_card_num=" + urlEncode(getElement("ACCT_NUM", xml)));
		bodyData.append("&s_exp_date=" + urlEncode(getElement("EXP_DATE", xml)));
		bodyData.append("&s_amount=" + urlEncode(getElement("TRANS_AMOUNT", xml)));
		bodyData.append("&s_method=CC");
		bodyData.append("&s_orderid=" + urlEncode(getElement("TICKET_NUM", xml)));
		bodyData.append("&s_trans_id=" + urlEncode(transId));
		String response = sendHttpPost(this.program.config.getHost(), bodyData.toString(), null, null);
		// parseResponses keeps empty fields, so each field stays at its fixed position.
		String[] elements = parseResponses(response);
		// An answer with fewer than 9 fields cannot be read, so its raw text becomes the reason.
		if (elements.length < 9) {
			return buildReply("", "NOT APPROVED", response.trim(), "");
		}
		String result;
		// Example: "1||x|OK|AB12C|p|q|r|4455" gives APPROVED with AUTH_CODE "AB12C" and TROUTD
		// "4455"; a first field other than "1" puts field 3 in AUTH_CODE instead.
		String message = elements[4];
		if (elements[0].compareToIgnoreCase("1") == 0) {
			result = "APPROVED";
		} else {
			result = "NOT APPROVED";
			message = elements[3];
		}
		return buildReply(elements[8], result, message, "");
	}

	/** Sage: a form post to ?Retail_Transaction answered by a fixed-position line (SageResponse). */
	private String processSage(int command, String xml) throws Exception {
		String code;
		String reference = "";
		switch (command) {
		case 1:
			// Command 1 sends code 02 when gratuities are processed, else 01; only command 97
			// sends an auth code, taken from the request.
			code = this.program.config.getGratuity() ? "02" : "01";
			break;
		case 4:
			code = "01";
			break;
		case 2:
			code = "06";
			break;
		case 3:
			code = "04";
			reference = getReference(xml);
			break;
		case 97:
			code = "11";
			reference = getElement("REFERENCE", xml);
			break;
		default:
			return notSupported(command, "Sage");
		}
		StringBuffer bodyData = new StringBuffer();
		bodyData.append("M_id=" + urlEncode(this.program.config.getUser()));
		bodyData.append("&M_key=" + urlEncode(this.program.config.getPassword()));
		bodyData.append("&T_amt=" + urlEncode(getElement("TRANS_AMOUNT", xml)));
		bodyData.append("&T_code=" + urlEncode(code));
		bodyData.append("&T_ordernum=" + urlEncode(getElement("TICKET_NUM", xml)));
		bodyData.append("&C_cardnumber=" + urlEncode(getElement("ACCT_NUM", xml)));
		bodyData.append("&C_exp=" + urlEncode(getElement("EXP_DATE", xml)));
		bodyData.append("&C_track=" + urlEncode(getElement("TRACK_DATA", xml)));
		bodyData.append("&T_auth=" + urlEncode(command == 97 ? getElement("AUTH_CODE", xml) : ""));
		bodyData.append("&T_reference=" + urlEncode(reference));
		String response = sendHttpPost(this.program.config.getHost() + "?Retail_Transaction", bodyData.toString(), null, null);
		// SageResponse reads the fixed positions of the answer line into code, approval indicator,
		// message and reference.
		SageResponse sageResponse = new SageResponse(response);
		String result;
		String message = sageResponse.code;
		if (sageResponse.approvalIndicator.compareToIgnoreCase("A") == 0) {
			result = "APPROVED";
		} else {
			result = "NOT APPROVED";
			// A decline joins the code and the trimmed host message, e.g. code "X" and message "
			// DECLINED " give "X DECLINED".
			message += " " + sageResponse.message.trim();
		}
		return buildReply(sageResponse.reference.trim(), result, message, "");
	}

	/** Mercury and MercuryMToken: the SOAP CreditTransaction with a TStream; CmdStatus Approved approves. */
	private String processMercury(int command, String xml) throws Exception {
		// The token variant changes the void code and asks the host for a reusable record number.
		boolean mToken = this.program.config.isMercuryMToken();
		String tranType = "Credit";
		String tranCode;
		switch (command) {
		case 1:
		case 4:
			// Commands 1 and 4 both send Sale here; the gratuity setting does not change this
			// gateway's request.
			tranCode = "Sale";
			break;
		case 2:
			tranCode = "Return";
			break;
		case 3:
			tranCode = mToken ? "VoidSaleByRecordNo" : "VoidSale";
			break;
		case 97:
			tranCode = "PreAuthCaptureByRecordNo";
			break;
		case 41:
			tranType = "Debit";
			tranCode = "Sale";
			break;
		case 42:
			tranType = "Debit";
			tranCode = "Return";
			break;
		default:
			return notSupported(command, this.program.config.getGateway());
		}
		String ticket = getElement("TICKET_NUM", xml);
		// RefNo is the ticket number, except for a void or capture, which refer to the earlier
		// transaction.
		String refNo = ticket;
		if ((command == 3) || (command == 97)) {
			refNo = getReference(xml);
		}
		String operator = getElement("USER_ID", xml);
		if (operator.isEmpty()) {
			// An empty USER_ID is sent as operator "1".
			operator = "1";
		}
		String amount = getElement("TRANS_AMOUNT", xml);

		StringBuffer tran = new StringBuffer();
		tran.append("<?xml version=\"1.0\"?>\r\n");
		tran.append("<TStream><Transaction>\r\n");
		tran.append("<MerchantID>" + this.program.config.getUser() + "</MerchantID>\r\n");
		tran.append("<OperatorID>" + operator + "</OperatorID>\r\n");
		tran.append("<TranType>" + tranType + "</TranType>\r\n");
		tran.append("<TranCode>" + tranCode + "</TranCode>\r\n");
		tran.append("<InvoiceNo>" + ticket + "</InvoiceNo>\r\n");
		tran.append("<RefNo>" + refNo + "</RefNo>\r\n");
		tran.append("<Memo>" + this.mercuryVersion + "</Memo>\r\n");
		if ((command == 3) || (command == 97)) {
			// The record number may arrive under either tag; the RecordNo form is the one this
			// class returns in its replies.
			String recordNo = getElement("RecordNo", xml);
			if (recordNo.isEmpty()) {
				recordNo = getElement("RECORD_NUMBER", xml);
			}
			tran.append("<Account><RecordNo>" + recordNo + "</RecordNo></Account>\r\n");
			if (mToken) {
				tran.append("<Frequency>OneTime</Frequency>\r\n");
			}
		} else {
			String track = getElement("TRACK_DATA", xml);
			// Swiped track data wins; without it the keyed card number and expiry are sent.
			if (track.isEmpty()) {
				tran.append("<Account><AcctNo>" + getElement("ACCT_NUM", xml) + "</AcctNo><ExpDate>" + getElement("EXP_DATE", xml) + "</ExpDate></Account>\r\n");
			} else {
				tran.append("<Account><Track2>" + track + "</Track2></Account>\r\n");
			}
			if (mToken && tranType.equals("Credit")) {
				tran.append("<Frequency>OneTime</Frequency>\r\n");
				// Asks the host to return a record number for later use with this card.
				tran.append("<RecordNo>RecordNumberRequested</RecordNo>\r\n");
			}
		}
		tran.append("<Amount><Purchase>" + amount + "</Purchase>");
		if (command == 97) {
			// A capture sends the same amount as both the purchase and the authorized amount.
			tran.append("<Authorize>" + amount + "</Authorize>");
		}
		tran.append("</Amount>\r\n");
		if (tranType.equals("Debit")) {
			tran.append("<PIN><PINBlock>" + getElement("PIN_BLOCK", xml) + "</PINBlock><DervdKey>" + getElement("KEY_SERIAL_NUM", xml) + "</DervdKey></PIN>\r\n");
		}
		if ((command == 3) || (command == 97)) {
			// These three values come from the request; the reply below returns AcqRefData,
			// ProcessData and RecordNo so that the POS can send them back with a later void or
			// capture.
			tran.append("<TranInfo><AuthCode>" + getElement("AUTH_CODE", xml) + "</AuthCode>");
			tran.append("<AcqRefData>" + getElement("AcqRefData", xml) + "</AcqRefData>");
			tran.append("<ProcessData>" + getElement("ProcessData", xml) + "</ProcessData></TranInfo>\r\n");
		}
		tran.append("</Transaction></TStream>");

		StringBuffer data = new StringBuffer();
		data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		data.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n");
		data.append("  <soap:Body>\r\n");
		data.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">\r\n");
		// The whole TStream travels as text inside tran, so its angle brackets are escaped.
		data.append("      <tran>" + tran.toString().replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</tran>\r\n");
		data.append("      <pw>" + this.program.config.getPassword() + "</pw>\r\n");
		data.append("    </CreditTransaction>\r\n");
		data.append("  </soap:Body>\r\n");
		data.append("</soap:Envelope>\r\n");
		// The SOAP call needs the text/xml content type and the SOAPAction header.
		String response = sendHttpPost(this.program.config.getHost(), data.toString(), "text/xml; charset=utf-8", "http://www.mercurypay.com/CreditTransaction");
		response = response.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		String TROUTD = getElement("RefNo", response);
		String result;
		String message;
		if (getElement("CmdStatus", response).compareToIgnoreCase("Approved") == 0) {
			result = "APPROVED";
			message = getElement("AuthCode", response);
		} else {
			result = "NOT APPROVED";
			// A decline joins status and text, e.g. CmdStatus "Declined" and TextResponse "CALL"
			// give "Declined CALL".
			message = getElement("CmdStatus", response) + " " + getElement("TextResponse", response);
		}
		String extra = "       <AcqRefData>" + getElement("AcqRefData", response) + "</AcqRefData>\n";
		extra += "       <ProcessData>" + getElement("ProcessData", response) + "</ProcessData>\n";
		extra += "       <RecordNo>" + getElement("RecordNo", response) + "</RecordNo>\n";
		return buildReply(TROUTD, result, message.trim(), extra);
	}

	/** TSYS: the InfoNox_Interface CardRQ; Message Approved approves. */
	private String processTSYS(int command, String xml) throws Exception {
		String subServiceCode;
		String type = "";
		String transactionId = "";
		switch (command) {
		case 1:
			subServiceCode = this.program.config.getGratuity() ? "AUTH" : "SALE";
			break;
		case 4:
			subServiceCode = "SALE";
			break;
		case 2:
			subServiceCode = "REFUND";
			break;
		case 3:
			subServiceCode = "VOID";
			transactionId = getReference(xml);
			break;
		case 97:
			subServiceCode = "MODIFY";
			transactionId = getElement("REFERENCE", xml);
			// A capture for a store open around the clock sends Type SETTLE; otherwise Type stays
			// empty.
			if (this.program.config.isOpen247) {
				type = "SETTLE";
			}
			break;
		default:
			return notSupported(command, "TSYS");
		}
		String merchantId = this.program.config.getMerchantId();
		String expDate = getElement("EXP_DATE", xml);

		StringBuffer data = new StringBuffer();
		data.append("<?xml version=\"1.0\"?>\r\n");
		data.append("<InfoNox_Interface>\r\n");
		data.append("  <TransNox_API_Interface>\r\n");
		data.append("    <CardRQ>\r\n");
		data.append("      <Device_Info>\r\n");
		data.append("        <Merchant_ID>" + merchantId + "</Merchant_ID>\r\n");
		// The device id is the merchant id with "01" appended, e.g. "888000" gives "88800001".
		data.append("        <Device_ID>" + merchantId + "01" + "</Device_ID>\r\n");
		data.append("        <Version>" + this.TSYSVersion + "</Version>\r\n");
		// Only the operator and password are escaped; the other values go in as given.
		data.append("        <Operator>" + xmlEscape(this.program.config.getUser()) + "</Operator>\r\n");
		data.append("        <Password>" + xmlEscape(this.program.config.getPassword()) + "</Password>\r\n");
		data.append("      </Device_Info>\r\n");
		data.append("      <Transaction_Info>\r\n");
		data.append("        <Service_Code>CREDIT</Service_Code>\r\n");
		data.append("        <SubServiceCode>" + subServiceCode + "</SubServiceCode>\r\n");
		data.append("        <Type>" + type + "</Type>\r\n");
		// The amount is sent without its decimal point, e.g. "12.50" becomes "1250".
		data.append("        <Amount>" + getElement("TRANS_AMOUNT", xml).replace(".", "") + "</Amount>\r\n");
		data.append("        <Transaction_ID>" + transactionId + "</Transaction_ID>\r\n");
		data.append("        <Invoice_Number>" + getElement("TICKET_NUM", xml) + "</Invoice_Number>\r\n");
		data.append("      </Transaction_Info>\r\n");
		data.append("      <Card_Info>\r\n");
		// A void or capture sends no card data, only the transaction id.
		if ((command != 3) && (command != 97)) {
			data.append("        <Card_Number>" + getElement("ACCT_NUM", xml) + "</Card_Number>\r\n");
			// An expiry shorter than 4 characters is sent empty.
			data.append("        <Expiry_Date>" + (expDate.length() >= 4 ? CardsUtilities.formatTSYSExpireDate(expDate) : "") + "</Expiry_Date>\r\n");
			data.append("        <Track2_Data>" + getElement("TRACK_DATA", xml) + "</Track2_Data>\r\n");
		}
		data.append("      </Card_Info>\r\n");
		data.append("    </CardRQ>\r\n");
		data.append("  </TransNox_API_Interface>\r\n");
		data.append("</InfoNox_Interface>\r\n");
		String response = sendHttpPost(this.program.config.getHost(), data.toString(), "text/xml; charset=utf-8", null);
		response = response.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		String TROUTD = getElement("Transaction_ID", response);
		// Falls back to Host_Ref_Number when no Transaction_ID comes back.
		if (TROUTD.length() == 0)
			TROUTD = getElement("Host_Ref_Number", response);
		String result;
		String authCode = getElement("Auth_Code", response);
		String message = getElement("Message", response);
		if (message.compareToIgnoreCase("Approved") == 0) {
			result = "APPROVED";
		} else {
			result = "NOT APPROVED";
			// On a decline AUTH_CODE carries the host's message instead of an auth code.
			authCode = message;
		}
		String extra = "";
		String approvedAmount = getElement("Approved_Amount", response);
		if (!approvedAmount.isEmpty()) {
			// Added only when the host returns an approved amount, converted by
			// CardsUtilities.convertApprovedAmount.
			extra = "       <APPROVED_AMOUNT>" + CardsUtilities.convertApprovedAmount(approvedAmount) + "</APPROVED_AMOUNT>\n";
		}
		return buildReply(TROUTD, result, authCode, extra);
	}

	private String notSupported(int command, String gateway) {
		return buildReply("", "NOT APPROVED", "COMMAND " + command + " NOT SUPPORTED BY " + gateway, "");
	}

	/** The reply in the form the card handlers read. */
	private String buildReply(String TROUTD, String result, String authCode, String extra) {
		// Values go in as given, without escaping; extra must be empty or complete lines with
		// their own indentation.
		StringBuffer output = new StringBuffer();
		output.append("<XML_FILE>\n");
		output.append("   <XML_REQUEST>\n");
		output.append("       <TROUTD>" + TROUTD + "</TROUTD>\n");
		output.append("       <RESULT>" + result + "</RESULT>\n");
		output.append("       <AUTH_CODE>" + authCode + "</AUTH_CODE>\n");
		output.append(extra);
		output.append("    </XML_REQUEST>\n");
		output.append("</XML_FILE>\n");
		return output.toString();
	}

	/** The reference of the transaction to void: TROUTD, else REFERENCE. */
	private String getReference(String xml) {
		String reference = getElement("TROUTD", xml);
		if (reference.isEmpty()) {
			reference = getElement("REFERENCE", xml);
		}
		return reference;
	}

	private String getElement(String tag, String xml) {
		return this.program.config.getElement(tag, xml);
	}

	private String[] parseResponses(String response) {
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		// Splits on every '|' and keeps empty fields, trimming only the last one: "1||x\r\n" gives
		// ["1", "", "x"]; text without '|' gives one element.
		int end = response.indexOf('|');
		while (end > -1) {
			list.add(response.substring(start, end));
			start = end + 1;
			end = response.indexOf('|', start);
		}
		list.add(response.substring(start).trim());
		return list.toArray(new String[list.size()]);
	}

	/** Card numbers, tracks and PIN blocks are kept out of the log. */
	private String maskRequest(String xml) {
		if (xml == null) {
			return "";
		}
		String masked = xml;
		String[] tags = { "ACCT_NUM", "TRACK_DATA", "CARD_SWIPE_DATA", "PIN_BLOCK" };
		for (int i = 0; i < tags.length; i++) {
			String value = getElement(tags[i], masked);
			if (!value.isEmpty()) {
				// The last four characters are kept only when the value is longer than 4:
				// "4111111111111111" becomes "XXXX1111", and "1234" becomes "XXXX".
				String shown = value.length() > 4 ? value.substring(value.length() - 4) : "";
				// Only the exact <TAG>value</TAG> text is replaced, and every copy of it is
				// masked.
				masked = masked.replace("<" + tags[i] + ">" + value + "</" + tags[i] + ">", "<" + tags[i] + ">XXXX" + shown + "</" + tags[i] + ">");
			}
		}
		return masked;
	}

	static String xmlEscape(String data) {
		if (data == null) {
			return "";
		}
		// The & is replaced first, so the entities added after it are not escaped a second time.
		return data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public synchronized String urlEncode(String data) {
		if (data == null) {
			return "";
		}
		try {
			// Every Java platform must support UTF-8, so the catch below is not expected to run.
			return URLEncoder.encode(data, "UTF-8");
		} catch (Exception e) {
			this.program.handleException(e);
		}
		return "";
	}

	/** Posts to the gateway and returns its answer; an HTTP error is thrown as an IOException. */
	public String sendHttpPost(String url, String data, String contentType, String soapAction) throws Exception {
		if (this.program.config.log) {
			this.program.logger.log("\nUrl: " + url);
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] requestBytes = data.getBytes("UTF-8");
			URL urlObj = new URL(url);
			URLConnection con = urlObj.openConnection();
			con.setReadTimeout(this.timeout);
			con.setConnectTimeout(this.timeout);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestProperty("User-Agent", "AccuPOS Cards" + this.program.getVersion());
			if (contentType != null) {
				con.setRequestProperty("Content-Type", contentType);
			} else {
				// Form posts pass no content type and rely on this default.
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			if (soapAction != null) {
				con.setRequestProperty("SOAPAction", soapAction);
			}
			// With output enabled, writing the body makes this HTTP request a POST.
			out = con.getOutputStream();
			out.write(requestBytes);
			out.flush();

			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			in = con.getInputStream();
			int bytes = in.read(buffer);
			// Reads to the end of the stream and keeps the whole answer in memory.
			while (bytes > 0) {
				response.write(buffer, 0, bytes);
				bytes = in.read(buffer);
			}
			String results = response.toString("UTF-8");
			if (this.program.config.log) {
				this.program.logger.log("\nReceive from host:\n" + results);
			}
			return results;
		} finally {
			// Both streams are closed on every path, and close errors are ignored, so they cannot
			// replace the result or the first exception.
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
}
