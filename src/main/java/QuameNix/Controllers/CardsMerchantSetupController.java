/*
 * Loads and saves the card-processing setup that the core stores as XML. getCardsSetup converts
 * that XML to JSON for the client. saveCardsSetup reads the stored setup, overlays a fixed set of
 * fields from the posted JSON and writes the merged setup back as XML. Both handlers check the
 * session token first and return at once if it fails.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.CardsSetup;
import QuasaLix.JSONString;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class CardsMerchantSetupController extends AbstractController {

    public CardsMerchantSetupController(ZenveRelWebServerNew zenveRelWS, ServerCore serverCore, Socket socket, String uri, Hashtable parameters) {
        super(zenveRelWS, serverCore, socket, uri, parameters);
    }

    public void getCardsSetup() {
        if (sessionTokenValid()==false) return;

        // The core hands back the setup as XML, which CardsSetup parses.
        String cardsSetupXml = core.getCardsSetup();
        CardsSetup cardsSetup = new CardsSetup(cardsSetupXml);

        JSONObject jsonObject = cardsSetup.toJson();
        webServer.sendJsonResponse(socket, jsonObject.toString());
    }

    public void saveCardsSetup() {
        if (sessionTokenValid()==false) return;

        String cardSettings = parameters.get("cardSettings");
        boolean cardSettingsValid = cardSettings != null && cardSettings.trim().isEmpty() == false;

        boolean success = false;
        if (cardSettingsValid) {
            try {
                // The stored setup is loaded first, so any field not copied below keeps its saved
                // value instead of taking the posted object's default.
                String cardsXml = core.getCardsSetup();
                CardsSetup cardsSetup = new CardsSetup(cardsXml);

                // The parameter arrives URL-encoded and must be decoded before it is parsed as
                // JSON.
                cardSettings = URLDecoder.decode(cardSettings, "UTF-8");
                CardsSetup newCardSetup = new CardsSetup(new JSONString(cardSettings));
                cardsSetup.gateway = newCardSetup.gateway;
                cardsSetup.emailAddress = newCardSetup.emailAddress;
                cardsSetup.merchantPassword = newCardSetup.merchantPassword;
                cardsSetup.debugLogging = newCardSetup.debugLogging;
                cardsSetup.processGratuities = newCardSetup.processGratuities;
                cardsSetup.processPostAuth = newCardSetup.processPostAuth;
                cardsSetup.giftGateway = newCardSetup.giftGateway;
                cardsSetup.giftCardPassword = newCardSetup.giftCardPassword;
                cardsSetup.giftCardUserId = newCardSetup.giftCardUserId;
                cardsSetup.giftCardGroup = newCardSetup.giftCardGroup;
                cardsSetup.isOpen247 = newCardSetup.isOpen247;
                cardsSetup.roomChargeOutlet = newCardSetup.roomChargeOutlet;
                cardsSetup.shvaDataPath = newCardSetup.shvaDataPath;
                cardsSetup.heartlandLicenseId = newCardSetup.heartlandLicenseId;
                cardsSetup.heartlandSiteId = newCardSetup.heartlandSiteId;
                cardsSetup.heartlandDeviceId = newCardSetup.heartlandDeviceId;
                cardsSetup.merchantUser = newCardSetup.merchantUser;
                cardsSetup.isShvaUSD = newCardSetup.isShvaUSD;

                // success is set only after the save returns. Only the encoding exception is
                // caught, so other exceptions propagate to the caller.
                core.saveCardsSetup(cardsSetup.toXml());
                success = true;
            } catch (UnsupportedEncodingException ex) {
            }
        }

        // A missing or blank cardSettings value, or a failed decode, is answered with success
        // false and status 500.
        JSONObject jsonObject = new JSONObject();
        try {
            if(success == true){ 
                jsonObject.put("success", true);
                webServer.sendJsonResponse(socket, jsonObject.toString());
            } else {
                jsonObject.put("success", false);
                webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
            }
        } catch (JSONException ex) {
        }
    }
    
}
