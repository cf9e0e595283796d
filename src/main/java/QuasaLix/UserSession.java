/*
 * Tracks one user's session: start time, last activity and an optional token byte array. The
 * session counts as valid while less than 60000 ms have passed since lastActive, so callers must
 * call updateActive on each use to keep it valid.
 */
package QuasaLix;

import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Date;

public class UserSession{
    Timestamp started = null;
    Timestamp lastActive = null;
    public String userId = "";
    byte[] token = null;

    public UserSession(String userId){
	Date dt = new Date();
	Timestamp tm = new Timestamp(dt.getTime());
        this.userId = userId;
        this.started = tm;
        this.lastActive = tm;
    }

    /**
     * Example: last activity 59999 ms ago gives true, while 60000 ms ago gives false.
     */
    public boolean isValid() {
	Date dt = new Date();
        long expired = this.lastActive.getTime();
        return dt.getTime()-expired<60000;
    }

    /**
     * The array reference itself is stored, so later changes the caller makes to that array affect
     * what authenticateToken compares.
     */
    public void setToken(byte[] token) {
        this.token = token;
    }

    public byte[] getToken() {
        return this.token;
    }

    /**
     * Returns false when either array is null. Otherwise the arrays are compared with
     * MessageDigest.isEqual, which needs equal length and equal bytes.
     */
    public boolean authenticateToken(byte[] token) {
        boolean rc = false;
        if (token!=null && this.token != null) {
            rc = MessageDigest.isEqual(this.token, token);
        }
        return rc;
    }

    public void updateActive(){
        this.lastActive = new Timestamp(new Date().getTime());
    }
}
