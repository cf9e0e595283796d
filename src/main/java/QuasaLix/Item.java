/*
 * Holds one catalogue item's settings as public fields and converts them between a tagged XML-like
 * text, a JSON object and plain constructor arguments. Each constructor sets the same defaults for
 * the fields it does not take from its source, so anything the source lacks keeps its default. The
 * String constructor reads the tags toXml writes, and the JSONString constructor reads the keys
 * toJson writes. toJson omits many fields that toXml carries (name, list, UOM and notes among
 * them), so a JSON round trip resets those to defaults. Nested sale prices, detail items,
 * follow-ons and extended data are parsed and written by their own classes, and equality and
 * hashing use the code alone.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is public and mutable, and callers read and set fields directly. Nothing keeps paired
 * fields such as hasFollowOn and followOns in step, except the tagged-text constructor, which
 * derives the flag from the object.
 */
public class Item
{
	/**
	 * Identity of the item: equals compares only this value, ignoring case, so items with codes
	 * "AB1" and "ab1" count as equal.
	 */
	public  String code;
	public  String name;
	public  double price;
	public  double list;
	/**
	 * Defaults to false in every constructor. toXml writes it under Changed, and the tagged-text
	 * and copy constructors restore it; no method in this class sets it to true.
	 */
	public  boolean changed;
	public  String accountingCode;
    public  String description;
    public  String alternateDescription;
    public  String type;
    public  double price1;
    public  double price2;
    public  double price3;
    public  double price4;
    public  double price5;
    public  String UOM;
    public  String salesAccount;
    public  double cost;
    public  boolean taxable;
    public  boolean scale;
    public  String notes;
    public  boolean noDiscount;
    public  String vatCode;
    public  boolean trackAvailable;
    public  String trackAvailableOption;
    /**
     * Defaults to 5 in every constructor unless the source supplies a value.
     */
    public  int warnAvailableNumber;
    public  double available;
    public  boolean isStock;
    public  String choiceGroup;  
    public  boolean serialized;
    public  boolean imported;
    public  String masterItem;
    public  boolean isGroup;
    public  boolean operatorMessage;
    public  int barcodeCount;
    public  boolean inactive;
	public  double quantity;
	/**
	 * The tagged-text constructor sets this from whether a FollowOn element is present, which
	 * overrides the HasFollowOn tag it reads earlier.
	 */
	public  boolean hasFollowOn;
	public  boolean hasSalePrice;
	public  boolean isBundle;
	public  boolean isGiftCardActivate;
	public  boolean isGiftCardIncrement;
	/**
	 * Null means no update time. toXml writes a null here as the text null, and the tagged-text
	 * constructor maps that text back to null.
	 */
	public  Timestamp updated;
	public  double onHand;
	public  String onHandInfo;
	public  String location;
	public  String inventoryAccount;
	public  String cogsAccount;
	public  long taxType;
	public  boolean isAppetizer;
	public  String operatorMessageText;
	/**
	 * Raw Vector of SalePrice objects, cast back on read. Most constructors leave it null, the
	 * tagged-text constructor always gives it a new Vector, and the copy constructor shares the
	 * source's vector.
	 */
	public  Vector salePrices;
	/**
	 * Raw Vector of ItemGroup objects, handled the same way as salePrices.
	 */
	public  Vector detailItems;
	/**
	 * Holds a single FollowOn object rather than a list, and is null when the item has none.
	 */
	public  FollowOn followOns;
	public  double loyaltyCost;
	public  boolean hasLoyaltyProgram;
	public  boolean noPartialQuantity;
	public  boolean embeddedBarcodePrice;
	public  boolean embeddedBarcodeQuantity;
  	public  String itemCategory;	
  	public  String menuPage;
  	public String productLineName;
	public  boolean noSync;
	public  ItemExtended itemExtended;
	public  String barcodeTemplate;
	public  String accountingRef;
	public  boolean useTare;
	public  String courseName;
	public  String manufacturerPartNumber;
	public  String accountingClass;
	
	/**
	 * No constructor gives this a default, so Java leaves it null unless it is copied or parsed.
	 * toXml writes it as epoch milliseconds and only when it is set.
	 */
	public  Timestamp lastChanged;
						
	/**
	 * Builds an item from defaults only: empty code and name, zero prices, taxable true,
	 * warnAvailableNumber 5, and null for the description fields and all nested objects.
	 */
	public Item()
	{
		code = "";
		name = "";
		// The float literals here widen to 0.0 when stored in the double fields.
		price = 0.0f;
		list = 0.0f;
		// accountingCode, description, alternateDescription and type start as null, unlike most
		// string fields. Until they are set, toXml writes them as the text null.
		accountingCode = null;
		description = null;
		alternateDescription = null;
		type = null;
		price1 = 0.0f;
		price2 = 0.0f;
		price3 = 0.0f;
		price4 = 0.0f;
		price5 = 0.0f;
		// UOM, salesAccount and notes start as a single space rather than an empty string.
		UOM = " ";
		salesAccount = " ";
		cost = 0.0f;
		taxable = true;
		scale = false;
		notes = " ";
		noDiscount = false;
		vatCode = "";
		trackAvailable = false;
		trackAvailableOption = "";
		warnAvailableNumber = 5;
		available = 0;
		isStock = false;
		choiceGroup = "";
		serialized = false;
		imported = false;
		masterItem = "";
	    isGroup = false;
	    operatorMessage = false;
	    barcodeCount = 0;
	    inactive = false;
	    quantity = 0;
	    hasFollowOn = false;
	    hasSalePrice = false;
	    isBundle = false;
	    isGiftCardActivate = false;
	    isGiftCardIncrement = false;
	    updated = null;
	    onHand = 0.0D;
	    onHandInfo = "";
	    changed = false;
	    location = "";
	    inventoryAccount = "";
	    cogsAccount = "";
	    taxType = 0;
	    isAppetizer = false;
	    operatorMessageText = "";
	    salePrices = null;
	    detailItems = null;
	    followOns = null;
	    loyaltyCost = 0.0D;
	    hasLoyaltyProgram = false;
	    noPartialQuantity = false;
	    embeddedBarcodePrice = false;
	    embeddedBarcodeQuantity = false;
	    itemCategory = "";
	    menuPage = "";
	    productLineName = "";
	    noSync = false;
	    itemExtended = null;
	    barcodeTemplate = "";
	    accountingRef = "";
	    useTare = false;
	    courseName = "";
		manufacturerPartNumber = "";
		accountingClass = "";
	}
	
