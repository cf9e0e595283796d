/*
 * Builds an HTML signature receipt for one order and one of its tenders from the signature_receipt
 * template and sends it over the socket as a single response. Callers must call initialize and
 * loadData and set the order, tender and signature file name before getReportHtml. getReportHtml
 * then fills the company, receipt, payment, tip, total and signature tags in that order and strips
 * the template's format blocks. Exactly one of the customer account and credit card blocks is
 * kept, chosen by the tender's type and status. Nothing in this class assigns reportFileName, so
 * getReportFileName returns the empty string.
 */
package QuameNix;

import MilaRa.ServerCore;
import MilaRa.SignatureReceiptBase;
import MilaRa.Utility;

import QuasaLix.Order;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Tender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignatureReceipt implements SignatureReceiptBase {

    /**
     * Base template name, with ".tmpl" appended when the template is loaded.
     */
    static final String template = "signature_receipt";

    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    Order order = null;
    Tender tender = null;
    String signatureFileName = "";

    /**
     * Holds the template text while tags and blocks are replaced one after another; it is sent
     * as-is once every replacement is done.
     */
    String html = "";
    boolean export = false;
    String reportFileName = "";

    public SignatureReceipt() {

    }

    /**
     * Both loadData and getReportHtml dereference core, so initialize must run first.
     */
    public void initialize(ServerCore core, Socket socket, boolean export) {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }


    public void setByDates(Timestamp startDateTime, Timestamp endDateTime) {
        //not used - does not apply to receipt
    }


    public void setByReset(Reset r) {
        //not used - does not apply to receipt
    }

    public String getReportFileName() {
        return reportFileName;
    }

    /**
     * getReportHtml reads companyInfo fields without a null check, so loadData must run before it.
     */
    public void loadData() {
        companyInfo = this.core.getReceiptPrintSetup();
    }


    public void setSelectedOrder(Order order) {
        this.order = order;
    }


    public void setSelectedTender(Tender tender) {
        this.tender = tender;
    }

    public void setSignatureFileName(String file) {
        this.signatureFileName = file;

    }

    /**
     * Returns false without sending anything when the order or tender is unset or the template
     * cannot be loaded. Otherwise it sends the finished page and returns true. The cast on core
     * runs before those checks, so core must be set even on the false paths.
     */
    public boolean getReportHtml() {
        ZenveRelWebServerNew webServer = (ZenveRelWebServerNew)core.getWebServer();

        if (order == null || tender == null) {
            return false;
        }

        html = webServer.getTemplateHtml(template + ".tmpl");

        if (html == null) {
            //failed to open template
            return false;
        }

        // Relative image directory (user dir, ZenveRelHtmlNew, img), later prefixed with the
        // external storage directory to find the signature bitmap.
        String imageDir = webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "img" + webServer.getPathSeparator();

        //Get the web server's date format and create a DateFormat object using this format
        SimpleDateFormat df = new SimpleDateFormat(webServer.getDateFormat());
        // DateRun uses the web server's date pattern. df is reassigned just below to the
        // template's DateFormat pattern, which then formats ReceiptDateTime.
        String dateStr = df.format(new Date());
        html = Utility.replaceDataTag(html, "DateRun", dateStr);

        //Read the date and currency formats from the template
        String blockFormat = Utility.getDataBlockContents("DateFormat", html);
        df = new SimpleDateFormat(blockFormat);

        blockFormat = Utility.getDataBlockContents("CurrencyFormat", html);
        // The template's CurrencyFormat pattern formats the subtotal, tip and total.
        DecimalFormat cf = new DecimalFormat(blockFormat);

        //Fill in Company Information Fields
        html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
        html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
        html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
        html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
        html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
        html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);

        //Fill in Receipt information fields
        html = Utility.replaceDataTag(html, "ReceiptDateTime", df.format(order.dateInvoiced));
        html = Utility.replaceDataTag(html, "TransactionNumber", String.valueOf(order.orderNumber));
        html = Utility.replaceDataTag(html, "Server", order.user);

        String dataBlock;

        // Tender type A with any status other than V fills the customer account block from
        // order.customer and removes the card block. Every other tender fills the card block and
        // removes the account block.
        if (tender.type.equalsIgnoreCase("A") && !tender.status.equalsIgnoreCase("V")) {
           //get customer account data block
           dataBlock = Utility.getDataBlockContents("CustomerAccountBlock", html);
           //Fill in customer account information fields
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCompany", order.customer.companyName);
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerAddress1", order.customer.address1);
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerAddress2", order.customer.address2);
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCity", order.customer.city);
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerState", order.customer.state);
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerZip", order.customer.zip);
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerCountry", order.customer.country);
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerPhone", order.customer.phone);
           dataBlock = Utility.replaceDataTag(dataBlock, "AccountNumber", order.customer.code);
           dataBlock = Utility.replaceDataTag(dataBlock, "CustomerName", order.customer.first + " " + order.customer.last);
           dataBlock = Utility.replaceDataTag(dataBlock, "AccountType", tender.description);
           //Replace Data Block
           html = Utility.replaceBlock(html, "CustomerAccountBlock", dataBlock);
           //Delete the unused CreditCardBlock
           html = Utility.replaceBlock(html, "CreditCardBlock", "");
        }
        else {
           //get credit card data block
           dataBlock = Utility.getDataBlockContents("CreditCardBlock", html);
           //Fill in card information fields
           dataBlock = Utility.replaceDataTag(dataBlock, "CardHolder", tender.cardHolder);
           dataBlock = Utility.replaceDataTag(dataBlock, "TenderDescription", tender.description);

           // Worked examples: "XXXXXXXX1234" loses its leading X's and becomes "1234".
           // "000012345678" strips to "12345678", which is still longer than 4, so the last four
           // of the original, "5678", are shown. "XXXX0000" skips stripping and shows "0000". A
           // number of four characters or fewer is shown unchanged.
           String shownCardNumber = tender.cardNumber;
           if (tender.cardNumber.length() > 4) {
               if (!shownCardNumber.substring(shownCardNumber.length() - 4).equals("0000")) {
                   //unless the last 4 digits are 0000, strip leading 0, X and Z
                   while(shownCardNumber.length() > 0 && (shownCardNumber.charAt(0) == '0' || shownCardNumber.charAt(0) == 'X' || shownCardNumber.charAt(0) == 'Z'))
                   {
                       shownCardNumber = shownCardNumber.substring(1);
                   }
               }

               if (shownCardNumber.length() > 4) {
                   //if resulting value is still > 4, take last 4 characters only
                   shownCardNumber = tender.cardNumber.substring(tender.cardNumber.length() - 4);
               }
           }

           dataBlock = Utility.replaceDataTag(dataBlock, "TenderCardNumber", shownCardNumber);
           dataBlock = Utility.replaceDataTag(dataBlock, "TenderCardExpire", tender.cardExpiry);
           dataBlock = Utility.replaceDataTag(dataBlock, "TenderReference", tender.reference);
           dataBlock = Utility.replaceDataTag(dataBlock, "TenderCardAuthorization", tender.approval);

           //Replace Data Block
           html = Utility.replaceBlock(html, "CreditCardBlock", dataBlock);

           //Delete the unused CustomerAccountBlock
           html = Utility.replaceBlock(html, "CustomerAccountBlock", "");
        }

        // The TipBlock contents are read here so the block can either be filled or replaced with
        // an empty string below.
        dataBlock = Utility.getDataBlockContents("TipBlock", html);

        double tenderTipAmount = 0;
        Tender tndr = null;
        // Sums every tendering whose status is T (case-insensitive) and whose masterId equals this
        // tender's id, negating each amount. For example, a tip entry of -2.50 adds 2.50.
        for (int i = 0, iEnd = order.tenderings.size(); i < iEnd; i++) {
            tndr = (Tender)order.tenderings.get(i);
            if (tndr.status.compareToIgnoreCase("T") == 0 && tndr.masterId == tender.id) {
                //multiply amount by -1.0 so data is positive
                tenderTipAmount += tndr.amount * -1.0;
            }
        }

        // Any sum within 0.001 of zero counts as no tip, and the whole TipBlock is removed.
        // Otherwise the block shows the tender amount as subtotal plus the tip.
        if (tenderTipAmount < -.001 || tenderTipAmount > .001) {
            //Fill in tip information fields
            dataBlock = Utility.replaceDataTag(dataBlock, "SubtotalAmount", "" + cf.format(tender.amount));
            dataBlock = Utility.replaceDataTag(dataBlock, "TipAmount", "" + cf.format(tenderTipAmount));
            html = Utility.replaceBlock(html, "TipBlock", dataBlock);
        }
        else {
            html = Utility.replaceBlock(html, "TipBlock", "");
        }

        //Set total amount after tip is calculated
        html = Utility.replaceDataTag(html, "TotalAmount", cf.format(tender.amount + tenderTipAmount));

        //Set signature file name
        try {
            // Appending the current time in milliseconds makes the image URL differ on every
            // render, so a previously fetched signature image is not reused.
            html = Utility.replaceDataTag(html, "SignatureFileName", "img" + webServer.getPathSeparator() + signatureFileName + "?" + System.currentTimeMillis());

            String imgFileName = imageDir + signatureFileName;
            File sdcard = Environment.getExternalStorageDirectory();

            // The full path concatenates the external storage directory, the image directory and
            // the signature file name.
            File file = new File(sdcard  + imgFileName);

            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), bmpOptions);

            // Integer division scales the bitmap to a third of its size. For example, 600x150
            // becomes 200x50.
            html = Utility.replaceDataTag(html, "SignatureWidth", "" + bm.getWidth() / 3);
            html = Utility.replaceDataTag(html, "SignatureHeight", "" + bm.getHeight() / 3);
        }
        catch (Exception e) {
             // Reached when decodeFile cannot decode the file and returns null, so getWidth
             // throws, or on any other failure. The size tags are blanked, while the
             // SignatureFileName tag set above stays.
             html = Utility.replaceDataTag(html, "EncodedSignature", "");
             html = Utility.replaceDataTag(html, "SignatureWidth", "");
             html = Utility.replaceDataTag(html, "SignatureHeight", "");
        }

        // The format blocks are removed only after every value has been formatted, so the pattern
        // text never reaches the output.
        html = Utility.replaceBlock(html, "DateFormat", "");
        html = Utility.replaceBlock(html, "CurrencyFormat", "");

        //clear out unused errors tag, if any exists
        html = Utility.replaceDataTag(html, "Errors", "");

        // The whole page goes out in one call with both flags true. StockItems sets these flags
        // separately on its first and last chunks.
        webServer.sendHtmlResponse(socket, html, true, true);


        return true;
    }

}
