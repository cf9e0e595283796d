package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.UnitOfMeasure;
import java.util.ArrayList;

public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase
{
	private ServerCore core;

	class LiveInvoiceInfo
	{
		String txnId="";
		String editSequence;
		int sequence=1;

		String till;
		ArrayList lineItems;

		LiveInvoiceInfo(String tillIn, int seq)
		{
			till=tillIn;
			sequence=seq;
		}

		LiveInvoiceInfo(String xmlStr)
		{
			till=Utility.getElement("Till", xmlStr);
			txnId=Utility.getElement("TxnId", xmlStr);
			editSequence=Utility.getElement("EditSequence", xmlStr);
			sequence=Utility.getIntElement("Sequence", xmlStr);
		}

		String getRefNumber()
		{
			// The till and sequence are joined with no separator, so till "T1" with sequence 7
			// gives "T17".
			return till+sequence;
		}

		/**
		 * Writes the same four elements the XML constructor reads back. Line items are not
		 * included.
		 */
		String toXML()
		{
			String ret;
			ret="        <LiveInvoiceInfo>\r\n";
			ret+="            <TxnId>"+txnId+"</TxnId>\r\n";
			ret+="            <EditSequence>"+editSequence+"</EditSequence>\r\n";
			ret+="            <Sequence>"+sequence+"</Sequence>\r\n";
			ret+="            <Till>"+till+"</Till>\r\n";
			ret+="        </LiveInvoiceInfo>\r\n";
			return ret;
		}
	}

	class LiveLineItem
	{
		String accountingRef;
		String description;
		double amount;
		double price;
		double quantity;

		LiveLineItem(LineItem lineItem)
		{
			amount=lineItem.total;
			price=lineItem.price;
			quantity=lineItem.quantity;

			Item item=core.getItemByCode(lineItem.itemId);
			accountingRef=item.accountingRef;
			description=item.description;
			UnitOfMeasure uom=core.getUnitOfMeasure(item.code);
			// Items sold by a unit of measure are reported in the stocking item's units
			if(uom!=null&&!uom.code.isEmpty()&&uom.quantity>0.0001)
			{
				Item stockItem=core.getItemByCode(uom.stockingItem);
				// Without a stocking item the line keeps the sold item's own reference, quantity
				// and price.
				if(stockItem!=null)
				{
					accountingRef=stockItem.accountingRef;
					quantity*=uom.quantity;
					quantity=roundDoubleToFourPlaces(quantity);
					// Price is rederived from the line total and the converted quantity, so amount
					// still equals price times quantity. For example, 2 cases of 12 totalling
					// 48.00 give quantity 24 and price 2.00.
					price=lineItem.total/quantity;
					price=roundDoubleToFourPlaces(price);
				}
			}
		}

		String toXml()
		{
			return "<LiveLineItem>"+
					"<ItemRef>"+accountingRef+"</ItemRef>"+
					"<Description>"+description+"</Description>"+
					"<Amount>"+amount+"</Amount>"+
					"<Price>"+price+"</Price>"+
					"<Quantity>"+quantity+"</Quantity>"+
					"</LiveLineItem>";
		}

	}

}
