/*
 * Describes a loyalty points program: which group and item earn points, an optional start and end,
 * a minute range and weekday flags, and whether points go by quantity. The XML constructor reads
 * these tags and toXml writes them back, with a null start or end written as the text null, so a
 * program round-trips.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

public class LoyaltyPointsProgram {
	public String name = "";
	public String group = "";
	public String item = "";
	/**
	 * Null when the XML holds the text null for Start; toXml writes null the same way.
	 */
	public Timestamp start = null;
	public Timestamp end = null;
	/**
	 * fromMinutes and thruMinutes are read and written as plain integers.
	 */
	public int fromMinutes = 0;
	public int thruMinutes = 0;
	public boolean sunday = false;
	public boolean monday = false;
	public boolean tuesday = false;
	public boolean wednesday = false;
	public boolean thursday = false;
	public boolean friday = false;
	public boolean saturday = false;
	public double points = 0;
	/**
	 * Defaults to true; the XML constructor replaces it with the OnQuantity tag.
	 */
	public boolean onQuantity = true;
    
	/**
	 * <LoyaltyPointsProgram>
	        <LoyaltyPointsProgramName>LPP-1</LoyaltyPointsProgramName>
			<Group>Food</Group>
			<SalePriceItem>Sale Price List</SalePriceItem>
			<Start>null</Start>
			<End>null</End>
			<Points>1</Points>
			<FromMinutes>0</FromMinutes><ThruMinutes>0</ThruMinutes>
			<Sunday>false</Sunday>
			<Monday>false</Monday>
			<Tuesday>false</Tuesday>
			<Wednesday>false</Wednesday>
			<Thursday>false</Thursday>
			<Friday>false</Friday>
			<Saturday>false</Saturday>
			<OnQuantity>true</OnQuantity>
		</LoyaltyPointsProgram>
	 */
	public LoyaltyPointsProgram() {
		
	}
	
	public LoyaltyPointsProgram(String xml) {
		this.name = Utility.getElement("LoyaltyPointsProgramName", xml);
		this.group = Utility.getElement("Group", xml);
		this.item = Utility.getElement("SalePriceItem", xml);
		
		// Only the exact text null gives a null start; any other text must be in
		// Timestamp.valueOf's yyyy-mm-dd hh:mm:ss[.f] form, or valueOf throws
		// IllegalArgumentException and the constructor fails.
		String startStr = Utility.getElement("Start", xml);
		if (!startStr.equals("null")) {
			this.start = Timestamp.valueOf(startStr);
		} else {
			this.start = null;
		}
		// End follows the same rule as Start.
		String endStr = Utility.getElement("End", xml);
		if (!endStr.equals("null")) {
			this.end = Timestamp.valueOf(endStr);
		} else {
			this.end = null;
		}
		// Points is read as a double, while toXml writes it with two to four decimals.
		this.points = Utility.getDoubleElement("Points", xml);
		this.onQuantity = Utility.getBooleanElement("OnQuantity", xml);
		this.fromMinutes = Utility.getIntElement("FromMinutes", xml);
		this.thruMinutes = Utility.getIntElement("ThruMinutes", xml);
		this.sunday = Utility.getBooleanElement("Sunday", xml);
		this.monday = Utility.getBooleanElement("Monday", xml);
		this.tuesday = Utility.getBooleanElement("Tuesday", xml);
		this.wednesday = Utility.getBooleanElement("Wednesday", xml);
		this.thursday = Utility.getBooleanElement("Thursday", xml);
		this.friday = Utility.getBooleanElement("Friday", xml);
		this.saturday = Utility.getBooleanElement("Saturday", xml);
	}
	
	public String toXml() {
		// Points gets at least two and at most four decimals; for example 1 becomes 1.00 and 2.5
		// becomes 2.50.
		DecimalFormat df = new DecimalFormat("####0.00##;-####0.00##");
		StringBuffer xml = new StringBuffer("<LoyaltyPointsProgram>");
		xml.append("<LoyaltyPointsProgramName>" + name + "</LoyaltyPointsProgramName>");
		xml.append("<Group>" + group + "</Group>");
		xml.append("<SalePriceItem>" + item + "</SalePriceItem>");
		// Start and End go through Timestamp's toString, which Timestamp.valueOf reads back; a
		// null field becomes the text null, which the constructor maps back to null.
		xml.append("<Start>" + start + "</Start>");
		xml.append("<End>" + end + "</End>");
		xml.append("<Points>" + df.format(points) + "</Points>");
		xml.append("<FromMinutes>" + fromMinutes + "</FromMinutes>");
		xml.append("<ThruMinutes>" + thruMinutes + "</ThruMinutes>");
		// The seven weekday flags are written Sunday through Saturday in Java's lowercase boolean
		// form.
		xml.append("<Sunday>" + sunday + "</Sunday>");
		xml.append("<Monday>" + monday + "</Monday>");
		xml.append("<Tuesday>" + tuesday + "</Tuesday>");
		xml.append("<Wednesday>" + wednesday + "</Wednesday>");
		xml.append("<Thursday>" + thursday + "</Thursday>");
		xml.append("<Friday>" + friday + "</Friday>");
		xml.append("<Saturday>" + saturday + "</Saturday>");
		xml.append("<OnQuantity>" + onQuantity + "</OnQuantity>");
		xml.append("</LoyaltyPointsProgram>");
		return xml.toString();
	}
}
