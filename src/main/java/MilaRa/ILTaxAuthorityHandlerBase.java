package MilaRa;

import QuasaLix.Order;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Tax authority calls. getToken reports success as a boolean, and getStatus returns a Hashtable.
 */
public interface ILTaxAuthorityHandlerBase {

    public void initialize(ServerCore parent, Hashtable integratorProperties);

    public boolean getToken(String code, String companyId);

    public Hashtable getStatus();

    /**
     * Sends the invoice with its process type and reference; "" when no approval number is got.
     */
    public String getInvoiceApprovalNumber(Order order, int processType, String reference);

    public String uploadAuditFiles(Timestamp startDate, Timestamp endDate, int caseNumber, int representorCompanyId);

    public void setTesting (boolean testValue);
}
