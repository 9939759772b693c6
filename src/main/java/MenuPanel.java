/**
 * Menu data holder: titles and item texts come from GameScreen.texts, with per-item selection,
 * focus and enable flags.
 */
public final class MenuPanel implements Constants
{
	public int				marginX;
	public int				marginTop;

	public int				scrollOffset;
	public int				gap;

	public int				height;						// Panel height
	public int				width;						// Panel width
	public String			title;							// Panel title
	public String[]			items;							// Item list
	public String[][]		itemLines;					// Item list (split)

	public int[]			selected;
	public int				rowHeight;
	public int				style;							// Panel style

	public boolean[]		enabled;						// Enable item
	public boolean[]		focused;
	public String[][]		values;						// Option value lists (style 5)
	public int				softKeyRight;				// Right soft-key text id, -1 none
	public int[]			rowX;
	public int				padding;

	public MenuPanel( int titleId, int promptId, int marginX, int marginY )
	{
		String[] items = new String[2];

		items[0] = GameScreen.texts[promptId];
		// Prompt panel: one text line and one empty entry, with style 1.
		items[1] = "";

		init( this, titleId, 0x1, items, new String[0x1][], 0x0, 0x0, marginX, marginY );
	}

	public MenuPanel( int titleId, short[] itemIds, int marginX, int marginY, int style )
	{
		String[] items = new String[itemIds.length];
		String[][] values = new String[itemIds.length][];

		for ( int i = 0; i < itemIds.length; i++ )
		{
			items[i] = GameScreen.texts[itemIds[i]];
		}

		init( this, titleId, style, items, values, 0x0, 0x0, marginX, marginY );
	}

	public MenuPanel( int titleId, String[] items, int marginX, int marginY, int style )
	{
		// This constructor ignores its title, style and margins and always uses title 0x1d, style
		// 0 and size 12x9.
		init( this, 0x1d, 0, items, new String[items.length][], 0x0, 0x0, 0xc, 0x9 );
	}

	private void init( MenuPanel mnu, int titleId, int style, String[] items, String[][] values, int posX, int posY, int marginX, int marginY )
	{
		String name = GameScreen.texts[titleId];
		// The trimmed length is computed and thrown away; only the untrimmed title is stored.
		name.trim().length();
		mnu.title = name;
		mnu.style = style;
		mnu.items = items;
		mnu.values = values;
		mnu.scrollOffset = 0;
		mnu.focused = new boolean[items.length];
		mnu.enabled = new boolean[items.length];
		mnu.selected = new int[items.length];

		for ( int i = 0; i < items.length; i++ )
		{
			// Style 5 starts every item selected at index 0; other styles use -1 for none
			// selected.
			mnu.selected[i] = (style == 5 ? 0x0 : -1);
			mnu.focused[i] = false;
			mnu.enabled[i] = true;
		}

		// The margin arguments become the panel's width and height; posX and posY go unused.
		mnu.width = marginX;
		mnu.height = marginY;
		mnu.softKeyRight = marginY;
		mnu.rowX = new int[items.length];

		// Item lines start empty for each item; they are not split here.
		itemLines = new String[items.length][];
		for ( int i = 0; i < itemLines.length; i++ )
		{
			itemLines[i] = new String[0];
		}
	}
}
