/*
 * Describes a configured kind of tender and converts it between tagged text, JSON and Java fields.
 * It holds the code, labels, change limit, card and ledger details, processor, merchantId,
 * password and conversion rate. The text constructor reads the tags that toXml writes, and the
 * JSON constructor reads the same keys that toJson writes. Identity rests on code alone: equals
 * compares it without regard to case, and hashCode is built from the same field.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/* TENDERCODE
 * code = their id
 * description = their tenderName
 * displayText = their buttonText
 * openCd = their openCash
 * maxChange = their maxChange
 * cardType = their cardType
 * tenderType = their paymentType
 * glAccount = their glAccount number
 * conversionRate = their conversionRate
 */
public class TenderCode
{
	/**
	 * Among the string fields, only code has an initializer; the others stay null until a
	 * constructor sets them.
	 */
	public String code = "";
	public String description;
	public String displayText;
	public boolean openCd;
	public double maxChange;
	public String cardType;
	public String tenderType;
	public String glAccount;
	public String processor;
	public String merchantId;
	public String password;
	/**
	 * Keeps this 1.0 default when the explicit-argument constructor is used, because that
	 * constructor does not set it.
	 */
	public double conversionRate = 1.0;
	
	public TenderCode(String tenderCodeText)
	{
		code            = Utility.getElement("Code", tenderCodeText);
		description     = Utility.getElement("Description", tenderCodeText);
		displayText     = Utility.getElement("DisplayText", tenderCodeText);
		openCd          = Utility.getBooleanElement("OpenCd", tenderCodeText);
		maxChange       = Utility.getDoubleElement("MaxChange", tenderCodeText);
		cardType        = Utility.getElement("CardType", tenderCodeText);
		tenderType      = Utility.getElement("TenderType", tenderCodeText);
		glAccount       = Utility.getElement("GLAccount", tenderCodeText);
		processor       = Utility.getElement("Processor", tenderCodeText);
		merchantId      = Utility.getElement("MerchantId", tenderCodeText);
		password        = Utility.getElement("Password", tenderCodeText);
		conversionRate  = Utility.getDoubleElement("ConversionRate", tenderCodeText);
	}
	
	@SuppressWarnings("deprecation")
	public TenderCode(JSONString jsonString)
	{
		// Each key is looked up in the text of jsonString. processor, merchantId and password are
		// not read here and stay null, so toXml writes them as the text null.
		displayText    = Utility.getJSONString(jsonString.toString(), "buttonText");
		glAccount      = Utility.getJSONString(jsonString.toString(), "glAccount");
		code           = Utility.getJSONString(jsonString.toString(), "id");
		maxChange      = Utility.getJSONDouble(jsonString.toString(), "maxChange");
		openCd         = Utility.getJSONBoolean(jsonString.toString(), "openCash");
		tenderType     = Utility.getJSONString(jsonString.toString(), "paymentType");
		description    = Utility.getJSONString(jsonString.toString(), "tenderName");
		cardType       = Utility.getJSONString(jsonString.toString(), "cardType");
		conversionRate = Utility.getJSONDouble(jsonString.toString(), "conversionRate");
		}
	
	/**
	 * Every field except conversionRate is set from its argument; conversionRate keeps 1.0.
	 */
	public TenderCode(String code, String description, String tenderType, String glAccount, String displayText, boolean openCd, double maxChange, String cardType, String processor, String merchantId, String password)
	{
		this.code = code;
		this.description = description;
		this.tenderType = tenderType;
		this.glAccount = glAccount;
		this.displayText = displayText;
		this.openCd = openCd;
		this.maxChange = maxChange;
		this.cardType = cardType;
		this.processor = processor;
		this.merchantId = merchantId;
		this.password = password;
	}
	
	public String toXml()
	{
		StringBuffer	sb		= new StringBuffer("<TenderCode>");
		
		DecimalFormat	amtFmt	= new DecimalFormat("####0.00;-####0.00");
		// The rate gets five decimals, so 1.0 is written as 1.00000, while MaxChange gets two, so
		// 20 is written as 20.00.
		DecimalFormat	cvrFmt	= new DecimalFormat("####0.00000;-####0.00000");

		sb.append("<Code>" + this.code + "</Code>" );
		
		sb.append("<Description>" + this.description + "</Description>" );
		
		sb.append("<DisplayText>" + this.displayText + "</DisplayText>" );
		
		sb.append("<OpenCd>" + Boolean.toString(this.openCd) + "</OpenCd>" );

		sb.append("<MaxChange>" + amtFmt.format(this.maxChange) + "</MaxChange>" );
		sb.append("<CardType>" + this.cardType + "</CardType>" );	
		sb.append("<TenderType>" + this.tenderType + "</TenderType>" );	
		sb.append("<GLAccount>" + this.glAccount + "</GLAccount>" );	
		
		sb.append("<Processor>" + this.processor + "</Processor>" );
		sb.append("<MerchantId>" + this.merchantId + "</MerchantId>" );
		sb.append("<Password>" + this.password + "</Password>" );
		
		sb.append("<ConversionRate>" + cvrFmt.format(this.conversionRate) + "</ConversionRate>" );
		
		// Unlike the closing tags of the other records, this one ends with a newline, so outputs
		// joined one after another fall on separate lines.
		sb.append("</TenderCode>\n");
		
		return sb.toString();
	}
	
	public boolean equals(Object obj)
	{
		int			result	= 0;

		if(obj == null)
			return false;
		
		// Requires an exact class match, so an instance of a subclass is never equal.
		if(obj.getClass() != TenderCode.class)
			return false;

		// compareToIgnoreCase returns 0 only when the codes match ignoring case, as "VISA" and
		// "visa" do.
		result = ((TenderCode)obj).code.compareToIgnoreCase(this.code);

		if(result == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Built from code alone, the only field that equals compares.
	 */
	public int hashCode()
	{
		return Utility.hashIgnoreCase(this.code);
	}
	
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		// The keys match those the JSON constructor reads: id holds code, tenderName holds
		// description, buttonText holds displayText, openCash holds openCd and paymentType holds
		// tenderType.
		try {
			jsonObject.put("buttonText", this.displayText);
			jsonObject.put("glAccount", this.glAccount);
			jsonObject.put("id", this.code);
			jsonObject.put("maxChange", this.maxChange);
			jsonObject.put("openCash", this.openCd);
			jsonObject.put("paymentType", this.tenderType);
			jsonObject.put("tenderName", this.description);
			jsonObject.put("conversionRate", this.conversionRate);
			jsonObject.put("cardType", this.cardType);
		} catch (JSONException jexception) {}
		
		return jsonObject;
	}
}
