/*
 * Reads sprite-sheet tables from a binary .pck file and draws single frames from the matching PNG.
 * The constructor loads the image, then load calls readPack to fill per-group, per-frame tables of
 * source position, size, origin and, for packs without a fixed size, trim values. draw and
 * drawRotated place a frame by its anchor and origin, then either clip and blit it or pass a
 * region with a transform to DrawUtils, restoring the caller's clip afterwards. Read failures are
 * swallowed, leaving tables null or partly filled.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpritePack
{
	public Image image;												// Image du spritepack

	public int groupCount, framesPerGroup;					// Tailles du spritepack

	public int width, height;							// Taille d'un sprite en strict
	/**
	 * True when the header width and height are both positive. In that case every frame anchors on
	 * that box and the file carries no trim bytes.
	 */
	public boolean hasFixedSize;							// TRUE si les sprites sont stricts

	int[][] originY;											// Données du spritepack
	int[][] originX;											// Données du spritepack
	public int[][] heights;									// Données du spritepack
	private int[][] trimY;										// Données du spritepack
	private int[][] trimX;										// Données du spritepack
	public int[][] widths;									// Données du spritepack
	int[][] srcY;												// Données du spritepack
	int[][] srcX;												// Données du spritepack

	public SpritePack()
	{

	}

	public SpritePack( String name )
	{
		try
		{
			image = Image.createImage( new StringBuffer().append("/").append(name).append(".png").toString() );
		}
		catch ( Exception e )
		{
		}

		load(name);
	}

	public void load( String name )
	{
		try
		{
			System.gc();

			InputStream stream = getClass().getResourceAsStream( new StringBuffer().append("/").append(name).append(".pck").toString() );

			readPack( new DataInputStream( stream ) );
			// A missing resource makes readPack fail inside its own catch, and the close call here
			// then throws, which this catch absorbs.
			stream.close();
		}
		catch ( Exception e )
		{
		}

		// Repeats the readPack check so the flag is still set when reading failed before the
		// header. A zero size gives false.
		hasFixedSize = true;

		if ( width <= 0 || height <= 0 )
		{
			hasFixedSize = false;
		}
	}

	public final void readPack( DataInputStream stream )
	{
		try
		{
			// The header is four unsigned bytes: width, height, frames per group and group count.
			// Each frame then takes 8 bytes, or 10 with trim. Three groups of four fixed-size
			// frames come to 4 + 12*8 = 100 bytes.
			width = stream.readUnsignedByte();
			height = stream.readUnsignedByte();
			hasFixedSize = true;

			if ( width <= 0 || height <= 0 )
			{
				hasFixedSize = false;
			}

			framesPerGroup = stream.readUnsignedByte();
			groupCount = stream.readUnsignedByte();

			srcX = new int[groupCount][];
			srcY = new int[groupCount][];
			widths = new int[groupCount][];
			trimX = new int[groupCount][];
			trimY = new int[groupCount][];
			heights = new int[groupCount][];
			originY = new int[groupCount][];
			originX = new int[groupCount][];

			for ( int i = 0; i < groupCount; i++ )
			{
				srcX[i] = new int[framesPerGroup];
				srcY[i] = new int[framesPerGroup];
				widths[i] = new int[framesPerGroup];
				trimX[i] = new int[framesPerGroup];
				trimY[i] = new int[framesPerGroup];
				heights[i] = new int[framesPerGroup];
				originY[i] = new int[framesPerGroup];
				originX[i] = new int[framesPerGroup];

				for ( int j = 0; j < framesPerGroup; j++ )
				{
					srcX[i][j] = stream.readUnsignedShort();
					srcY[i][j] = stream.readUnsignedShort();
					widths[i][j] = stream.readUnsignedByte();
					heights[i][j] = stream.readUnsignedByte();
					// The file stores originY before originX.
					originY[i][j] = stream.readUnsignedByte();
					originX[i][j] = stream.readUnsignedByte();

					if ( !hasFixedSize )
					{
						trimX[i][j] = stream.readUnsignedByte();
						trimY[i][j] = stream.readUnsignedByte();
					}

					GameScreen.updateLoading();
				}
			}
		}
		catch ( Exception e )
		{
		}
	}

	public final void draw( Graphics g, int x, int y, int group, int frame, int anchor )
	{
		drawRotated( g, x, y, group, frame, anchor, 0x0 );
	}

	public final void drawRotated( Graphics g, int x, int y, int group, int frame, int anchor, int transform )
	{
		int windowX = g.getClipX();
		int windowY = g.getClipY();
		int windowWidth = g.getClipWidth();
		int windowHeight = g.getClipHeight();
		int spriteX = x;
		int spriteY = y;

		// Per-frame sizes are the default. Fixed-size packs anchor on the pack box but still draw
		// using each frame's own size.
		int width = widths[group][frame];
		int height = heights[group][frame];

		if ( hasFixedSize )
		{
			width = this.width;
			height = this.height;
		}

		if ( (anchor & 0x1) != 0 )
		{
			spriteX -= width >> 1;
		}
		else if ( (anchor & 0x8) != 0 )
		{
			// Subtracting size minus one puts the right or bottom edge on x or y.
			spriteX -= width - 1;
		}

		if ( (anchor & 0x2) != 0 )
		{
			spriteY -= height >> 1;
		}
		else if ( (anchor & 0x20) != 0 )
		{
			spriteY -= height - 1;
		}

		if ( transform != 0 )
		{
			int partWidth = widths[group][frame];
			int partHeight = heights[group][frame];

			// In the transformed path srcX and srcY are the source position of the region.
			int srcLeft = srcX[group][frame];
			int srcTop = srcY[group][frame];

			int dx = originX[group][frame];
			int dy = originY[group][frame];

			// Transforms 3, 5 and 6 recompute the origin inside the box, and any other nonzero
			// value keeps the plain origin. For case 3 with width 32, partWidth 10 and originX 4,
			// dx is 18. Cases 5 and 6 swap the axes.
			switch ( transform )
			{
				case 0x3:
					dx = width - (partWidth + originX[group][frame]);
					dy = height - (partHeight + originY[group][frame]);
					break;

				case 0x5:
					dx = height - (partHeight + originY[group][frame]);
					dy = originX[group][frame];
					break;

				case 0x6:
					dx = originY[group][frame];
					dy = width - (partWidth + originX[group][frame]);
					break;
			}

			DrawUtils.drawRegion(g, image, srcLeft, srcTop, spriteX + dx, spriteY + dy, partWidth, partHeight,
					transform );
		}
		else
		{
			spriteX += originX[group][frame];
			spriteY += originY[group][frame];

			g.clipRect( spriteX, spriteY, widths[group][frame], heights[group][frame] );
			// The image is shifted by the source position so that the frame lands inside the clip
			// rectangle.
			g.drawImage( image, spriteX - srcX[group][frame], spriteY - srcY[group][frame], 0x14 );
		}

		// Restores the clip that the untransformed path narrowed.
		g.setClip( windowX, windowY, windowWidth, windowHeight );
	}
}
