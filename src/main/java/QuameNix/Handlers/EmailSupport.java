/*
 * Handles a contact-support request by reading contactName, contactInfo and contactMessage from
 * the request parameters. It HTML-escapes them into a short labelled body and passes that to
 * core.sendEmail, addressed to the company email in the receipt print setup. The socket gets
 * "Success" only when that call returns without throwing. Missing fields, an empty SMTP server or
 * company address, or an exception all leave the reply as "Error". The nested thread class builds
 * and sends a message itself with JavaMail, first over plain SMTP and, on a general messaging
 * failure, again through an SSL socket factory.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ReceiptPrintSetup;

import java.net.Socket;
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

/**
 * Each instance serves one request: the constructor stores the server, core, client socket,
 * request path and parsed parameters, and handle reads them.
 */
public class EmailSupport
{  
  ZenveRelWebServerNew webServer;
  ServerCore core;
  Socket socket; 
  String path;
  /**
   * Raw Hashtable of parameter names to values; every lookup is cast to String.
   */
  Hashtable parameters;
  
  public EmailSupport(ZenveRelWebServerNew webServer, ServerCore core,
          Socket socket, String path, Hashtable parameters)
  {
    this.webServer = webServer;
    this.core = core;
    this.socket = socket;
    this.path = path;
    this.parameters = parameters;
  }
  
  /**
   * The response call sits after the try block, so the missing-field, cancel and exception paths
   * all still reply, each with "Error".
   */
  public void handle()
  {
    // Default reply, replaced with "Success" only after core.sendEmail returns.
    String responseHtml = "Error";
    String contactName = (String) parameters.get("contactName");
    String contactInfo = (String) parameters.get("contactInfo");
    String contactMessage = (String) parameters.get("contactMessage");    
    
    // If any of the three fields is absent, no email is attempted.
    if ((contactName != null) && (contactInfo != null) && (contactMessage != null))
    {
      try
      {
        ReceiptPrintSetup receiptPrintSetup = core.getReceiptPrintSetup();
        
        // The checks run in order, so when both settings are empty only the missing-server message
        // is given. Each cancel path prompts the operator through core.input and also writes the
        // log.
        if (receiptPrintSetup.receiptEmailSMTPServer.isEmpty())
        {
          // Inform the cashier
          core.input("Support Email canceled, No email server address defined");
          core.logText("Support Email canceled, No email server address defined");
        }
        else
        if (receiptPrintSetup.companyEmail.isEmpty())
        {
          // Inform the cashier
          core.input("Support Email canceled, No company email address defined");
          core.logText("Support Email canceled, No company email address defined");
        }
        else
        {          
          // Each field is escaped because the body is sent as HTML, and the labels come from
          // core.getLiteral. For example, a contact name A&B is inserted as A&amp;B.
          String emailContent = "<strong>" + core.getLiteral("Contact Name") + ":</strong> " + escapeHtml(contactName) + "<br/><br/>";
          emailContent = emailContent + "<strong>" + core.getLiteral("Contact Info") + ":</strong> " + escapeHtml(contactInfo) + "<br/><br/>";
          // Escaping must come before the newline replacement; the other order would turn the
          // inserted line-break tags into escaped text.
          contactMessage = escapeHtml(contactMessage).replaceAll("\n", "<br/>");
          emailContent = emailContent + "<strong>" + core.getLiteral("Contact Reason") + ":</strong> " + contactMessage;
          String emailSubject = core.getLiteral("Tech Support Email");
          // Any exception from building or sending goes to core.raiseException, and the reply
          // stays "Error".
          core.sendEmail(emailContent, receiptPrintSetup.companyEmail, emailSubject, "", "");
          
          responseHtml = "Success";
        }
      }
      catch (Exception e)
      {
        core.raiseException(e);
      }
    }

    webServer.sendResponse(socket, responseHtml);
  }
  
  /**
   * Replaces &, <, >, double quote and single quote with their character entities and copies every
   * other character unchanged. For example, Tom's <b> becomes Tom&#39;s &lt;b&gt;. A null text
   * throws NullPointerException at text.length().
   */
  private static String escapeHtml(String text)
  {
    StringBuilder builder = new StringBuilder(text.length());

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);

