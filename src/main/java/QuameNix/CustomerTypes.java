/*
 * Builds the customer types report. loadData fetches the receipt setup and the transactions for a
 * reset or date range, filtered to the chosen customer types. getReportHtml groups those
 * transactions into a count and total per customer type, then fills a template with the run date,
 * range text, company details, one row per type, grand totals and optional chart data. It sends
 * the page over the socket when not exporting and writes it to a report file in both modes.
 * Callers must run initialize, then setByReset or setByDates and any filters, then loadData, then
 * getReportHtml, because each step reads fields set by the one before.
 */
package QuameNix;

import MilaRa.CustomerTypeReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CustomerTypes implements CustomerTypeReportObject
{
	/**
	 * Running aggregate for one customer type; getReportHtml updates the stored instance in place
	 * as more transactions of that type are seen.
	 */
	public class CustomerTypeData
	{
		public int transactionCount;
		public double totalAmount;
		
		public CustomerTypeData(int nCount, double nTotal)
		{
			this.transactionCount = nCount;
			this.totalAmount = nTotal;
		}
	};
	
	/**
	 * Base template name; getReportHtml appends .tml for export or .tmpl for the web page.
	 */
	static final String template = "customer_types";
    
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    Vector<Transaction> transactions = null;
    /**
     * Chooses the range text: true prints the reset's till and sequence, while false formats
     * fromDate and thruDate, which must then be non-null.
     */
    boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
    String html = "";
    boolean export = false;
    String reportFileName = "";
    /**
     * Null means no filter, which loadData turns into the single entry ALL.
     */
    String[] customerTypes = null;
	boolean showGraphs = false;


    public CustomerTypes()
    {

    }

    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }

    public String getReportFileName()
    {
        return reportFileName;
    }

    /**
     * Only stores the reset and switches the mode; fromDate and thruDate keep whatever they held,
     * and loadData still copies them into the query options.
     */
    public void setByReset(Reset reset)
    {
        this.reset = reset;
        byReset = true;
    }

    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;
    }
    
 	public void setLocations(String locations)
 	{
 	}

	/**
	 * Splits on semicolons, so "A;B" gives two types and "A;;B" keeps an empty middle entry, while
	 * String.split drops trailing empties ("A;" gives one type); null or empty clears the filter.
	 */
	public void setCustomerTypes(String customerTypeList)
	{
		if(customerTypeList == null || customerTypeList.isEmpty())
		{
			customerTypes = null;
		}
		else
		{
			customerTypes = customerTypeList.split(";");
		}
	}

	public void setShowGraphs(boolean showGraphs)
	{
		this.showGraphs = showGraphs;
	}

    public void loadData()
    {
        // The setup may come back null; getReportHtml then fills every company tag with an empty
        // string.
        companyInfo = this.core.getReceiptPrintSetup();

        TransactionReportOptions options = new TransactionReportOptions();
        options.fromDate = fromDate;
        options.thruDate = thruDate;
        options.reset = reset;
        if(customerTypes != null)
        {
        	// Copies the array into a mutable list, so the options do not share the customerTypes
        	// array.
        	options.customerTypes = new ArrayList<String>(Arrays.asList(customerTypes));
        }
        else
        {
            options.customerTypes = new ArrayList<String>();
        	options.customerTypes.add("ALL");
        }

        // The result may be null or empty; getReportHtml replaces either with an empty vector
        // before grouping.
        transactions = core.getTransactionData(options);
    }

    public boolean getReportHtml()
    {
		String labelsLine, fillColorLine;
		int i, count;
		double totalAmount = 0.0;
		int totalTransactions = 0;

        if(transactions == null || transactions.isEmpty())
        	transactions = new Vector<Transaction>();


        // Maps customer type to its running count and total; a Hashtable enumerates keys in no set
        // order, so rows are not sorted.
        Hashtable<String, CustomerTypeData> typeTable = new Hashtable<String, CustomerTypeData>();

        count = transactions.size();
        for(i = 0; i < count; i++)
        {
			Transaction transaction = transactions.get(i);
			
			// only transactions with a customer code are counted
			if(transaction.customerCode != null)
	        {
				// Example: two counted transactions of one type with totals 5.00 and 7.50 end as
				// count 2 and total 12.50; the first sighting stores this new object with count 1.
				CustomerTypeData td = new CustomerTypeData(1, transaction.total);
				if(!typeTable.containsKey(transaction.customerType))
				{
					typeTable.put(transaction.customerType, td);
				}
				else
				{
					CustomerTypeData data = typeTable.get(transaction.customerType);
					data.transactionCount += 1;
					data.totalAmount += td.totalAmount;
					typeTable.put(transaction.customerType, data);
				}
	        }
        }

        // Export reads the .tml template and web output reads .tmpl; a null template returns false
        // before anything is sent or written.
        if(export)
        {
        	html = core.getWebServer().getTemplateHtml(template + ".tml");
		}
		else
		{
        	html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		}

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

        if(byReset == true)
        {
            dateRangeText = "For Till " + reset.till + " Sequence " + reset.sequence;
        }
        else
        {
            dateRangeText = "From " + dateFormatter2.format(fromDate);
            dateRangeText += " Through ";
            dateRangeText += dateFormatter2.format(thruDate);
        }

        html = Utility.replaceDataTag(html, "Range", dateRangeText);


        // The number and date patterns live in template blocks, so they are read before those
        // blocks are blanked below, which keeps the pattern text out of the output.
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

		// row template for each customer type
        String transactionsBody = Utility.getDataBlockContents("CustomerTypeBlock", html), newTransactionsBody = "";

        // Each type's filled copy of the row template is appended here, and the whole string later
        // replaces CustomerTypeBlock; with no types the block becomes empty.
        StringBuilder bodyBuilder = new StringBuilder();
        if(!typeTable.isEmpty())
        {
			Enumeration<String> e = typeTable.keys();
			while(e.hasMoreElements())
			{
				String customerType = e.nextElement();
				// Starts from the unfilled row template each time, because every replaceDataTag
				// returns a new string and the template must keep its tags for the next type.
				newTransactionsBody = transactionsBody;
			
				newTransactionsBody = Utility.replaceDataTag(newTransactionsBody, "CustomerType", customerType);
				
				CustomerTypeData data = typeTable.get(customerType);
						
				newTransactionsBody = Utility.replaceDataTag(newTransactionsBody, "TransactionCount", quantityFormatter.format(data.transactionCount));
				newTransactionsBody = Utility.replaceDataTag(newTransactionsBody, "TransactionTotal", currencyFormatter.format(data.totalAmount));
				
				bodyBuilder.append(newTransactionsBody);
				
				// Grand totals are summed from the rows as they render, so ReportCount and
				// ReportTotal match the printed rows.
				totalTransactions += data.transactionCount;
				totalAmount += data.totalAmount;
			}
        }

        html = Utility.replaceBlock(html, "CustomerTypeBlock", bodyBuilder.toString());
		
		html = Utility.replaceDataTag(html, "ReportCount", quantityFormatter.format(totalTransactions));
		html = Utility.replaceDataTag(html, "ReportTotal", currencyFormatter.format(totalAmount));




		// We must also replace the Errors block
		html = Utility.replaceDataTag(html, "Errors", "");

        // Chart data is built only when graphs are requested and at least one type exists;
        // otherwise the chart tags are blanked and the chart is hidden with display: none.
        if(showGraphs && !typeTable.isEmpty())
        {
			// Ten colours used in turn; k goes back to 0 after index 9, so the eleventh type
			// reuses the first colour.
			String[] chartColors	= new String[] {"#6495ED", "#DAA520", "#DC143C", "#2E8B57", "#708090", "#8B4513", "#000080", "#3CB371", "#FA8072", "#4B0082"};
			String it1 = "", labelsArray = "", colorsArray = "", dataArray = "";
			int k = 0;
	        Enumeration<String> e = typeTable.keys();
			
			while(e.hasMoreElements())
			{
				// Labels, colours and values are appended in the same iteration, so the three
				// arrays stay aligned by position.
				String customerType = e.nextElement();

				// build the labels array	
				if(labelsArray.length() == 0)
					labelsArray += "'" + customerType + "'";
				else
					labelsArray += ", '" + customerType + "'";
				
				// build the colors array		
				it1 = chartColors[k];
				if(colorsArray.length() == 0)
					colorsArray += "'" + it1 + "'";
				else
					colorsArray += ", '" + it1 + "'";

				// build the data array		
				CustomerTypeData data = typeTable.get(customerType);
				// Plots the absolute total, so a type totalling -3.00 shows a bar of 3.00, while
				// its table row keeps the sign.
				if(dataArray.length() == 0)
					dataArray += currencyFormatter.format(Math.abs(data.totalAmount));
				else
					dataArray += ", " + currencyFormatter.format(Math.abs(data.totalAmount));

				k++;
				
				// start over with the first color
				if(k > 9)
					k = 0;
			}
    
			// Assembles the text placed in BarChartData: a labels array and one dataset holding
			// the colours, a white stroke and the values.
			labelsLine = "labels: [" + labelsArray + "],\r\n";
			fillColorLine = "  fillColor: [" + colorsArray + "],\r\n";
			it1 = "  data: [" + dataArray + "]\r\n";
			transactionsBody = labelsLine + "datasets:\r\n[{\r\n" + fillColorLine + "  strokeColor: '#FFFFFF', \r\n" + it1 + "}]";

			html = Utility.replaceDataTag(html, "BarChartData", transactionsBody);
			html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
        }
        else
        {
			html = Utility.replaceDataTag(html, "BarChartData", "");        
			html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");        
        }

        
        // See if we're writing to a socket.  If so, send the web-page    
        if(!export)
        	core.getWebServer().sendHtmlResponse(socket, html, true, true);
        
        // Both modes write the finished page to the report path; export uses an .xml name to match
        // the .tml template.
        if(export)
        {
            reportFileName = core.getWebServer().getReportPath() +  "customer_types.xml";
        }
        else
        {
            reportFileName = core.getWebServer().getReportPath() +  "customer_types.html";
        }
        
        // A write failure is handed to raiseException, and the method still returns true.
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
    
}