	/**
	 * Applies the defaults and then copies every field from item, so item must not be null.
	 * Reference fields are shared rather than cloned: the copy and the original hold the same
	 * vectors, FollowOn and ItemExtended, and a change made through either shows in both.
	 */
	public Item(Item item)
	{
		code = "";
		name = "";
		price = 0.0f;
		list = 0.0f;
		accountingCode = null;
		description = null;
		alternateDescription = null;
		type = null;
		price1 = 0.0f;
		price2 = 0.0f;
		price3 = 0.0f;
		price4 = 0.0f;
		price5 = 0.0f;
		UOM = " ";
		salesAccount = " ";
		cost = 0.0f;
		taxable = true;
		scale = false;
		notes = " ";
		noDiscount = false;
		vatCode = "";
		trackAvailable = false;
		trackAvailableOption = "";
		warnAvailableNumber = 5;
		available = 0;
		isStock = false;
		choiceGroup = "";
		serialized = false;
		imported = false;
		masterItem = "";
	    isGroup = false;
	    operatorMessage = false;
	    barcodeCount = 0;
	    inactive = false;
	    quantity = 0;
	    hasFollowOn = false;
	    hasSalePrice = false;
	    isBundle = false;
	    isGiftCardActivate = false;
	    isGiftCardIncrement = false;
	    updated = null;
	    onHand = 0.0D;
	    onHandInfo = "";
	    changed = false;
	    location = "";
	    inventoryAccount = "";
	    cogsAccount = "";
	    taxType = 0;
	    isAppetizer = false;
	    operatorMessageText = "";
	    salePrices = null;
	    detailItems = null;
	    followOns = null;
	    loyaltyCost = 0.0D;
	    hasLoyaltyProgram = false;
	    noPartialQuantity = false;
	    embeddedBarcodePrice = false;
	    embeddedBarcodeQuantity = false;
	    itemCategory = "";
	    menuPage = "";
	    productLineName = "";
	    noSync = false;
	    itemExtended = null;
	    barcodeTemplate = "";
	    accountingRef = "";
	    useTare = false;
	    courseName = "";
		manufacturerPartNumber = "";
		accountingClass = "";
	    
		this.code = item.code;
		this.name = item.name;
		this.price = item.price;
		this.list = item.list;
		this.changed = item.changed;
		this.accountingCode = item.accountingCode;
		this.description = item.description;
	    this.alternateDescription = item.alternateDescription;
	    this.type = item.type;
	    this.price1 = item.price1;
	    this.price2 = item.price2;
	    this.price3 = item.price3;
	    this.price4 = item.price4;
	    this.price5 = item.price5;
	    this.UOM = item.UOM;
	    this.salesAccount = item.salesAccount;
	    this.cost = item.cost;
	    this.taxable = item.taxable;
	    this.scale = item.scale;
	    this.notes = item.notes;
	    this.noDiscount = item.noDiscount;
	    this.vatCode = item.vatCode;
	    this.trackAvailable = item.trackAvailable;
	    this.trackAvailableOption = item.trackAvailableOption;
	    this.warnAvailableNumber = item.warnAvailableNumber;
	    this.available = item.available;
	    this.isStock = item.isStock;
	    this.choiceGroup = item.choiceGroup;
	    this.serialized = item.serialized;
	    this.imported = item.imported;
	    this.masterItem = item.masterItem;
	    this.isGroup = item.isGroup;
	    this.operatorMessage = item.operatorMessage;
	    this.barcodeCount = item.barcodeCount;
	    this.inactive = item.inactive;
	    this.quantity = item.quantity;
	    this.hasFollowOn = item.hasFollowOn;
	    this.hasSalePrice = item.hasSalePrice;
	    this.isBundle = item.isBundle;
	    this.isGiftCardActivate = item.isGiftCardActivate;
	    this.isGiftCardIncrement = item.isGiftCardIncrement;
	    this.updated = item.updated;
	    this.onHand = item.onHand;
	    this.onHandInfo = item.onHandInfo;
	    this.location = item.location;
	    this.inventoryAccount = item.inventoryAccount;
	    this.cogsAccount = item.cogsAccount;
	    this.taxType = item.taxType;
	    this.isAppetizer = item.isAppetizer;
	    this.operatorMessageText = item.operatorMessageText;
	    // These assignments copy references only, so adding to salePrices or detailItems on the
	    // copy also changes the original's list.
	    this.salePrices = item.salePrices;
	    this.detailItems = item.detailItems;
	    this.followOns = item.followOns;
	    this.loyaltyCost = item.loyaltyCost;
	    this.hasLoyaltyProgram = item.hasLoyaltyProgram;
	    this.noPartialQuantity = item.noPartialQuantity;
	    this.embeddedBarcodePrice = item.embeddedBarcodePrice;
	    this.embeddedBarcodeQuantity = item.embeddedBarcodeQuantity;
	    this.itemCategory = item.itemCategory;
	    this.menuPage = item.menuPage;
	    this.productLineName = item.productLineName;
	    this.noSync = item.noSync;
	    // lastChanged has no default in the block above and is set only by this copy.
	    this.lastChanged = item.lastChanged;
	    this.itemExtended = item.itemExtended;
	    this.barcodeTemplate = item.barcodeTemplate;
	    this.accountingRef = item.accountingRef;
	    this.useTare = item.useTare;
	    this.courseName = item.courseName;
		this.manufacturerPartNumber = item.manufacturerPartNumber;
		accountingClass = item.accountingClass;
	}
	
