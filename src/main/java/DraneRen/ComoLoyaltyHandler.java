/*
 * Connects the POS server to a loyalty service's HTTPS JSON API for member lookup, benefit
 * calculation, gift redemption, budget payments and cancellations, purchase submission and member
 * registration. initialize reads the settings, makes sure a ComoDisc discount item exists and then
 * registers this handler with the ServerCore. setMerchantInfo must then fill merchantId, which
 * every request URL carries as its api-key. Each request method builds its JSON body by string
 * concatenation from an Order, a Customer or a key, posts it through sendHttpsCertPost, and turns
 * the reply into an XML-style string that starts with a Result element. Replies are read mostly
 * with the text-scanning getJSON helpers and the findJSON bracket matchers, while benefit lists
 * are read with org.json. Outgoing money amounts are digit strings in hundredths, and budget and
 * line-discount figures read back are divided by 100.
 */
package DraneRen;

import MilaRa.ComoLoyaltyHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.ComoBenefit;
import QuasaLix.ComoClubMember;
import QuasaLix.ComoExtendedDiscount;
import QuasaLix.ComoLoyaltyItem;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Tender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration fields below are written by initialize and setMerchantInfo and read by the
 * request methods. None of the methods here synchronizes, and the request methods keep all other
 * state in local variables.
 */
public class ComoLoyaltyHandler implements ServerObject, ComoLoyaltyHandlerBase
{
	/**
	 * Supplies item lookup and saving, logging, operator messages through input, literals and the
	 * tax-calculator mode. It is set first in initialize and is used by almost every method, so it
	 * must be set before any other call.
	 */
	ServerCore core = null;


	/**
	 * Holds one loyalty amount tied to an item code and a plan name, and can be built from an XML
	 * fragment or written back to one.
	 */
	public class LoyaltyLineItem
	{
		public double amount = 0.0d;
		public String itemId = "";
		public String planName = "";

		/**
		 * Reads the LoyaltyLineAmount, LoyaltyLineItemId and LoyaltyLinePlanName elements, which
		 * are the same tags toXml writes, so a fragment written by toXml can be read back by this
		 * constructor.
		 */
		public LoyaltyLineItem( String elementXml )
		{
			amount = Utility.getDoubleElement( "LoyaltyLineAmount", elementXml );
			itemId = Utility.getElement( "LoyaltyLineItemId", elementXml );
			planName = Utility.getElement( "LoyaltyLinePlanName", elementXml );
		}

		public LoyaltyLineItem( String planName, String itemId, double amount )
		{
			this.amount = amount;
			this.planName = planName;
			this.itemId = itemId;
		}

		public String toXml()
		{
			// The negative subpattern keeps an explicit minus sign, and amounts always get two
			// decimals: -3.5 becomes -3.50 and 12 becomes 12.00. itemId and planName are copied
			// into the XML as they are, with no escaping.
			DecimalFormat myFormatter = new DecimalFormat( "####0.00;-####0.00" );
			StringBuffer xml = new StringBuffer( "<LoyaltyLineItem>\r\n" );
			xml.append( "<LoyaltyLineAmount>" + myFormatter.format( amount ) + "</LoyaltyLineAmount>\r\n" );
			xml.append( "<LoyaltyLineItemId>" + itemId + "</LoyaltyLineItemId>" );
			xml.append( "<LoyaltyLinePlanName>" + planName + "</LoyaltyLinePlanName>" );
			xml.append( "</LoyaltyLineItem>\r\n" );
			return xml.toString();
		}
	}

	String host = null;
	/**
	 * Used only by registerNewMember, to build the registration submit URL.
	 */
	String registrationHost = null;
	/**
	 * Milliseconds, read from the TimeOut setting, with 10000 as the default and as the fallback
	 * when the setting cannot be parsed.
	 */
	int timeOut = 10000;
	SSLContext ssl_ctx = null;
	/**
	 * Sent as the api-key query parameter on every request. It starts empty and only
	 * setMerchantInfo fills it.
	 */
	String merchantId = "";
	/**
	 * Sent as both PosID and BranchID in request bodies. A non-empty Location setting takes
	 * precedence over the ComoLocation value from the core.
	 */
	String location = "";


	/**
	 * When true, output also shows each logged message to the operator through core.input, and
	 * that includes full request and response bodies.
	 */
	boolean debug = false;
	/**
	 * Selects which reply field becomes a member's budgetPoints: Points when true, BudgetWeighted
	 * when false.
	 */
	boolean usePoints = false;
	/**
	 * When true, benefit and redeem requests add "ReturnExtendedDiscountBy":"Discount" to the
	 * body.
	 */
	boolean useExtendedDiscounts = true;

	public void initialize( ServerCore core, Hashtable initSettings )
	{
		// Each optional setting leaves its field at the default when it is missing or empty. The
		// order of steps matters: verifyComoItems may block until the core allows logins, and only
		// after that is the handler published with setComoLoyaltyHandler. merchantId is not set
		// here; setMerchantInfo does that.
		this.core = core;
		// ApiHost and RegistrationHost (host[:port]) point the service elsewhere, e.g. at this machine.
		host = ( String ) initSettings.getOrDefault( "ApiHost", "api.prod.bcomo.com" );
		registrationHost = ( String ) initSettings.getOrDefault( "RegistrationHost", "services.prod.bcomo.com" );
		String value = ( String ) initSettings.get( "TimeOut" );
		if ( ( value != null ) && ! value.isEmpty() )
		{
			try
			{
				// A value that is not a number, such as 10s, falls back to 10000 and does not keep
				// any earlier value.
				timeOut = Integer.parseInt( value );
			}
			catch ( NumberFormatException e )
			{
				timeOut = 10000;
			}
		}
		value = ( String ) initSettings.get( "Debug" );
		if ( ( value != null ) && ! value.isEmpty() )
		{
			try
			{
				// parseBoolean returns true only for "true" in any letter case. A value such as
				// yes or 1 therefore turns the flag off.
				debug = Boolean.parseBoolean( value );
			}
			catch ( Exception e )
			{
				debug = false;
			}
		}
		value = ( String ) initSettings.get( "UsePoints" );
		if ( ( value != null ) && ! value.isEmpty() )
		{
			try
			{
				usePoints = Boolean.parseBoolean( value );
			}
			catch ( Exception e )
			{
				usePoints = false;
			}
		}
		value = ( String ) initSettings.get( "UseExtendedDiscounts" );
		if ( ( value != null ) && ! value.isEmpty() )
		{
			try
			{
				// The same parsing rule matters most here because the default is true: any value
				// other than "true" turns extended discounts off.
				useExtendedDiscounts = Boolean.parseBoolean( value );
			}
			catch ( Exception e )
			{
				useExtendedDiscounts = true;
			}
		}

		value = ( String ) initSettings.get( "Location" );
		if ( ( value != null ) && ! value.isEmpty() )
		{
			// A value set here stops setMerchantInfo from replacing location with ComoLocation.
			location = value;
		}
		// This runs before setComoLoyaltyHandler, so the core gets the handler only after the
		// discount item has been checked or created.
		verifyComoItems();
		this.core.setComoLoyaltyHandler( this );
		core.input( core.getLiteral( "Como Loyalty Handler Successfully Started" ) );
	}

	public void setMerchantInfo()
	{
		// Fills merchantId lazily from the ComoMerchantId element of core.getComoInfo. Once
		// merchantId is non-empty, later calls do nothing, so changes to that info are not picked
		// up again. Any request made before this succeeds has an empty api-key in its URL.
		// location comes from ComoLocation only when no Location setting was given.
		if ( ( merchantId == null ) || ( merchantId.isEmpty() ) )
		{
			String compInfo = core.getComoInfo();
			if ( ( compInfo != null ) && ! compInfo.isEmpty() )
			{
				merchantId = Utility.getElement( "ComoMerchantId", compInfo );
				if ( ( location == null ) || ( location.isEmpty() ) )
				{
					location = Utility.getElement( "ComoLocation", compInfo );
				}
			}
		}
	}

	//Validate required Como Items and add if missing
	private void verifyComoItems()
	{
		// Collects the items that still need saving. It stays empty when the discount item already
		// exists.
		POSDataContainer pdc = null;

		// Polls once a second while the core blocks logins. An interrupt is printed and the wait
		// goes on.
		while ( core.isBlockLogin() )
		{
			try
			{
				Thread.sleep( 1000 );
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
			}
		}
		pdc = new POSDataContainer();
		Item comoItem = core.getItemByCode( "ComoDisc" );
		// The DISCOUNT item with code ComoDisc is created only when the lookup finds none. It is
		// marked changed and put into the items cache before the database save.
		if ( comoItem == null )
		{
			comoItem = new Item();
			comoItem.code = "ComoDisc";
			comoItem.description = "Como Discount";
			comoItem.alternateDescription = "Como Discount";
			comoItem.type = "DISCOUNT";
			comoItem.changed = true;
			pdc.add( comoItem );
			core.updateItemsCache( comoItem, false );
		}
		//Insert new Como Items into POSDatabase
		if ( pdc.size() > 0 )
		{
			// Saves only when something was created, so an existing item is not written again.
			core.saveAllItems( pdc, true );
		}
	}

	public void output( String text )
	{
		// Every message goes to standard output and to the core log; with debug on it also reaches
		// the operator.
		System.out.println( text );
		core.logText( text );
		if ( debug )
		{
			core.input( text );
		}
	}


	public String fixQuotes( String text )
	{
		// Escapes double quotes so the text can sit inside a JSON string literal. In the
		// replacement, the doubled backslash produces one literal backslash before each quote, so
		// ab"c becomes ab\"c. All other characters pass through unchanged.
		String existingRegEx = "\"";
		String replacement = "\\\\\"";
		return text.replaceAll( existingRegEx, replacement );
	}

