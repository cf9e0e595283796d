/*
 * Renders a report of cancelled transactions, either streamed as HTML to a client socket or
 * appended to a report file when export is set. The caller calls initialize, then setByReset or
 * setByDates to pick the range, then loadData, then getReportHtml; the fields set by the earlier
 * calls are the only state the later ones read. loadData fetches only cancelled transactions and
 * sorts them, and getReportHtml fills a template's header, per-transaction and footer blocks in
 * that order. While it renders, it sums taxable, nontaxable and tax amounts per transaction and
 * across the whole report.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class TransactionsCancelled implements ReportObject
{
    /**
     * Base template name: ".tml" is loaded for export and ".tmpl" otherwise, and the report file
     * gets ".xml" or ".html" to match.
     */
    final static String template = "transactions_cancelled";
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Raw Vector cast element by element to Transaction; it is null until loadData runs, or if
     * core returns null.
     */
    Vector transactions = null;
    /**
     * Set by whichever of setByReset or setByDates was called last, and used only to choose the
     * Range text in the header.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    String html = "";
    boolean export = false;
    /**
     * Stays empty until getReportHtml has loaded a template, so a caller that gets false back
     * still sees an empty name.
     */
    String reportFileName = "";
    
    @Override
    public void initialize(ServerCore Core, Socket Socket, boolean Export)
    {
        core = Core;
        socket = Socket;
        export = Export;
    }

    @Override
    public String getReportFileName()
    {
        return reportFileName;
    }

    @Override
    public void setByReset(Reset reset)
    {
        // Leaves fromDate and thruDate as they were; loadData passes all three fields into the
        // query options either way.
        this.reset = reset;
        byReset = true;
    }

    @Override
    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;        
        // The reset field is not cleared here, so a reset set earlier is still passed to the query
        // by loadData.
        byReset = false;
    }

    @Override
    public void loadData()
    {
        // May be null; getReportHtml then blanks every company tag instead of escaping values.
        companyInfo = core.getReceiptPrintSetup();
        TransactionReportOptions options = new TransactionReportOptions();
        options.fromDate = fromDate;
        options.thruDate = thruDate;
        options.reset = reset;
        // This flag is what limits the query to cancelled transactions.
        options.cancelledOnly = true;
        transactions = core.getTransactionData(options);        
        // The guard keeps Collections.sort from being called on a null result, which would throw a
        // NullPointerException.
        if (transactions != null && !transactions.isEmpty())
        {
            Collections.sort(transactions, new TransactionDateInvoicedCompare());
        }
    }

    @Override
    public boolean getReportHtml()
    {
        // Returns false without sending or writing anything when there is no data, including when
        // loadData was never called.
        if (transactions == null || transactions.isEmpty())
        {
            return false;
        }
        if (export)
        {
            html = core.getWebServer().getTemplateHtml(template + ".tml");            
        }
        else
        {
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        }
        // A missing template also returns false before reportFileName is set.
        if (html == null)
        {
            return false;
        }
        if (export)
        {
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        }
        else
        {
            reportFileName = core.getWebServer().getReportPath() + template + ".html";            
        }
        try
        {
            // Writes empty content to the report path before the writeFileAppend calls below
            // append to it. This runs in both modes, and an IOException is handed to
            // core.raiseException while rendering carries on.
            Utility.writeXml(reportFileName, "");
        }
        catch (IOException ex)
        {
            core.raiseException(ex);
        }
        String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);
        String footerBlock = Utility.getDataBlockContents("FooterBlock", html);
        if (export)
        {
            // Report styles go into the header only for export output.
            headerBlock = Utility.replaceDataTag(headerBlock, "ReportStylesBlock", 
                core.getWebServer().getReportStylesXml());
        }
        headerBlock =
            Utility.replaceDataTag(
                headerBlock,
                "DateRun",
                new SimpleDateFormat(
                    core.getWebServer().getDateFormat()).format(new Date()));
        // With byReset the text is built from the reset, for example "For Till 3 Sequence 12";
        // otherwise both dates are formatted with the date-time pattern.
        String range = "";
        SimpleDateFormat formatter = new SimpleDateFormat(
                        core.getWebServer().getDateTimeFormat());
        if (byReset)
        {
            range = "For Till " + reset.till + " Sequence " + reset.sequence;
        }
        else
        {
            range = "From " + formatter.format(fromDate) +
                " Through " + formatter.format(thruDate);
        }
        headerBlock = Utility.replaceDataTag(headerBlock, "Range", range);
        String transactionBlock = Utility.getDataBlockContents("TransactionBlock", html);
        String lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);
        String tenderingBlock = Utility.getDataBlockContents("TenderingBlock", html);
        String taxesBlock = Utility.getDataBlockContents("TaxesBlock", html);        
        // Format and color settings are embedded in the footer block and stripped out of it
        String dateFormat = Utility.getDataBlockContents("DateFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "DateFormat", "");
        String currencyFormat = Utility.getDataBlockContents("CurrencyFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "CurrencyFormat", "");
        String priceFormat = Utility.getDataBlockContents("PriceFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "PriceFormat", "");
        String quantityFormat = Utility.getDataBlockContents("QuantityFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "QuantityFormat", "");
        String negativeColor = Utility.getDataBlockContents("NegativeColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "NegativeColor", "");
        String discountColor = Utility.getDataBlockContents("DiscountColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "DiscountColor", "");
        String positiveColor = Utility.getDataBlockContents("PositiveColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "PositiveColor", "");
        String increaseColor = Utility.getDataBlockContents("IncreaseColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "IncreaseColor", "");
        String taxableText = Utility.getDataBlockContents("TaxableText", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "TaxableText", "");
        String nontaxableText = Utility.getDataBlockContents("NontaxableText", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "NontaxableText", "");        
        // Company values are escaped because they go into HTML or XML markup.
        if (companyInfo != null)
        {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", escapeText(companyInfo.companyName));
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", escapeText(companyInfo.companyAddress1));
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", escapeText(companyInfo.companyAddress2));
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", escapeText(companyInfo.companyCity));
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", escapeText(companyInfo.companyState));
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", escapeText(companyInfo.companyZip));
        }
        else
        {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
        }
        // Each sendHtmlResponse call gets a different flag pair: true,false for the header,
        // false,false for each transaction and false,true for the footer.
        if (!export)
        {
            core.getWebServer().sendHtmlResponse(socket, headerBlock, true, false);
        }
        else
        {
            core.getWebServer().writeFileAppend(reportFileName, headerBlock);
        }        
        String transactionData = "";
        String lineItemData = "";
        String tenderData = "";
        String taxData = "";
        // One formatter of each kind is built once and reused for every transaction and line item.
        SimpleDateFormat date = new SimpleDateFormat(dateFormat);
        DecimalFormat currency = new DecimalFormat(currencyFormat);
        DecimalFormat quantity = new DecimalFormat(quantityFormat);
        DecimalFormat price = new DecimalFormat(priceFormat);
        int transactionCount = transactions.size();
        LineItem lineItem = null;
        Tender tender = null;
        Taxes tax = null;
        Transaction trans = null;
        // The per-transaction totals are reset at the start of each transaction, while the report
        // totals keep growing across the whole loop.
        double taxTotal = 0;
        double taxableTotal = 0, nontaxableTotal = 0;
        double reportTaxableTotal = 0, reportNontaxableTotal = 0, reportTaxTotal = 0;
        int lineItemCount = 0, tenderCount = 0, taxCount = 0;
        String itemCode = "", itemDescription = "";
        for (int i = 0; i < transactionCount; i++)
        {
            trans = (Transaction)transactions.get(i);
            // Each transaction starts again from the untouched template block, so tags filled for
            // the previous transaction don't carry over.
            transactionData = transactionBlock;
            transactionData = Utility.replaceDataTag(transactionData, "TransactionNumber", "" + trans.transaction);
            transactionData = Utility.replaceDataTag(transactionData, "InvoiceNumber", "" + trans.invoice);
            transactionData = Utility.replaceDataTag(transactionData, "DateInvoiced",
                date.format(trans.dateInvoiced));            
            transactionData = Utility.replaceDataTag(transactionData, "CustomerCompanyName", escapeText(trans.companyName));
            transactionData = Utility.replaceDataTag(transactionData, "CustomerCode", escapeText(trans.customerCode));
            transactionData = Utility.replaceDataTag(transactionData, "FirstName", escapeText(trans.first));
            transactionData = Utility.replaceDataTag(transactionData, "MiddleName", escapeText(trans.middle));
            transactionData = Utility.replaceDataTag(transactionData, "LastName", escapeText(trans.last));
            transactionData = Utility.replaceDataTag(transactionData, "ContactName", escapeText(trans.contact));
            transactionData = Utility.replaceDataTag(transactionData, "Address1", escapeText(trans.address1));
            transactionData = Utility.replaceDataTag(transactionData, "Address2", escapeText(trans.address2));
            transactionData = Utility.replaceDataTag(transactionData, "Address3", escapeText(trans.address3));
            transactionData = Utility.replaceDataTag(transactionData, "Phone", escapeText(trans.phone));
            transactionData = Utility.replaceDataTag(transactionData, "Fax", escapeText(trans.fax));
            transactionData = Utility.replaceDataTag(transactionData, "Email", escapeText(trans.email));            
            lineItemCount = trans.lineItems.size();
            lineItemData = "";
            // Both subtotals restart at zero for each transaction before its line items are
            // summed.
            nontaxableTotal = taxableTotal = 0;
            // Quantity, price and extension colors start as positive and are replaced for each
            // line item by the branch chosen below.
            String c1 = positiveColor, c2 = positiveColor, c3 = positiveColor;
            for (int n = 0; n < lineItemCount; n++)
            {
                lineItem = (LineItem)trans.lineItems.get(n);
                itemCode = Utility.replaceDataTag(lineItemsBlock, "ItemCode", escapeText(lineItem.itemId));
                itemDescription = Utility.replaceDataTag(itemCode, "ItemDescription", escapeText(lineItem.itemDescription));
                // An empty serial number blanks the tag; otherwise it renders as "&emsp;(Serial #:
                // X)", where the label comes from core.getLiteral and X is the escaped serial.
                if (lineItem.serialNumber.isEmpty())
                {
                    itemDescription = Utility.replaceDataTag(itemDescription, "SerialNumber", "");
                }
                else
                {
                    itemDescription = Utility.replaceDataTag(itemDescription, "SerialNumber",
                        "&emsp;(" + core.getLiteral("Serial #") +
                        ": " + escapeText(lineItem.serialNumber) + ")");
                }
                itemDescription = Utility.replaceDataTag(itemDescription, "Price",
                    price.format(lineItem.price));
                itemDescription = Utility.replaceDataTag(itemDescription, "Quantity",
                    quantity.format(lineItem.quantity));
                itemDescription = Utility.replaceDataTag(itemDescription, "Extention",
                    currency.format(lineItem.total));
                itemDescription = Utility.replaceDataTag(itemDescription, "List",
                    price.format(lineItem.list));
                itemDescription = Utility.replaceDataTag(itemDescription, "OriginalPice",
                    price.format(lineItem.originalPrice));
                itemDescription = Utility.replaceDataTag(itemDescription, "Cost",
                    price.format(lineItem.cost));
                if (lineItem.taxable)
                {
                    itemDescription = Utility.replaceDataTag(itemDescription, "Taxable", taxableText);
                }
                else
                {
                    itemDescription = Utility.replaceDataTag(itemDescription, "Taxable", nontaxableText);
                }
                itemDescription = Utility.replaceDataTag(itemDescription, "User", escapeText(lineItem.userId));
                itemDescription = Utility.replaceDataTag(itemDescription, "ItemType", escapeText(lineItem.itemType));
                itemDescription = Utility.replaceDataTag(itemDescription, "VatTax1", currency.format(lineItem.vatTax1));
                itemDescription = Utility.replaceDataTag(itemDescription, "VatTax2", currency.format(lineItem.vatTax2));
                itemDescription = Utility.replaceDataTag(itemDescription, "VatGross", currency.format(lineItem.vatGross));
                // Unit price including VAT is vatGross divided by quantity, for example 12.00 / 3
                // gives 4.00. A zero quantity yields an empty string instead of dividing by zero.
                itemDescription = Utility.replaceDataTag(itemDescription, "PriceVatIncluded",
                lineItem.quantity != 0 ? currency.format(lineItem.vatGross / lineItem.quantity) : "");
                itemDescription = Utility.replaceDataTag(itemDescription, "SerialNumber", escapeText(lineItem.serialNumber));
                itemDescription = Utility.replaceDataTag(itemDescription, "CarryOut", lineItem.carryOut ? "Carry Out" : "");
                itemDescription = Utility.replaceDataTag(itemDescription, "CompReason", escapeText(lineItem.compReason));
                itemDescription = Utility.replaceDataTag(itemDescription, "CompAmount", currency.format(lineItem.compAmount));
                // A price changed below the original uses the discount color, and a price changed
                // above it uses the increase color. Both cases need a non-blank changedPrice, and
                // in both the quantity keeps the positive color. For example, original 10.00,
                // price 8.00 and changedPrice "8" pick discountColor for price and extension.
                if (lineItem.originalPrice > lineItem.price &&
                    lineItem.changedPrice.trim().length() > 0)
                {
                    c1 = positiveColor;
                    c2 = discountColor;
                    c3 = c2;
                    itemDescription = Utility.replaceDataTag(itemDescription, "XmlExtentionColor", "discountColor");
                }
                else if (lineItem.originalPrice < lineItem.price &&
                    lineItem.changedPrice.trim().length() > 0)                
                {
                    c1 = positiveColor;
                    c2 = increaseColor;
                    c3 = c2;
                    itemDescription = Utility.replaceDataTag(itemDescription, "XmlExtentionColor", "increaseColor");
                }
                else if (lineItem.quantity < -.001)
                {
                    c1 = negativeColor;
                    c2 = negativeColor;
                    c3 = c2;
                    itemDescription = Utility.replaceDataTag(itemDescription, "XmlExtentionColor", "negativeColor");
                }
                else
                {
                    c1 = positiveColor;
                    c2 = positiveColor;
                    c3 = c2;
                    itemDescription = Utility.replaceDataTag(itemDescription, "XmlExtentionColor", "positiveColor");                    
                }
                itemDescription = Utility.replaceDataTag(itemDescription, "QuantityColor", c1);
                itemDescription = Utility.replaceDataTag(itemDescription, "PriceColor", c2);
                itemDescription = Utility.replaceDataTag(itemDescription, "ExtentionColor", c3);
                if (c3.equals(positiveColor))
                {
                    itemDescription = Utility.replaceDataTag(itemDescription, "XmlExtentionColor", "positiveColor");
                }
                else
                {
                    itemDescription = Utility.replaceDataTag(itemDescription, "XmlExtentionColor", "negativeColor");                                    
                }
                lineItemData = lineItemData + itemDescription;
                // The item's total goes to exactly one subtotal, chosen by its taxable flag.
                if (lineItem.taxable)
                {
                    taxableTotal = taxableTotal + lineItem.total;
                }
                else
                {
                    nontaxableTotal = nontaxableTotal + lineItem.total;
                }
            }        
            transactionData = Utility.replaceBlock(transactionData, "LineItemsBlock", lineItemData);
            tenderCount = trans.tendering.size();
            tenderData = "";
            for (int n = 0; n < tenderCount; n++)
            {
                tender = (Tender)trans.tendering.get(n);
                // Tags are filled from the innermost call outward: code first, then description,
                // amount, approval and reference, one copy of the tendering block per tender.
                tenderData = tenderData +
                    Utility.replaceDataTag(Utility.replaceDataTag(Utility.replaceDataTag(
                    Utility.replaceDataTag(Utility.replaceDataTag(tenderingBlock,
                    "TenderCode", escapeText(tender.code)),
                    "TenderDescription", escapeText(tender.description)),
                    "TenderAmount", currency.format(tender.amount)),
                    "TenderApproval", escapeText(tender.approval)),
                    "TenderReference", escapeText(tender.reference));
            }        
            transactionData = Utility.replaceBlock(transactionData, "TenderingBlock", tenderData);            
            taxCount = trans.taxes.size();
            taxData = "";
            // Reset per transaction so each transaction's TaxTotal covers only its own taxes.
            taxTotal = 0;
            for (int n = 0; n < taxCount; n++)
            {
                tax = (Taxes)trans.taxes.get(n);
                taxData += Utility.replaceDataTag(Utility.replaceDataTag(taxesBlock, 
                    "TaxAuthorityCode", escapeText(tax.authority)), 
                    "TaxAmount", currency.format(tax.amount));
                taxTotal += tax.amount;
            }        
            // Report totals are built by adding each transaction's subtotals once, after all its
            // line items and taxes have been summed.
            reportTaxableTotal += taxableTotal;
            reportNontaxableTotal += nontaxableTotal;
            reportTaxTotal += taxTotal;
            transactionData = Utility.replaceDataTag(transactionData, "TaxesBlock", taxData);
            transactionData = Utility.replaceDataTag(transactionData, "TaxableTotal", currency.format(taxableTotal));
            transactionData = Utility.replaceDataTag(transactionData, "NontaxableTotal", currency.format(nontaxableTotal));
            transactionData = Utility.replaceDataTag(transactionData, "TaxTotal", currency.format(taxTotal));
            // The shown total is rebuilt from the line and tax sums rather than read from
            // trans.total. For example, taxable 100.00, nontaxable 20.00 and tax 8.00 give 128.00.
            transactionData = Utility.replaceDataTag(transactionData, "TransactionTotal",
                currency.format(taxableTotal + nontaxableTotal + taxTotal));
            // Only this color uses trans.total, with a -0.0001 threshold so values that round to
            // zero show as positive.
            transactionData = Utility.replaceDataTag(transactionData, "TransactionColor",
                trans.total < -.0001 ? negativeColor : positiveColor);
            // In export mode each transaction is appended to the file as soon as it is built, so
            // output grows in the sorted order that loadData produced.
            if (!export)
            {
                core.getWebServer().sendHtmlResponse(socket, transactionData, false, false);
            }
            else
            {
                core.getWebServer().writeFileAppend(reportFileName, transactionData);
            }        
        }        
        // The footer gets the report-wide sums, and ReportTotal adds the three, the same way as
        // TransactionTotal.
        footerBlock = Utility.replaceDataTag(footerBlock, "ReportTaxableTotal", currency.format(reportTaxableTotal));
        footerBlock = Utility.replaceDataTag(footerBlock, "ReportNontaxableTotal", currency.format(reportNontaxableTotal));
        footerBlock = Utility.replaceDataTag(footerBlock, "ReportTaxTotal", currency.format(reportTaxTotal));
        footerBlock = Utility.replaceDataTag(footerBlock, "ReportTotal",
            currency.format(reportTaxableTotal + reportNontaxableTotal + reportTaxTotal));        
        // The Errors tag is always left empty in this report.
        footerBlock = Utility.replaceDataTag(footerBlock, "Errors", "");
        if (!export)
        {
            core.getWebServer().sendHtmlResponse(socket, footerBlock, false, true);
        }
        else
        {
            core.getWebServer().writeFileAppend(reportFileName, footerBlock);
        }
        // True means the header, every transaction and the footer were all emitted.
        return true;        
    }    

    /**
     * Escapes &, <, >, double and single quotes as entities, for example "A&B <x>" becomes
     * "A&amp;B &lt;x&gt;". A null value is returned as null rather than as an empty string.
     */
    private static String escapeText(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            switch (ch)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
