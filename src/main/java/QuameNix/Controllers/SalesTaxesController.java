/*
 * Edits tax authorities and tax codes; each TaxCode names up to five authorities by id in slots
 * taxAuth1 to taxAuth5. Each handler loads its container from core into the taxAuthorities or
 * taxCodes field, changes it in memory, and writes the whole container back through
 * updateAllTaxAuthorities or updateAllTaxCodes. Saving an authority can also put its id into one
 * slot of a code. Deleting an authority only empties that slot on one code and leaves the
 * authority list as it is. Reads reply with a results-wrapped array; writes reply with a success
 * object, status 500 on failure.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;

import java.net.Socket;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesTaxesController extends AbstractController {
	
    /**
     * Each method that uses these fields assigns them from core first, so they carry no state from
     * one handler call to the next.
     */
    POSDataContainer taxAuthorities = null;
    POSDataContainer taxCodes = null;
	
    public SalesTaxesController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }
    
    public void getTaxAuthorities() {
        if(!sessionTokenValid()) return;
        
        taxAuthorities = core.getAllTaxAuthorities();
        
        if(taxAuthorities != null && !taxAuthorities.isEmpty())
        {
    		int tax_auth_size = taxAuthorities.size(); 
    		JSONArray tax_auths = new JSONArray();
    		
	      	for(int i = 0; i < tax_auth_size; i++)
	      	{
	      		try
	      		{
	      			TaxAuthority ta = (TaxAuthority) taxAuthorities.get(i);
	      	  		tax_auths.put(ta.toJson());
	      		}
	      		catch(Exception e)
	      		{
	      			// An entry that fails to convert stops the loop, so the reply lists only the
	      			// authorities before it.
	      			break;
	      		}
	      	}
	      	
	      	String js = jsonObjectToResultsObject(tax_auths).toString();
	      	webServer.sendJsonResponse(socket, js);
        }
        else webServer.sendJsonResponse(socket, jsonObjectToResultsObject(new JSONArray()).toString());
    }
    
    /**
     * Upserts the authority named by id with rate and glAccount. If taxCode and taxAuth are given,
     * it also writes id into slot taxAuth of the first code matching taxCode.
     */
    public void saveTaxAuthority() {
      	if(!sessionTokenValid()) return;
      	
        taxAuthorities = core.getAllTaxAuthorities();
        taxCodes = core.getTaxCodes();
        String id = parameters.get("id");
        id = decodeJsonString(id);
        // The rate is parsed before id is checked, so a non-numeric rate throws
        // NumberFormatException, which this method does not catch.
        double rate = Double.parseDouble(decodeJsonString(parameters.get("rate")));
        String taxCode = decodeJsonString(parameters.get("taxCode"));
        String taxAuth = decodeJsonString(parameters.get("taxAuth"));
        String glAccount = decodeJsonString(parameters.get("glAccount"));
        
        if(id != null && !id.isEmpty())
        {
           int t_total = taxAuthorities.size();
           boolean edit_mode = false;

           for(int i = 0; i < t_total; i++)
           {
             TaxAuthority t = (TaxAuthority) taxAuthorities.get(i);
             // Ids match ignoring case, and with no break every matching authority is edited. Its
             // stored id keeps its case, while its name becomes id as sent.
             if(t.id.equalsIgnoreCase(id))
             {
                t.name = id;
                t.rate = rate;
                t.glAccount = glAccount;
                edit_mode = true;
             }
           }
           
           if(!edit_mode)
           {
             TaxAuthority auth = new TaxAuthority(id,id,rate,glAccount);
             taxAuthorities.add(auth);
           }
           
           // taxAuth "1" to "4" pick that slot, and any other value picks slot 5. Example: taxCode
           // "gst", taxAuth "2" sets taxAuth2 on the first code equal to "GST" ignoring case.
           // Codes are saved here, before the authorities.
           if(taxCode != null && taxAuth != null && !taxCodes.isEmpty())
           {
             int c_total = taxCodes.size();
             for(int i = 0; i < c_total; i++)
             {
               TaxCode c = (TaxCode) taxCodes.get(i);
               if(c.code.equalsIgnoreCase(taxCode))
               {
                 if(taxAuth.equals("1")) c.taxAuth1 = id;
                 else if(taxAuth.equals("2")) c.taxAuth2 = id;
                 else if(taxAuth.equals("3")) c.taxAuth3 = id;
                 else if(taxAuth.equals("4")) c.taxAuth4 = id;
                 else c.taxAuth5 = id;
                 
                 core.updateAllTaxCodes(taxCodes);
                 break;
               }
             }
           }
         
           boolean success = false;
      
           // success means only that updateAllTaxAuthorities returned without throwing.
           try
           {
             core.updateAllTaxAuthorities(taxAuthorities);
             success = true;
           }
           catch(Exception e) {}
      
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
       else sendFailureResponse();
    }
    
    private void sendFailureResponse() {
        JSONObject results = new JSONObject();
        try {
            results.put("success", false);
            webServer.sendJsonResponse(socket, results.toString(), 500);
        } catch (JSONException error) {}
    }
    
    /**
     * Empties one slot of the code named by selectedTaxCode. Unlike the save path, a slot value
     * outside "1" to "5" empties nothing, yet the codes are still saved and success is reported.
     */
    public void deleteTaxAuthority()
    {
        if(!sessionTokenValid()) return;
        
        taxCodes = core.getTaxCodes();
        boolean success = false;
        String id = decodeJsonString(parameters.get("selectedTaxCode"));
        int taxcodes_size = taxCodes.size();
      
        for(int i = 0; i < taxcodes_size; i++)
        {
          TaxCode tc = (TaxCode)taxCodes.get(i);
        
          if(tc.code.equalsIgnoreCase(id))
          {
            // selectedTaxAuth is compared raw, without decodeJsonString, unlike selectedTaxCode.
            String tauth = parameters.get("selectedTaxAuth");
          
            if(tauth.equalsIgnoreCase("1")) tc.taxAuth1 = ""; 
            else if(tauth.equalsIgnoreCase("2")) tc.taxAuth2 = ""; 
            else if(tauth.equalsIgnoreCase("3")) tc.taxAuth3 = ""; 
            else if(tauth.equalsIgnoreCase("4")) tc.taxAuth4 = ""; 
            else if(tauth.equalsIgnoreCase("5")) tc.taxAuth5 = ""; 
          
            taxCodes.set(i, tc);
            core.updateAllTaxCodes(taxCodes);
            success = true;
            break;
          }
        }
      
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
        }
        catch(JSONException error) {}
    }
    
    public void getTaxCodes() {
        if(!sessionTokenValid()) return;
        
        taxCodes = core.getTaxCodes();
        
        // A null or empty container sends an empty results array and stops.
        if(taxCodes == null || taxCodes.isEmpty()) { webServer.sendJsonResponse(socket, jsonObjectToResultsObject(new JSONArray()).toString()); return; }
        
      	int tax_code_size = taxCodes.size(); 
      	JSONArray tax_codes = new JSONArray();
        for(int i = 0; i < tax_code_size; i++)
        {
        	try
        	{
		      TaxCode c = (TaxCode) taxCodes.get(i);
		      tax_codes.put(c.toJson());
        	}
        	catch(Exception e)
        	{
        		// As with authorities, a failing entry cuts the list short instead of failing the
        		// request.
        		break;
        	}
        }
        
        String js = jsonObjectToResultsObject(tax_codes).toString();
        webServer.sendJsonResponse(socket, js);
    }
    
    /**
     * Code and description are decoded, but the five slot values are stored raw. An omitted
     * taxAuthN comes back from the Hashtable as null and is stored as null.
     */
    public void saveTaxCodes() {
        if(!sessionTokenValid()) return;
        
        taxCodes = core.getTaxCodes();
        String code = decodeJsonString(parameters.get("code"));
        String description = decodeJsonString(parameters.get("description"));
        String taxAuth1 = parameters.get("taxAuth1");
        String taxAuth2 = parameters.get("taxAuth2");
        String taxAuth3 = parameters.get("taxAuth3");
        String taxAuth4 = parameters.get("taxAuth4");
        String taxAuth5 = parameters.get("taxAuth5");
        
        if(code == null || code.isEmpty()) { sendFailureResponse(); return; }
        
		int codes_size = taxCodes.size();
		boolean edit_mode = false;
		
		for(int i = 0; i < codes_size; i++)
		{
			TaxCode c = (TaxCode) taxCodes.get(i);
			// Every code matching ignoring case gets all five slots overwritten, not just the ones
			// that were sent.
			if(c.code.equalsIgnoreCase(code))
			{
				c.description = description;
				c.taxAuth1 = taxAuth1;
				c.taxAuth2 = taxAuth2;
				c.taxAuth3 = taxAuth3;
				c.taxAuth4 = taxAuth4;
				c.taxAuth5 = taxAuth5;
				edit_mode = true;
			}
		}
		
		if(!edit_mode)
		{
		  TaxCode c = new TaxCode(code,description,taxAuth1,taxAuth2,taxAuth3,taxAuth4,taxAuth5);
		  taxCodes.add(c);
		}
		
		boolean success = false;
		
		try
		{
		  core.updateAllTaxCodes(taxCodes);
		  success = true;
		}
		catch(Exception e) {}
		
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
     * Removes the first code equal to selectedTaxCode, ignoring case, and saves. Authorities that
     * only this code referenced stay in the authority list.
     */
    public void deleteTaxCode() {
        if(!sessionTokenValid()) return;
        
        taxCodes = core.getTaxCodes();
        String space = parameters.get("selectedTaxCode");
        
        boolean success = false;
        int codes_size = taxCodes.size();
        
        for(int i = 0; i < codes_size; i++)
        {
		  TaxCode c = (TaxCode) taxCodes.get(i);
		  
		  if(c.code.equalsIgnoreCase(space))
		  {
		    // The break after removing by object stops the loop before it indexes the shortened
		    // container with the old size.
		    taxCodes.remove(c);
		    core.updateAllTaxCodes(taxCodes);
		    success = true;
		    break;
		  }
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
    
}