	/**
	 * Reads an item from JSON of the shape toJson produces, calling s.toString() again for each
	 * key and pulling each value through a Utility helper. Keys not read here, such as taxType,
	 * isGroup and itemExtended's sibling fields outside this list, leave their defaults.
	 */
	public Item(JSONString s)
	{
		code = "";
		name = "";
		price = 0.0f;
		list = 0.0f;
		accountingCode = null;
		description = null;
		alternateDescription = null;
		type = null;
		price1 = 0.0f;
		price2 = 0.0f;
		price3 = 0.0f;
		price4 = 0.0f;
		price5 = 0.0f;
		UOM = " ";
		salesAccount = " ";
		cost = 0.0f;
		taxable = true;
		scale = false;
		notes = " ";
		noDiscount = false;
		vatCode = "";
		trackAvailable = false;
		trackAvailableOption = "";
		warnAvailableNumber = 5;
		available = 0;
		isStock = false;
		choiceGroup = "";
		serialized = false;
		imported = false;
		masterItem = "";
	    isGroup = false;
	    operatorMessage = false;
	    barcodeCount = 0;
	    inactive = false;
	    quantity = 0;
	    hasFollowOn = false;
	    hasSalePrice = false;
	    isBundle = false;
	    isGiftCardActivate = false;
	    isGiftCardIncrement = false;
	    updated = null;
	    onHand = 0.0D;
	    onHandInfo = "";
	    changed = false;
	    location = "";
	    inventoryAccount = "";
	    cogsAccount = "";
	    taxType = 0;
	    isAppetizer = false;
	    operatorMessageText = "";
	    salePrices = null;
	    detailItems = null;
	    followOns = null;
	    loyaltyCost = 0.0D;
	    hasLoyaltyProgram = false;
	    noPartialQuantity = false;
	    embeddedBarcodePrice = false;
	    embeddedBarcodeQuantity = false;
	    itemCategory = "";
	    menuPage = "";
	    productLineName = "";
	    noSync = false;
	    itemExtended = null;
	    barcodeTemplate = "";
	    accountingRef = "";
	    useTare = false;
	    courseName = "";
		manufacturerPartNumber = "";
		accountingClass = "";

    	// code comes from the id key. Like accountingCode and description, it then passes through
    	// Utility.translateSpecial before it is stored.
    	code = Utility.getJSONString(s.toString(),"id");
    	code = Utility.translateSpecial(code);
    	accountingCode = Utility.getJSONString(s.toString(),"accountingCode");
    	accountingCode = Utility.translateSpecial(accountingCode);
    	// The JSON carries the positive flag allowDiscount, which is inverted into noDiscount
    	// here: allowDiscount true gives noDiscount false.
    	boolean allowDiscount = false;
    	allowDiscount = Utility.getJSONBoolean(s.toString(),"allowDiscount");
    	noDiscount = !allowDiscount;
    	alternateDescription = Utility.getJSONString(s.toString(),"altDescription");
    	// onHand is fetched as text and parsed here instead of being read as a double. A missing
    	// or empty value leaves 0, text that Double.parseDouble rejects, such as "abc", also gives
    	// 0 rather than aborting the constructor, and "12.5" gives 12.5.
    	String obj = Utility.getJSONString(s.toString(),"onHand");
    	onHand = 0;
    	if (obj != null && obj.isEmpty() == false)
    	{
	    	try
	    	{
	    		onHand = Double.parseDouble(obj);
	    	}
	    	catch (Exception onHandException)
	    	{
	    		onHand = 0;
	    	}
    	}
    	
    	itemCategory = Utility.getJSONString(s.toString(),"category");
    	choiceGroup = Utility.getJSONString(s.toString(),"choiceGroup");
    	description =  Utility.getJSONString(s.toString(),"description");
    	description = Utility.translateSpecial(description);
    	inactive =  Utility.getJSONBoolean(s.toString(),"inactive");
    	isStock = Utility.getJSONBoolean(s.toString(),"isStock");
    	// The type comes from the itemTypeName key; toJson writes the same value under both type
    	// and itemTypeName.
    	type = Utility.getJSONString(s.toString(),"itemTypeName");
    	noPartialQuantity = Utility.getJSONBoolean(s.toString(),"noPartialQuantity");
    	price = Utility.getJSONDouble(s.toString(),"price");
    	trackAvailableOption = Utility.getJSONString(s.toString(), "trackAvailableOption");
    	warnAvailableNumber = Utility.getJSONInt(s.toString(), "warnAvailableNumber");
    	
    	// toJson writes available as formatted text such as "7.00" rather than as a JSON number,
    	// so this value arrives through Utility.getJSONDouble reading that text.
    	available = Utility.getJSONDouble(s.toString(), "available");
    	price1 = Utility.getJSONDouble(s.toString(),"priceLevel1");
    	price2 = Utility.getJSONDouble(s.toString(),"priceLevel2");
    	price3 = Utility.getJSONDouble(s.toString(),"priceLevel3");
    	price4 = Utility.getJSONDouble(s.toString(),"priceLevel4");
    	price5 = Utility.getJSONDouble(s.toString(),"priceLevel5");
    	cost = Utility.getJSONDouble(s.toString(),"cost");
    	
    	quantity = Utility.getJSONDouble(s.toString(),"quantity");
    	salesAccount = Utility.getJSONString(s.toString(),"salesAccount");
    	scale = Utility.getJSONBoolean(s.toString(),"scale");
    	serialized = Utility.getJSONBoolean(s.toString(),"serialized");
    	taxable = Utility.getJSONBoolean(s.toString(),"taxable");
    	vatCode = Utility.getJSONString(s.toString(),"vatCode");
    	menuPage = Utility.getJSONString(s.toString(),"menuPage");
    	barcodeCount = Utility.getJSONInt(s.toString(),"barcodeCount");
   		
    	accountingRef = Utility.getJSONString(s.toString(), "accountingRef");
    	
    	// A second, full parse with org.json picks up the nested itemExtended object.
    	// getJSONObject throws JSONException when the key is absent or is not an object, and the
    	// catch below then leaves itemExtended null; malformed JSON ends up in the same place.
    	try
    	{
    	    JSONObject jObj = new JSONObject(s.toString());
    	    JSONObject jObjExt = jObj.getJSONObject("itemExtended");
    	    if (jObjExt != null)
    	    {
    	    	itemExtended = new ItemExtended();
    	    	// optString returns an empty string for a missing key, so absent nested fields
    	    	// become "" rather than null.
    	    	itemExtended.caloriesPer100g = jObjExt.optString("caloriesPer100g");
    	    	itemExtended.caloriesPerServing = jObjExt.optString("caloriesPerServing");
    	    	itemExtended.detailedDescription = jObjExt.optString("detailedDescription");
            	// imageCreated is stamped with the current time at parse and is not read from the
            	// JSON, so two parses of the same text give different values.
            	Date d = new Date();
            	itemExtended.imageCreated = new Timestamp(d.getTime());
    	    	itemExtended.imageUrl = jObjExt.optString("imageUrl");
    	    }
    	}
    	catch (Exception dx)
    	{
    		// no extended item data present
    	}   
    	
    	useTare = Utility.getJSONBoolean(s.toString(), "useTare");
    	
    	courseName = Utility.getJSONString(s.toString(), "courseName");
		manufacturerPartNumber = Utility.getJSONString(s.toString(), "manufacturerPartNumber");
		accountingClass = Utility.getJSONString(s.toString(), "accountingClass");
	}
	
