/*
 * Handles a password-checked web request that either serves a date-range form or, when
 * submitAction is CreateDataFiles, builds two fixed-width text files, BKMVDATA.TXT and INI.TXT,
 * from the point-of-sale transactions in that range and returns a summary page. handle validates
 * the password and dispatches. createDataFiles turns the request dates into timestamps and fills
 * the page. createData drives a series of passes over the sorted transactions, and each pass fills
 * one per-record-type string list. The passes share the recordNumber counter, vatNumber and the
 * key-account, inventory and document-type lists, so the builders must run in the order createData
 * calls them.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.TransactionDateInvoicedCompare;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

/**
 * An instance is tied to one socket and one parameter table, so all the state it collects belongs
 * to that single request.
 */
public class AuditDataIL
{
	/**
	 * Supplies password decryption and validation, the HTML templates, the date formats and the
	 * response writer.
	 */
	ZenveRelWebServerNew webServer = null;
	/**
	 * Source of the company setup, transactions, customers, items, tax and tender codes, and the
	 * translated strings returned by getLiteral.
	 */
	ServerCore core = null;
	Socket socket = null;
	/**
	 * Template path for the form page; it is appended to the template folder when no data files
	 * are requested.
	 */
	String path = "";
	/**
	 * handle and createDataFiles read password, submitAction, StartingDate and EndingDate from
	 * this table.
	 */
	Hashtable parameters = null;
	
	/**
	 * Running sequence number written into every data record. createData resets it to 1. Each
	 * builder takes the next value as it creates a record, and the builders run in the same order
	 * the lists are written out, so the numbers run consecutively through BKMVDATA.TXT.
	 */
	int recordNumber = 1;
	/**
	 * Company number that createData parses from companyInfo.companyAddress1; it is written into
	 * every record and shown on the result page.
	 */
	int vatNumber = 0;
	
	/**
	 * Finished record lines, each ending in CR LF, one list per record type; createData fills them
	 * and createDataFiles counts them for the summary rows.
	 */
	ArrayList c100List = new ArrayList();
	ArrayList d110List = new ArrayList();
	ArrayList d120List = new ArrayList();
	ArrayList b100List = new ArrayList();
	ArrayList b110List = new ArrayList();
	ArrayList m100List = new ArrayList();
	
	/**
	 * Holds five DocumentType tallies in the fixed order 305, 320, 330, 400, 410, seeded on first
	 * use by updateDocumentTypeTotals; createDataFiles reads them by index.
	 */
	ArrayList documentTypeList = new ArrayList();
	/**
	 * Accounts met while building C100 and B100 records, in creation order; each one later becomes
	 * one B110 record.
	 */
	ArrayList keyAccountList = new ArrayList();
	/**
	 * Distinct items collected from the D110 lines; each one later becomes one M100 record.
	 */
	ArrayList inventoryItemList = new ArrayList();
	
	/**
	 * Record dates are eight digits, year then month then day; times are the 24-hour hour and
	 * minute in four digits.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
	/**
	 * createDataFiles replaces this with the web server's date format plus a 12-hour time, and
	 * uses it to parse the request dates.
	 */
	SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
	
