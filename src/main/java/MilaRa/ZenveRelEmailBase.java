/*
 * Email contract that sends a test setup message, which alone returns a String, an order receipt,
 * an exception report with company and serial number, and an open-sale message.
 */
package MilaRa;

import QuasaLix.Order;

public interface ZenveRelEmailBase {

    public String emailTestSetup(String toEmailAddress);

    public void emailReceipt(Order order, String emailAddress);

    public void emailException(String companyName, String serialNumber, String message, Exception exception);

    public void emailOpenSaleMessage(String text, String title, String additionalSite);

}
