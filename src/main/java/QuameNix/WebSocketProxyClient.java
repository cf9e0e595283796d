package QuameNix;

import MilaRa.ServerCore;
import MilaRa.Utility;
import MilaRa.WebSocketClientBase;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Vector;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Proxy client that lives on the app (ZenveRel). It receives HTTP requests
 * forwarded by a proxy server over a websocket, answers them from the local
 * web server or the local static files, and sends the responses back to the proxy server.
 */
public class WebSocketProxyClient extends WebSocketClient implements WebSocketClientBase
{
	
	private ServerCore core;

	/**
	 * Defaults used when core had no web server at construction. setPort later changes only the
	 * port, never the secure flag.
	 */
	private int webServerPort = 2147;
	private boolean webServerSecure = false;
	
	private boolean debug = true;
	
	
	//constructor
	public WebSocketProxyClient( URI serverUri, ServerCore core) 
	{
		super( serverUri );
		this.core = core;
		
		//get the port that the web server is running on, so the proxy client can forward the messages and requests
		if(core.getWebServer() != null)
		{
			this.webServerPort = core.getWebServer().getPort();
			this.webServerSecure = core.getWebServer().isSecure();
		}
				
	}

	
	@Override
	public void onOpen( ServerHandshake handshakedata ) 
	{
		System.out.println("Connected");
		core.input("Connected to proxy server");
	}

	@Override
	public void onMessage (String message) 
	{
		

		// Each message must wrap a ProxyServerIncomingRequest element. Its requestHash is echoed
		// unchanged as hash in the reply.
		String request = Utility.getElement("ProxyServerIncomingRequest", message);
		String requestHash = Utility.getElement("requestHash", request);
		String method = Utility.getElement("method", request);
		String body = Utility.getElement("body", request);
		
		String data = Utility.getElement("data", request);
		Vector<String> parameters = Utility.getElementList("parameter", Utility.getElement("postParameters", request));
		
		HashMap<String,String> parametersParsed = new HashMap<String,String>();
		
		for(String param : parameters)
		{
			// For duplicate keys, only the last value is kept.
			parametersParsed.put(Utility.getElement("key", param), Utility.getElement("value", param));
		}
		
		
		String response = "";
		
		HttpClient req = null;
		
		//this is in case it is a post request
		if(body == null || body.trim().equals(""))
			req = new HttpClient(core);
		else
		{
			req = new HttpClient(core);
			req.withCustomBody(body);
		}
		
		//strip a trailing .gz extension
		if(data.toLowerCase().endsWith(".gz"))
			data = data.substring(0, data.length()-3);
		
		
		//data is not always text, it could be an image, verify
		
		//check if is image
		boolean isImageResource = false;
		// Matches the whole path, so after the .gz strip "/img/logo.png.gz" counts as an image.
		// "/img/logo.png?v=2" does not match and is fetched as text.
		isImageResource = data.trim().toLowerCase().matches("(.*)(\\.)(png|ico|jpg|jpeg|gif|bmp|woff2|woff|ttf)");

		//remove parameters/query string for static files
		String localData = "";
		
		try 
		{
			
			if(isImageResource && data.contains("?"))
				localData = data.substring(0, data.indexOf("?"));
			else
				localData = data;
			
			//call the server with the parameters received
			if(!isImageResource)		//text
			{
				// Dropped because the URL format below already puts a slash after the port.
				if(localData.startsWith("/"))
					localData = localData.substring(1);
				
				String protocol = "";
				if(webServerSecure == true)
					protocol = "https";
				else
					protocol = "http";
				
				// Methods other than GET and POST leave the response empty, and an empty data
				// field is still sent back.
				if(method.equalsIgnoreCase("GET"))
					response = req.get(String.format("%s://localhost:%s/%s", protocol, webServerPort, localData), webServerSecure);
				else if(method.equalsIgnoreCase("POST"))
				{
					//mind it with parameters
					if(!parametersParsed.isEmpty())
						req = req.withParameters(parametersParsed);
					
					response = req.post(String.format("%s://localhost:%s/%s", protocol, webServerPort, localData), webServerSecure);
				}
			}
			else //image or images
			{
				//get file from local filesystem
				String imageFolder = System.getProperty("user.dir") + "/ZenveRelHtmlNew/";
				String imagePath = imageFolder + localData;
				
				File imageFile = new File(imagePath);
				// Canonical paths make "../" segments that leave the folder fail this check. A
				// missing or unreadable file also sends back empty data.
				if(isInsideFolder(new File(imageFolder), imageFile) && imageFile.exists())
				{
					//ok good - read it and return base64 encoded data
					try {
						response = getImageResponse(Utility.getBytesFromFile(imageFile));
					} catch (IOException e) {
						response = "";
					}
				}
				else
				{
					//bad, nothing
					response = "";
				}
			}
		
			//a not found page is sent back as empty data
			if(response.toLowerCase().contains("<h1>page not found</h1>"))
				response = "";
			
			// Reply shape: hash, data, and type "static_file" for base64 file contents or "text"
			// for web server output.
			JSONObject resp = new JSONObject();
			resp.put("hash", requestHash);
			resp.put("data", response);
			resp.put("type", isImageResource ? "static_file" : "text");
			
			core.sendMessageToProxyServer(resp.toString());
			
		}
		catch(Exception ex)
		{
			try
			{
				JSONObject resp = new JSONObject();
				resp.put("hash", requestHash);
				resp.put("data", "");
				resp.put("type", isImageResource ? "static_file" : "text");
				
				core.sendMessageToProxyServer(resp.toString());
			}
			catch(Exception e)
			{
			}
		}
		
		// Runs even when the request failed above, and localData may then still be empty.
		if(debug)
			core.input (String.format("Proxy server says: %s %s", method, localData));
		
	}
	
	
	//checks that the file resolves to a location inside the given folder
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath();
			if(!base.endsWith(File.separator))
				base = base + File.separator;
			// The trailing separator keeps a sibling folder such as "ZenveRelHtmlNewX" from
			// passing on its shared prefix.
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	//returns the file bytes as base64 text for the proxy server
	@Override
	public String getImageResponse(byte[] imageBytes)
	{
		try
		{
			// Base64.DEFAULT breaks the output into lines, so the text sent back contains line
			// breaks.
			return "" + Base64.encodeToString(imageBytes, Base64.DEFAULT);
		}
		catch(Exception ex)
		{
			return "";
		}
	}

	
	@Override
	public void setPort(int port) 
	{
		this.webServerPort = port;
	}


	@Override
	public void onClose( int code, String reason, boolean remote ) 
	{
		
		
	}

	@Override
	public void onError( Exception ex ) 
	{
		
	}

	
}
