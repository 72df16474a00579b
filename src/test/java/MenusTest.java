/*
 * Checks the splashes at start-up, the main menu's entries, the sound options, high-score
 * insertion, time formatting and sprite-sheet decoding. The tests run in name order on the game's
 * shared static state. The sprite-sheet test builds a packed sheet byte by byte with packedSheet,
 * zlibStored, crc and adler, and reads the decoded images back with pixels. That way the decoder's
 * output can be checked against known pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the main menu and the sound options, and the rules under them. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenusTest
{
	@Test
	public void aSplashesThenMainMenuWithMusic()
	{
		// The "memory" record store starts empty on each start.
		Phone.start( "memory" );
		assertEquals( GameScreen.STATE_SPLASH, GameScreen.STATE );
		Phone.waitFor( () -> GameScreen.timer != 0 );
		long first = System.currentTimeMillis();
		Phone.waitFor( () -> GameScreen.splashIndex == 1 );
		long shown = System.currentTimeMillis() - first;
		// Wall time from the first timer tick to the second splash must fall between 2.8 and 4.5
		// seconds.
		assertTrue( "first splash shown " + shown + " ms", shown > 2800 && shown < 4500 );
		assertEquals( GameScreen.STATE_SPLASH, GameScreen.STATE );

		// The menus loaded meanwhile; a key skips the second splash
		Phone.waitFor( () -> GameScreen.loadingPhase == 90 );
		Phone.press( Phone.FIRE );
		assertEquals( GameScreen.STATE_IN_MENUS, GameScreen.STATE );
		assertSame( GameScreen.splashes[ 1 ], GameScreen.backdrop );
		assertEquals( GameScreen.MENU_MAIN, GameScreen.menuIndex );
		assertTrue( MediaCanvas.currentClip.playing );
		// The same length is checked after a sound effect in the next sound test, to show that the
		// music is still the current clip.
		assertEquals( 1836, MediaCanvas.currentClip.length );
	}

	@Test
	public void bMainMenuEntriesOpenAndReturn()
	{
		Phone.toMenus();
		Menu main = GameScreen.menus[ GameScreen.MENU_MAIN ];
		main.selected = 0;
		Phone.press( Phone.DOWN );
		Phone.press( Phone.DOWN );
		Phone.press( Phone.UP );
		assertEquals( 1, main.selected );

		// Entry i of the main menu opens opens[i]; entry 2 is opened with left soft to show that
		// it selects like FIRE.
		int[] opens = { GameScreen.MENU_SELECT_LEVEL, GameScreen.MENU_SOUND, GameScreen.MENU_HELP,
			GameScreen.MENU_HIGH_SCORES, GameScreen.MENU_ABOUT };
		for ( int i = 0; i < opens.length; i++ )
		{
			main.selected = i;
			Phone.press( i == 2 ? Phone.LEFT_SOFT : Phone.FIRE );
			assertEquals( main.items[ i ], opens[ i ], GameScreen.menuIndex );
			// Select level and sound are left with right soft, the other screens with FIRE.
			if ( i > 1 )
				Phone.press( Phone.FIRE );
			else
				Phone.press( Phone.RIGHT_SOFT );
			assertEquals( GameScreen.MENU_MAIN, GameScreen.menuIndex );
		}
		assertEquals( "Exit", main.items[ 5 ] );
		assertEquals( 5, GameScreen.menus[ GameScreen.MENU_ABOUT ].type );
		assertTrue( GameScreen.menus[ GameScreen.MENU_ABOUT ].icon != null );
		assertEquals( 4, GameScreen.menus[ GameScreen.MENU_HIGH_SCORES ].itemCount );
	}

	@Test
	public void cSoundOptionsApplyOnRightSoft()
	{
		Phone.toMenus();
		// Main menu entry 1 opens the sound options.
		GameScreen.menus[ 0 ].selected = 1;
		Phone.press( Phone.FIRE );
		// Toggling music does not take effect yet: musicOn stays true until right soft.
		Phone.press( Phone.FIRE );
		assertTrue( GameScreen.musicOn );
		Phone.press( Phone.RIGHT_SOFT );
		assertFalse( GameScreen.musicOn );
		// Music off applies at once and leaves no current clip.
		assertNull( MediaCanvas.currentClip );

		Phone.press( Phone.FIRE );
		Phone.press( Phone.FIRE );
		// Music is toggled back on, then down moves to sounds and to vibration, and FIRE toggles
		// each off before right soft applies all three.
		Phone.press( Phone.DOWN );
		Phone.press( Phone.FIRE );
		Phone.press( Phone.DOWN );
		Phone.press( Phone.FIRE );
		Phone.press( Phone.RIGHT_SOFT );
		assertTrue( GameScreen.musicOn );
		assertFalse( GameScreen.soundsOn );
		assertFalse( GameScreen.vibration );
		assertTrue( MediaCanvas.currentClip.playing );

		// Sounds off: an effect leaves the music alone
		new Sound( 1 ).play();
		assertEquals( 1836, MediaCanvas.currentClip.length );
	}

	@Test
	public void dHighScoreInsertKeepsOrder()
	{
		GameScreen.scores = new int[] { 500, 300, 200, 100 };
		GameScreen.scoreNames = new String[] { "a", "b", "c", "d" };
		// From 500, 300, 200, 100: 250 goes in after 300 and 100 drops out; 300 then goes after
		// the existing 300 and 200 drops out; 100 is not above the lowest (250), so it is not
		// inserted.
		GameScreen.insertScore( "e", 250 );
		GameScreen.insertScore( "f", 300 );
		GameScreen.insertScore( "g", 100 );
		assertArrayEquals( new int[] { 500, 300, 300, 250 }, GameScreen.scores );
		assertArrayEquals( new String[] { "a", "b", "f", "e" }, GameScreen.scoreNames );
	}

	@Test
	public void eFormatTime()
	{
		assertEquals( "00:00", GameScreen.formatTime( 0 ) );
		// The argument is in milliseconds: 75000 is 1 min 15 s, and an hour or more adds an
		// unpadded hour field (3723000 is 1 h 2 min 3 s).
		assertEquals( "01:15", GameScreen.formatTime( 75000 ) );
		assertEquals( "1:02:03", GameScreen.formatTime( 3723000 ) );
	}

	@Test
	public void fSheetRebuildsThePngAndMirrorsFromId1024() throws Exception
	{
		Phone.toMenus();
		// Id 1024 yields a second image that is the first mirrored left to right, while id 1023
		// yields only one image.
		SpriteSheet sheet = MediaCanvas.readSpriteSheet( (short) 1024, packedSheet() );
		assertEquals( 2, sheet.images.length );
		assertEquals( 3, sheet.width );
		assertEquals( 2, sheet.height );
		assertArrayEquals( new int[] { 0xFF0000, 0x00FF00, 0x0000FF, 0x0000FF, 0x0000FF, 0xFF0000 }, pixels( sheet.images[ 0 ] ) );
		assertArrayEquals( new int[] { 0x0000FF, 0x00FF00, 0xFF0000, 0xFF0000, 0x0000FF, 0x0000FF }, pixels( sheet.images[ 1 ] ) );
		assertEquals( 1, MediaCanvas.readSpriteSheet( (short) 1023, packedSheet() ).images.length );

		// A stream may hand over fewer bytes than a read asks for
		DataInputStream trickle = new DataInputStream( new FilterInputStream( packedSheet() )
		{
			public int read( byte[] b, int off, int len ) throws IOException
			{
				return super.read( b, off, Math.min( len, 5 ) );
			}
		} );
		assertArrayEquals( pixels( sheet.images[ 0 ] ), pixels( MediaCanvas.readSpriteSheet( (short) 0, trickle ).images[ 0 ] ) );
	}

	static int[] pixels( Image image )
	{
		int[] rgb = new int[ 6 ];
		// Reads the whole 3x2 image row by row, with scan length 3.
		image.getRGB( rgb, 0, 3, 0, 0, 3, 2 );
		for ( int i = 0; i < rgb.length; i++ )
			rgb[ i ] &= 0xFFFFFF;
		return rgb;
	}

	// A sheet of one 3x2 indexed image, packed as gr.pak packs it: rows red green blue, blue blue red
	static DataInputStream packedSheet() throws Exception
	{
		byte[] palette = { 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255 };
		// Each row is a PNG filter byte 0 followed by three palette indices; mirrored reverses the
		// indices behind each filter byte.
		byte[] rows = { 0, 1, 2, 3, 0, 3, 3, 1 };
		byte[] mirrored = { 0, 3, 2, 1, 0, 1, 3, 3 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeShort( 1 );
		out.writeShort( 0 );
		out.writeShort( 0 );
		out.writeShort( 0 );
		// The length of the rebuilt PNG: signature, IHDR chunk, PLTE chunk, IDAT chunk with its
		// 7-byte zlib and block header, the rows, the Adler-32, and IEND, which comes to 100 bytes
		// here.
		out.writeInt( 8 + 25 + 12 + palette.length + 12 + 7 + rows.length + 4 + 12 );
		out.writeInt( 3 );
		out.writeInt( 2 );
		// IHDR data: width 3 and height 2 as big-endian ints, bit depth 8, colour type 3
		// (indexed).
		out.writeInt( crc( "IHDR", new byte[] { 0, 0, 0, 3, 0, 0, 0, 2, 8, 3, 0, 0, 0 } ) );
		out.writeInt( palette.length );
		out.write( palette );
		out.writeInt( crc( "PLTE", palette ) );
		out.writeBoolean( false );
		out.writeInt( rows.length );
		out.write( rows );
		out.writeInt( adler( rows ) );
		out.writeInt( crc( "IDAT", zlibStored( rows ) ) );
		// The mirrored rows' checksums follow the rows' own.
		out.writeInt( adler( mirrored ) );
		out.writeInt( crc( "IDAT", zlibStored( mirrored ) ) );
		return new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
	}

	/**
	 * Wraps data in a zlib stream with one stored, uncompressed final block, so no deflate is
	 * needed to build the sheet.
	 */
	static byte[] zlibStored( byte[] data )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = data.length;
		// Header 0x78 0xDA, block byte 1 (final, stored), then LEN and its complement NLEN, both
		// little-endian; for 8 bytes these are 08 00 and F7 FF.
		out.write( new byte[] { 0x78, (byte) 0xDA, 1, (byte) n, (byte) ( n >> 8 ), (byte) ~n, (byte) ( ~n >> 8 ) }, 0, 7 );
		out.write( data, 0, n );
		int a = adler( data );
		// zlib ends with the Adler-32 of the raw data, big-endian.
		out.write( new byte[] { (byte) ( a >> 24 ), (byte) ( a >> 16 ), (byte) ( a >> 8 ), (byte) a }, 0, 4 );
		return out.toByteArray();
	}

	static int crc( String type, byte[] data )
	{
		// A PNG chunk's CRC covers its type name and then its data.
		CRC32 crc = new CRC32();
		crc.update( type.getBytes() );
		crc.update( data );
		return (int) crc.getValue();
	}

	static int adler( byte[] data )
	{
		Adler32 adler = new Adler32();
		adler.update( data );
		return (int) adler.getValue();
	}
}
