/*
 * Acts as the MIDlet lifecycle entry. The first startApp creates the GameScreen, runs it on its
 * own thread and shows it. Later startApp calls show it again and call showNotify, pauseApp calls
 * hideNotify, and destroyApp clears the static GameScreen.running flag.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TigerMIDlet extends MIDlet implements Constants, CommandListener
{
	public static Display			display;
	public static GameScreen		canvas;
	public Thread					thread;
	/**
	 * Keeps a second startApp, such as after a pause, from creating another screen and thread.
	 */
	private boolean					firstStart = true;

	public TigerMIDlet()
	{
	}

	public void startApp()
	{
		display = Display.getDisplay( this );
		if ( firstStart )
		{

			firstStart = false;
			canvas = new GameScreen(this);
			thread = new Thread( canvas );
			thread.start();
			display.setCurrent(canvas);
		}
		else if( canvas != null )
		{
			display.setCurrent( canvas );
			canvas.showNotify();
		}
	}

	public void pauseApp()
	{
		if( canvas != null )
		{
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		// Faire en sorte que le Thread puisse s'arreter.
		GameScreen.running = false;
	}

	public void commandAction(Command comand, Displayable displayable)
	{
	}
}
