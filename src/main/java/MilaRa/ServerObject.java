/*
 * Base contract for server objects: each one is initialized with the server core and a property
 * table, and can output messages.
 */
package MilaRa;

import java.util.Hashtable;

public interface ServerObject {
  /**
   * Distinct type codes from 1 to 32, one for each kind of server object. Interface fields are
   * implicitly public static final, so the modifiers written here change nothing.
   */
  static final int INPUT               = 1;
  static final int OUTPUT              = 2;
  static final int EXCEPTION           = 3;
  static final int DATA                = 4;
  static final int SERVER_CONNECTOR    = 5;
  static final int POS_CONNECTOR       = 6;
  static final int POS_ORDER_DISPLAY   = 7;
  static final int USER_INPUT          = 8;
  static final int TAX_CALCULATOR      = 9;
  static final int ORDER_PRINTER       = 10;
  static final int CARDS_HANDLER       = 11;
  static final int INTEGRATOR          = 12;
  static final int SHIFT_PRINTER       = 13;
  static final int EMAIL_HANDLER       = 14;
  static final int PRICE_CALCULATOR    = 15;
  static final int REMOTE_DISPLAY      = 16;
  static final int REMOTE_DISPLAY_CONNECTOR = 17;
  static final int CARDS_POSTAUTH_PROCESSOR = 18;
  static final int USER_SECURITY_HANDLER    = 19;
  static final int LICENSE_HANDLER          = 20;
  static final int TIME_CLOCK_PRINTER       = 21;
  static final int WEB_SERVER               = 22;
  static final int SYNC_CONNECTOR           = 23;
  static final int QBOINTEGRATOR            = 24;
  static final int SAGELIVEINTEGRATOR       = 25;
  static final int NAYAXINTEGRATOR          = 26;
  static final int PRIORITYONLINE           = 27;
  static final int RIVHITONLINE             = 28;
  static final int QBWEBINTEGRATOR          = 29;
  static final int SAGE50USINTEGRATOR       = 30;
  static final int HASHONLINEINTEGRATOR     = 31;
  static final int SAGEINTACCTINTEGRATOR    = 32;

  /**
   * RemoteDisplayBase declares this same method again, and SetupDataReceiverBase inherits it
   * unchanged.
   */
  void initialize(ServerCore theServerCore,Hashtable serverProperties);
  void output(String message);

}
