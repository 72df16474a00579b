import javax.microedition.lcdui.Graphics;

/**
 * A grid of tiles from a sheet at a position. Tile 0 is empty, tile n is the sheet's frame n - 1.
 * flags has bit n set when tile n is solid ground; init builds the map of the ground's top.
 */
public class TileLayer
{
	byte[] tiles;
	int flags;
	int columns;
	int rows;
	SpriteSheet sheet;
	int tileWidth;
	int tileHeight;
	int x;
	int y;
	int[] map;
	Sprite tile;

	TileLayer( short columns, short rows, SpriteSheet sheet, short tileWidth, short tileHeight )
	{
		this.columns = columns;
		this.rows = rows;
		this.sheet = sheet;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		tiles = new byte[ columns * rows ];
		tile = new Sprite( sheet, tileWidth, tileHeight );
	}

	int getColumns()
	{
		return columns;
	}

	int getRows()
	{
		return rows;
	}

	int getWidth()
	{
		return columns * tileWidth;
	}

	// For each pixel across, the top of the first solid tile down, or the layer's bottom
	void init()
	{
		map = new int[ getWidth() ];
		for ( int column = 0; column < columns; column++ )
		{
			int row = 0;
			while ( row < rows && ( flags & ( 1 << tiles[ row * columns + column ] ) ) == 0 )
				row++;
			for ( int i = 0; i < tileWidth; i++ )
				map[ column * tileWidth + i ] = row * tileHeight;
		}
	}

	void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	int[] getMap()
	{
		return map;
	}

	void paint( Graphics g, int dx, int dy )
	{
		for ( int row = 0; row < rows; row++ )
			for ( int column = 0; column < columns; column++ )
			{
				int value = tiles[ row * columns + column ] & 0xFF;
				int sx = x + column * tileWidth + dx;
				if ( value == 0 || sx + tileWidth <= 0 || sx >= 128 )
					continue;
				tile.setFrame( value - 1 );
				tile.setPosition( x + column * tileWidth, y + row * tileHeight );
				tile.paint( g, dx, dy );
			}
	}
}
