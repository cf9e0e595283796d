package MilaRa;

import java.sql.Timestamp;

/**
 * A ServerObject that returns sales and tender reports for a timestamp range, and item and
 * transaction detail filtered by location and item strings, all as Strings. It also returns an X
 * report.
 */
public interface NetReportServerBase extends ServerObject {


	public String salesReport(Timestamp startDate, Timestamp endDate);

	public String tenderReport(Timestamp startDate, Timestamp endDate);

	public String invoicedItemDetailData(Timestamp startDate, Timestamp endDate, String locationString, String itemString);

	public String xReport();

	public String transactionDetailData(Timestamp startDate, Timestamp endDate, String locationString, String itemString);



}
