/*
 * Builds HTML receipt emails for an order from a template file and hands them to core for sending.
 * initialize reads the parameters, sets the working folder and registers the object with core.
 * emailReceipt then refreshes the print setup and, when signatures are enabled, uses the first
 * signed tender. It renders the template through getMessageContent and passes the HTML, plus any
 * signature image path, to core.sendEmail. getSignatureFile draws or decodes the signature, scales
 * it to 630 pixels wide and saves it as a PNG. The two inner thread classes send HTML over SMTP,
 * retry over SSL, and read the shared receiptPrintSetup, emailSubject and folder fields.
 */
package Outputs;

import MilaRa.ZenveRelEmailBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.AdInfo;
import QuasaLix.CompanySetupInfo;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Tender;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Keeps state between calls. receiptPrintSetup and companySetupInfo are refreshed by the public
 * entry points and then read by getMessageContent and the inner threads. Call initialize first,
 * because until then core is null and userDir and pathSeparator are empty.
 */
public class EmailReceipt  implements ServerObject, ZenveRelEmailBase
{
	/**
	 * Set by initialize and used for every template literal, ad, loyalty lookup, log message and
	 * send.
	 */
	ServerCore core = null;
	/**
	 * Defaults to "Customer Receipt". The EmailSubject parameter can replace it, and so can any
	 * non-empty setup subject in emailReceipt; the value is kept for later receipts.
	 */
	String emailSubject = "Customer Receipt";
	/**
	 * Replaced from core on each emailReceipt and emailTestSetup call. The inner threads read
	 * whatever object is stored here when they run.
	 */
	ReceiptPrintSetup receiptPrintSetup = null;
	/**
	 * True only when the EmailSignature parameter is "true" in any letter case; any other value
	 * leaves signatures off.
	 */
	boolean emailSignature = false;
	/**
	 * Base folder for the ReceiptEmail.html template and the images subfolder where signature PNGs
	 * are written.
	 */
	String userDir = "";
	String pathSeparator   = "";
	/**
	 * Controls whether the footer block is kept in getMessageContent.
	 */
	boolean poweredByAccuPOS = true;
	/**
	 * Stored by emailReceipt before rendering so that the title logic can check the company
	 * country; it stays null until the first receipt.
	 */
	CompanySetupInfo companySetupInfo = null;

	/***************************************
	 * Initialize object
	 ***************************************/
	public void initialize(ServerCore core, Hashtable paramTable)
	{
	    // Core is stored before anything else so that the registration at the end can hand over a
	    // fully set object.
	    this.core = core;

	    // Non-string values in paramTable would fail this cast. A missing or empty entry keeps the
	    // default subject.
	    String tempSubject = (String)paramTable.get("EmailSubject");
	    if (tempSubject != null && !tempSubject.isEmpty())
		  emailSubject = tempSubject;

	    String tempEmailSignature = (String)paramTable.get("EmailSignature");
	    if (tempEmailSignature != null && tempEmailSignature.equalsIgnoreCase("true"))
	    	emailSignature = true;

	    // Defaults to showing the footer. Only an explicit value other than "true" turns it off: a
	    // missing value gives true, "TRUE" gives true, and "no" gives false.
	    String tempPoweredByAccuPOS = (String)paramTable.get("PoweredByAccuPOS");
	    if(tempPoweredByAccuPOS != null && !tempPoweredByAccuPOS.equalsIgnoreCase("true"))
	    	this.poweredByAccuPOS = false;
	    else
	    	this.poweredByAccuPOS = true;

	    // The folder comes from external storage, so template reads and signature writes depend on
	    // that storage being available.
	    userDir = Environment.getExternalStorageDirectory() + "/zenverel";
	    pathSeparator = java.lang.System.getProperty("file.separator");
	          
	    // Done last, so core only receives this handler after the subject, flags and folders are
	    // set.
	    this.core.setEmailReceiptHandler(this);
	}

	//**************************************************************

	public void output(String outXML)
	{
	   // Forwards a message string to core; the status messages in this class take the same route.
	   core.input(outXML);
	}
	
	//**************************************************************

	public String emailTestSetup(String emailAddress)
	{
	   try
	   {
		  // The setup is fetched fresh so that a test reflects the current server and account
		  // values, not those from an earlier call.
		  receiptPrintSetup = core.getReceiptPrintSetup();

		  // The server is checked before the sender account, so a setup missing both reports only
		  // the server. Each failure is sent to core, logged, and returned to the caller.
		  if (receiptPrintSetup.receiptEmailSMTPServer.isEmpty())
		  {
			 core.input("Test Email canceled, No email server address defined");
			 core.logText("Test Email canceled, No email server address defined");

			 return "Test Email canceled, No email server address defined";
		  }

		  if (receiptPrintSetup.receiptEmailAccount.isEmpty())
		  {
			 core.input("Test Email canceled, No from email address defined");
			 core.logText("Test Email canceled, No from email address defined");
	
			 return "Test Email canceled, No from email address defined";
		  }
	
		  String testSubject;
		  if (receiptPrintSetup.receiptEmailSubject.isEmpty())
		     testSubject = "Your Receipt";
		  else
		     testSubject = receiptPrintSetup.receiptEmailSubject;
	
		  // The test is sent through core.sendEmail with empty attachment arguments, just like an
		  // unsigned receipt.
		  core.sendEmail("<HTML>Test Email from Accupos</HTML>", emailAddress, testSubject, "", "");
		  
		  return "Test Email Message Sent";
	   } 
	   catch(Exception e)
	   {
		  core.raiseException(e);
		  
		  // On failure the caller gets the exception's localized message. Core has already been
		  // given the exception through raiseException.
		  return e.getLocalizedMessage();
		}
	}

	//**************************************************************

	public void emailOpenSaleMessage(String orderId, String message, String emailAddress)
	{
	}

	//**************************************************************

	public void emailException(String emailAddress, String subject, String exceptionStackTrace, Exception e)
	{
		
	}

	//**************************************************************

