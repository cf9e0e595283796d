package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.POSDataContainer;
import QuasaLix.SageAuth;
import QuasaLix.Till;
import QuasaLix.Transaction;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pushes a till's sales for one sequence to Sage Live through its REST sobjects endpoints, as
 * invoices and credit notes with their lines, payments, credits and stock movements.
 */
public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase
{
	ServerCore core = null;
	private VallaNorLogger logger;
	/**
	 * Both endpoints share this base path. Inserts append the object type; updates append type,
	 * record id and a method override.
	 */
	private String sageInsertEndpoint = "/services/data/v39.0/sobjects/";
	private String sageUpdateEndpoint = "/services/data/v39.0/sobjects/";
	private String siteName;
	private String cashCustomerId = "";
	private String posTax;
	private CompanySetupInfo companyInfo;
	private SageAuth sageAuth;
	private Hashtable glDepartments = new Hashtable(); 
	private Hashtable paymentMethods = new Hashtable();
	private Hashtable paymentAdjustmentTypes = new Hashtable();
	private Hashtable taxCodes = new Hashtable();
	private Hashtable taxTreatments = new Hashtable();
	private Hashtable paymentList = new Hashtable();
	private Hashtable priceBooks = new Hashtable();
	private POSDataContainer tenderCodes = null;
	
	Vector invoicesList = null;
	Vector creditNotesList = null;
	
	SageTransaction summary = null;
	Vector summaryLineItems = new Vector();
	TransactionPayments summaryPayments = null;
	
	SageTransaction summaryCreditMemo = null;
	Vector summaryCreditLineItems = new Vector();
	TransactionPayments summaryCredits = null;
	
	Hashtable invoiceLineItems = new Hashtable();
	
	private IntegratorStatusLogger statusLogger;
	
	/**
	 * The payments of one exported document, keyed in paymentList by the same document id.
	 */
	class TransactionPayments
	{
		Hashtable paymentItems;
		String documentId;
		
		public TransactionPayments()
		{
			paymentItems = new Hashtable();
		}

		public TransactionPayments(String id, Hashtable payments)
		{
			documentId = id;
			paymentItems = payments;
		}
	}
	
	
	/**
	 * Runs the export off the caller's thread, so exportSales returns as soon as the work has
	 * started.
	 */
	private class ExportSalesThread extends Thread {
		
		
		private int sequence;
		
		private String till;
		
		private boolean isResend;
		
		
		public ExportSalesThread(int sequence, String till, boolean isResend) {
			this.sequence = sequence;
			this.till = till;
			this.isResend = isResend;
		}
		
		
		@Override
		public void run() {
			try {
				prepareSalesExport(sequence, till, isResend);
			} catch (Exception e) {
				handleException(e);
			}
			// Cleared whatever the outcome, because the catch above swallows failures; otherwise
			// every later export would be refused as busy.
			exportingSales = false;
		}
		
	}
	
	
	private boolean exportingSales = false;
	
	@Override
	public boolean exportSales(int sequence, String till, boolean isResend)
	{
		System.out.println("Export Sales");
		logger.log("Exporting Sales");
		
		statusLogger.log(core.getLiteral("ExportSales"), "Started", core.getLiteral("Export Sales Started, Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);

		// Check for existing request
		if (checkExistingRequest())
			return false;
		// Integrator is busy
		if (exportingSales)
			return false;
		// Reserve export
		exportingSales = true;
		
		// Credentials are checked before the thread starts, so a missing SageAuth fails at once
		// and releases the busy flag.
		getSageAuth();
		if (sageAuth == null) 
		{
			core.input(core.getLiteral("ZenveRelSageLiveIntegrator - Unable to obtain SageAuth Credentials"));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Unable to obtain SageAuth Credentials, export aborted..."));
			exportingSales = false;
			return false;
	    }
		
		// Start export sales
		new ExportSalesThread(sequence, till, isResend).start();
		
		// True only means the export was started. Its result is reported through statusLogger.
		return true;
	}

	public boolean prepareSalesExport(int sequence, String till, boolean isResend)
	{
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Starting Sales Export"));
		
		// Per-export collections are rebuilt so documents from a previous run are never sent
		// again.
		invoicesList = new Vector();
		invoiceLineItems = new Hashtable();
		
		creditNotesList = new Vector();
		
		paymentList = new Hashtable();
		
		// Lookup tables are reloaded from Sage Live on every export, so mappings changed there are
		// picked up.
		glDepartments = new Hashtable();
		glDepartments = getGlDepartments();
		paymentMethods = new Hashtable();
		paymentMethods = getPaymentMethods();
		paymentAdjustmentTypes = new Hashtable();
		paymentAdjustmentTypes = getPaymentAdjustmentTypes();
		taxCodes = new Hashtable();
		taxCodes = getTaxCodes();
		taxTreatments = new Hashtable();
		taxTreatments = getTaxTreatments();
		priceBooks = new Hashtable();
		priceBooks = getPriceBooks();
		
		if (!getSageSetupInfo())
			return false;
		
		setCompanyRef(siteName);
		
		String tenderSummaryRef = "";
		// The tender summary account must resolve to a GL department id, or nothing is exported.
		if (companyInfo.tenderSummaryAcct != null && !companyInfo.tenderSummaryAcct.isEmpty())
			tenderSummaryRef = (String)glDepartments.get(companyInfo.tenderSummaryAcct);
		if (tenderSummaryRef == null || tenderSummaryRef.isEmpty())
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Tender Summary Account is missing in Sage Live\r\nUnable to Export Sales."));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Tender Summary Account is missing in Sage Live, Export Sales aborted..."));
			return false;
		}
		
		// posTax is the Sage tax treatment mapped from the company sales tax code. An unmapped
		// code aborts the export.
		if (companyInfo.salesTaxCode != null && !companyInfo.salesTaxCode.isEmpty())
			posTax = (String)taxTreatments.get(companyInfo.salesTaxCode);
		if (posTax == null || posTax.isEmpty())
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Sales Tax Code " + companyInfo.salesTaxCode + 
										" is missing in Sage Live\r\nUnable to Export Sales."));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Sales Tax Code") + " " + companyInfo.salesTaxCode + " " + core.getLiteral("is missing in Sage Live, Export Sales aborted..."));
			return false;
		}

		logger.log("exporting sales till " + till + " num " + sequence);
		cashCustomerId = addCashCustomer();
		if (cashCustomerId == null) 
		{
			logger.log("Sage Live - Problem retrieving CashCustomer");
			output("Sage Live - Problem retrieving CashCustomer");
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Problem retrieving CashCustomer, Export Sales aborted..."));
			return false;
		}
		
		POSDataContainer exportSales = null;
		Till tillObj = core.getTillByName(till);
		
		try
		{
			// start a summary invoice
			summary = new SageTransaction();
			summaryLineItems = new Vector();
			// Summary documents are numbered by till name followed by sequence, e.g. till "T1" and
			// sequence 42 give "T142".
			summary.documentNumber = till + sequence;
			summaryPayments = new TransactionPayments();
			summaryPayments.documentId = till + sequence;

			// start a summary credit memo
			summaryCreditMemo = new SageTransaction();
			summaryCreditLineItems = new Vector();
			summaryCreditMemo.documentNumber = till + sequence;
			summaryCredits = new TransactionPayments();
			summaryCredits.documentId = till + sequence;

			try
			{
				// get the list of sales transactions for the specified sequence
				logger.log("get export sales transactions from the db");
				exportSales = core.getExportSales(sequence, till);
			}
			catch (Exception e)
			{
				// Only a failure whose message mentions "Missing" aborts here with a pointer to
				// the Missing log for this till and sequence.
				if (e.getMessage().contains("Missing"))
				{
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Missing items/customers, export aborted (see Missing" + till + sequence + ".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return false;
				}
			}

			try
			{
				// get the list of tender codes
				tenderCodes = core.getTenderCodesList();
			}
			catch (Exception e)
			{
				if (e.getMessage().contains("Missing"))
				{
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Missing items/customers, export aborted (see Missing") + till + sequence + core.getLiteral(".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return false;
				}
			}

			logger.log("starting to convert sales");
			int numTrans = exportSales.size();
			for (int i=0; i < numTrans; i++)
			{
				Transaction trans = (Transaction)exportSales.get(i);
				logger.log("processing transaction :" + trans.invoice);
				// The small tolerance keeps rounding noise from making a credit memo. Totals of
				// zero or above -0.0001 become invoices.
				if (trans.total < -0.0001)
					addCreditMemo(trans, tillObj, sequence, isResend);
				else
					addInvoice(trans, tillObj, sequence, isResend);
			}
			// The summary invoice is sent only if at least one line was collected, and its
			// payments only if any exist.
			if (summaryLineItems != null && summaryLineItems.size() > 0)
			{
				invoicesList.add(summary); 
				if (summaryPayments != null && summaryPayments.paymentItems != null && !summaryPayments.paymentItems.isEmpty())
					paymentList.put(till + sequence, summaryPayments);
			}
			if (summaryCreditLineItems != null && summaryCreditLineItems.size() > 0)
				creditNotesList.add(summaryCreditMemo);
		}
		catch (Exception e)
		{
			handleException(e);
		}

		// check if we have something to send to sage (invoices or credit notes)
		if ((invoicesList == null || invoicesList.size() == 0) && (creditNotesList == null || creditNotesList.size() == 0))
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No sales records found to export"));
			statusLogger.log(core.getLiteral("ExportSales"), "Failed", core.getLiteral("No sales records found to export, Export Sales aborted..."));
			return false;
		}

		if (invoicesList != null && invoicesList.size() > 0)
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting Sales for Till " + till + " Sequence " + sequence));

			for(int i = 0; i < invoicesList.size(); i++) 
			{
				SageTransaction trans = (SageTransaction)invoicesList.get(i);
				
				String transactionRef = "";
				boolean success = false;
				
				try
				{
					// Each document is inserted in three steps: the header first to obtain its
					// Sage id, then every line tied to that id, then the header is updated again
					// to post it.
					String insertResponse = sendSageUpdate(sageInsertEndpoint, trans.sageType, new StringBuffer(trans.toXml()), false);
					success = Utility.getBooleanElement("success", insertResponse);
					if (!success) 
					{
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Invoice. Invoice: ") + trans.documentNumber);
					}

					transactionRef = Utility.getElement("id", insertResponse);

					Vector lineItems = (Vector)invoiceLineItems.get(trans.documentNumber);
					if (lineItems != null && lineItems.size() > 0)
					{
						// From here success reflects the line inserts. Posting happens only if
						// every line was accepted.
						success = true;
						for (int x = 0; x < lineItems.size(); x++)
						{
							SageTransactionItem item = (SageTransactionItem)lineItems.get(x);
							item.transactionRef = transactionRef;

							insertResponse = sendSageUpdate(sageInsertEndpoint, item.sageType, new StringBuffer(item.toXml()), false);
							if (!Utility.getBooleanElement("success", insertResponse))
							{
								core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Invoice Line. Invoice: ") + item.transactionRef + " - Item: " + item.description);
								success = false;
							}
							else
							{
								item.lineItemRef = Utility.getElement("id", insertResponse);
								// The id Sage returned for the line is kept on the stored item.
								lineItems.set(x, item);
							}                            
						}
					}
					else
						success = true;

					if (success) 
					{
						trans.isPosting = true;
						// The query parameter asks the server to treat this request as a PATCH of
						// the record just created, with isPosting now set.
						success = Utility.getBooleanElement("success", sendSageUpdate(sageUpdateEndpoint, trans.sageType + "/" + transactionRef + "?_HttpMethod=PATCH", new StringBuffer(trans.toXml()), false));
						if (!success)
						{
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Post Invoice. Invoice: ") + trans.documentNumber);
						}
					}
				}
				catch (Exception e)
				{
					output("Sage Live - Error Exporting Invoice for # " + trans.documentNumber);
					handleException(e);
					// An exception stops the whole export, including the remaining invoices and
					// all credit notes, and no Completed status is logged.
					return false;
				}
				
				// Payments and stock movements are sent only for invoices that were posted.
				if (trans != null && success)
				{
					try
					{
						// add the payments to the invoice
						sendPayments(transactionRef, trans, tenderSummaryRef);
						// add the stock movements
						sendStockMovements(transactionRef, trans);
					}
					catch (Exception e)
					{
						output("Sage Live - Error Exporting Payments for Invoice # " + trans.documentNumber);
						handleException(e);
						return false;
					}
				}
			}
		}

		if (creditNotesList != null && creditNotesList.size() > 0)
		{
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting Credit Notes for Till " + till + " Sequence " + sequence));
			for(int i = 0; i < creditNotesList.size(); i++) 
			{
				SageTransaction trans = (SageTransaction)creditNotesList.get(i);
				String transactionRef = "";
				boolean success = false;
				
				try
				{
					String insertResponse = sendSageUpdate(sageInsertEndpoint, trans.sageType, new StringBuffer(trans.toXml()), false);
					success = Utility.getBooleanElement("success", insertResponse);
					if (!success) 
					{
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Exporting Sales Credit Note. Sales Credit Note: ") + trans.documentNumber);
					}

					transactionRef = Utility.getElement("id", insertResponse);

					// Credit note lines come from the same table as invoice lines, keyed by
					// document number.
					Vector lineItems = (Vector)invoiceLineItems.get(trans.documentNumber);
					if (lineItems != null && lineItems.size() > 0)
					{
						success = true;
						for (int x = 0; x < lineItems.size(); x++)
						{
							SageTransactionItem item = (SageTransactionItem)lineItems.get(x);
							item.transactionRef = transactionRef;

							if (!Utility.getBooleanElement("success", sendSageUpdate(sageInsertEndpoint, item.sageType, new StringBuffer(item.toXml()), false)))
							{
								core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Invoice Line. Invoice: ") + item.transactionRef + " - Item: " + item.description);
								success = false;
							}
						}
					}
					else
						success = true;

					if (success) 
					{
						trans.isPosting = true;
						success = Utility.getBooleanElement("success", sendSageUpdate(sageUpdateEndpoint, trans.sageType + "/" + transactionRef + "?_HttpMethod=PATCH", new StringBuffer(trans.toXml()), false));
						if (!success)
						{
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Post Invoice. Invoice: ") + trans.documentNumber);
						}
					}
				}
				catch (Exception e)
				{
					output("Sage Live - Error Exporting Sales Credit Note for # " + trans.documentNumber);
					handleException(e);
					return false;
				}
				
				if (trans != null)
				{
					// add the credits to the credit note
					sendCredits(transactionRef, trans, tenderSummaryRef);
				}
			}
		}
		
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Finished Sales Export for Till " + till + " Sequence " + sequence));
		
		statusLogger.log(core.getLiteral("ExportSales"), "Completed", core.getLiteral("Completed, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);
		
		return true;
	}

	/**
	 * Credits reuse the payment sender with its credit flag set.
	 */
	public void sendCredits(String transactionRef, SageTransaction trans, String tenderSummaryRef)
	{
		sendPayments(transactionRef, trans, tenderSummaryRef, true);
	}
	
	public void sendPayments(String transactionRef, SageTransaction trans, String tenderSummaryRef)
	{
		sendPayments(transactionRef, trans, tenderSummaryRef, false);
	}
	
}
