/*
 * Runs the game's screen as a state machine held in the static STATE field: splash images, loading
 * bar, menus, gameplay, pause menu, end-of-level info screen and high-score name entry. Key events
 * go through handleKey and soft-key commands through commandAction. Both act according to STATE
 * and menuIndex. drawFrame advances the per-frame logic and paints the screen. loadAssets has two
 * branches: one builds the menus from /mn.bin, the other loads a level from /gm.bin and the pak
 * entries, then calls resetLevel. Sound flags and a four-entry high-score table are kept in the
 * "divcfg" record, which loadConfig reads and saveConfig writes in the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every method reads and writes the same fields whichever instance
 * receives the events.
 */
public class GameScreen extends MediaCanvas implements CommandListener
{
	static final byte SOUND_MUSIC  = 0;

	/**
	 * Values stored in STATE. drawFrame, handleKey and commandAction each branch on them, and
	 * refreshMenu plays music in every one of them except STATE_GAMEPLAY.
	 */
	static final int STATE_SPLASH        = 0;
	static final int STATE_LOADING_RES   = 1;
	static final int STATE_IN_MENUS      = 2;
	static final int STATE_GAMEPLAY      = 3;
	static final int STATE_PAUSED  = 4;
	static final int STATE_IN_MENU_INFO  = 5;
	static final int STATE_SCORE_NAMES   = 6;

	private static final int KEY_NONE  = 0;
	/**
	 * Movement bits for pressedKeys and Hero.updateKeys. They are OR-ed together for diagonals, so
	 * KEY_LEFT | KEY_UP is 5.
	 */
	static final int KEY_LEFT  = 1;
	static final int KEY_RIGHT = 2;
	static final int KEY_UP    = 4;
	private static final int KEY_DOWN  = 8;

	static final int COLOR_LOADING_BAR = 0xA0A0A0;
	static final int COLOR_LOADING_BACK = 0x606060;

	static final byte MAX_MENUS = 7;
	/**
	 * Indices into the menus array. MAX_MENUS matches the seven indices 0 to 6, and loadAssets
	 * reads exactly that many menu records.
	 */
	static final byte MENU_MAIN = 0;
	static final byte MENU_SOUND = 1;
	static final byte MENU_HELP = 2;
	static final byte MENU_HIGH_SCORES = 3;
	static final byte MENU_ABOUT = 4;
	static final byte MENU_SELECT_MODE = 5;
	static final byte MENU_SELECT_LEVEL = 6;
	static final byte MAX_SPLASHES = 2;

	/**
	 * Compared against mode in resetLevel. mode is set from the selected item of MENU_SELECT_MODE.
	 */
	static final byte GAME_MODE_TIME = 0;
	static final byte GAME_MODE_COINS = 1;

	/**
	 * Direction of the last gameplay key event, used only for double-press detection: 0 up, 1
	 * right, 2 down, 3 left, and -1 for any other key.
	 */
	static byte dir;
	static GameObject spareObject;
	static int tickCount;
	static int scrollSpan;
	static int scrollWidth;
	static int playerX;
	static String footerText;
	static String subtitle;
	static String titleText;
	static short loopIndex;
	static Sprite hudBar;
	static Image backdrop;
	static boolean compactMenu;
	static boolean drawThisFrame;
	static boolean halted;
	static boolean pressed;
	static boolean loadingLevel;
	static boolean musicOn;
	static boolean busy;
	static boolean soundsOn;
	static boolean finished;
	static boolean vibration;
	static boolean firstTime;
	static Cursor spareCursor;
	static SpriteSheet helpImage;
	static TileLayer frontLayer;
	static Image offscreen;
	static byte index;
	static byte numScores;
	/**
	 * Number of consecutive presses of the same direction, each less than 300 ms after the one
	 * before. It is capped at 3 and reset to 1 by resetLevel.
	 */
	static byte multiplePress;
	static byte lastButton;
	static byte splashIndex;
	static Menu[] menus;
	static Menu nameMenu;
	static Menu pauseMenu;
	static Menu infoMenu;
	static Boss[] bosses;
	static DataInputStream dataIn;
	static Sound shotSound;
	static Sound rechargeSound;
	static Sound soundC;
	static Sound soundD;
	static Sound soundE;
	static GameObject[] hazards;
	static Cursor targetCursor;
	static TileLayer backLayer;
	static short[] gameDescTimes;
	static Graphics bufGraphics;
	static long lastTime1;
	static long lastButtonPress;
	static long lastTime2;
	static long levelStart;
	static long levelEnd;
	static long pauseStart;
	/**
	 * Start time of the splash image on screen. Zero means timing has not begun yet.
	 */
	static long timer;
	static Camera camera;
	static short[] stateDescTimes = { 100 };
	static Cursor mapCursor;
	static TileLayer midLayer;
	static GameObject[] items;
	static int centerY;
	static int offsetY;
	static int ratioY;
	static int baseY;
	static int[] keyCodes;
	static int stage;
	static int maxFrame;
	static int corrTimeOld;
	static int topY;
	static int mode;
	/**
	 * High scores, sorted highest first, with names at the same index in scoreNames.
	 */
	static int[] scores;
	static int pressedKey;
	static int timeLimit;
	static int levelDuration;
	static int bonus;
	static int midWidth;
	static int midRange;
	static int midOffset;
	static int midRatio;
	static int midY;
	static int STATE;
	/**
	 * Progress percentage. The loading screen draws a bar 120 * loadingPhase / 100 pixels wide.
	 */
	static int loadingPhase;
	static int maxScrollX;
	/**
	 * Left edge of the 128-pixel view within the map, recomputed by the camera modes in drawFrame.
	 */
	static int scrollPos;
	static int critical;
	static int levelBonus;
	/**
	 * Bitmask of KEY_ bits, changed only through setKeys and tested by isKeyDown.
	 */
	static int pressedKeys;
	/**
	 * Sixteen counters cleared by resetLevel. buildInfoScreen shows indices 2 to 14 and uses 12
	 * and 15 for the completion percentage.
	 */
	static int[] stats;
	static int menuIndex;
	static int viewSize;
	static int mapWidth;
	static GameObject[] creatures;
	static GameObject[] flyers;
	static Hero hero;
	static String[] pauseLines;
	static String[] scoreNames;
	static String emptyString;
	static String[] infoLabels;
	static String[] statsInfo;
	static short bossCount;
	static short maxCreatures;
	static short maxFlyers;
	static short maxHazards;
	static short maxHealth;
	static short hazardCount;
	static short levelIndex;
	static short maxBonus;
	static short creatureCount;
	static short flyerCount;
	static short heroInfoId;
	static Image[] splashes;
	static Sprite arrowSprite;

	static
	{
		// loadingLevel starts true, which sends loadAssets and releaseResources down their level
		// branches until another value is set.
		gameDescTimes = new short[] { 100 };
		lastButtonPress = 0L;
		menuIndex = 0;
		loadingLevel = true;
		emptyString = "";
		keyCodes = new int[] { 49, 51, 48, 49, 51, 48 };
		firstTime = true;
		subtitle = null;
		footerText = null;
	}

	/**
	 * Fills the sprite-sheet tables from gr.pak, loads the splash images and sets the up bit in
	 * pressedKeys before the first frame.
	 */
	GameScreen()
		throws Exception
	{ 
		super( false );

		loadPak( "gr.pak" );
		splashes = new Image[ MAX_SPLASHES ];
		// The counter starts at -1 and the test uses its value before the increment. It therefore
		// takes 0 and then 1 in the body, loading /sp0.png and /sp1.png, and stops when the old
		// value reaches MAX_SPLASHES - 1.
		byte counter =  -1 ;
		while ( counter++ < MAX_SPLASHES - 1 )
			splashes[ counter ] = Image.createImage( "/sp" + counter + ".png" );
			
		// The last splash also serves as the menu backdrop.
		backdrop = splashes[ MAX_SPLASHES - 1 ];

		setKeys( KEY_UP, KEY_NONE );

		splashIndex = 0;

		// Start with the splash screens
		STATE = STATE_SPLASH;
	}

