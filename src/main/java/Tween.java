/**
 * Moves a point toward a target, either over a fixed number of steps or by an easing step driven
 * by frames.
 */
public final class Tween
{
	public int						posX;
	public int						posY;
	public int						targetX;
	public int						targetY;

	public int						startDelay;

	public int						frames;
	public int						steps;
	public int						timer, offsetX, offsetY, speed, state;

	public int						stepX, stepY;

	public Tween					next;

	public boolean					locked;
	public boolean					active;
	public boolean					visible;
	public boolean					enabled;

	public Tween( int x, int y )
	{
		posX = x;
		posY = y;
		startDelay = 0;
		visible = true;
		enabled = true;
		active = false;
	}

	public Tween( int posX, int posY, int startDelay )
	{
		this.posX = posX;
		this.posY = posY;
		this.startDelay = startDelay;
		visible = true;
		enabled = true;
	}

	public final void moveTo( int targetX, int targetY, int steps )
	{
		this.targetX = targetX;
		this.targetY = targetY;

		this.steps = steps;
		// moveTo only sets up the step mode; frame easing needs frames to be set directly.
		frames = 0;
		active = true;
	}

	public final void update()
	{
		if ( active )
		{
			if ( steps > 0 )
			{
				steps--;

				if ( steps > 0 )
				{
					// Splitting the remaining distance over the steps left lets rounding errors
					// close up, and the last step snaps to the target.
					stepX = (targetX - posX) / steps;
					stepY = (targetY - posY) / steps;
					posX += stepX;
					posY += stepY;
				}
				else
				{
					stepX = 0;
					stepY = 0;
					posX = targetX;
					posY = targetY;
					active = false;
				}
			}

			if ( frames > 0 )
			{
				stepX = (targetX - posX) / frames;
				stepY = (targetY - posY) / frames;

				if ( stepX == 0 && stepY == 0 )
				{
					active = false;
					posX = targetX;
					posY = targetY;
					frames = 0;
				}
				else
				{
					posX += stepX;
					posY += stepY;
				}

				// Within 256 units, likely 8.8 fixed point, the frame divisor halves so the ease
				// closes fast.
				if ( Math.abs( targetX - posX ) <= 1 << 8 )
				{
					if ( Math.abs( targetY - posY ) <= 1 << 8 )
					{
						frames = (frames >> 1);
					}
				}

				// Snaps to the target once frames falls to 1 or less, so the ease always stops.
				if ( frames <= 1 )
				{
					active = false;
					posX = targetX;
					posY = targetY;
					frames = 0;
				}
			}
		}
	}
}
