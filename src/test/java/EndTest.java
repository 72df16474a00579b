/*
 * Drives the game through Phone to the end of a level and checks the info screen, the name entry
 * for a new high score and the multi-tap typing behind it. The tests run in name order and share
 * the game's static state, so each one builds on what the one before it left. playToTheEnd reaches
 * the info screen by pulling levelEnd close. Tests c and e stop the frame thread and set the
 * logical time themselves.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a level, the info screen and a new high score's name. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class EndTest
{
	// Plays level 0 and lets its time run out at once
	static void playToTheEnd()
	{
		Phone.toMenus();
		Phone.play( 0, GameScreen.GAME_MODE_TIME );
		// Plenty of energy, so the hero cannot die before the time runs out.
		Hero.energy = 1000;
		Phone.waitFor( () -> GameScreen.hero.lastTime != 0 );
		// This one shot is what the info screen later reports as "Shots: 1".
		Phone.press( Phone.FIRE );
		// levelEnd is in logical time, so the timed level ends 300 ms after the current frame.
		GameScreen.levelEnd = MediaCanvas.logicalTime + 300;
		Phone.waitFor( () -> GameScreen.STATE == GameScreen.STATE_IN_MENU_INFO );
		// The frame that ended the level finishes
		Phone.sleep( 50 );
	}

	@Test
	public void aInfoScreenShowsWhatThePlayCounted()
	{
		playToTheEnd();
		Menu info = GameScreen.infoMenu;
		assertEquals( "Score: " + Hero.score, info.items[ 1 ] );
		assertEquals( "Time: " + GameScreen.formatTime( GameScreen.levelEnd - GameScreen.levelStart ), info.items[ 2 ] );
		assertEquals( "Shots: 1", info.items[ 5 ] );
		assertEquals( "- Totals -", info.items[ 15 ] );
		// Starting from item 0, down, down and up end on item 1.
		Phone.press( Phone.DOWN );
		Phone.press( Phone.DOWN );
		Phone.press( Phone.UP );
		assertEquals( 1, info.selected );

		// A score not above the table's lowest goes straight back to the menus
		GameScreen.scores[ 3 ] = Hero.score;
		Phone.press( Phone.RIGHT_SOFT );
		Phone.waitFor( () -> GameScreen.STATE == GameScreen.STATE_IN_MENUS );
	}

	@Test
	public void bNewHighScoreAsksForAName()
	{
		playToTheEnd();
		// This score is above every entry, so right soft leads to name entry instead of the menus.
		Hero.score = 100000;
		Phone.press( Phone.RIGHT_SOFT );
		assertEquals( GameScreen.STATE_SCORE_NAMES, GameScreen.STATE );
		// Two taps of '2' give 'a' then 'b', and '3' is another key, so it adds 'd': "bd".
		Phone.press( '2' );
		Phone.press( '2' );
		Phone.press( '3' );
		Phone.press( Phone.FIRE );
		Phone.waitFor( () -> GameScreen.STATE == GameScreen.STATE_IN_MENUS );
		// The new score goes to the top, and the high scores menu shows it as "name - score".
		assertEquals( "bd - 100000", GameScreen.menus[ GameScreen.MENU_HIGH_SCORES ].items[ 0 ] );

		// Right soft drops the name
		playToTheEnd();
		Hero.score = 200000;
		Phone.press( Phone.RIGHT_SOFT );
		Phone.press( '2' );
		Phone.press( Phone.RIGHT_SOFT );
		Phone.waitFor( () -> GameScreen.STATE == GameScreen.STATE_IN_MENUS );
		// The 200000 score was not inserted, so "bd" still heads the table.
		assertEquals( "bd - 100000", GameScreen.menus[ GameScreen.MENU_HIGH_SCORES ].items[ 0 ] );
	}

	@Test
	public void cCoinsGoalAndLastLifeEndTheLevel()
	{
		Phone.toMenus();
		Phone.play( 0, GameScreen.GAME_MODE_TIME );
		// From here the test steps the frames, each at a logical time it chooses.
		Graphics g = Phone.stopFrames();
		long time = MediaCanvas.logicalTime;
		// The coins goal counts only in coins mode
		Hero.goal = 0;
		Phone.frame( g, ++time );
		assertEquals( GameScreen.STATE_GAMEPLAY, GameScreen.STATE );

		// With one life and one energy, this hurt costs the last life.
		Hero.lives = 1;
		Hero.energy = 1;
		GameScreen.hero.hurt();
		Phone.frame( g, time + Hero.settings[ Hero.DEATH_TIME ] );
		assertEquals( GameScreen.STATE_IN_MENU_INFO, GameScreen.STATE );
		// The level ends on the frame DEATH_TIME after the hurt, and levelEnd takes that frame's
		// time.
		assertEquals( time + Hero.settings[ Hero.DEATH_TIME ], GameScreen.levelEnd );

		GameScreen.scores[ 3 ] = Hero.score;
		Phone.press( Phone.RIGHT_SOFT );
		Phone.toMenus();
		Phone.play( 0, GameScreen.GAME_MODE_COINS );
		Phone.frame( g, ++time );
		assertEquals( GameScreen.STATE_GAMEPLAY, GameScreen.STATE );
		// In coins mode a reached goal ends the level on the next frame.
		Hero.goal = 0;
		Phone.frame( g, ++time );
		assertEquals( GameScreen.STATE_IN_MENU_INFO, GameScreen.STATE );
	}

	@Test
	public void dCompletionPercentNeedsEnemiesSeen()
	{
		// With stats[12] at zero there are only 19 items, so no completion line is added.
		GameScreen.stats[ 12 ] = 0;
		GameScreen.buildInfoScreen();
		assertEquals( 19, GameScreen.infoMenu.itemCount );
		GameScreen.stats[ 12 ] = 4;
		GameScreen.stats[ 15 ] = 3;
		GameScreen.buildInfoScreen();
		// 3 against 4 gives 75%, shown as item 19, just past the first 19 items.
		assertEquals( "Completion: 75%", GameScreen.infoMenu.items[ 19 ] );
	}

	@Test
	public void eMultiTapStepsThroughAKeysLettersWithinASecond()
	{
		Phone.stopFrames();
		Menu name = GameScreen.nameMenu;
		name.items[ 0 ] = "";
		MediaCanvas.logicalTime = 1000;
		String[] typed = { "a", "b", "c", "2", "a" };
		for ( int i = 0; i < typed.length; i++ )
		{
			// Five taps within the same logical time cycle a, b, c, the digit 2, then back to a.
			name.handleKey( '2' );
			assertEquals( typed[ i ], name.items[ 0 ] );
		}
		// After a second, the same key starts a new letter instead of changing the last one.
		MediaCanvas.logicalTime += 1000;
		name.handleKey( '2' );
		name.handleKey( '3' );
		assertEquals( "aad", name.items[ 0 ] );
		// Alternating '4' and '5' adds a letter on every press, but the name stops at 10
		// characters, so the last three presses add nothing.
		for ( int i = 0; i < 10; i++ )
			name.handleKey( '4' + i % 2 );
		assertEquals( "aadgjgjgjg", name.items[ 0 ] );
	}
}
