/*
 * Stand-in for DataHandlers.Ad2POSWebServiceClient, the client of the Ad2POS advertising service,
 * which the back office's integration settings write into zenverel.cfg (with its MerchantId). The ad
 * service is not rebuilt: the module registers with the core as its ad client and answers every
 * request with no ad (null, as the core answers without a client), so the printed and the e-mailed
 * receipts go out without their AdBlock.
 */
package DataHandlers;

import MilaRa.Ad2POSClientBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import QuasaLix.AdInfo;

import java.util.Hashtable;

public class Ad2POSWebServiceClient implements ServerObject, Ad2POSClientBase {

    @Override
    public void initialize(ServerCore core, Hashtable params) {
        core.setAd2POSClient(this);
    }

    @Override
    public void output(String message) {
    }

    @Override
    public AdInfo getNextAd(String station, String location) {
        return null;
    }

    @Override
    public void useAd(AdInfo ad) {
    }
}
