/*
 * Builds a palette-recoloured image and reads a binary .anm file of keyframes grouped per
 * animation. Each frame is then drawn as an outlined line plus image parts clipped from that
 * image. If building the image throws, the constructor returns before load, so keyframes stays
 * null. setGroup or playGroup must pick a group before playback, because they set frameCount and
 * lastFrame from that group. The inherited advance then times the frames, and paint reads
 * keyframes[groupIndex][frameIndex], which needs at least two parts.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkeletonAnimation extends Animation implements Constants
{
	/**
	 * Indexed by group, frame and part, then six values: x offset, y offset, source x, source y,
	 * width and height. For parts 0 and 1 only the first two values are read, as line end points.
	 */
	private int[][][][]	keyframes;
	private int					formatVersion;

	public SkeletonAnimation( String name, int color )
	{
		Image img = null;

		try
		{
			byte[] data = GameScreen.readResource(new StringBuffer().append("/").append(name).append(".png").toString());
			int[] palette = GameScreen.loadPalettes( 12 );
			img = GameScreen.loadFixedImage(GameScreen.applyPalette( data, palette, 0x0, palette.length ) );
		}
		catch ( Exception e )
		{
			return;
		}

		load( img, name );
	}

	public SkeletonAnimation( String name, int skinColor, int shirtColor, int trousersColor )
	{
		Image img = null;

		try
		{
			// Three palettes are applied in turn, each to its own index range (9..12, 0..4, 5..8),
			// chosen by trousersColor, shirtColor+3 and skinColor+9.
			img = GameScreen.loadFixedImage(GameScreen.applyPalette( GameScreen.applyPalette( GameScreen.applyPalette(
					GameScreen.readResource( new StringBuffer().append("/").append(name).append(".png").toString() )
					, GameScreen.loadPalettes( trousersColor ), 0x9, 0x4 ), GameScreen.loadPalettes( shirtColor + 0x3 ),
					0x0, 0x5 ), GameScreen.loadPalettes( skinColor + 0x9 ), 0x5, 0x4 ) );
		}
		catch ( Exception e )
		{
			return;
		}

		load( img, name );
	}

	// Charge un SkeletonAnimation depuis le fichier .anm
	private void load( Image img, String name )
	{
		DataInputStream dataInputStream;
		super.image = img;

		elapsed = 0;
		playing = true;

		lastTime = -1;

		InputStream stream = getClass().getResourceAsStream( new StringBuffer().append("/").append(name).append(".anm").toString() );

		dataInputStream = new DataInputStream( stream );

		try
		{
			formatVersion = dataInputStream.readUnsignedByte();

			// Only version 2 is parsed. Any other version leaves keyframes null, and a read
			// failure is swallowed, leaving later entries null.
			if ( formatVersion == 2 )
			{
				frameWidth = dataInputStream.readShort();
				frameHeight = dataInputStream.readShort();

				groupCount = dataInputStream.readUnsignedByte();
				keyframes = new int[groupCount][][][];

				for ( int i = 0; i < groupCount; i++ )
				{
					// Counts are unsigned bytes, so each level holds from 0 to 255 entries.
					int k = dataInputStream.readUnsignedByte();

					keyframes[i] = new int[k][][];

					for ( int j = 0; j < k; j++ )
					{
						int len = dataInputStream.readUnsignedByte();
						keyframes[i][j] = new int[len][];

						for ( int h = 0; h < len; h++ )
						{
							keyframes[i][j][h] = new int[6];

							keyframes[i][j][h][0] = dataInputStream.readShort();
							keyframes[i][j][h][1] = dataInputStream.readShort();
							keyframes[i][j][h][2] = dataInputStream.readShort();
							keyframes[i][j][h][3] = dataInputStream.readShort();
							keyframes[i][j][h][4] = dataInputStream.readUnsignedByte();
							keyframes[i][j][h][5] = dataInputStream.readUnsignedByte();
						}
					}
				}
			}
			dataInputStream.close();
		}
		catch ( Exception e )
		{
		}
	}

	public final void restart()
	{
		// Passes -1, which is neither positive nor -255, so advance plays one pass and then holds
		// on the last frame.
		startLoop( -1 );
	}

	/**
	 * A rep of 3 plays three passes and then clears looping.
	 */
	public final void playGroup( int i, int rep )
	{
		setGroup( i );
		startLoop( rep );
	}

	private void startLoop( int rep )
	{
		// frameCount is set only by setGroup. Before setGroup is called it is 0, and this only
		// resets lastTime.
		if ( frameCount > 1 )
		{
			looping = true;
			repeatCount = rep;
			frameIndex = 0;
		}

		lastTime = -1;
	}

	public final void setGroup( int i )
	{
		groupIndex = i;
		frameCount = keyframes[i].length;
		firstFrame = 0;
		lastFrame = frameCount - 1;

		// A frameIndex that is still in range is kept, so switching between groups of equal length
		// continues mid-cycle.
		if ( frameIndex > lastFrame )
		{
			frameIndex = 0;
		}
	}

	public final void paint( Graphics g, int x, int y, int anchor )
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		if ( (anchor & 0x1) != 0 )
		{
			x -= frameWidth >> 1;
		}
		else if ( (anchor & 0x8) != 0 )
		{
			// Right and bottom anchors subtract the size minus one here, while Animation subtracts
			// the full size.
			x -= frameWidth - 1;
		}

		if ( (anchor & 0x2) != 0 )
		{
			y -= frameHeight >> 1;
		}
		else if ( (anchor & 0x20) != 0 )
		{
			y -= frameHeight - 1;
		}

		int x1 = x + keyframes[groupIndex][frameIndex][0][0];
		int y1 = y + keyframes[groupIndex][frameIndex][0][1];
		int x2 = x + keyframes[groupIndex][frameIndex][1][0];
		int y2 = y + keyframes[groupIndex][frameIndex][1][1];

		int difX = x1 - x2;
		int difY = y1 - y2;
		// A flat segment, for example from (0,0) to (10,3), gets outlines above and below. A steep
		// segment gets outlines left and right.
		boolean b = Math.abs( difX ) > Math.abs( difY );

		g.setColor( 0 );

		if ( b )
		{
			// Contour au-dessus et au-dessous
			g.drawLine( x1, y1 - 1, x2, y2 - 1 );
			g.drawLine( x1, y1 + 1, x2, y2 + 1 );
		}
		else
		{
			// Contour a gauche et a droite
			g.drawLine( x1 - 1, y1, x2 - 1, y2 );
			g.drawLine( x1 + 1, y1, x2 + 1, y2 );
		}

		g.setColor( 0x959595 );
		g.drawLine( x1, y1, x2, y2 );

		for ( int part = 2; part < keyframes[groupIndex][frameIndex].length; part++ )
		{
			int p;

			// Bit 0x80 draws the parts in reverse order, p = length - part + 1. With 5 parts, part
			// 2 to 4 gives p 4 to 2. It also mirrors each part's x inside the frame.
			if ( (anchor & 0x80) != 0 )
			{
				p = keyframes[groupIndex][frameIndex].length - part + 1;
			}
			else
			{
				p = part;
			}

			int partWidth = keyframes[groupIndex][frameIndex][p][4];
			int partHeight = keyframes[groupIndex][frameIndex][p][5];

			int spriteX = x;
			int spriteY = y;
			int dx = keyframes[groupIndex][frameIndex][p][0];
			int dy = keyframes[groupIndex][frameIndex][p][1];
			int cropX = keyframes[groupIndex][frameIndex][p][2];
			int cropY = keyframes[groupIndex][frameIndex][p][3];

			// The clip is restored before each part, because clipRect only narrows it and would
			// otherwise stack with the previous part's rectangle.
			g.setClip( clipX, clipY, clipWidth, clipHeight );

			if ( (anchor & 0x80) != 0 )
			{
				// With frameWidth 40, dx 5 and partWidth 10, spriteX becomes x + 25.
				spriteX += frameWidth - (partWidth + dx);
				spriteY += dy;

				g.clipRect( spriteX, spriteY, partWidth, partHeight );
				DrawUtils.drawRegion(g, super.image, cropX, cropY, spriteX, spriteY, partWidth, partHeight,
						0x2 );
			}
			else
			{
				spriteX += dx;
				spriteY += dy;

				g.clipRect( spriteX, spriteY, partWidth, partHeight );
				g.drawImage( super.image, spriteX - cropX, spriteY - cropY, 0x14 );
			}
		}

		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}
}
