package QuameNix;

import QuasaLix.LineItem;

import java.util.Comparator;

/**
 * Orders line items by user id, then by comp reason, both compared as text without regard to case,
 * so "10" sorts before "9". If either object's class is not exactly LineItem, the comparator
 * returns 0 and treats the pair as equal.
 */
public class ItemsCompReasonsCompare implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        if(o1.getClass() != LineItem.class) {
            return 0;
        }
        if(o2.getClass() != LineItem.class) {
            return 0;
        }
        LineItem li1 = (LineItem)o1;
        String s1 = String.valueOf(li1.userId);
        LineItem li2 = (LineItem)o2;
        String s2 = String.valueOf(li2.userId);
        int rtn = s1.compareToIgnoreCase(s2);
        if(rtn == 0) {
            rtn = String.valueOf(li1.compReason).compareToIgnoreCase(String.valueOf(li2.compReason));
        }
        return rtn;        
    }    
}
