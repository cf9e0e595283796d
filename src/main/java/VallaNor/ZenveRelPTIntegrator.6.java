package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerObject;
import QuasaLix.Customer;
import QuasaLix.Transaction;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Writes customer, GL code and cash-sales invoice lines as text rows. The shared format below
 * gives two-digit years, for example 03/07/24.
 */
public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase {
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

	public class PtHandler {
		private String customerCodes;
		public String customerArAccount = "";

		public class TenderNode {
			public String code;
			public double total;
			public String glAccount;
			public GregorianCalendar date;
			public String description;

			public TenderNode(
				GregorianCalendar date,
				String code,
				double total,
				String glAccount,
				String description)
			{
				this.code = code;
				this.total = total;
				this.glAccount = glAccount;
				this.date = date;
				this.description = description;
			}

			// same code, description and GL account on the same day
			public boolean equals(TenderNode node)
			{
				if (node != null && node.code != null && code != null
					&& node.glAccount != null && glAccount != null
					&& node.date != null && date != null
					&& node.code.compareToIgnoreCase(code) == 0
					&& node.description.compareToIgnoreCase(description) == 0
					&& node.glAccount.compareToIgnoreCase(glAccount) == 0
					&& node.date.get(GregorianCalendar.YEAR) == date.get(GregorianCalendar.YEAR)
					&& node.date.get(GregorianCalendar.DAY_OF_YEAR) == date.get(GregorianCalendar.DAY_OF_YEAR))
				{
					return true;
				}
				return false;
			}

			public void add(TenderNode node)
			{
				total += node.total;
			}
		}

		public class TaxNode {
			public String code;
			public double total;
			public String glAccount;
			public GregorianCalendar date;

			public TaxNode(
				GregorianCalendar date,
				String code,
				double total,
				String glAccount)
			{
				this.code = code;
				this.total = total;
				this.glAccount = glAccount;
				this.date = date;
			}

			/**
			 * Matches on tax code alone, ignoring case. Date, GL account and total play no part,
			 * so two nodes with the same code are merged even on different days.
			 */
			public boolean equals(TaxNode node)
			{
				return node.code.compareToIgnoreCase(code) == 0;
			}

			public void add(TaxNode node)
			{
				total += node.total;
			}
		}

		public void createNewCustomerLines(
			Customer pCustomer,
			StringBuilder customerBuf,
			Transaction trans,
			boolean isPeachtree2012International) {
			String lineStr;
			DecimalFormat twoPlacesFormat = new DecimalFormat("######0.00");
			try
			{
				String customerCode = pCustomer.code;
				// The "Exempt" test below reads the raw code, so an exempt customer gets an empty
				// tax column rather than a quoted one.
				String taxCode = pCustomer.taxCode.trim();
				taxCode = "\"" +
					fixString(taxCode).trim()
					+ "\"";

				if(taxCode.compareToIgnoreCase("BLANK") == 0) {
					taxCode = "";
				}
				if ( pCustomer.taxCode.trim().compareToIgnoreCase("Exempt") == 0) {
					taxCode = "";
				}

				
				// An empty customer code writes nothing and adds nothing to the master list.
				if (customerCode.length() > 0)
				{
					
					String fullNameStr = trans.fullName.trim();
					if(fullNameStr.length() == 0) {
						fullNameStr = pCustomer.companyName.trim();
					}
					lineStr =
						"\""
							+ customerCode
							+ "\",\""
							+ fixString(fullNameStr)
							+ "\",\""
							+ fixString(pCustomer.contact.trim())
							+ "\",";
					lineStr +=
						"\""
							+ fixString(pCustomer.address1.trim())
							+ "\",\""
							+ fixString(pCustomer.address2.trim())
							+ "\",\""
							+ fixString(pCustomer.city.trim())
							+ "\",";
					lineStr +=
						"\""
							+ fixString(pCustomer.state.trim())
							+ "\",\""
							+ fixString(pCustomer.zip.trim())
							+ "\",";
					lineStr = lineStr + taxCode.trim() + ",";
					lineStr +=
						"\""
							+ fixString(pCustomer.type.trim())
							+ "\",\""
							+ fixString(pCustomer.phone.trim())
							+ "\",\""
							+ fixString(pCustomer.fax.trim())
							+ "\",\""
							+ fixString(pCustomer.email.trim())
							+ "\",";
					// Price levels are written one lower, so level 1 is written as 0.
					lineStr =
						lineStr + (pCustomer.priceLevel - 1) + ",";
					// Two decimals with no grouping, for example 1234.5 becomes 1234.50.
					lineStr =
						lineStr
							+ twoPlacesFormat.format(pCustomer.creditLimit);
					// The extra trailing column is written only for this format. It holds today's
					// date, not the transaction date.
					if (isPeachtree2012International)
					{
						// add in a posting date to match invoice entry
						lineStr = 
							lineStr + ",\"" + dateFormat.format(new java.util.Date()) + "\"";
					}
					lineStr = lineStr + "\n";
					
					customerBuf.append(lineStr);
						// add the customer code to the master list
					customerCodes += customerCode + "\r\n";
					
				}
			}
			catch (Exception ex)
			{
				handleException(ex);
			}
		}

		public void addCustomerCode(
			String customerCode,
			StringBuilder buf)
		{
			String lineStr;
			try
			{
				if(customerCode.length() > 0) {
					
						// append the code
					lineStr = 
						"\"" + customerCode + "\"";
					lineStr = lineStr + "\n";
					buf.append(lineStr);
				}
			}
			catch(Exception ex) {
				handleException(ex);
			}
		}

		public void addGlCode(
			String glCode,
			int taxType,
			StringBuilder buf)
		{
			String lineStr;
			try
			{
				if(glCode.length() > 0) {
					
						// append the code
					lineStr = 
						"\""
							+ glCode
							+ "\"," + taxType;
					lineStr = lineStr + "\n";
					buf.append(lineStr);
				}
			}
			catch(Exception ex) {
				handleException(ex);
			}
		}
			

		public boolean createMissingCustomerLines(
			String pCustomerCode,
			FileWriter writer)
		{
			// With no AR account, this returns false before anything is written.
			if ((customerArAccount.length() == 0) &&
				(customerArAccount.length() == 0))
			{
				return false;
			}
			try
			{
				fixString("");
				// An empty code writes nothing but still returns true.
				if (pCustomerCode.length() > 0)
				{
					String lineStr;
					// The placeholder row keeps the column count of a full customer row. Every
					// field after the name and contact is empty.
					lineStr =
						"\""
							+ pCustomerCode
							+ "\",\"Missing customer added by POS"
																+ "\",\"\",";
					lineStr += "\"\",\"\",\"\",";
					lineStr += "\"\",\"\",\"\",";
					lineStr += "\"\",\"\",\"\",,";
					String zeroStr = "";
					lineStr += zeroStr;
					lineStr = lineStr + "\n";
					writer.write(lineStr);
				}
				return true;
			}
			catch (Exception ex1)
			{
				handleException(ex1);
			}
			return false;
		}	
			
		public boolean createCashCustomerInvoiceLinesXML(
			String cashCustomerText,
			long cashCustomerId,
			FileWriter writer,
			FileWriter detailWriter,
			FileWriter journalWriter,
			SalesSummary sales,
			boolean is2009,
			String whichTerminalText)
		{		
			
			boolean create = true;
			String xmlStr;
			
			try
			{
				// This local format has four-digit years and hides the shared two-digit one within
				// this method.
				SimpleDateFormat dateFormat =
					new SimpleDateFormat("MM/dd/yyyy");
				DecimalFormat twoPlacesFormat =
					new DecimalFormat("######0.00");
				String cashCustomerCode = "CashSales";
				String invoiceId = cashCustomerText + cashCustomerId;

				// The result is only reported back to the caller. Later checks can clear it, but
				// output is written either way.
				create = isGoodCustomer(cashCustomerCode, " on summarized sales ");
				
				Date transDate = new Date();

				int taxType;
				int taxCount = sales.taxes.size();
				int lineItemCount = sales.items.size();
				TenderNode node1;
				double negativeTenderTotal = 0;
				int count1 = sales.tender.size();
				for (int i = 0; i < count1;i++)
				{
					node1 = (TenderNode)sales.tender.get(i);
					negativeTenderTotal += node1.total;
					if(isGoodGl(node1.glAccount,
									"Tendering GL number for " + node1.code) == false) {
						create = false;
					}
				}
				String arAccountNumber = customerArAccount;
				String taxCode = null;
				ItemNode newItemNode;
						// create the parent invoice and information
				newItemNode = (ItemNode) sales.items.get(0);
				xmlStr = "<PAW_Invoices xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n";
				xmlStr += "<PAW_Invoice xsi:type=\"paw:invoice\">\r\n";
				xmlStr +=  "<Customer_ID xsi:type=\"paw:ID\">" + cashCustomerCode + "</Customer_ID>\r\n";
				xmlStr +=  "<Date xsi:type=\"paw:date\">" + dateFormat.format(newItemNode.date.getTime()) + "</Date>\r\n";
				xmlStr +=  "<Invoice_Number>" + invoiceId + "</Invoice_Number>\r\n";
				xmlStr +=  "<Accounts_Receivable_Account xsi:type=\"paw:ID\">" + arAccountNumber + "</Accounts_Receivable_Account>\r\n";
				xmlStr +=  "<CreditMemoType>FALSE</CreditMemoType>\r\n";
				xmlStr +=  "<Number_of_Distributions>" + lineItemCount + "</Number_of_Distributions>\r\n";
				xmlStr +=  "<SalesLines>\r\n";

				for (int i = 0; i < lineItemCount; i++)
				{
					newItemNode = (ItemNode) sales.items.get(i);
						// taxable items get tax type 1, all others 25
					if (newItemNode.taxable) {
						taxType = 1;
					} else {
						taxType = 25;
					}
					// create an item line
					if (taxCode == null) {
						taxCode = sales.taxCode;
					}
					if(isGoodTaxCode(taxCode, 
									"Tax Code for invoice for customer " + cashCustomerCode) == false) {
						create = false;
					}
					if(isGoodGl(newItemNode.salesAccount,
									"Sales account for item " + newItemNode.name) == false) {
						create = false;
					}
					xmlStr += "<SalesLine>\r\n";
					xmlStr +=  "<Quantity>" + newItemNode.quantity + "</Quantity>\r\n";
					xmlStr +=  "<Item_ID xsi:type=\"paw:ID\">" + newItemNode.name + "</Item_ID>\r\n";
					xmlStr +=  "<Description>" + newItemNode.description + "</Description>\r\n";
					xmlStr +=  "<GL_Account xsi:type=\"paw:ID\">" + newItemNode.salesAccount + "</GL_Account>\r\n";
					xmlStr +=  "<Tax_Type>" + taxType + "</Tax_Type>\r\n";
					// Amounts are written negated, so a stored -12.5 is written as 12.50.
					xmlStr +=  "<Amount>" + twoPlacesFormat.format(-1.0 * newItemNode.total) + "</Amount>\r\n";
					xmlStr +=  "</SalesLine>\r\n";
				}
						// close the invoice
				xmlStr +=  "</SalesLines>\r\n";
				xmlStr +=  "</PAW_Invoice>\r\n";
				xmlStr +=  "</PAW_Invoices>\r\n";

				if(lineItemCount > 0) {
					writer.write( xmlStr);
				}

					// create the tender journal lines
				if ((negativeTenderTotal > .0001) || (negativeTenderTotal < -.0001))
				{
						// write out the journal file
					xmlStr = ",\"" + cashCustomerCode
							      + "\"," + invoiceId + "," + dateFormat.format(new java.util.Date(transDate.getTime())) + ",,";
						xmlStr = xmlStr + whichTerminalText + ",,1," + invoiceId + ",,,";
						// The 2009 layout has one more empty column before the AR account.
						if(is2009) {
							xmlStr = xmlStr + ",";
						}
						xmlStr = xmlStr + "," + arAccountNumber + ",25,"
							+ twoPlacesFormat.format(-1.0 * negativeTenderTotal)
							+ ",";
						xmlStr = xmlStr + "," + invoiceId;
					xmlStr = xmlStr + ","
						+ twoPlacesFormat.format(-1.0 * negativeTenderTotal);
					xmlStr = xmlStr + ",False\n";
					journalWriter.write( xmlStr);
				}
			}
			catch (Exception ex1)
			{
				handleException(ex1);
			}
			return create;
		}	

	
		public boolean createCashCustomerInvoiceLines(
			String invoicePrefix,
			long longId,
			int intId,
			StringBuilder writer,
			StringBuilder detailWriter,
			StringBuilder journalWriter,
			SalesSummary sales,
			String whichTerminalText)
		{
			
			boolean create = true;
			String lineStr;
			try
			{
				DecimalFormat twoPlacesFormat =
					new DecimalFormat("######0.00");
				java.util.Date now = new java.util.Date();
				// For example, prefix "CS", 42 and 3 give "CS42-3".
				String invoiceId = invoicePrefix + longId + "-" + intId;

				String cashCustomerCode = "CashSales";
				
				// verify that the customer code is good for output
				create = isGoodCustomer(cashCustomerCode, " on summarized sales ");

				java.util.Date transDate = new java.util.Date();
					// prepare the output strings
				String transDateTime;
				String postDate;

				int taxType;

				transDateTime = dateFormat.format(transDate);
				postDate = dateFormat.format(transDate);
				String bookedStr = "False";
				// Zero or negative cash tender marks every row of this invoice as booked.
				if (sales.cashSalesTenderTotal < .0001)
				{
					bookedStr = "True";
				}
				int taxCount = sales.taxes.size();
				int lineItemCount = sales.items.size();
				// Every row carries the total row count, for example 2 taxes and 3 items give 5.
				int rowCount = taxCount + lineItemCount;
				TenderNode node1;
				double negativeTenderTotal = 0;
				int count1 = sales.tender.size();
				for (int i = 0; i < count1;i++)
				{
					node1 = (TenderNode)sales.tender.get(i);
					negativeTenderTotal += node1.total;
					if(isGoodGl(node1.glAccount,
									"Tendering GL number for " + node1.code) == false) {
							create = false;
					}
					// The journal date ends up as the last tender's date. With no tender it stays
					// at the current time.
					now = node1.date.getTime();
				}
				String arAccountNumber = customerArAccount;
				String taxCode = null;
				ItemNode newItemNode;
				TaxNode node2;
					for (int i = 0; i < taxCount; i++)
					{

				// create the taxes for this invoice
					if (taxCode == null) {
						taxCode = sales.taxCode;
					}
						node2 = (TaxNode) sales.taxes.get(i);
						// verify that the GL Account is ok for taxes
						if(isGoodGl(node2.glAccount, "Tax Authority " + node2.code) == false) {
							create = false;
						}
						// verify that the tax code is good for output
						if (isGoodTaxAuthCode(node2.code, "Tax Authority for invoice for customer " + cashCustomerCode) == false)
						{
							create = false;
						}
						// Tax rows are written before item rows. Each tax row's amount comes after
						// a fixed 0 in the tax type column.
						lineStr = cashCustomerCode + ","
								+ invoiceId + "," + bookedStr + ","
								+ dateFormat.format(node2.date.getTime())
								+ ",";
						lineStr = lineStr + transDateTime + "," + postDate
								+ "," + arAccountNumber + "," + taxCode
								+ "," + rowCount + ",";
						lineStr = lineStr + ",,,," + node2.glAccount + ",";
						lineStr = lineStr + "0,"
								+ twoPlacesFormat.format(-1.0 * node2.total)
								+ "," + node2.code + ",,,";
						lineStr = lineStr + "\n";
						writer.append(lineStr);

				}
				for (int i = 0; i < lineItemCount; i++)
				{
					newItemNode = (ItemNode) sales.items.get(i);
					// taxable items get tax type 1, all others 25
					if (newItemNode.taxable) {
						taxType = 1;
					} else {
						taxType = 25;
					}
				// create an item line
					if (taxCode == null) {
						taxCode = sales.taxCode;
					}
						if(isGoodTaxCode(taxCode, 
									"Tax Code for invoice for customer " + cashCustomerCode) == false) {
							create = false;
						}
						if(isGoodGl(newItemNode.salesAccount,
									"Sales account for item " + newItemNode.name) == false) {
							create = false;
						}
						// Unlike tax rows, item rows quote the customer code.
						lineStr = "\"" + cashCustomerCode + "\","
								+ invoiceId + "," + bookedStr + ","
								+ dateFormat.format(newItemNode.date.getTime())
								+ ",";
						lineStr = lineStr + transDateTime + "," + postDate
								+ "," + arAccountNumber + "," + taxCode
								+ "," + rowCount + ",";
						lineStr = lineStr + newItemNode.quantity + "," + 
							"\"" + newItemNode.name + "\",";
						lineStr = lineStr + "\"" + newItemNode.serialNumber
								+ "\",\"" + newItemNode.description + "\","
								+ newItemNode.salesAccount + "," + taxType
								+ ",";
						lineStr = lineStr
								+ twoPlacesFormat.format(-1.0
										* newItemNode.total) + ",";
						lineStr = lineStr + "\n";
						writer.append(lineStr);

				}
					// create the tender journal lines
				if ((negativeTenderTotal > .0001) || (negativeTenderTotal < -.0001))
				{
						// write out the journal file
						lineStr = ",\"" + cashCustomerCode
							  + "\"," + invoiceId + "," + dateFormat.format(now.getTime()) + ",,";
						lineStr = lineStr + whichTerminalText + ",,1," + invoiceId + ",,,";
						lineStr = lineStr + ",";
						lineStr = lineStr + "," + arAccountNumber + ",25,"
							+ twoPlacesFormat.format(-1.0 * negativeTenderTotal)
							+ ",";
						lineStr = lineStr + "," + invoiceId + ","
							+ twoPlacesFormat.format(-1.0 * negativeTenderTotal);
						lineStr = lineStr + ",False\n";
					journalWriter.append( lineStr);
				}
				}
			catch (Exception ex1)
			{
				handleException(ex1);
			}
			return create;							
		}

	}
}
