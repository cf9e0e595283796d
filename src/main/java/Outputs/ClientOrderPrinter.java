/*
 * Turns an order into receipt markup by filling an XML-style template read from external storage,
 * for the core to print. initialize reads printer settings from a parameter table, stores the
 * ServerCore and registers this printer with it, so it must run before any print call. The
 * printOrder overloads all funnel into the three-argument form. That form fills the header,
 * customer, line item, tax, total, loyalty and tender blocks in turn, adds card or account slips,
 * and may embed an advert fetched on a background GetAdThread. printGiftReceipt and
 * printSummarizeReceipt reuse the same template but blank out prices, or replace the items with
 * one line per guest.
 */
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
import QuasaLix.TaxAuthority;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.ValueAddedTax;

import android.os.Environment;

import java.io.IOException;
import java.net.HttpURLConnection;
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

public class ClientOrderPrinter implements ServerObject, OrderPrinter
{

    /**
     * Set by initialize. Every print method calls through it for templates, literals, setup
     * records and lookups, so initialize must come first.
     */
    ServerCore core = null;
    /**
     * File name from the Template parameter. altTemplateName is the variant tried only for tender
     * slips whose response reports a French language, and only when that file passes the same
     * length check.
     */
    String    templateName = "";
    String    altTemplateName = "";
    /**
     * Filled from the Name and Printer parameters as given, so either may be null when the
     * parameter is absent. getName returns name.
     */
    public String    name = "";
    public String    printerName  = "";        
    int       ypos = 0;
    Order     thisOrder = null;
    /**
     * Defaults kept by initialize when the PageWidth or PageLength text does not parse; a parsed
     * negative length is replaced by 1200.
     */
    float     pageWidth = (float)8.5;
    float     pageLength = (float)11.0;
    /**
     * Reported by getPOSType. initialize sets "PC" when the POSType parameter is missing or empty.
     */
    String    posType = "";
    /**
     * Milliseconds between checks for the advert. The wait loop checks at most 30 times, so the
     * default of 100 bounds the wait at roughly 3 seconds.
     */
    int       adDelay = 100;
    /**
     * Positive Double values from TipPercent1 to TipPercent10, in parameter order. Each becomes a
     * "percent%=amount" entry computed on the order subtotal in signature slips.
     */
    ArrayList tipPercentages = null;
    /**
     * Formats tip percentages with no decimals, so 15.0 prints as 15 and 17.5 rounds to 18 under
     * DecimalFormat's default half-even rounding.
     */
    DecimalFormat numberFormat = new DecimalFormat("##");
    /**
     * When true, getSummarizedLineItems merges repeated plain items before printing.
     * summarizeTaxes true prints only the order's total tax instead of one line per tax authority.
     */
    boolean   summarizeItems = false;
    boolean   summarizeTaxes = true;
    /**
     * Keeps the powered-by block on the receipt. initialize clears it only when the parameter is
     * present and is not TRUE, so an absent parameter leaves it on.
     */
    boolean   poweredByAccuPOS = true;
    /**
     * True marks output as a copy: the receipt title gets the "Copy of" prefix and the loyalty
     * balance is shown without this order's points.
     */
    boolean   copy = true;
    /**
     * When false, receipts for orders whose user name contains one of the three strings checked in
     * printOrder are titled Order instead of Receipt.
     */
    boolean   onlineOrderIsReceipt = false;
    /**
     * Text printed after the percent-off figure on a discounted line. A non-empty PercentOffLabel
     * parameter replaces the default.
     */
    String    percentOffLabel = "-";

    /**
     * Sets the flag read by later printOrder calls. It persists on this instance until changed
     * again, so it applies to every receipt printed after the call.
     */
    @Override
    public void setPrintCopy(boolean copy)
    {
        this.copy = copy;
    }

    /**
     * Shortest form: no tender and no advert, which prints the full order receipt rather than a
     * tender slip.
     */
    @Override
    public String printOrder(Order order)
    {
        return printOrder(order, null);
    }

    /**
     * Full receipt with an optional advert. A null tender is passed on, so slip mode is not used.
     */
    @Override
    public String printOrder(Order order, boolean showAdvert)
    {
        return printOrder(order, null, showAdvert);
    }

    /**
     * receiptNumber, tenderAmount and amountTendered are not read here; the call prints exactly as
     * printOrder(order, tender).
     */
    @Override
    public String printOrder(Order order, Tender tender, int receiptNumber, double tenderAmount, double amountTendered)
    {
        return printOrder(order, tender);
    }
    
    /**
     * Same as the overload above; showAdvert is dropped as well, so no advert is fetched on this
     * path.
     */
    @Override
    public String printOrder(Order order, Tender tender, int receiptNumber, double tenderAmount, double amountTendered, boolean showAdvert)
    {
        return printOrder(order, tender);
    }

    /**
     * Templates are read from the zenverel folder on external storage. A result shorter than 10
     * characters counts as missing and is reported to the core, but the text is still returned.
     */
    public String getTemplate(String templateName)
    {
        // The path is built from the external storage root on each call, so a template replaced on
        // the device is picked up by the next print.
        String template = Utility.getXml(Environment.getExternalStorageDirectory()  + "/zenverel/" + templateName);
        if((template==null) || (template.length() < 10))
        {
            // Raising the error through the core does not stop the caller here: whatever text was
            // read is still returned and later block lookups run on it.
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }
        return(template);
    }

    /**
     * Passes showAdvert false, so tender slips never wait for an advert.
     */
    @Override
    public String printOrder(Order order, Tender tender)
    {
		return printOrder(order, tender, false);
    }

    /**
     * Fills the template in a fixed order: header, customer, line items, discount, tax, gratuity
     * and totals, loyalty, tenders, receipt label and title, footer and barcode, card slips, then
     * the advert. Later steps read sums built by earlier ones (itemCount, totalDiscounted, the VAT
     * summaries, tenderedTotal, blockTop, the tender flags), so sections cannot be reordered
     * freely. A non-null tender switches to slip mode, held in isReturn, which strips most order
     * sections and prints that tender's slip.
     */
    @Override
    public String printOrder(Order order, Tender tender, boolean showAdvert)
    {
        // Reference sent with the advert request: the invoice number once a receipt number exists,
        // otherwise the order number, e.g. "Order 57" for an order with no receipt.
        String adtitle = "Invoice " + order.receiptNumber;
        if(order.receiptNumber == 0)
            adtitle = "Order " + order.orderNumber;
        GetAdThread adThread = null;
        // The advert is requested on its own thread while the receipt is built and collected by
        // polling near the end, so the core's advert lookup overlaps the template work.
        if(showAdvert)
        {
            adThread = new GetAdThread("paper_receipt", adtitle);
            adThread.start();
        }
        // Maps each tax code to a VatSummary. It is filled in the item loop and by auto-gratuity
        // tax, then read only by the VAT detail layout.
        Hashtable vatSummaries = new Hashtable();
        // May be null; every lookup below checks for null before searching it.
        POSDataContainer vatRecords = core.getVatRecords();
        boolean isReturn = false;
        // Any supplied tender selects slip mode; its sign and status are not looked at here.
        if(tender != null)
            isReturn = true;
        
        // Get the template for printing this order
        String template = getTemplate(templateName);
        if((template==null) || (template.length() < 10))
        {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }
        // Only tenders from the origin compared below can switch templates, and only when the
        // Language element of their response contains French.
        if(isReturn)
        {
            if(tender.origin.equalsIgnoreCase("TriPOSEMV"))
            {
                String lang = Utility.getElement("Language",tender.responseData);
                if((lang!=null) && (lang.contains("French")))
                {
                    String altTemplate = getTemplate(altTemplateName);
                    if((altTemplate!=null) && (altTemplate.length() >= 10))
                    {
                        template = altTemplate;
                    }
                    else
                    {
                        // A missing alternate is only logged, not raised, and printing continues
                        // with the standard template.
                        core.logText("Alt Printer template " + altTemplateName + " not found. Using standard template");
                    }
                }
            }
        }
        String printString = "";
        
        // Replace the data tags for the order
        core.input("printing order");
        // Kept for the amount-due calculation near the end, which compares the tendered sum
        // against it.
        double actualTotal = order.total;            
        // The receipt setup supplies the date pattern, decimal places and the switches for SKUs
        // and customer fields used throughout this method.
        ReceiptPrintSetup rps = core.getReceiptPrintSetup();
        
        // The date pattern comes from the receipt setup here, while the gift and summary receipts
        // read theirs from the template.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(rps.receiptDateTimeFormat);

        DecimalFormat currencyFormat = getCurrencyFormat(rps);
        // Starts as Order and becomes Receipt once a receipt number exists. The tender pass may
        // relabel it, and it is written into the header only near the end, after all relabelling.
        String title = core.getLiteral("Order");
        if(order.receiptNumber > 0)
            title = core.getLiteral("Receipt");

        // Get the company for this order
        Company company = core.getCompany();            

        // Get the company setup info
        CompanySetupInfo companySetup = core.getCompanySetup();
        // Needs the setup record, a positive amount and an amount below the limit. A zero or
        // negative amount still gets a slip. The method returns before any advert thread is
        // collected.
        if(isReturn && (companySetup != null) && (tender.amount < companySetup.creditCardLimit) && (tender.amount > 0))
        {
            // No receipt for card tenders below the credit card limit
            return("");
        }

        printString = "";
        // Copied out now so it can be filled on its own and put back, with its Title, near the end
        // once the title is settled.
        String headerBlock = Utility.getXmlBlock("Heading", template);
        String customerDescription = "";

        // Add to the header
        if(isReturn)
        {
            // Slip mode deletes the heading and subtotal blocks from the template itself, so they
            // are absent from everything built from it later.
            template = Utility.replaceXmlBlock(template, "Heading", "");
            template = Utility.replaceXmlBlock(template, "SubtotalBlock", "");
        }
        else
        {
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyName", company.name);
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyAddress1", company.address1);
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyAddress2", company.address2);
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyCity", company.city);
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyState", company.state);
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyZip", company.zip);
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyPhone", company.phone);
            java.util.Date orderDate;
            // An order with no invoice date prints the current time instead.
            if (order.dateInvoiced != null)
            {
                orderDate = order.dateInvoiced;
            }
            else
            {
                orderDate = new Timestamp(new Date().getTime());
            }
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "ReceiptDateTime", dateTimeFormat.format(orderDate));
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "TransactionNumber", "" + order.orderNumber);

            // An order without a receipt number prints an empty invoice number rather than 0.
            if(order.receiptNumber > 0)
                headerBlock = Utility.replaceXmlDataTag(headerBlock, "InvoiceNumber", "" + order.receiptNumber);
            else
                headerBlock = Utility.replaceXmlDataTag(headerBlock, "InvoiceNumber", "");