	public void emailReceipt(Order order, String emailAddress)
	{
	   try
	   {
		  // The setup is fetched fresh for each receipt. Unlike the test path, the precondition
		  // here is companyEmail, not receiptEmailAccount.
		  receiptPrintSetup = core.getReceiptPrintSetup();
	
		  if (receiptPrintSetup.companyEmail.isEmpty())
		  {
			 core.input("emailReceipt canceled, No from email address defined");
			 core.logText("emailReceipt canceled, No from email address defined");
		     return;
	      }

		  // Must be set before getMessageContent runs, since the title choice reads this field.
		  companySetupInfo = core.getCompanySetup();

		  // An empty setup subject keeps the current emailSubject. That may be the EmailSubject
		  // parameter or a subject from an earlier receipt's setup.
		  if (receiptPrintSetup.receiptEmailSubject.isEmpty() == false)
		     emailSubject = receiptPrintSetup.receiptEmailSubject;
	
		  // Unsigned receipts pass empty strings for the attachment path and name.
		  if (this.emailSignature == false)
		  {		  
		     String emailContent = getMessageContent(order, false, emailAddress, receiptPrintSetup);
		     core.sendEmail(emailContent, emailAddress, emailSubject, "", "");
		  }
	      else
		  {
	    	 String tenderSignature = "";
	         // Only the first tender with a non-empty signature is used. If order.tenderings is
	         // null, or no tender is signed, the receipt goes out without the signature block.
	         if (order.tenderings != null)
	         {
	            int tenderingSize = order.tenderings.size();
	         
	            for(int i = 0; i < tenderingSize; i++)
	            {
	        	    Tender tender = (Tender)order.tenderings.get(i);
	        	    if(tender != null && tender.signature != null && !tender.signature.isEmpty())
	        	    {
	        		    tenderSignature = tender.signature;
	        		    break;
	        	    }
	            }
	         }
	         
	         if(!tenderSignature.isEmpty())
	         {
		         // The returned relative path, such as images/signature0.png, is passed to
		         // sendEmail with the attachment name Signature.png. On a save failure the spacer
		         // string is passed instead.
		         String signatureStr = getSignatureFile(tenderSignature);
		         
			     // Passing true keeps the template's SignatureBlock, which is expected to refer to
			     // the attached image.
			     String emailContent = getMessageContent(order, true, emailAddress, receiptPrintSetup);
			     core.sendEmail(emailContent, emailAddress, emailSubject, signatureStr, "Signature.png");
	         }
	         else
	         {
			     String emailContent = getMessageContent(order, false, emailAddress, receiptPrintSetup);
			     core.sendEmail(emailContent, emailAddress, emailSubject, "", "");
	         }
		  }
	   }
	   catch(Exception e)
	   {
		  // Any failure, such as a missing template field or null order data, is reported to core
		  // and no email is sent.
		  core.raiseException(e);
	   }
	}

   //**************************************************************

