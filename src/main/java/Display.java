/**
 * Sound and link helpers of the menus: refresh silences the theme when a menu other than the main
 * one shows or sound is turned off; openUrl hands a link to the phone.
 */
public final class Display
{
	public static void refresh()
	{
		// Every call stops and releases the current sound. The caller decides when that applies.
		BaseCanvas.stopSound();
	}

	/**
	 * The phone opens the link; when it must close the game first, the game ends.
	 */
	public static void openUrl( String url )
	{
		try
		{
			if ( BaseCanvas.midlet.platformRequest( url ) )
			{
				GameScreen.running = false;
			}
		}
		catch ( Exception e )
		{
		}
	}
}
