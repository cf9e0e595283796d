package QuameNix.Handlers;

import MilaRa.Color;
import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemFilteredComparators;

import QuasaLix.CustomerDiscountInfo;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemSold;
import QuasaLix.ItemType;
import QuasaLix.MenuKey;
import QuasaLix.POSDataContainer;
import QuasaLix.PricingSetup;
import QuasaLix.ValueAddedTax;

import java.io.File;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

public class MenuKeys
{
	// Store references to the web server and core server
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	
	// Store reference to the socket
	Socket socket = null;

	// Store the page url
	String path = ""; 
	
	// Store the parameters entered on the HTML form
	Hashtable parameters = null;
	
	//
	// A list of keysets in the system
	//
	Hashtable keySets = null;

	//
	// A list of every key set and page available
	//
	ArrayList keySetPages = null;
	
	//
	// A list of pages for the current key set
	//
	Hashtable pages = null;

	//
	// A list of all menu keys for all key set and pages in the system
	//
	Hashtable menuKeys = null;
	
	//
	// A list of all item types in the system
	//
	POSDataContainer itemTypes = null;
	
	//
	// A list of all customer discounts
	//
	POSDataContainer discounts = null;
	
	//
	// A list of items filtered from the search criteria
	//
	POSDataContainer filteredItems = new POSDataContainer();
	
	//
	// A list of all items sold from the docket files
	//
	POSDataContainer itemsSold = new POSDataContainer();
	
	//
	// Define number formatter
	//
	DecimalFormat priceFormat = new DecimalFormat( "#0.00" );
	DecimalFormat percentFormat = new DecimalFormat( "#0.00" );
	DecimalFormat numberFormat = new DecimalFormat("#,###");
	
	//
	// The current page of the filtered items list
	//
	int currentPageNumber = 0;

	//
	// Create a pricing setup object
	//
	PricingSetup pricingSetup = null;
	
	public MenuKeys( ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters )
	{
		// Store a reference to the web server for loading files
		this.webServer = webServer;
		this.core = core;
		
		// Store the socket
		this.socket = socket;

		// Store the page url
		this.path = path;
		
		// Store the parameters
		this.parameters = parameters;
	}

