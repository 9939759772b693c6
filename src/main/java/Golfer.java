/**
 * One challenge record read from /ch.bin: its goal type, the course and hole it is played on, the
 * tee position in map pixels, the stroke limit and the target distance, and whether it was won.
 * Name and description are built from the text table by GameScreen.loadStrings.
 */
public final class Golfer
{
	public int			type;				// Goal: 0 reach the green, 1 hole out, 2 stop near the pin
	public int			number;				// Count within its type, for the name
	public int			course;				// Course index
	public int			hole;				// Hole number, 1-18
	public int			teeX, teeY;			// Tee x and y in map pixels
	public int			maxStrokes;			// Stroke limit
	public int			targetFeet;			// Target distance in feet (type 2)
	/**
	 * Set when the goal is met; it survives a restart, and the reset in Options clears it.
	 */
	public boolean		completed;
	public String		name;
	public String		description;
}
