package MilaRa;

/**
 * Report limited to one customer.
 */
public interface CustomerReportObject extends ReportObject {
    void setCustomerCode(String customerCode);
}
