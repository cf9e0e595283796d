/*
 * Serves a paged customer list page: once the decrypted password passes, handle() picks the list
 * to show from the view-all and search buttons, loads the page template and hands its
 * DivCustomerBlock section to getCustomerListHtml(), which repeats the inner CustomerBlock once
 * per customer on the requested page of 100. getCustomerListHtml() reads currentPageNumber and the
 * searchText parameter from the object, so it relies on handle() having set the page number first.
 * The range, paging buttons, search text and page number are written back into the page so the
 * next request can continue from them.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.CustomerFiltered;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class CustomerList
{
    ZenveRelWebServerNew     webServer;
    ServerCore              core;
    Socket                  socket;
    String                  path;
    Hashtable               parameters;
    DecimalFormat           balanceFormat;
    DecimalFormat           numberFormat;
    /**
     * Zero-based page index taken from the currentPageNumber parameter; stays 0 when the request
     * has none.
     */
    int                        currentPageNumber;

    public CustomerList( ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters )
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;

        balanceFormat = new DecimalFormat( "#0.00" );
        numberFormat = new DecimalFormat( "#,###" );
        currentPageNumber = 0;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle()
    {
        // Check for valid password
        String password = (String)parameters.get( "password" );
        password = webServer.decryptData( password );
        if ( webServer.validPassword( password ) )
        {
            String pageNumberString = (String)parameters.get( "currentPageNumber" );
            if ( pageNumberString != null )
            {
                // A non-numeric page number makes Integer.valueOf throw NumberFormatException
                // before any page is sent.
                currentPageNumber = Integer.valueOf( pageNumberString );
            }
            // Check if showing all customers or filtering customers
            String viewAll = (String)parameters.get( "viewAllBtn" );
            String customerName = (String)parameters.get( "searchText" );
            String searchBtn = (String)parameters.get( "searchBtn" );
            POSDataContainer filteredCustomerList = null;
            // View all, or a search with empty text, both fetch the list through an empty filter;
            // a search with text filters by it; with neither button pressed the list stays null,
            // so the page shows no rows and hides the range line.
            if ( ( viewAll != null ) || ( ( searchBtn != null ) && ( customerName != null ) && ( customerName.isEmpty() ) ) )
            {
                customerName = "";
                filteredCustomerList = core.getFilteredCustomers( customerName );
            }
            else if ( ( searchBtn != null ) && ( customerName != null ) && ( !customerName.isEmpty() ) )
            {
                filteredCustomerList = core.getFilteredCustomers( customerName );
            }

            // Load the page template
            String html = webServer.getHtml( webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path );

            // Substitute customer block entries
            String customerListData = getCustomerListHtml( Utility.getDataBlockContents( "DivCustomerBlock", html ), filteredCustomerList );
            html = Utility.replaceBlock( html, "DivCustomerBlock", customerListData );

            html = Utility.replaceDataTag( html, "Password", webServer.encryptData( password ) );
            html = Utility.replaceDataTag( html, "ErrorMessage", "" );

            // Send the response to the client socket
            webServer.sendResponse( socket, html );
        }
        else
        {
            webServer.sendInvalidLoginPage( socket );
        }
    }

    /**
     * Fills the given section: one CustomerBlock copy per customer on the current page, plus the
     * range line, paging buttons, search text and page number.
     */
    public String getCustomerListHtml( String html, POSDataContainer filteredCustomerList )
    {
        // Create customer entries
        String block = "CustomerBlock";
        String customerEntries = "";
        String originalBlock = Utility.getDataBlockContents( block, html );

        if ( ( filteredCustomerList != null ) && ( !filteredCustomerList.isEmpty() ) )
        {
            // 100 customers per page
            int startCount = currentPageNumber * 100 + 1;
            int endCount = startCount + 99;
            int index = 0;
            int entriesCount = filteredCustomerList.size();
            int customerCount = 0;
            for ( int i = 0; i < entriesCount; i++ )
            {
                // index is the 1-based position of the current entry, counted before the page
                // range test.
                index++;
                if ( ( index >= startCount ) && ( index <= endCount ) )
                {
                    CustomerFiltered customerFiltered = (CustomerFiltered)filteredCustomerList.get( i );

                    // Update entry
                    String customerEntry = originalBlock;
                    // Row ids restart at customerCode0 on every page, since customerCount counts
                    // only rows written on this page.
                    customerEntry = Utility.replaceDataTag( customerEntry, "customerCodeId", "customerCode" + customerCount );
                    customerEntry = Utility.replaceDataTag( customerEntry, "customerCode", escapeHtml( customerFiltered.code ) );
                    customerEntry = Utility.replaceDataTag( customerEntry, "customerName", escapeHtml( customerFiltered.companyName ) );
                    customerEntry = Utility.replaceDataTag( customerEntry, "customerContact", escapeHtml( customerFiltered.contactName ) );
                    customerEntry = Utility.replaceDataTag( customerEntry, "customerPhone", escapeHtml( customerFiltered.phone ) );
                    customerEntries += customerEntry;
                    customerCount++;
                }
                // Stops after 100 rows so the loop does not walk the rest of a long list.
                if ( customerCount >= 100 )
                {
                    break;
                }
            }

            // Link Previous or Next button
            html = Utility.replaceDataTag( html, "displayCustomerRange", "display: inline-block;" );
            html = Utility.replaceDataTag( html, "minCustomerNumber", numberFormat.format( startCount ) );
            // The upper bound uses the rows actually written: 250 customers on page 2 give 201 to
            // 250 of 250.
            html = Utility.replaceDataTag( html, "maxCustomerNumber", numberFormat.format( startCount + customerCount - 1 ) );
            html = Utility.replaceDataTag( html, "totalCustomerNumber", numberFormat.format( entriesCount ) );
            // Previous is hidden only on the first page.
            if ( currentPageNumber == 0 )
            {
                html = Utility.replaceDataTag( html, "displayPreviousPage", "display: none;" );
            }
            else
            {
                html = Utility.replaceDataTag( html, "displayPreviousPage", "display: inline-block;" );
            }
            // Next is hidden when the list ends within this page, e.g. 250 customers on page 2
            // where endCount is 300.
            if ( entriesCount <= endCount )
            {
                html = Utility.replaceDataTag( html, "displayNextPage", "display: none;" );
            }
            else
            {
                html = Utility.replaceDataTag( html, "displayNextPage", "display: inline-block;" );
            }
        }
        else
        {
            html = Utility.replaceDataTag( html, "displayCustomerRange", "display: none;" );
        }

        // Update search text string
        String customerName = (String)parameters.get( "searchText" );
        if ( ( customerName != null ) && ( !customerName.isEmpty() ) )
        {
            html = Utility.replaceDataTag( html, "searchText", escapeHtml( customerName ) );
        }
        else
        {
            html = Utility.replaceDataTag( html, "searchText", "" );
        }

        // Writing the page number back lets the page send it with the next request.
        html = Utility.replaceDataTag( html, "currentPageNumber", "" + currentPageNumber );

        return Utility.replaceBlock( html, block, customerEntries );
    }

    /**
     * Encodes &, <, >, double quote and apostrophe as HTML entities; a null input returns null.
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
