/**
 * Moves a point toward a target, either over a fixed number of steps or by an easing step driven
 * by step.
 */
public final class Tween
{
	public int						x;
	public int						y;
	public int						targetX;
	public int						targetY;

	public int						z;

	public int						step;
	public int						steps;
	public int						ticks, angle, vz, speed, kind;

	public int						vx, vy;

	public Tween					projection;

	public boolean					rolling;
	public boolean					moving;
	public boolean					visible;
	public boolean					active;

	public Tween( int x, int y )
	{
		this.x = x;
		this.y = y;
		z = 0;
		visible = true;
		active = true;
		moving = false;
	}

	public Tween( int x, int y, int z )
	{
		this.x = x;
		this.y = y;
		this.z = z;
		visible = true;
		active = true;
	}

	public final void moveTo( int targetX, int targetY, int steps )
	{
		this.targetX = targetX;
		this.targetY = targetY;

		this.steps = steps;
		// moveTo only sets up the step mode; frame easing needs step to be set directly.
		step = 0;
		moving = true;
	}

	public final void update()
	{
		if ( moving )
		{
			if ( steps > 0 )
			{
				steps--;

				if ( steps > 0 )
				{
					// Splitting the remaining distance over the steps left lets rounding errors
					// close up, and the last step snaps to the target.
					vx = (targetX - x) / steps;
					vy = (targetY - y) / steps;
					x += vx;
					y += vy;
				}
				else
				{
					vx = 0;
					vy = 0;
					x = targetX;
					y = targetY;
					moving = false;
				}
			}

			if ( step > 0 )
			{
				vx = (targetX - x) / step;
				vy = (targetY - y) / step;

				if ( vx == 0 && vy == 0 )
				{
					moving = false;
					x = targetX;
					y = targetY;
					step = 0;
				}
				else
				{
					x += vx;
					y += vy;
				}

				// Within 256 units, likely 8.8 fixed point, the frame divisor halves so the ease
				// closes fast.
				if ( Math.abs( targetX - x ) <= 1 << 8 )
				{
					if ( Math.abs( targetY - y ) <= 1 << 8 )
					{
						step = (step >> 1);
					}
				}

				// Snaps to the target once step falls to 1 or less, so the ease always stops.
				if ( step <= 1 )
				{
					moving = false;
					x = targetX;
					y = targetY;
					step = 0;
				}
			}
		}
	}
}
