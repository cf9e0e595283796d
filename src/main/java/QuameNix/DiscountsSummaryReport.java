/*
 * Builds a report with one section per discount type, each listing its summary lines and a section
 * total, plus a grand total. setByReset or setByDates fixes the period, and for a reset the
 * reset's start, end and till are copied, so loadData queries by dates and till in both modes.
 * loadData fetches a table of discount summaries keyed by type. getReportHtml merges FlexGroup
 * entries into the system section, fills the header, user name and company tags, and renders each
 * section from its template blocks. It then sends the page over the socket unless exporting and
 * writes it to a report file.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.SummaryData;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Summarizes the discounts by discount type for a reset period or date range
public class DiscountsSummaryReport implements ReportObject
{
    static final String template = "discounts_summary_report";
    String countryCode;

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    POSDataContainer transactions = null;
    boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
    String html = "";
    boolean export = false;
    String reportFileName = "";
    String[] itemList = null;
    String userName = "";
	/**
	 * Filled by loadData; maps a discount type key to a Vector of SummaryData, and getReportHtml
	 * rewrites it when merging FlexGroup into SYSDISC.
	 */
	Hashtable discountsByTypeTable = null;
	/**
	 * Set only by setByReset and passed to the discount query alongside the dates.
	 */
	String till = null;

    public DiscountsSummaryReport()
    {

    }

    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;

        this.socket = socket;
        this.export = export;
        countryCode = core.getCountry();
    }

    public String getReportFileName()
    {
        return reportFileName;
    }

    /**
     * Copies the reset's start, end and till into the fields that loadData passes to the discount
     * query.
     */
    public void setByReset(Reset reset)
    {
        this.reset = reset;
        byReset = true;
		fromDate = reset.start;
		thruDate = reset.end;
		till = reset.till;
    }

    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;
    }

    public void setUserName(String name)
    {
       	this.userName = name;
    }

    public void loadData()
    {
        companyInfo = this.core.getReceiptPrintSetup();

        TransactionReportOptions options = new TransactionReportOptions();

        if(byReset == true)
        {
            options.reset = reset;
        }
        else
        {
            options.fromDate = fromDate;
            options.thruDate = thruDate;
        }

        // The returned table is read and modified by getReportHtml, which needs it non-null.
        discountsByTypeTable = core.getDiscountsReportByDiscountType(fromDate, thruDate, till, false);	
    }

    public boolean getReportHtml()
    {
		int i, j;
		double sectionTotal = 0.0;
		double total = 0.0;

        if(export)
        	html = core.getWebServer().getTemplateHtml(template + ".tml");
		else
        	html = core.getWebServer().getTemplateHtml(template + ".tmpl");

        if(html == null) return false;

        if(export)
        {
            // Add the styles block
            String stylesXML = core.getWebServer().getReportStylesXml();
            html = Utility.replaceDataTag(html, "ReportStylesBlock", stylesXML);
        }

        // Setup the output date formatter
        SimpleDateFormat dateFormatter = new SimpleDateFormat(core.getWebServer().getDateFormat());
        String dateRangeText;

        // Run Date
        dateRangeText = dateFormatter.format(new Date());
        html = Utility.replaceDataTag(html, "DateRun", dateRangeText);

        SimpleDateFormat dateFormatter2 = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());

        // Reset mode prints the till and sequence; date mode builds From and Through through
        // getLiteral and starts with a space.
        if(byReset == true)
        {
            dateRangeText = "For Till " + reset.till + " Sequence " + reset.sequence;
        }
        else
        {
            dateRangeText = " ";
            dateRangeText += core.getLiteral("From") + " ";
            dateRangeText += dateFormatter2.format(fromDate);
            dateRangeText += " ";
            dateRangeText += core.getLiteral("Through") + " ";
            dateRangeText += dateFormatter2.format(thruDate);
        }
      
        html = Utility.replaceDataTag(html, "Range", dateRangeText);

        // With no user name, the whole UserNameBlock is removed, including any label text around
        // the tag; otherwise only the UserName tag inside it is filled.
        if(userName.isEmpty() == true)
		{
			html = Utility.replaceBlock(html, "UserNameBlock", "");
		}
		else
		{
			String userBlock = Utility.getDataBlockContents("UserNameBlock", html);
			userBlock = Utility.replaceDataTag(userBlock, "UserName", userName);
			html = Utility.replaceBlock(html, "UserNameBlock", userBlock);
		}

		// The section and line templates are read before any replacement, so their tags are still
		// intact for each copy filled in the loop.
		String sectionBlock = Utility.getDataBlockContents("SectionBlock", html);
		String sectionLineBlock = Utility.getDataBlockContents("SectionLine", html);

        // The format patterns are read out of their template blocks before those blocks are
        // blanked, which keeps the pattern text out of the page.
        String dateFormat = Utility.getDataBlockContents("DateFormat", html);
        String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", html);
        String priceFormat = Utility.getDataBlockContents("PriceFormat", html);
        String quantityFormat = Utility.getDataBlockContents("QuantityFormat", html);

        html = Utility.replaceBlock(html, "DateFormat", "");
        html = Utility.replaceBlock(html, "CurrencyFormat", "");
        html = Utility.replaceBlock(html, "PriceFormat", "");
        html = Utility.replaceBlock(html, "QuantityFormat", "");

        // Fill the company information
        if(companyInfo != null)
        {
            html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
            html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
            html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
            html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
            html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
            html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);

        }
        else
        {
            html = Utility.replaceDataTag(html, "CompanyName", "");
            html = Utility.replaceDataTag(html, "CompanyAddress1", "");
            html = Utility.replaceDataTag(html, "CompanyAddress2", "");
            html = Utility.replaceDataTag(html, "CompanyCity", "");
            html = Utility.replaceDataTag(html, "CompanyState", "");
            html = Utility.replaceDataTag(html, "CompanyZip", "");
        }

        SimpleDateFormat inputDateFormat = new SimpleDateFormat(dateFormat);
        DecimalFormat currencyFormatter = new DecimalFormat(currencyFormat);
        DecimalFormat quantityFormatter = new DecimalFormat(quantityFormat);
        DecimalFormat priceFormatter = new DecimalFormat(priceFormat);

		StringBuilder sb = new StringBuilder();
		
		// if we're grouping flex items then combine the SYSDISC and FlexGroup
		// together into a system discount section
		if(discountsByTypeTable.containsKey("FlexGroup"))
		{
			Vector<SummaryData> flexVector = new Vector();
			Vector<SummaryData> flexGroup = (Vector<SummaryData>)discountsByTypeTable.get("FlexGroup");

			if(discountsByTypeTable.containsKey("SYSDISC"))
			{
				// addAll then appends to this same vector, so the table's SYSDISC entry grows in
				// place; with no SYSDISC key, the new empty vector is filled and stored under
				// SYSDISC.
				flexVector = (Vector<SummaryData>)discountsByTypeTable.get("SYSDISC");
			}

			// add them all to the list
			flexVector.addAll(flexGroup);
			discountsByTypeTable.remove("FlexGroup");
			discountsByTypeTable.put("SYSDISC", flexVector);
		}
		
		// Sections come out in Hashtable enumeration order, not sorted.
		Enumeration<String> keys = discountsByTypeTable.keys();
		
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement();
			String sectionText = sectionBlock;
			sectionText = Utility.replaceDataTag(sectionText, "SectionName", getDiscountTypeLabel(key));
			
			Vector<SummaryData> summaries = (Vector<SummaryData>)discountsByTypeTable.get(key);
			
			j = summaries.size();
			
			StringBuilder lineBuilder = new StringBuilder();
			// Reset for each section while total keeps running; sections with lines of 2.00 and
			// 3.50 and one of 1.00 show 5.50 and 1.00, with a report total of 6.50.
			sectionTotal = 0.0;
			
			for(i  = 0; i < j; i++)
			{
				SummaryData data = summaries.get(i);
				String line = sectionLineBlock;
				
				// add the line description
				line = Utility.replaceDataTag(line, "Description", data.type);
				
				// add the total
				line = Utility.replaceDataTag(line, "DiscountAmount", currencyFormatter.format(data.total));
				
				sectionTotal += data.total;
				total += data.total;
				
				lineBuilder.append(line);
			}
			
			sectionText = Utility.replaceDataTag(sectionText, "SectionTotal", currencyFormatter.format(sectionTotal));
			// The filled lines replace SectionLine inside this section's copy, so each section
			// holds only its own lines.
			sectionText = Utility.replaceBlock(sectionText, "SectionLine", lineBuilder.toString());
			
			sb.append(sectionText);
		}

		// ReportTotal is the sum over every line of every section, merged FlexGroup lines
		// included.
		html = Utility.replaceDataTag(html, "ReportTotal", currencyFormatter.format(total));
		html = Utility.replaceBlock(html, "SectionBlock", sb.toString());

		// We must also replace the Errors block
		html = Utility.replaceDataTag(html, "Errors", "");
	
        // See if we're writing to a socket.  If so, send the web-page
        if(export == false)
            core.getWebServer().sendHtmlResponse(socket, html, true, true);

        // Both modes write the same html; export uses an .xml name, and a write failure goes to
        // raiseException while the method still returns true.
        if(export == true)
        {
            reportFileName = core.getWebServer().getReportPath() +  "discounts_summary_report.xml";
        }
        else
        {
            reportFileName = core.getWebServer().getReportPath() +  "discounts_summary_report.html";
        }

        try
        {
            MilaRa.Utility.writeXml(reportFileName, html);
        }
        catch(IOException e)
        {
            core.raiseException(e);
        }

        return true;
    }
	
	/**
	 * Maps a table key to a localized section name; any key other than Comps, Discount or SYSDISC
	 * is shown as User & Customer.
	 */
	String getDiscountTypeLabel(String value)
	{
		if(value.equals("Comps"))
		{
			return core.getLiteral("Comps");		
		}
		
		if(value.equals("Discount"))
		{
			return core.getLiteral("Sale Discount");		
		}

		if(value.equals("SYSDISC"))
		{
			return core.getLiteral("System");		
		}
		
		return core.getLiteral("User & Customer");		
	}
}
