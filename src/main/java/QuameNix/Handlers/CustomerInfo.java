/*
 * Serves the customer detail page: it either renders an HTML form for one customer, blank when no
 * customer is selected, or saves the posted form fields as a customer record. handle() checks the
 * decrypted password first, then loads the selected customer, the discount list and either US tax
 * codes or VAT codes into fields that getCustomerInfoHtml() and saveCustomer() read afterwards, so
 * those two depend on handle() having filled that state. A request carrying a save parameter gets
 * saveCustomer()'s short status text; any other request gets the filled template. Text taken from
 * customer, tax, loyalty and discount records passes through escapeHtml before it is placed in the
 * page.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Customer;
import QuasaLix.CustomerDiscountInfo;
import QuasaLix.LoyaltyPurchase;
import QuasaLix.POSDataContainer;
import QuasaLix.TaxCode;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class CustomerInfo
{
    ZenveRelWebServerNew     webServer;
    ServerCore              core;
    Socket                  socket;

    String                  path;
    Hashtable               parameters;
    POSDataContainer        customerList;
    /**
     * The customer being shown or edited; null means a new customer, in which case the form is
     * blank and saveCustomer() creates a record.
     */
    Customer                customer;
    POSDataContainer        customerDiscounts;
    /**
     * Only one of vatCodes and taxCodes is loaded per request, chosen by the country test in
     * handle(); the page builder repeats the same test, so it only reads the one that was loaded.
     */
    POSDataContainer        vatCodes;
    POSDataContainer        taxCodes;
    /**
     * balanceFormat always shows two decimals, e.g. 7.5 becomes 7.50; percentFormat prints a whole
     * number with no grouping separator.
     */
    DecimalFormat           balanceFormat;
    DecimalFormat           percentFormat;

    /**
     * Only stores the request context; nothing is loaded from the core until handle() runs.
     */
    public CustomerInfo( ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters )
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;

        customerList = null;
        customer = null;
        customerDiscounts = null;
        vatCodes = null;
        taxCodes = null;
        balanceFormat = new DecimalFormat( "#0.00" );
        percentFormat = new DecimalFormat( "##" );
        this.path = path;
        this.parameters = parameters;
    }

    public void handle()
    {
        // Check for valid password
        String password = (String)parameters.get( "password" );
        // The client sends the password encrypted; it is decrypted for the check here and
        // encrypted again into the Password tag so the next request from the page can carry it.
        password = webServer.decryptData( password );
        if ( webServer.validPassword( password ) )
        {
            // A missing or empty selectedCustomerCode leaves customer null, which both the form
            // builder and saveCustomer treat as a new customer.
            customer = null;
            String customerCode = (String)parameters.get( "selectedCustomerCode" );
            if ( ( customerCode != null ) && ( !customerCode.isEmpty() ) )
            {
                customer = core.getCustomerByCode( customerCode );
            }
            else
            {
                // Normalised to empty so the selectedCustomerCode tag below is filled with text
                // rather than null.
                customerCode = "";
            }
            customerDiscounts = core.getCustomerDiscounts();
            // Get Tax Codes
            if ( core.getCountry().equalsIgnoreCase( "US" ) )
            {
                // Get available tax codes
                taxCodes = core.getTaxCodes();
            }
            else
            {
                // Get available VAT codes
                vatCodes = core.getVatRecords();
            }

            // Only the presence of the save parameter matters; its value is never read.
            String save = (String)parameters.get( "save" );
            if ( save != null )
            {
                // The save path answers with saveCustomer's plain result text, "Success" or an
                // error message, instead of a page.
                String response = saveCustomer( parameters );
                webServer.sendResponse( socket, response );
            }
            else
            {
                // Prepare customer info
                String html = getCustomerInfoHtml();

                // These tags are filled after the body is built, on the complete page returned by
                // getCustomerInfoHtml.
                html = Utility.replaceDataTag( html, "Password", webServer.encryptData( password ) );
                html = Utility.replaceDataTag( html, "ErrorMessage", "" );
                html = Utility.replaceDataTag( html, "selectedCustomerCode", escapeHtml( customerCode ) );
                // Send the response to the client socket
                webServer.sendResponse( socket, html );
            }
        }
        else
        {
            webServer.sendInvalidLoginPage( socket );
        }
    }

    /**
     * Loads the template named by path and fills it from customer, taxCodes or vatCodes, and
     * customerDiscounts, all set earlier by handle().
     */
    private String getCustomerInfoHtml()
    {
        String html = "";
        // The template file is looked up under a ZenveRelHtml folder in the server's user
        // directory, with the request path appended.
        html = webServer.getHtml( webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path );

        String discountsEntries = "";
        // Defaults for a new customer: code input enabled, taxable Yes checked and price level 1
        // checked, the same level saveCustomer falls back to when priceLevel is missing.
        if ( customer == null )
        {
            // Blank form for a new customer
            html = Utility.replaceDataTag( html, "codeDisabled", "" );
            html = Utility.replaceDataTag( html, "customerCode", "" );
            html = Utility.replaceDataTag( html, "lastName", "" );
            html = Utility.replaceDataTag( html, "firstName", "" );
            html = Utility.replaceDataTag( html, "middleInitial", "" );
            html = Utility.replaceDataTag( html, "companyName", "" );
            html = Utility.replaceDataTag( html, "companyContact", "" );
            html = Utility.replaceDataTag( html, "type", "" );
            html = Utility.replaceDataTag( html, "notes", "" );
            html = Utility.replaceDataTag( html, "address1", "" );
            html = Utility.replaceDataTag( html, "address2", "" );
            html = Utility.replaceDataTag( html, "city", "" );
            html = Utility.replaceDataTag( html, "state", "" );
            html = Utility.replaceDataTag( html, "zip", "" );
            html = Utility.replaceDataTag( html, "email", "" );
            html = Utility.replaceDataTag( html, "phone", "" );
            html = Utility.replaceDataTag( html, "fax", "" );
            html = Utility.replaceDataTag( html, "taxableNoChecked", "" );
            html = Utility.replaceDataTag( html, "taxableYesChecked", "checked" );
            html = Utility.replaceDataTag( html, "priceLevel1Checked", "checked" );
            html = Utility.replaceDataTag( html, "priceLevel2Checked", "" );
            html = Utility.replaceDataTag( html, "priceLevel3Checked", "" );
            html = Utility.replaceDataTag( html, "priceLevel4Checked", "" );
            html = Utility.replaceDataTag( html, "priceLevel5Checked", "" );
            html = Utility.replaceDataTag( html, "balance", "" );
            html = Utility.replaceDataTag( html, "discountItemId", "" );
            html = Utility.replaceDataTag( html, "discountPercent", "" );
            html = Utility.replaceDataTag( html, "creditLimit", "" );
            html = Utility.replaceDataTag( html, "loyaltyBalance", "" );
            html = Utility.replaceDataTag( html, "terms", "" );
            html = Utility.replaceDataTag( html, "lastReward", "" );

            // Build the tax code selection
            if ( core.getCountry().equalsIgnoreCase( "US" ) )
            {
                html = Utility.replaceDataTag( html, "divTaxCodeDisplay", "display:inline-block;" );
                html = Utility.replaceDataTag( html, "divVatCodeDisplay", "display:none;" );
                // Update the select data
                String selectData = "";
                if ( ( taxCodes != null ) && ( !taxCodes.isEmpty() ) )
                {
                    int count = taxCodes.size();
                    for ( int i = 0; i < count; i++ )
                    {
                        TaxCode taxCode = (TaxCode)taxCodes.get( i );

                        // US options use the tax code as both value and label, and none is marked
                        // selected, so the browser starts on the first one.
                        selectData += "<option value=\"" + escapeHtml( taxCode.code ) + "\">" + escapeHtml( taxCode.code ) + "</option>";
                    }
                }
                html = Utility.replaceDataTag( html, "selectTaxCode", selectData );
            }
            else
            {
                html = Utility.replaceDataTag( html, "divTaxCodeDisplay", "display:none;" );
                html = Utility.replaceDataTag( html, "divVatCodeDisplay", "display:inline-block;" );
                // Update the select data
                String selectData = "";
                if ( ( vatCodes != null ) && ( !vatCodes.isEmpty() ) )
                {
                    int count = vatCodes.size();
                    for ( int i = 0; i < count; i++ )
                    {
                        ValueAddedTax valueAddedTax = (ValueAddedTax)vatCodes.get( i );

                        // VAT options use the code as value and the description as label; the
                        // value is single-quoted, which escapeHtml's apostrophe encoding keeps
                        // intact.
                        selectData += "<option value='" + escapeHtml( valueAddedTax.code ) + "'>" + escapeHtml( valueAddedTax.description ) + "</option>";
                    }
                }
                html = Utility.replaceDataTag( html, "selectTaxCode", selectData );
            }
        }
        else
        {
            // Existing customer
            html = Utility.replaceDataTag( html, "codeDisabled", "disabled" );
            html = Utility.replaceDataTag( html, "customerCode", escapeHtml( customer.code ) );
            html = Utility.replaceDataTag( html, "lastName", escapeHtml( customer.last ) );
            html = Utility.replaceDataTag( html, "firstName", escapeHtml( customer.first ) );
            html = Utility.replaceDataTag( html, "middleInitial", escapeHtml( customer.middle ) );
            html = Utility.replaceDataTag( html, "companyName", escapeHtml( customer.companyName ) );
            html = Utility.replaceDataTag( html, "companyContact", escapeHtml( customer.contact ) );
            html = Utility.replaceDataTag( html, "type", escapeHtml( customer.type ) );
            html = Utility.replaceDataTag( html, "notes", escapeHtml( customer.note ) );
            html = Utility.replaceDataTag( html, "address1", escapeHtml( customer.address1 ) );
            html = Utility.replaceDataTag( html, "address2", escapeHtml( customer.address2 ) );
            html = Utility.replaceDataTag( html, "city", escapeHtml( customer.city ) );
            html = Utility.replaceDataTag( html, "state", escapeHtml( customer.state ) );
            html = Utility.replaceDataTag( html, "zip", escapeHtml( customer.zip ) );
            html = Utility.replaceDataTag( html, "email", escapeHtml( customer.email ) );
            html = Utility.replaceDataTag( html, "phone", escapeHtml( customer.phone ) );
            html = Utility.replaceDataTag( html, "fax", escapeHtml( customer.fax ) );
            if ( customer.taxable == false )
            {
                html = Utility.replaceDataTag( html, "taxableNoChecked", "checked" );
                html = Utility.replaceDataTag( html, "taxableYesChecked", "" );
            }
            else
            {
                html = Utility.replaceDataTag( html, "taxableNoChecked", "" );
                html = Utility.replaceDataTag( html, "taxableYesChecked", "checked" );
            }
            // Exactly one radio is checked, the one equal to customer.priceLevel; a stored level
            // outside 1 to 5 leaves all five unchecked.
            for ( int i = 1; i <= 5; i++ )
            {
                String tag = "priceLevel" + i + "Checked";
                if ( customer.priceLevel == i )
                {
                    html = Utility.replaceDataTag( html, tag, "checked" );
                }
                else
                {
                    html = Utility.replaceDataTag( html, tag, "" );
                }
            }
            html = Utility.replaceDataTag( html, "balance", balanceFormat.format( customer.balance ) );
            html = Utility.replaceDataTag( html, "discountItemId", escapeHtml( customer.discountItemId ) );
            // The discount is stored as a fraction: 0.125 times 100 is 12.5, Math.round gives 13
            // and the page shows 13.
            html = Utility.replaceDataTag( html, "discountPercent", percentFormat.format( Math.round( customer.discountPercent * 100.0 ) ) );
            html = Utility.replaceDataTag( html, "creditLimit", balanceFormat.format( customer.creditLimit ) );
            html = Utility.replaceDataTag( html, "loyaltyBalance", balanceFormat.format( customer.loyaltyBalance ) );
            html = Utility.replaceDataTag( html, "terms", "" + customer.terms );
            // The last reward comes from the customer's loyalty purchase record; when none is
            // returned the field is left empty.
            LoyaltyPurchase loyaltyPurchase = core.getCustomerLoyaltyPurchases( customer.code );
            if ( loyaltyPurchase != null )
            {
                html = Utility.replaceDataTag( html, "lastReward", escapeHtml( loyaltyPurchase.lastReward ) );
            }
            else
            {
                html = Utility.replaceDataTag( html, "lastReward", "" );
            }

            // Build the tax code selection
            if ( core.getCountry().equalsIgnoreCase( "US" ) )
            {
                html = Utility.replaceDataTag( html, "divTaxCodeDisplay", "display:inline-block;" );
                html = Utility.replaceDataTag( html, "divVatCodeDisplay", "display:none;" );
                // Update the select data
                String selectData = "";
                if ( ( taxCodes != null ) && ( !taxCodes.isEmpty() ) )
                {
                    int count = taxCodes.size();
                    for ( int i = 0; i < count; i++ )
                    {
                        TaxCode taxCode = (TaxCode)taxCodes.get( i );

                        selectData += "<option value=\"" + escapeHtml( taxCode.code );
                        // The customer's stored tax code picks the selected option, compared
                        // ignoring case; if no code matches, no option is selected.
                        if ( customer.taxCode.equalsIgnoreCase( taxCode.code ) )
                        {
                            selectData += "\" selected>";
                        }
                        else
                        {
                            selectData += "\">";
                        }
                        selectData += escapeHtml( taxCode.code ) + "</option>";
                    }
                }
                html = Utility.replaceDataTag( html, "selectTaxCode", selectData );
            }
            else
            {
                html = Utility.replaceDataTag( html, "divTaxCodeDisplay", "display:none;" );
                html = Utility.replaceDataTag( html, "divVatCodeDisplay", "display:inline-block;" );
                // Update the select data
                String selectData = "";
                if ( ( vatCodes != null ) && ( !vatCodes.isEmpty() ) )
                {
                    int count = vatCodes.size();
                    for ( int i = 0; i < count; i++ )
                    {
                        ValueAddedTax valueAddedTax = (ValueAddedTax)vatCodes.get( i );

                        // Same selection rule as the US list, but labelled with the VAT
                        // description.
                        selectData += "<option value=\"" + escapeHtml( valueAddedTax.code );
                        if ( customer.taxCode.equalsIgnoreCase( valueAddedTax.code ) )
                        {
                            selectData += "\" selected>";
                        }
                        else
                        {
                            selectData += "\">";
                        }
                        selectData += escapeHtml( valueAddedTax.description ) + "</option>";
                    }
                }
                html = Utility.replaceDataTag( html, "selectTaxCode", selectData );
            }
        }

        // Create item entries
        String block = "ItemBlock";
        discountsEntries = "";
        if ( ( customerDiscounts != null ) && ( !customerDiscounts.isEmpty() ) )
        {
            // The contents of ItemBlock act as a row template, copied once per discount with ids
            // numbered from 0 (item0, itemDescription0, itemPercent0, then item1 and so on) so
            // every row's inputs get unique ids.
            String originalBlock = Utility.getDataBlockContents( block, html );

            int count = customerDiscounts.size();
            // discountIndex advances once per loop pass, so it always equals i.
            int discountIndex = 0;
            for ( int i = 0; i < count; i++ )
            {
                CustomerDiscountInfo discountItem = (CustomerDiscountInfo)customerDiscounts.get( i );

                String itemEntry = originalBlock;
                itemEntry = Utility.replaceDataTag( itemEntry, "itemId", "item" + discountIndex );
                itemEntry = Utility.replaceDataTag( itemEntry, "item", escapeHtml( discountItem.itemId ) );
                itemEntry = Utility.replaceDataTag( itemEntry, "itemDescriptionId", "itemDescription" + discountIndex );
                itemEntry = Utility.replaceDataTag( itemEntry, "itemDescription", escapeHtml( discountItem.itemDescription ) );
                itemEntry = Utility.replaceDataTag( itemEntry, "itemPercentId", "itemPercent" + discountIndex );
                // Same fraction-to-whole-percent conversion as the customer's own discount.
                itemEntry = Utility.replaceDataTag( itemEntry, "itemPercent", percentFormat.format( Math.round( discountItem.percent * 100.0 ) ) );

                discountsEntries += itemEntry;

                discountIndex++;
            }
        }
        // With no discounts, discountsEntries is empty and the whole block is replaced with
        // nothing, so its template content never reaches the page.
        html = Utility.replaceBlock( html, block, discountsEntries );

        return html;
    }

    /**
     * Writes the posted fields onto customer, creating a new Customer only when none was selected,
     * then passes it to core.updateCustomer; the returned text is what handle() sends as the whole
     * response.
     */
    private String saveCustomer( Hashtable parameters )
    {
        // Check if it needs creating
        if ( customer == null )
        {
            // Verify that code is defined
            String customerCode = (String)parameters.get( "customerCode" );
            // A new customer needs a non-blank code; the error text comes from core.getLiteral and
            // nothing is saved.
            if ( customerCode.trim().isEmpty() )
            {
                return core.getLiteral( "Customer code must be defined for new customer." );
            }
            // Check that customer doesn't already exist
            if ( core.getCustomerByCode( customerCode ) != null )
            {
                return core.getLiteral( "Customer already exists, please define a different Customer Code." );
            }

            customer = new Customer();
        }

        // Every text field is overwritten from the parameters, even for an existing customer, so a
        // field absent from the request becomes null because Hashtable.get returns null for a
        // missing key.
        customer.code = (String)parameters.get( "customerCode" );
        customer.last = (String)parameters.get( "lastName" );
        customer.first = (String)parameters.get( "firstName" );
        customer.middle = (String)parameters.get( "middleInitial" );
        customer.companyName = (String)parameters.get( "companyName" );
        customer.contact = (String)parameters.get( "companyContact" );
        customer.type = (String)parameters.get( "type" );
        customer.note = (String)parameters.get( "notes" );
        customer.address1 = (String)parameters.get( "address1" );
        customer.address2 = (String)parameters.get( "address2" );
        customer.city = (String)parameters.get( "city" );
        customer.state = (String)parameters.get( "state" );
        customer.zip = (String)parameters.get( "zip" );
        customer.email = (String)parameters.get( "email" );
        customer.phone = (String)parameters.get( "phone" );
        customer.fax = (String)parameters.get( "fax" );
        // Taxable only when the parameter is "1"; an absent or any other value saves the customer
        // as not taxable.
        customer.taxable = false;
        String value = (String)parameters.get( "taxable" );
        if ( ( value != null ) && ( value.equalsIgnoreCase( "1" ) ) )
        {
            customer.taxable = true;
        }
        // Defaults to level 1 when absent; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException out of this method before anything is saved.
        customer.priceLevel = 1;
        value = (String)parameters.get( "priceLevel" );
        if ( value != null )
        {
            customer.priceLevel = Integer.valueOf( value );
        }
        // Parsed with RegionalDecimalFormat only when present and non-empty; otherwise the
        // customer's previous credit limit is kept.
        value = (String)parameters.get( "creditLimit" );
        if ( ( value != null ) && ( !value.isEmpty() ) )
        {
            RegionalDecimalFormat decimalFormat = new RegionalDecimalFormat( "#.##" );
            customer.creditLimit = decimalFormat.convertRegionalTextToDecimal( decimalFormat, value );
        }
        // Unlike creditLimit, an absent or empty discount item clears the stored value to empty.
        value = (String)parameters.get( "discountItemId" );
        if ( ( value != null ) && ( !value.isEmpty() ) )
        {
            customer.discountItemId = value;
        }
        else
        {
            customer.discountItemId = "";
        }
        // An absent or empty tax code keeps the customer's current code.
        value = (String)parameters.get( "taxCode" );
        if ( ( value != null ) && ( !value.isEmpty() ) )
        {
            customer.taxCode = value;
        }

        // Save customer
        core.updateCustomer( customer );

        return "Success";
    }

    /**
     * Encodes the five HTML-special characters, e.g. O'Brien & Co -> O&#39;Brien &amp; Co. A null
     * input returns null. The builder starts at the input length and grows as entities are added.
     */
    private static String escapeHtml( String text )
    {
        if ( text == null )
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder( text.length() );
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            // Apostrophes are encoded too because the VAT option values are written inside single
            // quotes.
            switch ( c )
            {
                case '&':  escaped.append( "&amp;" );  break;
                case '<':  escaped.append( "&lt;" );   break;
                case '>':  escaped.append( "&gt;" );   break;
                case '"':  escaped.append( "&quot;" ); break;
                case '\'': escaped.append( "&#39;" );  break;
                default:   escaped.append( c );
            }
        }
        return escaped.toString();
    }
}
