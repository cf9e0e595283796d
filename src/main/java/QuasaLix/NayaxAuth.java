package QuasaLix;

/**
 * Nayax sign-in values: token and its expiry, user name, password and the machine's serial number.
 */
public class NayaxAuth {
	public String token = "";
	public long expires = 0;
	public String userName = "";
	public String password = "";
	public String machineSerialNumber = "";

	public NayaxAuth(String token, long expires, String userName, String password, String machineSerialNumber) {
		this.token = token;
		this.expires = expires;
		this.userName = userName;
		this.password = password;
		this.machineSerialNumber = machineSerialNumber;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getMachineSerialNumber() {
		return machineSerialNumber;
	}
}