	// Inserts a score into the sorted high-score table
	static void insertScore( String name, int score )
	{
		// Finds the first of the four slots whose score is strictly lower and shifts that slot and
		// those below it down by one, dropping the last. For example, with {500, 300, 200, 100}, a
		// score of 250 stops at j = 2 and gives {500, 300, 250, 200}. A score equal to or below
		// every entry changes nothing. Both arrays need at least four entries.
		int j = 0;

		for (  ; j < 4 ; j++ )
			if ( score > scores[ j ] )
			{
				System.arraycopy( scores, j, scores, j + 1, 3 - j );
				System.arraycopy( scoreNames, j, scoreNames, j + 1, 3 - j );
				
				scoreNames[ j ] = name;
				scores[ j ] = score;

				break;
			}
	}

	static void refreshMenu()
	{
		// The track is always stopped and restarted only outside gameplay, and only when musicOn
		// is set.
		MediaCanvas.stopSound( SOUND_MUSIC );
		if ( ( STATE == STATE_SPLASH || STATE == STATE_LOADING_RES ||
			   STATE == STATE_SCORE_NAMES || STATE == STATE_IN_MENU_INFO ||
			   STATE == STATE_IN_MENUS || STATE == STATE_PAUSED ) && musicOn )
		{
			MediaCanvas.playSound( SOUND_MUSIC );
		}
	}

	/**
	 * Handles soft-key commands by STATE, and in menus by menuIndex. Any exception thrown along
	 * the way is caught and ignored.
	 */
	public void commandAction( Command c, Displayable d )
	{
		try
		{
			switch ( STATE )
			{
				case STATE_IN_MENUS:
					switch ( menuIndex )
					{
						case MENU_MAIN:
						{
							if ( c.getCommandType() == Command.BACK )
								break;
							
							// Without compactMenu, the selection is shifted up by one, so selected
							// item 0 gives value 1 and opens level selection.
							int value = menus[ menuIndex ].selected + ( compactMenu ? 0 : 1 );
								
							switch ( value )
							{
								case 0:
									if ( Game.active )
									{
									}
									break;
								case 1:
									if ( c.getCommandType() != Command.BACK )
									{
										menuIndex = MENU_SELECT_LEVEL;
									}
									break;
								case 2:
								case 3:
								case 4:
								case 5:
									// Values 2 to 5 map to menus 1 to 4. For example, value 2
									// opens MENU_SOUND.
									menuIndex = value - 2 + 1;
									break;
								case 6:
									// The last main menu entry exits the game.
									Game.quit();
									break;
								default:
									break;
							}
							break;
						}

						case MENU_SOUND:
							// Sound settings take effect only when leaving with BACK. The third
							// checkbox is read only when the menu was built with three items.
							// refreshMenu then starts or stops the music at once to match musicOn.
							if ( c.getCommandType() == Command.BACK )
							{
								musicOn = menus[ MENU_SOUND ].checked[ 0 ];
								soundsOn = menus[ MENU_SOUND ].checked[ 1 ];
								if ( menus[ MENU_SOUND ].checked.length == 3 )
								{
									vibration = menus[ MENU_SOUND ].checked[ 2 ];
								}
								menuIndex = MENU_MAIN;
								refreshMenu();
							}
							break;
						case MENU_HELP:
						case MENU_HIGH_SCORES:
						case MENU_ABOUT:
							menuIndex = MENU_MAIN;
							break;
						// Final step of starting a game: main menu, then level (stores
						// levelIndex), then mode. A non-BACK command while Game.active stores the
						// mode and reloads. Anything else returns to level selection.
						case MENU_SELECT_MODE:
							if ( c.getCommandType() != Command.BACK && Game.active )
							{
								mode = menus[ MENU_SELECT_MODE ].selected;
								MediaCanvas.stopSound( SOUND_MUSIC );
								Game.reload( false );
								break;
							}
							menuIndex = MENU_SELECT_LEVEL;
							break;
						case MENU_SELECT_LEVEL:
							if ( c.getCommandType() == Command.BACK )
							{
								menuIndex = MENU_MAIN;
								break;
							}
							// The level list's selected index is also the lev.pak entry index that
							// loadAssets reads.
							levelIndex = (short) menus[ MENU_SELECT_LEVEL ].selected;
							menuIndex = MENU_SELECT_MODE;
							break;
						default:
							break;
					}
					break;
				// BACK and pause item 0 both resume and shift the timers by the time spent paused.
				// Item 1 reloads and item 2 quits, in the order buildPauseMenu adds them.
				case STATE_PAUSED:
					if ( c.getCommandType() == Command.BACK )
					{
						// Skip paused time
						levelStart += ( MediaCanvas.logicalTime - pauseStart );
						// Shifting both by the pause length leaves levelEnd - levelStart, shown
						// on the info screen, unchanged.
						levelEnd += ( MediaCanvas.logicalTime - pauseStart );

						STATE = STATE_GAMEPLAY;

						refreshMenu();
						break;
					}
					switch ( pauseMenu.selected )
					{
						case 0:
							levelStart += ( MediaCanvas.logicalTime - pauseStart );
							levelEnd += ( MediaCanvas.logicalTime - pauseStart );

							STATE = STATE_GAMEPLAY;

							refreshMenu();
							break;
						case 1:
							Game.reload( true );
							break;
						case 2:
							Game.quit();
							break;
						default:
							break;
					}
					break;

				case STATE_SCORE_NAMES:

					// Both BACK and OK reach Game.reload(true). Only OK writes the entered name
					// and the current score into the table.
					if ( c.getCommandType() == Command.BACK )
					{
						menuIndex = MENU_MAIN;
					}
					else if ( c.getCommandType() == Command.OK )
					{
						// items[0] holds the typed name. loadAssets blanks it after building the
						// menu.
						insertScore( nameMenu.items[ 0 ], Hero.score );
						menuIndex = MENU_HIGH_SCORES;
					}

					Game.reload( true );
					break;

				default:
					break;
			}

		}
		catch ( Exception ex )
		{}
	}

	/**
	 * Rebuilds the pause list from pauseLines[1..3] and selects the first item. pauseLines[0] is
	 * the menu title set in loadAssets.
	 */
	static void buildPauseMenu()
	{
		pauseMenu.selected = 0;
		pauseMenu.itemCount = 0;
		pauseMenu.addItem( pauseLines[ 1 ] );
		pauseMenu.addItem( pauseLines[ 2 ] );
		pauseMenu.addItem( pauseLines[ 3 ] );
		pauseMenu.build();
	}

	/**
	 * Fills the info screen with label-plus-value rows: score, time played, then stats[2] to
	 * stats[14]. Labels 17 to 20 are added as rows without a value.
	 */
	static void buildInfoScreen()
	{
		infoMenu.itemCount = 0;
		infoMenu.addItem( infoLabels[ 17 ] );
		infoMenu.addItem( infoLabels[ 0 ] + Hero.score );
		// levelEnd - levelStart is formatted by formatTime. For example, 75000 ms shows as 01:15.
		infoMenu.addItem( infoLabels[ 1 ] + formatTime( levelEnd - levelStart ) );

		infoMenu.addItem( infoLabels[ 18 ] );
		infoMenu.addItem( infoLabels[ 2 ] + stats[ 2 ] );
		infoMenu.addItem( infoLabels[ 3 ] + stats[ 3 ] );
		infoMenu.addItem( infoLabels[ 4 ] + stats[ 4 ] );
		infoMenu.addItem( infoLabels[ 5 ] + stats[ 5 ] );

		infoMenu.addItem( infoLabels[ 19 ] );
		infoMenu.addItem( infoLabels[ 6 ] + stats[ 6 ] );
		infoMenu.addItem( infoLabels[ 7 ] + stats[ 7 ] );
		infoMenu.addItem( infoLabels[ 8 ] + stats[ 8 ] );
		infoMenu.addItem( infoLabels[ 9 ] + stats[ 9 ] );
		infoMenu.addItem( infoLabels[ 10 ] + stats[ 10 ] );
		infoMenu.addItem( infoLabels[ 11 ] + stats[ 11 ] );

		infoMenu.addItem( infoLabels[ 20 ] );
		infoMenu.addItem( infoLabels[ 12 ] + stats[ 12 ] );
		infoMenu.addItem( infoLabels[ 13 ] + stats[ 13 ] );
		infoMenu.addItem( infoLabels[ 14 ] + stats[ 14 ] );

		// Calculate completion percent
		// The check avoids division by zero. Integer division truncates: 3 of 4 shows 75%.
		if ( stats[ 12 ] != 0 )
		{
			int percent = stats[ 15 ] * 100 / stats[ 12 ];
			infoMenu.addItem( infoLabels[ 15 ] + percent + "%" );
		}
		
		try
		{
			// backdrop is reloaded if releaseResources cleared it. An IOException leaves it null,
			// and drawFrame checks for null before drawing.
			if ( backdrop == null )
			{
				backdrop = Image.createImage( "/sp1.png" );
			}
		}
		catch( IOException ex )
		{}
	}

