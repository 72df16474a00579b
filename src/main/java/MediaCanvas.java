/*
 * Loads sound clips and packed sprite images for a canvas, and drives a repaint loop on its own
 * thread. The constructor reads each sound resource into memory, and playSound and stopSound keep
 * a single AudioClip at a time. readSpriteSheet turns a stream of stripped image records into
 * Images by having readImage rebuild a complete PNG in the shared imageBuffer; for ids of 1024 and
 * up, flipImage then mirrors that same buffer in place. readImage and flipImage pass their state
 * through static fields, so a flip must directly follow its read. The run loop repaints through
 * paint, which calls the subclass's drawFrame.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MediaCanvas extends Canvas implements Runnable
{
    public Thread loopThread;
    /**
     * Holds the PNG being rebuilt. It starts at 1100 bytes, and readSpriteSheet replaces it with a
     * larger array whenever a record's size exceeds its length.
     */
    static byte[] imageBuffer;
    static byte[] scratch = new byte[1024];
    static byte[][] soundData;
    static int[] soundVolumes;
    static AudioClip currentClip;
    static int[] soundTypes;
    static SpriteSheet[] spriteSheets;
    public static long logicalTime;
    static int byteCount;
    static int dataLength;
    static int mirrorAdler;
    static int mirrorCrc;
    static int height;
    static int writePos;
    static int[] sizes;
    static int width;
    static String[] resourcePaths;
    static short[] ids;

