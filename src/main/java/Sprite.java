import javax.microedition.lcdui.Graphics;

/**
 * One frame of a sheet at a position. Frames run across the sheet's width; those past its
 * columns are the same frames in the mirrored copy.
 */
public class Sprite
{
	SpriteSheet sheet;
	int frameWidth;
	int frameHeight;
	int x;
	int y;
	int frame;
	boolean visible = true;

	Sprite( SpriteSheet sheet, int frameWidth, int frameHeight )
	{
		this.sheet = sheet;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	void setFrame( int frame )
	{
		this.frame = frame;
	}

	// True when this visible sprite's box overlaps the given one
	boolean overlaps( int bx, int by, int bw, int bh )
	{
		return visible && x < bx + bw && bx < x + frameWidth && y < by + bh && by < y + frameHeight;
	}

	// Draws the frame with its top left at x + dx, y + dy
	void paint( Graphics g, int dx, int dy )
	{
		if ( !visible )
			return;

		int columns = sheet.width / frameWidth;
		int image = frame / columns;
		int column = frame % columns;
		// The mirrored copy has its columns in reverse order
		if ( image > 0 )
			column = columns - 1 - column;

		int sx = x + dx + sheet.offsetX;
		int sy = y + dy + sheet.offsetY;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect( sx, sy, frameWidth, frameHeight );
		g.drawImage( sheet.images[ image ], sx - column * frameWidth, sy, Graphics.TOP | Graphics.LEFT );
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}
}