	/**
	 * Runs for both presses and releases. The key is first mapped through MediaCanvas.mapKey, and
	 * any exception is swallowed.
	 */
	void handleKey( int key, boolean pressed )
	{
		try
		{
			GameScreen.pressed = pressed;
			int gameKey = MediaCanvas.mapKey( key );
			
			switch ( STATE )
			{
				// Any key event, press or release, skips the remaining splashes and shows the menu
				// backdrop.
				case STATE_SPLASH:
					STATE = STATE_IN_MENUS;
					splashIndex = 1;
					backdrop = splashes[ splashIndex ];
					break;
				case STATE_IN_MENUS:
					// Neatly pass to current menu
					if ( pressed && menus != null && menus[ menuIndex ] != null )
						menus[ menuIndex ].handleKey( gameKey );
					break;
				case STATE_GAMEPLAY:
				{
					// Key 0 cycles the camera mode
					if ( gameKey == 48 && pressed )
					{
						// Cycles through the three camera modes 0, 1 and 2 that drawFrame handles.
						Hero.cameraMode = (short) ( ( Hero.cameraMode + 1 ) % 3 );
					}

					// Reset on every event, so only the four single-direction codes below take
					// part in double-press detection. Diagonals and attack keys do not.
					dir = -1;

					// heroKey collects the KEY_ bits for this event. A press passes them as bits
					// to set and a release as bits to clear, so releasing a diagonal clears both
					// of its bits.
					int heroKey = KEY_NONE;

					switch ( gameKey )
					{
					case 2:
						if ( pressed )
						{
							// Pause the game
							pauseStart = MediaCanvas.logicalTime;

							// pauseStart is recorded first so that commandAction can later move
							// levelStart and levelEnd forward by the pause length.
							buildPauseMenu();

							STATE = STATE_PAUSED;

							refreshMenu();
						}
						break;
					case 3:
					case 50:
						heroKey = KEY_UP;
						dir = 0;
						break;
					case 4:
					case 56:
						heroKey = KEY_DOWN;
						dir = 2;
						break;
					case 5:
					case 52:
						heroKey = KEY_LEFT;
						dir = 3;
						break;
					case 6:
					case 54:
						heroKey = KEY_RIGHT;
						dir = 1;
						break;
					case 7:
					case 12:
					case 53:
						if ( pressed )
						{
							hero.attack();
						}
						break;
					case 11:
					case 42:
						if ( pressed )
						{
							hero.altAttack();
						}
						break;
					case 49:
						// Diagonal codes set two movement bits but leave dir at -1.
						heroKey = KEY_LEFT | KEY_UP;
						break;
					case 51:
						heroKey = KEY_RIGHT | KEY_UP;
						break;
					case 55:
						heroKey = KEY_LEFT | KEY_DOWN;
						break;
					case 57:
						heroKey = KEY_RIGHT | KEY_DOWN;
						break;
					default:
						break;
					}

					// Decide whether it's a double trigger
					if ( pressed && dir != -1 )
					{
						// Same direction within 300 ms counts up. For example, presses at 1000,
						// 1200 and 1400 give 1, 2 and 3, one at 1600 stays at 3, and one at 2000
						// after a 400 ms gap resets to 1.
						if ( lastButton == dir && 
							lastButtonPress + 300L > MediaCanvas.logicalTime )
						{
							if ( multiplePress < 3 )
								multiplePress++;
						}
						else
						{
							multiplePress = 1;
							lastButton = dir;
						}

						// Updated on every counted press, so the 300 ms window is measured from
						// the previous press, not from the first.
						lastButtonPress = MediaCanvas.logicalTime;
					}

					// Control the hero
					if ( pressed && heroKey != KEY_NONE )
						Hero.updateKeys( heroKey, KEY_NONE );
					else
						Hero.updateKeys( KEY_NONE, heroKey );

					break;
				}

				case STATE_PAUSED:
					if ( pressed )
					{
						pauseMenu.handleKey( gameKey );
					}
					break;

				case STATE_IN_MENU_INFO:
					if ( pressed )
					{
						if ( gameKey == 2 )
						{
							menuIndex = MENU_MAIN;
							refreshMenu();
							// scores is sorted highest first, so beating the last entry is enough
							// to earn a place in the table.
							if ( Hero.score > scores[ scores.length - 1 ] )
							{
								// Show the name input for the new high score
								STATE = STATE_SCORE_NAMES;
								break;
							}
							// A score below the table skips name entry and reloads straight away.
							Game.reload( true );
							break;
						}
						infoMenu.handleKey( gameKey );
					}
					break;
				
				case STATE_SCORE_NAMES:
					if ( pressed )
					{
						// Key 7 is handled like key 1
						if ( gameKey == 7 )
							gameKey = 1;

						// Name entry reacts only to presses. Releases are ignored.
						nameMenu.handleKey( gameKey );
					}
					break;

				default:
					break;
			}
		}
		catch ( Exception ex )
		{}
	}

