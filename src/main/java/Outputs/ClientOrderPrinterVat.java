package Outputs;

import MilaRa.OrderPrinter;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.AdInfo;
import QuasaLix.Company;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Item;
import QuasaLix.ItemChoice;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.ValueAddedTax;

import android.os.Environment;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ClientOrderPrinterVat implements ServerObject, OrderPrinter {

	/**
	 * The server core that supplies settings, literals and data.
	 */
	ServerCore core = null;
	
	/**
	 * The name of the XML template to use when generating the
	 * printed order/receipt
	 */
	String templateName = "";
	
	public String name = "";
	public String printerName = "";
	int ypos = 0;
	Order thisOrder = null;
	float pageWidth = 8.5F;
	float pageLength = 11.0F;
		
	String posType = "";
	
	/**
	 * Milliseconds to wait between checks for an ad
	 */
	int adDelay = 100;
	/**
	 * Entries are cast to Double when printed, so the list must hold only Double values.
	 */
	ArrayList tipPercentages = null;
	DecimalFormat numberFormat = new DecimalFormat("##");
	boolean summarizeItems = false;
	boolean poweredByAccuPOS = true;
	/**
	 * Defaults to true. A copy gets the "Copy of" title prefix and shows loyalty points without
	 * this order's points.
	 */
	boolean copy = true;
	/**
	 * When true, orders from the listed online-order users keep their receipt title instead of
	 * "Order".
	 */
	boolean onlineOrderIsReceipt = false;
	String percentOffLabel = "-";
	boolean printPaymentReceipt = true;

	@Override
	public void setPrintCopy(boolean copy) {
		this.copy = copy;
	}

	/**
	 * Fetches the next ad on its own thread, so the receipt can be built while the ad request is
	 * outstanding. ad stays null until run finishes.
	 */
	class GetAdThread extends Thread {
		
		public AdInfo ad = null;
		String adType;
		String reference;
		
		public GetAdThread (String adType, String reference) {
			this.adType = adType;
			this.reference = reference;
		}
		
		public void run () {
			ad = core.getNextAd(adType, reference);
		}
		
		public AdInfo getAd () {
			return ad;
		}
	}
	

	/**
	 * Get a print template from a file.
	 * @param templateFile The name of the template file to retrieve.
	 * @return The template XML.
	 */
	public String getTemplate (String templateFile) {
		// Templates are read from the zenverel folder on external storage. A result shorter than
		// 10 characters counts as missing and is reported through core.
		String template = "";
		
		// get template from file
		template = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/" + templateFile);
		// The template is returned whether or not the check passes.
		if (template == null || template.length() < 10) {
			core.raiseException(new RuntimeException("Printer template " + templateFile + " not found"));
		}
		
		return template;
	}


	@Override
	public String printOrder (Order order) {
		// The convenience overloads fill in defaults: no tender, payment index 0, zero payment
		// amounts, no ad and printing enabled.
		return printOrder (order, null, 0, 0.0d, 0.0d);
	}
	
	@Override
	public String printOrder (Order order, boolean withAd) {
		return printOrder (order, null, withAd, false);
	}

	@Override
	public String printOrder (Order order, Tender tender) {
		return printOrder (order, tender, 0, 0.0d, 0.0d);
	}

	@Override
	public String printOrder (Order order, Tender tender, boolean noPrint) {
		return printOrder (order, tender, 0, 0.0d, 0.0d, false, noPrint);	
	}

	public String printOrder (Order order, Tender tender, boolean withAd, boolean noPrint) {
		return printOrder (order, tender, 0, 0.0d, 0.0d, withAd, noPrint);
	}

	@Override
	public String printOrder (Order order, Tender tender, int paymentIndex, double initialPayment, double additionalPayment) {
		return printOrder(order, tender, paymentIndex, initialPayment, additionalPayment, false);
	}

	@Override
	public String printOrder (Order order, Tender tender, int paymentIndex, double initialPayment, double additionalPayment, boolean withAd) {
		return printOrder(order, tender, paymentIndex, initialPayment, additionalPayment, false, false);
	}
	
	/**
	 * Print an order receipt (description of Order)
	 * 
	 * @param order
	 *            The order to print
	 * @param tender
	 *            The tender used for the order
	 * @return The data to send to printer
	 */
	public String printOrderOld (Order order, Tender tender, int paymentIndex, double initialPayment, double additionalPayment, boolean withAd, boolean noPrint) {
		// if no print, return status print value
		if (noPrint) {
			// noPrint wins over everything else and returns only a status marker, before any
			// tender data, ad lookup or template work.
			return "<PrintStatus>NOPRINT</PrintStatus>";
		}
		
		// check print data in tender
		if (tender != null)  {
			// Print data already stored in the tender's response is returned verbatim, and the
			// template is not used.
			String printData = Utility.getElement("PrintData", tender.responseData);

			// if data available return it
			if (printData != null && !printData.isEmpty()) {
				return printData;
			}
		}
		
		// This reference is passed to the ad lookup along with the "paper_receipt" ad type.
		String receiptReference = "Invoice " + order.receiptNumber;
		GetAdThread adThread = null;
		
		if (withAd) {
		 	adThread = new GetAdThread("paper_receipt", receiptReference);
			adThread.start();
		}
		
		// summary table for vat table
		Hashtable<String, VatSummary> vatSummaries = new Hashtable<String, VatSummary>();

		// get vat records
		POSDataContainer vatRecords = core.getVatRecords();
		// Passing a tender switches to tender-slip-only output. Heading, customer, line items,
		// discounts, totals, tenders and footer are all removed, and only the card slip section is
		// filled.
		boolean isReprint = (tender != null);
		
		if (isReprint) {
			CompanySetupInfo setup = core.getCompanySetup();
			// On a tender-slip-only print, a tender below the company credit card limit yields an
			// empty string, meaning nothing is printed.
			if (setup != null && tender.amount < setup.creditCardLimit) {
				return "";
			}
		}
		
		// get xml template and make sure it exists
		String template = getTemplate(templateName);
		if (template == null || template.length() < 10) {
			core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
		}

		core.input("printing order");

		ReceiptPrintSetup receiptPrintSetup = core.getReceiptPrintSetup();
		SimpleDateFormat dateFormat = new SimpleDateFormat(receiptPrintSetup.receiptDateTimeFormat);
		DecimalFormat amountFormat = getCurrencyFormat(receiptPrintSetup);

		// determine title for receipt, order, receipt, refund
		String title = core.getLiteral("Order");
		String kabala = core.getLiteral("Kabala");
		boolean isReceipt = false;
		// A positive receipt number marks the order as a receipt. The title is refined later from
		// the tender types.
		if (order.receiptNumber > 0) {
			title = core.getLiteral("Receipt");
			kabala = core.getLiteral("Kabala");
			isReceipt = true;
		}
		
		// get the company
		Company company = core.getCompany();
		
		// apply company to heading
		String heading = Utility.getXmlBlock("Heading", template);
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "Heading", "");
			template = Utility.replaceXmlBlock(template, "SubtotalBlock", "");
		} else {
			heading = Utility.replaceXmlDataTag(heading, "CompanyName", company.name);
			heading = Utility.replaceXmlDataTag(heading, "CompanyAddress1",	company.address1);
			heading = Utility.replaceXmlDataTag(heading, "CompanyAddress2",	company.address2);
			heading = Utility.replaceXmlDataTag(heading, "CompanyCity", company.city);
			heading = Utility.replaceXmlDataTag(heading, "CompanyState", company.state);
			heading = Utility.replaceXmlDataTag(heading, "CompanyZip", company.zip);
			heading = Utility.replaceXmlDataTag(heading, "CompanyPhone", company.phone);

			if (order.dateInvoiced != null) {
				heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime",	dateFormat.format(order.dateInvoiced));
			} else {
				heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime",	dateFormat.format(new Timestamp(new Date().getTime())));
			}
			heading = Utility.replaceXmlDataTag(heading, "TransactionNumber",	order.orderNumber + "");

			if (order.receiptNumber > 0) {
				heading = Utility.replaceXmlDataTag(heading, "InvoiceNumber", order.receiptNumber + "");
			} else {
				heading = Utility.replaceXmlDataTag(heading, "InvoiceNumber", "");
			}

			heading = Utility.replaceXmlDataTag(heading, "Server", order.user);
			heading = Utility.replaceXmlDataTag(heading, "Till", order.shift);
			
			if (order.orderId == null || order.orderId.isEmpty()) {
				heading = Utility.replaceXmlBlock(heading, "OrderIdBlock", "");
			} else {
				heading = Utility.replaceXmlDataTag(heading, "OrderId",	order.orderId);
			}

			if (core.getRemoveFoodService()) {
				heading = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", "");
			} else {
				String foodServiceBlock = Utility.getXmlBlock("FoodServiceHeaderBlock", heading);
				foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "GuestCount",
						order.guestCount + "");

				if (order.table == null || order.table.isEmpty()) {
					foodServiceBlock = Utility.replaceXmlBlock(foodServiceBlock, "TableBlock", "");
				} else {
					foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "TableName",
							order.table);
				}
				heading = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", foodServiceBlock);
			}
		}
		
		String customerName = "";
		String customerBlock = Utility.getXmlBlock("CustomerBlock", template);
		// The customer section is omitted on tender-slip-only prints and when the order has no
		// customer.
		if (isReprint || order.customer == null) {
			template = Utility.replaceXmlBlock(template, "CustomerBlock", "");
		} else {
			String customerCompany = order.customer.companyName.trim();
			// The name is joined as first, middle and last with single spaces. When that is blank,
			// the company name stands in.
			customerName = order.customer.first + " "
						 + order.customer.middle + " "
						 + order.customer.last;
			
			if (customerName.trim().isEmpty()) {
				customerName = customerCompany;
			}

			if (!receiptPrintSetup.printCompanyName || customerCompany.trim().isEmpty()) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", customerCompany);
			}
			 
			if (!receiptPrintSetup.printCustomerCode) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCode", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCode", order.customer.code);
			}
			
			// The name is left blank when it equals the company name, so the same text is not
			// printed twice.
			if (!receiptPrintSetup.printCustomerName || customerName.trim().isEmpty() || customerName.equals(customerCompany)) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", customerName);
			}
			
			if (!receiptPrintSetup.printCustomerContact || order.customer.contact.trim().isEmpty()) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerContact", order.customer.contact);
			}
			
			if (!receiptPrintSetup.printCustomerAddress || order.customer.address1.trim().isEmpty()) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", "");
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", order.customer.address1);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", order.customer.address2);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", order.customer.city);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", order.customer.state);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", order.customer.zip);
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", order.customer.country);
			}

			if (!receiptPrintSetup.printCustomerPhone || order.customer.phone.trim().isEmpty()) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", "");
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", order.customer.phone);
			}
			
			if (receiptPrintSetup.printCustomerBalance) {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerBalance", amountFormat.format(order.customer.balance));
			} else {
				customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerBalance", "");
			}
			
			template = Utility.replaceXmlBlock(template, "CustomerBlock", customerBlock);
			
			if (order.deliveryAddress != null) {
				String deliveryAddressBlock = Utility.getXmlBlock("DeliveryAddressBlock", template);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryAddress1", order.deliveryAddress.address1);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryAddress2", order.deliveryAddress.address2);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryCity", order.deliveryAddress.city);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryState", order.deliveryAddress.state);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryZip", order.deliveryAddress.zip);
				deliveryAddressBlock = Utility.replaceXmlDataTag(deliveryAddressBlock, "DeliveryCountry", order.deliveryAddress.country);
				template = Utility.replaceXmlBlock(template, "DeliveryAddressBlock" ,deliveryAddressBlock);				
			} else {
				template = Utility.replaceXmlBlock(template, "DeliveryAddressBlock", "");
			}
		}
		
		// for each order line item
		String lineItemBlock = Utility.getXmlBlock("LineItemBlock", template);
		DecimalFormat quantityFormat = getQuantityFormat(receiptPrintSetup);
		double totalCompAmount = 0.0d;
		double discountItemTotal = 0.0d;
		int numberOfItems = 0;
		
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "LineItemSkuBlock", "");
			template = Utility.replaceXmlBlock(template, "LineItemBlock", "");
		} else {			
			// A copy of the line item vector is passed in. When summarizing returns items, they
			// replace order.lineItems on the order itself. On an empty or null result, the
			// original list is printed.
			Vector<LineItem> items = getSummarizedLineItems(new Vector<LineItem>(order.lineItems));
			if (items != null && items.size() != 0)
				order.lineItems  = items;
			else
				items = order.lineItems;
			
			StringBuffer lineItems = new StringBuffer();
			
			for (int i = 0, size = items.size(); i < size; i++) {
				LineItem item = (LineItem) items.get(i);
				boolean isGroupItem = isGroupItem(item, order.lineItems);
				boolean isFlexGroup = item.changedPrice.equalsIgnoreCase("FlexGroup");
				boolean isPizzaChoice = item.changedPrice.equalsIgnoreCase("PizzaChoice");
				
				// skip items flagged not to print, except the discount item; grouped ones still count
				if (item.doNotPrint) {
					// The empty statement lets the order's discount item fall through and print
					// even when it is flagged doNotPrint.
					if ((order.discountItem != null && order.discountItem.equalsIgnoreCase(item.itemId)))
						;
					else {
						// Hidden members of a group still add to the item count when they have a
						// positive, non-voided quantity.
						if (item.quantity > 0.0001 && isGroupItem && !item.status.equalsIgnoreCase("V")) {
							if (item.isScale)
								numberOfItems++;
							else
								numberOfItems += item.quantity;
						}
						continue;
					}
				}
				
				// determine if including SKU and re-initialize line item
				// block if SKU or not
				String block = Utility.getElement("LineItemSkuBlock", template);
				// The SKU layout is used only when SKU printing is on and the template defines
				// LineItemSkuBlock. Otherwise the plain line layout is used.
				if (!receiptPrintSetup.printSKU || block == null || block.isEmpty()) {
					block = lineItemBlock;
				}
				
				if (!receiptPrintSetup.printSKU) {
					block = Utility.replaceXmlDataTag(block, "LineItemCode", "");
				} else {
					block = Utility.replaceXmlDataTag(block, "LineItemCode", item.itemId);					
				}

				String quantityBlock = Utility.getXmlBlock("LineItemQuantityBlock", block);
				String tareBlock = Utility.getXmlBlock("LineItemTareBlock", block);
				String serialBlock = Utility.getXmlBlock("LineItemSerialNumberBlock", block);
				
				// Group members are indented three spaces, and their totals and tax code are left
				// blank.
				if (isGroupItem) {
					block = Utility.replaceXmlDataTag(block, "LineItemDescription", "   " + item.itemDescription);
					block = Utility.replaceXmlDataTag(block, "LineItemAltDescription", "   " + item.altDescription);
					block = Utility.replaceXmlDataTag(block, "LineItemTotal", "");
					block = Utility.replaceXmlDataTag(block, "LineItemTotalIncludingVat", "");
					block = Utility.replaceXmlDataTag(block, "LineItemTaxCode", "");
				} else {
					block = Utility.replaceXmlDataTag(block, "LineItemDescription", item.itemDescription);
					block = Utility.replaceXmlDataTag(block, "LineItemAltDescription", item.altDescription);
					block = Utility.replaceXmlDataTag(block, "LineItemTotal", amountFormat.format(item.total));
					block = Utility.replaceXmlDataTag(block, "LineItemTotalIncludingVat", amountFormat.format(item.vatGross));
					if (item.isBundle) {
						block = Utility.replaceXmlDataTag(block, "LineItemTaxCode", "");
					} else {
						block = Utility.replaceXmlDataTag(block, "LineItemTaxCode", item.taxCode);
					}
				}
				// Scale items count as one item whatever their weight, bundles never count, and
				// zero or negative quantities are ignored.
				if (item.quantity > 0.0001 && !item.isBundle) {
					if (item.isScale)
						numberOfItems++;
					else
						numberOfItems += item.quantity;
				} 
				
				// The quantity and unit price line is dropped for non-scale items of quantity 1 or
				// -1 and for group members. Scale items always show it.
				if (!item.isScale && (item.quantity == 1 || item.quantity == -1 || isGroupItem)) {
					// remove price and qty block
					block = Utility.replaceXmlBlock(block, "LineItemQuantityBlock", "");
				} else {
					String quantityValue = "";
					if (item.isScale) {
						quantityValue =  quantityFormat.format(item.quantity) + " {WeightType}";
						quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemQuantity", quantityValue);
					} else {
						quantityValue = quantityFormat.format(item.quantity);
						quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemQuantity", quantityValue);
					}
					// The unit price is derived from the VAT-inclusive line total. Example:
					// vatGross 11.70 over quantity 3 prints 3.90.
					quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemPrice", amountFormat.format(item.vatGross/item.quantity));
					block = Utility.replaceXmlBlock(block, "LineItemQuantityBlock", quantityBlock);
				}
				
				if (item.isScale && item.tare != 0) {
					tareBlock = Utility.replaceXmlDataTag(tareBlock, "LineItemTare", quantityFormat.format(item.tare) + " {WeightType}");
					block = Utility.replaceXmlBlock(block, "LineItemTareBlock", tareBlock);
				} else {
					block = Utility.replaceXmlBlock(block, "LineItemTareBlock", "");
				}

				block = Utility.replaceXmlBlock(block, "LineItemTareBlock", tareBlock);

				// if item has discount, show the discount percent
				if ((item.originalPrice - item.price) <= 0.0001 || item.isBundle || isGroupItem || isFlexGroup || isPizzaChoice) {
					block = Utility.replaceXmlBlock(block, "LineItemOriginalBlock", "");
				} else {
					String originalBlock = Utility.getXmlBlock("LineItemOriginalBlock", block);
					String originalPercent;
					if (item.originalPrice > 0.0001) {
						// Example: price 8.00 against an original price of 10.00 gives 8/10 - 1 =
						// -0.2. Negated, that is 0.2, which prints as "20%". discountItemTotal
						// then grows by (10 - 8) * quantity.
						double percent = item.price / item.originalPrice - 1.0;
						percent = percent * -1.0;
						DecimalFormat percentFormat = new DecimalFormat("####0.#%;-####0.#%");
						originalPercent = percentFormat.format(percent);
						discountItemTotal += ((item.originalPrice * item.quantity) - (item.price * item.quantity));
						originalBlock = Utility.replaceXmlDataTag(originalBlock, "LineItemOriginalPrice", amountFormat.format(item.originalPrice) + "  " + originalPercent + " " + percentOffLabel);
						block = Utility.replaceXmlBlock(block, "LineItemOriginalBlock", originalBlock);
					} else {
						block = Utility.replaceXmlBlock(block, "LineItemOriginalBlock", "");						
					}
				}
				
				// if choices, include them
				if (item.choices != null && item.choices.size() > 0) {
					String choiceBlock = Utility.getXmlBlock("LineItemChoiceBlock", block);
					StringBuilder choices = new StringBuilder();
					for (int j = 0, chSize = item.choices.size(); j < chSize; j++) {
						ItemChoice choice = (ItemChoice) item.choices.get(j);						
						choices.append(Utility.replaceXmlDataTag(choiceBlock, "ChoiceDescription", choice.text));
					}
					
					block = Utility.replaceXmlBlock(block, "LineItemChoiceBlock", choices.toString());
				} else {
					block = Utility.replaceXmlBlock(block, "LineItemChoiceBlock", "");
				}
				
				if (item.serialNumber.isEmpty()) {
					block = Utility.replaceXmlBlock(block, "LineItemSerialNumberBlock", "");
				} else {
					block = Utility.replaceXmlBlock(block, "LineItemSerialNumberBlock", Utility.replaceXmlDataTag(serialBlock, "LineItemSerialNumber", item.serialNumber));
				}
				
				lineItems.append(block);
				
				// Comp amounts within 0.0001 of zero are ignored, as with the other amount checks
				// in this method.
				if (item.compAmount < -0.0001 || item.compAmount > 0.0001) {
					totalCompAmount += item.compAmount;
				}
				
				// VAT totals are grouped by tax code. The description is looked up only when a
				// code is first seen, using a probe record that carries just the code.
				VatSummary summary = vatSummaries.get(item.taxCode);
				if (summary == null) {
					summary = new VatSummary();
					if (vatRecords != null) {
						int index = vatRecords.indexOf(new ValueAddedTax(0, item.taxCode, "", 0, 0, false));
						if (index >= 0) {
							ValueAddedTax vat = (ValueAddedTax)vatRecords.get(index);
							if (vat != null) {
								summary.vatDescription = vat.description;
							}
						}
					}
				}
				
				summary.vatCode = item.taxCode;
				summary.vatAmount += item.vatTax1 + item.vatTax2;
				// Net taxable is gross minus both VAT parts. Example: gross 11.70 with taxes 1.70
				// gives 10.00.
				summary.vatNetTaxable += (item.vatGross - (item.vatTax1 + item.vatTax2));
				vatSummaries.put(item.taxCode, summary);
			}
			
			// add the auto gratuity tax to the vat summary
			if (order.autoGratuityAmount < -0.0001 || order.autoGratuityAmount > 0.0001) {
				Item item = core.getGratuityItem();
				if (item.taxable && item.vatCode != null && !item.vatCode.trim().isEmpty()) {
					double taxAmount = core.getAutoGratuityTax(order);
					if (taxAmount < -0.0001 || taxAmount > 0.0001) {
						VatSummary summary = vatSummaries.get(item.vatCode);
						if (summary == null) {
							summary = new VatSummary();
							if (vatRecords != null) {
								int index = vatRecords.indexOf(new ValueAddedTax(0, item.vatCode, "", 0, 0, false));
								if (index >= 0) {
									ValueAddedTax vat = (ValueAddedTax) vatRecords.get(index);
									if (vat != null) {
										summary.vatDescription = vat.description;
									}
								}
							}
						}
						
						summary.vatCode = item.vatCode;
						summary.vatAmount += taxAmount;
						vatSummaries.put(item.vatCode, summary);
					}
				}
			}
			
			// place line items into template
			template = Utility.replaceXmlBlock(template, "LineItemSkuBlock", "");
			template = Utility.replaceXmlBlock(template, "LineItemBlock", lineItems.toString());
			template = Utility.replaceXmlDataTag(template, "ItemCount", Integer.toString(numberOfItems));
		}

		String discountBlock = Utility.getXmlBlock("DiscountBlock", template);
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "DiscountBlock", "");
		} else {
			if (order.discountAmount < -0.0001 || order.discountAmount > 0.0001 || discountItemTotal > 0.0001) {
				// The item-level discount total takes precedence, and the order discount is used
				// only when it is exactly zero. The amount is negated so it prints as a deduction.
				discountBlock = Utility.replaceXmlDataTag(discountBlock, "DiscountAmount", amountFormat.format((discountItemTotal == 0 ? order.discountAmount :discountItemTotal) * -1.0d));
				template = Utility.replaceXmlBlock(template, "DiscountBlock", discountBlock);				
			} else {
				template = Utility.replaceXmlBlock(template, "DiscountBlock", "");				
			}
		}

		// add the receipt date, transaction number and server
		if (order.dateInvoiced != null) {
			template = Utility.replaceXmlDataTag(template, "ReceiptDateTime", dateFormat.format(order.dateInvoiced));
		} else {
			template = Utility.replaceXmlDataTag(template, "ReceiptDateTime", dateFormat.format(new Timestamp(new Date().getTime())));
		}

		template = Utility.replaceXmlDataTag(template, "TransactionNumber", Integer.toString(order.orderNumber));
		
		template = Utility.replaceXmlDataTag(template, "Server", order.user);
				
		// prepare vat total
		StringBuilder vatDetail = new StringBuilder();
	
		String vatBlock = Utility.getXmlBlock("TaxBlock", template);
		String vatDetailBlock = Utility.getXmlBlock("VatDetailBlock", vatBlock);
		// One copy of the whole TaxBlock is emitted per VAT code, and only on receipts whose
		// template has a VatDetailBlock. Hashtable iteration order is unspecified, so the order of
		// the VAT lines is not fixed.
		if (isReceipt && vatDetailBlock != null && !vatDetailBlock.isEmpty()) {
			ArrayList<VatSummary> summaries = new ArrayList<VatSummary>(vatSummaries.values());
			for (int i = 0, size = summaries.size(); i < size; i++) {
				String block = vatBlock;
				block = Utility.replaceXmlBlock(block, "VatTaxBlock", "");
				VatSummary summary = summaries.get(i);
				block = Utility.replaceXmlDataTag(block, "VatCode", summary.vatCode);
				block = Utility.replaceXmlDataTag(block, "VatDescription", summary.vatDescription);
				block = Utility.replaceXmlDataTag(block, "VatAmount", amountFormat.format(summary.vatAmount));
				block = Utility.replaceXmlDataTag(block, "VatNetTaxable", amountFormat.format(summary.vatNetTaxable));

				vatDetail.append(block);
			}
			template = Utility.replaceXmlBlock(template, "TaxBlock", vatDetail.toString());			
		} else {
			// Without per-code detail, the whole order tax goes into Vat1Amount and Vat2Amount
			// shows zero.
			template = Utility.replaceXmlBlock(template, "VatDetailBlock", "");
			template = Utility.replaceXmlDataTag(template, "Vat1Amount", amountFormat.format(order.totalTax));
			template = Utility.replaceXmlDataTag(template, "Vat2Amount", amountFormat.format(0.0d));
		}

		if (isReceipt) {
			// The subtotal is rounded to cents first. Example: 12.345 becomes round(1234.5) / 100
			// = 12.35.
			template = Utility.replaceXmlDataTag(template, "Subtotal", amountFormat.format(Math.round(order.subTotal * 100.0) / 100.0d));
		} else {
			template = Utility.replaceXmlBlock(template, "SubtotalBlock", "");
		}
		
		// The auto-gratuity line appears only when the amount is outside the 0.0001 tolerance.
		if (!isReprint && (order.autoGratuityAmount > 0.0001 || order.autoGratuityAmount < -0.0001)) {
			String autoGratuityBlock = Utility.getXmlBlock("AutoGratuityBlock", template);
			autoGratuityBlock = Utility.replaceXmlDataTag(autoGratuityBlock, "AutoGratuity", amountFormat.format(order.autoGratuityAmount));
			template = Utility.replaceXmlBlock(template, "AutoGratuityBlock", autoGratuityBlock);				
		} else {
			template = Utility.replaceXmlBlock(template, "AutoGratuityBlock", "");
		}
		
		String gratuityBlock = "";
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "TotalBlock", "");
		} else {
			double manualGratuityTotal = 0;
			if (order.tenderings != null) {
				for (int i = 0, size = order.tenderings.size(); i < size; i++) {
					Tender t = (Tender) order.tenderings.get(i);
					// Gratuity tenders not originating from PreTip add to the gratuity shown. "T"
					// tenders from PreTip subtract.
					if (t.status.equalsIgnoreCase("G") && !t.origin.equalsIgnoreCase("PreTip")) {
						manualGratuityTotal += t.amount;
					} else if (t.status.equalsIgnoreCase("T") && t.origin.equalsIgnoreCase("PreTip")) {
						manualGratuityTotal -= t.amount;
					}
				}
			}
			
			if (manualGratuityTotal > 0.0001) {
				gratuityBlock = Utility.getXmlBlock("GratuityBlock", template);
				gratuityBlock = Utility.replaceXmlDataTag(gratuityBlock, "GratuityAmount", amountFormat.format(manualGratuityTotal));
				template = Utility.replaceXmlBlock(template, "GratuityBlock", gratuityBlock);			
			} else {
				template = Utility.replaceXmlBlock(template, "GratuityBlock", "");
			}
			
			// The printed total includes the manual gratuity, which order.total does not.
			template = Utility.replaceXmlDataTag(template, "Total", amountFormat.format(order.total + manualGratuityTotal));

			// The cash discount total appears only on orders without a receipt number, and only
			// when the setup percent is positive and the calculated discount is nonzero.
			if (order.receiptNumber == 0) {
				CompanySetupInfo setup = core.getCompanySetup();
				if (setup.cashDiscountPercent > 0) {
					double cashDiscountTotal = core.calculateCashDiscount(order);
					if (cashDiscountTotal != 0) {
						// Example: total 100.00, tendered 20.00 and cash discount 3.00 print
						// 77.00.
						cashDiscountTotal = order.total - order.tenderedTotal - cashDiscountTotal;
						String block = Utility.getXmlBlock("CashDiscountTotalBlock", template);
						block = Utility.replaceXmlDataTag(block, "CashDiscountTotal", amountFormat.format(cashDiscountTotal));
						template = Utility.replaceXmlBlock(template, "CashDiscountTotalBlock", block);
					} else {
						template = Utility.replaceXmlBlock(template, "CashDiscountTotalBlock", "");
					}
				} else {
					template = Utility.replaceXmlBlock(template, "CashDiscountTotalBlock", "");
				}
			} else {
				template = Utility.replaceXmlBlock(template, "CashDiscountTotalBlock", "");
			}			
		}
		
		String loyaltyBlock = "";
		// Loyalty points appear only on receipts that have a customer.
		if (isReprint || order.customer == null || order.receiptNumber <= 0) {
			template = Utility.replaceXmlBlock(template, "LoyaltyBlock", "");
		} else {
			core.getLoyaltyPlanBalances(order.customer);
			double loyaltyCurrentPoints = order.customer.loyaltyBalance;
			double loyaltyOrderPoints = core.getLoyaltyOrderPoints(order);
			// On a copy only the current balance is shown. Otherwise this order's points are added
			// to it. A total within 0.0001 of zero hides the block.
			double loyaltyTotal = (copy) ? loyaltyCurrentPoints : loyaltyCurrentPoints + loyaltyOrderPoints;
			if ((loyaltyTotal > 0.0001) || (loyaltyTotal < -0.0001)) { //0 points is not shown
				DecimalFormat loyaltyFormat = new DecimalFormat("####0.##;-####0.##");
				loyaltyBlock = Utility.getXmlBlock("LoyaltyBlock", template);
				loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyTotal", loyaltyFormat.format(loyaltyTotal));
				loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyDate", dateFormat.format(new Date()));
				
				if (loyaltyOrderPoints > 0.0001 || loyaltyOrderPoints < -0.0001) {
					loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyOrderPoints", loyaltyFormat.format(loyaltyOrderPoints));
				} else {
					loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyOrderPoints", "");
				}
				
				template = Utility.replaceXmlBlock(template, "LoyaltyBlock", loyaltyBlock);
			} else {
				template = Utility.replaceXmlBlock(template, "LoyaltyBlock", "");
			}
		}
		
		// for each order tender, print a tender line
		String tenderBlock = Utility.getXmlBlock("TenderBlock", template);
		String creditCardTenderBlock = Utility.getXmlBlock("CreditCardTenderBlock", template);
		boolean cash = false;
		boolean account = false;
		boolean yPayments = false;
		boolean transact = false;
		double paid = 0.0d;
		StringBuffer tenderings = new StringBuffer();
		// A template without a card-specific tender layout uses the plain tender layout for card
		// tenders too.
		if (creditCardTenderBlock.isEmpty()) {
			creditCardTenderBlock = tenderBlock;
		}
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "TenderBlock", "");
			template = Utility.replaceXmlBlock(template, "CreditCardTenderBlock", "");
		} else {
			// Gratuity ("G") tenders are summed per masterId. Each parent tender's line then shows
			// its own amount plus the gratuities pointing at its id, because the gratuity lines
			// themselves are skipped below.
			Hashtable<Integer, Double> masterAmount = new Hashtable<Integer, Double>();
			if (order.tenderings != null) {
				POSDataContainer tenderCodes = core.getTenderCodesList();
				for (int i = 0, size = order.tenderings.size(); i < size; i++) {
					Tender orderTender = (Tender) order.tenderings.get(i);
					if (orderTender.status.equalsIgnoreCase("G") && orderTender.masterId != 0) {
						double amount = 0;

						try {
							// get returns null for a masterId not seen yet, and unboxing that null
							// throws; the catch turns it into a starting sum of 0.
							amount = (Double) masterAmount.get(orderTender.masterId);
						} catch (Exception e) {
							amount = 0;
						}

						amount += orderTender.amount;

						masterAmount.put(orderTender.masterId, amount);
					}
				}

				for (int i = 0, size = order.tenderings.size(); i < size; i++) {
					String tenderData[] = new String[5];
					Tender orderTender = (Tender) order.tenderings.get(i);
					// Voided tenders and auto-gratuity tenders never print a tender line.
					if (orderTender.status.equalsIgnoreCase("V") || orderTender.isAutoGratuity)
						continue;
				
					if (orderTender.status.equalsIgnoreCase("T") && orderTender.status.equalsIgnoreCase("G"))
						continue;
					 
					// The account, Y-payment and cash flags are set before gratuity and PreTip
					// lines are skipped, so those tenders still affect the receipt title even
					// though they print no line.
					if (orderTender.type.equalsIgnoreCase("A")) {
						account = true;
					} else if (orderTender.type.equalsIgnoreCase("Y")) {
 						yPayments = true;
					} else {
						cash = true;
					}

					if (orderTender.status.equalsIgnoreCase("G") || orderTender.origin.contains("PreTip"))
						continue;

					String ebtBalance = "";
					String giftBalance = "";
					String moneyCardBalance = "";
					boolean isEBT = false;
					boolean isGift = false;
					boolean isTransact = false;
					if (orderTender.type.equals("M") || orderTender.type.equals("E")) {
						isEBT = true;
						if (orderTender.responseData != null && !orderTender.responseData.isEmpty()) {
							ebtBalance = Utility.getElement("MESSAGE", orderTender.responseData);
						}
					} else if (orderTender.type.equals("G")) {
						isGift = true;
						if (orderTender.responseData != null && !orderTender.responseData.isEmpty()) {
							giftBalance = Utility.getElement("MESSAGE", orderTender.responseData);
						}
					} else if (orderTender.type.equals("T") || orderTender.type.equals("U") || orderTender.type.equals("W")) {
						isTransact = true;
						if (orderTender.responseData != null && !orderTender.responseData.isEmpty()) {
							moneyCardBalance = Utility.getElement("MESSAGE", orderTender.responseData);
						}
						transact = true;
					} else if (orderTender.type.equals("$")) {
						if (orderTender.responseData != null && !orderTender.responseData.isEmpty()) {
							// A "$" tender can carry up to five custom fields, each printed as
							// "name data".
							for (int j = 0; j < 5; j++) {
								String tenderField = Utility.getElement("TenderField" + (j + 1), orderTender.responseData);
								if (tenderField != null && !tenderField.isEmpty()) {
									String fieldName = Utility.getElement("FieldName", tenderField);
									String fieldData = Utility.getElement("FieldData", tenderField);
									tenderData[j] = fieldName + " " + fieldData;
								} else {
									tenderData[j] = "";
								}
							}
						}
					}

					String block = tenderBlock;
					if (!orderTender.approval.trim().isEmpty()) {
						// replaceAll renames every CreditCardTenderBlock occurrence in this copy
						// to TenderBlock, so the card variant carries the same tag names as the
						// plain tender line. The pattern contains no regex metacharacters, so it
						// matches literally.
						block = creditCardTenderBlock.replaceAll("CreditCardTenderBlock", "TenderBlock");
					} else {
						block = tenderBlock;
					}

					int numberCodes = tenderCodes.size();
					String tenderCode = "";
					// There is no break, so when several codes match case-insensitively, the last
					// match supplies the description.
					for (int j = 0; j < numberCodes; j++) {
						TenderCode tc = (TenderCode) tenderCodes.get(j);
						if (tc.code.compareToIgnoreCase(orderTender.code) == 0) {
							tenderCode = tc.description;
						}
					}

					if (orderTender.isChange) {
						block = Utility.replaceXmlDataTag(block, "TenderDescription", core.getLiteral("Change"));
						block = Utility.replaceXmlDataTag(block, "TenderAmount", amountFormat.format(orderTender.amount));						
					} else {
						double displayAmount = orderTender.amount;
						try {
							// For a tender with no attached gratuity, the lookup unboxes null and
							// throws; the catch restores the plain amount. Example: a tender of
							// 40.00 with gratuities of 5.00 and 3.00 shows 48.00.
							displayAmount += ((Double) masterAmount.get(orderTender.id));
						} catch (Exception e) {
							displayAmount = orderTender.amount;
						}

						block = Utility.replaceXmlDataTag(block, "TenderDescription", tenderCode);	
						// Type "N" tenders also show the converted amount. Example: 100.00 at a
						// rate of 3.5 prints "100.00 (350.00)".
						if (orderTender.type.equals("N")) {
							DecimalFormat nis = new DecimalFormat("#####0.00;-#####0.00");
							double nisAmount = orderTender.conversionRate * displayAmount;
							block = Utility.replaceXmlDataTag(block, "TenderAmount", amountFormat.format(displayAmount) + " (" + nis.format(nisAmount) + ")");
						} else {
							block = Utility.replaceXmlDataTag(block, "TenderAmount", amountFormat.format(displayAmount));							
						}
					}
					
					// paid sums the raw amount, not the displayed amount with gratuity folded in.
					// Tenders with status "A" never count toward paid.
					if (!orderTender.status.equalsIgnoreCase("A")) {
						paid += orderTender.amount;
					}
					
					String cardNumber = orderTender.cardNumber;
					// Only the last four digits of a card number are printed. Room charge ("R")
					// numbers print in full.
					if (orderTender.cardNumber.length() > 4 && !orderTender.type.equalsIgnoreCase("R")) { 
						cardNumber = orderTender.cardNumber.substring(orderTender.cardNumber.length() - 4);
					}
					
					block = Utility.replaceXmlDataTag(block, "TenderCardNumber", cardNumber);
					block = Utility.replaceXmlDataTag(block, "TenderCardHolder", orderTender.cardHolder.trim());
					block = Utility.replaceXmlDataTag(block, "TenderCardAuthorization", core.getLiteral(orderTender.approval));
					block = Utility.replaceXmlDataTag(block, "TenderReference", orderTender.reference);
					
					if (!orderTender.cardNumber.trim().isEmpty() && !orderTender.responseData.isEmpty()) {
						String numberPayments = Utility.getElement("NumberPayments", orderTender.responseData);
						// The number of payments is shown only for card tenders with a response,
						// and only when it is present and not "1".
						if (!numberPayments.isEmpty() && numberPayments.compareToIgnoreCase("1") != 0) {						
							String tenderPaymentsBlock = Utility.getXmlBlock("TenderPaymentsBlock", block);
							tenderPaymentsBlock = Utility.replaceXmlDataTag(tenderPaymentsBlock, "NumberPayments", numberPayments);
							block = Utility.replaceXmlBlock(block, "TenderPaymentsBlock", tenderPaymentsBlock);
						} else {
							block = Utility.replaceXmlBlock(block, "TenderPaymentsBlock", "");
						}
					} else {
						block = Utility.replaceXmlBlock(block, "TenderPaymentsBlock", "");		
					}
					
					if (isEBT && !ebtBalance.isEmpty()) {
						block = Utility.replaceXmlDataTag(block, "EBTBalance", ebtBalance);
					} else {
						block = Utility.replaceXmlDataTag(block, "EBTBalance", "");
					}

					if (isGift && !giftBalance.isEmpty()) {
						block = Utility.replaceXmlDataTag(block, "GiftCardBalance", giftBalance);
					} else {
						block = Utility.replaceXmlDataTag(block, "GiftCardBalance", "");
					}
					
					if (isTransact && !moneyCardBalance.isEmpty()) {
						block = Utility.replaceXmlDataTag(block, "MoneyCardBalance", moneyCardBalance);
					} else {
						block = Utility.replaceXmlDataTag(block, "MoneyCardBalance", "");
					}
					
					// TenderLineHeight from the template overrides the default of 10. A
					// non-numeric value makes Integer.valueOf throw NumberFormatException.
					int lineHeight = 10;
					String lineHeightString = Utility.getElement("TenderLineHeight", template);
					if (lineHeightString != null && !lineHeightString.isEmpty()) {
						lineHeight = Integer.valueOf(lineHeightString);
					}
					
					int heightNumber = lineHeight;
					StringBuilder tenderDataLines = new StringBuilder();
					String tenderDataBlock = Utility.getXmlBlock("TenderDataBlock", block);
					if (tenderDataBlock != null && !tenderDataBlock.isEmpty()) {
						heightNumber = lineHeight;
						int tenderBlockHeight = 0;
						// Custom tender fields are stacked one line apart, and the block height
						// leaves one extra line. Example: height 10 with three fields gives tops
						// 10, 20 and 30 and a block height of 40.
						for (int j = 0; j < 5; j++) {
							if (tenderData[j] != null && !tenderData[j].isEmpty()) {
								String tenderDataLine = Utility.replaceXmlDataTag(tenderDataBlock, "TenderDataTop", heightNumber + "");
								tenderDataLine = Utility.replaceXmlDataTag(tenderDataLine, "TenderData", tenderData[j]);
								tenderDataLines.append(tenderDataLine);
								tenderBlockHeight += lineHeight;
								heightNumber += lineHeight;
							}
						}
						block = Utility.replaceXmlBlock(block, "TenderDataBlock", tenderDataLines.toString());
						block = Utility.replaceXmlDataTag(block, "TenderBlockHeight", (tenderBlockHeight + lineHeight) + "");
					}
					
					tenderings.append(block);
				}
			}
			
			// place tenderings into template
			template = Utility.replaceXmlBlock(template, "TenderBlock", tenderings.toString());
			template = Utility.replaceXmlBlock(template, "CreditCardTenderBlock", "");
			template = Utility.replaceXmlDataTag(template, "Message", receiptPrintSetup.invoiceMessage);
			
			// Savings use the same precedence as the discount line, item-level discount first.
			if (order.discountAmount > 0.0001 || discountItemTotal > 0.0001) {
				double savings = discountItemTotal == 0 ? order.discountAmount :discountItemTotal;
				template = Utility.replaceXmlDataTag(template, "SavingsMessage", receiptPrintSetup.savingsMessage + " " + amountFormat.format(savings));
			} else {
				template = Utility.replaceXmlDataTag(template, "SavingsMessage", "");				
			}
		}
		
		String receiptNumberBlock = Utility.getXmlBlock("ReceiptNumberBlock", template);
		if (isReprint || order.receiptNumber <= 0) {
			template = Utility.replaceXmlBlock(template, "ReceiptNumberBlock", "");
		} else {
			// add the receipt number
			if (account && cash) {
				receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
				receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", " " + core.getLiteral("Receipt"));
				title = core.getLiteral("Invoice") + "/" + core.getLiteral("Receipt");
				kabala = core.getLiteral("Kabala");
			} else {
				if (account) {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
					title = core.getLiteral("Invoice");
					kabala = core.getLiteral("Kabala");
				} else {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", "");
				}
			
				if (yPayments) {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", core.getLiteral("Payment Receipt"));
					title = core.getLiteral("Payment Receipt");
					kabala = core.getLiteral("Kabala");
				}
				
				if  (cash && !yPayments) {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", core.getLiteral("Receipt"));
					title = core.getLiteral("Receipt");
					kabala = core.getLiteral("Kabala");
				} else {
					receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", "");
				}
				
				// When order.user contains one of the listed names, the title is "Order" unless
				// online orders are configured to count as receipts.
				if (!onlineOrderIsReceipt && order.user != null && (order.user.contains("Mishloha") || (order.user.contains("TenBis")) || (order.user.contains("Cibus")))) {
					title = core.getLiteral("Order");
					kabala = core.getLiteral("Kabala");
				}
				
				if (transact) {
					title = core.getLiteral("Order");
					kabala = core.getLiteral("Kabala");				
				}
			}
			
			receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptNumber", Integer.toString(order.receiptNumber));
			template = Utility.replaceXmlBlock(template, "ReceiptNumberBlock", receiptNumberBlock);
			
			if (order.total < -0.0001) {
				title = core.getLiteral("Return");
				kabala = core.getLiteral("Refund Receipt");
			}
			
			String country = core.getCountry();
			if (country != null && (country.compareToIgnoreCase("IL") == 0)) {
				if (order.total == 0 && !yPayments) {
					title = core.getLiteral("Order");
					kabala = core.getLiteral("Kabala");
				}
			}
			
			// prefix the title when printing a copy
			title = (copy) ? core.getLiteral("Copy of") + " " + title : title;
		}
		
		// Title and KabalaTitle are filled only now because the tender pass above decides them. On
		// a tender-slip-only print the Heading block was already removed from the template, so
		// this has no effect there.
		heading = Utility.replaceXmlDataTag(heading, "Title", title);
		heading = Utility.replaceXmlDataTag(heading, "KabalaTitle", kabala);
		template = Utility.replaceXmlBlock(template, "Heading", heading);
		
		// add the footer block
		String customerNumber = Integer.toString(order.orderNumber);
		int idLength = customerNumber.length();
		String callNumber = "";
		if (idLength  > 1) {
			// The call number is the last two digits of the order number. Example: 1234 gives
			// "34", and 7 stays "7".
			callNumber = customerNumber.substring(idLength - 2);
		} else {
			callNumber = customerNumber;
		}
		
		if (isReprint) {
			template = Utility.replaceXmlBlock(template, "Footer", "");
		} else {
			// Overpayment is clamped to zero due. When nothing was paid (due equals total), both
			// the label and the amount stay blank.
			double due = order.total - paid;
			if (due < 0) {
				due = 0;
			}
			
			if (due == order.total) {
				template = Utility.replaceXmlDataTag(template, "AmountDueLabel", "");
				template = Utility.replaceXmlDataTag(template, "Due", "");		
			} else {
				template = Utility.replaceXmlDataTag(template, "AmountDueLabel", core.getLiteral("Amount Due:"));
				template = Utility.replaceXmlDataTag(template, "Due", amountFormat.format(due));
			}
			
			// add call number
			template = Utility.replaceXmlDataTag(template, "CallNumber", callNumber);
			
			if (totalCompAmount < -0.0001 || totalCompAmount > 0.0001) {
				template = Utility.replaceXmlDataTag(template, "CompAmount", core.getLiteral("Comped Amount:") + " "+ amountFormat.format(totalCompAmount));
			} else {
				template = Utility.replaceXmlDataTag(template, "CompAmount", "");
			}
			
			if (!poweredByAccuPOS) {
				template = Utility.replaceXmlBlock(template, "PoweredByAccuPOS", "");				
			}
		}
		
		// The gift footer is always removed from this receipt.
		template = Utility.replaceXmlBlock(template, "GiftFooter", "");

		StringBuffer tenderTotals = new StringBuffer();
		String cardTenderTotalBlock = Utility.getXmlBlock("CardSlipTotalBlock", template);
		String customerTenderTotalBlock = Utility.getXmlBlock("CustomerAccountSlipTotalBlock", template);
		String storeCreditTenderTotalBlock = Utility.getXmlBlock("StoreCreditSlipTotalBlock", template);
		String cardSlipHeading = Utility.getXmlBlock("CardSlipHeading", template);
		String cardPaymentBlock = Utility.getXmlBlock("CardSlipNumberPaymentBlock", template);
		String cardAdditionalBlock = Utility.getXmlBlock("CardSlipPaymentBlock", template);
		String cardTotalAdditionalBlock = Utility.getXmlBlock("CardSlipTotalPaymentBlock", template);
		String tenderTitle = core.getLiteral("Credit Card");
		String tenderKabala = core.getLiteral("Kabala");
		
		if (tender != null && tender.type.equalsIgnoreCase("R")) {
			tenderTitle = core.getLiteral("Room Charge"); 
			tenderKabala = core.getLiteral("Kabala");
		}
		
		if (order.tenderings != null) {
			for (int i = 0, size = order.tenderings.size(); i < size; i++) {
				Tender orderTender = (Tender) order.tenderings.get(i);
				// A negative store-credit tender anywhere in the order overrides the slip title,
				// including Room Charge.
				if (orderTender.type.equalsIgnoreCase("S")) {
					if (orderTender.amount < -0.0001) {
						tenderTitle = core.getLiteral("Store Credit");
						tenderKabala = core.getLiteral("Kabala");						
					}
				}
			}
		}
		
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "Title", tenderTitle);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "KabalaTitle", tenderKabala);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyName", company.name);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyAddress1", company.address1);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyAddress2", company.address2);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyCity", company.city);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyState", company.state);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyZip", company.zip);
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "CompanyPhone", company.phone);
		if (order.dateInvoiced != null) {
			cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "ReceiptDateTime", dateFormat.format(order.dateInvoiced));
		} else {
			cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "ReceiptDateTime", dateFormat.format(new Timestamp(new Date().getTime())));
		}

		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "TransactionNumber", order.orderNumber + "");
		cardSlipHeading = Utility.replaceXmlDataTag(cardSlipHeading, "Server", order.user);
		
		double maximumReceipts = core.getCreditCardReceiptThreshhold();
		if (tender != null) {
			POSDataContainer tenderCodes = core.getTenderCodesList();
			int numberCodes = tenderCodes.size();
			String tenderCode = "";
			boolean isCredit = false;
			for (int j = 0; j < numberCodes; j++) {
				TenderCode tc = (TenderCode) tenderCodes.get(j);
				if (tc.code.compareToIgnoreCase(tender.code) == 0) {
					tenderCode = tc.description;
					// A card slip is produced only for non-voided tenders whose code maps to
					// tender type "D" or "R", and only for refunds (negative amounts) or amounts
					// above the receipt threshold.
					if ((tender.amount < -0.0001 || tender.amount > maximumReceipts) && (tc.tenderType.equalsIgnoreCase("D") || tc.tenderType.equalsIgnoreCase("R")) && !tender.status.equalsIgnoreCase("V")) {
						isCredit = true;
					}
				}
			}
			
			if (isCredit) {
				String cardNumber = tender.cardNumber;
				if (tender.cardNumber.length() > 4 && !tender.type.equalsIgnoreCase("R")) {
					cardNumber = tender.cardNumber.substring(tender.cardNumber.length() - 4);
				}
				
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderCardNumber", cardNumber);
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderCardHolder", tender.cardHolder.trim());
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderCardAuthorization", tender.approval);
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderReference", tender.reference);
				
				String tenderDescription = Utility.getElement("CARD_TYPE", tender.responseData);
				if (tenderDescription == null || tenderDescription.isEmpty()) {
					cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderDescription", tenderCode);					
				} else {
					cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderDescription", tenderDescription);
				}
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TransactionType", Utility.getElement("TRANSACTION_TYPE", tender.responseData));
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TerminalNumber", Utility.getElement("TERMINAL_NUMBER", tender.responseData));
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TerminalVersion", Utility.getElement("TERMINAL_VERSION", tender.responseData));
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TerminalSapak", Utility.getElement("TERMINAL_SAPAK", tender.responseData));
				String chargeType = Utility.getElement("CHARGE_TYPE", tender.responseData);
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "ChargeType", chargeType);
				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "CurrencyType", Utility.getElement("CURRENCY_TYPE", tender.responseData));
				if (paymentIndex > 0) {
					// For charge type "6" the slip shows paymentIndex + 1 as the number of
					// payments. Other charge types show paymentIndex together with the initial and
					// additional payment amounts.
					if (chargeType.equalsIgnoreCase("6")) {
						cardPaymentBlock = Utility.replaceXmlDataTag(cardPaymentBlock, "NumberPayments", (paymentIndex + 1) + "");
						cardPaymentBlock = Utility.replaceXmlDataTag(cardPaymentBlock, "TenderAmount", amountFormat.format(tender.amount));
						cardAdditionalBlock = "";
						cardTotalAdditionalBlock = "";
					} else {
						cardAdditionalBlock = Utility.replaceXmlDataTag(cardAdditionalBlock, "InitialPayment", amountFormat.format(initialPayment));
						cardAdditionalBlock = Utility.replaceXmlDataTag(cardAdditionalBlock, "NumberPayments", (paymentIndex) + "");
						cardAdditionalBlock = Utility.replaceXmlDataTag(cardAdditionalBlock, "AdditionalPayment", amountFormat.format(additionalPayment));
						cardAdditionalBlock = Utility.replaceXmlDataTag(cardAdditionalBlock, "TenderAmount", amountFormat.format(tender.amount));
						cardPaymentBlock = "";
						cardTotalAdditionalBlock = "";
					}
				} else {
					cardTotalAdditionalBlock = Utility.replaceXmlDataTag(cardTotalAdditionalBlock, "TenderAmount", amountFormat.format(tender.amount));
					cardPaymentBlock = "";
					cardAdditionalBlock = "";
				}

				cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TenderAmount", amountFormat.format(tender.amount));
				cardTenderTotalBlock = Utility.replaceXmlBlock(cardTenderTotalBlock, "CardSlipNumberPaymentBlock", cardPaymentBlock);
				cardTenderTotalBlock = Utility.replaceXmlBlock(cardTenderTotalBlock, "CardSlipPaymentBlock", cardAdditionalBlock);
				cardTenderTotalBlock = Utility.replaceXmlBlock(cardTenderTotalBlock, "CardSlipTotalPaymentBlock", cardTotalAdditionalBlock);
				
				if (tipPercentages != null && !tipPercentages.isEmpty()) {
					StringBuilder percentages = new StringBuilder();
					for (int i = 0, size = tipPercentages.size(); i < size; i++) {
						double percentValue = (Double)tipPercentages.get(i);
						// Example: a subtotal of 50.00 at 15 prints "15%=7.50". numberFormat drops
						// decimals, so 15.5 prints as "16".
						double percentAmount = (order.subTotal * percentValue) / 100.0;
						percentages.append(numberFormat.format(percentValue) + "%=" + amountFormat.format(percentAmount));
						if (i < (size - 1)) {
							percentages.append(",   ");
						}
					}					
					cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TipPercentageAmounts", percentages.toString());
				} else {
					cardTenderTotalBlock = Utility.replaceXmlDataTag(cardTenderTotalBlock, "TipPercentageAmounts", "");
				}
				
				tenderTotals.append(cardTenderTotalBlock);
			}
		} else {
			if (order.tenderings != null) {
				POSDataContainer tenderCodes = core.getTenderCodesList();
				for (int i = 0, size = order.tenderings.size(); i < size; i++) {
					Tender orderTender = (Tender) order.tenderings.get(i);
					boolean isCustomer = false;
					boolean isStoreCredit = false;
					String tenderCode = "";
					int numberCodes = tenderCodes.size();
					// A negative store-credit tender always produces a store credit slip, with its
					// amount negated so it prints positive: -20.00 prints 20.00.
					if (orderTender.type.equalsIgnoreCase("S") && orderTender.amount < -0.0001) {
						tenderCode = core.getLiteral("Store Credit");
						tenderKabala = core.getLiteral("Kabala");
						isStoreCredit = true; 
					} else { 
						for (int j = 0; j < numberCodes; j++) {
							TenderCode tc = (TenderCode) tenderCodes.get(j);
							if (tc.code.compareToIgnoreCase(orderTender.code) == 0) {
								tenderCode = tc.description;
								// An account slip is printed for non-voided account-type tenders
								// that have no captured signature.
								if (tc.tenderType.equalsIgnoreCase("A") && !orderTender.status.equalsIgnoreCase("V")) {
									if (orderTender.signature == null || orderTender.signature.isEmpty()) {
										isCustomer = true;
									}							
								}
							}
						}
					}

					if (isCustomer) {
						String block = customerTenderTotalBlock;
						block = Utility.replaceXmlDataTag(block, "CustomerName", customerName);				
						if (order.customer == null) {
							block = Utility.replaceXmlDataTag(block, "CustomerCode", "");							
						} else {
							block = Utility.replaceXmlDataTag(block, "CustomerCode", order.customer.code);														
						}
						
						block = Utility.replaceXmlDataTag(block, "TenderDescription", tenderCode);
						block = Utility.replaceXmlDataTag(block, "TenderAmount", amountFormat.format(orderTender.amount));		
						
						if (tipPercentages != null && !tipPercentages.isEmpty()) {
							StringBuilder percentages = new StringBuilder();
							for (int j = 0, size1 = tipPercentages.size(); j < size1; j++) {
								double percentValue = (Double)tipPercentages.get(j);
								double percentAmount = (order.subTotal * percentValue) / 100.0;
								percentages.append(numberFormat.format(percentValue) + "%=" + amountFormat.format(percentAmount));
								if (j < (size1 - 1)) {
									percentages.append(",   ");
								}
							}										
							block = Utility.replaceXmlDataTag(block, "TipPercentageAmounts", percentages.toString());
						} else {							
							block = Utility.replaceXmlDataTag(block, "TipPercentageAmounts", "");
						}

						tenderTotals.append(block);	
					}
					
					if (isStoreCredit) {
						tenderTotals.append(Utility.replaceXmlDataTag(storeCreditTenderTotalBlock, "TenderAmount", amountFormat.format(orderTender.amount * -1.0d)));						
					}
				}			
				
				// The barcode block is removed only on this path, and only when the order has
				// tenderings.
				template = Utility.replaceXmlBlock(template, "BarcodeBlock", "");
			}
		}
		
		// The slip templates were copied into tenderTotals above. Their originals are cleared here
		// so no unfilled placeholders remain.
		template = Utility.replaceXmlBlock(template, "CustomerAccountSlipTotalBlock", "");
		template = Utility.replaceXmlBlock(template, "StoreCreditSlipTotalBlock", "");
		
		template = Utility.replaceXmlBlock(template, "CardSlipHeading", cardSlipHeading);
		template = Utility.replaceXmlBlock(template, "CardSlipTotalBlock", tenderTotals.toString());

		// The order and receipt numbers are appended after the rendered template, outside every
		// block, so they are always present, even on a tender-slip-only print.
		template = template + "<OrderNumber>" + order.orderNumber + "</OrderNumber><ReceiptNumber>" + order.receiptNumber + "</ReceiptNumber>";

		AdInfo ad = null;

		System.out.println("checking for ad ... delay set at " + adDelay);
		if (adThread != null) {
			ad = adThread.getAd();
			// wait for the ad thread, up to 30 tries
			int tries =  30;
			while (tries > 0 && ad == null) {
				try {
					Thread.sleep(adDelay);
					tries--;
				} catch (InterruptedException e) {
				}

				ad = adThread.getAd();
			}

			// if ad is valid url, open connection to test
			if (ad != null && ad.id > 0 && !ad.description.isEmpty()) {
				System.out.println("ad id = " + ad.id + "  description " + ad.description);
				try {
					URL url = new URL(ad.description);
					try {
						URLConnection conn = url.openConnection();
						System.out.println("attempting to check connection to ad " + ad.description );
						conn.connect();
					} catch (IOException e) {
						System.out.println("Exception while trying to connect to ad " + ad.description);
						ad = null;
					}
				} catch (MalformedURLException e1) {
					System.out.println("Exception while attempting to check connection to ad " + ad.description);
					ad = null;
				}
			}
		}

		if (ad == null) {
			template = Utility.replaceXmlBlock(template, "AdBlock", "");
			System.out.println("ad is null");
		} else {
			String block = Utility.getXmlBlock("AdBlock", template);
			block = Utility.replaceXmlDataTag(block, "AdLink", ad.description);
			template = Utility.replaceXmlBlock(template, "AdBlock", block);
			// An ad is recorded as used only when it is actually placed on the receipt.
			core.useAd(ad);
			System.out.println("Ad Block " + block);
		}
		return template;
	}
	
	/**
	 * Per-VAT-code totals collected while printing line items.
	 */
	class VatSummary {
		public String vatCode = "";
		public String vatDescription = "";
		public double vatAmount = 0;
		/**
		 * Net taxable is accumulated from line items only.
		 */
		public double vatNetTaxable = 0;
	}
	
}
