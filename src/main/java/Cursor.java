/**
 * A point on a layer's ground map, which holds the top of the ground for each pixel across.
 */
public class Cursor
{
	int x;
	int y;
	int[] map;

	Cursor( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	void attach( int[] map )
	{
		this.map = map;
	}

	// Moves to x, held on the map, and gives the ground's top there
	int moveTo( int x )
	{
		this.x = Math.max( 0, Math.min( x, map.length - 1 ) );
		y = map[ this.x ];
		return y;
	}
}
