/*
 * Builds server summary reports and till read/reset reports as filled-in XML text. initialize
 * reads the printer settings and registers the object with the core. Each print method then loads
 * its XML template from external storage and calls loadReportData with a TransactionReportOptions
 * filter. It substitutes the resulting totals into the template's named blocks and data tags
 * through Utility. loadReportData zeroes and refills instance fields and hashtables that both
 * print methods read afterwards, so they hold only the latest report's data. initialize must run
 * first because loading reads core and countryCode.
 */
package Outputs;

import MilaRa.ReportShiftPrinter;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.Company;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Till;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import android.os.Environment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Registered with the core as a shift printer at the end of initialize. getType reports
 * SHIFT_PRINTER, and output passes XML straight to core.input, so the print methods only build
 * text and leave sending it to their caller.
 */
public class ShiftReportPrinter implements ServerObject, ReportShiftPrinter {

    /**
     * Set in initialize. Every data lookup, translated literal, exception report and output goes
     * through it, so no other method can work before initialize has run.
     */
    ServerCore core = null;
	/**
	 * File names, relative to the template folder on external storage, of the templates used by
	 * printServerReport and printReadResetReport. They are read from settings without a default.
	 */
	String serverTemplate = "";
	String readResetTemplate = "";
    public String name = "";
    public String printerName = "";
	int ypos=0;
	Order thisOrder = null;
	ArrayList transactions = null;
	/**
	 * Keyed by item category or item type, as chosen by summarizeByCategory, with one Summary per
	 * key. loadReportData rebuilds it on every call, and both reports read it for the item rows
	 * and the void rows.
	 */
	Hashtable items = null;
	/**
	 * Keyed by tender description. Only transactions without payout lines add rows here, so payout
	 * cash never appears as a tender row.
	 */
	Hashtable tender = null;
	/**
	 * Keyed by tax authority. Each Summary holds the sum of that authority's tax amounts, rounded
	 * to cents one by one.
	 */
	Hashtable taxes = null;
	/**
	 * Used as a set of server ids seen in the loaded transactions, with the same object as key and
	 * value. The read/reset report prints the keys joined by commas.
	 */
	Hashtable servers = null;
	/**
	 * Rebuilt from the CurrencyFormat and QuantityFormat elements of whichever template is being
	 * printed. They stay null until a print method has run, and the second print method replaces
	 * the first one's formats.
	 */
	DecimalFormat currencyFormat = null;
	DecimalFormat quantityFormat = null;
	/**
	 * Fixed two-decimal pattern with a leading minus for negatives, used only for the
	 * foreign-currency figure in tender rows. For example, 35 prints as 35.00 and -12.5 as -12.50.
	 */
	DecimalFormat decimal = new DecimalFormat("#####0.00;-#####0.00");

    int openOrders = 0;
    int guestCount = 0;
    String serverId = "";
	/**
	 * Sum of the $, P and N tender amounts from transactions without payout lines. Payout
	 * transactions feed payoutsTotal instead, and both reports print netCash minus payoutsTotal.
	 */
	double netCash = 0;
	double tenderingTotal = 0;
	/**
	 * tipsTotal and autoGratuity add the negated amounts of status T and A tenders. tipsPaid adds
	 * the amounts of status G card tenders of type C or D. The other-tips line is tipsTotal minus
	 * tipsPaid minus autoGratuity.
	 */
	double tipsTotal = 0;
	double tipsPaid = 0;
	double autoGratuity = 0;
	double itemQuantityTotal = 0;
	double itemTotal = 0;
	double voidQuantityTotal = 0;
	double voidTotal = 0;
	double taxableTotal = 0;
	double nontaxableTotal = 0;
	double taxTotal = 0;
	int creditCardCount = 0;
	int debitCardCount = 0;
	/**
	 * Number of transactions returned for the options, open ones and payout ones included. It also
	 * serves as the denominator of the per-channel check percentages.
	 */
	int transactionCount = 0;
	/**
	 * VAT sums from non-V, non-PAYOUT line items. vatTotal is always vat1Total plus vat2Total, and
	 * openVatTotal is the part coming from transactions that have no invoice date.
	 */
	double vat1Total = 0;
    double vat2Total = 0;
    double vatTotal = 0;
    /**
     * Sum of trans.total for transactions with no dateInvoiced. It is combined with openVatTotal
     * for the open-order figure in the server report.
     */
    double openOrdersTotal = 0;
    double openVatTotal = 0;
    /**
     * Negated amounts of type Y tenders, so a tender of -20 adds 20. It is added into both
     * reports' grand total.
     */
    double customerPayments = 0;
    double compTotal = 0;
    double payoutsTotal = 0;
	/**
	 * Fetched by printReadResetReport for the given till and sequence. When seq is positive, its
	 * startCash and cash fill the cash block.
	 */
	Reset resetInfo = null;
	/**
	 * Parsed in initialize with fallbacks of 8.5 and 11; a negative configured length becomes
	 * 1200.
	 */
	float pageWidth = 8.5f;
	float pageLength = 11f;
    /**
     * Defaults to PC when the setting is missing or empty; getPOSType returns it.
     */
    String posType = "";
    /**
     * The invoice dates of the first and the last invoiced transactions, in the order the data
     * container returns them. They are not a computed minimum and maximum, so the range is only
     * right if the data arrives in date order.
     */
    Date dateFrom = null;
    Date dateThru = null;
	/**
	 * Fetched on each load. Whether it is empty decides if either report prints the comp total
	 * block.
	 */
	POSDataContainer compReasons = null;
	/**
	 * One decimal place; for example, a third of sales prints as 33.3.
	 */
	DecimalFormat percentFormat = new DecimalFormat("0.0");
    /**
     * Absolute value of every non-V Discount line whose total is below zero, so a -3.50 discount
     * adds 3.50.
     */
    double salesDiscountTotal = 0;
    /**
     * Sum of quantity times (originalPrice minus price) over manually changed prices; see the
     * changedPrice filter in loadReportData.
     */
    double priceChangeTotal = 0;
    int dineInCount = 0;
    int dineInGuestCount = 0;
    double dineInTotal = 0;
    int takeOutCount = 0;
    int takeOutGuestCount = 0;
    double takeOutTotal = 0;
    /**
     * Counts tenders with a positive amount and a status other than G, from non-payout
     * transactions only. One transaction paid with two such tenders therefore counts twice.
     */
    int checkCount = 0;
    int deliveryCount = 0;
    int deliveryGuestCount = 0;
    double deliveryTotal = 0;
    /**
     * Sum of the type C and D tender amounts, counted alongside creditCardCount.
     */
    double creditCardTotal = 0;
    /**
     * Taken from core.getCountry in initialize. loadReportData compares it on every tender to
     * decide whether PreTip tenders with status G are skipped.
     */
    String countryCode;

	/**
	 * When true, items are grouped by itemCategory and the category blocks are printed. Otherwise
	 * they are grouped by itemType and the type blocks are printed.
	 */
	boolean summarizeByCategory = false;

    /**
     * Reads the printer's settings table and registers with the core. A null PageWidth or
     * PageLength is first turned into an empty string, which makes parseFloat throw and so falls
     * back to the default size.
     */
    public void initialize(ServerCore core, Hashtable settings) {

		this.core = core;
        printerName = (String) settings.get("Printer");
        name = (String) settings.get("Name");
        String pageWidfth = (String) settings.get("PageWidth");
        String pageLengthSetting = "";

        if (pageWidfth == null) {
            pageWidfth = "";
        }

        pageLengthSetting = (String) settings.get("PageLength");

        if (pageLengthSetting == null) {
            pageLengthSetting = "";
        }

        // An empty or non-numeric string throws NumberFormatException, so a missing setting ends
        // here with the default width.
        try {
            this.pageWidth = Float.parseFloat(pageWidfth);
        } catch (NumberFormatException e) {
            this.pageWidth = 8.5f;
        }

        try {
            this.pageLength = Float.parseFloat(pageLengthSetting);
        } catch (NumberFormatException e) {
            this.pageLength = 11;
        }

        // A length such as -1 switches to 1200. The check runs after parsing, so the fallback of
        // 11 is never affected.
        if (this.pageLength < 0) {
            this.pageLength = 1200;     // Continuous form
        }

        posType = (String) settings.get("POSType");

        if (posType == null || posType.isEmpty()) {
            posType = "PC";
        }

		// No default is applied here. The print methods build the template path from these values
		// as they stand.
		serverTemplate = (String) settings.get("ServerTemplate");
		readResetTemplate = (String) settings.get("ReadResetTemplate");

		// A missing or empty setting means false. Otherwise Boolean.parseBoolean gives true only
		// for the text true in any case, so a value like yes also yields false.
		String setting = (String) settings.get("SummarizeByCategory");
		if( setting == null || setting.length() == 0 )
			summarizeByCategory = false;
		else
			summarizeByCategory = Boolean.parseBoolean(setting);

        // Read once here and used by loadReportData for every tender it examines.
        this.countryCode = core.getCountry();
		// Registration comes last, after every setting above is in place.
		this.core.addToShiftPrinters(this);
    }

