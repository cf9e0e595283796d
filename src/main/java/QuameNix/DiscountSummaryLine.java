/*
 * Plain data holder pairing a description with an amount, visible only within its package.
 */
package QuameNix;

class DiscountSummaryLine
{
	String description;
	double amount;
	
    public DiscountSummaryLine()
    {
    }
}