	//Returns Customer Data from Como
	public String getComoCustomer( String customerData )
	{
		// Reads CustomerPhone and CustomerEmail from the XML-style customerData and posts a
		// GetMemberDetails body built around one of them. It returns "<Result>OK</Result>"
		// followed by one member XML per Membership element, or a Result and ErrorMessage pair.
		// The phone is preferred, and the email is used only when the phone is missing or empty.
		String errorMessage = "";
		String hostUrl = "https://" + host + "/alpha/api/GetMemberDetails?InputType=json&MimeType=application/json&api-key=" + merchantId;
		// The body opens the Customers array here, and the identifier fragment below closes it
		// with "}],".
		StringBuffer sb = new StringBuffer( "{\n\"Customers\":[" );
		String apiData = null;
		String responseData = "";
		String phone = Utility.getElement( "CustomerPhone", customerData );
		String email = Utility.getElement( "CustomerEmail", customerData );
		//Get Como Customer Via Phone Number or Email Address
		if ( ( phone != null ) && ! phone.isEmpty() )
		{
			// Removes dashes, parentheses and spaces, so (12) 34-56 is sent as 123456.
			apiData = ( "{\"PhoneNumber\":\"" + phone.replace( "-", "" ).replace( "(", "" ).replace( ")", "" ).replace( " ", "" ) + "\"}],\n" );
		}
		else if ( ( email != null ) && ! email.isEmpty() )
		{
			apiData = ( "{\"Email\":\"" + email + "\"}],\n" );
		}
		else
		{
			// With neither identifier present, no request is made.
			apiData = null;
		}
		//Execute Http Request
		if ( ( apiData != null ) && ! apiData.isEmpty() )
		{
			sb.append( apiData );
			// These flags follow the Customers array and ask for expanded assets, tested redeem
			// conditions and no archived assets.
			sb.append( "\"ExpandAssets\":true,\n" +
				"\"TestRedeemConditions\":true,\n" +
				"\"IncludeArchivedAssets\":false\n" +
				"}\n" );
			try
			{
				apiData = sb.toString();
				output( "Como Customer Post Data: " + apiData );
				// All request methods pass a fixed 30000 ms timeout and keep console echo off in
				// the transport.
				responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
				output( "Como Customer Response Data: " + responseData );
			}
			catch ( Exception e )
			{
				core.input( "Error Requesting Como Customer" );
				responseData = "<Result>ERROR</Result><ErrorMessage>Error Requesting Como Customer</ErrorMessage>";
			}
		}
		else
		{
			responseData = "<Result>ERROR</Result><ErrorMessage>Como Customer Not Found</ErrorMessage>";
		}
		//Parse Customer Data Request Reply

		String result = getJSONString( responseData, "Result" );
		// N or ERROR, in any letter case, counts as a failure.
		if ( ( result.compareToIgnoreCase( "N" ) == 0 ) || ( result.compareToIgnoreCase( "ERROR" ) == 0 ) )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			// Messages containing Not Found or not found are only logged, so a member who does not
			// exist raises no operator message. All other errors are also shown through
			// core.input.
			if ( ( ! errorMessage.contains( "Not Found" ) ) && ( ! errorMessage.contains( "not found" ) ) )
			{
				core.input( core.getLiteral( "Como Error: " ) + errorMessage );
			}
			output( "Como Error: " + errorMessage );
			return "<Result>" + result + "</Result>" + "<ErrorMessage>" + errorMessage + "</ErrorMessage>";
		}
		// Each element is the text between the braces of one object in the Membership array.
		Vector memberships = getJSONElementList( responseData, "Membership" );
		int membersCount = 0;
		//Process Member List Data if Present
		if ( ( memberships != null ) && ( memberships.size() > 0 ) )
		{
			membersCount = memberships.size();
		}
		StringBuffer responseBuffer = new StringBuffer( "<Result>OK</Result>" );
		for ( int i = 0; i < membersCount; i++ )
		{
			String memberXml = ( String ) memberships.get( i );
			String firstName = getJSONString( memberXml, "FirstName" );
			String lastName = getJSONString( memberXml, "LastName" );
			String emailAddress = getJSONString( memberXml, "Email" );
			String phoneNumber = getJSONString( memberXml, "PhoneNumber" );
			String pointsValue = getJSONString( memberXml, "Points" );
			String budgetWeightedStr = getJSONString( memberXml, "BudgetWeighted" );
			// A missing or unparsable date falls back to the current time through getJSONDate and
			// getJSONTimestamp.
			Date birthDate = getJSONDate( memberXml, "Birthday" );
			Timestamp memberSince = getJSONTimestamp( memberXml, "CreatedOn" );
			//Get Assets if any
			Vector assets = getJSONElementList( responseData, "Assets" );
			int assetsCount = 0;
			if ( ( assets != null ) && ( assets.size() > 0 ) )
			{
				assetsCount = assets.size();
			}
			ComoClubMember member = new ComoClubMember();
			// The phone number from the reply is used as both the member code and the mobile
			// number.
			member.code = phoneNumber;
			member.firstName = firstName;
			member.lastName = lastName;
			member.email = emailAddress;
			member.mobile = phoneNumber;
			member.birthday = birthDate;
			member.memberSince = memberSince;
			double budgetPoints = 0.0;
			double budgetWeighted = 0.0;
			try
			{
				// Converts hundredths to units, so 1250 becomes 12.5. Zero and negative values are
				// kept as they are, and text that is not a number leaves 0.
				budgetWeighted = Double.parseDouble( budgetWeightedStr );
				if ( budgetWeighted > 0.0d )
				{
					budgetWeighted /= 100.0d;
				}
			}
			catch ( Exception e )
			{
			}
			try
			{
				budgetPoints = Double.parseDouble( pointsValue );
				if ( budgetPoints > 0.0d )
				{
					budgetPoints /= 100.0d;
				}
			}
			catch ( Exception e )
			{
			}
			// usePoints chooses which of the two converted figures is stored as budgetPoints.
			if ( usePoints )
			{
				member.budgetPoints = budgetPoints;
			}
			else
			{
				member.budgetPoints = budgetWeighted;
			}
			if ( ( assets != null ) && ( assets.size() > 0 ) )
			{
				assetsCount = assets.size();
				for ( int a = 0; a < assetsCount; a++ )
				{
					String assetData = ( String ) assets.get( a );
					String assetKey = getJSONString( assetData, "Key" );
					String redeemable = getJSONString( assetData, "Redeemable" );
					// Assets whose Redeemable value is N, in any letter case, are skipped. Every
					// other asset, including one without a Redeemable field, becomes a gift item
					// with its Key as the asset code and "Name - Description" as its text.
					if ( redeemable.equalsIgnoreCase( "N" ) )
					{
						continue;
					}
					String assetName = getJSONString( assetData, "Name" );
					String assetDesc = getJSONString( assetData, "Description" );
					ComoLoyaltyItem itemAsset = new ComoLoyaltyItem();
					itemAsset.assetCode = assetKey;
					itemAsset.itemDescription = assetName + " - " + assetDesc;
					member.giftItems.add( itemAsset );
				}
			}
			// Members are appended in the order the reply lists them, after the single OK Result
			// element.
			responseBuffer.append( member.toXml() );
		}
		return responseBuffer.toString();
	}

	//Submits GetMemberBenefits and Returns any Benefits
	public String getComoCustomerBenefits( Order inOrder )
	{
		String errorMessage = "";
		// Sends the current order to GetMemberBenefits. It returns
		// "<Result>OK</Result><ComoBenefits>" followed by one benefit XML per deal code, item code
		// and discount. It returns "" without making a request when the order, its lines or its
		// customer is missing, or when the phone is empty.
		String hostUrl = "https://" + host + "/alpha/api/GetMemberBenefits?InputType=json&MimeType=application/json&api-key=" + merchantId;
		if ( ( inOrder == null ) || ( inOrder.lineItems == null ) || ( inOrder.customer == null ) || ( inOrder.customer.phone.isEmpty() ) )
		{
			return "";
		}
		// The body starts with the Customers array, which the phone fragment below closes.
		StringBuffer sb = new StringBuffer( "{\n\"Customers\":\n[\n" );
		String apiData = null;
		String responseData = "";
		if ( ( inOrder.customer.phone == null ) || ( inOrder.customer.phone.isEmpty() ) )
		{
			responseData = "<Result>ERROR</Result><ErrorMessage>Como Customer Not Found</ErrorMessage>";
		}
		//Append Como Customer to Post Data
		else
		{
			// Uses the same phone cleanup as getComoCustomer: dashes, parentheses and spaces are
			// removed.
			sb.append( ( "{\"PhoneNumber\":\"" + inOrder.customer.phone.replace( "-", "" ).replace( "(", "" ).replace( ")", "" ).replace( " ", "" ) + "\"}\n" + "],\n" ) );
			if ( useExtendedDiscounts )
			{
				sb.append( "\"ReturnExtendedDiscountBy\":\"Discount\",\n" );
			}
			//Begin Line Items Block
			sb.append( "\"Items\":\n[\n" );
			// The separator characters are taken from the formatter's locale so they can be
			// stripped in any locale. For example, 12.5 formats as 12.50, or 12,50 in some
			// locales, and is sent as 1250, which is hundredths.
			DecimalFormat priceFormat = new DecimalFormat( "#####0.00" );
			DecimalFormat qtyFormat = new DecimalFormat( "#####0" );
			DecimalFormat amtFormat = new DecimalFormat( "#####0.000" );
			char decPt = priceFormat.getDecimalFormatSymbols().getDecimalSeparator();
			char comma = priceFormat.getDecimalFormatSymbols().getGroupingSeparator();
			//Loop thru order Line Items
			double amount = 0.0;
			int maxLines = inOrder.lineItems.size();
			for ( int i = 0; i < maxLines; i++ )
			{

				LineItem lineItem = ( LineItem ) inOrder.lineItems.get( i );
				sb.append( "{\n" );
				sb.append( "\"ItemCode\":\"" + lineItem.itemId + "\",\n" );
				sb.append( "\"ItemName\":\"" + fixQuotes( lineItem.itemDescription ) + "\",\n" );
				sb.append( "\"DepartmentCode\":\"" + fixQuotes( lineItem.itemCategory ) + "\",\n" );
				// A fractional quantity is sent as Quantity 1, with the real figure in Amount to
				// three decimals and the decimal separator kept. For example, 1.25 gives Quantity
				// "1" and Amount "1.250", while 3 gives Quantity "3" and no Amount.
				sb.append( "\"Quantity\":\"" + ( ( lineItem.quantity % 1 ) != 0 ?
					qtyFormat.format( 1 ) : qtyFormat.format( lineItem.quantity ) ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
				if ( ( ( lineItem.quantity % 1 ) ) != 0 )
				{
					sb.append( "\"Amount\":\"" + amtFormat.format( lineItem.quantity ).replace( Character.toString( comma ), "" ) + "\",\n" );
				}
				// With a VAT-inclusive tax calculator the line price is vatGross, otherwise it is
				// the line total. The same choice decides whether tax is taken out of TotalSum
				// below.
				if ( core.hasWithVatIncludedTaxCalculator() )
				{
					sb.append( "\"Price\":\"" + priceFormat.format( lineItem.vatGross ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\"" );
				}
				else
				{
					sb.append( "\"Price\":\"" + priceFormat.format( lineItem.total ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\"" );
				}
				sb.append( "\n}\n" );
				if ( i < maxLines )
				{
					sb.append( ",\n" );
				}
			}
			//End Line Items Block
			sb.append( "],\n" );
			//Add Transaction Data
			sb.append( "\"Cashier\":\"" + inOrder.user + "\",\n" );
			if ( core.hasWithVatIncludedTaxCalculator() )
			{
				// Example: with total 110.00, gratuity 10.00 and tax 8.00, the VAT-inclusive case
				// sends 100.00 as 10000 and the other case sends 92.00 as 9200.
				amount = inOrder.total - inOrder.autoGratuityAmount;
			}
			else
			{
				amount = inOrder.total - inOrder.autoGratuityAmount - inOrder.totalTax;
			}
			sb.append( "\"TotalSum\":\"" + priceFormat.format( amount ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
			// TransactionID is left out until the order has a positive number.
			if ( inOrder.orderNumber > 0L )
			{
				sb.append( "\"TransactionID\":\"" + inOrder.orderNumber + "\",\n" );
			}
			// Sends epoch milliseconds of the invoice time, or of the creation time when the order
			// is not yet invoiced. It is omitted when both are null.
			if ( inOrder.dateInvoiced != null )
			{
				sb.append( "\"TimeStamp\":\"" + inOrder.dateInvoiced.getTime() + "\",\n" );
			}
			else if ( inOrder.created != null )
			{
				sb.append( "\"TimeStamp\":\"" + inOrder.created.getTime() + "\",\n" );
			}
			// The one configured location fills both PosID and BranchID.
			sb.append( "\"PosID\":\"" + location + "\",\n" );
			sb.append( "\"BranchID\":\"" + location + "\"" );
			sb.append( "\n}\n" );
			try
			{
				apiData = sb.toString();
				output( "Como Customer Benefits Post Data: " + apiData );
				responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
				output( "Como Customer Benefits Response Data: " + responseData );
			}
			catch ( Exception e )
			{
				core.input( "Error Requesting Como Customer" );
				responseData = "<Result>ERROR</Result><ErrorMessage>Error Requesting Como Customer</ErrorMessage>";
			}
		}
		// Failure detection works the same way as in getComoCustomer: N or ERROR, with not-found
		// messages kept away from the operator.
		String result = getJSONString( responseData, "Result" );
		if ( ( result.compareToIgnoreCase( "N" ) == 0 ) || ( result.compareToIgnoreCase( "ERROR" ) == 0 ) )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			if ( ( ! errorMessage.contains( "Not Found" ) ) && ( ! errorMessage.contains( "not found" ) ) )
			{
				core.input( core.getLiteral( "Como Error: " ) + errorMessage );
			}
			output( "Como Error: " + errorMessage );
			return "<Result>" + result + "</Result>" + "<ErrorMessage>" + errorMessage + "</ErrorMessage>";
		}
		// DealCodes and ItemCodes are flat string arrays. Each entry becomes a benefit that
		// carries only a code, and deal codes come before item codes in the reply.
		String[] statements = getJSONArray( responseData, "DealCodes" );
		int count = 0;
		//Process Redeem Discount Deals Benefit Codes
		StringBuffer responseBuffer = new StringBuffer( "<Result>OK</Result><ComoBenefits>" );
		if ( ( statements != null ) && ( statements.length > 0 ) )
		{
			count = statements.length;
			for ( int i = 0; i < count; i++ )
			{
				ComoBenefit benefit = new ComoBenefit();
				benefit.code = statements[i];
				responseBuffer.append( benefit.toXml() );
			}
		}
		//Process Auto Redeem Discount Item Code Benefit Codes
		statements = getJSONArray( responseData, "ItemCodes" );
		if ( ( statements != null ) && ( statements.length > 0 ) )
		{
			count = statements.length;
			for ( int i = 0; i < count; i++ )
			{
				ComoBenefit benefit = new ComoBenefit();
				benefit.code = statements[i];
				responseBuffer.append( benefit.toXml() );
			}
		}
		//Process Benefits List if Present
		try
		{
			// The Discounts list is read with org.json. optJSONArray returns null for an absent
			// key, so a missing Discounts or ExtendedDiscount list simply adds nothing.
			JSONObject jsonResponse = new JSONObject( responseData );
			JSONArray benefits = jsonResponse.optJSONArray( "Discounts" );
			if ( ( benefits != null ) && ( benefits.length() > 0 ) )
			{
				count = benefits.length();
				for ( int b = 0; b < count; b++ )
				{
					JSONObject benefitData = benefits.getJSONObject( b );
					//Process Extended Discounts for Current Benefit if Present
					JSONArray extendedDiscounts = benefitData.optJSONArray( "ExtendedDiscount" );
					Vector extDiscList = new Vector();
					int extendedDiscountCount = 0;
					if ( ( extendedDiscounts != null ) && ( extendedDiscounts.length() > 0 ) )
					{
						extendedDiscountCount = extendedDiscounts.length();
						for ( int e = 0; e < extendedDiscountCount; e++ )
						{
							JSONObject discountData = extendedDiscounts.getJSONObject( e );
							// A LineID that is not an integer leaves lineId at 0.
							String lineId = discountData.getString( "LineID" );
							int id = 0;
							try
							{
								id = Integer.parseInt( lineId );
							}
							catch ( Exception ignored )
							{
							}
							String itemCode = discountData.getString( "ItemCode" );
							double lineDiscount = discountData.getDouble( "LineDiscount" );
							// Stored as a positive amount in units, so -350 and 350 both become
							// 3.5.
							if ( lineDiscount < 0.0D )
							{
								lineDiscount *= -1.0D;
							}
							lineDiscount /= 100.0D;
							ComoExtendedDiscount disc = new ComoExtendedDiscount();
							disc.lineId = id;
							disc.code = itemCode;
							disc.lineDiscount = lineDiscount;
							extDiscList.add( disc );
						}
					}
					//End Extended Discounts Processing for Current Benefit
					String description = benefitData.getString( "Description" );
					// Sum is passed on as received, without the division by 100 that line
					// discounts get.
					double discountAmt = benefitData.getDouble( "Sum" );
					ComoBenefit benefit = new ComoBenefit();
					benefit.description = description;
					benefit.discountAmount = discountAmt;
					benefit.extendedDiscounts = extDiscList;
					responseBuffer.append( benefit.toXml() );
				}
			}
			responseBuffer.append( "</ComoBenefits>" );
		}
		catch ( Exception e )
		{
			// A missing Description or Sum, or a reply that is not JSON, ends up here. Benefits
			// appended before the failure stay in the reply.
			core.input( "Como GetMemberBenefits Exception " + e.getMessage() );
		}
		output( "Como GetMemberBenefits Completed" );
		return responseBuffer.toString();
	}

	//Submit Purchase to Como for Current Order
	public String submitPurchase( Order inOrder )
	{
		String errorMessage = "";
		// Reports a finished order to SubmitPurchase. It returns "<Result>OK</Result>" with the
		// confirmation code and the expected total, or an error pair, or "" when nothing is sent.
		String hostUrl = "https://" + host + "/alpha/api/SubmitPurchase?InputType=json&MimeType=application/json&api-key=" + merchantId;
		if ( ( inOrder == null ) || ( inOrder.lineItems == null ) )
		{
			return "";
		}
		boolean isComoCustomer = false;
		if ( inOrder.customer != null )
		{
			isComoCustomer = inOrder.customer.isComoCustomer;
		}
		// An order is sent only when its customer is flagged as a loyalty member or when some line
		// carries a redemption code or asset key.
		if ( ! isComoCustomer && ! orderHasRedeemedItems( inOrder ) )
		{
			return "";
		}
		StringBuffer sb = new StringBuffer( "{\n" );
		//Append Como Customer to Post Data
		if ( ( isComoCustomer ) && ( inOrder.customer != null ) && ( ! inOrder.customer.phone.isEmpty() ) )
		{
			sb.append( "\"Customers\":\n[\n" );
			sb.append( ( "{\"PhoneNumber\":\"" + inOrder.customer.phone.replace( "-", "" ).replace( "(", "" ).replace( ")", "" ).replace( " ", "" ) + "\"}\n" + "],\n" ) );
		}
		//Handle Redeemable Items
		StringBuffer redeemItems = new StringBuffer(); //Used for Redemption Codes
		// Redemption entries from all lines are gathered here and placed in one RedeemItems block
		// ahead of Items when the body is put together.
		StringBuffer assetsBuffer = new StringBuffer(); //Used for Asset Keys
		//Begin Line Items Block
		StringBuffer itemsSection = new StringBuffer( "\"Items\":\n[\n" );
		DecimalFormat priceFormat = new DecimalFormat( "#####0.00" );
		DecimalFormat qtyFormat = new DecimalFormat( "#####0" );
		DecimalFormat amtFormat = new DecimalFormat( "#####0.000" );
		char decPt = priceFormat.getDecimalFormatSymbols().getDecimalSeparator();
		char comma = priceFormat.getDecimalFormatSymbols().getGroupingSeparator();
		//Loop thru order Line Items
		double amount = 0.0;
		int maxLines = inOrder.lineItems.size();
		for ( int i = 0; i < maxLines; i++ )
		{

			LineItem lineItem = ( LineItem ) inOrder.lineItems.get( i );
			itemsSection.append( "{\n" );
			itemsSection.append( "\"ItemCode\":\"" + lineItem.itemId + "\",\n" );
			itemsSection.append( "\"ItemName\":\"" + fixQuotes( lineItem.itemDescription ) + "\",\n" );
			itemsSection.append( "\"DepartmentCode\":\"" + fixQuotes( lineItem.itemCategory ) + "\",\n" );
			itemsSection.append( "\"Quantity\":\"" + ( ( lineItem.quantity % 1 ) != 0 ?
				qtyFormat.format( 1 ) : qtyFormat.format( lineItem.quantity ) ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
			if ( ( ( lineItem.quantity % 1 ) ) != 0 )
			{
				itemsSection.append( "\"Amount\":\"" + amtFormat.format( lineItem.quantity ).replace( Character.toString( comma ), "" ) + "\",\n" );
			}
			// TotalDiscount covers only prices lowered by the loyalty discount, that is, where
			// changedPrice mentions ComoDiscount. It is the difference per unit: original 10.00,
			// price 8.00 and quantity 3 give 2.00, sent as 200.
			double totalDiscount = 0.0d;
			if ( ( lineItem.changedPrice.contains( "ComoDiscount" ) ) &&
				( lineItem.originalPrice > lineItem.price ) )
			{
				totalDiscount = lineItem.originalPrice - lineItem.price;
			}
			String sTotalDiscount = priceFormat.format( totalDiscount ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" );
			String sGrossPrice;
			// GrossPrice is the unit price before discount times the quantity, rounded to cents.
			// In the example above, 10.00 × 3 = 30.00 is sent as 3000. When the price was not
			// lowered, the current price is used instead.
			if ( lineItem.originalPrice > lineItem.price )
			{
				sGrossPrice = priceFormat.format( ( Math.round( lineItem.originalPrice * lineItem.quantity * 100 ) / 100.0d ) );
			}
			else
			{
				sGrossPrice = priceFormat.format( ( Math.round( lineItem.price * lineItem.quantity * 100 ) / 100.0d ) );
			}
			itemsSection.append( "\"GrossPrice\":\"" + sGrossPrice.replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
			itemsSection.append( "\"TotalDiscount\":\"" + sTotalDiscount + "\",\n" );

			if ( core.hasWithVatIncludedTaxCalculator() )
			{
				itemsSection.append( "\"Price\":\"" + priceFormat.format( lineItem.vatGross ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\"" );
			}
			else
			{
				itemsSection.append( "\"Price\":\"" + priceFormat.format( lineItem.total ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\"" );
			}
			itemsSection.append( "\n}\n" );
			//Get RedeemCode or Asset Key from Line Item
			if ( ( lineItem.comoRedemptionCode != null ) && ( ! lineItem.comoRedemptionCode.isEmpty() ) )
			{
				String redeemCode = Utility.getElement( "RedeemCode", lineItem.comoRedemptionCode );
				if ( ! redeemCode.isEmpty() )
				{
					redeemItems.append( "{\n" );
					redeemItems.append( "\"RedeemCode\":\"" + redeemCode + "\"\n" );
					redeemItems.append( "\n}\n" );
				}
				else
				{
					Vector assetKeys = Utility.getElementList( "AssetKey", lineItem.comoRedemptionCode );
					int assetsCount = 0;
					if ( ( assetKeys != null ) && ( assetKeys.size() > 0 ) )
					{
						assetsCount = assetKeys.size();
					}
					for ( int a = 0; a < assetsCount; a++ )
					{
						String assetKey = ( String ) assetKeys.get( a );
						if ( ! assetKey.isEmpty() )
						{
							assetsBuffer.append( "{\n" );
							assetsBuffer.append( "\"AssetKey\":\"" + assetKey + "\"\n" );
							assetsBuffer.append( "\n}\n" );
						}
					}
				}
			}
			if ( i < maxLines )
			{
				itemsSection.append( ",\n" );
			}
		}
		//End Line Items Block
		itemsSection.append( "],\n" );
		//Process Payments
		StringBuffer paymentsSection = new StringBuffer();
		// The Payments block is written only when the order has at least one tender.
		if ( ( inOrder.tenderings != null ) && ( inOrder.tenderings.size() > 0 ) )
		{
			paymentsSection.append( "\"Payments\":\n[\n" );
			int maxTens = inOrder.tenderings.size();
			for ( int i = 0; i < maxTens; i++ )
			{
				Tender tender = ( Tender ) inOrder.tenderings.get( i );
				//Skip Tenders with an excluded status
				if ( ( tender.status.contains( "A" ) ) ||
					( tender.status.contains( "T" ) ) ||
					( tender.status.contains( "G" ) ) ||
					( tender.status.contains( "X" ) ) ||
					( tender.status.contains( "V" ) ) )
				{
					continue;
				}
				paymentsSection.append( "{\n" );
				String cardNumber = "";
				String paymentType = "";
				// Tender types are matched by containment in this order, and the first matching
				// branch wins: $ or P is cash; C, D, T or U is credit card; B is debit; L is club
				// budget; G is prepaid; A is dept; anything else is other. Card tenders send their
				// card number as Details, and prepaid sends the text Gift Card.
				if ( ( tender.type.contains( "$" ) ) ||
					( tender.type.contains( "P" ) ) )
				{
					paymentType = "cash";
					cardNumber = "";
				}
				else if ( ( tender.type.contains( "C" ) ) ||
					( tender.type.contains( "D" ) ) ||
					( tender.type.contains( "T" ) ) ||
					( tender.type.contains( "U" ) ) )
				{
					paymentType = "credit_card";
					cardNumber = tender.cardNumber;
				}
				else if ( tender.type.contains( "B" ) )
				{
					paymentType = "debit_card";
					cardNumber = tender.cardNumber;
				}
				else if ( tender.type.contains( "L" ) )
				{
					paymentType = "club_budget";
					cardNumber = "";
				}
				else if ( tender.type.contains( "G" ) )
				{
					paymentType = "pre_paid";
					cardNumber = "Gift Card";
				}
				else if ( tender.type.contains( "A" ) )
				{
					paymentType = "dept";
					cardNumber = "";
				}
				else
				{
					paymentType = "other";
					cardNumber = "";
				}
				paymentsSection.append( "\"Type\":\"" + paymentType + "\",\n" );
				if ( ( cardNumber != null ) && ( ! cardNumber.isEmpty() ) )
				{
					paymentsSection.append( "\"Details\":\"" + cardNumber + "\",\n" );
				}
				// The tender amount is sent in hundredths, so 25.00 becomes 2500.
				paymentsSection.append( "\"Sum\":\"" + priceFormat.format( tender.amount ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\"" );
				if ( i + 1 < maxTens )
				{
					paymentsSection.append( "\n},\n" );
				}
				else
				{
					paymentsSection.append( "\n}\n" );
				}
			}
			paymentsSection.append( "],\n" );
		}
		//End Process Payments
		//Begin Assembly of Full Order SubmitPurchase Post Data
		if ( ( redeemItems.length() > 0 ) || ( assetsBuffer.length() > 0 ) )
		{
			// This block is written only when at least one line supplied a code or key, and it
			// goes before Items in the body.
			sb.append( "\"RedeemItems\":\n[\n" );
			sb.append( redeemItems.toString() );
			sb.append( assetsBuffer.toString() );
			sb.append( "],\n" );
		}
		//End Redeem Items Block
		//Append Line Items Block
		sb.append( itemsSection.toString() );
		//Append Payments Block
		sb.append( paymentsSection.toString() );
		//Add Transaction Data
		sb.append( "\"Cashier\":\"" + inOrder.user + "\",\n" );
		if ( core.hasWithVatIncludedTaxCalculator() )
		{
			amount = inOrder.total - inOrder.autoGratuityAmount;
		}
		else
		{
			amount = inOrder.total - inOrder.autoGratuityAmount - inOrder.totalTax;
		}
		sb.append( "\"TotalSum\":\"" + priceFormat.format( amount ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
		// Unlike the benefit and redeem requests, TransactionID is always sent here, even when the
		// order number is 0.
		sb.append( "\"TransactionID\":\"" + inOrder.orderNumber + "\",\n" );
		if ( inOrder.dateInvoiced != null )
		{
			sb.append( "\"TimeStamp\":\"" + inOrder.dateInvoiced.getTime() + "\",\n" );
		}
		else if ( inOrder.created != null )
		{
			sb.append( "\"TimeStamp\":\"" + inOrder.created.getTime() + "\",\n" );
		}
		sb.append( "\"PosID\":\"" + location + "\",\n" );
		sb.append( "\"BranchID\":\"" + location + "\"" );
		sb.append( "\n}\n" );
		String apiData = null;
		String responseData = "";
		try
		{
			apiData = sb.toString();
			output( "Como Submit Purchase Post Data: " + apiData );
			responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
			output( "Como Submit Purchase Response Data: " + responseData );
		}
		catch ( Exception e )
		{
			core.input( "Error Submitting Como Purchase" );
			responseData = "<Result>ERROR</Result><ErrorMessage>Error Submitting Como Purchase</ErrorMessage>";
		}
		// Failure detection matches the other request methods: N or ERROR in Result.
		String result = getJSONString( responseData, "Result" );
		if ( result.isEmpty() )
		{
			result = "<Result>ERROR</Result><ErrorMessage>No Response Data Received from Como</ErrorMessage>";
		}
		if ( ( result.compareToIgnoreCase( "N" ) == 0 ) || ( result.compareToIgnoreCase( "ERROR" ) == 0 ) )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			if ( ( ! errorMessage.contains( "Not Found" ) ) && ( ! errorMessage.contains( "not found" ) ) )
			{
				core.input( core.getLiteral( "Como Error: " ) + errorMessage );
			}
			output( "Como Error: " + errorMessage );
			return "<Result>" + result + "</Result>" + "<ErrorMessage>" + errorMessage + "</ErrorMessage>";
		}
		// The Confirmation value is returned as ComoConfirmation. cancelPurchase sends its
		// argument under this same Confirmation key.
		String confirmationCode = getJSONString( responseData, "Confirmation" );
		String expectedTotalSum = getJSONString( responseData, "ExpectedTotalSum" );
		StringBuffer responseBuffer = new StringBuffer();
		responseBuffer.append( "<Result>OK</Result><ComoConfirmation>" + confirmationCode + "</ComoConfirmation>" );
		responseBuffer.append( "<ExpectedTotalSum>" + expectedTotalSum + "</ExpectedTotalSumt>" );
		output( "Como SubmitPurchase Completed" );
		return responseBuffer.toString();
	}

	//Auto Register Customer to Como Loyalty Club
	public String autoRegisterComoMember( String phone )
	{
		String errorMessage = "";
		// Posts a SubmitPurchase for the given phone that contains one placeholder item priced at
		// zero. The reply is handled like submitPurchase's reply. A null or empty phone returns ""
		// without a request.
		String hostUrl = "https://" + host + "/alpha/api/SubmitPurchase?InputType=json&MimeType=application/json&api-key=" + merchantId;
		if ( phone == null || phone.isEmpty() )
		{
			return "";
		}
		String customerPhone = phone.replace( "-", "" ).replace( "(", "" ).replace( ")", "" );
		// A fixed item code, sent as it stands for the placeholder line.
		String dummyItemCode = "555666777";
		StringBuffer sb = new StringBuffer( "{\n" );
		//Append Como Customer to Post Data
		if ( ! phone.isEmpty() )
		{
			sb.append( "\"Customers\":\n[\n" );
			sb.append( ( "{\"PhoneNumber\":\"" + customerPhone + "\"}\n" + "],\n" ) );
		}
		//Begin Line Items Block
		StringBuffer itemsSection = new StringBuffer( ( "\"Items\":\n[\n{\n\"ItemCode\":\"" + dummyItemCode + "\",\n\"ItemName\":\"Como Auto Registration Item\",\n" ) );
		DecimalFormat priceFormat = new DecimalFormat( "#####0.00" );
		DecimalFormat qtyFormat = new DecimalFormat( "#####0" );
		double amount = 0.0;
		char decPt = priceFormat.getDecimalFormatSymbols().getDecimalSeparator();
		char comma = priceFormat.getDecimalFormatSymbols().getGroupingSeparator();
		// The placeholder line is sent with Quantity 1 and price 0.00, which goes out as 000.
		itemsSection.append( "\"Quantity\":\"" + qtyFormat.format( 1 ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
		amount = 0.0d;
		itemsSection.append( "\"Price\":\"" + priceFormat.format( amount ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\"" );
		itemsSection.append( "\n}\n" );
		//End Line Items Block
		itemsSection.append( "],\n" );
		//Begin Assembly of Full Order SubmitPurchase Post Data
		//Append Line Items Block
		sb.append( itemsSection.toString() );
		//Add Transaction Data
		sb.append( "\"Cashier\":\"AccuPOS\",\n" );
		// TotalSum is format(1), which is 1.00 sent as 100, even though the only item is priced at
		// zero.
		sb.append( "\"TotalSum\":\"" + priceFormat.format( 1 ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
		Date date = new Date();
		// The current epoch milliseconds are used as both TransactionID and TimeStamp.
		sb.append( "\"TransactionID\":\"" + date.getTime() + "\",\n" );
		sb.append( "\"TimeStamp\":\"" + date.getTime() + "\",\n" );
		sb.append( "\"PosID\":\"" + location + "\",\n" );
		sb.append( "\"BranchID\":\"" + location + "\"" );
		sb.append( "\n}\n" );
		String apiData = null;
		String responseData = "";
		try
		{
			apiData = sb.toString();
			output( "Como Auto Register Como Member Post Data: " + apiData );
			responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
			output( "Como Auto Register Como Member Data: " + responseData );
		}
		catch ( Exception e )
		{
			core.input( "Error Submitting Como Purchase" );
			responseData = "<Result>ERROR</Result><ErrorMessage>Error Submitting Como Purchase For Auto Register Como Member</ErrorMessage>";
		}
		// Handles the reply the same way as submitPurchase, down to the returned tags.
		String result = getJSONString( responseData, "Result" );
		if ( result.isEmpty() )
		{
			result = "<Result>ERROR</Result><ErrorMessage>No Response Data Received from Como</ErrorMessage>";
		}
		if ( ( result.compareToIgnoreCase( "N" ) == 0 ) || ( result.compareToIgnoreCase( "ERROR" ) == 0 ) )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			if ( ( ! errorMessage.contains( "Not Found" ) ) && ( ! errorMessage.contains( "not found" ) ) )
			{
				core.input( core.getLiteral( "Como Error: " ) + errorMessage );
			}
			output( "Como Error: " + errorMessage );
			return "<Result>" + result + "</Result>" + "<ErrorMessage>" + errorMessage + "</ErrorMessage>";
		}
		String confirmationCode = getJSONString( responseData, "Confirmation" );
		String expectedTotalSum = getJSONString( responseData, "ExpectedTotalSum" );
		StringBuffer responseBuffer = new StringBuffer();
		responseBuffer.append( "<Result>OK</Result><ComoConfirmation>" + confirmationCode + "</ComoConfirmation>" );
		responseBuffer.append( "<ExpectedTotalSum>" + expectedTotalSum + "</ExpectedTotalSumt>" );
		output( "Como SubmitPurchase For Auto Register Como Member Completed" );
		return responseBuffer.toString();
	}

	public boolean orderHasRedeemedItems( Order inOrder )
	{
		// Returns true at the first line whose comoRedemptionCode has a non-empty AssetKey or
		// RedeemCode element. It returns false for a null order, an order with no lines, or one
		// where no line has such an element.
		if ( ( inOrder == null ) || ( inOrder.lineItems == null ) || ( inOrder.lineItems.size() <= 0 ) )
		{
			return false;
		}
		int count = inOrder.lineItems.size();

		for ( int i = 0; i < count; i++ )
		{
			LineItem lineItem = ( LineItem ) inOrder.lineItems.get( i );
			if ( ( lineItem.comoRedemptionCode == null ) || ( lineItem.comoRedemptionCode.isEmpty() ) )
			{
				continue;
			}
			String assetKey = Utility.getElement( "AssetKey", lineItem.comoRedemptionCode );
			if ( ( assetKey != null ) && ( ! assetKey.isEmpty() ) )
			{
				return true;
			}
			String redeemCode = Utility.getElement( "RedeemCode", lineItem.comoRedemptionCode );
			if ( ( redeemCode != null ) && ( ! redeemCode.isEmpty() ) )
			{
				return true;
			}
		}
		return false;
	}

	//Redeem a Como Gift by Asset Key or Redeem Code
	public String redeemGift( Order inOrder, String assetKey, String redeemCode )
	{
		String errorMessage = "";
		// Posts a Redeem request for one gift. It returns "<Result>OK</Result><RedeemItems>" with
		// the resulting benefits and a closing tag, or an error pair. It returns "" when the order
		// or its lines are missing, or when neither code is given.
		String hostUrl = "https://" + host + "/alpha/api/Redeem?InputType=json&MimeType=application/json&api-key=" + merchantId;
		if ( ( inOrder == null ) || ( inOrder.lineItems == null ) ||
			( ( ( assetKey == null ) || ( assetKey.isEmpty() ) ) && ( ( redeemCode == null ) || ( redeemCode.isEmpty() ) ) ) )
		{
			return "";
		}
		// The Customers block is added only when the order has a customer with a non-empty phone.
		StringBuffer sb = new StringBuffer( "{\n" );
		//Append Como Customer to Post Data
		if ( ( inOrder.customer != null ) && ( ! inOrder.customer.phone.isEmpty() ) )
		{
			sb.append( "\"Customers\":\n[\n" );
			sb.append( ( "{\"PhoneNumber\":\"" + inOrder.customer.phone.replace( "-", "" ).replace( "(", "" ).replace( ")", "" ).replace( " ", "" ) + "\"}\n" + "],\n" ) );
		}
		if ( useExtendedDiscounts )
		{
			sb.append( "\"ReturnExtendedDiscountBy\":\"Discount\",\n" );
		}
		//Handle Redeemable Items
		StringBuffer redeemItems = new StringBuffer(); //Used for Redemption Codes
		StringBuffer assetsBuffer = new StringBuffer(); //Used for Asset Keys
		// The RedeemItems block is always written here and holds exactly one entry.
		sb.append( "\"RedeemItems\":\n[\n" );
		// When both values are given, only redeemCode is sent.
		if ( ( redeemCode != null ) && ( ! redeemCode.isEmpty() ) )
		{
			redeemItems.append( "{\n" );
			redeemItems.append( "\"RedeemCode\":\"" + redeemCode + "\"\n" );
			redeemItems.append( "}\n" );
		}
		else if ( ( assetKey != null ) && ( ! assetKey.isEmpty() ) )
		{
			assetsBuffer.append( "{\n" );
			assetsBuffer.append( "\"AssetKey\":\"" + assetKey + "\"\n" );
			assetsBuffer.append( "}\n" );
		}
		//Append Redeem Items
		sb.append( redeemItems.toString() );
		sb.append( assetsBuffer.toString() );
		//End Redeem Items Block
		sb.append( "],\n" );
		DecimalFormat priceFormat = new DecimalFormat( "#####0.00" );
		DecimalFormat qtyFormat = new DecimalFormat( "#####0" );
		DecimalFormat amtFormat = new DecimalFormat( "#####0.000" );
		char decPt = priceFormat.getDecimalFormatSymbols().getDecimalSeparator();
		char comma = priceFormat.getDecimalFormatSymbols().getGroupingSeparator();
		//Process Required Line Items
		if ( ( inOrder.lineItems != null ) && ( inOrder.lineItems.size() > 0 ) )
		{
			sb.append( "\"Items\":\n[\n" );
			//Loop thru order Line Items
			int maxLines = inOrder.lineItems.size();
			for ( int i = 0; i < maxLines; i++ )
			{
				LineItem lineItem = ( LineItem ) inOrder.lineItems.get( i );
				sb.append( "{\n" );
				// Each line sends its id as LineID. ExtendedDiscount entries in the reply carry a
				// LineID that is parsed into ComoExtendedDiscount.lineId below.
				sb.append( "\"LineID\":\"" + lineItem.id + "\",\n" );
				sb.append( "\"ItemCode\":\"" + lineItem.itemId + "\",\n" );
				sb.append( "\"ItemName\":\"" + fixQuotes( lineItem.itemDescription ) + "\",\n" );
				sb.append( "\"DepartmentCode\":\"" + fixQuotes( lineItem.itemCategory ) + "\",\n" );
				sb.append( "\"Quantity\":\"" + ( ( lineItem.quantity % 1 ) != 0 ? qtyFormat.format( 1 ) : qtyFormat.format( lineItem.quantity ) ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
				if ( ( ( lineItem.quantity % 1 ) ) != 0 )
				{
					sb.append( "\"Amount\":\"" + amtFormat.format( lineItem.quantity ).replace( Character.toString( comma ), "" ) + "\",\n" );
				}
				// Here the price is always the total plus both VAT amounts, whatever the
				// tax-calculator mode: total 10.00 with VAT 1.50 and 0.50 is sent as 1200.
				sb.append( "\"Price\":\"" + priceFormat.format( lineItem.total + lineItem.vatTax1 + lineItem.vatTax2 ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\"" );
				sb.append( "\n}\n" );
				if ( i < maxLines )
				{
					sb.append( ",\n" );
				}
			}
			sb.append( "],\n" );
		}
		//End Line Items Block
		//Add Transaction Data
		sb.append( "\"Cashier\":\"" + inOrder.user + "\",\n" );
		// TotalSum follows the same rule as in getComoCustomerBenefits: tax is taken off only
		// without a VAT-inclusive calculator.
		sb.append( "\"TotalSum\":\"" + priceFormat.format( ( core.hasWithVatIncludedTaxCalculator() ? inOrder.total - inOrder.autoGratuityAmount : inOrder.total - inOrder.autoGratuityAmount - inOrder.totalTax ) ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" ) + "\",\n" );
		if ( inOrder.orderNumber > 0 )
		{
			sb.append( "\"TransactionID\":\"" + inOrder.orderNumber + "\",\n" );
		}
		if ( inOrder.dateInvoiced != null )
		{
			sb.append( "\"TimeStamp\":\"" + inOrder.dateInvoiced.getTime() + "\",\n" );
		}
		else if ( inOrder.created != null )
		{
			sb.append( "\"TimeStamp\":\"" + inOrder.created.getTime() + "\",\n" );
		}
		sb.append( "\"PosID\":\"" + location + "\",\n" );
		sb.append( "\"BranchID\":\"" + location + "\"" );
		sb.append( "\n}\n" );
		String apiData = null;
		String responseData = "";
		try
		{
			apiData = sb.toString();
			output( "Como Redeem Gift Post Data: " + apiData );
			responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
			output( "Como Redeem Gift Response Data: " + responseData );
		}
		catch ( Exception e )
		{
			core.input( "Error Redeeming Como Asset" );
			responseData = "<Result>ERROR</Result><ErrorMessage>Error Redeeming Como Asset</ErrorMessage>";
		}
		String result = getJSONString( responseData, "Result" );
		if ( ( result.compareToIgnoreCase( "N" ) == 0 ) || ( result.compareToIgnoreCase( "ERROR" ) == 0 ) )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			if ( ( ! errorMessage.contains( "Not Found" ) ) && ( ! errorMessage.contains( "not found" ) ) )
			{
				core.input( core.getLiteral( "Como Error: " ) + errorMessage );
			}
			output( "Como Error: " + errorMessage );
			return "<Result>" + result + "</Result>" + "<ErrorMessage>" + errorMessage + "</ErrorMessage>";
		}
		// DealCodes and ItemCodes become code-only benefits in the same way as in
		// getComoCustomerBenefits.
		String[] statements = getJSONArray( responseData, "DealCodes" );
		//Process Redeem Discount Deals Benefit Codes
		StringBuffer responseBuffer = new StringBuffer( "<Result>OK</Result><RedeemItems>" );
		int count = 0;
		if ( ( statements != null ) && ( statements.length > 0 ) )
		{
			count = statements.length;

			for ( int i = 0; i < count; i++ )
			{
				ComoBenefit benefit = new ComoBenefit();
				benefit.code = statements[i];
				responseBuffer.append( benefit.toXml() );
			}
		}
		//Process Auto Redeem Discount Item Code Benefit Codes
		statements = getJSONArray( responseData, "ItemCodes" );
		if ( ( statements != null ) && ( statements.length > 0 ) )
		{
			count = statements.length;

			for ( int i = 0; i < count; i++ )
			{
				ComoBenefit benefit = new ComoBenefit();
				benefit.code = statements[i];
				responseBuffer.append( benefit.toXml() );
			}
		}
		//Process Benefits List
		try
		{
			JSONObject jsonResponse = new JSONObject( responseData );
			// getJSONArray throws when Discounts or ExtendedDiscount is missing, unlike the opt
			// calls in getComoCustomerBenefits. The catch keeps the benefits already added, and
			// the closing tag is appended after the catch in every case.
			JSONArray benefits = jsonResponse.getJSONArray( "Discounts" );
			if ( ( benefits != null ) && ( benefits.length() > 0 ) )
			{
				count = benefits.length();
				for ( int b = 0; b < count; b++ )
				{
					JSONObject benefitData = benefits.getJSONObject( b );
					//Process Extended Discounts for Current Benefit
					JSONArray extendedDiscounts = benefitData.getJSONArray( "ExtendedDiscount" );
					Vector extDiscList = new Vector();
					int extendedDiscountCount = 0;
					if ( ( extendedDiscounts != null ) && ( extendedDiscounts.length() > 0 ) )
					{
						extendedDiscountCount = extendedDiscounts.length();
						for ( int e = 0; e < extendedDiscountCount; e++ )
						{
							JSONObject discountData = extendedDiscounts.getJSONObject( e );
							String lineId = discountData.getString( "LineID" );
							int id = 0;
							try
							{
								id = Integer.parseInt( lineId );
							}
							catch ( Exception ignored )
							{
							}
							String itemCode = discountData.getString( "ItemCode" );
							double lineDiscount = discountData.getDouble( "LineDiscount" );
							if ( lineDiscount < 0.0D )
							{
								lineDiscount *= -1.0D;
							}
							lineDiscount /= 100.0D;
							ComoExtendedDiscount disc = new ComoExtendedDiscount();
							disc.lineId = id;
							disc.code = itemCode;
							disc.lineDiscount = lineDiscount;
							extDiscList.add( disc );
						}
					}
					//End Extended Discounts Processing for Current Benefit
					String description = benefitData.getString( "Description" );
					double discountAmt = benefitData.getDouble( "Sum" );
					ComoBenefit benefit = new ComoBenefit();
					benefit.description = description;
					benefit.discountAmount = discountAmt;
					benefit.extendedDiscounts = extDiscList;
					responseBuffer.append( benefit.toXml() );
				}
			}
		}
		catch ( Exception e )
		{
			core.input( "Como GetMemberBenefits Exception " + e.getMessage() );
		}
		responseBuffer.append( "</RedeemItems>" );
		String reply = responseBuffer.toString();
		output( "Como RedeemAsset Reply: " + reply );
		output( "Como RedeemAsset Completed" );
		return reply;
	}

	//Register New Customer to Como Loyalty Club
	public String registerNewMember( Customer inCust )
	{
		String errorMessage = "";
		// Sends phone, first name, last name and email to the registration endpoint on
		// registrationHost. It returns "<Result>OK</Result>" only when the reply's Status is 201,
		// and "" for a null customer.
		String hostUrl = "https://" + registrationHost + "/registration/submit?api-key=" + merchantId;
		if ( inCust == null )
		{
			return "";
		}
		// Uses the same phone cleanup as the other requests: dashes, parentheses and spaces are
		// removed.
		String customerPhone = inCust.phone.replace( "-", "" ).replace( "(", "" ).replace( ")", "" ).replace( " ", "" );
		StringBuffer sb = new StringBuffer( "{\n" );
		//Append Como Customer to Post Data
		String apiData = null;
		String responseData = "";
		sb.append( "\"Phone\":\"" + customerPhone + "\",\n" );
		sb.append( "\"FirstName\":\"" + inCust.first + "\",\n" );
		sb.append( "\"LastName\":\"" + inCust.last + "\",\n" );
		sb.append( "\"Email\":\"" + inCust.email + "\"" );
		sb.append( "\n}\n" );
		try
		{
			apiData = sb.toString();
			// Unlike the other request methods, this one logs only the response, not the post
			// body.
			responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
			output( "Como Register Member Response Data: " + responseData );
		}
		catch ( Exception e )
		{
			core.input( "Error Registering Como Member" );
			responseData = "<Result>ERROR</Result><ErrorMessage>Error Registering Como Member</ErrorMessage>";
		}
		//Parse Registration Request Reply
		String result = getJSONString( responseData, "Status" );
		// Example: {"Status":201,"Id":7} yields 201 and counts as success. Any other status text,
		// including "" when Status is absent, is returned in Result together with the ErrorMessage
		// value.
		if ( result.compareToIgnoreCase( "201" ) != 0 )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			responseData = "<Result>" + result + "</Result>" + "<ErrorMessage>" + errorMessage + "</ErrorMessage>";
			output( "Como Error: " + errorMessage );
			return responseData;
		}
		result = "<Result>OK</Result>";
		output( "Como Register Member Completed" );
		return result;
	}

	public String payWithBudget( Order order, String verification, double amount )
	{
		// Charges amount against the customer's loyalty budget through PayWithBudget. It returns
		// "<Result>OK</Result>" with ActualCharge and PaymentId, or an error reply. Without a
		// customer or a phone, no request is sent.
		String errorCode = "";
		String errorMessage = "";
		String hostUrl = "https://" + host + "/alpha/api/PayWithBudget?InputType=json&MimeType=application/json&api-key=" + merchantId;
		StringBuffer sb = new StringBuffer( "{\n\"Customers\":[" );
		String apiData = null;
		String responseData = "";
		if ( ( order == null ) || ( order.customer == null ) || ( order.customer.phone.isEmpty() ) )
		{
			responseData = "<Result>ERROR</Result><ErrorMessage>Como Customer Not Found</ErrorMessage>";
		}
		else
		{
			sb.append( ( "{\"PhoneNumber\":\"" + order.customer.phone.replace( "-", "" ).replace( "(", "" ).replace( ")", "" ).replace( " ", "" ) + "\"}" + "],\n" ) );
			DecimalFormat priceFormat = new DecimalFormat( "#####0.00" );
			char decPt = priceFormat.getDecimalFormatSymbols().getDecimalSeparator();
			char comma = priceFormat.getDecimalFormatSymbols().getGroupingSeparator();
			// The amount is sent in hundredths, so 7.5 becomes 750.
			String sAmount = priceFormat.format( amount ).replace( Character.toString( decPt ), "" ).replace( Character.toString( comma ), "" );
			// The request allows partial payment. ActualCharge from the reply is passed back
			// exactly as received.
			sb.append( "\"AllowPartialPayment\":true,\n\n" );
			sb.append( "\"TotalSum\":\"" + sAmount + "\",\n" );
			if ( order.dateInvoiced != null )
			{
				sb.append( "\"TimeStamp\":\"" + order.dateInvoiced.getTime() + "\",\n" );
			}
			else if ( order.created != null )
			{
				sb.append( "\"TimeStamp\":\"" + order.created.getTime() + "\",\n" );
			}
			sb.append( "\"TransactionID\":\"" + order.orderNumber + "\",\n" );
			sb.append( "\"PosID\":\"" + location + "\",\n" );
			sb.append( "\"BranchID\":\"" + location + "\",\n" );
			// VerificationCode is included only when one is supplied.
			if ( ( verification != null ) && ! verification.isEmpty() )
			{
				sb.append( "\"VerificationCode\":\"" + verification + "\",\n" );
			}
			sb.append( "\"Cashier\":\"" + order.user + "\",\n" + "}\n" );
			try
			{
				apiData = sb.toString();
				output( "Como PaywithBudget Post Data: " + apiData );
				responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
				output( "Como PaywithBudget Response Data: " + responseData );
			}
			catch ( Exception e )
			{
				core.input( "Error during PaywithBudget" );
				responseData = "<Result>ERROR</Result><ErrorMessage>Error during PaywithBudget</ErrorMessage>";
			}
		}//Parse Budget Payment Reply

		String result = getJSONString( responseData, "Result" );
		if ( ( result.compareToIgnoreCase( "N" ) == 0 ) || ( result.compareToIgnoreCase( "ERROR" ) == 0 ) )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			errorCode = getJSONString( responseData, "ErrorCode" );
			// For error codes 7001, 7004, 7005 and 7006 the reply uses a different layout: the
			// service message goes in Result, the code in ErrorCode, and the literal ERROR in
			// ErrorMessage. These errors are neither logged nor shown to the operator.
			if ( ( errorCode.compareToIgnoreCase( "7001" ) == 0 ) ||
				( errorCode.compareToIgnoreCase( "7004" ) == 0 ) ||
				( errorCode.compareToIgnoreCase( "7005" ) == 0 ) ||
				( errorCode.compareToIgnoreCase( "7006" ) == 0 ) )
			{
				result = "<Result>" + ( errorMessage != null ? errorMessage : "" ) + "</Result><ErrorCode>" + errorCode + "</ErrorCode>" + "<ErrorMessage>ERROR</ErrorMessage>";
				return result;
			}
			if ( ( ! errorMessage.contains( "Not Found" ) ) && ( ! errorMessage.contains( "not found" ) ) )
			{
				core.input( core.getLiteral( "Como Error: " ) + errorMessage );
			}
			output( "Como Error: " + errorMessage );
			return "<Result>" + result + "</Result>" + "<ErrorMessage>" + errorMessage + "</ErrorMessage>";
		}
		// PaymentUID is returned as PaymentId. cancelBudgetPayment takes a payment id and sends it
		// back as PaymentUID.
		String actualCharge = getJSONString( responseData, "ActualCharge" );
		String paymentUid = getJSONString( responseData, "PaymentUID" );
		StringBuffer responseBuffer = new StringBuffer();
		responseBuffer.append( "<Result>OK</Result><ActualCharge>" + actualCharge + "</ActualCharge>" );
		responseBuffer.append( "<PaymentId>" + paymentUid + "</PaymentId>" );
		return responseBuffer.toString();
	}

	public String cancelBudgetPayment( String payNumber, String verification )
	{
		// Voids a budget payment by its PaymentUID, with an optional verification code. It returns
		// "<Result>OK</Result>", the four-code layout used by payWithBudget, or a plain error
		// pair. An empty payNumber sends no request.
		String errorCode = "";
		String errorMessage = "";
		String hostUrl = "https://" + host + "/alpha/api/CancelBudgetPayment?InputType=json&MimeType=application/json&api-key=" + merchantId;
		StringBuffer sb = new StringBuffer( "{\n" );
		String apiData = null;
		String responseData = "";
		if ( ( payNumber == null ) || ( payNumber.isEmpty() ) )
		{
			responseData = "<Result>ERROR</Result><ErrorMessage>Payment ID Not Found</ErrorMessage>";
		}
		else
		{
			sb.append( "\"PaymentUID\":\"" + payNumber + "\"" );
			if ( ( verification != null ) && ! verification.isEmpty() )
			{
				sb.append( ",\n\"VerificationCode\":\"" + verification + "\"\n}\n" );
			}
			sb.append( "\n}" );
			try
			{
				apiData = sb.toString();
				output( "Como PaywithBudgetVoid Post Data: " + apiData );
				responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
				output( "Como PaywithBudgetVoid Response Data: " + responseData );
			}
			catch ( Exception e )
			{
				core.input( "Error during PaywithBudget" );
				responseData = "<Result>ERROR</Result><ErrorMessage>Error during PaywithBudget</ErrorMessage>";
			}
		}
		String result = getJSONString( responseData, "Result" );
		if ( ( result.compareToIgnoreCase( "N" ) == 0 ) || ( result.compareToIgnoreCase( "ERROR" ) == 0 ) )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			errorCode = getJSONString( responseData, "ErrorCode" );
			if ( ( errorCode.compareToIgnoreCase( "7001" ) == 0 ) ||
				( errorCode.compareToIgnoreCase( "7004" ) == 0 ) ||
				( errorCode.compareToIgnoreCase( "7005" ) == 0 ) ||
				( errorCode.compareToIgnoreCase( "7006" ) == 0 ) )
			{
				// Uses the same message-in-Result layout as payWithBudget for the four listed
				// codes.
				responseData = "<Result>" + errorMessage + "</Result>";
				responseData = responseData + "<ErrorCode>" + errorCode + "</ErrorCode>";
				responseData = responseData + "<ErrorMessage>ERROR</ErrorMessage>";
				return responseData;
			}
			if ( ( ! errorMessage.contains( "Not Found" ) ) && ( ! errorMessage.contains( "not found" ) ) )
			{
				core.input( core.getLiteral( "Como Error: " ) + errorMessage );
			}
			output( "Como Error: " + errorMessage );
			return "<Result>" + result + "</Result>" + "<ErrorMessage>" + errorMessage + "</ErrorMessage>";
		}
		return "<Result>OK</Result>";
	}

	public String cancelPurchase( String confirmation )
	{
		// Cancels a submitted purchase by its confirmation value. It returns "" when the
		// confirmation is empty and "<Result>OK</Result>" on success.
		String errorCode = "";
		String errorMessage = "";
		String hostUrl = "https://" + host + "/alpha/api/CancelPurchase?InputType=json&MimeType=application/json&api-key=" + merchantId;
		StringBuffer sb = new StringBuffer( "{\n" );
		if ( ( confirmation == null ) || ( confirmation.isEmpty() ) )
		{
			return "";
		}
		sb.append( "\"Confirmation\":\"" + confirmation + "\"" );
		sb.append( "\n}" );
		String apiData = null;
		String responseData = "";
		try
		{
			apiData = sb.toString();
			output( "Como Cancel Purchase Post Data: " + apiData );
			responseData = sendHttpsCertPost( hostUrl, apiData, 30000, false );
			output( "Como Cancel Purchase Response Data: " + responseData );
		}
		catch ( Exception e )
		{
			core.input( "Error during Cancel Purchase" );
			responseData = "<Result>ERROR</Result><ErrorMessage>Error during Cancel Purchaset</ErrorMessage>";
		}
		String result = getJSONString( responseData, "Result" );
		if ( ( result.compareToIgnoreCase( "N" ) == 0 ) || ( result.compareToIgnoreCase( "ERROR" ) == 0 ) )
		{
			errorMessage = getJSONString( responseData, "ErrorMessage" );
			errorCode = getJSONString( responseData, "ErrorCode" );
			// Every failure here uses the message-in-Result layout with ErrorCode, and none of
			// them is logged or shown to the operator.
			responseData = "<Result>" + errorMessage + "</Result>";
			responseData = responseData + "<ErrorCode>" + errorCode + "</ErrorCode>";
			responseData = responseData + "<ErrorMessage>ERROR</ErrorMessage>";
			return responseData;
		}
		return "<Result>OK</Result>";
	}

	public String getJSONString( String json, String key )
	{
		// Scans the text instead of parsing it. It finds the first "key": anywhere in json, takes
		// everything up to the next comma (or the next } when no comma follows) and strips all
		// double quotes. For {"Result":"Y","Code":5}, key Result gives Y and key Code gives 5. The
		// first match wins even inside a nested object, whitespace around the value is kept, and
		// "" comes back for null, empty or missing input.
		int KEY_NOT_FOUND = -1;

		if ( ( json == null ) || ( json.isEmpty() ) )
		{
			return "";
		}
		String element = "\"" + key + "\":";
		int elIndex = json.indexOf( element );
		if ( elIndex != KEY_NOT_FOUND )
		{
			int start = elIndex + element.length();
			int nextComma = json.indexOf( ",", start );
			if ( nextComma == KEY_NOT_FOUND )
			{
				nextComma = json.indexOf( "}", start );
			}
			// When neither a comma nor a } follows, the rest of the string is taken.
			int end = nextComma != KEY_NOT_FOUND ? nextComma : json.length();
			String stringValue = json.substring( start, end );
			stringValue = stringValue.replaceAll( "\"", "" );
			return stringValue;
		}
		return "";
	}

	public double getJSONDouble( String json, String key )
	{
		// Uses the same scan as getJSONString and parses with Double.parseDouble. A missing key,
		// empty input or unparsable text gives 0.
		int KEY_NOT_FOUND = -1;
		if ( ( json == null ) || ( json.isEmpty() ) )
		{
			return 0.0d;
		}
		String element = "\"" + key + "\":";
		int elIndex = json.indexOf( element );
		if ( elIndex != KEY_NOT_FOUND )
		{
			int start = elIndex + element.length();
			int nextComma = json.indexOf( ",", start );
			if ( nextComma == KEY_NOT_FOUND )
			{
				nextComma = json.indexOf( "}", start );
			}
			int end = nextComma != KEY_NOT_FOUND ? nextComma : json.length();
			String stringValue = json.substring( start, end );
			stringValue = stringValue.replaceAll( "\"", "" );
			double d = 0.0d;
			try
			{
				d = Double.parseDouble( stringValue );
			}
			catch ( Exception e )
			{
				d = 0;
			}
			return d;
		}
		return 0.0d;
	}

	public Date getJSONDate( String json, String key )
	{
		// Uses the same scan, parsed with the pattern dd.MM.yyyy hh:mm:ss, where hh is the 12-hour
		// clock field. A missing key, empty input or unparsable text gives the current time, never
		// null.
		int KEY_NOT_FOUND = -1;

		Date newDate = new Date();
		if ( ( json == null ) || ( json.isEmpty() ) )
		{
			return newDate;
		}
		String element = "\"" + key + "\":";
		int elIndex = json.indexOf( element );
		if ( elIndex != KEY_NOT_FOUND )
		{
			int start = elIndex + element.length();
			int nextComma = json.indexOf( ",", start );
			if ( nextComma == KEY_NOT_FOUND )
			{
				nextComma = json.indexOf( "}", start );
			}
			int end = nextComma != KEY_NOT_FOUND ? nextComma : json.length();
			String stringValue = json.substring( start, end );
			stringValue = stringValue.replaceAll( "\"", "" );
			Date d = newDate;
			try
			{
				SimpleDateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy hh:mm:ss" );
				d = formatter.parse( stringValue );
			}
			catch ( Exception e )
			{
				return newDate;
			}
			return d;
		}
		return newDate;
	}

	public Timestamp getJSONTimestamp( String json, String key )
	{
		// Works like getJSONDate but wraps the result in a Timestamp. The fallback is again the
		// current time.
		int KEY_NOT_FOUND = -1;

		Timestamp newDate = new Timestamp( new Date().getTime() );
		if ( ( json == null ) || ( json.isEmpty() ) )
		{
			return newDate;
		}
		String element = "\"" + key + "\":";
		int elIndex = json.indexOf( element );
		if ( elIndex != KEY_NOT_FOUND )
		{
			int start = elIndex + element.length();
			int nextComma = json.indexOf( ",", start );
			if ( nextComma == KEY_NOT_FOUND )
			{
				nextComma = json.indexOf( "}", start );
			}
			int end = nextComma != KEY_NOT_FOUND ? nextComma : json.length();
			String stringValue = json.substring( start, end );
			stringValue = stringValue.replaceAll( "\"", "" );
			Date d = null;
			try
			{
				SimpleDateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy hh:mm:ss" );
				d = formatter.parse( stringValue );
				return new Timestamp( d.getTime() );
			}
			catch ( Exception e )
			{
				return newDate;
			}
		}
		return newDate;
	}

	public int getJSONInt( String json, String key )
	{
		// Uses the same scan and Integer.parseInt. Failures leave 0, and so does a value with
		// decimals such as 2.5.
		int KEY_NOT_FOUND = -1;

		if ( ( json == null ) || ( json.isEmpty() ) )
		{
			return 0;
		}
		String element = "\"" + key + "\":";
		int value = 0;
		int elIndex = json.indexOf( element );
		if ( elIndex != KEY_NOT_FOUND )
		{
			int start = elIndex + element.length();
			int nextComma = json.indexOf( ",", start );
			if ( nextComma == KEY_NOT_FOUND )
			{
				nextComma = json.indexOf( "}", start );
			}
			int end = nextComma != KEY_NOT_FOUND ? nextComma : json.length();
			String stringValue = json.substring( start, end );
			stringValue = stringValue.replaceAll( "\"", "" );
			try
			{
				value = Integer.parseInt( stringValue );
			}
			catch ( Exception exception )
			{
			}
		}
		return value;
	}

	public String[] getJSONArray( String json, String key )
	{
		// Finds "key":[ with no space allowed before the bracket, takes the text up to the
		// matching ] through findJSONArrayEnd, strips quotes and splits on commas.
		// {"DealCodes":["A1","B2"]} gives A1 and B2. An empty array gives one empty string,
		// because splitting "" returns a single element, and a missing key gives a zero-length
		// array.
		int KEY_NOT_FOUND = -1;

		String[] ret = new String[0];
		if ( ( json == null ) || ( json.isEmpty() ) )
		{
			return ret;
		}
		String element = "\"" + key + "\":" + "[";
		int elIndex = json.indexOf( element );
		if ( elIndex != KEY_NOT_FOUND )
		{

			int nextComma = findJSONArrayEnd( json, elIndex );
			String arrayData = json.substring( ( elIndex + element.length() ), nextComma );
			arrayData = arrayData.replaceAll( "\"", "" );
			ret = arrayData.split( "," );
		}
		return ret;
	}

	public Vector getJSONElementList( String json, String key )
	{
		// Returns the inner text of each top-level object in the "key":[ array, without its
		// braces. For "Membership":[{"A":1},{"B":2}] the list holds "A":1 and "B":2. Null or empty
		// input, a missing key or an empty array gives an empty list.
		int KEY_NOT_FOUND = -1;
		Vector items = new Vector();
		if ( ( json == null ) || ( json.isEmpty() ) )
		{
			return items;
		}
		String element = "\"" + key + "\":" + "[";
		int start = 0;
		int elIndex = json.indexOf( element );
		if ( elIndex != KEY_NOT_FOUND )
		{
			int nextComma = findJSONArrayEnd( json, elIndex );
			String arrayData = json.substring( ( elIndex + element.length() ), nextComma );
			if ( ( arrayData == null ) || ( arrayData.isEmpty() ) )
			{
				return items;
			}
			start = arrayData.indexOf( "{" );
			boolean searchDone = false;
			do
			{
				// findJSONObjectEnd pairs the opening brace at start with its closing brace, so a
				// nested object stays inside one item.
				int jsonEndIndex = findJSONObjectEnd( arrayData, start );
				String item = arrayData.substring( ( start + 1 ), jsonEndIndex );
				items.add( item );
				// Moves on to the next { after this item; the loop ends when none is found.
				start = arrayData.indexOf( "{", jsonEndIndex );
				if ( ( start == KEY_NOT_FOUND ) || ( start > nextComma ) )
				{
					searchDone = true;
				}
			} while ( !searchDone );
		}
		return items;
	}

	public int findJSONArrayEnd( String str, int start )
	{
		// Returns the index of the ] that closes the array opened by the first [ at or after
		// start. It returns -1 for empty input or when there is no ]. Brackets inside string
		// values are counted like any others.
		if ( ( str == null ) || ( str.isEmpty() ) )
		{
			return -1;
		}
		//Find End Bracket
		int objectEnd = str.indexOf( "]", start );
		if ( objectEnd < 0 )
		{
			return -1;
		}
		//Find Enclosed Array Markers
		int openCount = 0;
		// Counts how many [ appear before the first ]. A count of one means there is no nesting,
		// and that ] is the answer.
		int relStart = start;
		while ( true )
		{
			int openArray = str.indexOf( "[", relStart );
			if ( ( openArray != -1 ) && ( openArray < objectEnd ) )
			{
				openCount++;
				relStart = openArray + 1;
				continue;
			}
			break;
		}
		//Return object bracket end if no enclosed arrays
		if ( openCount == 1 )
		{
			return objectEnd;
		}
		//Retrieve Proper Object End Bracket, continuing after the last opening bracket found
		int closeCount = 0;
		// Otherwise keeps scanning, skipping any inner array that opens before the next ], until
		// as many ] have been consumed as [ were counted. Trace for "K":[[1],[2]] from 0: the [ at
		// 4 and 5 give openCount 2, the ] at 7 is the first close, the [ at 9 with its ] at 11 is
		// skipped, and the ] at 12 is the second close and the result.
		do
		{
			int minorCloseBracket = str.indexOf( "]", relStart );
			int minorOpenBracket = str.indexOf( "[", relStart );
			if ( minorCloseBracket != -1 )
			{
				if ( ( minorOpenBracket > -1 ) && ( minorOpenBracket < minorCloseBracket ) )
				{
					relStart = str.indexOf( "]", minorOpenBracket ) + 1;
				}
				else
				{
					closeCount++;
					relStart = minorCloseBracket + 1;
					objectEnd = minorCloseBracket;
				}
				continue;
			}
			break;
		} while ( closeCount < openCount );
		return objectEnd;
	}

	public int findJSONObjectEnd( String str, int start )
	{
		// Uses the same algorithm with braces and returns the index of the } that matches the
		// first { at or after start, or -1. For {"a":{"b":1},"c":2} from 0, the { at 0 and 5 give
		// openCount 2, the } at 11 is the first close, and the } at 18 is returned.
		if ( ( str == null ) || ( str.isEmpty() ) )
		{
			return -1;
		}
		//Find End Bracket
		int objectEnd = str.indexOf( "}", start );
		if ( objectEnd < 0 )
		{
			return -1;
		}
		//Find Enclosed Object Markers
		int openCount = 0;
		int relStart = start;
		while ( true )
		{
			int openObject = str.indexOf( "{", relStart );
			if ( ( openObject != -1 ) && ( openObject < objectEnd ) )
			{
				openCount++;
				relStart = openObject + 1;
				continue;
			}
			break;
		}
		//Return object bracket end if no enclosed objects
		if ( openCount == 1 )
		{
			return objectEnd;
		}
		//Retrieve Proper Object End Bracket, continuing after the last opening bracket found
		int closeCount = 0;
		do
		{
			int minorCloseBracket = str.indexOf( "}", relStart );
			int minorOpenBracket = str.indexOf( "{", relStart );
			if ( minorCloseBracket != -1 )
			{
				if ( ( minorOpenBracket > -1 ) && ( minorOpenBracket < minorCloseBracket ) )
				{
					relStart = str.indexOf( "}", minorOpenBracket ) + 1;
				}
				else
				{
					closeCount++;
					relStart = minorCloseBracket + 1;
					objectEnd = minorCloseBracket;
				}
				continue;
			}
			break;
		} while ( closeCount < openCount );
		return objectEnd;
	}

	public String sendHttpsCertPost( String urlString, String data, int TIMEOUT, boolean debug )
		throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		// Posts data as UTF-8 over HTTPS and returns the whole response body as text, using
		// TIMEOUT milliseconds for both the connect and read timeouts. The debug parameter, not
		// the field, controls console echo. An IOException from connecting, writing or reading,
		// including an HTTP error status raised by getInputStream, goes back to the caller, whose
		// catch puts an error string in place of the reply.
		String ret;
		OutputStream out = null;
		InputStream in = null;
		ret = "";
		ByteArrayOutputStream baos = null;
		byte[] rawBuffer = null;
		try
		{
			if ( debug )
			{
				System.out.println( "URL: " + urlString );
				System.out.println( "Send to host:\r\n" + data );
			}
			rawBuffer = data.getBytes( "UTF-8" );
			try
			{
				// Use the default trust managers to validate server certificates
				SSLContext sc = SSLContext.getInstance( "TLSv1.2" );
				sc.init( null, null, new SecureRandom() );
				// This replaces the JVM-wide default socket factory, so it affects every
				// HttpsURLConnection opened afterwards in the process, not just this one.
				HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );
				//Set up connection
				URL myURL = new URL( urlString );
				System.out.println( "Attempting to connect " );
				HttpsURLConnection conn = ( HttpsURLConnection ) myURL.openConnection();
				System.out.println( "Connected " );
				conn.setReadTimeout( TIMEOUT );
				conn.setConnectTimeout( TIMEOUT );
				conn.setDoInput( true );
				conn.setDoOutput( true );
				conn.setUseCaches( false );
				conn.setRequestMethod( "POST" );
				conn.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
				out = conn.getOutputStream();
				byte[] bData = null;
				out.write( rawBuffer );
				out.flush();
				StringBuffer sB = new StringBuffer();
				byte[] readBuffer = new byte[1024];
				in = conn.getInputStream();
				// Reads 1024-byte chunks until read returns -1 at end of stream, and decodes each
				// chunk as UTF-8 on its own.
				int nbytes = in.read( readBuffer );
				while ( nbytes > 0 )
				{
					bData = new byte[ nbytes ];
					baos = new ByteArrayOutputStream();
					baos.write( readBuffer, 0, nbytes );
					bData = baos.toByteArray();
					sB.append( new String( bData, "UTF-8" ) );
					nbytes = in.read( readBuffer );
				}
				ret = sB.toString();
				if ( debug )
				{
					System.out.println( "Receive from host:\r\n" + ret );
				}
			}
			catch ( NoSuchAlgorithmException e )
			{
				throw e;
			}
			catch ( IOException e )
			{
				throw e;
			}
		}
		finally
		{
			// Each stream is closed in its own try, so a failure closing one stream does not keep
			// the others open.
			try
			{
				if ( baos != null )
				{
					baos.close();
				}
			}
			catch ( Exception ignored )
			{
			}
			try
			{
				if ( in != null )
				{
					in.close();
				}
			}
			catch ( Exception ignored )
			{
			}
			try
			{
				if ( out != null )
				{
					out.close();
				}
			}
			catch ( Exception ignored )
			{
			}
		}
		return ret;
	}

	/**
	 * Runs sendRequests on a separate thread when started.
	 */
	class SendRequestsProcess extends Thread
	{
		public void run()
		{
			sendRequests();
		}
	}

	public void sendRequests( )
	{
	}

	public int getType()
	{
		return 11;
	}
}
