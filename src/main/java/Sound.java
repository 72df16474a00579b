/**
 * One of MediaCanvas' clips played as an effect, when the sounds option is on.
 */
public class Sound
{
	int index;

	Sound( int index )
	{
		this.index = index;
	}

	void play()
	{
		if ( GameScreen.soundsOnly )
			MediaCanvas.playSound( index );
	}

	void close()
	{
		MediaCanvas.stopSound( index );
	}
}
