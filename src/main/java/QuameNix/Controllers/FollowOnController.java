/*
 * Serves session-checked JSON endpoints that list, save and clear follow-ons, each first loading
 * the full follow-on list from the core into the shared followOnList field. Listing expands each
 * master follow-on into its detail items through core.getFollowOns, using isItem to choose which
 * argument slot gets the code. Saving decodes a URL-encoded JSON parameter and resolves its item
 * codes against the core. It then updates the entry whose code matches case-insensitively, or
 * appends a new one, and persists it through core.saveFollowOns. Clearing keeps matching entries
 * but saves them with an empty item list; save and clear answer with a success flag, using status
 * 500 when it is false.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.FollowOn;
import QuasaLix.Item;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowOnController extends AbstractController{

    /**
     * Reloaded from core.getAllFollowOns() at the start of every endpoint, so nothing carries over
     * between calls; saveFollowOn edits or appends to this list in place.
     */
    POSDataContainer followOnList = null;

    public FollowOnController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    public void getFollowOnList() {
        // Stops before any core lookup when the session token fails the check.
        if (!sessionTokenValid()) {
            return;
        }
        followOnList = core.getAllFollowOns();
        JSONObject result = new JSONObject();
        JSONArray followOns = new JSONArray();
        // The pattern "#0" prints quantities as whole numbers, e.g. 2.6 becomes "3".
        DecimalFormat df = new DecimalFormat("#0");
        if (followOnList != null && !followOnList.isEmpty()) {
            try {
                int count = followOnList.size();
                for (int i = 0; i < count; i++) {
                    JSONObject followOn = new JSONObject();
                    FollowOn masterFollowOn = (FollowOn) followOnList.get(i);
                    String masterItem = masterFollowOn.code;
                    // Entries without a code are skipped and add no element to the array.
                    if(masterItem != null){
                        FollowOn detailFollowOns = null;
                        // isItem decides which argument slot receives the code: the first slot
                        // when true, the second when false, with an empty string in the unused
                        // slot.
                        if(masterFollowOn.isItem){
                            detailFollowOns = core.getFollowOns(masterItem, "");
                        } else {
                            detailFollowOns = core.getFollowOns("", masterItem);
                        }

                        JSONArray items = new JSONArray();
                        if(detailFollowOns != null) {
                            // masterItem is written only when details were found, but the entry
                            // with its possibly empty detailItems array is still appended below.
                            followOn.put("masterItem", masterFollowOn.toJson());
                            int detailCount = detailFollowOns.items.size();
                            for (int j = 0; j < detailCount; j++) {
                                JSONObject item = new JSONObject();
                                Item detailItem = (Item) detailFollowOns.items.get(j);
                                item.put("code", detailItem.code);
                                item.put("description", detailItem.description);
                                item.put("quantity", df.format(detailItem.quantity));
                                items.put(item);
                            }
                        }
                        followOn.put("detailItems", items);
                        followOns.put(followOn);
                    }
                }
                // Any exception while building skips this put, so the reply is an empty object,
                // the same as when there are no follow-ons.
                result.put("followOns", followOns);
            } catch (Exception e) {}
        }

        webServer.sendJsonResponse(socket, result.toString());
    }

    public void saveFollowOn() {
        if (!sessionTokenValid()) {
            return;
        }

        followOnList = core.getAllFollowOns();
        // The followOn parameter holds URL-encoded JSON with code, type, isItem, ask and an items
        // array of objects with code and quantity.
        String followOnParam = parameters.get("followOn");
        int count;
        FollowOn newFollowOn = new FollowOn();
        boolean result = false;


        try {
            // A failed decode is ignored and the raw parameter is parsed as it is.
            followOnParam = URLDecoder.decode(followOnParam, "UTF-8");
        } catch (Exception e) {}


        newFollowOn.code = Utility.getJSONString(followOnParam, "code");
        newFollowOn.type = Utility.getJSONString(followOnParam, "type");
        newFollowOn.isItem = Utility.getJSONBoolean(followOnParam, "isItem");
        newFollowOn.ask = Utility.getJSONBoolean(followOnParam, "ask");

        Vector<String> items =  Utility.getJSONElementList(followOnParam, "items");

        newFollowOn.items = new ArrayList<Item>();
        for(int i=0; i < items.size(); i++){
            String s = items.get(i);
            // Codes the core cannot resolve are dropped without notice; quantity is read as an int
            // and set on the Item returned by the core.
            Item item = core.findItemByCode(Utility.getJSONString(s,"code"));
            if (item == null) {
                continue;
            }
            item.quantity = Utility.getJSONInt(s, "quantity");
            newFollowOn.items.add(item);
        }

        // Nothing is saved unless a code was given and at least one item resolved; otherwise
        // result stays false and the reply is 500.
        if (newFollowOn.items != null && newFollowOn.items.size() > 0 && !newFollowOn.code.isEmpty()) {
            FollowOn copyFollowOn = null;
            try {
                count = followOnList.size();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        FollowOn existingFollowOn = (FollowOn) followOnList.get(i);
                        // Codes match case-insensitively, so "ab1" updates an existing "AB1" and
                        // stores the new spelling; only the first match is changed.
                        if (existingFollowOn.code.equalsIgnoreCase(newFollowOn.code)) {
                            // Update the existing follow-on with the same code
                            copyFollowOn = existingFollowOn;
                            copyFollowOn.code = newFollowOn.code;
                            copyFollowOn.isItem = newFollowOn.isItem;
                            copyFollowOn.ask = newFollowOn.ask;
                            copyFollowOn.items = newFollowOn.items;
                            followOnList.set(i,copyFollowOn);
                            core.saveFollowOns(newFollowOn);
                            result = true;
                            break;
                        }
                    }
                } else {
                    followOnList.set(0, newFollowOn);
                    core.saveFollowOns(newFollowOn);
                }
            } catch (Exception e) {
                result = false;
            }

            // Runs when no existing entry matched, or when the lookup threw before a match was
            // found; the new follow-on is then appended and saved.
            if (copyFollowOn == null && !result) {
                followOnList.add(newFollowOn);
                core.saveFollowOns(newFollowOn);
                result = true;
            }
        }


        JSONObject response = new JSONObject();

        try {
            if(result) {
                response.put("success", true);
                webServer.sendJsonResponse(socket, response.toString());
            } else {
                response.put("success", false);
                webServer.sendJsonResponse(socket, response.toString(), 500);
            }
        } catch (JSONException e) {}
    }


    public void deleteFollowOn(){
        if (!sessionTokenValid()) {
            return;
        }

        followOnList = core.getAllFollowOns();
        int count;
        FollowOn copyFollowOn = null;
        boolean result = false;
        try {
            String code = parameters.get("code");
            code = URLDecoder.decode(code,"UTF-8");
            // Every entry with a case-insensitive match is cleared, not just the first; entries
            // stay in the list with an empty item list instead of being removed.
            count = followOnList.size();
            for (int i = 0; i < count; i++) {
                copyFollowOn = (FollowOn) followOnList.get(i);
                if (copyFollowOn.code.equalsIgnoreCase(code)) {
                    copyFollowOn.items = new ArrayList<Item>();
                    core.saveFollowOns(copyFollowOn);
                    // Success requires at least one match; a missing code parameter makes
                    // URLDecoder.decode throw, which leads to the 500 reply.
                    result = true;
                }
            }
        } catch (Exception e) {}

        JSONObject response = new JSONObject();

        try {
            if(result) {
                response.put("success", true);
                webServer.sendJsonResponse(socket, response.toString());
            } else {
                response.put("success", false);
                webServer.sendJsonResponse(socket, response.toString(), 500);
            }
        } catch (JSONException e) {}
    }
}