	public void handle()
	{
		// Declare variables
		String action = "";
		String response = "";
		String previousKeySet = "";
		String currentKeySet = "";
		String currentPage = "";
		String displayPage = "MAIN";
		//
		// Get the encrypted password from the parameters
		//
		String encryptedPassword = (String)parameters.get( "password" );
		
		//
		// Decrypt the password
		//
		String password = webServer.decryptData( encryptedPassword );
		
		//
		// Check the password
		//
		if ( webServer.validPassword( password ) )
		{
			//
			// It is good so get the menu keys html
			//
			
			//
			// Grab the current key set if there is one
			//
			currentKeySet = (String)parameters.get( "keySetName" );
			if ( currentKeySet == null || currentKeySet.isEmpty() )
				currentKeySet = "";
			
			//
			// Grab the current page if there is one
			//
			currentPage = (String)parameters.get( "pageName" );
			if ( currentPage == null || currentPage.isEmpty() )
				currentPage = "MAIN";
			
			//
			// Get the pricing setup object
			//
			this.pricingSetup = core.getPricingSetup();
			
			//
			// Load all menu keys from the server
			//
			loadMenuKeys( currentKeySet );
			
			//
			// Grab all the item types
			//
			itemTypes = core.getAllItemTypes();
			
			// Delete the blank item type from the list so it doesn't insert a blank option in the menu buttons
			if ( itemTypes != null )
			{
				for ( int i = itemTypes.size() - 1; i >= 0; i-- )
				{
					ItemType type = (ItemType)itemTypes.get( i );

					if ( type.itemType.trim().isEmpty() )
						itemTypes.remove( type );
				}
			}

			//
			// Grab all the customer discounts
			//
			discounts = core.getCustomerDiscounts();

			//
			// Get the new pagenumber entered
			//
			String pageNumber = (String)parameters.get( "currentPageNumber" );
			
			//
			// Convert the current page to an integer
			//
			if ( pageNumber != null )
				currentPageNumber = Integer.valueOf( pageNumber );
			
			//
			// Grab the parameters for the filtered list before taking action
			//
			String sortBy = (String)parameters.get( "sortBy" );
			String searchFilter = (String)parameters.get( "searchFilter" );
			String searchIn = (String)parameters.get( "searchIn" );
			
			//
			// See if there is a filter on the list 
			//
			if ( searchFilter != null && !searchFilter.isEmpty() || (sortBy != null && !sortBy.isEmpty()) )
			{
				// Reset the filtered list
				filteredItems.clear();
				
				// Create temp string in case need to use all
				String temp = "";
				
				// See if filtering was set to all or not given (just perform a sort)
				if ( searchFilter == null || searchFilter.equalsIgnoreCase( "ALL" ) )
					searchFilter = temp;
			
				// Perform the filtering into the first box
				filteredItems = core.getFilteredItemsByField( searchFilter.trim(), searchIn, "anywhere", false );				
			}
			
			//
			// See if something is being sorted
			//
			if ( sortBy != null && !sortBy.isEmpty() && !filteredItems.isEmpty() )
			{
				//
				// Use filters on the list so create a reference to the inner class
				//
				ItemFilteredComparators comparators = new ItemFilteredComparators();
				
				//
				// Grab the descending boolean parameter
				//
				String sortDescending = (String)parameters.get( "sortDescending" );
				
				//
				// See which column to sort on
				//
				if ( sortBy.equalsIgnoreCase( "ItemId" ) )
				{
					//
					// See if sorting descending or ascending
					//
					if ( sortDescending != null && sortDescending.equalsIgnoreCase( "true" ) )
					{
				    	// Now sort the list using the custom comparator 
						Collections.sort( filteredItems, comparators.new ItemFilteredIdCompare() );
					}
					else
					{				
				    	// Now sort the list using the custom comparator 
						Collections.sort( filteredItems, comparators.new ItemFilteredIdAscendingCompare() );
					}
				}
				else if ( sortBy.equalsIgnoreCase( "Description" ) )
				{
					//
					// See if sorting descending or ascending
					//
					if ( sortDescending != null && sortDescending.equalsIgnoreCase( "true" ) )
					{
				    	// Now sort the list using the custom comparator 
						Collections.sort( filteredItems, comparators.new ItemFilteredDescriptionCompare() );
					}
					else
					{				
				    	// Now sort the list using the custom comparator 
						Collections.sort( filteredItems, comparators.new ItemFilteredDescriptionAscendingCompare() );
					}
				}
			}
			
			//
			// Get the action
			//
			action = (String)parameters.get( "submitAction" );
			if ( action != null && !action.isEmpty() )
			{
				if ( action.equalsIgnoreCase( "save" ) )
				{
					//
					// Save the menu keys
					//
					response = saveMenuKeys( currentKeySet );
					
					webServer.sendResponse( socket, response );
					
					return;
				}
				else if ( action.equalsIgnoreCase( "filterItems" ) )
				{
					String html = Utility.getDataBlock( "DivItemBlock", webServer.getHtml( webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path ) );
					response = Utility.replaceBlock( html, "DivItemBlock", getFilteredItemsHtml( Utility.getDataBlockContents( "DivItemBlock", html ) ) );
					
					webServer.sendResponse( socket, response );
					
					return;
				}
				else if ( action.equalsIgnoreCase( "pageChange"  ) ) 
				{
					//
					// Save the menu keys if changes were made
					//

					//
					// Grab the old key set, it could be different than the load key set
					//					
					String previousKeysetName = (String)parameters.get( "previousKeySet" ); 

					response = saveMenuKeys( previousKeysetName );
					
					webServer.sendResponse( socket, response );
					
					return;
				}
				else if ( action.equalsIgnoreCase( "keySetChange" ) )
				{
					//
					// Save the menu keys if changes were made
					//
					
					//
					// Grab the old page, it could be different than the loaded page
					//
					String previousPageLoad = (String)parameters.get( "previousPage" );
					
					//
					// Grab the old key set, it could be different than the load key set
					//					
					String previousKeysetName = (String)parameters.get( "previousKeySet" ); 

					response = saveMenuKeys( previousKeysetName );
						
					webServer.sendResponse( socket, response );
					return;
				}
				else if ( action.equalsIgnoreCase( "newPage" ) )
				{
					//
					// Grab the new page
					//
					displayPage = (String)parameters.get( "newPage" );
					
					//
					// Add the page to the list of pages for this key set
					//
					pages.put( displayPage, displayPage );
				}
				else if ( action.equalsIgnoreCase( "deletePage" ) )
				{
					//
					// Remove the page from the database
					//
					core.removeMenuPage( currentPage, currentKeySet );
					
					//
					// Remove the page from the list of pages for this key set
					//
					pages.remove( currentPage );
				}
				else if ( action.equalsIgnoreCase( "renamePage" ) )
				{
					//
					// Grab the new page
					//
					displayPage = (String)parameters.get( "newPage" );				

					//
					// Rename the page
					//
					core.renameMenuPage( currentPage, currentKeySet, displayPage, currentKeySet );

					//
					// now reload
					//
					loadMenuKeys( currentKeySet );					
				}
				else if ( action.equalsIgnoreCase( "newKeySet" ) )
				{
					//
					// Grab the new key set name
					//
					currentKeySet = (String)parameters.get( "newKeySet" );
					
					//
					// Add the key set to the list of key sets available
					//
					keySets.put( currentKeySet, currentKeySet );
					
					//
					// Add the MAIN page
					//
					pages.clear();
					pages.put( "MAIN", "MAIN" );
				}
				else if ( action.equalsIgnoreCase( "deleteKeySet" ) )
				{
					//
					// Delete it from the database
					//
					core.removeKeySet( currentKeySet );
					
					// Reload pages but don't set any key set
					loadMenuKeys( "" );
					currentKeySet = "";
				}
				else if ( action.equalsIgnoreCase( "renameKeySet" ) )
				{
					//
					// Grab the old keyset name
					//
					previousKeySet = (String)parameters.get( "previousKeySet" );
					
					//
					// Grab the new key set name
					//
					String newKeySet = (String)parameters.get( "newKeySet" );

					//
					// Rename the keyset
					//
					core.renameKeySet( previousKeySet, newKeySet );
					
					loadMenuKeys( newKeySet );
					currentKeySet = newKeySet;
					
					displayPage = currentPage;
				}
				else if ( action.equalsIgnoreCase( "addItemBtn" ) )
				{
					//
					// Grab the item id and try to construct a button
					//
					String itemId = (String)parameters.get( "addItemId" );
					String itemRow = (String)parameters.get( "addItemRow" );
					String itemCol = (String)parameters.get( "addItemCol" );
					int row = 3;
					int column = 1;
					boolean fixedPosition = false;
					
					// If an item row and col has been passed in, then place the button there
					if ( itemRow != null && !itemRow.isEmpty() && itemCol != null && !itemCol.isEmpty() )
					{
						row = Integer.valueOf( itemRow );
						column = Integer.valueOf( itemCol );
						fixedPosition = true; // don't try to find an empty slot. go to passed in row/col as desired
					}
					
					addNewMenuKey( currentKeySet, currentPage, itemId, row, column, fixedPosition );
					
					//
					// Get the html with the current state of items on the menu buttons
					//
					String html = webServer.getHtml( webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path );
					html = getMenuKeyBlockHtml( html, currentKeySet, currentPage );

					webServer.sendResponse( socket, "[" + html + "]" );
					return;
				}
				else if ( action.equalsIgnoreCase( "newItem" ) )
				{
						
					String newItemId = (String)parameters.get( "newItemId" );
						
					//	See if item already exists
					Item newItem = core.findItemByCode( newItemId );
						
					if ( newItem != null )
					{
						response = core.getLiteral("Item") + " (" + newItemId + ") " + "'" + newItem.description + "' " +
								   core.getLiteral("already exists with this ID.") + "\n\n" +
								   core.getLiteral("Please enter a new ID.");
					}
					else
					{
						response = "Success";
					}
						
					webServer.sendResponse( socket, response );
					return;					
				}
				else if ( action.equalsIgnoreCase( "updateItem" ) )
				{

					String updateItemId = (String)parameters.get( "updateItemId" );
						
					//	See if item already exists
					Item item = core.findItemByCode( updateItemId );
						
					if ( item == null )	
					{
						//	If doesn't exist create a new item
						item = new Item( updateItemId, "", "", "", 0.0, 0.0, true );
					}

					//	Item exists
					item = updateItem( item );

					//	Save the item back to the database
					core.saveNewItem( item );
						
					response = "Success";
						
					webServer.sendResponse( socket, response );
					return;
				}				
				else if ( action.equalsIgnoreCase( "getAdvancedOptions" ) )
				{
					//
					// Get all items sold data from the docket files
					//
					itemsSold = core.getAllItemsSold();

					//
					// Get the item id
					//
					String itemId = (String)parameters.get( "advancedItemId" );
						
					//	See if item already exists
					Item item = core.findItemByCode( itemId );
						
					if ( item == null )
					{
						response = core.getLiteral("Item") + " (" + itemId + ") " + core.getLiteral("Not Found.");
					}
					else
					{
						// Get values for the sale price, follow on, grouped item, recipe and imported flags
						String itemSelected = "No";

						if (item.salePrices != null && !item.salePrices.isEmpty())
							itemSelected = "Yes";
						
						String followOn = "";
						if (item.followOns == null)
							followOn = "No";
						else
							followOn = "Yes";
						
						String groupedItem = "";
						if (item.isGroup && item.isBundle)
							groupedItem = "Yes";
						else
							groupedItem = "No";
						
						String itemRecipe = "";
						if (item.isGroup && !item.isBundle)
							itemRecipe = "Yes";
						else
							itemRecipe = "No";
						
						String wasItemImported = "No";
						
						if (item.imported)
							wasItemImported = "Yes";
						
						// Build the item values as a JSON string
						StringBuilder sb = new StringBuilder();
						sb.append("{\"itemId\": \"" + escapeJson( item.code )); 
						sb.append("\", \"itemDesc\": \"" + escapeJson( item.description ));
						sb.append("\", \"itemType\": \"" + escapeJson( item.type ));
						sb.append("\", \"choiceGroup\": \"" + escapeJson( item.choiceGroup ));
						setPriceToPriceLevel(item);
						sb.append("\", \"price\": \"" + item.price);
						sb.append("\", \"taxable\": \"" + item.taxable);
						// Add price fields, and the rest of the fields for the Advanced Options pop up
						sb.append("\", \"price1\": \"" + item.price1);
						sb.append("\", \"price2\": \"" + item.price2);
						sb.append("\", \"price3\": \"" + item.price3);
						sb.append("\", \"price4\": \"" + item.price4);
						sb.append("\", \"price5\": \"" + item.price5);
						sb.append("\", \"trackAvailability\": \""  + item.trackAvailable);
						if (item.trackAvailableOption.equalsIgnoreCase("NONE"))
							sb.append("\", \"availability\": \"" + core.getLiteral("No Warning"));
						else if (item.trackAvailableOption.equalsIgnoreCase("WARN"))
							sb.append("\", \"availability\": \"" + core.getLiteral("Warn at or below quantity of"));
						else if (item.trackAvailableOption.equalsIgnoreCase("STOP"))
							sb.append("\", \"availability\": \"" + core.getLiteral("No sale when none available"));
						sb.append("\", \"warnAvailableNumber\": \"" + item.warnAvailableNumber);
						sb.append("\", \"noDiscount\": \"" + item.noDiscount);
						sb.append("\", \"isStock\": \"" + item.isStock);
						sb.append("\", \"inactive\": \"" + item.inactive);
						sb.append("\", \"scale\": \"" + item.scale);
						sb.append("\", \"serialized\": \"" + item.serialized);
						sb.append("\", \"noPartialQuantity\": \"" + item.noPartialQuantity);
						sb.append("\", \"altDescription\": \"" + escapeJson( item.alternateDescription ));
						sb.append("\", \"operatorMessage\": \"" + escapeJson( item.operatorMessageText ));
						sb.append("\", \"salePrice\": \"" + itemSelected);
						sb.append("\", \"followOn\": \"" + followOn);
						sb.append("\", \"groupedItem\": \"" + groupedItem);	
						sb.append("\", \"itemRecipe\": \"" + itemRecipe);
						sb.append("\", \"loyaltyPoints\": \"" + item.loyaltyCost);	
						sb.append("\", \"itemCost\": \"" + item.cost);
						sb.append("\", \"wasImported\": \"" + wasItemImported);
						sb.append("\", \"available\": \"" + item.available);	
						sb.append("\", \"qohAmount\": \"" + item.onHand);
						sb.append("\", \"salesAccount\": \"" + escapeJson( item.salesAccount ));
						sb.append("\", \"itemCategory\": \"" + escapeJson( item.itemCategory ));
						sb.append("\", \"vatCode\": \"" + escapeJson( item.vatCode )); 
						sb.append( "\"}" );
						String jsonStr = sb.toString();
						response = "Success" + jsonStr;
					}

					webServer.sendResponse( socket, response );
					return;
				}
				else if ( action.equalsIgnoreCase( "saveAdvancedOptions" ) )
				{

					String vatCode = (String)parameters.get( "vatCode" );
					String itemId = (String)parameters.get( "advancedItemId" );
					String advancedOptions = (String)parameters.get( "advancedOptions" );
						
					//	See if item already exists
					Item item = core.findItemByCode( itemId );
						
					if ( item == null )
					{
						response = core.getLiteral("Item") + " (" + itemId + ") " + core.getLiteral("Not Found.");
					}
					else
					{

						//	Item exists
						item = updateItemOptions( item, advancedOptions, vatCode );

						//	Save the item back to the database
						core.saveNewItem(item);

						response = "Success";
					}
						
					webServer.sendResponse( socket, response );
					return;
				}
				else
				{
					//
					// Unknown action so show the current page
					//
					displayPage = currentPage;
				}
			}
			else
			{
				//
				// No action required, just continue
				//				
				displayPage = currentPage;
			}
			
			//
			// If no key set was selected, then select the first key set in the list
			//
			if ( currentKeySet.isEmpty() )
			{
				if ( keySets != null && !keySets.isEmpty() && !keySets.containsKey( currentKeySet ) )
				{
					currentKeySet = (String)keySets.keys().nextElement();
					
					if ( keySetPages != null )
					{
						int size = keySetPages.size();
						
						for ( int i = 0; i < size; i++ )
						{
							// Grab the keyset page object
							KeysetPage page = (KeysetPage)keySetPages.get( i );
							
							if ( currentKeySet.equals( page.keysetName ) )
							{
								if ( !pages.containsKey( page.page ) )
									pages.put( page.page, page.page );								
							}
						}						
					}
				}
			}
			
			//
			// Now grab the HTML and return it to the client
			//
			response = getMenuKeysHtml( currentKeySet, displayPage );
			response = Utility.replaceDataTag( response, "Password", webServer.encryptData( password ) );
			response = Utility.replaceDataTag( response, "ErrorMessage", "" );
			
			//
			// Send the response
			//
			webServer.sendResponse( socket, response );
		}
		else
		{
			//
			// The user is not authorized so return to the server page
			//
			webServer.sendInvalidLoginPage( socket );
		}		
	}
	
