/*
 * Holds one customer record as public fields and converts it to and from XML and JSON. The String
 * constructor reads tagged elements through Utility and decodes the text. toXml writes the same
 * tags with escaping. The two JSON constructors and toJson share a separate set of camel-case
 * keys, with the code stored under "id" and the discount percent under "discount". Delivery
 * addresses are carried only by XML. Every field starts at "", 0, false or null (true for
 * isActive), so a constructor that skips a field leaves that default in place.
 */
package QuasaLix;

import MilaRa.Utility;


import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Customer {

    /**
     * Stays true for the no-argument constructor; every other constructor overwrites it from the
     * input.
     */
    public boolean isActive = true;
    /**
     * Written as CustomerCode in XML and as "id" in JSON. Both JSON constructors pass it through
     * translateSpecial; the other JSON strings are kept as read.
     */
    public String code = "";
    public String companyName = "";
    public String first = "";
    public String middle = "";
    public String last = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public String country = "";
    public String contact = "";
    public boolean taxable = false;
    public String email = "";
    public String phone = "";
    public String fax = "";
    public String terms = "";
    public String type = "";
    public int priceLevel = 0;
    public double creditLimit = 0;
    public double balance = 0;
    public double loyaltyBalance = 0;
    public String discountItemId = "";
    /**
     * Uses the XML tag CustomerDiscountPercent and the JSON key "discount"; isSame ignores it.
     */
    public double discountPercent = 0;
    public String taxCode = "";
    /**
     * Uses the JSON key "notes", not "note".
     */
    public String note = "";
    public String deliveryNotes = "";
    public boolean updated = false;
    public int dueDays = 0;
    public int discountDays = 0;
    public boolean uploaded = false;
    public boolean isComoCustomer = false;
    public String accountingRef = "";
    public String resaleNo = "";
    public String extendedData = "";
    public String networkId = "";
    public String taxId = "";
    /**
     * Holds DeliveryAddress objects in document order. Only the XML constructor fills it, and
     * toXml casts every element to DeliveryAddress, so anything else placed here makes toXml throw
     * ClassCastException.
     */
    public Vector deliveryAddresses = null;

    /**
     * Leaves every default, including a null deliveryAddresses, so toXml on a fresh instance
     * writes no DeliveryAddresses element.
     */
    public Customer(){
    }

    /**
     * The tag names here must match those written by toXml, for example CustomerCode,
     * CustomerBalance and CustomerDiscountPercent, or a round trip loses the field. The text
     * fields other than extendedData and networkId, which the till sends as XML text and gets back
     * as sent, are decoded with translateSpecial, as toXml escapes them.
     */
    public Customer(String xml){
        isActive = Utility.getBooleanElement("IsActive", xml);
        code = Utility.translateSpecial(Utility.getElement("CustomerCode", xml));
        companyName = Utility.translateSpecial(Utility.getElement("CompanyName", xml));
        first = Utility.translateSpecial(Utility.getElement("First", xml));
        middle = Utility.translateSpecial(Utility.getElement("Middle", xml));
        last = Utility.translateSpecial(Utility.getElement("Last", xml));
        address1 = Utility.translateSpecial(Utility.getElement("Address1", xml));
        address2 = Utility.translateSpecial(Utility.getElement("Address2", xml));
        city = Utility.translateSpecial(Utility.getElement("City", xml));
        state = Utility.translateSpecial(Utility.getElement("State", xml));
        zip = Utility.translateSpecial(Utility.getElement("Zip", xml));
        country = Utility.translateSpecial(Utility.getElement("Country", xml));
        contact = Utility.translateSpecial(Utility.getElement("Contact", xml));
        taxable = Utility.getBooleanElement("CustomerTaxable", xml);
        email = Utility.translateSpecial(Utility.getElement("Email", xml));
        // translateSpecial already gives "" for null; email is normalized again here, so
        // email.equals in isSame cannot fail on this field from this constructor.
        if (email == null)  email = "";
        phone = Utility.translateSpecial(Utility.getElement("Phone", xml));
        fax = Utility.translateSpecial(Utility.getElement("Fax", xml));
        terms = Utility.translateSpecial(Utility.getElement("Terms", xml));
        type = Utility.translateSpecial(Utility.getElement("CustomerType", xml));
        priceLevel = Utility.getIntElement("PriceLevel", xml);
        creditLimit = Utility.getDoubleElement("CreditLimit", xml);
        balance = Utility.getDoubleElement("CustomerBalance", xml);
        loyaltyBalance = Utility.getDoubleElement("LoyaltyBalance", xml);
        discountItemId = Utility.translateSpecial(Utility.getElement("DiscountItemId", xml));
        discountPercent = Utility.getDoubleElement("CustomerDiscountPercent", xml);
        taxCode = Utility.translateSpecial(Utility.getElement("CustomerTaxCode", xml));
        note = Utility.translateSpecial(Utility.getElement("Note", xml));
        deliveryNotes = Utility.translateSpecial(Utility.getElement("DeliveryNotes", xml));
        dueDays = Utility.getIntElement("DueDays", xml);
        discountDays = Utility.getIntElement("DiscountDays", xml);
        uploaded = Utility.getBooleanElement("Uploaded", xml);
        isComoCustomer = Utility.getBooleanElement("IsComoCustomer", xml);
        accountingRef = Utility.translateSpecial(Utility.getElement("AccountingRef", xml));
        resaleNo = Utility.translateSpecial(Utility.getElement("ResaleNo", xml));
        extendedData = Utility.getElement("ExtendedData", xml);
        networkId = Utility.getElement("NetworkId", xml);
        taxId = Utility.translateSpecial(Utility.getElement("TaxId", xml));
        // getElement gives the inner text of the DeliveryAddresses wrapper; getElementList then
        // yields one string per DeliveryAddress element, and each string is handed to
        // DeliveryAddress's own constructor.
        String deliveryAddressesSection = Utility.getElement("DeliveryAddresses", xml);
        Vector deliveryAddressNodes = Utility.getElementList("DeliveryAddress", deliveryAddressesSection);
        int count = deliveryAddressNodes.size();
        // A new Vector is always assigned here, even when no addresses are found, so after this
        // constructor the list is empty rather than null; toXml writes nothing for either case.
        deliveryAddresses = new Vector();
        for (int i = 0; i < count; i++){
            String deliveryAddressXml = (String)deliveryAddressNodes.get(i);
            DeliveryAddress deliveryAddress = new DeliveryAddress(deliveryAddressXml);
            deliveryAddresses.add(deliveryAddress);
        }
    }

    /**
     * Every lookup reads the text of json.toString(), each time searching that same string for one
     * key. extendedData, networkId and deliveryAddresses are not read, so they keep "", "" and
     * null.
     */
    public Customer(JSONString json){
        String xml = json.toString();
        code = Utility.getJSONString(xml, "id");
        code = Utility.translateSpecial(code);
        companyName = Utility.getJSONString(json.toString(),"companyName");
        first = Utility.getJSONString(xml, "first");
        middle = Utility.getJSONString(xml, "middle");
        last = Utility.getJSONString(xml, "last");
        address1 = Utility.getJSONString(xml, "address1");
        address2 = Utility.getJSONString(xml, "address2");
        city = Utility.getJSONString(xml, "city");
        state = Utility.getJSONString(xml, "state");
        zip = Utility.getJSONString(xml, "zip");
        country = Utility.getJSONString(xml, "country");
        contact = Utility.getJSONString(xml, "contact");
        taxable = Utility.getJSONBoolean(xml, "taxable");
        if (email == null)  email = "";
        email = Utility.getJSONString(xml, "email");
        phone = Utility.getJSONString(xml, "phone");
        fax = Utility.getJSONString(xml, "fax");
        terms = Utility.getJSONString(xml, "terms");
        type = Utility.getJSONString(xml, "type");
        priceLevel = Utility.getJSONInt(xml, "priceLevel");
        creditLimit = Utility.getJSONDouble(xml, "creditLimit");
        balance = Utility.getJSONDouble(xml, "balance");
        loyaltyBalance = Utility.getJSONDouble(xml, "loyaltyBalance");
        discountItemId = Utility.getJSONString(xml, "discountItemId");
        // The key names match those toJson writes, so "discount" and "notes" fill discountPercent
        // and note.
        discountPercent = Utility.getJSONDouble(xml, "discount");
        taxCode = Utility.getJSONString(xml, "taxCode");
        note = Utility.getJSONString(xml, "notes");
        deliveryNotes = Utility.getJSONString(xml, "deliveryNotes");
        dueDays = Utility.getJSONInt(xml, "dueDays");
        discountDays = Utility.getJSONInt(xml, "discountDays");
        uploaded = Utility.getJSONBoolean(xml, "uploaded");
        isComoCustomer = Utility.getJSONBoolean(xml, "isComoCustomer");
        accountingRef = Utility.getJSONString(xml, "accountingRef");
        resaleNo = Utility.getJSONString(xml, "resaleNo");
        isActive = Utility.getJSONBoolean(xml, "isActive");
        taxId = Utility.getJSONString(xml, "taxId");
    }

    /**
     * The org.json getters throw JSONException when a key is missing or holds the wrong type. One
     * catch covers all the reads, so the first failure stops parsing: fields read before it keep
     * their new values and the rest keep their defaults. For example, if "middle" is absent,
     * isActive, code, companyName and first are set, and every field from middle on stays "", 0 or
     * false. extendedData, networkId and deliveryAddresses are never read here.
     */
    public Customer(JSONObject json){
        try {
            isActive = json.getBoolean("isActive");
            code = json.getString("id");
            code = Utility.translateSpecial(code);
            companyName = json.getString("companyName");
            first = json.getString("first");
            middle = json.getString("middle");
            last = json.getString("last");
            address1 = json.getString("address1");
            address2 = json.getString("address2");
            city = json.getString("city");
            state = json.getString("state");
            zip = json.getString("zip");
            country = json.getString("country");
            contact = json.getString("contact");
            taxable = json.getBoolean("taxable");
            email = json.getString("email");
            phone = json.getString("phone");
            fax = json.getString("fax");
            terms = json.getString("terms");
            type = json.getString("type");
            priceLevel = json.getInt("priceLevel");
            creditLimit = json.getDouble("creditLimit");
            balance = json.getDouble("balance");
            loyaltyBalance = json.getDouble("loyaltyBalance");
            discountItemId = json.getString("discountItemId");
            discountPercent = json.getDouble("discount");
            taxCode = json.getString("taxCode");
            note = json.getString("notes");
            deliveryNotes = json.getString("deliveryNotes");
            dueDays = json.getInt("dueDays");
            discountDays = json.getInt("discountDays");
            uploaded = json.getBoolean("uploaded");
            isComoCustomer = json.getBoolean("isComoCustomer");
            accountingRef = json.getString("accountingRef");
            resaleNo = json.getString("resaleNo");
            taxId = json.getString("taxId");
        } catch (JSONException e) {
            // The error is only printed. The caller still receives a Customer and cannot tell from
            // the result that it is only partly filled.
            e.printStackTrace();
        }
    }

    /**
     * Builds the text the String constructor reads back: one element per field in a fixed order
     * inside a single Customer element, with no whitespace between elements. Booleans and ints are
     * written by string concatenation as "true"/"false" and plain digits.
     */
    public String toXml() {
        // Up to four decimals, no grouping and never exponent form. For example, 12.345678 becomes
        // "12.3457" and -3.5 becomes "-3.5". Only balance uses it; creditLimit and loyaltyBalance
        // use Double's own text, so 1.0E7 is written as "1.0E7". Text fields other than
        // extendedData and networkId are escaped with Utility.encodeString, so "Fish & Chips" is
        // written as "Fish &amp; Chips".
        DecimalFormat decimalFormat = new DecimalFormat("####0.####;-####0.####");
        StringBuffer buff = new StringBuffer("<Customer>");
        buff.append("<IsActive>" + isActive + "</IsActive>");
        buff.append("<CustomerCode>" + Utility.encodeString(code) + "</CustomerCode>");
        buff.append("<CompanyName>" + Utility.encodeString(companyName) + "</CompanyName>");
        buff.append("<First>" + Utility.encodeString(first) + "</First>");
        buff.append("<Middle>" + Utility.encodeString(middle) + "</Middle>");
        buff.append("<Last>" + Utility.encodeString(last) + "</Last>");
        buff.append("<Address1>" + Utility.encodeString(address1) + "</Address1>");
        buff.append("<Address2>" + Utility.encodeString(address2) + "</Address2>");
        buff.append("<City>" + Utility.encodeString(city) + "</City>");
        buff.append("<State>" + Utility.encodeString(state) + "</State>");
        buff.append("<Zip>" + Utility.encodeString(zip) + "</Zip>");
        buff.append("<Country>" + Utility.encodeString(country) + "</Country>");
        buff.append("<Contact>" + Utility.encodeString(contact) + "</Contact>");
        buff.append("<CustomerTaxable>" + taxable + "</CustomerTaxable>");
        // The field itself is changed, not just the output, so calling toXml also turns a null
        // email on this object into "".
        if (email == null) email = "";
        buff.append("<Email>" + Utility.encodeString(email) + "</Email>");
        buff.append("<Phone>" + Utility.encodeString(phone) + "</Phone>");
        buff.append("<Fax>" + Utility.encodeString(fax) + "</Fax>");
        buff.append("<Terms>" + Utility.encodeString(terms) + "</Terms>");
        buff.append("<CustomerType>" + Utility.encodeString(type) + "</CustomerType>");
        buff.append("<PriceLevel>" + priceLevel + "</PriceLevel>");
        buff.append("<CreditLimit>" + creditLimit + "</CreditLimit>");
        buff.append("<CustomerBalance>" + decimalFormat.format(balance) + "</CustomerBalance>");
        buff.append("<LoyaltyBalance>" + loyaltyBalance + "</LoyaltyBalance>");
        buff.append("<DiscountItemId>" + Utility.encodeString(discountItemId) + "</DiscountItemId>");
        buff.append("<CustomerDiscountPercent>" + discountPercent + "</CustomerDiscountPercent>");
        buff.append("<CustomerTaxCode>" + Utility.encodeString(taxCode) + "</CustomerTaxCode>");
        buff.append("<Note>" + Utility.encodeString(note) + "</Note>");
        buff.append("<DeliveryNotes>" + Utility.encodeString(deliveryNotes) + "</DeliveryNotes>");
        buff.append("<DueDays>" + dueDays + "</DueDays>");
        buff.append("<DiscountDays>" + discountDays + "</DiscountDays>");
        buff.append("<Uploaded>" + uploaded + "</Uploaded>");
        buff.append("<IsComoCustomer>" + isComoCustomer + "</IsComoCustomer>");
        buff.append("<AccountingRef>" + Utility.encodeString(accountingRef) + "</AccountingRef>");
        buff.append("<ResaleNo>" + Utility.encodeString(resaleNo) + "</ResaleNo>");
        buff.append("<ExtendedData>" + extendedData + "</ExtendedData>");
        buff.append("<NetworkId>" + networkId + "</NetworkId>");
        buff.append("<TaxId>" + Utility.encodeString(taxId) + "</TaxId>");
        // The wrapper is written only for a non-null, non-empty list, so a customer with no
        // addresses has no DeliveryAddresses element at all. Reading that XML back gives an empty
        // list. Each address writes its own XML through DeliveryAddress.toXml.
        if (deliveryAddresses != null && deliveryAddresses.size() > 0) {
            int count = deliveryAddresses.size();
            buff.append("<DeliveryAddresses>");
            for (int i = 0; i < count; i++) {
                buff.append(((DeliveryAddress) deliveryAddresses.get(i)).toXml());
            }
            buff.append("</DeliveryAddresses>");
        }
        buff.append("</Customer>");
        return buff.toString();
    }

    public boolean isSame(Object with) {
        // determines whether two customers hold the same compared data
        Boolean bReturn = false;

        if (with != null) {
            // getClass equality requires the same runtime class as this, so an instance of a
            // subclass and a plain Customer never match.
            if (with.getClass() == this.getClass()){
                // Only these fields are compared; the others, such as first, country, terms,
                // balance, isActive and deliveryAddresses, play no part. Strings use equals called
                // on this object, so a null field here throws NullPointerException, while a null
                // on the other side just gives false. creditLimit is compared with ==, so NaN
                // never matches.
                if (code.equals(((Customer) with).code) &&
                        companyName.equals(((Customer) with).companyName) &&
                        middle.equals(((Customer) with).middle) &&
                        last.equals(((Customer) with).last) &&
                        address1.equals(((Customer) with).address1) &&
                        address2.equals(((Customer) with).address2) &&
                        city.equals(((Customer) with).city) &&
                        state.equals(((Customer) with).state) &&
                        zip.equals(((Customer) with).zip) &&
                        contact.equals(((Customer) with).contact) &&
                        taxable == ((Customer) with).taxable &&
                        email.equals(((Customer) with).email) &&
                        phone.equals(((Customer) with).phone) &&
                        fax.equals(((Customer) with).fax) &&
                        type.equals(((Customer) with).type) &&
                        priceLevel == ((Customer) with).priceLevel &&
                        creditLimit == ((Customer) with).creditLimit &&
                        note.equals(((Customer) with).note) &&
                        deliveryNotes.equals(((Customer) with).deliveryNotes)) {
                    bReturn = true;
                }
            }
        }

        return bReturn;
    }

    /**
     * Writes the keys the JSONObject constructor reads, so its output can be passed back there;
     * extendedData, networkId and deliveryAddresses are left out. A JSONException from put is
     * swallowed and the object is returned with whatever was added before it. For example,
     * org.json rejects a NaN or infinite double, so a NaN balance stops the writes there and every
     * key from "balance" on is missing.
     */
    public JSONObject toJson(){
        JSONObject object = new JSONObject();

        try {
            object.put("isActive", isActive);
            object.put("id", code);
            object.put("companyName", companyName);
            object.put("first", first);
            object.put("middle", middle);
            object.put("last", last);
            object.put("address1", address1);
            object.put("address2", address2);
            object.put("city", city);
            object.put("state",state);
            object.put("zip", zip);
            object.put("country", country);
            object.put("contact", contact);
            object.put("taxable", taxable);
            // org.json's put with a null value removes the key. Normalizing email first keeps
            // "email" present, so reading it back with getString does not throw.
            if (email == null)  email = "";
            object.put("email",email);
            object.put("phone", phone);
            object.put("fax", fax);
            object.put("terms", terms);
            object.put("type", type);
            object.put("priceLevel", priceLevel);
            object.put("creditLimit", creditLimit);
            object.put("balance", balance);
            object.put("loyaltyBalance", loyaltyBalance);
            object.put("discountItemId", discountItemId);
            object.put("discount", discountPercent);
            object.put("taxCode", taxCode);
            object.put("notes", note);
            object.put("deliveryNotes", deliveryNotes);
            object.put("dueDays", dueDays);
            object.put("discountDays", discountDays);
            object.put("uploaded", uploaded);
            object.put("isComoCustomer", isComoCustomer);
            object.put("accountingRef", accountingRef);
            object.put("resaleNo", resaleNo);
            object.put("taxId", taxId);
        } catch (JSONException e) {
        }

        return object;
    }
}