	/**
	 * Parses the tagged text that toXml writes, reading each tag through Utility's typed getters.
	 * Each nested fragment is handed to the SalePrice, ItemGroup, FollowOn or ItemExtended string
	 * constructor.
	 */
	public Item(String s)
	{
		code = "";
		name = "";
		price = 0.0f;
		list = 0.0f;
		accountingCode = null;
		description = null;
		alternateDescription = null;
		type = null;
		price1 = 0.0f;
		price2 = 0.0f;
		price3 = 0.0f;
		price4 = 0.0f;
		price5 = 0.0f;
		UOM = " ";
		salesAccount = " ";
		cost = 0.0f;
		taxable = true;
		scale = false;
		notes = " ";
		noDiscount = false;
		vatCode = "";
		trackAvailable = false;
		trackAvailableOption = "";
		warnAvailableNumber = 5;
		available = 0;
		isStock = false;
		choiceGroup = "";
		serialized = false;
		imported = false;
		masterItem = "";
	    isGroup = false;
	    operatorMessage = false;
	    barcodeCount = 0;
	    inactive = false;
	    quantity = 0;
	    hasFollowOn = false;
	    hasSalePrice = false;
	    isBundle = false;
	    isGiftCardActivate = false;
	    isGiftCardIncrement = false;
	    updated = null;
	    onHand = 0.0D;
	    onHandInfo = "";
	    changed = false;
	    location = "";
	    inventoryAccount = "";
	    cogsAccount = "";
	    taxType = 0;
	    isAppetizer = false;
	    operatorMessageText = "";
	    salePrices = null;
	    detailItems = null;
	    followOns = null;
	    loyaltyCost = 0.0D;
	    hasLoyaltyProgram = false;
	    noPartialQuantity = false;
	    embeddedBarcodePrice = false;
	    embeddedBarcodeQuantity = false;
	    itemCategory = "";
	    menuPage = "";
	    productLineName = "";
	    noSync = false;
	    itemExtended = null;
	    barcodeTemplate = "";
	    accountingRef = "";
	    useTare = false;
	    courseName = "";
		manufacturerPartNumber = "";
		accountingClass = "";
	    
		String t;

		code = Utility.getElement("Code", s);
		name = Utility.getElement("Name", s);
		price = Utility.getDoubleElement("Price", s);
		list = Utility.getDoubleElement("List", s);
		accountingCode = Utility.getElement("AccountingCode", s);
		description = Utility.getElement("Description", s);
	    alternateDescription = Utility.getElement("AlternateDescription", s);
	    type = Utility.getElement("Type", s);
	    price1 = Utility.getDoubleElement("Price1", s);
	    price2 = Utility.getDoubleElement("Price2", s);
	    price3 = Utility.getDoubleElement("Price3", s);
	    price4 = Utility.getDoubleElement("Price4", s);
	    price5 = Utility.getDoubleElement("Price5", s);
	    UOM = Utility.getElement("UOM", s);
	    salesAccount = Utility.getElement("SalesAccount", s);
	    cost = Utility.getDoubleElement("Cost", s);
	    taxable = Utility.getBooleanElement("Taxable", s);
	    scale = Utility.getBooleanElement("Scale", s);
	    notes = Utility.getElement("Notes", s);
	    noDiscount = Utility.getBooleanElement("NoDiscount", s);
	    vatCode = Utility.getElement("VatCode", s);
	    trackAvailable = Utility.getBooleanElement("TrackAvailable", s);
	    trackAvailableOption = Utility.getElement("TrackAvailableOption", s);
		warnAvailableNumber = Utility.getIntElement("WarnAvailableNumber", s);
		available = Utility.getDoubleElement("Available", s);
	    isStock = Utility.getBooleanElement("IsStock", s);
	    choiceGroup = Utility.getElement("ChoiceGroup", s);
	    serialized = Utility.getBooleanElement("Serialized", s);
	    imported = Utility.getBooleanElement("Imported", s);
	    masterItem = Utility.getElement("MasterItem", s);
	    isGroup = Utility.getBooleanElement("IsGroup", s);
	    operatorMessage = Utility.getBooleanElement("OperatorMessage", s);
	    barcodeCount = Utility.getIntElement("BarcodeCount", s);
	    inactive = Utility.getBooleanElement("Inactive", s);
	    quantity = Utility.getDoubleElement("Quantity", s);
	    hasFollowOn = Utility.getBooleanElement("HasFollowOn", s);
	    hasSalePrice = Utility.getBooleanElement("HasSalePrice", s);
	   
	    // toXml writes Updated as Timestamp.toString() output, or as the text null when unset.
	    // Null, empty text and "null" all map to null here. Any other text goes to
	    // Timestamp.valueOf, which takes the yyyy-mm-dd hh:mm:ss[.f] form and throws
	    // IllegalArgumentException on anything else, ending the constructor.
	    t = Utility.getElement("Updated", s);
		if (t == null || t.length() == 0 || t.equals("null"))
		{
		    updated = null;
		}
		else
		{
        	updated = Timestamp.valueOf(t);
		}
		
		onHand = Utility.getDoubleElement("OnHand", s);
		onHandInfo = Utility.getElement("OnHandInfo", s);
		changed = Utility.getBooleanElement("Changed", s);
		
		isBundle = Utility.getBooleanElement("IsBundle", s);
	    isGiftCardActivate = Utility.getBooleanElement("IsGiftCardActivate", s);
	    isGiftCardIncrement= Utility.getBooleanElement("IsGiftCardIncrement", s);
	    location = Utility.getElement("Location", s);
	    inventoryAccount = Utility.getElement("InventoryAccount", s);
	    cogsAccount = Utility.getElement("CogsAccount", s);
	    taxType = Utility.getLongElement("TaxType", s);
	    isAppetizer = Utility.getBooleanElement("IsAppetizer", s);
	    operatorMessageText = Utility.getElement("OperatorMessageText", s);
	    
	    Vector v;
		String x;
	    // First the SalePrices wrapper is extracted, then each SalePrice element inside it.
	    // salePrices is always replaced with a new Vector, which stays empty when there are no
	    // entries.
	    t = Utility.getElement("SalePrices", s);
		v = Utility.getElementList("SalePrice", t);
		int n = v.size();
		salePrices = new Vector();
		int j;
		String w;
		for (j = 0; j < n; j++)
		{
			w = (String)v.get(j);
			SalePrice salePrice = new SalePrice(w);
			salePrices.add(salePrice);
		}

	    // Same two-step extraction for DetailItems, where each ItemGroup fragment becomes one
	    // entry of detailItems.
	    t = Utility.getElement("DetailItems", s);
		v = Utility.getElementList("ItemGroup", t);
		n = v.size();
		detailItems = new Vector();
		for (j = 0; j < n; j++)
		{
			w = (String)v.get(j);
			ItemGroup detailItem = new ItemGroup(w);
			detailItems.add(detailItem);
		}
		
		// The presence of a FollowOn element decides hasFollowOn and overrides the HasFollowOn tag
		// read above, so the flag and followOns always agree after this constructor.
		x = Utility.getElement("FollowOn", s);
		if (x == null || x.isEmpty() == true)
		{
			followOns = null;
			hasFollowOn = false;
		}
		else
		{
			followOns = new FollowOn(x);
			hasFollowOn = true;
		}
		
		loyaltyCost = Utility.getDoubleElement("LoyaltyCost", s);
	    noPartialQuantity = Utility.getBooleanElement("NoPartialQuantity", s);
	    embeddedBarcodePrice = Utility.getBooleanElement("EmbeddedBarcodePrice", s);
	    embeddedBarcodeQuantity = Utility.getBooleanElement("EmbeddedBarcodeQuantity", s);
	    itemCategory = Utility.getElement("ItemCategory", s);
	    noSync = Utility.getBooleanElement("NoSync", s);
	    
       	// toXml writes LastChanged as epoch milliseconds. Only a positive value creates a
       	// Timestamp; zero or a negative value leaves lastChanged null.
       	long ts = Utility.getLongElement("LastChanged", s);
		if (ts > 0)
		{
    		lastChanged = new Timestamp(ts);
		}
				
		// ItemExtended is built only when its element has content; otherwise itemExtended keeps
		// its null default.
		x = Utility.getElement("ItemExtended", s);
		if (x != null && !x.isEmpty())
			itemExtended = new ItemExtended(x);
		
		barcodeTemplate = Utility.getElement("BarcodeTemplate", s);
		accountingRef = Utility.getElement("AccountingRef", s);
		
		useTare = Utility.getBooleanElement("UseTare", s);
		
    	courseName = Utility.getElement("CourseName", s);
		manufacturerPartNumber = Utility.getElement("ManufacturerPartNumber", s);	
		accountingClass = Utility.getElement("AccountingClass", s);
	}
	
