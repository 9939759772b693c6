public final class SpriteSlot implements Constants
{
	public int slot;
	public int[] stats;
	public int	posX,		posY;

	public SpriteSlot( int slot )
	{
		this.slot = slot;

		// Fixed table of 18 per-slot stat values, all zero at start.
		stats = new int[0x12];
	}
}
