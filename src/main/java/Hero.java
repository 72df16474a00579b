/*
 * Runs the player for each frame and paints him with the status line; the static fields (score,
 * lives, energy, goal, keys, settings and the shared sprites) are read and changed by the enemies,
 * menus and screen as well. update() in turn brings him back after a death, moves him across,
 * applies jumps and gravity until he lands on the ground from groundAt, flies the shot and ends
 * the level. The enemies call hurt() on contact; attack() and altAttack() start the shot and the
 * blast.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The player: walks, runs after a quick double press, jumps, shoots and blasts, is hurt and
 * dies; paints himself, his shot and the status line. His body stands on his legs (sprite); the
 * ground is the mid layer's. Speeds are pixels a second, kept to thousandths of a pixel.
 */
public class Hero
{
	// What each of the settings entry's values is for
	static final int WALK_SPEED = 0;
	static final int GRAVITY = 1;
	static final int SHOT_SPEED = 2;
	static final int SHOT_RANGE = 3;
	static final int SHOT_DAMAGE = 4;
	static final int HURT_TIME = 5;
	static final int DEATH_TIME = 6;
	static final int BLAST_RADIUS = 7;
	static final int BLAST_DAMAGE = 8;
	static final int RECHARGE_TIME = 9;
	static final int FLYER_POINTS = 10;
	static final int CREATURE_POINTS = 11;
	static final int BOSS_POINTS = 12;
	static final int BOSS_RETURN_TIME = 13;
	static final int BOSS_WEAKNESS = 14;
	static final int FLYER_SPEED = 15;

	static short cameraMode;
	static int score;
	static int[] settings;
	static int lives;
	static int energy;
	static int goal;
	static int bodyWidth;
	static int bodyHeight;
	static Sprite bodySprite;
	static Sprite hitSprite;
	static Sprite deathSprite;
	static int shotWidth;
	static int shotHeight;
	static Sprite shotSprite;
	static int keys;
	static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	Sprite sprite;
	int frameWidth;
	int frameHeight;
	int x;
	int y;
	int jumpPower;
	int runSpeed;
	// 1 facing right, -1 left
	int facing = 1;
	boolean onGround;
	// Thousandths of a pixel left over, and the fall speed in thousandths of a pixel a second
	int restX;
	int restY;
	int velocityY;
	int shotRest;
	int shotDirection;
	int shotStartX;
	long lastTime;
	long hurtUntil;
	long deadUntil;
	long rechargeUntil;

	Hero( SpriteSheet sheet, short frameWidth, short frameHeight )
	{
		sprite = new Sprite( sheet, frameWidth, frameHeight );
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		keys = 0;
		GameScreen.shotSound = new Sound( 1 );
		GameScreen.rechargeSound = new Sound( 3 );
	}

	static void updateKeys( int set, int clear )
	{
		// Clear runs before set, so a bit named in both ends up held.
		keys = ( keys & ~clear ) | set;
	}

	int height()
	{
		return bodyHeight + frameHeight;
	}

	// The top of the mid layer's ground under x of the world
	static int groundAt( int x )
	{
		// The cursor holds x inside the map, so points past either end of the layer take the
		// ground of its edge column.
		return GameScreen.midLayer.y + GameScreen.mapCursor.moveTo( x - GameScreen.midLayer.x );
	}

