/*
 * Serialises one transaction line, with any group members nested inside it, into the XML fragment
 * that QboRefundReceipt.toXml appends for each of its invoice lines.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.Vector;

public class QboLine {
	public String description;
	public double amount;
	public String detailType;
	public String itemRef;
	public double unitPrice;
	public double qty;
	public String taxCodeRef;
	public boolean taxInclusive;
	public double taxInclusiveAmt;
	public String classRef;
	public boolean taxable;
	/**
	 * Holds QboLine objects only, since each is cast on use; their XML is placed inside this
	 * line's detail element.
	 */
	public Vector groupLines;

	public QboLine() {
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append ("<Line>");
		sb.append ("<Description>" + Utility.encodeString(this.description) + "</Description>");
		sb.append("<Amount>" + this.amount + "</Amount>");
		sb.append ("<DetailType>" + this.detailType + "</DetailType>");
		// detailType serves twice, as the DetailType value and as the name of the wrapping
		// element, so it has to be a valid element name.
		sb.append ("<" + this.detailType + ">");
		// A detail type containing GroupLineDetail refers to the item as GroupItemRef; any other
		// type uses ItemRef.
		if (this.detailType != null && this.detailType.contains("GroupLineDetail")) {
			sb.append("<GroupItemRef>" + this.itemRef + "</GroupItemRef>");
		} else {
			sb.append("<ItemRef>" + this.itemRef + "</ItemRef>");
		}
		sb.append("<UnitPrice>" + this.unitPrice + "</UnitPrice>");
		sb.append("<Qty>" + this.qty + "</Qty>");
		if ((this.classRef != null) && !this.classRef.isEmpty())
			sb.append("<ClassRef>" + this.classRef + "</ClassRef>");
		// An explicit taxCodeRef takes precedence, and TaxInclusiveAmt is added only when
		// taxInclusive is set. Otherwise the code falls back to TAX or NON from taxable, so every
		// line carries a tax code; for example, an empty taxCodeRef with taxable false gives a
		// TaxCodeRef of NON.
		if ((this.taxCodeRef != null) && !this.taxCodeRef.isEmpty()) {
			sb.append("<TaxCodeRef>" + this.taxCodeRef + "</TaxCodeRef>");
			if (this.taxInclusive)
				sb.append("<TaxInclusiveAmt>" + this.taxInclusiveAmt + "</TaxInclusiveAmt>");
		} else {
			if (this.taxable)
				sb.append("<TaxCodeRef>TAX</TaxCodeRef>");
			else
				sb.append("<TaxCodeRef>NON</TaxCodeRef>");
		}

		// Group members are serialised recursively and appear before this line's detail element
		// closes.
		if (this.groupLines != null) {
			for (int i=0, n=this.groupLines.size(); i<n; i++) {
				QboLine gl = (QboLine) this.groupLines.get(i);
				sb.append(gl.toXml());
			}
		}
		sb.append ("</" + this.detailType + ">");
		sb.append ("</Line>");
		
		return (sb.toString());
	}
}
