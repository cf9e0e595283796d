/*
 * Holds check payment details: four check-type flags, the payer's name, address and email, the
 * routing and account numbers with a checking-account flag, and the ein, ssn, dlState, dlNumber
 * and dob strings. A Check is either left at its defaults or read from XML. toXml writes the same
 * uppercase element names the XML constructor reads, each on its own indented, CRLF-ended line
 * under a CHECK root.
 */
package QuasaLix;

import MilaRa.Utility;

public class Check { 
	/**
	 * Every string starts empty and every flag starts false except isCheckingAcct, which starts
	 * true; the empty constructor keeps these values.
	 */
	public boolean isPersonalCheck = false;
	public boolean isCorporateCheck = false;
	public boolean isPersonalAuthenticateCheck = false;
	public boolean isWebCheck = false;
	public String firstName = "";
	public String middleInitial = "";
	public String lastName = "";
	public String address = "";
	public String city = "";
	public String state = "";
	public String zip = "";
	public String email = "";
	public String routeNumber = "";
	public String acctNumber = "";
	public boolean isCheckingAcct = true;
	public String ein = "";
	public String ssn = "";
	public String dlState = "";
	public String dlNumber = "";
	public String dob = "";
	
	/**
	 * Leaves the initializer values, so a new Check counts as a checking account with no type flag
	 * set.
	 */
	public Check() {
		
	}
	
	/**
	 * Each field is replaced by what Utility reads for its element, so isCheckingAcct takes the
	 * value read from the XML rather than keeping its true default.
	 */
	public Check(String xml) {
		isPersonalCheck = Utility.getBooleanElement("IS_PERSONAL_CHECK", xml);
		isCorporateCheck = Utility.getBooleanElement("IS_CORPORATE_CHECK", xml);
		isPersonalAuthenticateCheck = Utility.getBooleanElement("IS_PERSONAL_AUTHENTICATE_CHECK", xml);
		isWebCheck = Utility.getBooleanElement("IS_WEB_CHECK", xml);
		firstName = Utility.getElement("FIRST_NAME", xml);
		middleInitial = Utility.getElement("MIDDLE_INITIAL", xml);
		lastName = Utility.getElement("LAST_NAME", xml);
		address = Utility.getElement("ADDRESS", xml);
		city = Utility.getElement("CITY", xml);
		state = Utility.getElement("STATE", xml);
		zip = Utility.getElement("ZIP", xml);
		email = Utility.getElement("EMAIL", xml);
		routeNumber = Utility.getElement("ROUTE_NUMBER", xml);
		acctNumber = Utility.getElement("ACCT_NUMBER", xml);
		isCheckingAcct = Utility.getBooleanElement("IS_CHECKING_ACCT", xml);
		ein = Utility.getElement("EIN", xml);
		ssn = Utility.getElement("SSN", xml);
		dlState = Utility.getElement("DL_STATE", xml);
		dlNumber = Utility.getElement("DL_NUMBER", xml);
		dob = Utility.getElement("DOB", xml);
	}
	
	public String toXml() {
		// String concatenation writes each boolean as the text true or false, and each string
		// exactly as stored.
		String personalCheckXml, corporateCheckXml, authenticateCheckXml, webCheckXml, firstNameXml, middleInitialXml, lastNameXml, addressXml, cityXml, stateXml, zipXml, emailXml, routeNumberXml, acctNumberXml, checkingAcctXml, einXml, ssnXml, dlStateXml, dlNumberXml, dobXml;
		personalCheckXml = "  <IS_PERSONAL_CHECK>" + isPersonalCheck + "</IS_PERSONAL_CHECK>\r\n";
		corporateCheckXml = "  <IS_CORPORATE_CHECK>" + isCorporateCheck + "</IS_CORPORATE_CHECK>\r\n";
		authenticateCheckXml = "  <IS_PERSONAL_AUTHENTICATE_CHECK>" + isPersonalAuthenticateCheck + "</IS_PERSONAL_AUTHENTICATE_CHECK>\r\n";
		webCheckXml = "  <IS_WEB_CHECK>" + isWebCheck + "</IS_WEB_CHECK>\r\n";
		firstNameXml = "  <FIRST_NAME>" + firstName + "</FIRST_NAME>\r\n";
		middleInitialXml = "  <MIDDLE_INITIAL>" + middleInitial + "</MIDDLE_INITIAL>\r\n";
		lastNameXml = "  <LAST_NAME>" + lastName + "</LAST_NAME>\r\n";
		addressXml = "  <ADDRESS>" + address + "</ADDRESS>\r\n";
		cityXml = "  <CITY>" + city + "</CITY>\r\n";
		stateXml = "  <STATE>" + state + "</STATE>\r\n";
		zipXml = "  <ZIP>" + zip + "</ZIP>\r\n";
		emailXml = "  <EMAIL>" + email + "</EMAIL>\r\n";
		routeNumberXml = "  <ROUTE_NUMBER>" + routeNumber + "</ROUTE_NUMBER>\r\n";
		acctNumberXml = "  <ACCT_NUMBER>" + acctNumber + "</ACCT_NUMBER>\r\n";
		checkingAcctXml = "  <IS_CHECKING_ACCT>" + isCheckingAcct + "</IS_CHECKING_ACCT>\r\n";
		einXml = "  <EIN>" + ein + "</EIN>\r\n";
		ssnXml = "  <SSN>" + ssn + "</SSN>\r\n";
		dlStateXml = "  <DL_STATE>" + dlState + "</DL_STATE>\r\n";
		dlNumberXml = "  <DL_NUMBER>" + dlNumber + "</DL_NUMBER>\r\n";
		dobXml = "  <DOB>" + dob + "</DOB>\r\n";
		
		// Fields appear in declaration order between the CHECK tags, and both of those tags also
		// end with CRLF.
		return "<CHECK>\r\n" + personalCheckXml + corporateCheckXml + authenticateCheckXml + webCheckXml + firstNameXml + middleInitialXml + lastNameXml + addressXml + cityXml + stateXml + zipXml + emailXml + routeNumberXml + acctNumberXml + checkingAcctXml + einXml + ssnXml + dlStateXml + dlNumberXml + dobXml + "</CHECK>\r\n";
	}
}
