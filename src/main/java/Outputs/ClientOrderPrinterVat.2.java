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

/**
 * This prints an Order class: can be an invoice or a receipt or a payment receipt
 */
public class ClientOrderPrinterVat implements ServerObject, OrderPrinter {

    ServerCore core = null;
    String templateName = "";
    int adDelay = 100;                          // delay in ms between checks for a fetched ad
    ArrayList tipPercentages = null;            // suggested tip percentages printed on card and account slips
    DecimalFormat numberFormat = new DecimalFormat("##"); // formats the tip percentages
    boolean poweredByAccuPOS = true;
    boolean copy = true;                        // prefix the title with "Copy of"
    boolean onlineOrderIsReceipt = false;       // when false, orders from online services are titled as orders
    String percentOffLabel = "-";               // text printed after a line item's discount percent
    boolean printPaymentReceipt = true;         // when false, payment-only prints are handled like regular prints

    /**
     * Fetches the next ad on its own thread so the lookup overlaps building the receipt; the
     * result is read by polling getAd.
     */
    class GetAdThread extends Thread {
        public AdInfo ad = null;
        String adType, reference;

        public GetAdThread(String adType, String reference) {
            this.adType = adType;
            this.reference = reference;
        }
        public void run() {
            ad = core.getNextAd(adType, reference);
        }
        public AdInfo getAd() {
            return ad;
        }
    } // end of class GetAdThread

    /**
     * Totals of one VAT code across the printed lines; vatNetTaxable is the gross minus both VAT
     * taxes.
     */
    class VatSummary {
        public String vatCode = "";
        public String vatDescription = "";
        public double vatAmount = 0.0;
        public double vatNetTaxable = 0.0;
    }

