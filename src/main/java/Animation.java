/*
 * Plays a frame-strip animation, taken either from one image cut into equal columns (mode 0) or
 * from a SpritePack (mode 1). Callers start a loop with restart, call advance with the current
 * time on each tick to step frameIndex, and call paint to draw frameIndex of groupIndex. advance
 * only moves frames while looping is set, and paint draws nothing when playing is false or when
 * the source for the current mode is null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation
{
	private SpritePack pack;								// Set if mode == 1 = pack
	/**
	 * Selects the paint path. The pack constructor sets 1, the image constructor sets 0, and the
	 * no-argument constructor leaves the default 0.
	 */
	private int mode;										// 0 = single animation, 1 = pack
	public Image image;									// Set if mode == 0 = single animation

	public int frameWidth, frameHeight;					// Frames dimensions
	public int groupCount;									// Groups count
	public int elapsed;
	public int firstFrame, lastFrame;						// Frame interval in the group
	public int groupIndex;									// Current group
	public int frameIndex;									// Current frame
	public int frameDelay;								// Delay between frames

	public int frameCount;									// Frames count
	public int baseX;
	public int baseY;

	public boolean playing;									// Drawing enabled
	/**
	 * A value of zero or less means unset, and the next advance call replaces it with the time it
	 * is given.
	 */
	public long lastTime;									// Time animation was performed last time

	/**
	 * A positive value counts the passes still to play, -255 loops forever, and any other value
	 * holds on lastFrame.
	 */
	public int repeatCount;								// For loop
	public boolean looping;									// For loop

	public Animation()
	{
		playing = true;
		elapsed = 0;
	}

	public Animation( SpritePack pack )
	{
		this.pack = pack;
		frameWidth = pack.width;
		frameHeight = pack.height;
		frameCount = pack.framesPerGroup;
		groupCount = pack.groupCount;

		playing = true;
		elapsed = 0;
		firstFrame = 0;
		lastFrame = frameCount - 1;
		lastTime = -1;
		mode = 0x1;
	}

	/**
	 * Splits the image into three equal columns and one row, so a 96x32 image gives 32x32 frames.
	 * With a null image the frame size stays 0.
	 */
	public Animation( Image img, int frameDelay )
	{
		groupCount = 1;
		this.frameDelay = frameDelay;

		this.frameCount = 3;
		this.image = img;
		if ( this.image != null )
		{
			this.frameWidth = this.image.getWidth() / this.frameCount;
			this.frameHeight = this.image.getHeight() / this.groupCount;
		}

		this.playing = true;
		this.elapsed = 0;
		this.firstFrame = 0;
		this.lastFrame = this.frameCount - 1;
		this.lastTime = -1;
		this.mode = 0x0;
		frameCount = 3;

		firstFrame = 0;
		lastFrame = frameCount - 1;
	}

	public void restart()
	{
		if ( frameCount > 1 )
		{
			looping = true;
			// With frameCount 1 or less, looping and frameIndex are left unchanged, and only
			// lastTime is reset.
			repeatCount = -255;
			frameIndex = 0;
		}

		lastTime = -1;
	}

	public final void advance(long now)
	{
		// The first call after a reset only records the reference time and does not step the
		// frame.
		if(lastTime <= 0L)
			lastTime = now;
		if ( looping )
		{
			if( now > lastTime + frameDelay )
			{
				// The next step is due only once now exceeds lastTime + frameDelay, so each new step
				// waits about two delays.
				lastTime = now + frameDelay;
				// Past lastFrame with repeatCount 2, the first wrap sets it to 1 and rewinds to
				// frame 0. The next wrap sets it to 0, clears looping and stays on lastFrame.
				if( ++frameIndex > lastFrame )
				{
					frameIndex = lastFrame;
					if( repeatCount > 0 )
					{
						if( --repeatCount <= 0 )
						{
							looping = false;
							return;
						}
						frameIndex = 0;
						return;
					}

					if( repeatCount == -255 )
					{
						frameIndex = 0;
					}
				}
			}
		}
	}

	public void paint( Graphics g, int x, int y, int anchor )
	{
		if ( !playing || (mode == 0 && image == null) || (mode == 1 && pack == null) )
		{
			return;
		}

		int drawX = x;
		int drawY = y;
		// Source offset of the current cell, so frameIndex 2 with frameWidth 32 reads from x 64.
		int modX = frameIndex * frameWidth;
		int modY = groupIndex * frameHeight;

		// Bits 0x1 and 0x8 centre or right-align the frame on x, and 0x2 and 0x20 do the same
		// vertically on y.
		if ( (anchor & 0x1) != 0 )
		{
			drawX = x - (frameWidth >> 1);
		}
		else if ( (anchor & 0x8) != 0 )
		{
			drawX = x - frameWidth;
		}

		if ( (anchor & 0x2) != 0 )
		{
			drawY = y - (frameHeight >> 1);
		}
		else if ( (anchor & 0x20) != 0 )
		{
			drawY = y - frameHeight;
		}

		if ( mode == 1 )
		{
			pack.draw( g, drawX, drawY, groupIndex, frameIndex, 0x14 );
		}
		else if ( mode == 0 )
		{
			// The clip is narrowed to one cell so that only this frame of the shifted strip shows,
			// then restored so later drawing is not cut.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.clipRect( drawX, drawY, frameWidth, frameHeight );
			g.drawImage( image, drawX - modX, drawY - modY, 0x14 );
			g.setClip( clipX, clipY, clipWidth, clipHeight );
		}
	}
}
