/*
 * Carries pricing defaults: a price column number, a price limit, a quantity limit and a reprice
 * flag. It is filled from explicit values, from JSON keys or from XML elements, and toXml writes
 * the XML form that the string constructor reads back.
 */
package QuasaLix;

import MilaRa.Utility;


public class PricingSetup {
	public int priceColumn = 0;
	public double priceLimit = 0;
	public double quantityLimit = 0;
	public boolean repriceCheck = false;
	
	public PricingSetup(int priceColumn, double priceLimit, double quantityLimit, boolean repriceCheck)
	{
		this.priceColumn = priceColumn;
		this.priceLimit = priceLimit;
		this.quantityLimit = quantityLimit;
		this.repriceCheck = repriceCheck;
	}
	
	/**
	 * The JSON keys differ from the field names: defaultPrice feeds priceColumn and quantity feeds
	 * quantityLimit, while repriceCheck is not read and stays false.
	 */
	public PricingSetup(JSONString j)
	{
		this.priceColumn = Utility.getJSONInt(j.toString(), "defaultPrice");
		this.priceLimit = Utility.getJSONDouble(j.toString(), "priceLimit");
		this.quantityLimit = Utility.getJSONDouble(j.toString(), "quantity");
	}
	
	public PricingSetup(String s)
	{
		priceColumn = Utility.getIntElement("PriceColumn", s);
		priceLimit = Utility.getDoubleElement("PriceLimit", s);
		quantityLimit = Utility.getDoubleElement("QuantityLimit", s);
		repriceCheck = Utility.getBooleanElement("RepriceCheck", s);
		
	}
	
	public String toXml()
	{
		StringBuffer s = new StringBuffer("<PricingSetup>");
		// The pattern gives at least two and at most four decimals, so 12.5 becomes 12.50 and
		// 1.23456 becomes 1.2346; quantityLimit is written with Double's default text instead.
		DecimalFormat df = new DecimalFormat("#######0.00##;-#######0.00##");		
		
		s.append("<PriceColumn>" + priceColumn + "</PriceColumn>");
		s.append("<PriceLimit>" + df.format(priceLimit) + "</PriceLimit>");
		s.append("<QuantityLimit>" + quantityLimit + "</QuantityLimit>");
		s.append("<RepriceCheck>" + repriceCheck + "</RepriceCheck>");
		
		s.append("</PricingSetup>");
		
		return s.toString();
	}

}