	/**
	 * Fetches the transactions for the given options and rebuilds every total, counter and table
	 * from scratch. Each transaction is walked in four passes: discounts over its line items; then
	 * item summaries, channel totals and price changes; then tenders; then taxes. A transaction
	 * with any non-V PAYOUT line is treated as a payout. Its items stay out of the sales totals,
	 * its cash tenders go to payoutsTotal, and it is left out of the tender rows and the channel
	 * counts.
	 */
	private void loadReportData(TransactionReportOptions options) {
		POSDataContainer transactionData;

		// Fetched on each load so the comp block reflects the current comp reasons.
		compReasons = core.getCompReasons();

		transactionData = core.getTransactionData(options);

		// Every accumulator is zeroed because the fields outlive each call. Without this, a second
		// report on the same object would add onto the first report's figures.
		itemQuantityTotal = 0;
		itemTotal = 0;
		tenderingTotal = 0;
		taxableTotal = 0;
		nontaxableTotal = 0;
		taxTotal = 0;
		voidQuantityTotal = 0;
		voidTotal = 0;
		guestCount = 0;
		tipsTotal = 0;
		tipsPaid = 0;
		autoGratuity = 0;
		netCash = 0;
		openOrders = 0;
		creditCardCount = 0;
		debitCardCount = 0;
		vat1Total = 0;
		vat2Total = 0;
		vatTotal = 0;
		openOrdersTotal = 0;
		openVatTotal = 0;
		customerPayments = 0;
		compTotal = 0;
		payoutsTotal = 0;
		salesDiscountTotal = 0;
		priceChangeTotal = 0;
		dineInCount = 0;
		dineInGuestCount = 0;
		dineInTotal = 0;
		takeOutCount = 0;
		takeOutGuestCount = 0;
		takeOutTotal = 0;
		checkCount = 0;
		deliveryCount = 0;
		deliveryGuestCount = 0;
		deliveryTotal = 0;
		creditCardTotal = 0;

		// Fresh tables on each load; reusing the old ones would keep rows from an earlier report
		// or server.
		items = new Hashtable();
		tender = new Hashtable();
		taxes = new Hashtable();
		servers = new Hashtable();
        dateFrom = null;
        dateThru = null;

		transactionCount = transactionData.size();
		for (int i = 0; i < transactionCount; i++) {
			Transaction trans = (Transaction) transactionData.get(i);
			// Transactions without dateInvoiced count as open. Each invoiced one moves dateThru
			// forward, and only the first sets dateFrom.
			if( trans.dateInvoiced == null ) {
				openOrders++;
				openOrdersTotal += trans.total;
			} else {
                dateThru = trans.dateInvoiced;

                if( dateFrom == null ) {
                    dateFrom = trans.dateInvoiced;
                }
            }

			// The containsKey check only avoids rewriting an entry that already exists.
			if( !servers.containsKey(trans.server))
				servers.put(trans.server, trans.server);
			guestCount += trans.guestCount;
			int itemCount = trans.lineItems.size();
			int tenderCount = trans.tendering.size();
			int taxCount = trans.taxes.size();
			// Set during the item pass when any non-V line has item type PAYOUT. The channel,
			// tender and tender-summary logic below read it.
			boolean payOuts = false;

			// Tally up all of the line items
			// for this transaction
			for (int j = 0; j < itemCount; j++) {
				// A separate first pass over the lines. A line counts only when its item type is
				// Discount and its total is below -0.0001, a threshold that ignores rounding noise
				// around zero.
				LineItem lineItem = (LineItem) trans.lineItems.get(j);
				if (!lineItem.status.equalsIgnoreCase("V")) {
					if( lineItem.itemType.equalsIgnoreCase("Discount") && lineItem.total < -.0001) {
						double discountAmount = 0;
						discountAmount = Math.abs(lineItem.total);
						salesDiscountTotal += discountAmount;
					}
				}
			}

			for (int j = 0; j < itemCount; j++) {
				LineItem lineItem = (LineItem) trans.lineItems.get(j);

				if (!lineItem.status.equalsIgnoreCase("V")) {
					Summary summary = null;

					// The grouping key is the category or the type. Hashtable rejects null keys,
					// so lines must carry a non-null key for the chosen grouping.
					if( summarizeByCategory ) {
						summary = (Summary) items.get(lineItem.itemCategory);
					} else {
						summary = (Summary) items.get(lineItem.itemType);
					}

					if (summary == null) {
						summary = new Summary();
					}

					// The name is written on every hit, but it equals the key, so an existing row
					// keeps the same name.
					if( summarizeByCategory )
						summary.name = lineItem.itemCategory;
					else
						summary.name = lineItem.itemType;

					// Row quantity and total include PAYOUT lines and negative-quantity lines.
					// When grouping by type, PAYOUT lines form their own row, which is why the
					// item blocks skip a row named PAYOUT when printing.
					summary.quantity += lineItem.quantity;
					summary.total += lineItem.total;

					// Only non-PAYOUT lines reach the sales, comp, tax base, VAT, void and channel
					// totals.
					if (!lineItem.itemType.equalsIgnoreCase("PAYOUT")) {
						itemTotal += lineItem.total;
						itemQuantityTotal += lineItem.quantity;
						compTotal += lineItem.compAmount;

						// Each sales line lands in exactly one of taxableTotal or nontaxableTotal,
						// so together they always equal itemTotal.
						if(lineItem.taxable )
							taxableTotal += lineItem.total;
						else
							nontaxableTotal += lineItem.total;

						vat1Total += lineItem.vatTax1;
						vat2Total += lineItem.vatTax2;
						vatTotal += lineItem.vatTax1 + lineItem.vatTax2;

						if (trans.dateInvoiced == null) {
							openVatTotal += lineItem.vatTax1 + lineItem.vatTax2;
						}

						// Negative quantities below -0.0001 are tallied as voids. For example,
						// quantity -1 at total -4.00 adds -1 and -4.00 to the void figures, and
						// lowers the row's quantity and total by the same amounts.
						if (lineItem.quantity < -.0001) {
							summary.voidQuantity += lineItem.quantity;
							summary.voidAmount += lineItem.total;
							voidTotal += lineItem.total;
							voidQuantityTotal += lineItem.quantity;
						}

						// A transaction flagged both carry-out and delivery adds to both channel
						// totals. Dine-in gets only lines from transactions with neither flag.
						if( trans.isCarryout )
							takeOutTotal += lineItem.total;

						if( trans.delivery )
							deliveryTotal += lineItem.total;

						if( !trans.isCarryout && !trans.delivery ) {
							dineInTotal += lineItem.total;
						}

					} else {
						payOuts = true;
					}

					// Written back under the same key; for a new Summary this is its first insert.
					if( summarizeByCategory ) {
						items.put(lineItem.itemCategory, summary);
					} else {
						items.put(lineItem.itemType, summary);
					}

					// A price change counts only when changedPrice is non-blank and contains none
					// of the listed source markers. Prices set by those sources therefore stay out
					// of priceChangeTotal. A new marker has to be added to this chain to be
					// excluded.
					if (lineItem.changedPrice != null
							&& !lineItem.changedPrice.trim().isEmpty()
							&& !lineItem.changedPrice
							.contains("System")
							&& !lineItem.changedPrice
							.contains("FlexGroup")
							&& !lineItem.changedPrice
							.contains("QualifiedQty")
							&& !lineItem.changedPrice
							.contains("Barcode")
							&& !lineItem.changedPrice
							.contains("ComoDiscount")
							&& !lineItem.changedPrice
                            .contains("Bite")
                            && !lineItem.changedPrice
							.contains("Cibus")
							&& !lineItem.changedPrice
							.contains("ClickEat")
							&& !lineItem.changedPrice
							.contains("Mishloha")
							&& !lineItem.changedPrice
							.contains("TenBis")
							&& !lineItem.changedPrice
                            .contains("Wolt")
                            && !lineItem.changedPrice
                            .contains("WooCommerce")
							&& !lineItem.changedPrice
                            .contains("PizzaChoice")
                            ) {
						// For example, quantity 2 with originalPrice 5.00 and price 4.00 gives 2 *
						// 1.00 = 2.00. A price raised above the original gives a negative value
						// that lowers the total.
						double priceChange = lineItem.quantity
								* (lineItem.originalPrice - lineItem.price);
						priceChangeTotal += priceChange;
					}
				}
			}

			// Tally up food service totals if applicable
			if( !payOuts ) {
				// Channel and guest counts skip payout transactions, unlike transactionCount and
				// guestCount, which include them.
				if( trans.isCarryout ) {
					takeOutCount++;
					takeOutGuestCount += trans.guestCount;
				}

				if( trans.delivery ) {
					deliveryCount++;
					deliveryGuestCount += trans.guestCount;
				}

				if( !trans.isCarryout && !trans.delivery ) {
					dineInCount++;
					dineInGuestCount += trans.guestCount;
				}
			}

			// Tally up all of the tender
			// for this transaction
			for (int j = 0; j < tenderCount; j++) {
				Tender thisTender = (Tender) trans.tendering.get(j);

                // Tenders with status V are ignored by every total below.
                if( thisTender.status.equalsIgnoreCase("V") )
                    continue;

                // Outside country IL, a tender whose status contains G and whose origin contains
                // PreTip is skipped before any total sees it.
                if( !countryCode.equalsIgnoreCase("IL") && thisTender.status.contains("G") && thisTender.origin.contains("PreTip") )
                    continue;

				// Type Y goes only to customerPayments. It bypasses cash, cards, tips, tender rows
				// and check counts.
				if( thisTender.type.equals("Y") ) {
					customerPayments += (thisTender.amount * -1);
				} else {
					// Types $, P and N count as cash. For example, a payout transaction's tender
					// of -20 adds 20 to payoutsTotal, while a sale tender of 15 adds 15 to
					// netCash.
					if( thisTender.type.compareToIgnoreCase("$") == 0 ||
							thisTender.type.compareToIgnoreCase("P") == 0 ||
							thisTender.type.compareToIgnoreCase("N") == 0 ) {
						if( payOuts )
							payoutsTotal += ( thisTender.amount * -1);
						else
							netCash += thisTender.amount;
					}

					if( thisTender.type.equals("C") || thisTender.type.equals("D") ) {
						creditCardCount++;
                        creditCardTotal += thisTender.amount;
                    }

					if( thisTender.type.equals("B") )
						debitCardCount++;

					// The tip branches are exclusive and checked in order. G on type C or D adds
					// the amount to tipsPaid; otherwise T adds its negation to tipsTotal;
					// otherwise A adds its negation to both tipsTotal and autoGratuity. For
					// example, an A tender of -3 adds 3 to each.
					if( thisTender.status.compareToIgnoreCase("G")  == 0 &&
							(thisTender.type.equals("C") || thisTender.type.equals("D")  ) )
						  tipsPaid += thisTender.amount;
					else if( thisTender.status.compareToIgnoreCase("T")  == 0 )
						tipsTotal += (thisTender.amount * -1);
					else if( thisTender.status.compareToIgnoreCase("A")  == 0 ) {
						tipsTotal += (thisTender.amount * -1);
						autoGratuity += (thisTender.amount * -1);
					}

					// Tender rows, tenderingTotal and checkCount cover only non-payout
					// transactions, including their tip tenders.
					if( !payOuts ) {
						Summary summary = (Summary) tender.get(thisTender.description);

						if (summary == null) {
							summary = new Summary();
						}

						summary.name = thisTender.description;
						summary.total += thisTender.amount;

						// For type N, amount times conversionRate is kept separately. For example,
						// 10 at rate 3.5 adds 35 to foreignCurrencyTotal, while total gets 10.
						if( thisTender.type.equalsIgnoreCase("N") ) {
							double foreignCurrencyAmount = thisTender.amount * thisTender.conversionRate;
							summary.foreignCurrencyTotal += foreignCurrencyAmount;
						}

						tenderingTotal += thisTender.amount;
						tender.put(thisTender.description, summary);

						// Only amounts above 0.0001 with a status other than G add to checkCount,
						// so refunds and G tenders are left out.
						if( thisTender.amount > .0001 &&
								!thisTender.status.equalsIgnoreCase("V") &&
								!thisTender.status.equalsIgnoreCase("G")  )
							checkCount++;
					}
				}
			}

			// Tally up all of the taxes
			// for this transaction
			for (int j = 0; j < taxCount; j++) {
				// Tax lines are summed per authority for every transaction, open and payout ones
				// included.
				Taxes tax = (Taxes) trans.taxes.get(j);
				Summary summary = (Summary) taxes.get(tax.authority);

				if (summary == null) {
					summary = new Summary();
				}

				summary.name = tax.authority;
				// Each amount is rounded to cents before summing. For example, 1.236 gives
				// Math.round(123.6) / 100.0 = 1.24, and 1.234 gives 1.23.
				double roundedAmount = Math.round(tax.amount * 100) / 100.0;
				summary.total += roundedAmount;
				taxTotal += roundedAmount;
				taxes.put(tax.authority, summary);
			}
		}
	}

