/*
 * Holds one item record in public fields and converts it both ways with the service's XML. The
 * string constructor pulls each field out of a response document through Utility lookups, and
 * toXml builds a request body for creating or updating the item. Each account, tax-code, parent
 * and class reference is kept as a pair: the id from the element text and the display name from
 * its name attribute. toXml writes a reference back only when both halves are present. toXml also
 * changes state: when invStartDate is unset it stores the current time there, so later calls reuse
 * that value.
 */
package ObroTro;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class QboItem {
	// Item fields.
	public double qtyOnHand;
	/**
	 * Each ...Ref field holds the id text of a reference element, and the matching plain-named
	 * field holds that element's name attribute; for example, expenseRef and expenseAccount both
	 * come from one ExpenseAccountRef element.
	 */
	public String expenseRef;
	public String expenseAccount;
	public String salesTaxCodeRef;
	public String salesTaxCode;
	public String parentRef;
	public String parentName;
	public String assetRef;
	public String assetAccount;
	public String itemClassRef;
	public String itemClass;

	// Item fields.
	public String id;
	/**
	 * Sent back only by toXml(true), together with id.
	 */
	public int syncToken;
	public boolean active;
	public boolean taxable;
	public String name;
	public String fullyQualifiedName;
	public String sku;
	public String type;
	public String purchaseDesc;
	public double purchaseCost;
	public String description;
	public double unitPrice;
	public boolean trackQtyOnHand;
	public boolean salesTaxIncluded;
	public boolean subItem;
	public String incomeRef;
	public String incomeAccount;
	public String cogsRef;
	public String cogsAccount;
	/**
	 * Never read by the string constructor, so an item built from XML starts with this null and
	 * takes the time of its first toXml call.
	 */
	public Timestamp invStartDate;

	/**
	 * Leaves every field at its Java default, so callers set fields before toXml; unset numbers go
	 * out as 0.0 and unset strings are still passed to encodeString.
	 */
	public QboItem() {
	}

	/**
	 * Fills every field except invStartDate from one response string; the reference pairs below
	 * use the three-argument getElement, whose table the code then reads for a "name" entry.
	 */
	public QboItem(String xml) {
		this.id = Utility.getElement("Id", xml);
		this.syncToken = Utility.getIntElement("SyncToken", xml);
		this.active = Utility.getBooleanElement("Active", xml);
		this.taxable = Utility.getBooleanElement("Taxable", xml);
		this.name = Utility.getElement("Name", xml);
		this.fullyQualifiedName = Utility.getElement("FullyQualifiedName", xml);
		this.sku = Utility.getElement("Sku", xml);
		this.type = Utility.getElement("Type", xml);
		this.purchaseDesc = Utility.getElement("PurchaseDesc", xml);
		this.purchaseCost = Utility.getDoubleElement("PurchaseCost", xml);
		this.description = Utility.getElement("Description", xml);
		this.unitPrice = Utility.getDoubleElement("UnitPrice", xml);
		this.trackQtyOnHand = Utility.getBooleanElement("TrackQtyOnHand", xml);
		this.qtyOnHand = Utility.getDoubleElement("QtyOnHand", xml);
		this.taxable = Utility.getBooleanElement("Taxable", xml);
		this.salesTaxIncluded = Utility.getBooleanElement("SalesTaxIncluded", xml);
		this.subItem = Utility.getBooleanElement("SubItem", xml);

		// A separate table per reference keeps each name lookup tied to its own element; the name
		// then passes through removeDoubleQuotes before it is stored.
		Hashtable parentRefAttribs = new Hashtable();
		this.parentRef = Utility.getElement("ParentRef", xml, parentRefAttribs);
		this.parentName = (String) parentRefAttribs.get("name");
		this.parentName = Utility.removeDoubleQuotes(parentName);

		Hashtable salesTaxCodeRefAttribs  = new Hashtable();
		this.salesTaxCodeRef = Utility.getElement("SalesTaxCodeRef", xml, salesTaxCodeRefAttribs);
		this.salesTaxCode = (String) salesTaxCodeRefAttribs.get("name");
		this.salesTaxCode = Utility.removeDoubleQuotes(this.salesTaxCode);

		Hashtable incomeRefAttribs  = new Hashtable();
		this.incomeRef = Utility.getElement("IncomeAccountRef", xml, incomeRefAttribs);
		this.incomeAccount = (String) incomeRefAttribs.get("name");
		this.incomeAccount = Utility.removeDoubleQuotes(this.incomeAccount);
		Hashtable assetRefAttribs  = new Hashtable();
		this.assetRef = Utility.getElement("AssetAccountRef", xml, assetRefAttribs);
		this.assetAccount = (String) assetRefAttribs.get("name");
		this.assetAccount = Utility.removeDoubleQuotes(this.assetAccount);

		Hashtable cogsRefAttribs  = new Hashtable();
		this.cogsRef = Utility.getElement("COGSAccountRef", xml, cogsRefAttribs);
		this.cogsAccount = (String) cogsRefAttribs.get("name");
		this.cogsAccount = Utility.removeDoubleQuotes(this.cogsAccount);

		Hashtable expenseRefAttribs  = new Hashtable();
		this.expenseRef = Utility.getElement("ExpenseAccountRef", xml, expenseRefAttribs);
		this.expenseAccount = (String) expenseRefAttribs.get("name");
		this.expenseAccount = Utility.removeDoubleQuotes(this.expenseAccount);

		Hashtable itemClassRefAttribs  = new Hashtable();
		this.itemClassRef = Utility.getElement("ClassRef", xml, itemClassRefAttribs);
		this.itemClass = (String) itemClassRefAttribs.get("name");
		this.itemClass = Utility.removeDoubleQuotes(this.itemClass);
	}

	public String toXml() {
		return toXml(false);
	}

	/**
	 * Builds the body in a fixed element order, with the root marked sparse; isUpdate adds Id and
	 * SyncToken right after the opening tag, and a create request leaves them out.
	 */
	public String toXml(boolean isUpdate) {
		StringBuilder sb = new StringBuilder();
		sb.append("<Item xmlns=\"http://schema.intuit.com/finance/v3\" domain=\"QBO\" sparse=\"true\">");

		if (isUpdate) {
			sb.append("<Id>" + this.id + "</Id>");
			sb.append("<SyncToken>" + this.syncToken + "</SyncToken>");
		}

		sb.append("<Active>" + this.active + "</Active>");
		sb.append("<Taxable>" + this.taxable + "</Taxable>");
		// The item's own name is sent as Name; fullyQualifiedName (a sub-item's "Parent:Child") is
		// only read. Text fields go through encodeString, while ids and numbers are written as
		// they are.
		sb.append("<Name>" + Utility.encodeString(this.name) + "</Name>");
		sb.append("<Sku>" + Utility.encodeString(this.sku) + "</Sku>");
		sb.append("<Type>" + Utility.encodeString(this.type) + "</Type>");
		sb.append("<PurchaseDesc>" + Utility.encodeString(this.purchaseDesc) + "</PurchaseDesc>");
		sb.append("<PurchaseCost>" + this.purchaseCost + "</PurchaseCost>");
		sb.append("<Description>" + Utility.encodeString(this.description) + "</Description>");
		sb.append("<UnitPrice>" + this.unitPrice + "</UnitPrice>");
		sb.append("<TrackQtyOnHand>" + this.trackQtyOnHand + "</TrackQtyOnHand>");
		// QtyOnHand is sent whatever trackQtyOnHand holds.
		sb.append("<QtyOnHand>" + this.qtyOnHand + "</QtyOnHand>");
		sb.append("<SubItem>" + this.subItem + "</SubItem>");
		// Each optional reference needs both a non-empty name and a non-empty id; if either is
		// missing the whole element is dropped. Only the name attribute goes through encodeString,
		// and the id text is written as it is.
		if ((this.parentName != null && !this.parentName.isEmpty()) && (this.parentRef != null && !this.parentRef.isEmpty()))
			sb.append("<ParentRef name=\"" + Utility.encodeString(this.parentName) + "\">" + this.parentRef + "</ParentRef>");
		// The name in salesTaxCode, not salesTaxCodeRef, decides the tax block. With a code,
		// SalesTaxIncluded is written only when true, followed by the reference; without one,
		// SalesTaxIncluded is sent as false and no reference is written, so a stored true is not
		// sent.
		if ((this.salesTaxCode != null && !this.salesTaxCode.isEmpty())) {
			if (this.salesTaxIncluded)
				sb.append("<SalesTaxIncluded>" + this.salesTaxIncluded + "</SalesTaxIncluded>");
			sb.append("<SalesTaxCodeRef name=\"" + Utility.encodeString(this.salesTaxCode) + "\">" + this.salesTaxCodeRef + "</SalesTaxCodeRef>");
		} else {
			sb.append("<SalesTaxIncluded>false</SalesTaxIncluded>");
		}
		if ((this.incomeAccount != null && !this.incomeAccount.isEmpty()) && (this.incomeRef != null && !this.incomeRef.isEmpty()))
			sb.append("<IncomeAccountRef name=\"" + Utility.encodeString(this.incomeAccount) + "\">" + this.incomeRef + "</IncomeAccountRef>");

		if ((this.assetAccount != null && !this.assetAccount.isEmpty()) && (this.assetRef != null && !this.assetRef.isEmpty()))
			sb.append("<AssetAccountRef name=\"" + Utility.encodeString(this.assetAccount) + "\">" + this.assetRef + "</AssetAccountRef>");

		if ((this.cogsAccount != null && !this.cogsAccount.isEmpty()) && (this.cogsRef != null && !this.cogsRef.isEmpty()))
			sb.append("<COGSAccountRef name=\"" + Utility.encodeString(this.cogsAccount) + "\">" + this.cogsRef + "</COGSAccountRef>");

		if ((this.expenseAccount != null && !this.expenseAccount.isEmpty()) && (this.expenseRef != null && !this.expenseRef.isEmpty()))
			sb.append("<ExpenseAccountRef name=\"" + Utility.encodeString(this.expenseAccount) + "\">" + this.expenseRef + "</ExpenseAccountRef>");

		if ((this.itemClass != null && !this.itemClass.isEmpty()) && (this.itemClassRef != null && !this.itemClassRef.isEmpty()))
			sb.append("<ClassRef name=\"" + Utility.encodeString(this.itemClass) + "\">" + this.itemClassRef + "</ClassRef>");

		// The trailing Z is literal text, and the time is formatted in UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");
		// The SSSS pattern pads milliseconds to four digits, so 45 ms is written as .0045, not
		// .045.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
  		// The default is stored in the field as well as written, so repeated toXml calls on the
  		// same object send the same start date.
  		if (this.invStartDate == null)
  			this.invStartDate = new Timestamp((new Date().getTime()));
  		sb.append("<InvStartDate>" + sdf.format(this.invStartDate) + "</InvStartDate>");

		sb.append("</Item>");

		return (sb.toString());
	}
}
