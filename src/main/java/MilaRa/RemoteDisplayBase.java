/*
 * Server object that loads remote displays and receives orders, which it fires or turns into
 * display orders.
 */
package MilaRa;

import QuasaLix.Order;

import java.util.Hashtable;

public interface RemoteDisplayBase extends ServerObject {
    void initialize(ServerCore serverCore,Hashtable serverProperties);
    boolean isIntegratedRemoteDisplay();
    void loadRemoteDisplays();

    void fireOrder(Order order);

    void output(String message);
    void createDisplayOrder(Order currentOrder);
    int getType();
}
