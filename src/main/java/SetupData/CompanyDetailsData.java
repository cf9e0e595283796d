package SetupData;

import MilaRa.Utility;

/**
 * The company part of a setup from the setup wizard (its GetSetupCompanyDetails reply). salesType
 * is "fs", "rt" or "both"; taxType is "standard", "standardalt", "vat" or "vatincl".
 */
public class CompanyDetailsData {
    public String companyName = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public String country = "";
    public String salesType = "";
    public String taxType = "";

    public CompanyDetailsData(String xml) {
        companyName = Utility.getElement("CompanyName", xml);
        address1 = Utility.getElement("Address1", xml);
        address2 = Utility.getElement("Address2", xml);
        city = Utility.getElement("City", xml);
        state = Utility.getElement("State", xml);
        zip = Utility.getElement("Zip", xml);
        country = Utility.getElement("Country", xml);
        salesType = Utility.getElement("SalesType", xml);
        taxType = Utility.getElement("TaxType", xml);
    }
}
