/*
 * Manages passcode login: it checks passcode strength and reuse, stores salted PBKDF2 digests with
 * a history of four, issues session tokens, and enforces passcode expiry, login lockout and an
 * attempt limit. All state lives behind the ServerCore passed to initialize. Secure codes,
 * sessions and the user list are read from it and written back after each change. initialize must
 * run first, because every other core-using method dereferences the core field. Login runs through
 * createUserSession and authenticate, and later session checks compare a caller's sid with the
 * token stored then.
 */
package Security;

import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.UserSecurityHandlerBase;

import QuasaLix.POSDataContainer;
import QuasaLix.User;
import QuasaLix.UserSecureCodes;
import QuasaLix.UserSession;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserSecurityHandler implements ServerObject, UserSecurityHandlerBase {
    
    /**
     * Stays null until initialize is called.
     */
    ServerCore core = null;   
    
    @Override
    public boolean sessionIsValid(User user) {     

        // A user with no session object is treated the same as one whose session is no longer
        // valid.
        UserSession us = core.getUserSession(user.id);
            if (us == null) {
                return false;
            }
            if (us.isValid()) {
                return true;
            }
        return false;
    }

    @Override
    public boolean sessionIsValid(User user, String sid) {     

        UserSession us = core.getUserSession(user.id);
            if (us == null) {
                return false;
            }
            if (us.isValid()) {
                // sid is turned into bytes with the platform default charset and compared byte for
                // byte with the raw token. It must therefore encode to exactly the bytes that
                // createUserSession returned.
                return Arrays.equals(sid.getBytes(), us.getToken());
            }
        return false;
    }
    
    @Override
    public void output(String msg) {
    }

    @Override
    public void initialize(ServerCore server, Hashtable params) {
        // Stores the core and registers this object with it as the user session handler.
        core = server;
        core.setUserSessionHandler(this);
    }

    public int getType() {
        return 19;
    }    
    
    /**
     * Arrays shorter than 3 bytes also count as empty, so a one- or two-byte stored value is
     * treated as no passcode.
     */
    public boolean isEmpty(byte[] bytes) {
        if (bytes == null)
            return true;
        return bytes.length < 3;
    }
    
    /**
     * Returns true when passcode matches any of the four stored digests: the current one or one of
     * the three older ones. A pair is checked only when both its digest and its salt are
     * non-empty, and checkFailed becomes true on a match.
     */
    public boolean isUsed(String passcode, UserSecureCodes sc)
    throws InvalidKeySpecException, NoSuchAlgorithmException {
        boolean checkFailed = false;
        
        if (!isEmpty(sc.digest) && !isEmpty(sc.salt)) {
            if (authenticate(passcode, sc.digest, sc.salt)) {
                checkFailed = true;
            }
        }
        
        if (!isEmpty(sc.previousDigest) && !isEmpty(sc.previousSalt)) {
            if (authenticate(passcode,
                sc.previousDigest, sc.previousSalt))
                checkFailed = true;
            
        }
        
        if (!isEmpty(sc.secondDigest) && !isEmpty(sc.secondSalt)) {
            if (authenticate(passcode,
                sc.secondDigest, sc.secondSalt))
                checkFailed = true;
            
        }
        
        if (!isEmpty(sc.thirdDigest) && !isEmpty(sc.thirdSalt)) {
            if (authenticate(passcode,
                sc.thirdDigest, sc.thirdSalt))
                return true;            
        }
        
        return checkFailed;
    }
    
    /**
     * Requires at least one digit, one upper-case letter, one lower-case letter and one symbol
     * from the fixed list. There is no minimum length, so "aA1!" passes while "Password1" fails
     * for lack of a symbol.
     */
    public boolean isStrongPasscode(String passcode) {
        if (passcode == null)
            return false;
        
        if (passcode != null && !passcode.isEmpty()) {
            passcode.length();
        }
        
        boolean hasNum = false;
        boolean hasUc = false;
        boolean hasLc = false;
        boolean hasSymbol = false;
        
        for (int i = 0; i < passcode.length(); i++) {
            char c = passcode.charAt(i);
            
            if (Character.isDigit(c))
                hasNum = true;
            if (Character.isUpperCase(c))
                hasUc = true;
            if (Character.isLowerCase(c))
                hasLc = true;
            // Symbols outside this string, such as '-' or '_', do not count.
            if ("!@#$%^&*()?><[]{}/`~:;".indexOf(c) > -1) {
                hasSymbol = true;
            }
        }
        
        return hasUc && hasLc && hasNum && hasSymbol;
    }
    
    /**
     * Checks strength, then the old passcode, then reuse, and returns a literal from the core for
     * the first check that fails. Otherwise it stores a new salted digest and shifts the history.
     * The secure codes are read and written under adm.id, not user.id.
     */
    @Override
    public String createNewPasscodes(User user, User adm,
    String oldPasscode, String passcode) {
        core.getUserSession(user.id);
        
        // Check if passcode meets strength requirement
        if (!isStrongPasscode(passcode))
            return core.getLiteral("Passcode Not Strong");

        // Get the passcode from the user
        UserSecureCodes sc = core.getUserSecureCodes(adm.id);
        
        try {
            // When no current digest exists, the old passcode is not checked, which lets a first
            // passcode be set without one.
            if (!isEmpty(sc.digest))
                if (!authenticate(oldPasscode, sc.digest, sc.salt))
                    return core.getLiteral("Old Passcode Incorrect");
            // Reuse is checked against the current passcode as well, so setting the same passcode
            // again is refused.
            if (isUsed(passcode, sc)) {
            return core.getLiteral("Passcode Previously Used");
            }
            
            // A fresh 8-byte salt is made for each new passcode, so identical passcodes get
            // different digests.
            byte[] salt = this.generateSalt();            
            byte[] epass = getEncryptedPassword(passcode, salt);
            
            // Shift the passcode history down by one
            sc.thirdSalt = sc.secondSalt;
            // Each slot is copied before its source is overwritten, so the copying runs from
            // oldest to newest. The old third pair is discarded.
            sc.thirdDigest = sc.secondDigest;
            sc.secondSalt = sc.previousSalt;
            sc.secondDigest = sc.previousDigest;
            sc.previousSalt = sc.salt;
            sc.previousDigest = sc.digest;                    
            sc.digest = epass;
            sc.salt = salt;
            // Resetting changed restarts the 90-day expiry that createUserSession checks.
            sc.changed = new Timestamp(new java.util.Date().getTime());
            // Only a true result from the core counts as success. "OK" and "Failed" are plain
            // strings, not looked up through getLiteral like the earlier messages.
            if (
            core.updateUserSecureCodes(adm.id, sc)
            ) {
                return "OK";
            } else
                return "Failed";
            
        } catch (Exception e) {
            // Any exception, including a hashing failure, is passed to the core and reported as
            // "Failed".
            core.raiseException(e);
            return "Failed";
        }
    }

    /**
     * Returns the new session token on success. It returns a UTF-8 status message when the
     * passcode is undefined, expired or locked, and null after a wrong passcode below the lockout
     * limit or any exception, so callers must tell these cases apart.
     */
    @Override
    public byte[] createUserSession(User adm, String passcode) {

        try {

            UserSession s = core.getUserSession(adm.id);

            // A new session object is created when none exists, but it is stored with the core
            // only after a successful login.
            if (s == null) {
                s = new UserSession(adm.id);
            }

            POSDataContainer c = core.getUserList();

            User usr = null;

            if (c != null) {
                // Finds the matching user case-insensitively. usr is reset to null on each pass,
                // so it stays null when no id matches, and then no login attempts are counted.
                for (int i = 0, i_= c.size(); i < i_; i++) {
                    usr = (User) c.get(i);
                    if (usr.id.equalsIgnoreCase(adm.id)) {
                        break;
                    }
                    usr = null;
                }
            }

            // Get the passcode from the user
            UserSecureCodes sc = core.getUserSecureCodes(adm.id);

            // A null changed time means no passcode has been set, so login is refused before any
            // hashing.
            if (sc.changed == null) {
                return "SESSION PASSCODE UNDEFINED".getBytes("UTF-8");
            }

            Date now = new Date();

            long changedMs = sc.changed.getTime();
            // Whole days come from integer division. 90 days and 23 hours gives 90 and still
            // passes, while 91 days gives 91 and counts as expired.
            long checkExpiry =  now.getTime() - changedMs;
            // Passcode expires after 90 days
            if ((checkExpiry / 1000) / 60 / 60 / 24 > 90) {
                return "SESSION PASSCODE EXPIRED".getBytes("UTF-8");
            }

            if (sc.locked != null) {
                // Within 30 minutes of the lock, 1,800,000 ms, login is refused even with the
                // right passcode. After that, the lock is cleared and saved and the attempt count
                // is reset before the passcode is checked.
                long lockedMs = sc.locked.getTime() ;

                // Lock lasts 30 minutes
                if (now.getTime() - lockedMs < 30 * 60 * 1000) {
                    return "USER LOGIN LOCKED".getBytes("UTF-8");
                 }

                sc.locked = null;
                core.updateUserSecureCodes(adm.id, sc);
                 
                if (usr != null) {
                    usr.loginAttempts = 0;
                }
                core.setUserList(c);

            }

            if (authenticate(passcode, sc.digest, sc.salt)) {
                byte[] token = getSessionToken(); 
                // On success the lock is cleared and the attempt counter reset, and both the
                // secure codes and the user list are written back.
                s.setToken(token);                 
                core.addUserSession(s);                
                sc.locked = null;
                core.updateUserSecureCodes(adm.id, sc);                
                if (usr != null) {
                    usr.loginAttempts = 0;
                }
                core.setUserList(c);
                
                return token;

            } else {
                if (usr != null) {
                    // The counter is checked after it is incremented, so the seventh straight
                    // failure sets the lock, while failures one to six return null.
                    usr.loginAttempts++;
                    // Max login attempt is 6
                    if (usr.loginAttempts > 6) {
                        sc.locked = new Timestamp(new Date().getTime());
                        core.updateUserSecureCodes(adm.id, sc);
                        core.setUserList(c);
                        return "USER LOGIN LOCKED".getBytes("UTF-8");
                    } 
                } 
                // Secure codes and the user list are saved even when the codes are unchanged, so
                // the raised attempt count persists through setUserList.
                core.updateUserSecureCodes(adm.id, sc);
                core.setUserList(c);
            }

        } catch (Exception e) {
            core.raiseException(e);
        }
        return null;
    }

    /**
     * Hashes the attempt with the stored salt and compares the whole arrays. The salt and the
     * settings in getEncryptedPassword must match those used when the digest was stored, or the
     * result differs.
     */
    public boolean authenticate(String attemptedPassword, byte[] encryptedPassword, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Encrypt the clear-text password using the same salt that was used to
        // encrypt the original password
       
        byte[] encryptedAttemptedPassword = getEncryptedPassword(attemptedPassword, salt);
        // Authentication succeeds if encrypted password that the user entered
        // is equal to the stored hash
        return Arrays.equals(encryptedPassword, encryptedAttemptedPassword);
         
        
    }

    /**
     * Produces a 20-byte digest with PBKDF2 and HMAC-SHA1 at 20000 iterations. Changing the
     * algorithm, the iteration count or the key length makes every stored digest stop matching.
     */
    public byte[] getEncryptedPassword(String password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBKDF2 with SHA-1 as the hashing algorithm
        String algorithm = "PBKDF2WithHmacSHA1";
        // SHA-1 generates 160 bit hashes
        int derivedKeyLength = 160;
        int iterations = 20000;

        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, derivedKeyLength);

        SecretKeyFactory f = SecretKeyFactory.getInstance(algorithm);

        return f.generateSecret(spec).getEncoded();
    }


    /**
     * Derives a 20-byte token by running PBKDF2 over the current time in milliseconds, with a
     * fresh random salt and 2000 iterations. The random salt makes two tokens created in the same
     * millisecond differ.
     */
    public byte[] getSessionToken() throws NoSuchAlgorithmException, InvalidKeySpecException {
        
        String d = "" + new java.util.Date().getTime();
        byte[] salt = generateSalt();
        int iterations = 2000;       
        PBEKeySpec spec = new PBEKeySpec(d.toCharArray(), salt, iterations, 160);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return f.generateSecret(spec).getEncoded();

    }
    
    public byte[] generateSalt() throws NoSuchAlgorithmException {
        // Returns 8 random bytes. Both getEncryptedPassword callers and getSessionToken rely on it
        // for their salt.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

        // Generate a 8 byte (64 bit) salt
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        return salt;
    }
}
