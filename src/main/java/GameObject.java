import java.util.Random;

/**
 * A flyer, creature or hazard. It sleeps until nextTime, enters at an edge of the view, moves
 * and animates by its frame lists, hurts the hero on contact and falls to his attacks for its
 * value. Speeds are tenths of a pixel a second; x is kept in thousandths of a pixel as well.
 */
public class GameObject
{
	static final int STATE_ASLEEP = 0;
	static final int STATE_MOVING = 1;
	static final int STATE_DYING = 2;

	// How long each frame of an animation shows, in milliseconds
	static final int FRAME_TIME = 150;

	static Random generator = new Random();

	Sprite sprite;
	int frameWidth;
	int frameHeight;
	Sprite overlay;
	int overlayWidth;
	int overlayHeight;
	int overlayX;
	int overlayY;
	int[][] moveFrames;
	int[][] dieFrames;
	int maxSpeed;
	int health;
	byte rectCount;
	Rect[] rects;
	int delay;
	int value;
	int state;
	int x;
	int y;
	long nextTime;
	// 1 heading right, -1 left
	int direction;
	// The move sequence in use
	int sequence;
	long startTime;
	long lastTime;
	int preciseX;
	// The stats entry that counts its falls
	int statIndex;

	GameObject( SpriteSheet sheet, short frameWidth, short frameHeight )
	{
		sprite = new Sprite( sheet, frameWidth, frameHeight );
		sprite.setVisible( false );
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	// A number from 0 to n - 1
	static int random( int n )
	{
		return ( generator.nextInt() >>> 1 ) % n;
	}

	GameObject copy()
	{
		GameObject o = new GameObject( sprite.sheet, (short) frameWidth, (short) frameHeight );
		o.overlay = new Sprite( overlay.sheet, overlayWidth, overlayHeight );
		o.overlay.setVisible( false );
		o.overlayWidth = overlayWidth;
		o.overlayHeight = overlayHeight;
		o.overlayX = overlayX;
		o.overlayY = overlayY;
		o.moveFrames = moveFrames;
		o.dieFrames = dieFrames;
		o.maxSpeed = maxSpeed;
		o.health = health;
		o.rectCount = rectCount;
		o.rects = rects;
		o.delay = delay;
		o.value = value;
		o.state = state;
		o.y = y;
		o.nextTime = nextTime;
		return o;
	}

	void release()
	{
		sprite = null;
		overlay = null;
		moveFrames = null;
		dieFrames = null;
		rects = null;
	}

	// Enters at the edge of the view, heading across it
	void spawn( int statIndex, int points )
	{
		direction = random( 2 ) == 0 ? 1 : -1;
		x = direction > 0 ? GameScreen.scrollPos - frameWidth : GameScreen.scrollPos + 128;
		preciseX = x * 1000;
		health = 100;
		state = STATE_MOVING;
		startTime = lastTime = MediaCanvas.logicalTime;
		this.statIndex = statIndex;
		value = points;
		sprite.setVisible( true );
		GameScreen.stats[ 12 ]++;
	}

	void move( int speed )
	{
		long now = MediaCanvas.logicalTime;
		// A pause or a slow frame moves it no more than 50 ms would
		preciseX += direction * speed * (int) Math.min( now - lastTime, 50 ) / 10;
		lastTime = now;
		x = preciseX / 1000;
	}

	// The frame of an animation that has run since startTime
	int frameOf( int[] frames )
	{
		return frames[ (int) ( ( MediaCanvas.logicalTime - startTime ) / FRAME_TIME ) % frames.length ];
	}

	void sleep()
	{
		state = STATE_ASLEEP;
		sprite.setVisible( false );
		overlay.setVisible( false );
		nextTime = MediaCanvas.logicalTime + random( delay );
	}

	// Plays the fall, then sleeps; true while falling
	boolean dying( int[] frames )
	{
		if ( state != STATE_DYING )
			return false;
		if ( MediaCanvas.logicalTime - startTime >= frames.length * FRAME_TIME )
			sleep();
		else
			sprite.setFrame( frameOf( frames ) );
		return true;
	}

	// True when one of its rects overlaps the given box
	boolean touches( int bx, int by, int bw, int bh )
	{
		for ( int i = 0; i < rectCount; i++ )
			if ( rects[ i ].overlaps( x, y, bx, by, bw, bh ) )
				return true;
		return false;
	}

	// Shows the frame where it is, hurts the hero on contact and falls to his shot
	void collide( int frame )
	{
		sprite.setFrame( frame );
		sprite.setPosition( x, y );

		Hero hero = GameScreen.hero;
		if ( touches( hero.x, hero.y, hero.frameWidth, hero.height() ) )
			hero.hurt();

		Sprite shot = Hero.shotSprite;
		if ( shot.visible && touches( shot.x, shot.y, shot.frameWidth, shot.frameHeight ) )
		{
			shot.setVisible( false );
			damage( Hero.settings[ Hero.SHOT_DAMAGE ] );
		}
	}

	// Sleeps once it has crossed the view
	void leaveView()
	{
		if ( direction > 0 ? x > GameScreen.scrollPos + 128 : x + frameWidth < GameScreen.scrollPos )
			sleep();
	}

	void damage( int amount )
	{
		health -= amount;
		if ( health > 0 || state != STATE_MOVING )
			return;

		state = STATE_DYING;
		startTime = MediaCanvas.logicalTime;
		Hero.score += value;
		Hero.goal--;
		GameScreen.stats[ statIndex ]++;
		GameScreen.stats[ 13 ]++;
		GameScreen.stats[ 15 ]++;
		if ( overlay != null )
		{
			overlay.setPosition( x + overlayX, y + overlayY );
			overlay.setVisible( true );
		}
	}

	// Flies across the view at the settings' speed and a height picked when it enters, a
	// sequence for each direction
	void updateFlyer()
	{
		if ( state == STATE_ASLEEP )
		{
			if ( MediaCanvas.logicalTime < nextTime )
				return;
			spawn( 6, Hero.settings[ Hero.FLYER_POINTS ] );
			y = 16 + random( 48 );
		}
		sequence = ( direction > 0 ? 1 : 0 ) % moveFrames.length;
		if ( dying( dieFrames[ sequence % dieFrames.length ] ) )
			return;
		move( Hero.settings[ Hero.FLYER_SPEED ] );
		collide( frameOf( moveFrames[ sequence ] ) );
		leaveView();
	}

	// Walks on the ground towards the hero, at half its speed
	void updateCreature()
	{
		if ( state == STATE_ASLEEP )
		{
			if ( MediaCanvas.logicalTime < nextTime )
				return;
			spawn( 7, Hero.settings[ Hero.CREATURE_POINTS ] );
		}
		if ( dying( dieFrames[ 0 ] ) )
			return;
		direction = GameScreen.hero.x < x ? -1 : 1;
		move( maxSpeed / 2 );
		y = Hero.groundAt( x + frameWidth / 2 ) - frameHeight;
		collide( frameOf( moveFrames[ 0 ] ) );
	}

	// Crosses the view in its lane, one of its sequences, the mirrored half heading right
	void updateHazard()
	{
		if ( state == STATE_ASLEEP )
		{
			if ( MediaCanvas.logicalTime < nextTime )
				return;
			spawn( 8, value );
			int parts = moveFrames.length / 2;
			sequence = random( parts ) + ( direction > 0 ? parts : 0 );
		}
		if ( dying( dieFrames[ 0 ] ) )
			return;
		move( maxSpeed );
		collide( frameOf( moveFrames[ sequence ] ) );
		leaveView();
	}
}