	void update()
	{
		long now = MediaCanvas.logicalTime;
		// A pause or a slow frame counts as 50 ms at most.
		int elapsed = (int) Math.min( now - lastTime, 50 );
		// A new hero has no shot in flight
		if ( lastTime == 0 )
			shotSprite.setVisible( false );
		lastTime = now;

		if ( deadUntil != 0 )
		{
			if ( now < deadUntil )
				return;
			deadUntil = 0;
			if ( lives <= 0 )
			{
				end();
				return;
			}
			// He comes back with full energy, briefly unhurtable, and drops from the top of the
			// screen.
			energy = 6;
			hurtUntil = now + settings[ HURT_TIME ];
			y = 0;
		}

		int speed = GameScreen.multiplePress > 1 ? runSpeed : settings[ WALK_SPEED ];
		if ( ( keys & GameScreen.KEY_LEFT ) != 0 )
			facing = -1;
		else if ( ( keys & GameScreen.KEY_RIGHT ) != 0 )
			facing = 1;
		else
			speed = 0;
		// speed times milliseconds gives thousandths of a pixel: 40 px/s for 30 ms adds 1200,
		// moving him 1 pixel and keeping 200.
		restX += facing * speed * elapsed;
		int oldX = x;
		x = Math.max( 0, Math.min( x + restX / 1000, GameScreen.mapWidth - frameWidth ) );
		restX %= 1000;
		if ( x != oldX )
			GameScreen.drawThisFrame = true;

		if ( onGround && ( keys & GameScreen.KEY_UP ) != 0 )
		{
			// Velocity is kept in thousandths so gravity, added per millisecond, can be small: a
			// jump power of 100 moving for 20 ms lifts him 2 pixels.
			velocityY = -jumpPower * 1000;
			GameScreen.stats[ 2 ]++;
		}
		velocityY += settings[ GRAVITY ] * elapsed;
		// The division by 1000 comes first, so any part of a pixel per second in the velocity is
		// dropped.
		restY += velocityY / 1000 * elapsed;
		y += restY / 1000;
		restY %= 1000;
		int ground = groundAt( x + frameWidth / 2 ) - height();
		// He lands only while falling or still, so the frame that starts a jump is not pulled back
		// to the ground.
		onGround = y >= ground && velocityY >= 0;
		if ( onGround )
		{
			y = ground;
			velocityY = 0;
			restY = 0;
		}

		if ( shotSprite.visible )
		{
			shotRest += shotDirection * settings[ SHOT_SPEED ] * elapsed;
			shotSprite.x += shotRest / 1000;
			shotRest %= 1000;
			// The shot vanishes once it is more than the range in pixels from where it started.
			if ( Math.abs( shotSprite.x - shotStartX ) > settings[ SHOT_RANGE ] )
				shotSprite.setVisible( false );
		}

		// Zero means the blast is ready; the sound plays once, when the recharge ends.
		if ( rechargeUntil != 0 && now >= rechargeUntil )
		{
			rechargeUntil = 0;
			GameScreen.rechargeSound.play();
		}

		if ( now >= GameScreen.levelEnd || ( GameScreen.mode == GameScreen.GAME_MODE_COINS && goal <= 0 ) )
			end();
	}

	// Ends the level: the info screen shows what the play counted
	static void end()
	{
		// Ending early stops the clock at now, so no time left is shown.
		if ( GameScreen.levelEnd > MediaCanvas.logicalTime )
			GameScreen.levelEnd = MediaCanvas.logicalTime;
		GameScreen.stats[ 14 ] = GameScreen.stage;
		GameScreen.infoMenu.selected = 0;
		GameScreen.STATE = GameScreen.STATE_IN_MENU_INFO;
		GameScreen.buildInfoScreen();
		GameScreen.refreshMenu();
	}

	void hurt()
	{
		long now = MediaCanvas.logicalTime;
		// After a hit he cannot be hurt again until hurtUntil, nor while dead.
		if ( deadUntil != 0 || now < hurtUntil )
			return;

		energy--;
		GameScreen.stats[ 5 ]++;
		hurtUntil = now + settings[ HURT_TIME ];
		if ( GameScreen.vibration )
			Display.getDisplay( Game.midlet ).vibrate( 200 );
		// Losing the last energy costs a life; update then waits until deadUntil before bringing
		// him back or ending the game.
		if ( energy <= 0 )
		{
			lives--;
			GameScreen.stats[ 11 ]++;
			deadUntil = now + settings[ DEATH_TIME ];
		}
	}

