/*
 * Describes a two-line journal entry, one debit and one credit, in public fields and serialises it
 * with toXml; the string constructor only picks up the id from a response. toXml writes the debit
 * line first and then a credit line of the same shape, and it replaces a null transactionDate with
 * the current date by storing it in the field.
 */
package ObroTro;

import MilaRa.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QboJournalEntry {
	public String debitAccountRef;
	public String debitAccountName;
	public String debitCustomerRef;
	public String debitCustomerName;
	public double debitAmount;
	public String debitDescription;
	public String creditAccountRef;
	public String creditAccountName;
	public String creditCustomerRef;
	public String creditCustomerName;
	public double creditAmount;
	public String creditDescription;
	public Date transactionDate;
	public String id;

	public QboJournalEntry() {
	}

	/**
	 * Only Id is read, which is enough to refer to an entry once it exists; every other field
	 * stays at its default.
	 */
	public QboJournalEntry(String xml) {
		this.id = Utility.getElement("Id", xml);
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<JournalEntry xmlns=\"http://schema.intuit.com/finance/v3\" domain=\"QBO\">");
		// This pattern formats in the JVM's default time zone, unlike the UTC formatting in
		// QboItem, so TxnDate is the local calendar day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (this.transactionDate == null)
			this.transactionDate = new Date();
		sb.append("<TxnDate>" + sdf.format(this.transactionDate) + "</TxnDate>");

		// Every entry is sent as a non-adjusting entry; no field controls this.
		sb.append("<Adjustment>false</Adjustment>");
		sb.append("<Line>");
		sb.append("<Description>" + Utility.encodeString(this.debitDescription) + "</Description>");
		sb.append("<Amount>" + this.debitAmount + "</Amount>");
		sb.append("<DetailType>JournalEntryLineDetail</DetailType>");
		sb.append("<JournalEntryLineDetail>");
		// The name attribute is added only when a name is set; otherwise the bare account id is
		// sent. The id itself is never encoded.
		if (this.debitAccountName != null && !this.debitAccountName.isEmpty())
			sb.append("<AccountRef name=\"" + Utility.encodeString(this.debitAccountName) + "\">" + this.debitAccountRef + "</AccountRef>");
		else
			sb.append("<AccountRef>" + this.debitAccountRef + "</AccountRef>");
		// The customer entity depends on the name, so a debitCustomerRef without a
		// debitCustomerName is not sent.
		if (this.debitCustomerName != null && !this.debitCustomerName.isEmpty()) {
			sb.append("<Entity>");
			sb.append("<EntityRef name=\"" + Utility.encodeString(this.debitCustomerName) + "\">" + this.debitCustomerRef + "</EntityRef>");
			sb.append("<Type>Customer</Type>");
			sb.append("</Entity>");
		}
		sb.append("<PostingType>Debit</PostingType>");
		sb.append("</JournalEntryLineDetail>");
		sb.append("</Line>");

		// The credit line mirrors the debit line field for field, and both amounts are written
		// exactly as set.
		sb.append("<Line>");
		sb.append("<Description>" + Utility.encodeString(this.creditDescription) + "</Description>");
		sb.append("<Amount>" + this.creditAmount + "</Amount>");
		sb.append("<DetailType>JournalEntryLineDetail</DetailType>");
		sb.append("<JournalEntryLineDetail>");
		if (this.creditAccountName != null && !this.creditAccountName.isEmpty())
			sb.append("<AccountRef name=\"" + Utility.encodeString(this.creditAccountName) + "\">" + this.creditAccountRef + "</AccountRef>");
		else
			sb.append("<AccountRef>" + this.creditAccountRef + "</AccountRef>");
		if (this.creditCustomerName != null && !this.creditCustomerName.isEmpty()) {
			sb.append("<Entity>");
			sb.append("<EntityRef name=\"" + Utility.encodeString(this.creditCustomerName) + "\">" + this.creditCustomerRef + "</EntityRef>");
			sb.append("<Type>Customer</Type>");
			sb.append("</Entity>");
		}
		sb.append("<PostingType>Credit</PostingType>");
		sb.append("</JournalEntryLineDetail>");
		sb.append("</Line>");

		sb.append("</JournalEntry>");

		return (sb.toString());
	}
}
