/*
 * Collects a refund receipt's header, item lines and tax lines and serialises them into one
 * request body; the string constructor reads back only the id, document number, customer and date.
 * toXml appends each QboLine in invoiceLines and each QboTaxLine in taxLines in list order. It
 * also fills any null transaction, ship or due date with the current date and stores it back into
 * the field.
 */
package ObroTro;

import MilaRa.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class QboRefundReceipt {
	/**
	 * Both vectors start empty and are filled by callers; each element must match the type toXml
	 * casts it to, QboTaxLine here and QboLine in invoiceLines, or serialisation throws a
	 * ClassCastException.
	 */
	public Vector taxLines = new Vector();
	public Vector invoiceLines = new Vector();

	public String id;
	public Date transactionDate;
	public String docNumber;
	public String customerRef;
	public Date shipDate;
	public Date dueDate;
	public String classRef;
	public String taxCodeRef;
	public boolean taxIncluded;
	public double totalTax;
	public String depositToAccountRef;
	public String paymentMethodRef;
	public String privateNote;
	public String memo;
	public String address1;
	public String address2;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String addressId;

	public QboRefundReceipt() {
	}

	public QboRefundReceipt(String xml) {
		this.id = Utility.getElement("Id", xml);
		this.docNumber = Utility.getElement("DocNumber", xml);
		this.customerRef = Utility.getElement("CustomerRef", xml);
		String txnDate = Utility.getElement("TxnDate", xml);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			this.transactionDate = sdf.parse(txnDate);
		} catch (Exception e) {
			this.transactionDate = null;
		}
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		// The root is marked sparse=false, unlike the sparse item body.
		sb.append("<RefundReceipt xmlns=\"http://schema.intuit.com/finance/v3\" domain=\"QBO\" sparse=\"false\">");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// DocNumber and PrivateNote are written whether or not they are set.
		sb.append("<DocNumber>" + Utility.encodeString(this.docNumber) + "</DocNumber>");
		sb.append("<PrivateNote>" + Utility.encodeString(this.privateNote) + "</PrivateNote>");
		if (this.transactionDate == null)
			this.transactionDate = new Date();
		sb.append("<TxnDate>" + sdf.format(this.transactionDate) + "</TxnDate>");

		if (this.shipDate == null)
			this.shipDate = new Date();
		sb.append("<ShipDate>" + sdf.format(this.shipDate) + "</ShipDate>");

		if (this.dueDate == null)
			this.dueDate = new Date();
		sb.append("<DueDate>" + sdf.format(this.dueDate) + "</DueDate>");

		if ((this.classRef != null) && !this.classRef.isEmpty())
			sb.append("<ClassRef>" + this.classRef + "</ClassRef>");

		// Item lines come before TxnTaxDetail, and inside it the tax-line entries follow
		// TxnTaxCodeRef and TotalTax.
		int numElements = this.invoiceLines.size();
		for (int i = 0; i < numElements; i++) {
			QboLine line = (QboLine) this.invoiceLines.get(i);
			sb.append(line.toXml());
		}

		sb.append("<TxnTaxDetail>");
		// totalTax is sent as set; it is not summed from taxLines here.
		sb.append("<TxnTaxCodeRef>" + this.taxCodeRef + "</TxnTaxCodeRef>");
		sb.append("<TotalTax>" + this.totalTax + "</TotalTax>");

		numElements = this.taxLines.size();
		for (int i = 0; i < numElements; i++) {
			QboTaxLine line = (QboTaxLine) this.taxLines.get(i);
			sb.append(line.toXml());
		}
		sb.append("</TxnTaxDetail>");
		sb.append("<CustomerRef>" + this.customerRef + "</CustomerRef>");
		sb.append("<CustomerMemo>" + Utility.encodeString(this.memo) + "</CustomerMemo>");
		// The shipping address is written only when address1 is non-empty; the other address parts
		// then go out even if they are empty.
		if ((this.address1 != null) && !this.address1.isEmpty()) {
			sb.append("<ShipAddr>");
			sb.append("<Line1>" + Utility.encodeString(this.address1) + "</Line1>");
			sb.append("<Line2>" + Utility.encodeString(this.address2) + "</Line2>");
			sb.append("<City>" + Utility.encodeString(this.city) + "</City>");
			sb.append("<CountrySubDivisionCode>" + Utility.encodeString(this.state) + "</CountrySubDivisionCode>");
			sb.append("<PostalCode>" + Utility.encodeString(this.zip) + "</PostalCode>");
			sb.append("</ShipAddr>");
		}
		sb.append("<PaymentMethodRef>" + this.paymentMethodRef + "</PaymentMethodRef>");
		sb.append("<DepositToAccountRef>" + this.depositToAccountRef + "</DepositToAccountRef>");
		// taxIncluded chooses between TaxInclusive and TaxExcluded, so one of the two is always
		// sent.
		if (this.taxIncluded)
			sb.append("<GlobalTaxCalculation>TaxInclusive</GlobalTaxCalculation>");
		else
			sb.append("<GlobalTaxCalculation>TaxExcluded</GlobalTaxCalculation>");
		sb.append("</RefundReceipt>");

		return (sb.toString());
	}
}