	/**
	 * Builds an item from a code, a description and the first price level. Every other field takes
	 * the defaults, so price itself stays 0 and code that reads price rather than price1 sees
	 * zero.
	 */
	public Item(String code, String description, double price1)
	{
	    name = "";
		price = 0.0f;
		list = 0.0f;
		accountingCode = null;
		alternateDescription = null;
		type = null;
		price2 = 0.0f;
		price3 = 0.0f;
		price4 = 0.0f;
		price5 = 0.0f;
		UOM = " ";
		salesAccount = " ";
		cost = 0.0f;
		taxable = true;
		scale = false;
		notes = " ";
		noDiscount = false;
		vatCode = "";
		trackAvailable = false;
		trackAvailableOption = "";
		warnAvailableNumber = 5;
		available = 0;
		isStock = false;
		choiceGroup = "";
		serialized = false;
		imported = false;
		masterItem = "";
	    isGroup = false;
	    operatorMessage = false;
	    barcodeCount = 0;
	    inactive = false;
	    quantity = 0;
	    hasFollowOn = false;
	    hasSalePrice = false;
	    isBundle = false;
	    isGiftCardActivate = false;
	    isGiftCardIncrement = false;
	    updated = null;
	    onHand = 0.0D;
	    onHandInfo = "";
	    changed = false;
	    location = "";
	    inventoryAccount = "";
	    cogsAccount = "";
	    taxType = 0;
	    isAppetizer = false;
	    operatorMessageText = "";
	    salePrices = null;
	    detailItems = null;
	    followOns = null;
	    loyaltyCost = 0.0D;
	    hasLoyaltyProgram = false;
	    noPartialQuantity = false;
	    embeddedBarcodePrice = false;
	    embeddedBarcodeQuantity = false;
	    itemCategory = "";
	    menuPage = "";
	    productLineName = "";
	    noSync = false;
	    itemExtended = null;
	    barcodeTemplate = "";
	    accountingRef = "";
	    useTare = false;
	    courseName = "";
		manufacturerPartNumber = "";
		accountingClass = "";
		this.code = code;
		this.description = description;
		this.price1 = price1;
	}
	
