import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the Game MIDlet in MicroEmulator's headless host, as the phone does, presses its keys
 * and waits for what the game does.
 */
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameScreen screen;

	static void start( String rms )
	{
		System.setProperty( "java.awt.headless", "true" );
		// What an earlier start in this JVM left
		Game.listener = null;
		GameScreen.menus = null;
		GameScreen.loadingPhase = 0;
		Headless.main( new String[] { "--rms", rms, "--appclassloader", "system", "Game" } );
		waitFor( () -> Game.listener != null );
		screen = (GameScreen) Game.listener;
	}

	// Starts the game and goes past the splashes to the main menu
	static void toMenus()
	{
		if ( screen == null )
			start( "memory" );
		waitFor( () -> GameScreen.loadingPhase == 90 && GameScreen.menus != null );
		if ( GameScreen.STATE == GameScreen.STATE_SPLASH )
			press( FIRE );
		waitFor( () -> GameScreen.STATE == GameScreen.STATE_IN_MENUS );
	}

	// From the main menu: level, then mode (0 time, 1 coins), then waits for play
	static void play( int level, int mode )
	{
		GameScreen.menus[ 0 ].selected = 0;
		press( FIRE );
		GameScreen.menus[ GameScreen.MENU_SELECT_LEVEL ].selected = level;
		press( FIRE );
		GameScreen.menus[ GameScreen.MENU_SELECT_MODE ].selected = mode;
		press( FIRE );
		waitFor( () -> GameScreen.STATE == GameScreen.STATE_GAMEPLAY );
		// resetLevel goes on a moment after it sets the state
		sleep( 100 );
	}

	static void press( int key )
	{
		screen.keyPressed( key );
		screen.keyReleased( key );
	}

	static void waitFor( BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 15000;
		while ( !condition.getAsBoolean() )
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			sleep( 20 );
		}
	}

	static void sleep( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch ( InterruptedException e )
		{
		}
	}

	// Stops the frame thread, so that a test steps the frames itself at times it sets
	static Graphics stopFrames()
	{
		screen.stopThread();
		sleep( 100 );
		return Image.createImage( 128, 128 ).getGraphics();
	}

	static void frame( Graphics g, long time )
	{
		MediaCanvas.logicalTime = time;
		screen.drawFrame( g );
	}
}
