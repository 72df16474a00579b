/**
 * A hit box, relative to its object's position.
 */
public class Rect
{
	short x;
	short y;
	short width;
	short height;

	Rect( short x, short y, short width, short height )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// True when this box, at ox, oy, overlaps the given one
	boolean overlaps( int ox, int oy, int bx, int by, int bw, int bh )
	{
		return ox + x < bx + bw && bx < ox + x + width && oy + y < by + bh && by < oy + y + height;
	}
}