	/**
	 * Sets code, name, description, type, price and list, and gives every other field the shared
	 * defaults. price1 to price5 therefore stay 0, the reverse of the three-argument constructor.
	 */
	public Item(String code, String name, String description, String type, double price, double list, boolean inst)
	{
		changed = false;
		accountingCode = null;
		alternateDescription = null;
		price1 = 0.0f;
		price2 = 0.0f;
		price3 = 0.0f;
		price4 = 0.0f;
		price5 = 0.0f;
		UOM = " ";
		salesAccount = " ";
		cost = 0.0f;
		taxable = true;
		scale = false;
		notes = " ";
		noDiscount = false;
		vatCode = "";
		trackAvailable = false;
		trackAvailableOption = "";
		warnAvailableNumber = 5;
		available = 0;
		isStock = false;
		choiceGroup = "";
		serialized = false;
		imported = false;
		masterItem = "";
	    isGroup = false;
	    operatorMessage = false;
	    barcodeCount = 0;
	    inactive = false;
	    quantity = 0;
	    hasFollowOn = false;
	    hasSalePrice = false;
	    isBundle = false;
	    isGiftCardActivate = false;
	    isGiftCardIncrement = false;
	    updated = null;
	    onHand = 0.0D;
	    onHandInfo = "";
	    location = "";
	    inventoryAccount = "";
	    cogsAccount = "";
	    taxType = 0;
	    isAppetizer = false;
	    operatorMessageText = "";
	    salePrices = null;
	    detailItems = null;
	    followOns = null;
	    loyaltyCost = 0.0D;
	    hasLoyaltyProgram = false;
	    noPartialQuantity = false;
	    embeddedBarcodePrice = false;
	    embeddedBarcodeQuantity = false;
	    itemCategory = "";
	    menuPage = "";
	    productLineName = "";
	    noSync = false;
	    itemExtended = null;
	    barcodeTemplate = "";
	    accountingRef = "";
	    useTare = false;
	    courseName = "";
		manufacturerPartNumber = "";
		accountingClass = "";
		this.code = code;
		this.name = name;
		this.description = description;
		this.type = type;
		this.price = price;
		this.list = list;
	}
	
	/**
	 * Writes the short FollowonItem element with only code, description and quantity. Quantity
	 * uses the same format as toXml, so 1 becomes "1.00".
	 */
	public String toFollowOnXml()
	{
		// The pattern prints at least two and at most four decimals, with a leading minus for
		// negatives: 3.5 gives "3.50", 2.125 gives "2.125" and -4 gives "-4.00".
		DecimalFormat currency = new DecimalFormat("####0.00##;-####0.00##");
				
		StringBuffer s1;
		s1 = new StringBuffer("<FollowonItem>");
		s1.append("<Code>" + code + "</Code>");
		s1.append("<Description>" + description + "</Description>");
		s1.append("<Quantity>" + currency.format(quantity) + "</Quantity>");
		s1.append("</FollowonItem>\r\n");
		return s1.toString();		
	}	
	
