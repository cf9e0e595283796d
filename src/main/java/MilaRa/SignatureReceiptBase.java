package MilaRa;

import QuasaLix.Order;
import QuasaLix.Tender;

/**
 * Receipt of one card tender with its signature image.
 */
public interface SignatureReceiptBase extends ReportObject {
    void setSelectedOrder(Order order);
    void setSelectedTender(Tender tender);
    void setSignatureFileName(String fileName);
}
