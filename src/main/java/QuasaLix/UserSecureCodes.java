package QuasaLix;

import java.sql.Timestamp;

/**
 * A user's pass code digests and salts, the three before them, when the code last changed and
 * when the user was locked out.
 */
public class UserSecureCodes {
	public byte[] digest = null;
	public byte[] salt = null;
	public byte[] previousDigest = null;
	public byte[] previousSalt = null;
	public byte[] secondDigest = null;
	public byte[] secondSalt = null;
	public byte[] thirdDigest = null;
	public byte[] thirdSalt = null;
	public Timestamp changed = null;
	public Timestamp locked = null;

	public UserSecureCodes() {
	}
}
