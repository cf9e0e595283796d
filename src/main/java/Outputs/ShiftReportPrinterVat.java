/*
 * Builds the text of two VAT-aware shift reports, a per-server summary and a till read or reset
 * report, by filling XML-style templates loaded from external storage. Each print method loads its
 * template and number formats, then calls loadReportData. That method clears every accumulator
 * field and walks the transactions returned by core, building running totals and keyed tables of
 * item, tender, tax and order-tender summaries. The print method then swaps named blocks and data
 * tags in the template for values taken from those fields and returns the finished string. Results
 * live in instance fields shared by both print methods, so an instance holds one report at a time,
 * and initialize must run before either print method.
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
import QuasaLix.Tender;
import QuasaLix.Till;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import QuasaLix.ValueAddedTax;

import android.os.Environment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ShiftReportPrinterVat implements ServerObject, ReportShiftPrinter {
	/**
	 * Set by initialize; every data lookup, literal translation and status message goes through
	 * it, so a printer used before initialize fails on first access.
	 */
	ServerCore core = null;
	/**
	 * Template file names, read from config in initialize and resolved against the template folder
	 * on external storage by the two print methods.
	 */
	String serverTemplate = "";
	String readResetTemplate = "";
	public String name = "";
	public String printerName = "";
	int ypos = 0;

	Order thisOrder = null;
	ArrayList transactions = null;
	/**
	 * Maps an item key to its Summary, where the key is the line's category when
	 * summarizeByCategory is on and its item type otherwise. Rebuilt on each loadReportData call.
	 */
	Hashtable items = null;
	/**
	 * Maps a tender description to a Summary of amounts, filled only from tenders of non-payout
	 * transactions.
	 */
	Hashtable tender = null;
	/**
	 * Used as a set of server ids (key and value are the same), later joined into a comma list for
	 * the read/reset report.
	 */
	Hashtable servers = null;
	/**
	 * Maps a line's tax code to a VatSummary of VAT, net and gross amounts for all non-void,
	 * non-payout lines.
	 */
	Hashtable taxes = null;
	Hashtable vatTaxes = null;
	/**
	 * Per tender code totals for the order tender types H, U, T and W, with VAT split out at the
	 * single rate found in loadReportData.
	 */
	Hashtable ordersSummaryLines = null;
	/**
	 * Grand totals over every entry of ordersSummaryLines; the print methods subtract its amounts
	 * from the VAT row of the fixed code.
	 */
	OrdersSummary ordersSummary = null;
	/**
	 * Both are rebuilt from the template at the start of each print method, so they follow the
	 * template last printed.
	 */
	DecimalFormat currencyFormat = null;
	DecimalFormat quantityFormat = null;
	
	/**
	 * Two-decimal pattern with an explicit minus subpattern, used only for the bracketed foreign
	 * currency amount on tender rows, e.g. -27.5 prints as -27.50.
	 */
	DecimalFormat decimal = new DecimalFormat( "#####0.00;-#####0.00" );
	/**
	 * Count and sum of transactions that have no invoice date; their VAT share is tracked in
	 * openVatTotal.
	 */
	int openOrders = 0;
	int guestCount = 0;
	String serverId = "";
	/**
	 * Sum of cash-type tenders ($ or P) in non-payout transactions; reports print it minus
	 * payoutsTotal.
	 */
	double netCash = 0.0;
	double tenderingTotal = 0.0;
	/**
	 * tipsTotal and tipsPaid hold tips as positive amounts (tender amounts negated); autoGratuity
	 * is the part of tipsTotal that came from status A tenders.
	 */
	double tipsTotal = 0.0;
	double tipsPaid = 0.0;
	double autoGratuity = 0.0;
	/**
	 * Sums over non-void, non-payout lines; itemTotal is net of VAT and itemTotalIncludingVat sums
	 * each line's vatGross.
	 */
	double itemQuantityTotal = 0.0;
	double itemTotal = 0.0;
	double itemTotalIncludingVat = 0.0;
	/**
	 * Totals for lines with negative quantity, which the code treats as voids; they stay inside
	 * the item totals as well.
	 */
	double voidQuantityTotal = 0.0;
	double voidTotal = 0.0;
	double voidTotalIncludingVat = 0.0;
	/**
	 * taxableTotal sums net line totals; vatTotal sums vatGross minus total, only for lines whose
	 * vatGross is non-zero.
	 */
	double taxableTotal = 0.0;
	double vatTotal = 0.0;
	/**
	 * Counted per non-void tender: types C and D add to creditCardCount, type B to debitCardCount.
	 */
	int creditCardCount = 0;
	int debitCardCount = 0;
	/**
	 * Number of transactions returned for the report, counting open and payout transactions too;
	 * used as the divisor for check percentages.
	 */
	int transactionCount = 0;
	double openOrdersTotal = 0.0;
	double openVatTotal = 0.0;
	/**
	 * Sum of type Y tender amounts with sign flipped, shown as customer payments and added into
	 * the report totals.
	 */
	double customerPayments = 0.0;
	double compTotal = 0.0;
	double payoutsTotal = 0.0;
	/**
	 * Set only by printReadResetReport from core.getReset, and read by its cash block when a reset
	 * number is given.
	 */
	Reset resetInfo = null;
	/**
	 * Defaults used when the PageWidth or PageLength settings are missing or not numeric.
	 */
	float pageWidth = 8.5f;
	float pageLength = 11.0f;
	/**
	 * Returned by getPOSType; initialize defaults it to "PC" when the setting is absent or empty.
	 */
	String posType = "";
	/**
	 * First and last invoice dates in the order transactions are returned, not the minimum and
	 * maximum; both stay null when no transaction is invoiced.
	 */
	Date dateFrom = null;
	Date dateThru = null;
	/**
	 * Loaded with the report data; when null or empty the comp total block is removed from the
	 * report.
	 */
	POSDataContainer compReasons = null;
	/**
	 * One decimal place for the dine-in, take-out and delivery percentages, e.g. 66.666 prints as
	 * 66.7.
	 */
	DecimalFormat percentFormat = new DecimalFormat("0.0");
	/**
	 * Sum of absolute values of negative discount lines, and sum of quantity times price reduction
	 * for manually changed prices.
	 */
	double salesDiscountTotal = 0.0;
	double priceChangeTotal = 0.0;
	/**
	 * Per service mode counts, guest counts and net totals. Carry-out and delivery flags are
	 * tested independently, and a transaction with neither counts as dine-in.
	 */
	int dineInCount = 0;
	int dineInGuestCount = 0;
	double dineInTotal = 0.0;
	int takeOutCount = 0;
	int takeOutGuestCount = 0;
	double takeOutTotal = 0.0;
	/**
	 * Count of positive, non-G tender lines in non-payout transactions, used as the divisor of the
	 * average check amount.
	 */
	int checkCount = 0;
	int deliveryCount = 0;
	int deliveryGuestCount = 0;
	double deliveryTotal = 0.0;
	/**
	 * Sum of amounts of non-void C and D tenders, including those in payout transactions.
	 */
	double creditCardTotal = 0.0;
	/**
	 * Picks whether items are grouped by category or by item type, both when summing and when
	 * choosing which template blocks to fill.
	 */
	boolean summarizeByCategory = false;

	public ShiftReportPrinterVat() {
	}

	/**
	 * Reads settings from the config table, then registers this printer with core; registration
	 * comes last so the printer is already configured when core holds it. Missing string settings
	 * stay null except where a default is set below.
	 */
	@Override
	public void initialize( ServerCore core, Hashtable config) {
		String setting = "";

		this.core = core;
		printerName = (String) config.get( "Printer" );
		name = (String) config.get( "Name" );
		// A missing setting becomes the empty string so that Float.parseFloat throws
		// NumberFormatException, which the catch turns into the default, instead of a
		// NullPointerException escaping.
		setting = (String) config.get("PageWidth");
		if ( setting == null )
			setting = "";
		String pageLengthSetting = (String) config.get("PageLength");
		if ( pageLengthSetting == null )
			pageLengthSetting = "";
		// A value that is not a number, e.g. "wide", falls back to 8.5 for width and 11.0 for
		// length.
		try {
			pageWidth = Float.parseFloat(setting);
		} catch (NumberFormatException ex) {
			pageWidth = 8.5f;
		}
		try {
			pageLength = Float.parseFloat(pageLengthSetting);
		} catch (NumberFormatException ex) {
			pageLength = 11.0f;
		}

		// A negative length, e.g. "-1", is replaced by 1200.0; zero is kept as it is.
		if (pageLength < 0.0f)
			pageLength = 1200.0f;

		posType = (String) config.get( "POSType" );
		if ( posType == null || posType.isEmpty() )
			posType = "PC";

		serverTemplate = (String) config.get( "ServerTemplate" );

		readResetTemplate = (String) config.get( "ReadResetTemplate" );

		// Boolean.parseBoolean is true only for "true" in any letter case, so a value like "yes"
		// or "1" turns category grouping off.
		setting = (String) config.get( "SummarizeByCategory");
		if ( setting != null && setting.length() != 0 )
			summarizeByCategory = Boolean.parseBoolean(setting);
		else
			summarizeByCategory = false;

		// Adds this object to core's list of shift printers.
		core.addToShiftPrinters( this );
	} // initialize

	/**
	 * Gathers every total the two reports print from the transactions core returns for the given
	 * options. All accumulators and tables are reset first, so each call describes only its own
	 * options and never adds to a previous report. Each transaction gets three passes in order:
	 * one over line items for discounts, one over line items for item, void, VAT and service-mode
	 * totals, and one over tenders. The line pass must finish first because it sets
	 * payoutTransaction, which changes how every tender of that transaction is counted.
	 */
	private void loadReportData(TransactionReportOptions reportOptions) {

		// Comp reasons are kept only to decide later whether the comp total block is printed.
		compReasons = core.getCompReasons();
		POSDataContainer transactionReport = core.getTransactionData(reportOptions);

		double discount = 0.0;
		Summary summary;
		LineItem lineItem;
		Tender tenderItem;
		Tender aTender;
		VatSummary vatSummary;
		int i, j, k;
		Transaction aTransaction;

		// Chained assignments zero every running total; without this a second report from the same
		// instance would include the first one's amounts.
		itemQuantityTotal = itemTotal = itemTotalIncludingVat = tenderingTotal = vatTotal = taxableTotal = voidQuantityTotal = voidTotal = voidTotalIncludingVat = 0.0;
		guestCount = 0;
		tipsTotal = tipsPaid = autoGratuity = 0.0;
		netCash = 0.0;
		openOrders = 0;
		creditCardCount = debitCardCount = 0;
		openOrdersTotal = openVatTotal = customerPayments = 0.0;
		compTotal = payoutsTotal = 0.0;
		salesDiscountTotal = priceChangeTotal = 0.0;
		dineInCount = dineInGuestCount = 0;
		dineInTotal = 0.0;
		takeOutCount = takeOutGuestCount = 0;
		takeOutTotal = 0.0;
		checkCount = 0;
		deliveryCount = deliveryGuestCount = 0;
		deliveryTotal = 0.0;
		creditCardTotal = 0;

		// New tables replace the old ones rather than being cleared, so summaries from a previous
		// report are dropped.
		items = new Hashtable();
		tender = new Hashtable();
		servers = new Hashtable();
		taxes = new Hashtable();
		vatTaxes = new Hashtable();
		ordersSummaryLines = new Hashtable();
		ordersSummary = new OrdersSummary();

		// Cleared so a report with no invoiced transactions shows empty date tags instead of dates
		// from an earlier report.
		dateFrom = dateThru = null;

		String country = core.getCountry();

		POSDataContainer vatRecords = core.getVatRecords();

		// vatRate stays 0 unless the country is IL, and then an order tender's net part equals its
		// full amount and its VAT part is zero.
		double vatRate = 0;

		// Country matching is case-insensitive. Among the VAT records, the one whose code equals
		// the fixed code supplies the rate; if several match, the last one wins.
		if (country.equalsIgnoreCase("IL")) {
			int count = vatRecords.size();

			for (i = 0; i < count; i++) {
				ValueAddedTax vat = (ValueAddedTax) vatRecords.get(i);
				if (vat.code.equals("מעמ"))
					vatRate = vat.rate;
			}

		}

		// Counts every transaction returned, open and payout ones included.
		transactionCount = transactionReport.size();
		for (i = 0; i < transactionCount; i++) {
			aTransaction = (Transaction) transactionReport.get(i);

			// An uninvoiced transaction counts as open and adds its total; an invoiced one moves
			// dateThru forward, and the first one also sets dateFrom.
			if (aTransaction.dateInvoiced == null) {
				++openOrders;
				openOrdersTotal = openOrdersTotal + aTransaction.total;
			} else {
				dateThru = aTransaction.dateInvoiced;
				if (dateFrom == null)
					dateFrom = aTransaction.dateInvoiced;
			}

			if (!servers.containsKey(aTransaction.server))
				servers.put(aTransaction.server, aTransaction.server);
			// Guests are added for all transactions, open and payout ones included, unlike the
			// per-mode guest counts below.
			guestCount = guestCount + aTransaction.guestCount;
			int max2 = aTransaction.lineItems.size();
			int max3 = aTransaction.tendering.size();

			// First pass: each non-void Discount line with a total below -0.0001 adds its absolute
			// value, e.g. a total of -5.00 adds 5.00 to salesDiscountTotal; zero or rounding-size
			// lines are ignored.
			for (k = 0; k < max2; k++) {
				lineItem = (LineItem) aTransaction.lineItems.get(k);
				if (lineItem.status.equalsIgnoreCase("V"))
					continue;

				if (lineItem.itemType.equalsIgnoreCase("Discount") && lineItem.total < -0.0001) {
					discount = Math.abs(lineItem.total);
					salesDiscountTotal += discount;
				}
			}

			// Becomes true if any non-void line is of type PAYOUT. It then changes the tender pass
			// for the whole transaction and keeps the transaction out of the service-mode counts.
			boolean payoutTransaction = false;

			// Second pass over the same lines; voided lines (status V, any case) are skipped here
			// as in the first pass.
			for (k = 0; k < max2; k++) {

				lineItem = (LineItem) aTransaction.lineItems.get(k);
				if (lineItem.status.equalsIgnoreCase("V"))
					continue;

				// The grouping key chosen here must match the one used by items.put below, or a
				// line would start a new summary instead of adding to its group.
				if (summarizeByCategory)
					summary = (Summary) items.get(lineItem.itemCategory);
				else
					summary = (Summary) items.get(lineItem.itemType);

				if (summary == null)
					summary = new Summary();
				if (summarizeByCategory)
					summary.name = lineItem.itemCategory;
				else
					summary.name = lineItem.itemType;
				// Quantity and totals are added for every non-void line, PAYOUT lines included, so
				// payouts get their own row, which the print methods drop by name.
				summary.quantity = summary.quantity + lineItem.quantity;
				summary.total = summary.total + lineItem.total;
				summary.totalIncludingVat = summary.totalIncludingVat + lineItem.vatGross;

				// PAYOUT lines are kept out of item, VAT, void, tax code and service-mode totals.
				if (lineItem.itemType.equalsIgnoreCase("PAYOUT")) {
					payoutTransaction = true;
				} else {
					itemTotal = itemTotal + lineItem.total;
					itemTotalIncludingVat += lineItem.vatGross;
					itemQuantityTotal = itemQuantityTotal + lineItem.quantity;
					compTotal += lineItem.compAmount;
					// Only lines with a non-zero vatGross add VAT: a line with total 100.00 and
					// vatGross 117.00 adds 17.00, while a line with vatGross 0 adds nothing
					// instead of -100.00.
					if ( lineItem.vatGross < -.0001 || lineItem.vatGross > .0001 )
						vatTotal += (lineItem.vatGross - lineItem.total);

					// Every non-payout line counts as taxable here, including lines whose vatGross
					// is zero.
					taxableTotal += lineItem.total;

					// VAT from uninvoiced transactions is also kept apart so the reports can split
					// open and closed VAT.
					if ( aTransaction.dateInvoiced == null && ( lineItem.vatGross < -.0001 || lineItem.vatGross > .0001 ) )
						 openVatTotal += (lineItem.vatGross - lineItem.total);

					// A negative quantity marks a void; the amounts are added to both the line's
					// group summary and the report void totals, keeping their negative sign.
					if (lineItem.quantity < -.0001) {
						summary.voidQuantity += lineItem.quantity;
						summary.voidAmount += lineItem.total;
						summary.voidAmountIncludingVat += lineItem.vatGross;
						voidTotal += lineItem.total;
						voidTotalIncludingVat += lineItem.vatGross;
						voidQuantityTotal += lineItem.quantity;
					}

					// One VatSummary per tax code: vatAmount adds vatTax1, total adds vatGross,
					// and subTotal adds their difference, e.g. vatGross 117.00 with vatTax1 17.00
					// adds 100.00.
					vatSummary = (VatSummary) taxes.get(lineItem.taxCode);
					if (vatSummary == null)
						vatSummary = new VatSummary();

					vatSummary.vatCode = lineItem.taxCode;
					vatSummary.vatAmount = vatSummary.vatAmount + lineItem.vatTax1;
					vatSummary.total = vatSummary.total + lineItem.vatGross;
					vatSummary.subTotal += (lineItem.vatGross - lineItem.vatTax1);

					// The description is found with indexOf using a probe record that carries only
					// the tax code, so a match depends on how ValueAddedTax equality treats such a
					// probe; with no match the description stays as before.
					if (vatRecords != null) {
						int index = vatRecords.indexOf(new ValueAddedTax(0, lineItem.taxCode, "", 0.0, 0.0, false));
						if (index >= 0) {
							ValueAddedTax vat = (ValueAddedTax) vatRecords.get(index);
							if (vat != null)
								vatSummary.vatDescription = vat.description;
						}
					}

					taxes.put(lineItem.taxCode, vatSummary);

					// Net line totals go to take-out, delivery, or both when both flags are set; a
					// transaction with neither flag counts as dine-in.
					if ( aTransaction.isCarryout )
						takeOutTotal += lineItem.total;

					if ( aTransaction.delivery )
						deliveryTotal += lineItem.total;

					if ( !aTransaction.isCarryout && !aTransaction.delivery )
						dineInTotal += lineItem.total;
				}

				// The summary is put back on every line, which also stores the new object created
				// on a key's first line.
				if (summarizeByCategory)
					items.put(lineItem.itemCategory, summary);
				else
					items.put(lineItem.itemType, summary);

				// A price change counts only when changedPrice is non-blank and contains none of
				// the listed source markers. It adds quantity times the price reduction, e.g.
				// quantity 2 with originalPrice 10.00 and price 8.50 adds 3.00; PAYOUT lines are
				// included.
				if ( lineItem.changedPrice != null && !lineItem.changedPrice.trim().isEmpty() &&
						 !lineItem.changedPrice.contains("System") && !lineItem.changedPrice.contains("FlexGroup") &&
						 !lineItem.changedPrice.contains("QualifiedQty") &&
						 !lineItem.changedPrice.contains("Barcode") &&
						 !lineItem.changedPrice.contains("ComoDiscount") &&
						 !lineItem.changedPrice.contains("Bite") &&
						 !lineItem.changedPrice.contains("Cibus") &&
						 !lineItem.changedPrice.contains("ClickEat") &&
				         !lineItem.changedPrice.contains("Mishloha") &&
						 !lineItem.changedPrice.contains("TenBis") &&
				         !lineItem.changedPrice.contains("Wolt") &&
				         !lineItem.changedPrice.contains("WooCommerce") &&
				         !lineItem.changedPrice.contains("PizzaChoice") )
					priceChangeTotal += lineItem.quantity * ( lineItem.originalPrice - lineItem.price );
			} // for k - line items

			// Transaction and guest counts per service mode skip payout transactions, using the
			// same flag tests as the line totals.
			if ( !payoutTransaction ) {
				if ( aTransaction.isCarryout ) {
					takeOutCount++;
					takeOutGuestCount += aTransaction.guestCount;
				}

				if ( aTransaction.delivery ) {
					deliveryCount++;
					deliveryGuestCount += aTransaction.guestCount;
				}

				if ( !aTransaction.isCarryout && !aTransaction.delivery ) {
					dineInCount++;
					dineInGuestCount += aTransaction.guestCount;
				}
			}

			// Set once a tip has been handled for an order-type tender, so later order tenders of
			// the same transaction do not deduct it again.
			boolean foundGratuity = false;


			// Third pass over tenders; voided tenders (status V, any case) are skipped.
			for (k = 0; k < max3; k++) {
				tenderItem = (Tender) aTransaction.tendering.get(k);
				if (tenderItem.status.equalsIgnoreCase("V"))
					continue;

				// Type Y (case-sensitive) adds its negated amount to customerPayments, e.g. -40.00
				// adds 40.00, and skips all the other tender handling below, including the tender
				// table.
				if ( tenderItem.type.equals("Y") )
					customerPayments += (tenderItem.amount * -1);
				else {

					// Cash types $ and P feed payoutsTotal with sign flipped in payout
					// transactions, e.g. -20.00 adds 20.00, and netCash otherwise.
					if (tenderItem.type.compareToIgnoreCase("$") == 0 || tenderItem.type.compareToIgnoreCase("P") == 0) {
						if ( payoutTransaction )
							payoutsTotal += ( tenderItem.amount * -1 );
						else
							netCash += tenderItem.amount;
					}

					// C and D count as credit cards with their amounts summed; B below only adds
					// to the debit count.
					if (tenderItem.type.equals("C") || tenderItem.type.equals("D")) {
						++creditCardCount;
						creditCardTotal += tenderItem.amount;
					}

					if (tenderItem.type.equals("B"))
						++debitCardCount;

					// Tip handling depends on country. For IL, any status T tender is a tip.
					// Elsewhere, status G on a C or D tender adds its amount as it is to tipsPaid,
					// while status T or A adds its negated amount to tipsTotal.
					if (country.equalsIgnoreCase("IL")) {
						// a tip is added to tipsPaid only when the transaction has no other payout tender
						if (tenderItem.status.equalsIgnoreCase("T")) {
							boolean paidTip = false;

							for (j = 0; j < max3; j++) {
								aTender = (Tender) aTransaction.tendering.get(j);
								if (!aTender.status.equalsIgnoreCase("T")) {
									if (aTender.type.equalsIgnoreCase("P")) {
										paidTip = true;
										break;
									}
								}
							}

							// Tip tenders carry negative amounts, so a -10.00 tender adds 10.00 to
							// tipsTotal.
							tipsTotal += (tenderItem.amount * -1);
							if ( !paidTip )
								tipsPaid += (tenderItem.amount * -1);
						}

					} else {

						// gratuity status on a card tender
						if (tenderItem.status.compareToIgnoreCase("G") == 0 && (tenderItem.type.equals("C") || tenderItem.type.equals("D")))
							tipsPaid += tenderItem.amount;
							// tip

						else if (tenderItem.status.compareToIgnoreCase("T") == 0)
							tipsTotal += (tenderItem.amount * -1);
							// auto-applied tip
						else if (tenderItem.status.compareToIgnoreCase("A") == 0) {
							// Auto gratuity goes into tipsTotal and autoGratuity, so the printed
							// other-tips value subtracts it once: tipsTotal 30, tipsPaid 10 and
							// autoGratuity 5 give 15.
							tipsTotal += (tenderItem.amount * -1);
							autoGratuity += (tenderItem.amount * -1);
						}

					}

					// Only tenders of non-payout transactions reach the tender table, the tender
					// total and the check count.
					if ( !payoutTransaction ) {
						summary = (Summary) tender.get(tenderItem.description);
						if (summary == null)
							summary = new Summary();

						summary.name = tenderItem.description;
						summary.total = summary.total + tenderItem.amount;
						// For type N the amount times conversionRate is summed as the original
						// currency total, e.g. 100.00 at a rate of 0.27 adds 27.00.
						if (tenderItem.type.equalsIgnoreCase("N")) {
							double originalCurrencyAmount = tenderItem.amount * tenderItem.conversionRate;
							summary.foreignCurrencyTotal += originalCurrencyAmount;
						}
						tenderingTotal = tenderingTotal + tenderItem.amount;
						tender.put(tenderItem.description, summary);

						// Each positive tender that is not a gratuity line adds one check, so a
						// transaction paid with two tenders counts twice.
						if ( tenderItem.amount > .0001 && !tenderItem.status.equalsIgnoreCase("V") && !tenderItem.status.equalsIgnoreCase("G"))
							checkCount++;
					}

					// Order-type tenders (H, U, T, W in any case) are summed per tender code with
					// a net and VAT split; this runs for payout transactions as well.
					if (tenderItem.type.equalsIgnoreCase("H") ||
						  tenderItem.type.equalsIgnoreCase("U") ||
							tenderItem.type.equalsIgnoreCase("T") ||
						  tenderItem.type.equalsIgnoreCase("W")) {

						OrdersSummary anOrdersSummary = (OrdersSummary) ordersSummaryLines.get(tenderItem.code);
						if (anOrdersSummary == null)
							anOrdersSummary = new OrdersSummary();

						double vatAmount = 0.0, subTotalAmount = 0.0, tipAmount = 0.0, tenderAmount;
						boolean otherTender = false;

						// The tip is searched for only when the transaction has more than one
						// tender and no earlier order tender took it. tipAmount becomes the
						// absolute amount of the last tender whose status is exactly T.
						if ( max3 > 1 && !foundGratuity ) {
							tipAmount = 0.0;

							for (j = 0; j < max3; j++) {
								aTender = (Tender) aTransaction.tendering.get(j);
								if (aTender.status.equals("T"))
									tipAmount = Math.abs(aTender.amount);
							}

							// if another tender is larger than the tip, the tip is not deducted from this tender
							if ( tipAmount > 0.0 ) {
								for (j = 0; j < max3; j++) {
									aTender = (Tender) aTransaction.tendering.get(j);
									if (!aTender.type.equals("U") && !aTender.type.equals("T") &&
											!aTender.type.equals("W") && !aTender.type.equalsIgnoreCase("H") &&
											 aTender.amount > tipAmount)
										otherTender = true;
								}
							}

						} else
							tipAmount = 0.0;

						// Without a larger other tender, the tip is taken off this tender before
						// the split, e.g. 127.00 with a 10.00 tip leaves 117.00.
						tenderAmount = tenderItem.amount;
						if ( !otherTender )
							tenderAmount -= tipAmount;

						// Backs the net amount out of a VAT-inclusive amount: with vatRate 17,
						// 117.00 gives 117 × 100 / 117 = 100.00 net and 17.00 VAT.
						subTotalAmount = ( ( tenderAmount * 100.0 ) / ( 100.0 + vatRate ) );
						vatAmount = tenderAmount - subTotalAmount;

						anOrdersSummary.subTotal = anOrdersSummary.subTotal + subTotalAmount;
						anOrdersSummary.vatAmount = anOrdersSummary.vatAmount + vatAmount;
						// Overwritten on each tender, so the line keeps the description of the
						// last tender seen for that code.
						anOrdersSummary.descriptions = tenderItem.description;
						anOrdersSummary.total = anOrdersSummary.total + tenderAmount;

						// The tip is recorded only when it was deducted from this tender, which
						// happens at most once per transaction.
						if ( tipAmount > 0.0 && !otherTender && !foundGratuity)
							anOrdersSummary.tips += tipAmount;

						ordersSummaryLines.put(tenderItem.code, anOrdersSummary);

						// Running grand totals over all order tenders, later subtracted from the
						// fixed-code VAT rows.
						ordersSummary.subTotal = ordersSummary.subTotal + subTotalAmount;
						ordersSummary.vatAmount = ordersSummary.vatAmount + vatAmount;
						ordersSummary.total = ordersSummary.total + tenderAmount;

						if ( tipAmount > 0.0 && !otherTender && !foundGratuity )
							ordersSummary.tips += tipAmount;

						// Set as soon as a tip was found, even when it was not deducted, so later
						// order tenders skip the tip search.
						if ( tipAmount > 0.0 )
							foundGratuity = true;

					}
				}
			}

		}

	} // loadReportData

	/**
	 * Fills the server template for one server id and returns it. The template and number formats
	 * are read first, then loadReportData fills the fields with this server's transactions, and
	 * each block is replaced in the order it is built. The returned string is the whole template
	 * with its placeholders replaced.
	 */
	@Override
	public String printServerReport(String serverId) {
		Company aCompany;
		SimpleDateFormat formatter;
		String currencyFormatString = "";
		String dateFormatString = "";
		String templateData = "";
		String tempBlock = "";

		// The template is read from the zenverel folder on external storage. Content shorter
		// than 10 characters counts as not found.
		templateData = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/" + serverTemplate);
		if ( templateData == null || templateData.length() < 10 )
			core.raiseException( new RuntimeException( "Printer template " + serverTemplate + " not found"));

		// Sends a status text to core through the same input call that output uses.
		core.input("printing server summary report");

		// One variable is reused for both patterns, and the quantity pattern is read only after
		// the currency format has been built.
		currencyFormatString = Utility.getElement("CurrencyFormat", templateData);
		currencyFormat = new DecimalFormat(currencyFormatString);

		currencyFormatString = Utility.getElement("QuantityFormat", templateData);
		quantityFormat = new DecimalFormat(currencyFormatString);

		// Currency and quantity formats come from the template. The date format falls back to "MMM
		// dd, yyyy hh:mm a" when it is missing.
		dateFormatString = Utility.getElement("DateTimeFormat", templateData);
		if (dateFormatString == null || dateFormatString.length() == 0)
			dateFormatString = "MMM dd, yyyy hh:mm a";
		formatter = new SimpleDateFormat(dateFormatString);
		Date now = new Date();
		aCompany = core.getCompany();

		// Only serverId is set, so core selects the transactions for that server.
		TransactionReportOptions reportOptions = new TransactionReportOptions();
		reportOptions.serverId = serverId;

		// Must run before any block is filled, because the header's dates and open-order count and
		// every later value come from the fields it sets.
		loadReportData( reportOptions );

		String build = "";

		// Each block is taken out of the template, its data tags are replaced, and the result is
		// put back under the same block name.
		tempBlock = Utility.getXmlBlock("HeaderBlock", templateData);

		build = Utility.replaceXmlDataTag(tempBlock, "Title", core.getLiteral("Server Summary Report"));
		build = Utility.replaceXmlDataTag(build, "CompanyName", aCompany.name);
		build = Utility.replaceXmlDataTag(build, "CompanyAddress1", aCompany.address1);
		build = Utility.replaceXmlDataTag(build, "CompanyAddress2", aCompany.address2);
		build = Utility.replaceXmlDataTag(build, "CompanyCity", aCompany.city);
		build = Utility.replaceXmlDataTag(build, "CompanyState", aCompany.state);
		build = Utility.replaceXmlDataTag(build, "CompanyZip", aCompany.zip);
		build = Utility.replaceXmlDataTag(build, "CompanyPhone", aCompany.phone);
		build = Utility.replaceXmlDataTag(build, "DateRun", core.getLiteral("Report was run on") + " " + formatter.format( now ) );
		if ( dateFrom != null )
			build = Utility.replaceXmlDataTag(build, "DateFrom", formatter.format(dateFrom));
		else
			build = Utility.replaceXmlDataTag(build, "DateFrom", "" );
		if ( dateThru != null )
			build = Utility.replaceXmlDataTag(build, "DateThru", formatter.format(dateThru));
		else
			build = Utility.replaceXmlDataTag(build, "DateThru", "");
		// The open-orders text is empty when there are none, e.g. three open orders build the
		// literal for "There are", then " - 3 - ", then the literal for "Open Orders".
		tempBlock = openOrders > 0 ? core.getLiteral("There are") + " - " + openOrders + " - " + core.getLiteral("Open Orders") : "";
		build = Utility.replaceXmlDataTag(build, "OpenOrders", tempBlock);
		templateData = Utility.replaceXmlBlock(templateData, "HeaderBlock", build);

		build = Utility.getXmlBlock("ServerIdBlock", templateData);
		build = Utility.replaceXmlDataTag(build, "ServerId", serverId);
		build = Utility.replaceXmlDataTag(build, "GuestCount", "" + guestCount);
		templateData = Utility.replaceXmlBlock(templateData, "ServerIdBlock", build);

		StringBuilder sb = new StringBuilder();

		// The TenderBlock content is a row pattern repeated once per tender summary. sortedList is
		// built straight from the Hashtable values with no sort, so rows follow the table's
		// iteration order.
		build = Utility.getXmlBlock("TenderBlock", templateData);

		ArrayList sortedList = new ArrayList(tender.values());
		int max = sortedList.size();

		Summary summary;

		for (int i = 0; i < max; i++) {
			summary = (Summary) sortedList.get(i);
			tempBlock = Utility.replaceXmlDataTag(build, "TenderDescription", summary.name);
			// A non-zero foreign total is shown in brackets before the local total, e.g. "(27.00)
			// 100.00" with a two-decimal currency format.
			if ( summary.foreignCurrencyTotal < -0.0001 || summary.foreignCurrencyTotal > 0.0001 )
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TenderAmount", "(" + decimal.format(summary.foreignCurrencyTotal) + ") " + currencyFormat.format(summary.total));
			else
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TenderAmount", currencyFormat.format(summary.total));
			sb.append(tempBlock);
		}

		templateData = Utility.replaceXmlBlock(templateData, "TenderBlock", sb.toString());

		tempBlock = Utility.getXmlBlock("TenderSummary", templateData);
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "TenderTotal", currencyFormat.format(tenderingTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "CustomerPayments", currencyFormat.format(customerPayments));
		// Net cash is printed after payouts: netCash 500.00 and payoutsTotal 20.00 print 480.00.
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "NetCash", currencyFormat.format(netCash - payoutsTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "CreditCardTotal", currencyFormat.format(creditCardTotal));

		// When core reports food service removed, the tips block is dropped from the tender
		// summary entirely.
		if ( core.getRemoveFoodService() )
			tempBlock = Utility.replaceXmlBlock(tempBlock, "TipsGratuityBlock", "");
		else {
			build = Utility.getXmlBlock("TipsGratuityBlock", tempBlock);
			build = Utility.replaceXmlDataTag(build, "CreditCardTips", currencyFormat.format(tipsPaid));
			build = Utility.replaceXmlDataTag(build, "TotalCreditCardTips", currencyFormat.format(tipsTotal));
			build = Utility.replaceXmlDataTag(build, "TotalOtherTips", currencyFormat.format(tipsTotal - tipsPaid - autoGratuity));
			build = Utility.replaceXmlDataTag(build, "AutoGratuity", currencyFormat.format(autoGratuity));
			tempBlock = Utility.replaceXmlBlock(tempBlock, "TipsGratuityBlock", build);
		}
		templateData = Utility.replaceXmlBlock(templateData, "TenderSummary", tempBlock);

		// The single VAT row pattern is emitted three times: open VAT, closed VAT as total minus
		// open, and the total, e.g. vatTotal 50.00 with 8.00 open gives 42.00 closed.
		build = Utility.getXmlBlock("VatBlock", templateData);

		tempBlock = Utility.replaceXmlDataTag(build, "VatDescription", core.getLiteral("VAT Open Orders Total") );
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatAmount", currencyFormat.format(openVatTotal));

		tempBlock += Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(build, "VatDescription", core.getLiteral("VAT Closed Orders Total")), "VatAmount", currencyFormat.format(vatTotal - openVatTotal));
		tempBlock += Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(build, "VatDescription", core.getLiteral("VAT Total")), "VatAmount", currencyFormat.format(vatTotal));

		templateData = Utility.replaceXmlBlock(templateData, "VatBlock", tempBlock);

		// Only the grouping in use is filled; the blocks of the other grouping are replaced with
		// empty strings so their placeholders do not remain.
		if ( summarizeByCategory ) {

			sb = new StringBuilder();

			build = Utility.getXmlBlock("ItemCategoryBlock", templateData);

			sortedList = new ArrayList(items.values());
			max = sortedList.size();

			for (int i = 0; i < max; i++) {
				summary = (Summary) sortedList.get(i);
				// The PAYOUT group is skipped by name, so payout lines appear in no item row.
				if ( !summary.name.equalsIgnoreCase("PAYOUT") ) {
					tempBlock = Utility.replaceXmlDataTag(build, "ItemCategory", summary.name);
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemQuantity", quantityFormat.format(summary.quantity));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemAmount", currencyFormat.format(summary.total));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemAmountIncludingVat", currencyFormat.format(summary.totalIncludingVat));
					sb.append(tempBlock);
				}
			}

			templateData = Utility.replaceXmlBlock(templateData, "ItemCategoryBlock", sb.toString());

			tempBlock = Utility.getXmlBlock("ItemCategorySummary", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemQuantityTotal", quantityFormat.format(itemQuantityTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemTotal", currencyFormat.format(itemTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemTotalIncludingVat", currencyFormat.format(itemTotalIncludingVat));
			templateData = Utility.replaceXmlBlock(templateData, "ItemCategorySummary", tempBlock);

			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeHeader", "");
			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeBlock", "");
			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeSummary", "");

			sb = new StringBuilder();

			build = Utility.getXmlBlock("VoidBlock", templateData);

			// Void rows reuse the item list and its size from above; only groups with a negative
			// void quantity get a row.
			for (int i = 0; i < max; i++) {
				summary = (Summary) sortedList.get(i);

				if ( summary.voidQuantity < 0.0 ) {
					tempBlock = Utility.replaceXmlDataTag(build, "VoidItemType", summary.name);
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemQuantity", quantityFormat.format(summary.voidQuantity));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemAmount", currencyFormat.format(summary.voidAmount));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemAmountIncludingVat", currencyFormat.format(summary.voidAmountIncludingVat));
					sb.append(tempBlock);
				}
			}

			templateData = Utility.replaceXmlBlock(templateData, "VoidBlock", sb.toString());

			tempBlock = Utility.getXmlBlock("VoidSummary", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemQuantityTotal", quantityFormat.format(voidQuantityTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemTotal", currencyFormat.format(voidTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemTotalIncludingVat", currencyFormat.format(voidTotalIncludingVat));
			templateData = Utility.replaceXmlBlock(templateData, "VoidSummary", tempBlock);

		} else {

			sb = new StringBuilder();

			build = Utility.getXmlBlock("ItemTypeBlock", templateData);

			sortedList = new ArrayList(items.values());
			max = sortedList.size();

			for (int i = 0; i < max; i++) {
				summary = (Summary) sortedList.get(i);

				if ( !summary.name.equalsIgnoreCase("PAYOUT") ) {
					tempBlock = Utility.replaceXmlDataTag(build, "ItemType", summary.name);
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemQuantity", quantityFormat.format(summary.quantity));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemAmount", currencyFormat.format(summary.total));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemAmountIncludingVat", currencyFormat.format(summary.totalIncludingVat));
					sb.append(tempBlock);
				}
			}

			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeBlock", sb.toString());

			tempBlock = Utility.getXmlBlock("ItemTypeSummary", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemQuantityTotal", quantityFormat.format(itemQuantityTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemTotal", currencyFormat.format(itemTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemTotalIncludingVat", currencyFormat.format(itemTotalIncludingVat));
			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeSummary", tempBlock);

			templateData = Utility.replaceXmlBlock(templateData, "ItemCategoryHeader", "");
			templateData = Utility.replaceXmlBlock(templateData, "ItemCategoryBlock", "");
			templateData = Utility.replaceXmlBlock(templateData, "ItemCategorySummary", "");

			sb = new StringBuilder();

			build = Utility.getXmlBlock("VoidBlock", templateData);

			for (int i = 0; i < max; i++) {
				summary = (Summary) sortedList.get(i);

				if ( summary.voidQuantity < 0.0 ) {
					tempBlock = Utility.replaceXmlDataTag(build, "VoidItemType", summary.name);
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemQuantity", quantityFormat.format(summary.voidQuantity));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemAmount", currencyFormat.format(summary.voidAmount));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemAmountIncludingVat", currencyFormat.format(summary.voidAmountIncludingVat));
					sb.append(tempBlock);
				}
			}

			templateData = Utility.replaceXmlBlock(templateData, "VoidBlock", sb.toString());

			tempBlock = Utility.getXmlBlock("VoidSummary", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemQuantityTotal", quantityFormat.format(voidQuantityTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemTotal", currencyFormat.format(voidTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemTotalIncludingVat", currencyFormat.format(voidTotalIncludingVat));
			templateData = Utility.replaceXmlBlock(templateData, "VoidSummary", tempBlock);

		}

		sb = new StringBuilder();

		// One tax row per tax code. For the fixed code, the order-tender net and VAT are taken
		// out, e.g. a subTotal of 1000.00 less an orders subTotal of 100.00 prints 900.00.
		build = Utility.getXmlBlock("TaxBlock", templateData);

		sortedList = new ArrayList(taxes.values());
		max = sortedList.size();

		for (int i = 0; i < max; i++) {
			VatSummary vatSummary = (VatSummary) sortedList.get(i);
			tempBlock = Utility.replaceXmlDataTag(build, "VatCode", vatSummary.vatCode);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatDescription", vatSummary.vatDescription);
			if ( vatSummary.vatCode.equals("מעמ") ) {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatSubTotal", currencyFormat.format(vatSummary.subTotal - ordersSummary.subTotal));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatAmount", currencyFormat.format(vatSummary.vatAmount - ordersSummary.vatAmount));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatTotal", currencyFormat.format(vatSummary.vatAmount + vatSummary.subTotal - ordersSummary.subTotal - ordersSummary.vatAmount));
			} else {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatSubTotal", currencyFormat.format(vatSummary.subTotal));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatAmount", currencyFormat.format(vatSummary.vatAmount));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatTotal", currencyFormat.format(vatSummary.vatAmount + vatSummary.subTotal));
			}
			sb.append(tempBlock);
		}
		templateData = Utility.replaceXmlBlock(templateData, "TaxBlock", sb.toString());

		tempBlock = Utility.getXmlBlock("ReportTotalBlock", templateData);
		// Open total adds open VAT to open order totals; closed total is the VAT-inclusive item
		// total less both, e.g. 1170 − 100 − 17 = 1053.
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "OpenTotal", currencyFormat.format(openOrdersTotal + openVatTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "ClosedTotal", currencyFormat.format(itemTotalIncludingVat - openOrdersTotal - openVatTotal));
		if (core.getRemoveFoodService())
			tempBlock = Utility.replaceXmlBlock(tempBlock, "TipsGratuityBlock", "");
		else {
			build = Utility.getXmlBlock("TipsGratuityBlock", tempBlock);
			build = Utility.replaceXmlDataTag(build, "AutoGratuity", currencyFormat.format(autoGratuity));
			tempBlock = Utility.replaceXmlBlock(tempBlock, "TipsGratuityBlock", build);
		}
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "CustomerPayments", currencyFormat.format(customerPayments));
		// The grand total adds auto gratuity and customer payments to the VAT-inclusive item
		// total.
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "Total", currencyFormat.format(itemTotalIncludingVat + autoGratuity + customerPayments));
		build = Utility.getXmlBlock("CompTotalBlock", tempBlock);
		// Without comp reasons the comp block is removed; otherwise its tag gets the comp total.
		if (compReasons == null || compReasons.isEmpty())
			build = "";
		else build = Utility.replaceXmlDataTag(build, "CompTotal", currencyFormat.format(compTotal));
		tempBlock = Utility.replaceXmlBlock(tempBlock, "CompTotalBlock", build);
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "SalesDiscountTotal", currencyFormat.format(salesDiscountTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "PriceChangeTotal", currencyFormat.format(priceChangeTotal));
		templateData = Utility.replaceXmlBlock(templateData, "ReportTotalBlock", tempBlock);

		// Average per guest uses the VAT-inclusive total when positive, e.g. 1170.00 / 30 = 39.00,
		// then the net total, and is left empty when there are no guests or no positive total.
		build = Utility.getXmlBlock("AverageCheckBlock", templateData);
		if ( itemTotalIncludingVat > 0.0 && guestCount > 0 )
			build = Utility.replaceXmlDataTag(build, "AverageCheck", currencyFormat.format(itemTotalIncludingVat / guestCount));
		else {
			if ( itemTotal > 0.0 && guestCount > 0 )
				build = Utility.replaceXmlDataTag(build, "AverageCheck", currencyFormat.format(itemTotal / guestCount));
			else
				build = Utility.replaceXmlDataTag(build, "AverageCheck", "");
		}
		templateData = Utility.replaceXmlBlock(templateData, "AverageCheckBlock", build);

		// Food service statistics are removed entirely when core reports food service removed.
		if (core.getRemoveFoodService())
			templateData = Utility.replaceXmlBlock(templateData, "FoodServiceBlock", "");
		else {
			tempBlock = Utility.getXmlBlock("FoodServiceBlock", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "GuestCount", "" + guestCount);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "CheckCount", "" + checkCount);

			tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInCount", "" + dineInCount);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutCount", "" + takeOutCount);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryCount", "" + deliveryCount);

			tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInTotal", "" + currencyFormat.format(dineInTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutTotal", "" + currencyFormat.format(takeOutTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryTotal", "" + currencyFormat.format(deliveryTotal));

			// Mode shares are percentages of the net item total, e.g. 600 of 1000 prints 60.0; a
			// near-zero total prints 0.0 to avoid dividing by it.
			if ( itemTotal >= 0.0001 || itemTotal <= -0.0001 ) {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInPercent", percentFormat.format((dineInTotal / itemTotal) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutPercent", percentFormat.format((takeOutTotal / itemTotal) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryPercent", percentFormat.format((deliveryTotal / itemTotal) * 100.0 ));
			} else {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInPercent", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutPercent", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryPercent", "0.0" );
			}

			// The average check divides by checkCount, while mode check shares divide mode counts
			// by transactionCount, which includes open and payout transactions, e.g. 8 of 10
			// prints 80.0.
			if ( checkCount > 0 ) {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "AvgCheckAmount", currencyFormat.format(itemTotal / checkCount));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInCheckPct", percentFormat.format(( (double) dineInCount / (double) transactionCount) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutCheckPct", percentFormat.format(( (double) takeOutCount / (double) transactionCount) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryCheckPct", percentFormat.format(( (double) deliveryCount / (double) transactionCount) * 100.0 ));
			} else {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "AvgCheckAmount", currencyFormat.format(0.0));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInCheckPct", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutCheckPct", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryCheckPct", "0.0" );
			}

			// Guest shares divide per-mode guest counts, which skip payout transactions, by
			// guestCount, which does not.
			if ( guestCount > 0 ) {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "AvgGuestAmount", currencyFormat.format(itemTotal / guestCount));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInGuestPct", percentFormat.format(( (double) dineInGuestCount / (double) guestCount) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutGuestPct", percentFormat.format(( (double) takeOutGuestCount / (double) guestCount) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryGuestPct", percentFormat.format(( (double) deliveryGuestCount / (double) guestCount) * 100.0 ));
			} else {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "AvgGuestAmount", currencyFormat.format(0.0));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInGuestPct", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutGuestPct", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryGuestPct", "0.0" );
			}

			templateData = Utility.replaceXmlBlock(templateData, "FoodServiceBlock", tempBlock);
		}

		return templateData;
	} // printServerReport
	
	/**
	 * Fills the read/reset template for one till. A positive resetNumber prints a Z-out reset
	 * report from the stored reset record; zero or less prints an X-out read using the till's
	 * current state. The template, formats and data are loaded the same way as for the server
	 * report, and the method adds cash, count and server-list blocks.
	 */
	@Override
	public String printReadResetReport(String tillName, int resetNumber ) {
		Company aCompany;
		SimpleDateFormat formatter;
		String currencyFormatString = "";
		String dateFormatString = "";
		String templateData = "";
		String tempBlock = "";

		templateData = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/" + readResetTemplate);
		if ( templateData == null || templateData.length() < 10 )
			core.raiseException( new RuntimeException( "Printer template " + readResetTemplate + " not found"));

		core.input("printing server summary report");

		currencyFormatString = Utility.getElement("CurrencyFormat", templateData);
		currencyFormat = new DecimalFormat(currencyFormatString);

		currencyFormatString = Utility.getElement("QuantityFormat", templateData);
		quantityFormat = new DecimalFormat(currencyFormatString);

		dateFormatString = Utility.getElement("DateTimeFormat", templateData);
		if (dateFormatString == null || dateFormatString.length() == 0)
			dateFormatString = "MMM dd, yyyy hh:mm a";
		formatter = new SimpleDateFormat(dateFormatString);
		Date now = new Date();
		aCompany = core.getCompany();

		TransactionReportOptions reportOptions = new TransactionReportOptions();

		// The reset record both limits the transactions core returns and is kept in resetInfo for
		// the cash block.
		reportOptions.reset = resetInfo = core.getReset( tillName, resetNumber);

		loadReportData( reportOptions );

		String build = "";

		tempBlock = Utility.getXmlBlock("HeaderBlock", templateData);

		// The title depends only on whether resetNumber is positive.
		build = Utility.replaceXmlDataTag(tempBlock, "Title", resetNumber > 0 ? core.getLiteral("Z-Out Reset Report") : core.getLiteral("X-Out Read Report"));
		build = Utility.replaceXmlDataTag(build, "CompanyName", aCompany.name);
		build = Utility.replaceXmlDataTag(build, "CompanyAddress1", aCompany.address1);
		build = Utility.replaceXmlDataTag(build, "CompanyAddress2", aCompany.address2);
		build = Utility.replaceXmlDataTag(build, "CompanyCity", aCompany.city);
		build = Utility.replaceXmlDataTag(build, "CompanyState", aCompany.state);
		build = Utility.replaceXmlDataTag(build, "CompanyZip", aCompany.zip);
		build = Utility.replaceXmlDataTag(build, "CompanyPhone", aCompany.phone);

		// The range shows the till name and, for a positive reset number, the sequence after two
		// spaces, e.g. the literal "For Till", the till name, then the literal "Sequence" and 5.
		String range = core.getLiteral("For Till") + " " + tillName;
		if ( resetNumber > 0  ) {
			range += "  " + core.getLiteral("Sequence") + " " + resetNumber;
		}

		build = Utility.replaceXmlDataTag(build, "Range", range);

		build = Utility.replaceXmlDataTag(build, "DateRun", core.getLiteral("Report was run on") + " " + formatter.format( now ) );
		if ( dateFrom != null )
			build = Utility.replaceXmlDataTag(build, "DateFrom", formatter.format(dateFrom));
		else
			build = Utility.replaceXmlDataTag(build, "DateFrom", "" );
		if ( dateThru != null )
			build = Utility.replaceXmlDataTag(build, "DateThru", formatter.format(dateThru));
		else
			build = Utility.replaceXmlDataTag(build, "DateThru", "");
		tempBlock = openOrders > 0 ? core.getLiteral("There are") + " - " + openOrders + " - " + core.getLiteral("Open Orders") : "";
		build = Utility.replaceXmlDataTag(build, "OpenOrders", tempBlock);
		templateData = Utility.replaceXmlBlock(templateData, "HeaderBlock", build);

		StringBuilder sb = new StringBuilder();

		build = Utility.getXmlBlock("TenderBlock", templateData);

		ArrayList sortedList = new ArrayList(tender.values());
		int max = sortedList.size();

		Summary summary;

		for (int i = 0; i < max; i++) {
			summary = (Summary) sortedList.get(i);
			tempBlock = Utility.replaceXmlDataTag(build, "TenderDescription", summary.name);
			if ( summary.foreignCurrencyTotal < -0.0001 || summary.foreignCurrencyTotal > 0.0001 )
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TenderAmount", "(" + decimal.format(summary.foreignCurrencyTotal) + ") " + currencyFormat.format(summary.total));
			else
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TenderAmount", currencyFormat.format(summary.total));

			sb.append(tempBlock);
		}

		templateData = Utility.replaceXmlBlock(templateData, "TenderBlock", sb.toString());

		tempBlock = Utility.getXmlBlock("TenderSummary", templateData);
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "TenderTotal", currencyFormat.format(tenderingTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "CustomerPayments", currencyFormat.format(customerPayments));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "NetCash", currencyFormat.format(netCash - payoutsTotal));
		// Unlike the server report, this one also prints payouts on their own.
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "PayoutsTotal", currencyFormat.format(payoutsTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "CreditCardTotal", currencyFormat.format(creditCardTotal));

		if ( core.getRemoveFoodService() )
			tempBlock = Utility.replaceXmlBlock(tempBlock, "TipsGratuityBlock", "");
		else {
			build = Utility.getXmlBlock("TipsGratuityBlock", tempBlock);
			build = Utility.replaceXmlDataTag(build, "CreditCardTips", currencyFormat.format(tipsPaid));
			build = Utility.replaceXmlDataTag(build, "TotalCreditCardTips", currencyFormat.format(tipsTotal));
			build = Utility.replaceXmlDataTag(build, "TotalOtherTips", currencyFormat.format(tipsTotal - tipsPaid - autoGratuity));
			build = Utility.replaceXmlDataTag(build, "AutoGratuity", currencyFormat.format(autoGratuity));
			tempBlock = Utility.replaceXmlBlock(tempBlock, "TipsGratuityBlock", build);
		}
		templateData = Utility.replaceXmlBlock(templateData, "TenderSummary", tempBlock);

		// Z-out cash comes from the reset record: start 200.00, netCash 500.00 and payouts 20.00
		// give a total of 680.00. When ending cash is recorded, shortOver is ending cash minus
		// that total, e.g. 675.00 gives -5.00; a positive result is labelled over, and zero or
		// below short.
		build = Utility.getXmlBlock("CashBlock", templateData);
		if ( resetNumber > 0 ) {
			build = Utility.replaceXmlDataTag(build, "StartingCash", currencyFormat.format(resetInfo.startCash));
			build = Utility.replaceXmlDataTag(build, "TotalCash", currencyFormat.format( resetInfo.startCash + netCash - payoutsTotal));
			if ( resetInfo.cash != 0.0) {
				build = Utility.replaceXmlDataTag(build, "EndingCash", currencyFormat.format(resetInfo.cash));
				double shortOver = resetInfo.cash - resetInfo.startCash - netCash + payoutsTotal;
				if (shortOver > 0.0) {
					build = Utility.replaceXmlDataTag(build, "ShortOverText", core.getLiteral("Over Cash:"));
					build = Utility.replaceXmlDataTag(build, "ShortCash", currencyFormat.format(shortOver));
				} else if (shortOver <= 0.0) {
					build = Utility.replaceXmlDataTag(build, "ShortOverText", core.getLiteral("Short Cash:"));
					build = Utility.replaceXmlDataTag(build, "ShortCash", currencyFormat.format(shortOver));
				}
			} else
				build = Utility.replaceXmlBlock(build, "EndingCashBlock", "");
		} else {
			// X-out uses the till's current starting cash and leaves the ending cash and
			// short/over tags empty.
			Till till = core.getTillByName( tillName );
			build = Utility.replaceXmlDataTag(build, "StartingCash", currencyFormat.format(till.startingCash));
			build = Utility.replaceXmlDataTag(build, "TotalCash", currencyFormat.format(till.startingCash + netCash - payoutsTotal));
			build = Utility.replaceXmlDataTag(build, "EndingCash", "");
			build = Utility.replaceXmlDataTag(build, "ShortOverText", "");
			build = Utility.replaceXmlDataTag(build, "ShortCash", "");
		}
		templateData = Utility.replaceXmlBlock(templateData, "CashBlock", build);

		if ( summarizeByCategory ) {

			sb = new StringBuilder();

			build = Utility.getXmlBlock("ItemCategoryBlock", templateData);

			sortedList = new ArrayList(items.values());
			max = sortedList.size();

			for (int i = 0; i < max; i++) {
				summary = (Summary) sortedList.get(i);

				if ( !summary.name.equalsIgnoreCase("PAYOUT") ) {
					tempBlock = Utility.replaceXmlDataTag(build, "ItemCategory", summary.name);
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemQuantity", quantityFormat.format(summary.quantity));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemAmount", currencyFormat.format(summary.total));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemAmountIncludingVat", currencyFormat.format(summary.totalIncludingVat));
					sb.append(tempBlock);
				}
			}

			templateData = Utility.replaceXmlBlock(templateData, "ItemCategoryBlock", sb.toString());

			tempBlock = Utility.getXmlBlock("ItemCategorySummary", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemQuantityTotal", quantityFormat.format(itemQuantityTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemTotal", currencyFormat.format(itemTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemTotalIncludingVat", currencyFormat.format(itemTotalIncludingVat));
			templateData = Utility.replaceXmlBlock(templateData, "ItemCategorySummary", tempBlock);

			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeHeader", "");
			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeBlock", "");
			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeSummary", "");

			sb = new StringBuilder();

			build = Utility.getXmlBlock("VoidBlock", templateData);

			for (int i = 0; i < max; i++) {
				summary = (Summary) sortedList.get(i);

				if ( summary.voidQuantity < 0.0 ) {
					tempBlock = Utility.replaceXmlDataTag(build, "VoidItemType", summary.name);
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemQuantity", quantityFormat.format(summary.voidQuantity));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemAmount", currencyFormat.format(summary.voidAmount));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemAmountIncludingVat", currencyFormat.format(summary.voidAmountIncludingVat));
					sb.append(tempBlock);
				}
			}

			templateData = Utility.replaceXmlBlock(templateData, "VoidBlock", sb.toString());

			tempBlock = Utility.getXmlBlock("VoidSummary", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemQuantityTotal", quantityFormat.format(voidQuantityTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemTotal", currencyFormat.format(voidTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemTotalIncludingVat", currencyFormat.format(voidTotalIncludingVat));
			templateData = Utility.replaceXmlBlock(templateData, "VoidSummary", tempBlock);

		} else {

			sb = new StringBuilder();

			build = Utility.getXmlBlock("ItemTypeBlock", templateData);

			sortedList = new ArrayList(items.values());
			max = sortedList.size();

			for (int i = 0; i < max; i++) {
				summary = (Summary) sortedList.get(i);
				if ( !summary.name.equalsIgnoreCase("PAYOUT") ) {
					tempBlock = Utility.replaceXmlDataTag(build, "ItemType", summary.name);
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemQuantity", quantityFormat.format(summary.quantity));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemAmount", currencyFormat.format(summary.total));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemAmountIncludingVat", currencyFormat.format(summary.totalIncludingVat));
					sb.append(tempBlock);
				}
			}

			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeBlock", sb.toString());

			tempBlock = Utility.getXmlBlock("ItemTypeSummary", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemQuantityTotal", quantityFormat.format(itemQuantityTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemTotal", currencyFormat.format(itemTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "ItemTotalIncludingVat", currencyFormat.format(itemTotalIncludingVat));
			templateData = Utility.replaceXmlBlock(templateData, "ItemTypeSummary", tempBlock);

			templateData = Utility.replaceXmlBlock(templateData, "ItemCategoryHeader", "");
			templateData = Utility.replaceXmlBlock(templateData, "ItemCategoryBlock", "");
			templateData = Utility.replaceXmlBlock(templateData, "ItemCategorySummary", "");

			sb = new StringBuilder();

			build = Utility.getXmlBlock("VoidBlock", templateData);

			for (int i = 0; i < max; i++) {
				summary = (Summary) sortedList.get(i);

				if ( summary.voidQuantity < 0.0 ) {
					tempBlock = Utility.replaceXmlDataTag(build, "VoidItemType", summary.name);
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemQuantity", quantityFormat.format(summary.voidQuantity));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemAmount", currencyFormat.format(summary.voidAmount));
					tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemAmountIncludingVat", currencyFormat.format(summary.voidAmountIncludingVat));
					sb.append(tempBlock);
				}
			}

			templateData = Utility.replaceXmlBlock(templateData, "VoidBlock", sb.toString());

			tempBlock = Utility.getXmlBlock("VoidSummary", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemQuantityTotal", quantityFormat.format(voidQuantityTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemTotal", currencyFormat.format(voidTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "VoidItemTotalIncludingVat", currencyFormat.format(voidTotalIncludingVat));
			templateData = Utility.replaceXmlBlock(templateData, "VoidSummary", tempBlock);

		}

		// Same per-guest average rule as in the server report: VAT-inclusive total first, then net
		// total, else empty.
		build = Utility.getXmlBlock("AverageCheckBlock", templateData);
		if ( itemTotalIncludingVat > 0.0 && guestCount > 0 )
			build = Utility.replaceXmlDataTag(build, "AverageCheck", currencyFormat.format(itemTotalIncludingVat / guestCount));
		else {
			if ( itemTotal > 0.0 && guestCount > 0 )
				build = Utility.replaceXmlDataTag(build, "AverageCheck", currencyFormat.format(itemTotal / guestCount));
			else
				build = Utility.replaceXmlDataTag(build, "AverageCheck", "");
		}
		templateData = Utility.replaceXmlBlock(templateData, "AverageCheckBlock", build);


		// Same three VAT rows as the server report, but the total row here subtracts the
		// order-tender VAT, e.g. 170.00 − 17.00 = 153.00, while the closed row does not.
		tempBlock = Utility.getXmlBlock("VatBlock", templateData);

		build = Utility.replaceXmlDataTag(tempBlock, "VatDescription", core.getLiteral("VAT Open Orders Total"));
		build = Utility.replaceXmlDataTag(build, "VatAmount", currencyFormat.format(openVatTotal));

		build += Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(tempBlock, "VatDescription", core.getLiteral("VAT Closed Orders Total") ), "VatAmount", currencyFormat.format(vatTotal - openVatTotal));
		build += Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(tempBlock, "VatDescription", core.getLiteral("VAT Total") ), "VatAmount", currencyFormat.format(vatTotal - ordersSummary.vatAmount));

		templateData = Utility.replaceXmlBlock(templateData, "VatBlock", build);

		sb = new StringBuilder();

		// Per tax code detail rows, with the fixed code again reduced by the order-tender amounts.
		tempBlock = Utility.getXmlBlock("VatDetailBlock", templateData);

		sortedList = new ArrayList(taxes.values());
		max = sortedList.size();

		for (int i = 0; i < max; i++) {
			VatSummary vatSummary = (VatSummary) sortedList.get(i);
			build = Utility.replaceXmlDataTag(tempBlock, "VatCode", vatSummary.vatCode);
			build = Utility.replaceXmlDataTag(build, "VatDescription", vatSummary.vatDescription);
			if ( vatSummary.vatCode.equals("מעמ") ) {
				build = Utility.replaceXmlDataTag(build, "VatSubTotal", currencyFormat.format(vatSummary.subTotal - ordersSummary.subTotal));
				build = Utility.replaceXmlDataTag(build, "VatAmount", currencyFormat.format(vatSummary.vatAmount - ordersSummary.vatAmount));
				build = Utility.replaceXmlDataTag(build, "VatTotal", currencyFormat.format(vatSummary.vatAmount + vatSummary.subTotal - ordersSummary.subTotal - ordersSummary.vatAmount));
			} else {
				build = Utility.replaceXmlDataTag(build, "VatSubTotal", currencyFormat.format(vatSummary.subTotal));
				build = Utility.replaceXmlDataTag(build, "VatAmount", currencyFormat.format(vatSummary.vatAmount));
				build = Utility.replaceXmlDataTag(build, "VatTotal", currencyFormat.format(vatSummary.vatAmount + vatSummary.subTotal));
			}
			sb.append(build);
		}
		templateData = Utility.replaceXmlBlock(templateData, "VatDetailBlock", sb.toString());

		// The transaction, card and guest counts are printed only for a Z-out reset; an X-out
		// removes the block.
		if ( resetNumber > 0 ) {
			tempBlock = Utility.getXmlBlock("CountBlock", templateData);
			tempBlock = Utility.replaceXmlDataTag( tempBlock, "TransactionCount", String.valueOf(transactionCount ));
			tempBlock = Utility.replaceXmlDataTag( tempBlock, "CreditCardCount", String.valueOf(creditCardCount ));
			tempBlock = Utility.replaceXmlDataTag( tempBlock, "DebitCardCount", String.valueOf(debitCardCount ));
			tempBlock = Utility.replaceXmlDataTag( tempBlock, "GuestCount", String.valueOf(guestCount ));
			templateData = Utility.replaceXmlBlock(templateData, "CountBlock", tempBlock);
		} else
			templateData = Utility.replaceXmlBlock(templateData, "CountBlock", "");

		// Server ids are joined in the Hashtable's key order with ", ", e.g. "3, 7"; the empty
		// check keeps a separator off the front.
		Enumeration keys = servers.keys();
		String serverIds = "";

		while( keys.hasMoreElements() ) {
			if ( serverIds.isEmpty() )
				serverIds += keys.nextElement();
			else
				serverIds += ", " + keys.nextElement();
		}

		// VatTotal here is also reduced by the order-tender VAT, matching the VAT total row above.
		tempBlock = Utility.getXmlBlock("ReportTotalBlock", templateData);
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "TaxableTotal", currencyFormat.format(taxableTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "VatTotal", currencyFormat.format(vatTotal - ordersSummary.vatAmount));
		if (core.getRemoveFoodService())
			tempBlock = Utility.replaceXmlBlock(tempBlock, "TipsGratuityBlock", "");
		else {
			build = Utility.getXmlBlock("TipsGratuityBlock", tempBlock);
			build = Utility.replaceXmlDataTag(build, "AutoGratuity", currencyFormat.format(autoGratuity));
			tempBlock = Utility.replaceXmlBlock(tempBlock, "TipsGratuityBlock", build);
		}
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "CustomerPayments", currencyFormat.format(customerPayments));
		// Total adds net taxable total, VAT, auto gratuity and customer payments, e.g. 1000 + 170
		// + 15 + 0 = 1185.
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "Total", currencyFormat.format( taxableTotal + vatTotal + autoGratuity + customerPayments));
		// The VAT-inclusive total uses the summed vatGross values, so it can differ from Total
		// when some lines carry a zero vatGross.
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "TotalIncludingVat", currencyFormat.format(itemTotalIncludingVat + autoGratuity + customerPayments));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "OpenTotal", currencyFormat.format(openOrdersTotal + openVatTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "ClosedTotal", currencyFormat.format(itemTotalIncludingVat - openOrdersTotal - openVatTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "Total", currencyFormat.format(itemTotalIncludingVat + autoGratuity + customerPayments));

		build = Utility.getXmlBlock("CompTotalBlock", tempBlock);
		if (compReasons == null || compReasons.isEmpty())
			build = "";
		else build = Utility.replaceXmlDataTag(build, "CompTotal", currencyFormat.format(compTotal));
		tempBlock = Utility.replaceXmlBlock(tempBlock, "CompTotalBlock", build);

		tempBlock = Utility.replaceXmlDataTag(tempBlock, "SalesDiscountTotal", currencyFormat.format(salesDiscountTotal));
		tempBlock = Utility.replaceXmlDataTag(tempBlock, "PriceChangeTotal", currencyFormat.format(priceChangeTotal));

		templateData = Utility.replaceXmlBlock(templateData, "ReportTotalBlock", tempBlock);

		// The server id list built above fills its own block.
		build = Utility.getXmlBlock("ServerIdsBlock", templateData);
		build = Utility.replaceXmlDataTag(build, "ServerIds", serverIds);
		templateData = Utility.replaceXmlBlock(templateData, "ServerIdsBlock", build);

		// Food service statistics use the same rules as in the server report.
		if (core.getRemoveFoodService())
			templateData = Utility.replaceXmlBlock(templateData, "FoodServiceBlock", "");
		else {
			tempBlock = Utility.getXmlBlock("FoodServiceBlock", templateData);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "GuestCount", "" + guestCount);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "CheckCount", "" + checkCount);

			tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInCount", "" + dineInCount);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutCount", "" + takeOutCount);
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryCount", "" + deliveryCount);

			tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInTotal", "" + currencyFormat.format(dineInTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutTotal", "" + currencyFormat.format(takeOutTotal));
			tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryTotal", "" + currencyFormat.format(deliveryTotal));

			if ( itemTotal >= 0.0001 || itemTotal <= -0.0001 ) {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInPercent", percentFormat.format((dineInTotal / itemTotal) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutPercent", percentFormat.format((takeOutTotal / itemTotal) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryPercent", percentFormat.format((deliveryTotal / itemTotal) * 100.0 ));
			} else {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInPercent", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutPercent", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryPercent", "0.0" );
			}

			if ( checkCount > 0 ) {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "AvgCheckAmount", currencyFormat.format(itemTotal / checkCount));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInCheckPct", percentFormat.format(( (double) dineInCount / (double) transactionCount) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutCheckPct", percentFormat.format(( (double) takeOutCount / (double) transactionCount) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryCheckPct", percentFormat.format(( (double) deliveryCount / (double) transactionCount) * 100.0 ));
			} else {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "AvgCheckAmount", currencyFormat.format(0.0));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInCheckPct", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutCheckPct", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryCheckPct", "0.0" );
			}

			if ( guestCount > 0 ) {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "AvgGuestAmount", currencyFormat.format(itemTotal / guestCount));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInGuestPct", percentFormat.format(( (double) dineInGuestCount / (double) guestCount) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutGuestPct", percentFormat.format(( (double) takeOutGuestCount / (double) guestCount) * 100.0 ));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryGuestPct", percentFormat.format(( (double) deliveryGuestCount / (double) guestCount) * 100.0 ));
			} else {
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "AvgGuestAmount", currencyFormat.format(0.0));
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DineInGuestPct", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "TakeOutGuestPct", "0.0" );
				tempBlock = Utility.replaceXmlDataTag(tempBlock, "DeliveryGuestPct", "0.0" );
			}

			templateData = Utility.replaceXmlBlock(templateData, "FoodServiceBlock", tempBlock);
		}

		return templateData;
	} // printReadResetReport
	
	/**
	 * Hands the given text to core's input.
	 */
	@Override
	public void output(String data) {
		core.input( data);
	}

	/**
	 * Returns the Name setting read in initialize.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPOSType() {
		return posType;
	}

	/**
	 * Returns the SHIFT_PRINTER constant, which comes through the implemented interfaces.
	 */
	public int getType() {
		return SHIFT_PRINTER;
	}

	/**
	 * One report row. Item groups use the quantity, totals and void fields; tender rows use total
	 * and foreignCurrencyTotal. name is set again on every update.
	 */
	class Summary {
		public String name = "";
		public double quantity = 0.0;
		public double total = 0.0;
		public double totalIncludingVat = 0.0;
		public double foreignCurrencyTotal = 0.0;
		public double voidQuantity = 0.0;
		public double voidAmount = 0.0;
		public double voidAmountIncludingVat = 0.0;

		Summary() {
			super();
		}
	}

	/**
	 * Totals for one tax code. total is accumulated, but the print methods compute the printed
	 * total as vatAmount plus subTotal.
	 */
	class VatSummary {
		public String vatCode = "";
		public String vatDescription = "";
		public double subTotal = 0.0;
		public double vatAmount = 0.0;
		public double total = 0.0;

		VatSummary() {
			super();
		}
	}

	/**
	 * Order-tender totals, used both per tender code and as the report-wide grand total in
	 * ordersSummary; descriptions keeps the last tender description added.
	 */
	class OrdersSummary {
		public String descriptions = "";
		public double total = 0.0;
		public double subTotal = 0.0;
		public double vatAmount = 0.0;
		public double tips = 0.0;

		OrdersSummary() {
			super();
		}
	}
}
