package QuameNix;

import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import java.util.Hashtable;
import java.util.Vector;

/****************************************************************************
 * The ZOutCloudSummary class is used to generate the z-out summary report of
 * the sales the cloud reporting store holds for the selected locations. The
 * page is the z-out summary with the cloud title.
 *
 ****************************************************************************/
public class ZOutCloudSummary extends ZOutSummary
{
	/**
	 * Location codes separated by ";", or "ALL".
	 */
	String location = "";

	public ZOutCloudSummary()
	{
		titleBlockName = "ZOutCloudTitleBlock";
	}

	/************************************************************************
	 * Set the locations.
	 ************************************************************************/

	public void setLocation(String location)
	{
		if (location == null || location.trim().isEmpty())
			this.location = "";
		else
			this.location = location;
	}

	/************************************************************************
	 * Load data from the cloud reporting store.
	 ************************************************************************/

	public void loadData()
	{
		Vector compReasons = core.getCompReasons();

		if (compReasons != null && compReasons.isEmpty() == false)
			hasCompReasons = true;

		companyInfo = core.getReceiptPrintSetup();
		vatRecords = core.getVatRecords();

		if (vatRecords != null)
		{
			int len = vatRecords.size();
			ValueAddedTax vat = null;

			for (int i = 0; i < len; i++)
			{
				vat = (ValueAddedTax)vatRecords.get(i);
				vatRecordsTable.put(vat.code, vat);
			}
		}

		transactions = new Vector();

		// Without a location or a date range there is nothing to report.
		if (location.isEmpty() || fromDate == null || thruDate == null)
			return;

		TransactionReportOptions options = new TransactionReportOptions();

		options.fromDate = fromDate;
		options.thruDate = thruDate;

		POSDataContainer orders = core.getCloudTransactionData(location, options);
		POSDataContainer tenders = core.getCloudTenderSummaryData(location, options);

		if (orders == null || orders.isEmpty())
			return;

		// Each order of a location becomes one transaction with its lines and its tenders, so
		// the sales are summarized as the local ones are.
		Hashtable byOrder = new Hashtable();
		int len = orders.size();

		for (int i = 0; i < len; i++)
		{
			Order order = (Order)orders.get(i);
			Transaction transaction = new Transaction();

			transaction.transaction = order.orderNumber;
			transaction.invoice = order.receiptNumber;
			transaction.dateEntered = order.created;
			transaction.dateInvoiced = order.dateInvoiced;
			transaction.till = null;
			transaction.server = order.user;
			transaction.guestCount = order.guestCount;
			transaction.isCarryout = order.carryOut;
			transaction.delivery = order.delivery;
			transaction.locationCode = order.location;

			if (order.lineItems != null)
			{
				int lines = order.lineItems.size();

				for (int k = 0; k < lines; k++)
				{
					transaction.lineItems.add((LineItem)order.lineItems.get(k));
				}
			}

			byOrder.put(order.location + ";" + order.orderNumber, transaction);
			transactions.add(transaction);
		}

		if (tenders != null)
		{
			len = tenders.size();

			for (int i = 0; i < len; i++)
			{
				Tender tender = (Tender)tenders.get(i);
				Transaction transaction = (Transaction)byOrder.get(tender.locationCode + ";" + tender.transaction);

				if (transaction != null)
					transaction.tendering.add(tender);
			}
		}

		summarizeSales();
	}

	/************************************************************************
	 * Generate the report; false when the cloud store has no sales for it.
	 ************************************************************************/

	public boolean getReportHtml()
	{
		if (transactions == null || transactions.isEmpty())
			return false;

		return super.getReportHtml();
	}
}
