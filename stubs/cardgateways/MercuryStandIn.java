package cardgateways;

import com.sun.net.httpserver.HttpExchange;

import java.util.Hashtable;

/**
 * Stands in for the Mercury card gateway (gateway kinds "Mercury" and "MercuryMToken"), reached at
 * the card engine's gateway host by the engine and by the post-auth (DalneNia.CardPostAuthProcessor):
 * the SOAP CreditTransaction whose <tran> holds an escaped TStream (TranCode Sale, Return,
 * VoidSale, Adjust, AdjustByRecordNo, ItemDetail, ...). The answer is a CreditTransactionResult
 * holding an escaped RStream with CmdStatus (Approved or Declined), TextResponse, AuthCode, RefNo,
 * AcqRefData, ProcessData and RecordNo; ItemDetail gives back the card and amount of a sale it
 * approved (AcctNo, ExpDate, ItemAmount1, AuthCode, AcqRefData).
 */
public class MercuryStandIn extends HttpStandIn {
	Hashtable<String, String> sales = new Hashtable<String, String>();

	@Override
	synchronized String answer(String method, String path, String query, String body, HttpExchange exchange) throws Exception {
		String tran = element("tran", body).replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
		String tranCode = element("TranCode", tran);
		String refNo = element("RefNo", tran);
		String card = element("AcctNo", tran);
		if (card.isEmpty() && !element("Track2", tran).isEmpty()) {
			card = trackCard(element("Track2", tran));
		}
		String amount = element("Purchase", tran);
		String authCode = authCode(tran);

		if (tranCode.equalsIgnoreCase("ItemDetail")) {
			String sale = sales.get(refNo);
			if (sale == null) {
				return envelope("<CmdStatus>Error</CmdStatus><TextResponse>No Live Transactions Found</TextResponse>", "");
			}
			return envelope("<CmdStatus>Success</CmdStatus><TextResponse>Item Detail</TextResponse>", sale);
		}
		if (isDeclined(amount, card)) {
			return envelope("<CmdStatus>Declined</CmdStatus><TextResponse>DECLINE</TextResponse>", "<RefNo>" + refNo + "</RefNo>");
		}
		String acqRefData = "K" + authCode;
		String recordNo = element("RecordNo", tran);
		if (recordNo.isEmpty() || recordNo.equals("RecordNumberRequested")) {
			recordNo = "R" + nextReference();
		}
		if (tranCode.equalsIgnoreCase("Sale")) {
			sales.put(refNo, "<AcctNo>" + card + "</AcctNo><ExpDate>" + element("ExpDate", tran) + "</ExpDate><ItemAmount1>" + amount
					+ "</ItemAmount1><AuthCode>" + authCode + "</AuthCode><AcqRefData>" + acqRefData + "</AcqRefData>");
		}
		return envelope("<CmdStatus>Approved</CmdStatus><TextResponse>AP</TextResponse>", "<AuthCode>" + authCode + "</AuthCode><RefNo>" + refNo
				+ "</RefNo><AcqRefData>" + acqRefData + "</AcqRefData><ProcessData>|00|" + refNo + "</ProcessData><RecordNo>" + recordNo
				+ "</RecordNo><Purchase>" + amount + "</Purchase>");
	}

	static String envelope(String cmdResponse, String tranResponse) {
		String rStream = "<?xml version=\"1.0\"?><RStream><CmdResponse>" + cmdResponse + "</CmdResponse><TranResponse>" + tranResponse + "</TranResponse></RStream>";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n"
				+ "  <soap:Body>\r\n"
				+ "    <CreditTransactionResponse xmlns=\"http://www.mercurypay.com\">\r\n"
				+ "      <CreditTransactionResult>" + rStream.replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</CreditTransactionResult>\r\n"
				+ "    </CreditTransactionResponse>\r\n"
				+ "  </soap:Body>\r\n"
				+ "</soap:Envelope>\r\n";
	}
}