	private void loadMenuKeys( String currentKeySet )
	{
		//
		// Grab all menu keys from the server
		//
		POSDataContainer menuKeysdb = core.getAllMenuKeys();

		//
		// Create the lists for the keysets, pages and menu keys
		//
		pages = new Hashtable();
		keySets = new Hashtable();
		keySetPages = new ArrayList();
		menuKeys = new Hashtable();

		KeysetPage page = null;
		MenuKey menuKey = null;
		
		//
		// Now make sure we have something to work with
		//
		if ( menuKeysdb != null && !menuKeysdb.isEmpty() )
		{
			int size = menuKeysdb.size();
			
			for ( int i = 0; i < size; i++ )
			{
				//
				// Grab the menu key
				//
				menuKey = (MenuKey)menuKeysdb.get(  i );
				
				//
				// Add the menu key to the list of menu keys
				//
				menuKeys.put( menuKey.id, menuKey );
				
				if ( menuKey.page.compareToIgnoreCase( "TOP" ) != 0 && menuKey.page.compareToIgnoreCase( "RIGHT" ) != 0
						 && menuKey.page.compareToIgnoreCase( "LEFT" ) != 0 && menuKey.page.compareToIgnoreCase( "RIGHTF" ) != 0 && menuKey.page.compareToIgnoreCase( "LEFTF" ) != 0 )
				{
					// This isn't a top key so see if this page and key set is in the list
					page = new KeysetPage();
					page.keysetName = menuKey.keysetName;
					page.page = menuKey.page;

					// See if this key set page is in the list of key set pages
					if ( keySetPages.indexOf( page ) == -1 )
					{
						keySetPages.add( page );
					}
					
					// See if this keyset is the one we are looking for
					if ( currentKeySet.equals( page.keysetName ) )
					{
						// See if we do not already have the page
						if ( !pages.containsKey( page.page ) )
							pages.put( page.page,  page.page );						
					}
					
					// Make sure we have this key set in the list, even if it is empty
					if ( !keySets.containsKey( page.keysetName ) )
					{
						// Make sure we have this key set in the list of key sets
						keySets.put( page.keysetName, page.keysetName );
					}
				}
			}			
		}		
	}
	
