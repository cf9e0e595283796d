/*
 * Reads and updates the bar code setup used for deli scale labels, as JSON. To save, it loads the
 * setup core currently holds and copies only the prefix, start, length and divisor fields from the
 * posted object onto it. It then passes that setup to core.updateBarCodeSetup, so all other fields
 * keep their stored values. Replies carry a success flag, with status 500 for a missing parameter,
 * a decode error, or any parse or save exception.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.BarCodeInfo;
import QuasaLix.JSONString;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/** Deals with deli scale settings
 *   
 */
public class DeliScaleController extends AbstractController {
	public DeliScaleController (ZenveRelWebServerNew server, ServerCore core, Socket socket, String url, Hashtable<String, String> parameters) {
		super(server,core,socket,url,parameters);
	}

	/**
	 * Sends the setup's own JSON directly, without the results wrapper the list endpoints use.
	 */
	public void getDeliScaleSettings(){
		if (!this.sessionTokenValid()) return;

		BarCodeInfo deliScale = core.getBarCodeSetup();
		this.webServer.sendJsonResponse(this.socket, deliScale.toJson().toString());
	}

	public void saveDeliScaleSettings(){
		if (!this.sessionTokenValid()) return;

		boolean saveResult = false;
		String deliScaleJsonStr = parameters.get("deliScale");

		if (deliScaleJsonStr != null && !deliScaleJsonStr.trim().isEmpty()){
			try {
				deliScaleJsonStr = URLDecoder.decode(deliScaleJsonStr, "UTF-8");
				//Convert request parameters into a bar code info object
				try {
					// The stored setup is the object that gets saved; the parsed one only supplies
					// the values.
					BarCodeInfo postedBarCodeInfo = core.getBarCodeSetup();
					BarCodeInfo parsedBarCodeInfo = new BarCodeInfo(new JSONString(deliScaleJsonStr));
                    postedBarCodeInfo.prefix = parsedBarCodeInfo.prefix;
                    postedBarCodeInfo.itemLength = parsedBarCodeInfo.itemLength;
                    postedBarCodeInfo.priceLength = parsedBarCodeInfo.priceLength;
                    postedBarCodeInfo.itemStart = parsedBarCodeInfo.itemStart;
                    postedBarCodeInfo.priceStart = parsedBarCodeInfo.priceStart;
                    postedBarCodeInfo.priceDivisor = parsedBarCodeInfo.priceDivisor;
                    postedBarCodeInfo.weightStart = parsedBarCodeInfo.weightStart;
                    postedBarCodeInfo.weightLength = parsedBarCodeInfo.weightLength;
                    postedBarCodeInfo.weightDivisor = parsedBarCodeInfo.weightDivisor;
                    core.updateBarCodeSetup(postedBarCodeInfo);
                    saveResult = true;
                }
				catch(Exception e){
					saveResult = false;
				}
			} catch (UnsupportedEncodingException e) {
				saveResult = false;
			}
		}
		JSONObject json = new JSONObject();
		try {
			if ( saveResult ) {
				json.put("success", true);
				this.webServer.sendJsonResponse(this.socket, json.toString());
			} else {
				json.put("success", false);
				this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
			}
		} catch(JSONException je) {

		}
	}
}
