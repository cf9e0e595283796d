/*
 * Models a customer payment and renders it as a request body; the string constructor reads back
 * only the document number, the customer and the date. toXml writes the header fields, then picks
 * one of two line layouts from paymentAmount and changeAmount. It also stores the current date in
 * transactionDate when that is null. totalAmount is sent as set and is not computed from the line
 * amounts.
 */
package ObroTro;

import MilaRa.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QboPayment {
	public String paymentRef;
	public Date transactionDate;
	public String customerRef;
	public String paymentMethodRef;
	public String depositToAccountRef;
	public double totalAmount;
	/**
	 * Together with changeAmount this chooses the line layout in toXml, where zero counts as
	 * absent.
	 */
	public double paymentAmount;
	public double changeAmount;
	/**
	 * Sent as PaymentRefNum but read from DocNumber by the string constructor.
	 */
	public String docNumber;
	public String privateNote;
	public String linkedInvoiceRef;
	public String linkedCreditMemoRef;
	public String linkedJournalRef;
	
	public QboPayment() {
	}
	
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Payment xmlns=\"http://schema.intuit.com/finance/v3\" domain=\"QBO\">");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (this.transactionDate == null)
			this.transactionDate = new Date();
		sb.append("<TxnDate>" + sdf.format(this.transactionDate) + "</TxnDate>");
		sb.append("<PaymentMethodRef>" + this.paymentMethodRef + "</PaymentMethodRef>");
		if ((this.customerRef != null) && !this.customerRef.isEmpty())
			sb.append("<CustomerRef>" + this.customerRef + "</CustomerRef>");
		sb.append("<TotalAmt>" + this.totalAmount + "</TotalAmt>");
		if ((this.docNumber != null) && !this.docNumber.isEmpty())
			sb.append("<PaymentRefNum>" + Utility.encodeString(this.docNumber) + "</PaymentRefNum>");
		if ((this.privateNote != null) && !this.privateNote.isEmpty())
			sb.append("<PrivateNote>" + Utility.encodeString(this.privateNote) + "</PrivateNote>");
		sb.append("<DepositToAccountRef>" + this.depositToAccountRef + "</DepositToAccountRef>");

		// Invoice payment with change to credit memo
		boolean isInvoiceCredit = ((this.paymentAmount != 0) && (this.changeAmount != 0)) ? true : false;
		// When both amounts are non-zero the payment is split into one line for paymentAmount
		// linked to the invoice and one for changeAmount linked to the credit memo; for example,
		// 50 and 5 give lines of 50 and 5. A line whose reference is empty is still written, just
		// without a LinkedTxn.
		if (isInvoiceCredit) {
			StringBuilder lineSb = new StringBuilder();
			lineSb.append("<Line>");
			lineSb.append("<Amount>" + this.paymentAmount + "</Amount>");
			if ((this.linkedInvoiceRef != null) && !this.linkedInvoiceRef.isEmpty()) {
				lineSb.append("<LinkedTxn>");
				lineSb.append("<TxnId>" + this.linkedInvoiceRef + "</TxnId>");
				lineSb.append("<TxnType>Invoice</TxnType>");
				lineSb.append("</LinkedTxn>");
			}
			lineSb.append("</Line>");
			
			lineSb.append("<Line>");
			lineSb.append("<Amount>" + this.changeAmount + "</Amount>");
			if ((this.linkedCreditMemoRef != null) && !this.linkedCreditMemoRef.isEmpty()) {
				lineSb.append("<LinkedTxn>");
				lineSb.append("<TxnId>" + this.linkedCreditMemoRef + "</TxnId>");
				lineSb.append("<TxnType>CreditMemo</TxnType>");
				lineSb.append("</LinkedTxn>");
			}
			lineSb.append("</Line>");
			sb.append(lineSb);
		}
		
		// Cash payment for invoice.
		if (!isInvoiceCredit && (this.paymentAmount != 0)) {
			// Without change, a non-zero paymentAmount gives a single line that may link the
			// journal entry, invoice and credit memo, in that order; a zero paymentAmount writes
			// no Line at all, even if changeAmount is set.
			StringBuilder lineSb = new StringBuilder();
			lineSb.append("<Line>");
			lineSb.append("<Amount>" + this.paymentAmount + "</Amount>");
			if ((this.linkedJournalRef != null) && !this.linkedJournalRef.isEmpty()) {
				lineSb.append("<LinkedTxn>");
				lineSb.append("<TxnId>" + this.linkedJournalRef + "</TxnId>");
				lineSb.append("<TxnType>JournalEntry</TxnType>");
				lineSb.append("</LinkedTxn>");
			}
			if ((this.linkedInvoiceRef != null) && !this.linkedInvoiceRef.isEmpty()) {
				lineSb.append("<LinkedTxn>");
				lineSb.append("<TxnId>" + this.linkedInvoiceRef + "</TxnId>");
				lineSb.append("<TxnType>Invoice</TxnType>");
				lineSb.append("</LinkedTxn>");
			}
			if ((this.linkedCreditMemoRef != null) && !this.linkedCreditMemoRef.isEmpty()) {
				lineSb.append("<LinkedTxn>");
				lineSb.append("<TxnId>" + this.linkedCreditMemoRef + "</TxnId>");
				lineSb.append("<TxnType>CreditMemo</TxnType>");
				lineSb.append("</LinkedTxn>");
			}
			lineSb.append("</Line>");
			sb.append(lineSb);
		}
		
		sb.append("</Payment>");

		return(sb.toString());
	}
	
	/**
	 * Reads only DocNumber, CustomerRef and TxnDate; every other field keeps its default.
	 */
	public QboPayment(String xml) {
		this.docNumber = Utility.getElement("DocNumber", xml);
		this.customerRef = Utility.getElement("CustomerRef", xml);
		String txnDate = Utility.getElement("TxnDate", xml);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Any exception from parsing, such as an unreadable TxnDate, leaves transactionDate null,
		// and toXml later replaces it with the current date.
		try {
			this.transactionDate = sdf.parse(txnDate);
		} catch (Exception e) {
			this.transactionDate = null;
		}
	}
}
