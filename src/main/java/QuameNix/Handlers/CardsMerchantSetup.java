package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.CardsSetup;
import QuasaLix.GratuitySetup;

import java.net.Socket;
import java.util.Hashtable;

/**
 * Web handler for the card merchant setup page. It shows the stored card and gift card settings,
 * saves posted values, and can change the merchant password through the server core. One instance
 * serves one request on one socket.
 */
public class CardsMerchantSetup
{
	CardsSetup cardsSetup=null;
	GratuitySetup gratuitySetup=null;

	ZenveRelWebServerNew webServer;
	ServerCore core;
	Socket socket;
	String path;
	Hashtable parameters;

	public CardsMerchantSetup(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
	{
		this.webServer=webServer;
		this.core=core;
		this.socket=socket;
		this.path=path;
		this.parameters=parameters;
	}
	
	public void handle()
	{
		String password,passwordTag,saveTag,changePasswordTag,resultHtml;
		//get pw
		passwordTag=(String)parameters.get("password");
		// The password arrives encrypted from the page. It is re-encrypted into the rendered page
		// so the next post carries it again.
		password=webServer.decryptData(passwordTag);
		//validate password
		if (webServer.validPassword(password))
		{
			//get gratuity setup for the gratuity checkbox
			gratuitySetup=core.getGratuitySetup();
			//got this far can display form
			String cardsSetupTag=core.getCardsSetup();
			if (cardsSetupTag!=null && cardsSetupTag.isEmpty()==false)
			{
				cardsSetup=new CardsSetup(cardsSetupTag);
			}
			else
				cardsSetup=new CardsSetup();
			//check for save
			saveTag=(String)parameters.get("save");
			// A save request sends back only the save result text and returns here. The password
			// change and the form are skipped.
			if (saveTag!=null)
			{
				//save the setup
				resultHtml=saveCardsMerchantSetup();
				webServer.sendResponse(socket, resultHtml);
				return;
			}
			//	else just show the form	
			String messageTitle="";
			String errorMessage="";
			changePasswordTag=(String)parameters.get("changePassword");
			// The password change runs before the form is built, so the page shows the new
			// merchant password stored by changeMerchantPassword.
			if (changePasswordTag!=null && changePasswordTag.isEmpty()==false)
			{
				errorMessage=changeMerchantPassword();
				// An empty result means the change was approved. Any other text is the failure
				// reason shown on the page.
				if (errorMessage.isEmpty())
				{
					errorMessage=core.getLiteral("Merchant Password Successfully Changed");
					messageTitle=core.getLiteral("Change Merchant Password");
				}
				else
					messageTitle=core.getLiteral("Change Merchant Password Failed");
			}
			//read the html
			String Html=getCardsMerchantSetupHtml();
			Html=Utility.replaceDataTag(Html, "Password", webServer.encryptData(password));
			Html=Utility.replaceDataTag(Html,"MessageTitle",messageTitle);
			Html=Utility.replaceDataTag(Html,"ErrorMessage",errorMessage);
			
			//display html
			webServer.sendResponse(socket, Html);			
		}
		else
		{
			//invalid password, send login page
			webServer.sendInvalidLoginPage(socket);
		}
	}

	/**
	 * Fills the page template from cardsSetup. Every checkbox tag gets "checked" or an empty
	 * string, and every option tag gets "selected" or an empty string, so no tag is left
	 * unreplaced.
	 */
	private String getCardsMerchantSetupHtml()
	{
		String Html;
		
		//get base Html
		Html=webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+path);
		//set in cardsSetup stuff		
		Html=Utility.replaceDataTag(Html,"merchantUser",cardsSetup.merchantUser+"");
		Html=Utility.replaceDataTag(Html,"merchantPassword",cardsSetup.merchantPassword+"");
		Html=Utility.replaceDataTag(Html,"giftCardUserId",cardsSetup.giftCardUserId+"");
		Html=Utility.replaceDataTag(Html,"giftCardPassword",cardsSetup.giftCardPassword+"");
		Html=Utility.replaceDataTag(Html,"emailAddress",cardsSetup.emailAddress+"");
		if (cardsSetup.processPostAuth)
			Html=Utility.replaceDataTag(Html, "postAuthChecked","checked");
		else
			Html=Utility.replaceDataTag(Html, "postAuthChecked","");
		//check or uncheck gratuity checkbox
		if (cardsSetup.processGratuities || gratuitySetup.sendTips)
			Html=Utility.replaceDataTag(Html, "gratuityChecked","checked");
		else
			Html=Utility.replaceDataTag(Html, "gratuityChecked","");
		//check or uncheck debug logging checkbox
		if (cardsSetup.debugLogging)
			Html=Utility.replaceDataTag(Html, "debugChecked","checked");
		else
			Html=Utility.replaceDataTag(Html, "debugChecked","");
		if (cardsSetup.isOpen247)
			Html=Utility.replaceDataTag(Html, "isOpen247Checked","checked");
		else
			Html=Utility.replaceDataTag(Html, "isOpen247Checked","");
		if (cardsSetup.sendTransNumber)
			Html=Utility.replaceDataTag(Html, "sendTransNumberChecked","checked");
		else
			Html=Utility.replaceDataTag(Html, "sendTransNumberChecked","");
		
		Html=Utility.replaceDataTag(Html, "alternateHost",cardsSetup.alternateHost+"");

		// Both SHVA currency names select the single "SHVA" option, because the list has no
		// per-currency entries. The currency shows through the USD checkbox instead.
		String gateway=cardsSetup.gateway; 
		if (cardsSetup.gateway.equalsIgnoreCase("SHVA (NIS)") || cardsSetup.gateway.equalsIgnoreCase("SHVA (USD)"))
			gateway="SHVA";
		
		//make sure gateway selections are listed
		String[] cbLabel={"Cynergy","Sterling","Sage","Mercury","MercuryMToken","TSYS", "SHVA", "SHVA (WS)", "Demo"};
		int i;
		String cbId;
		for (i=0;i<cbLabel.length;i++)
		{
			cbId="gatewaySelected"+i;
			if (gateway.equalsIgnoreCase(cbLabel[i]))
				Html=Utility.replaceDataTag(Html, cbId,"selected");
			else
				Html=Utility.replaceDataTag(Html, cbId,"");				
		}
		// Same numbering for the gift gateway list: giftGatewaySelected0 is AccuPOS and
		// giftGatewaySelected5 is Demo.
		String[] ptLabel={"AccuPOS","Cynergy","Sage","Mercury","Heartland","Demo"};

		for (i=0;i<ptLabel.length;i++)
		{
			cbId="giftGatewaySelected"+i;
			if (cardsSetup.giftGateway.equalsIgnoreCase(ptLabel[i]))
				Html=Utility.replaceDataTag(Html, cbId,"selected");
			else
				Html=Utility.replaceDataTag(Html, cbId,"");				
		}

		Html=Utility.replaceDataTag(Html, "giftCardGroup",cardsSetup.giftCardGroup+"");
		Html=Utility.replaceDataTag(Html, "roomChargeOutlet",cardsSetup.roomChargeOutlet+"");
		Html=Utility.replaceDataTag(Html, "licenseID",cardsSetup.heartlandLicenseId+"");
		Html=Utility.replaceDataTag(Html, "siteID",cardsSetup.heartlandSiteId+"");
		Html=Utility.replaceDataTag(Html, "deviceID",cardsSetup.heartlandDeviceId+"");

		//keep the USD flag in line with a SHVA gateway name
		if (cardsSetup.gateway.equalsIgnoreCase("SHVA (NIS)") || cardsSetup.gateway.equalsIgnoreCase("SHVA (USD)"))
			cardsSetup.isShvaUSD=cardsSetup.gateway.equalsIgnoreCase("SHVA (USD)");		

		// For a SHVA gateway name the flag was just derived from the name. For any other gateway
		// the stored flag is shown. The change stays in memory, and this method does not save it.
		if (cardsSetup.isShvaUSD)
			Html=Utility.replaceDataTag(Html, "shvaUSDChecked","checked");
		else
			Html=Utility.replaceDataTag(Html, "shvaUSDChecked","");
		
		Html=Utility.replaceDataTag(Html, "shvaDataPath",cardsSetup.shvaDataPath);
		
		
		return Html;
	}

