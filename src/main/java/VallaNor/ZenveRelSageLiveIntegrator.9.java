package VallaNor;

import QuasaRen.AdjustmentSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase
{
	private String companyRef;
	private String locationRef;
	private VallaNorLogger logger;
	private IntegratorStatusLogger statusLogger;
	ServerCore core = null;
	private boolean importingCustomers = false;
	private boolean useSandbox = false;

	public class SageItem
	{
		public SageProduct sageProduct;
		public Vector priceBookEntries;
		public Vector sageStockItems;

		public SageItem()
		{
			sageProduct = null;
			priceBookEntries = null;
			sageStockItems = null;
		}

		public SageItem(SageProduct sageProduct, Vector priceBookEntries)
		{
			sageStockItems = null;
			this.sageProduct = sageProduct;
			this.priceBookEntries = priceBookEntries;
		}

		public SageItem(SageProduct sageProduct, Vector priceBookEntries, Vector sageStockItems)
		{
			this.sageProduct = sageProduct;
			this.priceBookEntries = priceBookEntries;
			this.sageStockItems = sageStockItems;
		}

		public String toXml()
		{
			StringBuffer xml = new StringBuffer("<SageItem>");
			// sageProduct must be set, because it is dereferenced here. sageStockItems is never
			// written to the XML.
			xml.append(sageProduct.toXml());
			if (priceBookEntries != null && priceBookEntries.size() > 0)
			{
				int enumCount = priceBookEntries.size();
				for (int i = 0; i < enumCount; i++)
				{
					SagePriceBookEntry priceBookEntry = (SagePriceBookEntry) priceBookEntries.get(i);
					xml.append(priceBookEntry.toXml());
				}
			}
			xml.append("</SageItem>");
			return (xml.toString());
		}

	}

	public class SageCustomer
	{
		public String recordId = ""; // Sage IDs
		public String accountNumber = "";
		public String companyName = "";
		public String industry = "";
		// For contacts
		public String first = "";
		public String middle = "";
		public String last = "";
		public String address1 = "";
		public String address2 = "";
		public String city = "";
		public String state = "";
		public String zip = "";
		public String country = "";
		public String contact = "";
		public boolean taxable = false;
		public String email = "";
		public String phone = "";
		public String fax = "";
		public String type = ""; // Account type
		public String sageType = "";

		public SageCustomer()
		{

		}

		public SageCustomer(String sageXml)
		{
			sageType = Utility.getElement("SageType", sageXml);
			// Parsing matches the type by contains(), with Account tested first. toXml matches
			// exactly, so any other type produces an empty string.
			if (sageType.contains("Account"))
			{
				recordId = Utility.getElement("Id", sageXml);
				accountNumber = Utility.getElement("AccountNumber", sageXml);
				companyName = Utility.getElement("Name", sageXml);
				type = Utility.getElement("Type", sageXml);
				industry = Utility.getElement("Industry", sageXml);
				String sageStreet = Utility.getElement("BillingStreet", sageXml);
				// Only the first two street lines are kept; a third and later lines are dropped.
				// An empty street splits to one empty line. A street of only newlines splits to an
				// empty array, which the else branch handles.
				String[] lines = sageStreet.split("\n");
				if (lines != null && lines.length > 0)
				{
					if (lines.length > 1)
					{
						address1 = lines[0];
						address2 = lines[1];
					}
					else
					{
						address1 = lines[0];
						address2 = "";
					}
				}
				else
				{
					address1 = sageStreet;
					address2 = "";
				}
				city = Utility.getElement("BillingCity", sageXml);
				state = Utility.getElement("BillingState", sageXml);
				zip = Utility.getElement("BillingPostalCode", sageXml);
				country = Utility.getElement("BillingCountry", sageXml);
				phone = Utility.getElement("Phone", sageXml);
				fax = Utility.getElement("Fax", sageXml);
			}
			else if (sageType.contains("Contact"))
			{
				String accountXml = Utility.getElement("Account", sageXml); // Sub element holding the linked account
				if (!accountXml.isEmpty())
				{
					// Remove the AccountInfo
					sageXml = sageXml.replace(accountXml, "");
				}

				// A contact takes its recordId, accountNumber, companyName and industry from the
				// linked account, so recordId here is the account's Id, not the contact's.
				recordId = Utility.getElement("Id", accountXml);
				accountNumber = Utility.getElement("AccountNumber", accountXml);
				companyName = Utility.getElement("Name", accountXml);
				industry = Utility.getElement("Industry", accountXml);
				first = Utility.getElement("First", sageXml);
				last = Utility.getElement("Last", sageXml);

				String mailingStreet = Utility.getElement("MailingStreet", sageXml);
				// When the contact has no mailing street, the whole address comes from the
				// account's billing fields. address2 stays empty on both paths.
				if (mailingStreet.isEmpty())
				{
					// Sage may not have the contact address set
					address1 = Utility.getElement("BillingStreet", accountXml);
					city = Utility.getElement("BillingCity", accountXml);
					state = Utility.getElement("BillingState", accountXml);
					zip = Utility.getElement("BillingPostalCode", accountXml);
					country = Utility.getElement("BillingCountry", accountXml);
				}
				else
				{
					address1 = mailingStreet;
					city = Utility.getElement("MailingCity", sageXml);
					state = Utility.getElement("MailingState", sageXml);
					zip = Utility.getElement("MailingPostalCode", sageXml);
					country = Utility.getElement("MailingCountry", sageXml);
				}

				phone = Utility.getElement("Phone", sageXml);
				// An empty contact phone or fax falls back to the account's value.
				if (phone.isEmpty())
				{
					phone = Utility.getElement("Phone", accountXml);
				}
				fax = Utility.getElement("Fax", sageXml);
				if (fax.isEmpty())
				{
					fax = Utility.getElement("Fax", accountXml);
				}
				contact = Utility.getElement("Name", sageXml);
				email = Utility.getElement("Email", sageXml);
			}
		}

		public String toXml()
		{
			StringBuffer xml = new StringBuffer();
			if (sageType.compareTo("Account") == 0)
			{
				xml.append("<Account>");
				// RecordId is written only when known, so a record without one goes out with no
				// id.
				if (!recordId.isEmpty())
				{
					xml.append("<RecordId>" + recordId + "</RecordId>");
				}
				xml.append("<AccountNumber>" + accountNumber + "</AccountNumber>");
				xml.append("<Name>" + companyName + "</Name>");
				xml.append("<Type>" + type + "</Type>");
				xml.append("<Industry>" + industry + "</Industry>");
				// Both address lines are joined with CRLF, so an empty address2 still leaves a
				// trailing line break.
				xml.append("<BillingStreet>" + address1 + "\r\n" + address2 + "</BillingStreet>");
				xml.append("<BillingCity>" + city + "</BillingCity>");
				xml.append("<BillingState>" + state + "</BillingState>");
				xml.append("<BillingPostalCode>" + zip + "</BillingPostalCode>");
				xml.append("<BillingCountry>" + country + "</BillingCountry>");
				xml.append("<Phone>" + phone + "</Phone>");
				xml.append("<Fax>" + fax + "</Fax>");
				xml.append("</Account>");
			}
			else if (sageType.compareTo("Contact") == 0)
			{
				xml.append("<Contact>");
				if (!recordId.isEmpty())
				{
					xml.append("<RecordId>" + recordId + "</RecordId>");
				}
				xml.append("<First>" + first + "</First>");
				xml.append("<Last>" + last + "</Last>");
				xml.append("<MailingStreet>" + address1 + "\r\n" + address2 + "</MailingStreet>");
				xml.append("<MailingCity>" + city + "</MailingCity>");
				xml.append("<MailingState>" + state + "</MailingState>");
				xml.append("<MailingPostalCode>" + zip + "</MailingPostalCode>");
				xml.append("<MailingCountry>" + country + "</MailingCountry>");
				xml.append("<Email>" + email + "</Email>");
				xml.append("<Phone>" + phone + "</Phone>");
				xml.append("<Fax>" + fax + "</Fax>");
				xml.append("</Contact>");
			}
			return (xml.toString());
		}

	}

	private class ExportItemAdjustmentsThread extends Thread
	{
		AdjustmentSession adjustmentSessions;

		public ExportItemAdjustmentsThread(AdjustmentSession adjustmentSessions)
		{
			this.adjustmentSessions = adjustmentSessions;
		}

		public void run()
		{
			try
			{
				prepareExportItemAdjustments(adjustmentSessions);
				return;
			}
			catch (Exception e)
			{
				// Failures are passed to handleException rather than escaping the thread.
				handleException(e);
				return;
			}
		}
	}

	public class SageStockMovement
	{
		public Timestamp movementDate = null;
		public String movementType = "";
		/**
		 * This field shadows the integrator's locationRef, so toXml writes the movement's own
		 * location. companyRef below is still the integrator's field.
		 */
		public String locationRef = "";
		public String productRef = "";
		public String stockUnitRef = "";
		public String balanceRef = "";
		public String transactionRef = "";
		public double quantity = 0.0;
		public double price = 0.0;
		public String sageType = "s2cor__Sage_STK_Stock_Movement__c";

		public String toXml()
		{
			StringBuffer xml = new StringBuffer("<s2cor__Sage_STK_Stock_Movement__c>");
			// hh is the 1-12 hour with no AM/PM marker, so 13:05 and 01:05 both format as 01:05.
			// The 'Z' is a literal, and the time is formatted in the JVM's default zone.
			SimpleDateFormat sageDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS'Z'");
			xml.append("<s2cor__Company__c>" + companyRef + "</s2cor__Company__c>");
			if (movementDate != null)
			{
				xml.append("<s2cor__Date__c>" + sageDateFormatter.format(movementDate) + "</s2cor__Date__c>");
			}
			xml.append("<s2cor__Movement_Type__c>" + movementType + "</s2cor__Movement_Type__c>");
			xml.append("<s2cor__Location__c>" + locationRef + "</s2cor__Location__c>");
			xml.append("<s2cor__Product__c>" + productRef + "</s2cor__Product__c>");
			// Stock layer is always Actual
			xml.append("<s2cor__Stock_Layer__c>Actual</s2cor__Stock_Layer__c>");
			xml.append("<s2cor__Stock_Keeping_Unit__c>" + stockUnitRef + "</s2cor__Stock_Keeping_Unit__c>");
			// Doubles are concatenated directly, so a quantity of 5 is sent as 5.0.
			xml.append("<s2cor__Quantity__c>" + quantity + "</s2cor__Quantity__c>");
			xml.append("<s2cor__Price__c>" + price + "</s2cor__Price__c>");
			// Balance and transaction item are optional and are left out entirely when null or
			// empty, rather than sent as empty elements.
			if (balanceRef != null && !balanceRef.isEmpty())
			{
				xml.append("<s2cor__Stock_Balance__c>" + balanceRef + "</s2cor__Stock_Balance__c>");
			}
			if(transactionRef != null && !transactionRef.isEmpty())
			{
				xml.append("<s2cor__Transaction_Item__c>" + transactionRef + "</s2cor__Transaction_Item__c>");
			}
			xml.append("</s2cor__Sage_STK_Stock_Movement__c>");
			// Every call logs the full movement XML.
			output("Sage Sage_STK_Movement XML: " + xml.toString());
			return (xml.toString());
		}

	}

	private class ExportItemReceiptsThread extends Thread
	{
		Vector receivingSessions;

		public ExportItemReceiptsThread(Vector receivingSessions)
		{
			this.receivingSessions = receivingSessions;
		}

		public void run()
		{
			try
			{
				prepareExportItemReceipts(receivingSessions);
				return;
			}
			catch (Exception e)
			{
				handleException(e);
				return;
			}
		}
	}

	// Sage: Trade document line item
	public class SageTransactionItem
	{
		public String lineItemRef = "";
		public String productRef = "";
		public double quantity = 0.0; // s2cor__Quantity__c
		public double unitPrice = 0.0; // s2cor__Unit_Price__c
		public double cost = 0.0; // Not in Sage
		public String accountRef = ""; // Not in Sage
		public String description = ""; // s2cor__Description__c
		public String priceBook = ""; // s2cor__Price_Book__c
		public double discountAmount = 0.0; // s2cor__Discount_Amount__c
		public double foreignDiscountAmount = 0.0; // s2cor__Foreign_Discount_Amount__c
		public double foreignNetAmount = 0.0; // s2cor__Foreign_Net_Amount__c
		public double foreignTaxAmount = 0.0; // s2cor__Foreign_Tax_Amount__c
		public double itemsTotalAmount = 0.0; // Not in Sage
		public double netAmount = 0.0; // s2cor__Net_Amount__c
		public double totalAmount = 0.0; // s2cor__Total_Amount__c
		public double taxAmount = 0.0; // s2cor__Tax_Amount__c

		public String taxTreatmentRef = ""; // s2cor__Tax_Treatment__c
		public String taxCodeRef = ""; // s2cor__Tax_Code__c
		public String transactionRef = ""; // s2cor__Trade_Document__c
		public String stockUnitRef = ""; // s2cor__Stock_Keeping_Unit__c
		public String locationRef = ""; // s2cor__Location__c

		public String sageType = "s2cor__Sage_INV_Trade_Document_Item__c";

		public String toXml()
		{
			StringBuffer xml = new StringBuffer("<s2cor__Sage_INV_Trade_Document_Item__c>");
			xml.append("<s2cor__Product__c>" + productRef + "</s2cor__Product__c>");
			xml.append("<s2cor__Description__c>" + description + "</s2cor__Description__c>");
			xml.append("<s2cor__Quantity__c>" + quantity + "</s2cor__Quantity__c>");
			xml.append("<s2cor__Unit_Price__c>" + unitPrice + "</s2cor__Unit_Price__c>");
			xml.append("<s2cor__Price_Book__c>" + priceBook + "</s2cor__Price_Book__c>");
			xml.append("<s2cor__Discount_Amount__c>" + discountAmount + "</s2cor__Discount_Amount__c>");
			xml.append("<s2cor__Foreign_Discount_Amount__c>" + foreignDiscountAmount + "</s2cor__Foreign_Discount_Amount__c>");
			xml.append("<s2cor__Foreign_Net_Amount__c>" + foreignNetAmount + "</s2cor__Foreign_Net_Amount__c>");
			xml.append("<s2cor__Foreign_Tax_Amount__c>" + foreignTaxAmount + "</s2cor__Foreign_Tax_Amount__c>");
			xml.append("<s2cor__Net_Amount__c>" + netAmount + "</s2cor__Net_Amount__c>");
			xml.append("<s2cor__Total_Amount__c>" + totalAmount + "</s2cor__Total_Amount__c>");
			xml.append("<s2cor__Tax_Amount__c>" + taxAmount + "</s2cor__Tax_Amount__c>");
			xml.append("<s2cor__Tax_Treatment__c>" + taxTreatmentRef + "</s2cor__Tax_Treatment__c>");
			xml.append("<s2cor__Tax_Code__c>" + taxCodeRef + "</s2cor__Tax_Code__c>");
			xml.append("<s2cor__Trade_Document__c>" + transactionRef + "</s2cor__Trade_Document__c>");
			// Stock unit and location are written only when set. cost, accountRef and
			// itemsTotalAmount are never written.
			if (stockUnitRef != null && !stockUnitRef.isEmpty())
			{
				xml.append("<s2cor__Stock_Keeping_Unit__c>" + stockUnitRef + "</s2cor__Stock_Keeping_Unit__c>");
			}
			if (locationRef != null && !locationRef.isEmpty())
			{
				xml.append("<s2cor__Location__c>" + locationRef + "</s2cor__Location__c>");
			}
			xml.append("</s2cor__Sage_INV_Trade_Document_Item__c>");
			return (xml.toString());
		}
	}

	private class ImportCustomersThread extends Thread
	{
		public ImportCustomersThread()
		{
		}

		public void run()
		{
			try
			{
				core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Customer Import Started"));
				statusLogger.log(core.getLiteral("ImportCustomers"), "Started", core.getLiteral("Customer Import Started"));
				// When setup is incomplete, the thread ends with only the Started status logged.
				if (checkSageSetupComplete())
				{
					boolean singleAccount = useSandbox;
					Vector salesOrders = new Vector();
					Vector sageOrderList = new Vector();
					Vector sageCustomerXML = new Vector();

					// Query the Sage Live accounts
					logger.log("Sage Live Account Query: SELECT Id, AccountNumber, Name, BillingStreet, BillingCity, BillingState, BillingPostalCode, BillingCountry, Phone, Fax, Industry FROM Account");
					String newvalue = sendSageQuery("SELECT Id, AccountNumber, Name, BillingStreet, BillingCity, BillingState, BillingPostalCode, BillingCountry, Phone, Fax, Industry FROM Account");

					// A null or empty reply leads to the "No Customers Returned" status below.
					if (newvalue != null && !newvalue.isEmpty())
					{
						Vector elements = Utility.getElementList("records", newvalue);
						int enumLength = elements.size();
						for (int i = 0; i < enumLength; i++)
						{
							// The SageType tag is appended so the SageCustomer constructor takes
							// its Account branch for each returned record.
							String element = (String) elements.get(i) + "<SageType>Account</SageType>";
							sageCustomerXML.add(element);
						}
					}

					int sageCustomerCount = sageCustomerXML.size();
					if (!sageCustomerXML.isEmpty())
					{
						core.input(core.getLiteral("Total Customers Exported from Sage Live: ") + sageCustomerCount + core.getLiteral(" - Starting Customer Update"));
						// Completed is logged before updateCustomers runs, so the count is the
						// number fetched from Sage, not the number updated.
						statusLogger.log(core.getLiteral("ImportCustomers"), "Completed", core.getLiteral("Completed, Total Customers imported:") + " " + sageCustomerCount);
						updateCustomers(sageCustomerXML);
						return;
					}
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Customers Returned from Sage Live"));
					statusLogger.log(core.getLiteral("ImportCustomers"), "Completed", core.getLiteral("No Customers Returned from Sage Live"));
					return;
				}
			}
			catch (Exception e)
			{
				// The flag is cleared here on failure. The success and setup-incomplete paths
				// return without changing it.
				importingCustomers = false;
				handleException(e);
			}
		}
	}

}
