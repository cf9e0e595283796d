/*
 * Reports the loyalty program's buy and reward rules and each customer's accumulated loyalty
 * purchases. loadData gathers the program, the item types, the buy and reward type names parsed
 * from the program, every loyalty purchase record and the customer list; setByReset and setByDates
 * do nothing. getReportHtml returns false when there is no program; otherwise it fills the program
 * fields and renders one block per purchase record, finding the customer's contact by a
 * case-insensitive code match. In export mode the filled template is only written to an .xml file;
 * otherwise it is also sent over the socket and written as .html.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Customer;
import QuasaLix.ItemType;
import QuasaLix.LoyaltyProg;
import QuasaLix.LoyaltyPurchase;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Requires loadData before getReportHtml, since the report reads the program and type lists that
 * loadData sets.
 */
public class Loyalty implements ReportObject
{
    static final String template = "loyalty";

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    String html = "";
    boolean export = false;
    String reportFileName = "";
    /**
     * Null when core returns no program, in which case getReportHtml returns false and no file is
     * written.
     */
    LoyaltyProg loyaltyProgram = null;
    /**
     * Type names parsed from the program's buy and reward type data; they stay null when there is
     * no program.
     */
    ArrayList buyTypes = null;
    /**
     * Each of the two item-type lists receives every ItemType from core.getAllItemTypes, in the
     * same order.
     */
    ArrayList buyItemTypes = null;
    ArrayList rewardTypes = null;
    ArrayList rewardItemTypes = null;
    Vector customerPurchases = null;
    Vector customers = null;

    public Loyalty() {}

