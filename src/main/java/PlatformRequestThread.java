/*
 * Calls MIDlet.platformRequest with a URL on its own thread, discarding
 * ConnectionNotFoundException when the URL cannot be handled.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

final class PlatformRequestThread extends Thread
{
	private final MIDlet midlet;
	
	private final String url;
	
	public final void run()
	{
		try
		{
			midlet.platformRequest(url);
		}
		catch (ConnectionNotFoundException e)
		{
		}
	}
	
	PlatformRequestThread(MIDlet midlet, String url)
	{
		this.midlet = midlet;
		this.url = url;
	}
}
