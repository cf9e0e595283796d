/*
 * Holds five fields of a payment response, filled either by tag lookups through program.config or
 * by fixed character positions in a raw response string.
 */
package Cards;

public class SageResponse {
	public String approvalIndicator = "";
	public String code = "";
	public String message = "";
	public String reference = "";
	public String orderNumber = "";

	public SageResponse(Cards program, String XML){
		approvalIndicator = program.config.getElement("APPROVAL_INDICATOR", XML);
		code = program.config.getElement("CODE", XML);
		message = program.config.getElement("MESSAGE", XML);
		reference = program.config.getElement("REFERENCE", XML);
		orderNumber = program.config.getElement("ORDER_NUMBER", XML);
	}

	/**
	 * Reads characters 1, 2 to 7, 8 to 39, 46 to 55, then 56 up to the last two; input shorter
	 * than 58 characters throws.
	 */
	public SageResponse(String xml){
		int xmlLength = xml.length();
		approvalIndicator = xml.substring(0x01, 0x02);
		code = xml.substring(0x02, 0x08);
		message = xml.substring(0x08, 0x28);
		reference = xml.substring(0x2E, 0x38);
		orderNumber = xml.substring(0x38, xmlLength - 0x02);
	}
}