    /**
     * Builds the printable XML of an order from the printer template: an invoice, a receipt,
     * a payment receipt or a tender slip.
     * @param order The order
     * @param tender The tender; when set and this is not a payment receipt, only the tender slip is printed
     * @param paymentIndex The number of payments of the tender
     * @param initialPayment The amount of the first payment
     * @param additionalPayment The amount of each additional payment
     * @param fetchAd Whether to fetch an ad for the receipt
     * @param paymentOnly Whether this is a payment receipt
     * @return The receipt XML
     */
    public String printOrder(Order order, Tender tender, int paymentIndex, double initialPayment, double additionalPayment, boolean fetchAd, boolean paymentOnly) {
        // Depending on the path, this returns one of five things: PrintData already stored in the
        // tender's response, "<PrintStatus>NOPRINT</PrintStatus>", the refund receipt, an empty
        // string for a slip under the card limit, or the filled template. With printPaymentReceipt
        // off, a payment-only call with a tender is handled as a tender slip.
        if (!printPaymentReceipt) paymentOnly = false;

        boolean isRefund;
        if (tender != null && !paymentOnly) {
            // if the printing data was already filled in, return it
            String tempRespData = Utility.getElement("PrintData", tender.responseData);
            if (tempRespData != null && !tempRespData.isEmpty()) {
                return tempRespData;
            }
        }
        // start fetching an ad now, it is picked up at the end
        String invoiceNumberString = "Invoice " + order.receiptNumber;
        GetAdThread getNextAdThread = null;
        if (fetchAd) {
            getNextAdThread = new GetAdThread("paper_receipt", invoiceNumberString);
            getNextAdThread.start();
        }
        double totalTendered = 0.00;
        int nbPayments = 0;
        Hashtable vatSummaryLedger = new Hashtable(); // VatSummary mapped to vat code
        POSDataContainer vatList = core.getVatRecords();
        CompanySetupInfo coSetup = core.getCompanySetup();
        boolean paymentReceipt = false;
        // Payments are counted only when printPaymentReceipt is on, the company country contains
        // "IL" and the order has tenders. Otherwise nbPayments and totalTendered stay 0,
        // amountRemaining equals the order total, and the NOPRINT and overpayment checks below
        // never fire.
        if (printPaymentReceipt && coSetup != null && coSetup.country.contains("IL") && order.tenderings != null) {
            int nbTenders = order.tenderings.size();
            Tender oneTender;
            for (int i = 0; i < nbTenders; i++) {
                oneTender = (Tender)order.tenderings.get(i);
                // Counted payments leave out statuses "V", "T", "X" and "G" and pre-tip tenders.
                if (! (oneTender.status.equalsIgnoreCase("V") || // voided payment
                       oneTender.status.equalsIgnoreCase("T") ||
                       oneTender.status.equalsIgnoreCase("X") ||
                       oneTender.status.equalsIgnoreCase("G") ||
                       oneTender.origin.equalsIgnoreCase("PreTip")) // pre tips
                   ) {
                    nbPayments ++;
                }
                // totalTendered leaves out only status "G", so tenders not counted as payments
                // above can still add to it.
                if ((!oneTender.status.equalsIgnoreCase("G"))) {
                   totalTendered += oneTender.amount;
                }
                // A type "Y" tender marks a payment receipt for the title choice. The tender loop
                // further down sets the same flag for any country.
                if (oneTender.type.equalsIgnoreCase("Y")) paymentReceipt = true;
            }
        }

        // This rounds to cents. A total of 110.00 against tenders of 60.00 and 50.004 gives
        // -0.004, which rounds to 0.00, so the order counts as settled.
        double amountRemaining = Math.round((order.total - totalTendered)*100)/100.00;

        // The tolerance keeps a tiny negative residue from counting as a refund.
        if (order.total < -0.0001) isRefund = true; else isRefund = false;

        // nothing to print when a single payment settled the order
        if (paymentOnly && !isRefund && nbPayments == 1 && amountRemaining < 0.0001) {
            return "<PrintStatus>NOPRINT</PrintStatus>";
        }

        double changeToTenderPaymentOnly = 0.0; // overpayment deducted from the payment receipt amount
        // This handles several payments that overshoot the total. With amountRemaining at -10.00,
        // the 10.00 overpayment is taken off the tender amount on the payment receipt slip.
        if (paymentOnly && !isRefund && nbPayments > 1 && amountRemaining < 0.0001) {
            changeToTenderPaymentOnly = amountRemaining * -1;
        }
        else if (paymentOnly && tender.amount < 0.0001 && !tender.status.contains("X")){
            return printRefundReceipt(order, tender, paymentOnly);
        }
        boolean printing = false; // printing a tender slip only
        if (!paymentOnly && tender != null) printing = true;
        // A tender slip below the company's credit card limit returns an empty string rather than
        // the NOPRINT marker.
        if (printing && coSetup != null && tender.amount < coSetup.creditCardLimit) {
            return "";
        }

        String template = getTemplate(templateName);
        // A template shorter than 10 characters counts as missing and is reported through
        // core.raiseException.
        if (template == null || template.length() < 10) {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }

        core.input("printing order");

        ReceiptPrintSetup reprintSetup = core.getReceiptPrintSetup();
        SimpleDateFormat sdf = new SimpleDateFormat(reprintSetup.receiptDateTimeFormat);
        // fill in the currency and quantity formattings
        DecimalFormat cf = getCurrencyFormat(reprintSetup);
        DecimalFormat qf = getQuantityFormat(reprintSetup);
        // Later rules override earlier ones: refund beats payment-only, which beats receipt, which
        // beats order. For receipted orders the titles are decided again once the tenders are
        // read.
        String title, informalTitle;
        title = core.getLiteral("Order");
        informalTitle = core.getLiteral("Kabala");
        boolean hasReceipt = false; // whether the order has a receipt number
        if (order.receiptNumber > 0) {
            title = core.getLiteral("Receipt");
            informalTitle = core.getLiteral("Kabala");
            hasReceipt = true;
        }
        if (paymentOnly) {
            title = core.getLiteral("Payment Received");
            informalTitle = core.getLiteral("Kabala");
        }
        if (isRefund) {
            title = core.getLiteral("Refund Invoice");
            informalTitle = core.getLiteral("Refund Receipt");
        }
        Company thisCompany = core.getCompany();

        // =====================================================================
        // start with the header section
        // - isolate heading section, it goes back into the template once the title is known
        String headingBlock = Utility.getXmlBlock("Heading", template);
        // A tender slip drops the heading and subtotal blocks from the template here.
        if (printing) { // no heading or subtotal on a tender slip
            template = Utility.replaceXmlBlock(template, "Heading", "");
            template = Utility.replaceXmlBlock(template, "SubtotalBlock", "");
        }
        else {
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyName", thisCompany.name);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyAddress1", thisCompany.address1);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyAddress2", thisCompany.address2);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyCity", thisCompany.city);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyState", thisCompany.state);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyZip", thisCompany.zip);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "CompanyPhone", thisCompany.phone);

            // use the invoice date if set, else the current time
            if (order.dateInvoiced != null) {
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "ReceiptDateTime", sdf.format(order.dateInvoiced));
            }
            else {
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "ReceiptDateTime", sdf.format(new Timestamp(new Date().getTime())));
            }

            // a receipt number is printed as the invoice number, else the order number as the transaction number
            if (order.receiptNumber > 0) {
                // With a receipt number the heading's TransactionNumber is left blank. The later
                // fill of TransactionNumber in the rest of the template does not reach this
                // separate string.
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "InvoiceNumber", "" + order.receiptNumber);
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "TransactionNumber", "");
                // print the invoice approval number if one exists (its last 9 digits)
                if (order.invoiceApprovalNumber != null && !order.invoiceApprovalNumber.isEmpty() && !order.invoiceApprovalNumber.equalsIgnoreCase("0")) {
                    String infoAllocatedBlock = Utility.getXmlBlock("InvoiceAllocationBlock", headingBlock);
                    String fiscalApprovalNumber = order.invoiceApprovalNumber;
                    if (order.invoiceApprovalNumber.length() > 9) {
                        fiscalApprovalNumber = order.invoiceApprovalNumber.substring(order.invoiceApprovalNumber.length()-9);
                    }
                    infoAllocatedBlock= Utility.replaceXmlDataTag(infoAllocatedBlock, "InvoiceAllocationNumber", fiscalApprovalNumber);
                    headingBlock= Utility.replaceXmlBlock(headingBlock, "InvoiceAllocationBlock", infoAllocatedBlock);
                }
                else { // no approval number
                    headingBlock= Utility.replaceXmlBlock(headingBlock, "InvoiceAllocationBlock", "");
                }
            }
            else { // print order instead
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "InvoiceNumber", "");
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "TransactionNumber", "" + order.orderNumber);
                headingBlock= Utility.replaceXmlBlock(headingBlock, "InvoiceAllocationBlock", "");
            }
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "OrderNumber", "" + order.orderNumber);
            headingBlock= Utility.replaceXmlDataTag(headingBlock, "Server", order.user);

            headingBlock= Utility.replaceXmlDataTag(headingBlock, "Till", order.shift);
            if (order.orderId != null && !order.orderId.isEmpty()) {
                headingBlock= Utility.replaceXmlDataTag(headingBlock, "OrderId", order.orderId);
            } else {
                headingBlock= Utility.replaceXmlBlock(headingBlock, "OrderIdBlock", "");
            }
            // option never to print the food service line
            if (core.getRemoveFoodService()) {
                headingBlock= Utility.replaceXmlBlock(headingBlock, "FoodServiceHeaderBlock", "");
            }
            else {
                // do food service stuff in this section
                String serviceBlock = Utility.getXmlBlock("FoodServiceHeaderBlock", headingBlock);
                // The guest count is printed as is, 0 included.
                serviceBlock= Utility.replaceXmlDataTag(serviceBlock, "GuestCount", order.guestCount + "");
                if (order.table != null && !order.table.isEmpty()) {
                    serviceBlock= Utility.replaceXmlDataTag(serviceBlock, "TableName", order.table);
                }
                else {
                    serviceBlock= Utility.replaceXmlBlock(serviceBlock, "TableBlock", "");
                }
                headingBlock= Utility.replaceXmlBlock(headingBlock, "FoodServiceHeaderBlock", serviceBlock);
            }
        }

        // =====================================================================
        // CUSTOMER is next
        String customerBlock = Utility.getXmlBlock("CustomerBlock", template);

        String customerName = "";
        if (!printing && (order.customer != null)) { // no customer information on tender slips
            String customerCompanyName = order.customer.companyName.trim();
            // Parts are joined with single spaces, so an empty middle name leaves two: "Ann", "",
            // "Lee" gives "Ann  Lee". All-blank parts fall back to the company name.
            customerName = order.customer.first + " " + order.customer.middle + " " + order.customer.last;
            if (customerName.trim().isEmpty()) {
                customerName = customerCompanyName;
            }

            // customer information is printed selectively
            if (reprintSetup.printCompanyName) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", customerCompanyName);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCode", order.customer.code);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCode", "");
            }
            // When the name fell back to the company name the two are equal, and the name line is
            // left blank.
            if (reprintSetup.printCustomerName && !customerName.equals(customerCompanyName)) { // don't repeat the company name
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerName", customerName);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerName", "");
            }
            if (reprintSetup.printCustomerContact) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerContact", order.customer.contact);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerContact", "");
            }
            if (reprintSetup.printCustomerAddress) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", order.customer.address1);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", order.customer.address2);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCity", order.customer.city);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerState", order.customer.state);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerZip", order.customer.zip);
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", order.customer.country);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCity", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerState", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerZip", "");
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerCountry", "");
            }
            if (reprintSetup.printCustomerPhone) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", order.customer.phone);
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", "");
            }
            if (reprintSetup.printCustomerBalance) {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerBalance", cf.format(order.customer.balance));
            }
            else {
                customerBlock= Utility.replaceXmlDataTag(customerBlock, "CustomerBalance", "");
            }
            if (order.deliveryAddress != null) {
                String deliveryBlock= Utility.getXmlBlock("DeliveryAddressBlock", customerBlock);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryAddress1", order.deliveryAddress.address1);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryAddress2", order.deliveryAddress.address2);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryCity", order.deliveryAddress.city);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryState", order.deliveryAddress.state);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryZip", order.deliveryAddress.zip);
                deliveryBlock= Utility.replaceXmlDataTag(deliveryBlock, "DeliveryCountry", order.deliveryAddress.country);
                customerBlock= Utility.replaceXmlBlock(customerBlock, "DeliveryAddressBlock", deliveryBlock);
            }
            else {
                customerBlock= Utility.replaceXmlBlock(customerBlock, "DeliveryAddressBlock", "");
            }
        }
        else { // remove the customer block
            // customerName stays empty here, and that empty value is what the account slip prints
            // later.
            customerBlock= "";
        }
        // replace the customer block back into the template
        template = Utility.replaceXmlBlock(template, "CustomerBlock", customerBlock);

        // =====================================================================
        // LINE ITEMS section
        double totalSavings = 0,
               totalComped = 0;
        String lineItemTemplate = Utility.getXmlBlock("LineItemBlock", template);
        if (!printing && !paymentOnly) {
            // Summarizing works on a copy, but a non-empty result replaces order.lineItems on the
            // caller's order, and isGroupItem below is checked against that summarized list. An
            // empty or null result leaves the original lines in place.
            Vector summarizedLineItems = getSummarizedLineItems( new Vector(order.lineItems) );
            if (summarizedLineItems != null && summarizedLineItems.size() != 0) {
                order.lineItems = summarizedLineItems;
            }
            else {
                summarizedLineItems = order.lineItems;
            }
            // the global or the customer discount item, whichever has the higher price
            Item globalDiscountItem = null;
            if (!order.discountItem.isEmpty()) globalDiscountItem = core.findItemByCode(order.discountItem);
            Item customerDiscountItem = null;
            if (order.customer != null && !order.customer.discountItemId.isEmpty()) customerDiscountItem = core.findItemByCode(order.customer.discountItemId);
            Item discountItemForSummary = null;
            // The discount item with the higher price is used; on equal prices the customer's item
            // wins.
            if (globalDiscountItem != null && customerDiscountItem == null) {
                discountItemForSummary = globalDiscountItem;
            } else if (globalDiscountItem == null && customerDiscountItem != null) {
                discountItemForSummary = customerDiscountItem;
            } else if (globalDiscountItem != null && customerDiscountItem != null) {
                if (globalDiscountItem.price > customerDiscountItem.price) { discountItemForSummary = globalDiscountItem; } else { discountItemForSummary = customerDiscountItem; }
            }
            StringBuffer lineItemOutput = new StringBuffer();
            String lineItemBlock, savedItem;
            int itemCount = 0;
            int nLineItems = summarizedLineItems.size();
            LineItem oneItem;
            for (int i = 0; i < nLineItems; i++) {
                oneItem = (LineItem)summarizedLineItems.get(i);
                boolean isGroupItem = isGroupItem(oneItem, order.lineItems);
                // FlexGroup and PizzaChoice main line items are treated like group items
                boolean isFlexGroupItem = oneItem.changedPrice.equalsIgnoreCase("FlexGroup");
                boolean isPizzaChoiceItem = oneItem.changedPrice.equalsIgnoreCase("PizzaChoice");
                // hidden items are only counted, the global discount item is still printed
                if (oneItem.doNotPrint && !(order.discountItem != null && order.discountItem.equalsIgnoreCase(oneItem.itemId))) {
                    if (oneItem.quantity > 0.0001 && isGroupItem && !oneItem.status.equalsIgnoreCase("V")) {
                        if (oneItem.isScale) {
                            itemCount += 1;
                        } else {
                            // Quantities are truncated, so 2.7 counts as 2. Scale items count as 1
                            // whatever their weight.
                            itemCount += (int)oneItem.quantity;
                        }
                    }
                    continue;
                }
                // use the SKU version of the line item block if it exists
                savedItem= Utility.getElement("LineItemSkuBlock", template);
                // The SKU variant of the line is used only when SKU printing is on and the
                // template defines LineItemSkuBlock.
                if (reprintSetup.printSKU && savedItem != null && !savedItem.isEmpty()) {
                    lineItemBlock = savedItem;
                }
                else {
                    lineItemBlock = lineItemTemplate;
                }
                if (reprintSetup.printSKU) {
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemCode", oneItem.itemId);
                }
                else {
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemCode", "");
                }
                // get quantity, price and totals on whole
                String qtyBlock = Utility.getXmlBlock("LineItemQuantityBlock", lineItemBlock);
                String tareBlock = Utility.getXmlBlock("LineItemTareBlock", lineItemBlock);
                String serialNumberBlock = Utility.getXmlBlock("LineItemSerialNumberBlock", lineItemBlock);
                // Group lines are indented by three spaces and carry no total or tax code.
                if (isGroupItem) { // group line items only print an indented description
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemDescription", "   " + oneItem.itemDescription );
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemAltDescription", "   " + oneItem.altDescription );
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotal", "");
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotalIncludingVat", "");
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTaxCode", "");
                }
                else {
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemDescription", oneItem.itemDescription);
                    lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemAltDescription", oneItem.altDescription);
                    // The "!= 0.0" test keeps a zero from being negated, because DecimalFormat
                    // prints -0.0 with a minus sign. The same guard sits on every refund negation
                    // below.
                    if (isRefund && oneItem.total != 0.0) {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotal", cf.format(oneItem.total * -1));
                    }
                    else {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotal", cf.format(oneItem.total));
                    }
                    if (isRefund && oneItem.vatGross != 0.0) {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotalIncludingVat", cf.format(oneItem.vatGross * -1));
                    }
                    else {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTotalIncludingVat", cf.format(oneItem.vatGross));
                    }
                    if (oneItem.isBundle) {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTaxCode", "");
                    }
                    else {
                        lineItemBlock= Utility.replaceXmlDataTag(lineItemBlock, "LineItemTaxCode", oneItem.taxCode);
                    }
                }
                // bundles are not counted
                if (oneItem.quantity > 0.0001 && !oneItem.isBundle) {
                    if (oneItem.isScale) {
                        itemCount += 1;
                    } else {
                        itemCount += (int)oneItem.quantity;
                    }
                }
                // add quantity and price per unit
                if (oneItem.isScale || ! (oneItem.quantity == 1 || oneItem.quantity == -1 || isGroupItem) ) {
                    if (isRefund && oneItem.quantity != 0.0) {
                        if (oneItem.isScale) {
                            // {WeightType} is appended as literal text, braces included.
                            qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemQuantity", qf.format(oneItem.quantity * -1)+" {WeightType}");
                        }
                        else {
                            qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemQuantity", qf.format(oneItem.quantity * -1));
                        }
                        qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemPrice", cf.format((oneItem.vatGross / oneItem.quantity) * -1));
                    }
                    else {
                        if (oneItem.isScale) {
                            qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemQuantity", qf.format(oneItem.quantity)+" {WeightType}");
                        }
                        else {
                            qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemQuantity", qf.format(oneItem.quantity));
                        }
                        qtyBlock= Utility.replaceXmlDataTag(qtyBlock, "LineItemPrice", cf.format(oneItem.vatGross / oneItem.quantity));
                    }
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemQuantityBlock", qtyBlock);
                }
                else { // remove the quantity and price (n @ n.nn)
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemQuantityBlock", "");
                }

                // tare of scale items
                if (oneItem.isScale && oneItem.tare != 0.0) {
                    String tareVal = qf.format(oneItem.tare) + " {WeightType}";
                    tareBlock= Utility.replaceXmlDataTag(tareBlock, "LineItemTare", tareVal);
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemTareBlock", tareBlock);
                } else {
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemTareBlock", "");
                }

                // print the original price and the discount percent if discounted
                if ((oneItem.originalPrice - oneItem.price) > 0.0001 && !oneItem.isBundle && !isGroupItem && !isFlexGroupItem && !isPizzaChoiceItem) {
                    String origPriceBlock = Utility.getXmlBlock("LineItemOriginalBlock", lineItemBlock);
                    if (oneItem.originalPrice > 0.0001) {
                        double discount;

                        if (discountItemForSummary != null && (discountItemForSummary.price > order.discountPercent)) {
                            // The discount item's price is read as a multiplier. A price of 0.90
                            // gives 0.90 - 1.0 = -0.10, negated to 0.10; a price of exactly 1.0
                            // gives 0.
                            if (discountItemForSummary.price != 1.0) discount = discountItemForSummary.price - 1.0; else discount = 0.0;
                            discount *= -1;
                        }
                        else if (discountItemForSummary == null && order.discountPercent != 0.0) {
                            // compare the order discount with the item's actual discount, both in tenths of a percent
                            long presetPct = Math.round(order.discountPercent*100 * 10);
                            presetPct /= 10;
                            long actualPct = Math.round(((oneItem.price / oneItem.originalPrice) - 1.0) * 1000);
                            actualPct /= 10;
                            if (actualPct != presetPct) {
                                // The difference is a long, so "<= 0.5" acts as "<= 0". The
                                // order's discountPercent is printed unless actualPct is above
                                // presetPct, in which case the item's own ratio is used.
                                if ((actualPct - presetPct) <= 0.5) {
                                    discount = order.discountPercent;
                                } else {
                                    discount = (oneItem.price / oneItem.originalPrice) - 1.0;
                                }
                            }
                            else discount = order.discountPercent;
                            discount *= -1;
                        }
                        else discount = ((oneItem.price / oneItem.originalPrice) - 1.0) * -1;
                        if (isRefund && discount != 0.0) { // the original line item values are negative, if refund
                            discount *= -1;
                        }
                        // This prints at most one decimal: 0.15 as "15%", 0.125 as "12.5%".
                        DecimalFormat df = new DecimalFormat("####0.#%;-####0.#%");
                        String discountString = df.format(discount);
                        double price = oneItem.quantity * oneItem.originalPrice;
                        // Savings are quantity times the price cut, so 2 at 10.00 down to 8.50 add
                        // 3.00. Lines with an original price of 0.0001 or less add nothing.
                        totalSavings += price - (oneItem.quantity * oneItem.price);

                        // The text is the original price, two spaces, the percent, a space and
                        // percentOffLabel. With a two-decimal currency format that reads "10.00
                        // 15% -".
                        origPriceBlock= Utility.replaceXmlDataTag(origPriceBlock, "LineItemOriginalPrice", cf.format(oneItem.originalPrice) + "  " + discountString + " " + percentOffLabel);

                        lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemOriginalBlock", origPriceBlock);
                    }
                    else {
                        // remove the original price block
                        lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemOriginalBlock", "");
                    }
                }
                else { // remove the original price block
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemOriginalBlock", "");
                }

                // print the choices if they exist
                if (oneItem.choices != null && oneItem.choices.size() > 0) {
                    String choiceBlock = Utility.getXmlBlock("LineItemChoiceBlock", lineItemBlock);
                    StringBuilder tmpString = new StringBuilder();

                    int nChoices = oneItem.choices.size();
                    for (int j = 0; j < nChoices; j++) {
                        // The choice block is repeated once per choice.
                        tmpString.append(Utility.replaceXmlDataTag(choiceBlock, "ChoiceDescription", ((ItemChoice)oneItem.choices.get(j)).text));
                    }
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemChoiceBlock", tmpString.toString());
                }
                else {
                    // remove the choice from the line, no choices exist
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemChoiceBlock", "");
                }

                // serialNumber must be non-null; an empty one removes the serial number block.
                if (oneItem.serialNumber.isEmpty()) {
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemSerialNumberBlock", "");
                }
                else {
                    serialNumberBlock= Utility.replaceXmlDataTag(serialNumberBlock, "LineItemSerialNumber", oneItem.serialNumber);
                    lineItemBlock= Utility.replaceXmlBlock(lineItemBlock, "LineItemSerialNumberBlock", serialNumberBlock);
                }
                lineItemOutput.append(lineItemBlock);

                if (oneItem.compAmount < -0.0001 || oneItem.compAmount > 0.0001) {
                    totalComped += oneItem.compAmount;
                }
                // add to the summary of the VAT taxes
                VatSummary vatTaxSummary = (VatSummary) vatSummaryLedger.get(oneItem.taxCode);
                if (vatTaxSummary == null) {
                    vatTaxSummary = new VatSummary();
                    // set vat description if setup
                    if (vatList != null) {
                        // The probe carries only the tax code, with every other field zero, empty
                        // or false, and is matched through indexOf. The description is set once,
                        // when a code is first seen.
                        ValueAddedTax tmpTax = new ValueAddedTax(0, oneItem.taxCode, "", 0.00, 0.00, false);
                        int vatIndex = vatList.indexOf(tmpTax);
                        if (vatIndex >= 0) {
                            tmpTax = (ValueAddedTax) vatList.get(vatIndex);
                            if (tmpTax != null) {
                                vatTaxSummary.vatDescription = tmpTax.description;
                            }
                        }
                    }
                }
                vatTaxSummary.vatCode = oneItem.taxCode;
                vatTaxSummary.vatAmount += (oneItem.vatTax1 + oneItem.vatTax2);
                // Net taxable is gross minus both VAT taxes. vatGross 117.00 with vatTax1 17.00
                // and vatTax2 0.00 adds 17.00 to vatAmount and 100.00 to vatNetTaxable.
                vatTaxSummary.vatNetTaxable += (oneItem.vatGross - (oneItem.vatTax1 + oneItem.vatTax2));
                vatSummaryLedger.put(oneItem.taxCode, vatTaxSummary);

            }
            // add the auto gratuity tax to the summary
            if (order.autoGratuityAmount < -0.0001 || order.autoGratuityAmount > 0.0001) {
                Item autoGratuityItem = core.getGratuityItem();
                if (autoGratuityItem.taxable && autoGratuityItem.vatCode != null && !autoGratuityItem.vatCode.trim().isEmpty()) {
                    double autoGratuityTax = core.getAutoGratuityTax(order);
                    if (autoGratuityTax < -0.0001 || autoGratuityTax > 0.0001) {
                        VatSummary autoGratuitySummary = (VatSummary) vatSummaryLedger.get(autoGratuityItem.vatCode);
                        if (autoGratuitySummary == null) {
                            autoGratuitySummary = new VatSummary();
                            ValueAddedTax gratuityTax;
                            // set vat description if setup
                            if (vatList != null) {
                                gratuityTax = new ValueAddedTax(0, autoGratuityItem.vatCode, "", 0.00, 0.00, false);
                                int vatIndex = vatList.indexOf(gratuityTax);
                                if (vatIndex >= 0) {
                                    gratuityTax= (ValueAddedTax)vatList.get(vatIndex);
                                    if (gratuityTax != null) {
                                        autoGratuitySummary.vatDescription = gratuityTax.description;
                                    }
                                }
                            }
                        }
                        autoGratuitySummary.vatCode = autoGratuityItem.vatCode;
                        // Only the auto gratuity's tax is added; the code's vatNetTaxable stays as
                        // summed from the lines.
                        autoGratuitySummary.vatAmount += autoGratuityTax;
                        vatSummaryLedger.put(autoGratuityItem.vatCode, autoGratuitySummary);

                    }
                }
            }

            template= Utility.replaceXmlBlock(template, "LineItemSkuBlock", ""); // remove the separate SKU block
            template= Utility.replaceXmlBlock(template, "LineItemBlock", lineItemOutput.toString());
            template= Utility.replaceXmlDataTag(template, "ItemCount", itemCount+"");

        }
        else {
            template= Utility.replaceXmlBlock(template, "LineItemSkuBlock", ""); // remove the separate SKU block, if it exists
            template= Utility.replaceXmlBlock(template, "LineItemBlock", "");
        }

        // =====================================================================
        // Discount next
        String discountBlock = Utility.getXmlBlock("DiscountBlock", template);
        if (!printing && !paymentOnly) {
            // add total discount information
            if ( (order.discountAmount < -0.0001) || (order.discountAmount > 0.0001) || (totalSavings > 0.0001) ) {
                // Savings summed from the lines win; the order's discountAmount is used only when
                // the lines saved exactly 0. Outside refunds the amount is negated, so 3.00 saved
                // prints as -3.00.
                double discountAmount = totalSavings;
                if (totalSavings == 0.0) discountAmount = order.discountAmount;
                if (isRefund && discountAmount != 0.0) {
                    discountBlock = Utility.replaceXmlDataTag(discountBlock, "DiscountAmount", cf.format(discountAmount));
                }
                else {
                    discountBlock = Utility.replaceXmlDataTag(discountBlock, "DiscountAmount", cf.format(discountAmount * -1));
                }
                template = Utility.replaceXmlBlock(template, "DiscountBlock", discountBlock);
            }
            else {
                template= Utility.replaceXmlBlock(template, "DiscountBlock", "");
            }
        }
        else {
            template= Utility.replaceXmlBlock(template, "DiscountBlock", "");
        }

        // =====================================================================
        // replace the remaining basic information
        if (order.dateInvoiced != null) {
            template= Utility.replaceXmlDataTag(template, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        }
        else {
            template= Utility.replaceXmlDataTag(template, "ReceiptDateTime", sdf.format(new Timestamp(new Date().getTime())));
        }
        template= Utility.replaceXmlDataTag(template, "TransactionNumber", Integer.toString(order.orderNumber));
        template= Utility.replaceXmlDataTag(template, "Server", order.user);

        // =====================================================================
        // TAX
        if (paymentOnly) {
            // remove the taxTotals block
            template= Utility.replaceXmlBlock(template, "TaxBlock", "");
        }
        else {
            String taxBlock = Utility.getXmlBlock("TaxBlock", template);
            String vatDetailsBlock = Utility.getXmlBlock("VatDetailBlock", taxBlock);
            // Per-code VAT lines print only for orders with a receipt number and a template that
            // has VatDetailBlock. Otherwise the order's total tax goes in Vat1Amount, and
            // Vat2Amount is always 0.
            if (hasReceipt && vatDetailsBlock != null && !vatDetailsBlock.isEmpty()) {
                // one tax block per VAT code
                StringBuilder vatDetailsOutputBuilder = new StringBuilder();
                ArrayList vatTaxSummaryLedger = new ArrayList(vatSummaryLedger.values());
                int nbVatRates = vatTaxSummaryLedger.size();
                for (int i = 0; i < nbVatRates; i++) {
                    // Each VAT code gets a full copy of the tax block with VatTaxBlock removed,
                    // and the copies together replace TaxBlock. The order of codes follows
                    // Hashtable.values(), which is unspecified.
                    String totalTaxesAmountsBlock = Utility.replaceXmlBlock(taxBlock, "VatTaxBlock", "");
                    VatSummary vatTaxSummary = (VatSummary) vatTaxSummaryLedger.get(i);
                    totalTaxesAmountsBlock = Utility.replaceXmlDataTag(totalTaxesAmountsBlock, "VatCode", vatTaxSummary.vatCode);
                    totalTaxesAmountsBlock = Utility.replaceXmlDataTag(totalTaxesAmountsBlock, "VatDescription", vatTaxSummary.vatDescription);
                    if (isRefund && vatTaxSummary.vatAmount != 0.0) { // the original line item values are negative, if refund
                        // This flips the stored summary itself, and only when vatAmount is
                        // non-zero. A code with zero VAT keeps the sign of its net taxable.
                        vatTaxSummary.vatAmount *= -1;
                        vatTaxSummary.vatNetTaxable *= -1;
                    }
                    totalTaxesAmountsBlock = Utility.replaceXmlDataTag(totalTaxesAmountsBlock, "VatAmount", cf.format(vatTaxSummary.vatAmount));
                    totalTaxesAmountsBlock = Utility.replaceXmlDataTag(totalTaxesAmountsBlock, "VatNetTaxable", cf.format(vatTaxSummary.vatNetTaxable));
                    vatDetailsOutputBuilder.append(totalTaxesAmountsBlock);
                }
                template=Utility.replaceXmlBlock(template, "TaxBlock", vatDetailsOutputBuilder.toString());
            }
            else {
                // only the order's total tax
                template= Utility.replaceXmlBlock(template, "VatDetailBlock", "");
                template= Utility.replaceXmlDataTag(template, "Vat1Amount", (isRefund && order.totalTax != 0.0) ? cf.format(order.totalTax * -1) : cf.format(order.totalTax));
                template= Utility.replaceXmlDataTag(template, "Vat2Amount", cf.format(0.0));
            }
        }

        // =====================================================================
        // SubTotal
        double subTotal = (Math.round(order.subTotal*100)/100.00);
        if (hasReceipt) {
            if (isRefund && order.subTotal != 0.0) {
               template= Utility.replaceXmlDataTag(template, "Subtotal", cf.format(subTotal * -1));
            }
            else {
               template= Utility.replaceXmlDataTag(template, "Subtotal", cf.format(subTotal));
            }
        }
        else { // remove the subtotal block for an order without a receipt
            template= Utility.replaceXmlBlock(template, "SubtotalBlock", "");
        }

        // =====================================================================
        // Auto gratuity block
        String autoGratuityBlock;
        String gratuityBlock;
        autoGratuityBlock = Utility.getXmlBlock("AutoGratuityBlock", template);
        // Printed only when the auto gratuity is non-zero and this is neither a tender slip nor a
        // payment-only print.
        if (!printing && !paymentOnly && (order.autoGratuityAmount > 0.0001 || order.autoGratuityAmount < -0.0001)) {
            if (isRefund && order.autoGratuityAmount != 0.0) {
                String ag = cf.format(order.autoGratuityAmount * -1); // the original line item values are negative, if refund
                autoGratuityBlock= Utility.replaceXmlDataTag(autoGratuityBlock, "AutoGratuity", ag);
            }
            else {
                autoGratuityBlock= Utility.replaceXmlDataTag(autoGratuityBlock, "AutoGratuity", cf.format(order.autoGratuityAmount));
            }
        }
        else {
            autoGratuityBlock= "";
        }
        template= Utility.replaceXmlBlock(template, "AutoGratuityBlock", autoGratuityBlock);

        // =====================================================================
        // Total
        double totalGratuity=0.00;
        if (!printing && !paymentOnly) {
            if (order.tenderings != null) {
                int nbTenders = order.tenderings.size();
                Tender oneTender;
                for (int i = 0; i < nbTenders; i++) {
                    oneTender = (Tender)order.tenderings.get(i);
                    // Gratuity tenders that are not pre-tips add their amount; a pre-tip tender
                    // with status "T" adds its amount negated. A "G" tender of 5.00 and a "T"
                    // pre-tip of -3.00 give 8.00.
                    if (oneTender.status.equalsIgnoreCase("G") && !oneTender.origin.equalsIgnoreCase("PreTip")) {
                        totalGratuity += oneTender.amount;
                    }
                    else if (oneTender.status.equalsIgnoreCase("T") && oneTender.origin.equalsIgnoreCase("PreTip")) {
                        totalGratuity += (oneTender.amount * -1);
                    }
                }
            }
            // print the gratuity and the total including it
            String gbBlock = Utility.getXmlBlock("GratuityBlock", template);
            // Only a positive total gratuity is printed, and it is also added into the printed
            // Total.
            if (totalGratuity > 0.0001) {
                gbBlock= Utility.replaceXmlDataTag(gbBlock, "GratuityAmount", cf.format(totalGratuity));
                gratuityBlock= gbBlock;
            }
            else { // remove the gratuity block
                gratuityBlock= "";
            }
            template= Utility.replaceXmlBlock(template, "GratuityBlock", gratuityBlock);
            if (isRefund && (order.total + totalGratuity) != 0.0) { // the original line item values are negative, if refund
                template= Utility.replaceXmlDataTag(template, "Total", cf.format((order.total + totalGratuity) * -1));
            }
            else {
                template= Utility.replaceXmlDataTag(template, "Total", cf.format(order.total + totalGratuity));
            }
        } else { // remove the TOTAL block contents
            // The gratuity block is removed only on payment-only prints; a tender slip keeps
            // whatever the template has there.
            template= Utility.replaceXmlBlock(template, "TotalBlock", "");
            if (paymentOnly) template= Utility.replaceXmlBlock(template, "GratuityBlock", "");
        }

        // =====================================================================
        // Loyalty Information - the balance is retrieved from the loyalty plans
        String loyaltyString = Utility.getXmlBlock("LoyaltyBlock", template);
        if (!(printing || paymentOnly) && (order.customer != null) && (order.receiptNumber > 0)) {
            // This is called before loyaltyBalance is read from the customer.
            core.getLoyaltyPlanBalances(order.customer);
            double loyaltyBalance = order.customer.loyaltyBalance;
            double orderPoints = core.getLoyaltyOrderPoints(order);
            // On an original print the order's points are added to the stored balance; a copy
            // prints the stored balance as is.
            if (!copy) loyaltyBalance += orderPoints;
            if (loyaltyBalance > 0.0001 || loyaltyBalance < -0.0001) {
                // Up to two decimals with no trailing zeros: 12.5 prints as "12.5", 10.0 as "10".
                DecimalFormat decimalFormat = new DecimalFormat("####0.##;-####0.##");
                loyaltyString= Utility.replaceXmlDataTag(loyaltyString, "LoyaltyTotal", decimalFormat.format(loyaltyBalance));
                loyaltyString= Utility.replaceXmlDataTag(loyaltyString, "LoyaltyDate", sdf.format(new Date()));
                if (orderPoints > 0.0001 || orderPoints < -0.0001) {
                    loyaltyString= Utility.replaceXmlDataTag(loyaltyString, "LoyaltyOrderPoints", decimalFormat.format(orderPoints));
                }
                else { // remove order points entry information
                    loyaltyString= Utility.replaceXmlDataTag(loyaltyString, "LoyaltyOrderPoints", "");
                }
                template= Utility.replaceXmlBlock(template, "LoyaltyBlock", loyaltyString);
            }
            else template= Utility.replaceXmlBlock(template, "LoyaltyBlock", ""); // no loyalty balance
        }
        else template= Utility.replaceXmlBlock(template, "LoyaltyBlock", "");

        // =====================================================================
        // Print the tenders used
        String tenderBlock = Utility.getXmlBlock("TenderBlock", template);
        String cardTenderBlock = Utility.getXmlBlock("CreditCardTenderBlock", template);
        // Without a CreditCardTenderBlock in the template, approved tenders use the plain tender
        // block.
        if (cardTenderBlock.isEmpty()) cardTenderBlock = tenderBlock;

        boolean hasBillToCustomer = false;
        boolean hasOrder = false;
        boolean hasTenderReceipt = false;
        double totalPaid = 0;
        if (!printing && !paymentOnly) {
            // pre tip gratuities mapped to the id of their master tender
            Hashtable gratuities = new Hashtable();
            StringBuffer tenderOutput = new StringBuffer();
            if (order.tenderings != null) {
                POSDataContainer tenderCodeList = core.getTenderCodesList();
                int nbTenders = order.tenderings.size();
                Tender oneTender;
                for (int i = 0; i < nbTenders; i++) {
                    oneTender = (Tender)order.tenderings.get(i);
                    if (oneTender.status.equalsIgnoreCase("G")) {
                        if (oneTender.masterId != 0) {
                            double prev = 0.0;
                            if (gratuities.get((Object)oneTender.masterId) != null) {
                                prev = ((Double)gratuities.get((Object)oneTender.masterId)).doubleValue();
                            }
                            prev += oneTender.amount;
                            // Keys are the boxed masterId, and each printed tender looks up its
                            // boxed id. Both must box to the same wrapper type, since an Integer
                            // key never equals a Long. Several gratuities of one master add up:
                            // 2.00 and 1.50 give 3.50.
                            gratuities.put((Object)oneTender.masterId, Double.valueOf(prev));
                        }
                    }
                }

                // print tenderings
                for (int i = 0; i < nbTenders; i++) {
                    String[] tenderDataBlocks = new String[5];
                    String currentTenderingString;
                    boolean onEBT = false, onGiftCard = false, onMoneyCard = false;
                    String balance = "", balance2 = "", balance3 = ""; // money card, EBT and gift card balances
                    oneTender = (Tender)order.tenderings.get(i);
                    // Voided and auto gratuity tenders are never printed.
                    if (!oneTender.status.equalsIgnoreCase("V") && !oneTender.isAutoGratuity &&
                        (!oneTender.status.equalsIgnoreCase("T") || !oneTender.status.equalsIgnoreCase("G"))) {
                        if (oneTender.type.equalsIgnoreCase("A")) {
                            hasBillToCustomer = true;
                        }
                        else if (oneTender.type.equalsIgnoreCase("Y")) { // paying off account
                            paymentReceipt = true;
                        }
                        else {
                            hasTenderReceipt = true;
                        }

                        // Gratuity (status "G") and pre-tip tenders go no further than the flags
                        // above. They are never printed as lines and never add to totalPaid; their
                        // amounts reach the receipt through the gratuities map and totalGratuity
                        // instead.
                        if ( !(oneTender.status.equalsIgnoreCase("G") || oneTender.origin.contains("PreTip")) ) {
                            if (oneTender.type.equals("M") || oneTender.type.equals("E")){
                                onEBT = true;
                                balance2 = (oneTender.responseData != null && !oneTender.responseData.isEmpty() ? Utility.getElement("MESSAGE", oneTender.responseData) : "");
                            }
                            else if (oneTender.type.equals("G")){
                                onGiftCard = true;
                                balance3 = (oneTender.responseData != null && !oneTender.responseData.isEmpty() ? Utility.getElement("MESSAGE", oneTender.responseData) : "");
                            }
                            else if (oneTender.type.equals("T") || oneTender.type.equals("U") || oneTender.type.equals("W")) {
                                onMoneyCard = true;
                                hasOrder = true;
                                balance = (oneTender.responseData != null && !oneTender.responseData.isEmpty() ? Utility.getElement("MESSAGE", oneTender.responseData) : "");
                            }
                            else if (oneTender.type.equals("$")) {
                                // Only type "$" fills the up to five data fields, TenderField1 to
                                // TenderField5, each printed as "FieldName FieldData". Missing
                                // fields stay empty or null and are skipped when the boxes are
                                // built.
                                if (oneTender.responseData != null && !oneTender.responseData.isEmpty()) {
                                    for (int z = 0; z < 5; z++) {
                                        String postTenderData2 = Utility.getElement("TenderField"+(z+1), oneTender.responseData);
                                        if (postTenderData2 != null && !postTenderData2.isEmpty()) {
                                            postTenderData2 = Utility.getElement("FieldName", postTenderData2)+" "+Utility.getElement("FieldData", postTenderData2);
                                        } else {
                                            postTenderData2 = "";
                                        }
                                        tenderDataBlocks[z] = postTenderData2;
                                    }
                                }
                            }

                            // approved tenders use the credit card tender block
                            if (!oneTender.approval.trim().isEmpty()) {
                                // replaceAll renames every occurrence of CreditCardTenderBlock in
                                // this copy to TenderBlock. The pattern has no regex
                                // metacharacters.
                                currentTenderingString = cardTenderBlock.replaceAll("CreditCardTenderBlock", "TenderBlock");
                            } else {
                                currentTenderingString = tenderBlock;
                            }
                            int nCodes = tenderCodeList.size();
                            TenderCode tenderCode;
                            String description = "";
                            // get tender code description
                            for (int j = 0; j < nCodes; j++) {
                                tenderCode= (TenderCode)tenderCodeList.get(j);
                                if (tenderCode.code.compareToIgnoreCase(oneTender.code) == 0) {
                                    description = tenderCode.description;
                                }
                            }

                            // are we printing change out
                            if (oneTender.isChange) {
                                currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderDescription", core.getLiteral("Change"));
                                if (isRefund && oneTender.amount != 0.0) {
                                    currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(oneTender.amount * -1));
                                }
                                else {
                                    currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(oneTender.amount));
                                }

                            }
                            else {
                                // add the pre tip gratuity of this tender
                                double finalAmount = oneTender.amount;
                                // A tender with no pre-tip entry makes get return null, and
                                // unboxing that null throws NullPointerException. The catch turns
                                // that into "no gratuity" and resets finalAmount to the bare
                                // tender amount.
                                try {
                                    finalAmount += ((Double)gratuities.get((Object)oneTender.id)).doubleValue();
                                }
                                catch (Exception e) { // do not add gratuity, not found
                                    finalAmount = oneTender.amount;
                                }
                                // add the tender information
                                currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderDescription", description);
                                // Type "N" also shows the amount times conversionRate. With a
                                // two-decimal currency format, 100.00 at a rate of 3.5 prints
                                // "100.00 (350.00)".
                                if (oneTender.type.equals("N")) { // tendered in another currency, also show the converted amount
                                    DecimalFormat decimalFormat = new DecimalFormat("#####0.00;-#####0.00");
                                    double conversion = oneTender.conversionRate * finalAmount;
                                    if (isRefund && finalAmount != 0.0) {
                                        currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(finalAmount * -1) + " ("+decimalFormat.format(conversion * -1)+ ")");
                                    }
                                    else {
                                        currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(finalAmount) + " ("+decimalFormat.format(conversion)+ ")");
                                    }
                                }
                                else {
                                    if (isRefund && finalAmount != 0.0) {
                                        currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(finalAmount * -1));
                                    }
                                    else  {
                                        currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderAmount", cf.format(finalAmount));
                                    }
                                }
                            }
                            // totalPaid leaves out status "A" tenders and uses the amount without
                            // its pre-tip gratuity.
                            if (!oneTender.status.equalsIgnoreCase("A")) {
                                totalPaid += oneTender.amount;
                            }
                            // only the last 4 digits of the card number, room charges keep the full room number
                            String cnum = oneTender.cardNumber;
                            if (oneTender.cardNumber.length() > 4 && !oneTender.type.equalsIgnoreCase("R")) {
                                cnum = oneTender.cardNumber.substring(oneTender.cardNumber.length() - 4);
                            }
                            currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderCardNumber", cnum);
                            currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderCardHolder", oneTender.cardHolder.trim());
                            // The authorization here goes through getLiteral; the card slip below
                            // prints the raw approval.
                            currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderCardAuthorization", core.getLiteral(oneTender.approval));
                            currentTenderingString= Utility.replaceXmlDataTag(currentTenderingString, "TenderReference", oneTender.reference);
                            // NumberPayments shows only for a tender with a card number and
                            // response data whose NumberPayments is present and not "1".
                            if (!oneTender.cardNumber.trim().isEmpty() && !oneTender.responseData.isEmpty()) {
                                String numberPayments = Utility.getElement("NumberPayments", oneTender.responseData);
                                if (!numberPayments.isEmpty() && numberPayments.compareToIgnoreCase("1") != 0) {
                                    String cloneBlock = Utility.getXmlBlock("TenderPaymentsBlock", currentTenderingString);
                                    cloneBlock = Utility.replaceXmlDataTag(cloneBlock, "NumberPayments", numberPayments);
                                    currentTenderingString = Utility.replaceXmlBlock(currentTenderingString, "TenderPaymentsBlock", cloneBlock);
                                } else {
                                    currentTenderingString = Utility.replaceXmlBlock(currentTenderingString, "TenderPaymentsBlock", "");
                                }
                            } else {
                                currentTenderingString = Utility.replaceXmlBlock(currentTenderingString, "TenderPaymentsBlock", ""); // clean up
                            }
                            // card balances returned in the response data
                            if (onEBT && !balance2.isEmpty()) {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "EBTBalance", balance2);
                            } else {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "EBTBalance", "");
                            }
                            if (onGiftCard && !balance3.isEmpty()) {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "GiftCardBalance", balance3);
                            } else {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "GiftCardBalance", "");
                            }
                            if (onMoneyCard && !balance.isEmpty()) {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "MoneyCardBalance", balance);
                            } else {
                                currentTenderingString = Utility.replaceXmlDataTag(currentTenderingString, "MoneyCardBalance", "");
                            }

                            // Make room for tender data box
                            int lineHeight = 10;
                            String lineHeightSetting = Utility.getElement("TenderLineHeight", template);
                            if (lineHeightSetting != null && !lineHeightSetting.isEmpty()) {
                                // TenderLineHeight must be an integer; other text makes
                                // Integer.valueOf throw NumberFormatException.
                                lineHeight = Integer.valueOf(lineHeightSetting).intValue();
                            }
                            StringBuilder postTenderDataBuilder = new StringBuilder();
                            String postTenderData = Utility.getXmlBlock("TenderDataBlock", currentTenderingString);
                            if (postTenderData != null && !postTenderData.isEmpty()) {
                                // linePos is the height of one line, lineHeight the top of the next line
                                int linePos = lineHeight, curTenderHeight = 0;
                                for (int k = 0; k < 5; k++) {
                                    if (tenderDataBlocks[k] != null && !tenderDataBlocks[k].isEmpty()) {
                                        postTenderDataBuilder.append(Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(postTenderData, "TenderDataTop", ""+lineHeight), "TenderData", tenderDataBlocks[k]));
                                        curTenderHeight += linePos;
                                        lineHeight += linePos;
                                    }
                                }
                                // Total tender height with boxes
                                currentTenderingString= Utility.replaceXmlDataTag(
                                        Utility.replaceXmlBlock(currentTenderingString, "TenderDataBlock", postTenderDataBuilder.toString()),
                                        "TenderBlockHeight", "" + (curTenderHeight + linePos));
                            }

                            tenderOutput.append(currentTenderingString);
                        }
                    }
                }
            }
            // replace the tender block with the text created
            template= Utility.replaceXmlBlock(template, "TenderBlock", tenderOutput.toString());
            template= Utility.replaceXmlBlock(template, "CreditCardTenderBlock", "");
            template= Utility.replaceXmlDataTag(template, "Message", reprintSetup.invoiceMessage);

            // Only a positive discountAmount or positive savings prints the savings message;
            // totalSavings falls back to discountAmount when it is exactly 0.
            if ( (order.discountAmount > 0.0001) || (totalSavings > 0.0001) ) {
                if (totalSavings == 0.0) totalSavings = order.discountAmount;
                if (isRefund && totalSavings != 0.0) {
                    template = Utility.replaceXmlDataTag(template, "SavingsMessage", reprintSetup.savingsMessage + " " + cf.format(totalSavings * -1));
                } else {
                    template = Utility.replaceXmlDataTag(template, "SavingsMessage", reprintSetup.savingsMessage + " " + cf.format(totalSavings));
                }
            }
            else {
                template= Utility.replaceXmlDataTag(template, "SavingsMessage", "");
            }
        } else {
            template= Utility.replaceXmlBlock(template, "TenderBlock", ""); // remove whole TenderBlock
            template= Utility.replaceXmlBlock(template, "CreditCardTenderBlock", ""); // remove whole CreditCardTenderBlock
        }
        // This is filled again so that tender slips and payment-only prints also get the message.
        template= Utility.replaceXmlDataTag(template, "Message", reprintSetup.invoiceMessage);

        // =====================================================================
        // print the receipt number and the matching labels and titles if one has been assigned
        String rcptNumberBlock = Utility.getXmlBlock("ReceiptNumberBlock", template);
        // Titles for receipted orders are settled here, each rule overriding the ones before. The
        // order is Invoice/Receipt, Invoice, Payment Receipt, Receipt, Order for the listed online
        // users and money card tenders, Return, Order for a zero total in "IL", Payment Received,
        // Refund Invoice.
        if(!printing && order.receiptNumber > 0) { // completed, invoiced order

            if (hasBillToCustomer && hasTenderReceipt) {
                rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
                rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptLabel", " " + core.getLiteral("Receipt"));
                title = core.getLiteral("Invoice")+ "/" + core.getLiteral("Receipt");
                informalTitle = core.getLiteral("Kabala");
            }
            else {
                if (hasBillToCustomer) {
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
                    title = core.getLiteral("Invoice");
                    informalTitle = core.getLiteral("Kabala");
                } else {
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "InvoiceLabel", "");
                }

                if (paymentReceipt) { // paying off account
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptLabel", core.getLiteral("Payment Receipt"));
                    title = core.getLiteral("Payment Receipt");
                    informalTitle = core.getLiteral("Kabala");
                }

                if (hasTenderReceipt && !paymentReceipt) {
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptLabel", core.getLiteral("Receipt"));
                    title = core.getLiteral("Receipt");
                    informalTitle = core.getLiteral("Kabala");
                } else {
                    rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptLabel", "");
                }

                // orders from online services
                if (!onlineOrderIsReceipt && order.user != null && (order.user.contains("Mishloha") || order.user.contains("TenBis") || order.user.contains("Cibus"))) {
                    title = core.getLiteral("Order");
                    informalTitle = core.getLiteral("Kabala");
                }
                if (hasOrder) {
                    title = core.getLiteral("Order");
                    informalTitle = core.getLiteral("Kabala");
                }
            }

            // build up the receipt
            rcptNumberBlock = Utility.replaceXmlDataTag(rcptNumberBlock, "ReceiptNumber", Integer.toString(order.receiptNumber));

            template = Utility.replaceXmlBlock(template, "ReceiptNumberBlock", rcptNumberBlock);
            if (order.total < -0.0001) {
                title = core.getLiteral("Return");
                informalTitle = core.getLiteral("Refund Receipt");
            }
            String country = core.getCountry();
            // This country comes from core.getCountry() and must equal "IL" ignoring case. The
            // payment count at the start instead tests whether the company setup's country
            // contains "IL".
            if (country != null && country.compareToIgnoreCase("IL") == 0 && order.total == 0 && !paymentReceipt) {
                title = core.getLiteral("Order");
                informalTitle = core.getLiteral("Kabala");
            }
            if (paymentOnly) {
                title = core.getLiteral("Payment Received");
                informalTitle = core.getLiteral("Kabala");
            }
            if (isRefund) {
                title = core.getLiteral("Refund Invoice");
                informalTitle = core.getLiteral("Refund Receipt");
            }
            // The copy prefix is added last, so it applies to whichever title won. Tender slips
            // and orders without a receipt number never get it.
            title = (copy ? core.getLiteral("Copy of") + " " + title : title);
        }
        else {
            template = Utility.replaceXmlBlock(template, "ReceiptNumberBlock", "");
        }

        // =====================================================================
        // put the heading with the titles into the template
        headingBlock = Utility.replaceXmlDataTag(headingBlock, "Title", title);
        headingBlock = Utility.replaceXmlDataTag(headingBlock, "KabalaTitle", informalTitle);
        template = Utility.replaceXmlBlock(template, "Heading", headingBlock);

        // =====================================================================
        // the call number is the last two digits of the order number
        String orderString = Integer.toString(order.orderNumber);
        int orderFirstDigit = 0;
        if (orderString.length() > 1) {
            orderFirstDigit = orderString.length() - 2;
        }
        if (printing) { // no amount due, footer or barcode on tender slips
            template = Utility.replaceXmlBlock(template, "Footer", "");
            template = Utility.replaceXmlBlock(template, "BarcodeBlock", "");
        }
        else { // add in footer etc
            // pay amount
            double totalDue = (order.total + totalGratuity) - totalPaid;
            if (totalDue < 0.0) {
                totalDue = 0.0;
            }
            // When nothing was paid the due amount equals the total and the line is left blank; a
            // fully paid order prints 0.00. Payment-only prints never sum totalPaid, so with a
            // positive total they leave it blank.
            if (totalDue == (order.total + totalGratuity)) { // nothing paid, don't repeat the order total
                template = Utility.replaceXmlDataTag(template, "AmountDueLabel", "");
                template = Utility.replaceXmlDataTag(template, "Due", "");
            }
            else {
                template = Utility.replaceXmlDataTag(template, "AmountDueLabel", core.getLiteral("Amount Due:"));
                if (isRefund && totalDue != 0.0) {
                    template = Utility.replaceXmlDataTag(template, "Due", cf.format(totalDue * -1));
                }
                else {
                    template = Utility.replaceXmlDataTag(template, "Due", cf.format(totalDue));
                }
            }

            template = Utility.replaceXmlDataTag(template, "CallNumber", orderString.substring(orderFirstDigit));
            if (totalComped < -0.0001 || totalComped > 0.0001) {
                if (isRefund && totalComped != 0.0) {
                    template = Utility.replaceXmlDataTag(template, "CompAmount", core.getLiteral("Comped Amount:") + " " + cf.format(totalComped * -1));
                }
                else {
                    template = Utility.replaceXmlDataTag(template, "CompAmount", core.getLiteral("Comped Amount:") + " " + cf.format(totalComped));
                }
            } else {
                template = Utility.replaceXmlDataTag(template, "CompAmount", "");
            }
            if (!poweredByAccuPOS) {
                template = Utility.replaceXmlBlock(template, "PoweredByAccuPOS",  "");
            }

            if (order.receiptNumber > 0) {
                String barcodeBlock = Utility.getXmlBlock("BarcodeBlock", template);
                barcodeBlock = Utility.replaceXmlDataTag(barcodeBlock, "ReceiptNumber", Integer.toString(order.receiptNumber));
                template = Utility.replaceXmlBlock(template, "BarcodeBlock", barcodeBlock);
            }
            else if (order.orderNumber > 0) { // is a unpaid order
                String barcodeBlock = Utility.getXmlBlock("BarcodeBlock", template);
                barcodeBlock = Utility.replaceXmlDataTag(barcodeBlock, "ReceiptNumber", "O" + order.orderId);
                template = Utility.replaceXmlBlock(template, "BarcodeBlock", barcodeBlock);
            }
            else {
                template = Utility.replaceXmlBlock(template, "BarcodeBlock", "");
            }
        }

        // remove the gift footer block on every receipt
        template = Utility.replaceXmlBlock(template, "GiftFooter", "");

        // =====================================================================
        // Card, account, store credit and payment receipt slips
        StringBuffer postTenderSlipBlock = new StringBuffer();
        String cardSlipBlock, customerAccountSlipBlock, headingSlip, storeCreditSlipBlock, tenderBoxSlipNumPayBlock, tenderBoxSlipPayBlock, tenderBoxSlipTotalBlock, paymentReceiptSlipBlock;
        cardSlipBlock = Utility.getXmlBlock("CardSlipTotalBlock", template);
        customerAccountSlipBlock = Utility.getXmlBlock("CustomerAccountSlipTotalBlock", template);
        headingSlip = Utility.getXmlBlock("CardSlipHeading", template);
        storeCreditSlipBlock = Utility.getXmlBlock("StoreCreditSlipTotalBlock", template);
        tenderBoxSlipNumPayBlock = Utility.getXmlBlock("CardSlipNumberPaymentBlock", template);
        tenderBoxSlipPayBlock = Utility.getXmlBlock("CardSlipPaymentBlock", template);
        tenderBoxSlipTotalBlock = Utility.getXmlBlock("CardSlipTotalPaymentBlock", template);
        paymentReceiptSlipBlock = Utility.getXmlBlock("PaymentReceiptTotalBlock", template);
        // Slips are driven by the tender passed in; with none, every tender of the order is
        // checked for account and store credit slips.
        Tender cardTender = tender;
        String account = core.getLiteral("Credit Card");

        // first check if a room was charged
        if ( (cardTender != null) && (cardTender.type.equalsIgnoreCase("R")) ) {
            account = core.getLiteral("Room Charge");
            informalTitle = core.getLiteral("Kabala");
        }
        // Any store credit issued on the order titles the slip Store Credit, over Room Charge and
        // Credit Card.
        if (order.tenderings != null) { // a store credit issued to the customer
            int storeCreditTenderCount = order.tenderings.size();
            for(int i = 0; i < storeCreditTenderCount; i++) {
                Tender recToCheck = (Tender)order.tenderings.get(i);
                if (recToCheck.type.equalsIgnoreCase("S") && (recToCheck.amount < -0.0001)) {
                    account = core.getLiteral("Store Credit");
                    informalTitle = core.getLiteral("Kabala");
                }
            }
        }

        headingSlip= Utility.replaceXmlDataTag(headingSlip, "Title", account);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "KabalaTitle", informalTitle);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyName", thisCompany.name);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyAddress1", thisCompany.address1);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyAddress2", thisCompany.address2);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyCity", thisCompany.city);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyState", thisCompany.state);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyZip", thisCompany.zip);
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "CompanyPhone", thisCompany.phone);
        // use the invoice date if set, else the current time
        if (order.dateInvoiced != null) {
            headingSlip= Utility.replaceXmlDataTag(headingSlip, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        }
        else {
            headingSlip= Utility.replaceXmlDataTag(headingSlip, "ReceiptDateTime", sdf.format(new Timestamp(new Date().getTime())));
        }
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "TransactionNumber", order.orderNumber + "");
        headingSlip= Utility.replaceXmlDataTag(headingSlip, "Server", order.user);

        boolean printAccountSlip = false;
        String tenderDescription = "";
        double creditCardReceiptThreshhold = core.getCreditCardReceiptThreshhold();
        if (cardTender != null) { // check if this tender needs a card slip
            POSDataContainer tenderCodeList = core.getTenderCodesList();
            int nCodes = tenderCodeList.size();
            TenderCode tenderCode;
            for (int k = 0; k < nCodes; k++) {
                tenderCode= (TenderCode)tenderCodeList.get(k);
                if (tenderCode.code.compareToIgnoreCase(cardTender.code) == 0) {
                    tenderDescription = tenderCode.description;
                    // charge and card accounts above the threshold, or refunds, get a slip
                    if (((cardTender.amount < -0.0001) || (cardTender.amount > creditCardReceiptThreshhold)) && (tenderCode.tenderType.equalsIgnoreCase("D") || tenderCode.tenderType.equalsIgnoreCase("R")) && !cardTender.status.equalsIgnoreCase("V")) {
                        printAccountSlip = true;
                    }
                }
            }

            // check if account slip should be printed
            if (printAccountSlip && !paymentOnly) {
                String tmporaryStringObject = cardSlipBlock;
                // only the last 4 digits of the card number, room charges keep the full room number
                String cnum = cardTender.cardNumber;
                if (cardTender.cardNumber.length() > 4 && !cardTender.type.equalsIgnoreCase("R")) {
                    cnum = cardTender.cardNumber.substring(cardTender.cardNumber.length() - 4);
                }
                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TenderCardNumber", cnum);
                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TenderCardHolder", cardTender.cardHolder.trim());
                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TenderCardAuthorization", cardTender.approval);
                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TenderReference", cardTender.reference);
                // prefer the card type from the response as description
                String description = Utility.getElement("CARD_TYPE", cardTender.responseData);
                if (description != null && !description.isEmpty()) {
                    tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TenderDescription", description);
                }
                else {
                    tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TenderDescription", tenderDescription);
                }

                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TransactionType", Utility.getElement("TRANSACTION_TYPE", cardTender.responseData) );
                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TerminalNumber", Utility.getElement("TERMINAL_NUMBER", cardTender.responseData));
                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TerminalVersion", Utility.getElement("TERMINAL_VERSION", cardTender.responseData));
                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TerminalSapak", Utility.getElement("TERMINAL_SAPAK", cardTender.responseData));
                String chargeType = Utility.getElement("CHARGE_TYPE", cardTender.responseData);
                tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "ChargeType", chargeType);
                tmporaryStringObject = Utility.replaceXmlDataTag(tmporaryStringObject, "CurrencyType", Utility.getElement("CURRENCY_TYPE", cardTender.responseData) );

                String paymentSlipBlock = "";
                String totalSlipBlockPayment = "";
                String numberOfPayments = "";
                // paymentIndex 0 prints the single-total block; above 0 the installment blocks are
                // used. With charge type "6" the printed count is paymentIndex + 1, so 2 prints 3.
                if (paymentIndex > 0) {
                    if (chargeType.equalsIgnoreCase("6")) {
                        numberOfPayments= Utility.replaceXmlDataTag(tenderBoxSlipNumPayBlock, "NumberPayments", (paymentIndex + 1) + "");
                        numberOfPayments= Utility.replaceXmlDataTag(numberOfPayments, "TenderAmount", cf.format(cardTender.amount));
                    }
                    else { // regular payments
                        paymentSlipBlock= Utility.replaceXmlDataTag(tenderBoxSlipPayBlock, "InitialPayment", cf.format(initialPayment));
                        paymentSlipBlock= Utility.replaceXmlDataTag(paymentSlipBlock, "NumberPayments", paymentIndex + "");
                        paymentSlipBlock= Utility.replaceXmlDataTag(paymentSlipBlock, "AdditionalPayment", cf.format(additionalPayment));
                        paymentSlipBlock= Utility.replaceXmlDataTag(paymentSlipBlock, "TenderAmount", cf.format(cardTender.amount));
                    }
                }
                else { // case where we only have one payment
                    totalSlipBlockPayment= Utility.replaceXmlDataTag(tenderBoxSlipTotalBlock, "TenderAmount", cf.format(cardTender.amount));
                }

                tmporaryStringObject = Utility.replaceXmlDataTag(tmporaryStringObject, "TenderAmount", cf.format(cardTender.amount));
                // Blocks not filled above are replaced with empty text, so only the matching
                // payment variant remains.
                tmporaryStringObject = Utility.replaceXmlBlock(tmporaryStringObject, "CardSlipNumberPaymentBlock", numberOfPayments);
                tmporaryStringObject = Utility.replaceXmlBlock(tmporaryStringObject, "CardSlipPaymentBlock", paymentSlipBlock);
                tmporaryStringObject = Utility.replaceXmlBlock(tmporaryStringObject, "CardSlipTotalPaymentBlock", totalSlipBlockPayment);

                // suggested tip amounts
                if (tipPercentages != null && !tipPercentages.isEmpty()) {
                    StringBuilder tipsData = new StringBuilder();
                    int nTips = tipPercentages.size();
                    for (int i = 0; i < nTips; i++) {
                        double gratuityPercent = ((Double) tipPercentages.get(i)).doubleValue();
                        // Suggested tips are computed on the subtotal: 15 on 40.00 gives 6.00,
                        // printed "15%=6.00". tipPercentages must hold Double values. The "##"
                        // format rounds the percent half-even to a whole number, so 17.5 prints
                        // "18".
                        double calculatedGratuity = (order.subTotal * gratuityPercent) / 100.00;
                        tipsData.append( numberFormat.format(gratuityPercent) + "%=" + cf.format(calculatedGratuity) );
                        if (i < (nTips - 1)) {  // only insert comma when there is more to add
                            tipsData.append(",   ");
                        }
                    }
                    tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TipPercentageAmounts", tipsData.toString());
                }
                else {
                    tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TipPercentageAmounts", "");
                }
                postTenderSlipBlock.append(tmporaryStringObject);
            }
            // the payment receipt slip
            if (paymentOnly) {
                String paymentSlip;
                String cnum2 = cardTender.cardNumber;
                // This uses the same masking as the tender lines: the last four characters unless
                // the type is "R".
                paymentSlip = Utility.replaceXmlDataTag(paymentReceiptSlipBlock, "TenderCardNumber", cardTender.cardNumber.length() > 4 && !cardTender.type.equalsIgnoreCase("R") ? cardTender.cardNumber.substring(cardTender.cardNumber.length() - 4) : cnum2);
                paymentSlip = Utility.replaceXmlDataTag(paymentSlip, "TenderCardHolder", cardTender.cardHolder.trim());
                paymentSlip = Utility.replaceXmlDataTag(paymentSlip, "TenderCardAuthorization", cardTender.approval);
                paymentSlip = Utility.replaceXmlDataTag(paymentSlip, "TenderDescription", tenderDescription);
                // The overpayment found at the start is taken off, so a 110.00 tender with 10.00
                // over prints 100.00.
                paymentSlip = Utility.replaceXmlDataTag(paymentSlip, "TenderAmount", cf.format(cardTender.amount - changeToTenderPaymentOnly));
                paymentSlip = Utility.replaceXmlBlock(paymentSlip, "PaymentReceiptChangeBlock", "");
                postTenderSlipBlock.append(paymentSlip);
            }
        }
        else if (order.tenderings != null) {
            String tmporaryStringObject;
            POSDataContainer tenderCodeList = core.getTenderCodesList();
            int nCodes, nbtenderings = order.tenderings.size();
            TenderCode tenderCode;
            Tender findCode;
            for (int f = 0; f < nbtenderings; f++) {
                findCode = (Tender)order.tenderings.get(f);
                nCodes = tenderCodeList.size();
                boolean printStoreCreditSlip;
                tenderDescription = "";
                printAccountSlip = false;
                // A store credit tender skips the tender code lookup, so it never also gets an
                // account slip.
                if((findCode.type.equalsIgnoreCase("S")) && (findCode.amount < -0.0001)) { // a store credit was issued to the customer
                    core.getLiteral("Store Credit");
                    core.getLiteral("Kabala");
                    printStoreCreditSlip = true;
                }
                else {
                    for (int t = 0; t < nCodes; t++) {
                        tenderCode = (TenderCode)tenderCodeList.get(t);
                        if (tenderCode.code.compareToIgnoreCase(findCode.code) == 0) {
                            tenderDescription = tenderCode.description;
                            // a customer account without a signature
                            if ((tenderCode.tenderType.equalsIgnoreCase("A")) && (findCode.status.equalsIgnoreCase("V") == false) && ((findCode.signature == null || findCode.signature.isEmpty()))) {
                                printAccountSlip = true;
                            }
                        }
                    }
                    printStoreCreditSlip = false;
                }

                if(printAccountSlip) {
                    tmporaryStringObject = Utility.replaceXmlDataTag(customerAccountSlipBlock, "CustomerName", customerName);
                    if (order.customer == null) {
                        tmporaryStringObject = Utility.replaceXmlDataTag(tmporaryStringObject, "CustomerCode", "");
                    }
                    else {
                        tmporaryStringObject = Utility.replaceXmlDataTag(tmporaryStringObject, "CustomerCode", order.customer.code);
                    }
                    tmporaryStringObject= Utility.replaceXmlDataTag(tmporaryStringObject, "TenderDescription", tenderDescription);
                    tmporaryStringObject = Utility.replaceXmlDataTag(tmporaryStringObject, "TenderAmount", cf.format(findCode.amount));
                    // suggested tip amounts
                    if (tipPercentages != null && !tipPercentages.isEmpty()) {
                        StringBuilder tipsData = new StringBuilder();
                        int nTips = tipPercentages.size();
                        for (int i = 0; i < nTips; i++) {
                            double gratuityPercent = ((Double)tipPercentages.get(i)).doubleValue();
                            double calculatedGratuity = (order.subTotal * gratuityPercent) / 100.00;
                            tipsData.append(numberFormat.format(gratuityPercent) + "%=" + cf.format(calculatedGratuity));
                            if (i < (nTips - 1)) {  // only insert comma when there is more to add
                                tipsData.append(",   ");
                            }
                        }
                        tmporaryStringObject = Utility.replaceXmlDataTag(tmporaryStringObject, "TipPercentageAmounts", tipsData.toString());
                    }
                    else {
                        tmporaryStringObject = Utility.replaceXmlDataTag(tmporaryStringObject, "TipPercentageAmounts", "");
                    }
                    postTenderSlipBlock.append(tmporaryStringObject);
                }

                // store credit slip
                if(printStoreCreditSlip) {
                    tmporaryStringObject = storeCreditSlipBlock;
                    // Store credit amounts are negative on the tender and printed positive.
                    tmporaryStringObject = Utility.replaceXmlDataTag(tmporaryStringObject, "TenderAmount", cf.format(findCode.amount * -1));
                    postTenderSlipBlock.append(tmporaryStringObject);
                }
            } // end of for
        }

        // The slip templates are removed before the collected slips go in place of
        // CardSlipTotalBlock.
        template= Utility.replaceXmlBlock(template, "CustomerAccountSlipTotalBlock", "");
        template= Utility.replaceXmlBlock(template, "StoreCreditSlipTotalBlock", "");
        template= Utility.replaceXmlBlock(template, "PaymentReceiptTotalBlock", "");
        // put the new heading block in the template
        template= Utility.replaceXmlBlock(template, "CardSlipHeading", headingSlip);
        template= Utility.replaceXmlBlock(template, "CardSlipTotalBlock", postTenderSlipBlock.toString());

        // append the order and receipt numbers
        template = template+"<OrderNumber>"+order.orderNumber+"</OrderNumber><ReceiptNumber>"+order.receiptNumber+"</ReceiptNumber>";

        // =====================================================================
        // wait for the ad fetched at the start
        System.out.println("checking for ad ... delay set at " + adDelay);
        AdInfo nextAd = null;
        if (getNextAdThread != null) {
            nextAd = getNextAdThread.getAd();
            // This polls at most 30 times, sleeping adDelay ms each, so with the default 100 ms
            // the wait tops out near 3 s. t drops only after a sleep completes, so an interrupted
            // sleep adds a round. getAd is re-read after every round.
            for (int t = 30; (t > 0) && (nextAd == null); nextAd = getNextAdThread.getAd()) {
                try {
                    Thread.sleep(adDelay);
                    t--;
                }
                catch (InterruptedException ie) {
                    // keep waiting
                }
            }
            // check that the ad can be reached
            if (nextAd != null && nextAd.id > 0 && !nextAd.description.isEmpty()) {
                System.out.println("ad id = " + nextAd.id + "  description " + nextAd.description);
                try {
                    URL testUrl = new URL(nextAd.description);
                    try {
                        URLConnection con = testUrl.openConnection();
                        System.out.println("attempting to check connection to ad " + nextAd.description);
                        con.connect();
                    } catch (IOException ioe) {
                        System.out.println("Exception while trying to connect to ad "+nextAd.description);
                        nextAd = null;
                    }
                } catch (MalformedURLException murle) {
                    System.out.println("Exception while attempting to check connection to ad "+nextAd.description);
                    nextAd = null;
                }
            }
        }

        String receipt;
        if (nextAd == null) {
            receipt = Utility.replaceXmlBlock(template, "AdBlock", "");
            System.out.println("ad is null");
        }
        else {
            // add the link to the ad in the receipt
            String adBlock = Utility.getXmlBlock("AdBlock", template);
            adBlock = Utility.replaceXmlDataTag(adBlock, "AdLink", nextAd.description);
            receipt = Utility.replaceXmlBlock(template, "AdBlock", adBlock);
            // useAd is called only for an ad actually placed in the receipt.
            core.useAd(nextAd);
            System.out.println("Ad Block "+adBlock);
        }

        return receipt;
    }


}