	void attack()
	{
		// Only one shot flies at a time; it becomes free again when it leaves its range or strikes
		// an enemy.
		if ( deadUntil != 0 || shotSprite.visible )
			return;

		shotDirection = facing;
		shotRest = 0;
		// The shot starts just past his front edge, at half his height, in world coordinates.
		shotSprite.setPosition( facing > 0 ? x + frameWidth : x - shotWidth, y + height() / 2 );
		shotStartX = shotSprite.x;
		shotSprite.setVisible( true );
		GameScreen.stats[ 3 ]++;
		GameScreen.shotSound.play();
	}

	// A blast that strikes every enemy near him, then has to recharge
	void altAttack()
	{
		if ( deadUntil != 0 || rechargeUntil != 0 )
			return;

		rechargeUntil = MediaCanvas.logicalTime + settings[ RECHARGE_TIME ];
		GameScreen.stats[ 4 ]++;
		blast( GameScreen.flyers );
		blast( GameScreen.creatures );
		blast( GameScreen.hazards );
		blast( GameScreen.bosses );
	}

	void blast( GameObject[] objects )
	{
		// Absent enemy groups are skipped; only moving enemies whose x lies within the radius of
		// his x are struck.
		for ( int i = 0; objects != null && i < objects.length; i++ )
			if ( objects[ i ].state == GameObject.STATE_MOVING
				&& Math.abs( objects[ i ].x - x ) < settings[ BLAST_RADIUS ] )
				objects[ i ].damage( settings[ BLAST_DAMAGE ] );
	}

	void paint( Graphics g )
	{
		long now = MediaCanvas.logicalTime;
		// Body, legs and effects are placed in screen coordinates, but the shot stays in world
		// ones and is painted with the scroll taken off.
		int screenX = x - GameScreen.scrollPos;
		if ( deadUntil != 0 )
		{
			if ( deathSprite != null )
			{
				deathSprite.setPosition( screenX, y );
				deathSprite.paint( g, 0, 0 );
			}
		}
		else
		{
			// Frames facing left are the mirrored ones
			bodySprite.setFrame( facing > 0 ? 0 : bodySprite.sheet.width / bodyWidth );
			bodySprite.setPosition( screenX + ( frameWidth - bodyWidth ) / 2, y );
			bodySprite.paint( g, 0, 0 );

			int columns = sprite.sheet.width / frameWidth;
			// The legs step through the sheet's columns only while left or right is held: at 700
			// ms with 4 columns, 700 / 150 = 4, and 4 % 4 gives frame 0.
			int step = ( keys & ( GameScreen.KEY_LEFT | GameScreen.KEY_RIGHT ) ) != 0
				? (int) ( now / GameObject.FRAME_TIME % columns ) : 0;
			sprite.setFrame( step + ( facing > 0 ? 0 : columns ) );
			sprite.setPosition( screenX, y + bodyHeight );
			sprite.paint( g, 0, 0 );

			if ( hitSprite != null && now < hurtUntil )
			{
				hitSprite.setPosition( screenX + ( frameWidth - hitSprite.frameWidth ) / 2, y );
				hitSprite.paint( g, 0, 0 );
			}
		}
		shotSprite.paint( g, -GameScreen.scrollPos, 0 );

		// Score, lives and energy, then the time left or the coins to go
		String[] labels = GameScreen.statsInfo;
		g.setFont( font );
		g.setColor( 0xFFFFFF );
		g.drawString( labels[ 0 ] + score, 2, 0, Graphics.TOP | Graphics.LEFT );
		g.drawString( labels[ 1 ] + lives + " " + labels[ 2 ] + energy, 126, 0, Graphics.TOP | Graphics.RIGHT );
		g.drawString( GameScreen.mode == GameScreen.GAME_MODE_COINS ? labels[ 4 ] + goal
			: labels[ 3 ] + GameScreen.formatTime( Math.max( 0, GameScreen.levelEnd - now ) ),
			2, font.getHeight(), Graphics.TOP | Graphics.LEFT );
	}

	void release()
	{
		sprite = null;
		bodySprite = null;
		hitSprite = null;
		deathSprite = null;
		shotSprite = null;
	}
}
