/*
 * updateQualifyingQtyPrices first puts any line marked "QualifiedQty" back to its catalog price,
 * then totals line quantities per qualifying item type and per qualifying category. For each total
 * it calls updateAllowedItemPrices as many times as the total covers the rule's qualifyingQty, and
 * each call reprices the cheapest eligible allowed line to the rule's allowedPrice, splitting one
 * unit off when that line has more than one. The rule list is kept in a field so isQualifiedType
 * and isQualifiedCategory can read it, and the types and categories tables are rebuilt on every
 * call.
 */
package TorroRio;

import MilaRa.ServerCore;

import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.QualifyingQtyType;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reprices order lines to a rule's allowed price when the order holds enough units of a qualifying
 * item type. Category totals are also gathered here, and the repricing loop below reads both the
 * type and the category totals.
 */
public class QualifyingQtyTypesPriceAdjuster
{
	public QualifyingQtyTypesPriceAdjuster( ServerCore ServerCore )
	{
		core = ServerCore;
	}
	
	public void updateQualifyingQtyPrices( Order checkOut )
	{
		POSDataContainer QualifyingQtyTypes = core.getQualifyingQtyTypes();
		// Stored in the field because isQualifiedType and isQualifiedCategory read the rules from
		// there, not from a parameter.
		qualifyingQtyTypes = QualifyingQtyTypes;
			
		if ( qualifyingQtyTypes == null || qualifyingQtyTypes.size() == 0 )
			return;

		Vector lineItems = checkOut.lineItems;
		Item catalog;

		LineItem lineItem = null;
		QualifyingQtyType type = null;
		// Fresh tables on each call, so totals from an earlier order never carry over.
		types = new Hashtable();
		categories = new Hashtable();
		TypeSummary typeSummary = null;

		int nitems = lineItems != null && lineItems != null ? lineItems.size() : 0;
		int i = 0;
		
		for ( i = 0; i < nitems; i++ ) // total by type for each qualifying type
			{
			lineItem = (LineItem)lineItems.get( i );
			catalog = core.findItemByCode( lineItem.itemId );
			
			// Undoes earlier repricing before totals are counted; e.g. quantity 2 at catalog price
			// 4.99 gives total round(998)/100 = 9.98.
			if ( lineItem != null && catalog != null && lineItem.changedPrice != null && lineItem.changedPrice.equalsIgnoreCase( "QualifiedQty" ))
				{
				lineItem.changedPrice = "";
				lineItem.price = catalog.price;
				lineItem.total = (double)Math.round( lineItem.price * lineItem.quantity * 100 ) / 100.0f;
				}
			
			if ( catalog != null && catalog.type != null && !catalog.type.isEmpty())
				{
				type = isQualifiedType( catalog );
				
				if ( type != null )
				{
					// Type totals are keyed by the line's own itemType, and the summary keeps the
					// rule matched from the catalog type.
					typeSummary = (TypeSummary)types.get( lineItem.itemType );
					
					if ( typeSummary == null )
						typeSummary = new TypeSummary();
					
					typeSummary.itemType = lineItem.itemType;
					typeSummary.quantity += lineItem.quantity;
					typeSummary.thisQualifyingType = type;
					types.put( typeSummary.itemType, typeSummary );
				}
			}
	
			if ( catalog != null && catalog.itemCategory != null && !catalog.itemCategory.isEmpty())
			{
				type = isQualifiedCategory( catalog );
	
				if ( type != null )
					{
					// Category totals are keyed by the line's itemCategory, mirroring the type
					// totals above.
					typeSummary = (TypeSummary)categories.get( lineItem.itemCategory );

					if ( typeSummary == null )
						typeSummary = new TypeSummary();

					typeSummary.itemCategory = lineItem.itemCategory;
					typeSummary.quantity += lineItem.quantity;
					typeSummary.thisQualifyingType = type;
					categories.put( typeSummary.itemCategory, typeSummary );
					}
				}
			}

		Vector summaries = new Vector( types.values());
		summaries.addAll( categories.values());
		TypeSummary summary = null;
		int nsummaries = summaries.size();
		
		for ( i = 0; i < nsummaries; i++ )
			{
			summary = (TypeSummary)summaries.get( i );

			// Example: 5 units with a qualifyingQty of 2 gives 2.5, so countI is 2 and up to two
			// lines get repriced.
			double count = summary.quantity / summary.thisQualifyingType.qualifyingQty;

			int countI = (int)count;

			while ( countI > 0 )
				{
				// Each call gets the full whole count as its limit on lines already at the
				// qualified price; the loop stops early once a call finds no eligible line.
				boolean success = updateAllowedItemPrices( checkOut, summary.thisQualifyingType, (int)count );
				
				if ( success )
					countI--;
				else
					countI = 0;
				}
			}
		}
	
