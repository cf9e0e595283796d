/*
 * Renders the product line list page and also handles deleting a product line before rendering.
 * After a valid password check, a "deleteProductLine" action with a non-empty id deletes that
 * line, and then the page is always rebuilt from the current lines. Each line fills one copy of
 * the template's repeating block, and the copies replace that block.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.ProductLine;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class ProductLineList
{
    /**
     * Per-request state set by the constructor; currentPageNumber and the number formats are not
     * read by the methods here.
     */
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;
    DecimalFormat priceFormat = new DecimalFormat("#0.00##");
    DecimalFormat decimalFormat = new DecimalFormat("##0.000");
    DecimalFormat numberFormat = new DecimalFormat("#,###");
    int currentPageNumber = 0;

    public ProductLineList(ZenveRelWebServerNew ws, ServerCore sc, Socket sckt, String path, Hashtable params)
    {
        this.webServer = ws;
        this.core = sc;
        this.socket = sckt;
        this.path = path;
        this.parameters =  params;
    }
    
    public void handle()
    {
        String password = (String)this.parameters.get("password");
        password = this.webServer.decryptData(password);
        if (this.webServer.validPassword(password)) {
            String action = (String)this.parameters.get("submitAction");
            // The delete does not end the request: the code falls through so the reply is the
            // refreshed list.
            if (action != null) {
                if (action.equalsIgnoreCase("deleteProductLine")) {
                    String id = (String)this.parameters.get("deleteProductLineId");
                    if (id != null && !id.isEmpty()) {
                        this.core.deleteProductLine(Integer.valueOf(id));
                    }
                    
                }
            }
            String html = this.getProductLineListHtml();
            html = Utility.replaceDataTag(html, "Password", this.webServer.encryptData(password));
            this.webServer.sendResponse(this.socket, html);
            return;
        }
        this.webServer.sendInvalidLoginPage(this.socket);
    }

    private String getProductLineListHtml()
    {
        POSDataContainer pldc = this.core.getProductLines();
        String html = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path);
        StringBuilder subBuff = new StringBuilder();
        // The ProductLineBlock contents serve as the per-row template; with no product lines the
        // block is replaced by an empty string.
        String block = Utility.getDataBlockContents("ProductLineBlock", html);
        if (pldc != null && !pldc.isEmpty()) {
            int recordCount = pldc.size();
            for (int idx = 0; idx < recordCount; ++idx) {
                ProductLine prl = (ProductLine)pldc.get(idx);

                // Element ids come from the row position and the visible value from the record id.
                // For example, row 0 gets "productLine0" and "description0" as ids, while
                // productLine holds the line's numeric id.
                String sub = Utility.replaceDataTag(block, "productLineId", "productLine" + idx);
                sub = Utility.replaceDataTag(sub, "productLine", "" + prl.id);
                sub = Utility.replaceDataTag(sub, "descriptionId", "description" + idx);
                sub = Utility.replaceDataTag(sub, "description", escapeHtml(prl.description));
                sub = Utility.replaceDataTag(sub, "itemType", escapeHtml(prl.itemType));

                // The tax column shows the VAT code when there is one; otherwise it shows the
                // localized "Taxable" or "Not Taxable" text, chosen by the taxable flag.
                if (!prl.vatCode.isEmpty()) {
                    sub = Utility.replaceDataTag(sub, "taxType", escapeHtml(prl.vatCode));
                } else if (prl.taxable) {
                    sub = Utility.replaceDataTag(sub, "taxType", this.core.getLiteral("Taxable"));
                } else {
                    sub = Utility.replaceDataTag(sub, "taxType", this.core.getLiteral("Not Taxable"));
                }
                sub = Utility.replaceDataTag(sub, "menuKeyPage", escapeHtml(prl.menuKeyPage));
                subBuff.append(sub);
            }
        }

        return Utility.replaceBlock(html, "ProductLineBlock", subBuff.toString());
    }

    /**
     * Encodes the same five characters in the same way as the item page, so stored text cannot add
     * markup to the list.
     */
    private static String escapeHtml(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
