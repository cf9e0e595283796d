package MilaRa;

/**
 * Online orders. setOrderStatus reports success as a boolean for an order server id.
 */
public interface OnlineOrdersHandlerBase {

    public void orderNotice(String eventcenterUser);

    public boolean setOrderStatus(int orderServerId, String status);

}
