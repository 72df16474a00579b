import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of lines over the screen. Types: 0 a list under its title, 1 a list with no title, 2 text
 * lines that up/down scroll, 3 name entry, 4 a check-box list, 5 text lines under an icon.
 * Fire and left soft report OK to the listener, right soft reports BACK.
 */
public class Menu
{
	static final Command OK = new Command( "OK", Command.OK, 1 );
	static final Command BACK = new Command( "Back", Command.BACK, 1 );

	// Flag: lines are centred
	static final int FLAG_CENTER = 4;

	int type;
	String title;
	String[] items;
	int itemCount;
	int selected;
	boolean[] checked;
	String[] keyChars;
	int left;
	int top;
	int width;
	int height;
	int highlightColor;
	CommandListener listener;
	Sprite icon;
	Sprite sprite;
	int flags;
	Font font;
	int foreColor;
	int backColor;
	int borderColor;
	int shadowColor;
	// Multi-tap: the last digit key and when it was pressed
	int lastKey = -1;
	long lastKeyTime;

	Menu( int type, int itemCount, String title, int top, Font font,
		int foreColor, int backColor, int borderColor, int shadowColor )
	{
		this.type = type;
		this.items = new String[ itemCount ];
		this.title = title;
		this.top = top;
		this.font = font;
		this.foreColor = foreColor;
		this.backColor = backColor;
		this.borderColor = borderColor;
		this.shadowColor = shadowColor;
	}

	void addItem( String item )
	{
		if ( itemCount == items.length )
		{
			String[] grown = new String[ itemCount + 4 ];
			System.arraycopy( items, 0, grown, 0, itemCount );
			items = grown;
		}
		items[ itemCount++ ] = item;
	}

	void setFlags( int flags )
	{
		this.flags = flags;
	}

	boolean hasTitle()
	{
		return type != 1 && title.length() > 0;
	}

	int iconHeight()
	{
		return icon == null ? 0 : icon.frameHeight + 2;
	}

	// Sizes the box to its lines, at most 120 wide and down to the screen's bottom, centred
	// across unless the page is placed (type 5)
	void build()
	{
		int lineHeight = font.getHeight();
		int w = font.stringWidth( title );
		for ( int i = 0; i < itemCount; i++ )
			w = Math.max( w, font.stringWidth( items[ i ] ) + ( type == 4 ? lineHeight : 0 ) );

		width = Math.min( w + 8, 120 );
		height = Math.min( ( itemCount + ( hasTitle() ? 1 : 0 ) ) * lineHeight + iconHeight() + 6, 124 - top );
		if ( type != 5 )
			left = ( 128 - width ) / 2;
		if ( type == 4 )
			checked = new boolean[ itemCount ];
		selected = 0;
	}

	// Lines of items that fit in the box
	int rows()
	{
		return ( height - 6 - iconHeight() ) / font.getHeight() - ( hasTitle() ? 1 : 0 );
	}

	void handleKey( int key )
	{
		// Text pages scroll: selected is then their first visible line
		int last = ( type == 2 || type == 5 ) ? itemCount - rows() : itemCount - 1;

		switch ( key )
		{
			case 3:
				if ( selected > 0 )
					selected--;
				break;
			case 4:
				if ( selected < last )
					selected++;
				break;
			case 1:
			case 7:
				if ( type == 4 )
					checked[ selected ] = !checked[ selected ];
				listener.commandAction( OK, null );
				break;
			case 2:
				listener.commandAction( BACK, null );
				break;
			default:
				if ( type == 3 && key >= 48 && key <= 57 )
					typeKey( key );
				break;
		}
	}

	// Multi-tap: the same key within a second steps through its letters, another key adds one
	void typeKey( int key )
	{
		String letters = keyChars[ key - 48 ];
		String name = items[ 0 ];
		if ( key == lastKey && MediaCanvas.logicalTime - lastKeyTime < 1000 && name.length() > 0 )
		{
			int next = ( letters.indexOf( name.charAt( name.length() - 1 ) ) + 1 ) % letters.length();
			name = name.substring( 0, name.length() - 1 ) + letters.charAt( next );
		}
		else if ( name.length() < 10 )
		{
			name = name + letters.charAt( 0 );
		}
		items[ 0 ] = name;
		lastKey = key;
		lastKeyTime = MediaCanvas.logicalTime;
	}

	void paint( Graphics g )
	{
		int lineHeight = font.getHeight();
		g.setFont( font );

		// A width set after build keeps the box on the screen
		int left = Math.min( this.left, 128 - width );
		g.setColor( shadowColor );
		g.fillRect( left + 2, top + 2, width, height );
		g.setColor( backColor );
		g.fillRect( left, top, width, height );
		g.setColor( borderColor );
		g.drawRect( left, top, width - 1, height - 1 );

		int y = top + 3;
		g.setColor( foreColor );
		if ( hasTitle() )
		{
			g.drawString( title, left + width / 2, y, Graphics.TOP | Graphics.HCENTER );
			y += lineHeight;
		}
		if ( icon != null )
		{
			icon.setPosition( left + 3, y );
			icon.paint( g, 0, 0 );
			y += iconHeight();
		}

		int rows = rows();
		int first = ( type == 2 || type == 5 ) ? selected : Math.max( 0, selected - rows + 1 );
		for ( int i = first; i < itemCount && i < first + rows; i++, y += lineHeight )
		{
			int x = left + 4;
			if ( type != 2 && type != 5 && i == selected )
			{
				g.setColor( highlightColor );
				g.fillRect( left + 2, y, width - 4, lineHeight );
			}
			g.setColor( foreColor );
			if ( type == 4 )
			{
				g.drawRect( x, y + 2, lineHeight - 5, lineHeight - 5 );
				if ( checked[ i ] )
					g.fillRect( x + 2, y + 4, lineHeight - 8, lineHeight - 8 );
				x += lineHeight;
			}
			String text = type == 3 && i == 0 ? items[ 0 ] + "_" : items[ i ];
			if ( ( flags & FLAG_CENTER ) != 0 )
				g.drawString( text, left + width / 2, y, Graphics.TOP | Graphics.HCENTER );
			else
				g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
		}

		// The level menu's preview of the selected level, under the box
		if ( sprite != null )
		{
			sprite.setFrame( selected );
			sprite.setPosition( 64 - sprite.frameWidth / 2, top + height + 2 );
			sprite.paint( g, 0, 0 );
		}
	}
}
