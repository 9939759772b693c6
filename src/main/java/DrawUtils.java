import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a transformed part of an image through MIDP 2.0's Graphics.drawRegion.
 */
public final class DrawUtils
{
	public static void drawRegion( Graphics g, Image img, int srcX, int srcY, int dstX, int dstY, int width, int height, int transform )
	{
		// The source size comes before the transform and destination, and the anchor is always
		// top-left.
		g.drawRegion( img, srcX, srcY, width, height, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT );
	}
}