   private String getMessageContent(Order order, boolean isSignature, String emailAddress, ReceiptPrintSetup rcptPrtSetup)
   {
	   // Label used when asking core for an ad. A receipt number of 0 means the order is not
	   // invoiced: receipt 42 gives "Invoice 42", and receipt 0 with order 7 gives "Order 7".
	   String orderId = "Invoice " + order.receiptNumber;
	   if (order.receiptNumber == 0) orderId = "Order " + order.orderNumber;

	   AdInfo ad = core.getNextAd("electronic_receipt", orderId);
	   // An ad with no description has nothing to show, so it is dropped before rendering and is
	   // never marked as used.
	   if (ad != null && (ad.description == null || ad.description.isEmpty()))
		   ad = null;

	   // The whole template is read on each call, so edits to ReceiptEmail.html take effect on the
	   // next receipt.
	   String rawHTML = Utility.getXml(userDir + pathSeparator + "ReceiptEmail.html");

	   if(isSignature)
	   {
		   // With a signature, the SignatureBlock is replaced by its own contents; without one it
		   // is replaced by an empty string. This is done first so later tag replacements also
		   // reach text inside the kept block.
		   rawHTML = Utility.replaceBlock(rawHTML, "SignatureBlock", Utility.getBlock("SignatureBlock", rawHTML));
	   }
	   else
	   {
		   rawHTML = Utility.replaceBlock(rawHTML, "SignatureBlock", "");
	   }

	   // The row templates are captured before any tags are filled; each line item and tender
	   // later gets a fresh copy.
	   String lineItemBlock = Utility.getBlock("LineItemsBlock", rawHTML);
	   String tenderBlock = Utility.getBlock("TenderingBlock", rawHTML);
	   // The alternate color is read from the template and its marker block is then removed, so it
	   // never shows in the output.
	   String alternateColor = Utility.getBlock("AlternateRowColor", rawHTML);
	   rawHTML = Utility.replaceBlock(rawHTML, "AlternateRowColor", "");

	   // The format comes from the setup's receiptDateTimeFormat. The template's own format blocks
	   // are removed just below, so they have no effect.
	   SimpleDateFormat format = new SimpleDateFormat(rcptPrtSetup.receiptDateTimeFormat);
	   DecimalFormat currencyFormat = getCurrencyFormat(rcptPrtSetup);
	   DecimalFormat quantityFormat = getQuantityFormat(rcptPrtSetup);

	   rawHTML = Utility.replaceBlock(rawHTML, "DateTimeFormat", "");
	   rawHTML = Utility.replaceBlock(rawHTML, "CurrencyFormat", "");
	   rawHTML = Utility.replaceBlock(rawHTML, "QuantityFormat", "");

	   // Company fields come from the print setup, not from the company setup info.
	   rawHTML = Utility.replaceDataTag(rawHTML,  "CompanyName", rcptPrtSetup.companyName);
	   rawHTML = Utility.replaceDataTag(rawHTML,  "CompanyAddress1", rcptPrtSetup.companyAddress1);
	   rawHTML = Utility.replaceDataTag(rawHTML,  "CompanyAddress2", rcptPrtSetup.companyAddress2);
	   rawHTML = Utility.replaceDataTag(rawHTML,  "CompanyCity", rcptPrtSetup.companyCity);
	   rawHTML = Utility.replaceDataTag(rawHTML,  "CompanyState", rcptPrtSetup.companyState);
	   rawHTML = Utility.replaceDataTag(rawHTML,  "CompanyZip", rcptPrtSetup.companyZip);
	   rawHTML = Utility.replaceDataTag(rawHTML,  "CompanyPhone", rcptPrtSetup.companyPhone);

	   // With no customer, every customer tag, including balance, is blanked in the else branch.
	   if (order.customer != null)
	   {
		   if (rcptPrtSetup.printCompanyName)
			   rawHTML = Utility.replaceDataTag(rawHTML, "CustomerCompany", order.customer.companyName);
		   else
			   rawHTML = Utility.replaceDataTag(rawHTML, "CustomerCompany", "");

		   if (rcptPrtSetup.printCustomerName)
		   {
			  // The middle name is added with a period only when it is not blank: "Ann", "B",
			  // "Lee" gives "Ann B. Lee", and a blank middle gives "Ann Lee".
			  String sCustomerName = order.customer.first + " " + order.customer.last;
			  if (order.customer.middle.trim().length() > 0)
				 sCustomerName = order.customer.first + " " + order.customer.middle + ". " + order.customer.last;

			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerName", sCustomerName);
		   }
		   else
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerName", "");

		   if (rcptPrtSetup.printCustomerAddress)
		   {
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerAddress1", order.customer.address1);
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerAddress2", order.customer.address2);

			  // A comma is appended to the city so the template can place state and zip right
			  // after it.
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerCity", order.customer.city + ",");
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerState", order.customer.state);
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerZip", order.customer.zip);
		   }
		   else
		   {
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerAddress1", "");
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerAddress2", "");

			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerCity", "");
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerState", "");
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerZip", "");
		   }

		   // The balance is always shown for a known customer, whatever the print flags say. It is
		   // the currency literal followed by the formatted amount.
		   rawHTML = Utility.replaceDataTag(rawHTML, "CustomerBalance", core.getLiteral("Balance:") + " " + core.getLiteral("$") + currencyFormat.format(order.customer.balance));

		   // The phone uses the same printCustomerAddress flag as the address lines.
		   if (rcptPrtSetup.printCustomerAddress)
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerPhone", order.customer.phone);
		   else
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerPhone", "");

		   if (rcptPrtSetup.printCustomerContact)
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerContact", core.getLiteral("Contact:") + " " + order.customer.contact);
		   else
			  rawHTML = Utility.replaceDataTag(rawHTML, "CustomerContact", "");
	    }
        else
        {
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerName", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerAddress1", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerAddress2", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerCity", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerState", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerZip", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerPhone", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerContact", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerCompany", "");
           rawHTML = Utility.replaceDataTag(rawHTML, "CustomerBalance", "");
	    }

	    // An order with no invoice date shows the current time instead.
	    if (order.dateInvoiced != null)
		    rawHTML = Utility.replaceDataTag(rawHTML, "ReceiptDateTime", format.format(order.dateInvoiced));
	    else
		    rawHTML = Utility.replaceDataTag(rawHTML, "ReceiptDateTime", format.format(new Timestamp((new java.util.Date()).getTime())));

	    StringBuffer lineItemsBuf = new StringBuffer();

	    Vector lineItems = order.lineItems;
	    int lineItemsSize = lineItems.size();
	    
    	double vatTax1Sum = 0;
    	double vatGrossSum = 0;
    	double vatTax2Sum = 0;
    	double subtotal = 0.0;
			
	    // Each row copies lineItemBlock and fills its tags. Rows at even positions (0, 2, 4 and so
	    // on) get the template's alternate color and the others get white, so the first row is
	    // always tinted.
	    for (int i = 0; i < lineItemsSize; i++)
	    {
	        LineItem lineItem = (LineItem)lineItems.get(i);
	
	        String lineItemStr = lineItemBlock;
	        lineItemStr = Utility.replaceDataTag(lineItemStr, "ItemCode", lineItem.itemId);
	        lineItemStr = Utility.replaceDataTag(lineItemStr, "Description", lineItem.itemDescription);
	        lineItemStr = Utility.replaceDataTag(lineItemStr, "Quantity", quantityFormat.format(lineItem.quantity));
	        lineItemStr = Utility.replaceDataTag(lineItemStr, "Price", core.getLiteral("$") + currencyFormat.format(lineItem.price));
	        lineItemStr = Utility.replaceDataTag(lineItemStr, "Amount", core.getLiteral("$") + currencyFormat.format(lineItem.total));

			lineItemStr = Utility.replaceDataTag(lineItemStr, "LineItemOriginalPrice", core.getLiteral("$") + currencyFormat.format(lineItem.originalPrice));
		    lineItemStr = Utility.replaceDataTag(lineItemStr, "LineVatGross", core.getLiteral("$") + currencyFormat.format(lineItem.vatGross));

	        if (i % 2 == 0)
	           lineItemStr = Utility.replaceDataTag(lineItemStr, "RowBackgroundColor", alternateColor);
	        else
	           lineItemStr = Utility.replaceDataTag(lineItemStr, "RowBackgroundColor", "#FFFFFF");

	        lineItemsBuf.append(lineItemStr);

			// The subtotal is the sum of the line totals, not a field of the order. The VAT sums
			// decide below whether the VAT block is shown.
			subtotal = subtotal + lineItem.total;
			vatTax1Sum = vatTax1Sum + lineItem.vatTax1;
			vatTax2Sum = vatTax2Sum + lineItem.vatTax2;
			vatGrossSum = vatGrossSum + lineItem.vatGross;
			
	    }

	    double tax = order.totalTax;
	
	    StringBuffer tenderingBuf = new StringBuffer();

	    Vector tenderings = order.tenderings;
	    // Unlike emailReceipt, this assumes tenderings is not null.
	    int tenderingsSize = tenderings.size();
	    
	    boolean hasInvoice = false;
	    boolean hasPayment = false;
	    boolean hasReceipt = false;

	    // sum of the tenderings up to the first 'A' or 'Y' tendering
	    double amountInvoiced = 0.0;

		// add tendering info
	    for (int i = 0; i < tenderingsSize; i++)
	    {
	        Tender tendering = (Tender)tenderings.get(i);
	
	        String tenderStr = tenderBlock;
	        tenderStr = Utility.replaceDataTag(tenderStr, "TenderCode", tendering.code);
	        tenderStr = Utility.replaceDataTag(tenderStr, "TenderDescription", tendering.description);
	        tenderStr = Utility.replaceDataTag(tenderStr, "TenderAmount", core.getLiteral("$") + currencyFormat.format(tendering.amount));

	        tenderingBuf.append(tenderStr);

	        // Type A marks an invoice tender and Y a payment; every other type counts as a receipt
	        // tender. These flags drive the title.
	        if (tendering.type.equalsIgnoreCase("A"))
	        {
	           hasInvoice = true;
	        }
	        else if (tendering.type.equalsIgnoreCase("Y"))
	        {
	           hasPayment = true;
	        }
	        else
	           hasReceipt = true;

	        // Amounts are added only while no A or Y tender has been seen, and the A or Y tender
	        // itself is left out. For example, cash 20, then A 30, then cash 5 gives 20, so
	        // AmountDue is the total minus 20.
	        if (hasInvoice == false && hasPayment == false)
	           amountInvoiced = amountInvoiced + tendering.amount;
	    }

	    String title = core.getLiteral("Order");

	    //-----------------------------------------------------------------
	    // Set the title for the receipt
	    //-----------------------------------------------------------------

	    if (companySetupInfo != null && companySetupInfo.country.compareToIgnoreCase("IL") == 0)
	    {
	        if (order.receiptNumber > 0)
	        {
	           // A total below -0.0001 counts as negative, so a float rounding result such as
	           // -0.00001 still gets the invoice title.
	           if (order.total < -0.0001)
	              title = core.getLiteral("Transaction Return");
	           else
	              title = core.getLiteral("Transaction Invoice");
	        }
	    }
	    else if (order.receiptNumber > 0)
	    {
	        // An A tender together with any non-A, non-Y tender gives "Invoice/Receipt". Otherwise
	        // the checks run in order and the last match wins: Y beats A, and "Receipt" applies
	        // only when no Y is present. For example, A with Y gives "Payment Receipt".
	        if (hasInvoice && hasReceipt)
	           title = core.getLiteral("Invoice") + "/" + core.getLiteral("Receipt");
	        else
	        {
	           if (hasInvoice)
	              title = core.getLiteral("Invoice");

	           if (hasPayment)
	              title = core.getLiteral("Payment Receipt");

	           if (hasReceipt && hasPayment == false)
	              title = core.getLiteral("Receipt");
	        }

	        // A negative total overrides every title chosen above.
	        if (order.total < -0.0001)
	           title = core.getLiteral("Return");
	    }

	    rawHTML = Utility.replaceDataTag(rawHTML, "Title", title);

	    // The built rows replace the original single-row blocks. These replacements happen after
	    // the Title tag is filled, so a Title tag inside a row template would not be filled.
	    rawHTML = Utility.replaceBlock(rawHTML, "LineItemsBlock", lineItemsBuf.toString());
	    rawHTML = Utility.replaceBlock(rawHTML, "TenderingBlock", tenderingBuf.toString());

	    rawHTML = Utility.replaceDataTag(rawHTML, "SubTotal", core.getLiteral("$") + currencyFormat.format(subtotal));
	    rawHTML = Utility.replaceDataTag(rawHTML, "TotalTax", core.getLiteral("$") + currencyFormat.format(tax));
	    
		// The VAT block is shown only when at least one of the two VAT sums is nonzero; an exact
		// zero check is used here, not a tolerance.
		if(vatTax1Sum == 0 && vatTax2Sum == 0)
	    {
		    rawHTML = Utility.replaceBlock(rawHTML, "VatTaxBlock", "");
	    }
	    else
	    {
	    	String vatTaxBlock = Utility.getBlock("VatTaxBlock", rawHTML);
		    vatTaxBlock = Utility.replaceDataTag(vatTaxBlock, "VatTax1", core.getLiteral("$") + currencyFormat.format(vatTax1Sum));
		    vatTaxBlock = Utility.replaceDataTag(vatTaxBlock, "VatTax2", core.getLiteral("$") + currencyFormat.format(vatTax2Sum));
		    
		    rawHTML = Utility.replaceBlock(rawHTML, "VatTaxBlock", vatTaxBlock);
	    }
	    
	    
	    rawHTML = Utility.replaceDataTag(rawHTML, "VatGross", core.getLiteral("$") + currencyFormat.format(vatGrossSum));

	    rawHTML = Utility.replaceDataTag(rawHTML, "Total", core.getLiteral("$") + currencyFormat.format(order.total));

	    // The amount due subtracts only the tender amounts counted before the first A or Y tender.
	    rawHTML = Utility.replaceDataTag(rawHTML, "AmountDue", core.getLiteral("$") + currencyFormat.format(order.total - amountInvoiced));

	    rawHTML = Utility.replaceDataTag(rawHTML, "TransactionNumber", order.orderNumber+"");
	    rawHTML = Utility.replaceDataTag(rawHTML, "InvoiceNumber", order.receiptNumber+"");

	    rawHTML = Utility.replaceDataTag(rawHTML, "OrderId", order.orderId);
	    rawHTML = Utility.replaceDataTag(rawHTML, "Server", order.user);

	    //------------------------------------------------------------------------------------------------------
	    // DISCOUNTS BLOCK
	    //------------------------------------------------------------------------------------------------------

	    String discountsBlock = Utility.getBlock("DiscountBlock", rawHTML);
	    // A discount is shown only when it is more than 0.0001 from zero, and it is shown with its
	    // sign flipped. A stored 5 shows as the currency literal followed by "-5.00" with two
	    // decimals.
	    if (order.discountAmount < -0.0001 || order.discountAmount > 0.0001)
	    {
	        double discountAmount = order.discountAmount * -1;

	        discountsBlock = Utility.replaceDataTag(discountsBlock, "DiscountAmount", core.getLiteral("$") + currencyFormat.format(discountAmount));
	        rawHTML = Utility.replaceBlock(rawHTML, "DiscountBlock", discountsBlock);
	    }
	    else
	       rawHTML = Utility.replaceBlock(rawHTML, "DiscountBlock", "");

	    //------------------------------------------------------------------------------------------------------
	    // GRATUITY BLOCK
	    //------------------------------------------------------------------------------------------------------

	    String gratuityBlock = Utility.getBlock("AutoGratuityBlock", rawHTML);
	    // Gratuity is shown only when it is more than 0.0001 from zero in either direction, and it
	    // keeps its own sign.
	    if (order.autoGratuityAmount > 0.0001 || order.autoGratuityAmount < -0.0001)
	    {
	        gratuityBlock = Utility.replaceDataTag(gratuityBlock, "AutoGratuity", core.getLiteral("$") + currencyFormat.format(order.autoGratuityAmount));
	        rawHTML = Utility.replaceBlock(rawHTML, "AutoGratuityBlock", gratuityBlock);
	    }
	    else
	       rawHTML = Utility.replaceBlock(rawHTML, "AutoGratuityBlock", "");

	    //------------------------------------------------------------------------------------------------------
	    // LOYALTY POINT BLOCK
	    //------------------------------------------------------------------------------------------------------

	    String loyaltyBlock = Utility.getBlock("LoyaltyBlock", rawHTML);
	    // Loyalty is shown only for invoiced orders with a customer. getLoyaltyPlanBalances runs
	    // on the customer before loyaltyBalance is read, and this order's points from core are
	    // then added to it.
	    if (order.customer != null && order.receiptNumber > 0)
	    {
		   core.getLoyaltyPlanBalances(order.customer);
		   double loyaltyTotal = order.customer.loyaltyBalance + core.getLoyaltyOrderPoints(order);
		
		   if (loyaltyTotal > 0.0001 || loyaltyTotal < -0.0001)
		   {
			  Utility.getBlock("LoyaltyPlanBlock", loyaltyBlock);
		
            	// Shows up to two decimals with no trailing zeros: 12.5 gives "12.5" and 10.0
            	// gives "10".
            	DecimalFormat df2 = new DecimalFormat("####0.##;-####0.##");
		
				// no plan each customer has one loyalty balance
				loyaltyBlock = Utility.replaceDataTag(loyaltyBlock,"LoyaltyTotal", df2.format(loyaltyTotal));
		
			  rawHTML = Utility.replaceBlock(rawHTML, "LoyaltyBlock", loyaltyBlock);
		   }
		   else
		  	  rawHTML = Utility.replaceBlock(rawHTML, "LoyaltyBlock", "");
		   }
	    else
		  rawHTML = Utility.replaceBlock(rawHTML, "LoyaltyBlock", "");

	    // CRLF is replaced first, so "a\r\nb" becomes "a<br>b" rather than keeping a stray
	    // carriage return. The result is written back into the setup's field, so later receipts
	    // see the already converted text.
	    rcptPrtSetup.invoiceMessage = rcptPrtSetup.invoiceMessage.replace("\r\n", "<br>");
	    rcptPrtSetup.invoiceMessage = rcptPrtSetup.invoiceMessage.replace("\n", "<br>");

	    rawHTML = Utility.replaceDataTag(rawHTML, "ReceiptMessage", rcptPrtSetup.invoiceMessage);
	    rawHTML = Utility.replaceDataTag(rawHTML, "ReceiptNumber", order.receiptNumber+"");

	    if (ad == null)
	    	rawHTML = Utility.replaceBlock(rawHTML, "AdBlock", "");
	    else
	    {
	    	String adBlock = Utility.getBlock("AdBlock", rawHTML);
	    	// In the ad text, &quot; is turned back into a real quote and its EMAIL tag becomes
	    	// the recipient address. useAd runs only when an ad is actually placed.
	    	adBlock = Utility.replaceDataTag(adBlock, "AdLink", Utility.replaceDataTag(ad.description.replaceAll("&quot;", "\""), "EMAIL", emailAddress));
		    rawHTML = Utility.replaceBlock(rawHTML, "AdBlock", adBlock);

		    core.useAd(ad);
	    }
	    
	    // AccuPOS footer
	    rawHTML = Utility.replaceBlock(rawHTML, "PoweredByAccuPOSBlock", this.poweredByAccuPOS ? Utility.getDataBlockContents("PoweredByAccuPOSBlock", rawHTML):"");
	    
	    // Employee
	    rawHTML = Utility.replaceDataTag(rawHTML, "Employee", order.user+"");

	    // Any tag not replaced above is left in the template text as it was.
	    return rawHTML;
    }

