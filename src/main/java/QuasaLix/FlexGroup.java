/*
 * Holds the schedule of a flex group for one master item and reads or writes it as FlexGroup XML.
 * The schedule is a start and end timestamp, a from and a thru minute value, and one flag per
 * weekday. Timestamps are written and read as epoch milliseconds.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

public class FlexGroup 
{
	public String masterItemId = "";
	public Timestamp startDate = null;
	public Timestamp endDate   = null;
	/**
	 * Whole numbers taken straight from the tags; no range is checked here.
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
	public int numSubGroups = 0;

	/**
	 * Leaves both dates null, so they must be set before toXml, which calls getTime on them.
	 */
	public FlexGroup()
	{
		
	}
	
	public FlexGroup(String xml)
	{
		this.masterItemId = Utility.getElement("MasterItemId", xml);
		// A Timestamp is made even when the value is 0, which gives the epoch instant, so an
		// instance built from XML can always be written back by toXml.
		long t = Utility.getLongElement("Start", xml);
		this.startDate = new Timestamp(t);
		t = Utility.getLongElement("End", xml);
		this.endDate = new Timestamp(t);
		this.fromMinutes = Utility.getIntElement("FromMinutes", xml);
		this.thruMinutes = Utility.getIntElement("ThruMinutes", xml);
		this.sunday    = Utility.getBooleanElement("Sunday", xml);
		this.monday    = Utility.getBooleanElement("Monday", xml);
		this.tuesday   = Utility.getBooleanElement("Tuesday", xml);
		this.wednesday = Utility.getBooleanElement("Wednesday", xml);
		this.thursday  = Utility.getBooleanElement("Thursday", xml);
		this.friday    = Utility.getBooleanElement("Friday", xml);
		this.saturday  = Utility.getBooleanElement("Saturday", xml);
	}
	
	public String toXml()
	{
		StringBuffer sb = new StringBuffer("<FlexGroup>");
		sb.append("<MasterItemId>" + this.masterItemId + "</MasterItemId>");
		sb.append("<Start>" + this.startDate.getTime() + "</Start>");
		sb.append("<End>" + this.endDate.getTime() + "</End>");
		sb.append("<FromMinutes>" + this.fromMinutes + "</FromMinutes>");
		sb.append("<ThruMinutes>" + this.thruMinutes + "</ThruMinutes>");
		sb.append("<Sunday>" + this.sunday + "</Sunday>");
		sb.append("<Monday>" + this.monday + "</Monday>");
		sb.append("<Tuesday>" + this.tuesday + "</Tuesday>");
		sb.append("<Wednesday>" + this.wednesday + "</Wednesday>");
		sb.append("<Thursday>" + this.thursday + "</Thursday>");
		sb.append("<Friday>" + this.friday + "</Friday>");
		sb.append("<Saturday>" + this.saturday + "</Saturday>");
		sb.append("</FlexGroup>");
		return sb.toString();
	}

}