	private String getMenuKeysHtml( String currentKeySet, String currentPage )
	{
		String[] searchNames = new String[]{"Code", "Description", "Type","AccountingID","AltDescription","ChoiceGroup", "AllPrices", "Price1",
											"Price2", "Price3", "Price4", "Price5" };
		//
		// Start by loading the html
		//		
		String html = webServer.getHtml( webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path );
		html = Utility.replaceDataTag( html, "countryCode", this.core.getCountry());
		html = Utility.replaceDataTag( html, "defaultTaxCode", this.core.getCompanySetup().salesTaxCode);
		html = Utility.replaceDataTag( html, "previousKeySet", encodeHtml( currentKeySet ) );
		html = Utility.replaceDataTag( html, "previousPage", encodeHtml( currentPage ) );
		
		//
		// Add menu key block
		//		
		String menuKeyBlock = getMenuKeyBlockHtml( html, currentKeySet, currentPage );
		html = Utility.replaceBlock( html, "MenuBtnBlock", menuKeyBlock );
		
		// Add the key set options
		StringBuilder sb = new StringBuilder();
		String key = "";
		Enumeration enumeration = keySets.elements();
		while(enumeration.hasMoreElements() )
		{
			key = (String)enumeration.nextElement();
			
			sb.append("<option value=\"" );
			sb.append( encodeHtml( key ) );
			
			if ( key.equalsIgnoreCase(currentKeySet))
				sb.append("\" selected>" ); 
			else
				sb.append("\">" );
				
			sb.append( encodeHtml( key ) );
			sb.append( "</option>" );
		}
		
		html = Utility.replaceDataTag( html, "keySetSelectOptions", sb.toString() );
		
		// Add the new key set option
		StringBuilder sbKeySetOptions = sb;
		sbKeySetOptions.append("<option value=\"newKeySet\">- " + core.getLiteral("Add a New Key Set") + " -</option>");
		
		html = Utility.replaceDataTag( html, "keySetOptions", sbKeySetOptions.toString() );
		
		//
		// Add pages dropdown options including new Page
		//
		sb = new StringBuilder();
	
		// Sort the pages alphabetically
		ArrayList sortedPages = new ArrayList(pages.keySet());
		Collections.sort(sortedPages);
		
		int size = sortedPages.size();
		
		for ( int i = 0; i < size; i++ )
		{
			String pageName = (String)sortedPages.get( i ); 
			
			sb.append( "<option value=\"" );
			sb.append( encodeHtml( pageName ) );		
			
			if ( pageName.equalsIgnoreCase( currentPage ) )
				sb.append( "\" selected>" );
			else
				sb.append( "\">" );
			sb.append( encodeHtml( pageName ) );
			sb.append( "</option>" );
		}
		
		// Add the new page option
		StringBuilder sbPageOptions = sb;
		sbPageOptions.append("<option value=\"newKeyPage\">- " + core.getLiteral("Add a New Page") + " -</option>");
		
		html = Utility.replaceDataTag( html, "pageOptions", sbPageOptions.toString() );
		
		//
		// Add page links including Choose...
		//
		sb = new StringBuilder();		
		sb.append( "<option value=\"choosePage\">" + core.getLiteral("Choose...") + "</option>" );
		
		for ( int i = 0; i < size; i++ )
		{
			String pageName = (String)sortedPages.get( i ); 
			sb.append( "<option value=\"" );
			sb.append( encodeHtml( pageName ) );
			sb.append( "\">" );
			sb.append( encodeHtml( pageName ) );
			sb.append( "</option>" );
		}
		html = Utility.replaceDataTag( html, "pageLinks", sb.toString() );

		//
		// Add item types
		//
		// Quotes in the item type text are escaped
		sb = new StringBuilder();	
		sb.append("<option value=\"Create New\">Create New Type</option>");
		if ( itemTypes != null && !itemTypes.isEmpty() )
		{
			size = itemTypes.size();
			
			for ( int i = 0; i < size; i++ )
			{
				ItemType type = (ItemType)itemTypes.get(  i );
				String tempText = type.itemType.replace("\"", "&#34;");
				sb.append( "<option value=\"" );
				sb.append( tempText );
				sb.append( "\">" );
				sb.append( tempText );
				sb.append( "</option>" );
			}
		}
		
		html = Utility.replaceDataTag( html, "itemTypes", sb.toString() );
		
		sb = new StringBuilder();
		
		//
		// Add the customer discounts
		//
		String discountBlockHtml = Utility.getDataBlockContents( "DiscountBlock", html );
		if ( discounts != null && !discounts.isEmpty() )
		{
			//
			// Grab the size for iterating through the list
			//
			size = discounts.size();

			CustomerDiscountInfo discount = null;
			
			for ( int i = 0; i < size; i++ )
			{
				//
				// Get the next discount
				//
				discount = (CustomerDiscountInfo)discounts.get( i );
				
				//
				// Now create the html for this discount
				//
				String discountHtml = discountBlockHtml;
				discountHtml = Utility.replaceDataTag( discountHtml, "discountId", discount.itemId );
				discountHtml = Utility.replaceDataTag( discountHtml, "discountIdRow", "discountId" + i );
				discountHtml = Utility.replaceDataTag( discountHtml, "discountDesc", discount.itemDescription );
				discountHtml = Utility.replaceDataTag( discountHtml, "discountPctRow", "discountPct" + i );
				discountHtml = Utility.replaceDataTag( discountHtml, "discountPct", percentFormat.format( discount.percent ) );
				
				//
				// Now add it to the buffer
				//
				sb.append( discountHtml );
			}
		}
		
		//
		// Now replace the actual discount block with the created html
		//
		html = Utility.replaceBlock( html, "DiscountBlock", sb.toString() );
		
		//
		// Add all of the items for this page
		//
		html = Utility.replaceBlock( html, "DivItemBlock", getFilteredItemsHtml( Utility.getDataBlockContents( "DivItemBlock", html ) ) );
		
		//
		// See if something is in the search filter box that needs to be replaced
		//
		String searchFilter = (String)parameters.get( "searchFilter" );
		if ( searchFilter != null && !searchFilter.equalsIgnoreCase( "ALL" ) )
			html = Utility.replaceDataTag( html, "searchFilter", encodeHtml( searchFilter ) );
		else
			html = Utility.replaceDataTag( html, "searchFilter", "" );
		
		// Need to also set the selected value in the search fields dropdown
		String searchIn = (String)parameters.get( "searchIn" );
		if ( searchIn != null )
		{
			// Look through the list of fields and set the selected one
			for ( int i = 0; i < 12; i++ )
			{
				// Grab parameter name
				String selectedTag = "selected" + i;
				
				// Grab this value
				String searchName = searchNames[i];
				
				if ( searchIn.equalsIgnoreCase( searchName ) )
				{
					// Found it so replace with field name
					html = Utility.replaceDataTag( html, selectedTag, "selected" );
				}
				else
				{
					html = Utility.replaceDataTag( html, selectedTag, "" );
				}
			}
		}
		
		// Get list of VAT codes
		POSDataContainer vatCodes = core.getVatRecords();
		sb = new StringBuilder();
		
		if ( vatCodes != null && !vatCodes.isEmpty() )
		{
			int vatSize = vatCodes.size();
			
			for ( int i = 0; i < vatSize; i++ )
			{
				ValueAddedTax vatCode = (ValueAddedTax)vatCodes.get(  i );
				
				sb.append( "<option value=\"" );
				sb.append( vatCode.code );
				sb.append( "\">" );
				// Create an option for the code
				sb.append( vatCode.code );
				sb.append( "</option>");
			}
		}
		
		html = Utility.replaceDataTag( html, "vatOptions", sb.toString() );
		
		html = Utility.replaceDataTag( html, "isVatIncluded", ""+core.isVatIncluded() );
	
		//
		// Send back the html
		//
		return html;
	}
	
