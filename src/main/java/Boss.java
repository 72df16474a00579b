/**
 * The boss: a core that paces the far end of the map, three body parts under it that sway by
 * the shake amplitude, and three emitters that fire at the hero by the cadency. Body offsets
 * place the parts across, hurt offsets place the emitters down.
 */
public class Boss extends GameObject
{
	int bodyWidth;
	int bodyHeight;
	Sprite[] bodySprites;
	int hurtWidth;
	int hurtHeight;
	Sprite[] hurtSprites;
	int[] bodyOffsets;
	int[] hurtOffsets;
	int[][] bodyFrames;
	int[][] hurtFrames;
	// When each emitter last fired, and where its shot is heading
	long[] fireTimes = new long[ 3 ];
	int[] shotDirections = new int[ 3 ];
	int[] shotPositions = new int[ 3 ];

	Boss( SpriteSheet sheet, short frameWidth, short frameHeight )
	{
		super( sheet, frameWidth, frameHeight );
	}

	void release()
	{
		super.release();
		bodySprites = null;
		hurtSprites = null;
		bodyFrames = null;
		hurtFrames = null;
	}

	// Only a share of the damage gets through its armour; every hit counts
	void damage( int amount )
	{
		GameScreen.stats[ 9 ]++;
		super.damage( amount * Hero.settings[ Hero.BOSS_WEAKNESS ] / 100 );
	}

	void showParts( boolean visible )
	{
		sprite.setVisible( visible );
		for ( int part = 0; part < 3; part++ )
		{
			bodySprites[ part ].setVisible( visible );
			hurtSprites[ part ].setVisible( false );
		}
	}

	void updateBoss()
	{
		long now = MediaCanvas.logicalTime;
		if ( state == STATE_ASLEEP )
		{
			if ( now < nextTime )
				return;
			spawn( 10, Hero.settings[ Hero.BOSS_POINTS ] );
			x = GameScreen.mapWidth - frameWidth;
			preciseX = x * 1000;
			direction = -1;
			showParts( true );
		}
		if ( state == STATE_DYING )
		{
			showParts( false );
			state = STATE_ASLEEP;
			nextTime = now + Hero.settings[ Hero.BOSS_RETURN_TIME ];
			return;
		}

		// Paces the last view's width of the map
		int elapsed = (int) Math.min( now - lastTime, 50 );
		move( maxSpeed / 2 );
		if ( x < GameScreen.mapWidth - 128 || x > GameScreen.mapWidth - frameWidth )
			direction = -direction;

		Hero hero = GameScreen.hero;
		boolean inView = x < GameScreen.scrollPos + 128;
		for ( int part = 0; part < 3; part++ )
		{
			// Sways one way and the other, each part against the next
			int shake = ( ( now / 200 + part ) & 1 ) == 0 ? bodyOffsets[ part * 2 + 1 ] : -bodyOffsets[ part * 2 + 1 ];
			bodySprites[ part ].setFrame( frameOf( bodyFrames[ part ] ) );
			bodySprites[ part ].setPosition( x + bodyOffsets[ part * 2 ] + shake, y + frameHeight + part * bodyHeight );

			Sprite shot = hurtSprites[ part ];
			if ( shot.visible )
			{
				// Twice its speed, in thousandths of a pixel
				shotPositions[ part ] += shotDirections[ part ] * maxSpeed * elapsed / 5;
				shot.x = shotPositions[ part ] / 1000;
				int[] frames = hurtFrames[ shotDirections[ part ] > 0 ? 1 : 0 ];
				shot.setFrame( frames[ (int) ( now / FRAME_TIME % frames.length ) ] );
				if ( shot.overlaps( hero.x, hero.y, hero.frameWidth, hero.height() ) )
				{
					shot.setVisible( false );
					hero.hurt();
				}
				else if ( shot.x + hurtWidth < GameScreen.scrollPos || shot.x > GameScreen.scrollPos + 128 )
				{
					shot.setVisible( false );
				}
			}
			// The emitters take turns, a third of the cadency apart
			else if ( inView && now - fireTimes[ part ] > hurtOffsets[ part * 2 + 1 ] + part * hurtOffsets[ part * 2 + 1 ] / 3 )
			{
				fireTimes[ part ] = now;
				shotDirections[ part ] = hero.x < x ? -1 : 1;
				shot.setPosition( x + frameWidth / 2, y + hurtOffsets[ part * 2 ] );
				shotPositions[ part ] = shot.x * 1000;
				shot.setVisible( true );
			}
		}
		collide( 0 );
	}
}
