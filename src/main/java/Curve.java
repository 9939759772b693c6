public final class Curve
{
	public String			name;
	public int				maxDistance;
	public int				iconIndex;
	public int				power;
	public int				loft;
	public int[]			distances;

	public Curve( String name )
	{
		this.name = name;
	}

	/**
	 * Maps distance onto 0..100 with equal shares per threshold, linear inside a segment; with 4
	 * distances {10,20,30,40}, distance=15 gives 25+12=37.
	 */
	public final int powerFor(long distance)
	{
		// Integer share, so lengths not dividing 100 never reach 100; an empty array throws by
		// division by zero.
		int share = 100 / distances.length, last = 0, result = 0;

		for(int i = 0; i < distances.length; i++)
			if(distances[i] >= distance)
			{
				result += (int)((distance - last) * share / (distances[i] - last));
				break;
			}
			else
			{
				last = distances[i];
				result += share;
			}

		return result;
	}
}
