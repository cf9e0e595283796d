/*
 * Lists, saves and deletes sale prices, and lists and saves qualifying-quantity types, using the
 * same check-session, call-core, send-JSON pattern. Listing groups quantity-break prices by item,
 * or by group when the item is empty. The first price of each group becomes a header, and the rest
 * are nested in its quantityPriceSales array. Saving reverses this: it applies each nested entry
 * first, then the header. Each write replies {"success":true}, or {"success":false} with status
 * 500.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.QualifyingQtyType;
import QuasaLix.SalePrice;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalePriceController extends AbstractController {
	public SalePriceController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		super(webServer, core, socket, path, parameters);
	}
	
	/**
	 * Example: A (item "cola", level 6), B (item "cola", level 12) and C (no quantity level) give
	 * [C, A with quantityPriceSales [B]]. Single prices come first, then one header per group.
	 */
	public void getSalesPrices()
	{
	  if(!sessionTokenValid()) return;
	  
      POSDataContainer prices = core.getAllSalePrices();
      Hashtable<String,Vector<SalePrice>> qps = new Hashtable<>();
      JSONArray array = new JSONArray();
      
      //Add single sales prices, group quantity prices by item or group
      int size = prices != null ? prices.size() : 0;
      
      for(int i = 0; i < size; i++)
      {
          SalePrice price = (SalePrice) prices.get(i);
          // A price counts as a quantity price only when both quantityLevel and quantityPrice are
          // positive. The item is checked before the group, so a price with both set is keyed by
          // its item.
          if(price.quantityLevel > 0d && price.quantityPrice > 0 && !price.item.isEmpty())
          {
              Vector<SalePrice> sps = qps.get(price.item);
              
              if(sps == null) {
                  sps = new Vector<>();
                  sps.add(price);
              }
              else sps.add(price);
              
              // The put is needed for a newly created vector; for an existing one it stores the
              // same vector again.
              qps.put(price.item, sps);
          }
          else if(price.quantityLevel > 0d && price.quantityPrice > 0 && !price.group.isEmpty())
          {
            Vector<SalePrice> sps = qps.get(price.group);
            
            if(sps == null) {
                sps = new Vector<>();
                sps.add(price);
            }
            else sps.add(price);
            
            qps.put(price.group, sps);
          }
          else array.put(price.toJson());
      }
      
      //Multi price: first price is the header, the rest go under quantityPriceSales
      Enumeration enu = qps.keys();
      while(enu.hasMoreElements())
      {
          Vector<SalePrice> prices_set = qps.get((String)enu.nextElement());
          
          JSONArray price_sales = new JSONArray();
          JSONObject header = null;
          
          int i_size = prices_set.size();
          for(int i = 0; i < i_size; i++) 
          {
              SalePrice sprice = prices_set.get(i);
              // Within a group, the header is whichever price came first in the container order.
              if(i > 0)
                 price_sales.put(sprice.toJson());
              else
                 header = sprice.toJson();
          }
          
          // header is never null here, because each vector is created with one price already in
          // it. If put fails, that group is dropped from the reply.
          try {
        	  header.put("quantityPriceSales", price_sales);
        	  array.put(header);
          } catch(Exception error) {}
      }
      
      String s = jsonObjectToResultsObject(array).toString();
      webServer.sendJsonResponse(socket, s);
	}
	
	/**
	 * Reads the JSON in "salePrice". Each entry in its quantityPriceSales is deleted by id if it
	 * has a "removed" key (any value), or updated otherwise. The results of those calls are
	 * ignored; only the header update sets success.
	 */
	public void saveSalePrice()
	{
	    if(!sessionTokenValid()) return;
	    
        boolean success = false;
        String js = parameters.get("salePrice");
        js = decodeJsonString(js);
        
        // A null or blank payload skips core entirely and sends the 500 failure reply.
        if(js != null && !js.trim().isEmpty())
        {
            try
            {
                JSONObject encap = new JSONObject(js);
                
                if(encap.has("quantityPriceSales"))
                {
                    JSONArray ja_sps = encap.getJSONArray("quantityPriceSales");
                    
                    int ja_size = ja_sps.length();
                    for(int i = 0; i < ja_size; i++)
                    {
                        JSONObject json_sale_price = ja_sps.getJSONObject(i);
                        JSONString json_string = new JSONString(json_sale_price.toString());
                        SalePrice sp = new SalePrice(json_string);
                        
                        if(json_sale_price.has("removed"))
                            core.deleteSalePrice(sp.id);
                        else core.updateSalePrice(sp);
                    }
                }
                
                SalePrice sp = new SalePrice(new JSONString(js));
                success = core.updateSalePrice(sp);
            }
            catch(Exception error) { error.toString(); }
        }
        
        JSONObject results = new JSONObject();
        try {
            if(success) {
                results.put("success", true);
                webServer.sendJsonResponse(socket, results.toString());
            } else {
                results.put("success", false);
                webServer.sendJsonResponse(socket, results.toString(), 500);
            }
        } catch (JSONException error) {}
	}
	
	/**
	 * An id that fails to parse leaves value at -1, so core is not called and the reply is a 500.
	 * A literal id of -1 is treated the same way.
	 */
	public void deleteSalePrice()
	{
	    if(!sessionTokenValid()) return;
	    
        int value = -1;
        boolean success = false;
        String id = parameters.get("id");
        id = decodeJsonString(id);
        
        try
        {
          value = Integer.parseInt(id);
        }
        catch(Exception error) {}

        if(value != -1)
          success = core.deleteSalePrice(value);
        
        JSONObject results = new JSONObject();
        try
        {
          if(success) {
            results.put("success", true);
            webServer.sendJsonResponse(socket, results.toString());
          } else {
            results.put("success", false);
            webServer.sendJsonResponse(socket, results.toString(), 500);
          }
        } catch (Exception error) {}
	}
	
	/**
	 * Each type's toJson() is added in container order and wrapped by jsonObjectToResultsObject.
	 */
	public void getQualifyingQtyTypes() {
		if(!sessionTokenValid()) return;
		
	    POSDataContainer qqtypes = core.getAllQualifyingQtyTypes();
	    
	    JSONArray qqt_types = new JSONArray();
	    
		int qtypes_size = qqtypes.size();
		for(int i = 0; i < qtypes_size; i++)
		{
			QualifyingQtyType qtype = (QualifyingQtyType) qqtypes.get(i);
	      qqt_types.put(qtype.toJson());
	    }
		
	    webServer.sendJsonResponse(socket, jsonObjectToResultsObject(qqt_types).toString());
	}
	
	/**
	 * Takes its JSON from the "salePrice" parameter, the same name saveSalePrice uses. Only after
	 * a successful update does it read the types from core and set them back.
	 */
	public void saveQualifyingQtyType() {
		if(!sessionTokenValid()) return;
		
		boolean success = false;
		
		try
		{
			String json_string = parameters.get("salePrice");
			json_string = decodeJsonString(json_string);
			JSONObject json_object = new JSONObject(json_string);
			QualifyingQtyType qqt = new QualifyingQtyType(json_object);
			success = core.updateQualifyingQtyType(qqt);
			
			if(success)
			{
	            POSDataContainer qqtypes = core.getQualifyingQtyTypes();
			    core.setQualifyingQtyTypes(qqtypes);
			}
		}
		catch(Exception error) { error.printStackTrace(); }
		
		JSONObject results = new JSONObject();
		
		try {
			if(success) {
				results.put("success", true);
				webServer.sendJsonResponse(socket, results.toString());
			} else {
				results.put("success", false);
				webServer.sendJsonResponse(socket, results.toString(), 500);
			}
		} catch (JSONException error) {}
	}
	
	public void deleteQualifyingQtyType() {
		if(!sessionTokenValid()) return;
		
		String id = parameters.get("id");
		id = decodeJsonString(id);
		
		try
		{
			Integer.parseInt(id);
		}
		catch(Exception error) {}
		
		JSONObject results = new JSONObject();
		
		try {
			results.put("success", false);
			webServer.sendJsonResponse(socket, results.toString(), 500);
		} catch (Exception error) {}
	}
}
