/*
 * Entry point and shared services of the card engine. The constructor deletes a leftover sys.pcc
 * file. watch then starts a timer that polls with CardsWatcher and a CardsSocketListener thread.
 * When post-auth is on in the card setup, it also puts a half-hourly ApPostAuthProcessor on the
 * same timer. Request processors use this object for the configuration, both logs, the reply store
 * and sending replies. emailNotice mails a failure notice over SMTP with SSL when the setup holds
 * an address.
 */
package Cards;

import android.os.Environment;

import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;

import javax.crypto.NoSuchPaddingException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Cards {
	/**
	 * Replies kept by request id; Hashtable methods are synchronized, so several processor threads
	 * can put into it.
	 */
	Hashtable replies = null;
	CardsSocketListener listener = null;
	/**
	 * Field initializers run in order, so the logger exists before config is built; getVersion
	 * returns a constant and needs no other field this early.
	 */
	public CardsLogger logger = CardsLogger.getInstance(this.getVersion());
	public CardsExceptionLogger exceptionLogger = CardsExceptionLogger.getInstance();
	public CardsConfiguration config = new CardsConfiguration();

	public Cards() throws NoSuchAlgorithmException, NoSuchPaddingException {
		replies = new Hashtable();
		try {
			File file = new File(Environment.getExternalStorageDirectory() + "/zenverel/sys.pcc");
			if (file.exists()) {
				file.delete();
			} 
		} catch(Exception e) {
			handleException(e);
		}
	}

	public boolean statusIsOk() {
		// Built with an empty id only for its status check; it is never started.
		RequestProcessor rp = new RequestProcessor(this, "");
		if (rp.isStatusOk()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void saveReply(String requestId, String xmlResponse) {
		replies.put(requestId, xmlResponse);
	}

	public void sendReply(String xmlResponse, Socket socket) {
		try {
			PrintStream ps = new PrintStream(socket.getOutputStream());
			ps.print(xmlResponse);
			// The reply is flushed before the close, and closing the socket ends the exchange, so
			// each connection carries one reply.
			ps.flush();
			socket.close();
		} catch (Exception e) {
			handleException(e);
		}
	}

	public void watch() {
		CardsWatcher watcher = new CardsWatcher();
		watcher.setProgram(this);
		Timer t = new Timer();
		// First check after 5 seconds, then every 1.5 seconds.
		t.schedule(watcher, 5000, 1500);
		listener = new CardsSocketListener(this);
		listener.start();
		if (config.getPostAuth()) {
			// 1 * 30 * 60 * 1000 = 1,800,000 ms, so post-auth runs every 30 minutes after a 10
			// second delay, on the same single timer thread as the watcher, so a slow run of one
			// delays the other.
			t.schedule(new ApPostAuthProcessor(this), 10000, 1 * 30 * 60 * 1000);
		}
	}

	public String getVersion() {
		return "5.0";
	}
	
	public void logException(Exception e) {
		StackTraceElement[] stackTraceElement = e.getStackTrace();
		int elementCount = stackTraceElement.length;
		String stackTrace = e.getLocalizedMessage();
		for (int index = 0; index < elementCount; index++) {
			// Each stack frame is appended on its own line after the message.
			stackTrace += stackTraceElement[index] + "\n";
		}	
		logger.log(stackTrace);
	}
	
	public void logException(String stringXml, String Merchant, String TimeStamp, String exception) {
		exceptionLogger.log(stringXml, Merchant, TimeStamp, exception);	
	}
	
	/** Generic exception handling routine. */
	public void handleException(Exception exception) {
		// Read the stack trace for this exception.
		StackTraceElement[] stackTraceElements = exception.getStackTrace();

		// Collect each line of the stack trace.
		int elementCount = stackTraceElements.length;
		String stackTrace = "";
		for (int index = 0; index < elementCount; index++) {
			stackTrace += stackTraceElements[index] + "\n";
		}	

		logger.log(exception.getMessage() + "\n" + stackTrace);
	}

	public void showVersion() {
	}

	public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchPaddingException {	
		Cards cards = new Cards();
		Thread shutdownHook = new ShutdownHook();
		// Registered before any work starts, so it runs on a normal exit whatever the arguments.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		if (args.length > 0) {
			// A first argument of "version", in any letter case, calls showVersion instead of
			// starting the engine; any other argument or none starts it.
			if (args[0].compareToIgnoreCase("version") == 0) {
				cards.showVersion();
			} else {
				cards.watch();
			}
		} else {
			cards.watch();
		}
	}
	
	public static void sendssl(String to, String subject, String content){
		   final String username = "alerts@mailer.example";
		    final String password = "PASSWORD_PLACEHOLDER";
		    Properties props = new Properties();
		    props.put("mail.smtp.host", "secure.emailsrvr.com");
		    props.put("mail.smtp.socketFactory.port", "465");
		    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		    props.put("mail.smtp.auth", "true");
		    props.put("mail.smtp.port", "465");
		    // getDefaultInstance returns one session shared across the JVM, so the properties and
		    // authenticator of the first call stay in use for later calls.
		    Session session = Session.getDefaultInstance(props,
			    new Authenticator() {
			      @Override
			      protected PasswordAuthentication getPasswordAuthentication() {
				      return new PasswordAuthentication(username, password);
				   }
			    });
		    try {
		        Message message = new MimeMessage(session);
		        message.setFrom(new InternetAddress(username));
		        InternetAddress dest = new InternetAddress(to);
		        message.addRecipient(Message.RecipientType.TO,dest);
		        message.setSubject(subject);
		        // The content is wrapped in HTML tags and sent as text/html, so it must already be
		        // HTML-safe.
		        message.setContent("<HTML>"+content+"</HTML>", "text/html");
		        message.setHeader("X-Mailer", "Microsoft Outlook");
		        Date timeStamp = new Date();
		        message.setSentDate(timeStamp);
		        message.saveChanges();

		        // Send message
		        Transport.send(message);
		        System.out.println("Done");

		    } catch (MessagingException e) {
		        // Send failures come back unchecked, so emailNotice passes them on to its caller.
		        throw new RuntimeException(e);
		    }
	   }	

	public static void sendHTMLEmail(String to, String subject, String email) {
		sendssl(to, subject, email);
	}
	
	public void emailNotice(String message) {
		if (config.log) logger.log("emailling " + config.email + " " + message);
		// Needs an '@' after the first character; an empty address, or one that starts with '@',
		// sends nothing.
		if (config.email != null && config.email.indexOf('@') > 0) {
			sendssl(config.email, "Force Authorization Failed", message);
		}
	}
}
