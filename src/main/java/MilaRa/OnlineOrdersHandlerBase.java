package MilaRa;

/**
 * Online orders. setOrderStatus takes a status code and an order id and reports success as a boolean.
 */
public interface OnlineOrdersHandlerBase {

    public void orderNotice(String notice);

    public boolean setOrderStatus(int orderStatus, String orderId);

}
