/**
 * Menu data holder: titles and item texts come from GameScreen.texts, with per-item selection,
 * focus and enable flags.
 */
public final class MenuPanel implements Constants
{
	public int				rowCount;
	public int				firstRowY;

	public int				scrollOffset;
	public int				maxRowWidth;

	public int				valueWidth;					// Value column width (styles 5 and 6)
	public int				softKeyLeft;				// Left soft-key text id
	public String			title;							// Panel title
	public String[]			items;							// Item list
	public String[][]		itemLines;					// Item list (split)

	public int[]			selected;
	public int				savedFocus;
	public int				style;							// Panel style

	public boolean[]		enabled;						// Enable item
	public boolean[]		hidden;
	public String[][]		values;						// Option value lists (style 5)
	public int				softKeyRight;				// Right soft-key text id, -1 none
	public int[]			rowX;
	public int				titleHeight;

	public MenuPanel( int titleId, int promptId, int softKeyLeft, int softKeyRight )
	{
		String[] items = new String[2];

		items[0] = GameScreen.texts[promptId];
		// Prompt panel: one text line and one empty entry, with style 1.
		items[1] = "";

		init( this, titleId, 0x1, items, new String[0x1][], 0x0, 0x0, softKeyLeft, softKeyRight );
	}

	public MenuPanel( int titleId, short[] itemIds, int softKeyLeft, int softKeyRight, int style )
	{
		String[] items = new String[itemIds.length];
		String[][] values = new String[itemIds.length][];

		for ( int i = 0; i < itemIds.length; i++ )
		{
			items[i] = GameScreen.texts[itemIds[i]];
		}

		init( this, titleId, style, items, values, 0x0, 0x0, softKeyLeft, softKeyRight );
	}

	public MenuPanel( int titleId, String[] items, int softKeyLeft, int softKeyRight, int style )
	{
		// This constructor ignores its title, style and soft keys and always uses title 0x1d, style
		// 0 and soft keys 12 and 9.
		init( this, 0x1d, 0, items, new String[items.length][], 0x0, 0x0, 0xc, 0x9 );
	}

	private void init( MenuPanel panel, int titleId, int style, String[] items, String[][] values, int posX, int posY, int softKeyLeft, int softKeyRight )
	{
		String titleText = GameScreen.texts[titleId];
		// The trimmed length is computed and thrown away; only the untrimmed title is stored.
		titleText.trim().length();
		panel.title = titleText;
		panel.style = style;
		panel.items = items;
		panel.values = values;
		panel.scrollOffset = 0;
		panel.hidden = new boolean[items.length];
		panel.enabled = new boolean[items.length];
		panel.selected = new int[items.length];

		for ( int i = 0; i < items.length; i++ )
		{
			// Style 5 starts every item selected at index 0; other styles use -1 for none
			// selected.
			panel.selected[i] = (style == 5 ? 0x0 : -1);
			panel.hidden[i] = false;
			panel.enabled[i] = true;
		}

		// The soft-key arguments become the panel's soft-key text ids; posX and posY go unused.
		panel.softKeyLeft = softKeyLeft;
		panel.valueWidth = softKeyRight;
		panel.softKeyRight = softKeyRight;
		panel.rowX = new int[items.length];

		// Item lines start empty for each item; they are not split here.
		itemLines = new String[items.length][];
		for ( int i = 0; i < itemLines.length; i++ )
		{
			itemLines[i] = new String[0];
		}
	}
}
