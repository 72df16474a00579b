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
		if ( GameScreen.soundsOn )
			MediaCanvas.playSound( index );
	}

	void close()
	{
		MediaCanvas.stopSound( index );
	}
}
