/*
 * Declares an accounting integration that is initialized with the ServerCore and integrator
 * properties and imports employees, customers and inventory. It exports new items, receiving
 * sessions, adjustment sessions, sales and hour data. Those three imports and five exports report
 * success as booleans, while importReset and exportLiveAccountingUpdate return nothing.
 */
package MilaRa;

import QuasaRen.AdjustmentSession;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public interface VallaNorBase {

    public void initialize(ServerCore parent, Hashtable integratorProperties);

    public void updateParameters(Hashtable integratorProperties);

    public int getType();

    public void importReset();

    public Vector getCompanyInfoList();

    public boolean isDisableCustomerBalance();

    /**
     * groupsChanged tells the import whether employee groups changed.
     */
    public boolean importEmployees(boolean groupsChanged);

    public boolean importCustomers();

    public boolean importInventory();

    public boolean exportNewItems();

    public boolean exportItemReceipts(Vector receivingSessions);

    public boolean exportItemAdjustments(AdjustmentSession adjustments);

    /**
     * exportSales takes a sequence number, a till name and a resend flag.
     */
    public boolean exportSales(int sequence, String till, boolean resend);

    public boolean exportTimes(ArrayList unexportedHourData);

    public boolean checkExistingRequest();

    /**
     * Returns an id and a secret as a String array for the given realm id.
     */
    public String[] getIdAndSecret(String realmId);

    public String getEncryptKey();

    public void exportLiveAccountingUpdate();

    /**
     * The host request and response calls both take their type first and then their data.
     */
    public void processHostAccountingRequest(String requestType, String data);

    public void processHostAccountingResponse(String responseType, String data);

    public void disconnectAuth();

    public void output(String text);

    public void setSiteName(String siteName);

}
