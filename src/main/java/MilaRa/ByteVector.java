/*
 * A growable byte buffer built on a raw Vector whose elements must be Byte objects. The append
 * methods fill it, find and getElement read tag-delimited sections from it, and replace swaps the
 * first match of one string's bytes for another's. toString and toBytes unbox it back into bytes.
 * Strings become bytes through the platform default charset, and any element that is not a Byte
 * makes the casts here fail.
 */
package MilaRa;

import java.util.List;
import java.util.Vector;

public class ByteVector extends Vector {



    public ByteVector() {
        super();
    }

    public ByteVector(List collection) {
        super(collection);
    }

    @Override
    public String toString() {
        int arraySize = this.size();
        byte[] byteArray = new byte[arraySize];
        Object[] currentArray = this.toArray();
        // Each element is unboxed into the array. toBytes below does the same but returns the
        // array instead of decoding it.
        for (int e = 0; e < arraySize; e++) {
            byteArray[e] = (Byte)currentArray[e];
        }
        return new String(byteArray);
    }

    public byte[] toBytes() {
        int arraySize = this.size();
        byte[] byteArray = new byte[arraySize];
        Object[] currentArray = this.toArray();
        for (int e = 0; e < arraySize; e++) {
            byteArray[e] = (Byte)currentArray[e];
        }
        return byteArray;
    }

    /**
     * Only the first occurrence is replaced, and with no match the vector is unchanged. Example:
     * on "abcd", replace("bc", "X") matches at 1, removes positions 1 to 2 to leave "ad", then
     * inserts 'X' at 1 to give "aXd".
     */
    public void replace(String oldString, String newString) {
        byte[] oldBytes = oldString.getBytes();
        byte[] newBytes = newString.getBytes();

        int lenlen = newBytes.length;
        int size = oldBytes.length;

        boolean found = false;
        int loc = 0;
        int loopTo = this.size() - size + 1;
        for (loc = 0; !(found || loc >= loopTo); loc++) {
            if ((byte) this.get(loc) == oldBytes[0]) {
                for (int location = 1; location <= size; location++) {
                    if (location == size) {
                        found = true;
                    }
                    else if ((byte)get(loc + location) != oldBytes[location]) {
                        break;
                    }
                }
            }
        }

        if (found) {
            // The for loop's increment runs once more after found is set, so loc starts one past
            // the match.
            loc -= 1;
            this.removeRange(loc, loc + size);
            for (int i = loc; i < (loc + lenlen); i++) {
                this.add(i, Byte.valueOf(newBytes[i - loc]));
            }
        }
    }

    public byte[] getElement(String elementID) {
        byte[] returnBytes = null;
        int startID;
        int endID;
        int idSize;
        startID = this.find("<" + elementID + ">");
        if (startID > -1) {
            endID = this.find("</" + elementID + ">");
            idSize = elementID.length();
            int byteSize;
            int startLocation;
            int endLocation;
            int e;

            // This skips the '<', the id and the '>'. Example: for "<a>xy</a>" and id "a", start
            // is 0+1+2 = 3 and end is 5, so "xy" is returned. A missing end tag gives endID -1, a
            // negative size and null.
            startLocation = startID + idSize + 2;
            endLocation = endID;
            byteSize = endLocation - startLocation;

            if (byteSize > 0) {
                returnBytes = new byte[byteSize];
                e = 0;
                for (int loc = startLocation; loc < endLocation; loc++) {
                    returnBytes[e++] = (byte)this.get(loc);
                }
            }
        }
        return returnBytes;
    }

    public int find(String searchString) {
        boolean found = false;
        int location = 0;
        int stringsize = searchString.length();

        byte[] searchBytes = searchString.getBytes();

        int vectorSize = this.size();
        int endLocation = (vectorSize - stringsize) + 1;

        // large vectors are only searched near their end
        if (endLocation > 300) {
            // Example: 1000 bytes and a 4-byte tag give endLocation 997, so matches are sought
            // only from index 797.
            location = endLocation - 200;
        }
        else {
            location = 0;
        }
        while ((found == false) && (location < endLocation)) {
            if ((byte)this.get(location) == searchBytes[0]) {
                for (int i = 1; i <= stringsize; i++) {
                    if (i == stringsize) {
                        found = true;
                    }
                    else if ((byte)this.get(location + i) != searchBytes[i]) {
                        break;
                    }
                }
            }
            location++;
        }
        if (found) {
            return location - 1;
        }
        else {
            return -1;
        }
    }

    public void appendString(String newString) {
        int i;
        byte[] newBytes = newString.getBytes();
        int lenlen = newBytes.length;
        for (i = 0; i < lenlen; i++) {
            this.add(Byte.valueOf(newBytes[i]));
            // This is also true at i = 0, so a progress line and a GC request come right after the
            // first byte is added.
            if (i % 100000 == 0) {
                System.out.println("completed " + i);
                Runtime.getRuntime().gc();
            }
        }
    }

    public void appendBytes(byte[] newBytes) {
        for (byte newByte : newBytes) {
            this.add(newByte);
        }
    }

    public void appendBytes(byte[] newBytes, int endLocation) {
        int i;
        int lenlen = newBytes.length;
        // endLocation acts as a byte count from index 0, capped at the array length.
        if (lenlen > endLocation) lenlen = endLocation;
        for (i = 0; i < lenlen; i++) {
            this.add(Byte.valueOf(newBytes[i]));
        }
    }

    public void appendBytes(byte[] newBytes, int startLocation, int endLocation) {
        int i;
        if (newBytes != null) {
            // endLocation is used as a count from startLocation, capped at the array length. For
            // example, start 2 and end 3 on a 4-byte array copy indices 2 and 3.
            int lenlen = startLocation + endLocation;
            if (lenlen > newBytes.length) lenlen = newBytes.length;
            for (i = startLocation; i < (lenlen); i++) {
                this.add(Byte.valueOf(newBytes[i]));
            }
        }
    }


}
