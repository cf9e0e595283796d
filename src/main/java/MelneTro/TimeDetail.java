/*
 * Records one clock-in and clock-out entry with its pay level, send time, cancel flag, break type,
 * and daily, weekly and pay-period totals and overtime, and converts it to and from a flat XML
 * string. In the XML, times are epoch milliseconds, and the XML constructor restores a Timestamp
 * only for values above zero. Totals are written through a DecimalFormat with at least two
 * decimals.
 */
package MelneTro;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.DecimalFormat;

public class TimeDetail {

	public long id;
	public java.sql.Timestamp in;
	public int payLevel;
	public java.sql.Timestamp out;
	public long total;
	public java.sql.Timestamp sent;
	public boolean canceled;
	public long dailyTotal;
	public long dailyOvertime;
	public long weeklyTotal;
	public long weeklyOvertime;
	public long payPeriodTotal;
	public long payPeriodOvertime;
	public int breakTypeId = 0;

	
	public TimeDetail(){};

	public TimeDetail(long id, int payLevel, java.sql.Timestamp in, java.sql.Timestamp out, long total, java.sql.Timestamp sent){
		this.id = id;
		this.payLevel = payLevel;
		this.in = in;
		this.out = out;
		this.total = total;
		// A null sent becomes the epoch rather than null; toXml then writes 0, and the XML
		// constructor leaves sent null because it restores only values above zero.
		this.sent = sent == null ? new java.sql.Timestamp(0) : sent;
		this.canceled = false;
	}
	
	public TimeDetail(String XML){
		this.id = Utility.getIntElement("Id", XML);
		// Zero or negative counts as absent, so a time at or before the epoch does not survive a
		// round trip.
		long temp = Utility.getLongElement("In", XML);
		if (temp > 0)
			this.in = new java.sql.Timestamp(temp);
		
		temp = Utility.getLongElement("Out", XML);
		if (temp > 0)
			this.out = new java.sql.Timestamp(temp);
		this.total = Utility.getLongElement("Total", XML);
		temp = Utility.getLongElement("Sent", XML);
		if (temp > 0)
			this.sent = new java.sql.Timestamp(temp);
		this.payLevel = Utility.getIntElement("PayLevel", XML);
		this.canceled = Utility.getBooleanElement("Canceled", XML);
		this.breakTypeId = Utility.getIntElement("BreakTypeId", XML);
		this.dailyTotal = Utility.getLongElement("DailyTotal", XML);
		this.dailyOvertime = Utility.getLongElement("DailyOvertime", XML);
		this.weeklyTotal = Utility.getLongElement("WeeklyTotal", XML);
		this.weeklyOvertime = Utility.getLongElement("WeeklyOvertime", XML);
		this.payPeriodTotal = Utility.getLongElement("PayPeriodTotal", XML);
		this.payPeriodOvertime = Utility.getLongElement("PayPeriodOvertime", XML);
	}
	
	public String toXml(){
		// The pattern keeps two to four decimals and an explicit minus sign, so 3600 becomes
		// 3600.00 and -5 becomes -5.00; the decimal separator follows the default locale.
		DecimalFormat formater = new DecimalFormat("####0.00##;-####0.00##");
		StringBuffer detailBuffer = new StringBuffer("<TimeDetail>"); 
		detailBuffer.append("<Id>" + id + "</Id>");
		// Null in, out and sent times are left out of the XML entirely.
		if (in != null)
			detailBuffer.append("<In>" + in.getTime() + "</In>");
		if (out != null)
			detailBuffer.append("<Out>" + out.getTime() + "</Out>");
		detailBuffer.append("<Total>" + total + "</Total>");
		if (sent != null)
			detailBuffer.append("<Sent>" + sent.getTime() + "</Sent>");
		detailBuffer.append("<PayLevel>" + payLevel +"</PayLevel>");
		detailBuffer.append("<Canceled>" + canceled +"</Canceled>");
		detailBuffer.append("<BreakTypeId>" + breakTypeId +"</BreakTypeId>");
		detailBuffer.append("<DailyTotal>" + formater.format(dailyTotal) +"</DailyTotal>");
		detailBuffer.append("<DailyOvertime>" + formater.format(dailyOvertime) +"</DailyOvertime>");
		detailBuffer.append("<WeeklyTotal>" + formater.format(weeklyTotal) +"</WeeklyTotal>");
		detailBuffer.append("<WeeklyOvertime>" + formater.format(weeklyOvertime) +"</WeeklyOvertime>");
		detailBuffer.append("<PayPeriodTotal>" + formater.format(payPeriodTotal) +"</PayPeriodTotal>");
		detailBuffer.append("<PayPeriodOvertime>" + formater.format(payPeriodOvertime) +"</PayPeriodOvertime>");
		detailBuffer.append("</TimeDetail>");
		return detailBuffer.toString();
	}
	
}