static {
   // resourcePaths, sizes, soundTypes and soundVolumes are parallel arrays indexed by sound
   // number, where sizes gives the exact byte count to read for each path. Entry 2 has path "/"
   // and size 0, and both the loader and playSound skip it.
   imageBuffer = new byte[ 11 * 100 ];
   resourcePaths = new String[] { 
     "/b1.mmf", 
     "/shot.mmf",
     "/",
      
     "/recharge.mmf" 
   };
   sizes = new int[]{
     1836,
     2052,
     0,
     4000 
   };
   soundTypes = new int[]{            
       1,
      1,
      1
       ,1
   };
   soundVolumes = new int[]{
     255, 1, 1, 1
   };
}

    public MediaCanvas(boolean background) {        
        try {
            soundData = new byte[resourcePaths.length][];
            // Any exception, such as a missing resource making getResourceAsStream return null,
            // leaves the current and all lower indices unloaded, because the catch is outside the
            // loop. A single read call may also fill less than the whole array.
            for (int i = resourcePaths.length; --i >= 0; ) {
                if (i == 2) {
                    // index 2 has no sound resource to load
                } else {
                    soundData[i] = new byte[sizes[i]];
                    final InputStream stream = MediaCanvas.class.getResourceAsStream(resourcePaths[i]);
                    stream.read(soundData[i]);
                    stream.close();
                }
            }
        } catch (final Exception ex) {
            
        }
    }

   /**
    * Record layout: short count, short offsetX, short offsetY, then for each image 2 skipped
    * bytes, an int total PNG size, and the fields readImage consumes. For id 1024 or above the
    * array is doubled, and slot count + i holds the mirror of slot i, so with count 3 the mirrors
    * land in slots 3 to 5.
    */
   static SpriteSheet readSpriteSheet( short id , DataInputStream dis ) throws Exception 
   {
      SpriteSheet sheet = new SpriteSheet();
      short count = dis.readShort();
      sheet.images = new Image[ id >= 1024 ? count << 1 : count ];
      sheet.offsetX = dis.readShort();
      sheet.offsetY = dis.readShort();
      for ( int i = 0 ; i < count ; i ++ ) {
         dis.skip(2);
         int size = dis.readInt();
         if ( size > imageBuffer.length ) {
            imageBuffer = new byte[size];
         }
         sheet.images[ i ] = readImage( size , dis );
         // The sheet's width and height end up as those of the last image read.
         sheet.width = width;
         sheet.height = height;
            
         if ( id >= 1024 ) {
            sheet.images[ count + i ] = flipImage( size );
         }
      }

      return sheet;
   }
   
   /**
    * Writes n most significant byte first at off and returns the index just past it, so calls can
    * chain through writePos.
    */
   static int writeBigEndianInt( byte[] buf , int n , int off ) {
      buf[off++] = (byte) (n >> 24);
      buf[off++] = (byte) (n >> 16);
      buf[off++] = (byte) (n >> 8);
      buf[off++] = (byte) (n);
      return off;
   }

   static int readBigEndianInt( byte[] buf , int off ) {
      return ((buf[off++] & 0xFF) << 24)
       | ((buf[off++] & 0xFF) << 16)
       | ((buf[off++] & 0xFF) << 8)
       | ((buf[off++] & 0xFF));
   }

   /**
    * count is the full length of the rebuilt PNG, and it is passed unchanged to createImage, so
    * the stream's layout must produce exactly that many bytes.
    */
   static Image readImage(  int count , DataInputStream dis ) throws Exception 
   {
      // rebuilds a PNG file in imageBuffer from the packed stream
      writePos = 0;      

      //  PNG signature
      writePos = writeBigEndianInt(imageBuffer , 0x89504E47 , writePos);
      writePos = writeBigEndianInt(imageBuffer , 0x0D0A1A0A , writePos);

      //  IHDR chunk
      writePos = writeBigEndianInt(imageBuffer , 13 , writePos);//  chunk data length
     writePos = writeBigEndianInt(imageBuffer , 0x49484452 , writePos);// 'IHDR'
      width = dis.readInt();
      height = dis.readInt();
      writePos = writeBigEndianInt(imageBuffer , width , writePos);
      writePos = writeBigEndianInt(imageBuffer , height , writePos);
      imageBuffer[writePos++] = 0x08; // bit depth
      imageBuffer[writePos++] = 0x03; // color type == index color
      imageBuffer[writePos++] = 0x00;// compression ==  deflate
      imageBuffer[writePos++] = 0x00;// filter method
      imageBuffer[writePos++] = 0x00;// interlace == none
      writePos = writeBigEndianInt(imageBuffer , dis.readInt() , writePos);// CRC
      //  PLTE chunk
      int dataSize = dis.readInt();
      writePos = writeBigEndianInt(imageBuffer , dataSize , writePos);
      writePos = writeBigEndianInt(imageBuffer , 0x504C5445 , writePos);// 'PLTE'
      dis.readFully(imageBuffer , writePos , dataSize);
      writePos += dataSize;
      writePos = writeBigEndianInt(imageBuffer , dis.readInt() , writePos);
      if ( dis.readBoolean() ) 
      {// transparency
         writePos = writeBigEndianInt(imageBuffer , 0x00000001 , writePos);//  chunk data length
         writePos = writeBigEndianInt(imageBuffer , 0x74524E53 , writePos);// 'tRNS'
         imageBuffer[writePos++] = 0;
         writePos = writeBigEndianInt(imageBuffer , 0x40E6D866 , writePos);// CRC
      }

      //  IDAT chunk
      dataLength = dis.readInt();
      // The 11 extra bytes are the 2-byte zlib header, the 5-byte stored-block header and the
      // 4-byte Adler-32 that wrap the raw scanlines.
      writePos = writeBigEndianInt(imageBuffer , dataLength + 11 , writePos);
      writePos = writeBigEndianInt(imageBuffer , 0x49444154 , writePos);// 'IDAT'
      imageBuffer[writePos++] = 0x78;
      imageBuffer[writePos++] = (byte) 0xDA;
      imageBuffer[writePos++] = 0x01;// final block, no compression
      // LEN is written little-endian from the low 16 bits of dataLength, so one stored block
      // carries at most 65535 bytes.
      imageBuffer[writePos++] = (byte) dataLength;
      imageBuffer[writePos++] = (byte) (dataLength >> 8);
      // The index is taken before the right side is evaluated, so writePos - 3 points at LEN's low
      // byte, and -(x + 1) equals ~x. This gives NLEN, the ones' complement DEFLATE requires; for
      // LEN 0x0120 the bytes are 20 01 DF FE.
      imageBuffer[writePos++] = (byte) (-( imageBuffer[ writePos - 3 ] + 1 ));
      imageBuffer[writePos++] = (byte) (-( imageBuffer[ writePos - 3 ] + 1 ));
      dis.readFully(imageBuffer , writePos , dataLength);
      writePos += dataLength;
      writePos = writeBigEndianInt(imageBuffer , dis.readInt() , writePos);//  Adler-32 checksum
      writePos = writeBigEndianInt(imageBuffer , dis.readInt() , writePos);//  CRC
      //  IEND chunk
      writePos = writeBigEndianInt(imageBuffer , 0 , writePos);// no data
      writePos = writeBigEndianInt(imageBuffer , 0x49454E44 , writePos);// 'IEND'
      writePos = writeBigEndianInt(imageBuffer , 0xAE426082 , writePos);//  CRC

      // These are the checksums for the mirrored pixel data, kept so that flipImage can patch them
      // in without recomputing anything.
      mirrorAdler = dis.readInt();
      mirrorCrc = dis.readInt();
      return Image.createImage(imageBuffer , 0 , count);
   }

   abstract void drawFrame( Graphics g );

   static Image flipImage( int count ) 
   {      
      // This must run straight after readImage, because it reuses writePos, width, height,
      // dataLength and the mirrored checksums left there. writePos - 20 is the Adler-32 and writePos -
      // 16 is the IDAT CRC. Both are replaced with the checksums for the mirrored data.
      writeBigEndianInt(imageBuffer , mirrorAdler , writePos - 20);
      writeBigEndianInt(imageBuffer , mirrorCrc , writePos - 16);
      // The trailer is 20 bytes: Adler 4, IDAT CRC 4, and IEND length, type and CRC 4 each.
      // Subtracting dataLength as well leaves writePos at the first scanline's filter byte, so a
      // second flip without a fresh read would start at the wrong place.
      writePos -= dataLength + 20;

      int wHalf = width >> 1;
      int pos = writePos; 
      int off = pos + 1;
      // Each row is one filter byte plus width index bytes. After swapping wHalf pairs, off has
      // advanced wHalf, and adding tail brings it to the next row's first pixel. For width 5,
      // pixels 0 and 4 swap, pixels 1 and 3 swap, the middle stays put, and off moves 2 + 4 = 6
      // bytes.
      int tail = (width + 1) - wHalf;
      for ( int y = 0; y < height; y ++ ) 
      {
         int back = off + (width + 1) - 2;
         for ( int x = 0; x < wHalf; x ++ ) 
         {
            byte r = imageBuffer[off];
            imageBuffer[off ++] = imageBuffer[back];
            imageBuffer[back --] = r;
         }
         off += tail;
      }
            
      return Image.createImage(imageBuffer , 0 , count);
   }

    /**
     * ids and spriteSheets are parallel, and the first matching id wins. When no id matches, i
     * ends equal to ids.length.
     */
    static SpriteSheet findSpriteSheet( final short id ) throws Exception
    {
        int i = 0;
        while (i < ids.length && id != ids[i]) {
            ++i;
        }
        return spriteSheets[i];
    }

    /**
     * Number keys, star and pound are returned as their own codes. The listed negative codes map
     * to action values 1 to 7, with -7 and -8 both giving 2, and any other key gives 0.
     */
    static int mapKey( final int key )
    {
        int value = 0;
        switch ( key )
        {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case KEY_STAR:
            case KEY_POUND:
                return key;
            case -7:
            case -8:
                value = 2;
                break;
            case -1: {
                value = 3;
                break;
            }
            case -2: {
                value = 4;
                break;
            }
            case -3: {
                value = 5;
                break;
            }
            case -4: {
                value = 6;
                break;
            }
            case -5: {
                value = 7;
                break;
            }
            case -6: {
                value = 1;
                break;
            }
        }
        return value;
    }

    static void clearState() throws Exception {
    }
    
