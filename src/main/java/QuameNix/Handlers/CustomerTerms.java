/*
 * Serves the customer terms page. After the encrypted password parameter is decrypted and checked,
 * handle takes the term list from the core into customerTerms, renders one copy of the template's
 * CustomerTermBlock per term, and sends the page with the password encrypted again and an empty
 * ErrorMessage. A failed check sends the invalid-login page instead. The handler only reads terms
 * and passes nothing back to the core.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.CustomerTerm;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

public class CustomerTerms
{
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    POSDataContainer customerTerms = null;

    public CustomerTerms(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle()
    {
        String encryptPassword = (String) parameters.get("password");
        String password = webServer.decryptData(encryptPassword);

        if(webServer.validPassword(password))
        {
            if(customerTerms == null)
            {
               customerTerms = new POSDataContainer();
            }
            else
            {
                customerTerms.clear();
            }
            
            // The field ends up holding whatever core.getCustomerTerms returns.
            // getCustomerTermsHtml reads that field, so this assignment must come before
            // rendering.
            customerTerms = core.getCustomerTerms();           

            String html = getCustomerTermsHtml();
            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
            html = Utility.replaceDataTag(html, "ErrorMessage", "");
            webServer.sendResponse(socket, html);
            return;
        }
        else
        {
            webServer.sendInvalidLoginPage(socket);
        }

    }

    private String getCustomerTermsHtml()
    {
        String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        
        StringBuilder termsList = new StringBuilder();
        
        // The block's inner text is taken once and used as the pattern for every term row.
        // replaceBlock at the end swaps the whole block for the joined rows, so an empty or null
        // list leaves no rows.
        String termsBlock = Utility.getDataBlockContents("CustomerTermBlock", html);

        if(customerTerms != null && !customerTerms.isEmpty())
        {
            int count = customerTerms.size();
            for(int num = 0; num < count; num++)
            {
                CustomerTerm term = (CustomerTerm)customerTerms.get(num);
                // Null entries are skipped and leave no row.
                if(term != null)
                {                   
                    String block = termsBlock;
                    block = Utility.replaceDataTag(block, "terms", escapeHtml(term.terms));
                    
                    // A positive dueDayOfMonth selects day-of-month terms: termDays is blanked and
                    // daysUntilDue is shown as the minimum days. For example, dueDayOfMonth 10
                    // with daysUntilDue 15 fills minimumDays 15 and dueDay 10. Zero or a negative
                    // value uses plain day-count terms, so daysUntilDue 30 fills termDays 30 and
                    // blanks the other two.
                    if(term.dueDayOfMonth > 0)
                    {
                        block = Utility.replaceDataTag(block, "termDays", "");
                        block = Utility.replaceDataTag(block, "minimumDays", term.daysUntilDue + "");
                        block = Utility.replaceDataTag(block, "dueDay", term.dueDayOfMonth + "");
                    }
                    else
                    {                        
                        block = Utility.replaceDataTag(block, "termDays", term.daysUntilDue + "");
                        block = Utility.replaceDataTag(block, "minimumDays", "");
                        block = Utility.replaceDataTag(block, "dueDay", "");
                    }
                    
                    termsList.append(block);
                }
            }
        }
        
        return Utility.replaceBlock(html, "CustomerTermBlock", termsList.toString()); 
    }

    /**
     * Escapes the five HTML-special characters, e.g. "<Net 30>" becomes "&lt;Net 30&gt;". Null is
     * returned unchanged.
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

}
