/*
 * Offers a showMessageDialog call in two overloads whose empty bodies return at once, so nothing
 * is shown. INFORMATION_MESSAGE has the value 1.
 */
package MilaRa;

public class JOptionPane {

    public static int INFORMATION_MESSAGE = 1;

    public static void showMessageDialog(Object component, String messageString, String title, int optionType) {

    }

    public static void showMessageDialog(Object component, String messageString) {

    }
    
}