	/**
	 * Picks the cheapest line that is not void, not comped, has an empty, barcode or qualified
	 * price mark, and whose category (for category rules) or item type (for type rules) equals
	 * allowedType; false means no line was eligible.
	 */
	private boolean updateAllowedItemPrices( Order checkOut, QualifyingQtyType type, int countI )
	{
	Vector lineItems = checkOut.lineItems;
	LineItem lineItem;
	int nitems = lineItems.size();
	int match = -1;
	double lowPrice = 0;
	int i = 0;
	
	for ( i = 0; i < nitems; i++ )
		{
		// Only category rules lower countI, so the scan stops once that many lines already carry
		// the qualified price.
		if ( countI == 0 )
			break;

		lineItem = (LineItem)lineItems.get( i );
		
		if ( type.typeIsCategory )
			{
			if ( !lineItem.status.equalsIgnoreCase( "V" ) && ( lineItem.changedPrice.trim().isEmpty() ||
					lineItem.changedPrice.contains( "Barcode" ) || lineItem.changedPrice.contains( "QualifiedQty" )) && 
					lineItem.itemCategory.equalsIgnoreCase( type.allowedType ) && lineItem.compReason.isEmpty())
				
				// items already at the qualified price use up one of the allowed count
				if ( lineItem.changedPrice.contains( "QualifiedQty" ))
					countI--;
				else if ( lowPrice == 0 || ( lowPrice > 0 && lineItem.price < lowPrice ))
					{
					lowPrice = lineItem.price;
					match = i;
					}
			}
		else
			if ( !lineItem.status.equalsIgnoreCase( "V" ) && ( lineItem.changedPrice.trim().isEmpty() || 
					lineItem.changedPrice.contains( "Barcode" ) || lineItem.changedPrice.contains( "QualifiedQty" )) && 
					lineItem.itemType.equalsIgnoreCase( type.allowedType ) && lineItem.compReason.isEmpty() &&
					!lineItem.changedPrice.contains( "QualifiedQty" ))
				{
				// A lowPrice of 0 stands for no candidate yet, so a zero-priced match can still be
				// replaced; ties keep the earlier line.
				if ( lowPrice == 0 || ( lowPrice > 0 && lineItem.price < lowPrice ))
					{
					lowPrice = lineItem.price;
					match= i;
					}
				}
		}

	Item catalog = null;

	Vector newItems = new Vector();
	
	if ( match > -1 )
		{
		lineItem = (LineItem)lineItems.get( match );
		
		// Example: quantity 3, catalog 6.00, allowed 2.00 leaves the original at quantity 2 and
		// total 12.00, plus a new line of quantity 1 at 2.00 marked "QualifiedQty".
		if ( lineItem.quantity > 1 )
			{
			catalog = core.findItemByCode( lineItem.itemId );
			lineItem.quantity--;
			lineItem.price = catalog.price;
			lineItem.total = (double)Math.round( lineItem.price * lineItem.quantity * 100 ) / 100.0f;
			// The new line is copied through the original's XML, then given its own line number
			// from the order.
			LineItem newLineItem = new LineItem( lineItem.toXml());
			newLineItem.id = checkOut.getNextLineNumber();
			newLineItem.quantity = 1;
			newLineItem.price = type.allowedPrice;
			newLineItem.total = (double)Math.round( newLineItem.price * newLineItem.quantity * 100 ) / 100.0f;
			newLineItem.changedPrice = "QualifiedQty";
			newItems.add( newLineItem );
			}
		else
			{
			lineItem.price = type.allowedPrice;
			lineItem.total = (double)Math.round( lineItem.price * lineItem.quantity * 100 ) / 100.0f;
			lineItem.changedPrice = "QualifiedQty";
			}

		// Split-off lines go on the end of the list, after the scan has finished.
		if ( newItems.size() > 0 )
			lineItems.addAll( newItems );

		return true;
		}
	else
		return false;
	}
	
