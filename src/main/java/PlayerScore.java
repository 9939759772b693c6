/**
 * Holds one player's slot, strokes for 18 holes, rank and score.
 */
public final class PlayerScore implements Constants
{
	public int slot;
	public int[] strokes;
	public int	rank,		score;

	public PlayerScore( int slot )
	{
		this.slot = slot;

		strokes = new int[0x12];
	}
}
