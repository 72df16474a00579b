/*
 * Plays a level through Phone and checks level loading, walking, jumping and shooting, the pause,
 * rect collisions, camera clamping, damage, how many objects wake as the score grows, and felling
 * an object with a shot. playing() reuses a level already in play, so a test may build on the one
 * before. From test e on, tests stop the frame thread and call Phone.frame with logical times they
 * set. They shape objects directly through the static arrays on GameScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starting a level, play and the pause, and the rules under them. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PlayTest
{
	static void playing()
	{
		// A level still in play from an earlier test is reused.
		if ( GameScreen.STATE != GameScreen.STATE_GAMEPLAY )
		{
			Phone.toMenus();
			Phone.play( 0, GameScreen.GAME_MODE_TIME );
		}
		// Plenty of energy, so stray hits do not end the level during a test.
		Hero.energy = 1000;
	}

	@Test
	public void aLevelThenModeThenLoadingThenPlay()
	{
		Phone.toMenus();
		GameScreen.menus[ 0 ].selected = 0;
		Phone.press( Phone.FIRE );
		assertEquals( GameScreen.MENU_SELECT_LEVEL, GameScreen.menuIndex );
		Menu levels = GameScreen.menus[ GameScreen.MENU_SELECT_LEVEL ];
		assertTrue( levels.itemCount >= 2 );
		Phone.press( Phone.DOWN );
		// The level menu's sprite follows the selection, showing frame 1 for level 1.
		Phone.waitFor( () -> levels.sprite.frame == 1 );
		Phone.press( Phone.FIRE );
		assertEquals( GameScreen.MENU_SELECT_MODE, GameScreen.menuIndex );
		Phone.press( Phone.RIGHT_SOFT );
		assertEquals( GameScreen.MENU_SELECT_LEVEL, GameScreen.menuIndex );
		Phone.press( Phone.RIGHT_SOFT );
		assertEquals( GameScreen.MENU_MAIN, GameScreen.menuIndex );

		// Level 1 is still selected; down picks mode 1 (coins) before FIRE starts loading.
		Phone.press( Phone.FIRE );
		Phone.press( Phone.FIRE );
		Phone.press( Phone.DOWN );
		Phone.press( Phone.FIRE );
		assertEquals( GameScreen.STATE_LOADING_RES, GameScreen.STATE );
		Phone.waitFor( () -> GameScreen.STATE == GameScreen.STATE_GAMEPLAY );
		// Loading ends at phase 97 for the level's resources.
		assertEquals( 97, GameScreen.loadingPhase );
		assertEquals( 1, GameScreen.levelIndex );
		assertEquals( GameScreen.GAME_MODE_COINS, GameScreen.mode );
		assertEquals( 768, GameScreen.mapWidth );
		assertEquals( 10, Hero.goal );
		// The boss entry's last short is the boss's delay, so every flyer keeps the flyer entry's
		assertEquals( GameScreen.flyers[ 1 ].delay, GameScreen.flyers[ 0 ].delay );
		assertEquals( 2500, GameScreen.bosses[ 0 ].delay );
	}

	@Test
	public void bHeroWalksJumpsShootsAndEnemiesAct()
	{
		playing();
		// Sounds are switched on, so the shot's effect becomes the current clip.
		GameScreen.soundsOn = true;
		Hero hero = GameScreen.hero;
		int x = hero.x;
		Phone.screen.keyPressed( Phone.RIGHT );
		Phone.sleep( 400 );
		Phone.screen.keyReleased( Phone.RIGHT );
		assertTrue( hero.x > x );
		Phone.sleep( 100 );
		// The front layer sits at the scroll position, and the middle layer sits at its own
		// offset.
		assertEquals( GameScreen.scrollPos, GameScreen.frontLayer.x );
		assertEquals( GameScreen.midOffset, GameScreen.midLayer.x );

		Phone.waitFor( () -> hero.onGround );
		int ground = hero.y;
		Phone.screen.keyPressed( Phone.UP );
		// Holding up raises the hero more than 10 above the ground before the key is released.
		Phone.waitFor( () -> hero.y < ground - 10 );
		Phone.screen.keyReleased( Phone.UP );
		Phone.waitFor( () -> hero.onGround );

		// A new shot shows only once the previous one is gone.
		Phone.waitFor( () -> !Hero.shotSprite.visible );
		Phone.press( Phone.FIRE );
		assertTrue( Hero.shotSprite.visible );
		assertEquals( 2052, MediaCanvas.currentClip.length );

		Phone.press( '*' );
		// '*' is counted in stats[4].
		assertEquals( 1, GameScreen.stats[ 4 ] );
		// Ending the recharge now lets the clip that follows it play.
		hero.rechargeUntil = MediaCanvas.logicalTime;
		Phone.waitFor( () -> MediaCanvas.currentClip != null && MediaCanvas.currentClip.length == 4000 );

		int camera = Hero.cameraMode;
		Phone.press( '0' );
		// '0' steps the camera mode through 0, 1 and 2.
		assertEquals( ( camera + 1 ) % 3, Hero.cameraMode );

		Phone.waitFor( () -> GameScreen.flyers[ 0 ].state == GameObject.STATE_MOVING );
		int flyerX = GameScreen.flyers[ 0 ].x;
		Phone.waitFor( () -> GameScreen.flyers[ 0 ].x != flyerX );
	}

	@Test
	public void cPauseKeepsTheTimeLeftAndMainMenuReloads()
	{
		playing();
		Phone.press( Phone.RIGHT_SOFT );
		assertEquals( GameScreen.STATE_PAUSED, GameScreen.STATE );
		// The time left when the pause began.
		long left = GameScreen.levelEnd - GameScreen.pauseStart;
		Phone.sleep( 1500 );
		Phone.press( Phone.RIGHT_SOFT );
		assertEquals( GameScreen.STATE_GAMEPLAY, GameScreen.STATE );
		// On resume, levelEnd is pushed back by the paused time, so the time left matches within
		// 200 ms.
		assertTrue( Math.abs( GameScreen.levelEnd - MediaCanvas.logicalTime - left ) < 200 );

		Phone.press( Phone.RIGHT_SOFT );
		// In the pause menu, down and FIRE choose the second item, which frees the hero and
		// returns to the main menu.
		Phone.press( Phone.DOWN );
		Phone.press( Phone.FIRE );
		Phone.waitFor( () -> GameScreen.STATE == GameScreen.STATE_IN_MENUS );
		assertNull( GameScreen.hero );
		assertEquals( GameScreen.MENU_MAIN, GameScreen.menuIndex );
	}

	@Test
	public void dCollisionIsByRects()
	{
		Rect rect = new Rect( (short) 2, (short) 3, (short) 4, (short) 5 );
		// Rect (2,3,4,5) on an object at 10,10 spans x 12 to 16 and y 13 to 18, so the 1x1 box at
		// 15,17 overlaps.
		assertTrue( rect.overlaps( 10, 10, 15, 17, 1, 1 ) );
		// A box starting at x 16 only meets the rect's right edge, and edges that meet do not
		// count.
		assertFalse( rect.overlaps( 10, 10, 16, 17, 5, 5 ) );
		// The 2x3 box at 10,10 ends exactly at the rect's corner 12,13, so there is no overlap.
		assertFalse( rect.overlaps( 10, 10, 10, 10, 2, 3 ) );

		GameObject object = new GameObject( null, (short) 10, (short) 10 );
		object.rectCount = 2;
		object.rects = new Rect[] { rect, new Rect( (short) 20, (short) 0, (short) 2, (short) 2 ) };
		// touches checks the rects up to rectCount: 20,0 lies in the second rect, and 8,0 2x2 lies
		// in neither.
		assertTrue( object.touches( 20, 0, 1, 1 ) );
		assertFalse( object.touches( 8, 0, 2, 2 ) );
	}

	@Test
	public void eCameraModesClampTheScroll()
	{
		playing();
		Graphics g = Phone.stopFrames();
		Hero hero = GameScreen.hero;
		// No keys held, so only the camera code moves the scroll.
		Hero.keys = 0;
		long time = MediaCanvas.logicalTime;
		// Mode, scroll before, hero's x, scroll after
		int[][] cases = { { 0, 0, 10, 0 }, { 0, 0, 200, 136 }, { 0, 0, 500, GameScreen.maxScrollX },
			{ 2, 0, 256, 192 }, { 1, 0, 125, 7 }, { 1, 0, 100, 0 }, { 1, 380, 500, 382 },
			{ 1, 100, 105, 95 }, { 1, 5, 3, 0 } };
		for ( int i = 0; i < cases.length; i++ )
		{
			Hero.cameraMode = (short) cases[ i ][ 0 ];
			GameScreen.scrollPos = cases[ i ][ 1 ];
			hero.x = cases[ i ][ 2 ];
			// Forces each frame to run the drawing and scroll update.
			GameScreen.drawThisFrame = true;
			Phone.frame( g, ++time );
			// The cases include a clamp at 0 (mode 1, hero at 3) and one at maxScrollX (mode 0,
			// hero at 500).
			assertEquals( "case " + i, cases[ i ][ 3 ], GameScreen.scrollPos );
		}
	}

	@Test
	public void fHitsCostEnergyThenALife()
	{
		playing();
		Graphics g = Phone.stopFrames();
		Hero hero = GameScreen.hero;
		long time = MediaCanvas.logicalTime + 10000;
		Phone.frame( g, time );
		Hero.energy = 2;
		int lives = Hero.lives;
		// The first hurt takes energy from 2 to 1; a second hurt at the same time is ignored.
		hero.hurt();
		hero.hurt();
		assertEquals( 1, Hero.energy );
		hero.hurt();
		assertEquals( 1, Hero.energy );

		// Once HURT_TIME has passed, a hurt at energy 1 costs a life instead.
		time += Hero.settings[ Hero.HURT_TIME ];
		MediaCanvas.logicalTime = time;
		hero.hurt();
		assertEquals( lives - 1, Hero.lives );
		Phone.frame( g, time + Hero.settings[ Hero.DEATH_TIME ] - 1 );
		// Energy stays at 0 until DEATH_TIME has passed, then the hero comes back with 6.
		assertEquals( 0, Hero.energy );
		Phone.frame( g, time + Hero.settings[ Hero.DEATH_TIME ] );
		assertEquals( 6, Hero.energy );
	}

	@Test
	public void gMoreObjectsActAsTheStageGrows()
	{
		playing();
		Graphics g = Phone.stopFrames();
		long time = MediaCanvas.logicalTime;
		int[] scores = { 0, 100, 350, 20 };
		// Score 0 wakes 1 flyer and 1 creature, 100 wakes 2 and 1, and 350 wakes 4 and 3; a later
		// score of 20 keeps 4 and 3, so the numbers never fall back.
		int[] flyersActing = { 1, 2, 4, 4 };
		int[] creaturesActing = { 1, 1, 3, 3 };
		for ( int i = 0; i < scores.length; i++ )
		{
			sleepAll( GameScreen.flyers );
			sleepAll( GameScreen.creatures );
			Hero.score = scores[ i ];
			Phone.frame( g, ++time );
			assertEquals( flyersActing[ i ], acting( GameScreen.flyers ) );
			assertEquals( creaturesActing[ i ], acting( GameScreen.creatures ) );
		}
	}

	@Test
	public void hAShotFellsAnObjectForItsValue()
	{
		playing();
		Graphics g = Phone.stopFrames();
		Hero hero = GameScreen.hero;
		GameObject hazard = GameScreen.hazards[ 0 ];
		long time = MediaCanvas.logicalTime;
		sleepAll( GameScreen.hazards );
		// With nextTime 0 the first hazard can act on the next frame, after which the test places
		// it.
		hazard.nextTime = 0;
		Phone.frame( g, ++time );
		hazard.x = hazard.preciseX = 0;
		hazard.direction = 1;
		// The hazard moves right at the hero's mid height, towards a hero at x 40 who faces left
		// and attacks.
		hazard.y = hero.y + hero.height() / 2 - 4;
		hero.facing = -1;
		hero.x = 40;
		hero.attack();
		int score = Hero.score;
		for ( int i = 0; i < 20 && hazard.state == GameObject.STATE_MOVING; i++ )
		{
			// Health is reset to 1 before each frame, so one hit fells the hazard whatever its
			// health was; the loop gives up after 20 frames.
			hazard.health = 1;
			Phone.frame( g, time += 20 );
		}
		assertEquals( GameObject.STATE_DYING, hazard.state );
		assertEquals( score + hazard.value, Hero.score );
		// A felled object adds its value to the score and is counted in stats[8].
		assertEquals( 1, GameScreen.stats[ 8 ] );
	}

	/**
	 * Every object goes to sleep with nextTime 0, so the next frame chooses afresh which ones act.
	 */
	static void sleepAll( GameObject[] objects )
	{
		for ( int i = 0; i < objects.length; i++ )
		{
			objects[ i ].state = GameObject.STATE_ASLEEP;
			objects[ i ].nextTime = 0;
		}
	}

	static int acting( GameObject[] objects )
	{
		int count = 0;
		for ( int i = 0; i < objects.length; i++ )
			if ( objects[ i ].state != GameObject.STATE_ASLEEP )
				count++;
		return count;
	}
}
