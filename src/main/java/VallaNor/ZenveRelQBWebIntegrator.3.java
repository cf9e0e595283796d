package VallaNor;
import QuasaRen.Vendor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import QuasaLix.Item;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
	private ServerCore core;
	private boolean isServerMobile;

	public class QBDesktopHandler {

		class ItemQb extends Item {   
		    String	 taxTypeStr = "";
			public ItemQb() {
				// Every item built from accounting data starts marked as changed.
				changed = true;
			}
		}

		
		private ServerCore core;
		
		// when false, existing items keep their stored prices
		private boolean allowItemPriceUpdate;
		
		String countryCode = "";
		
		/**
		 * A null level leaves the matching price untouched.
		 */
		PriceLevel priceLevel2;
		PriceLevel priceLevel3;
		PriceLevel priceLevel4;
		PriceLevel priceLevel5;
		
		/**
		 * Maps an employee class to the class ListID written as ClassRef.
		 */
		Hashtable glDepartments = new Hashtable();
		
		/**
		 * Indexed by TimeDetail.payLevel.
		 */
		String payrollItems[] = null;

		class ItemPriceLevel {
			String item;
			double	amount;
			boolean isPercent;
			
			public ItemPriceLevel(String itemName, double plAmount, boolean isPercentBased) {
				item = itemName;
				amount = plAmount;
				isPercent = isPercentBased;
			}

			/**
			 * Only the item name is compared, ignoring case, so indexOf finds an adjustment by
			 * name alone.
			 */
			public boolean equals(Object obj) {
				if( obj.getClass() != getClass() )
					return false;
				
				ItemPriceLevel tmp = (ItemPriceLevel)obj;
				return tmp.item.compareToIgnoreCase(item) == 0;
			}

		}

		Hashtable taxRates = new Hashtable();
		boolean	  usesFullName = true;

		String	  itemSKU = "";

		Hashtable vendors = null;
		
		public String exportEmployeeTimes(String requestId) {
			
			StringBuilder xmlBuf = new StringBuilder();
			Employee emp;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Formats td.total as an elapsed time, e.g. 30,600,000 ms gives PT08H30M00S. GMT keeps
			// the local offset out of it. HH is the hour of the day, so a total must stay under 24
			// hours to read correctly.
			SimpleDateFormat timeFormat = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			DecimalFormat decimalFormatter = new DecimalFormat("######0.00");
   		    DecimalFormat itemIdFormatter = new DecimalFormat("000");
   		    Hashtable gcd = glDepartments;

	   		try {
	   			
	   			writeHeader10(xmlBuf, false);
	   			
	   			PayPeriodInfo pp = core.getPayPeriodInfo();
	   		    GregorianCalendar now = new GregorianCalendar();
	   		    int n;
	   		    Timestamp nowTs = new Timestamp(now.getTime().getTime()); 
   		    	TimeDetail td;
	   		    // The L suffixes keep the product in long arithmetic. A 14 day period subtracts
	   		    // 1,209,600,000 ms, which is close to the int limit, and longer periods would pass
	   		    // it.
	   		    long  periodStart = pp.periodEnd.getTime() - pp.periodDuration*24L*60L*60L*1000L;  // number of millis per day (24 * 60 * 60 * 1000)
	   		    
	   		    List emps = core.getEmployeesWithOpenDetailFromTimeRange(new Timestamp(periodStart), pp.periodEnd);

	   		    n = emps.size();
	   		    handleResult("preparing to export times");
	   		    for( int e=0; e < n; e++ ) {
	   		    	emp = (Employee)emps.get(e);
	   		    	
	   		    	if( emp.currentHours <= 0 )
	   		    		continue; // don't export zero time employees
	   		    	

	   		    	if( emp.times != null ) {
	   		    		// Overtime is worked out for the whole employee before any detail is
	   		    		// written, so each detail is exported with its adjusted values.
	   		    		if( emp.overtimeOver8 )
	   		    			calculateOvertime(emp);
   		    		
	   		    		int tn = emp.times.size();
	   		    		for( int t=0; t < tn; t++ ) {
	   		    			td = (TimeDetail)emp.times.get(t);
	   		    			
	   		    			if( td.in == null || td.out == null )
	   		    				continue;  // Empty ones.
	   		    			
	   		    			if( td.canceled )
	   		    				continue;
	   		    			
	   		    			// Only details whose clock-out falls within periodStart..periodEnd,
	   		    			// both ends included, are exported.
	   		    			if( td.out.getTime() > pp.periodEnd.getTime() )
	   		    				continue;  // not for this pay period
	   		    			

	   		    			if( td.out.getTime() < periodStart )
	   		    				continue;  // not for this pay period
	   		    			
	   		    			// only details with a sent time under one minute are exported
	   		    			if( td.sent.getTime() >= 1 * 60 * 1000)
	   		    				continue;
	   		    			

	   		    			xmlBuf.append("    <TimeTrackingAddRq requestID=\"" + getRequestID() + "\">\r\n");
	   		    			xmlBuf.append("       <TimeTrackingAdd>\r\n");
	   		    			xmlBuf.append("          <TxnDate>" + dateFormat.format(td.out) + "</TxnDate>\r\n");
		   		    		xmlBuf.append("          <EntityRef><ListID>" + emp.accountingId + "</ListID></EntityRef>\r\n");
		   		    		xmlBuf.append("          <Duration>" + timeFormat.format(td.total) + "</Duration>\r\n");
		   		    		
		   		    		String deptName = (String)gcd.get(emp.employeeClass);
		   		    		
		   		    		if( deptName != null && !deptName.isEmpty() ) {
		   		    			deptName = deptName.trim();
		   		    			
		   		    			if( deptName.length() > 0 ) {
		   		    				xmlBuf.append("           <ClassRef>\r\n");
		   		    				xmlBuf.append("               <ListID>" + insertSpecial(deptName) + "</ListID>\r\n");
		   		    				xmlBuf.append("           </ClassRef>\r\n");
		   		    			}
		   		    		}
		   		    		
		   		    		//  This is how you would address payroll items from QBWEB
		   		    		if( payrollItems.length > 0 && td.payLevel > 0 ) {
		   		    			if( payrollItems[td.payLevel] != null ) {
		   		    				xmlBuf.append("          <PayrollItemWageRef>\r\n");
		   		    				xmlBuf.append("              <FullName>" + payrollItems[td.payLevel] + "</FullName>\r\n");
		   		    				xmlBuf.append("          </PayrollItemWageRef>\r\n");
		   		    			}
		   		    		}

		   		    		xmlBuf.append("          <BillableStatus>NotBillable</BillableStatus>\r\n");
		   		    		xmlBuf.append("       </TimeTrackingAdd>\r\n");
		   		    		xmlBuf.append("    </TimeTrackingAddRq>\r\n");
	   		    		}
	   		    	}
	   		    }
 	   		    
 	   		    writeFooter(xmlBuf);
	   		    
	   		} catch( Exception e ) {
	   			handleException(e);
	   		}
	   		
			return xmlBuf.toString();			
		}
		
		/**
		 * Case-insensitive search for the first match, returning -1 when name is not found.
		 */
		public int getFieldPosition(String name, ArrayList searchIn) {
			int x, n = searchIn.size();

			for( x=0; x < n; x++ ) {
				if( ((String)searchIn.get(x)).compareToIgnoreCase(name) == 0 )
					return x;
			}
			return -1;
		}

		private Double getBigDecimalElement(String tag, String xml) {
			String subval;
			
			// Only the first occurrence counts, and the tag must appear without attributes.
			// Missing tags and unparsable text both yield 0.
			int s = xml.indexOf("<" + tag + ">", 0);
			int e = xml.indexOf("</" + tag + ">", s);

			if( s < 0 || e <= s )
				return new Double(0);

			// Skips "<", the tag and ">": for "Price" that is 5 + 2 = 7 characters.
			subval = xml.substring(s+tag.length()+2, e).trim();
			Double retVal;
			
			try {
				retVal = new Double(subval);
			} catch( NumberFormatException ne ) {
				retVal = new Double(0);
			}
			
			return retVal;
		}
		
		/**
		 * Returns the untrimmed content of the first exact <tag>, or "" when it is absent. Callers
		 * rely on never getting null.
		 */
		public String getElement(String tag, String xml) {
			int s = xml.indexOf("<" + tag + ">", 0);
			int e = xml.indexOf("</" + tag + ">", s);

			if( s < 0 || e <= s )
				return "";

			return xml.substring(s+tag.length()+2, e);
		}

		private String getQueryElement(String tag, String xml) {
			// Matches "<tag" as a prefix so attributes are allowed. A longer tag starting with the
			// same letters also matches.
			int s = xml.indexOf("<" + tag, 0);
			int e = xml.indexOf("</" + tag + ">", s);

			if( s < 0 || e <= s )
				return "";

			int v = xml.indexOf('>', s);
			
			if( v < 0 )
				return "";
			
			return xml.substring(v+1, e);
		}

		
		public void getCommonElements(ItemQb target, String from) {
			target.inactive = (getElement("IsActive", from).compareToIgnoreCase("false") == 0);
	
			String name = getElement("FullName", from);
			
			String code = getElement("BarCodeValue", from);
	
			//  getting print items in group types
			String isPrintable = getElement("IsPrintItemsInGroup", from);
			
			// Group and tax-group items take their short Name rather than FullName as the fallback
			// code.
			if( isPrintable.length() > 0)
				name = getElement("Name", from);
			
			String isWedoofTaxGroup = getElement("TaxRate", from);
			
			if( isWedoofTaxGroup.length() > 0)
				name = getElement("Name", from);
	
			int dsta = from.indexOf("<DataExtRet>");
				
			String temporary = "";
			
			if( dsta > 0 )
				temporary = from.substring(dsta);
			
			int dend = temporary.length() == 0 ? 1 : 0;
			int tln;
			String dataex;
			
	   		itemSKU = "";
			
			//  If this item has a barcode, we want to use it as it is the code.
			if( code == null || code.isEmpty() ) {
				code = "";
			} else
				itemSKU = code;
			
			// temporary starts at the first <DataExtRet>. Each pass reads that block's content and
			// then cuts past it. The loop stops when no content of two or more characters is left.
			while( dend == 0 ) {
				dataex = getElement("DataExtRet", temporary);
				tln = dataex.length();
				
				if( tln <= 1 ) {
					dend = 1;
				} else {
					// 25 is the length of "<DataExtRet>" (12) plus "</DataExtRet>" (13). A 40
					// character block therefore advances 65 characters. This assumes no text sits
					// between blocks.
					tln += 25;  // for the tag
					dend = dataex.length() == 0 ? 1 : 0;
	
					String deName = getElement("DataExtName", dataex).trim();
	
					// A SKU extension replaces the barcode, and when several are present the last
					// one wins.
					if( deName.compareToIgnoreCase("SKU") == 0 ) {
						code = getElement("DataExtValue", dataex).trim();
						itemSKU = code;
					}
					
					//  check item type
					if( deName.compareToIgnoreCase("TYPE") == 0 ) {
						String temp = getElement("DataExtValue", dataex);
						target.type = stripSpecial(temp);
						
						//  check modifiers for scales
						target.scale = (temp.indexOf("/#") != -1);
						
						//  check modifiers for serialized
						if ((temp.indexOf("/S") > -1) || (temp.indexOf("/s") > -1))
							target.serialized = true;
						
						//  check modifiers for no discounts
						if ((temp.indexOf("/d") > -1) || (temp.indexOf("/D") > -1))
							target.noDiscount = true;
					}
					
					if( deName.compareToIgnoreCase("CHOICES") == 0 )
						target.choiceGroup = getElement("DataExtValue", dataex);
					
					temporary = temporary.substring(tln);
				}
			}
	
			if( code.length() > 0 )
				target.code = code;
			else
				target.code = name;
	
			target.name = getElement("FullName", from);
			target.accountingCode = getElement("FullName", from);
			target.accountingRef = getElement("ListID", from);
			String tempStr = getElement("SalesDesc", from).trim();
			if( tempStr.length() == 0 )
				tempStr = getElement("ItemDesc", from).trim();
			target.description = tempStr;
			target.alternateDescription = tempStr;		
			target.cost = getBigDecimalElement("PurchaseCost", from);
			target.salesAccount = getElement("FullName", getElement("IncomeAccountRef", from));
			target.inventoryAccount = getElement("FullName", getElement("AssetAccountRef", from));
			target.cogsAccount = getElement("FullName", getElement("COGSAccountRef", from));
	
			target.onHand = getBigDecimalElement("QuantityOnHand", from); 
			
			int q= 0;
			String temp;
			tempStr = getElement("SalesTaxCodeRef", from);
			if( tempStr != null ) {
				temp = getElement("FullName", tempStr);
				if( temp.compareToIgnoreCase("Tax") == 0 | temp.compareToIgnoreCase("TxL") == 0 ) {	
					target.taxTypeStr = "TAXABLE";
					target.taxType = 0;
				} else {
					target.taxTypeStr = "EXEMPT";
					target.taxType = 1;
				}
				
				target.taxable = (target.taxType == 0);
				++q;
				
				if( countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0 ) {
					target.taxTypeStr = "TAXABLE";
					target.taxType = 0;
					target.taxable = true;
					temp = Utility.fixString(temp);
					tempStr = temp;
				}
			}
			
			//  EU version support for value added tax exemptions
			ArrayList vec = new ArrayList(Utility.getElementList("TaxCodeRef", from));
			// With one TaxCodeRef the first entry is used. With two or more, and q counted above,
			// the second entry (index 1) is used.
			q = q >= vec.size() ? 0 : 1;
			if( vec.size() > 0 ) {
				temp = (String)vec.get(q);
				if( temp != null && temp.length() > 0 )
					target.vatCode = Utility.fixString(getElement("FullName", temp));
			}
			
			// TaxCodeForSaleRef overrides the VAT code taken from TaxCodeRef.
			temp = getElement("TaxCodeForSaleRef", from);
			if( temp != null && temp.length() > 0 )
				target.vatCode = Utility.fixString(getElement("FullName", temp));
			
	
			// For CA7, the sales tax code name from SalesTaxCodeRef replaces both VAT code sources
			// above.
			if( countryCode.compareToIgnoreCase("CA7") == 0 )
				target.vatCode = tempStr;
			
			target.price1 = getBigDecimalElement("SalesPrice", from);
			
			String venRef = getElement("PrefVendorRef", from);
			
			// vendors must be created before this runs. Vendors are keyed by name, so a repeated
			// name replaces the earlier entry.
			if( venRef != null & venRef.length() > 0 ) {
				venRef = getElement("FullName", venRef);
				Vendor v = new Vendor();
				v.code = venRef;
				v.name = v.code;
				vendors.put(v.code, v);
			}

			target.manufacturerPartNumber = getElement("ManufacturerPartNumber", from);
			target.isStock = false;
		}
			
		
		/**
		 * Removes only the first /D, /# and /S, whatever their case. For example "RETAIL/S/D"
		 * becomes "RETAIL". An empty result becomes a single space.
		 */
		private String stripSpecial(String str) {
			int i;
			
			i = str.toUpperCase().indexOf("/D");
			if( i > -1 ) {
				if( i + 2 < str.length() )
					str = str.substring(0, i) + str.substring(i + 2);
				else
					str = str.substring(0, i);
			}
			
			i = str.toUpperCase().indexOf("/#");
			if( i > -1 ) {
				if( i + 2 < str.length() )
					str = str.substring(0, i) + str.substring(i + 2);
				else
					str = str.substring(0, i);
			}
			
			i = str.toUpperCase().indexOf("/S");
			if( i > -1 ) {
				if( i + 2 < str.length() )
					str = str.substring(0, i) + str.substring(i + 2);
				else
					str = str.substring(0, i);
			}
			
			if( (str == null) || (str.length() == 0) )
			    str = " ";
	
			return str;
		}
		
		private void setPriceLevels(Item target) {
		    double basePrice;
		    double afterPlPrice;
			Item	oldItem;
			String workingName;
			
			// get the stored copy of this item, if there is one
			try {
				// A failed lookup is treated the same as an item that was never stored, so its
				// prices are recalculated.
				oldItem = core.getItemByAccountingRef(target.accountingRef);
			} catch ( Exception e ) {
				System.out.println("Item " + target.code + " " + target.accountingRef + " not found");
				e.printStackTrace();
				oldItem = null;
			}
			
			//  just leave prices as they were - do not update them
			if( oldItem != null && allowItemPriceUpdate == false ) {
				target.price1 = oldItem.price1;
				target.price2 = oldItem.price2;
				target.price3 = oldItem.price3;
				target.price4 = oldItem.price4;
				target.price5 = oldItem.price5;
				
				return;	
			}
			
			// Each level starts from price1. A level's percent applies only when it is beyond
			// ±0.001. For example 10.00 with -10 gives 9.00.
			BigDecimal myPrice = new BigDecimal(target.price1);
			
			if( priceLevel2 != null ) {
				//  is there a percent price level
				
				// percent modifier for price level 2
				basePrice = myPrice.doubleValue();
				if( priceLevel2.amount > .001 || priceLevel2.amount < -.001 )
					afterPlPrice = basePrice + (priceLevel2.amount * basePrice) / 100;
				else
					afterPlPrice = basePrice;
				
				//  look for item adustments for price level 2
				if( priceLevel2.isItemBased ) {
					workingName = target.name;
					ItemPriceLevel tmp = new ItemPriceLevel(workingName, 0, false);
					int tn = priceLevel2.items.indexOf(tmp);
					
					//  there is an adjustment for this item
					if( tn > -1 ) {
						// An item percent applies on top of the level percent, so 9.00 with 5
						// gives 9.45. An absolute amount replaces the price outright.
						tmp = (ItemPriceLevel)priceLevel2.items.get(tn);
						if( tmp.isPercent ) {									
							afterPlPrice = afterPlPrice + (tmp.amount * afterPlPrice) / 100;
						} else {
							afterPlPrice = tmp.amount;
						}
					}
				}
					
				target.price2 = afterPlPrice;
			}
			
			if( priceLevel3 != null ) {
				//  is there a percent price level
				
				// percent modifier for price level 3
				basePrice = myPrice.doubleValue();
				if( priceLevel3.amount > .001 || priceLevel3.amount < -.001 )
					afterPlPrice = basePrice + (priceLevel3.amount * basePrice) / 100;
				else
					afterPlPrice = basePrice;
				
				//  look for item adustments for price level 3
				if( priceLevel3.isItemBased ) {
					workingName = target.name;
					ItemPriceLevel tmp = new ItemPriceLevel(workingName, 0, false);
					int tn = priceLevel3.items.indexOf(tmp);
					
					//  there is an adjustment for this item
					if( tn > -1 ) {
						tmp = (ItemPriceLevel)priceLevel3.items.get(tn);
						if( tmp.isPercent ) {									
							afterPlPrice = afterPlPrice + (tmp.amount * afterPlPrice) / 100;
						} else {
							afterPlPrice = tmp.amount;
						}
					}
				}
					
				target.price3 = afterPlPrice;
			}

			if( priceLevel4 != null ) {
				//  is there a percent price level
				
				// percent modifier for price level 4
				basePrice = myPrice.doubleValue();
				if( priceLevel4.amount > .001 || priceLevel4.amount < -.001 )
					afterPlPrice = basePrice + (priceLevel4.amount * basePrice) / 100;
				else
					afterPlPrice = basePrice;
				
				//  look for item adustments for price level 4
				if( priceLevel4.isItemBased ) {
					workingName = target.name;
					ItemPriceLevel tmp = new ItemPriceLevel(workingName, 0, false);
					int tn = priceLevel4.items.indexOf(tmp);
					
					//  there is an adjustment for this item
					if( tn > -1 ) {
						tmp = (ItemPriceLevel)priceLevel4.items.get(tn);
						if( tmp.isPercent ) {									
							afterPlPrice = afterPlPrice + (tmp.amount * afterPlPrice) / 100;
						} else {
							afterPlPrice = tmp.amount;
						}
					}
				}
					
				target.price4 = afterPlPrice;
			}

			if( priceLevel5 != null ) {
				//  is there a percent price level
				
				// percent modifier for price level 5
				basePrice = myPrice.doubleValue();
				if( priceLevel5.amount > .001 || priceLevel5.amount < -.001 )
					afterPlPrice = basePrice + (priceLevel5.amount * basePrice) / 100;
				else
					afterPlPrice = basePrice;
				
				//  look for item adustments for price level 5
				if( priceLevel5.isItemBased ) {
					workingName = target.name;
					ItemPriceLevel tmp = new ItemPriceLevel(workingName, 0, false);
					int tn = priceLevel5.items.indexOf(tmp);
					
					//  there is an adjustment for this item
					if( tn > -1 ) {
						tmp = (ItemPriceLevel)priceLevel5.items.get(tn);
						if( tmp.isPercent ) {									
							afterPlPrice = afterPlPrice + (tmp.amount * afterPlPrice) / 100;
						} else {
							afterPlPrice = tmp.amount;
						}
					}
				}
					
				target.price5 = afterPlPrice;
			}

			//  United Kingdom version requires updating prices with VAT removed
			if (countryCode.equalsIgnoreCase("UK7"))
				core.updatePricesWithVatRemoved(target);
		}
		


		private void setSalesOrPurchase(ItemQb target, String from, String moreData) {
			String tempStr;
			//   special processing for purchase items
			tempStr = getElement("SalesDesc", from).trim();
			
			if( tempStr.length() == 0 )
				tempStr = getElement("Desc", from);
			
			if( tempStr.length() == 0 )
				tempStr = " ";
			
			target.description = tempStr;
			target.alternateDescription = tempStr;
			
			//  get the sale price
			double dtemp = getBigDecimalElement("SalesPrice", from);
			// A zero SalesPrice is treated as missing and Price is read instead.
			if( dtemp == 0.0 )
				dtemp = getBigDecimalElement("Price", from);
			
			target.price1 = dtemp;

			//  United Kingdom version: a price that includes tax is divided by the tax factor to get the pre-tax amount
			if( countryCode.compareToIgnoreCase("UK7") == 0 ) {
				// taxTypeStr comes from getCommonElements, which must run first, and taxRates must
				// hold that key. With a 20 rate the factor is 1.2, so 12.00 becomes 10.000,
				// rounded half up to 3 places.
				if( getElement("IsTaxIncluded", moreData).compareToIgnoreCase("true") == 0 && taxRates != null ) {
					tempStr = target.taxTypeStr;
					BigDecimal taxFactor = ((BigDecimal)taxRates.get(tempStr)).divide( new BigDecimal(100)).add(new BigDecimal(1.0));
					BigDecimal itemPrice = new BigDecimal(getBigDecimalElement("SalesPrice", moreData).doubleValue());
					
					if( itemPrice.doubleValue() == 0.0 )
						itemPrice = new BigDecimal(getBigDecimalElement("Price", from).doubleValue());
					
					if( taxFactor.compareTo( new BigDecimal(0.0)) != 0 )
						itemPrice = itemPrice.divide(taxFactor, 3, RoundingMode.HALF_UP);
					
					target.price1 = itemPrice.doubleValue();
				}
			}
			
			tempStr = getElement("IncomeAccountRef", from);
			
			//  fall back to the account reference
			if( tempStr == null || tempStr.length() == 0 )
				tempStr = getElement("AccountRef", from);
			
			target.salesAccount  = getElement("FullName", tempStr);
		}
		
		private void updateItemId(Item target, String from) {
			if( usesFullName )
				target.code = getElement("FullName", from);
			else
				target.code = getElement("Name", from);
			
			// itemSKU is left over from the last getCommonElements call, so that call must have
			// been for this same item.
			if( !itemSKU.isEmpty() )
				target.code = itemSKU;

			// The length check applies to the final code, which may be the SKU.
			if( usesFullName && target.code.length() > 50) {
				// items this long can not be imported, so mark them as such and move to the next
				if( isServerMobile ) 
					return;  //  the mobile server keeps items with long ids
				
				target.accountingRef = "NOT_IMPORTED";
				return;
			}
			
			if (!usesFullName) {
				Item foundItem = core.getItemByCode(target.code);
				
				// With short names, a code already stored is excluded unless a SKU makes it
				// distinct.
				if (foundItem != null && itemSKU.isEmpty())
					// we already have this short name (name field) so we
					// need to exclude this item because we can only import
					// a unique id (if we are using the name field vs. the
					// full name field)
					target.accountingRef = "NOT_IMPORTED";
			}	
		}
	}
	
	

}
