/*
 * A websocket client that sends one fixed greeting once the handshake completes, then prints the
 * handshake content, each incoming text message and the close details to standard output. The
 * constructors only pass their arguments to the library base class, and errors are ignored.
 */
package QuameNix;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketProxyAdapter extends WebSocketClient 
{

	public WebSocketProxyAdapter( URI serverURI , Draft draft ) 
	{
		super( serverURI, draft );
	}

	public WebSocketProxyAdapter( URI serverUri ) 
	{
		super( serverUri );
	}

	public WebSocketProxyAdapter( URI serverUri, Map<String, String> httpHeaders ) 
	{
		super(serverUri, httpHeaders);
	}


	
	@Override
	public void onOpen( ServerHandshake handshakedata ) 
	{
		
		String.valueOf(handshakedata.getContent());
		
		
		// The greeting goes out from onOpen, so it is the first message this client sends.
		send("Hi, I'm the client, I sit on ZenveRel and want to connect to your proxy server with websockets");
		
		try
		{
			System.out.println("This is the handshake data: " + new String(handshakedata.getContent()));
		}
		catch(Exception ex)
		{
			
		}
		
	}

	@Override
	public void onMessage( String message ) 
	{
		
		System.out.println("The proxy server just sent me this message: " + message);
	}

	@Override
	public void onClose( int code, String reason, boolean remote ) 
	{
		// remote is true when the peer started the close and false when this side did.
		System.out.println( "Connection closed by " + ( remote ? "remote peer" : "us" ) + " Code: " + code + " Reason: " + reason );
	}

	@Override
	public void onError( Exception ex ) 
	{
	}
	
}