    //*************************************************************************

    private String getSignatureFile(String rawDataString)
    {
		// Either a base64 bitmap or a point list in SEGMENT is used, plus WIDTH and HEIGHT.
		// Whichever source is used, the image is scaled to 630 pixels wide.
		String bitmapStr = Utility.getElement("BITMAPBASE64", rawDataString);
		int imageWidth = Utility.getIntElement("WIDTH", rawDataString);
		int imageHeight = Utility.getIntElement("HEIGHT", rawDataString);
		
		// The height keeps the aspect ratio of the reported size. For example, WIDTH 315 and
		// HEIGHT 100 give a factor of 2.0 and a new height of 200.
		double factor = (double)630 / imageWidth;
		int newHeight = (int) (imageHeight * factor); //based on factoring width
		
		Bitmap bitmap = null;

		if(bitmapStr == null || bitmapStr.isEmpty())
		{
			Vector points = getPointsFromXML(rawDataString);
			
			// The point canvas is one third of the reported size in each direction, and each point
			// becomes one black pixel on white before scaling.
			bitmap = Bitmap.createBitmap(imageWidth / 3, imageHeight / 3, Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			
			for(int i = 0; i < points.size(); i++)
			{
				Point p =(Point) points.get(i);
				bitmap.setPixel(p.GetIntX(), p.GetIntY(), Color.BLACK);
			}
			
			bitmap = Bitmap.createScaledBitmap(bitmap, 630, newHeight, false);
		}
		else
		{
			Bitmap signatureBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
			signatureBitmap.eraseColor(Color.WHITE);
			
			// Flag 8 is Android's Base64.URL_SAFE, so the text is decoded with the URL-safe
			// alphabet.
			byte[] data = Base64.decode(bitmapStr, 8);
			Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			
			int bitmapWidth = decodedBitmap.getWidth();
			int bitmapHeight = decodedBitmap.getHeight();
			
			// copy the black pixels onto a white background
			for(int x = 0; x < bitmapWidth; x++)
			{
				for(int y = 0; y < bitmapHeight; y++)
				{
					// Only pixels exactly equal to opaque black are copied, and every other pixel
					// stays white. The canvas uses the reported WIDTH and HEIGHT, and pixels are
					// copied at matching positions.
					if(decodedBitmap.getPixel(x, y) == Color.BLACK)
					{
						signatureBitmap.setPixel(x, y, Color.BLACK);
					}
				}
			}
			
			bitmap = Bitmap.createScaledBitmap(signatureBitmap, 630, newHeight, false);
		}
		
		String signatureFileName = "images/spacer.gif";
		String imagePathfileName = "";
		
		try
		{
			// Tries signature0.png through signature9.png and takes the first that does not exist.
			// It then deletes the next numbered file, so the next call finds a free slot. For
			// example, if 0 and 1 exist, it uses 2 and deletes 3. The i+1 and i-1 pair only builds
			// that next name.
			for (int i = 0; i < 10; i++)
			{
	    		signatureFileName = "signature" + i + ".png";
	    		imagePathfileName = userDir  + pathSeparator + "images" + pathSeparator + signatureFileName;
			
	    		File imageFile = new File(imagePathfileName);
	    		
	    		if(imageFile.exists())
	    		{
	    			signatureFileName = "";
	    			continue;
	    		}
	    		else
	    		{
	    			i=i+1;
	    			
	    			// Delete old signature
					File img2 = new File(userDir  + pathSeparator + "images" + pathSeparator + "signature" + i + ".png");				
			        if(img2.exists()) 
			        	img2.delete();
	    			i=i-1;
	    		    break;
	    		}
			}
			
			// When all ten slots exist, the fixed name signature.png is used and signature0.png is
			// deleted, so the next call reuses slot 0.
			if(signatureFileName.isEmpty()) // none available;
    		{
				signatureFileName = "signature.png";
				imagePathfileName = userDir  + pathSeparator + "images" + pathSeparator + "signature.png";
				
				File imageFile = new File(imagePathfileName);
				
    			// Delete old signature
				File img2 = new File(userDir  + pathSeparator + "images" + pathSeparator + "signature0.png");				
		        if(img2.exists()) 
		        	img2.delete();
    		}
			
			OutputStream fOut = null;
	    	// The PNG is written under userDir, in its images folder. PNG compression ignores the
	    	// quality value of 100.
	    	fOut = new FileOutputStream(imagePathfileName);
			
	    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	    	fOut.flush();
			fOut.close();

		} catch (IOException ioe)
		{
			// On a write failure the caller gets the spacer image string instead of a signature
			// path.
			core.raiseException(ioe);
			// Use default signature if saving fails
			return "images/spacer.gif ; 500 ; 200";
		}

		// The path returned is relative to userDir, and the send code prefixes userDir to build
		// the file to attach.
		return "images" + pathSeparator + signatureFileName;
    }
    
    private Vector getPointsFromXML(String xmlString)
    {
    	Vector points = new Vector();
    	String segmentStr = Utility.getElement("SEGMENT", xmlString);
    	
    	// Values are read in x,y pairs and cut to whole pixels. For example, "1.5,2.7,3,4,9" gives
    	// (1,2) and (3,4), and the unpaired 9 is ignored. An empty SEGMENT gives no points.
    	String[] segments = segmentStr.split(",");
    	int totalSegments = segments.length;
    	
    	for(int i = 0; i < totalSegments-1; i+= 2)
    	{
    		float x = Float.parseFloat(segments[i]);
    		float y = Float.parseFloat(segments[i+1]);
    		points.add(new Point((int) x, (int) y));
    	}

    	return points;
    }

    private DecimalFormat getCurrencyFormatOld(ReceiptPrintSetup rcptPrtSetup)
    {
       DecimalFormat currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");
       
       switch (rcptPrtSetup.receiptCurrencyDecimalNumber)
       {
       case  4 : currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.0000;-#0.0000");
                 break;
       case  3 : currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.000;-#0.000");
                 break;
       case  2 : currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");
                 break;
       case  1 : currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.0;-#0.0");
       }

       return currencyFormat;
    }

    /**
     * Decimal places come from receiptCurrencyDecimalNumber and can be 1 to 4; any other value
     * keeps 2. With 3 decimals, 12.5 becomes "12.500". There is no currency sign, since callers
     * add the literal themselves.
     */
    private DecimalFormat getCurrencyFormat(ReceiptPrintSetup rcptPrtSetup)
    {
       DecimalFormat currencyFormat = new DecimalFormat("#0.00;-#0.00");
       
       switch (rcptPrtSetup.receiptCurrencyDecimalNumber)
       {
       case  4 : currencyFormat = new DecimalFormat("#0.0000;-#0.0000");
                 break;
       case  3 : currencyFormat = new DecimalFormat("#0.000;-#0.000");
                 break;
       case  2 : currencyFormat = new DecimalFormat("#0.00;-#0.00");
                 break;
       case  1 : currencyFormat = new DecimalFormat("#0.0;-#0.0");
       }

       return currencyFormat;
    }

    /**
     * Like the currency format, but with a default of one decimal place, so a setting of 0 or 5
     * still gives "#0.0". DecimalFormat rounds HALF_EVEN by default.
     */
    private DecimalFormat getQuantityFormat(ReceiptPrintSetup rcptPrtSetup)
    {
       DecimalFormat quantityFormat = new DecimalFormat("#0.0;-#0.0");
       
       switch (rcptPrtSetup.receiptQuantityDecimalNumber)
       {
       case  4 : quantityFormat = new DecimalFormat("#0.0000;-#0.0000");
                 break;
       case  3 : quantityFormat = new DecimalFormat("#0.000;-#0.000");
                 break;
       case  2 : quantityFormat = new DecimalFormat("#0.00;-#0.00");
                 break;
       case  1 : quantityFormat = new DecimalFormat("#0.0;-#0.0");
       }

       return quantityFormat;
    }
    
	/***************************************
	 * Send the Email thread 
	 ***************************************/
	private class SendSignatureEmailThread extends Thread 
	{
		/**
		 * Captured at construction; the subject, server and account are read from the outer object
		 * only when run executes.
		 */
		String emailContent = "";
		String emailAddress = "";
		String signatureFilename = "";
		
		public SendSignatureEmailThread(String content, String email, String signature)
		{
			this.emailContent = content;
			this.emailAddress = email;
			this.signatureFilename = signature;
		}
		
		public void run()
		{
			try
			{
				// These are the JVM-wide system properties, so the host, port and auth values put
				// here stay set for any later session in the process.
				Properties props = java.lang.System.getProperties();
				props.put("mail.smtp.timeout", "5000"); //5 seconds
				props.put("mail.smtp.host", receiptPrintSetup.receiptEmailSMTPServer);

				if (receiptPrintSetup.receiptEmailSMTPPort != null && receiptPrintSetup.receiptEmailSMTPPort.isEmpty() == false)
					props.put("mail.smtp.port", receiptPrintSetup.receiptEmailSMTPPort);

				boolean useAuth = false;
				// Authentication is used only when both the account and the password are
				// non-empty; otherwise it connects without logging in.
				if (receiptPrintSetup.receiptEmailAccount.isEmpty() == false &&
				    receiptPrintSetup.receiptEmailPassword.isEmpty() == false)
				{
					useAuth = true;
					props.put("mail.smtp.auth", "true");
				}

				Session emailSession = Session.getInstance(props, null);

				// create a message
				Message msg = new MimeMessage(emailSession);

				// set the from and to address
				InternetAddress addressFrom = new InternetAddress(receiptPrintSetup.receiptEmailAccount);
				msg.setFrom(addressFrom);

				InternetAddress addressTo = new InternetAddress(emailAddress);
				msg.addRecipient(Message.RecipientType.TO, addressTo);

				// setup the message body
				msg.setSubject(emailSubject);

				// With no signature file the body is plain HTML. With one, a related multipart is
				// built so the HTML can refer to the image by its Content-ID.
				if(this.signatureFilename.isEmpty())
				{
					msg.setContent(emailContent, "text/html; charset=UTF-8");				
				}
				else // build multipart mime message
				{
					BodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setContent(emailContent, "text/html; charset=UTF-8");

					Multipart multipart = new MimeMultipart("related");
					multipart.addBodyPart(messageBodyPart);

					MimeBodyPart attachment = new MimeBodyPart();
					// signatureFilename is the relative path from getSignatureFile, so it is
					// joined to userDir to find the saved PNG.
					String filename = userDir + pathSeparator + signatureFilename;
					FileDataSource fds = new FileDataSource(filename.trim());
					attachment.setDataHandler(new DataHandler(fds));

					// The Content-ID and file name are both Signature.png, matching the name that
					// emailReceipt passes for the attachment.
					attachment.setHeader("Content-ID", "<Signature.png>");
					attachment.setFileName("Signature.png");

					multipart.addBodyPart(attachment);

					msg.setContent(multipart);
					msg.setSubject(emailSubject);					
				}

				msg.setSentDate(new Date());
				msg.saveChanges();

				Transport transport = emailSession.getTransport("smtp");

				if (useAuth)
					transport.connect(receiptPrintSetup.receiptEmailAccount, receiptPrintSetup.receiptEmailPassword);
				else
					transport.connect();

				// Sends only to the recipients set on the message, then reports success to core.
				transport.sendMessage(msg, msg.getAllRecipients());
				transport.close();
				core.input("receipt emailed");
			}
			catch (AddressException e)
			{
				core.input("email address invalid");
			}
			catch (javax.mail.AuthenticationFailedException e)
			{
				core.input("email address/password authentication failed");
			}
			catch (MessagingException e)
			{
				// assume that we have an SSL connection requirement and try again
				sendSSL();
			}
		}
		
	    /**
	     * Second attempt with a fresh property set: an SSL socket factory on the configured port
	     * and forced authentication from the setup account. Failures are reported to core and the
	     * send is not retried again.
	     */
	    private void sendSSL()
	    {
	        try
	        {
	           Properties props = new Properties();
	           props.put("mail.smtp.host", receiptPrintSetup.receiptEmailSMTPServer);             // set the SMTP server address
	           props.put("mail.smtp.port", receiptPrintSetup.receiptEmailSMTPPort);
	           props.put("mail.smtp.socketFactory.port", receiptPrintSetup.receiptEmailSMTPPort);
	           props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
	           props.put("mail.smtp.auth", "true");
	           props.put("mail.smtp.timeout", "5000");

	           // Transport.send gets the account and password from this authenticator, so no
	           // explicit connect is needed here.
	           Session emailSession = Session.getDefaultInstance(props,
	                                 new javax.mail.Authenticator()
	                                 {
	                                    protected PasswordAuthentication getPasswordAuthentication()
	                                    {
	                                       return new PasswordAuthentication(receiptPrintSetup.receiptEmailAccount,
	                                                                         receiptPrintSetup.receiptEmailPassword);
	                                    }
	                                 }
	           );

	           Message msg = new MimeMessage(emailSession);

	           InternetAddress addressFrom = new InternetAddress(receiptPrintSetup.receiptEmailAccount);
	           msg.setFrom(addressFrom);

	           InternetAddress addressTo = new InternetAddress(emailAddress);
	           msg.addRecipient(Message.RecipientType.TO, addressTo);

				if(this.signatureFilename.isEmpty())
				{
					msg.setContent(emailContent, "text/html; charset=UTF-8");
				}
				else // build multipart mime message
				{
					BodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setContent(emailContent, "text/html; charset=UTF-8");

					Multipart multipart = new MimeMultipart("related");
					multipart.addBodyPart(messageBodyPart);

					MimeBodyPart attachment = new MimeBodyPart();
					String filename = userDir + pathSeparator + signatureFilename;
					FileDataSource fds = new FileDataSource(filename.trim());
					attachment.setDataHandler(new DataHandler(fds));

					attachment.setHeader("Content-ID", "<Signature.png>");
					attachment.setFileName("Signature.png");

					multipart.addBodyPart(attachment);

					msg.setContent(multipart);
					msg.setSubject(emailSubject);
				}

				msg.setSentDate(new Date());
				Transport.send(msg);
            }
            catch (AddressException e)
            {
               core.input("email address invalid");
            }
            catch (javax.mail.AuthenticationFailedException e)
            {
               core.input("email address/password authentication failed");
            }
            catch (MessagingException e)
            {
            	core.raiseException(e);
            }
	    }
	}
	
	
	// inner class
		
		public class Point
		{
			/**
			 * Coordinates are stored as floats even when built from ints.
			 */
			float x;
			float y;
			
			public Point(float x, float y)
			{
				this.x = x;
				this.y = y;
			}
			
			public Point(int x, int y)
			{
				this.x = x;
				this.y = y;
			}
			
			public int GetIntX()
			{
				// The cast truncates toward zero, so 3.9 gives 3.
				return (int)x;
			}
			
			public int GetIntY()
			{
				return (int)y;
			}
		}
			
	/***************************************
	 * Send the Email thread 
	 ***************************************/
	private class SendEmailThread extends Thread 
	{
		/**
		 * Same flow as the signature thread but always a single HTML part, and success is not
		 * reported to core.
		 */
		String emailContent = "";
		String emailAddress = "";
		
		public SendEmailThread(String content, String email)
		{
			this.emailContent = content;
			this.emailAddress = email;
		}
		
		public void run()
		{
			try
			{
				// Also writes into the JVM-wide system properties, with a 5 second timeout.
				Properties props = java.lang.System.getProperties();
				props.put("mail.smtp.timeout", "5000"); //5 seconds
				props.put("mail.smtp.host", receiptPrintSetup.receiptEmailSMTPServer);

				if (receiptPrintSetup.receiptEmailSMTPPort != null && receiptPrintSetup.receiptEmailSMTPPort.isEmpty() == false)
					props.put("mail.smtp.port", receiptPrintSetup.receiptEmailSMTPPort);

				boolean useAuth = false;
				if (receiptPrintSetup.receiptEmailAccount.isEmpty() == false &&
				    receiptPrintSetup.receiptEmailPassword.isEmpty() == false)
				{
					useAuth = true;
					props.put("mail.smtp.auth", "true");
				}

				Session emailSession = Session.getInstance(props, null);

				// create a message
				Message msg = new MimeMessage(emailSession);

				// set the from and to address
				InternetAddress addressFrom = new InternetAddress(receiptPrintSetup.receiptEmailAccount);
				msg.setFrom(addressFrom);

				InternetAddress addressTo = new InternetAddress(emailAddress);
				msg.addRecipient(Message.RecipientType.TO, addressTo);

				// setup the message body
				msg.setSubject(emailSubject);
				msg.setContent(emailContent, "text/html; charset=UTF-8");

				msg.setSentDate(new Date());
				msg.saveChanges();

				Transport transport = emailSession.getTransport("smtp");

				if (useAuth)
					transport.connect(receiptPrintSetup.receiptEmailAccount, receiptPrintSetup.receiptEmailPassword);
				else
					transport.connect();

				// Transport failures other than address or authentication errors fall through to
				// the SSL retry.
				transport.sendMessage(msg, msg.getAllRecipients());
				transport.close();
			}
			catch (AddressException e)
			{
				core.input("email address invalid");
			}
			catch (javax.mail.AuthenticationFailedException e)
			{
				core.input("email address/password authentication failed");
			}
			catch (MessagingException e)
			{
				// assume that we have an SSL connection requirement and try again
				sendSSL();
			}
		}
		
	    /**
	     * Same SSL retry as the signature thread, but it always sends a single HTML part.
	     */
	    private void sendSSL()
	    {
	        try
	        {
	           Properties props = new Properties();
	           props.put("mail.smtp.host", receiptPrintSetup.receiptEmailSMTPServer);             // set the SMTP server address
	           props.put("mail.smtp.port", receiptPrintSetup.receiptEmailSMTPPort);
	           props.put("mail.smtp.socketFactory.port", receiptPrintSetup.receiptEmailSMTPPort);
	           props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
	           props.put("mail.smtp.auth", "true");
	           props.put("mail.smtp.timeout", "5000");

	           Session emailSession = Session.getDefaultInstance(props,
	                                 new javax.mail.Authenticator()
	                                 {
	                                    protected PasswordAuthentication getPasswordAuthentication()
	                                    {
	                                       return new PasswordAuthentication(receiptPrintSetup.receiptEmailAccount,
	                                                                         receiptPrintSetup.receiptEmailPassword);
	                                    }
	                                 }
	           );

	           Message msg = new MimeMessage(emailSession);

	           InternetAddress addressFrom = new InternetAddress(receiptPrintSetup.receiptEmailAccount);
	           msg.setFrom(addressFrom);

	           InternetAddress addressTo = new InternetAddress(emailAddress);
	           msg.addRecipient(Message.RecipientType.TO, addressTo);

	           // Unlike the signature thread's retry, the subject is set here whether or not there
	           // is an attachment.
	           msg.setSubject(emailSubject);
	           msg.setContent(emailContent, "text/html; charset=UTF-8");

	           msg.setSentDate(new Date());

	           Transport.send(msg);
            }
            catch (AddressException e)
            {
               core.input("email address invalid");
            }
            catch (javax.mail.AuthenticationFailedException e)
            {
               core.input("email address/password authentication failed");
            }
            catch (MessagingException e)
            {
            	core.raiseException(e);
            }
	    }
	}
}
