import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen canvas run by its own thread, with the phone services the game uses: the MIDlet,
 * vibration and one sound at a time through MMAPI.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
	/**
	 * Set by code outside this class; playSound loads its sounds through this object's class.
	 */
	public static TigerMIDlet	midlet;
	private static Player		player;

	protected BaseCanvas()
	{
		setFullScreenMode( true );
	}

	public static void startVibration( int duration )
	{
		TigerMIDlet.display.vibrate( duration );
	}

	/**
	 * Plays /name.wav, replacing the sound that plays now; loop repeats it until stopped.
	 */
	public static void playSound( String name, boolean loop )
	{
		// The old player is closed first, so at most one player is ever open.
		stopSound();
		try
		{
			InputStream in = midlet.getClass().getResourceAsStream( "/" + name + ".wav" );
			player = Manager.createPlayer( in, "audio/x-wav" );
			// In MMAPI a loop count of -1 repeats until the player is stopped.
			player.setLoopCount( loop ? -1 : 1 );
			player.start();
		}
		catch ( Exception e )
		{
			// On any failure no player is kept, so pauseSound and stopSound then do nothing.
			player = null;
		}
	}

	public static void pauseSound()
	{
		try
		{
			if ( player != null )
			{
				// stop keeps the player open at its position; only stopSound closes and releases
				// it.
				player.stop();
			}
		}
		catch ( Exception e )
		{
		}
	}

	public static void stopSound()
	{
		if ( player != null )
		{
			player.close();
			player = null;
		}
	}
}
