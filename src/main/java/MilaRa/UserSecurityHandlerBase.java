package MilaRa;

import QuasaLix.User;

import java.util.Hashtable;

/**
 * Creates and checks user sessions; a session can be checked with or without its session id.
 */
public interface UserSecurityHandlerBase {
	void initialize(ServerCore serverCore, Hashtable serverProperties);
  byte[] createUserSession(User u,String passcode);
  boolean sessionIsValid(User user);
  boolean sessionIsValid(User user,String sid);
  String createNewPasscodes(User user, User adm, String oldPasscode, String passcode);
}