    /**
     * Produces the summary for one server id. It loads transactions filtered on serverId and fills
     * the template's header, server, tender, VAT, tax, item, void, total, average check and food
     * service blocks, in that order. Each section reads a block from the current text and writes
     * it back with replaceXmlBlock, so later sections see the earlier substitutions. It returns
     * the filled XML and leaves printing to the caller.
     */
    public String printServerReport( String serverId ) {
        // The template is read from a fixed folder under Android external storage, joined with the
        // configured file name.
        String serverSummary = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/" + serverTemplate);

        // Text shorter than 10 characters is treated as a missing template and is reported through
        // core.raiseException.
        if (serverSummary == null || serverSummary.length() < 10) {
            RuntimeException e = new RuntimeException("Printer template "
                    + serverTemplate + " not found");
            core.raiseException(e);
        }

        core.input("printing server summary report");
        // The formats come from the template itself, so each template controls its own number
        // layout.
        String currencyFormatStr = Utility.getElement("CurrencyFormat",serverSummary);
        currencyFormat = new DecimalFormat(currencyFormatStr);
        String quantityFormatStr = Utility.getElement("QuantityFormat", serverSummary);
        quantityFormat = new DecimalFormat(quantityFormatStr);
        String dateFormatStr = Utility.getElement("DateTimeFormat",serverSummary);

        // Falls back to a month-name date and 12-hour time when the template gives no format.
        if( dateFormatStr == null || dateFormatStr.length() == 0 )
            dateFormatStr = "MMM dd, yyyy hh:mm a";

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr );
        Date runDate = new Date();
        Company company = core.getCompany();

        // Only serverId is set on the options. Every total used below comes from the reload this
        // call triggers.
        TransactionReportOptions options = new TransactionReportOptions();
        options.serverId = serverId;
        loadReportData(options);

        // Do Header
        String header = Utility.getXmlBlock("HeaderBlock", serverSummary);
        header = Utility.replaceXmlDataTag(header, "Title", core.getLiteral("Server Summary Report"));
        header = Utility.replaceXmlDataTag(header, "CompanyName", company.name);
        header = Utility.replaceXmlDataTag(header, "CompanyAddress1", company.address1);
        header = Utility.replaceXmlDataTag(header, "CompanyAddress2", company.address2);
        header = Utility.replaceXmlDataTag(header, "CompanyCity", company.city);
        header = Utility.replaceXmlDataTag(header, "CompanyState", company.state);
        header = Utility.replaceXmlDataTag(header, "CompanyZip", company.zip);
        header = Utility.replaceXmlDataTag(header, "CompanyPhone", company.phone);
        String dateRun = core.getLiteral("Report was run on") + " " + dateFormat.format(runDate);
        header = Utility.replaceXmlDataTag(header, "DateRun", dateRun);

        // Date tags are blanked when no loaded transaction was invoiced.
        if( dateFrom != null )
            header = Utility.replaceXmlDataTag(header, "DateFrom", dateFormat.format(dateFrom));
        else
            header = Utility.replaceXmlDataTag(header, "DateFrom", "");

        if( dateThru != null )
            header = Utility.replaceXmlDataTag(header, "DateThru", dateFormat.format(dateThru));
        else
            header = Utility.replaceXmlDataTag(header, "DateThru", "");

        // The open-orders line is built from translated literals, for example There are - 3 - Open
        // Orders. It is blanked when there are no open orders.
        if( openOrders > 0 ) {
            String openStr = core.getLiteral("There are") + " - " + openOrders + " - " + core.getLiteral("Open Orders");
            header = Utility.replaceXmlDataTag(header, "OpenOrders", openStr);
        } else {
            header = Utility.replaceXmlDataTag(header, "OpenOrders", "");
        }

        serverSummary = Utility.replaceXmlBlock(serverSummary, "HeaderBlock", header);

        // Do Server Id and guest count
        String serverIdBlock = Utility.getXmlBlock("ServerIdBlock",serverSummary);
        serverIdBlock = Utility.replaceXmlDataTag(serverIdBlock, "ServerId", serverId );
        serverIdBlock = Utility.replaceXmlDataTag(serverIdBlock, "GuestCount", guestCount + "");
        serverSummary = Utility.replaceXmlBlock(serverSummary, "ServerIdBlock", serverIdBlock);