            // Server and Till take the order's user and shift text unchanged.
            headerBlock = Utility.replaceXmlDataTag(headerBlock,"Server", order.user);
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "Till", order.shift);
            // The whole OrderIdBlock goes when there is no order id, so its label does not print
            // alone.
            if((order.orderId != null) && (!order.orderId.isEmpty()))
            {
                headerBlock = Utility.replaceXmlDataTag(headerBlock, "OrderId", order.orderId);
            }
            else
            {
                headerBlock = Utility.replaceXmlBlock(headerBlock, "OrderIdBlock", "");            
            }
            // When the core reports food service removed, guest count and table go together;
            // otherwise only the table sub-block is dropped, and only when the order has no table
            // name.
            if(core.getRemoveFoodService())
            {
                headerBlock = Utility.replaceXmlBlock(headerBlock, "FoodServiceHeaderBlock", "");
            }
            else
            {
                String foodServiceBlock = Utility.getXmlBlock("FoodServiceHeaderBlock", headerBlock);
                foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "GuestCount", "" + order.guestCount);
                if((order.table != null) && !order.table.isEmpty())
                {
                    foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "TableName", order.table);
                }
                else
                {
                    foodServiceBlock = Utility.replaceXmlBlock(foodServiceBlock, "TableBlock", "");
                }
                headerBlock = Utility.replaceXmlBlock(headerBlock, "FoodServiceHeaderBlock", foodServiceBlock);
            }
        }

        // Every customer tag is replaced, with blanks when a setting is off or the value is empty,
        // so no raw tags remain in the printed block.
        String customerBlock = Utility.getXmlBlock("CustomerBlock", template);
        // In slip mode or with no customer, printString starts as the template minus the customer
        // block; otherwise it is built from the filled block at the end of this branch. From here
        // on all steps work on printString, not template.
        if(isReturn || (order.customer == null))
            printString = Utility.replaceXmlBlock(template, "CustomerBlock", "");
        else
        {
            String companyName = order.customer.companyName.trim();
            // The three name parts are joined with spaces; if all are blank the joined text is
            // just spaces, trims to empty, and the company name stands in.
            customerDescription = order.customer.first + " " + order.customer.middle + " " + order.customer.last;
            if(customerDescription.trim().isEmpty())
            {
                customerDescription = companyName;
            }
            String data = "";
            // The company name prints only with its setting on and a non-blank name.
            if((rps.printCompanyName==true) && (!companyName.trim().isEmpty()))
            {
                data = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", companyName);
            }
            else
            {
                data = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");            
            }

            // The customer code prints whenever its setting is on, even when the code is empty.
            if(rps.printCustomerCode==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerCode", order.customer.code);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerCode", "");                            
            }

            // The personal name is skipped when it equals the company name, so a customer known
            // only by company does not show the same text twice.
            if((rps.printCustomerName==true) && (!customerDescription.trim().isEmpty()) && !customerDescription.equals(companyName))
            {
                data = Utility.replaceXmlDataTag(data, "CustomerName", customerDescription);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerName", "");                            
            }

            // Contact, address and phone print only with their setting on and a non-blank value.
            if((rps.printCustomerContact==true) && (!order.customer.contact.trim().isEmpty()))
            {
                data = Utility.replaceXmlDataTag(data, "CustomerContact", order.customer.contact);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerContact", "");                                        
            }

            // Only address1 is tested; when it is blank the other address parts are blanked with
            // it, even if they hold text.
            if((rps.printCustomerAddress==true) && (!order.customer.address1.trim().isEmpty()))
            {
                data = Utility.replaceXmlDataTag(data, "CustomerAddress1", order.customer.address1);
                data = Utility.replaceXmlDataTag(data, "CustomerAddress2", order.customer.address2);
                data = Utility.replaceXmlDataTag(data, "CustomerCity", order.customer.city);
                data = Utility.replaceXmlDataTag(data, "CustomerState", order.customer.state);
                data = Utility.replaceXmlDataTag(data, "CustomerZip", order.customer.zip);
                data = Utility.replaceXmlDataTag(data, "CustomerCountry", order.customer.country);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerAddress1", "");                
                data = Utility.replaceXmlDataTag(data, "CustomerAddress2", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerCity", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerState", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerZip", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerCountry", "");                                                
            }

            if((rps.printCustomerPhone==true) && (!order.customer.phone.trim().isEmpty()))
            {
                data = Utility.replaceXmlDataTag(data, "CustomerPhone", order.customer.phone);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerPhone", "");                                
            }

            // The balance prints whenever the setting is on, including a zero balance.
            if(rps.printCustomerBalance==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerBalance", currencyFormat.format(order.customer.balance));
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerBalance", "");                                
            }

            // The delivery sub-block uses the order's delivery address, not the customer's own
            // address, and is removed entirely when the order has none.
            if(order.deliveryAddress != null)
            {
                String deliveryBlock = Utility.getXmlBlock("DeliveryAddressBlock", data);
                deliveryBlock = Utility.replaceXmlDataTag(deliveryBlock, "DeliveryAddress1", order.deliveryAddress.address1);
                deliveryBlock = Utility.replaceXmlDataTag(deliveryBlock, "DeliveryAddress2", order.deliveryAddress.address2);
                deliveryBlock = Utility.replaceXmlDataTag(deliveryBlock, "DeliveryCity", order.deliveryAddress.city);
                deliveryBlock = Utility.replaceXmlDataTag(deliveryBlock, "DeliveryState", order.deliveryAddress.state);
                deliveryBlock = Utility.replaceXmlDataTag(deliveryBlock, "DeliveryZip", order.deliveryAddress.zip);
                deliveryBlock = Utility.replaceXmlDataTag(deliveryBlock, "DeliveryCountry", order.deliveryAddress.country);
                data = Utility.replaceXmlBlock(data, "DeliveryAddressBlock", deliveryBlock);
            }
            else
            {
                data = Utility.replaceXmlBlock(data, "DeliveryAddressBlock", "");
            }
            printString = Utility.replaceXmlBlock(template, "CustomerBlock", data);
        }

        // Add the line items
        String lineItemBlock = Utility.getXmlBlock("LineItemBlock", printString);
        
        DecimalFormat quantityFormat = getQuantityFormat(rps);
        int itemCount = 0;
        String item = "";
        StringBuffer file = new StringBuffer();
        // Running values shared with later sections: the VAT totals and labels feed the VAT block,
        // totalDiscounted feeds the discount and savings lines, totalComp feeds the comped amount
        // line.
        String vatDescription1 = "";
        String vatDescription2 = "";
        double vatTax1 = 0.0;
        double vatTax2 = 0.0;
        double totalDiscounted = 0.0;
        double autoGratuityTax = 0.0;
        double totalComp = 0.0;
        // Slip mode removes both item layouts, so no items, count or subtotal print.
        if(isReturn)
        {
            item = Utility.replaceXmlBlock(printString, "LineItemSkuBlock", "");
            item = Utility.replaceXmlBlock(item, "LineItemBlock", "");
            printString = item;            
            
        }
        else        
        {
            // getSummarizedLineItems returns the same vector when summarizing is off. When on, the
            // merged copy replaces the order's list, so the caller's order also holds the merged
            // lines afterwards.
            Vector summarizedItems = getSummarizedLineItems(order.lineItems);
            if(summarizedItems != null)
            {
                order.lineItems = summarizedItems;
            }
            // Read after the swap so the loop covers the merged list.
            int lim = order.lineItems.size();
            Item discountItem = null;
            // Discount items are looked up by code; an empty code skips the lookup and leaves it
            // null.
            if(!order.discountItem.isEmpty())
            {
                discountItem = core.findItemByCode(order.discountItem);
            }
            Item customerDiscount = null;
            if((order.customer != null) && (!order.customer.discountItemId.isEmpty()))
            {
                customerDiscount = core.findItemByCode(order.customer.discountItemId);
            }
            // Picks whichever of the order's discount item and the customer's discount item has
            // the higher price, or the only one present. It decides the percent shown on
            // discounted lines.
            Item bestDiscount = null;
            if(discountItem != null)
            {
                bestDiscount = discountItem;
                if(customerDiscount != null && customerDiscount.price > discountItem.price)
                {
                    bestDiscount = customerDiscount;
                }                
            }
            else 
            if(customerDiscount != null)
            {
                bestDiscount = customerDiscount;
            }
            // Every line adds its VAT and may set the VAT labels. Printed lines build their text
            // and add to the VAT summaries; hidden bundle children only add to the item count.
            for(int i=0;i<lim;i++)
            {
                LineItem lineItem = (LineItem)order.lineItems.get(i);
                // Child lines of a bundle print indented, without a total, quantity line or tax
                // code; see isGroupItem.
                boolean groupItem = isGroupItem(lineItem, order.lineItems);
                boolean isFlexGroupItem = false;
                // FlexGroup and PizzaChoice are read from the changedPrice text. Lines marked this
                // way never get an original-price line.
                if(lineItem.changedPrice.equalsIgnoreCase("FlexGroup"))
                {
                    isFlexGroupItem = true;
                }
                boolean isPizzaChoiceItem = false;
                if(lineItem.changedPrice.equalsIgnoreCase("PizzaChoice"))
                {
                    isPizzaChoiceItem = true;
                }

                // Summed for every line, printed or not, so the two-rate VAT block covers hidden
                // lines too.
                vatTax1 += lineItem.vatTax1;
                vatTax2 += lineItem.vatTax2;
                
                // Looks up the record for the line's tax code by passing a probe ValueAddedTax to
                // indexOf. The descriptions kept are those of the last line whose code was found,
                // and they label the two-rate VAT block.
                if(vatRecords != null)
                {
                    ValueAddedTax vat = new ValueAddedTax(0, lineItem.taxCode, "", 0, 0, false);                
                    int idx = vatRecords.indexOf(vat);
                    if (idx >= 0)
                    {
                        vat = (ValueAddedTax)vatRecords.get(idx);
                        if (vat !=null)
                        {
                            vatDescription1 = vat.rate1Description;
                            vatDescription2 = vat.rate2Description;
                        }
                    }
                }
                // A hidden line still prints when it is the order's discount item, so the discount
                // appears even if flagged not to print.
                if((!lineItem.doNotPrint) || ((order.discountItem != null) && (order.discountItem.equalsIgnoreCase(lineItem.itemId))))
                {
                    // The SKU layout is used only when SKUs are on and the template has one;
                    // otherwise the plain line layout is used.
                    item = Utility.getElement("LineItemSkuBlock", printString);
                    if((rps.printSKU==false) || (item == null) || item.isEmpty())
                    {
                        item = lineItemBlock;
                    }
                    if(rps.printSKU==true)
                    {
                        item = Utility.replaceXmlDataTag(item, "LineItemCode", lineItem.itemId);
                    }
                    else
                    {
                        item = Utility.replaceXmlDataTag(item, "LineItemCode", "");                        
                    }
                    // Optional sub-blocks are copied out before any replacement, so each can be
                    // filled and put back, or removed.
                    String quantityBlock = Utility.getXmlBlock("LineItemQuantityBlock", item);
                    String tareBlock = Utility.getXmlBlock("LineItemTareBlock", item);
                    String serialNumberBlock = Utility.getXmlBlock("LineItemSerialNumberBlock", item);

                    if(groupItem)
                    {
                        // Three leading spaces mark a bundle child under its bundle line.
                        item = Utility.replaceXmlDataTag(item, "LineItemDescription", "   " + lineItem.itemDescription);
                        item = Utility.replaceXmlDataTag(item, "LineItemAltDescription", "   " + lineItem.altDescription);
                        item = Utility.replaceXmlDataTag(item, "LineItemTotal", "");
                    }
                    else
                    {
                        item = Utility.replaceXmlDataTag(item, "LineItemDescription", lineItem.itemDescription);
                        item = Utility.replaceXmlDataTag(item, "LineItemAltDescription", lineItem.altDescription);
                        item = Utility.replaceXmlDataTag(item, "LineItemTotal", currencyFormat.format(lineItem.total));
                    }

                    // Chooses the tax flag on the line: the company sales tax code if set, else
                    // "T" for taxable lines, else a space. A line whose own code differs from the
                    // company code prints its own code instead. E.g. company code empty and line
                    // code "Z" prints "Z"; both empty keeps "T" or the space.
                    String taxCode = " ";
                    if(!companySetup.salesTaxCode.isEmpty())
                    {
                        taxCode = companySetup.salesTaxCode;
                    }
                    else 
                    if((lineItem.tax != null) && lineItem.tax.taxable)
                    {
                        taxCode = "T";
                    }
                    if(!companySetup.salesTaxCode.equalsIgnoreCase(lineItem.taxCode))
                    {
                        taxCode = lineItem.taxCode;
                    }
                    // Bundles and their children print no tax code.
                    if(lineItem.isBundle || groupItem)
                    {
                        item = Utility.replaceXmlDataTag(item, "LineItemTaxCode", "");
                    }
                    else
                    {
                        item = Utility.replaceXmlDataTag(item, "LineItemTaxCode", taxCode);
                    }

                    // Counts pieces rather than lines: a scale line adds 1 whatever its weight,
                    // others add the quantity truncated to an int, so 3 adds 3 and 2.7 adds 2.
                    // Bundles and zero or negative quantities add nothing.
                    if((lineItem.quantity > 0.0001) && !lineItem.isBundle)
                    {
                        if(lineItem.isScale)
                        {
                            itemCount++;
                        }
                        else
                        {
                            itemCount += (int)lineItem.quantity;
                        }
                    }
                    // The quantity line is hidden for a single unit (1 or -1) on non-scale lines
                    // and for bundle children. Scale lines always show weight and unit price.
                    if((lineItem.isScale==false) && ((lineItem.quantity == 1.0) || (lineItem.quantity == -1.0) || groupItem))
                    {
                        item = Utility.replaceXmlBlock(item, "LineItemQuantityBlock" , "");
                    }
                    else
                    {
                        if(lineItem.isScale)
                        {
                            // Scale weights get the literal text {WeightType} after the number,
                            // left as a tag in the output.
                            quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemQuantity", quantityFormat.format(lineItem.quantity) + " {WeightType}");
                        }
                        else 
                        {
                            quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemQuantity", quantityFormat.format(lineItem.quantity));                    
                        }
                        quantityBlock = Utility.replaceXmlDataTag(quantityBlock, "LineItemPrice", currencyFormat.format(lineItem.price));
                        item = Utility.replaceXmlBlock(item, "LineItemQuantityBlock" , quantityBlock);
                    }
                    // Tare prints only for scale lines with a non-zero tare.
                    if(lineItem.isScale && (lineItem.tare != 0.0))
                    {
                        tareBlock = Utility.replaceXmlDataTag(tareBlock, "LineItemTare", quantityFormat.format(lineItem.tare) + " {WeightType}");
                        item = Utility.replaceXmlBlock(item, "LineItemTareBlock" , tareBlock);
                    }
                    else
                    {
                        item = Utility.replaceXmlBlock(item, "LineItemTareBlock" , "");                    
                    }
                    item = Utility.replaceXmlBlock(item, "LineItemTareBlock" , tareBlock);
                    // An original-price line needs the price to be more than .0001 below the
                    // original, and excludes bundles, bundle children, FlexGroup and PizzaChoice
                    // lines.
                    if(((lineItem.originalPrice - lineItem.price) > .0001) && (!lineItem.isBundle) && ((!groupItem)&&(!isFlexGroupItem)&&(!isPizzaChoiceItem)))
                    {
                        String originalBlock = Utility.getXmlBlock("LineItemOriginalBlock", item);
                        if(lineItem.originalPrice > .0001)
                        {
                            // percentOff is built as a negative fraction and negated before
                            // formatting. When a best discount is priced above the order's
                            // discount percent, its price is read as a multiplier, so 0.9 gives
                            // -0.1 and prints 10%.
                            double percentOff = 0.0;
                            if((bestDiscount != null) && (bestDiscount.price > order.discountPercent))
                            {
                                double percentPrice = bestDiscount.price;
                                percentOff = percentPrice - 1.0;
                            }
                            else
                            if((bestDiscount == null) && (order.discountPercent !=0))
                            {
                                // Both values are rounded to tenths of a percent and then divided
                                // by the long 10L, so the division is integral and each is a whole
                                // number. With discountPercent -0.15 and a line at 8.50 from
                                // 10.00, both come out -15, so the store percent is used and
                                // prints 15%.
                                double storeDiscountPercent = Math.round(order.discountPercent * 100.0 * 10.0) / 10L;
                                double itemComputedPercent = Math.round(((lineItem.price / lineItem.originalPrice) - 1) * 1000.0) / 10L;
                                if(itemComputedPercent == storeDiscountPercent)
                                {
                                    percentOff = order.discountPercent;
                                }
                                else
                                if(Math.abs(itemComputedPercent - storeDiscountPercent) <= .5)
                                {                                        
                                    percentOff = order.discountPercent;
                                }
                                else
                                {
                                    // Otherwise the exact ratio of the line's own prices is used:
                                    // 7.50 from 10.00 gives -0.25, printed as 25%.
                                    percentOff = (lineItem.price / lineItem.originalPrice) - 1;
                                }
                            }
                            else
                            {
                                // Also reached when a best discount exists but is not above the
                                // order percent.
                                percentOff = (lineItem.price / lineItem.originalPrice) - 1;
                            }
                            percentOff = percentOff * -1;
                            // The % pattern multiplies by 100 and keeps one optional decimal, so
                            // 0.125 prints 12.5% and 0.15 prints 15%.
                            String percentOffText = new DecimalFormat("####0.#%;-####0.#%").format(percentOff);
                            // Money saved on the whole line: original 10.00, price 8.50, quantity
                            // 2 gives 3.00, which adds to totalDiscounted.
                            double itemTotDiscounted = (lineItem.originalPrice * lineItem.quantity) - (lineItem.quantity * lineItem.price);
                            totalDiscounted += itemTotDiscounted;
                            // Prints the original price, two spaces, the percent, a space and the
                            // label, e.g. 10.00 then 15% then - with the default label.
                            originalBlock = Utility.replaceXmlDataTag(originalBlock, "LineItemOriginalPrice", currencyFormat.format(lineItem.originalPrice) + " " + " " + percentOffText + " "+percentOffLabel);
                            item = Utility.replaceXmlBlock(item, "LineItemOriginalBlock" , originalBlock);                    
                        }
                        else
                        {
                            // A zero original price removes the block even though the price test
                            // passed.
                            item = Utility.replaceXmlBlock(item, "LineItemOriginalBlock" , "");                                                
                        }
                    }
                    else
                    {
                        item = Utility.replaceXmlBlock(item, "LineItemOriginalBlock" , "");                                            
                    }
                    // Each choice gets its own copy of the choice block, appended in list order.
                    if((lineItem.choices != null) && (lineItem.choices.size() > 0))
                    {
                        String choiceBlock = Utility.getXmlBlock("LineItemChoiceBlock", item);
                        StringBuilder allChoices = new StringBuilder();
                        int lim2 = lineItem.choices.size();
                        for(int j=0;j<lim2;j++)
                        {
                            ItemChoice choice = (ItemChoice)lineItem.choices.get(j);
                            String line1 = Utility.replaceXmlDataTag(choiceBlock, "ChoiceDescription", choice.text);
                            allChoices.append(line1);
                        }
                        item = Utility.replaceXmlBlock(item, "LineItemChoiceBlock" , allChoices.toString());
                    }
                    else
                    {
                        item = Utility.replaceXmlBlock(item, "LineItemChoiceBlock" , "");                                            
                    }
                    // The serial number block appears only for lines that carry one.
                    if(lineItem.serialNumber.isEmpty())
                    {
                        item = Utility.replaceXmlBlock(item, "LineItemSerialNumberBlock" , "");
                    }
                    else
                    {
                        serialNumberBlock = Utility.replaceXmlDataTag(serialNumberBlock, "LineItemSerialNumber", lineItem.serialNumber);
                        item = Utility.replaceXmlBlock(item, "LineItemSerialNumberBlock" , serialNumberBlock);
                    }

                    // Only printed lines reach the output buffer; hidden lines at most add to the
                    // item count below.
                    file.append(item);
                    
                    // Comp amounts within ±.0001 are ignored; others add to the comped total shown
                    // in the footer.
                    if((lineItem.compAmount < -.0001) || (lineItem.compAmount > .0001))
                    {
                        totalComp += lineItem.compAmount;
                    }

                    // Add to the Vat Summaries
                    VatSummary vatSummary = (VatSummary)vatSummaries.get(lineItem.taxCode);
                    // A new summary takes its description from the VAT record for the code. Two
                    // printed lines coded S with tax 1.00 and 0.50 and gross 11.00 and 5.50 give
                    // amount 1.50 and net taxable 15.00.
                    if (vatSummary == null)
                    {
                        vatSummary = new VatSummary();
                        if(vatRecords != null)
                        {
                            ValueAddedTax vat = new ValueAddedTax(0, lineItem.taxCode, "", 0, 0, false);                
                            int idx = vatRecords.indexOf(vat);
                            if (idx >= 0)
                            {
                                vat = (ValueAddedTax)vatRecords.get(idx);
                                if (vat !=null)
                                {
                                    vatSummary.vatDescription = vat.description;                            
                                }
                            }
                        }
                    }
                    // Summaries are built only from printed lines, unlike the vatTax1 and vatTax2
                    // sums above.
                    vatSummary.vatCode = lineItem.taxCode;
                    vatSummary.vatAmount += lineItem.vatTax1 + lineItem.vatTax2;
                    vatSummary.vatNetTaxable += lineItem.vatGross - (lineItem.vatTax1 + lineItem.vatTax2);
                    vatSummaries.put(lineItem.taxCode, vatSummary);
                }
                else
                {
                    // Hidden items still count when they belong to a bundle
                    if((lineItem.quantity > 0.0001) && groupItem && !lineItem.status.equalsIgnoreCase("V"))
                    {
                        // Same counting rule as printed lines, applied to hidden bundle children
                        // that are not voided.
                        if(lineItem.isScale)
                        {
                            itemCount++;
                        }
                        else
                        {
                            itemCount += (int)lineItem.quantity;
                        }
                    }
                }
            }
            // An auto gratuity within ±.0001 counts as none.
            if((order.autoGratuityAmount >= -.0001) && (order.autoGratuityAmount <= .0001))
            {
                // Do Nothing
            }
            else
            {
                // Gratuity tax joins the VAT summaries only for a taxable gratuity item with a VAT
                // code and a non-zero tax from the core. It adds to the tax amount but not to the
                // net taxable.
                Item gratItem = core.getGratuityItem();
                if((gratItem.taxable) && (gratItem.vatCode != null) && !gratItem.vatCode.trim().isEmpty())
                {
                    autoGratuityTax = core.getAutoGratuityTax(order);
                    if((autoGratuityTax > .0001) || (autoGratuityTax < -.0001))
                    {
                        // Add to the Vat Summaries
                        VatSummary vatSummary = (VatSummary)vatSummaries.get(gratItem.vatCode);
                        if (vatSummary == null)
                        {
                            vatSummary = new VatSummary();
                            if(vatRecords != null)
                            {
                                ValueAddedTax vat = new ValueAddedTax(0, gratItem.vatCode, "", 0, 0, false);                
                                int idx = vatRecords.indexOf(vat);
                                if (idx >= 0)
                                {
                                    vat = (ValueAddedTax)vatRecords.get(idx);
                                    if (vat !=null)
                                    {
                                        vatSummary.vatDescription = vat.description;                            
                                    }
                                }
                            }
                        }
                        vatSummary.vatCode = gratItem.vatCode;
                        vatSummary.vatAmount += autoGratuityTax;
                        vatSummaries.put(gratItem.vatCode, vatSummary);
                    }
                }
            }
            // The SKU layout is removed and LineItemBlock receives all printed lines, so exactly
            // one item layout remains. ItemCount and Subtotal are filled at the same time.
            item = Utility.replaceXmlBlock(printString, "LineItemSkuBlock", "");
            item = Utility.replaceXmlBlock(item, "LineItemBlock", file.toString());
            item = Utility.replaceXmlDataTag(item, "ItemCount", Integer.toString(itemCount));
            item = Utility.replaceXmlDataTag(item, "Subtotal", currencyFormat.format(order.subTotal));
            printString = item;            
        }  
        // Copied out first so it can be filled only when shown.
        item = Utility.getXmlBlock("DiscountBlock", printString);
        if(isReturn)
        {
            printString = Utility.replaceXmlBlock(printString, "DiscountBlock", "");            
        }
        else 
        if((order.discountAmount < -.0001) || (order.discountAmount > .0001) || (totalDiscounted > .0001))
        {
            double discount = order.discountAmount;
            if(totalDiscounted != 0.0)
                discount = totalDiscounted;
            discount = discount * -1;
            item = Utility.replaceXmlDataTag(item, "DiscountAmount", currencyFormat.format(discount));
            printString = Utility.replaceXmlBlock(printString, "DiscountBlock", item);            
        }
        else
        {
            item = Utility.replaceXmlBlock(printString, "DiscountBlock", "");
            printString = item;            
        }
        // Recomputed for the body tags and reused for the card slip heading, so both show the same
        // time.
        java.util.Date orderDate;
        if (order.dateInvoiced != null)
        {
            orderDate = order.dateInvoiced;
        }
        else
        {
            orderDate = new Timestamp(new Date().getTime());
        }
        // These tags may also appear outside the header, so they are filled across the whole
        // receipt.
        printString = Utility.replaceXmlDataTag(printString, "ReceiptDateTime", dateTimeFormat.format(orderDate));
        printString = Utility.replaceXmlDataTag(printString, "TransactionNumber", Integer.toString(order.orderNumber));
        printString = Utility.replaceXmlDataTag(printString,"Server", order.user);
        // TaxLineHeight in the template sets the vertical step between tax lines, 10 when absent.
        String taxBlockLine = Utility.getElement("TaxLineHeight", printString);
        int taxBlockHeight = 10;
        if((taxBlockLine != null) && (!taxBlockLine.isEmpty()))
        {
            taxBlockHeight = Integer.valueOf(taxBlockLine);
        }
        // The template's TaxBlock decides the layout: with neither VAT sub-block, sales tax lines
        // print; a VatDetailBlock gives one section per tax code; otherwise the VatTaxBlock gets
        // the two rate totals.
        String taxBlock = Utility.getXmlBlock("TaxBlock", printString);
        String vatTaxBlock = Utility.getXmlBlock("VatTaxBlock", taxBlock);
        String vatDetailBlock = Utility.getXmlBlock("VatDetailBlock", taxBlock);
        int blockTop = 0;
        if(isReturn)
        {
            // Slip mode prints no tax section.
            printString = Utility.replaceXmlBlock(printString, "TaxBlock", "");
        }
        else 
        if(((vatTaxBlock==null)||vatTaxBlock.isEmpty()) && ((vatDetailBlock==null)||vatDetailBlock.isEmpty()))
        {
            // NO VAT
            StringBuilder taxLines = new StringBuilder();
            double totalTax = 0.0;
            int taxTop = 0;
            // With summarizeTaxes on, or no authorities, only the order's total tax prints.
            if((order.taxAuthorities != null) && !order.taxAuthorities.isEmpty() && !summarizeTaxes)
            {
                // One line per tax authority when there is more than one
                int lim2 = order.taxAuthorities.size();
                for(int j=0;j<lim2;j++)
                {
                    TaxAuthority authority = (TaxAuthority)order.taxAuthorities.get(j);
                    // An authority gets its own line only when there are several and its rate is
                    // non-zero, but every authority's tax adds to the total line.
                    if((lim2 > 1) && (Math.abs(authority.rate) > 0.0))
                    {
                        // Each line is a fresh copy of TaxBlock with its top offset, description
                        // and amount filled; taxTop then steps by the line height.
                        taxLines.append(Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(taxBlock, "TaxDataTop", "" + taxTop), "TaxDescription", authority.name), "TaxAmount", currencyFormat.format(authority.tax)));
                        taxTop += taxBlockHeight;
                    }
                    totalTax += authority.tax;
                }
            }
            else
            {
                totalTax = order.totalTax;
            }
            // The total line goes last at the current offset. Two listed authorities with height
            // 10 put their lines at 0 and 10 and the total at 20.
            taxLines.append(Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(taxBlock, "TaxDataTop", "" + taxTop), "TaxDescription", core.getLiteral("Sales Tax Total")), "TaxAmount", currencyFormat.format(totalTax)));
            item = taxLines.toString();
            // Places the total block two line heights below the last tax line: 20 + 20 = 40 in the
            // case above, or 20 with the single summary line. The VAT layouts leave it at 0.
            blockTop = taxTop + (taxBlockHeight * 2);
            printString = Utility.replaceXmlBlock(printString, "TaxBlock", item);
        }
        else
        if((vatDetailBlock != null) && !vatDetailBlock.isEmpty())
        {
            // VAT Detail Block
            StringBuilder taxDetailData = new StringBuilder();
            // Hashtable values come out in no set order, so the tax codes may print in any order.
            ArrayList vats = new ArrayList(vatSummaries.values());
            int lim2 = vats.size();
            for(int j=0;j<lim2;j++)
            {
                // Each copy of the tax block drops its VatTaxBlock so only the detail layout
                // repeats.
                String vatDetailData = Utility.replaceXmlBlock(taxBlock, "VatTaxBlock", "");
                VatSummary summary = (VatSummary)vats.get(j);
                vatDetailData = Utility.replaceXmlDataTag(vatDetailData, "VatCode", summary.vatCode);
                vatDetailData = Utility.replaceXmlDataTag(vatDetailData, "VatDescription", summary.vatDescription);
                vatDetailData = Utility.replaceXmlDataTag(vatDetailData, "VatAmount", currencyFormat.format(summary.vatAmount));
                vatDetailData = Utility.replaceXmlDataTag(vatDetailData, "VatNetTaxable", currencyFormat.format(summary.vatNetTaxable));
                taxDetailData.append(vatDetailData);
            }
            item = taxDetailData.toString();
            printString = Utility.replaceXmlBlock(printString, "TaxBlock", item);
        }
        else
        {
            // VAT Block
            item = Utility.replaceXmlBlock(taxBlock, "VatDetailBlock", "");
            // The two rate totals are the sums over all lines. Labels fall back to GST/HST and PST
            // when no VAT record supplied a description.
            String vatBlock = Utility.replaceXmlDataTag(Utility.replaceXmlDataTag(vatTaxBlock, "Vat1Amount", currencyFormat.format(vatTax1)), "Vat2Amount",currencyFormat.format(vatTax2));
            if((vatDescription1 != null) && !vatDescription1.isEmpty())
            {
                vatBlock = Utility.replaceXmlDataTag(vatBlock, "Vat1Description", vatDescription1 + ": ");
            }
            else
            {
                vatBlock = Utility.replaceXmlDataTag(vatBlock, "Vat1Description", "GST/HST: ");            
            }
            if((vatDescription2 != null) && !vatDescription2.isEmpty())
            {
                vatBlock = Utility.replaceXmlDataTag(vatBlock, "Vat2Description", vatDescription2 + ": ");
            }
            else
            {
                vatBlock = Utility.replaceXmlDataTag(vatBlock, "Vat2Description", "PST: ");            
            }
            // The VatTaxBlock is put back filled inside the tax block, which then replaces
            // TaxBlock.
            taxBlock = Utility.replaceXmlBlock(item, "VatTaxBlock", vatBlock);
            printString = Utility.replaceXmlBlock(printString, "TaxBlock", taxBlock);
        }
        // The auto gratuity line is removed in slip mode or when the amount is within ±.0001.
        if(isReturn || ((order.autoGratuityAmount <= .0001) && (order.autoGratuityAmount >= -.0001)))
        {
            printString = Utility.replaceXmlBlock(printString, "AutoGratuityBlock", "");
        }
        else
        {
            item = Utility.getXmlBlock("AutoGratuityBlock", printString);
            item = Utility.replaceXmlDataTag(item, "AutoGratuity", currencyFormat.format(order.autoGratuityAmount));
            printString = Utility.replaceXmlBlock(printString, "AutoGratuityBlock", item);
        }
        if(isReturn)
        {
            // Slip mode removes both the gratuity and the total blocks.
            printString = Utility.replaceXmlBlock(printString, "GratuityBlock", "");
            printString = Utility.replaceXmlBlock(printString, "TotalBlock", "");
        }
        else
        {
            // Gratuity tenders (status G) are summed and added to the printed total, so a 50.00
            // order with an 8.00 tip shows 58.00.
            double gratuityAmount = 0.0;
            if(order.tenderings != null)
            {
                int lim2 = order.tenderings.size();
                for(int i = 0; i < lim2; i++)
                {
                    Tender tendering = (Tender)order.tenderings.get(i);
                    if(tendering.status.equalsIgnoreCase("G"))
                    {
                        gratuityAmount += tendering.amount;
                    }
                }
            }
            if(gratuityAmount > .0001)
            {
                item = Utility.getXmlBlock("GratuityBlock", printString);
                item = Utility.replaceXmlDataTag(item, "GratuityAmount", currencyFormat.format(gratuityAmount));
                item = Utility.replaceXmlBlock(printString, "GratuityBlock", item);
            }
            else
            {
                item = Utility.replaceXmlBlock(printString, "GratuityBlock", "");
            }
            // TotalBlockTop takes the offset computed in the tax step.
            item = Utility.replaceXmlDataTag(item, "TotalBlockTop", "" + blockTop);
            item = Utility.replaceXmlDataTag(item, "Total", currencyFormat.format(order.total + gratuityAmount));

            // The service fee total shows only while the title is still the Order literal, which
            // at this point means no receipt number, and a fee amount or percent is configured.
            // The core supplies a copy of the order with the fee applied.
            if((title.compareToIgnoreCase(core.getLiteral("Order")) == 0) && ((companySetup.serviceFeeAmount > 0.0) || (companySetup.serviceFeePercent > 0.0)))
            {
                Order withServiceFee = core.getOrderWithServiceFee(order);
                item = Utility.replaceXmlBlock(item, "ServiceFeeTotalBlock", Utility.replaceXmlDataTag(Utility.getXmlBlock("ServiceFeeTotalBlock", item), "ServiceFeeTotal", currencyFormat.format(withServiceFee.total + gratuityAmount)));
            }
            else
            {
                item = Utility.replaceXmlBlock(item, "ServiceFeeTotalBlock", "");
            }
            // Cash discount total is total minus tendered minus discount, e.g. 100.00 - 0.00 -
            // 3.00 = 97.00. The block is removed when the core returns 0 or the order has a
            // receipt number.
            if((order.receiptNumber == 0) && (core.getCompanySetup().cashDiscountPercent > 0.0))
            {
                double cashDiscount = core.calculateCashDiscount(order);
                if(cashDiscount !=0.0)
                {
                    double cashDiscountTotal = order.total - order.tenderedTotal - cashDiscount;
                    item = Utility.replaceXmlBlock(item, "CashDiscountTotalBlock", Utility.replaceXmlDataTag(Utility.getXmlBlock("CashDiscountTotalBlock", item), "CashDiscountTotal", currencyFormat.format(cashDiscountTotal)));
                }
                else
                {
                    item = Utility.replaceXmlBlock(item, "CashDiscountTotalBlock", "");
                }
            }
            else
            {
                item = Utility.replaceXmlBlock(item, "CashDiscountTotalBlock", "");
            }
            printString = item;
        }

        String loyaltyBlock = Utility.getXmlBlock("LoyaltyBlock", printString);
        // Loyalty prints only for a customer on an order with a receipt number.
        if((order.customer == null) || (order.receiptNumber <= 0))
        {
            printString = Utility.replaceXmlBlock(printString, "LoyaltyBlock", "");
        }
        else
        {
            // Refreshes the customer's plan balances before the balance is read.
            core.getLoyaltyPlanBalances(order.customer);
            double loyaltyBalance = order.customer.loyaltyBalance;
            double addToBalance = core.getLoyaltyOrderPoints(order);
            // An original adds this order's points to the stored balance; a copy shows the stored
            // balance unchanged.
            if(!copy)
                loyaltyBalance += addToBalance;
            // A balance within ±.0001 removes the block.
            if((loyaltyBalance > .0001) || (loyaltyBalance < -.0001))
            {
                item = Utility.getXmlBlock("LoyaltyPlanBlock", loyaltyBlock);
                // Up to two decimals with no trailing zeros, so 120.5 prints 120.5 and 120 prints
                // 120.
                DecimalFormat decimalFormat = new DecimalFormat("####0.##;-####0.##");
                String totalAmountString = decimalFormat.format(loyaltyBalance);
                loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyTotal", totalAmountString);
                Date now = new Date();
                // The loyalty date is the print time, not the invoice time.
                loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyDate", dateTimeFormat.format(now));
                if((addToBalance > .0001) || (addToBalance < -.0001))
                {
                    // The order's points show only when non-zero.
                    loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyOrderPoints", decimalFormat.format(addToBalance));
                }
                else
                {
                    loyaltyBlock = Utility.replaceXmlDataTag(loyaltyBlock, "LoyaltyOrderPoints", "");                
                }
                printString = Utility.replaceXmlBlock(printString, "LoyaltyBlock", loyaltyBlock);
            }
            else 
            {
                printString = Utility.replaceXmlBlock(printString, "LoyaltyBlock", "");
            }
        }       
        // A template without a card tender layout falls back to the plain tender layout for card
        // tenders.
        String tenderBlock = Utility.getXmlBlock("TenderBlock", printString);
        String creditCardTenderBlock  = Utility.getXmlBlock("CreditCardTenderBlock", printString);
        if(creditCardTenderBlock.isEmpty())
            creditCardTenderBlock = tenderBlock;
        // Set by the tender pass: tenderedTotal feeds the amount due, and preauth, tenderLine and
        // gifting choose the receipt labels and title.
        double tenderedTotal = 0.0;
        boolean preauth = false;
        boolean tenderLine = false;
        boolean gifting = false;
        if(isReturn)
        {
            // Slip mode removes both tender layouts and leaves all three flags false.
            printString = Utility.replaceXmlBlock(printString,"TenderBlock" , "");
            printString = Utility.replaceXmlBlock(printString,"CreditCardTenderBlock" , "");
        }
        else
        {
            // Maps a master tender id to the total of gratuity tenders that name it as master.
            Hashtable entryModes = new Hashtable();
            StringBuffer tenderBlocks = new StringBuffer();
            if(order.tenderings != null)
            {
                POSDataContainer tenderCodes = core.getTenderCodesList();
                int lim2 = order.tenderings.size();
                // Sum the gratuities attached to each master tender
                for(int i=0;i<lim2;i++)
                {
                    Tender tendering = (Tender)order.tenderings.get(i);
                    // Only gratuities with a master and not from a PreTip origin are grouped.
                    if(tendering.status.equalsIgnoreCase("G")&& !tendering.origin.contains("PreTip")&&(tendering.masterId != 0))
                    {
                        double tenderTotal = 0.0;
                        try
                        {
                            // get returns null for the first gratuity of a master, and unboxing
                            // null throws, so the empty catch leaves the sum at 0.
                            tenderTotal = (Double)entryModes.get(tendering.masterId);
                           }
                        catch(Exception ex)
                        {
                        }
                        tenderTotal += tendering.amount;
                        entryModes.put(tendering.masterId, tenderTotal);
                    }
                }
                for(int i=0;i<lim2;i++)
                {
                    // Optional data lines for a $ tender. For other types all five stay null, and
                    // the print loop treats null as empty.
                    String[] tenderData = new String[5];
                    // Print for each tendering
                    Tender tendering = (Tender)order.tenderings.get(i);
                    // Voided, auto-gratuity and status T tenders are skipped entirely.
                    if(!tendering.status.equalsIgnoreCase("V") && !tendering.isAutoGratuity && !tendering.status.equalsIgnoreCase("T"))
                    {
                        // Flags are set before the gratuity test below, so a gratuity or PreTip
                        // tender still sets tenderLine although it gets no line of its own.
                        if(tendering.type.equalsIgnoreCase("A"))
                        {
                            preauth = true;
                        }
                        else
                        if(tendering.type.equalsIgnoreCase("Y"))
                        {
                            gifting = true;
                        }
                        else
                        {
                            tenderLine = true;
                        }
                        // Gratuities and PreTip tenders get no separate line; gratuities show
                        // inside their master's amount.
                        if(!tendering.status.equalsIgnoreCase("G") && !tendering.origin.contains("PreTip"))
                        {
                            item = "";
                            String giftCardBalance = "";
                            boolean printGiftCardBalance = false;
                            String ebtBalance = "";
                            boolean printEBTBalance = false;
                            
                            // Types M and E fill the EBT balance, and G the gift card balance,
                            // from the MESSAGE element. The print flag is set even when the
                            // response is empty, and the balance then prints blank.
                            if(tendering.type.equals("M") || tendering.type.equals("E"))
                            {
                                if((tendering.responseData != null) && !tendering.responseData.isEmpty())
                                {
                                    ebtBalance = Utility.getElement("MESSAGE", tendering.responseData);
                                }                                     
                                printEBTBalance = true;
                            }
                            else if(tendering.type.equals("G"))
                            {
                                if((tendering.responseData != null) && !tendering.responseData.isEmpty())
                                {
                                    giftCardBalance = Utility.getElement("MESSAGE", tendering.responseData);
                                }                                     
                                printGiftCardBalance = true;
                            }
                            else if(tendering.type.equals("$"))
                            {
                                // $ tenders copy up to five TenderFieldN elements as "FieldName
                                // FieldData"; missing fields become empty and are skipped when
                                // printed.
                                if((tendering.responseData != null) && !tendering.responseData.isEmpty())
                                {
                                    for(int td=0;td<5;td++)
                                    {
                                        String tenderField = Utility.getElement("TenderField" + (td + 1), tendering.responseData);
                                        if((tenderField != null) && (!tenderField.isEmpty()))
                                        {
                                            tenderField = Utility.getElement("FieldName", tenderField) + " " + Utility.getElement("FieldData", tenderField);
                                            tenderData[td] = tenderField;
                                        }
                                        else
                                        {
                                            tenderData[td] = "";
                                        }
                                    }
                                }
                            }
                            // Origin-specific balance text replaces any MESSAGE value when the
                            // response carries a balance element.
                            if(tendering.origin.equalsIgnoreCase("MercuryEMV") && (tendering.responseData != null) && tendering.responseData.contains("<Balance>"))
                            {
                                String amountElement = Utility.getElement("Amount",tendering.responseData);
                                if(amountElement != null)
                                {
                                    String balance = Utility.getElement("Balance",amountElement);
                                    if(balance != null)
                                    {
                                        ebtBalance = core.getLiteral("EBT Balance") + ": " + balance;
                                        printEBTBalance = true;
                                    }
                                }
                            }
                            if(tendering.origin.equalsIgnoreCase("TriPOSEMV")&& (tendering.responseData != null) && tendering.responseData.contains("<EbtBalanceMessage>"))
                            {
                                String balanceMessage = Utility.getElement("EbtBalanceMessage",tendering.responseData);
                                if(balanceMessage != null)
                                {
                                    ebtBalance = core.getLiteral("EBT Balance") + ": " + balanceMessage;
                                    printEBTBalance = true;
                                }
                            }
                                                        
                            // A tender with a non-blank approval uses the card layout, and
                            // occurrences of the card block's name inside it are renamed to
                            // TenderBlock.
                            String cardTender = tenderBlock;
                            if(!tendering.approval.trim().isEmpty())
                            {
                                cardTender = creditCardTenderBlock;
                                cardTender = cardTender.replaceAll("CreditCardTenderBlock", "TenderBlock");
                            }
                            item = cardTender;
                            int lim3 = tenderCodes.size();
                            String description = "";
                            // The last matching tender code supplies the description; an unknown
                            // code prints an empty description.
                            for(int j=0;j<lim3;j++)
                            {
                                TenderCode tc = (TenderCode)tenderCodes.get(j);
                                if(tc.code.compareToIgnoreCase(tendering.code)==0)
                                {
                                    description = tc.description;
                                }
                            }
                            // Change prints under the Change literal with its sign flipped, so
                            // -5.00 prints 5.00.
                            if(tendering.isChange)
                            {
                                item = Utility.replaceXmlDataTag(item, "TenderDescription", core.getLiteral("Change"));
                                item = Utility.replaceXmlDataTag(item, "TenderAmount", currencyFormat.format(tendering.amount * -1.0));
                            }
                            else
                            {
                                // Get the total of all tenderings with this masterID
                                double tenderTotal = tendering.amount;
                                // A card of 50.00 whose gratuity tenders total 8.00 prints 58.00.
                                // With no gratuities the lookup throws and the catch restores the
                                // plain amount.
                                try
                                {
                                    tenderTotal += (Double)entryModes.get(tendering.id); 
                                }
                                catch(Exception ex)
                                {
                                    tenderTotal = tendering.amount;
                                }
                                
                                item = Utility.replaceXmlDataTag(item, "TenderDescription", description);
                                // Type N adds the converted amount in brackets: 20.00 at rate 1.35
                                // appends (27.00).
                                if(tendering.type.equals("N"))
                                {
                                    DecimalFormat conversionFormat = new DecimalFormat("#####0.00;-#####0.00");
                                    double convertTotal = tenderTotal * tendering.conversionRate;
                                    String conversion = " (" + conversionFormat.format(convertTotal) + ")";
                                    item = Utility.replaceXmlDataTag(item, "TenderAmount", 
                                                                     currencyFormat.format(tenderTotal) + conversion);
                                }
                                else
                                {
                                    item = Utility.replaceXmlDataTag(item, "TenderAmount", currencyFormat.format(tenderTotal));                                
                                }
                            }
                            // Status A tenders print but do not count toward tenderedTotal, so
                            // they leave an amount due.
                            if(!tendering.status.equalsIgnoreCase("A"))
                                tenderedTotal += tendering.amount;
                            String cardNumber = tendering.cardNumber;
                            // Only the last four digits print, e.g. 1234567890123456 shows 3456;
                            // type R prints the full number.
                            if((tendering.cardNumber.length() > 4)&&(!tendering.type.equalsIgnoreCase("R")))
                            {
                                cardNumber = tendering.cardNumber.substring(tendering.cardNumber.length() - 4);
                            }
                            item = Utility.replaceXmlDataTag(item, "TenderCardNumber", cardNumber);
                            item = Utility.replaceXmlDataTag(item, "TenderCardHolder", tendering.cardHolder.trim());
                            item = Utility.replaceXmlDataTag(item, "TenderCardAuthorization", tendering.approval);
                            item = Utility.replaceXmlDataTag(item, "TenderReference", tendering.reference);
                            // Balances print only with their flag set and non-empty text; the tags
                            // are blanked otherwise.
                            if(printEBTBalance && !ebtBalance.isEmpty())
                            {
                                item = Utility.replaceXmlDataTag(item, "EBTBalance", ebtBalance);
                            }
                            else
                            {
                                item = Utility.replaceXmlDataTag(item, "EBTBalance", "");
                            }
                            if(printGiftCardBalance && !giftCardBalance.isEmpty())
                            {
                                item = Utility.replaceXmlDataTag(item, "GiftCardBalance", giftCardBalance);
                            }
                            else
                            {
                                item = Utility.replaceXmlDataTag(item, "GiftCardBalance", "");
                            }
                            // TenderLineHeight sets the step between tender data lines, 10 by
                            // default; it is read again for each tender.
                            String tenderLineHeight = Utility.getElement("TenderLineHeight", printString);
                            int tenderLineHeightInt = 10;
                            if(tenderLineHeight != null && !tenderLineHeight.isEmpty())
                            {
                                tenderLineHeightInt = Integer.valueOf(tenderLineHeight);
                            }                            
                            int tenderDataDelta = tenderLineHeightInt;
                            StringBuilder tenderDataBlock = new StringBuilder();
                            String tenderDataTemplate = Utility.getXmlBlock("TenderDataBlock", item);
                            // Data lines start one step down and each adds a step: two fields with
                            // step 10 sit at 10 and 20, and TenderBlockHeight becomes 20 + 10 =
                            // 30. A template without the block skips this.
                            if((tenderDataTemplate != null) && !tenderDataTemplate.isEmpty())
                            {
                                int blockTop2 = tenderLineHeightInt;
                                int blockHeight2 = 0;
                                for(int td2=0;td2<5;td2++)
                                {
                                    if((tenderData[td2] != null) && !tenderData[td2].isEmpty())
                                    {
                                        String dataLine = Utility.replaceXmlDataTag(tenderDataTemplate,"TenderDataTop", "" + blockTop2);
                                        dataLine = Utility.replaceXmlDataTag(dataLine, "TenderData", tenderData[td2]);
                                        tenderDataBlock.append(dataLine);
                                        blockHeight2 += tenderDataDelta;
                                        blockTop2 += tenderDataDelta;
                                    }
                                }
                                item = Utility.replaceXmlBlock(item, "TenderDataBlock", tenderDataBlock.toString());
                                item = Utility.replaceXmlDataTag(item,"TenderBlockHeight",""+(blockHeight2 + tenderDataDelta));
                            }
                            tenderBlocks.append(item);
                        }
                    }
                }
            }
            // All tender fragments replace TenderBlock, and the separate card layout is removed so
            // it never prints on its own.
            item = Utility.replaceXmlBlock(printString, "TenderBlock", tenderBlocks.toString());
            item = Utility.replaceXmlBlock(item, "CreditCardTenderBlock", "");
            item = Utility.replaceXmlDataTag(item, "Message", rps.invoiceMessage);
            // Savings print only when positive. Non-zero line discounts replace the order discount
            // amount, as in the discount block.
            double savings = order.discountAmount;
            if((savings > .0001) || (totalDiscounted > .0001))
            {
                if(totalDiscounted != 0.0)
                    savings = totalDiscounted;
                item = Utility.replaceXmlDataTag(item, "SavingsMessage", rps.savingsMessage + " " + currencyFormat.format(savings));
            }
            else
            {
                item = Utility.replaceXmlDataTag(item, "SavingsMessage", "");                            
            }
            printString = item;
        }
        // Labels and title follow the tender mix: a preauth with ordinary tenders gives
        // Invoice/Receipt, a preauth alone Invoice, a Y tender Payment Receipt, and ordinary
        // tenders without Y give Receipt.
        String receiptNumberBlock = Utility.getXmlBlock("ReceiptNumberBlock", printString);
        if((!isReturn) && (order.receiptNumber > 0))
        {
            // Add in the receipt number block
            if(preauth && tenderLine)
            {
                item = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
                item = Utility.replaceXmlDataTag(item, "ReceiptLabel", " " + core.getLiteral("Receipt"));
                title = core.getLiteral("Invoice") + "/" + core.getLiteral("Receipt");
            }
            else
            {
                if(preauth)
                {
                    item = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", core.getLiteral("Invoice"));
                    title = core.getLiteral("Invoice");
                }
                else
                {
                    item = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", "");
                }
                if(gifting)
                {
                    item = Utility.replaceXmlDataTag(item, "ReceiptLabel", core.getLiteral("Payment Receipt"));
                    title = core.getLiteral("Payment Receipt");
                }
                if(tenderLine && !gifting)
                {
                    item = Utility.replaceXmlDataTag(item, "ReceiptLabel", core.getLiteral("Receipt"));
                    title = core.getLiteral("Receipt");
                }
                else
                {
                    item = Utility.replaceXmlDataTag(item, "ReceiptLabel", "");
                }
                // With onlineOrderIsReceipt off, a user name containing any of these three strings
                // sets the title back to Order, while the receipt number block keeps its labels.
                if((!onlineOrderIsReceipt) && (order.user != null) && (!order.user.isEmpty()))
                {
                    if((order.user.contains("Mishloha"))||(order.user.contains("TenBis"))||(order.user.contains("Cibus")))
                    {
                        title = core.getLiteral("Order");
                    }
                }
            }
            receiptNumberBlock = Utility.replaceXmlDataTag(item, "ReceiptNumber", Integer.toString(order.receiptNumber));
            printString = Utility.replaceXmlBlock(printString, "ReceiptNumberBlock", receiptNumberBlock);
            // A negative total overrides all of the above with Return, and the copy prefix goes on
            // last, e.g. "Copy of Receipt".
            if(order.total < -.0001)
            {
                title = core.getLiteral("Return");
            }
            if(copy)
            {
                title = core.getLiteral("Copy of") + " " + title;
            }
        }       
        else
        {
            // Slip mode, and orders without a receipt number, print no receipt number block.
            printString = Utility.replaceXmlBlock(printString, "ReceiptNumberBlock", "");                        

        }


        // The title is written into the header only now, after the tender pass has settled it.
        printString = Utility.replaceXmlBlock(printString, "Heading", Utility.replaceXmlDataTag(headerBlock, "Title", title));                            

        // The call number is the last two digits of the order number
        String ordId = Integer.toString(order.orderNumber); 
        // Order 1234 gives call number 34; a single-digit order such as 7 keeps its one digit.
        int orderEnd = ordId.length();
        if(orderEnd > 1)
        {
            orderEnd = ordId.length() - 2;
        }
        else
        {
            orderEnd = 0;
        }
        if(isReturn)
        {
            // Slip mode drops the footer and barcode.
            printString = Utility.replaceXmlBlock(printString, "Footer", "");                                    
            printString = Utility.replaceXmlBlock(printString, "BarcodeBlock", "");                                                
        }
        else
        {
            // Total minus tendered, never below 0: 50.00 with 20.00 tendered shows 30.00. When
            // nothing was tendered the due equals the total and both tags print blank.
            double amountDue = actualTotal - tenderedTotal;
            if(amountDue < 0.0)
                amountDue = 0.0;
            if(amountDue == actualTotal)
            {
                printString = Utility.replaceXmlDataTag(printString, "AmountDueLabel", "");            
                printString = Utility.replaceXmlDataTag(printString, "Due", "");                            
            }
            else
            {
                printString = Utility.replaceXmlDataTag(printString, "AmountDueLabel", core.getLiteral("Amount Due:"));
                printString = Utility.replaceXmlDataTag(printString, "Due", currencyFormat.format(amountDue));                            
            }
            printString = Utility.replaceXmlDataTag(printString, "CallNumber", ordId.substring(orderEnd));                            
            // The comped amount line shows only for a non-zero total of comps.
            if((totalComp < -.0001)|(totalComp > .0001))
            {
                printString = Utility.replaceXmlDataTag(printString, "CompAmount", core.getLiteral("Comped Amount:") + " " + currencyFormat.format(totalComp));                            
            }
            else
            {
                printString = Utility.replaceXmlDataTag(printString, "CompAmount", "");                                            
            }
            if(!poweredByAccuPOS)
            {
                printString = Utility.replaceXmlBlock(printString,"PoweredByAccuPOS", "");                                            
            }
            // The barcode carries the receipt number, or O followed by the order id when only an
            // order number exists; with neither, the block is removed.
            if(order.receiptNumber > 0)
            {
                // Add in a barcode
                printString = Utility.replaceXmlBlock(printString, "BarcodeBlock", Utility.replaceXmlDataTag(Utility.getXmlBlock("BarcodeBlock", printString), "ReceiptNumber", Integer.toString(order.receiptNumber)));
            }
            else 
            if(order.orderNumber > 0)
            {
                printString = Utility.replaceXmlBlock(printString, "BarcodeBlock", Utility.replaceXmlDataTag(Utility.getXmlBlock("BarcodeBlock", printString), "ReceiptNumber", "O" + order.orderId));
            }
            else
            {
                printString = Utility.replaceXmlBlock(printString, "BarcodeBlock", "");                                            
            }
        }

        // The gift footer never appears on an order receipt.
        printString = Utility.replaceXmlBlock(printString, "GiftFooter", "");

        // Add any card and account slips
        StringBuffer creditCardSlips = new StringBuffer();
        // All slip layouts are copied out first. They are removed from the receipt at the end, and
        // only the filled slips go back, inside CardSlipTotalBlock.
        String creditCardSlipBlock = Utility.getXmlBlock("EConduitCardSlipTotalBlock", printString);
        String creditCardSlipBlockTriPOS = Utility.getXmlBlock("TriPOSCardSlipTotalBlock", printString);
        String merchantSlipBlock = Utility.getXmlBlock("CardSlipTotalBlock", printString);
        String accountSlipBlock = Utility.getXmlBlock("CustomerAccountSlipTotalBlock", printString);
        String cardHeadingBlock = Utility.getXmlBlock("CardSlipHeading", printString);
        String storeCreditBlock = Utility.getXmlBlock("StoreCreditSlipTotalBlock", printString);
        // Title of the slip heading: Customer Account after a preauth, else Credit Card. A passed
        // type R tender gives Room Charge, and any negative S tender in the order gives Store
        // Credit, which wins because it is checked last.
        String ostTenderLabel;
        if(preauth)
            ostTenderLabel = core.getLiteral("Customer Account");
        else
            ostTenderLabel = core.getLiteral("Credit Card");
        if((tender != null) && tender.type.equalsIgnoreCase("R"))        
        {
            ostTenderLabel = core.getLiteral("Room Charge");
        }
        if(order.tenderings != null)
        {
            int lim = order.tenderings.size();
            for (int i = 0; i < lim; i++) 
            {
                Tender eachTender = (Tender) order.tenderings.get(i);
                if(eachTender.type.equalsIgnoreCase("S")&&(eachTender.amount<-.0001))
                {
                    ostTenderLabel = core.getLiteral("Store Credit");
                }
            }
        }
        // The slip heading repeats the company and order details so a slip can stand on its own.
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock, "Title", ostTenderLabel);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"CompanyName", company.name);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"CompanyAddress1", company.address1);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"CompanyAddress2", company.address2);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"CompanyCity", company.city);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"CompanyState", company.state);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"CompanyZip", company.zip);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock, "CompanyPhone", company.phone);

        String orderDateTime = dateTimeFormat.format(orderDate);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"ReceiptDateTime", orderDateTime);
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"TransactionNumber", order.orderNumber + "");
        cardHeadingBlock = Utility.replaceXmlDataTag(cardHeadingBlock,"Server", order.user);


        // Card slips below this threshold get no signature slip unless the amount is negative.
        double requiredCreditAmount = core.getCreditCardReceiptThreshhold();
        // In slip mode one slip is built for the passed tender; otherwise the order's tenders are
        // scanned for account and store credit slips.
        if(tender != null)
        {
            POSDataContainer tenderCodes = core.getTenderCodesList();
            int lim2 = tenderCodes.size();
            String description = "";
            int cardFound = 0;
            // Only the first matching tender code is examined because of the break below.
            for(int j=0;j<lim2;j++)
            {
                TenderCode tc = (TenderCode)tenderCodes.get(j);
                if(tc.code.compareToIgnoreCase(tender.code)==0)
                {
                    description = tc.description;
                    boolean sign = false;
                    // A slip is needed for a refund (negative) or an amount above the threshold
                    // when the code's type is E, F, D, B or R. A voided tender qualifies only when
                    // its origin contains the string tested.
                    if(((tender.amount < -.0001) || (tender.amount > requiredCreditAmount)) && (tc.tenderType.equalsIgnoreCase("E") || (tc.tenderType.equalsIgnoreCase("F"))))
                    {
                        if((tender.status.equalsIgnoreCase("V") && tender.origin.contains("TriPOSEMV"))||(!tender.status.equalsIgnoreCase("V")))
                        {
                            sign = true;
                        }
                    }
                    if(((tender.amount < -.0001) || (tender.amount > requiredCreditAmount)) && (tc.tenderType.equalsIgnoreCase("D")||tc.tenderType.equalsIgnoreCase("B")||tc.tenderType.equalsIgnoreCase("R")))
                    {
                        if((tender.status.equalsIgnoreCase("V") && tender.origin.contains("TriPOSEMV"))||(!tender.status.equalsIgnoreCase("V")))
                        {
                            sign = true;
                        }
                    }
                    if(sign)
                    {
                        cardFound++;
                    }
                    break;
                }
            }
            // cardFound is 0 or 1, since the loop stops at the first matching code.
            if(cardFound != 0)
            {
                // Add in each of the credit card slips
                item = "";
                // This origin's response is read as flat JSON through getJSONString; the card
                // number is shown as twelve asterisks and Last4.
                if(tender.origin.equalsIgnoreCase("EConduitEMV"))
                {
                    item = Utility.replaceXmlDataTag(creditCardSlipBlock, "TransType", getJSONString(tender.responseData, "TransType").toUpperCase());
                    item = Utility.replaceXmlDataTag(item, "CardType", getJSONString(tender.responseData, "CardType"));
                    item = Utility.replaceXmlDataTag(item, "EntryMethod", getJSONString(tender.responseData, "EntryMethod"));
                    item = Utility.replaceXmlDataTag(item, "TenderCardNumber", "************" + getJSONString(tender.responseData, "Last4"));
                    String cardExpiry = tender.cardExpiry;
                    if(cardExpiry.trim().isEmpty())
                    {
                        cardExpiry = "**/**";
                    }
                    else
                    {
                        cardExpiry = cardExpiry.substring(0, 2) + "/" + cardExpiry.substring(2, 4);
                    }
                    item = Utility.replaceXmlDataTag(item, "ExpireDate", cardExpiry);
                    item = Utility.replaceXmlDataTag(item, "ReferenceId", "" + tender.id);                
                    // AmountString is parsed with Double.valueOf, so this key must hold a number.
                    item = Utility.replaceXmlDataTag(item, "TenderAmount", currencyFormat.format(Double.valueOf(getJSONString(tender.responseData, "AmountString"))));          
                    item = Utility.replaceXmlDataTag(item, "ResultCode", getJSONString(tender.responseData, "ResultCode"));
                    item = Utility.replaceXmlDataTag(item, "AuthCode", getJSONString(tender.responseData, "AuthCode"));
                    item = Utility.replaceXmlDataTag(item, "RefNumber", getJSONString(tender.responseData, "ProcessorExtraData3"));
                    item = Utility.replaceXmlDataTag(item, "AppName", getJSONString(tender.responseData, "EMV_App_Name"));
                    item = Utility.replaceXmlDataTag(item, "AID", getJSONString(tender.responseData, "EMV_AID"));
                    item = Utility.replaceXmlDataTag(item, "TVR", getJSONString(tender.responseData, "EMV_TVR"));
                    item = Utility.replaceXmlDataTag(item, "TSI", getJSONString(tender.responseData, "EMV_TSI"));
                    item = Utility.replaceXmlDataTag(item, "ARC", getJSONString(tender.responseData, "EMV_ARC"));
                    // The IAD label prints only together with a value.
                    String iad = getJSONString(tender.responseData, "EMV_IAD");
                    if(iad.isEmpty())
                    {
                        item = Utility.replaceXmlDataTag(item, "IADLabel", "");
                        item = Utility.replaceXmlDataTag(item, "IAD", "");
                    }
                    else
                    {
                        item = Utility.replaceXmlDataTag(item, "IADLabel", "IAD:");
                        item = Utility.replaceXmlDataTag(item, "IAD", iad);
                    }
                    item = Utility.replaceXmlDataTag(item, "TenderCardHolder", getJSONString(tender.responseData, "Name"));

                    // Each tip percent is applied to the subtotal: 15 on 40.00 gives 15%= then
                    // 6.00, with entries joined by a comma and three spaces.
                    if((tipPercentages != null) && (!tipPercentages.isEmpty()))
                    {
                        StringBuilder percentageText = new StringBuilder();
                        int lim3 = tipPercentages.size();
                        for(int i=0;i<lim3;i++)
                        {
                            double percent = (Double)tipPercentages.get(i);
                            double amount = (order.subTotal * percent)/100.0;
                            percentageText.append(numberFormat.format(percent) + "%=" + currencyFormat.format(amount));
                            if(i<lim3-1)
                                percentageText.append(",   ");
                        }
                        item = Utility.replaceXmlDataTag(item, "TipPercentageAmounts", percentageText.toString());
                    }
                    else
                    {
                        item = Utility.replaceXmlDataTag(item, "TipPercentageAmounts", "");                                
                    }
                }
                else if(tender.origin.equalsIgnoreCase("TriPOSEMV")&&((tender.responseData != null) && !tender.responseData.isEmpty()))
                {
                    // When the response holds a complete PrintData element, that text alone is
                    // returned as the whole output, skipping the receipt, the slip layout and the
                    // advert.
                    if(tender.responseData.contains("<PrintData>") && tender.responseData.contains("</PrintData>"))
                    {
                        String printData = Utility.getElement("PrintData", tender.responseData);
                        return(printData);
                    }
                    // Boolean.parseBoolean never throws and is true only for the text true in any
                    // case, so any other non-empty message removes the signature footer.
                    String exMessage = Utility.getElement("ExpressResponseMessage", tender.responseData);
                    boolean exMessageVal = true;
                    if((exMessage != null) && !exMessage.isEmpty())
                    {
                        try
                        {
                            exMessageVal = Boolean.parseBoolean(exMessage);
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                    boolean pinVerified = Utility.getBooleanElement("PinVerified", tender.responseData);
                    boolean signatureRequired = Utility.getBooleanElement("SignatureRequired", tender.responseData);
                    
                    // The signature section stays only when no PIN was verified and a signature is
                    // required; otherwise it is removed and the not-required text is filled.
                    if(!pinVerified && signatureRequired)
                    {
                        item = Utility.replaceXmlBlock(creditCardSlipBlockTriPOS, "TriPOSSignatureNotRequiredBlock", "");
                    }
                    else
                    {
                        item = Utility.replaceXmlBlock(creditCardSlipBlockTriPOS, "TriPOSSignatureBlock", "");
                        item = Utility.replaceXmlDataTag(item, "SignatureNotRequired", core.getLiteral("SIGNATURE NOT REQUIRED"));
                    }
                    if(!exMessageVal)
                    {
                        item = Utility.replaceXmlBlock(item, "TriPOSSignatureFooterBlock", "");
                    }                                                           
                    item = Utility.replaceXmlDataTag(item, "TransType", Utility.getElement("TransactionType", tender.responseData).toUpperCase());
                    // Non-EBT payments print the card logo, with " Debit" added for debit cards.
                    // EbtCashBenefit prints as "Ebt CashBenefit", and other EBT types print the
                    // payment type as given.
                    String cardType = Utility.getElement("CardLogo", tender.responseData);
                    String paymentType = Utility.getElement("PaymentType", tender.responseData);
                    if(!paymentType.contains("Ebt"))
                    {
                        boolean isDebit = Utility.getBooleanElement("DebitCard", tender.responseData);
                        if(isDebit)
                            cardType = cardType + " Debit";                        
                        paymentType = cardType;
                    }
                    else if(paymentType.contains("EbtCashBenefit"))
                    {
                        paymentType = "Ebt CashBenefit";
                    }
                    item = Utility.replaceXmlDataTag(item, "CardType", paymentType);

                    item = Utility.replaceXmlDataTag(item, "EntryMethod", Utility.getElement("EntryMode", tender.responseData));
                    item = Utility.replaceXmlDataTag(item, "AccountType", Utility.getElement("AccountType", tender.responseData));
                    // The card number arrives masked with X, which becomes asterisks; the expiry
                    // is always hidden.
                    item = Utility.replaceXmlDataTag(item, "TenderCardNumber", tender.cardNumber.replace("X", "*"));
                    item = Utility.replaceXmlDataTag(item, "ExpireDate", "**/**");
                    item = Utility.replaceXmlDataTag(item, "ReferenceId", "" + tender.id);                
                    // A missing or non-numeric approved amount falls back to the tender's own
                    // amount.
                    String amountString = Utility.getElement("ApprovedAmount", tender.responseData);
                    Double amount = 0.0;
                    try
                    {
                        amount = Double.parseDouble(amountString);
                    }
                    catch(Exception ex)
                    {
                        amount = tender.amount;
                    }
                    item = Utility.replaceXmlDataTag(item, "TenderAmount", currencyFormat.format(amount));
                    
                    item = Utility.replaceXmlDataTag(item, "ResultCode", Utility.getElement("ExpressResponseMessage", tender.responseData));
                    item = Utility.replaceXmlDataTag(item, "TransId", Utility.getElement("TransactionID", tender.responseData));
                    item = Utility.replaceXmlDataTag(item, "RefNum", Utility.getElement("ReferenceNumber", tender.responseData));
                    item = Utility.replaceXmlDataTag(item, "AuthCode", tender.approval);
                    // ResponseCode joins the express and host codes with a slash, e.g. 0/00.
                    String code = Utility.getElement("ExpressResponseCode", tender.responseData);
                    String hostCode = Utility.getElement("HostResponseCode", tender.responseData);
                    code = code + "/" + hostCode;
                    item = Utility.replaceXmlDataTag(item, "ResponseCode", code);
                    code = Utility.getElement("ResultCode", tender.responseData);
                    item = Utility.replaceXmlDataTag(item, "TransactionResult", code); 
                    
                    item = Utility.replaceXmlDataTag(item, "Cryptogram", Utility.getElement("Cryptogram", tender.responseData));
                    item = Utility.replaceXmlDataTag(item, "ApplicationId", Utility.getElement("ApplicationId", tender.responseData));
                    item = Utility.replaceXmlDataTag(item, "ApplicationName", Utility.getElement("ProcessorName", tender.responseData));
                    item = Utility.replaceXmlDataTag(item, "TenderCardHolder", Utility.getElement("CardHolderName", tender.responseData));
                }
                else
                {
                    // Any other origin uses the plain merchant slip, masked like the tender lines.
                    item = Utility.replaceXmlDataTag(merchantSlipBlock, "TenderDescription", description);
                    item = Utility.replaceXmlDataTag(item, "TenderAmount", currencyFormat.format(tender.amount));
                    String cardNumber = tender.cardNumber;
                    if((tender.cardNumber.length() > 4)&&(!tender.type.equalsIgnoreCase("R")))
                    {
                        cardNumber = tender.cardNumber.substring(tender.cardNumber.length() - 4);
                    }
                    item = Utility.replaceXmlDataTag(item, "TenderCardNumber", cardNumber);
                    item = Utility.replaceXmlDataTag(item, "TenderCardHolder", tender.cardHolder.trim());
                    item = Utility.replaceXmlDataTag(item, "TenderCardAuthorization", tender.approval);
                    item = Utility.replaceXmlDataTag(item, "TenderReference", tender.reference);
                    if((tipPercentages != null) && !tipPercentages.isEmpty())
                    {
                        StringBuilder percentageText = new StringBuilder();
                        int lim3 = tipPercentages.size();
                        for(int i=0;i<lim3;i++)
                        {
                            double percent = (Double)tipPercentages.get(i);
                            double amount = (order.subTotal * percent)/100.0;
                            percentageText.append(numberFormat.format(percent) + "%=" + currencyFormat.format(amount));
                            if(i<lim3-1)
                                percentageText.append(",   ");
                        }
                        item = Utility.replaceXmlDataTag(item, "TipPercentageAmounts", percentageText.toString());
                    }
                    else
                    {
                        item = Utility.replaceXmlDataTag(item, "TipPercentageAmounts", "");                                
                    }
                }

                creditCardSlips.append(item);
            }
            // Slip mode drops the barcode.
            printString = Utility.replaceXmlBlock(printString, "BarcodeBlock", "");            
        }
        else if(order.tenderings != null)
        {
            POSDataContainer tenderCodes = core.getTenderCodesList();
            int lim = order.tenderings.size();
            for (int i = 0; i < lim; i++) 
            {
                Tender eachTender = (Tender) order.tenderings.get(i);
                String description = "";
                boolean glCardHolder  = false;
                boolean storeCreditCard = false;
                // Print a slip for customer account and store credit tenders
                if(eachTender.type.equalsIgnoreCase("S")&&(eachTender.amount<-.0001))
                {
                    core.getLiteral("Store Credit");
                    storeCreditCard = true;
                }
                else
                {
                    int lim2 = tenderCodes.size();
                    for(int j=0;j<lim2;j++)
                    {
                        TenderCode tc = (TenderCode)tenderCodes.get(j);
                        if(tc.code.compareToIgnoreCase(eachTender.code)==0)
                        {
                            description = tc.description;
                            // An account slip needs a code of type A, a tender that is not voided,
                            // and no stored signature.
                            if(tc.tenderType.equalsIgnoreCase("A") && ((!eachTender.status.equalsIgnoreCase("V")) && (eachTender.signature == null || eachTender.signature.isEmpty())))
                            {
                                glCardHolder = true;
                            }
                        }
                    }
                }
                if(glCardHolder)
                {
                    // Add in each of the account signature slips
                    item = accountSlipBlock;
                    // customerDescription is set only when the customer block was filled above, so
                    // it is empty for an order without a customer.
                    item = Utility.replaceXmlDataTag(item, "CustomerName", customerDescription);
                    String customerCode = "";
                    if(order.customer != null)
                    {
                        customerCode = order.customer.code;
                    }
                    item = Utility.replaceXmlDataTag(item, "CustomerCode", customerCode);
                    item = Utility.replaceXmlDataTag(item, "TenderDescription", description);
                    item = Utility.replaceXmlDataTag(item, "TenderAmount", currencyFormat.format(eachTender.amount));
                    if((tipPercentages != null) && !tipPercentages.isEmpty())
                    {
                        StringBuilder percentageText = new StringBuilder();
                        int lim2 = tipPercentages.size();
                        for(int j=0;j<lim2;j++)
                        {
                            double percent = (Double)tipPercentages.get(j);
                            double amount = (order.subTotal * percent)/100.0;
                            percentageText.append(numberFormat.format(percent) + "%=" + currencyFormat.format(amount));
                            if(j<lim2-1)
                                percentageText.append(",   ");
                        }
                        item = Utility.replaceXmlDataTag(item, "TipPercentageAmounts", percentageText.toString());
                    }
                    else
                    {
                        item = Utility.replaceXmlDataTag(item, "TipPercentageAmounts", "");                                
                    }

                    creditCardSlips.append(item);
                }                
                if(storeCreditCard)
                {
                    // The refund is negated for display: -25.00 prints 25.00.
                    creditCardSlips.append(Utility.replaceXmlDataTag(storeCreditBlock, "TenderAmount", currencyFormat.format(eachTender.amount * -1.0)));
                }
            }
        }
        // Remove the credit card signature slip blocks
        printString = Utility.replaceXmlBlock(printString, "EConduitCardSlipTotalBlock", "");
        printString = Utility.replaceXmlBlock(printString, "TriPOSCardSlipTotalBlock", "");            
        printString = Utility.replaceXmlBlock(printString, "CustomerAccountSlipTotalBlock", "");
        printString = Utility.replaceXmlBlock(printString, "StoreCreditSlipTotalBlock", "");
        // The heading is filled whether or not a slip was made; CardSlipTotalBlock receives the
        // slips built above, or nothing.
        printString = Utility.replaceXmlBlock(printString, "CardSlipHeading", cardHeadingBlock);
        printString = Utility.replaceXmlBlock(printString, "CardSlipTotalBlock", creditCardSlips.toString());

        // Append the order and receipt numbers
        printString += "<OrderNumber>" + order.orderNumber + "</OrderNumber><ReceiptNumber>" + order.receiptNumber + "</ReceiptNumber>";
        AdInfo ad = null;
        if(adThread != null)
        {
            // Polls every adDelay ms up to 30 times. The volatile ad field lets this thread see
            // the value written by run.
            int count = 30;
            while((count > 0) && (adThread.ad == null))
            {
                try
                {
                    Thread.sleep(adDelay);
                    count--;
                }
                catch(InterruptedException ex)
                {   
                }
            }
            ad = adThread.getAd();
            // An ad needs a positive id and a non-empty link. The link is opened and released
            // once; a malformed URL or any I/O failure drops the ad.
            if((ad != null)&&(ad.id > 0)&&(!ad.description.isEmpty()))
            {
                // Drop the ad if its link cannot be reached
                try
                {
                    URL url = new URL(ad.description);
                    URLConnection connection = url.openConnection();
                    try
                    {
                        connection.connect();
                    }
                    finally
                    {
                        if(connection instanceof HttpURLConnection)
                        {
                            ((HttpURLConnection)connection).disconnect();
                        }
                    }
                }
                catch(MalformedURLException ex)
                {
                    ad = null;
                }
                catch(IOException ex)
                {
                    ad = null;
                }
            }
        }
      
        // With no ad the block is removed; a used ad is reported back to the core after it is
        // embedded.
        if(ad==null)
        {
            printString = Utility.replaceXmlBlock(printString, "AdBlock", "");
        }
        else
        {
            printString = Utility.replaceXmlBlock(printString, "AdBlock", Utility.replaceXmlDataTag(Utility.getXmlBlock("AdBlock", printString), "AdLink", ad.description));                        
            core.useAd(ad);
        }
        return printString;

    }

    // Print a gift receipt: the line items without prices or totals
    @Override
    public String printGiftReceipt(Order order)
    {
        // Get the template for printing this order
        String template = getTemplate(templateName);
        if((template==null) || (template.length() < 10))
        {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }
        // Unlike printOrder, this fills the header straight into the template, prints every
        // visible line without prices, then removes all money, tender and slip blocks. The copy
        // flag, adverts and item summarizing have no effect here.
        String printString = "";
        
        // Replace the data tags for the order
        core.input("printing gift receipt");
        // The pattern comes from the template's DateTimeFormat element, with a month-name, day,
        // year and 12-hour time pattern as default.
        String dateTimePattern = Utility.getElement("DateTimeFormat", template);
        if((dateTimePattern == null) || (dateTimePattern.length() == 0))
            dateTimePattern = "MMMM-dd-yyyy hh:mm a";

        SimpleDateFormat format = new SimpleDateFormat(dateTimePattern);
        ReceiptPrintSetup rps = core.getReceiptPrintSetup();
        
        StringBuffer file = new StringBuffer();
        String title = core.getLiteral("Gift Receipt");
        String headerBlock = Utility.getXmlBlock("Heading", template);
        String customerDescription = "";

        // Get the company for this order
        Company company = core.getCompany();            

        String data = "";
        String item = "";

        // The title is fixed here, since no tender pass follows to change it.
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "Title", title);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyName", company.name);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyAddress1", company.address1);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyAddress2", company.address2);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyCity", company.city);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyState", company.state);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyZip", company.zip);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyPhone", company.phone);
        java.util.Date orderDate;
        if (order.dateInvoiced != null)
        {
            orderDate = order.dateInvoiced;
        }
        else
        {
            orderDate = new Timestamp(new Date().getTime());
        }
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "ReceiptDateTime", format.format(orderDate));
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "TransactionNumber", "" + order.orderNumber);

        if(order.receiptNumber > 0)
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "InvoiceNumber", "" + order.receiptNumber);
        else
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "InvoiceNumber", "");
        headerBlock = Utility.replaceXmlDataTag(headerBlock,"Server", order.user);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "Till", order.shift);
        // A table name suppresses the order id here, whereas printOrder shows the order id
        // whenever one exists.
        if((order.table != null) && !order.table.isEmpty())
        {
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "TableName", order.table);
            headerBlock = Utility.replaceXmlBlock(headerBlock, "OrderIdBlock", "");            
        }
        else
        {
            headerBlock = Utility.replaceXmlBlock(headerBlock, "TableBlock", "");
            if((order.orderId != null) && !order.orderId.isEmpty())
            {
                headerBlock = Utility.replaceXmlDataTag(headerBlock, "OrderId", order.orderId);
            }
            else
            {
                headerBlock = Utility.replaceXmlBlock(headerBlock, "OrderIdBlock", "");            
            }
        }
        // Same food-service rule as printOrder.
        if(core.getRemoveFoodService())
        {
            headerBlock = Utility.replaceXmlBlock(headerBlock, "FoodServiceHeaderBlock", "");
        }
        else
        {
            String foodServiceBlock = Utility.getXmlBlock("FoodServiceHeaderBlock", headerBlock);
            foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "GuestCount", "" + order.guestCount);
            if((order.table != null) && !order.table.isEmpty())
            {
                foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "TableName", order.table);
            }
            else
            {
                foodServiceBlock = Utility.replaceXmlBlock(foodServiceBlock, "TableBlock", "");
            }
            headerBlock = Utility.replaceXmlBlock(headerBlock, "FoodServiceHeaderBlock", foodServiceBlock);
        }
        printString = Utility.replaceXmlBlock(template, "Heading", headerBlock);                    

        String customerBlock = Utility.getXmlBlock("CustomerBlock", printString);
        if(order.customer == null)
            printString = Utility.replaceXmlBlock(printString, "CustomerBlock", "");
        else
        {
            // The customer name prefers the company name and falls back to the person's name, the
            // reverse of printOrder; fields print whenever their setting is on, even if empty.
            customerDescription = order.customer.companyName.trim();
            if(customerDescription.isEmpty())
            {
                customerDescription = order.customer.first + " " + order.customer.middle + " " + order.customer.last;
            }
            if(rps.printCompanyName==true)
            {
                data = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", order.customer.companyName.trim());
            }
            else
            {
                data = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");                            
            }
            if(rps.printCustomerName==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerName", customerDescription);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerName", "");                            
            }
            if(rps.printCustomerContact==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerContact", order.customer.contact);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerContact", "");                                        
            }
            if(rps.printCustomerAddress==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerAddress1", order.customer.address1);
                data = Utility.replaceXmlDataTag(data, "CustomerAddress2", order.customer.address2);
                data = Utility.replaceXmlDataTag(data, "CustomerCity", order.customer.city);
                data = Utility.replaceXmlDataTag(data, "CustomerState", order.customer.state);
                data = Utility.replaceXmlDataTag(data, "CustomerZip", order.customer.zip);
                data = Utility.replaceXmlDataTag(data, "CustomerCountry", order.customer.country);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerAddress1", "");                
                data = Utility.replaceXmlDataTag(data, "CustomerAddress2", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerCity", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerState", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerZip", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerCountry", "");                                                
            }
            if(rps.printCustomerPhone==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerPhone", order.customer.phone);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerPhone", "");                                
            }
            printString = Utility.replaceXmlBlock(printString, "CustomerBlock", data);
        }

        // Add the line items
        String winKit = Utility.getXmlBlock("LineItemBlock", printString);
        String winKitSku = Utility.getXmlBlock("LineItemSkuBlock", printString);
        String quantity_fragment = Utility.getXmlBlock("LineItemQuantityBlock", printString);
        String tare_fragment = Utility.getXmlBlock("LineItemTareBlock", printString);
        String choiceBlock = Utility.getXmlBlock("LineItemChoiceBlock", printString);
        String serialNumberBlock = Utility.getXmlBlock("LineItemSerialNumberBlock", printString);
        DecimalFormat quantityFormat = getQuantityFormat(rps);
        int lim = order.lineItems.size();
        int items = 0;
        for (int i = 0; i < lim; i++) 
        {
            LineItem li = (LineItem) order.lineItems.get(i);
            // Hidden lines are skipped, with no exception for discount items.
            if(li.doNotPrint==false)
            {
                if((rps.printSKU==true)&&(winKitSku!=null)&&!winKitSku.isEmpty())
                    item = winKitSku;
                else
                    item = winKit;
                if(rps.printSKU==true)
                    item = Utility.replaceXmlDataTag(item, "LineItemCode", li.itemId);
                else
                    item = Utility.replaceXmlDataTag(item, "LineItemCode", "");
                item = Utility.replaceXmlDataTag(item, "LineItemDescription", li.itemDescription);
                item = Utility.replaceXmlDataTag(item, "LineItemAltDescription", li.altDescription);
                item = Utility.replaceXmlDataTag(item, "LineItemTotal", "");
                item = Utility.replaceXmlDataTag(item, "LineItemTaxCode", "");

                // Same counting rule as printOrder, except that bundles count as well.
                if(li.quantity > .0001)
                {
                    if(li.isScale)
                        items++;
                    else
                        items += (int)li.quantity;
                }
                // Scale lines also hide the quantity when their weight is exactly 1 or -1.
                if((li.quantity == 1.0)||(li.quantity == -1.0))
                {
                    item = Utility.replaceXmlBlock(item, "LineItemQuantityBlock", "");                                
                }
                else
                {
                    String quantityLine;
                    if(li.isScale)
                    {
                        quantityLine = Utility.replaceXmlDataTag(quantity_fragment, "LineItemQuantity",quantityFormat.format(li.quantity) + " {WeightType}");
                    }
                    else
                    {
                        quantityLine = Utility.replaceXmlDataTag(quantity_fragment, "LineItemQuantity",quantityFormat.format(li.quantity));                    
                    }
                    // The price on the quantity line is blanked.
                    quantityLine = Utility.replaceXmlDataTag(quantityLine, "LineItemPrice","");
                    item = Utility.replaceXmlBlock(item, "LineItemQuantityBlock", quantityLine);
                }
                String tareLine = tare_fragment;
                if(li.isScale && (li.tare != 0.0))
                {
                    tareLine = Utility.replaceXmlDataTag(tare_fragment, "LineItemTare",quantityFormat.format(li.tare) + " {WeightType}");
                    item = Utility.replaceXmlBlock(item, "LineItemTareBlock", tareLine);
                }
                else
                {
                    item = Utility.replaceXmlBlock(item, "LineItemTareBlock", "");
                }
                item = Utility.replaceXmlBlock(item, "LineItemTareBlock", tareLine);
                // The original-price line is always removed so no discount shows.
                item = Utility.replaceXmlBlock(item, "LineItemOriginalBlock", "");
                if((li.choices != null) && (li.choices.size() > 0))
                {
                    StringBuilder choices = new StringBuilder();
                    int lim2 = li.choices.size();
                    for(int j=0;j<lim2;j++)
                    {
                        ItemChoice choice = (ItemChoice)li.choices.get(j);
                        String choiceLine = Utility.replaceXmlDataTag(choiceBlock, "ChoiceDescription", choice.text);
                        choices.append(choiceLine);
                    }
                    item = Utility.replaceXmlBlock(item, "LineItemChoiceBlock", choices.toString());
                }
                else
                {
                    item = Utility.replaceXmlBlock(item, "LineItemChoiceBlock", "");
                }
                if(li.serialNumber.isEmpty())
                {
                    item = Utility.replaceXmlBlock(item, "LineItemSerialNumberBlock" , "");                                
                }
                else
                {
                    item = Utility.replaceXmlBlock(item,"LineItemSerialNumberBlock", 
                                                   Utility.replaceXmlDataTag(serialNumberBlock,"LineItemSerialNumber", li.serialNumber));
                }
                file.append(item);
            }
        }
        printString = Utility.replaceXmlBlock(printString, "LineItemSkuBlock", "");
        printString = Utility.replaceXmlBlock(printString, "LineItemBlock", file.toString());
        // ItemCount is filled, while Subtotal and every money block are cleared, so the gift
        // receipt shows no amounts.
        printString = Utility.replaceXmlDataTag(printString, "ItemCount", Integer.toString(items));
        printString = Utility.replaceXmlDataTag(printString, "Subtotal", "");
        printString = Utility.replaceXmlBlock(printString, "DiscountBlock", "");                                
        printString = Utility.replaceXmlBlock(printString, "TaxBlock", "");                                            
        printString = Utility.replaceXmlBlock(printString, "AutoGratuityBlock", "");
        printString = Utility.replaceXmlBlock(printString, "GratuityBlock", "");                                        
        printString = Utility.replaceXmlBlock(printString, "TotalBlock", "");                                    
        printString = Utility.replaceXmlBlock(printString, "LoyaltyBlock", "");                                    
        printString = Utility.replaceXmlBlock(printString, "TenderBlock", "");                                        
        printString = Utility.replaceXmlBlock(printString, "SubtotalBlock", "");                                        
        printString = Utility.replaceXmlBlock(printString, "CreditCardTenderBlock", "");                                        
        if(order.dateInvoiced != null)
        {
            printString = Utility.replaceXmlDataTag(printString,"ReceiptDateTime", format.format(order.dateInvoiced));
        }
        else
        {
            printString = Utility.replaceXmlDataTag(printString,"ReceiptDateTime", format.format(new Timestamp(new Date().getTime())));
        }
        printString = Utility.replaceXmlDataTag(printString,"TransactionNumber", Integer.toString(order.orderNumber));
        printString = Utility.replaceXmlDataTag(printString,"Server", order.user);

        String receiptNumberBlock = Utility.getXmlBlock("ReceiptNumberBlock", printString);
        if(order.receiptNumber > 0)
        {
            receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", "");
            // The receipt number is labelled with the Receipt Number literal; orders without one
            // drop the block.
            receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", core.getLiteral("Receipt Number"));
            receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptNumber", Integer.toString(order.receiptNumber));
            printString = Utility.replaceXmlBlock(printString, "ReceiptNumberBlock", receiptNumberBlock);
        }       
        else
        {
            printString = Utility.replaceXmlBlock(printString, "ReceiptNumberBlock", "");                        

        }
        // The receipt footer is removed while the invoice message is kept.
        printString = Utility.replaceXmlBlock(printString, "ReceiptFooter", "");
        printString = Utility.replaceXmlDataTag(printString, "Message", rps.invoiceMessage);

        // Add the barcode if available
        receiptNumberBlock = Utility.getXmlBlock("BarcodeBlock", printString);
        // The barcode is filled only when the template has a barcode block.
        if((receiptNumberBlock != null) && (!receiptNumberBlock.isEmpty()))
        {
            if(order.receiptNumber > 0)
            {
                printString = Utility.replaceXmlBlock(printString, "BarcodeBlock", Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptNumber", Integer.toString(order.receiptNumber)));
            }
            else 
            if(order.orderNumber > 0)
            {
                printString = Utility.replaceXmlBlock(printString, "BarcodeBlock", Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptNumber", "O" + order.orderId));
            }
            else
            {
                printString = Utility.replaceXmlBlock(printString, "BarcodeBlock", "");
            }
        }

        // Slip layouts are emptied so none print on a gift receipt.
        printString = Utility.replaceXmlBlock(printString, "EConduitCardSlipTotalBlock", "");
        printString = Utility.replaceXmlBlock(printString, "CustomerAccountSlipTotalBlock", "");
        printString = Utility.replaceXmlBlock(printString, "StoreCreditSlipTotalBlock", "");
        printString = Utility.replaceXmlBlock(printString, "CardSlipHeading", "");
        printString = Utility.replaceXmlBlock(printString, "CardSlipTotalBlock", "");
        return printString;
    }

    /**
     * Reads settings from the parameter table; missing or bad numbers keep their defaults. The
     * printer registers with the core only after every field is set.
     */
    @Override
    public void initialize(ServerCore serverCore, Hashtable params)
    {
        core = serverCore;
        printerName = (String)params.get("Printer");
        name = (String)params.get("Name");
        String setting = (String)params.get("PageWidth");
        if(setting == null)
        {
            setting = "";
        }
        String pageLengthSetting = (String)params.get("PageLength");
        if(pageLengthSetting == null)
        {
            pageLengthSetting = "";
        }
        // An empty string fails to parse and lands on the default, as does any non-numeric text.
        try
        {
            pageWidth = Float.parseFloat(setting);
        }
        catch(NumberFormatException ex)
        {
            pageWidth = (float)8.5;
        }
        try
        {
            pageLength = Float.parseFloat(pageLengthSetting);
        }
        catch(NumberFormatException ex)
        {
            pageLength = (float)11.0;
        }
        setting = (String)params.get("AdDelay");
        // AdDelay is read only when present and non-empty; unparsable text resets it to 100.
        if((setting != null) && !setting.isEmpty())
        {
            try
            {
                adDelay = Integer.parseInt(setting);
            }
            catch(Exception ex)
            {
                adDelay = 100;
            }
        }
        // Runs after parsing, so an explicit negative PageLength becomes 1200.
        if(pageLength < 0)
        {
            pageLength = 1200;
        }
        posType = (String)params.get("POSType");
        if((posType == null) || posType.isEmpty())
        {
            posType = "PC";
        }
        templateName = (String)params.get("Template");
        altTemplateName = (String)params.get("AltTemplate");

        // Checks TipPercent1 through TipPercent10. Zero, negative or non-numeric values are
        // dropped, and the list keeps parameter order.
        tipPercentages = new ArrayList();        
        for(int i=1;i<=10;i++)
        {
            String percent = (String)params.get("TipPercent"+i);
            if ((percent != null) && (percent.length() > 0))
            {
                double percentDouble = 0.0;
                try
                {
                    percentDouble = Double.valueOf(percent);
                }
                catch(NumberFormatException ex)
                {
                }
                if(percentDouble > 0.0)
                {
                    tipPercentages.add(percentDouble);
                }
            }
        }
        // Only TRUE, in any case, turns item or tax summarizing on; an absent value means off.
        String summarize = (String)params.get("SummarizeItems");
        if((summarize != null) && summarize.equalsIgnoreCase("TRUE"))        
        {
            summarizeItems = true;
        }
        else
        {
            summarizeItems = false;
        }
        summarize = (String)params.get("SummarizeTaxes");
        if((summarize != null) && summarize.equalsIgnoreCase("TRUE"))        
        {
            summarizeTaxes = true;
        }
        else
        {
            summarizeTaxes = false;
        }
        // Powered-by and OnlineOrderIsReceipt default to on: only a present value other than TRUE
        // turns them off.
        summarize = (String)params.get("PoweredByAccuPOS");
        if((summarize != null) && !summarize.equalsIgnoreCase("TRUE"))
        {
            poweredByAccuPOS = false;
        }
        else
        {
            poweredByAccuPOS = true;
        }
        summarize = (String)params.get("OnlineOrderIsReceipt");
        if((summarize != null) && !summarize.equalsIgnoreCase("TRUE"))
        {
            onlineOrderIsReceipt = false;
        }
        else
        {
            onlineOrderIsReceipt = true;
        }
        // A missing or empty PercentOffLabel keeps the current label.
        summarize = (String)params.get("PercentOffLabel");
        if((summarize != null) && !summarize.isEmpty())
        {
            percentOffLabel = summarize;
        }
        core.addToOrderPrinters(this);
    }

    /**
     * Forwards the message to the core's input method.
     */
    @Override
    public void output(String msg)
    {
        core.input(msg);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getPOSType()
    {
        return(posType);
    }

    /**
     * True when the line's masterItem names another line in the list that is a bundle. A child
     * with masterItem 10 under bundle line id 10 returns true; masterItem 0, or an id not in the
     * list, returns false.
     */
    private boolean isGroupItem(LineItem li, Vector lineItems)
    {
        boolean isGroupItem = false;
        if (li.masterItem > 0)
        {
            int lim = lineItems.size();
            for(int i=0;i<lim;i++)
            {
                LineItem each = (LineItem)lineItems.get(i);
                if (each.id == li.masterItem)
                {
                    // The first line with a matching id decides; a master that is not a bundle
                    // returns false.
                    isGroupItem = each.isBundle;
                    break;
                }
            }            
        }
        return(isGroupItem);
    }

    /**
     * Per-tax-code accumulator for the VAT detail layout: vatAmount sums both VAT rates,
     * vatNetTaxable sums gross minus that tax.
     */
    class VatSummary
    {
        public String vatCode = "";
        public String vatDescription = "";
        public double vatAmount = 0;
        public double vatNetTaxable = 0;
    }
        
    /**
     * Fetches one advert from the core on its own thread; printOrder starts it and polls its ad
     * field.
     */
    class GetAdThread extends Thread
    {
        /**
         * volatile so the polling thread sees the value written by run without other locking.
         */
        public  volatile AdInfo ad = null;
        String  adType;
        String  reference;

        public GetAdThread(String type, String refer)
        {
            adType = type;
            reference = refer;
        }

        @Override
        public void run()
        {
            ad = core.getNextAd(adType, reference);
        }
        
        public AdInfo getAd()
        {
            return ad;
        }
    }

    /**
     * With summarizing on, drops voided lines from the given vector itself, then merges lines in a
     * copy that share an item code ignoring case and a price but differ in id. Bundles, bundle
     * children and lines with a choice group or choices are never the base of a merge. Two lines
     * of code A at 2.50 with quantities 1 and 2 become one of quantity 3 and total 7.50.
     */
    private Vector getSummarizedLineItems(Vector lineItems)
    {
        if(!summarizeItems)
            return(lineItems);
        // Walks backwards so removing a line does not skip the one after it.
        for(int i=lineItems.size()-1;i>=0;i--)
        {
            // Take out voided items
            LineItem li = (LineItem)lineItems.get(i);
            if(li.status.compareToIgnoreCase("V")==0)
            {
                lineItems.remove(li);
            }
        }
        // The merge works on a new vector, so removals below do not touch the vector passed in.
        Vector summarized = new Vector(lineItems);
        int lim = summarized.size();
        // lim is re-read on each pass because merges shrink the vector.
        for(int i=0;i<lim;lim = summarized.size(), i++)
        {
            LineItem li = (LineItem)summarized.get(i);
            lim = summarized.size();
            boolean itemSummary = true;
            if(li.isBundle || li.masterItem != 0)
            {
                itemSummary = false;
            }
            else
            if((li.choiceGroup != null) && (li.choiceGroup.length() > 0))
            {
                itemSummary = false;
            }
            else
            if((li.choices != null) && (li.choices.size() > 0))
            {
                itemSummary = false;
            }
            if(itemSummary)
            {
                // The inner walk runs backwards so a removal does not shift lines still to be
                // checked.
                for(int j=lim-1;j>=0;j--)
                {
                    LineItem li2 = (LineItem)summarized.get(j);
                    // Combine this item with the li2
                    if(((li.id > li2.id)||(li.id < li2.id))&&(li.itemId.equalsIgnoreCase(li2.itemId))&&(li.price == li2.price))
                    {
                        // Combine
                        li.quantity += li2.quantity;
                        li.vatTax1 += li2.vatTax1;
                        li.vatTax2 += li2.vatTax2;
                        // The total is recomputed from the price rounded to cents: 2.499 rounds to
                        // 2.50, times quantity 3 gives 7.50.
                        li.total = Math.round(li.price * 100.0)/100.0 * li.quantity;
                        summarized.remove(li2);
                    }
                }
            }
        }
        return(summarized);
    }

    /**
     * Prints one line per guest carrying summaryDescription and a share of the order total, with
     * all money, tender and slip blocks removed.
     */
    @Override
    public String printSummarizeReceipt(Order order, String summaryDescription)
    {
        // Get the template for printing this order
        String template = getTemplate(templateName);
        if((template==null) || (template.length() < 10))
        {
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));
        }
        String printString = "";
        
        // Replace the data tags for the order
        core.input("printing summarize receipt");
        String dateTimePattern = Utility.getElement("DateTimeFormat", template);
        if((dateTimePattern == null) || (dateTimePattern.length() == 0))
            dateTimePattern = "MMMM-dd-yyyy hh:mm a";

        SimpleDateFormat format = new SimpleDateFormat(dateTimePattern);
        ReceiptPrintSetup rps = core.getReceiptPrintSetup();
        
        String title = core.getLiteral("Summarize Receipt");
        String headerBlock = Utility.getXmlBlock("Heading", template);
        String customerDescription = "";

        // Get the company for this order
        Company company = core.getCompany();            

        String data = "";
        String item = "";

        headerBlock = Utility.replaceXmlDataTag(headerBlock, "Title", title);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyName", company.name);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyAddress1", company.address1);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyAddress2", company.address2);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyCity", company.city);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyState", company.state);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyZip", company.zip);
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "CompanyPhone", company.phone);
        java.util.Date orderDate;
        if (order.dateInvoiced != null)
        {
            orderDate = order.dateInvoiced;
        }
        else
        {
            orderDate = new Timestamp(new Date().getTime());
        }
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "ReceiptDateTime", format.format(orderDate));
        headerBlock = Utility.replaceXmlDataTag(headerBlock, "TransactionNumber", order.orderNumber + "");
        headerBlock = Utility.replaceXmlDataTag(headerBlock,"Server", order.user);
        headerBlock = Utility.replaceXmlDataTag(headerBlock,"Till", order.shift);
        if((order.table != null) && !order.table.isEmpty())
        {
            headerBlock = Utility.replaceXmlDataTag(headerBlock, "TableName", order.table);
            headerBlock = Utility.replaceXmlBlock(headerBlock, "OrderIdBlock", "");            
        }
        else
        {
            headerBlock = Utility.replaceXmlBlock(headerBlock, "TableBlock", "");            
            if((order.orderId != null) && !order.orderId.isEmpty())
            {
                headerBlock = Utility.replaceXmlDataTag(headerBlock, "OrderId", order.orderId);
            }
            else
            {
                headerBlock = Utility.replaceXmlBlock(headerBlock, "OrderIdBlock", "");            
            }
        }
        // A guest count below 1 is treated as 1, so there is always at least one line.
        int guestCount = 1;
        if(order.guestCount > 0)
            guestCount = order.guestCount;

        if(core.getRemoveFoodService())
        {
            headerBlock = Utility.replaceXmlBlock(headerBlock, "FoodServiceHeaderBlock", "");        
        }
        else
        {
            String foodServiceBlock = Utility.getXmlBlock("FoodServiceHeaderBlock", headerBlock);
            foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "GuestCount", "" + guestCount);
            if((order.table != null) && !order.table.isEmpty())
            {
                foodServiceBlock = Utility.replaceXmlDataTag(foodServiceBlock, "TableName", order.table);
            }
            else
            {
                foodServiceBlock = Utility.replaceXmlBlock(foodServiceBlock, "TableBlock", "");
            }
            headerBlock = Utility.replaceXmlBlock(headerBlock, "FoodServiceHeaderBlock", foodServiceBlock);
        }
        printString = Utility.replaceXmlBlock(template, "Heading", headerBlock);                    

        String customerBlock = Utility.getXmlBlock("CustomerBlock", printString);
        if(order.customer == null)
            printString = Utility.replaceXmlBlock(printString, "CustomerBlock", "");
        else
        {
            // Same customer rules as the gift receipt: company name first, fields printed whenever
            // their setting is on.
            customerDescription = order.customer.companyName.trim();
            if(customerDescription.isEmpty())
            {
                customerDescription = order.customer.first + " " + order.customer.middle + " " + order.customer.last;
            }
            if(rps.printCompanyName==true)
            {
                data = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", order.customer.companyName.trim());
            }
            else
            {
                data = Utility.replaceXmlDataTag(customerBlock, "CustomerCompany", "");                            
            }
            if(rps.printCustomerName==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerName", customerDescription);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerName", "");                            
            }
            if(rps.printCustomerContact==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerContact", order.customer.contact);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerContact", "");                                        
            }
            if(rps.printCustomerAddress==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerAddress1", order.customer.address1);
                data = Utility.replaceXmlDataTag(data, "CustomerAddress2", order.customer.address2);
                data = Utility.replaceXmlDataTag(data, "CustomerCity", order.customer.city);
                data = Utility.replaceXmlDataTag(data, "CustomerState", order.customer.state);
                data = Utility.replaceXmlDataTag(data, "CustomerZip", order.customer.zip);
                data = Utility.replaceXmlDataTag(data, "CustomerCountry", order.customer.country);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerAddress1", "");                
                data = Utility.replaceXmlDataTag(data, "CustomerAddress2", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerCity", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerState", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerZip", "");                                
                data = Utility.replaceXmlDataTag(data, "CustomerCountry", "");                                                
            }
            if(rps.printCustomerPhone==true)
            {
                data = Utility.replaceXmlDataTag(data, "CustomerPhone", order.customer.phone);
            }
            else
            {
                data = Utility.replaceXmlDataTag(data, "CustomerPhone", "");                                
            }
            printString = Utility.replaceXmlBlock(printString, "CustomerBlock", data);
        }
        DecimalFormat currencyFormat = getCurrencyFormat(rps);
		double amount = order.total;
        StringBuilder file = new StringBuilder();
        String winKit = Utility.getXmlBlock("LineItemBlock", printString);
        // One line per guest, splitting the total evenly
        for(int i=0;i<guestCount;i++)
        {
            item = Utility.replaceXmlDataTag(winKit, "LineItemCode", "");
            item = Utility.replaceXmlDataTag(item, "LineItemDescription", summaryDescription);
            item = Utility.replaceXmlDataTag(item, "LineItemAltDescription", summaryDescription);
            item = Utility.replaceXmlDataTag(item, "LineItemTaxCode", "");
            // Each guest gets the remaining amount divided by the guests left, rounded to cents.
            // The last divisor is 1, so the last line takes whatever remains; 10.00 over 3 guests
            // starts with 3.33.
            double eachAmount = Math.round(amount/(double)(guestCount-i) * 100) / 100.0;
            item = Utility.replaceXmlDataTag(item, "LineItemTotal", currencyFormat.format(eachAmount));
            amount -= eachAmount;
            item = Utility.replaceXmlBlock(item, "LineItemQuantityBlock", "");                                
            item = Utility.replaceXmlBlock(item, "LineItemOriginalBlock", "");
            item = Utility.replaceXmlBlock(item, "LineItemChoiceBlock", "");
            item = Utility.replaceXmlBlock(item, "LineItemSerialNumberBlock", "");
            file.append(item);
        }
        printString = Utility.replaceXmlBlock(printString, "LineItemSkuBlock", "");
        printString = Utility.replaceXmlBlock(printString, "LineItemBlock", file.toString());
        // ItemCount shows the guest count, not the order's items.
        printString = Utility.replaceXmlDataTag(printString, "ItemCount", guestCount + "");
        printString = Utility.replaceXmlDataTag(printString, "Subtotal", "");
        printString = Utility.replaceXmlBlock(printString, "DiscountBlock", "");                                
        printString = Utility.replaceXmlBlock(printString, "TaxBlock", "");                                            
        printString = Utility.replaceXmlBlock(printString, "AutoGratuityBlock", "");
        printString = Utility.replaceXmlBlock(printString, "TotalBlock", "");                                    
        printString = Utility.replaceXmlBlock(printString, "LoyaltyBlock", "");                                    
        printString = Utility.replaceXmlBlock(printString, "TenderBlock", "");                                        
        printString = Utility.replaceXmlBlock(printString, "SubtotalBlock", "");                                        
        printString = Utility.replaceXmlBlock(printString, "CreditCardTenderBlock", "");                                        
        
        if(order.dateInvoiced != null)
        {
            printString = Utility.replaceXmlDataTag(printString,"ReceiptDateTime", format.format(order.dateInvoiced));
        }
        else
        {
            printString = Utility.replaceXmlDataTag(printString,"ReceiptDateTime", format.format(new Timestamp(new Date().getTime())));
        }
        printString = Utility.replaceXmlDataTag(printString,"TransactionNumber", Integer.toString(order.orderNumber));
        printString = Utility.replaceXmlDataTag(printString,"Server", order.user);

        String receiptNumberBlock = Utility.getXmlBlock("ReceiptNumberBlock", printString);
        if(order.receiptNumber > 0)
        {
            receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "InvoiceLabel", "");
            receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptLabel", core.getLiteral("Receipt Number"));
            receiptNumberBlock = Utility.replaceXmlDataTag(receiptNumberBlock, "ReceiptNumber", Integer.toString(order.receiptNumber));
            printString = Utility.replaceXmlBlock(printString, "ReceiptNumberBlock", receiptNumberBlock);
        }       
        else
        {
            printString = Utility.replaceXmlBlock(printString, "ReceiptNumberBlock", "");                        
        }
        printString = Utility.replaceXmlBlock(printString, "ReceiptFooter", "");
        printString = Utility.replaceXmlDataTag(printString, "Message", rps.invoiceMessage);
        printString = Utility.replaceXmlBlock(printString, "EConduitCardSlipTotalBlock", "");
        printString = Utility.replaceXmlBlock(printString, "CustomerAccountSlipTotalBlock", "");
        printString = Utility.replaceXmlBlock(printString, "StoreCreditSlipTotalBlock", "");
        printString = Utility.replaceXmlBlock(printString, "CardSlipHeading", "");
        printString = Utility.replaceXmlBlock(printString, "CardSlipTotalBlock", "");
        return printString;

    }
    /**
     * Finds the first "key": anywhere in the text by scanning, not parsing. The value runs to the
     * next comma, else the next closing brace, else the end, and all double quotes are removed.
     * For {"Last4":"1234","Name":"A B"} and key Last4 it returns 1234; empty input or a missing
     * key returns an empty string.
     */
    public String getJSONString(String json, String key)
    {
        if(json == null || json.isEmpty())
        {
            return "";
        }
        String jsonKey = "\"" + key + "\":";
        int start = json.indexOf(jsonKey);
        if (start == -1) 
        {
            return "";
        }

        start += jsonKey.length();
        // The first comma after the key ends the value, so a quoted value holding a comma is cut
        // at that comma.
        int end = json.indexOf(",", start);
        if (end == -1) {
            end = json.indexOf("}", start);
        }
        if (end == -1) 
        {
            end = json.length();
        }

        String value = json.substring(start, end);
        value = value.replaceAll("\"", "");
        return value;
    }

    /**
     * The currency literal from the core prefixes positive amounts only; the negative subpattern
     * has none, so -5 prints -5.00. Decimal places follow receiptCurrencyDecimalNumber from 1 to
     * 4, and any other value keeps two.
     */
    private DecimalFormat getCurrencyFormat(ReceiptPrintSetup rps)
    {
        DecimalFormat currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");
        switch(rps.receiptCurrencyDecimalNumber)
        { 
            case 1:
                currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.0;-#0.0");
                break;
            case 2:
                currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");
                break;
            case 3:
                currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.000;-#0.000");
                break;
            case 4:
                currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.0000;-#0.0000");
                break;
        }
        return currencyFormat;
    }

    /**
     * Quantities use one decimal unless receiptQuantityDecimalNumber is 2, 3 or 4, so 3 prints 3.0
     * by default, and 2.125 with setting 2 prints 2.12 under half-even rounding.
     */
    private DecimalFormat getQuantityFormat(ReceiptPrintSetup rps)
    {
        DecimalFormat quantityFormat = new DecimalFormat("#0.0;-#0.0");
        switch(rps.receiptQuantityDecimalNumber)
        { 
            case 1:
                quantityFormat = new DecimalFormat("#0.0;-#0.0");
                break;
            case 2:
                quantityFormat = new DecimalFormat("#0.00;-#0.00");
                break;
            case 3:
                quantityFormat = new DecimalFormat("#0.000;-#0.000");
                break;
            case 4:
                quantityFormat = new DecimalFormat("#0.0000;-#0.0000");
                break;
        }
        return quantityFormat;
    }
}
