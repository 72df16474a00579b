import javax.microedition.lcdui.Image;

/**
 * The images of one sheet of gr.pak, with the offset they are drawn at and their size. In a
 * mirrored sheet the mirrored copies follow the originals.
 */
public class SpriteSheet
{
	Image[] images;
	int offsetX;
	int offsetY;
	int width;
	int height;
}