	/**
	 * Loaded in handle after the password check; createData reads the name, address, city, zip and
	 * the VAT number field from it.
	 */
	ReceiptPrintSetup companyInfo = null;
	
	
	
	
	/***************************************************************************
	* Constructor, Save up object references and invoke
	***************************************************************************/
	public AuditDataIL(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
	{
		// The constructor only stores references; nothing is read or sent until handle runs.
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}
	
	
	
	
	/***************************************************************************
	* Entry Point
	***************************************************************************/
	public void handle()
	{
		// The password arrives encrypted. It is decrypted and checked, then re-encrypted into
		// every returned page so that the next form post carries it back.
		String password = (String) parameters.get("password");
		String unEncryptedPassword = webServer.decryptData(password);
		
		if (webServer.validPassword(unEncryptedPassword))
		{
			//Load company information
			companyInfo = core.getReceiptPrintSetup();
			
			//Check for request to create open interface
			String submitAction = (String) parameters.get("submitAction");
			
			// Only the action CreateDataFiles, in any letter case, builds files; any other value,
			// or none, serves the date form.
			if ((submitAction != null) && (submitAction.equalsIgnoreCase("CreateDataFiles")))
			{
				// The result page always comes from the same fixed template, whatever the request
				// path; createDataFiles fills its tags.
				String data = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + "create_data_files.html");
				
				data = Utility.replaceDataTag(data, "Password", webServer.encryptData(unEncryptedPassword));
				
				data = createDataFiles(data);
				
				webServer.sendResponse(socket, data);
			}
			else
			{
				// The form template is chosen by the request path under the template folder.
				String data = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
				data = Utility.replaceDataTag(data, "Password", webServer.encryptData(unEncryptedPassword));
				
				// Both date fields start as today, in the server's date format, which is the same
				// format createDataFiles later parses them with.
				Date dueDate = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat(webServer.getDateFormat());
				String dateString = formatter.format(dueDate.getTime());
				data = Utility.replaceDataTag(data, "StartingDatePre", dateString);
				
				formatter = new SimpleDateFormat(webServer.getDateFormat());
				dateString = formatter.format(dueDate.getTime());
				data = Utility.replaceDataTag(data, "EndingDatePre", dateString);
				
				data = Utility.replaceDataTag(data, "datePickerFormat", webServer.getDatePickerFormat());
				
				//Update the company information
				if (companyInfo != null)
				{
					// The first address line shows companyAddress2, because companyAddress1 is the
					// field createData parses as the VAT number.
					data = Utility.replaceDataTag(data, "CompanyName", companyInfo.companyName);
					data = Utility.replaceDataTag(data, "CompanyAddress1", companyInfo.companyAddress2);
					data = Utility.replaceDataTag(data, "CompanyAddress2", companyInfo.companyCity + ", " + companyInfo.companyState + "     " + companyInfo.companyZip);
					data = Utility.replaceDataTag(data, "CompanyPhone", companyInfo.companyPhone);
				}
				else
				{
					// Without a company setup the tags are blanked instead of being left in the
					// page.
					data = Utility.replaceDataTag(data, "CompanyName", "");
					data = Utility.replaceDataTag(data, "CompanyAddress1", "");
					data = Utility.replaceDataTag(data, "CompanyAddress2", "");
					data = Utility.replaceDataTag(data, "CompanyPhone", "");
				}
				
				webServer.sendResponse(socket, data);
			}
		}
		else
		{
			//Let user know of bad password
			webServer.sendInvalidLoginPage(socket);
		}
		
	}
	
	
	
	
	/***************************************************************************
	* Create Open Interface Files
	***************************************************************************/
	private String createDataFiles(String data)
	{
		//Initialize variables
		String outputString = data;
		
		// Two decimal places with a leading minus for negatives: 1234.5 prints as 1234.50 and -3
		// prints as -3.00.
		DecimalFormat df = new DecimalFormat("0.00;-0.00");
		
		// Both dates must be present; if either is missing, the template is returned with its tags
		// unfilled.
		String startingDate = (String) parameters.get("StartingDate");
		String endingDate = (String) parameters.get("EndingDate");
		
		if ((startingDate != null) && (endingDate != null))
		{
			try
			{
				//Get Time stamps
				fullDateFormat = new SimpleDateFormat(webServer.getDateFormat() + " hh:mm aa");
				
				// The times extend the range to the whole day. fromDate is the start of the
				// starting day, and thruDate is 23:59:59.999 of the ending day.
				startingDate += " 00:00 AM";
				java.sql.Timestamp fromDate = new java.sql.Timestamp(fullDateFormat.parse(startingDate).getTime());
				
				endingDate += " 11:59 PM";
				// 11:59 PM parses to the first millisecond of that minute, and adding 59,999 ms
				// moves it to the last one.
				java.sql.Timestamp thruDate = new java.sql.Timestamp(fullDateFormat.parse(endingDate).getTime() + 59999);
				
				//Create destination directory for open interface files based on date and time stamp of export
				DateFormat df3 = new SimpleDateFormat("yy");
				// The folder is named from a two-digit year plus month, day, hour and minute, so
				// runs made within the same minute write to the same folder.
				DateFormat df2 = new SimpleDateFormat("MMddHHmm");
				
				Date date = Calendar.getInstance().getTime();
				
				String year = df3.format(date);
				String dateTimeStamp = df2.format(date);
				
				// Files go under the device's external storage directory. The path ends with a
				// separator so that file names can be appended to it directly.
				String filePath = Environment.getExternalStorageDirectory() + "/OPENFRMT/00112233." + year + "/" + dateTimeStamp + "/";
				
				System.out.println("File Path = " + filePath);
				
				//Date and time of this run
				SimpleDateFormat formatter = new SimpleDateFormat ("dd MM yyyy hh:mm a");
				// The run time uses a 12-hour clock with an AM/PM marker.
				data = Utility.replaceDataTag(data, "DateRun", formatter.format(date));
				
				// createData returns an empty string on success or a translated message on
				// failure; only the empty result leads to the summary branch.
				String error = createData(fromDate, thruDate, filePath);
				
				if (error.isEmpty())
				{
					data = Utility.replaceDataTag(data, "VatNumber", "" + vatNumber);
					
					//Update the company information
					if (companyInfo != null)
					{
						data = Utility.replaceDataTag(data, "CompanyName", companyInfo.companyName);
						data = Utility.replaceDataTag(data, "CompanyAddress1", companyInfo.companyAddress2);
						data = Utility.replaceDataTag(data, "CompanyAddress2", companyInfo.companyCity + ", " + companyInfo.companyState + "     " + companyInfo.companyZip);
						data = Utility.replaceDataTag(data, "CompanyPhone", companyInfo.companyPhone);
					}
					else
					{
						data = Utility.replaceDataTag(data, "CompanyName", "");
						data = Utility.replaceDataTag(data, "CompanyAddress1", "");
						data = Utility.replaceDataTag(data, "CompanyAddress2", "");
						data = Utility.replaceDataTag(data, "CompanyPhone", "");
					}
					
					//Update message area
					data = Utility.replaceDataTag(data, "CreateDataMessage", core.getLiteral("Making an open interface was successfully completed"));
					data = Utility.replaceDataTag(data, "DataPath", filePath);
					
					// The range shows fromDate and thruDate in the same day-month-year 12-hour
					// format, so its end reads 11:59 PM of the ending day.
					data = Utility.replaceDataTag(data, "DateRange", formatter.format(fromDate) + " - " + formatter.format(thruDate));
					
					//Show summary information
					data = Utility.replaceDataTag(data, "displayTableData", "inline-block;");
					
					StringBuilder buffer = new StringBuilder();
					// RecordTypeRow is a repeating block of the template. Its contents are copied
					// once for each non-empty record list, with the count, description and code
					// filled in, and the joined rows then replace the block. A100 and Z900 never
					// get a row, and if every list is empty the block is replaced by nothing.
					String html = Utility.getDataBlockContents("RecordTypeRow", data);
					
					if (! c100List.isEmpty())
					{
						String temp = html;
						temp = Utility.replaceDataTag(temp, "recordTotal", "" + c100List.size());
						temp = Utility.replaceDataTag(temp, "recordDescription", core.getLiteral("Document Title"));
						temp = Utility.replaceDataTag(temp, "recordCode", core.getLiteral("C100"));
						
						buffer = buffer.append(temp);
					}
					
					if (! d110List.isEmpty())
					{
						String temp = html;
						temp = Utility.replaceDataTag(temp, "recordTotal", "" + d110List.size());
						temp = Utility.replaceDataTag(temp, "recordDescription", core.getLiteral("Document Details"));
						temp = Utility.replaceDataTag(temp, "recordCode", core.getLiteral("D110"));
						
						buffer = buffer.append(temp);
					}
					if (! d120List.isEmpty())
					{
						String temp = html;
						temp = Utility.replaceDataTag(temp, "recordTotal", "" + d120List.size());
						temp = Utility.replaceDataTag(temp, "recordDescription", core.getLiteral("Private receptions"));
						temp = Utility.replaceDataTag(temp, "recordCode", core.getLiteral("D120"));
						
						buffer = buffer.append(temp);
					}
					if (! b100List.isEmpty())
					{
						String temp = html;
						temp = Utility.replaceDataTag(temp, "recordTotal", "" + b100List.size());
						temp = Utility.replaceDataTag(temp, "recordDescription", core.getLiteral("Movements in accounting"));
						temp = Utility.replaceDataTag(temp, "recordCode", core.getLiteral("B100"));
						
						buffer = buffer.append(temp);
					}
					if (! b110List.isEmpty())
					{
						String temp = html;
						temp = Utility.replaceDataTag(temp, "recordTotal", "" + b110List.size());
						temp = Utility.replaceDataTag(temp, "recordDescription", core.getLiteral("Account bookkeeping"));
						temp = Utility.replaceDataTag(temp, "recordCode", core.getLiteral("B110"));
						
						buffer = buffer.append(temp);
					}
					if (! m100List.isEmpty())
					{
						String temp = html;
						temp = Utility.replaceDataTag(temp, "recordTotal", "" + m100List.size());
						temp = Utility.replaceDataTag(temp, "recordDescription", core.getLiteral("Items in stock"));
						temp = Utility.replaceDataTag(temp, "recordCode", core.getLiteral("M100"));
						
						buffer = buffer.append(temp);
					}
					
					data = Utility.replaceBlock(data, "RecordTypeRow", buffer.toString());
					
					//Update Document Type information
					DocumentType dt = (DocumentType) documentTypeList.get(0);
					// Funds is the summed amount in two decimals; Amount is how many transactions
					// or tenders were counted for that type.
					data = Utility.replaceDataTag(data, "Funds305", df.format(dt.fundTotal));
					data = Utility.replaceDataTag(data, "Amount305", "" + dt.amount);
					
					dt = (DocumentType) documentTypeList.get(1);
					data = Utility.replaceDataTag(data, "Funds320", df.format(dt.fundTotal));
					data = Utility.replaceDataTag(data, "Amount320", "" + dt.amount);
					
					dt = (DocumentType) documentTypeList.get(2);
					data = Utility.replaceDataTag(data, "Funds330", df.format(dt.fundTotal));
					data = Utility.replaceDataTag(data, "Amount330", "" + dt.amount);
					
					dt = (DocumentType) documentTypeList.get(3);
					data = Utility.replaceDataTag(data, "Funds400", df.format(dt.fundTotal));
					data = Utility.replaceDataTag(data, "Amount400", "" + dt.amount);
					
					dt = (DocumentType) documentTypeList.get(4);
					data = Utility.replaceDataTag(data, "Funds410", df.format(dt.fundTotal));
					data = Utility.replaceDataTag(data, "Amount410", "" + dt.amount);
					
					outputString = data;
				}
				else
				{
					//Hide summary information
					data = Utility.replaceDataTag(data, "VatNumber", "");
					
					data = Utility.replaceDataTag(data, "CompanyName", "");
					data = Utility.replaceDataTag(data, "CompanyAddress1", "");
					data = Utility.replaceDataTag(data, "CompanyAddress2", "");
					data = Utility.replaceDataTag(data, "CompanyPhone", "");
					
					//Update message area
					data = Utility.replaceDataTag(data, "CompanyName", "");
					// Every createData failure shows the same no-files message, with the path,
					// range and summary table hidden.
					data = Utility.replaceDataTag(data, "CreateDataMessage", core.getLiteral("No Data Files Created"));
					data = Utility.replaceDataTag(data, "DataPath", "");
					
					data = Utility.replaceDataTag(data, "DateRange", "");
					
					//Hide summary information
					data = Utility.replaceDataTag(data, "displayTableData", "none;");
					
					outputString = data;
				}
			}
			catch (ParseException e)
			{
				// If parsing fails, the page reports that no data files were created.
				data = Utility.replaceDataTag(data, "DateRun", "");
				data = Utility.replaceDataTag(data, "VatNumber", "");
				data = Utility.replaceDataTag(data, "CompanyName", "");
				data = Utility.replaceDataTag(data, "CompanyAddress1", "");
				data = Utility.replaceDataTag(data, "CompanyAddress2", "");
				data = Utility.replaceDataTag(data, "CompanyPhone", "");
				data = Utility.replaceDataTag(data, "CreateDataMessage", core.getLiteral("No Data Files Created"));
				data = Utility.replaceDataTag(data, "DataPath", "");
				data = Utility.replaceDataTag(data, "DateRange", "");
				data = Utility.replaceDataTag(data, "displayTableData", "none;");
				outputString = data;
			}
		}
		
		// Returns the filled page, or the untouched template when a date was missing.
		return outputString;
	}
	
	
	/***************************************************************************
	* Create Transaction Rows
	***************************************************************************/
	private String createData(java.sql.Timestamp fromDate, java.sql.Timestamp thruDate, String filePath)
	{
		//Initialize variables
		String error = "";
		
		// buffer collects BKMVDATA.TXT and iniBuffer collects INI.TXT.
		StringBuilder buffer = new StringBuilder();
		StringBuilder iniBuffer = new StringBuilder();
		
		// A single millisecond timestamp, printed as 15 digits, is shared by the A100 header, the
		// Z900 trailer and the INI header, so all three carry the same value.
		long stamp = new Date().getTime();
		
		//Get vat number
		try
		{
			// companyAddress1 must hold a plain integer. Integer.valueOf throws
			// NumberFormatException for spaces, letters or values outside int range, and that
			// exception yields the invalid VAT message.
			vatNumber = Integer.valueOf(companyInfo.companyAddress1);
		}
		catch (Exception e)
		{
			core.raiseException(e);
			
			if (e.getClass().getName().equalsIgnoreCase("java.lang.NumberFormatException"))
			{
				error = core.getLiteral("Invalid Company VAT Number");
			}
			
			// This return happens before any database access or file creation.
			return error;
		}
		
		//Get Transactions from database
		POSDataContainer transactions = null;
		
		try
		{
			//Get Transactions
			TransactionReportOptions reportOptions = new TransactionReportOptions();
			reportOptions.fromDate = fromDate;
			reportOptions.thruDate = thruDate;
			
			// TransactionReportOptions carries only the date range here; core chooses which
			// transactions fall in it.
			transactions = core.getTransactionData(reportOptions);
			
			//Check to see if anything came back
			if ((transactions == null) || (transactions.isEmpty()))
			{
				error = core.getLiteral("No Data Records for this Date Range");
				return error;
			}
			
			// The A100 header takes number 1, so the first C100 record is number 2.
			recordNumber = 1;
			
			//Sort transactions by invoice date
			Collections.sort(transactions, new TransactionDateInvoicedCompare());
			
			//Open start file record
			buffer.append("A100");
			// Header layout: type code, 9-digit record number, 9-digit VAT number, 15-digit stamp,
			// a fixed constant, 50 spaces, then CR LF.
			buffer.append(String.format("%09d", recordNumber++));		//fix later
			buffer.append(String.format("%09d", vatNumber));
			buffer.append(String.format("%015d", stamp));
			buffer.append("&OF1.31&");
			buffer.append(String.format("%-50s", ""));
			buffer.append("\r\n");
			
			//Write INI.txt file
			String iniPath = filePath + "INI.TXT";
			
			// The directory tree and INI.TXT are created before any record is built, so a run that
			// later fails can still leave a folder holding the placeholder file.
			new File(iniPath).getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(iniPath);
			 
			String placeholderText = "This will be written in INI.txt";
			
			//Write placeholder text to the file
			byte[] placeholderBytes = placeholderText.getBytes();
			
			// INI.TXT exists from this point on; Utility.writeXml is called on the same path at
			// the end with the built contents.
			fos.write(placeholderBytes, 0, placeholderBytes.length);
			
			fos.close();
			
			//Process all C100 records first
			int numberOfRecords = transactions.size();
			// C100 pass: writes one record per transaction with at least one tender. It also seeds
			// and fills documentTypeList and creates each transaction's customer key account. It
			// must therefore run before the B100 pass adds balances and before the page reads the
			// tallies.
			for (int x = 0; x < numberOfRecords; x++)
			{
				Transaction transaction = (Transaction) transactions.get(x);
				
				//Process tenders
				if ((transaction.tendering != null) && (! transaction.tendering.isEmpty()))
				{
					error = createC100Records(transaction);
					
					if (! error.isEmpty())
					{
						return error;
					}
				}
			}
			
			//Check that at least one transaction had tenders
			if (documentTypeList.isEmpty())
			{
				// documentTypeList stays empty only when no transaction had tenders, because each
				// successful C100 call updates it at least once. Returning here also keeps
				// createDataFiles from reading entries that do not exist.
				error = core.getLiteral("No Data Records for this Date Range");
				return error;
			}
			
			//Process all D110 records
			for (int x = 0; x < numberOfRecords; x++)
			{
				// D110 pass: needs both tenders and line items, and also builds inventoryItemList
				// for the M100 records.
				Transaction transaction = (Transaction) transactions.get(x);
				
				//Process tenders
				if ((transaction.tendering != null) && (! transaction.tendering.isEmpty())
				&& (transaction.lineItems != null) && (! transaction.lineItems.isEmpty()))
				{
					error = createD110Records(transaction);
					
					if (! error.isEmpty())
					{
						return error;
					}
				}
			}
			
			//Process all D120 records
			for (int x = 0; x < numberOfRecords; x++)
			{
				// The D120 pass writes records only for tenders typed 400 or 410. It returns no
				// error string, so any exception it throws goes to the catch below.
				Transaction transaction = (Transaction) transactions.get(x);
				
				//Process tenders
				if ((transaction.tendering != null) && (! transaction.tendering.isEmpty()))
				{
					createD120Records(transaction);
				}
			}
			
			//Process all B100 records
			for (int x = 0; x < numberOfRecords; x++)
			{
				// B100 pass: writes three records for each tender that is not voided, and adds to
				// the key-account balances that B110 later reports.
				Transaction transaction = (Transaction) transactions.get(x);
				
				//Process tenders
				if ((transaction.tendering != null) && (! transaction.tendering.isEmpty()))
				{
					error = createB100Records(transaction);
					
					if (! error.isEmpty())
					{
						return error;
					}
				}
			}
			
			//Process all C100 records
			int c100Records = c100List.size();
			// Output follows the pass order, which is also the order in which record numbers were
			// assigned, so the numbers ascend through the file.
			for (int x = 0; x < c100Records; x++)
			{
				buffer.append((String) c100List.get(x));
			}
			
			//Process all D110 records
			int d110Records = d110List.size();
			for (int x = 0; x < d110Records; x++)
			{
				buffer.append((String) d110List.get(x));
			}
			
			//Process all D120 records
			int d120Records = d120List.size();
			for (int x = 0; x < d120Records; x++)
			{
				buffer.append((String) d120List.get(x));
			}
			
			//Process all B100 records
			int b100Records = b100List.size();
			for (int x = 0; x < b100Records; x++)
			{
				buffer.append((String) b100List.get(x));
			}
			
			//Process all B110 records
			error = createB110Records();
			
			// B110 and M100 are built only after every B100 and D110 record, so the account
			// balances and item quantities they print are complete, and their record numbers
			// follow the B100 numbers.
			if (! error.isEmpty())
			{
				return error;
			}
			
			int b110Records = b110List.size();
			for (int x = 0; x < b110Records; x++)
			{
				buffer.append((String) b110List.get(x));
			}
			
			//Process all M100 records
			error = createM100Records();
			
			if (! error.isEmpty())
			{
				return error;
			}
			
			int m100Records = m100List.size();
			for (int x = 0; x < m100Records; x++)
			{
				buffer.append((String) m100List.get(x));
			}
			
			//Close end file record
			buffer.append("Z900");
			// recordNumber now equals the count of records including this trailer, since it was
			// incremented after each earlier record. Example: one transaction with a single P
			// tender and two distinct items gives A100 1, C100 2, D110 3-4, B100 5-7, B110 8-10
			// for the customer, sale and VAT accounts, M100 11-12 and Z900 13.
			buffer.append(String.format("%09d", recordNumber));
			buffer.append(String.format("%09d", vatNumber));
			buffer.append(String.format("%015d", stamp));
			buffer.append("&OF1.31&");
			// The 15-digit total record count repeats the trailer's own number.
			buffer.append(String.format("%015d", recordNumber));
			buffer.append(String.format("%-50s", ""));
			buffer.append("\r\n");
			
			//Create INI.txt file	
			iniBuffer.append("A000");
			iniBuffer.append(String.format("%-5s", ""));
			iniBuffer.append(String.format("%015d", recordNumber));
			iniBuffer.append(String.format("%09d", vatNumber));
			iniBuffer.append(String.format("%015d", stamp));
			iniBuffer.append("&OF1.31&");
			iniBuffer.append(String.format("%08d", 1));
			iniBuffer.append(String.format("%-20s", "zenverel"));
			iniBuffer.append(String.format("%-20s", core.getVersion()));
			iniBuffer.append(String.format("%09d", vatNumber));
			iniBuffer.append(String.format("%-20s", "Example Software"));
			iniBuffer.append("2");
			// The widths here are minimums: String.format pads shorter values with spaces and
			// leaves longer values whole.
			iniBuffer.append(String.format("%-50s", filePath));
			iniBuffer.append("2");
			iniBuffer.append("1");
			iniBuffer.append(String.format("%09d", 0));
			iniBuffer.append(String.format("%09d", 0));
			iniBuffer.append(String.format("%-10s", ""));
			iniBuffer.append(String.format("%-50s", companyInfo.companyName));
			iniBuffer.append(String.format("%-50s", companyInfo.companyAddress2));
			iniBuffer.append(String.format("%-10s", ""));
			iniBuffer.append(String.format("%-30s", companyInfo.companyCity));
			iniBuffer.append(String.format("%-8s", companyInfo.companyZip));
			iniBuffer.append("0000");
			// Requested start and end dates in yyyyMMdd, followed by today's date and the 24-hour
			// time the file was built.
			iniBuffer.append(dateFormat.format(fromDate));
			iniBuffer.append(dateFormat.format(thruDate));
			java.sql.Timestamp nowStamp = new java.sql.Timestamp(System.currentTimeMillis());
			iniBuffer.append(dateFormat.format(nowStamp));
			iniBuffer.append(timeFormat.format(nowStamp));
			iniBuffer.append("0");
			iniBuffer.append("2");
			iniBuffer.append(String.format("%-20s", "winzip"));
			iniBuffer.append("ILS");
			iniBuffer.append("0");
			iniBuffer.append(String.format("%-46s", ""));
			iniBuffer.append("\r\n");
			// One count line per record type with 15 digits each; A100 and Z900 have no count
			// line.
			iniBuffer.append(String.format("C100%015d\r\n", c100List.size()));
			iniBuffer.append(String.format("D110%015d\r\n", d110List.size()));
			iniBuffer.append(String.format("D120%015d\r\n", d120List.size()));
			iniBuffer.append(String.format("B100%015d\r\n", b100List.size()));
			iniBuffer.append(String.format("B110%015d\r\n", b110List.size()));
			iniBuffer.append(String.format("M100%015d\r\n", m100List.size()));
			
			//Calling the method to write record to text file
			Utility.writeXml(iniPath, iniBuffer.toString());
			Utility.writeXml(filePath + "BKMVDATA.TXT", buffer.toString());
		}
		catch (Exception e)
		{
			core.raiseException(e);
			
			// NumberFormatException sets the VAT number message. Any other exception sets the
			// message that no data files were created.
			if (e.getClass().getName().equalsIgnoreCase("java.lang.NumberFormatException"))
			{
				error = core.getLiteral("Invalid Company VAT Number");
			}
			else
			{
				error = core.getLiteral("No Data Files Created");
			}
		}
		
		return error;
	}
	
	
	/***************************************************************************
	* Create C100 Records
	***************************************************************************/
	private String createC100Records(Transaction transaction)
	{
		//Initialize variables
		StringBuilder buffer = new StringBuilder();
		
		try
		{
			//Process each tender
			int numberOfTenders = transaction.tendering.size();
			// documentType locks on 400: once a tender yields 400, later tenders neither change it
			// nor get counted again.
			String documentType = "";
			double tenderTotal = 0;
			Tender tender = null;
			
			for (int f = 0; f < numberOfTenders; f++)
			{
				tender = (Tender) transaction.tendering.get(f);
				
				// Voided tenders, status V in any case, add nothing to the total.
				if (! tender.status.equalsIgnoreCase("V"))
				{
					tenderTotal += tender.amount;
					
					//Get the document type
					if (! documentType.equalsIgnoreCase("400"))
					{
						// Each non-400 tender overwrites documentType, so without a 400 the last
						// tender that is not voided decides the type. Example: tenders of type A
						// and then P give 305 and then 320, and the transaction counts once under
						// 320.
						documentType = getDocumentType(tender, transaction.lineItems);
						
						//Check for gift card override
						if (documentType.equalsIgnoreCase("400"))
						{
							// A 400 tender is tallied at once with its own amount only, and the
							// once-per-transaction update below is skipped.
							updateDocumentTypeTotals(documentType, tender.amount);
						}
					}
				}
			}
			
			// When no tender has type 400, the totals are updated once per transaction. They use
			// the type of the last non-voided tender and the sum of the non-voided tender amounts.
			// If every tender is voided, documentType stays empty, and updateDocumentTypeTotals
			// counts it under 305.
			if (! documentType.equalsIgnoreCase("400"))
			{
				updateDocumentTypeTotals(documentType, tenderTotal);
			}
			
			//Calculate change due, if only one payment
			double change = 0;
			// Change is worked out only when there is a single tender: the amount tendered minus
			// the transaction total, rounded to cents. Example: 50.00 tendered on 42.35 gives
			// 7.65. With two or more tenders, change stays 0.
			if (numberOfTenders == 1)
			{
				change = Math.round((tenderTotal - transaction.total) * 100.0) / 100.0;
			}
			
			//Get the customer data for this transaction
			Customer customer = null;
			if ((transaction.customerCode != null) && (! transaction.customerCode.isEmpty()))
			{
				// A customer code that core does not resolve falls back to the generic customer
				// below.
				customer = core.getCustomerByCode(transaction.customerCode);
			}
			
			//Create a generic customer if none returned
			if (customer == null)
			{
				// The generic customer's code is the invoice number, so the key accounts of
				// walk-in sales are told apart by invoice.
				customer = new Customer();
				customer.companyName = "applies to";
				customer.code = "" + transaction.invoice;
			}
			
			//Build the C100 record
			buffer.append("C100");
			// Field order: type code, record number, VAT number, document type, 20-digit
			// transaction number, then invoice date and time.
			buffer.append(String.format("%09d", recordNumber++));	//Fix-Later
			buffer.append(String.format("%09d", vatNumber));
			
			buffer.append(documentType);
			buffer.append(String.format("%020d", transaction.transaction));
			buffer.append(dateFormat.format(transaction.dateInvoiced));
			buffer.append(timeFormat.format(transaction.dateInvoiced));
			
			// With update false, no balance changes. The call finds the account whose customer
			// code matches, ignoring case, or creates one, so each customer in the run gets its
			// account number from its first C100 record.
			KeyAccount keyAccount = updateKeyAccounts(customer, null, 0, false);
			// The customer name field reads as the translated applies-to literal plus the customer
			// code when the name is empty or is the generic marker; otherwise it is the company
			// name.
			if ((keyAccount.accountCustomer != null) && (keyAccount.accountCustomer.companyName.isEmpty() || keyAccount.accountCustomer.companyName.equalsIgnoreCase("applies to")))
			{
				buffer.append(String.format("%-50s", core.getLiteral("applies to") + " " + keyAccount.accountCustomer.code));
			}
			else
			{
				buffer.append(String.format("%-50s", keyAccount.accountCustomer.companyName));
			}
			buffer.append(String.format("%-50s", ""));
			buffer.append(String.format("%-10s", ""));
			buffer.append(String.format("%-30s", ""));
			buffer.append(String.format("%-8s", ""));
			buffer.append(String.format("%-30s", ""));
			buffer.append(String.format("%-2s", ""));
			buffer.append(String.format("%-15s", ""));
			buffer.append(String.format("%09d", 0));					//Transaction ref ??
			buffer.append(dateFormat.format(transaction.dateInvoiced));	//Value date
			buffer.append(String.format("+%014d", 0));					//Total weight
			buffer.append(String.format("%-3s", ""));					//Currency code
			
			//Calc totals
			int calcTotal = (int) Math.round((tenderTotal - change) * 100);		//Total amounts excl. VAT
			
			// For an int this test means zero or above, so zero prints with a plus sign. Negative
			// values print a minus and the absolute value, which keeps every amount 15 characters
			// wide.
			if (calcTotal > (-.0001))
			{
				buffer.append(String.format("+%014d", calcTotal));		//Total amounts excl. VAT
			}
			else
			{
				buffer.append(String.format("-%014d", Math.abs(calcTotal)));
			}
			
			buffer.append(String.format("+%014d", 0));					//Total VAT
			
			if (calcTotal > (-.0001))
			{
				buffer.append(String.format("+%014d", calcTotal));		//Totals amounts incl. VAT
			}
			else
			{
				buffer.append(String.format("-%014d", Math.abs(calcTotal)));
			}
			
			//Calculate change
			int changeTotal = (int) Math.round(change * 100);				//Add masaa if needed
			// Change in cents: 7.65 becomes 765.
			if (changeTotal > (-.0001))
			{
				buffer.append(String.format("+%014d", changeTotal));	//Masaa
			}
			else
			{
				buffer.append(String.format("-%014d", Math.abs(changeTotal)));
			}
			
			//Calculate paid
			int paidTotal = (int) Math.round(tenderTotal * 100);
			// Paid is the sum of the tenders that are not voided: 5000 in the example.
			if (paidTotal > (-.0001))
			{
				buffer.append(String.format("+%014d", paidTotal));		//Totals paid
			}
			else
			{
				buffer.append(String.format("-%014d", Math.abs(paidTotal)));
			}
			
			buffer.append(String.format("+%011d", 0));
			// The key account number from updateKeyAccounts, left-aligned in 15 columns.
			buffer.append(String.format("%-15s", keyAccount.accountNumber));
			buffer.append(String.format("%-10s", ""));	//Internal document number
			buffer.append(String.format("%-1s", ""));	//Consigner identifier
			buffer.append(dateFormat.format(transaction.dateInvoiced));	//Original date
			buffer.append(String.format("%-7s", ""));	//Original time
			// The server name is cut to 9 characters, because the pad width only widens shorter
			// names.
			if (transaction.server.length() > 9)
			{
				buffer.append(String.format("%-9s", transaction.server.substring(0, 9)));
			}
			else
			{
				buffer.append(String.format("%-9s", transaction.server));
			}
			
			// The invoice number as 7 zero-padded digits.
			buffer.append(String.format("%07d", transaction.invoice));
			buffer.append(String.format("%-13s", ""));	//Filler
			
			buffer.append("\r\n");
			
			//Add C100 record to list
			c100List.add(buffer.toString());
		}
		catch (Exception e)
		{
			// Returns the exception text, which makes createData stop before any later pass.
			return e.toString();
		}
		
		
		return "";
	}
	
	
	/***************************************************************************
	* Get Key Account
	***************************************************************************/
	private KeyAccount updateKeyAccounts(Customer customer, String tenderType, double balance, boolean update)
	{
		//Initialize variables
		KeyAccount key = null;
		// Lookup rules: a customer matches an account whose customer has the same code, ignoring
		// case. Otherwise a tenderType matches an account whose accountType equals it, ignoring
		// case, so Sale finds the SALE account.
		boolean found = false;
		
		int numberOfAccounts = keyAccountList.size();
		for (int x = 0; x < numberOfAccounts; x++)
		{
			key = (KeyAccount) keyAccountList.get(x);
			
			if ((customer != null) && (key.accountCustomer != null) && (customer.code.equalsIgnoreCase(key.accountCustomer.code)))
			{
				found = true;
				break;
			}
			
			//Without a customer, a type and an update only the first account is checked
			if ((customer == null) && (tenderType == null) && (! update))
			{
				break;
			}
			
			if ((tenderType != null) && (key.accountType.equalsIgnoreCase(tenderType)))
			{
				found = true;
				break;
			}
		}
		
		//Check to see if we can use an existing key account
		if (! found)
		{
			//Create a new key account record
			if (customer != null)
			{
				// New customer accounts are numbered 10000 plus the current list size plus one;
				// with two accounts already present, the new one gets 10003.
				key = new KeyAccount();
				
				key.accountCode = 100;
				numberOfAccounts++;
				key.accountNumber = 10000 + numberOfAccounts;
				key.accountClassificationCode = 7310;
				key.accountName = core.getLiteral("Customer");
				key.accountDescription = core.getLiteral("Customer");
				key.accountCustomer = customer;
				// Only customer accounts take an opening balance, from the customer record; every
				// other account kind keeps 0.
				key.accountBalance = customer.balance;
			}
			else if ((tenderType == null) || (tenderType.equalsIgnoreCase("SALE")))
			{
				// With no customer, a null tender type or SALE in any case creates the sales
				// account, and its type SALE is what later Sale lookups match.
				key = new KeyAccount();
				
				key.accountCode = 500;
				key.accountNumber = 50001;
				key.accountClassificationCode = 1010;
				key.accountName = core.getLiteral("Sales Revenues");
				key.accountDescription = core.getLiteral("Revenues");
				key.accountType = "SALE";
			}
			else if (tenderType.equalsIgnoreCase("P"))
			{
				// Type P creates an account with its own fixed code, number and classification; D,
				// $ and VAT below do the same with their own values.
				key = new KeyAccount();
				key.accountCode = 310;
				key.accountNumber = 31001;
				key.accountClassificationCode = 7110;
				key.accountName = core.getLiteral("Cash Fund");
				key.accountDescription = core.getLiteral("Cashiers");
				key.accountType = tenderType;
			}
			else if (tenderType.equalsIgnoreCase("D"))
			{
				key = new KeyAccount();
				key.accountCode = 310;
				key.accountNumber = 31002;
				key.accountClassificationCode = 7110;
				key.accountName = core.getLiteral("Credit Card");
				key.accountDescription = core.getLiteral("Cashiers");
				key.accountType = tenderType;
			}
			else if (tenderType.equalsIgnoreCase("$"))
			{
				key = new KeyAccount();
				key.accountCode = 310;
				key.accountNumber = 31002;
				key.accountClassificationCode = 7110;
				key.accountName = core.getLiteral("Check Fund");
				key.accountDescription = core.getLiteral("Cashiers");
				key.accountType = tenderType;
			}
			else if (tenderType.equalsIgnoreCase("VAT"))
			{
				key = new KeyAccount();
				key.accountCode = 600;
				key.accountNumber = 60001;
				key.accountClassificationCode = 5610;
				key.accountName = core.getLiteral("Transactions Tax");
				key.accountDescription = core.getLiteral("Institutions");
				key.accountType = tenderType;
			}
			
			// New accounts are appended, so list order is creation order, and the B110 records
			// follow that order.
			keyAccountList.add(key);
		}
		
		
		//Calculate balances
		if (update)
		{
			// With update true the amount is applied. For a customer with tender type A, the
			// decrease is replaced by the absolute amount; with Y, the increase grows by it.
			if ((customer != null) && (tenderType != null))
			{
				//Update decreases (Invoices)
				if (tenderType.equalsIgnoreCase("A"))
				{
					key.accountDecrease = Math.abs(balance);
				}
				else if (tenderType.equalsIgnoreCase("Y"))
				{
					key.accountIncrease += Math.abs(balance);
				}
			}
			else
			{
				//Update decreases or increases depending on the sign
				if (balance > (-.0001))
				{
					// In every other update, zero or positive amounts add to decreases and
					// negative amounts add to increases, both as absolute values. Example: a B100
					// customer row of 50.00 adds 50.00 to that account's decreases, and a refund
					// of -20.00 adds 20.00 to its increases.
					key.accountDecrease += Math.abs(balance);
				}
				else
				{
					key.accountIncrease += Math.abs(balance);
				}
			}
		}
		
		//Return key account structure
		return key;
	}
	
	
	/***************************************************************************
	* Create D110 Records
	***************************************************************************/
	private String createD110Records(Transaction transaction)
	{
		//Initialize variables
		int quantity = 0;
		int price = 0;
		int lineAmount = 0;
		double vatRate = 0;
		double amount = 0;
		
		String error = "";
		StringBuilder buffer = new StringBuilder();
		
		//Get list of value added tax codes from database
		POSDataContainer taxCodes = core.getVatRecords();
		
		// The tax code list is read from core once per transaction; a null or empty list makes
		// every line's rate 0.
		try
		{
			//Determine to use transaction total vs line item total
			boolean multipleTenders = false;
			// With more than one tender, the unit price is taken from the item's price instead of
			// being worked out from the line total.
			if (transaction.tendering.size() > 1)
			{
				multipleTenders = true;
			}
			
			//Iterate through all of the tendering
			int numberOfTenders = transaction.tendering.size();
			Tender tender = null;
			
			// Leaves tender as the last tender that is not voided. If every tender is voided it
			// stays null, and getDocumentType then returns 320.
			for (int y = 0; y < numberOfTenders; y++)
			{
				Tender compareTender = (Tender) transaction.tendering.get(y);
				
				if (! compareTender.status.equalsIgnoreCase("V"))
				{
					tender = compareTender;
				}
			}
			
			//Iterate through all the line items
			int numberOfSales = transaction.lineItems.size();
			
			for (int x = 0; x < numberOfSales; x++)
			{
				// The inputs do not change between lines, so every line of a transaction gets the
				// same type. When that type is 410, the transaction writes no D110 lines and adds
				// nothing to the inventory list.
				String tempDocumentType = getDocumentType(tender, transaction.lineItems);
				
				//Save processing if gift card override
				if (! tempDocumentType.equalsIgnoreCase("410"))
				{
					//Initialize variables
					buffer = new StringBuilder();
					LineItem lineItem = (LineItem) transaction.lineItems.get(x);
					
					//Create D110 data record(s) - header
					buffer.append("D110");
					// After the type and transaction number come a 4-digit line number starting at
					// 1, then fixed zero and blank fields.
					buffer.append(String.format("%09d", recordNumber++));	//Fix-Later
					buffer.append(String.format("%09d", vatNumber));
					buffer.append(tempDocumentType);
					buffer.append(String.format("%020d", lineItem.transaction));
					buffer.append(String.format("%04d", x + 1));
					buffer.append(String.format("%03d", 0));				//Change this when we know how
					buffer.append(String.format("%-20s", ""));				//VAT government branch count
					buffer.append("2");
					
					//Item code (20)
					if (lineItem.itemId.length() > 20)
					{
						// Item ids over 20 characters are cut, since the width only pads.
						buffer.append(String.format("%-20s", lineItem.itemId.substring(0, 20)));
					}
					else
					{
						buffer.append(String.format("%-20s", lineItem.itemId));
					}
					
					//Item description (30)
					if (lineItem.itemDescription.trim().isEmpty())
					{
						// A blank description becomes an underscore on the line item itself, so an
						// inventory entry created from this line below also gets the underscore.
						lineItem.itemDescription = "_";
					}
					
					if (lineItem.itemDescription.length() > 30)
					{
						buffer.append(String.format("%-30s", lineItem.itemDescription.substring(0, 30)));
					}
					else
					{
						buffer.append(String.format("%-30s", lineItem.itemDescription));
					}
					
					//Item description - section 2
					buffer.append(String.format("%-50s", ""));
					
					//Serial number
					buffer.append(String.format("%-30s", lineItem.serialNumber));
					
					//Unit of measure
					buffer.append(String.format("%-20s", "unit"));
					
					//Quantity
					quantity = (int) (lineItem.quantity * 10000);
					
					// Quantity is in ten-thousandths, truncated toward zero: 2.5 becomes
					// +0000000000025000 and -1 becomes -0000000000010000.
					if (quantity > (-.0001))
					{
						buffer.append(String.format("+%016d", quantity));
					}
					else
					{
						buffer.append(String.format("-%016d", Math.abs(quantity)));
					}
					
					//Determine to use transaction total vs line item total
					amount = Math.abs(lineItem.total);
					// With a single tender, the unit price is the absolute line total divided by
					// the absolute quantity; for example, 30.00 for 3 gives 10.00. A quantity of
					// about zero keeps the whole total as the price. With multiple tenders,
					// lineItem.price is used as stored.
					if (multipleTenders)
					{
						amount = lineItem.price;
					}
					else if (Math.abs(lineItem.quantity) > .0001)
					{
						amount = amount / Math.abs(lineItem.quantity);
					}
					
					//Calculate unit price
					price = (int) Math.round(amount * 100);
					
					// Unit price in cents: 10.00 becomes +00000000001000.
					if (price > (-.0001))
					{
						buffer.append(String.format("+%014d", price));
					}
					else
					{
						buffer.append(String.format("-%014d", Math.abs(price)));
					}
					
					buffer.append(String.format("-%014d", 0));		//Discount in shekels - Fix later
					
					//Calculate line price
					lineAmount = (int) Math.round(lineItem.quantity * amount * 100);
					// The line amount is quantity times unit price in cents, rounded, so its sign
					// follows the quantity. Example: 3 at 10.00 gives 3000, and a return of -1 at
					// 12.50 prints -00000000001250.
					if (lineAmount > (-.0001))
					{
						buffer.append(String.format("+%014d", lineAmount));
					}
					else
					{
						buffer.append(String.format("-%014d", Math.abs(lineAmount)));
					}
					
					//Validate tax code
					vatRate = 0;
					if ((taxCodes != null) && (! taxCodes.isEmpty()))
					{
						// A probe ValueAddedTax carrying only the line's tax code is looked up
						// with indexOf, so ValueAddedTax.equals decides which entry matches.
						ValueAddedTax vat = new ValueAddedTax(0, lineItem.taxCode, "", 0.0, 0.0, false);
						
						int vatIndex = taxCodes.indexOf(vat);
						
						if (vatIndex >= 0)
						{
							vat = (ValueAddedTax) taxCodes.get(vatIndex);
							vatRate = vat.rate;
						}
					}
					
					// The rate times 100, truncated to four digits; a code that is not found
					// prints 0000.
					buffer.append(String.format("%04d", (int) (vatRate * 100)));		//VAT Percent, Fix-Later
					
					buffer.append(String.format("%-7s", ""));
					buffer.append(dateFormat.format(transaction.dateInvoiced));
					buffer.append(String.format("%07d", transaction.invoice));	//Invoice number ?
					buffer.append(String.format("%-7s", ""));
					buffer.append(String.format("%-21s", ""));
					// Only lines that receive a D110 record are passed to the item list below, so
					// only they affect the M100 records.
					buffer.append("\r\n");
					
					//Add D110 data record to list
					d110List.add(buffer.toString());
					
					//Update Inventory Item List
					updateInventoryItems(lineItem);
				}
			}
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		
		
		return error;
	}
	
	
	/***************************************************************************
	* Update object in list of inventory items
	***************************************************************************/
	private void updateInventoryItems(LineItem lineItem)
	{
		//Initialize variables
		boolean found = false;
		
		int numberOfInventoryItems = inventoryItemList.size();
		InventoryItem inventoryItem = null;
		
		// Items are matched by itemId ignoring case, so the same code on several lines or
		// transactions updates a single entry.
		for (int x = 0; x < numberOfInventoryItems; x++)
		{
			inventoryItem = (InventoryItem) inventoryItemList.get(x);
			
			if (lineItem.itemId.equalsIgnoreCase(inventoryItem.itemCode))
			{
				found = true;
				break;
			}
		}
		
		//Add new inventory item to list, if needed
		if (! found)
		{
			inventoryItem = new InventoryItem();
			
			inventoryItem.itemCode = lineItem.itemId;
			inventoryItem.itemDescription = lineItem.itemDescription;
			
			// A new entry takes its opening balance from the item's on-hand quantity; an unknown
			// code leaves the balance at 0.
			Item item = core.getItemByCode(lineItem.itemId);
			
			if (item != null)
			{
				inventoryItem.itemBalance = item.onHand;
			}
			
			//Add inventory item to list
			inventoryItemList.add(inventoryItem);
		}
		
		//Update the quantity
		if (lineItem.quantity > 0.0001)
		{
			// Quantities above zero count as decreases, and zero or below count as increases, both
			// as absolute values: a line of 2 adds 2 to decreases, and a line of -1 adds 1 to
			// increases.
			inventoryItem.itemDecrease += Math.abs(lineItem.quantity);
		}
		else
		{
			inventoryItem.itemIncrease += Math.abs(lineItem.quantity);
		}
	}
	
	
	/***************************************************************************
	* Create D120 Records
	***************************************************************************/
	private void createD120Records(Transaction transaction)
	{
		//Initialize variables
		int index = 1;
		// index numbers only the records actually written, starting at 1 for each transaction.
		int numberOfTenders = transaction.tendering.size();
		Tender tender = null;
		StringBuilder buffer = new StringBuilder();
		
		//Process all payments
		for (int x = 0; x < numberOfTenders; x++)
		{
			buffer = new StringBuilder();
			tender = (Tender) transaction.tendering.get(x);
			
			if (! tender.status.equalsIgnoreCase("V"))
			{
				// Only tenders whose document type is 400 or 410 produce a D120 record; voided
				// tenders are skipped before that check.
				String tempDocumentType = getDocumentType(tender, transaction.lineItems);
				
				if ((tempDocumentType.equalsIgnoreCase("400")) || (tempDocumentType.equalsIgnoreCase("410")))
				{
					//Build D120 data record
					buffer.append("D120");					//Record ID
					buffer.append(String.format("%09d", recordNumber++));	//Fix-Later
					buffer.append(String.format("%09d", vatNumber));
					buffer.append(tempDocumentType);
					buffer.append(String.format("%020d", tender.transaction));
					buffer.append(String.format("%04d", index++));
					
					//Method of payment
					if ((tender.type.equalsIgnoreCase("P")) || (tender.type.equalsIgnoreCase("Y")))
					{
						//Cash
						buffer.append("1");
					}
					else if (tender.type.equalsIgnoreCase("$"))
					{
						//Check
						buffer.append("2");
					}
					else if (tender.type.equalsIgnoreCase("D"))
					{
						//Credit Card
						buffer.append("3");
					}
					else
					{
						//Other
						buffer.append("9");
					}
					
					// The payment method digit just before this depends on tender type: P or Y
					// gives 1, $ gives 2, D gives 3, and anything else gives 9. The bank, branch,
					// account and check fields that follow are all zeros.
					buffer.append(String.format("%010d", 0));			//Bank code (2)
					buffer.append(String.format("%010d", 0));			//Bank branch (3)
					buffer.append(String.format("%015d", 0));			//Bank account number
					buffer.append(String.format("%010d", 0));			//Check number
					buffer.append(dateFormat.format(transaction.dateInvoiced));
					// Paid amount in cents; only amounts above zero print with a plus sign.
					int paidTotal = (int) Math.round(tender.amount * 100);
					
					if (tender.amount > (.0001))
					{
						buffer.append(String.format("+%014d", paidTotal));	//Paid amount
					}
					else
					{
						buffer.append(String.format("-%014d", Math.abs(paidTotal)));
					}
					
					//Card type for credit cards
					if (tender.type.equalsIgnoreCase("D"))
					{
						//Get tender code data
						TenderCode tc = core.getTenderCode(tender.code);
						
						//Check card type
						if (tc.cardType.equalsIgnoreCase("ISRA"))
						{
							//CAL
							buffer.append("1");
						}
						else if (tc.cardType.contains("ICC"))
						{
							//Visa
							buffer.append("2");
						}
						else if (tc.cardType.contains("Diners"))
						{
							//Diners
							buffer.append("3");
						}
						else if (tc.cardType.contains("American Express"))
						{
							//American Express
							buffer.append("4");
						}
						else if (tc.cardType.contains("Leumi"))
						{
							//Leumi
							buffer.append("6");
						}
						else
						{
							//None
							buffer.append("0");
						}
					}
					else
					{
						//None
						buffer.append("0");
					}
					
					// For D tenders, the card-type digit just before this comes from the tender
					// code's card type. An exact match is tried first, then containment checks in
					// order, and the first match wins. The digit is 0 when nothing matches or the
					// tender is not D.
					buffer.append(String.format("%-20s", ""));		//Credit card number
					
					// The card indicator is 3 for D tenders and 0 for all others.
					if (tender.type.equalsIgnoreCase("D"))
					{
						//Credit card
						buffer.append("3");
					}
					else
					{
						//N/A
						buffer.append("0");
					}
					
					buffer.append(String.format("%-7s", ""));		//Credit card approval number
					buffer.append(dateFormat.format(transaction.dateInvoiced));
					buffer.append(String.format("%07d", transaction.invoice));
					buffer.append(String.format("%-60s", ""));		//Comments
					
					buffer.append("\r\n");
					
					//Add D120 record to list
					d120List.add(buffer.toString());
				}
			}
		}
	}
	
	
	/***************************************************************************
	* Create B100 Records
	***************************************************************************/
	private String createB100Records(Transaction transaction)
	{
		//Initialize variables
		StringBuilder buffer = new StringBuilder();
		
		try
		{
			//Get customer information
			Customer customer = null;
			if ((transaction.customerCode != null) && (! transaction.customerCode.isEmpty()))
			{
				customer = core.getCustomerByCode(transaction.customerCode);
			}
			
			//Create a generic customer if none returned
			if (customer == null)
			{
				customer = new Customer();
				customer.companyName = "applies to";
				customer.code = "" + transaction.invoice;
			}
			
			//Get totals
			int numberOfTenders = transaction.tendering.size();
			double change = 0;
			// With one tender, change is that tender's amount minus the transaction total, rounded
			// to cents; with two or more tenders, change is 0.
			if (numberOfTenders == 1)
			{
				Tender compareTender = (Tender) transaction.tendering.get(0);
				change = Math.round((compareTender.amount - transaction.total) * 100.0) / 100.0;
			}
			
			//Line number runs across all records of this transaction
			int lineNumber = 1;
			
			//Iterate through each tender row
			for (int y = 0; y < numberOfTenders; y++)
			{
				Tender tender = (Tender) transaction.tendering.get(y);
				
				// Tenders with status V or X, in any case, are skipped.
				if (! (tender.status.equalsIgnoreCase("V") || (tender.status.equalsIgnoreCase("X"))))
				{
					double payment = 0;
					
					//Determine document type
					String tempDocumentType = getDocumentType(tender, transaction.lineItems);
					
					//Now process 3 items, customer, payment type, and totals
					for (int x = 3; x > 0; x--)
					{
						// The loop counts down, so each tender writes its customer row (x is 3),
						// then its sales row (x is 2), then its VAT row (x is 1). Two tenders
						// therefore give line numbers 1 to 6.
						buffer = new StringBuilder();
						
						//Build B100 data record
						buffer.append("B100");							//Record ID
						buffer.append(String.format("%09d", recordNumber++));			//Fix-Later
						buffer.append(String.format("%09d", vatNumber));
						buffer.append(String.format("%010d", 1));		//Serial number
						buffer.append(String.format("%05d", lineNumber++));	//Line number
						// The rows field is the tender count plus one, so a single tender prints
						// 00000002.
						buffer.append(String.format("%08d", numberOfTenders + 1));	//Number of rows
						
						//Determine key account number type
						String accountType = "A";
						// Generic customers get the account type A followed by the translated
						// applies-to literal, padded to 15.
						if ((customer != null) && (customer.companyName.equalsIgnoreCase("applies to")))
						{
							accountType += " " + core.getLiteral("applies to");
						}
						
						buffer.append(String.format("%-15s", accountType));	//Account type
						// The transaction number is printed through %-20s, as left-aligned text.
						buffer.append(String.format("%-20s", transaction.transaction));	//Account number
						buffer.append(tempDocumentType);				//Document type
						buffer.append(String.format("%-20s", ""));		//Document number
						buffer.append(String.format("%03d", 0));			//Transaction type - Fix Later
						buffer.append(String.format("%-50s", ""));		//Description
						buffer.append(dateFormat.format(transaction.dateInvoiced));	//Date
						buffer.append(dateFormat.format(transaction.dateInvoiced));	//Value date
						KeyAccount keyAccount = null;
						
						if (x == 3)		//Customer
						{
							//Update balances of street customer
							payment = tender.amount;
							// Customer row: the full tender amount, added to the customer account
							// through the sign rule in updateKeyAccounts.
							keyAccount = updateKeyAccounts(customer, null, payment, true);
						}
						else if (x == 2)	//Payment Types
						{
							// Sales row: tender minus change. Example: 50.00 on a 42.35 total
							// gives change 7.65, so the three rows carry 50.00, 42.35 and 7.65,
							// and the last two add up to the first.
							payment = Math.round((tender.amount - change) * 100.0) / 100.0;
							
							// Sale matches the SALE account, or creates it on first use.
							keyAccount = updateKeyAccounts(null, "Sale", payment, true);
						}
						else	//Sales VAT
						{
							payment = change;
							
							keyAccount = updateKeyAccounts(null, "VAT", payment, true);
						}
						
						//Key account
						buffer.append(String.format("%-15s", keyAccount.accountNumber));
						
						//Contra account
						buffer.append(String.format("%-15s", ""));
						
						//Debit or credit
						if (x == 3)
						{
							buffer.append("1");	//Credit the street customer
						}
						else
						{
							buffer.append("2");	//Debit the appropriate key accounts
						}
						
						buffer.append("ILS");	//Foreign currency code
						
						// Each row's amount in cents, signed the same way as in C100.
						int paymentTotal = (int) Math.round(payment * 100);		//Paid amount
						if (paymentTotal > (-.0001))
						{
							buffer.append(String.format("+%014d", paymentTotal));
						}
						else
						{
							buffer.append(String.format("-%014d", Math.abs(paymentTotal)));
						}
						
						buffer.append(String.format("+%014d", 0));		//Amount in foreign currency
						buffer.append(String.format("+%011d", 0));		//Discount
						buffer.append(String.format("%-10s", ""));		//Needs to be filled when available, Fix-Later
						buffer.append(String.format("%-10s", ""));		//Needs to be filled when available, Fix-Later
						buffer.append(String.format("%-7s", ""));
						buffer.append(dateFormat.format(transaction.dateInvoiced));	//Original Date
						
						//Username
						if (tender.user.length() > 9)
						{
							// The tender user is cut to 9 characters, since the pad width only
							// widens.
							buffer.append(String.format("%-9s", tender.user.substring(0, 9)));
						}
						else
						{
							buffer.append(String.format("%-9s", tender.user));
						}
						
						buffer.append(String.format("%-15s", ""));
						buffer.append("\r\n");
						
						//Add B100 record to list
						b100List.add(buffer.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		
		
		return "";
	}
	
	
	/***************************************************************************
	* Create B110 Records
	***************************************************************************/
	private String createB110Records()
	{
		//Iterate through key accounts
		try
		{
			int numberOfKeyAccounts = 0;
			
			if (! keyAccountList.isEmpty())
			{
				numberOfKeyAccounts = keyAccountList.size();
				
				// Writes one record per key account, in creation order. This runs after all B100
				// records, so the increases and decreases are final.
				for (int x = 0; x < numberOfKeyAccounts; x++)
				{
					//Initialize variables
					StringBuilder buffer = new StringBuilder();
					KeyAccount keyAccount = (KeyAccount) keyAccountList.get(x);
					
					if (keyAccount != null)
					{
						//Build B110 data record
						buffer.append("B110");									//Record ID
						buffer.append(String.format("%09d", recordNumber++));	//Fix-Later
						buffer.append(String.format("%09d", vatNumber));
						buffer.append(String.format("%-15s", keyAccount.accountNumber));
						
						if (keyAccount.accountCustomer != null)
						{
							// Name field: a customer with an empty or generic-marker name shows
							// the applies-to literal plus its code, a customer with any other name
							// shows the company name, and a non-customer account shows
							// accountName.
							if ((keyAccount.accountCustomer.companyName.isEmpty()) || (keyAccount.accountCustomer.companyName.equalsIgnoreCase("applies to")))
							{
								buffer.append(String.format("%-50s", core.getLiteral("applies to") + " " + keyAccount.accountCustomer.code));
							}
							else
							{
								buffer.append(String.format("%-50s", keyAccount.accountCustomer.companyName));
							}
						}
						else
						{
							buffer.append(String.format("%-50s", keyAccount.accountName));
						}
						
						// accountCode, left-aligned in 15 columns.
						buffer.append(String.format("%-15s", keyAccount.accountCode));
						
						// The description uses the applies-to literal and code only for the
						// generic marker name; an empty name falls back to accountDescription
						// here, unlike the name field.
						if ((keyAccount.accountCustomer != null) && (keyAccount.accountCustomer.companyName.equalsIgnoreCase("applies to")))
						{
							buffer.append(String.format("%-30s", core.getLiteral("applies to") + " " + keyAccount.accountCustomer.code));
						}
						else
						{
							buffer.append(String.format("%-30s", keyAccount.accountDescription));
						}
						
						// Address, city, zip and country come from the customer record;
						// non-customer accounts leave them blank.
						if (keyAccount.accountCustomer != null)
						{
							buffer.append(String.format("%-50s", keyAccount.accountCustomer.address1));
						}
						else
						{
							buffer.append(String.format("%-50s", ""));
						}
						
						buffer.append(String.format("%-10s", ""));
						
						if (keyAccount.accountCustomer != null)
						{
							buffer.append(String.format("%-30s", keyAccount.accountCustomer.city));
						}
						else
						{
							buffer.append(String.format("%-30s", ""));
						}
						
						if (keyAccount.accountCustomer != null)
						{
							buffer.append(String.format("%-8s", keyAccount.accountCustomer.zip));
						}
						else 
						{
							buffer.append(String.format("%-8s", ""));
						}
						
						if (keyAccount.accountCustomer != null)
						{
							buffer.append(String.format("%-30s", keyAccount.accountCustomer.country));
						}
						else
						{
							buffer.append(String.format("%-30s", ""));
						}
						
						if (keyAccount.accountCustomer != null)
						{
							// Customer accounts print a fixed two-letter country code; others
							// leave the field blank.
							buffer.append(String.format("%-2s", "IL"));
						}
						else
						{
							buffer.append(String.format("%-2s", ""));
						}
						
						buffer.append(String.format("%-15s", ""));		//VAT file name, Fix-Later
						
						//Calculate balances (in cents)
						int balance = (int) Math.round(keyAccount.accountBalance * 100);
						// Opening balance in cents with its sign; it is nonzero only for customer
						// accounts, taken from customer.balance.
						if (balance > (-.0001))
						{
							buffer.append(String.format("+%014d", balance));
						}
						else
						{
							buffer.append(String.format("-%014d", Math.abs(balance)));
						}
						
						int balanceIn = (int) Math.round(keyAccount.accountIncrease * 100);
						// Increases always print with a plus and decreases with a minus, each as a
						// magnitude. Example: a customer account with 50.00 in decreases prints
						// -00000000005000.
						buffer.append(String.format("+%014d", balanceIn));
						
						int balanceOut = (int) Math.round(keyAccount.accountDecrease * 100);
						buffer.append(String.format("-%014d", balanceOut));
						
						// Classification code in four digits.
						buffer.append(String.format("%04d", keyAccount.accountClassificationCode));
						buffer.append(String.format("%09d", 999999998));	//Fix-Later
						buffer.append(String.format("%-7s", ""));
						buffer.append(String.format("+%014d", 0));		//Total amount VAT
						buffer.append(String.format("%-3s", ""));		//Currency code
						buffer.append(String.format("%-16s", ""));		//Other information
						
						buffer.append("\r\n");
						
						//Add B110 record to list
						b110List.add(buffer.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		
		
		return "";
	}
	
	
	/***************************************************************************
	* Create M100 Records
	***************************************************************************/
	private String createM100Records()
	{
		//Iterate through inventory items
		try
		{
			int numberOfInventoryItems = 0;
			
			if (! inventoryItemList.isEmpty())
			{
				//Process items
				numberOfInventoryItems = inventoryItemList.size();
				
				// Writes one record per distinct item, in the order each item was first seen.
				for (int x = 0; x < numberOfInventoryItems; x++)
				{
					//Initialize variables
					StringBuilder buffer = new StringBuilder();
					InventoryItem inventoryItem = (InventoryItem) inventoryItemList.get(x);
					
					//Build M100 data record
					buffer.append("M100");									//Record ID
					buffer.append(String.format("%09d", recordNumber++));	//Fix-Later
					buffer.append(String.format("%09d", vatNumber));
					buffer.append(String.format("%-20s", ""));				//Customer SKU
					buffer.append(String.format("%-20s", ""));				//VPN
					
					//Item code (20-char)
					if (inventoryItem.itemCode.length() > 20)
					{
						// Item codes over 20 characters are cut to fit the column.
						buffer.append(String.format("%-20s", inventoryItem.itemCode.substring(0, 20)));
					}
					else
					{
						buffer.append(String.format("%-20s", inventoryItem.itemCode));
					}
					
					//Item description (50 char)
					if (inventoryItem.itemDescription.trim().isEmpty())
					{
						// A blank description becomes an underscore so the field is never all
						// spaces.
						inventoryItem.itemDescription = "_";
					}
					
					if (inventoryItem.itemDescription.length() > 50)
					{
						buffer.append(String.format("%-50s", inventoryItem.itemDescription.substring(0, 50)));
					}
					else
					{
						buffer.append(String.format("%-50s", inventoryItem.itemDescription));
					}
					
					buffer.append(String.format("%-10s", ""));				//Item description 2
					buffer.append(String.format("%-30s", ""));				//Manufacturing part number
					buffer.append(String.format("%-20s", "unit"));			//Unit of measure
					
					//Item Balance (11-no commas)
					int value = (int) (inventoryItem.itemBalance * 100);
					// Balance is on-hand times 100, truncated rather than rounded: 12.5 gives
					// +00000001250 and 3.999 gives +00000000399.
					if (value > (-.0001))
					{
						buffer.append(String.format("+%011d", value));
					}
					else
					{
						buffer.append(String.format("-%011d", Math.abs(value)));
					}
					
					//Calculate increases
					value = (int) (inventoryItem.itemIncrease * 100);
					// Increases and decreases use the same truncation with fixed plus and minus
					// signs; decreases of 2 print as -00000000200.
					buffer.append(String.format("+%011d", value));
					
					//Calculate decreases
					value = (int) (inventoryItem.itemDecrease * 100);
					buffer.append(String.format("-%011d", value));
					
					buffer.append(String.format("%010d", 0));			//Items 1-2
					buffer.append(String.format("%010d", 0));			//Items 2-3
					buffer.append(String.format("%-50s", ""));			//Other information
					
					buffer.append("\r\n");
					
					//Add M100 record to list
					m100List.add(buffer.toString());
				}
			}
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		
		
		return "";
	}
	
	
	/***************************************************************************
	* Get Document Type code
	***************************************************************************/
	private String getDocumentType(Tender tender, ArrayList lineItems)
	{
		//Initialize variables
		String documentType = "";
		
		//Get Document Types
		if (tender != null)
		{
			// Tender type A gives 305 and Y gives 400, regardless of amount.
			if (tender.type.equalsIgnoreCase("A"))
			{
				documentType = "305";
			}
			else if (tender.type.equalsIgnoreCase("Y"))
			{
				documentType = "400";
			}
		}
		
		//Check for no sale
		if (documentType.isEmpty())
		{
			// Any other tender with a negative amount gives 410 when the transaction has exactly
			// one line item and its itemType is PAYOUT, and 330 otherwise. Zero or positive
			// amounts, and a null tender, give 320. Example: a P tender of -20.00 on a single
			// PAYOUT line gives 410.
			if ((tender != null) && (tender.amount < (-.0001)))
			{
				//Check for "Gift Card Payouts"
				if ((lineItems != null) && (lineItems.size() == 1))
				{
					LineItem lineItem = (LineItem) lineItems.get(0);
					
					if (lineItem.itemType.equalsIgnoreCase("PAYOUT"))
					{
						documentType = "410";	//Gift Card Payouts
					}
					else
					{
						documentType = "330";	//No Sale
					}
				}
				else
				{
					documentType = "330";	//No Sale
				}
			}
			else
			{
				documentType = "320";
			}
		}
		
		return documentType;
	}
	
	
	/***************************************************************************
	* Update totals for document types
	***************************************************************************/
	private void updateDocumentTypeTotals(String documentType, double amount)
	{
		//Check to see if need to initialize document type array
		if (documentTypeList.isEmpty())
		{
			// All five entries are added together on the first call, in the index order used below
			// and by createDataFiles.
			documentTypeList.add(new DocumentType("305", 0, 0));
			documentTypeList.add(new DocumentType("320", 0, 0));
			documentTypeList.add(new DocumentType("330", 0, 0));
			documentTypeList.add(new DocumentType("400", 0, 0));
			documentTypeList.add(new DocumentType("410", 0, 0));
		}
		
		//Get index of document type
		int index = 0;
		// A type not in the list, including the empty string, falls through to index 0, the 305
		// entry.
		if (documentType.equalsIgnoreCase("305"))
		{
			index = 0;
		}
		else if (documentType.equalsIgnoreCase("320"))
		{
			index = 1;
		}
		else if (documentType.equalsIgnoreCase("330"))
		{
			index = 2;
		}
		else if (documentType.equalsIgnoreCase("400"))
		{
			index = 3;
		}
		else if (documentType.equalsIgnoreCase("410"))
		{
			index = 4;
		}
		
		//Get document type object
		DocumentType dt = (DocumentType) documentTypeList.get(index);
		
		//Increase totals
		dt.amount++;
		// amount counts the calls and fundTotal sums the amounts given. Example: two calls for 320
		// with 42.35 and 10.00 give amount 2 and fundTotal 52.35.
		dt.fundTotal += amount;
		
		//Save changes back
		documentTypeList.set(index, dt);
	}
	
	
	
	/***************************************************************************
	* Key Account Data structure
	***************************************************************************/
	private class KeyAccount
	{
		/**
		 * Group code set by updateKeyAccounts for each account kind; B110 prints it in 15 columns.
		 */
		int accountCode = 0;
		/**
		 * Number printed in the C100, B100 and B110 records.
		 */
		int accountNumber = 0;
		/**
		 * Match key for tender-type lookups; it stays empty for customer accounts.
		 */
		String accountType = "";
		String accountName = "";
		String accountDescription = "";
		/**
		 * Set only for customer accounts. Its code is the lookup key, and its fields fill the B110
		 * name and address columns.
		 */
		Customer accountCustomer = null;
		/**
		 * Opening balance, taken from customer.balance for customer accounts.
		 */
		double accountBalance = 0;
		/**
		 * Running totals from the B100 rows, kept as non-negative amounts and printed with fixed
		 * signs in B110.
		 */
		double accountIncrease = 0;
		double accountDecrease = 0;
		int accountClassificationCode = 0;
	}
	
	
	/***************************************************************************
	* Inventory Data structure
	***************************************************************************/
	private class InventoryItem
	{
		/**
		 * Matched case-insensitively against line item ids.
		 */
		String itemCode = "";
		String itemDescription = "";
		/**
		 * On-hand quantity from core when the entry was created.
		 */
		double itemBalance = 0;
		/**
		 * Sums of absolute line quantities, split by the sign of each quantity.
		 */
		double itemIncrease = 0;
		double itemDecrease = 0;
	}
	
	
	/***************************************************************************
	* Document Type Data structure
	***************************************************************************/
	private class DocumentType
	{
		String type = "";
		/**
		 * Number of transactions or tenders tallied, not money.
		 */
		int amount = 0;
		/**
		 * Sum of the amounts tallied.
		 */
		double fundTotal = 0;
		
		public DocumentType(String type, int amount, double fundTotal)
		{
			this.type = type;
			this.amount = amount;
			this.fundTotal = fundTotal;
		}
	}
}
