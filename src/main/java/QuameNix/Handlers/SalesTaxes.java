package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 *
 * @Web POSDevice Web Server Class
 *
 *      SalesTaxes Class - maintenance of sales taxes
 *
 */
public class SalesTaxes {

    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;
    DecimalFormat decimal = new DecimalFormat("####0.0##;-####0.0##");
    
    POSDataContainer taxAuthorities = null;
    POSDataContainer taxCodes = null;
    
    double taxCodeRate = 0;
    
    public SalesTaxes(
            ZenveRelWebServerNew webServer, 
            ServerCore core,
            Socket socket,
            String path,
            Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }
    
    public void handle()
    {        
        // Decrypt and validate password
        
        String password = (String)parameters.get("password");
        password = webServer.decryptData(password);
        
        if (webServer.validPassword(password) == true)
        {
            // Get Tax Authorities and Tax Codes 
            this.taxAuthorities = core.getAllTaxAuthorities();
            this.taxCodes = core.getTaxCodes();
            
            // Did user make a change?
            String submitAction = (String)parameters.get("submitAction");
            String errorMessage = "";
            if (submitAction != null)
            {
                if (submitAction.equalsIgnoreCase("saveTaxCode") == true)
                {
                    // Saved changes to Tax Code
                    String selectedTaxCode = (String)parameters.get("selectedTaxCode");
                    String editTaxCodeName = (String)parameters.get("editTaxCodeName");
                    String editTaxCodeDesc = (String)parameters.get("editTaxCodeDesc");
                    if (editTaxCodeDesc == null || editTaxCodeDesc.isEmpty())
                        editTaxCodeDesc = " ";

                    // Is this an Add or Edit
                    if (taxCodes != null)
                    {
                        // Get index for selected item
                        int index = Integer.valueOf(selectedTaxCode);
                        if (index == -1)
                        {
                            // New tax code
                            TaxCode taxCode = new TaxCode(editTaxCodeName, 
                                editTaxCodeDesc, 
                                "", "", "", "", "");                        
                            taxCodes.add(taxCode);
                            core.updateAllTaxCodes(taxCodes);
                            taxCodes = core.getTaxCodes();
                        }
                        else
                        {
                            // Update selected tax code
                            TaxCode taxCode = (TaxCode)taxCodes.get(index);
                            taxCode.code = editTaxCodeName;
                            taxCode.description = editTaxCodeDesc;
                            core.updateAllTaxCodes(taxCodes);
                            taxCodes = core.getTaxCodes();
                        }
                    }
                }
                else if (submitAction.equalsIgnoreCase("deleteTaxCode") == true)
                {
                    // Delete the Tax Code 
                    String selectedTaxCode = (String)parameters.get("selectedTaxCode");
                    int index = Integer.valueOf(selectedTaxCode);
                    TaxCode taxCode = (TaxCode)taxCodes.get(index);
                    taxCodes.remove(taxCode);
                    core.updateAllTaxCodes(taxCodes);
                    taxCodes = core.getTaxCodes();
                }
                else if (submitAction.equalsIgnoreCase("addTaxAuth") == true)
                {
                    // Add the Tax Authority
                    String newTaxAuthId = (String)parameters.get("newTaxAuthId");
                    if (newTaxAuthId.isEmpty() == false)
                    {
                        String newTaxAuthName = (String)parameters.get("newTaxAuthName");
                        String newTaxAuthAcct = (String)parameters.get("newTaxAuthAcct");
                        String newTaxAuthRate = (String)parameters.get("newTaxAuthRate");
                        double taxRate = 0;
                        if (newTaxAuthRate.isEmpty() == false)
                        {
                            try
                            {
                                RegionalDecimalFormat rdfP = 
                                    new RegionalDecimalFormat("#.##");

                                taxRate = rdfP.convertRegionalTextToDecimal(
                                    rdfP, newTaxAuthRate);
                            }
                            catch (NumberFormatException nfe)
                            {
                                taxRate = 0;
                            }
                        }
                        TaxAuthority taxAuth = new TaxAuthority(newTaxAuthId, newTaxAuthName, 
                                taxRate, newTaxAuthAcct);
                        taxAuthorities.add(taxAuth);
                        // Save taxAuthorities
                        core.updateAllTaxAuthorities(taxAuthorities);
                        
                        // Add Tax Authority to Tax Code
                        String taxCodeIndx = (String)parameters.get("selectedTaxCode");
                        int index = Integer.valueOf(taxCodeIndx);
                        TaxCode taxCode = (TaxCode)taxCodes.get(index);
                        if (taxCode.taxAuth1.isEmpty())
                            taxCode.taxAuth1 = newTaxAuthId;
                        else if (taxCode.taxAuth2.isEmpty())
                            taxCode.taxAuth2 = newTaxAuthId;
                        else if (taxCode.taxAuth3.isEmpty())
                            taxCode.taxAuth3 = newTaxAuthId;
                        else if (taxCode.taxAuth4.isEmpty())
                            taxCode.taxAuth4 = newTaxAuthId;
                        else if(taxCode.taxAuth5.isEmpty())
                            taxCode.taxAuth5 = newTaxAuthId;
                        else
                            errorMessage = "Maximum of 5 Tax Authorities already defined";
                        
                        if (errorMessage.isEmpty() == true)
                        {
                            // Add the tax authority to tax code
                            core.updateAllTaxCodes(taxCodes);
                            taxCodes = core.getTaxCodes();
                        }           
                    }                    
                }
                else if (submitAction.equalsIgnoreCase("editTaxAuth") == true)
                {
                    // Tax Authority saved
                    String editTaxAuthId = (String)parameters.get("editTaxAuthId");
                    String editTaxAuthName = (String)parameters.get("editTaxAuthName");
                    String editTaxAuthAcct = (String)parameters.get("editTaxAuthAcct");
                    String editTaxAuthRate = (String)parameters.get("editTaxAuthRate");
                    double taxRate = 0;
                    try
                    {
                        RegionalDecimalFormat rdfP = 
                            new RegionalDecimalFormat("#.##");
                        
                        taxRate = rdfP.convertRegionalTextToDecimal(
                            rdfP, editTaxAuthRate);
                        
                        // The converter gives 0 for text it cannot read, so text without a digit is invalid
                        if (editTaxAuthRate != null && editTaxAuthRate.trim().isEmpty() == false && editTaxAuthRate.matches(".*\\d.*") == false)
                            errorMessage = "Invalid tax rate";
                    }
                    catch (NumberFormatException nfe)
                    {
                        errorMessage = "Invalid tax rate";
                    }
                    
                    // Locate the Tax Authority in taxAuthorities
                    int taxAuthSize = taxAuthorities.size();
                    for (int a=0;a<taxAuthSize;a++)
                    {
                        TaxAuthority taxAuth = (TaxAuthority)taxAuthorities.get(a);
                        if (taxAuth.id.equalsIgnoreCase(editTaxAuthId) == true)
                        {
                            taxAuth.name = editTaxAuthName;
                            if (errorMessage.isEmpty() == true)
                                taxAuth.rate = taxRate;
                            taxAuth.glAccount = editTaxAuthAcct;
                        }
                    }
                    // Save taxAuthorities
                    core.updateAllTaxAuthorities(taxAuthorities);
                }
                else if (submitAction.equalsIgnoreCase("deleteTaxAuth") == true)
                {
                    // Delete Tax Authority from Tax Code
                    String taxCodeIndx = (String)parameters.get("selectedTaxCode");
                    int index = Integer.valueOf(taxCodeIndx);
                    TaxCode taxCode = (TaxCode)taxCodes.get(index);
                    String authNum = (String)parameters.get("selectedTaxAuth");
                    if (authNum.equalsIgnoreCase("1") == true)
                        taxCode.taxAuth1 = "";
                    else if (authNum.equalsIgnoreCase("2") == true)
                        taxCode.taxAuth2 = "";
                    else if (authNum.equalsIgnoreCase("3") == true)
                        taxCode.taxAuth3 = "";
                    else if (authNum.equalsIgnoreCase("4") == true)
                        taxCode.taxAuth4 = "";
                    else if (authNum.equalsIgnoreCase("5") == true)
                        taxCode.taxAuth5 = "";
                    
                    // Save the changes
                    core.updateAllTaxCodes(taxCodes);
                    taxCodes = core.getTaxCodes();
                }
            }
            
            // ALWAYS return SalesTaxes HTML template with current data in it that user can edit            
            // Send it out over the socket so user sees the page
            String page = getSalesTaxHtml();
            page = Utility.replaceDataTag(page, "Password", webServer.encryptData(password));
            page = Utility.replaceDataTag(page, "ErrorMessage", errorMessage);
            webServer.sendResponse(socket, page);
        }
        else
            webServer.sendInvalidLoginPage(socket); 
    }

