/*
 * Sends a report by email on request. handle reads the content, the recipient and an optional
 * signature image name. It checks that an SMTP server and a company sender address are configured,
 * refuses signature files outside the html folder, and hands the message to the core. The loaded
 * setup and chosen subject are kept in fields, which the inner SendEmailThread reads to build a
 * MIME message and send it over SMTP, retrying over SSL on a general messaging failure. The caller
 * always gets an empty response, whatever happened.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ReceiptPrintSetup;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailReport {
	ZenveRelWebServerNew webServer;
	ServerCore core;
	Socket socket;
	Hashtable parameters;
	String path;
	/**
	 * Set by handle and read by SendEmailThread, so the thread needs handle to have stored them
	 * first; receiptPrintSetup is null until then.
	 */
	String emailSubject = "";
	ReceiptPrintSetup receiptPrintSetup = null;

	public EmailReport(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
		super();
		this.webServer = webServer;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

	public void handle() {
		String email = (String)parameters.get("reportContent");
		String address = (String)parameters.get("emailAddress");
		String signatureFileName = (String)parameters.get("signatureFileName");
		// send POS report to email
		try	{
			// A request without reportContent sends nothing but still gets the empty response.
			if (email != null) {
				// Check for receipt emailing information in receiptPrintSetup
				receiptPrintSetup = core.getReceiptPrintSetup();
				// A missing SMTP server or sender address cancels the send, and the reason goes to
				// core.input and the log.
				if (receiptPrintSetup.receiptEmailSMTPServer.isEmpty()) {
					core.input("Test Email canceled, No email server address defined");
					core.logText("Test Email canceled, No email server address defined");
				} else if (receiptPrintSetup.companyEmail.isEmpty()) {
					core.input("Test Email canceled, No company email address defined");
					core.logText("Test Email canceled, No company email address defined");
				} else {
					emailSubject = (String)parameters.get("reportTitle");
					// Example: a missing or empty reportTitle gives the subject Email Report
					// Message.
					if (emailSubject == null || emailSubject.isEmpty()) {
						emailSubject = "Email Report Message";
					}
					String signaturePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + signatureFileName;
					// The folder check applies only when a signature name is given; the built path
					// is passed on either way.
					if (signatureFileName != null && !signatureFileName.isEmpty() && !isInHtmlFolder(signaturePath)) {
						core.input("Email canceled, signature file is not in the html folder");
						core.logText("Email canceled, signature file is not in the html folder");
					} else {
						core.sendEmail(email, address, emailSubject, signaturePath, signatureFileName);
					}
				}
			}
		}
		catch (Exception e)	{
			// Any failure while checking or sending goes to the core, and the empty response below
			// is still sent.
			core.raiseException(e);
		}
		webServer.sendResponse(socket, "");
	}

	/**
	 * Resolves both the html folder and the candidate to canonical form, which removes . and ..
	 * segments and follows links. The file is accepted only if its path lies beneath the folder
	 * and is not the folder itself. Path.startsWith compares whole name elements, so a sibling
	 * such as ZenveRelHtml2 fails. Example: a name of ../secret.png resolves outside the folder
	 * and is rejected. Any IOException counts as outside.
	 */
	private boolean isInHtmlFolder(String filePath) {
		try {
			File base = new File(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml").getCanonicalFile();
			File file = new File(filePath.trim()).getCanonicalFile();
			return file.toPath().startsWith(base.toPath()) && !file.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds one email from the shared setup and subject and sends it on its own thread. It first
	 * makes a plain SMTP attempt, then calls sendSSL if that fails with a general messaging error.
	 */
	private class SendEmailThread extends Thread {
		String emailContent = "";
		String emailAddress = "";
		String signatureFileName = "";

		public SendEmailThread(String emailContent, String emailAddress, String signatureFileName) {
			this.emailContent = emailContent;
			this.emailAddress = emailAddress;
			this.signatureFileName = signatureFileName;
		}

		public void run() {
			MimeMultipart multipart;
			BodyPart messageBodyPart;
			Session session;
			Transport transport;
			// Create a mail session
			try {

				// These are the JVM-wide system properties, so the host, the 5000 millisecond
				// timeout and the port set here stay in place for the rest of the process.
				java.util.Properties props = System.getProperties();
				props.put("mail.smtp.timeout", "5000");
				props.put("mail.smtp.host", receiptPrintSetup.receiptEmailSMTPServer);
				// When no port is configured, none is set and the mail provider's default applies.
				if (receiptPrintSetup.receiptEmailSMTPPort != null && !receiptPrintSetup.receiptEmailSMTPPort.isEmpty()) {
					props.put("mail.smtp.port", receiptPrintSetup.receiptEmailSMTPPort);
				}

				int smtpAuth = 0;
				// Credentials are used only when both account and password are non-empty; smtpAuth
				// then selects the authenticated connect below.
				if (receiptPrintSetup.receiptEmailAccount.isEmpty() == false && receiptPrintSetup.receiptEmailPassword.isEmpty() == false) {
					props.put("mail.smtp.auth", "true");
					smtpAuth = 1;
				}
				session = Session.getInstance(props, null);

				// Construct the message
				Message message = new MimeMessage(session);

				// Set Message header
				message.setFrom(new InternetAddress(receiptPrintSetup.companyEmail));
				InternetAddress to = new InternetAddress(emailAddress);
				message.addRecipient(Message.RecipientType.TO, to);
				message.setSubject(emailSubject);

				// If email signature file load email content into mime body part
				if (signatureFileName != null && !signatureFileName.isEmpty()
					&& isInHtmlFolder(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + signatureFileName)) {
					// Create new mime body part for the email message text
					messageBodyPart = new MimeBodyPart();
					// Set the content as possible html
					messageBodyPart.setContent(emailContent, "text/html; charset=UTF-8");
					// Create a Multipart to add body part
					multipart = new MimeMultipart("related");
					// Add the body part to the Multipart
					multipart.addBodyPart(messageBodyPart);
					// Create image body part for signature
					messageBodyPart = new MimeBodyPart();

					String signaturePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + signatureFileName;
					FileDataSource fds = new FileDataSource(signaturePath.trim());
					messageBodyPart.setDataHandler(new DataHandler(fds));
					// The Content-ID lets the HTML body refer to the image as cid:Signature.png,
					// and the related multipart keeps the image inline with the text.
					messageBodyPart.setHeader("Content-ID", "<Signature.png>");
					messageBodyPart.setFileName("Signature.png");
					// Add the body part to the Multipart
					multipart.addBodyPart(messageBodyPart);
					// Set the Multipart's to be the email's content
					message.setContent(multipart);
					message.setSubject(emailSubject);
				} else {
					// Set possible html content if no signature file
					message.setContent(emailContent, "text/html; charset=UTF-8");
				}

				message.setSentDate(new Date());
				// saveChanges updates the message headers to match the content set above before
				// sending.
				message.saveChanges();

				// Send the message
				transport = session.getTransport("smtp");
				if (smtpAuth == 1) {
					transport.connect(receiptPrintSetup.receiptEmailAccount, receiptPrintSetup.receiptEmailPassword);
				} else {
					transport.connect();
				}
				transport.sendMessage(message, message.getAllRecipients());
				transport.close();

				core.input("receipt emailed");
			} catch (AddressException e) {
				core.input("email address invalid");
			} catch (AuthenticationFailedException e) {
				core.input("email address/password authentication failed");
			} catch (MessagingException e) {
				// Reached for messaging errors other than a bad address or a failed login, which
				// are caught first because they are subclasses of MessagingException. The send is
				// retried once over SSL.
				sendSSL();
			}
		}

		/**
		 * Retries with a fresh property set. The SSL socket factory on the configured port
		 * encrypts the connection from the start, and authentication is always on, through an
		 * Authenticator that returns the configured account and password. The message is built the
		 * same way as in run, and Transport.send connects, sends and closes using the session's
		 * settings.
		 */
		private void sendSSL() {
			Message message;
			BodyPart messageBodyPart;
			Multipart multipart;
			Session session;
			try {
				Properties props = new Properties();
				props.put("mail.smtp.host", receiptPrintSetup.receiptEmailSMTPServer);
				props.put("mail.smtp.port", receiptPrintSetup.receiptEmailSMTPPort);
				props.put("mail.smtp.socketFactory.port", receiptPrintSetup.receiptEmailSMTPPort);
				props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.put("mail.smtp.auth", "true");
				props.put("mail.smtp.timeout", "5000");
				session = Session.getDefaultInstance(props, new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(receiptPrintSetup.receiptEmailAccount,
								receiptPrintSetup.receiptEmailPassword);
					}
				});

				message = new MimeMessage(session);
				message.setFrom(new InternetAddress(receiptPrintSetup.companyEmail));
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAddress));
				// If email signature file load email content into mime body part
				if (signatureFileName != null && !signatureFileName.isEmpty()
					&& isInHtmlFolder(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + signatureFileName)) {
					// Create new mime body part for the email message text
					messageBodyPart = new MimeBodyPart();
					// Set the content as possible html
					messageBodyPart.setContent(emailContent, "text/html; charset=UTF-8");
					// Create a Multipart to add body part
					multipart = new MimeMultipart("related");
					// Add the body part to the Multipart
					multipart.addBodyPart(messageBodyPart);
					// Create image body part for signature
					messageBodyPart = new MimeBodyPart();

					String signaturePath = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + signatureFileName;
					FileDataSource fds = new FileDataSource(signaturePath.trim());
					messageBodyPart.setDataHandler(new DataHandler(fds));
					messageBodyPart.setHeader("Content-ID", "<Signature.png>");
					messageBodyPart.setFileName("Signature.png");
					// Add the body part to the Multipart
					multipart.addBodyPart(messageBodyPart);
					// Set the Multipart's to be the email's content
					message.setContent(multipart);
					message.setSubject(emailSubject);
				} else {
					// Set possible html content if no signature file
					message.setContent(emailContent, "text/html; charset=UTF-8");
				}
				message.setSentDate(new Date());
				Transport.send(message);
			} catch (AddressException e) {
				core.input("email address invalid");
			} catch (AuthenticationFailedException e) {
				core.input("email address/password authentication failed");
			} catch (MessagingException e) {
				// Any other messaging error goes to the core; there is no further fallback.
				core.raiseException(e);
			}
		}
	}
}