	/**
	 * Per-frame step. Splash and menu states break out to the shared drawing at the end, and every
	 * other state draws its own screen and returns.
	 */
	void drawFrame( Graphics g )
	{
		switch ( STATE )
		{
			case STATE_SPLASH:
				// The backdrop is taken before splashIndex is incremented, so the index stays in
				// range. Once it reaches MAX_SPLASHES the state has already changed and this case
				// does not run again.
				backdrop = splashes[ splashIndex ];
				// The first splash frame only records the start time. After that, each image stays
				// for just over 3000 ms before the index moves on.
				if ( timer == 0L )
				{
					timer = MediaCanvas.logicalTime;
					break;
				}
				if ( MediaCanvas.logicalTime - timer > 3000L )
				{
					timer = MediaCanvas.logicalTime;
					splashIndex++;
					if ( splashIndex >= MAX_SPLASHES )
						STATE = STATE_IN_MENUS;
				}
				break;
			case STATE_LOADING_RES:
				if ( backdrop != null )
					g.drawImage( backdrop, 64, 64, Graphics.HCENTER | Graphics.VCENTER );
				g.setColor( COLOR_LOADING_BACK );
				// The outline is 123 by 10 pixels at (2, 116). The bar inside starts 2 pixels
				// further in and is at most 120 pixels wide at loadingPhase 100.
				g.drawRect( 2, 116, 123, 10 );
				g.setColor( COLOR_LOADING_BAR );
				g.fillRect( 4, 118, 120 * loadingPhase / 100, 7 );
				return;
			case STATE_IN_MENUS:
				break;

			case STATE_GAMEPLAY:
			{
				// The hero updates every frame. The scroll position is recomputed only when
				// drawThisFrame is set, and it is cleared at the end of this case.
				hero.update();
				
				if ( drawThisFrame )
				{
					switch ( Hero.cameraMode )
					{
					case 0:
						// Mode 0 centres the hero, 64 being half the view width, and clamps to
						// 0..maxScrollX. For example, hero.x 100 gives scrollPos 36.
						playerX = hero.x - 64;
						scrollPos = ( playerX > 0 ) ? playerX : 0;
						if ( scrollPos > maxScrollX )
						{
							scrollPos = maxScrollX;
						}
						break;
					case 1:
						// Mode 1 scrolls only when the hero comes within 10 pixels of either view
						// edge. For example, with scrollPos 0 and hero.x 130, the gap 130 exceeds
						// 118, so scrollPos becomes 10 + 130 - 128 = 12.
						playerX = hero.x;
						
						if ( playerX - scrollPos > 128 - 10 )
						{
							scrollPos = 10 + playerX - 128;
							if ( scrollPos > maxScrollX )
								scrollPos = maxScrollX;
						}
						else if ( playerX - scrollPos < 10 )
						{
							scrollPos = playerX - 10;
							if ( scrollPos < 0 )
								scrollPos = 0;
						}
						break;

				    case 2:
						// Mode 2 maps the hero's map position proportionally onto the scroll
						// range. For example, with mapWidth 511, scrollWidth is 512 and scrollSpan
						// is 385, so hero.x 256 gives 385 * 256 / 512 = 192.
						playerX = hero.x;
				    	scrollWidth = mapWidth + 1;
				    	scrollSpan =  scrollWidth - 128 + 1;
				    	scrollPos = (  scrollSpan *  playerX ) / scrollWidth;
				    	break;
					default:
						break;
					}
					// 16.16 fixed point: scrollPos 100 with midRatio 32768 (0.5) gives 50.
					midOffset = ( scrollPos * midRatio ) >> 16;
					offsetY = ( scrollPos * ratioY ) >> 16;
					midLayer.setPosition( midOffset, midY );
					frontLayer.setPosition( scrollPos, baseY );
				}
				// stage is the score divided by Hero.settings[24], which must be non-zero. It only
				// ever rises within a level. For example, a score of 2500 with 1000 gives stage 2.
				int newStage = Hero.score / Hero.settings[ 24 ];
				if ( stage < newStage )
				{
					stage = newStage;
				}

				// The number of active objects grows with the stage
				int flyersNeeded = flyerCount * ( stage + 1 ) >> 2;
				// The multiply binds tighter than >>, so this is a quarter of flyerCount times
				// (stage + 1), kept between 1 and flyerCount. For example, with 8 flyers, stage 0
				// gives 2, stage 3 gives 8 and stage 5 gives 12, clamped to 8.
				if ( flyersNeeded < 1 )
				{
					flyersNeeded = 1;
				}
				else if ( flyersNeeded > flyerCount )
				{
					flyersNeeded = flyerCount;
				}
				
				loopIndex = 0; 
				while ( loopIndex < flyersNeeded ) flyers[ loopIndex++ ].updateFlyer();
			
				// bossCount is 1 after loading, so this clamp always gives exactly one active
				// boss.
				int bossesNeeded = bossCount * ( stage + 1 ) >> 2;
				if ( bossesNeeded < 1 )
				{
					bossesNeeded = 1;
				}
				else if ( bossesNeeded > bossCount )
				{
					bossesNeeded = bossCount;
				}
				
				for ( loopIndex = 0; loopIndex < bossesNeeded; loopIndex++ )
				{
					bosses[ loopIndex ].updateBoss();
				}
				int hazardsNeeded = hazardCount * ( stage + 1 ) >> 2;
				if ( hazardsNeeded < 1 )
				{
					hazardsNeeded = 1;
				}
				else if ( hazardsNeeded > hazardCount )
				{
					hazardsNeeded = hazardCount;
				}
				loopIndex = 0; 
				while ( loopIndex < hazardsNeeded ) hazards[ loopIndex++ ].updateHazard();
				// Creatures grow in fifths rather than quarters. For example, 10 creatures at
				// stage 0 gives 2 active.
				int creaturesNeeded = creatureCount * ( stage + 1 ) / 5;
				if ( creaturesNeeded < 1 )
				{
					creaturesNeeded = 1;
				}
				else if ( creaturesNeeded > creatureCount )
				{
					creaturesNeeded = creatureCount;
				}
				loopIndex = 0;
				while ( loopIndex < creaturesNeeded ) 
				{
					creatures[ loopIndex++ ].updateCreature();
				}
				// The view is the 128 by 128 window at scrollPos. The hero is painted after the
				// camera, so it is drawn over every appended layer and sprite.
				camera.setView( scrollPos, 0, 128, 128 );
				
				// Render it
				camera.paint( g, 0, 0 );
			
				hero.paint( g );
				drawThisFrame = false;
				return;
			}
			
			case STATE_PAUSED:
				pauseMenu.paint( g );
				return;
				
			case STATE_IN_MENU_INFO:
				// The info layout is reset every frame. The screen is drawn into a 128 by 128
				// offscreen image, created once and then reused, before being copied to the
				// display.
				infoMenu.left = 0;
				infoMenu.top = 0;
				infoMenu.width = 128;
				infoMenu.height = 92;
				
				if ( offscreen == null )
				{
					offscreen = Image.createImage( 128, 128 );
				}
				bufGraphics = offscreen.getGraphics();

				if ( backdrop != null )
				{
					bufGraphics.drawImage( backdrop, 0, 0, 0 );
				}
				infoMenu.paint( bufGraphics );
				g.drawImage( offscreen, 0, 0, 0 );
				return;

			case STATE_SCORE_NAMES:
				nameMenu.paint( g );
				return;

			default:
				return;
		}

		// Splash and menu screens share the backdrop
		g.setColor( 0 );
		// Clears to black first, because the centred backdrop may not fill the whole screen.
		g.fillRect( 0, 0, 128, 128 );
		if ( backdrop != null )
			g.drawImage( backdrop, 64, 64, Graphics.HCENTER | Graphics.VCENTER );
		
		if ( STATE == STATE_IN_MENUS && menus != null && menus[ menuIndex ] != null )
		{
			menus[ menuIndex ].paint( g );
		}
	}

	static void onLoad() {}

	static void drawStub( Graphics gr ) {}

	static void init() {}

	/**
	 * Reloads the saved settings, then starts or stops the music to match them.
	 */
	static void clearState()
		throws Exception
	{
		loadConfig();
		refreshMenu();
	}

	/**
	 * Tests a bit of pressedKeys. For example, with pressedKeys 5 and KEY_UP (4), the result is
	 * true.
	 */
	static boolean isKeyDown( int x ) { return ( pressedKeys & x ) != KEY_NONE; }

	protected void keyPressed( int keyCode )
	{
		handleKey( keyCode, true );
	}

	protected void keyReleased( int keyCode )
	{
		handleKey( keyCode, false );
	}

	/**
	 * Reads, in order, soundsOn, vibration, musicOn and then four name/score pairs, which is the
	 * layout saveConfig writes. Any failure turns all three flags on and nulls both tables. The
	 * menu branch of loadAssets then builds a default table.
	 */
	static void loadConfig()
	{
		try
		{
			DataInputStream is = Game.openRecord( "divcfg" );

			soundsOn = is.readBoolean();
			vibration = is.readBoolean();
			musicOn = is.readBoolean();
			
			scoreNames = new String[ 4 ];
			scores = new int[ 4 ];
			for ( int i = 0; i < 4 ; i++ )
			{
				scoreNames[ i ] = is.readUTF();
				scores[ i ] = is.readInt();
			}
		}
		catch ( Exception x )
		{
			musicOn = true;
			vibration = true;
			soundsOn = true;
			scoreNames = null;
			scores = null;
		}
	}

