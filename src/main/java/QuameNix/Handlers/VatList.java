/*
 * Serves the VAT rate page: after the request password checks out, it loads the VAT records from
 * the core and creates or updates one record, deletes one, re-prices VAT-inclusive items for a
 * changed rate, or just renders the list. Create/update answers with only the regenerated
 * DivVatBlock fragment and the re-price action answers with an empty body. Deletion and plain
 * requests fall through to render the whole page. getVatBlockHtml reads the vatRecords field that
 * handle() fills, so it has to run after that load.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class VatList {     
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;
    /**
     * Formats rates with at least one and at most three decimals, using the default locale's
     * symbols. E.g. 20 renders as 20.0 and 12.3456 as 12.346, with negatives shown after a minus
     * sign.
     */
    DecimalFormat decimal = new DecimalFormat("####0.0##;-####0.0##");
    /**
     * Filled from the core by handle() once the password is accepted; null before that.
     */
    POSDataContainer vatRecords = null;
    
    /**
     * Only stores the request context. All work happens in handle().
     */
    public VatList(ZenveRelWebServerNew _webServer,
            ServerCore _core,
            Socket _socket,
            String _path,
            Hashtable _parameters) {
        
        webServer = _webServer;
        core = _core;
        socket = _socket;
        path = _path;
        parameters = _parameters;
    }
    
    public void handle() {
        // The password is decrypted before validation and encrypted again into the rendered page,
        // so the next request can send it back.
        String password = (String)parameters.get("password");
        password = webServer.decryptData(password);

        if(webServer.validPassword(password)){
            vatRecords = core.getVatRecords();
            String submitAction = (String)parameters.get("submitAction");

            if(submitAction != null){
                if(submitAction.equalsIgnoreCase("editVat")){
                    String str = (String)parameters.get("selectedVatId");
                    // selectedVatId must be an integer string, or Integer.valueOf throws. An id of
                    // 0 or less skips the search, so it always creates a new record with that id.
                    int id = Integer.valueOf(str);
                    boolean found = false;
                    ValueAddedTax valueAddedTax = null;
                    RegionalDecimalFormat regionalDec;
                    // Gives the create path a list to add to when the core returns none.
                    if(vatRecords == null)
                        vatRecords = new POSDataContainer();
                    
                    if(id > 0) {
                        int size = vatRecords.size();
                        for(int i=0; i<size; i++){
                            // After a match, valueAddedTax points at that record. When nothing
                            // matches it holds the last entry, but only the !found branch runs
                            // then, so that entry is left alone.
                            valueAddedTax = (ValueAddedTax)vatRecords.get(i);
                            if(valueAddedTax.id == id){
                                found = true;
                                break;
                            }
                        }
                    }

                    // A missing code or description is stored as an empty string.
                    String code = (String)parameters.get("editVatCode");
                    if(code == null || code.isEmpty())
                        code = "";

                    String description = (String)parameters.get("editVatDesc");
                    if(description == null || description.isEmpty())
                        description = "";

                    double rate1;
                    double rate2 = 0.0d;
                    
                    // Rates are converted with RegionalDecimalFormat. A missing or empty rate 1
                    // becomes 0.0, and rate 2 keeps its 0.0 default in the same case.
                    String rateStr = (String)parameters.get("editVatRate1");
                    if(rateStr != null && !rateStr.isEmpty()) {
                        regionalDec = new RegionalDecimalFormat("#.##");
                        rate1 = regionalDec.convertRegionalTextToDecimal(regionalDec, rateStr);
                    } else
                        rate1 = 0.0;
                    
                    String rate2Str = (String)parameters.get("editVatRate2");
                    if(rate2Str != null && !rate2Str.isEmpty()) {
                        regionalDec = new RegionalDecimalFormat("#.##");
                        rate2 = regionalDec.convertRegionalTextToDecimal(regionalDec, rate2Str);
                    }

                    boolean isPiggyBack;
                    String isPiggyBackStr = (String)parameters.get("editIsPiggyBack");
                    // Only the text "True", in any letter case, turns piggy-back on. An absent or
                    // different value leaves it off.
                    if(isPiggyBackStr != null && isPiggyBackStr.equalsIgnoreCase("True"))
                        isPiggyBack = true;
                    else
                        isPiggyBack = false;
                    
                    // A new record takes the requested id. An existing record is updated in place,
                    // which changes the object already held in vatRecords.
                    if(!found){
                        ValueAddedTax newVat = new ValueAddedTax(id, code, description, rate1, rate2, isPiggyBack);
                        vatRecords.add(newVat);
                    } else {
                        valueAddedTax.code = code;
                        valueAddedTax.description = description;
                        valueAddedTax.rate = rate1;
                        valueAddedTax.rate2 = rate2;
                        valueAddedTax.isPiggyBack = isPiggyBack;
                    }
                    
                    // After an add, the list is read back from the core, so the returned fragment
                    // reflects what the core holds after saving.
                    core.updateVatRecords(vatRecords);
                    if(!found)
                        vatRecords = core.getVatRecords();
                    
                    // The response is only the filled DivVatBlock contents, not the whole page.
                    String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
                    String dataBlock = "DivVatBlock";
                    String dataBlockContent = Utility.getDataBlockContents(dataBlock, html);
                    String content = getVatBlockHtml(dataBlockContent);
                    webServer.sendResponse(socket, content);
                    return;
                }
                else if(submitAction.equalsIgnoreCase("deleteVat")){
                    String str = (String)parameters.get("selectedVatId");
                    // Removes the first record with this id and persists the list whenever it is
                    // non-empty, even if nothing matched. This branch does not return, so the full
                    // page below is sent afterwards.
                    int id = Integer.valueOf(str);
                    
                    if(vatRecords != null && !vatRecords.isEmpty()){
                        int size = vatRecords.size();
                        for(int i=0; i<size; i++){
                            ValueAddedTax valueAddedTax = (ValueAddedTax)vatRecords.get(i);
                            if(valueAddedTax.id == id){
                                vatRecords.remove(valueAddedTax);
                                break;
                            }
                        }
                        core.updateVatRecords(vatRecords);
                    }
                }
                else if(submitAction.equalsIgnoreCase("updateVatIncludedPrices")){
                    // Asks the core to re-price items of this VAT code from the old rate to the
                    // new one. Without a code nothing changes, and the answer is an empty body
                    // either way.
                    String vatCode = (String)parameters.get("editVatCode");
                    String oldRateStr = (String)parameters.get("oldVatRate");
                    String newRateStr = (String)parameters.get("newVatRate");
                    
                    if(vatCode != null && !vatCode.isEmpty()){
                        RegionalDecimalFormat regionalDec = new RegionalDecimalFormat("#.##");
                        double oldRate = regionalDec.convertRegionalTextToDecimal(regionalDec, oldRateStr);
                        double newRate = regionalDec.convertRegionalTextToDecimal(regionalDec, newRateStr);
                        core.updateVatIncludedItemPrices(vatCode, oldRate, newRate);
                    }
                    
                    webServer.sendResponse(socket, "");
                    return;
                }
            }
                    
            // Default render: the DivVatBlock contents are rebuilt from the records and put back
            // into the page, and the Password tag is filled for follow-up requests.
            String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
            String dataBlock = "DivVatBlock";
            String dataBlockContent = Utility.getDataBlockContents(dataBlock, html);
            String content = getVatBlockHtml(dataBlockContent);
            html = Utility.replaceBlock(html, dataBlock, content);
            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
            webServer.sendResponse(socket, html);
        }
        else
            webServer.sendInvalidLoginPage(socket);
    }
    
    /**
     * Repeats the inner VATBlock template of the given DivVatBlock contents once per record with
     * its tags filled. It returns those contents with VATBlock replaced by the rows; with no
     * records the inner block becomes empty.
     */
    private String getVatBlockHtml(String dataBlockContent){
        StringBuilder html = new StringBuilder();
        String vatBlock = "VATBlock";
        String vatBLockContent = Utility.getDataBlockContents(vatBlock, dataBlockContent);
        
        if(vatRecords != null && !vatRecords.isEmpty()){
            int size = vatRecords.size();
            for(int i=0; i<size; i++){
                ValueAddedTax valueAddedTax = (ValueAddedTax)vatRecords.get(i);
                html.append(vatBLockContent);
                // Id tags get the list position, e.g. position 0 gives vatId0 and vatCode0. The
                // vatId tag itself receives the record's stored id, which generally differs from
                // the position.
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatIdNumber", "vatId" + i));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatId", valueAddedTax.id + ""));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatCodeId", "vatCode" + i));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatCode", escapeHtml(valueAddedTax.code)));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatDescId", "vatDesc" + i));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatDesc", escapeHtml(valueAddedTax.description)));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatRate1Id", "vatRate1" + i));
                // Both rates go through the shared decimal pattern, e.g. 5 shows as 5.0.
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatRate1", decimal.format(valueAddedTax.rate)));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatRate2Id", "vatRate2" + i));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "vatRate2", decimal.format(valueAddedTax.rate2)));
                html = new StringBuilder(Utility.replaceDataTag(html.toString(), "isPiggyBackId", "isPiggyBack" + i));
                // Written as "True" or "False", the same text that editVat reads back from
                // editIsPiggyBack.
                if(valueAddedTax.isPiggyBack)
                    html = new StringBuilder(Utility.replaceDataTag(html.toString(), "isPiggyBack", "True"));
                else
                    html = new StringBuilder(Utility.replaceDataTag(html.toString(), "isPiggyBack", "False"));
            }
        }
        
        html = new StringBuilder(Utility.replaceBlock(dataBlockContent, vatBlock, html.toString()));
        return html.toString();
    }

    /**
     * Escapes &, <, >, double quote and single quote as entities, and returns null unchanged. It
     * is applied to code and description before they enter the template.
     */
    private static String escapeHtml(String text){
        if(text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for(int i=0; i<text.length(); i++){
            char c = text.charAt(i);
            switch(c){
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
