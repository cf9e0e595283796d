/*
 * Represents one payment applied to a sale and converts it between tagged text, JSON and Java
 * fields. The string constructor accepts either a bare field list or one wrapped in a Tender tag.
 * It reads nearly every field from a table built from that text, and uses zero when the creation
 * time does not parse as a number. toXml writes the same tag names back, with money fixed to two
 * decimals and the conversion rate to three. equals identifies a tender by a nonzero id, or else
 * by creation time plus code, and toJson exposes only location, code, description and amount.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tender
{
	public String			code					= "";
	public double			amount					= 0;
	/**
	 * Defaults to true and is read back from the NewTender tag.
	 */
	public boolean			newTender				= true;
	public int				id						= 0;
	public boolean			isChange				= false;
	public boolean			isAutoGratuity			= false;
	public String			description				= "";
	public String			approval				= "";
	public String			user					= "";
	public String			till					= "";
	public int				sequence				= 0;
	public String			reference				= "";
	public String			type					= "";
	public String			status					= "";
	public String			cardHolder				= "";
	public int				transaction				= 0;
	public String			cardNumber				= "";
	public String			cardExpiry				= "";
	public String			managerId				= "";
	public String 			responseData 			= "";
	public String			signature				= "";
	public int				masterId				= 0;
	/**
	 * Creation time as a long, written and read under the TenderCreated tag; 0 means unset and
	 * turns off the time-based match in equals.
	 */
	public long				created					= 0;
	public String			origin					= "";
	public double			serviceFeeAmount		= 0;

	public String			glAccountNumber			= "";
	public boolean			cashSale				= false;
	public int				tenderTypeCount			= 0;
	public String			locationCode			= "";
	/**
	 * Defaults to 1.0 and is written with three decimals, so 1.0 becomes 1.000.
	 */
	public double			conversionRate			= 1.0;
	
	
	public Tender()
	{
		
	}

	public 	Tender(String tenderString)
	{
		// Unwrapping lets callers pass either toXml output, which begins with the Tender tag, or
		// just the inner fields.
		if(tenderString.contains("<Tender>"))
		{
			tenderString = Utility.getElement("Tender", tenderString);
		}
		
		// Most fields below are looked up in this table rather than in the text itself.
		Hashtable	tenderTable = Utility.getElements(tenderString);
		
		code		= Utility.getElement("Code", tenderTable);
		amount		= Utility.getDoubleElement("Amount", tenderTable);
		newTender	= Utility.getBooleanElement("NewTender", tenderTable);
		isChange	= Utility.getBooleanElement("IsChange", tenderTable);
		isAutoGratuity  = Utility.getBooleanElement("IsAutoGratuity", tenderTable);
		id			= Utility.getIntElement("Id", tenderTable);
		description	= Utility.getElement("Description", tenderTable);
		approval	= Utility.getElement("Approval", tenderTable);
		user		= Utility.getElement("User", tenderTable);
		till		= Utility.getElement("Till", tenderTable);
		sequence	= Utility.getIntElement("Sequence", tenderTable);
		reference	= Utility.getElement("Reference", tenderTable);
		type		= Utility.getElement("Type", tenderTable);
		status		= Utility.getElement("Status", tenderTable);
		cardHolder	= Utility.getElement("CardHolder", tenderTable);
		transaction	= Utility.getIntElement("TransactionNumber", tenderTable);
		cardNumber	= Utility.getElement("CardNumber", tenderTable);
		cardExpiry	= Utility.getElement("CardExpiry", tenderTable);


		tenderTypeCount= Utility.getIntElement("TenderTypeCount", tenderTable);
		managerId = Utility.getElement("ManagerId", tenderTable);
		// Unlike its neighbours, ResponseData is read from the text directly, not from the table.
		responseData = Utility.getElement("ResponseData", tenderString);
		signature 	= Utility.getElement("Signature", tenderTable);
		masterId 	= Utility.getIntElement("MasterId", tenderTable);
		

		
		String			createdString	= Utility.getElement("TenderCreated", tenderTable);
		
		try
		{
			// Long.parseLong throws for an empty or non-numeric value such as "abc", and the catch
			// then sets created to 0.
			created			= Long.parseLong(createdString);
		}
		catch(Exception e)
		{
			created			= 0;
		}
		
		origin				= Utility.getElement("Origin", tenderTable);
		conversionRate		= Utility.getDoubleElement("ConversionRate", tenderTable);
		locationCode		= Utility.getElement("LocationCode", tenderTable);
		serviceFeeAmount	= Utility.getDoubleElement("ServiceFeeAmount", tenderTable);
	}
	
	/**
	 * Only the id is set; every other field keeps its default.
	 */
	public 	Tender(int id)
	{
		this.id = id;
	}
	
	/**
	 * Sets only code and amount; newTender stays true and conversionRate stays 1.0.
	 */
	public 	Tender(String code, double amount)
	{
		this.code			= code;
		this.amount			= amount;
	}
	
	public String toXml()
	{
		StringBuffer	sb		= new StringBuffer("<Tender>");
		
		// Both the positive and the negative pattern keep at least one integer digit and exactly
		// two decimals, so 12.5 is written as 12.50 and -3 as -3.00.
		DecimalFormat	amtFmt	= new DecimalFormat("####0.00;-####0.00");
		DecimalFormat	conrateFmt	= new DecimalFormat("####0.000;-####0.000");
		
		sb.append("<Code>" + this.code + "</Code>" );
		
		sb.append("<Amount>" + amtFmt.format(this.amount) + "</Amount>" );
		
		sb.append("<NewTender>" + Boolean.toString(this.newTender) + "</NewTender>" );
		
		sb.append("<IsChange>" + Boolean.toString(this.isChange) + "</IsChange>" );
		sb.append("<IsAutoGratuity>" + Boolean.toString(this.isAutoGratuity) + "</IsAutoGratuity>" );
		
		sb.append("<Id>" + this.id + "</Id>" );
		
		sb.append("<Description>" + this.description + "</Description>" );
		
		sb.append("<Approval>" + this.approval + "</Approval>" );
		
		sb.append("<User>" + this.user + "</User>" );
		
		sb.append("<Till>" + this.till + "</Till>" );
		
		sb.append("<Sequence>" + this.sequence + "</Sequence>" );
		
		sb.append("<Reference>" + this.reference + "</Reference>" );
		
		sb.append("<Type>" + this.type + "</Type>" );
		
		sb.append("<Status>" + this.status + "</Status>" );
		
		sb.append("<CardHolder>" + this.cardHolder + "</CardHolder>" );		
		
		sb.append("<CardNumber>" + this.cardNumber + "</CardNumber>" );	
		
		sb.append("<CardExpiry>" + this.cardExpiry + "</CardExpiry>" );	
		
		sb.append("<TransactionNumber>" + this.transaction + "</TransactionNumber>" );		
		
		sb.append("<TenderTypeCount>" + this.tenderTypeCount + "</TenderTypeCount>" );
		
		sb.append("<ManagerId>" + this.managerId + "</ManagerId>" );
		
		sb.append("<ResponseData>" + this.responseData + "</ResponseData>" );

		sb.append("<Signature>" + this.signature + "</Signature>" );
		
		sb.append("<MasterId>" + this.masterId + "</MasterId>" );
		
		sb.append("<TenderCreated>" + this.created + "</TenderCreated>" );
		sb.append("<Origin>" + this.origin + "</Origin>" );
		sb.append("<ConversionRate>" + conrateFmt.format(this.conversionRate) + "</ConversionRate>" );
		sb.append("<LocationCode>" + this.locationCode + "</LocationCode>" );
		sb.append("<ServiceFeeAmount>" + amtFmt.format(this.serviceFeeAmount) + "</ServiceFeeAmount>" );
		sb.append("</Tender>");
		
		return sb.toString();
	}
	
	public boolean equals(Object obj)
	{
		// Requires an exact class match, so an instance of a subclass is never equal to a plain
		// Tender.
		if(obj == null || obj.getClass() != this.getClass())
			return false;
		
		boolean		equal			= false;
		
		// A nonzero id is checked first, so two tenders with id 7 are equal whatever their codes.
		if(this.id != 0 && this.id == ((Tender)obj).id)
			equal = true;
		
		// When the ids do not settle it, a shared nonzero created time plus codes that match
		// ignoring case counts as equal: created 1000 with codes "cash" and "CASH" gives true.
		// With id and created both 0 the result is false, even when the object is compared with
		// itself.
		if(!equal && this.created != 0 && this.created == ((Tender)obj).created)
			equal = this.code.equalsIgnoreCase(((Tender)obj).code);
		
		return equal;
	}	
	
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		// JSONObject.put throws JSONException for a non-finite double, so a NaN amount leaves out
		// the amount key. The empty catch then returns whatever keys were already put.
		try {
			jsonObject.put("location", this.locationCode);
			jsonObject.put("tenderCode", this.code);
			jsonObject.put("tenderDescription", this.description);
			jsonObject.put("amount", this.amount);
		} catch (JSONException jexception) {}
		
		return jsonObject;
	}

}
