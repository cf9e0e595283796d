/*
 * Renders and edits the page of alternate tax rules, where each rule pairs an item type name with
 * a tax authority id and a rate. handle checks the posted password, loads item types, tax
 * authorities and rules into fields, sorts the rules, runs any edit or delete, and then builds the
 * page from those same fields, so a change shows in the page it returns. Row, item type and tax
 * authority positions in the page are list indexes, and the edit code reads them back as indexes
 * into the same lists, so both must see the lists in the same order.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.AlternateTax;
import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;
import QuasaLix.TaxAuthority;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class AlternateTaxes
{
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	
	/**
	 * These are loaded per request in handle and shared by the edit, delete and render steps.
	 */
	POSDataContainer itemTypes = null;
	POSDataContainer taxAuthorities = null;
	POSDataContainer alternateTaxes = null;
	
	public AlternateTaxes (ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
	{   
		this.webServer = webServer;
		this.core = core;
	    this.socket = socket;        
	    this.path = path;
	    this.parameters = parameters;
	}
	
	/**
	 * Rates are shown with two decimals, so 7.5 renders as 7.50.
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#0.00");
	
	public void handle()
	{
		boolean valid = false;
		String message = "";
		// The password arrives encrypted. It is decrypted for validation and encrypted again into
		// the page so the next request can send it back.
		String password = (String)parameters.get("password");
		
		String checkPassword = webServer.decryptData(password);
		valid = webServer.validPassword(checkPassword);
		
		if (valid)
		{   
			itemTypes = this.core.getAllItemTypes();
			
			if(itemTypes != null)
			{
				// The loop walks backwards so that removing a blank-named type does not shift the
				// entries still to be checked. The page's item type indexes refer to this filtered
				// list.
				for(int count = itemTypes.size()-1; count >= 0; count--)
				{
					ItemType iType = (ItemType)itemTypes.get(count);
					if(iType.itemType.trim().isEmpty())
						itemTypes.remove(iType);
				}
			}
			
			taxAuthorities = this.core.getAllTaxAuthorities();
			alternateTaxes = this.core.getAlternateTaxesList();
			// Sorting before any edit means selectedRow, which counts rows in the sorted order the
			// page showed, picks the same rule that was displayed.
			Collections.sort(alternateTaxes, new AlternateTaxesCompare());
			
			String submitAction = (String)parameters.get("submitAction");
			if( submitAction != null)
			{
				if (submitAction.equalsIgnoreCase("editAlternateTax"))
					message = editAlternateTax(this.parameters);				
				else if(submitAction.equalsIgnoreCase("deleteAlternateTax"))
					message = deleteAlternateTax(this.parameters);
				else
					message = "";
			}
			else
				message = "";
			
			String html = getAlternateTaxesHtml();
			
			html = Utility.replaceDataTag(html, "Password", this.webServer.encryptData(checkPassword));				
			html = Utility.replaceDataTag(html, "ErrorMessage", message);		
			
			this.webServer.sendResponse(this.socket, html);
		}
		else
			this.webServer.sendInvalidLoginPage(this.socket);
	}

	private String getAlternateTaxesHtml()
	{
		String outputHtml = "";
	
		// The template is read from the ZenveRelHtml folder under the user directory, at the
		// request path.
		String html = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path);        
        
        // FILL IN ALTERNATE TAXES
        StringBuilder alternateTaxesBuilder = new StringBuilder();
        String altTaxData = Utility.getDataBlockContents("AlternateTaxBlock", html);
        
        if(alternateTaxes != null && !alternateTaxes.isEmpty())
        {
        	int count = alternateTaxes.size();
        	
        	for(int index = 0; index < count; index++)
        	{
        		AlternateTax altTax = (AlternateTax)alternateTaxes.get(index);
        		if(altTax != null)
        		{
        			// Each rule repeats the AlternateTaxBlock with every id suffixed by the row
        			// index. It also carries its item type's list index and its authority's option
        			// value, either of which is -1 when not found.
        			int itemTypeIndex = getItemTypeOffset(altTax.itemType);
        			String unitBuilder = Utility.replaceDataTag(altTaxData, "typeOffsetId", "typeOffset" + index);
        			unitBuilder = Utility.replaceDataTag(unitBuilder, "typeOffset", "" + itemTypeIndex);
        			
        			int taxAuthIndex = getTaxAuthOffset(altTax.taxAuthority);
        			String unitBuilderTaxAuth = Utility.replaceDataTag(unitBuilder, "taxAuthOffsetId", "taxAuthOffset" + index);
        			unitBuilderTaxAuth = Utility.replaceDataTag(unitBuilderTaxAuth, "taxAuthOffset", "" + taxAuthIndex);
        			
        			
        			unitBuilder = Utility.replaceDataTag(unitBuilderTaxAuth, "itemTypeId", "itemType" + index);
        			unitBuilder = Utility.replaceDataTag(unitBuilder, "itemType", altTax.itemType);
        			    					
        			unitBuilder = Utility.replaceDataTag(unitBuilder, "taxAuthorityId", "taxAuthority" + index);
        			unitBuilder = Utility.replaceDataTag(unitBuilder, "taxAuthority", altTax.taxAuthority);
        			
        			unitBuilder = Utility.replaceDataTag(unitBuilder, "taxRateId", "taxRate" + index);
        			unitBuilder = Utility.replaceDataTag(unitBuilder, "taxRate", decimalFormat.format(altTax.taxRate));
        			
        			alternateTaxesBuilder.append(unitBuilder);        	        			    			
        		}    		
        	}
        }
        
        // FILL IN ITEM TYPE SELECTION
        StringBuilder itemTypeBuilder = new StringBuilder();
        
        String tempHtml = Utility.getDataBlockContents("ItemTypeBlock", html);            
        
        if(itemTypes != null && !itemTypes.isEmpty())
        {
        	int count = itemTypes.size();
        	for(int index = 0; index < count; index++)
        	{
        		ItemType iType = (ItemType)itemTypes.get(index);
        		
        		String typeBuilder = Utility.replaceDataTag(tempHtml, "editItemTypeId", "editItemType" + index);
        		typeBuilder = Utility.replaceDataTag(typeBuilder, "editItemType", iType.itemType);
        		
        		typeBuilder = Utility.replaceDataTag(typeBuilder, "typeCheckBox", "typeCheckBox" + index);
        		
        		itemTypeBuilder.append(typeBuilder);        		        			    			
        	}
        }
	        
        html = Utility.replaceBlock(html, "AlternateTaxBlock", alternateTaxesBuilder.toString());
        html = Utility.replaceBlock(html, "ItemTypeBlock", itemTypeBuilder.toString());
        
        // FILL IN TAX AUTHORITY SELECTION    
		StringBuilder selectionBuilder = new StringBuilder();
		// Option value 0 stands for no choice. Each authority's value is its list index plus one,
		// and null entries still use up their index, so values stay aligned with list positions.
		selectionBuilder.append("<option value=\"0\" selected>" + core.getLiteral("Choose") +"...</option>");
		
		if(taxAuthorities != null && !taxAuthorities.isEmpty())
		{
			int count = taxAuthorities.size();
			
			for(int index = 0; index < count; index++)
			{
				TaxAuthority tax = (TaxAuthority)taxAuthorities.get(index);
				if(tax != null)
					selectionBuilder.append("<option value=\"" + (index + 1) + "\" >" + tax.name + "</option>");
			}
		}
		
		html = Utility.replaceDataTag(html, "TaxAuthorityOptions", selectionBuilder.toString());
        
		outputHtml = html;
        
		return outputHtml;
	}
	
	/**
	 * selectedRow is required and must be numeric. A value of -1, or an empty rule list, creates a
	 * new rule; any other value edits that entry of the sorted list in place.
	 */
	private String editAlternateTax(Hashtable hashtable)
	{
		String message = "";
		boolean addNew = false;
		AlternateTax newAlternateTax = null;
		
		Integer sRow = Integer.valueOf((String)hashtable.get("selectedRow"));
		
		if(sRow != -1)
		{
			if(this.alternateTaxes != null && !this.alternateTaxes.isEmpty())
				newAlternateTax = (AlternateTax)this.alternateTaxes.get(sRow);			
			else
			{
				newAlternateTax = new AlternateTax();
				addNew = true;
			}
		}
		else
		{
			newAlternateTax = new AlternateTax();
			addNew = true;
		}
		
		// item type
		String itemTypeIndex = (String)hashtable.get("itemTypeSelected");
		// itemTypeSelected is an index into the filtered item type list. Each failed check
		// overwrites message, so only the last failure is reported.
		if(itemTypeIndex != null)
		{
    		if(this.itemTypes != null && !this.itemTypes.isEmpty())
    		{
    			Integer index = Integer.valueOf(itemTypeIndex);
    			
    			// get item type
    			ItemType itemType = (ItemType)this.itemTypes.get(index);
    			
    			if(itemType != null)
    			{
    				newAlternateTax.itemType = itemType.itemType;    				
    			}
    			else
    				message = this.core.getLiteral("Item Type Selected Not Found.");
    		}    			
    		else
    			message = this.core.getLiteral("No Item Type Selected.");    			
		}
		else
			message = this.core.getLiteral("No Item Type Selected.");
		
		// tax rate		
		String taxRate = (String)hashtable.get("editTaxRate");		
		
		// A blank or absent rate is stored as 0.0. Otherwise the text is converted by
		// RegionalDecimalFormat with the pattern #.##.
		if (taxRate != null && !taxRate.isEmpty())
		{
			RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
			Double rate = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, taxRate);
			
			newAlternateTax.taxRate = rate;
		}
		else
			newAlternateTax.taxRate = 0.0;
		
		// tax authority
		String taxIndex = (String)hashtable.get("editTaxAuthority");
		if(taxIndex != null)
		{
    		if(this.taxAuthorities != null && !this.taxAuthorities.isEmpty())
    		{
    			// The posted value is the option value, so one is subtracted. Option 3 means list
    			// index 2, and option 0 gives -1, which is reported as no authority selected.
    			Integer index = Integer.valueOf(taxIndex) - 1;
    			
    			// get tax authority
    			TaxAuthority tAuth = index >= 0 ? (TaxAuthority)this.taxAuthorities.get(index) : null;
    			
    			if(index < 0)
    				message = this.core.getLiteral("No Tax Authority Selected.");
    			else if(tAuth != null)
    				newAlternateTax.taxAuthority = tAuth.id;    				 
    			else
    				message = this.core.getLiteral("Tax Authority Selected Not Found.");
    		}    			
    		else
    			message = this.core.getLiteral("No Tax Authority Selected.");    			
		}
		else
			message = this.core.getLiteral("No Tax Authority Selected.");
		
		// Nothing is saved unless every check passed. A new rule is appended before the whole list
		// is saved, and the list is created first if the core returned none.
		if(message.isEmpty())
		{
			if(addNew)
			{
				if(this.alternateTaxes == null)
					this.alternateTaxes = new POSDataContainer();
				
				this.alternateTaxes.add(newAlternateTax);
				
			}
			
			this.core.saveAllAlternateTaxes(alternateTaxes);
		}
			
		
		return message;
	}
	
	/**
	 * A rule is matched on item type name and authority id, both ignoring case, rather than on
	 * indexes. The returned message is always empty.
	 */
	private String deleteAlternateTax(Hashtable hashtable)
	{
		String message = "";
		
		String itemTypeIndexText = (String)hashtable.get("deleteItemType");
		String taxAuthIndexText = (String)hashtable.get("deleteTaxAuthority");
		
		if((itemTypeIndexText != null) && (taxAuthIndexText != null))
		{		
			if(this.alternateTaxes != null && !this.alternateTaxes.isEmpty())
			{
				int count = this.alternateTaxes.size();
				
				for(int index = 0; index < count; index++)
				{
					AlternateTax altTax = (AlternateTax)this.alternateTaxes.get(index);
					if(altTax.itemType.equalsIgnoreCase(itemTypeIndexText))
					{
						if(altTax.taxAuthority.equalsIgnoreCase(taxAuthIndexText))
						{
							// Only the first match is removed. Breaking right after the removal
							// also keeps the loop from reading past the end of the list that has
							// just shrunk.
							this.alternateTaxes.remove(altTax);							
							this.core.saveAllAlternateTaxes(this.alternateTaxes);
							break;
						}	
					}
				}
			}
		}
		
		return message;
	}
	
	/**
	 * Returns the zero-based position in the filtered item types, matching the indexes used for
	 * the item type entries, or -1 when no name matches.
	 */
	private int getItemTypeOffset(String checkName)
	{
		if (this.itemTypes != null)
    	{
    		int count = this.itemTypes.size();
    		for (int index = 0; index < count; index++)
    		{
    			ItemType iType = (ItemType)itemTypes.get(index);
    			
    			if(iType.itemType.equals(checkName))
    			{
    				return index;
    			}
    		}  
    	}
		
		return -1;	
	}
	
	/**
	 * Returns the position plus one to match the select's option values, so a found authority
	 * never yields 0. A result of -1 means no id matched, with case ignored.
	 */
	private int getTaxAuthOffset(String taxAuthID)
	{
		if (this.taxAuthorities != null && !this.taxAuthorities.isEmpty())
    	{
    		int count = this.taxAuthorities.size();
    		for (int index = 0; index < count; index++)
    		{
    			TaxAuthority tAuthority = (TaxAuthority)taxAuthorities.get(index);
    			
    			if(tAuthority != null)
    			{
    				if(tAuthority.id.equalsIgnoreCase(taxAuthID))
    				{
    					return index + 1;
    				}
    			}    			
    		}  
    	}
		
		return -1;	
	}
	
	/**
	 * Orders rules by item type name, ignoring case. Any object whose class is not exactly
	 * AlternateTax compares as equal.
	 */
	public class AlternateTaxesCompare implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			if (o1.getClass() != AlternateTax.class)
				return 0;
			
			if (o2.getClass() != AlternateTax.class)
				return 0;
			
			AlternateTax a1 = (AlternateTax)o1;
			AlternateTax a2 = (AlternateTax)o2;
			
			return a1.itemType.compareToIgnoreCase(a2.itemType);		
		}
	}
}
