/*
 * Holds card-payment settings: merchant and gift-card credentials, an email address, processing
 * flags, gateway and host names, provider-specific ids and paths, and two values kept under the
 * short XML names TPA and TPT. It can be filled from JSON, filled from XML or left at its
 * defaults. It is written as indented XML under a CardsSetup root, or as JSON nested under
 * card_setup. The XML reader and toXml share element names, and several of these differ from the
 * field names, so keep both sides in step when renaming either one.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class CardsSetup {
	/**
	 * The field initializers give every setting an empty string or false, and that state is what a
	 * null or empty XML string leaves in place.
	 */
	public String merchantId = "";
	public String merchantPassword = "";
	public String giftCardUserId = "";
	public String giftCardPassword = "";
	public String emailAddress = "";
	public boolean processPostAuth = false;
	public boolean processGratuities = false;
	public boolean debugLogging = false;
	public boolean isOpen247 = false;
	public boolean sendTransNumber = false;
	public String alternateHost = "";
	public String gateway = "";
	public String giftGateway = "";
	public String giftCardGroup = ""; //Card group to use for gift cards
	public String roomChargeOutlet = ""; //Outlet to use for Room Charge
	public String shvaDataPath = "";
	public String heartlandLicenseId = "";
	public String heartlandSiteId = "";
	public String heartlandDeviceId = "";
	public boolean isShvaUSD = false;
	public String merchantUser = "";
	public String triPosAcceptor = "";
	public String triPosToken = "";
	
	
	/**
	 * Repeats the field initializers, so every path starts an object from the same empty state.
	 */
	public CardsSetup () {
		merchantId = "";
		merchantPassword = "";
		giftCardUserId = "";
		giftCardPassword = "";
		emailAddress = "";
		processPostAuth = false;
		processGratuities = false;
		debugLogging = false;
		isOpen247 = false;
		sendTransNumber = false;
		alternateHost = "";
		gateway = "";
		giftGateway = "";
		giftCardGroup = "";
		roomChargeOutlet = "";
		shvaDataPath = "";
		heartlandLicenseId = "";
		heartlandSiteId = "";
		heartlandDeviceId = "";
		isShvaUSD = false;
		merchantUser = "";
		triPosAcceptor = "";
		triPosToken = "";
	}
	
	/**
	 * Field initializers run before this body. Each field is then overwritten by what Utility
	 * reads for its key from the argument's string form, and the keys are the field names.
	 */
	public CardsSetup(JSONString jsonString)
    {
		gateway = Utility.getJSONString(jsonString.toString(), "gateway");
		emailAddress = Utility.getJSONString(jsonString.toString(), "emailAddress");
		merchantPassword = Utility.getJSONString(jsonString.toString(), "merchantPassword");
		debugLogging = Utility.getJSONBoolean(jsonString.toString(), "debugLogging");
		processGratuities = Utility.getJSONBoolean(jsonString.toString(), "processGratuities");
		processPostAuth = Utility.getJSONBoolean(jsonString.toString(), "processPostAuth");
		giftGateway = Utility.getJSONString(jsonString.toString(), "giftGateway");
		giftCardPassword = Utility.getJSONString(jsonString.toString(), "giftCardPassword");
		giftCardUserId = Utility.getJSONString(jsonString.toString(), "giftCardUserId");
		giftCardGroup = Utility.getJSONString(jsonString.toString(), "giftCardGroup");
		merchantId = Utility.getJSONString(jsonString.toString(), "merchantId");
		isOpen247 = Utility.getJSONBoolean(jsonString.toString(), "isOpen247");
		sendTransNumber = Utility.getJSONBoolean(jsonString.toString(), "sendTransNumber");
		alternateHost = Utility.getJSONString(jsonString.toString(), "alternateHost");
		roomChargeOutlet = Utility.getJSONString(jsonString.toString(), "roomChargeOutlet");
		shvaDataPath = Utility.getJSONString(jsonString.toString(), "shvaDataPath");
		heartlandLicenseId = Utility.getJSONString(jsonString.toString(), "heartlandLicenseId");
		heartlandSiteId = Utility.getJSONString(jsonString.toString(), "heartlandSiteId");
		heartlandDeviceId = Utility.getJSONString(jsonString.toString(), "heartlandDeviceId");
		merchantUser = Utility.getJSONString(jsonString.toString(), "merchantUser");
		isShvaUSD = Utility.getJSONBoolean(jsonString.toString(), "isShvaUSD");
		triPosAcceptor = Utility.getJSONString(jsonString.toString(), "triPosAcceptor");
		triPosToken = Utility.getJSONString(jsonString.toString(), "triPosToken");
    }
	
	public CardsSetup(String xml) {
		// Returns with the initializer defaults for null or empty input, so callers can pass a
		// missing block without special handling. The null test comes first, so isEmpty is never
		// called on null.
		if (xml == null || xml.isEmpty()) return;
		
		merchantId = Utility.getElement("MerchantId", xml);
		merchantPassword = Utility.getElement("MerchantPassword", xml);
		// The element name here is GiftCardUser rather than the field name, and it must match the
		// name toXml writes.
		giftCardUserId = Utility.getElement("GiftCardUser", xml);
		giftCardPassword = Utility.getElement("GiftCardPassword", xml);
		emailAddress = Utility.getElement("EmailAddress", xml);
		processPostAuth = Utility.getBooleanElement("ProcessPostAuth", xml);
		// Gratutity is also the element name that toXml writes; changing its spelling on only one
		// side would stop this flag from reading back.
		processGratuities = Utility.getBooleanElement("Gratutity", xml);
		debugLogging = Utility.getBooleanElement("DebugLogging", xml);
		isOpen247 = Utility.getBooleanElement("IsOpen247", xml);
		sendTransNumber = Utility.getBooleanElement("SendTransNumber", xml);
		alternateHost = Utility.getElement("AlternateHost", xml);
		gateway = Utility.getElement("Gateway", xml);
		giftGateway = Utility.getElement("GiftGateway", xml);
		giftCardGroup = Utility.getElement("GiftCardGroup", xml);
		roomChargeOutlet = Utility.getElement("RoomChargeOutlet", xml);
		shvaDataPath = Utility.getElement("SHVADataPath", xml);
		heartlandLicenseId = Utility.getElement("HeartlandLicenseId", xml);
		heartlandSiteId = Utility.getElement("HeartlandSiteId", xml);
		heartlandDeviceId = Utility.getElement("HeartlandDeviceId", xml);
		isShvaUSD = Utility.getBooleanElement("IsShvaUSD", xml);
		// MerchantUserName, TPA and TPT are likewise the names toXml writes for merchantUser and
		// the last two fields.
		merchantUser = Utility.getElement("MerchantUserName", xml);
		triPosAcceptor = Utility.getElement("TPA", xml);
		triPosToken = Utility.getElement("TPT", xml);
	}
	
	public String toXml() {
		// Each element is built on its own line, indented two spaces and ended with CRLF. String
		// concatenation writes each flag as the text true or false.
		String merchantIdXml, merchantPasswordXml, giftCardUserXml, giftCardPasswordXml, emailAddressXml, postAuthXml, gratuityXml, debugLoggingXml, open247Xml, sendTransNumberXml, alternateHostXml, gatewayXml, giftGatewayXml, giftCardGroupXml, roomChargeOutletXml, shvaDataPathXml, licenseIdXml, siteIdXml, deviceIdXml, shvaUsdXml, merchantUserXml, tpaXml, tptXml;
		merchantIdXml = "  <MerchantId>" + merchantId + "</MerchantId>\r\n";
		merchantPasswordXml = "  <MerchantPassword>" + merchantPassword + "</MerchantPassword>\r\n";
		giftCardUserXml = "  <GiftCardUser>" + giftCardUserId + "</GiftCardUser>\r\n";
		giftCardPasswordXml = "  <GiftCardPassword>" + giftCardPassword + "</GiftCardPassword>\r\n";
		emailAddressXml = "  <EmailAddress>" + emailAddress + "</EmailAddress>\r\n";
		postAuthXml = "  <ProcessPostAuth>" + processPostAuth + "</ProcessPostAuth>\r\n";
		gratuityXml = "  <Gratutity>" + processGratuities + "</Gratutity>\r\n";
		debugLoggingXml = "  <DebugLogging>" + debugLogging + "</DebugLogging>\r\n";
		open247Xml = "  <IsOpen247>" + isOpen247 + "</IsOpen247>\r\n";
		sendTransNumberXml = "  <SendTransNumber>" + sendTransNumber + "</SendTransNumber>\r\n";
		alternateHostXml = "  <AlternateHost>" + alternateHost + "</AlternateHost>\r\n";
		gatewayXml = "  <Gateway>" + gateway + "</Gateway>\r\n";
		giftGatewayXml = "  <GiftGateway>" + giftGateway + "</GiftGateway>\r\n";
		giftCardGroupXml = "  <GiftCardGroup>" + giftCardGroup + "</GiftCardGroup>\r\n";
		roomChargeOutletXml = "  <RoomChargeOutlet>" + roomChargeOutlet + "</RoomChargeOutlet>\r\n";
		shvaDataPathXml = "  <SHVADataPath>" + shvaDataPath + "</SHVADataPath>\r\n";
		licenseIdXml = "  <HeartlandLicenseId>" + heartlandLicenseId + "</HeartlandLicenseId>\r\n";
		siteIdXml = "  <HeartlandSiteId>" + heartlandSiteId + "</HeartlandSiteId>\r\n";
		deviceIdXml = "  <HeartlandDeviceId>" + heartlandDeviceId + "</HeartlandDeviceId>\r\n";
		shvaUsdXml = "  <IsShvaUSD>" + isShvaUSD + "</IsShvaUSD>\r\n";
		merchantUserXml = "  <MerchantUserName>" + merchantUser + "</MerchantUserName>\r\n";
		tpaXml = "  <TPA>" + triPosAcceptor + "</TPA>\r\n";
		tptXml = "  <TPT>" + triPosToken + "</TPT>\r\n";
		
		// Wraps the lines in a CardsSetup root, with CRLF after the opening and closing tags, in
		// the same order in which the fields are declared.
		return "<CardsSetup>\r\n" + merchantIdXml + merchantPasswordXml + giftCardUserXml + giftCardPasswordXml + emailAddressXml + postAuthXml + gratuityXml + debugLoggingXml + open247Xml + sendTransNumberXml + alternateHostXml + gatewayXml + giftGatewayXml + giftCardGroupXml + roomChargeOutletXml + shvaDataPathXml + licenseIdXml + siteIdXml + deviceIdXml + shvaUsdXml + merchantUserXml + tpaXml + tptXml + "</CardsSetup>\r\n";
	}
	
	public JSONObject toJson()
	{
		// Settings go into an inner object stored under card_setup, so readers find them one level
		// down.
		JSONObject JObject = new JSONObject();
		JSONObject CObject = new JSONObject();
			try {
				// The inner keys are field names, the same keys the JSONString constructor reads.
				CObject.put("emailAddress", emailAddress);
				CObject.put("processPostAuth", processPostAuth);
				CObject.put("processGratuities", processGratuities);
				CObject.put("debugLogging", debugLogging);
				CObject.put("giftGateway", giftGateway);
				CObject.put("giftCardGroup", giftCardGroup);
				CObject.put("giftCardUserId", giftCardUserId);
				CObject.put("giftCardPassword", giftCardPassword);
				CObject.put("merchantPassword", merchantPassword);
				CObject.put("gateway", gateway);
				CObject.put("isOpen247", isOpen247);
				CObject.put("sendTransNumber", sendTransNumber);
				CObject.put("alternateHost", alternateHost);
				CObject.put("roomChargeOutlet", roomChargeOutlet);
				CObject.put("shvaDataPath", shvaDataPath);
				CObject.put("heartlandLicenseId", heartlandLicenseId);
				CObject.put("heartlandSiteId", heartlandSiteId);
				CObject.put("heartlandDeviceId", heartlandDeviceId);
				CObject.put("merchantUser", merchantUser);
				CObject.put("isShvaUSD", isShvaUSD);
				
		    	// The wrapper is attached only after every inner put has succeeded. If any inner
		    	// put throws, card_setup is never added and the outer object comes back empty.
		    	JObject.put("card_setup", CObject);
	    } 
	    catch (JSONException jsone) {
	    }
		return JObject;
	}
}
