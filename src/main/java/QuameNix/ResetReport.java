package QuameNix;

import MilaRa.ResetReportBase;

import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import java.sql.Timestamp;
import java.util.Vector;

/****************************************************************************
 * The ResetReport class is used to generate the X-out (read) and Z-out (reset)
 * report of one till, or of the master reset of several tills. It is the z-out
 * summary page for one reset: the X-out title when reading, the Z-out title
 * and any error of the reset otherwise.
 *
 ****************************************************************************/
public class ResetReport extends ZOutSummary implements ResetReportBase
{
	/************************************************************************
	 * Set the X-only (read, no reset) flag.
	 ************************************************************************/

	public void setXonly(boolean isX)
	{
		if (isX)
			titleBlockName = "XOutTitleBlock";
		else
			titleBlockName = "ZOutTitleBlock";
	}

	/************************************************************************
	 * Set the error message shown on the report.
	 ************************************************************************/

	public void setErrorMessage(String errorMessage)
	{
		if (errorMessage == null)
			this.errorMessage = "";
		else
			this.errorMessage = errorMessage;
	}

	/************************************************************************
	 * Load data from the data base.
	 ************************************************************************/

	public void loadData()
	{
		if (reset == null)
			return;

		// A reset given by till and sequence only (master reset) takes the stored one, with its
		// dates and cash, when there is one. A read (sequence 0) covers the till's open sales.
		if (reset.sequence > 0 && reset.start == null)
		{
			Reset stored = core.getReset(reset.till, reset.sequence);

			if (stored != null)
			{
				reset = stored;
				fromDate = reset.start;
				thruDate = reset.end;
			}
		}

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

		// The master reset has no till of its own: it covers the transactions of every till.
		till = core.getTillByName(reset.till);

		if (till != null)
			noSaleCount = till.noSaleCount;

		TransactionReportOptions options = new TransactionReportOptions();

		options.fromDate = fromDate;
		options.thruDate = thruDate;
		options.reset = reset;
		transactions = core.getTransactionData(options);

		if (transactions == null)
			transactions = new POSDataContainer();

		// Without stored dates (a read) the page shows the span of the sales it covers.
		if (fromDate == null || thruDate == null)
		{
			Timestamp first = null;
			Timestamp last = null;
			int len = transactions.size();

			for (int i = 0; i < len; i++)
			{
				Transaction transaction = (Transaction)transactions.get(i);
				Timestamp date = transaction.dateInvoiced != null ? transaction.dateInvoiced : transaction.dateEntered;

				if (date == null)
					continue;

				if (first == null || date.before(first))
					first = date;

				if (last == null || date.after(last))
					last = date;
			}

			Timestamp now = new Timestamp(System.currentTimeMillis());

			if (fromDate == null)
				fromDate = first != null ? first : now;

			if (thruDate == null)
				thruDate = last != null ? last : now;
		}

		summarizeSales();
	}
}
