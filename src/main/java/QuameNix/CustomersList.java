/*
 * Lists customers with code, name, contact, address, credit limit and balance, optionally only
 * those with a non-zero balance. loadData fetches the receipt setup and all customers.
 * getReportHtml splits the template into header, per-customer and footer blocks and streams them
 * one at a time, appending each piece to the report file and, when not exporting, sending it over
 * the socket. Call initialize, then any filter setter, then loadData before getReportHtml.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Customer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class CustomersList implements ReportObject {
    static final String template = "customers_list";
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Raw vector whose elements getReportHtml casts to Customer.
     */
    Vector customers = null;
    String html = "";
    boolean export = false;
	/**
	 * False lists every customer; true keeps only those whose balance is not exactly 0.0, so
	 * negative balances are listed too.
	 */
	boolean customersWithBalance = false;
    String reportFileName = "";


	 public CustomersList()
    {

    }

    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;

        this.socket = socket;
        this.export = export;

    }
	
	public void setCustomersWithBalance(boolean customersWithBalance)
	{
		this.customersWithBalance = customersWithBalance;
	}

    public String getReportFileName()
    {
        return reportFileName;
    }

    /**
     * The period setters have no effect: the list covers whatever getCustomers returns, regardless
     * of reset or dates.
     */
    public void setByReset(Reset reset)
    {
    }
	
    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
    }

    public void loadData()
    {
            companyInfo = this.core.getReceiptPrintSetup();
			
            customers = core.getCustomers();
    }

    public boolean getReportHtml()
    {
        int i, count;

		if(customers == null || customers.isEmpty())
		customers = new Vector();

        if(export == true)
        	html = core.getWebServer().getTemplateHtml(template + ".tml");
		else
        	html = core.getWebServer().getTemplateHtml(template + ".tmpl");

		// A missing template returns false before the report file is touched, so the previous file
		// stays as it was.
		if(html == null) return false;

        // Overwrite the report file with an empty one, then append to it
        if(export == true)
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        else
            reportFileName = core.getWebServer().getReportPath() + template + ".html";

        // Without truncating first, the appends below would add onto the previous run's file.
        try
        {
            MilaRa.Utility.writeXml(reportFileName, "");
        }
        catch(IOException e)
        {
            core.raiseException(e);
        }

		// The three blocks are cut from the full template and filled separately, and only these
		// blocks are sent or written, so template text outside them never reaches the output.
		String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);
		String customerBlock = Utility.getDataBlockContents("CustomerBlock", html);
		String footerBlock = Utility.getDataBlockContents("FooterBlock", html);

        if(export == true)
        {
            // Add the styles block
            String stylesXML = core.getWebServer().getReportStylesXml();
            headerBlock = Utility.replaceDataTag(headerBlock, "ReportStylesBlock", stylesXML);
        }


        // Setup the output date formatter
        SimpleDateFormat dateFormatter = new SimpleDateFormat(core.getWebServer().getDateFormat());
        String dateRangeText;

        // Run Date
        dateRangeText = dateFormatter.format(new Date());
        headerBlock = Utility.replaceDataTag(headerBlock, "DateRun", dateRangeText);

         // The pattern is read from anywhere in the template, but only the footer copy has its
         // CurrencyFormat block blanked, so the block must sit inside FooterBlock to stay out of
         // the output.
         String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);

		 footerBlock = Utility.replaceBlock(footerBlock, "CurrencyFormat", "");

 		 DecimalFormat currencyFormatter = new DecimalFormat(currencyFormat);

         // Fill the company information
		 if(companyInfo != null)
		 {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", companyInfo.companyName);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", companyInfo.companyAddress1);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", companyInfo.companyAddress2);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", companyInfo.companyCity);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", companyInfo.companyState);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", companyInfo.companyZip);

		 }
		 else
		 {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
		 }

        // Write the header
        if(export == false)
            core.getWebServer().sendHtmlResponse(socket, headerBlock, true, false, true);

		// Each piece is appended to the file in both modes, right after it is sent in web mode, so
		// the file and the page receive the same sequence.
		core.getWebServer().writeFileAppend(reportFileName, headerBlock);

		count = customers.size();

        for(i = 0; i < count; i++)
		{
			Customer cust = (Customer)customers.get(i);
			// Example: with the filter on, a balance of -12.50 is listed and 0.00 is skipped.
			if(!customersWithBalance || cust.balance != 0.0)
			{
				String tempCustomerBlock = Utility.replaceDataTag(customerBlock, "Code", cust.code);
				// first and last names
				String name = cust.first;
				// Joins first and last names with one space only when a last name is present, so a
				// customer with an empty last name shows the first name alone.
				if(cust.last != null && !cust.last.isEmpty())
				{
					name += " " + cust.last;
				}
				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "Name", name);
				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "Contact", cust.contact);
				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "Address1", cust.address1);
				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "Address2", cust.address2);
				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "City", cust.city);
				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "State", cust.state);
				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "PostalCode", cust.zip);

				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "CreditLimit", currencyFormatter.format(cust.creditLimit));
				tempCustomerBlock = Utility.replaceDataTag(tempCustomerBlock, "Balance", currencyFormatter.format(cust.balance));

				if(export == false)
					core.getWebServer().sendHtmlResponse(socket, tempCustomerBlock, false, false, true);

				core.getWebServer().writeFileAppend(reportFileName, tempCustomerBlock);
			}
		}

        // We must also replace the Errors block
        footerBlock = Utility.replaceDataTag(footerBlock, "Errors", "");

        // The footer closes the streamed page in web mode and is also appended as the last piece
        // of the file.
        if(export == false)
			core.getWebServer().sendHtmlResponse(socket, footerBlock, false, true, true);

		core.getWebServer().writeFileAppend(reportFileName, footerBlock);

        return true;
    }

	public void abort()
	{
    }
}