	/**
	 * Level branch: reads the in-game menu styles, then the level, object, boss, hero and settings
	 * entries, registers everything with a new Camera and ends in resetLevel. Menu branch: builds
	 * all seven menus and the high-score list. Both update loadingPhase as they go.
	 */
	static void loadAssets() throws Exception
	{   
		if ( loadingLevel )
		{
			// /gm.bin holds five colours, three font ints and three string tables, read in this
			// exact order.
			DataInputStream dis = new DataInputStream( Game.midlet.getClass().getResourceAsStream( "/gm.bin" ) );

			int foreColor = dis.readInt();
			int borderColor = dis.readInt();
			int shadowColor = dis.readInt();
			int selectColor = dis.readInt();
			int backColor = dis.readInt();

			int face  = dis.readInt();
			int style = dis.readInt();
			int size  = dis.readInt();
			Font font = Font.getFont( face, style, size );

			pauseLines = Game.readStrings( dis );

			infoLabels = Game.readStrings( dis );

			stats = new int[ 16 ];

			statsInfo = Game.readStrings( dis );

			// pauseLines[0] becomes the title and the remaining strings the items, hence the count
			// of length - 1.
			pauseMenu = new Menu( 0, pauseLines.length - 1, pauseLines[ 0 ], 26, font,
				foreColor, backColor, borderColor, shadowColor );
			pauseMenu.highlightColor = selectColor;

			// infoLabels[16] is the info screen's title. The other labels are used by
			// buildInfoScreen.
			infoMenu = new Menu( 2, infoLabels.length - 1, infoLabels[ 16 ], 25, font,
				foreColor, backColor, borderColor, shadowColor );
			infoMenu.highlightColor = selectColor;

			pauseMenu.listener = Game.listener;
			infoMenu.listener = Game.listener;

			// Name input menu
			nameMenu = new Menu( 3, 1, titleText, 26, font,
				foreColor, backColor, borderColor, shadowColor );
			// Its title is titleText, which is read from /mn.bin in the menu branch. The menu
			// branch must therefore have run first for this title to be set.
			nameMenu.highlightColor = selectColor;

			nameMenu.addItem( pauseLines[ 1 ] );
			// Set name input letters
			nameMenu.keyChars =
	                   new String[] { " 0", ".,?!1", "abc2", "def3", 
	                                  "ghi4", "jkl5", "mno6", "pqrs7", 
	                                  "tuv8", "wxyz9" };

			// build() runs with pauseLines[1] as the item text, before that item is blanked below.
			nameMenu.build();

			// The item is emptied after build(), so the layout is built from pauseLines[1] while
			// the entered name starts blank.
			nameMenu.items[ 0 ] = "";
			
			nameMenu.width = 120;
			nameMenu.listener = Game.listener;

			dis.close();
			loadingPhase = 5;
			camera = new Camera();

			loadingPhase = 10;

			Game.openPak( "obj.pak" );

			Game.openPak( "lev.pak" );

			// The entry index is the levelIndex chosen in the level menu.
			DataInputStream levelList = Game.openEntry( "lev.pak", levelIndex );
		
			// Read the level properties
			mapWidth = levelList.readShort();
			viewSize = levelList.readShort();
			levelBonus = levelList.readShort();
			levelDuration = levelList.readShort();
			levelList.readByte();

			// Read the three tile layers
			for ( loopIndex = 0; loopIndex < 3; )
			{
				// loopIndex is advanced in the switch below, not in the for header, so this sets
				// 15, 20 and 25 for the three layers.
				loadingPhase = 15 + loopIndex * 5;
				short spriteSheetId = levelList.readShort();
				
				// Java evaluates arguments left to right, so the stream supplies the sheet id and
				// then these four shorts in parameter order.
				TileLayer tmpLayer = new TileLayer( levelList.readShort(), 
									levelList.readShort(), 
									MediaCanvas.findSpriteSheet( spriteSheetId ),
									levelList.readShort(), 
									levelList.readShort() );

				int columns = tmpLayer.getColumns();
				int offset = 0;
				int read;
				// A single read may return fewer bytes than requested, so it repeats until the
				// tile array is full or the stream ends.
				do
				{
					read = levelList.read( tmpLayer.tiles, offset, columns * tmpLayer.getRows() - offset );
					offset += read;
				}
				while ( read != -1 && offset < tmpLayer.tiles.length );
				
				tmpLayer.flags = levelList.readInt();
				
				tmpLayer.init();
				
				// Each layer reads its own y position. After the loop, baseY holds the front
				// layer's value, which drawFrame uses when positioning it.
				baseY = levelList.readShort();
				
				tmpLayer.setPosition( 0, baseY );

				levelList.readShort();
				
				// Each layer record ends with extra fields. Layer 0 gives the hero and creature
				// entry ids, layer 1 the hazard and boss ids, and layer 2 the flyer id. These hold
				// obj.pak entry indices until each object record replaces them with real counts.
				switch ( loopIndex++ )
				{
				case 0:
					backLayer = tmpLayer;
					topY = baseY;
				
					heroInfoId = levelList.readShort();
					creatureCount = levelList.readShort();
				    break;
					
				case 1:
					midLayer = tmpLayer;
					midWidth = midLayer.getWidth();

					mapCursor = new Cursor( 0, 0 );
					// mapCursor is attached to the middle layer's map.
					mapCursor.attach( tmpLayer.getMap() );

					midY = baseY;

					hazardCount = levelList.readShort();
					bossCount = levelList.readShort();
					break;
				case 2:
					frontLayer = tmpLayer;
					
					flyerCount = levelList.readShort();
					break;
				default:
					break;
				}
			} 

			levelList.close();

			loadingPhase = 30;

			// Hazards
			DataInputStream objLevelList = Game.openEntry( "obj.pak", hazardCount );

			// hazardCount is still an entry index here. It becomes the number of hazards at the
			// readShort below.
			GameObject prototypeObj = new GameObject( MediaCanvas.findSpriteSheet( objLevelList.readShort() ),
				objLevelList.readShort(), objLevelList.readShort() );
			
			short spriteSheetId = objLevelList.readShort();
			prototypeObj.overlayWidth = objLevelList.readShort();
			prototypeObj.overlayHeight = objLevelList.readShort();
			prototypeObj.overlay = new Sprite( MediaCanvas.findSpriteSheet( spriteSheetId ),
                                            prototypeObj.overlayWidth,
                                            prototypeObj.overlayHeight );
		
			prototypeObj.overlay.setVisible( false );
			
			prototypeObj.overlayX = objLevelList.readShort();
			prototypeObj.overlayY = objLevelList.readShort();
											
			hazardCount = objLevelList.readShort();
		
			short startY = objLevelList.readShort();
			short spacing = objLevelList.readShort();

			short numObjectParts = objLevelList.readShort();

			if ( numObjectParts != 0 )
			{
				// Twice numObjectParts sequences are allocated. The first half is read from the
				// record and the second half is derived from it below.
				prototypeObj.moveFrames = new int[ numObjectParts * 2 ][];

				for ( int part = 0; part < numObjectParts; part++ )
				{
					prototypeObj.moveFrames[ part ] = Game.readInts( objLevelList );
				}
			}

			prototypeObj.dieFrames = new int[ 1 ][];
			
			prototypeObj.dieFrames[ 0 ] = Game.readInts( objLevelList );
				
			// The second half of the sequences uses the mirrored frames
			loopIndex = (short) ( prototypeObj.sprite.sheet.width / prototypeObj.frameWidth );

			// loopIndex now holds the number of frames per sheet row. For example, a sheet width
			// of 96 with frameWidth 16 gives 6, so frame 2 in a read sequence becomes frame 8 in
			// its derived twin.
			for ( int part = 0; part < numObjectParts; part++ )
			{
				prototypeObj.moveFrames[ part + numObjectParts ] = 
                            new int[ prototypeObj.moveFrames[ part ].length ];
						
				for ( int ix = 0; ix < prototypeObj.moveFrames[ part ].length; ix++ )
				{
					prototypeObj.moveFrames[ part + numObjectParts ][ ix ] = 
                                prototypeObj.moveFrames[ part ][ ix ] + loopIndex;
				}
			}
			
			prototypeObj.maxSpeed = 450;
			prototypeObj.health = 100;
			
			// The rectangle count is cast to a byte and sizes the collision rectangle array that
			// follows.
			prototypeObj.rectCount = (byte) objLevelList.readShort();
		
			prototypeObj.rects = new Rect[ prototypeObj.rectCount ];
			
			for ( int part = 0; part < prototypeObj.rectCount; part++ )
				prototypeObj.rects[ part ] = new Rect( objLevelList.readShort(), 
													 objLevelList.readShort(), 
													 objLevelList.readShort(), 
													 objLevelList.readShort() );

			prototypeObj.delay = objLevelList.readShort();
			prototypeObj.value = objLevelList.readShort();
			prototypeObj.state = 0;
		    // Copies are made only after every prototype field is set, so each copy carries them.
		    // Each hazard is placed spacing pixels above the one before. For example, startY 100
		    // and spacing 20 give 100, 80 and 60.
		    if ( hazardCount > 0 )
			{
				hazards = new GameObject[ hazardCount ];
				
				hazards[ 0 ] = prototypeObj;

				prototypeObj.y = startY;

				for ( short s1 = 1; s1 < hazardCount; s1++ )
				{
					hazards[ s1 ] = prototypeObj.copy();
					
					hazards[ s1 ].y = startY - spacing * s1;
				}
			}
			objLevelList.close();
			
			loadingPhase = 37;

			// Creatures
			objLevelList = Game.openEntry( "obj.pak", creatureCount );

			// creatureCount becomes a count again at the readShort below. The creature record has
			// no move-sequence list, so a single frame-0 sequence is set up.
			GameObject creature = new GameObject( MediaCanvas.findSpriteSheet( objLevelList.readShort() ),
				objLevelList.readShort(), objLevelList.readShort() );

			spriteSheetId = objLevelList.readShort();
			creature.overlayWidth = objLevelList.readShort();
			creature.overlayHeight = objLevelList.readShort();

			creature.overlay = new Sprite( MediaCanvas.findSpriteSheet( spriteSheetId ),
			                                 creature.overlayWidth,
			                                 creature.overlayHeight );
		
			creature.overlay.setVisible( false );
			
			creature.overlayX = objLevelList.readShort();
			creature.overlayY = objLevelList.readShort();
											
			creatureCount = objLevelList.readShort();

			creature.moveFrames = new int[ 1 ][];

			creature.moveFrames[ 0 ] = new int[ 1 ];
			creature.moveFrames[ 0 ][ 0 ] = 0;

			creature.dieFrames = new int[ 1 ][];

			creature.dieFrames[ 0 ] = Game.readInts( objLevelList );

			creature.maxSpeed = 450; 
			creature.health = 100;

			creature.rectCount = (byte) objLevelList.readShort();
		
			creature.rects = new Rect[ creature.rectCount ];
			
			for ( int part = 0; part < creature.rectCount; part++ )
				creature.rects[ part ] = new Rect( objLevelList.readShort(), 
													 objLevelList.readShort(), 
													 objLevelList.readShort(), 
													 objLevelList.readShort() );

			creature.delay = objLevelList.readShort();
			creature.state = 0;
			
			if ( creatureCount > 0 )
			{
				creatures = new GameObject[ creatureCount ];
				
				creatures[ 0 ] = creature;

				for ( short s1 = 1; s1 < creatureCount; s1++ )
				{
					creatures[ s1 ] = creature.copy();
					// Every copy after the first gets nextTime offset by GameObject.random(1) from
					// the current time.
					creatures[ s1 ].nextTime = MediaCanvas.logicalTime + GameObject.random( 1 );
				}
			}
			objLevelList.close();

			loadingPhase = 44;

			// Flyers
			objLevelList = Game.openEntry( "obj.pak", flyerCount );

			// The flyer record carries its own move and die sequence lists, each preceded by its
			// count.
			GameObject flyer = new GameObject( MediaCanvas.findSpriteSheet( objLevelList.readShort() ),
				objLevelList.readShort(), objLevelList.readShort() );
				
			spriteSheetId = objLevelList.readShort();
			flyer.overlayWidth = objLevelList.readShort();
			flyer.overlayHeight = objLevelList.readShort();

			flyer.overlay = new Sprite( MediaCanvas.findSpriteSheet( spriteSheetId ),
			                                 flyer.overlayWidth,
			                                 flyer.overlayHeight );
		
			flyer.overlay.setVisible( false );
			
			flyer.overlayX = objLevelList.readShort();
			flyer.overlayY = objLevelList.readShort();
			flyerCount = objLevelList.readShort();

			short sequenceCount = objLevelList.readShort();
			if ( sequenceCount != 0 )
			{
				flyer.moveFrames = new int[ sequenceCount ][];

				for ( int part = 0; part < sequenceCount; part++ )
				{
					flyer.moveFrames[ part ] = Game.readInts( objLevelList );
				}
			}

			sequenceCount = objLevelList.readShort();
			if ( sequenceCount != 0 )
			{
				flyer.dieFrames = new int[ sequenceCount ][];

				for ( int part = 0; part < sequenceCount; part++ )
				{
					flyer.dieFrames[ part ] = Game.readInts( objLevelList );
				}
			}

			flyer.delay = 2000;
			
			flyer.rectCount = (byte) objLevelList.readShort();
		
			flyer.rects = new Rect[ flyer.rectCount ];
			
			for ( int part = 0; part < flyer.rectCount; part++ )
				flyer.rects[ part ] = new Rect( objLevelList.readShort(), 
													 objLevelList.readShort(), 
													 objLevelList.readShort(), 
													 objLevelList.readShort() );

			flyer.delay = objLevelList.readShort();
			flyer.state = 0;
			
			if ( flyerCount > 0 )
			{
				flyers = new GameObject[ flyerCount ];
				
				flyers[ 0 ] = flyer;
				
				for ( short s1 = 1; s1 < flyerCount; s1++ )
				{
					flyers[ s1 ] = flyer.copy();
					// Start times are offset by GameObject.random(2000), so the copies do not all
					// act on the same frame.
					flyers[ s1 ].nextTime = MediaCanvas.logicalTime + GameObject.random( 2000 );
				}
			}
			
			objLevelList.close();
			loadingPhase = 51;
			
			// Boss
			DataInputStream bossList = Game.openEntry( "obj.pak", bossCount );

			// The boss record gives one sheet for three body sprites and another for three hurt
			// sprites. All six start hidden.
			Boss boss = new Boss( MediaCanvas.findSpriteSheet( bossList.readShort() ),
				bossList.readShort(), bossList.readShort() );

			short sheetId = bossList.readShort();

			boss.bodyWidth = bossList.readShort();
			boss.bodyHeight = bossList.readShort();
			boss.bodySprites = new Sprite[ 3 ];

			for ( int part = 0; part < 3; part++ )
			{
				boss.bodySprites[ part ] = new Sprite( MediaCanvas.findSpriteSheet( sheetId ),
                                            boss.bodyWidth, 
                                            boss.bodyHeight );

				boss.bodySprites[ part ].setVisible( false );
			}
			
			loadingPhase = 56;

			sheetId = bossList.readShort();

			boss.hurtWidth = bossList.readShort();
			boss.hurtHeight = bossList.readShort();
			boss.hurtSprites = new Sprite[ 3 ];

			for ( int part = 0; part < 3; part++ )
			{
				boss.hurtSprites[ part ] = new Sprite( MediaCanvas.findSpriteSheet( sheetId ),
                                            boss.hurtWidth, 
                                            boss.hurtHeight );

				boss.hurtSprites[ part ].setVisible( false );
			}

			short shakeAmplitude = bossList.readShort();

			// Pairs per part: even indices hold the offset read from the record, odd indices hold
			// the single shakeAmplitude value. hurtOffsets follows the same layout with cadency,
			// where part << 1 equals part * 2.
			boss.bodyOffsets = new int[ 6 ];
									
			for ( int part = 0; part < 3; part++ )
			{
				boss.bodyOffsets[ part * 2 ] = bossList.readShort();
				boss.bodyOffsets[ part * 2 + 1 ] = shakeAmplitude;
			}

			short cadency = bossList.readShort();
									
			boss.hurtOffsets = new int[ 6 ];
									
			for ( int part = 0; part < 3; part++ )
			{
				boss.hurtOffsets[ part << 1 ] = bossList.readShort();
				boss.hurtOffsets[ ( part << 1 ) + 1 ] = cadency;
			}

			loadingPhase = 62;

			boss.bodyFrames = new int[ 3 ][];
			boss.bodyFrames[ 0 ] = Game.readInts( bossList );
			boss.bodyFrames[ 1 ] = Game.readInts( bossList );
			boss.bodyFrames[ 2 ] = Game.readInts( bossList );
			boss.hurtFrames = new int[ 2 ][];
			boss.hurtFrames[ 0 ] = Game.readInts( bossList );
			boss.hurtFrames[ 1 ] = Game.readInts( bossList );

			boss.rectCount = (byte) bossList.readShort();

			boss.rects = new Rect[ boss.rectCount ];

			for ( int part = 0; part < boss.rectCount; part++ )
			{
				boss.rects[ part ] = new Rect( bossList.readShort(), 
                                                bossList.readShort(), 
												bossList.readShort(), 
												bossList.readShort() );
			}

			boss.y = bossList.readShort();
			boss.state = 0;
			boss.maxSpeed = 450;
			boss.health = 100;
			
			boss.delay = bossList.readShort();
			bossList.close();
			
			// bossCount was used only as an entry index. From here on there is exactly one boss,
			// whatever that index was.
			bossCount = 1;
			bosses = new Boss[ 1 ];
			bosses[ 0 ] = boss;

			loadingPhase = 65;
			
			// Hero
			DataInputStream heroInfo = Game.openEntry( "obj.pak", heroInfoId );

			hero = new Hero( MediaCanvas.findSpriteSheet( heroInfo.readShort() ), 
					heroInfo.readShort(),
					heroInfo.readShort() );

			short bodySheetId = heroInfo.readShort();
			Hero.bodyWidth = heroInfo.readShort();
			Hero.bodyHeight = heroInfo.readShort();

			Hero.bodySprite = new Sprite( MediaCanvas.findSpriteSheet( bodySheetId ), 
								Hero.bodyWidth, Hero.bodyHeight ); 

			// Lives and energy always start at 6. They are not read from the record.
			Hero.lives = 6;
			Hero.energy = 6;
			hero.jumpPower = heroInfo.readShort();
			hero.runSpeed = heroInfo.readShort();
			
			loadingPhase = 73;

			// A flag in the record decides whether hit and death sprites exist. Each one spans its
			// whole sheet.
			if ( heroInfo.readBoolean() )
			{
				SpriteSheet pix = MediaCanvas.findSpriteSheet( heroInfo.readShort() );

				Hero.hitSprite = new Sprite( pix, pix.width, pix.height );

				pix = MediaCanvas.findSpriteSheet( heroInfo.readShort() );

				Hero.deathSprite = new Sprite( pix, pix.width, pix.height );
			}
			else
			{
				Hero.hitSprite = null;
				Hero.deathSprite = null;
			}

			short texId = heroInfo.readShort();
			Hero.shotWidth = heroInfo.readShort();
			Hero.shotHeight = heroInfo.readShort(); 

			Hero.shotSprite = new Sprite( MediaCanvas.findSpriteSheet( texId ), Hero.shotWidth, Hero.shotHeight );
			heroInfo.close();
			
			loadingPhase = 80;

			// Register everything with the camera in drawing order
			camera.append( backLayer );
		
			// Camera order is back layer, creatures, hazards, the boss parts, middle layer, flyers
			// and front layer. Creatures and hazards append their overlay before their sprite,
			// while flyers append it after.
			for ( loopIndex = 0; loopIndex < creatureCount; loopIndex++ )
			{
				camera.append( creatures[ loopIndex ].overlay );
				camera.append( creatures[ loopIndex ].sprite );
			}

			for ( loopIndex = 0; loopIndex < hazardCount; loopIndex++ )
			{
				camera.append( hazards[ loopIndex ].overlay );
				camera.append( hazards[ loopIndex ].sprite );
			}

			for ( loopIndex = 0; loopIndex < bossCount; loopIndex++ )
			{
				for ( int part = 0; part < 3; part++ )
					camera.append( bosses[ loopIndex ].bodySprites[ part ] );
				for ( int part = 0; part < 3; part++ )
					camera.append( bosses[ loopIndex ].hurtSprites[ part ] );
				camera.append( bosses[ loopIndex ].sprite );
			}
								
			camera.append( midLayer );
			loadingPhase = 85;

			for ( loopIndex = 0; loopIndex < flyerCount; loopIndex++ )
			{
				camera.append( flyers[ loopIndex ].sprite );
				camera.append( flyers[ loopIndex ].overlay );
			}
			 
			camera.append( frontLayer );
			loadingPhase = 93;
			
			// Entry 1000 holds global settings: one skipped short, 25 shorts for Hero.settings,
			// then bonus and timeLimit. timeLimit is added to logicalTime in resetLevel.
			DataInputStream settingsList = Game.openEntry( "obj.pak", 1000 );

			settingsList.readShort();
			Hero.settings = new int[ 25 ];
			
			for ( loopIndex = 0; loopIndex < 25; loopIndex++ )
				Hero.settings[ loopIndex ] = settingsList.readShort();

			bonus = settingsList.readInt();
			timeLimit = settingsList.readInt();
			settingsList.close();
	  
			loadingPhase = 95;
			loadingPhase = 97;

			// The map width is taken from the back layer's pixel width, and the view is always 128
			// wide.
			mapWidth = backLayer.getWidth();
			
			viewSize = 128;
			
			maxScrollX = mapWidth - 128;
			
			// For example, with mapWidth 512 and a middle layer 320 wide, maxScrollX is 384,
			// midRange 193 and midRatio (193 << 16) / 384 = 32938, so full scroll puts the middle
			// layer at 192. maxScrollX must not be zero.
			midRange = mapWidth - midLayer.getWidth() + 1;
			
			// The minus and plus bind tighter than >>, so this is (mapWidth - frontWidth + midRange)
			// / 2.
			centerY = mapWidth - frontLayer.getWidth() + midRange >> 1;
			
			// Parallax ratios in 16.16 fixed point
			midRatio = ( midRange << 16 )  / maxScrollX ;		
			ratioY = ( centerY << 16)  / maxScrollX ;

			// The ratios above use the signed values. A negative value, as on a map narrower than
			// the view, is then replaced by half its magnitude. For example, -64 becomes 32.
			if ( maxScrollX < 0 )	maxScrollX = -maxScrollX / 2;
			if ( midRange < 0 )		midRange   = -midRange   / 2;
			if ( centerY < 0 )		centerY    = -centerY    / 2;

			// Free unnecessary resources
			Game.closePak( "lev.pak" );
			// Both paks are closed only after every entry above has been read.
			Game.closePak( "obj.pak" );

			// Ends the level branch in gameplay with fresh stats and timers.
			resetLevel();

			return;
		}

		busy = false;

		if ( backdrop == null )
			backdrop = Image.createImage( "/sp1.png" );

		// /mn.bin holds seven ints for colours and the help size, three font ints, the default
		// names, seven menu records and three strings.
		DataInputStream dis = new DataInputStream( Game.midlet.getClass().getResourceAsStream( "/mn.bin" ) );
		
		int foreColor = dis.readInt();
		int borderColor = dis.readInt();
		int shadowColor = dis.readInt();
		int selectColor = dis.readInt();
		int backColor = dis.readInt();
		int menuWidth = dis.readInt();
		int menuHeight = dis.readInt();
		
		int face = dis.readInt();
		int style = dis.readInt();
		int size = dis.readInt();
		Font font = Font.getFont( face, style, size );
	
		// With no saved table, the names come from the file and the scores are generated from the
		// bottom slot up. Slot 3 is GameObject.random(100), and each higher slot adds
		// GameObject.random(50) to the one below.
		if ( scoreNames == null )
		{
			scoreNames = Game.readStrings( dis );
				
			scores = new int[ 4 ];

			// Generate default high scores
			for ( loopIndex = 3; loopIndex >= 0; loopIndex-- )
				if ( loopIndex == 3 )
					scores[ loopIndex ] = GameObject.random( 100 );
				else
					scores[ loopIndex ] = scores[ loopIndex + 1 ] + GameObject.random( 50 );
		}
		else
		{		
			// The default names are still read and discarded, to keep the stream aligned with the
			// menu records.
			Game.readStrings( dis );
		}
		
		loadingPhase = 35;

		menus = new Menu[ MAX_MENUS ];

		for ( int i = 0; i < MAX_MENUS; i++ )
		{
			// Every menu record is a string list followed by two ints, which are read in argument
			// order. Menus other than main and level selection take their title from the main menu
			// item with the same index, shifted by one in compact mode.
			String[] text = Game.readStrings( dis );

			if ( i == MENU_SELECT_LEVEL )
				loopIndex = 0;

			menus[ i ] = new Menu( dis.readInt(), 
                    i == MENU_SELECT_LEVEL ? text.length - 1 : text.length, 
                    i != 0 && i != MENU_SELECT_LEVEL ? menus[ 0 ].items[ compactMenu ? i + 1 : i ] : "",
                    dis.readInt(),
					font, foreColor, backColor, borderColor, shadowColor );

			// Records of type 5 carry three more fields: a position and an icon sprite of three
			// shorts.
			if ( menus[ i ].type == 5 )
			{
				menus[ i ].left = dis.readShort();
				menus[ i ].top = dis.readShort();

				menus[ i ].icon = new Sprite( MediaCanvas.findSpriteSheet( dis.readShort() ), dis.readShort(), dis.readShort() );
			}
			
			menus[ i ].highlightColor = selectColor;
			
			int idx = 0;
					
			if ( i == MENU_SELECT_LEVEL )
			{
				menus[ MENU_SELECT_LEVEL ].title = text[ idx++ ];
			}
			
			while ( idx < text.length )
				menus[ i ].addItem( text[ idx++ ] );

			menus[ i ].build();

			menus[ i ].listener = Game.listener;
		}

		menuIndex = MENU_MAIN;

		// The level menu's sprite comes from sheet id 100, at 56 by 40.
		menus[ MENU_SELECT_LEVEL ].sprite = new Sprite( MediaCanvas.findSpriteSheet( (short) 100 ), 56, 40 );
		
		// titleText is the title that the level branch later gives the name-entry menu.
		titleText = dis.readUTF();
		subtitle = dis.readUTF();
		footerText = dis.readUTF();
		dis.close();

		loadingPhase = 80;

		menus[ MENU_HELP ].width = menuWidth; 
		menus[ MENU_HELP ].height = menuHeight;
		menus[ MENU_HELP ].height = menuHeight - 12;

		// Set initial sound/vibration values
		menus[ MENU_SOUND ].checked[ 0 ] = musicOn;
		// The checkboxes start from the loaded or default flags, in the order commandAction reads
		// them back.
		menus[ MENU_SOUND ].checked[ 1 ] = soundsOn;

		if ( menus[ MENU_SOUND ].checked.length == 3 ) 
			menus[ MENU_SOUND ].checked[ 2 ] = vibration;

		// Populate the high score list
		menus[ MENU_HIGH_SCORES ].setFlags( Menu.FLAG_CENTER );

		// Only entries with a positive score are listed.
		numScores = (byte) scoreNames.length;
				
		for ( int i = 0; i < numScores; i++ )
		{
			if ( scores[ i ] > 0 )
			{
				menus[ MENU_HIGH_SCORES ].addItem( scoreNames[ i ] + " - " + scores[ i ] );
			}
		}

		menus[ MENU_HIGH_SCORES ].build();

		loadingPhase = 90;

		// During the splash the state is left alone, so the remaining splashes still show.
		// Otherwise the menus appear.
		STATE = STATE != STATE_SPLASH ? STATE_IN_MENUS : STATE;
			
		menuIndex = MENU_MAIN;
	}
	