    @Override
    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }

    @Override
    public String getReportFileName()
    {
        return reportFileName;
    }

    @Override
    public void setByReset(Reset reset)
    {

    }

    @Override
    public void setByDates(Timestamp from, Timestamp thru)
    {

    }

    @Override
    public void loadData()
    {
        companyInfo = core.getReceiptPrintSetup();
        loyaltyProgram = core.getLoyaltyProgram();
        buyItemTypes = new ArrayList();
        rewardItemTypes = new ArrayList();

        Vector itemTypes = core.getAllItemTypes();
        ItemType type;
        int ii;

        int count = itemTypes.size();
        for (ii = 0; ii < count; ii++)
        {
            type = (ItemType)itemTypes.get(ii);
            // The same ItemType object goes into both lists on each pass.
            buyItemTypes.add(type);
            type = (ItemType)itemTypes.get(ii);
            rewardItemTypes.add(type);
        }

        if (loyaltyProgram != null)
        {
            // Both lists are recreated on each load, so names never pile up across calls; a null
            // type string leaves its list empty.
            buyTypes = new ArrayList();
            if (loyaltyProgram.buyTypes != null)
            {
               // Collects the "Type" elements from the stored buy type string; reward types below
               // are parsed the same way.
               Vector list = Utility.getElementList("Type", loyaltyProgram.buyTypes);
               count = list.size();
               for (ii = 0; ii < count; ii++)
                   buyTypes.add(list.get(ii));
            }
            rewardTypes = new ArrayList();
            if (loyaltyProgram.rewardTypes != null)
            {
               Vector list = Utility.getElementList("Type", loyaltyProgram.rewardTypes);
               count = list.size();
               for (ii = 0; ii < count; ii++)
                   rewardTypes.add(list.get(ii));
            }
        }

        // Every customer's loyalty purchase record is loaded, with no filter applied.
        customerPurchases = core.getAllCustomerLoyaltyPurchases();
        customers = core.getCustomers();
    }

    @Override
    public boolean getReportHtml()
    {
        String dateFormatStr, currencyFormatStr, priceFormatStr, quantityFormatStr, percentFormatStr,
               loyaltyBlock, out, buyTypesStr, rewardTypesStr, name;
        SimpleDateFormat sdFormat;
        DecimalFormat currencyFormat, priceFormat, quantityFormat, percentFormat;
        Customer customer;
        LoyaltyPurchase purchase;
        int ii, jj, count, customerCount = 0, customersSize;

        // This check must come before buyTypes and rewardTypes are read, since both stay null
        // without a program.
        if (loyaltyProgram == null)
           return false;

        if (export)
           html = core.getWebServer().getTemplateHtml(template + ".tml");
        else
           html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        if (html == null)
           return false;

        if (export)
        {
           String reportStylesXml = core.getWebServer().getReportStylesXml();
           html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesXml);
        }

        SimpleDateFormat sdf = new SimpleDateFormat(core.getWebServer().getDateFormat());
        html = Utility.replaceDataTag(html, "DateRun", sdf.format(new Date()));

        loyaltyBlock = Utility.getDataBlockContents("LoyaltyBlock", html);

        // Each pattern block is read and then blanked so its text does not appear in the output.
        dateFormatStr = Utility.getDataBlockContents("DateFormat", html);
        html = Utility.replaceBlock(html, "DateFormat", "");
        currencyFormatStr = Utility.getDataBlockContents("CurrencyFormat", html);
        html = Utility.replaceBlock(html, "CurrencyFormat", "");
        percentFormatStr = Utility.getDataBlockContents("PercentFormat", html);
        html = Utility.replaceBlock(html, "PercentFormat", "");
        quantityFormatStr = Utility.getDataBlockContents("QuantityFormat", html);
        html = Utility.replaceBlock(html, "QuantityFormat", "");
        priceFormatStr = Utility.getDataBlockContents("PriceFormat", html);
        html = Utility.replaceBlock(html, "PriceFormat", "");

        sdFormat = new SimpleDateFormat(dateFormatStr);
        currencyFormat = new DecimalFormat(currencyFormatStr);
        priceFormat = new DecimalFormat(priceFormatStr);
        quantityFormat = new DecimalFormat(quantityFormatStr);
        percentFormat = new DecimalFormat(percentFormatStr);

        if (companyInfo != null)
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

        StringBuilder out2 = new StringBuilder();

        // A buy quantity above 0.001 marks a quantity-based program: 10 fills ProgramBuyQuantity
        // and blanks ProgramBuyTotal, while 0 shows buyTotal and blanks the quantity; the small
        // margin keeps tiny float values from counting as a quantity.
        if (loyaltyProgram.buyQuantity > 0.001d)
        {
           html = Utility.replaceDataTag(html, "ProgramBuyQuantity", quantityFormat.format(loyaltyProgram.buyQuantity));
           html = Utility.replaceDataTag(html, "ProgramBuyTotal", "");
        }
        else
        {
           html = Utility.replaceDataTag(html, "ProgramBuyTotal", priceFormat.format(loyaltyProgram.buyTotal));
           html = Utility.replaceDataTag(html, "ProgramBuyQuantity", "");
        }
        count = buyTypes.size();
        buyTypesStr = "";
        // Every name is followed by its separator, ", " in export and "</BR>" otherwise, e.g.
        // export of ["A","B"] gives "A, B, ".
        for (ii = 0; ii < count; ii++)
        {
            name = (String)buyTypes.get(ii);
            
            if (export)
               buyTypesStr += name + ", ";
            else
               buyTypesStr += name + "</BR>";
        }

        count = rewardTypes.size();
        rewardTypesStr = "";
        for (ii = 0; ii < count; ii++)
        {
            name = (String)rewardTypes.get(ii);
            
            if (export)
               rewardTypesStr += name + ", ";
            else
               rewardTypesStr += name + "</BR>";
        }

        html = Utility.replaceDataTag(html, "ProgramBuyTypes", buyTypesStr);
        html = Utility.replaceDataTag(html, "ProgramRewardTypes", rewardTypesStr);

        // customerCount counts the rows actually rendered; if either list is null no rows are
        // rendered and LoyaltyCount shows 0.
        count = 0;
        if (customerPurchases != null && customers != null)
        {
           customersSize = customers.size();
           count = customerPurchases.size();
           for (ii = 0; ii < count; ii++)
           {
               purchase = (LoyaltyPurchase)customerPurchases.get(ii);
               name = "Customer Not Found";
               // Linear search per purchase with a case-insensitive code match, so "c100" matches
               // "C100"; the first match wins, and no match leaves "Customer Not Found".
               for (jj = 0; jj < customersSize; jj++)
               {
                   customer = (Customer)customers.get(jj);
                   if (customer.code.equalsIgnoreCase(purchase.customerCode))
                   {
                       name = customer.contact;
                       break;
                   }
               }
               // A copy of the block is filled for each purchase record, so a customer with
               // several records gets several rows.
               out = loyaltyBlock;
               out = Utility.replaceDataTag(out, "CustomerCode", purchase.customerCode);
               out = Utility.replaceDataTag(out, "CustomerContact", name);
               out = Utility.replaceDataTag(out, "CustomerQuantity", quantityFormat.format(purchase.purchasedQuantity));
               out = Utility.replaceDataTag(out, "CustomerTotal", priceFormat.format(purchase.purchasedTotal));
               out = Utility.replaceDataTag(out, "CustomerLastReward", purchase.lastReward);
               out2.append(out);
               customerCount++;
           }
        }

        html = Utility.replaceDataTag(html, "LoyaltyCount", customerCount + "");
        // The joined rows replace LoyaltyBlock, so an empty purchase list leaves the block empty.
        html = Utility.replaceBlock(html, "LoyaltyBlock", out2.toString());

        html = Utility.replaceDataTag(html, "Errors", "");
        if (!export)
           core.getWebServer().sendHtmlResponse(socket, html, true, true);

        if (export)
           reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        else
           reportFileName = core.getWebServer().getReportPath() + template + ".html";

        try
        {
            // A write failure goes to core.raiseException and the method still returns true.
            Utility.writeXml(reportFileName, html);
        }
        catch (IOException e)
        {
            core.raiseException(e);
        }

        return true;
    }

}
