/*
 * Sends alert emails for the server core. initialize reads the recipient list and the SMTP server
 * and port into fields, then registers this object as the core's email exception handler.
 * Exception reports are built on the caller's thread and passed to core.sendEmail. Open-sale
 * messages are handed to a new SendEmailThread, which talks SMTP over SSL itself using those
 * fields, so initialize must run before any send. Failures go to core.raiseException or are logged
 * through core.input.
 */
package Outputs;

import MilaRa.ZenveRelEmailBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;

import QuasaLix.Order;
import QuasaLix.ReceiptPrintSetup;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailException implements ServerObject, ZenveRelEmailBase {
	ServerCore core=null;
	/**
	 * Recipients for open-sale mail, split from the Email setting on ';', so a value with one
	 * semicolon gives two entries. Stays null when the setting is absent or empty, which makes
	 * sendSSL log an invalid-address message and send nothing.
	 */
	String[] emailAddresses=null;
	/**
	 * The mail server of the open-sale messages (SSL); the EmailSMTPServer and EmailSMTPPort
	 * settings replace them (e.g. a mail server on this machine).
	 */
	String smtpServer="secure.emailsrvr.com";
	/**
	 * Kept as a string because it goes straight into the mail Properties, as both the SMTP port
	 * and the SSL socket factory port.
	 */
	String smtpPort="465";

	@Override
	public void initialize(ServerCore core, Hashtable parameters) {
		this.core=core;

		String emailAddressList=(String)parameters.get("Email");
		if (emailAddressList!=null && emailAddressList.isEmpty()==false)
			emailAddresses=emailAddressList.split(";");

		// A setting replaces its default only when non-empty, so a blank EmailSMTPServer or
		// EmailSMTPPort keeps the built-in value.
		String setting=(String)parameters.get("EmailSMTPServer");
		if (setting!=null && setting.isEmpty()==false)
			smtpServer=setting;
		setting=(String)parameters.get("EmailSMTPPort");
		if (setting!=null && setting.isEmpty()==false)
			smtpPort=setting;

		// Registration comes last, so the core routes exception reports here only after the fields
		// above are set.
		core.setEmailExceptionHandler(this);
	}

	@Override
	public void output(String message) {
		core.input(message);
	}

	@Override
	public String emailTestSetup(String emailAddress) {
		// Returns an empty string and sends nothing.
		return "";
	}

	@Override
	public void emailException(String companyName, String serialNumber, String message, Exception e) {
		// Any exception raised while building or sending the report goes to core.raiseException
		// instead of back to the caller.
		try {
			String exceptionMessage="";
			if (e!=null) {
				exceptionMessage=e.getLocalizedMessage();
				core.input("Exception: "+exceptionMessage);
			}

			// Drops reports whose exception text mentions a reset connection or a failed
			// handshake, after they have been logged above. With no exception, exceptionMessage
			// stays empty and the mail always goes out.
			if (exceptionMessage!=null && (exceptionMessage.contains("Connection reset") ||
										   exceptionMessage.contains("Remote host closed connection during handshake")))
				return;

			StringBuilder emailBody=new StringBuilder();
			
			// The body is made of labelled lines separated by blank lines, with labels passed
			// through core.getLiteral. Any exception text and then one stack frame per line
			// follow.
			emailBody.append(core.getLiteral("Error Message")+": " + message+"\n\n");
			emailBody.append(core.getLiteral("Company Name")+": "+companyName+"\n\n");
			emailBody.append(core.getLiteral("Serial Number")+": "+serialNumber+"\n\n");
			if (e!=null) {
				emailBody.append(core.getLiteral("Exception detail")+":\n");
				emailBody.append(exceptionMessage);

				StackTraceElement[] stackTrace=e.getStackTrace();
				for (StackTraceElement traceElement : stackTrace)
					emailBody.append("\n" + traceElement);
			}

			String emailSubject=core.getLiteral("ZenveRel Exception");

			ReceiptPrintSetup receiptPrintSetup = core.getReceiptPrintSetup();
			// Sent through the core on the caller's thread to the company email from the receipt
			// setup, not to emailAddresses; the last two arguments are passed empty.
			core.sendEmail(emailBody.toString(), receiptPrintSetup.companyEmail, emailSubject, "", "");
		}
		catch(Exception e2) {
			core.raiseException(e2);
		}
	}

	@Override
	public void emailOpenSaleMessage(String companyName, String serialNumber, String message) {
		try {
			String emailBody = core.getLiteral("Company Name") + ": " + companyName + "\n\n";
			emailBody += core.getLiteral("Serial Number") + ": " + serialNumber + "\n\n";
			emailBody += core.getLiteral("Message") + ": " + message + "\n\n";

			String emailSubject=core.getLiteral("Open Sales Message");

			// The send runs on its own thread, so the caller does not wait on the SMTP connection
			// and its 5-second timeout; errors are handled inside that thread.
			SendEmailThread sendEmailThread=new SendEmailThread(emailBody, emailSubject);
			sendEmailThread.start();
		}
		catch(Exception e2) {
			core.raiseException(e2);
		}
	}

	@Override
	public void emailReceipt(Order order, String reportFileName) {

	}

	/**
	 * Holds one message's body and subject; run sends them once through sendSSL, which reads the
	 * outer server, port and recipient fields at send time.
	 */
	private class SendEmailThread extends Thread {
		String emailBody;
		String emailSubject;

		public SendEmailThread(String emailBody, String emailSubject) {
			this.emailBody=emailBody;
			this.emailSubject=emailSubject;
		}

		public void run() {
			sendSSL(emailBody);
		}

		/**
		 * Alternative sender over plain SMTP that logs in at connect time. On a general messaging
		 * failure it logs the failure and retries the same body through sendSSL.
		 */
		public void runOld() {
			try {
				Properties props = System.getProperties();
				props.put("mail.smtp.host", "mail.vendor-legacy.example");
				props.put("mail.smtp.port", "25");
				props.put("mail.smtp.user", "issues@vendor.example");
				props.put("mail.smtp.auth", "true");
				props.put("mail.smtp.timeout", "5000");

				Session session = Session.getInstance(props, null);
				Message msg = new MimeMessage(session);
				msg.setFrom(new InternetAddress("issues@vendor.example"));

				for (int i=0;i<emailAddresses.length;i+=1)
					msg.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAddresses[i]));

				msg.setSubject(emailSubject);
				// The body is wrapped in HTML tags and sent as text/html, unlike sendSSL, which
				// sends plain text.
				msg.setContent("<HTML>"+emailBody+"</HTML>", "text/html");
				msg.setHeader("X-Mailer", "Microsoft Outlook");
				msg.setSentDate(new Date());

				msg.saveChanges();

				Transport transport = session.getTransport("smtp");
				transport.connect("mail.vendor.example", "SMTP_USER", "SMTP_PASSWORD");
				transport.sendMessage(msg, msg.getAllRecipients());
				transport.close();

				core.input(emailSubject+" Emailed");
			}
			catch (AddressException ae) {
				core.input("email address invalid");
			}
			catch (AuthenticationFailedException afe) {
				core.input("email address/password authentication failed");
			}
			catch (MessagingException me) {
				core.input("vendor.example email failed");

				sendSSL(emailBody);
			}
		}

		/**
		 * Builds an authenticated SSL session from smtpServer and smtpPort, addresses the message
		 * to every entry of emailAddresses, and sends it with Transport.send. Success and failure
		 * are both reported through core.input, except for general messaging errors.
		 */
		private void sendSSL(String emailBody) {
			try {
				Properties props=new Properties();
				props.put("mail.smtp.host", smtpServer);
				// The SSL socket factory (port 465 by default) opens TLS at connect time rather than
				// upgrading the connection.
				props.put("mail.smtp.socketFactory.port", smtpPort);
				props.put("mail.smtp.socketFactory.class",	"javax.net.ssl.SSLSocketFactory");
				props.put("mail.smtp.auth", "true");
				props.put("mail.smtp.port", smtpPort);
				props.put("mail.smtp.timeout", "5000");

				// The Authenticator hands the sender account's login to the transport whenever the
				// server asks for authentication.
				Session session=Session.getDefaultInstance(props,
						new Authenticator() {
							protected PasswordAuthentication getPasswordAuthentication() {
								return new PasswordAuthentication("alerts@alerts.vendor.example","ALERTS_PASSWORD");
							}
						});

				Message msg=new MimeMessage(session);
				msg.setFrom(new InternetAddress("alerts@alerts.vendor.example"));

				// Checked after the session and message are built; a null list logs and returns
				// without raising anything.
				if (emailAddresses==null) {
					core.input("email address invalid");
					return;
				}

				for (int i=0;i<emailAddresses.length;i+=1)
					msg.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAddresses[i]));

				msg.setSubject(emailSubject);
				msg.setText(emailBody);
				msg.setSentDate(new Date());

				// Transport.send opens the connection, sends to all recipients set on the message,
				// and closes it again.
				Transport.send(msg);

				core.input(emailSubject+" Emailed");
			}
			catch (AddressException ae) {
				core.input("email address invalid");
			}
			catch (AuthenticationFailedException afe) {
				core.input("email address/password authentication failed");
			}
			catch (MessagingException me) {
				// Reached for any other messaging failure, such as a connection error.
				// AuthenticationFailedException is a subclass of MessagingException, so its catch
				// must stay above this one to keep its own message.
				core.raiseException(me);
			}
		}
	}
}