	static void tick()
	{
	}

	/**
	 * Clears first and then sets, so a bit present in both masks ends up set. For example,
	 * pressedKeys 6 with set 1 and clear 2 gives (6 & ~2) | 1 = 5.
	 */
	static void setKeys( int setKeys, int clearKeys )
	{
		pressedKeys = ( pressedKeys & ~clearKeys ) | setKeys;
	}

	static void loadPak( String name )
		throws Exception
	{
		// The name is resolved as a resource from the root of the application's classpath.
		name = '/' + name;
		DataInputStream dis = new DataInputStream( Game.midlet.getClass().getResourceAsStream( name ) );

		// The header is a count followed by one (id, length, offset) triple of ints per sheet. The
		// sheet data is then read sequentially, in table order.
		int NUM_SPRITES = dis.readInt();

		short[] sheetIds = new short[ NUM_SPRITES ];
		int[] offs  = new int[ NUM_SPRITES ];
		int[] lens  = new int[ NUM_SPRITES ];

		for ( int i = 0; i < NUM_SPRITES; i++ )
		{
			sheetIds[ i ] = (short) dis.readInt();
			lens[ i ]  = dis.readInt();
			offs[ i ] = dis.readInt();
		}

		// Replaces the global id and sheet tables. Index i of ids matches index i of spriteSheets.
		MediaCanvas.ids = new short[ sheetIds.length ];
		MediaCanvas.spriteSheets  = new SpriteSheet[ sheetIds.length ];

		for ( int i = 0; i < NUM_SPRITES; i++ )
		{
			MediaCanvas.ids[ i ]  = sheetIds[ i ];
			MediaCanvas.spriteSheets[ i ] = MediaCanvas.readSpriteSheet( sheetIds[ i ], dis );
		}
		dis.close();
	}

