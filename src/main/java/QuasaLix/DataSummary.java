/*
 * Builds a sales summary from five keyed tables of records (items, voids, tenders, taxes and VAT
 * taxes) and a set of scalar totals. The XML constructor finds each section, splits it into
 * Summary or VatSummary fragments and hands each fragment to SummaryData or VatSummaryData, then
 * reads the totals by element name. toXml and toJson walk the same tables and totals back out and
 * delegate each record to its own toXml or toJson. All fields are public, so callers may also fill
 * or adjust them directly before serialising.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSummary {
	/**
	 * Keyed by each SummaryData's name, and the other tables follow the same rule, except that
	 * vatTaxes uses vatCode. A repeated key replaces the earlier record, so only the last record
	 * read with that key survives.
	 */
	public Hashtable items = new Hashtable();
	public Hashtable tenders = new Hashtable();
	public Hashtable taxes = new Hashtable();
	public Hashtable voids = new Hashtable();
	public Hashtable vatTaxes = new Hashtable();
	public int guestCount = 0;
	public double itemQuantityTotal = 0.0;
	public double itemTotal = 0.0;
	public double tenderingTotal = 0.0;
	public double taxTotal = 0.0;
	public double vat1Tax = 0.0;
	public double vat2Tax = 0.0;
	public double voidQuantityTotal = 0.0;
	public double voidTotal = 0.0;
	public double tipsTotal = 0.0;
	public double tipsPaid = 0.0;
	public double netCash = 0.0;
	public double autoGratuity = 0.0;
	public double reportTaxable = 0.0;
	public double reportNontaxable = 0.0;
	public double customerPayments = 0.0;
	public double compTotal = 0.0;
	public double payoutsTotal = 0.0;
	/**
	 * salesDiscountTotal and priceChangeTotal are not read by the XML constructor and not written
	 * by toXml. Only toJson emits them, so they stay 0.0 unless a caller sets them.
	 */
	public double salesDiscountTotal = 0.0;
	public double priceChangeTotal = 0.0;


	/**
	 * Each section is located with getElement and split into fragments with getElementList. The
	 * totals, by contrast, are looked up directly in the whole xml string, not inside any section.
	 */
	public DataSummary(String xml) {
		Vector dataList;
		int i, dataListSize;
		String tmpXml;
		SummaryData datum;
		VatSummaryData vatDatum;

		// Process Items
		dataList = Utility.getElementList("Summary", Utility.getElement("Items", xml));
		// A null list means the section yielded nothing, so the table stays empty instead of the
		// loop calling size() on null.
		if (dataList != null) {
			dataListSize = dataList.size();
			for (i = 0; i < dataListSize; i++) {     
				tmpXml = (String)dataList.get(i);
				datum = new SummaryData(tmpXml);
				items.put(datum.name, datum);
			}
		}

		// Process Voids
		dataList = Utility.getElementList("Summary", Utility.getElement("Voids", xml));
		if (dataList != null) {
			dataListSize = dataList.size();
			for (i = 0; i < dataListSize; i++) {     
				tmpXml = (String)dataList.get(i);
				datum = new SummaryData(tmpXml);
				voids.put(datum.name, datum);
			}
		}

		// Process Tenders
		dataList = Utility.getElementList("Summary", Utility.getElement("Tenders", xml));
		if (dataList != null) {
			dataListSize = dataList.size();
			for (i = 0; i < dataListSize; i++) {
				tmpXml = (String)dataList.get(i);
				datum = new SummaryData(tmpXml);
				tenders. put(datum.name, datum);
			}			
		}

		// Process Taxes
		dataList = Utility.getElementList("Summary", Utility.getElement("Taxes", xml));
		if (dataList != null) {
			dataListSize = dataList.size();
			for (i = 0; i < dataListSize; i++) {
				tmpXml = (String)dataList.get(i);
				datum = new SummaryData(tmpXml);
				taxes.put(datum.name, datum);
			}
		}

		// Process Vat Taxes
		dataList = Utility.getElementList("VatSummary", Utility.getElement("VatTaxes", xml));
		if (dataList != null) {  
			dataListSize = dataList.size();
			for (i = 0; i < dataListSize; i++) {
				tmpXml = (String)dataList.get(i);
				vatDatum = new VatSummaryData(tmpXml);
				vatTaxes.put(vatDatum.vatCode, vatDatum);
			}
		}


		// Special Processing
		this.guestCount = Utility.getIntElement("GuestCount",xml);    
		this.itemQuantityTotal = Utility.getDoubleElement("ItemQuantityTotal",xml); 
		this.itemTotal = Utility.getDoubleElement("ItemTotal",xml); 
		this.tenderingTotal = Utility.getDoubleElement("TenderingTotal",xml);    
		this.taxTotal = Utility.getDoubleElement("TaxTotal",xml);    
		this.vat1Tax = Utility.getDoubleElement("Vat1Tax",xml);    
		this.vat2Tax = Utility.getDoubleElement("Vat2Tax",xml);
		this.voidQuantityTotal = Utility.getDoubleElement("VoidQuantityTotal",xml);
		this.voidTotal = Utility.getDoubleElement("VoidTotal",xml);
		this.tipsTotal = Utility.getDoubleElement("TipsTotal",xml);
		this.tipsPaid = Utility.getDoubleElement("TipsPaid",xml);    
		this.netCash = Utility.getDoubleElement("NetCash",xml);    
		this.autoGratuity = Utility.getDoubleElement("AutoGratuity",xml);    
		this.reportTaxable = Utility.getDoubleElement("ReportTaxable",xml);
		this.reportNontaxable = Utility.getDoubleElement("ReportNontaxable",xml);
		this.customerPayments = Utility.getDoubleElement("CustomerPayments",xml);    
		this.compTotal = Utility.getDoubleElement("CompTotal",xml);
		this.payoutsTotal = Utility.getDoubleElement("PayoutsTotal",xml);
	}

	/**
	 * Gives the same starting values as the field initialisers: every total is zero and all five
	 * tables are empty, ready for the caller to fill.
	 */
	public DataSummary() {
		guestCount = 0;
		itemQuantityTotal = 0.0;
		itemTotal = 0.0;
		tenderingTotal = 0.0;
		taxTotal = 0.0;
		vat1Tax = 0.0;
		vat2Tax = 0.0;
		voidQuantityTotal = 0.0;
		voidTotal = 0.0;
		tipsTotal = 0.0;
		tipsPaid = 0.0;
		netCash = 0.0;
		autoGratuity = 0.0;
		reportTaxable = 0.0;
		reportNontaxable = 0.0;
		customerPayments = 0.0;
		compTotal = 0.0;
		payoutsTotal = 0.0;
		salesDiscountTotal = 0.0;
		priceChangeTotal = 0.0;
	}

	/**
	 * Produces bare element content with no enclosing root, so the caller must wrap it. A table
	 * with no entries is left out entirely, while each of the eighteen totals is written every
	 * time, under the names the XML constructor reads.
	 */
	public String toXml() {
		StringBuilder xml = new StringBuilder();
		Enumeration e;
		SummaryData datum;
		VatSummaryData vatDatum;
		String name;

		// Items
		if (!this.items.isEmpty()) {
			xml.append("<Items>");
			// Records come out in Hashtable enumeration order, not the order they were read, so a
			// round trip through XML may reorder entries.
			for (e = this.items.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				datum = (SummaryData)this.items.get(name);
				xml.append(datum.toXml());
			}
			xml.append("</Items>");
		}

		// Voids
		if (!this.voids.isEmpty()) {
			xml.append("<Voids>");
			for (e = this.voids.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				datum = (SummaryData)this.voids.get(name);
				xml.append(datum.toXml());
			}
			xml.append("</Voids>");
		}

		// Tenders
		if (!this.tenders.isEmpty()) {
			xml.append("<Tenders>");
			for (e = this.tenders.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				datum = (SummaryData)this.tenders.get(name);
				xml.append(datum.toXml());
			}
			xml.append("</Tenders>");
		}

		// Taxes
		if (!this.taxes.isEmpty()) {
			xml.append("<Taxes>");
			for (e = this.taxes.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				datum = (SummaryData)this.taxes.get(name);
				xml.append(datum.toXml());
			}
			xml.append("</Taxes>");
		}

		// Vat Taxes
		if (!this.vatTaxes.isEmpty()) {
			xml.append("<VatTaxes>");
			for (e = this.vatTaxes.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				vatDatum = (VatSummaryData)this.vatTaxes.get(name);
				xml.append(vatDatum.toXml());
			}
			xml.append("</VatTaxes>");
		}

		// Numbers are concatenated with Java's default conversion, so 3.0 stays 3.0. Doubles of
		// ten million or more use exponent form, for example 1.0E7.
		xml.append("<GuestCount>" + this.guestCount + "</GuestCount>");
		xml.append("<ItemQuantityTotal>" + this.itemQuantityTotal + "</ItemQuantityTotal>");
		xml.append("<ItemTotal>" + this.itemTotal + "</ItemTotal>");
		xml.append("<TenderingTotal>" + this.tenderingTotal + "</TenderingTotal>");
		xml.append("<TaxTotal>" + this.taxTotal + "</TaxTotal>");
		xml.append("<Vat1Tax>" + this.vat1Tax + "</Vat1Tax>");
		xml.append("<Vat2Tax>" + this.vat2Tax + "</Vat2Tax>"); 
		xml.append("<VoidQuantityTotal>" + this.voidQuantityTotal + "</VoidQuantityTotal>");
		xml.append("<VoidTotal>" + this.voidTotal + "</VoidTotal>");
		xml.append("<TipsTotal>" + this.tipsTotal + "</TipsTotal>");
		xml.append("<TipsPaid>" + this.tipsPaid + "</TipsPaid>");
		xml.append("<NetCash>" + this.netCash + "</NetCash>");
		xml.append("<AutoGratuity>" + this.autoGratuity + "</AutoGratuity>");
		xml.append("<ReportTaxable>" + this.reportTaxable + "</ReportTaxable>");
		xml.append("<ReportNontaxable>" + this.reportNontaxable + "</ReportNontaxable>");
		xml.append("<CustomerPayments>" + this.customerPayments + "</CustomerPayments>");
		xml.append("<CompTotal>" + this.compTotal + "</CompTotal>");
		xml.append("<PayoutsTotal>" + this.payoutsTotal + "</PayoutsTotal>");
		return xml.toString();
	}

	/**
	 * Unlike toXml, each of the five arrays is always present and is empty when its table is
	 * empty. The keys are camelCase forms of the XML element names.
	 */
	public JSONObject toJson() {
		Enumeration e;
		SummaryData datum;
		VatSummaryData vatDatum;
		String name;
		JSONObject summaryJson = new JSONObject();
		JSONArray itemsJson = new JSONArray();
		JSONArray tendersJson = new JSONArray();
		JSONArray taxesJson = new JSONArray();
		JSONArray voidsJson = new JSONArray();
		JSONArray vatTaxesJson = new JSONArray();
		
		// Items
		if (!this.items.isEmpty()) {       
			for (e = this.items.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				datum = (SummaryData)this.items.get(name);
				itemsJson.put(datum.toJson());
			}
		}
		
		// Tenders
		if (!this.tenders.isEmpty()) {       
			for (e = this.tenders.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				datum = (SummaryData)this.tenders.get(name);
				tendersJson.put(datum.toJson());
			}
		}
		
		// Taxes
		if (!this.taxes.isEmpty()) {       
			for (e = this.taxes.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				datum = (SummaryData)this.taxes.get(name);
				taxesJson.put(datum.toJson());
			}
		}
		
		// Voids
		if (!this.voids.isEmpty()) {      
			for (e = this.voids.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				datum = (SummaryData)this.voids.get(name);
				voidsJson.put(datum.toJson());
			}
		}
		
		// Vat Tax
		if (!this.vatTaxes.isEmpty()) {    
			for (e = this.vatTaxes.keys(); e.hasMoreElements();) {
				name = (String)e.nextElement();
				vatDatum = (VatSummaryData)this.vatTaxes.get(name);
				vatTaxesJson.put(vatDatum.toJson());
			}
		}

		// A JSONException from put ends the block silently, for example when org.json rejects a
		// NaN total. Keys added before the failure stay in the returned object, and later ones are
		// missing.
		try {
			summaryJson.put("guestCount", this.guestCount);
			summaryJson.put("itemQuantityTotal", this.itemQuantityTotal);
			summaryJson.put("tenderingTotal", this.tenderingTotal);
			summaryJson.put("itemTotal", this.itemTotal);
			summaryJson.put("taxTotal", this.taxTotal);
			summaryJson.put("vat1Tax", this.vat1Tax);
			summaryJson.put("vat2Tax", this.vat2Tax);
			summaryJson.put("voidQuantityTotal", this.voidQuantityTotal);
			summaryJson.put("voidTotal", this.voidTotal);
			summaryJson.put("tipsTotal", this.tipsTotal);
			summaryJson.put("tipsPaid", this.tipsPaid);
			summaryJson.put("netCash", this.netCash);
			summaryJson.put("autoGratuity", this.autoGratuity);
			
			summaryJson.put("reportTaxable", this.reportTaxable);
			summaryJson.put("reportNontaxable", this.reportNontaxable);
			summaryJson.put("customerPayments", this.customerPayments);
			summaryJson.put("compTotal", this.compTotal);
			summaryJson.put("payoutsTotal", this.payoutsTotal);
			summaryJson.put("salesDiscountTotal", this.salesDiscountTotal);
			summaryJson.put("priceChangeTotal", this.priceChangeTotal);
			summaryJson.put("items", itemsJson);
			summaryJson.put("tenders", tendersJson);
			summaryJson.put("taxes", taxesJson);
			summaryJson.put("voids", voidsJson);
			summaryJson.put("vatTaxes", vatTaxesJson);
		} catch (JSONException jx) {
 
		}
		return summaryJson;
	}

}
