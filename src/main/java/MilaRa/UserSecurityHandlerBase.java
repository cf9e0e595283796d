package MilaRa;

import QuasaLix.User;

import java.util.Hashtable;

/**
 * Creates and checks user sessions; a session can be checked with or without the passcode.
 */
public interface UserSecurityHandlerBase {
	void initialize(ServerCore serverCore, Hashtable serverProperties);
  byte[] createUserSession(User u,String passcode);
  boolean sessionIsValid(User u);
  boolean sessionIsValid(User u,String passcode);
  String createNewPasscodes(User newUser, User masterUser, String passcode1, String passcode2);
}