        // Do Tendering
        StringBuilder strBuff = new StringBuilder();
        String tenderXML = Utility.getXmlBlock("TenderBlock",serverSummary);
        // Rows come out in Hashtable iteration order, not sorted by description.
        ArrayList tenderObjects = new ArrayList(tender.values());
        int totalTenderObjects = tenderObjects.size();

        for (int i = 0; i < totalTenderObjects; i++) {
            Summary thisTender = (Summary) tenderObjects.get(i);
            String thisTenderXML = Utility.replaceXmlDataTag(tenderXML, "TenderDescription", thisTender.name);

            // A nonzero foreign total is shown in parentheses before the local total, for example
            // (35.00) followed by the currency-formatted 10.
            if( thisTender.foreignCurrencyTotal < -.0001 || thisTender.foreignCurrencyTotal > .0001 ) {
                String foreignTotalStr = "(" + decimal.format(thisTender.foreignCurrencyTotal) + ") " + currencyFormat.format(thisTender.total);
                thisTenderXML = Utility.replaceXmlDataTag(thisTenderXML, "TenderAmount", foreignTotalStr);
            } else {
                thisTenderXML = Utility.replaceXmlDataTag(thisTenderXML, "TenderAmount", currencyFormat.format(thisTender.total));
            }

            strBuff.append(thisTenderXML);
        }

        serverSummary = Utility.replaceXmlBlock(serverSummary, "TenderBlock", strBuff.toString());