	private String getFilteredItemsHtml( String html )
	{
		String divHtml = "";
		String temp = "";
		StringBuilder sb = new StringBuilder();
		Item tempItem = null;
		ItemFiltered filteredItem = null;
		int size = 0;
		int totalItemCount = 0;
		int foundCount = 0;
		
		//
		// Get the item block for the div
		//
		divHtml = Utility.getDataBlockContents( "ItemBlock", html );
		
		//
		// Now make sure we have something to work with
		//
		if ( filteredItems != null && !filteredItems.isEmpty() )
		{
			//
			// Create the minimum and maximum item numbers for display
			//
			int minItemNumber = ( currentPageNumber * 100 ) + 1;
			int maxItemNumber = ( currentPageNumber + 1) * 100; 
			
			// 
			// Grab the number of items in the list
			//
			size = filteredItems.size();
			
			//
			// Count all the valid items in the list
			//
			for ( int i = 0; i < size; i++ )
			{
				filteredItem = (ItemFiltered)filteredItems.get( i );
				
				tempItem = core.findItemByCode( filteredItem.itemId );
				
				if ( tempItem != null && !tempItem.code.equalsIgnoreCase( "*Item_Invalid*" ) )
					totalItemCount++;
			}
			
			//
			// Setup a counter for the position of the valid items
			//
			int itemNumber = 0;
			
			//
			// Now go through every item and create the div html
			//
			for ( int i = 0; i < size; i++ )
			{
				filteredItem = (ItemFiltered)filteredItems.get( i );
				
				tempItem = core.findItemByCode( filteredItem.itemId );
				
				if ( tempItem != null && !tempItem.code.equalsIgnoreCase( "*Item_Invalid*" ) )
				{
					//increase counter
					itemNumber++;
					
					//only show the items in the range for this page
					if ( itemNumber >= minItemNumber && itemNumber <= maxItemNumber )
					{
						//
						// Now create the div html for this item
						//
						// Set the background color
						if ( foundCount % 2 == 0 )
							temp = Utility.replaceDataTag( divHtml, "bgColor", "#FFFFFF" );
						else
							temp = Utility.replaceDataTag( divHtml, "bgColor", "#F2F2F2" );
						
						temp = Utility.replaceDataTag( temp, "itemRowId", "itemRow" + foundCount );
						
						temp = Utility.replaceDataTag(temp, "itemCodeId" , "itemCode" + foundCount);
						
						temp = Utility.replaceDataTag( temp, "itemCode", tempItem.code );
						
						temp = Utility.replaceDataTag( temp, "itemDescId", "itemDesc" + foundCount );
						
						temp = Utility.replaceDataTag( temp, "itemDesc", encodeHtml( tempItem.description ) );
						
						// Row ids for the check box, type column and price column
						temp = Utility.replaceDataTag( temp, "itemSelectedId", "itemSelected" + foundCount );
						
						temp = Utility.replaceDataTag( temp, "itemTypeId", "itemType" + foundCount );
						
						temp = Utility.replaceDataTag( temp, "itemTypeValue", tempItem.type );
						
						temp = Utility.replaceDataTag( temp, "itemPriceId", "itemPrice" + foundCount );
						
						setPriceToPriceLevel( tempItem );
						
						if( core.isVatIncluded())
							temp = Utility.replaceDataTag( temp, "itemPriceValue", "" + webServer.getPriceWithVatIncluded(tempItem.price, tempItem.vatCode) );
						else
							temp = Utility.replaceDataTag( temp, "itemPriceValue", "" + tempItem.price );
						
						//
						// Now add it to the buffer
						//
						sb.append( temp );
						
						//found an item
						foundCount++;
					}
				}
				
				//see if found all items for this page
				if (foundCount == 100 )
					break;
			}
			
			//
			// Now replace the item total block
			//
			temp = Utility.replaceDataTag( html, "displayItemRange", "display: inline-block;" );
			
			//
			// Now set the now showing values
			//
			temp = Utility.replaceDataTag( temp, "minItemNumber", numberFormat.format( minItemNumber ) );
			temp = Utility.replaceDataTag( temp, "maxItemNumber", numberFormat.format( minItemNumber + foundCount - 1 ) );
			
			//
			// Now adjust the previous and next pagination buttons if needed for the range
			//
			if ( currentPageNumber == 0)
				temp = Utility.replaceDataTag( temp, "displayPreviousPage", "display: none;" );
			else
				temp = Utility.replaceDataTag( temp, "displayPreviousPage", "display: inline-block;" );
			
			if ( totalItemCount <= maxItemNumber )
				temp = Utility.replaceDataTag( temp, "displayNextPage", "display: none;" );
			else
				temp = Utility.replaceDataTag( temp, "displayNextPage", "display: inline-block;" );
		}
		else
		{
			//
			// Make sure to hide the now showing items label and buttons
			//
			temp = Utility.replaceDataTag( html, "displayItemRange", "display: none;" );
		}
		
		//
		// Replace the div layer with the text for the divs
		//
		temp = Utility.replaceBlock( temp, "ItemBlock", sb.toString() );
		
		// Reset count on "Select All" checkbox
		temp = Utility.replaceDataTag( temp, "selectAllCount", foundCount + "");
	
		//
		// Set the currentPageNumber object to the current page
		//
		temp = Utility.replaceDataTag( temp, "currentPageNumber", currentPageNumber + "");
		
		//
		// Set the sortDescending tag to the opposit of what was passed in via the parameters
		//
		String sortDescending = (String)parameters.get( "sortDescending" );
		if ( sortDescending != null && sortDescending.equalsIgnoreCase( "true" ) )
			temp = Utility.replaceDataTag( temp, "sortDescending", "false" );
		else
			temp = Utility.replaceDataTag( temp, "sortDescending", "true" );
		
		return temp;
	}
	
	private String getMenuKeyBlockHtml( String html, String currentKeySet, String currentPage )
	{
		//
		// Get the item block for the menu keys
		//
		String menuBlock = Utility.getDataBlockContents( "MenuBtnBlock", html );

		StringBuilder sb = new StringBuilder();
		
		//
		// Now make sure we have something to work with
		//
		if ( menuKeys != null )
		{
			// Storage variables
			Enumeration keys = menuKeys.elements();
			MenuKey menuKey = null;
			String tempHtml = "";
			Item tempItem = null;
			int addedToList = 0;
			
			//
			// Now go through every item and create the div html
			//
			while ( keys.hasMoreElements() )
			{
				//
				// Grab this menu key
				//
				menuKey = (MenuKey)keys.nextElement();
				
				if ( ( menuKey.page.equalsIgnoreCase( "TOP" ) || menuKey.page.equalsIgnoreCase( currentPage ) )
						&& menuKey.keysetName.equalsIgnoreCase( currentKeySet ) )
				{
					// See if we have added one to the list
					if ( addedToList > 0 )
						sb.append(",");
					
					//
					// See if this is an item menu key
					//
					if ( menuKey.type.equalsIgnoreCase( "Item" ) || menuKey.type.equalsIgnoreCase( "I" ) )
					{
						// Get the item
						tempItem = core.findItemByCode( menuKey.text );
					}
					else
					{
						// Not an item so no need to get the item
						tempItem = null;
					}
					
					//
					// Now create the div html for this item
					//
					
					// Copy from the base block first
					tempHtml = Utility.replaceDataTag( menuBlock, "btnId", "" + menuKey.id );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnNumber", "" + menuKey.keyNumber );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnPage", "" + menuKey.page );
					if( menuKey.page.equalsIgnoreCase("TOP"))
						tempHtml = Utility.replaceDataTag( tempHtml, "btnRow", "" + menuKey.row );
					else
						tempHtml = Utility.replaceDataTag( tempHtml, "btnRow", "" + (menuKey.row + 2));
					tempHtml = Utility.replaceDataTag( tempHtml, "btnCol", "" + menuKey.column );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnWidth", "" + menuKey.width );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnHeight", "" + menuKey.height );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnType", menuKey.type );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnName", translateName( menuKey.name ) );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnText", menuKey.text );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnTextColor", translateColor( menuKey.textColor ) );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnImage", getImageFileName( menuKey.imageName ) );
					if ( menuKey.page.equalsIgnoreCase( "TOP" ) )
						menuKey.cr = true; // top keys always use a carriage return
					tempHtml = Utility.replaceDataTag( tempHtml, "btnCR", "" + menuKey.cr );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnNoRepeat", "" + menuKey.noRepeat );

					//
					// See if we found the item
					//
					if ( tempItem != null )
					{
						tempHtml = Utility.replaceDataTag( tempHtml, "btnItemId", menuKey.text );
						tempHtml = Utility.replaceDataTag( tempHtml, "btnItemDesc", tempItem.description.replace("\"", "&#34;"));
						tempHtml = Utility.replaceDataTag( tempHtml, "btnItemType", tempItem.type != null && !tempItem.type.isEmpty() ? tempItem.type.replace("\"", "&#34;") : "" );
						setPriceToPriceLevel(tempItem);
						tempHtml = Utility.replaceDataTag( tempHtml, "btnPrice", "" + tempItem.price );
						tempHtml = Utility.replaceDataTag( tempHtml, "btnTaxable", "" + tempItem.taxable );
						// Add vat code to menu key
						String vatCode = "";
						if (tempItem.vatCode != null && !tempItem.vatCode.isEmpty())
						{
							vatCode = tempItem.vatCode.replace("\"", "&#34;");
						}
						tempHtml = Utility.replaceDataTag( tempHtml, "btnVatCode", vatCode );
					}
					else
					{
						if (!menuKey.cr)
						{
							tempHtml = Utility.replaceDataTag( tempHtml, "btnItemId", menuKey.text );
							tempHtml = Utility.replaceDataTag( tempHtml, "btnItemDesc", menuKey.name );
						}
						else
						{
							tempHtml = Utility.replaceDataTag( tempHtml, "btnItemId", "" );
							tempHtml = Utility.replaceDataTag( tempHtml, "btnItemDesc", "" );
						}
						tempHtml = Utility.replaceDataTag( tempHtml, "btnItemType", "" );
						tempHtml = Utility.replaceDataTag( tempHtml, "btnPrice", "" );
						tempHtml = Utility.replaceDataTag( tempHtml, "btnTaxable", "" );
						tempHtml = Utility.replaceDataTag( tempHtml, "btnVatCode", "" );
					}

