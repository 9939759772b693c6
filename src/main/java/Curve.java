public final class Curve
{
	public String			name;
	public int				maxValue;
	public int				minValue;
	public int				startValue;
	public int				endValue;
	public int[]			thresholds;

	public Curve( String name )
	{
		this.name = name;
	}

	/**
	 * Maps l onto 0..100 with equal shares per threshold, linear inside a segment; with 4
	 * thresholds {10,20,30,40}, l=15 gives 25+12=37.
	 */
	public final int percentAt(long l)
	{
		// Integer share, so lengths not dividing 100 never reach 100; an empty array throws by
		// division by zero.
		int len = 100 / thresholds.length, last = 0, result = 0;

		for(int i = 0; i < thresholds.length; i++)
			if(thresholds[i] >= l)
			{
				result += (int)((l - last) * len / (thresholds[i] - last));
				break;
			}
			else
			{
				last = thresholds[i];
				result += len;
			}

		return result;
	}
}