        // Do Tender Summary
        String tenderSummaryXML = Utility.getXmlBlock("TenderSummary", serverSummary);
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "TenderTotal", currencyFormat.format(tenderingTotal));
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "CustomerPayments", currencyFormat.format(customerPayments));
        // NetCash prints cash tenders less payouts; for example, 500 - 40 = 460.
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "NetCash", currencyFormat.format(netCash - payoutsTotal));
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "CreditCardTotal", currencyFormat.format(creditCardTotal));

        // With food service removed, the tips and gratuity block is dropped from the tender
        // summary.
        if( !core.getRemoveFoodService() ) {
            String tipsGratDescXML = Utility.getXmlBlock("TipsGratuityBlock", tenderSummaryXML);
            tipsGratDescXML = Utility.replaceXmlDataTag(tipsGratDescXML, "CreditCardTips", currencyFormat.format(tipsPaid));
            tipsGratDescXML = Utility.replaceXmlDataTag(tipsGratDescXML, "TotalCreditCardTips", currencyFormat.format(tipsTotal));
            // Other tips is what remains of tipsTotal after card tips and auto gratuity; for
            // example, 50 - 30 - 5 = 15.
            tipsGratDescXML = Utility.replaceXmlDataTag(tipsGratDescXML, "TotalOtherTips", currencyFormat.format(tipsTotal - tipsPaid - autoGratuity));
            tipsGratDescXML = Utility.replaceXmlDataTag(tipsGratDescXML, "AutoGratuity", currencyFormat.format(autoGratuity));

            tenderSummaryXML = Utility.replaceXmlBlock(tenderSummaryXML, "TipsGratuityBlock", tipsGratDescXML);
        } else {
            tenderSummaryXML = Utility.replaceXmlBlock(tenderSummaryXML, "TipsGratuityBlock", "");
        }

        serverSummary = Utility.replaceXmlBlock(serverSummary, "TenderSummary", tenderSummaryXML);

        // Do VAT
        strBuff = new StringBuilder();
        String vatXML = Utility.getXmlBlock("VatBlock", serverSummary);

        // A positive vat2Total prints VAT1, VAT2 and total rows. Otherwise the rows split VAT into
        // open orders, closed orders (vatTotal minus openVatTotal) and total.
        if( vat2Total > 0 ) {
            String vat1Desc = core.getLiteral("Vat1 Total");
            String vat1DescXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", vat1Desc);
            vat1DescXML = Utility.replaceXmlDataTag(vat1DescXML, "VatAmount", currencyFormat.format(vat1Total));
            strBuff.append(vat1DescXML);

            String vat2Desc = core.getLiteral("Vat2 Total");
            String vat2DescXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", vat2Desc);
            vat2DescXML = Utility.replaceXmlDataTag(vat2DescXML, "VatAmount", currencyFormat.format(vat2Total));
            strBuff.append(vat2DescXML);

            String vatDesc = core.getLiteral("VAT Total");
            String vatDescXML = Utility.replaceXmlDataTag(vatXML, "VatDescription",vatDesc);
            vatDescXML = Utility.replaceXmlDataTag(vatDescXML, "VatAmount", currencyFormat.format(vatTotal));
            strBuff.append(vatDescXML);
        } else {
            String open = core.getLiteral("VAT Open Orders Total");
            String openXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", open);
            openXML = Utility.replaceXmlDataTag(openXML, "VatAmount", currencyFormat.format(openVatTotal));
            strBuff.append(openXML);

            String closed = core.getLiteral("VAT Closed Orders Total");
            String closedXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", closed);
            closedXML = Utility.replaceXmlDataTag(closedXML, "VatAmount", currencyFormat.format(vatTotal - openVatTotal));
            strBuff.append(closedXML);

            String vatDesc = core.getLiteral("VAT Total");
            String vatDescXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", vatDesc);
            vatDescXML = Utility.replaceXmlDataTag(vatDescXML, "VatAmount", currencyFormat.format(vatTotal));
            strBuff.append(vatDescXML);
        }

        serverSummary = Utility.replaceXmlBlock(serverSummary, "VatBlock", strBuff.toString());

        // Do Tax
        strBuff = new StringBuilder();
        String taxXML = Utility.getXmlBlock("TaxBlock", serverSummary);
        // One row per tax authority, in Hashtable order, showing the rounded sums built during
        // loading.
        ArrayList taxObjects = new ArrayList(taxes.values());
        int totalTaxObjects = taxObjects.size();

        for (int i = 0; i < totalTaxObjects; i++) {
            Summary thisTaxes = (Summary) taxObjects.get(i);
            String thisTaxXML = Utility.replaceXmlDataTag(taxXML, "TaxAuthority", thisTaxes.name);
            thisTaxXML = Utility.replaceXmlDataTag(thisTaxXML, "TaxAmount", currencyFormat.format(thisTaxes.total));
            strBuff.append(thisTaxXML);
        }

        serverSummary = Utility.replaceXmlBlock(serverSummary, "TaxBlock", strBuff.toString());

        // Do Items
        if (summarizeByCategory) {
            strBuff = new StringBuilder();
            String itemCategoryXML = Utility.getXmlBlock("ItemCategoryBlock", serverSummary);
            ArrayList itemObjects = new ArrayList(items.values());
            int totalItemObjects = itemObjects.size();

            for (int i = 0; i < totalItemObjects; i++) {
                Summary thisItem = (Summary) itemObjects.get(i);

                // Rows named PAYOUT are left out of the list. The quantity and amount totals
                // printed after the rows never included payout lines either.
                if( !thisItem.name.equalsIgnoreCase("PAYOUT") ) {
                    String thisItemXML = Utility.replaceXmlDataTag(itemCategoryXML, "ItemCategory", thisItem.name);
                    thisItemXML = Utility.replaceXmlDataTag(thisItemXML, "ItemQuantity", quantityFormat.format(thisItem.quantity));
                    thisItemXML = Utility.replaceXmlDataTag(thisItemXML, "ItemAmount", currencyFormat.format(thisItem.total));
                    strBuff.append(thisItemXML);
                }
            }

            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemCategoryBlock", strBuff.toString());

            String itemSummaryXML = Utility.getXmlBlock("ItemCategorySummary",serverSummary);
            itemSummaryXML = Utility.replaceXmlDataTag(itemSummaryXML, "ItemQuantityTotal", quantityFormat.format(itemQuantityTotal));
            itemSummaryXML = Utility.replaceXmlDataTag(itemSummaryXML, "ItemTotal", currencyFormat.format(itemTotal));
            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemCategorySummary", itemSummaryXML);
            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemTypeHeader", "");
            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemTypeBlock", "");
            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemTypeSummary", "");
        } else {
            // Same layout as the category branch, but filled into the type blocks, with the
            // category blocks emptied.
            strBuff = new StringBuilder();
            String itemTypeXML = Utility.getXmlBlock("ItemTypeBlock", serverSummary);
            ArrayList itemObjects = new ArrayList(items.values());
            int totalItemObjects = itemObjects.size();

            for (int i = 0; i < totalItemObjects; i++) {
                Summary thisItem = (Summary) itemObjects.get(i);

                if( !thisItem.name.equalsIgnoreCase("PAYOUT") ) {
                    String thisItemXML = Utility.replaceXmlDataTag(itemTypeXML, "ItemType", thisItem.name);
                    thisItemXML = Utility.replaceXmlDataTag(thisItemXML, "ItemQuantity", quantityFormat.format(thisItem.quantity));
                    thisItemXML = Utility.replaceXmlDataTag(thisItemXML, "ItemAmount", currencyFormat.format(thisItem.total));
                    strBuff.append(thisItemXML);
                }
            }

            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemTypeBlock", strBuff.toString());

            String itemSummaryXML = Utility.getXmlBlock("ItemTypeSummary", serverSummary);
            itemSummaryXML = Utility.replaceXmlDataTag(itemSummaryXML, "ItemQuantityTotal",quantityFormat.format(itemQuantityTotal));
            itemSummaryXML = Utility.replaceXmlDataTag(itemSummaryXML, "ItemTotal", currencyFormat.format(itemTotal));
            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemTypeSummary", itemSummaryXML);
            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemCategoryHeader", "");
            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemCategoryBlock", "");
            serverSummary = Utility.replaceXmlBlock(serverSummary, "ItemCategorySummary", "");
        }

        // Do Voids
        strBuff = new StringBuilder();
        // Void rows come from the same item summaries. Only rows with a negative voidQuantity are
        // printed, and the void summary shows the grand void totals.
        String voidXML = Utility.getXmlBlock("VoidBlock", serverSummary);
        ArrayList itemObjects = new ArrayList(items.values());
        int totalItemObjects = itemObjects.size();

        for (int i = 0; i < totalItemObjects; i++) {
            Summary thisItem = (Summary) itemObjects.get(i);

            if (thisItem.voidQuantity < 0) {
                String thisVoidXML = Utility.replaceXmlDataTag(voidXML, "VoidItemType", thisItem.name);
                thisVoidXML = Utility.replaceXmlDataTag(thisVoidXML, "VoidItemQuantity", quantityFormat.format(thisItem.voidQuantity));
                thisVoidXML = Utility.replaceXmlDataTag(thisVoidXML, "VoidItemAmount", currencyFormat.format(thisItem.voidAmount));
                strBuff.append(thisVoidXML);
            }
        }

        serverSummary = Utility.replaceXmlBlock(serverSummary, "VoidBlock", strBuff.toString());
        voidXML = Utility.getXmlBlock("VoidSummary", serverSummary);
        voidXML = Utility.replaceXmlDataTag(voidXML, "VoidItemQuantityTotal", quantityFormat.format(voidQuantityTotal));
        voidXML = Utility.replaceXmlDataTag(voidXML, "VoidItemTotal", currencyFormat.format(voidTotal));
        serverSummary = Utility.replaceXmlBlock(serverSummary, "VoidSummary", voidXML);

        // Do Report total
        String reportXML = Utility.getXmlBlock("ReportTotalBlock", serverSummary);
        // The open total adds open order totals and their VAT. The closed total subtracts both
        // from itemTotal; for example, 1000 - 100 - 17 = 883.
        String openStr = currencyFormat.format(openOrdersTotal + openVatTotal);
        reportXML = Utility.replaceXmlDataTag(reportXML, "OpenTotal", openStr);

        String closedTotalStr = currencyFormat.format(itemTotal - openOrdersTotal - openVatTotal);
        reportXML = Utility.replaceXmlDataTag(reportXML, "ClosedTotal", closedTotalStr);

        if( core.getRemoveFoodService() ) {
            reportXML = Utility.replaceXmlBlock(reportXML, "TipsGratuityBlock", "");
        } else {
            String tipsGratBlock = Utility.getXmlBlock("TipsGratuityBlock", reportXML);
            tipsGratBlock = Utility.replaceXmlDataTag(tipsGratBlock, "AutoGratuity", currencyFormat.format(autoGratuity));
            reportXML = Utility.replaceXmlBlock(reportXML, "TipsGratuityBlock", tipsGratBlock);
        }

        reportXML = Utility.replaceXmlDataTag(reportXML, "CustomerPayments", currencyFormat.format(customerPayments));

        // When any VAT exists, the grand total adds vatTotal; otherwise it adds taxTotal. Both add
        // auto gratuity and customer payments to taxable plus nontaxable sales; for example, 800 +
        // 200 + 70 tax + 10 + 20 = 1100.
        if (vatTotal < -.0001 || vatTotal > .0001) {
            reportXML = Utility.replaceXmlDataTag(reportXML, "Total", currencyFormat.format(taxableTotal + nontaxableTotal + vatTotal + autoGratuity + customerPayments));
        } else {
            reportXML = Utility.replaceXmlDataTag(reportXML, "Total", currencyFormat.format(taxableTotal + nontaxableTotal + taxTotal + autoGratuity + customerPayments));
        }

        String compTotalBlock = Utility.getXmlBlock("CompTotalBlock",reportXML);

        // The comp block disappears entirely when no comp reasons are configured.
        if( compReasons == null || compReasons.isEmpty() ) {
            compTotalBlock = "";
        } else {
            compTotalBlock = Utility.replaceXmlDataTag(compTotalBlock, "CompTotal", currencyFormat.format(compTotal));
        }

        reportXML = Utility.replaceXmlBlock(reportXML, "CompTotalBlock", compTotalBlock);
        reportXML = Utility.replaceXmlDataTag(reportXML, "SalesDiscountTotal", currencyFormat.format(salesDiscountTotal));
        reportXML = Utility.replaceXmlDataTag(reportXML, "PriceChangeTotal", currencyFormat.format(priceChangeTotal));

        serverSummary = Utility.replaceXmlBlock(serverSummary, "ReportTotalBlock", reportXML);

        // Do Average Check
        String averageCheckXML = Utility.getXmlBlock("AverageCheckBlock", serverSummary);

        // Sales per guest, left blank unless both itemTotal and guestCount are positive.
        if (itemTotal > 0 && guestCount > 0) {
            averageCheckXML = Utility.replaceXmlDataTag(averageCheckXML, "AverageCheck", currencyFormat.format(itemTotal / guestCount));
        } else {
            averageCheckXML = Utility.replaceXmlDataTag(averageCheckXML, "AverageCheck", "");
        }

        serverSummary = Utility.replaceXmlBlock(serverSummary, "AverageCheckBlock", averageCheckXML);

        // With food service removed, the whole block is emptied and none of its counts are
        // printed.
        if( core.getRemoveFoodService() ) {
            serverSummary = Utility.replaceXmlBlock(serverSummary, "FoodServiceBlock", "");
        } else {
            // Do Food Service
            String foodServiceXML = Utility.getXmlBlock("FoodServiceBlock", serverSummary);
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "GuestCount", guestCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "CheckCount", checkCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInCount", dineInCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutCount", takeOutCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryCount", deliveryCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInTotal", currencyFormat.format(dineInTotal));
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutTotal", currencyFormat.format(takeOutTotal));
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryTotal", currencyFormat.format(deliveryTotal));

            // Sales shares are zero when itemTotal is within 0.0001 of zero, which avoids dividing
            // by zero. For example, 300 of 400 in dine-in prints 75.0.
            if( itemTotal < .0001 && itemTotal > -.0001 ) {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInPercent", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutPercent", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryPercent", "0.0");
            } else {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInPercent", percentFormat.format((dineInTotal / itemTotal) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutPercent", percentFormat.format((takeOutTotal / itemTotal) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryPercent", percentFormat.format((deliveryTotal / itemTotal) * 100));
            }

            // The average check divides sales by checkCount, while the channel check percentages
            // divide channel counts by transactionCount. For example, 6 dine-in out of 10
            // transactions prints 60.0.
            if( checkCount > 0 ) {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "AvgCheckAmount", currencyFormat.format(itemTotal/checkCount));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInCheckPct", percentFormat.format(((double)dineInCount/transactionCount) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutCheckPct", percentFormat.format(((double)takeOutCount/transactionCount) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryCheckPct", percentFormat.format(((double)deliveryCount/transactionCount) * 100));
            } else {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "AvgCheckAmount", currencyFormat.format(0));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInCheckPct", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutCheckPct", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryCheckPct", "0.0");
            }

            // Guest percentages divide each channel's guest count by guestCount. Payout
            // transactions add guests to guestCount but to no channel, so the three shares may not
            // add up to 100.
            if( guestCount > 0 ) {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "AvgGuestAmount", currencyFormat.format(itemTotal/guestCount));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInGuestPct", percentFormat.format(((double)dineInGuestCount/guestCount) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutGuestPct", percentFormat.format(((double)takeOutGuestCount/guestCount) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryGuestPct", percentFormat.format(((double)deliveryGuestCount/guestCount) * 100));
            } else {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "AvgGuestAmount", currencyFormat.format(0));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInGuestPct", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutGuestPct", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryGuestPct", "0.0");
            }

            serverSummary = Utility.replaceXmlBlock(serverSummary, "FoodServiceBlock", foodServiceXML);
        }

        return serverSummary;
    }

    /**
     * Produces a till read report when seq is 0 or less, or a reset report when seq is positive,
     * for userId. It fetches the reset record, loads transactions filtered by it, and fills the
     * same kinds of blocks as printServerReport. It also fills a cash block, a count block for
     * resets and a list of server ids. The cash figures come from resetInfo for resets and from
     * the till named userId for reads.
     */
    public String printReadResetReport( String userId, int seq ) {
        String readReset = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/" + readResetTemplate);

        if (readReset == null || readReset.length() < 10) {
            RuntimeException e = new RuntimeException("Printer template "
                    + readResetTemplate + " not found");
            core.raiseException(e);
        }

        core.input("printing server summary report");
        String currencyFormatStr = Utility.getElement("CurrencyFormat",readReset);
        currencyFormat = new DecimalFormat(currencyFormatStr);
        String quantityFormatStr = Utility.getElement("QuantityFormat", readReset);
        quantityFormat = new DecimalFormat(quantityFormatStr);
        String dateFormatStr = Utility.getElement("DateTimeFormat",readReset);

        if( dateFormatStr == null || dateFormatStr.length() == 0 )
            dateFormatStr = "MMM dd, yyyy hh:mm a";

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr );
        Date runDate = new Date();
        Company company = core.getCompany();

        TransactionReportOptions options = new TransactionReportOptions();
        // The reset record is the transaction filter and, when seq is positive, also the source of
        // the starting and ending cash.
        resetInfo = core.getReset(userId, seq);
        options.reset = resetInfo;
        loadReportData(options);

        // Do Header
        String header = Utility.getXmlBlock("HeaderBlock", readReset);
        String title = "";

        if( seq > 0 )
            title = core.getLiteral("Z-Out Reset Report");
        else
            title = core.getLiteral("X-Out Read Report");

        header = Utility.replaceXmlDataTag(header, "Title", title);
        header = Utility.replaceXmlDataTag(header, "CompanyName", company.name);
        header = Utility.replaceXmlDataTag(header, "CompanyAddress1", company.address1);
        header = Utility.replaceXmlDataTag(header, "CompanyAddress2", company.address2);
        header = Utility.replaceXmlDataTag(header, "CompanyCity", company.city);
        header = Utility.replaceXmlDataTag(header, "CompanyState", company.state);
        header = Utility.replaceXmlDataTag(header, "CompanyZip", company.zip);
        header = Utility.replaceXmlDataTag(header, "CompanyPhone", company.phone);
        String forTill = core.getLiteral("For Till") + " " + userId;

        // The sequence is appended only for resets, for example For Till 2  Sequence 7.
        if( seq > 0 )
            forTill += "  " + core.getLiteral("Sequence") + " " + seq;

        header = Utility.replaceXmlDataTag(header, "Range", forTill);
        String dateRun = core.getLiteral("Report was run on") + " " + dateFormat.format(runDate);
        header = Utility.replaceXmlDataTag(header, "DateRun", dateRun);

        if( dateFrom != null )
            header = Utility.replaceXmlDataTag(header, "DateFrom", dateFormat.format(dateFrom));
        else
            header = Utility.replaceXmlDataTag(header, "DateFrom", "");

        if( dateThru != null )
            header = Utility.replaceXmlDataTag(header, "DateThru", dateFormat.format(dateThru));
        else
            header = Utility.replaceXmlDataTag(header, "DateThru", "");

        if( openOrders > 0 ) {
            String openStr = core.getLiteral("There are") + " - " + openOrders + " - " + core.getLiteral("Open Orders");
            header = Utility.replaceXmlDataTag(header, "OpenOrders", openStr);
        } else {
            header = Utility.replaceXmlDataTag(header, "OpenOrders", "");
        }

        readReset = Utility.replaceXmlBlock(readReset, "HeaderBlock", header);

        // Do Tendering
        StringBuilder strBuff = new StringBuilder();
        // Rows are built exactly as in printServerReport, so a change to one tender row layout
        // usually belongs in both.
        String tenderXML = Utility.getXmlBlock("TenderBlock",readReset);
        ArrayList tenderObjects = new ArrayList(tender.values());
        int totalTenderObjects = tenderObjects.size();

        for (int i = 0; i < totalTenderObjects; i++) {
            Summary thisTender = (Summary) tenderObjects.get(i);
            String thisTenderXML = Utility.replaceXmlDataTag(tenderXML, "TenderDescription", thisTender.name);

            if( thisTender.foreignCurrencyTotal < -.0001 || thisTender.foreignCurrencyTotal > .0001 ) {
                String foreignTotalStr = "(" + decimal.format(thisTender.foreignCurrencyTotal) + ") " + currencyFormat.format(thisTender.total);
                thisTenderXML = Utility.replaceXmlDataTag(thisTenderXML, "TenderAmount", foreignTotalStr);
            } else {
                thisTenderXML = Utility.replaceXmlDataTag(thisTenderXML, "TenderAmount", currencyFormat.format(thisTender.total));
            }

            strBuff.append(thisTenderXML);
        }

        readReset = Utility.replaceXmlBlock(readReset, "TenderBlock", strBuff.toString());

        // Do Tender Summary
        String tenderSummaryXML = Utility.getXmlBlock("TenderSummary", readReset);
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "TenderTotal", currencyFormat.format(tenderingTotal));
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "CustomerPayments", currencyFormat.format(customerPayments));
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "NetCash", currencyFormat.format(netCash - payoutsTotal));
        // Unlike the server report, this tender summary also fills PayoutsTotal.
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "PayoutsTotal", currencyFormat.format(payoutsTotal));
        tenderSummaryXML = Utility.replaceXmlDataTag(tenderSummaryXML, "CreditCardTotal", currencyFormat.format(creditCardTotal));

        if( !core.getRemoveFoodService() ) {
            String tipsGratDescXML = Utility.getXmlBlock("TipsGratuityBlock", tenderSummaryXML);
            tipsGratDescXML = Utility.replaceXmlDataTag(tipsGratDescXML, "CreditCardTips", currencyFormat.format(tipsPaid));
            tipsGratDescXML = Utility.replaceXmlDataTag(tipsGratDescXML, "TotalCreditCardTips", currencyFormat.format(tipsTotal));
            tipsGratDescXML = Utility.replaceXmlDataTag(tipsGratDescXML, "TotalOtherTips", currencyFormat.format(tipsTotal - tipsPaid - autoGratuity));
            tipsGratDescXML = Utility.replaceXmlDataTag(tipsGratDescXML, "AutoGratuity", currencyFormat.format(autoGratuity));

            tenderSummaryXML = Utility.replaceXmlBlock(tenderSummaryXML, "TipsGratuityBlock", tipsGratDescXML);
        } else {
            tenderSummaryXML = Utility.replaceXmlBlock(tenderSummaryXML, "TipsGratuityBlock", "");
        }

        readReset = Utility.replaceXmlBlock(readReset, "TenderSummary", tenderSummaryXML);

        // Do VAT
        strBuff = new StringBuilder();
        String vatXML = Utility.getXmlBlock("VatBlock", readReset);
        if( vat2Total > 0 ) {
            String vat1Desc = core.getLiteral("Vat1 Total");
            String vat1DescXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", vat1Desc);
            vat1DescXML = Utility.replaceXmlDataTag(vat1DescXML, "VatAmount", currencyFormat.format(vat1Total));
            strBuff.append(vat1DescXML);

            String vat2Desc = core.getLiteral("Vat2 Total");
            String vat2DescXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", vat2Desc);
            vat2DescXML = Utility.replaceXmlDataTag(vat2DescXML, "VatAmount", currencyFormat.format(vat2Total));
            strBuff.append(vat2DescXML);

            String vatDesc = core.getLiteral("VAT Total");
            String vatDescXML = Utility.replaceXmlDataTag(vatXML, "VatDescription",vatDesc);
            vatDescXML = Utility.replaceXmlDataTag(vatDescXML, "VatAmount", currencyFormat.format(vatTotal));
            strBuff.append(vatDescXML);
        } else {
            String open = core.getLiteral("VAT Open Orders Total");
            String openXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", open);
            openXML = Utility.replaceXmlDataTag(openXML, "VatAmount", currencyFormat.format(openVatTotal));
            strBuff.append(openXML);

            String closed = core.getLiteral("VAT Closed Orders Total");
            String closedXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", closed);
            closedXML = Utility.replaceXmlDataTag(closedXML, "VatAmount", currencyFormat.format(vatTotal - openVatTotal));
            strBuff.append(closedXML);

            String vatDesc = core.getLiteral("VAT Total");
            String vatDescXML = Utility.replaceXmlDataTag(vatXML, "VatDescription", vatDesc);
            vatDescXML = Utility.replaceXmlDataTag(vatDescXML, "VatAmount", currencyFormat.format(vatTotal));
            strBuff.append(vatDescXML);
        }

        readReset = Utility.replaceXmlBlock(readReset, "VatBlock", strBuff.toString());

        // Do Cash Block
        String cashBlock = Utility.getXmlBlock("CashBlock",readReset);

        // Reset path: total cash is start cash plus net cash less payouts. The ending-cash part
        // appears only when resetInfo.cash is nonzero.
        if( seq > 0 ) {
            cashBlock = Utility.replaceXmlDataTag(cashBlock, "StartingCash", currencyFormat.format(resetInfo.startCash));
            cashBlock = Utility.replaceXmlDataTag(cashBlock, "TotalCash", currencyFormat.format(resetInfo.startCash + netCash - payoutsTotal));

            if (resetInfo.cash != 0.0) {
                cashBlock = Utility.replaceXmlDataTag(cashBlock, "EndingCash", currencyFormat.format(resetInfo.cash));

                // Compares the cash counted beyond the start with the expected net cash after
                // payouts. For example, start 100, ending 250, net cash 160 and payouts 20 give
                // (250 - 100) - 160 + 20 = 10, which prints as over.
                double short_over = ( resetInfo.cash - resetInfo.startCash ) - netCash + payoutsTotal;

                // Zero falls into the short branch, so an exact count prints the short text with
                // 0.
                if (short_over > 0) {
                    cashBlock = Utility.replaceXmlDataTag(cashBlock, "ShortOverText", core.getLiteral( "Over Cash:"));
                    cashBlock = Utility.replaceXmlDataTag(cashBlock, "ShortCash", currencyFormat.format(short_over));
                } else if (short_over <= 0) {
                    cashBlock = Utility.replaceXmlDataTag(cashBlock, "ShortOverText", core.getLiteral( "Short Cash:" ));
                    cashBlock = Utility.replaceXmlDataTag(cashBlock, "ShortCash", currencyFormat.format(short_over));
                }
            } else {
                // A zero ending cash removes the whole ending-cash sub-block, short/over line
                // included.
                cashBlock = Utility.replaceXmlBlock(cashBlock, "EndingCashBlock", "");
            }

            readReset = Utility.replaceXmlBlock(readReset, "CashBlock", cashBlock);
        } else {
            // Read path: starting cash comes from the till looked up by userId, and the ending and
            // short/over tags are blanked.
            Till till = core.getTillByName( userId );
            cashBlock = Utility.replaceXmlDataTag(cashBlock, "StartingCash", currencyFormat.format(till.startingCash));
            cashBlock = Utility.replaceXmlDataTag(cashBlock, "TotalCash", currencyFormat.format(till.startingCash + netCash - payoutsTotal));
            cashBlock = Utility.replaceXmlDataTag(cashBlock, "EndingCash", "");
            cashBlock = Utility.replaceXmlDataTag(cashBlock, "ShortOverText", "");
            cashBlock = Utility.replaceXmlDataTag(cashBlock, "ShortCash", "");

            readReset = Utility.replaceXmlBlock(readReset, "CashBlock", cashBlock);
        }

        // Do Items
        if (summarizeByCategory) {
            strBuff = new StringBuilder();
            String itemCategoryXML = Utility.getXmlBlock("ItemCategoryBlock", readReset);
            ArrayList itemObjects = new ArrayList(items.values());
            int totalItemObjects = itemObjects.size();

            for (int i = 0; i < totalItemObjects; i++) {
                Summary thisItem = (Summary) itemObjects.get(i);

                if( !thisItem.name.equalsIgnoreCase("PAYOUT") ) {
                    String thisItemXML = Utility.replaceXmlDataTag(itemCategoryXML, "ItemCategory", thisItem.name);
                    thisItemXML = Utility.replaceXmlDataTag(thisItemXML, "ItemQuantity", quantityFormat.format(thisItem.quantity));
                    thisItemXML = Utility.replaceXmlDataTag(thisItemXML, "ItemAmount", currencyFormat.format(thisItem.total));
                    strBuff.append(thisItemXML);
                }
            }

            readReset = Utility.replaceXmlBlock(readReset, "ItemCategoryBlock", strBuff.toString());

            String itemSummaryXML = Utility.getXmlBlock("ItemCategorySummary",readReset);
            itemSummaryXML = Utility.replaceXmlDataTag(itemSummaryXML, "ItemQuantityTotal", quantityFormat.format(itemQuantityTotal));
            itemSummaryXML = Utility.replaceXmlDataTag(itemSummaryXML, "ItemTotal", currencyFormat.format(itemTotal));
            readReset = Utility.replaceXmlBlock(readReset, "ItemCategorySummary", itemSummaryXML);
            readReset = Utility.replaceXmlBlock(readReset, "ItemTypeHeader", "");
            readReset = Utility.replaceXmlBlock(readReset, "ItemTypeBlock", "");
            readReset = Utility.replaceXmlBlock(readReset, "ItemTypeSummary", "");
        } else {
            strBuff = new StringBuilder();
            String itemTypeXML = Utility.getXmlBlock("ItemTypeBlock", readReset);
            ArrayList itemObjects = new ArrayList(items.values());
            int totalItemObjects = itemObjects.size();

            for (int i = 0; i < totalItemObjects; i++) {
                Summary thisItem = (Summary) itemObjects.get(i);

                if( !thisItem.name.equalsIgnoreCase("PAYOUT") ) {
                    String thisItemXML = Utility.replaceXmlDataTag(itemTypeXML, "ItemType", thisItem.name);
                    thisItemXML = Utility.replaceXmlDataTag(thisItemXML, "ItemQuantity", quantityFormat.format(thisItem.quantity));
                    thisItemXML = Utility.replaceXmlDataTag(thisItemXML, "ItemAmount", currencyFormat.format(thisItem.total));
                    strBuff.append(thisItemXML);
                }
            }

            readReset = Utility.replaceXmlBlock(readReset, "ItemTypeBlock", strBuff.toString());

            String itemSummaryXML = Utility.getXmlBlock("ItemTypeSummary", readReset);
            itemSummaryXML = Utility.replaceXmlDataTag(itemSummaryXML, "ItemQuantityTotal",quantityFormat.format(itemQuantityTotal));
            itemSummaryXML = Utility.replaceXmlDataTag(itemSummaryXML, "ItemTotal", currencyFormat.format(itemTotal));
            readReset = Utility.replaceXmlBlock(readReset, "ItemTypeSummary", itemSummaryXML);
            readReset = Utility.replaceXmlBlock(readReset, "ItemCategoryHeader", "");
            readReset = Utility.replaceXmlBlock(readReset, "ItemCategoryBlock", "");
            readReset = Utility.replaceXmlBlock(readReset, "ItemCategorySummary", "");
        }

        // Do Voids
        strBuff = new StringBuilder();
        String voidXML = Utility.getXmlBlock("VoidBlock", readReset);
        ArrayList itemObjects = new ArrayList(items.values());
        int totalItemObjects = itemObjects.size();

        for (int i = 0; i < totalItemObjects; i++) {
            Summary thisItem = (Summary) itemObjects.get(i);

            if (thisItem.voidQuantity < 0) {
                String thisVoidXML = Utility.replaceXmlDataTag(voidXML, "VoidItemType", thisItem.name);
                thisVoidXML = Utility.replaceXmlDataTag(thisVoidXML, "VoidItemQuantity", quantityFormat.format(thisItem.voidQuantity));
                thisVoidXML = Utility.replaceXmlDataTag(thisVoidXML, "VoidItemAmount", currencyFormat.format(thisItem.voidAmount));
                strBuff.append(thisVoidXML);
            }
        }

        readReset = Utility.replaceXmlBlock(readReset, "VoidBlock", strBuff.toString());
        voidXML = Utility.getXmlBlock("VoidSummary", readReset);
        voidXML = Utility.replaceXmlDataTag(voidXML, "VoidItemQuantityTotal", quantityFormat.format(voidQuantityTotal));
        voidXML = Utility.replaceXmlDataTag(voidXML, "VoidItemTotal", currencyFormat.format(voidTotal));
        readReset = Utility.replaceXmlBlock(readReset, "VoidSummary", voidXML);

        // Do Average Check
        String averageCheckXML = Utility.getXmlBlock("AverageCheckBlock", readReset);

        // Unlike the server report, only guestCount is checked here, so a zero or negative sales
        // total still prints an average.
        if (guestCount > 0) {
            averageCheckXML = Utility.replaceXmlDataTag(averageCheckXML, "AverageCheck", currencyFormat.format(itemTotal / guestCount));
        } else {
            averageCheckXML = Utility.replaceXmlDataTag(averageCheckXML, "AverageCheck", "");
        }

        readReset = Utility.replaceXmlBlock(readReset, "AverageCheckBlock", averageCheckXML);

        // Do Tax
        strBuff = new StringBuilder();
        String taxXML = Utility.getXmlBlock("TaxBlock", readReset);
        ArrayList taxObjects = new ArrayList(taxes.values());
        int totalTaxObjects = taxObjects.size();

        for (int i = 0; i < totalTaxObjects; i++) {
            Summary thisTaxes = (Summary) taxObjects.get(i);
            String thisTaxXML = Utility.replaceXmlDataTag(taxXML, "TaxAuthority", thisTaxes.name);
            thisTaxXML = Utility.replaceXmlDataTag(thisTaxXML, "TaxAmount", currencyFormat.format(thisTaxes.total));
            strBuff.append(thisTaxXML);
        }

        readReset = Utility.replaceXmlBlock(readReset, "TaxBlock", strBuff.toString());

        // Do Count
        if( seq > 0 ) {
            String countBlock = Utility.getXmlBlock("CountBlock", readReset);
            countBlock = Utility.replaceXmlDataTag(countBlock, "TransactionCount", String.valueOf(transactionCount));
            countBlock = Utility.replaceXmlDataTag(countBlock, "CreditCardCount", String.valueOf(creditCardCount));
            countBlock = Utility.replaceXmlDataTag(countBlock, "DebitCardCount", String.valueOf(debitCardCount));
            countBlock = Utility.replaceXmlDataTag(countBlock, "GuestCount", String.valueOf(guestCount));
            readReset = Utility.replaceXmlBlock(readReset, "CountBlock", countBlock);
        } else {
            readReset = Utility.replaceXmlBlock(readReset, "CountBlock", "");
        }

        // Do Report total
        String reportXML = Utility.getXmlBlock("ReportTotalBlock", readReset);
        // This total block also lists the taxable, nontaxable, tax and VAT totals before the grand
        // total, which uses the same formula as the server report.
        reportXML = Utility.replaceXmlDataTag(reportXML, "TaxableTotal", currencyFormat.format(taxableTotal));
        reportXML = Utility.replaceXmlDataTag(reportXML, "NontaxableTotal", currencyFormat.format(nontaxableTotal));
        reportXML = Utility.replaceXmlDataTag(reportXML, "TaxTotal", currencyFormat.format(taxTotal));
        reportXML = Utility.replaceXmlDataTag(reportXML, "VatTotal", currencyFormat.format(vatTotal));

        if( core.getRemoveFoodService() ) {
            reportXML = Utility.replaceXmlBlock(reportXML, "TipsGratuityBlock", "");
        } else {
            String tipsGratBlock = Utility.getXmlBlock("TipsGratuityBlock", reportXML);
            tipsGratBlock = Utility.replaceXmlDataTag(tipsGratBlock, "AutoGratuity", currencyFormat.format(autoGratuity));
            reportXML = Utility.replaceXmlBlock(reportXML, "TipsGratuityBlock", tipsGratBlock);
        }

        reportXML = Utility.replaceXmlDataTag(reportXML, "CustomerPayments", currencyFormat.format(customerPayments));

        if (vatTotal < -.0001 || vatTotal > .0001) {
            reportXML = Utility.replaceXmlDataTag(reportXML, "Total", currencyFormat.format(taxableTotal + nontaxableTotal + vatTotal + autoGratuity + customerPayments));
        } else {
            reportXML = Utility.replaceXmlDataTag(reportXML, "Total", currencyFormat.format(taxableTotal + nontaxableTotal + taxTotal + autoGratuity + customerPayments));
        }

        String compTotalBlock = Utility.getXmlBlock("CompTotalBlock", reportXML);

        if( compReasons == null || compReasons.isEmpty() ) {
            compTotalBlock = "";
        } else {
            compTotalBlock = Utility.replaceXmlDataTag(compTotalBlock, "CompTotal", currencyFormat.format(compTotal));
        }

        reportXML = Utility.replaceXmlBlock(reportXML, "CompTotalBlock", compTotalBlock);
        reportXML = Utility.replaceXmlDataTag(reportXML, "SalesDiscountTotal", currencyFormat.format(salesDiscountTotal));
        reportXML = Utility.replaceXmlDataTag(reportXML, "PriceChangeTotal", currencyFormat.format(priceChangeTotal));
        readReset = Utility.replaceXmlBlock(readReset, "ReportTotalBlock", reportXML);

        // Do Server Ids
        String serverIdBlock = Utility.getXmlBlock("ServerIdsBlock",readReset);
        // Server ids are joined with a comma and a space in Hashtable key order, for example 12,
        // 7, 3. The first id is added without a separator because ids is still empty.
        Enumeration e = servers.keys();
        String ids = "";

        while( e.hasMoreElements() ) {
            if( ids.isEmpty() ) {
                ids += e.nextElement();
            } else {
                ids += ", " + e.nextElement();
            }
        }

        serverIdBlock = Utility.replaceXmlDataTag(serverIdBlock, "ServerIds", ids);
        readReset = Utility.replaceXmlBlock(readReset, "ServerIdsBlock", serverIdBlock);

        // Do Food Service
        if( core.getRemoveFoodService() ) {
            readReset = Utility.replaceXmlBlock(readReset, "FoodServiceBlock", "");
        } else {
            // Filled the same way as in printServerReport, including the zero guards on itemTotal,
            // checkCount and guestCount.
            String foodServiceXML = Utility.getXmlBlock("FoodServiceBlock",readReset);
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "GuestCount", guestCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "CheckCount", checkCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInCount", dineInCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutCount", takeOutCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryCount", deliveryCount + "" );
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInTotal", currencyFormat.format(dineInTotal));
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutTotal", currencyFormat.format(takeOutTotal));
            foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryTotal", currencyFormat.format(deliveryTotal));

            if( itemTotal < .0001 && itemTotal > -.0001 ) {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInPercent", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutPercent", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryPercent", "0.0");
            } else {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInPercent", percentFormat.format((dineInTotal / itemTotal) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutPercent", percentFormat.format((takeOutTotal / itemTotal) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryPercent", percentFormat.format((deliveryTotal / itemTotal) * 100));
            }

            if( checkCount > 0 ) {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "AvgCheckAmount", currencyFormat.format(itemTotal/checkCount));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInCheckPct", percentFormat.format(((double)dineInCount/transactionCount) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutCheckPct", percentFormat.format(((double)takeOutCount/transactionCount) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryCheckPct", percentFormat.format(((double)deliveryCount/transactionCount) * 100));
            } else {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "AvgCheckAmount", currencyFormat.format(0));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInCheckPct", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutCheckPct", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryCheckPct", "0.0");
            }

            if( guestCount > 0 ) {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "AvgGuestAmount", currencyFormat.format(itemTotal/guestCount));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInGuestPct", percentFormat.format(((double)dineInGuestCount/guestCount) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutGuestPct", percentFormat.format(((double)takeOutGuestCount/guestCount) * 100));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryGuestPct", percentFormat.format(((double)deliveryGuestCount/guestCount) * 100));
            } else {
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "AvgGuestAmount", currencyFormat.format(0));
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DineInGuestPct", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "TakeOutGuestPct", "0.0");
                foodServiceXML = Utility.replaceXmlDataTag(foodServiceXML, "DeliveryGuestPct", "0.0");
            }

            readReset = Utility.replaceXmlBlock(readReset, "FoodServiceBlock", foodServiceXML);
        }

        return readReset;
    }

    /**
     * Any XML handed to this printer is passed straight back to the core's input.
     */
    @Override
    public void output(String xml) {
        core.input(xml);
    }

    /**
     * Tells the core this object is a shift printer.
     */
    public int getType() { return SHIFT_PRINTER; }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the posType
     */
    public String getPOSType() { return posType; }

    /* INTERNAL CLASSES */
    class Summary {
        /**
         * Group key copied into each row: an item type or category, a tender description, or a tax
         * authority.
         */
        public String name = "";
        /**
         * Quantity and total include the negative void lines, so a row with 3 sold and 1 voided
         * shows a quantity of 2.
         */
        public double quantity = 0;
        public double total = 0;
        /**
         * Sums of negative quantities and their totals. They stay zero for rows with no voids,
         * which keeps those rows out of the void block.
         */
        public double voidQuantity = 0;
        public double voidAmount = 0;
        /**
         * Only type N tenders add to it; a nonzero value changes how the tender row prints.
         */
        public double foreignCurrencyTotal = 0;
    }
}
