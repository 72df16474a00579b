/*
 * Runs the game on a file record store in an empty temporary home, changes the music option and
 * the high-score table, exits, then starts the game again to check that both were kept. The tests
 * run in name order and depend on each other: b saves what c reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The options and the table in record store divcfg, across an exit and a restart. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class RestartTest
{
	@BeforeClass
	public static void emptyHome() throws Exception
	{
		// MicroEmulator keeps its record stores under the user's home
		System.setProperty( "user.home", Files.createTempDirectory( "home" ).toString() );
	}

	@Test
	public void aWithNoRecordAllOptionsAreOnAndTheTableIsTheDefault()
	{
		Phone.start( "file" );
		Phone.toMenus();
		assertTrue( GameScreen.musicOn && GameScreen.soundsOn && GameScreen.vibration );
		assertArrayEquals( new String[] { "ACE", "BOB", "CAT", "DAN" }, GameScreen.scoreNames );
		for ( int i = 0; i < 3; i++ )
			assertTrue( GameScreen.scores[ i ] >= GameScreen.scores[ i + 1 ] );
	}

	@Test
	public void bExitSavesAndEndsTheMidlet()
	{
		GameScreen.menus[ 0 ].selected = 1;
		// Entry 1 opens the sound options, FIRE toggles music and right soft applies it, so music
		// is off.
		Phone.press( Phone.FIRE );
		Phone.press( Phone.FIRE );
		Phone.press( Phone.RIGHT_SOFT );
		// 5000 goes to the top of the default table.
		GameScreen.insertScore( "ZED", 5000 );
		GameScreen.menus[ 0 ].selected = 5;
		Phone.press( Phone.FIRE );
		// Exit stops the frame loop and leaves no clip playing.
		assertNull( Phone.screen.loopThread );
		assertNull( MediaCanvas.currentClip );
	}

	@Test
	public void cARestartKeepsTheOptionsAndTheTable()
	{
		// Starting again in the same home reads back the record that exit saved.
		Phone.start( "file" );
		Phone.toMenus();
		assertFalse( GameScreen.musicOn );
		assertTrue( GameScreen.soundsOn );
		assertEquals( "ZED", GameScreen.scoreNames[ 0 ] );
		assertEquals( 5000, GameScreen.scores[ 0 ] );
		assertEquals( "ZED - 5000", GameScreen.menus[ GameScreen.MENU_HIGH_SCORES ].items[ 0 ] );
		assertNull( MediaCanvas.currentClip );
	}
}