    /* This function merges data into html template for SalesTaxes
     * Summary of MACROS/data
     * taxAuthOptions
     * 
     * Within TaxCodeBlock
     * taxCodeId
     * taxCode
     * taxCodeRate
     * addTaxAuth
     * editTaxCode
     * deleteTaxCode
     * 
     * Within TaxAuthBlock
     * taxAuthId
     * taxAuthName
     * taxAuthRate
     * glAccount
     * glAccountName
     * editTaxAuth
     * deleteTaxAuth
     * taxAuthIdId
     * taxAuthNameId
     * taxAuthRateId
     * taxAuthAcctId
     */
    private String getSalesTaxHtml()
    {
        // Get the raw page
        String page = webServer.getHtml(webServer.userDir + 
                webServer.pathSeparator + "ZenveRelHtml" + path);
        
        StringBuilder taxCodeContent = new StringBuilder();
        
        // Get the tax code definition block
        String taxCodeBlock = Utility.getDataBlockContents("TaxCodeBlock", page);        
        String taxAuthBlock = Utility.getDataBlockContents("TaxAuthBlock", page);  

        if (taxCodes != null && taxCodes.isEmpty() == false)
        {
            int taxCodesSize = taxCodes.size();
            for (int t=0;t<taxCodesSize;t++)
            {
                // Get tax code def
                TaxCode taxCode = (TaxCode)taxCodes.get(t);
                
                // Substitute data for macros in the taxCodeBlock
                String taxCodeDef = Utility.replaceDataTag(taxCodeBlock, "taxCode", taxCode.code);
                
                // Calculate the rate and provide blocks with TaxAuth with rates
                taxCodeRate = 0;
                StringBuilder authBlocks = new StringBuilder();
                if (taxAuthorities != null && taxAuthorities.isEmpty() == false)
                {
                    // Build the taxauth block in edit mode for Tax1 if present
                    if (taxCode.taxAuth1 != null && taxCode.taxAuth1.isEmpty() == false)
                        authBlocks.append(getTaxAuthBlock(taxAuthBlock, taxCode.taxAuth1, 1, t));
                    
                    // Build the taxauth block in edit mode for Tax2
                    if (taxCode.taxAuth2 != null && taxCode.taxAuth2.isEmpty() == false)
                        authBlocks.append(getTaxAuthBlock(taxAuthBlock, taxCode.taxAuth2, 2, t));
                    
                    // Build the taxauth block in edit mode for Tax3
                    if (taxCode.taxAuth3 != null && taxCode.taxAuth3.isEmpty() == false)
                        authBlocks.append(getTaxAuthBlock(taxAuthBlock, taxCode.taxAuth3, 3, t));
                    
                    // Build the taxauth block in edit mode for Tax4
                    if (taxCode.taxAuth4 != null && taxCode.taxAuth4.isEmpty() == false)
                        authBlocks.append(getTaxAuthBlock(taxAuthBlock, taxCode.taxAuth4, 4, t));
                    
                    // Build the taxauth block in edit mode for Tax5
                    if (taxCode.taxAuth5 != null && taxCode.taxAuth5.isEmpty() == false)
                        authBlocks.append(getTaxAuthBlock(taxAuthBlock, taxCode.taxAuth5, 5, t));
                    
                }
                
                // Insert taxauthblocks into taxcodeblock
                taxCodeDef = Utility.replaceBlock(taxCodeDef, "TaxAuthBlock", authBlocks.toString());
                
                // Insert tax total into taxcodeblock 
                taxCodeDef = Utility.replaceDataTag(taxCodeDef, "taxCodeRate", decimal.format(taxCodeRate));
                
                // Unique ID for html elements
                String id = "taxCodeId" + t;
                taxCodeDef = Utility.replaceDataTag(taxCodeDef, "taxCodeId", id);
                id = "addTaxAuth" + t;
                taxCodeDef = Utility.replaceDataTag(taxCodeDef, "addTaxAuth", id);
                id = "editTaxCode" + t;
                taxCodeDef = Utility.replaceDataTag(taxCodeDef, "editTaxCode", id);
                id = "deleteTaxCode" + t;
                taxCodeDef = Utility.replaceDataTag(taxCodeDef, "deleteTaxCode", id);
                
                // Append taxcodeblock with fully defined tax codes to container
                taxCodeContent.append(taxCodeDef);
            }
        }
        
        // Build option list for use in dialog to select Tax Authority for tax code 
        StringBuilder authOptions = new StringBuilder();
        if (taxAuthorities != null && taxAuthorities.isEmpty() == false)
        {
            authOptions.append("<option value=\"\">Choose...</option>");
            int taxAuthSize = taxAuthorities.size();
            for (int a=0;a<taxAuthSize;a++)
            {
                TaxAuthority taxAuth = (TaxAuthority)taxAuthorities.get(a);
                authOptions.append("<option value='" + escapeHtml(taxAuth.id) + "'>" + 
                        escapeHtml(taxAuth.name) + " (" + decimal.format(taxAuth.rate) + "%)</option>");
            }
        }
        // Insert taxauth options for selection process for browser
        page = Utility.replaceDataTag(page, "taxAuthOptions", authOptions.toString());
                
        // Insert Tax Code block content into page 
        page = Utility.replaceBlock(page, "TaxCodeBlock", taxCodeContent.toString());

        // return the page
        return page;        
    }    

