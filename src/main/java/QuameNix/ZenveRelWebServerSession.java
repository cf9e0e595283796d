/*
 * Holds the socket, user name and creation time of one web-server session, and reports whether the
 * session has reached a given age in minutes.
 */
package QuameNix;

import java.net.Socket;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ZenveRelWebServerSession
{
	private final Socket socket;
	private final String username;
	private final Date createdTime;

	public ZenveRelWebServerSession( Socket socket, String username )
	{
		this.socket = socket;
		this.username = username;
		createdTime = new Date();
	}
	
	public boolean expired( int minutes )
	{
		Date now = new Date();
		// The absolute value keeps the age from going negative if the clock moves back.
		long milliseconds = Math.abs( now.getTime() - createdTime.getTime());
		// Conversion truncates, so 119,999 ms counts as 1 minute.
		long diffMinutes = TimeUnit.MINUTES.convert( milliseconds, TimeUnit.MILLISECONDS );

		// A session counts as expired at exactly the limit; a limit of 0 is always expired.
		return diffMinutes >= minutes;
	}

	/**
	 * @return the socket
	 */
	public Socket getSocket()
	{
		return socket;
	}

	/**
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}
}
