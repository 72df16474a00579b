import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the appended layers and sprites, in the order appended, through a view of the world.
 */
public class Camera
{
	Vector items = new Vector();
	int viewX;
	int viewY;
	int viewWidth;
	int viewHeight;

	void append( Object item )
	{
		items.addElement( item );
	}

	void setView( int x, int y, int width, int height )
	{
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	// Draws the view with its top left at x, y of the screen
	void paint( Graphics g, int x, int y )
	{
		g.setClip( x, y, viewWidth, viewHeight );
		g.setColor( 0 );
		g.fillRect( x, y, viewWidth, viewHeight );
		for ( int i = 0; i < items.size(); i++ )
		{
			Object item = items.elementAt( i );
			if ( item instanceof Sprite )
				( (Sprite) item ).paint( g, x - viewX, y - viewY );
			else
				( (TileLayer) item ).paint( g, x - viewX, y - viewY );
		}
	}

	void release()
	{
		items.removeAllElements();
	}
}