public void paint( Graphics g ) {
   drawFrame( g );
}

static void playSound( int i ) {
   try {
      // Index 2 has no loaded data.
      if ( i == 2 ) return;
     
      // Only one clip plays at a time, so any previous clip is stopped first. A failure, including
      // a null soundData entry from a failed load, leaves currentClip null.
      if ( currentClip != null ) currentClip.stop();
     
      currentClip = new AudioClip(
         soundTypes[ i ],
         soundData[ i ],
         0,
         soundData[ i ].length
      );
      currentClip.play( soundVolumes[ i ] , 3 );
   } catch ( Exception e ) { currentClip = null; }
}

public void run() 
{
   Thread t = Thread.currentThread();
   try {
     // stopThread nulls loopThread and startThread replaces it, so an old loop exits at its next
     // check after the current frame.
     while ( t == loopThread ) {
       long time = System.currentTimeMillis();
       Thread.sleep( 1 );
       repaint();
       // serviceRepaints blocks until paint has run, so each frame is drawn before logicalTime
       // advances. logicalTime takes the clock sampled before the 1 ms sleep.
       serviceRepaints();
       logicalTime = time;
     }
   } catch ( Exception e ) { }
 }
   public synchronized void startThread() {
      loopThread = new Thread( this );
      loopThread.start();
   }

   public synchronized void stopThread() {
      loopThread = null;
   }

static void stopSound( int i ) {
   try {
      if ( currentClip != null )
      currentClip.stop();
   } catch ( Exception e ) { }
   // Clearing the reference even when stop throws lets the next playSound skip stopping a dead
   // clip.
   currentClip = null;
}
}
