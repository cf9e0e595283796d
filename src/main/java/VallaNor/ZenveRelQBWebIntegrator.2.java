package VallaNor;
import QuasaRen.ReceivingSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuameNix.EmployeeTimeCalculator;

import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.TenderCode;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ZenveRelQBWebIntegrator implements ServerObject,VallaNorBase
{
	private Hashtable liveInvoiceInfoHashtable;
	/**
	 * Keyed by action name: "ItemQuery", "CustomerQuery" or "ListDeletedQuery".
	 */
	private Hashtable lastUpdatedTimestampsByAction;
	/**
	 * Keyed by email type plus the hour in yyyyMMddHH form.
	 */
	private Hashtable emailedErrors;
	private ServerCore core;
	private String companyFilePath;
	private String productName;
	private WebConnectorRequest currentRequest;

	double roundDoubleToFourPlaces(double value)
	{
		// Scales by 100000, so the result keeps five decimal places: 1.234567 becomes 123456.7,
		// rounds to 123457 and returns 1.23457.
		long newValue = Math.round(value * 100000);
		Double localDouble = new Double(newValue);
		return localDouble / 100000;
	}
	
	void loadLiveInvoicesInfo()
	{
		String xml = Utility.getXml("LiveAccountingInfo.xml");
		// A missing or empty file leaves both tables untouched.
		if (xml == null || xml.isEmpty())
			return;
		String itemUpdate = Utility.getElement("LastItemsUpdated", xml);
		String custUpdate = Utility.getElement("LastCustomersUpdated", xml);
		String deletedUpdate = Utility.getElement("LastCustomersDeletedUpdated", xml);
		// Timestamps must be in Timestamp.valueOf form (yyyy-mm-dd hh:mm:ss); an unparseable value
		// is ignored.
		if (!itemUpdate.isEmpty())
			try{
				Timestamp time = Timestamp.valueOf(itemUpdate);
				lastUpdatedTimestampsByAction.put("ItemQuery", time);
			}
			catch (Exception e){}
		if (!custUpdate.isEmpty())
			try{
				Timestamp time = Timestamp.valueOf(custUpdate);
				lastUpdatedTimestampsByAction.put("CustomerQuery", time);
			}
			catch (Exception e){}
		if (!deletedUpdate.isEmpty())
			try{
				Timestamp time = Timestamp.valueOf(deletedUpdate);
				lastUpdatedTimestampsByAction.put("ListDeletedQuery", time);
			}
			catch (Exception e){}
		
		Vector invoices = Utility.getElementList("LiveInvoiceInfo", xml);
		int size = invoices.size();
		for (int i = 0; i < size; i++)
		{
			String invoice = (String)invoices.get(i);
			LiveInvoiceInfo invoiceInfo = new LiveInvoiceInfo(invoice);
			// Invoices are keyed by reference number; a repeated number keeps the last one read.
			liveInvoiceInfoHashtable.put(invoiceInfo.getRefNumber(), invoiceInfo);
		}
	}

	@Override
	public void processHostAccountingResponse(String type, String response) 
	{
	}
	
	@Override	
	public Vector getCompanyInfoList()
	{
		return null;
	}

	String convertSelfClosingTagsToRegularTags(String xmlData)
	{
		try
		{
			Source xmlInput = new StreamSource(new StringReader(xmlData));

			// hold the completed html file in this string
			StringWriter stringWriter = new StringWriter();
			
			Result xmlOutput = new StreamResult(stringWriter);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// Factories that do not support these attributes throw IllegalArgumentException, which
			// is ignored so the transform still runs.
			try
			{
				// do not load external DTDs or stylesheets referenced by the input
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			}
			catch (IllegalArgumentException unsupported)
			{
			}

			Transformer transformer = transformerFactory.newTransformer();

			// The html output method writes empty non-HTML elements as a start and end tag pair
			// rather than "/>". Any failure returns an empty string.
			transformer.setOutputProperty(OutputKeys.METHOD, "html");

			// Transform the xml to html
			transformer.transform(xmlInput, xmlOutput);
			return stringWriter.toString();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		return "";
	}

	void sendEmail(String hresult, String hostMessage)
	{
		String emailType = hresult;
		
		// Grouped hresult codes share one template block per group, and any other code is looked
		// up as its own block name. The "0x80040400" block is used when the template has no
		// matching block.
		if (hresult.equals("0x80040408") || hresult.equals("0x8004040A") || hresult.equals("0x80040417"))
			emailType = "CONNECTION_ERROR";
		else if (hresult.equals("0x80040430") || hresult.equals("0x8004041A"))
			emailType = "PERMISSIONS_ERROR";
						
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHH"); // use hours to allow resend every hour	
		String todaysDate = formatter.format(new java.util.Date());
		
		// The key combines type and hour, so each type is emailed at most once per hour. The key
		// is stored only after sending, so a missing address leads to another attempt on the next
		// call.
		if (emailedErrors.get(emailType + todaysDate) != null) // this error has been emailed this hour
			return;

		ReceiptPrintSetup receiptPrintSetup = this.core.getReceiptPrintSetup();
		if (receiptPrintSetup == null || receiptPrintSetup.companyEmail == null || receiptPrintSetup.companyEmail.isEmpty())
		{
			output("email address not found.");
			return;
		}
		String address = receiptPrintSetup.companyEmail;
		
		String htmlString = this.core.getWebServer().getTemplateHtml("qb_email_messages.tmpl");
		String headerText = Utility.getBlock("Header", htmlString);
		String messageTemplateText = Utility.getBlock(emailType, htmlString);
		if (messageTemplateText.isEmpty())
			messageTemplateText = Utility.getBlock("0x80040400", htmlString);
		String subject = Utility.getBlock("Subject", messageTemplateText);
		String contentText = Utility.getBlock("Content", messageTemplateText);
		String emailText = headerText + contentText;
		emailText = replaceEmailTagsWithValues(emailText, htmlString);
		// The raw code is appended after tag replacement, so it is never read as a placeholder.
		emailText += "<span style=\"font-size: 9px\">Hresult " + hresult + "</span>";
		subject = replaceEmailTagsWithValues(subject, htmlString);

		System.out.println("Emailing " + emailType);
		this.core.sendEmail(emailText, address, subject, "", "");
		emailedErrors.put(emailType + todaysDate, emailType);
	}

	String replaceEmailTagsWithValues(String htmlString, String templateHtml)
	{
		String insertedValue;
		String tagName;
		// Placeholders are written as {Name} and matched ignoring case; unknown names are replaced
		// with an empty string.
		Pattern pt = Pattern.compile("\\{(.*?)\\}");
		// The matcher scans the original text, so values inserted by earlier replacements are not
		// searched for placeholders.
		Matcher mt = pt.matcher(htmlString);
		WebConnectorRequest request = currentRequest;
		
		// Without a current request, an empty request with an empty status is used, so tag lookups
		// never dereference a null request.
		if (request == null)
		{
			request = new WebConnectorRequest("NONE", false);
			request.responseStatus = new ResponseStatus("", "");
		}

		while (mt.find())
		{
			insertedValue = "";
			String placeHolder = mt.group(0);
			tagName = mt.group(1);
			if (tagName.equalsIgnoreCase("CompanyFilePath"))
				insertedValue = companyFilePath;
			else if (tagName.equalsIgnoreCase("Till"))
				insertedValue = request.till;
			else if (tagName.equalsIgnoreCase("Sequence"))
				insertedValue = "" + request.sequence;
			else if (tagName.equalsIgnoreCase("Message"))
				insertedValue = request.responseStatus.statusMessage;
			else if (tagName.equalsIgnoreCase("AdditionalInfo"))
				insertedValue = request.responseStatus.additionalInfo;
			else if (tagName.equalsIgnoreCase("Solution"))
			{
				String errorSolutions = Utility.getBlock("ErrorSolutions", templateHtml);
				insertedValue = Utility.getBlock("" + request.responseStatus.statusCode, errorSolutions);
			}
			else if (tagName.equalsIgnoreCase("ProductName"))
				insertedValue = productName;
			else if (tagName.equalsIgnoreCase("ItemsList"))				
				insertedValue = request.responseStatus.additionalInfo;
			else if (tagName.equalsIgnoreCase("AdjSessionName"))
				insertedValue = request.adjustmentSession.name;
			else if (tagName.equalsIgnoreCase("VendorCode"))
			{
				int size = request.receivingSessions.size();
				for (int i = 0; i < size; i++)
				{
					String vendor = ((ReceivingSession)request.receivingSessions.get(i)).vendor;
					// Each vendor and PO number is followed by a comma, including the last one.
					insertedValue += vendor + ",";
				}
			}
			else if (tagName.equalsIgnoreCase("PoNum"))
			{
				int size = request.receivingSessions.size();
				for (int i = 0; i < size; i++)
				{
					String poNum = ((ReceivingSession)request.receivingSessions.get(i)).poNumber;
					insertedValue += poNum + ",";
				}
			}
			htmlString = Utility.replaceDataTag(htmlString, tagName, insertedValue);
		}
		
		return htmlString;
	}

	String getErrorByCodeSolutionFromHtml(String htmlString, String resultValue)
	{
		String errorSolutions = Utility.getBlock("ErrorSolutions", htmlString);
		return Utility.getBlock(resultValue, errorSolutions);
	}

	@Override
	public void disconnectAuth()
	{
	}

	@Override
	public int getType() 
	{
		return 29;
	}

	@Override
	public void importReset(){}

	// Collects every elementName element in parentData; the attributes of each go into parentContainer.
	private Vector<String> getElementListWithParent(String elementName, String parentData, Vector<Hashtable> parentContainer)
	{
		Vector<String> elements = new Vector<String>();
		int end, begin, lastEnd = 0, slashEnd;
		int nextBegin;
		boolean finished = false;
		while (!finished)
		{
			begin = parentData.indexOf("<" + elementName, lastEnd);
			nextBegin = parentData.indexOf("<" + elementName, begin + 1);
			end = parentData.indexOf("</" + elementName + ">", begin);
			slashEnd = parentData.indexOf("/>", begin);
			// An element counts as self-closing when "/>" comes before the next closing tag, or
			// when no later element of the same name follows. With no "/>" after it at all, it is
			// never self-closing.
			boolean selfClosingTag = slashEnd < end || nextBegin == -1;
			if (slashEnd == -1)
				selfClosingTag = false;
			if (selfClosingTag)
				end = slashEnd;
			lastEnd = end;
			if (begin >= 0 && end > begin)
			{
				int tagEnd = slashEnd;
				if (!selfClosingTag)
					tagEnd = parentData.indexOf(">", begin);
				if (tagEnd > begin)
				{
					Hashtable<String, String> attributes = new Hashtable<String, String>();
					String elementData = parentData.substring(begin + 1 + elementName.length(), tagEnd);
					// Attributes are split on spaces, so a value containing spaces arrives in
					// pieces, and pieces without "=" are joined back onto the previous key. For
					// example, ` Name="Big Box" Qty="2"` gives Name -> "Big Box" and Qty -> "2",
					// with the quotes kept.
					String[] items = elementData.split(" ");
					String previousKey = "";
					for (String item : items)
					{
						String[] keyAndValue = item.split("=");
						String value = "";
						if (keyAndValue.length > 1)
						{
							previousKey = keyAndValue[0].trim();
							value = keyAndValue[1];
							// Values containing "N/A" or "n/a" are left out of the attributes.
							if (!value.contains("N/A") && !value.contains("n/a"))
								attributes.put(previousKey, value);
						}
						else if (previousKey != null && previousKey.length() > 0)
						{
							String v = attributes.get(previousKey);
							v += " " + keyAndValue[0];
							if (!v.contains("N/A") && !v.contains("n/a"))
								attributes.put(previousKey, v.trim());
						}
					}
					// One attribute table is added per returned element, in the same order, so
					// both vectors line up by index.
					parentContainer.add(attributes);
					// The element text runs from "<" through "/>", or through the full
					// "</elementName>", so each entry can be parsed again on its own.
					elements.add(parentData.substring(begin, end + (selfClosingTag ? 2 : ("</" + elementName + ">").length())));
				}
			}
			else
				finished = true;
		}
		return elements;
	}

	@Override
	public String getEncryptKey()
	{
		return null;
	}

	@Override
	public boolean isDisableCustomerBalance() 
	{
	  return false;
	}

	@Override
	public String[] getIdAndSecret(String realmId)
	{
	  return null;
	}

	@Override
	public boolean checkExistingRequest()
	{
		return false;
	}

	public class QBDesktopHandler
	{
		class ItemPriceLevel
		{
			String item;
			double amount;
			boolean isPercent;
			
			public ItemPriceLevel(String item, double amount, boolean isPercent)
			{
				this.item = item;
				this.amount = amount;
				this.isPercent = isPercent;
			}
			
			/**
			 * Two item levels are equal when their item names match ignoring case, so list lookups
			 * find an entry by name alone.
			 */
			public boolean equals(Object itemPriceLevel2)
			{
				if (itemPriceLevel2.getClass() != this.getClass())
					return false;
				ItemPriceLevel itemPriceLevel = (ItemPriceLevel)itemPriceLevel2;
				return (itemPriceLevel.item.compareToIgnoreCase(item) == 0);
			}
		};
		class PriceLevel
		{
			boolean isItemBased;
			double amount;
			ArrayList items;
			
			public PriceLevel(boolean isItemBased, ArrayList items, double amount)
			{
				this.isItemBased = isItemBased;
				this.amount = amount;
				// Only item-based levels keep their item list; the others get an empty list and
				// rely on amount.
				if (isItemBased)
					this.items = items;
				else
					this.items = new ArrayList();
			}
		};
		private ServerCore core;
		public boolean error;
		private boolean pretest;
		private boolean allowItemPriceUpdate;
		private String defaultItemSalesAccount;
		boolean isService = false;
		String userDir = null;
		String inventoryAdjustmentsGlAccount = null;
		String newItemAssetAccount = null, newItemCOGSAccount = null;
		double gratuityTotal, autoGratuityTotal, cashTipsTotal;
		public QBDesktopHandler(ServerCore core)
		{
			userDir = System.getProperty("user.dir");
			this.core = core;		
		}
		private String insertSpecial(String text)
		{
			String s = "";
			// Null text yields an empty string.
			if (text == null)
				return s;
			String specialED = "&amp;";
			String specialE = "&";
			String specialE2 = "&apos;";
			String specialE3 = "&quot;";
			String r1 = text.replaceAll(specialED, specialE);
			// Turns &amp; back into & first, so escaped and unescaped text end up the same: "a
			// &amp; b" and "a & b" both give "a &amp; b".
			String r2 = r1.replaceAll(specialE, specialED);
			String r3 = r2.replaceAll("'", specialE2);
			String r4 = r3.replaceAll("\"", specialE3);

			int len = r4.length();
			
			for (int i = 0; i < len; i++)
			{
				char c = r4.charAt(i);
				// Characters above code 150 become numeric references, so "é" (233) is written as
				// "&#233;".
				if (c > 150)
				{
					s += "&#";
					s += new Integer(c).toString();
					s += ";";
				}
				else
					s += c;
			}
			return s;
		}
		boolean qbxmlVersion1 = false;
		boolean qbxmlVersion2 = false;
		boolean qbxmlVersion4 = false;
		boolean qbxmlVersion6 = false;
		int majorVersion = 0;
		int minorVersion = 0;
		
		String defaultArAccount = "Accounts Receivable";
		String countryCode = "";
		String taxItemCode = "POS Sales";
		
		Hashtable customerTypes = null;
		Hashtable glDepartments = new Hashtable();
		public Hashtable sitesHashtable = new Hashtable();
		boolean summarizeAllCashSales = false;		

		String[] payrollItems = null;
		private String pretestCustomers = "";
		private String pretestItems = "";
		private String pretestGL = "";

		ArrayList newCustomers = null;
		String till = "";
		long sequence = 0;
		
		boolean noUpdateQbCustomers = false;
		Hashtable salesTaxCodesTable = null;
		Hashtable vatTotals = new Hashtable();
		String siteDelimiter = "/";
		Hashtable taxRates = new Hashtable();

		boolean usesFullName = true;

		boolean useInvoiceNumber = false;
		boolean usePaymentItems = false;
		Hashtable paymentItemsList = null;
		String itemSKU = "";
		String defaultSalesRep = "";
		String config2 = "";
		
		boolean alwaysAddCustomers = false;
		boolean neverSummarize = false;
		
		boolean missingItemRetry = true;
		boolean allowCashBack = false;
		boolean subtotalItems = false;
		String testResults = "";
		
		Hashtable vendors = null;
		Vector accounts = new Vector();
		Vector otherNames = new Vector();
		Vector itemSalesTaxList = new Vector();
		TenderCode tipsTenderCode = null;
		PriceLevel priceLevel2, priceLevel3, priceLevel4, priceLevel5;
		
		private Hashtable poReferenceTable = new Hashtable();
		private void parsePriceLevels(String remaining)
		{
			boolean finished = false;
			// Input shorter than five characters clears all four price levels.
			if (remaining.length() < 5)
			{
				priceLevel2 = null;
				priceLevel3 = null;
				priceLevel4 = null;
				priceLevel5 = null;
				return;
			}
			while (!finished)
			{
				String priceLevel = getElement("PriceLevelRet", remaining);
				String name = getElement("Name", priceLevel);
				int levelNumber = 0;
				// The level number comes from a "(2)" to "(5)" marker in the name; if several
				// appear, the highest wins.
				if (name.indexOf("(2)") >= 0)
					levelNumber = 2;
				if (name.indexOf("(3)") >= 0)
					levelNumber = 3;
				if (name.indexOf("(4)") >= 0)
					levelNumber = 4;
				if (name.indexOf("(5)") >= 0)
					levelNumber = 5;
				if (levelNumber > 0) // found a valid level
				{
					String levelType = getElement("PriceLevelType", priceLevel);
					// Per-item levels always replace the stored level, while fixed-percentage
					// levels only fill an empty slot. A per-item level is therefore kept whichever
					// order the two arrive in.
					if (levelType.compareTo("PerItem") == 0)
					{
						ArrayList levelItems = getPriceLevelItems(priceLevel);
						if (levelNumber == 2)
							priceLevel2 = new PriceLevel(true, levelItems, 0);
						if (levelNumber == 3)
							priceLevel3 = new PriceLevel(true, levelItems, 0);
						if (levelNumber == 4)
							priceLevel4 = new PriceLevel(true, levelItems, 0);
						if (levelNumber == 5)
							priceLevel5 = new PriceLevel(true, levelItems, 0);
					}
					else
					{
						String fixedPercent = getElement("PriceLevelFixedPercentage", priceLevel);
						double amount = new Double(fixedPercent);
						if (levelNumber == 2 && priceLevel2 == null)
							priceLevel2 = new PriceLevel(false, null, amount);
						if (levelNumber == 3 && priceLevel3 == null)
							priceLevel3 = new PriceLevel(false, null, amount);
						if (levelNumber == 4 && priceLevel4 == null)
							priceLevel4 = new PriceLevel(false, null, amount);
						if (levelNumber == 5 && priceLevel5 == null)
							priceLevel5 = new PriceLevel(false, null, amount);
					}
				}
				int pos = remaining.indexOf("</PriceLevelRet>");
				if (pos < 0)
					finished = true;
				if (pos > 0)
				{
					pos += 17;
					remaining = remaining.substring(pos);
				}
			}

		}

		private ArrayList getPriceLevelItems(String remaining)
		{
			ArrayList priceLevelItems = new ArrayList();
			boolean finished = false;
			while (!finished)
			{
				String priceLevelElement = "PriceLevelPerItemRet";
				String priceLevel = getElement(priceLevelElement, remaining);
				String item = getElement("FullName", priceLevel);
				String price = getElement("CustomPrice", priceLevel);
				String pricePercent = getElement("CustomPricePercent", priceLevel);
				boolean isPercent = false;
				double amount = 0;
				if (pricePercent.length() > 0)
				{
					amount = new Double(pricePercent);
					isPercent = true;
				}
				// When both CustomPrice and CustomPricePercent are present, the fixed price wins
				// and isPercent ends false.
				if (price.length() > 0)
				{
					amount = new Double(price);
					isPercent = false;
				}
				// Entries without a FullName are dropped; an unparseable number throws
				// NumberFormatException to the caller.
				if (item.length() > 0)
					priceLevelItems.add(new ItemPriceLevel(item, amount, isPercent));
				int pos = remaining.indexOf("</" + priceLevelElement + ">");
				if (pos < 0)
					finished = true;
				if (pos > 0)
				{
					pos += priceLevelElement.length() + 3;
					remaining = remaining.substring(pos);
				}
			}
			return priceLevelItems;
		}

		public String addCountry()
		{
			String countryCode2 = "";
			
			// Codes containing "7", such as CA7 and UK7, add no COUNTRY element; if a code
			// contains both CA and UK, UK wins.
			if (this.countryCode.indexOf("CA") >= 0 && this.countryCode.indexOf("7") < 0)
				countryCode2 = "<COUNTRY>CA</COUNTRY>";
			if (this.countryCode.indexOf("UK") >= 0 && this.countryCode.indexOf("7") < 0)
				countryCode2 = "<COUNTRY>UK</COUNTRY>";
			return countryCode2;
		}
		
		public boolean isUS()
		{
			// A null or empty country code counts as US.
			if (this.countryCode == null)
				return true;
			if (this.countryCode.compareToIgnoreCase("US") == 0)
				return true;
			if (this.countryCode.length() == 0)
				return true;
			return false;
		}

		public boolean isUK7()
		{
			return (this.countryCode.compareToIgnoreCase("UK7") == 0);
		}

		public boolean isCA7()
		{
			return (this.countryCode.compareToIgnoreCase("CA7") == 0);
		}

		public void handleException(Exception e)
		{
			StackTraceElement[] stEl = e.getStackTrace();
		    String errorText = e.getLocalizedMessage();
		    int len = stEl.length;
	
		    for (int i = 0; i < len; i++)
		    	errorText += stEl[i] + "\n";

		    e.printStackTrace();
		    // Marks the handler as failed through the public error flag.
		    error = true;
		}

	void handleResult(String result)
	{
		Date date = new Date();
		result = result.toUpperCase();
	}

		void calculateOvertime(Employee employee) 
		{
			try
			{
				GregorianCalendar cal = new GregorianCalendar();
				PayPeriodInfo info = this.core.getPayPeriodInfo();
				Timestamp now = new Timestamp(cal.getTime().getTime());
				long normalStart, normalEnd, totalOT;
				normalEnd = info.periodEnd.getTime();
				// Cast to long before multiplying so the milliseconds cannot overflow int. For
				// example, 14 days gives 14 * 86,400,000 = 1,209,600,000 ms, and 25 days or more
				// would exceed Integer.MAX_VALUE.
				normalStart = normalEnd - (((long)info.periodDuration) * 3600L * 24L * 1000L);
				
				// get daily OT to work
				ArrayList breaks = this.core.getBreaks();
				EmployeeTimeCalculator employeeTimeCalculator = new EmployeeTimeCalculator();
				int normalLevel = -1;
				int overtimeLevel = -1;
				// Reads payLevel1 to payLevel20 by reflection. The first level containing "OT" is
				// the overtime level, and the first non-empty level before it is the normal level.
				// A missing field or a null level throws, is caught below, and abandons the whole
				// calculation.
				for (int pos = 1; pos <= 20; pos++)
				{
					Field field = employee.getClass().getDeclaredField("payLevel" + pos);
					field.setAccessible(true);
					String payLevel = (String)field.get(employee);
					if (payLevel.contains("OT"))
					{
						overtimeLevel = pos;
						break;
					}
					else if (normalLevel == -1 && !payLevel.isEmpty()) // assume first level is non-OT
						normalLevel = pos;
				}
				// With no OT level, overtime is booked at the normal level, which stays -1 if
				// every level is empty.
				if (overtimeLevel == -1) // no OT level found
					overtimeLevel = normalLevel;
					
				if (employee.currentHours > 0)
				{
					ArrayList times = employeeTimeCalculator.getPaidTimeAndOvertime(employee, info, breaks);
					TimeDetail timeDetail, newTimeDetail;
					int i = times.size();

					totalOT = 0;
					
					// Walks details from last to first, so weekly overtime comes out of the latest
					// shifts first.
					while (i > 0)
					{
						timeDetail = (TimeDetail)times.get(i - 1);
						// Only finished, uncanceled shifts that end inside the pay period qualify.
						// Their sent time must also be under one minute past the epoch, which
						// matches the zero timestamp given to the overtime entries created here.
						if (timeDetail.in != null && timeDetail.out != null && !timeDetail.canceled 
								&& timeDetail.out.getTime() <= normalEnd 
								&& timeDetail.out.getTime() >= normalStart 
								&& timeDetail.sent.getTime() < 60000L)
						{
							if (timeDetail.dailyOvertime > 0 || timeDetail.weeklyOvertime > 0)
							{
								newTimeDetail = new TimeDetail();
								
								newTimeDetail.id = -1L;
								newTimeDetail.sent = new Timestamp(0L);
								
								newTimeDetail.in = timeDetail.in;
								newTimeDetail.out = timeDetail.out;
								newTimeDetail.payLevel = overtimeLevel;
								
								// Daily overtime takes precedence; weekly overtime is used only
								// when a shift has no daily overtime.
								if (timeDetail.dailyOvertime > 0)
									newTimeDetail.total = timeDetail.dailyOvertime;
								else
								{
									newTimeDetail.total = timeDetail.weeklyOvertime;
									totalOT += timeDetail.weeklyOvertime;
								}
								employee.times.add(newTimeDetail);
							}
							if (timeDetail.dailyOvertime > 0)
								timeDetail.total = timeDetail.dailyTotal - timeDetail.dailyOvertime;
							else
							{
								// Weekly overtime carries backward. With 3 units pending and a
								// shift of 8, the shift keeps 5 and nothing carries. With 10
								// pending and a shift of 8, 2 remain pending for earlier shifts.
								if (totalOT > timeDetail.dailyTotal)
									totalOT -= timeDetail.dailyTotal;
								else
								{
									timeDetail.total = timeDetail.dailyTotal - totalOT;
									totalOT = 0;
								}
							}
						}
						i--;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
