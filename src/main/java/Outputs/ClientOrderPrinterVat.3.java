package Outputs;

import MilaRa.OrderPrinter;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Company;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.ValueAddedTax;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Fills the configured VAT printer template with a refund receipt and any payment, account or
 * store credit slips for an order.
 */
public class ClientOrderPrinterVat implements ServerObject, OrderPrinter
{
    ServerCore core = null;
    String templateName = "";
    ArrayList tipPercentages = null;
    DecimalFormat numberFormat = new DecimalFormat("##"); // No decimals for percentages
    boolean poweredByAccuPOS = true;
    boolean printPaymentReceipt = true;

    /**
     * Running VAT totals for one VAT code, keyed by that code.
     */
    class VatSummary
    {
        public String vatCode = "";
        public String vatDescription = "";
        public double vatAmount = 0.0;
        public double vatNetTaxable = 0.0;
    }

    // Builds a refund receipt from the printer template. With doCut set, the tax block is left out
    // and a payment slip is filled in for the given tender.
    public String printRefundReceipt(Order order, Tender tender, boolean doCut)
    {
        // With payment receipts turned off, a payment slip request returns only the NOPRINT status
        // and nothing else is built.
        if (!printPaymentReceipt && doCut)
        return "<PrintStatus>NOPRINT</PrintStatus>";
        Hashtable ht = new Hashtable();
        POSDataContainer vats = core.getVatRecords();
        CompanySetupInfo info = core.getCompanySetup();
        ValueAddedTax vat;
        VatSummary vatSummary;
        int j;
        int id;
        int i;
        double amountTendered = 0.0;
        int numClientOrders = 0;
        double dTemp;
        boolean orderTotlIsZero = false;
        double valueDue = 0;
        double totalPrinted;
        // Tender counting and totals only run for a company whose country contains "IL". Tenders
        // with status V, T, X or G, or with origin PreTip, are not counted. Every tender except
        // status G adds to the total tendered. Otherwise amountTendered stays 0, so neither the
        // NOPRINT check nor the change amount below can trigger.
        if (printPaymentReceipt && info != null && info.country.contains("IL") && order.tenderings != null)
        {
            totalPrinted = 0;
            for (i = 0, j = order.tenderings.size(); i < j; i++)
            {
                Tender tnd = (Tender)order.tenderings.get(i);
                if (!tnd.status.equalsIgnoreCase("V") &&
                    !tnd.status.equalsIgnoreCase("T")&&
                    !tnd.status.equalsIgnoreCase("X") &&
                    !tnd.status.equalsIgnoreCase("G") &&
                    !tnd.origin.equalsIgnoreCase("PreTip"))
                    numClientOrders++;
                if (!tnd.status.equalsIgnoreCase("G"))
                    totalPrinted = totalPrinted + tnd.amount;
            }

            amountTendered =  totalPrinted;
        }
        else{
        	numClientOrders = 0;
        	valueDue = 0.0;
        }
        
        // Any total below 0.0001 counts as zero here, including negative totals. Such orders skip
        // both the NOPRINT shortcut and the change amount.
        if (order.total < 0.0001) {
        	orderTotlIsZero = true;
        }
        // A single counted tender that covers the total, with the difference rounded to cents,
        // needs no payment slip. For example, a total of 10.00 against 10.00 tendered gives 0.00,
        // so NOPRINT is returned.
        if (doCut && !orderTotlIsZero && numClientOrders == 1  && ((Math.round(100.0 * (order.total - amountTendered)))/100. < 0.0001 ) )
            return "<PrintStatus>NOPRINT</PrintStatus>";

        // Amount paid beyond the order total across several tenders, printed as change
        valueDue = doCut && !orderTotlIsZero && numClientOrders > 1 && ((Math.round(100.0 * (order.total - amountTendered)))/100. < 0.0001 ) 
        		? -1 * ((Math.round(100.0 * (order.total - amountTendered)))/100.) : 0;
        
        String template = getTemplate(templateName);
        // A template shorter than 10 characters is treated as not found.
        if (template == null || template.length() < 10)
            core.raiseException(new RuntimeException("Printer template " + templateName + " not found"));

        core.input("printing order");

        ReceiptPrintSetup setup = core.getReceiptPrintSetup();
        SimpleDateFormat sdf =  new SimpleDateFormat(setup.receiptDateTimeFormat);
        DecimalFormat cf = getCurrencyFormat(setup);
        String title = core.getLiteral("Refund Receipt");
        String heTitle = core.getLiteral("Refund Receipt");
        Company company = core.getCompany();
        String heading = Utility.getXmlBlock("Heading", template);

        heading = Utility.replaceXmlDataTag(heading, "CompanyName", company.name);
        heading = Utility.replaceXmlDataTag(heading, "CompanyAddress1", company.address1);
        heading = Utility.replaceXmlDataTag(heading, "CompanyAddress2", company.address2);
        heading = Utility.replaceXmlDataTag(heading, "CompanyCity", company.city);
        heading = Utility.replaceXmlDataTag(heading, "CompanyState", company.state);
        heading = Utility.replaceXmlDataTag(heading, "CompanyZip", company.zip);
        heading = Utility.replaceXmlDataTag(heading, "CompanyPhone", company.phone);

        if (order.dateInvoiced != null)
        {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        }
        else
        {
            heading = Utility.replaceXmlDataTag(heading, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        }
               
        heading = Utility.replaceXmlDataTag(heading, "TransactionNumber", "" + order.orderNumber);
        
        // A receipt number of zero or less leaves InvoiceNumber blank.
        if (order.receiptNumber > 0)
            heading = Utility.replaceXmlDataTag(heading, "InvoiceNumber", "" + order.receiptNumber);
        else
            heading = Utility.replaceXmlDataTag(heading, "InvoiceNumber", "");    
        
        heading = Utility.replaceXmlDataTag(heading, "Server", order.user);   
        heading = Utility.replaceXmlDataTag(heading, "Till", order.shift);
        if(order.orderId != null && !order.orderId.isEmpty())
        {
            heading = Utility.replaceXmlDataTag(heading, "OrderId", order.orderId);
        }
        else
        {
            heading = Utility.replaceXmlBlock(heading, "OrderIdBlock", ""); // To reset formatting for empty string
        }
        if (core.getRemoveFoodService())
        {
            heading = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", "");
        }
        else
        {
            String foodServiceHeading = Utility.getXmlBlock("FoodServiceHeaderBlock", heading);
            foodServiceHeading = Utility.replaceXmlDataTag(foodServiceHeading, "GuestCount", ""+order.guestCount);
            if (order.table != null && !order.table.isEmpty())
            {
                foodServiceHeading = Utility.replaceXmlDataTag(foodServiceHeading, "TableName", order.table);
            }
            else
            {
                foodServiceHeading = Utility.replaceXmlBlock(foodServiceHeading, "TableBlock", "");
            }
            heading = Utility.replaceXmlBlock(heading, "FoodServiceHeaderBlock", foodServiceHeading);
        }

        // Customer block is not printed
        String customer = Utility.replaceXmlBlock(template, "CustomerBlock", "");
        String lineItems = Utility.getXmlBlock("LineItemBlock", customer);

        getQuantityFormat(setup);
        // Only a nonzero auto gratuity whose item is taxable and has a non-blank VAT code adds to
        // the per-code summary. A nonzero gratuity tax is also required.
        if (order.autoGratuityAmount < -0.0001 || order.autoGratuityAmount > 0.0001)
        {
            Item item = core.getGratuityItem();
            if (item.taxable && item.vatCode != null && !item.vatCode.trim().isEmpty())
            {
                dTemp = core.getAutoGratuityTax(order);
                if (dTemp < -0.0001 || dTemp > 0.0001)
                {
                    vatSummary = (VatSummary)ht.get(item.vatCode);
                    if (vatSummary == null)
                    {
                        vatSummary = new VatSummary();
                        if (vats != null)
                        {
                            // The lookup key carries only the VAT code. The description stays
                            // empty when there are no VAT records or no match is found.
                            ValueAddedTax key = new ValueAddedTax(0, item.vatCode, "", 0.0, 0.0, false);
                            id = vats.indexOf(key);
                            if (id >= 0)
                            {
                                vat = (ValueAddedTax)vats.get(id);
                                if (vat != null)
                                    vatSummary.vatDescription = vat.description;
                            }
                        }
                    }

                    vatSummary.vatCode = item.vatCode;
                    vatSummary.vatAmount += dTemp;
                    ht.put(item.vatCode, vatSummary);
                }
            }
        }

        // The receipt body starts from the template with the customer block removed, and with no
        // line items or item count.
        lineItems = Utility.replaceXmlBlock(customer, "LineItemSkuBlock", "");
        lineItems = Utility.replaceXmlBlock(lineItems, "LineItemBlock", "");
        lineItems = Utility.replaceXmlDataTag(lineItems, "ItemCount", "");

        // Discount block is not printed
        lineItems = Utility.replaceXmlBlock(lineItems, "DiscountBlock", "");

        String receiptData = lineItems;
        if (order.dateInvoiced != null)
            receiptData = Utility.replaceXmlDataTag(receiptData, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        else
            receiptData = Utility.replaceXmlDataTag(receiptData, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        receiptData = Utility.replaceXmlDataTag(receiptData, "TransactionNumber", Integer.toString(order.orderNumber));
        receiptData =  Utility.replaceXmlDataTag(receiptData, "Server", order.user);

        // With doCut the tax block is dropped. Otherwise the VAT detail rows are removed,
        // Vat1Amount shows the order tax negated, and Vat2Amount is always zero.
        if (doCut)
        	receiptData = Utility.replaceXmlBlock(receiptData, "TaxBlock", "");
        else
        {
            lineItems = Utility.getXmlBlock("VatDetailBlock", Utility.getXmlBlock("TaxBlock", receiptData));
            receiptData = Utility.replaceXmlBlock(receiptData, "VatDetailBlock", "");
            receiptData = Utility.replaceXmlDataTag(receiptData, "Vat1Amount", cf.format(order.totalTax * -1.0));
            receiptData = Utility.replaceXmlDataTag(receiptData, "Vat2Amount", cf.format(0.0));
        }
        
        
        receiptData =  Utility.replaceXmlBlock(receiptData, "SubtotalBlock", "");
        receiptData =  Utility.replaceXmlBlock(receiptData, "AutoGratuityBlock", "");
        receiptData =  Utility.replaceXmlBlock(receiptData, "TotalBlock", "");
        
        
        if (doCut)
        	receiptData = Utility.replaceXmlBlock(receiptData, "GratuityBlock", "");
        	
        // Loyalty block is not printed
        receiptData = Utility.replaceXmlBlock(receiptData, "LoyaltyBlock", "");

        int idx;
        lineItems = Utility.getXmlBlock("TenderBlock", receiptData);
        lineItems = Utility.getXmlBlock("CreditCardTenderBlock", receiptData);
        boolean creditSlip = !lineItems.isEmpty();
        receiptData = Utility.replaceXmlBlock(receiptData, "TenderBlock", "");
        receiptData = Utility.replaceXmlBlock(receiptData, "CreditCardTenderBlock", "");

        receiptData = Utility.replaceXmlDataTag(receiptData, "Message", setup.invoiceMessage);

        receiptData = Utility.replaceXmlBlock(receiptData, "ReceiptNumberBlock", "");

        heading = Utility.replaceXmlDataTag(heading, "Title", title);
        heading = Utility.replaceXmlDataTag(heading, "KabalaTitle", heTitle);
        receiptData = Utility.replaceXmlBlock(receiptData, "Heading", heading);


        String callNumber = Integer.toString(order.orderNumber); // For QSR Receipts.
        // Only the last two digits of the order number are printed as the call number. For
        // example, 1234 prints "34", and a one-digit number prints whole.
        idx = callNumber.length() > 1 ? callNumber.length() - 2 : 0;
        
        receiptData = Utility.replaceXmlDataTag(receiptData, "AmountDueLabel", "");
        receiptData = Utility.replaceXmlDataTag(receiptData, "Due", "");
        receiptData = Utility.replaceXmlDataTag(receiptData, "CallNumber", callNumber.substring(idx)); // For QSR Receipts.
        receiptData = Utility.replaceXmlDataTag(receiptData, "CompAmount", "");

        if (!poweredByAccuPOS)
            receiptData = Utility.replaceXmlBlock(receiptData, "PoweredByAccuPOS", "");
        receiptData = Utility.replaceXmlBlock(receiptData, "GiftFooter", "");

        StringBuffer sb = new StringBuffer();
        String cardSlipFooter = null;
        String slip = "";

        // These slip blocks are read out here, before they are stripped from the receipt body
        // further down. Moving these reads below that point would leave every slip empty.
        cardSlipFooter = Utility.getXmlBlock("CustomerAccountSlipTotalBlock", receiptData);
        String cardSlip = Utility.getXmlBlock("CardSlipHeading", receiptData);
        String ssGrTotal = Utility.getXmlBlock("StoreCreditSlipTotalBlock", receiptData);  // To print store credit slip
        String baTotal = Utility.getXmlBlock("PaymentReceiptTotalBlock", receiptData);  // Reused for payment receipts.

        // A store credit tender switches the slip title
        if (order.tenderings != null)
        {
            for(int z = 0; z < order.tenderings.size();z++)
            {
                Tender tnd = (Tender) order.tenderings.get(z);
                if(tnd.type.equalsIgnoreCase("S") && tnd.amount < -.0001 )
                {
                    title = core.getLiteral("Store Credit");
                    heTitle = core.getLiteral("Kabala");
                }
            }
        }

        cardSlip = Utility.replaceXmlDataTag(cardSlip, "Title", title);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "KabalaTitle", heTitle);
        
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyName", company.name);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyAddress1", company.address1);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyAddress2", company.address2);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyCity", company.city);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyState", company.state);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyZip", company.zip);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "CompanyPhone", company.phone);
        
        
        if (order.dateInvoiced != null)
        {
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "ReceiptDateTime", sdf.format(order.dateInvoiced));
        }
        else
        {
            cardSlip = Utility.replaceXmlDataTag(cardSlip, "ReceiptDateTime", sdf.format(new Timestamp((new Date()).getTime())));
        }
        
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "TransactionNumber", "" + order.orderNumber);
        cardSlip = Utility.replaceXmlDataTag(cardSlip, "Server", order.user);
        
        // With a tender given, a slip is built only when doCut is set, so without doCut nothing is
        // added to the slip area. The description comes from the last tender code that matches,
        // because the loop does not stop at the first match.
        if (tender != null)
        {
            POSDataContainer codes = core.getTenderCodesList();
            String description = "";
            for(int j1 = 0, j2 = codes.size(); j1 < j2; j1++)
            {
                TenderCode trn = (TenderCode) codes.get(j1);
                if(trn.code.compareToIgnoreCase(tender.code) == 0)
                    description = trn.description;
            }
            
            if(doCut)
            {
                String a = tender.cardNumber;
                // Only the last four characters of the card number are printed, unless the tender
                // type is "R". A number of four characters or fewer is printed whole. Example:
                // "4111111111111111" becomes "1111".
                if(tender.cardNumber.length() > 4 && !tender.type.equalsIgnoreCase("R"))
                {
                    a = tender.cardNumber.substring(tender.cardNumber.length()-4);
                }
                slip = baTotal;
                slip = Utility.replaceXmlDataTag(slip, "TenderCardNumber", a);
                slip = Utility.replaceXmlDataTag(slip, "TenderCardHolder", tender.cardHolder.trim());
                slip = Utility.replaceXmlDataTag(slip, "TenderCardAuthorization", tender.approval);
                slip = Utility.replaceXmlDataTag(slip, "TenderDescription", description);

                // The printed amount is the tender minus the change, shown negated. Example: a
                // tender of 12.50 with valueDue 2.50 gives 10.00, which prints as -10.00.
                double amtToApply = tender.amount;
                amtToApply -= valueDue;
             
                slip = Utility.replaceXmlDataTag(slip, "TenderAmount", cf.format(amtToApply * -1.0));
                
                String change = "";
                change = Utility.getXmlBlock("PaymentReceiptChangeBlock", slip);

                // The change block is kept only when valueDue is above zero, and it prints the
                // change negated. Otherwise the block is removed.
                if(valueDue > 0.0)
                {
                    change = Utility.replaceXmlDataTag(change, "ChangeAmount", cf.format(valueDue * -1));
                    slip = Utility.replaceXmlBlock(slip, "PaymentReceiptChangeBlock",change);
                }
                else
                    slip = Utility.replaceXmlBlock(slip, "PaymentReceiptChangeBlock","");
                sb.append(slip);
            }
        }
        
        else if (order.tenderings != null)
        {
            POSDataContainer tndrContainer = core.getTenderCodesList();
        
            for (int j2 = 0, j3 = order.tenderings.size(); j2 < j3; j2++)
            {
                boolean isStoreCredit = false;
                boolean typeSlip = false;
                String description = "";
                Tender trn = (Tender) order.tenderings.get(j2);
                int k5 = tndrContainer.size();
                if(trn.type.equalsIgnoreCase("S") && trn.amount < -.0001)
                {
                    title = core.getLiteral("Store Credit");
                    heTitle = core.getLiteral("Kabala");
                    isStoreCredit = true;
                }
                else
                {
                    for (int id1 = 0; (id1 < k5); id1++)
                    {
                        TenderCode trn1 = (TenderCode) tndrContainer.get(id1);
                        if (trn1.code.compareToIgnoreCase(trn.code) == 0) 
                        {
                            description = trn1.description;
                            // Unsigned account tenders get a customer account slip
                            if (trn1.tenderType.equalsIgnoreCase("A") && !trn.status.equalsIgnoreCase("V") && (trn.signature == null || trn.signature.isEmpty())) 
                                typeSlip = true;
                        }
                    }
                }
                 
                if (typeSlip)
                {
                    String newSlip = Utility.replaceXmlDataTag(cardSlipFooter, "CustomerName", "");
                    if (order.customer == null) 
                    {
                        newSlip = Utility.replaceXmlDataTag(newSlip, "CustomerCode", "");
                    } 
                    else 
                    {
                        newSlip = Utility.replaceXmlDataTag(newSlip, "CustomerCode", order.customer.code);
                    } 
                    newSlip = Utility.replaceXmlDataTag(newSlip, "TenderDescription", description);
                    newSlip = Utility.replaceXmlDataTag(newSlip, "TenderAmount", cf.format(trn.amount * -1.0));
                   
                    ArrayList tipPercentages1 = this.tipPercentages;
                    if(tipPercentages1 != null && !tipPercentages1.isEmpty())
                    {
                        StringBuilder sbTips= new StringBuilder();
                        int j6 = tipPercentages.size();
                        for(int l5 = 0; l5 < j6; l5++)
                        {
                            double tipAmount = (Double) tipPercentages.get(l5);
                            // Each tip line is a percentage of the order subtotal, printed
                            // negated. Example: 15 on a subtotal of 40.00 gives 6.00, shown as
                            // 15%= followed by -6.00.
                            double tipsubTotlAmt = (order.subTotal * tipAmount) / 100.0;
                            sbTips.append((new StringBuilder()).append(numberFormat.format(tipAmount) + "%=" + cf.format(tipsubTotlAmt * -1.0)).toString());
                            if(l5 < j6 - 1)
                                sbTips.append(",   ");
                        }
                        newSlip = Utility.replaceXmlDataTag(newSlip, "TipPercentageAmounts", sbTips.toString());
                    }
                    else
                        newSlip = Utility.replaceXmlDataTag(newSlip, "TipPercentageAmounts", "");                    

                    sb.append(newSlip);
                }
                if (isStoreCredit)
                {
                    String change = "";
                    // Unlike the other slip amounts, the store credit amount is printed with its
                    // sign as stored, not negated.
                    change = Utility.replaceXmlDataTag(ssGrTotal, "TenderAmount", cf.format(trn.amount));
                    sb.append(change);
                }
            } 
        }
        
        // The three slip templates are removed from the body here. The slips built from them fill
        // CardSlipTotalBlock instead.
        cardSlipFooter = Utility.replaceXmlBlock(receiptData,"CustomerAccountSlipTotalBlock","");
        cardSlipFooter = Utility.replaceXmlBlock(cardSlipFooter,"StoreCreditSlipTotalBlock","");
        cardSlipFooter = Utility.replaceXmlBlock(cardSlipFooter,"PaymentReceiptTotalBlock","");
        receiptData = cardSlipFooter;
        receiptData = Utility.replaceXmlBlock(receiptData,"CardSlipHeading",cardSlip);
        
        receiptData = Utility.replaceXmlBlock(receiptData,"CardSlipTotalBlock",sb.toString());
        // The order and receipt numbers are appended after the template output, so they always
        // appear whatever the template holds.
        receiptData = receiptData + "<OrderNumber>" + order.orderNumber + "</OrderNumber><ReceiptNumber>" + order.receiptNumber + "</ReceiptNumber>";
        return receiptData;
    }
    
}