	/**
	 * Returns the last non-category rule whose qualifyingType equals the item's type ignoring
	 * case, or null when none matches or no rules are loaded.
	 */
	public QualifyingQtyType isQualifiedType( Item item )
	{
		if ( qualifyingQtyTypes == null )
			return null;
		
		QualifyingQtyType type = null;
		QualifyingQtyType qualified = null;
		int nrecords = qualifyingQtyTypes.size();
		
		for ( int i = 0; i < nrecords; i++ )
			{
			type = (QualifyingQtyType)qualifyingQtyTypes.get( i );
			
			if ( type.typeIsCategory == false && type.qualifyingType.compareToIgnoreCase( item.type ) == 0 )
				qualified = type;
			}
		
		return qualified;
	}
	
	/**
	 * Like isQualifiedType but for category rules, matched against the item's category; the last
	 * matching rule wins.
	 */
	public QualifyingQtyType isQualifiedCategory( Item item )
	{
		if ( qualifyingQtyTypes == null )
			return null;
		
		QualifyingQtyType type = null;
		QualifyingQtyType qualified = null;
		int nrecords = qualifyingQtyTypes.size();
		
		for ( int i = 0; i < nrecords; i++ )
			{
			type = (QualifyingQtyType)qualifyingQtyTypes.get( i );
			 
			if ( type.typeIsCategory && type.qualifyingType.compareToIgnoreCase( item.itemCategory ) == 0 )
				qualified = type;
			}
		
		return qualified;
	}
	
	/**
	 * Counts the digits after the point of Double.toString; e.g. 1.25 gives 2, 2.5 gives 1, and
	 * 3.0 gives 1 because its fraction parses to 0.
	 */
	public int getDecimalPlaces( double value )
	{
		String valueS = Double.toString( value );
		int point = valueS.indexOf( '.' );
		if ( point > -1 )
			{
			String valueD = valueS.substring( point + 1 );
			if ( valueD != null && !valueD.isEmpty())
				{
				long valueDi = 0;
				try { valueDi = Long.parseLong( valueD ); }
				catch( Exception e ) {}
				if ( valueDi <= 0 )
					return 1;
				}
			}

		return valueS.length() - point - 1;
	}
	
	/**
	 * Returns 10 raised to places for places of 1 or more, e.g. 2 gives 100; 0 or less still gives
	 * 10.
	 */
	public int getMultiplier( int places )
	{
		int times = 10;
		
		for ( int i = 0; i < ( places - 1 ); i++ )
			times *= 10;
		
		return times;
	}
	
	/**
	 * Accumulates the quantity for one item type or category key, together with the rule that
	 * matched it.
	 */
	class TypeSummary
	{
		public TypeSummary(){}
		
		public String itemType = "";
		public String itemCategory = "";
		public double quantity = 0;
		QualifyingQtyType thisQualifyingType = null;
	}
	
	ServerCore core = null;
	/**
	 * Keyed by line item type; the categories table below is keyed by line item category.
	 */
	Hashtable types = null; // by type
	Hashtable categories = null;
	POSDataContainer qualifyingQtyTypes = null;
}
