/**
 * Holds shared constant tables: language codes, a score spread list, terrain rows of three numbers
 * plus a hex value, per-index slope limits, paired club values, and sky colours. Constants extends
 * it, so implementers use these tables unqualified.
 */
public interface GameData
{
	/*****************************
	 * LANGUES
	 ****************************/
	/** Langues disponibles */
	public static final String languages[] =
		{ "en", "fr", "it", "de", "es" };

	public static final int scoreSpread[] =
		{ 0, 1, -1, 1, -2, 0 };
	/*****************************
	 * FONT
	 ****************************/
	public static final int[][] terrain =
	{
		{ 30, 86, 100, 0x5B9931 },
		{ 36, 90, 100, 0x8FCA50 },
		{ 8, 40, 60, 0xDCB376 },
		{ 20, 20, 80, 0x418030 },
		{ 0, 0, 0, 0x5080D3 },
		{ 0, 0, 0, 0x255718 }, };

	public static final int[] slopeLimits =
	{ 17, // 0
			8, // 1
			9, // 2
			7, // 3
			7, // 4
			-1, // 5
	};

	/**
	 * Each row holds two values, and only the last row has 0 as its second.
	 */
	public static final int[][] clubSpecs =
	{
			{ 3978, 12 },
			{ 3680, 13 },
			{ 3300, 14 },
			{ 2770, 20 },
			{ 2600, 22 },
			{ 2500, 24 },
			{ 2400, 26 },
			{ 2300, 28 },
			{ 2200, 30 },
			{ 2100, 34 },
			{ 2000, 36 },
			{ 1900, 39 },
			{ 1800, 44 },
			{ 200, 0 } };

	/***************************
	 * COLORS
	 ****************************/

	public static final int[] skyColors =
		{ 0x9DC5DE, 0x9DC5DE, 0x337DFA, 0xCCE2FC,
			0xA2C9FE};
}
