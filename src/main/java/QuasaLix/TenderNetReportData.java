/*
 * Accumulates a net amount for each tender code on a report. It also serves as its own Comparator,
 * so a list of these sorts by amount, largest first.
 */
package QuasaLix;

import java.util.Comparator;

public class TenderNetReportData implements Comparator
{
	public String		code;
	public String		description;
	public double		amount;
	
	
	
	/*
	 * Public methods --------------------------------------------------------
	 */
	public TenderNetReportData()
	{
		code 			= "";
		amount			= 0;
	}
	
	
	public	TenderNetReportData(String code, String description, double amount)
	{
		this.code			= code;
		this.description	= description;
		this.amount			= amount;
	}

	
	/**
	 * Only the amount is merged; this object's code and description stay as they were.
	 */
	public void addTender(TenderNetReportData otherTender)
	{
		amount		+= otherTender.amount;
	}
	
	
	/**
	 * Sorts in descending order: comparing amounts 5 and 10 returns 1, so 10 comes before 5, and
	 * equal amounts return 0.
	 */
	public int compare(Object obj1, Object obj2)
	{
		TenderNetReportData other1 = (TenderNetReportData) obj1;
		TenderNetReportData other2 = (TenderNetReportData) obj2;
		
		if(other1.amount < other2.amount)
			return 1;
		else if(other1.amount > other2.amount)
			return -1;
		else
			return 0;
	}
	
	public boolean equals(Object obj)
	{
	
		int		result = 0;
		
		// Entries match on code ignoring case, as "Cash" and "CASH" do, whatever their amounts.
		result = ((TenderNetReportData)obj).code.compareToIgnoreCase(this.code);
		
		if(result == 0)
			return true;
		else
			return false;
	}	

}