	/**
	 * Copies each posted field onto the loaded setup and saves it as XML. A text field that is absent
	 * keeps its stored value, and text values are trimmed. A flag is set true when its field
	 * is posted as "on" and false when it is absent. The method returns an empty string.
	 */
	private String saveCardsMerchantSetup()
	{
		String value;
		
		//read cardsMerchant setup
		CardsSetup cardsMerchantSetup=cardsSetup;
		//replace info
		if ((value=(String)parameters.get("merchantUser"))!=null)
			cardsMerchantSetup.merchantUser=value.trim();
		if ((value=(String)parameters.get("merchantPassword"))!=null)
			cardsMerchantSetup.merchantPassword=value.trim();
		if ((value=(String)parameters.get("giftCardUserID"))!=null)
			cardsMerchantSetup.giftCardUserId=value.trim();
		if ((value=(String)parameters.get("giftCardPassword"))!=null)
			cardsMerchantSetup.giftCardPassword=value.trim();
		if ((value=(String)parameters.get("emailAddress"))!=null)
			cardsMerchantSetup.emailAddress=value.trim();
		if ((value=(String)parameters.get("processPostAuth"))!=null)
		{
			if (value.equalsIgnoreCase("on"))
				cardsMerchantSetup.processPostAuth=true;
		}
		else
			cardsMerchantSetup.processPostAuth=false;
		if ((value=(String)parameters.get("processGratuities"))!=null)
		{
			if (value.equalsIgnoreCase("on"))
				cardsMerchantSetup.processGratuities=true;
		}
		else
			cardsMerchantSetup.processGratuities=false;
		if ((value=(String)parameters.get("debugLogging"))!=null)
		{
			if (value.equalsIgnoreCase("on"))
				cardsMerchantSetup.debugLogging=true;
		}
		else
			cardsMerchantSetup.debugLogging=false;
		if ((value=(String)parameters.get("isOpen247"))!=null)
		{
			if (value.equalsIgnoreCase("on"))
				cardsMerchantSetup.isOpen247=true;
		}
		else
			cardsMerchantSetup.isOpen247=false;
		if ((value=(String)parameters.get("sendTransNumber"))!=null)
		{
			if (value.equalsIgnoreCase("on"))
				cardsMerchantSetup.sendTransNumber=true;
		}
		else
			cardsMerchantSetup.sendTransNumber=false;
		if ((value=(String)parameters.get("alternateHost"))!=null)
			cardsMerchantSetup.alternateHost=value.trim();
		if ((value=(String)parameters.get("gateway"))!=null)
			cardsMerchantSetup.gateway=value.trim();
		if ((value=(String)parameters.get("giftGateway"))!=null)
			cardsMerchantSetup.giftGateway=value.trim();
		if ((value=(String)parameters.get("giftCardGroup"))!=null)
			cardsMerchantSetup.giftCardGroup=value.trim();
		if ((value=(String)parameters.get("roomChargeOutlet"))!=null)
			cardsMerchantSetup.roomChargeOutlet=value.trim();
		if ((value=(String)parameters.get("licenseID"))!=null)
			cardsMerchantSetup.heartlandLicenseId=value.trim();
		if ((value=(String)parameters.get("siteID"))!=null)
			cardsMerchantSetup.heartlandSiteId=value.trim();
		if ((value=(String)parameters.get("deviceID"))!=null)
			cardsMerchantSetup.heartlandDeviceId=value.trim();
		if ((value=(String)parameters.get("shvaUSD"))!=null)
		{
			if (value.equalsIgnoreCase("on"))
				cardsMerchantSetup.isShvaUSD=true;
		}
		else
			cardsMerchantSetup.isShvaUSD=false;
		if ((value=(String)parameters.get("shvaDataPath"))!=null)
			cardsMerchantSetup.shvaDataPath=value.trim();

		//save cardsMerchant setup
		core.saveCardsSetup(cardsMerchantSetup.toXml());
		
		return "";
	}

	/**
	 * Sends the old and new passwords through the core. On approval the new password is stored in
	 * cardsSetup and saved, and an empty string is returned. A null or empty reply gives the "No
	 * Response" literal. Any other reply gives its AUTH_CODE element as the reason, or a failure
	 * literal when that element is empty.
	 */
	private String changeMerchantPassword()
	{
		String oldPassword,newPassword;
		String result;
		String value;
		
		oldPassword=(String)parameters.get("oldPassword");
		newPassword=(String)parameters.get("newPassword");
		String resp=core.changeMerchantPassword(oldPassword, newPassword);
		if (resp==null || resp.isEmpty())
		{
			result=core.getLiteral("No Response");
		}
		else
		{
			value=Utility.getElement("RESULT", resp);
			// Only a RESULT of "APPROVED", in any case, counts as success.
			if (value.equalsIgnoreCase("APPROVED"))
			{
				//update and save the setup
				cardsSetup.merchantPassword=newPassword;
				core.saveCardsSetup(cardsSetup.toXml());
				result="";
			}
			else
			{
				result=Utility.getElement("AUTH_CODE", resp);
				if (result==null || result.isEmpty())
					result=core.getLiteral("Change Merchant Password Failed");
			}
		}
		
		return result;
	}

}