	/**
	 * Writes the persisted fields as one Item element, using the tag names the tagged-text
	 * constructor reads. Money and quantity fields go through the decimal format, while booleans,
	 * ints and strings use Java's default text, so a null string field comes out as the text null.
	 */
	public String toXml()
	{
		DecimalFormat currency = new DecimalFormat("####0.00##;-####0.00##");
				
		StringBuffer s1;
		s1 = new StringBuffer("<Item>");
		s1.append("<Code>" + code + "</Code>");
		s1.append("<Name>" + name + "</Name>");
		s1.append("<Price>" + currency.format(price) + "</Price>");
		s1.append("<List>" + currency.format(list) + "</List>");
		s1.append("<AccountingCode>" + accountingCode + "</AccountingCode>");
		s1.append("<Description>" + description + "</Description>");
		s1.append("<AlternateDescription>" + alternateDescription + "</AlternateDescription>");
		s1.append("<Type>" + type + "</Type>");
		s1.append("<Price1>" + currency.format(price1) + "</Price1>");
		s1.append("<Price2>" + currency.format(price2) + "</Price2>");
		s1.append("<Price3>" + currency.format(price3) + "</Price3>");
		s1.append("<Price4>" + currency.format(price4) + "</Price4>");
		s1.append("<Price5>" + currency.format(price5) + "</Price5>");
		s1.append("<UOM>" + UOM + "</UOM>");
		s1.append("<SalesAccount>" + salesAccount + "</SalesAccount>");
		s1.append("<Cost>" + currency.format(cost) + "</Cost>");
		s1.append("<Taxable>" + taxable + "</Taxable>");
		s1.append("<Scale>" + scale + "</Scale>");
		s1.append("<Notes>" + notes + "</Notes>");
		s1.append("<NoDiscount>" + noDiscount + "</NoDiscount>");
		s1.append("<VatCode>" + vatCode + "</VatCode>");
		s1.append("<TrackAvailable>" + trackAvailable + "</TrackAvailable>");
		s1.append("<TrackAvailableOption>" + trackAvailableOption + "</TrackAvailableOption>");
		s1.append("<WarnAvailableNumber>" + warnAvailableNumber + "</WarnAvailableNumber>");
		s1.append("<Available>" + currency.format(available) + "</Available>");
		s1.append("<IsStock>" + isStock + "</IsStock>");
		s1.append("<ChoiceGroup>" + choiceGroup + "</ChoiceGroup>");
		s1.append("<Serialized>" + serialized + "</Serialized>");
		s1.append("<Imported>" + imported + "</Imported>");
		s1.append("<MasterItem>" + masterItem + "</MasterItem>");
		s1.append("<IsGroup>" + isGroup + "</IsGroup>");
		s1.append("<OperatorMessage>" + operatorMessage + "</OperatorMessage>");
		s1.append("<BarcodeCount>" + barcodeCount + "</BarcodeCount>");
		s1.append("<Inactive>" + inactive + "</Inactive>");
		s1.append("<Quantity>" + currency.format(quantity) + "</Quantity>");
		s1.append("<HasFollowOn>" + hasFollowOn + "</HasFollowOn>");
		s1.append("<HasSalePrice>" + hasSalePrice + "</HasSalePrice>");
		// A set timestamp is written through Timestamp.toString(), the form Timestamp.valueOf
		// accepts on the way back in.
		s1.append("<Updated>" + updated + "</Updated>");
		s1.append("<OnHand>" + currency.format(onHand) + "</OnHand>");
		s1.append("<OnHandInfo>" + onHandInfo + "</OnHandInfo>");
		s1.append("<Changed>" + changed + "</Changed>");
		s1.append("<IsBundle>" + isBundle + "</IsBundle>");
		s1.append("<IsGiftCardActivate>" + isGiftCardActivate + "</IsGiftCardActivate>");
		s1.append("<IsGiftCardIncrement>" + isGiftCardIncrement + "</IsGiftCardIncrement>");
		s1.append("<Location>" + location + "</Location>");
		s1.append("<InventoryAccount>" + inventoryAccount + "</InventoryAccount>");
		s1.append("<CogsAccount>" + cogsAccount + "</CogsAccount>");
		s1.append("<TaxType>" + taxType + "</TaxType>");
		s1.append("<IsAppetizer>" + isAppetizer + "</IsAppetizer>");
		s1.append("<OperatorMessageText>" + operatorMessageText + "</OperatorMessageText>");
		// s2 collects the nested SalePrice fragments. A null vector still produces an empty
		// SalePrices element, so the reader always finds the wrapper.
		StringBuilder s2 = new StringBuilder();
		
		if (salePrices != null)
		{
			int n = salePrices.size();
			int j;
			
			for (j = 0; j < n; j++)
			{
				SalePrice salePrice = (SalePrice)salePrices.get(j);
				s2.append(salePrice.toXml());
			}
		}
		
		s1.append("<SalePrices>" + s2.toString() + "</SalePrices>");
		// s2 is replaced so the detail item fragments don't follow the sale price fragments
		// already written.
		s2 = new StringBuilder();
		
		if (detailItems != null)
		{
			int n1 = detailItems.size();
			int j1 = 0;
			
			for (j1 = 0; j1 < n1; j1++)
			{
				ItemGroup detailItem = (ItemGroup)detailItems.get(j1);
				s2.append(detailItem.toXml());
			}
		}
		
		s1.append("<DetailItems>" + s2.toString() + "</DetailItems>");
		
		// The FollowOn element is written only when followOns exists. The reader sets hasFollowOn
		// from that presence, so the flag round-trips through the object and not through the
		// HasFollowOn tag.
		if (followOns != null)
		{
			s1.append("<FollowOn>" + followOns.toXml() + "</FollowOn>");		
		}
		
		// loyaltyCost is appended without the decimal format, through Double.toString, so 2 comes
		// out as "2.0".
		s1.append("<LoyaltyCost>" + loyaltyCost + "</LoyaltyCost>");
		s1.append("<NoPartialQuantity>" + noPartialQuantity + "</NoPartialQuantity>");
		s1.append("<EmbeddedBarcodePrice>" + embeddedBarcodePrice + "</EmbeddedBarcodePrice>");
		s1.append("<EmbeddedBarcodeQuantity>" + embeddedBarcodeQuantity + "</EmbeddedBarcodeQuantity>");
		s1.append("<ItemCategory>" + itemCategory + "</ItemCategory>");
		s1.append("    <NoSync>" + noSync + "</NoSync>\n");
		// lastChanged goes out as epoch milliseconds, the form the reader turns back into a
		// Timestamp, and is left out entirely when null.
		if (lastChanged != null)
			s1.append("<LastChanged>" + lastChanged.getTime() + "</LastChanged>\r\n");
		// The extended fragment is appended exactly as ItemExtended.toXml returns it; no wrapper
		// tag is added here.
		if (itemExtended != null)
		{
			s1.append(itemExtended.toXml());
		}		

		s1.append("<BarcodeTemplate>" + barcodeTemplate + "</BarcodeTemplate>");
		s1.append("<AccountingRef>" + accountingRef + "</AccountingRef>");
		s1.append("<UseTare>" + useTare + "</UseTare>");
		s1.append("<CourseName>" + courseName + "</CourseName>");
		s1.append("<ManufacturerPartNumber>" + manufacturerPartNumber + "</ManufacturerPartNumber>");
		s1.append("<AccountingClass>" + accountingClass + "</AccountingClass>");
		
		s1.append("</Item>\r\n");
				
		return s1.toString();
	}