					//
					// Now replace the other items only used by javascript
					//
					tempHtml = Utility.replaceDataTag( tempHtml, "btnDeleted", "false" );
					tempHtml = Utility.replaceDataTag( tempHtml, "btnChanged", "false" );
					
					//
					// Finally append to the list
					//
					addedToList++;
					sb.append( tempHtml );
				}
			}
		}
		
		//
		// Return the html
		//
		return sb.toString();
	}
	
	private String saveMenuKeys( String prevKeyset )
	{
		//
		// Declare variables
		//
		ArrayList buttons = new ArrayList();
		
		//
		// Start the parsing by getting the string
		//
		String temp = (String)parameters.get( "menuButtons" );
		if ( temp != null )
		{
			//
			// Now create the array list
			//
			buttons = getMenuButtons( temp );
		}

		//
		// Now make sure we have something to save
		//
		if ( buttons != null && !buttons.isEmpty() )
		{
			//
			// if we have anything loop through each and save it
			//
			if ( menuKeys != null )
			{
				//
				// Persist the changed buttons to the database
				//
				int size = buttons.size();

				for ( int i = 0; i < size; i++ )
				{
					//
					// Grab the menu button object
					//
					MenuButton button = (MenuButton)buttons.get( i );

					//
					// Now see we this a button and see if it has changed
					//
					if ( button.changed != null && button.changed.equalsIgnoreCase( "true" ) )
					{
						//
						// See if this has been deleted
						//
						if ( button.deleted.equalsIgnoreCase( "true" ) )
						{
							//
							// Delete it from the system
							//
							core.deleteMenuKey( Integer.valueOf( button.id ) );
							
							//
							// Delete it from the hashtable
							//
							menuKeys.remove( button.id );
						}
						else
						{
							//
							// Need to add or update a key
							//
							saveMenuButton( button, prevKeyset );
						}
					}
				}

			}
		}
		
		//
		// Clear the response
		//
		return "";
	}
	
	private ArrayList getMenuButtons( String temp )
	{
		//
		// Initialize variables
		//
		ArrayList buttons = new ArrayList();
		String[] properties = null;
		ArrayList list = null;
		
		//
		// Create the list
		//
		list = getMenuButtonList( temp );
		
		//
		// Now make sure there is something to work with
		//
		if ( list != null )
		{
			//
			// Produce the button objects for the list that was produced
			//
			int size = list.size();
			
			for ( int i = 0; i < size; i++ )
			{
				//
				// Create the button
				//
				MenuButton button = new MenuButton();
				
				//
				// Grab the properties string
				//
				temp = (String)list.get( i );
				
				//
				// Now remove the quotation marks
				//
				temp = temp.replaceAll( "\"", "" );
				
				//
				// Now go down this string and create the properties and values
				//
				properties = temp.split( "," );
				
				//
				// Now create of each of the properties
				//
				for ( int j = 0; j < properties.length; j++ )
				{
					//
					// Split once more to grab the property and the value
					//
					String[] kvp = properties[j].split( ":", 2 );
					
					//
					// See if we have a key and a value
					//
					if ( kvp.length > 1 )
					{
						//
						// See if the key is one of the property names
						//
						if ( kvp[0].equalsIgnoreCase( "id" ) )
						{
							//
							// Store as the button id
							//
							button.id = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "number" ) )
						{
							//
							// Store as the button number
							//
							button.number = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "page" ) )
						{
							//
							// Store as the button page
							//
							button.page = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "row" ) )
						{
							//
							// Store as the button row
							//
							button.row = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "col" ) )
						{
							//
							// Store as the button column
							//
							button.col = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "width" ) )
						{
							//
							// Store as the button width
							//
							button.width = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "height" ) )
						{
							//
							// Store as the button height
							//
							button.height = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "type" ) )
						{
							//
							// Store as the button type
							//
							button.type = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "name" ) )
						{
							//
							// Store as the button label
							//
							button.name = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "text" ) )
						{
							//
							// Store as the button text
							//
							button.text = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "textColor" ) )
						{
							//
							// Store as the button text color
							//
							button.textColor = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "image" ) )
						{
							//
							// Store as the button image
							//
							button.image = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "cr" ) )
						{
							//
							// Store as the button carriage return flag
							//
							button.cr = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "noRepeat" ) )
						{
							//
							// Store as the button no repeat flag
							//
							button.noRepeat = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "itemId" ) )
						{
							//
							// Store as the button item id
							//
							button.itemId = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "deleted" ) )
						{
							//
							// Store as the button deleted flag
							//
							button.deleted = kvp[1];
						}
						else if ( kvp[0].equalsIgnoreCase( "changed" ) )
						{
							//
							// Store as the button changed flag
							//
							button.changed = kvp[1];
						}									
					}
				}
				
				//
				// Now add the button to the collection of added buttons
				//
				buttons.add( button );
			}
		}
		
		//
		// Return the collection of added buttons
		//
		return buttons;
	}
	
	private ArrayList getMenuButtonList( String str )
	{
		//
		// Declare storage
		//
		ArrayList list = new ArrayList();
		int firstPos = 0;
		int nextPos = 0;
		int lastPos = 0;
		boolean finished = false;
		
		//
		// Loop through the string and pull out each string that belongs to one button
		//
		while ( !finished )
		{
			// Get the first position of the left brace at the last position
			firstPos = str.indexOf( "{", lastPos );
			
			// Get the next position of the right brace at the last position
			nextPos = str.indexOf( "}", firstPos );
			
			//
			// See if no more text was found and exit the loop
			//
			if ( nextPos <= firstPos || firstPos < 0 )
				finished = true;
			else
			{
				//
				// We now have the brackets so grab the string that is the properties for the button
				//
				list.add( str.substring( firstPos + 1, nextPos ) );
				
				// Now set the last pos to store at the top of the loop
				lastPos = nextPos + 1;
			}
		}
		
		//
		// Return the full listing of button property strings
		//
		return list;
	}
	
	private void saveMenuButton( MenuButton button, String prevKeyset )
	{
		//
		// Create the object to store the new or changed menu key properties
		//
		MenuKey menuKey = new MenuKey();
		
		//
		// Start setting the properties for the object
		//
		menuKey.id = Integer.valueOf( button.id );
		menuKey.keyNumber = Integer.valueOf( button.number );
		menuKey.page = button.page;
		menuKey.type = "" + button.type;
		menuKey.cr = button.cr.equalsIgnoreCase( "true" );
         if( menuKey.type.equalsIgnoreCase("P"))
         {
        	menuKey.cr = true;
         }
		menuKey.noRepeat = button.noRepeat.equalsIgnoreCase( "true" );
		menuKey.text = button.text;
			
			// Now turn <br> tags into line breaks
			menuKey.name = button.name.replace( "<br>", "\n" );
			
			// Convert the html entities back to characters
			menuKey.name =  menuKey.name.replace( "&#34;", "\"" );
			menuKey.name =  menuKey.name.replace( "&#39;", "'" );
			menuKey.name =  menuKey.name.replace( "&#44;", "," );
		
		menuKey.buttonColor = new Color( 0,  0,  0 );
		menuKey.height = Integer.valueOf( button.height );
		menuKey.width = Integer.valueOf( button.width );
		int temp_row = Integer.valueOf( button.row );
		
		// Rows of keys other than the TOP keys are offset by two on the page
		if (!button.page.equalsIgnoreCase("TOP"))
			temp_row = temp_row - 2;
		menuKey.row = temp_row;
		menuKey.column = Integer.valueOf( button.col );
		menuKey.textColor = Color.decode( button.textColor );
		menuKey.imageName = button.image;
		menuKey.keysetName = prevKeyset;
		
		if ( core.hasRegionalServers() )
		{
			menuKey.lastChanged = new Timestamp( System.currentTimeMillis() );
		}
		boolean update = true;
		if( button.id.equalsIgnoreCase("0") )
		{
			menuKey.id = core.saveNewMenuKey( menuKey );
			update = false; // dont update menu key since it was just saved
		}
		
		//
		// Now add or replace this menu key in the menu keys hashtable
		//
		menuKeys.put( menuKey.id, menuKey );
		
		//
		// See if this is an addition or an update
		//
		if ( update )
		{
			//
			// This is an existing menu key so update it in the database
			//
			core.updateMenuKey( menuKey );
		}
	}
	
	private String encodeHtml( String text )
	{
		if ( text == null )
			return "";
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&#34;" ).replace( "'", "&#39;" );
	}
	
	private String escapeJson( Object value )
	{
		String text = String.valueOf( value );
		return text.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
	}
	
	private String translateColor( Color clr )
	{
		return String.format( "#%02X%02X%02X", clr.getRed(), clr.getGreen(), clr.getBlue() );
	}
	
	private String translateName( String name )
	{
		//
		// Return the text after escaping the delimiters and replacing the line terminators with <br>
		//
		return name.replace( ",", "&#44;" ).replace( "'", "&#39;" ).replace( "\"", "&#34;" ).replaceAll( "\r\n", "<br>" ).replaceAll( "\n", "<br>"  );
	}
	
	private String getImageFileName( String img )
	{
		//
		// See if this image exists on the system
		//
		File file = new File( webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" +
				webServer.pathSeparator + "images" + webServer.pathSeparator + img + "Up.png" );

		//
		// Now see if it exists
		//
		if ( file.exists() )
			return img;
		else
			return "posBtn01";
	}
	
	
	// Handles adding multiple item ids separated by ;
	private void addNewMenuKey( String currentKeySet, String currentPage, String itemId, int row, int column, boolean specificSpot )
	{
		// Declare variables
		ArrayList list = new ArrayList();
		
		//
		// Get the current menu buttons from the user
		//
		String temp = (String)parameters.get( "menuButtons" );
		if ( temp != null )
		{
			//
			// Now create the list
			//
			list = getMenuButtons( temp );
		}
		
		// Allows adding multiple items separated by ; sign
		String[] itemIds = itemId.split(";");
		for (int i = 0; i < itemIds.length; i ++)
		{
			// Get the item
			Item newItem = core.findItemByCode( itemIds[i] );
			
			//
			// Make sure the item was found
			//
			if ( newItem != null )
			{
				//
				// Create the menu button and store the fields
				//
				MenuButton newButton = new MenuButton();
				newButton.id = "0";
				newButton.number = "0";
				newButton.page = currentPage;
				newButton.row = row+"";
				newButton.col = column+"";
				newButton.width = "1";
				newButton.height = "1";
				newButton.type = "I";
				newButton.name = newItem.description;
				newButton.text = itemIds[i];
				newButton.textColor = "0";
				newButton.image = "posBtn01";
				newButton.cr = "true";
				newButton.noRepeat = "false";
				newButton.itemId = itemIds[i];
				newButton.itemDesc = newItem.description;
				newButton.itemType = newItem.type;
				
				setPriceToPriceLevel(newItem);
				if( core.isVatIncluded())
					newButton.price = "" +webServer.getPriceWithVatIncluded(newItem.price, newItem.vatCode);
				else
					newButton.price = "" + newItem.price;
					
				newButton.taxable = "" + newItem.taxable;
				newButton.deleted = "false";
				newButton.changed = "true";
				
				// Make sure the spot in the list is unused                     
				int[] takenWidth = new int[99];
				int[][] takenHeight = new int[12][8];
				
				// Make sure list isn't null or empty
				if ( list != null && !list.isEmpty() && menuKeys != null )
				{
					//
					// See if either the id or the text is used in the listing
					//
					int size = list.size();
					int x = 0;
					int y = 0;
					int w = 0;
					int h = 0;
				
					for ( int j = 0; j < size; j++ )
					{
						//
						// Grab the button
						//
						MenuButton tempButton = (MenuButton)list.get( j );
					
						//
						// See if the page and row number is equal to the one to be entered
						//
						if ( tempButton.page.equalsIgnoreCase( currentPage ) )
						{
							//
							// Grab the x, y, w, and h values
							//
							x = Integer.valueOf( tempButton.row );
							y = Integer.valueOf( tempButton.col );
							takenHeight[x][y] = 1;
							w = Integer.valueOf( tempButton.width );
							h = Integer.valueOf( tempButton.height ); 
						
							//
							// See if the width is greater than 1
							//
							if ( w > 1 )
							{
								//
								// Mark the columns covered by the width as taken
								//
								for ( int k = 1; k < w; k++ )
								{
									//
									// Set this one as taken
									//
									takenHeight[x][y + k] = 1;
								}
							}
							
							//
							// Make sure the height is greater than a single size block
							//
							if ( h > 1 )
							{
								//
								// Mark the rows covered by the height as taken
								//
								for ( int k = 1; k < h; k++ )
								{
									//
									// Set this one as taken
									//
									takenHeight[x + k][y] = 1;
								}
							}
							
							//
							// Mark this number as used
							//
							takenWidth[Integer.valueOf( tempButton.number )] = 1;
						}
					}
				}
				//
				// Now find a open unused button number
				//
				boolean found = false;
				int foundSlot = 0;
				if ( !specificSpot ) // don't bother to find an empty slot if custom row and col is passed into the method
				{
					for ( int j = 1; j < 8; j++ )
					{
						for ( int k = 3; k < 12; k++ )
						{
							if ( !found && takenHeight[k][j] == 0 )
							{
								newButton.row = k + "";
								newButton.col = j + "";
								found = true;
							}
						}
					}
				}
				else // custom row and column passed in so its definitely found, don't search
					found = true;
				
				if ( found )
				{
					for ( int j = 1; j < 100; j++ )
					{
						if ( takenWidth[j] == 0 )
						{
							foundSlot = j;
							break; // set to number and break
						}
					}
					
					// Set the new number
					newButton.number = "" + foundSlot;
					
					//
					// Now save the button
					//
					saveMenuButton( newButton, currentKeySet );
					
					//
					// Add the new button to the list
					//
					list.add( newButton );
				}
				else
				{
					// No free spot was found so stop adding buttons
					return;
				}
			}
		}
	}
	
	/**
	 * Method to update the Item's fields from the request parameters
	 * 
	 * @param newItem Item object the fields are added to
	 * @return Item object the fields have been added to
	 */
	private Item updateItem( Item newItem )
	{
		//
		// Get the description
		//
		String temp = (String)parameters.get( "description" );
		if ( temp != null )
		{
			newItem.description = temp; 
			newItem.alternateDescription = temp;
		}
		
		//
		// Get the item type
		//
		temp = (String)parameters.get( "itemType" );
		if ( temp != null )
			newItem.type = temp;

		// Get vat code when saving item options
		temp = (String)parameters.get( "vatCode" );
		if ( temp != null )
			newItem.vatCode = temp;

		//
		// Get the item price
		//
		temp = (String)parameters.get( "itemPrice" );
		if ( temp != null && !temp.isEmpty() )
		{
			RegionalDecimalFormat df = new RegionalDecimalFormat( "#.##" );
			newItem.price = df.convertRegionalTextToDecimal( df, temp );
			// Prices are saved excluding vat
			if (core.isVatIncluded())
				newItem.price= 	webServer.getPriceWithVatRemoved(newItem.price, newItem.vatCode);
			switch( pricingSetup.priceColumn )
			{
			
			case 1:			
				newItem.price1 = newItem.price;
				break;

			case 2:			
				newItem.price2 = newItem.price;				
				break;

			case 3:				
				newItem.price3 = newItem.price;						
				break;

			case 4:					
				newItem.price4 = newItem.price;				
				break;

			case 5:					
				newItem.price5 = newItem.price;						
				break;		
			}
		}
		
		newItem.accountingCode = newItem.code;
		
		//
		// Set the changed fields in the hashtable to true
		//
		newItem.changed = true;
		if ( core.hasRegionalServers() )
		{
			newItem.lastChanged = new Timestamp( System.currentTimeMillis() );
		}
		return newItem;
	}
	
	private int getItemSoldSince( String itemId, Timestamp lastChanged )
	{
		//
		// Create a total variable
		//
		int total = 0;
		
		//
		// Get the timestamp from the passed in date
		//
		long changeTime = lastChanged.getTime();
		
		//
		// Get the total number of itemsSold object to loop through
		//
		int size = itemsSold.size();
		
		//
		// Create a temporary itemSold object starting at this date
		//
		ItemSold sold = new ItemSold( itemId, 0, lastChanged );
		
		//
		// Now look for the earliest object for this item sold since the change dates
		//
		int pos = itemsSold.indexOf( sold );
		if (pos != -1 )
		{
			//
			// Now loop through all itemssold objects walking up
			//
			for ( int i = pos; i < size; i++ )
			{
				//
				// Get this object
				//
				sold = (ItemSold)itemsSold.get( i );
				
				//
				// See if there is still an item on the list
				//
				if ( sold.itemId.trim().equals( itemId ) )
				{
					//
					// See if there is a date greater than the last changed
					//
					if ( sold.dateInvoiced != null && ( sold.dateInvoiced.getTime() > changeTime ) )
					{
						//
						// Found a date so add the total up
						//
						total = total + sold.quantity;
					}
				}
				else
				{
					//
					// Finished because this is not the correct item id
					//
					break;
				}
			}
		}
		
		//
		// Now return the total
		//
		return total;
		 
	}
	
	/**
	 * Method to update the Item's fields from the advanced options string
	 * 
	 * @param newItem Item object the fields are added to
	 * @return Item object the fields have been added to
	 */
	private Item updateItemOptions( Item newItem, String advancedOptions, String vatCode )
	{
		//1. Get rid of first and last characters which is the { } symbols
		//2. Get rid of the " symbols
		//3. Start the lexical analysis by splitting the list up by its comma separators
		String[] options = advancedOptions.substring(1, advancedOptions.length() - 1).replaceAll("\"","").split(",(?=\\w+:)");

		//
		// Loop through the options sent back from the javascript to see what needs to be changed in the item object
		//
		String key = ""; 
		String value = "";
		
		for ( int i = 0; i < options.length; i++ )
		{
			String[] temp = options[i].split(":", 2);
			
			if ( temp.length > 1 )
			{
				key = temp[0];
				value = temp[1];
				
				if ( key.equalsIgnoreCase( "price1" ) ) 
				{
					RegionalDecimalFormat rdf = new RegionalDecimalFormat( "#.##" );
					newItem.price1 = rdf.convertRegionalTextToDecimal( rdf, value );
					if (core.isVatIncluded())
						newItem.price1 = 	webServer.getPriceWithVatRemoved(newItem.price1, vatCode);
				}	
				else if ( key.equalsIgnoreCase( "price2" ) ) 
				{
					RegionalDecimalFormat rdf = new RegionalDecimalFormat( "#.##" );
					newItem.price2 = rdf.convertRegionalTextToDecimal( rdf, value );
					if (core.isVatIncluded())
						newItem.price2 = 	webServer.getPriceWithVatRemoved(newItem.price2, vatCode);
				}
				else if ( key.equalsIgnoreCase( "price3" ) ) 
				{
					RegionalDecimalFormat rdf = new RegionalDecimalFormat( "#.##" );
					newItem.price3 = rdf.convertRegionalTextToDecimal( rdf, value );
					if (core.isVatIncluded())
						newItem.price3 = 	webServer.getPriceWithVatRemoved(newItem.price3, vatCode);
				}
				else if ( key.equalsIgnoreCase( "price4" ) ) 
				{
					RegionalDecimalFormat rdf = new RegionalDecimalFormat( "#.##" );
					newItem.price4 = rdf.convertRegionalTextToDecimal( rdf, value );
					if (core.isVatIncluded())
						newItem.price4 = 	webServer.getPriceWithVatRemoved(newItem.price4, vatCode);
				}
				else if ( key.equalsIgnoreCase( "price5" ) ) 
				{
					RegionalDecimalFormat rdf = new RegionalDecimalFormat( "#.##" );
					newItem.price5 = rdf.convertRegionalTextToDecimal( rdf, value );
					if (core.isVatIncluded())
						newItem.price5 = 	webServer.getPriceWithVatRemoved(newItem.price5, vatCode);
				}
				else if ( key.equalsIgnoreCase( "noDiscount" ) ) 
				    newItem.noDiscount = Boolean.valueOf( value ).booleanValue(); 
				else if ( key.equalsIgnoreCase( "isStock" ) ) 
					newItem.isStock = Boolean.valueOf( value ).booleanValue();
				else if ( key.equalsIgnoreCase( "inactive" ) ) 
				    newItem.inactive = Boolean.valueOf( value ).booleanValue();
				else if ( key.equalsIgnoreCase( "scale" ) ) 
				    newItem.scale = Boolean.valueOf( value ).booleanValue();
				else if ( key.equalsIgnoreCase( "serialized" ) ) 
				    newItem.serialized = Boolean.valueOf( value ).booleanValue();
				else if ( key.equalsIgnoreCase( "noPartialQuantity" ) ) 
				    newItem.noPartialQuantity = Boolean.valueOf( value ).booleanValue();
				else if (key.equalsIgnoreCase( "altDescription" ))
					newItem.alternateDescription = value;
				else if (key.equalsIgnoreCase( "loyaltyPoints" ))
				{
					RegionalDecimalFormat rdf = new RegionalDecimalFormat( "#.##" );
					newItem.loyaltyCost = rdf.convertRegionalTextToDecimal( rdf, value );
				}
				else if (key.equalsIgnoreCase( "itemCost" ))
				{
					RegionalDecimalFormat rdf = new RegionalDecimalFormat( "#.##" );
					newItem.cost = rdf.convertRegionalTextToDecimal( rdf, value );
					if (core.isVatIncluded()){ // the cost is entered with vat included
						newItem.cost= 	webServer.getPriceWithVatRemoved(newItem.cost, vatCode);
					}
				}
			}
		}
		
		//
		// Set the changed fields in the hashtable to true
		//
		newItem.changed = true;

		if ( core.hasRegionalServers() )
		{
			newItem.lastChanged = new Timestamp( System.currentTimeMillis() );
		}
		
		return newItem;
	}
	
	
	// Set the item price to the price of the current price level
	private void setPriceToPriceLevel( Item newItem )
	{
		switch( pricingSetup.priceColumn )
		{
		case 1:
			newItem.price = newItem.price1;				
			break;
		case 2:			
			newItem.price = newItem.price2;
			break;
		case 3:	
			newItem.price = newItem.price3;						
			break;
		case 4:			
			newItem.price = newItem.price4;				
			break;
		case 5:				
			newItem.price = newItem.price5;						
			break;
		default:				
			newItem.price = newItem.price1;						
			break;
		}		
		
	}

	//
	// Menu Button class to use for working with the menu key from the javascript
	//
	public class MenuButton
	{
		//
		// Store all of the properties of a menu button in this class
		//
		String id;
		String number;
		String page;
		String row; 
		String col;
		String width;
		String height;
		String type;
		String name;
		String text;
		String textColor;
		String image;
		String cr;
		String noRepeat;
		String itemId;
		String itemDesc;
		String itemType;
		String price;
		String taxable;
		String deleted;
		String changed;
	}
	
	//
	// This inner class is used for storing the keyset pages in a list for accessing them
	//
	private class KeysetPage
	{
		// Store the keyset name and the page for this keyset
		public String keysetName = "";
		public String page = "";
		
		@Override
		public boolean equals( Object object)
		{
			// Cast the object to be a keyset page object
			KeysetPage temp = (KeysetPage)object;
			
			// See if the key set and page name are the same
			return keysetName.equals( temp.keysetName ) && page.equals( temp.page );
		}
	}
}