	static void saveConfig()
	{
		try
		{
			// Generate in-memory data block
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
			// Writes the same layout that loadConfig reads. With null or short tables, the
			// exception is caught and nothing is saved.
			DataOutputStream dos = new DataOutputStream( baos );

			dos.writeBoolean( soundsOn );
			dos.writeBoolean( vibration );
			dos.writeBoolean( musicOn );
			
			for ( int i = 0; i < 4; i++ )
			{
				dos.writeUTF( scoreNames[ i ] );
				dos.writeInt( scores[ i ] );
			}

			Game.saveRecord( "divcfg", baos );
		}
		catch ( Exception e )
		{}
	}

	static void init2
		() throws Exception
	{
	}
	
	/**
	 * Starts a level at stage 0 with zeroed stats and score and the hero centred on the map. STATE
	 * switches to gameplay.
	 */
	static void resetLevel()
	{		
		multiplePress = 1;

		STATE = STATE_GAMEPLAY;
		
		// Prepare all internal data
		for ( int i = 0; i < 16; i++ )
			stats[ i ] = 0;

		Hero.score = 0;
		
		stage = 0;

		// Reset hero position
		hero.x = mapWidth >> 1;
		// drawThisFrame makes the first gameplay frame compute the scroll position.
		hero.y = viewSize >> 1;
		drawThisFrame = true;
		
		switch ( mode )	
		{
			case GAME_MODE_TIME:
				levelEnd = MediaCanvas.logicalTime + timeLimit;
				break;
			
			case GAME_MODE_COINS:
				// In coin mode, the target comes from the bonus value in the settings entry.
				Hero.goal = bonus;
				break;

			default:
				break;
		}

		// levelStart marks the start and levelEnd the deadline, timeLimit milliseconds later.
		levelStart = MediaCanvas.logicalTime;
		levelEnd = MediaCanvas.logicalTime + timeLimit;
	}