	/**
	 * Writes a reduced Item element with seven fields. price1 is concatenated without the decimal
	 * format, so 10 comes out as "10.0" and 12.345 as "12.345".
	 */
	public String toReferenceDataXml()
	{
		StringBuffer s1;
		String x;
	
		s1 = new StringBuffer("<Item>");
		x = "<Code>" + code + "</Code>";
		s1.append(x);
		x = "<Name>" + name + "</Name>";
		s1.append(x);
		x = "<AccountingCode>" + accountingCode + "</AccountingCode>";
		s1.append(x);
		x = "<Description>" + description + "</Description>";
		s1.append(x);
		x = "<Type>" + type + "</Type>";
		s1.append(x);
		x = "<Price1>" + price1 + "</Price1>";
		s1.append(x);
		x = "<SalesAccount>" + salesAccount + "</SalesAccount>";
		s1.append(x);
		s1.append("</Item>\r\n");

		return s1.toString();
	}
	
	/**
	 * Writes a subset of the item for inventory counting, using the same tag names and decimal
	 * format as toXml for the fields it includes.
	 */
	public String toAccuCountXml()
	{
		DecimalFormat currency = new DecimalFormat("####0.00##;-####0.00##");
				
		StringBuffer s1;
		s1 = new StringBuffer("<Item>");
		s1.append("<Code>" + code + "</Code>");
		s1.append("<Name>" + name + "</Name>");
		s1.append("<Price>" + currency.format(price) + "</Price>");
		s1.append("<List>" + currency.format(list) + "</List>");
		s1.append("<Description>" + description + "</Description>");
		s1.append("<AccountingCode>" + accountingCode + "</AccountingCode>");
		s1.append("<Cost>" + currency.format(cost) + "</Cost>");
		s1.append("<Price1>" + currency.format(price1) + "</Price1>");
		s1.append("<Price2>" + currency.format(price2) + "</Price2>");
		s1.append("<Price3>" + currency.format(price3) + "</Price3>");
		s1.append("<Price4>" + currency.format(price4) + "</Price4>");
		s1.append("<Price5>" + currency.format(price5) + "</Price5>");
		s1.append("<OnHand>" + currency.format(onHand) + "</OnHand>");
		s1.append("<InventoryAccount>" + inventoryAccount + "</InventoryAccount>");
		s1.append("<ItemCategory>" + itemCategory + "</ItemCategory>");
		s1.append("<BarcodeTemplate>" + barcodeTemplate + "</BarcodeTemplate>");
		s1.append("</Item>\r\n");
		return s1.toString();
	}		
	
	/**
	 * Two items are equal when their codes match ignoring case; no other field is compared.
	 */
	@Override
	public boolean equals(Object other)
	{
		Item item = (Item)other;
		if (item.code.compareToIgnoreCase(code) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Uses Utility.hashIgnoreCase on code, the only field equals compares, so the hash rests on
	 * the same value as equality.
	 */
	@Override
	public int hashCode()
	{
		return Utility.hashIgnoreCase(code);
	}

	/**
	 * Produces the JSON shape the JSONString constructor reads. The keys "id", "itemTypeName",
	 * "altDescription", "category", "priceLevel1" to "priceLevel5" and "allowDiscount" must stay
	 * matched with it. The type is also written under "type".
	 */
	public JSONObject toJson()
	{
		JSONObject object = new JSONObject();
		DecimalFormat currency = new DecimalFormat("####0.00##;-####0.00##");
		
		try
		{
			object.put("id", code);
			object.put("description", description);
			object.put("type", type);
			object.put("itemTypeName", type);
			object.put("price", price);
			object.put("accountingCode", accountingCode);
			object.put("priceLevel1", price1);
			object.put("priceLevel2", price2);
			object.put("priceLevel3", price3);
			object.put("priceLevel4", price4);
			object.put("priceLevel5", price5);
			object.put("cost", cost);
			object.put("choiceGroup", choiceGroup);
			object.put("altDescription", alternateDescription);
			object.put("category", itemCategory);
			object.put("salesAccount", salesAccount);
			// The inverse of noDiscount, the positive form the JSONString constructor expects.
			object.put("allowDiscount", !noDiscount);
			object.put("isStock", isStock);
			object.put("inactive", inactive);
			object.put("scale", scale);
			object.put("serialized", serialized);
			object.put("noPartialQuantity", noPartialQuantity);
			object.put("quantity", quantity);
			object.put("taxable", taxable);
			object.put("onHand", onHand);
			object.put("trackAvailableOption", trackAvailableOption);
			object.put("warnAvailableNumber", warnAvailableNumber);

			// available is written as formatted text, so 7 becomes the string "7.00", while the
			// other numeric fields go in as JSON numbers.
			object.put("available", currency.format(available));
			
			object.put("taxType", taxType);
			object.put("menuPage", menuPage);
			object.put("vatCode", vatCode);
			object.put("isGroup", isGroup);
			object.put("barcodeCount", barcodeCount);
			object.put("accountingRef", accountingRef);
			object.put("useTare", useTare);
			object.put("courseName", courseName);
			object.put("manufacturerPartNumber", manufacturerPartNumber);
			// The itemExtended key is added only when extended data exists. The JSONString
			// constructor treats its absence as no extended data.
			if (itemExtended != null)
				object.put("itemExtended", itemExtended.toJson());
			object.put("accountingClass", accountingClass);
			
		}
		catch (JSONException js)
		{
			// keys are fixed strings; nothing to handle
		}		
		
		return object;
	}
}
