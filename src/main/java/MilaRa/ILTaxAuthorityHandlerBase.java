package MilaRa;

import QuasaLix.Order;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Tax authority calls. getToken reports success as a boolean, and getStatus returns a Hashtable.
 */
public interface ILTaxAuthorityHandlerBase {

    public void initialize(ServerCore parent, Hashtable integratorProperties);

    public boolean getToken(String clientId, String secretId);

    public Hashtable getStatus();

    /**
     * eConduitId is a String here but an int in uploadAuditFiles.
     */
    public String getInvoiceApprovalNumber(Order order, int processType, String eConduitId);

    public String uploadAuditFiles(Timestamp startDate, Timestamp endDate, int eConduitId, int processType);

    public void setTesting (boolean testValue);
}
