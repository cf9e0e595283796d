/*
 * Serves the deli scale barcode setup page, which edits the barcode prefix, the item start and
 * length, and a start, length and divisor for either price or weight. handle checks the decrypted
 * password, loads the barcode setup from the core into barCodeInfo, saves a post into it through
 * saveDeliScale when asked, and then renders the template with the current values, any error
 * message and the exitPage flag. A setup is in either price or weight mode. Saving one mode zeroes
 * the other mode's three fields, and rendering picks the radio button from whether all three
 * weight fields are zero.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.BarCodeInfo;

import java.net.Socket;
import java.util.Hashtable;

public class DeliScale
{
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;
    
    /**
     * Loaded from the core on each valid request, before any save or render. saveDeliScale edits
     * this same object and passes it to core.updateBarCodeSetup.
     */
    BarCodeInfo barCodeInfo = null;

    public DeliScale(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * Any non-null "save" parameter triggers a save, whatever its value. exitPage becomes "true"
     * only when a save ran and returned an empty message, which saveDeliScale does unless a used
     * numeric field does not parse, so plain loads send "false". The page is always rendered after
     * any save, so it shows the stored values.
     */
    public void handle()
    {
        String encryptPassword = (String) parameters.get("password");
        String password = webServer.decryptData(encryptPassword);

        if(webServer.validPassword(password))
        {
            barCodeInfo = core.getBarCodeSetup();
    
            String action = (String) parameters.get("save");
            
            String msg = "";
            String exitPage = "false";
            
            if(action != null)
            {
                msg = saveDeliScale(parameters);
                
                if(msg.isEmpty())
                {
                    exitPage = "true";
                }
            }  

            String html = getDeliScaleHtml();
            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));            
            html = Utility.replaceDataTag(html, "ErrorMessage", msg);
            html = Utility.replaceDataTag(html, "exitPage", exitPage);
            
            webServer.sendResponse(socket, html);
            return;
        }
        else
        {
            webServer.sendInvalidLoginPage(socket);
        }
        
    }

    private String getDeliScaleHtml()
    {
        String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        html = Utility.replaceDataTag(html, "BarCodePrefix", escapeHtml(barCodeInfo.prefix));
        // Numbers are written as plain decimal text and need no escaping; only the free-text
        // prefix is escaped.
        html = Utility.replaceDataTag(html, "BarCodeItemStart", barCodeInfo.itemStart + "");
        html = Utility.replaceDataTag(html, "BarCodeItemLength", barCodeInfo.itemLength + "");

        // Three zero weight numbers are taken as price mode, matching saveDeliScale, which zeroes
        // them when price mode is saved. A weight setup saved with start, length and divisor all 0
        // therefore shows as price mode. By contrast, weightStart 5 with weightLength 0 and
        // weightDivisor 0 shows weight mode.
        if(barCodeInfo.weightStart == 0 && barCodeInfo.weightLength == 0 && barCodeInfo.weightDivisor == 0)
        {
            html = Utility.replaceDataTag(html, "priceChecked", "checked");
            html = Utility.replaceDataTag(html, "weightChecked", "");
        }
        else
        {
            html = Utility.replaceDataTag(html, "priceChecked", "");
            html = Utility.replaceDataTag(html, "weightChecked", "checked");            
        }
        
        // Both groups are always filled; the inactive group shows zeros when a save here cleared
        // it.
        html = Utility.replaceDataTag(html, "BarCodePriceStart", barCodeInfo.priceStart + "");
        html = Utility.replaceDataTag(html, "BarCodePriceLength", barCodeInfo.priceLength + "");
        html = Utility.replaceDataTag(html, "BarCodePriceDivisor", barCodeInfo.priceDivisor + "");        
        
        html = Utility.replaceDataTag(html, "BarCodeWeightStart", barCodeInfo.weightStart + "");
        html = Utility.replaceDataTag(html, "BarCodeWeightLength", barCodeInfo.weightLength + "");
        html = Utility.replaceDataTag(html, "BarCodeWeightDivisor", barCodeInfo.weightDivisor + "");         

        return html;
    }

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
     * A BarcodeType of "price", compared case-insensitively, selects price mode. Any other value,
     * including a missing one, selects weight mode. Numeric fields are parsed as decimal integers,
     * and a field missing from the post keeps its previous value. Does nothing when barCodeInfo is
     * null. Returns an error message, changing nothing, when a used numeric field does not parse;
     * otherwise returns "".
     */
    private String saveDeliScale(Hashtable parameters)
    {
        if(barCodeInfo != null)
        {
            String mode = (String) parameters.get("BarcodeType");
            // group follows the same test as the branch below, so validation checks exactly the
            // fields that will be parsed. A BarcodeType of "PRICE" checks BarCodePriceStart,
            // BarCodePriceLength and BarCodePriceDivisor, and any other value checks the three
            // weight fields.
            String group = (mode != null && mode.equalsIgnoreCase("price")) ? "Price" : "Weight";
            // Validation runs before any assignment, so the Integer.valueOf calls below cannot
            // fail on these fields.
            if(!allIntegers(parameters, "BarCodeItemStart", "BarCodeItemLength", "BarCode" + group + "Start", "BarCode" + group + "Length", "BarCode" + group + "Divisor"))
            {
                return core.getLiteral("Please enter whole numbers in the numeric fields.");
            }

            String value = (String) parameters.get("BarCodePrefix");
            
            if(value != null)
            {
                barCodeInfo.prefix = value;
            }
            
            value = (String) parameters.get("BarCodeItemStart");
            
            if(value != null)
            {
                barCodeInfo.itemStart = Integer.valueOf(value);
            }
            
            value = (String) parameters.get("BarCodeItemLength");
            
            if(value != null)
            {
                barCodeInfo.itemLength = Integer.valueOf(value);
            }
            
            String type = (String) parameters.get("BarcodeType");
            
            if(type != null && type.equalsIgnoreCase("price"))
            {
                value = (String) parameters.get("BarCodePriceStart");
                
                if(value != null)
                {
                    barCodeInfo.priceStart = Integer.valueOf(value);
                }
                
                value = (String) parameters.get("BarCodePriceLength");                
                
                if(value != null)
                {
                    barCodeInfo.priceLength = Integer.valueOf(value);
                }

                value = (String) parameters.get("BarCodePriceDivisor");                
                
                if(value != null)
                {
                    barCodeInfo.priceDivisor = Integer.valueOf(value);
                }                                

                // Zeroing the weight fields is what marks price mode for getDeliScaleHtml.
                barCodeInfo.weightStart = 0;
                barCodeInfo.weightLength = 0;
                barCodeInfo.weightDivisor = 0;
            }
            else
            {
                value = (String) parameters.get("BarCodeWeightStart");
                
                if(value != null)
                {
                    barCodeInfo.weightStart = Integer.valueOf(value);
                }
                
                value = (String) parameters.get("BarCodeWeightLength");                
                
                if(value != null)
                {
                    barCodeInfo.weightLength = Integer.valueOf(value);
                }

                value = (String) parameters.get("BarCodeWeightDivisor");                
                
                if(value != null)
                {
                    barCodeInfo.weightDivisor = Integer.valueOf(value);
                }                                

                // Price fields are zeroed in weight mode, and the weight fields alone decide which
                // mode the page shows.
                barCodeInfo.priceStart = 0;
                barCodeInfo.priceLength = 0;
                barCodeInfo.priceDivisor = 0;                     
            }
            
            // The whole object is stored at once, after both groups are settled.
            core.updateBarCodeSetup(barCodeInfo);        

        }
        
        return "";
    }

    /**
     * Returns false at the first present value that Integer.parseInt rejects. Absent names count
     * as valid because saveDeliScale leaves those fields unchanged. For example, "12" and "-3"
     * pass, while "12.5", "" and " 7" fail.
     */
    private static boolean allIntegers(Hashtable parameters, String... names)
    {
        for(String name : names)
        {
            String value = (String) parameters.get(name);
            if(value != null)
            {
                try
                {
                    Integer.parseInt(value);
                }
                catch(NumberFormatException e)
                {
                    return false;
                }
            }
        }
        return true;
    }
    
}
