/*
 * Serves the company settings page. Once the decrypted password checks out, handle loads the
 * company, gratuity and pricing setups and the serial number from the core into fields. It applies
 * a posted save to those objects and renders the template from them. saveCompanyInfo changes the
 * loaded objects in place and writes them back only when it finds no error, so a rejected save
 * still shows the typed values. getCompanyInfoHtml reads the fields, so handle must fill them
 * first. The error text, the re-encrypted password and an exitPage flag go into their tags.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.CompanySetupInfo;
import QuasaLix.GratuitySetup;
import QuasaLix.POSDataContainer;
import QuasaLix.PricingSetup;
import QuasaLix.TaxCode;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.util.Hashtable;

public class CompanyInformation
{
	ZenveRelWebServerNew webServer;
	ServerCore core;
	Socket socket;
	String path;
	Hashtable parameters;

	CompanySetupInfo companySetup = null;
	GratuitySetup gratuitySetup = null;
	PricingSetup pricingSetup = null;
	String serialNumber = null;

	public CompanyInformation(ZenveRelWebServerNew webserver, ServerCore core, Socket socket, String path, Hashtable parameters)
	{
		this.webServer = webserver;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

	public void handle()
	{
		String passwordParm = (String)parameters.get("password");

		String checkPassword = webServer.decryptData(passwordParm);

		// Check the password
		if (webServer.validPassword(checkPassword))
		{
			companySetup = core.getCompanySetup();
			gratuitySetup = core.getGratuitySetup();
			pricingSetup = core.getPricingSetup();
			serialNumber = core.getSerialNumber();

			// Set into the exitPage tag as text; it stays false when no save was posted or when
			// the save found an error.
			String exitPage = "false";
			String errorMessage = "";

			String saveParm = (String)parameters.get("save");
			if (saveParm != null)
			{
				errorMessage = saveCompanyInfo(parameters);
				if (errorMessage.isEmpty())
				{
					exitPage = "true";
				}
			}

			String companyInfoHTML = getCompanyInfoHtml();

			String outputHtml = Utility.replaceDataTag(companyInfoHTML,"Password",webServer.encryptData(checkPassword));
			outputHtml = Utility.replaceDataTag(outputHtml,"ErrorMessage",errorMessage);
			outputHtml = Utility.replaceDataTag(outputHtml,"exitPage", exitPage);
			webServer.sendResponse(socket, outputHtml);
		}
		else
		{
			webServer.sendInvalidLoginPage(socket);
		}
	}

	private String getCompanyInfoHtml()
	{
		String outputHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

		// Numbers go in as plain text, while the free-text fields below pass through escapeHtml
		// first.
		outputHtml = Utility.replaceDataTag(outputHtml, "nextTransaction", "" + companySetup.transactionNumber);
		outputHtml = Utility.replaceDataTag(outputHtml, "nextInvoice", "" + companySetup.invoiceNumber);
		outputHtml = Utility.replaceDataTag(outputHtml, "priceLimit", "" + pricingSetup.priceLimit);
		outputHtml = Utility.replaceDataTag(outputHtml, "quantityLimit", "" + pricingSetup.quantityLimit);
		outputHtml = Utility.replaceDataTag(outputHtml, "tenderSummaryAcct", escapeHtml("" + companySetup.tenderSummaryAcct));
		outputHtml = Utility.replaceDataTag(outputHtml, "qbClassExports", escapeHtml("" + companySetup.qbClassExports));
		outputHtml = Utility.replaceDataTag(outputHtml, "siteName", escapeHtml("" + companySetup.siteName));

		// Each yes/no setting fills two tags, one per radio button, so exactly one of the pair
		// gets checked.
		if (gratuitySetup.sendTips)
		{
			outputHtml = Utility.replaceDataTag(outputHtml, "sendTipsYesChecked", "checked");
			outputHtml = Utility.replaceDataTag(outputHtml, "sendTipsNoChecked", "");
		}
		else
		{
			outputHtml = Utility.replaceDataTag(outputHtml, "sendTipsYesChecked", "");
			outputHtml = Utility.replaceDataTag(outputHtml, "sendTipsNoChecked", "checked");
		}
		outputHtml = Utility.replaceDataTag(outputHtml, "creditCardLimit", "" + companySetup.creditCardLimit);

		// Price columns run from 1 to 5, and only the tag matching priceColumn gets selected. A
		// priceColumn of 3 selects selectedPrice3 and blanks the other four. A value outside 1 to
		// 5 selects none.
		for (int i = 1; i <= 5; i++)
		{
			String selectedPrice = "selectedPrice" + i;
			if (pricingSetup.priceColumn == i)
			{
				outputHtml = Utility.replaceDataTag(outputHtml, selectedPrice, "selected");
			}
			else
			{
				outputHtml = Utility.replaceDataTag(outputHtml, selectedPrice, "");
			}
		}

		if (gratuitySetup.tipsHandling)
		{
			outputHtml = Utility.replaceDataTag(outputHtml, "gratuityYesChecked", "checked");
			outputHtml = Utility.replaceDataTag(outputHtml, "gratuityNoChecked", "");
		}
		else
		{
			outputHtml = Utility.replaceDataTag(outputHtml, "gratuityYesChecked", "");
			outputHtml = Utility.replaceDataTag(outputHtml, "gratuityNoChecked", "checked");
		}
		outputHtml = Utility.replaceDataTag(outputHtml, "includeTipLimit", "" + gratuitySetup.includeTipLimit);
		// An includeTipLimit of -1 checks the always-tip yes button. Any other value, zero
		// included, checks no, while the raw number still fills the includeTipLimit tag.
		if (gratuitySetup.includeTipLimit == -1)
		{
			outputHtml = Utility.replaceDataTag(outputHtml, "alwaysTipYesChecked", "checked");
			outputHtml = Utility.replaceDataTag(outputHtml, "alwaysTipNoChecked", "");
		}
		else
		{
			outputHtml = Utility.replaceDataTag(outputHtml, "alwaysTipYesChecked", "");
			outputHtml = Utility.replaceDataTag(outputHtml, "alwaysTipNoChecked", "checked");
		}

		outputHtml = Utility.replaceDataTag(outputHtml, "serialNumber", escapeHtml(serialNumber));

		StringBuilder options = new StringBuilder();
		// Labels are looked up through getLiteral. The array index is the hour of the day, so
		// index 0 is midnight and index 13 is 1PM.
		String[] timeOptions = {core.getLiteral("12AM"),
							    core.getLiteral("1AM"),
	                            core.getLiteral("2AM"),
	                            core.getLiteral("3AM"),
	                            core.getLiteral("4AM"),
	                            core.getLiteral("5AM"),
	                            core.getLiteral("6AM"),
	                            core.getLiteral("7AM"),
	                            core.getLiteral("8AM"),
	                            core.getLiteral("9AM"),
	                            core.getLiteral("10AM"),
	                            core.getLiteral("11AM"),
	                            core.getLiteral("12PM"),
	                            core.getLiteral("1PM"),
	                            core.getLiteral("2PM"),
	                            core.getLiteral("3PM"),
	                            core.getLiteral("4PM"),
	                            core.getLiteral("5PM"),
	                            core.getLiteral("6PM"),
	                            core.getLiteral("7PM"),
	                            core.getLiteral("8PM"),
	                            core.getLiteral("9PM"),
	                            core.getLiteral("10PM"),
	                            core.getLiteral("11PM")};

		// Builds 24 options whose value is the hour from 0 to 23; for a dayStartTime of 6, the
		// seventh option, labeled 6AM, is marked selected.
		for (int i = 0; i < 24; i++)
		{
			options.append("<option value=\"" + i);
			if (companySetup.dayStartTime == i)
			{
				options.append("\" selected>");
			}
			else
			{
				options.append("\">");
			}

			options.append(timeOptions[i]);
			options.append("</option>");
		}

		// Day Start Time
		outputHtml = Utility.replaceDataTag(outputHtml, "dayStartTimeOptions", options.toString());

		// Sales Tax Code
		options = new StringBuilder();
		// For country US the choices come from the tax codes; for any other country they come from
		// the VAT codes. The saved salesTaxCode is matched the same way in both lists.
		if (core.getCountry().equalsIgnoreCase("US"))
		{
			POSDataContainer taxCodes = core.getTaxCodes();
			// A null list leaves the options empty, so the tag is filled with no choices.
			if (taxCodes != null)
			{
				int size = taxCodes.size();
				for (int i = 0; i < size; i++)
				{
					TaxCode taxCode = (TaxCode)taxCodes.get(i);
					options.append("<option value=\"" + escapeHtml(taxCode.code));
					// This is an exact match, so only the code equal to the saved code is
					// marked selected. For example, a saved "ST" marks "ST" but not "STX".
					if (taxCode.code.equals(companySetup.salesTaxCode))
					{
						options.append("\" selected>");
					}
					else
					{
						options.append("\">");
					}

					options.append(escapeHtml(taxCode.code));
					options.append("</option>");
				}
			}
		}
		else
		{
			POSDataContainer vatCodes = core.getVatCodes();
			if (vatCodes != null)
			{
				int size = vatCodes.size();
				for (int i = 0; i < size; i++)
				{
					ValueAddedTax vatCode = (ValueAddedTax)vatCodes.get(i);
					options.append("<option value=\"" + escapeHtml(vatCode.code));
					// Same exact, case-sensitive match as in the tax code list.
					if (vatCode.code.equals(companySetup.salesTaxCode))
					{
						options.append("\" selected>");
					}
					else
					{
						options.append("\">");
					}

					options.append(escapeHtml(vatCode.code));
					options.append("</option>");
				}
			}
		}

		outputHtml = Utility.replaceDataTag(outputHtml, "taxCodeOptions", options.toString());

		return outputHtml;
	}

	/**
	 * Turns &, <, >, " and ' into HTML entities and copies all other characters; null is returned
	 * as null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return text;
		}

		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * A field changes only when its parameter was posted. Empty text mostly becomes zero, but the
	 * price column becomes 1. After the transaction number, each later check sets the message only
	 * while it is still empty, so the first of those errors is kept.
	 */
	private String saveCompanyInfo(Hashtable parmTable)
	{
		String errorMessage = "";

		if (companySetup != null)
		{
			String nextTransaction = (String)parmTable.get("nextTransaction");
			if (nextTransaction != null)
			{
				if (nextTransaction.isEmpty())
				{
					companySetup.transactionNumber = 0;
				}
				else
				{
					try
					{
						// Non-numeric text leaves transactionNumber at its loaded value and sets
						// the error. The range check below may then set the same message again.
						companySetup.transactionNumber = Integer.valueOf(nextTransaction);
					}
					catch (NumberFormatException e)
					{
						errorMessage = core.getLiteral("Invalid Transaction Number, must be greated than") + " " + companySetup.lastTransactionNumber;
					}
				}

				// The next transaction number must exceed the last one used. With
				// lastTransactionNumber 500, 500 is rejected and 501 is accepted. Empty text
				// becomes 0, which fails whenever lastTransactionNumber is 0 or more.
				if (companySetup.transactionNumber <= companySetup.lastTransactionNumber)
				{
					errorMessage = core.getLiteral("Invalid Transaction Number, must be greated than") + " " + companySetup.lastTransactionNumber;
				}
			}
			
			String nextInvoice = (String)parmTable.get("nextInvoice");
			if (nextInvoice != null)
			{
				if (nextInvoice.isEmpty())
				{
					companySetup.invoiceNumber = 0;
				}
				else
				{
					try
					{
						companySetup.invoiceNumber = Integer.valueOf(nextInvoice);
					}
					catch (NumberFormatException e)
					{
						// Keeps an earlier transaction error instead of overwriting it.
						if (errorMessage.isEmpty())
						{
							errorMessage = core.getLiteral("Invalid Invoice Number, must be greated than") + " " + companySetup.lastInvoiceNumber;
						}
					}
				}

				// Same rule as for transactions: the invoice number must be greater than
				// lastInvoiceNumber, or the error is set when none is set yet.
				if (companySetup.invoiceNumber <= companySetup.lastInvoiceNumber)
				{
					if (errorMessage.isEmpty())
					{
						errorMessage = core.getLiteral("Invalid Invoice Number, must be greated than") + " " + companySetup.lastInvoiceNumber;
					}
				}
			}

			// Text fields are copied as posted, empty text included, so a blanked form field
			// clears the stored value.
			String tenderSummaryAcct = (String)parmTable.get("tenderSummaryAcct");
			if (tenderSummaryAcct != null)
			{
				companySetup.tenderSummaryAcct = tenderSummaryAcct;
			}

			String qbClassExports = (String)parmTable.get("qbClassExports");
			if (qbClassExports != null)
			{
				companySetup.qbClassExports = qbClassExports;
			}

			String siteName = (String)parmTable.get("siteName");
			if (siteName != null)
			{
				companySetup.siteName = siteName;
			}

			String creditCardLimit = (String)parmTable.get("creditCardLimit");
			if (creditCardLimit != null)
			{
				if (creditCardLimit.isEmpty())
				{
					companySetup.creditCardLimit = 0.0;
				}
				else
				{
					// Amounts are parsed with a #.## RegionalDecimalFormat through
					// convertRegionalTextToDecimal; empty text was already mapped to 0.0 above.
					RegionalDecimalFormat numberFormat = new RegionalDecimalFormat("#.##");

					companySetup.creditCardLimit = numberFormat .convertRegionalTextToDecimal(numberFormat, creditCardLimit);
				}
			}

			String dayStartTime = (String)parmTable.get("dayStartTime");
			if (dayStartTime != null)
			{
				if (dayStartTime.isEmpty())
				{
					companySetup.dayStartTime = 0;
				}
				else
				{
					// The posted value is expected to be an option value from the hour list built
					// in getCompanyInfoHtml, 0 to 23.
					companySetup.dayStartTime = Integer.valueOf(dayStartTime);
				}
			}

			String defaultTaxCode = (String)parmTable.get("defaultTaxCode");
			// An empty tax code is ignored, so the saved code is kept rather than cleared.
			if (defaultTaxCode != null && !defaultTaxCode.isEmpty())
			{
				companySetup.salesTaxCode = defaultTaxCode;
			}
		}

		if (pricingSetup != null)
		{
			String priceColumn = (String)parmTable.get("priceColumn");
			if (priceColumn != null)
			{
				if (priceColumn.isEmpty())
				{
					// An empty price column falls back to column 1, the lowest of the five columns
					// the page offers.
					pricingSetup.priceColumn = 1;
				}
				else
				{
					pricingSetup.priceColumn = Integer.valueOf(priceColumn);
				}
			}

			String priceLimit = (String)parmTable.get("priceLimit");
			if (priceLimit != null)
			{
				if (priceLimit.isEmpty())
				{
					pricingSetup.priceLimit = 0.0;
				}
				else
				{
					RegionalDecimalFormat numberFormat = new RegionalDecimalFormat("#.##");

					pricingSetup.priceLimit = numberFormat .convertRegionalTextToDecimal(numberFormat, priceLimit);
				}
			}

			String quantityLimit = (String)parmTable.get("quantityLimit");
			if (quantityLimit != null)
			{
				if (quantityLimit.isEmpty())
				{
					pricingSetup.quantityLimit = 0.0;
				}
				else
				{
					RegionalDecimalFormat numberFormat = new RegionalDecimalFormat("#.##");

					pricingSetup.quantityLimit = numberFormat .convertRegionalTextToDecimal(numberFormat, quantityLimit);
				}
			}
		}

		if (gratuitySetup != null)
		{
			String sendTips = (String)parmTable.get("sendTips");
			if (sendTips != null)
			{
				// Only the exact text 1 means yes; any other posted value means no.
				gratuitySetup.sendTips = sendTips.equals("1");
			}

			String gratuityYesNo = (String)parmTable.get("gratuityYesNo");
			if (gratuityYesNo != null)
			{
				gratuitySetup.tipsHandling = gratuityYesNo.equals("1");
			}

			String includeTipLimit = (String)parmTable.get("includeTipLimit");
			if (includeTipLimit != null)
			{
				if (includeTipLimit.isEmpty())
				{
					gratuitySetup.includeTipLimit = 0;
				}
				else
				{
					try
					{
						gratuitySetup.includeTipLimit = Integer.valueOf(includeTipLimit);
					}
					catch (NumberFormatException e)
					{
						if (errorMessage.isEmpty())
						{
							errorMessage = core.getLiteral("Invalid Tip Limit");
						}
					}
				}
			}
		}

		String agreeCheckbox = (String)parmTable.get("agreeCheckbox");
		// The serial number is written only when agreeCheckbox was posted as on and the trimmed
		// text is not blank. It is written at once, even when another field has an error.
		if (agreeCheckbox != null && agreeCheckbox.equals("on"))
		{
			String serialNumber = (String)parmTable.get("serialNumber");
			if (serialNumber != null && !serialNumber.trim().isEmpty())
			{
				core.updateSerialNumber(serialNumber.trim());
			}
		}

		// The setups are saved only when no error was found, and each one is skipped if the core
		// returned null for it in handle.
		if (errorMessage.isEmpty())
		{
			// Update the database
			if (companySetup != null)
			{
				core.updateCompanySetup(companySetup);
			}
	
			if (pricingSetup != null)
			{
				core.updatePricingSetup(pricingSetup);
			}
	
			if (gratuitySetup != null)
			{
				core.updateGratuitySetup(gratuitySetup);
			}
		}

		return errorMessage;
	}
}
