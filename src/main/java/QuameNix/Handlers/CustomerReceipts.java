/*
 * Serves the receipt setup page: each instance handles one request, built from the server, core,
 * client socket, request path and parameter table. handle decrypts and checks the posted password
 * first, then loads the receipt setup from the core into receiptSetup, which both the save and
 * render steps read. A submitAction of saveData copies posted fields into that setup and stores it
 * through the core, and sendTestEmail asks the core to send a test message. Both of these reply
 * with a bare message. Any other request gets the filled HTML template, with the password
 * encrypted again into its Password tag, the same form in which the password parameter is read.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ReceiptPrintSetup;

import java.net.Socket;
import java.util.Hashtable;

public class CustomerReceipts
{
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;
    
    /**
     * Null until handle loads it from the core; saveCustomerReceipts does nothing while it is
     * null.
     */
    ReceiptPrintSetup receiptSetup = null;
    
    public CustomerReceipts(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle()
    {   
        // The password arrives encrypted. It is decrypted once here, and the plain form is used
        // both for the check and for encrypting it again into the page.
        String encryptPassword = (String) parameters.get("password");
        String password = webServer.decryptData(encryptPassword);

        if(webServer.validPassword(password))
        {
            receiptSetup = core.getReceiptPrintSetup();

            String action = (String) parameters.get("submitAction");
            // Defaults to "Success", so a page load without a recognised action shows "Success" in
            // the ErrorMessage tag. The test-email branch keeps it unless the address check or the
            // send fails.
            String msg = "Success";
            
            if(action != null)
            {
                // Actions are compared ignoring case, so "SAVEDATA" also saves.
                if(action.equalsIgnoreCase("saveData"))
                {
                    // saveCustomerReceipts returns "" on every path, so the reply to a save is an
                    // empty body, not the page.
                    msg = saveCustomerReceipts(parameters);

                    webServer.sendResponse(socket, msg);

                    return;
                }
                else if(action.equalsIgnoreCase("sendTestEmail"))
                {
                    String destinationEmailAddress = (String) parameters.get("testEmailAddr");

                    if(destinationEmailAddress.contains("@") && destinationEmailAddress.contains("."))
                    {
                        // Whitespace is trimmed only for the send; the contains checks above ran
                        // on the untrimmed value.
                        String emailResults = core.emailTestSetup(destinationEmailAddress.trim());   
                        // Success is recognised only by this exact reply text, ignoring case. Any
                        // other reply from emailTestSetup replaces msg with the failure literal;
                        // otherwise msg stays "Success".
                        if(!emailResults.equalsIgnoreCase("Test Email Message Sent"))
                        {
                            msg = core.getLiteral("Test Email Failed");
                        }
                    }
                    else
                    {
                        msg = core.getLiteral("Invalid test email address");
                    }

                    webServer.sendResponse(socket, msg);

                    return;
                }
            }  
            
            // Reached when submitAction is missing or unrecognised, because both recognised
            // actions return early.
            String html = getCustomerReceiptsHtml();
            // Password is filled before ErrorMessage, and both are filled after the template's own
            // tags are replaced.
            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));            
            html = Utility.replaceDataTag(html, "ErrorMessage", msg);
            webServer.sendResponse(socket, html);
            return;
        }
        else
        {
            // A failed check sends only the invalid-login page; nothing is loaded, saved or
            // rendered.
            webServer.sendInvalidLoginPage(socket);
        }
        
    }

    /**
     * Fills the template at userDir/ZenveRelHtml plus path. Free-text values are escaped before
     * insertion because they land in HTML text or quoted attributes. Each Yes/No tag pair gets
     * exactly one "checked", so one radio of every pair is selected. receiptSetup must already be
     * loaded.
     */
    private String getCustomerReceiptsHtml()
    {
        // path is appended straight after "ZenveRelHtml" with no separator, so it must begin
        // with its own separator.
        String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        html = Utility.replaceDataTag(html, "CoName", escapeHtml(receiptSetup.companyName));
        html = Utility.replaceDataTag(html, "CoAdd1", escapeHtml(receiptSetup.companyAddress1));
        html = Utility.replaceDataTag(html, "CoAdd2", escapeHtml(receiptSetup.companyAddress2));
        html = Utility.replaceDataTag(html, "CoCity", escapeHtml(receiptSetup.companyCity));
        html = Utility.replaceDataTag(html, "CoState", escapeHtml(receiptSetup.companyState));
        html = Utility.replaceDataTag(html, "CoZip", escapeHtml(receiptSetup.companyZip));
        html = Utility.replaceDataTag(html, "CoPhone", escapeHtml(receiptSetup.companyPhone));
        html = Utility.replaceDataTag(html, "CoFax", escapeHtml(receiptSetup.companyFax));
        html = Utility.replaceDataTag(html, "CoEmail", escapeHtml(receiptSetup.companyEmail));
        html = Utility.replaceDataTag(html, "InvMsg", escapeHtml(receiptSetup.invoiceMessage));
        html = Utility.replaceDataTag(html, "SavingsMsg", escapeHtml(receiptSetup.savingsMessage));

        if(receiptSetup.receiptEmailFlag)
        {
            html = Utility.replaceDataTag(html, "emailYesChecked", "checked");
            html = Utility.replaceDataTag(html, "emailNoChecked", "");            
        }
        else
        {
            html = Utility.replaceDataTag(html, "emailYesChecked", "");
            html = Utility.replaceDataTag(html, "emailNoChecked", "checked");            
        }
        html = Utility.replaceDataTag(html, "EmailSMTPServer", escapeHtml(receiptSetup.receiptEmailSMTPServer));
        html = Utility.replaceDataTag(html, "EmailSMTPPort", escapeHtml(receiptSetup.receiptEmailSMTPPort));
        html = Utility.replaceDataTag(html, "EmailAccount", escapeHtml(receiptSetup.receiptEmailAccount));
        html = Utility.replaceDataTag(html, "EmailPassword", escapeHtml(receiptSetup.receiptEmailPassword));        
        html = Utility.replaceDataTag(html, "EmailSubject", escapeHtml(receiptSetup.receiptEmailSubject));

        if(receiptSetup.printCompanyName)
        {
            html = Utility.replaceDataTag(html, "coNameYesChecked", "checked");
            html = Utility.replaceDataTag(html, "coNameNoChecked", "");
        }
        else
        {
            html = Utility.replaceDataTag(html, "coNameYesChecked", "");
            html = Utility.replaceDataTag(html, "coNameNoChecked", "checked");
        }
        
        if(receiptSetup.printCustomerName)
        {
            html = Utility.replaceDataTag(html, "custNameYesChecked", "checked");
            html = Utility.replaceDataTag(html, "custNameNoChecked", "");
        }
        else
        {
            html = Utility.replaceDataTag(html, "custNameYesChecked", "");
            html = Utility.replaceDataTag(html, "custNameNoChecked", "checked");
        }

        if(receiptSetup.printCustomerContact)
        {
            html = Utility.replaceDataTag(html, "custContactYesChecked", "checked");
            html = Utility.replaceDataTag(html, "custContactNoChecked", "");
        }
        else
        {
            html = Utility.replaceDataTag(html, "custContactYesChecked", "");
            html = Utility.replaceDataTag(html, "custContactNoChecked", "checked");
        }

        if(receiptSetup.printCustomerAddress)
        {
            html = Utility.replaceDataTag(html, "custAddrYesChecked", "checked");
            html = Utility.replaceDataTag(html, "custAddrNoChecked", "");
        }
        else
        {
            html = Utility.replaceDataTag(html, "custAddrYesChecked", "");
            html = Utility.replaceDataTag(html, "custAddrNoChecked", "checked");
        }

        if(receiptSetup.printCustomerPhone)
        {
            html = Utility.replaceDataTag(html, "custPhoneYesChecked", "checked");
            html = Utility.replaceDataTag(html, "custPhoneNoChecked", "");
        }
        else
        {
            html = Utility.replaceDataTag(html, "custPhoneYesChecked", "");
            html = Utility.replaceDataTag(html, "custPhoneNoChecked", "checked");
        }

        if(receiptSetup.printSKU)
        {
            html = Utility.replaceDataTag(html, "skuYesChecked", "checked");
            html = Utility.replaceDataTag(html, "skuNoChecked", "");
        }
        else
        {
            html = Utility.replaceDataTag(html, "skuYesChecked", "");
            html = Utility.replaceDataTag(html, "skuNoChecked", "checked");
        }

        // Both option lists cover the values 1 to 4, built in one loop, and the option equal to
        // the stored number is marked selected. For example, receiptCurrencyDecimalNumber 2 yields
        // <option value="2" selected>2</option> among the four. A stored value outside 1 to 4,
        // such as 0, marks no option, so the browser shows the first one.
        StringBuilder decimalNumbers = new StringBuilder();
        StringBuilder qtyDecimalNumbers = new StringBuilder();
        // num < 5 with a start of 1 gives exactly the values 1, 2, 3 and 4.
        for (int num = 1; num < 5; num++)
        {
            decimalNumbers.append("<option value=\"");
            decimalNumbers.append(num + "");
            if(receiptSetup.receiptCurrencyDecimalNumber == num)
            {
                decimalNumbers.append("\" selected>");
            }
            else
            {
                decimalNumbers.append("\">");
            }
            decimalNumbers.append(num + "");
            decimalNumbers.append("</option>");

            qtyDecimalNumbers.append("<option value=\"");
            qtyDecimalNumbers.append(num + "");
            if(receiptSetup.receiptQuantityDecimalNumber==num)
            {
                qtyDecimalNumbers.append("\" selected>");
            }
            else
            {
                qtyDecimalNumbers.append("\">");
            }
            qtyDecimalNumbers.append(num + "");
            qtyDecimalNumbers.append("</option>");
        }
        html = Utility.replaceDataTag(html, "currencyDecimalOptions", decimalNumbers.toString());
        html = Utility.replaceDataTag(html, "quantityDecimalOptions", qtyDecimalNumbers.toString());
        
        
        
        // Each pattern serves as both option value and label, and none holds a character that
        // needs HTML escaping. Matching ignores case, so a stored "mm-dd-yy hh:mm" selects the
        // first entry. A stored format not in this list leaves no option selected.
        String[] dateTimeFormats = {"MM-dd-yy HH:mm", "MM/dd/yy HH:mm", "MMM dd,yyyy hh:mm a",
            "dd-MM-yy HH:mm", "dd-MM-yyyy HH:mm", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm"};
        StringBuilder formats = new StringBuilder();        
        for(int num = 0; num < dateTimeFormats.length; num++)
        {
            formats.append("<option value=\"");
            formats.append(dateTimeFormats[num]);
            if(receiptSetup.receiptDateTimeFormat.equalsIgnoreCase(dateTimeFormats[num]))
            {
                formats.append("\" selected>");
            }
            else
            {
                formats.append("\">");
            }
            formats.append(dateTimeFormats[num]);
            formats.append("</option>");
        }        
        html = Utility.replaceDataTag(html, "dateTimeFormatOptions", formats.toString());

        return html;
    }

    /**
     * Replaces the five characters that are special in HTML text and quoted attributes. For
     * example, Tom's "A&B" becomes Tom&#39;s &quot;A&amp;B&quot;. Null is returned as null, and
     * empty text stays empty.
     */
    private static String escapeHtml(String text)
    {
        if(text == null)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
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
     * Copies posted fields into the shared receiptSetup and then stores the whole object through
     * core.updateReceiptPrintSetup. A text field changes only when its parameter is present, so an
     * absent field keeps its stored value. Each Yes/No flag becomes true only for the value "1"
     * and false for any other value or when absent. Returns "" in every case, including when
     * receiptSetup is null and nothing is saved.
     */
    private String saveCustomerReceipts(Hashtable parameters)
    {
        if(receiptSetup != null)
        {
            String value = (String) parameters.get("CoName");
            
            if(value != null)
            {
                receiptSetup.companyName = value;
            }

            value = (String) parameters.get("CoAdd1");
            
            if(value != null)
            {
                receiptSetup.companyAddress1 = value;
            }
            
            value = (String) parameters.get("CoAdd2");
            
            if(value != null)
            {
                receiptSetup.companyAddress2 = value;
            }
            
            value = (String) parameters.get("CoCity");
            
            if(value != null)
            {
                receiptSetup.companyCity = value;
            }
            
            value = (String) parameters.get("CoState");
            
            if(value != null)
            {
                receiptSetup.companyState = value;
            }
            
            value = (String) parameters.get("CoZip");
            
            if(value != null)
            {
                receiptSetup.companyZip = value;
            }
            
            value = (String) parameters.get("CoPhone");
            
            if(value != null)
            {
                receiptSetup.companyPhone = value;
            }
            
            value = (String) parameters.get("CoFax");
            
            if(value != null)
            {
                receiptSetup.companyFax = value;
            }
            
            value = (String) parameters.get("CoEmail");
            
            if(value != null)
            {
                receiptSetup.companyEmail = value;
            }
            
            value = (String) parameters.get("InvMsg");
            
            if(value != null)
            {
                receiptSetup.invoiceMessage = value;
            }
            
            value = (String) parameters.get("SavingsMsg");
            
            if(value != null)
            {
                receiptSetup.savingsMessage = value;
            }
            
            value = (String) parameters.get("EmailReceipts");
            
            // Radio values are compared as strings: "1" turns the flag on, while "0", "yes" or no
            // value at all turns it off.
            if(value != null && value.equalsIgnoreCase("1"))
            {
                receiptSetup.receiptEmailFlag = true;
            }
            else
            {
                receiptSetup.receiptEmailFlag = false;
            }
            
            value = (String) parameters.get("EmailSMTPServer");
            
            if(value != null)
            {
                receiptSetup.receiptEmailSMTPServer = value;
            }
            
            value = (String) parameters.get("EmailSMTPPort");
            
            if(value != null)
            {
                receiptSetup.receiptEmailSMTPPort = value;
            }
            
            value = (String) parameters.get("EmailAccount");
            
            if(value != null)
            {
                receiptSetup.receiptEmailAccount = value;
            }

            value = (String) parameters.get("EmailPassword");
            
            if(value != null)
            {
                receiptSetup.receiptEmailPassword = value;
            }
            
            value = (String) parameters.get("EmailSubject");
            
            if(value != null)
            {
                receiptSetup.receiptEmailSubject = value;
            }
            
            // The posted name printCustomerCompanyName feeds printCompanyName, which the page
            // shows through the coNameYesChecked and coNameNoChecked tags.
            value = (String) parameters.get("printCustomerCompanyName");
            
            if(value != null && value.equalsIgnoreCase("1"))
            {
                receiptSetup.printCompanyName = true;
            }
            else
            {
                receiptSetup.printCompanyName = false;
            }

            value = (String) parameters.get("printCustomerName");
            
            if(value != null && value.equalsIgnoreCase("1"))
            {
                receiptSetup.printCustomerName = true;
            }
            else
            {
                receiptSetup.printCustomerName = false;
            }

            value = (String) parameters.get("printCustomerContact");
            
            if(value != null && value.equalsIgnoreCase("1"))
            {
                receiptSetup.printCustomerContact = true;
            }
            else
            {
                receiptSetup.printCustomerContact = false;
            }

            value = (String) parameters.get("printCustomerAddress");
            
            if(value != null && value.equalsIgnoreCase("1"))
            {
                receiptSetup.printCustomerAddress = true;
            }
            else
            {
                receiptSetup.printCustomerAddress = false;
            }

            value = (String) parameters.get("printCustomerPhone");
            
            if(value != null && value.equalsIgnoreCase("1"))
            {
                receiptSetup.printCustomerPhone = true;
            }
            else
            {
                receiptSetup.printCustomerPhone = false;
            }

            value = (String) parameters.get("printSKU");
            
            if(value != null && value.equalsIgnoreCase("1"))
            {
                receiptSetup.printSKU = true;
            }
            else
            {
                receiptSetup.printSKU = false;
            }
            
            // Parsed as a decimal integer with no range check, so "6" is stored as 6 even though
            // the page offers only 1 to 4. A value that is not a number throws
            // NumberFormatException out of this method.
            value = (String) parameters.get("currencyDecimals");
            if(value != null)
            {
                receiptSetup.receiptCurrencyDecimalNumber = Integer.valueOf(value);
            }

            value = (String) parameters.get("quantityDecimals");
            if(value != null)
            {
                receiptSetup.receiptQuantityDecimalNumber = Integer.valueOf(value);
            }
            
            // Stored as posted, with no check against the page's list. A value outside that list
            // is saved but selects no option when the page is next rendered.
            value = (String) parameters.get("dateTimeFormat");
            if(value != null)
            {
                receiptSetup.receiptDateTimeFormat = value;
            }            
             
            // Runs only after every field has been copied, so the core receives the finished
            // object in one update.
            core.updateReceiptPrintSetup(receiptSetup);        
            
        }        
        return "";
    }
    
}
