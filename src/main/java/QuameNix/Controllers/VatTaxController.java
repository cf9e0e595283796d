/*
 * Serves VAT code requests over an open socket: listing the stored codes as JSON, adding or
 * editing one, and deleting one, each answered with a JSON body. Every action checks the session
 * token first and returns without replying here when the check fails. An edit copies the posted
 * fields onto the stored record with the same code and writes the whole list back through the
 * core. When the caller asks for it and the rate changed, it also reprices every item on that code
 * so that the item's tax-inclusive price stays the same.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VatTaxController extends AbstractController
{
	private HashMap<String, String> vatCodeMapping = new HashMap<String, String>();

	public VatTaxController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
	{
		super(webServer, core, socket, path, parameters);
	}

	public void getVatList()
	{
		if (!sessionTokenValid())
			return;

		ArrayList<ValueAddedTax> vatCodes = new ArrayList<ValueAddedTax>(core.getVatCodes());

		JSONArray jsonArrayVatCodes = new JSONArray();

		for (ValueAddedTax vatItem : vatCodes)
		{
			jsonArrayVatCodes.put(vatItem.toJson());
		}

		JSONObject resultsObject = jsonObjectToResultsObject(jsonArrayVatCodes);

		webServer.sendJsonResponse(socket, resultsObject.toString());
	}

	public void saveVatCode()
	{
		boolean saveSuccessful = false;

		core.getVatRecords();

		if (!sessionTokenValid())
			return;
		String data = decodeJsonString(parameters.get("vatCode"));
		ValueAddedTax vatTaxRecord = new ValueAddedTax(new JSONString(data));

		// isAdd is read from the posted JSON itself. adjustItemPrices is a separate request
		// parameter that counts as set only when it reads "true" after trimming, in any case, so
		// an absent value means no repricing.
		boolean isAdd = Utility.getJSONBoolean(data, "isAdd");

		String confirm = parameters.get("adjustItemPrices");
		boolean adjustItemPrices = confirm != null && confirm.trim().equalsIgnoreCase("true");

		// The lookup key is the posted record's own code, so an edit can change the other fields
		// while the match and the item repricing both rely on this code.
		String oldVatCode = vatTaxRecord.code;
		POSDataContainer vatCodes = core.getVatRecords();
		double oldVatRate = 0.0;

		boolean gotRecord = false;

		if (!isAdd)
		{
			for (int i = 0; i < vatCodes.size(); i++)
			{
				try
				{
					ValueAddedTax valueAddedTaxRecord = (ValueAddedTax)vatCodes.get(i);

					// The old rate is kept before the posted fields are copied onto the stored
					// object, because the repricing step below compares the new rate against it.
					if (valueAddedTaxRecord.code.equals(oldVatCode))
					{
						oldVatRate = valueAddedTaxRecord.rate;

						gotRecord = true;
						valueAddedTaxRecord.code = vatTaxRecord.code;
						valueAddedTaxRecord.description = vatTaxRecord.description;
						valueAddedTaxRecord.rate = vatTaxRecord.rate;
						valueAddedTaxRecord.rate2 = vatTaxRecord.rate2;
						valueAddedTaxRecord.isPiggyBack = vatTaxRecord.isPiggyBack;

						valueAddedTaxRecord.rate1Description = vatTaxRecord.rate1Description;
						valueAddedTaxRecord.rate2Description = vatTaxRecord.rate2Description;

						vatCodes.set(i, valueAddedTaxRecord);
						vatTaxRecord = valueAddedTaxRecord;
						break;
					}
				}
				catch (Exception e)
				{
					// A failure while scanning replies with an error body and skips the Success
					// reply entirely.
					sendErrorJsonResponse(e.toString());
					gotRecord = false;
					return;
				}
			}
		}
		else
		{
			vatCodes.add(vatTaxRecord);
			gotRecord = true;
		}

		JSONObject saveResponses = new JSONObject();

		// Success is true only when a record was matched or added and updateVatRecords reported
		// success. An edit whose code matches nothing replies false.
		if (gotRecord)
		{
			if (core.updateVatRecords(vatCodes))
				saveSuccessful = true;
		}

		if (saveSuccessful && !isAdd)
		{
			if (adjustItemPrices)
			{
				// Only rate is compared, so a change limited to rate2 or the descriptions leaves
				// item prices alone.
				if (vatTaxRecord.rate != oldVatRate)
				{
					// adjust prices in non tax items to reflect new tax rate change.
					// TODO how to handle dual taxes here
					POSDataContainer itemList = core.getItemList();
					int itemCount = itemList.size();

					for (int i = 0; i < itemCount; i++)
					{
						Item item = (Item)itemList.get(i);

						// All six price fields are rescaled and the item is flagged as changed
						// before the whole list is passed to saveItemsBlock.
						if (item.vatCode.equals(oldVatCode))
						{
							item.price = getNewAdjustedPrice(item.price, vatTaxRecord.rate, oldVatRate);
							item.price1 = getNewAdjustedPrice(item.price1, vatTaxRecord.rate, oldVatRate);
							item.price2 = getNewAdjustedPrice(item.price2, vatTaxRecord.rate, oldVatRate);
							item.price3 = getNewAdjustedPrice(item.price3, vatTaxRecord.rate, oldVatRate);
							item.price4 = getNewAdjustedPrice(item.price4, vatTaxRecord.rate, oldVatRate);
							item.price5 = getNewAdjustedPrice(item.price5, vatTaxRecord.rate, oldVatRate);

							item.changed = true;
						}
					}

					core.saveItemsBlock(itemList, true, true);
				}
			}
		}

		try
		{
			saveResponses.put("Success", saveSuccessful);
		}
		catch (Exception ex)
		{

		}

		webServer.sendJsonResponse(socket, saveResponses.toString());
	}

	public void deleteVatCode()
	{
		if (!sessionTokenValid())
			return;

		boolean deleteSuccessful = false;
		POSDataContainer vatCodes = core.getVatRecords();

		String data = decodeJsonString(parameters.get("vatCode"));

		String vatCodeToDelete = Utility.getJSONString(data, "code");

		// A null or empty list skips the update and replies false. Otherwise only the first
		// matching code is removed, and the list is written back even when nothing matched, so
		// updateVatRecords alone decides Success.
		if (vatCodes != null && !vatCodes.isEmpty())
		{
			int vatCount = vatCodes.size();

			for (int i = 0; i < vatCount; i++)
			{
				ValueAddedTax value = (ValueAddedTax) vatCodes.get(i);
				
				if (value.code.equals(vatCodeToDelete))
				{
					vatCodes.remove(value);
					break;
				}
			}

			deleteSuccessful = core.updateVatRecords(vatCodes);
		}

		JSONObject deleteResponse = new JSONObject();

		try
		{
			deleteResponse.put("Success", deleteSuccessful);
		}
		catch (Exception ex)
		{
		}

		webServer.sendJsonResponse(socket, deleteResponse.toString());
	}

	/**
	 * Keeps the tax-inclusive price fixed: the price is grossed up at the old rate and netted down
	 * at the new one. For example, 10.00 with an old rate of 10 and a new rate of 20 gives 10 ×
	 * 1.10 / 1.20 ≈ 9.17, and 9.17 × 1.20 ≈ 11.00, the same gross price as before.
	 */
	double getNewAdjustedPrice(double currentPrice, double newTaxRate, double oldTaxRate)
	{
		return currentPrice * (1 + oldTaxRate / 100) / (1 + newTaxRate / 100);
	}
}