    private String escapeHtml(String text)
    {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /* 
    * formAuthId is the id of the tax authority
    * taxAuthId as in 1, 2, 3, 4 or 5 - taxauth element within taxcode
    * taxCodeIdx is index of taxCode 
    */
    private String getTaxAuthBlock(
            String taxAuthBlock, 
            String formAuthId,
            int taxAuthId,
            int taxCodeIdx)
    {
        int taxAuthsSize = taxAuthorities.size();
        for (int b=0;b<taxAuthsSize;b++)
        {
            // Get the tax authority def
            TaxAuthority taxAuth = (TaxAuthority)taxAuthorities.get(b);
            if (formAuthId.equals(taxAuth.id) == true)
            {
                // Load the AuthBlock with data 
                String taxAuthContent = 
                        Utility.replaceDataTag(taxAuthBlock, "taxAuthId", escapeHtml(taxAuth.id)); 
                taxAuthContent = 
                        Utility.replaceDataTag(taxAuthContent, "taxAuthName", escapeHtml(taxAuth.name)); 
                taxAuthContent = 
                        Utility.replaceDataTag(taxAuthContent, "taxAuthRate", decimal.format(taxAuth.rate)); 
                
                // Build Edit and Delete IDs for this tax authority
                String id = "TaxAuth" + taxAuthId + "TaxCode" + taxCodeIdx;
                
                // Edit and Delete IDs for this authority
                taxAuthContent = Utility.replaceDataTag(taxAuthContent, "editTaxAuth", id);
                taxAuthContent = Utility.replaceDataTag(taxAuthContent, "deleteTaxAuth", id);
                
                // IDs for fields in taxauth
                taxAuthContent = Utility.replaceDataTag(taxAuthContent, "taxAuthIdId", id + "Id");
                taxAuthContent = Utility.replaceDataTag(taxAuthContent, "taxAuthNameId", id + "Name");
                taxAuthContent = Utility.replaceDataTag(taxAuthContent, "taxAuthRateId", id + "Rate");
                taxAuthContent = Utility.replaceDataTag(taxAuthContent, "taxAuthAcctId", id + "Acct");
                
                // Is there a GLAccount to debit for this tax
                if (taxAuth.glAccount.trim().isEmpty() == false)
                {
                    // Insert GL Account information updated in blocks
                    taxAuthContent = 
                            Utility.replaceDataTag(taxAuthContent, "glAccount", core.getLiteral("in the") + " " + taxAuth.glAccount);
                    taxAuthContent = 
                            Utility.replaceDataTag(taxAuthContent, "glAccountName", taxAuth.glAccount);                    
                }
                else
                {
                    // Remove GL lines from content for this TaxAuth
                    taxAuthContent = 
                            Utility.replaceDataTag(taxAuthContent, "glAccount", "");
                    taxAuthContent = 
                            Utility.replaceDataTag(taxAuthContent, "glAccountName", "");
                }
                
                taxCodeRate += taxAuth.rate;
                
                taxAuthBlock = taxAuthContent;
            }
        }
        
        return taxAuthBlock;
    }
}