      switch (c)
      {
        case '&': builder.append("&amp;"); break;
        case '<': builder.append("&lt;"); break;
        case '>': builder.append("&gt;"); break;
        case '"': builder.append("&quot;"); break;
        case '\'': builder.append("&#39;"); break;
        default: builder.append(c);
      }
    }

    return builder.toString();
  }
  
  /**
   * Sends one HTML message on its own thread to the recipient held in emailAddress. The SMTP
   * server, port, account and password come from the given setup, and the account name is also the
   * From address. Address and login failures are reported to the operator through core.input
   * rather than thrown, since run has no caller to return them to.
   */
  private class SendEmailThread extends Thread
  {
    String emailAddress = "helpdesk@mail.example";
    String emailContent;
    String emailSubject;
    ReceiptPrintSetup receiptPrintSetup;
    
    public SendEmailThread(String content, String subject, ReceiptPrintSetup setup)
    {
      emailContent = content;
      emailSubject = subject;
      receiptPrintSetup = setup;
    }
    
    @Override
    public void run()
    {
      try
      {
        // Set the SMTP server to the server name
        Properties properties = System.getProperties();
        // System.getProperties returns the JVM-wide properties object, so these mail keys stay set
        // for the rest of the process. The timeout is in milliseconds.
        properties.put("mail.smtp.timeout", "5000");
        properties.put("mail.smtp.host", receiptPrintSetup.receiptEmailSMTPServer);

        // The port is set only when configured; otherwise JavaMail uses its default SMTP port.
        if ((receiptPrintSetup.receiptEmailSMTPPort != null) && (!receiptPrintSetup.receiptEmailSMTPPort.isEmpty()))
          properties.put("mail.smtp.port", receiptPrintSetup.receiptEmailSMTPPort);

        boolean accountAndPasswordExist = false;
        boolean isAuthenticationRequired;

        // Authentication is on only when both account and password are non-empty. Both flags are
        // set true together, so exactly one of the connect calls below runs: with credentials when
        // mail.smtp.auth is set, otherwise without.
        if ((receiptPrintSetup.receiptEmailAccount.isEmpty()) || (receiptPrintSetup.receiptEmailPassword.isEmpty()))
        { // An authenticated login is not required
          isAuthenticationRequired = false;
        }
        else
        { // An authenticated login is required
          isAuthenticationRequired = true;
          properties.put("mail.smtp.auth","true");
          accountAndPasswordExist = true;
        }

        // No Authenticator is supplied; credentials go straight to transport.connect instead.
        Session session = Session.getInstance(properties, null);

        MimeMessage message = new MimeMessage(session);  // Create a default MimeMessage object

        // Set From: header field of the header.
        message.setFrom(new InternetAddress(receiptPrintSetup.receiptEmailAccount));

        // Set To: header field of the header
        InternetAddress toAddress = new InternetAddress(emailAddress);
        message.addRecipient(Message.RecipientType.TO, toAddress);

        // Set Subject: header field
        message.setSubject(emailSubject);

        // Now set the actual message
        message.setContent(emailContent,"text/html; charset=UTF-8");

        // Set the current date
        message.setSentDate(new java.util.Date());

        // sendMessage on a manually connected transport does not update headers itself, unlike
        // Transport.send, so saveChanges is called first.
        message.saveChanges();  // implicit with send()
        Transport transport = session.getTransport("smtp");

        // Attempt to connect through authentication
        if ((isAuthenticationRequired) && (accountAndPasswordExist))
          transport.connect(receiptPrintSetup.receiptEmailAccount, receiptPrintSetup.receiptEmailPassword);
        else
        if (!isAuthenticationRequired)
          transport.connect();

        transport.sendMessage(message, message.getAllRecipients());
        transport.close();        
      }
      catch (AddressException addressException)
      {
        // AddressException and AuthenticationFailedException are subclasses of MessagingException,
        // so they must be caught first. These two errors are therefore reported and not retried
        // over SSL.
        core.input("email address invalid");
      }
      catch (AuthenticationFailedException authenticationFailedException)
      {
        core.input("email address/password authentication failed");
      }
      // Any other email server error, such as no connection or a server that requires SSL,
      // is retried over SSL
      catch (MessagingException messagingException)
      {
        sendSSL();
      }
    }
    
    /**
     * Second attempt, using a fresh Properties object: SMTP over an SSL socket on the configured
     * port, with authentication always on. Credentials come from an Authenticator callback, and
     * Transport.send connects, saves changes and sends in one call.
     */
    private void sendSSL()
    {
      try
      {
        Properties properties = new Properties();                      
	      properties.put("mail.smtp.host", receiptPrintSetup.receiptEmailSMTPServer);
	      properties.put("mail.smtp.port", receiptPrintSetup.receiptEmailSMTPPort);
	      properties.put("mail.smtp.socketFactory.port", receiptPrintSetup.receiptEmailSMTPPort);
	      properties.put("mail.smtp.socketFactory.class",
                       "javax.net.ssl.SSLSocketFactory");
	      properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.timeout", "5000");

	      // Session.getDefaultInstance returns the process-wide default session. After the first
	      // call creates it, later calls get that session with its original properties.
	      Session session = Session.getDefaultInstance(properties,
                                                      new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() 
            {
		          return new PasswordAuthentication(receiptPrintSetup.receiptEmailAccount,
                                                    receiptPrintSetup.receiptEmailPassword);
            }
	      });
        
        MimeMessage message = new MimeMessage(session);

        // Set From: header field of the header.
        message.setFrom(new InternetAddress(receiptPrintSetup.receiptEmailAccount));

        // Set To: header field of the header
        InternetAddress toAddress = new InternetAddress(emailAddress);
        message.addRecipient(Message.RecipientType.TO, toAddress);

        // Set Subject: header field
        message.setSubject(emailSubject);

        // Now set the actual message
        message.setContent(emailContent,"text/html; charset=UTF-8");

        // Set the current date
        message.setSentDate(new java.util.Date());
        
        Transport.send(message); 
      }
      catch (AddressException addressException)
      {
        core.input("email address invalid");
      }
      catch (AuthenticationFailedException authenticationFailedException)
      {
        core.input("email address/password authentication failed");
      }
      catch (MessagingException messagingException)
      {
        // Any other failure here goes to core.raiseException; there is no further retry.
        core.raiseException(messagingException);
      }
    }
  }
}