	/**
	 * Times under an hour print as mm:ss, for example 75000 ms gives "01:15". Longer times print
	 * as h:mm:ss, for example 3725000 ms gives 62 minutes, which becomes "1:02:05".
	 */
	static String formatTime( long tm )
	{
		String str;
		int seconds = (int) ( tm / 1000 );
		int minutes = seconds / 60;

		seconds %= 60;

		if ( minutes < 60 )
		{
			str = new StringBuffer()
				.append( minutes < 10 ? "0" : "" )
				.append( minutes )
				.append( ":" )
				.append( seconds < 10 ? "0" : "" )
				.append( seconds )
				.toString();
		}
		else
		{
			int hours = minutes / 60;

			minutes %= 60;

			str = new StringBuffer()
					.append( hours )
					.append( ":" )
					.append( minutes < 10 ? "0" : "" )
					.append( minutes )
					.append( ":" )
					.append( seconds < 10 ? "0" : "" )
					.append( seconds )
					.toString();
		}
		
		return str;
	}

	/**
	 * With loadingLevel set, only the backdrop is dropped. Otherwise the hero, camera, object
	 * arrays and sounds are released, with loadingPhase marking progress. Both paths request
	 * garbage collection, pause 200 ms and end at loadingPhase 33.
	 */
	static void releaseResources()
		throws Exception
	{	
		if ( loadingLevel )
		{
			backdrop = null;
		}
		else
		{
			try
			{		
				// If hero or camera is null, the exception is caught below, and the later arrays
				// and sounds keep their values.
				hero.release(); hero = null;
				camera.release(); camera = null;
				
				loadingPhase = 10;
						
				// Release flyers
				if ( flyers != null )
				{
					for ( int i = 0; i < flyers.length; i++ )
					{
						flyers[ i ].release();
				
						flyers[ i ] = null;
					}
					
					flyers = null;
				}
				
				loadingPhase = 20;
				
				if ( bosses != null )
				{
					for ( int i = 0; i < bosses.length; i++ )
					{
						bosses[ i ].release();
				
						bosses[ i ] = null;
					}
					
					bosses = null;
				}

				loadingPhase = 30;

				// Release creatures
				if ( creatures != null )
				{
					for ( int i = 0; i < creatures.length; i++ )
					{
						creatures[ i ].release();
				
						creatures[ i ] = null;
					}
					
					creatures = null;
				}

				loadingPhase = 40;

				// Release hazards
				if ( hazards != null )
				{
					for ( int i = 0; i < hazards.length; i++ )
					{
						hazards[ i ].release();
				
						hazards[ i ] = null;
					}
					
					hazards = null;
				}
			
				// Release sounds
				if ( shotSound != null )
				{
					shotSound.close(); shotSound = null;
				}

				if ( rechargeSound != null )
				{
					rechargeSound.close(); rechargeSound = null;
				}

				if ( soundC != null )
				{
					soundC.close(); soundC = null;
				}

				if ( soundD != null )
				{
					soundD.close(); soundD = null;
				}

				if ( soundE != null )
				{
					soundE.close(); soundE = null;
				}
				
				loadingPhase = 50;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
			
		// Allow GC
		System.gc();
		
		// Gives the collector time to run before the caller continues loading.
		Thread.sleep( 200 );

		loadingPhase = 33;
	}

	static void setTimings( short[] newTimings )
	{
	}
}
