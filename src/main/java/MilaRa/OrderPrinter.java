package MilaRa;

import QuasaLix.Order;
import QuasaLix.Tender;

/**
 * Printer contract whose printOrder overloads each take an Order and add, in turn, a tender, a
 * preview flag, a fiscal print type with net and GST totals, a printAdditional flag, or a fiscal
 * flag. It also prints summarize receipts for a till and gift receipts, and every print call
 * returns a String.
 */
public interface OrderPrinter {

    public String getName();

    public String printOrder(Order orderObject, Tender tender, boolean isPreview);

    public String printOrder(Order orderObject, Tender tender);

    public String printOrder(Order orderObject, Tender tender, int fiscalPrintType, double netTotal, double gstTotal);

    public String printOrder(Order orderObject, Tender tender, int fiscalPrintType, double netTotal, double gstTotal, boolean printAdditional);

    public String printOrder(Order orderObject, boolean fiscal);

    public String printOrder(Order orderObject);

    public String printSummarizeReceipt(Order orderObject, String tillName);

    public String printGiftReceipt(Order orderObject);

    public String getPOSType();

    public void setPrintCopy(boolean printCopy);

}
