import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the screen, loads on a thread behind the splashes or the loading screen,
 * and keeps the record store and pak helpers.
 */
public class Game extends MIDlet implements Runnable
{
	static boolean active;
	static Game midlet;
	static CommandListener listener;
	static GameScreen screen;
	// Pak name to its header: id, length and offset for each entry
	static Hashtable paks = new Hashtable();

	protected void startApp()
	{
		active = true;

		// A resume after pauseApp keeps the running game
		if ( midlet == this )
			return;

		midlet = this;
		try
		{
			screen = new GameScreen();
			listener = screen;
			GameScreen.clearState();

			// The menus load while the splashes run
			GameScreen.loadingLevel = false;
			new Thread( this ).start();

			Display.getDisplay( this ).setCurrent( screen );
			screen.startThread();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	protected void pauseApp()
	{
		active = false;
	}

	protected void destroyApp( boolean unconditional )
	{
		active = false;
		screen.stopThread();
		MediaCanvas.stopSound( GameScreen.SOUND_MUSIC );
		GameScreen.saveConfig();
	}

	static void quit()
	{
		midlet.destroyApp( true );
		midlet.notifyDestroyed();
	}

	/**
	 * Shows the loading screen and loads on a thread: back returns to the menus, otherwise the
	 * chosen level is loaded.
	 */
	static void reload( boolean back )
	{
		GameScreen.loadingLevel = !back;
		GameScreen.loadingPhase = 0;
		GameScreen.STATE = GameScreen.STATE_LOADING_RES;
		new Thread( midlet ).start();
	}

	public void run()
	{
		try
		{
			// At the start there is nothing to release yet
			if ( GameScreen.STATE == GameScreen.STATE_LOADING_RES )
				GameScreen.releaseResources();

			GameScreen.loadAssets();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	static DataInputStream openRecord( String name )
		throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore( name, false );
		byte[] data = rs.getRecord( 1 );
		rs.closeRecordStore();
		return new DataInputStream( new ByteArrayInputStream( data ) );
	}

	static void saveRecord( String name, ByteArrayOutputStream baos )
		throws Exception
	{
		byte[] data = baos.toByteArray();
		RecordStore rs = RecordStore.openRecordStore( name, true );
		if ( rs.getNumRecords() == 0 )
			rs.addRecord( data, 0, data.length );
		else
			rs.setRecord( 1, data, 0, data.length );
		rs.closeRecordStore();
	}

	// A count, then that many strings
	static String[] readStrings( DataInputStream dis )
		throws Exception
	{
		String[] strings = new String[ dis.readShort() ];
		for ( int i = 0; i < strings.length; i++ )
			strings[ i ] = dis.readUTF();
		return strings;
	}

	// A count, then that many ints
	static int[] readInts( DataInputStream dis )
		throws Exception
	{
		int[] values = new int[ dis.readShort() ];
		for ( int i = 0; i < values.length; i++ )
			values[ i ] = dis.readInt();
		return values;
	}

	// Reads a pak's header, the same as gr.pak's: a count, then id, length and offset for each entry
	static void openPak( String name )
		throws Exception
	{
		DataInputStream dis = new DataInputStream( midlet.getClass().getResourceAsStream( '/' + name ) );
		int[] header = new int[ dis.readInt() * 3 ];
		for ( int i = 0; i < header.length; i++ )
			header[ i ] = dis.readInt();
		dis.close();
		paks.put( name, header );
	}

	// A stream at the start of the entry with that id; offsets count from the start of the file
	static DataInputStream openEntry( String name, int id )
		throws Exception
	{
		int[] header = (int[]) paks.get( name );
		int i = 0;
		while ( header[ i ] != id )
			i += 3;

		DataInputStream dis = new DataInputStream( midlet.getClass().getResourceAsStream( '/' + name ) );
		dis.skipBytes( header[ i + 2 ] );
		return dis;
	}

	static void closePak( String name )
	{
		paks.remove( name );
	}
}
