// Stand-in for the handset's sound chip (com.samsung.util.AudioClip), which no registry serves.
// It plays nothing: it keeps whether the clip plays and prints a line when it starts or stops,
// so a run shows the music and the effects.
package com.samsung.util;

public class AudioClip
{
	int type;
	byte[] data;
	int offset;
	public int length;
	public boolean playing;

	public AudioClip( int type, byte[] data, int offset, int length )
	{
		this.type = type;
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public void play( int volume, int repeat )
	{
		playing = true;
		System.out.println( "AudioClip: plays " + length + " bytes, volume " + volume );
	}

	public void stop()
	{
		if ( playing )
			System.out.println( "AudioClip: stops " + length + " bytes" );
		playing = false;
	}
}
