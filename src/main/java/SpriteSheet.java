/*
 * Holds frame rectangles and one or more image sheets, each stored as raw PNG bytes plus a block
 * of alternative palettes. setImage selects a sheet and palette; when no image is cached for that
 * pair it writes the palette into the PNG's PLTE chunk, recomputes that chunk's CRC and decodes
 * the bytes into an Image. Once every palette of a sheet is cached, the raw bytes are dropped.
 * drawFrame cuts the frame's rectangle out of the current image, or uses a per-frame image array
 * in shared-palette mode. load reads the binary layout and must start with both indices at -1 so
 * the first setImage(0, 0) is not skipped.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	private short frameCount; 	//Number of frames in frame set.
	private short frameRects[];	//Dimensions of each frame.
	private short frameOffsets[]; //Top-left position of each frame in the sheet image (x,y).

	private byte sheetCount;
	private byte sheetPaletteCounts[];
	private short sheetStrides[];
	private byte sheetPaletteData[][];
	private byte sheetPngData[][];
	private Image sheetImageCache[][];
	private Image sheetFrameCache[][];

	private int currentSheet;		
	private int currentPaletteIndex;		

	private byte currentPaletteCount;
	private short currentStride;

	private byte currentPaletteData[];
	private byte currentPng[];

	private Image currentImage;
	private Image currentImages[];

	private boolean sharedPalette;

	private static int crcTable[];



	/**
	 * Sets current frame to render.
	 * @param eiIndex image index to set.
	 * @param ubIndex palette index to set.
	 */
	public void setImage( int eiIndex, int ubIndex )
	{
		// Both indices are compared before validation, so re-selecting the current pair costs
		// nothing.
		if( eiIndex == currentSheet && ubIndex == currentPaletteIndex )
			return;
		if (eiIndex < 0 || eiIndex >= sheetCount)
			throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");

		boolean sheetJustChanged = false;

		if( eiIndex != currentSheet )
		{
			sheetJustChanged = true;
			currentSheet = eiIndex;
			currentPaletteCount = sheetPaletteCounts[currentSheet];
			if (!sharedPalette)
			{
				currentStride = sheetStrides[currentSheet];
				currentPaletteData = sheetPaletteData[currentSheet];
				currentPng = sheetPngData[currentSheet];
			}
		}

		// The palette bound is checked against the newly selected sheet's count.
		if (ubIndex < 0 || ubIndex >= currentPaletteCount)
		{
			throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
		}
		if( ubIndex != currentPaletteIndex || sheetJustChanged )
		{
			currentPaletteIndex = ubIndex;
			currentImage = null;

			if (sharedPalette)
			{
				currentImages = sheetFrameCache[currentSheet];
			}
			else if (sheetImageCache[currentSheet][currentPaletteIndex] != null)
			{
				currentImage = sheetImageCache[currentSheet][currentPaletteIndex];
			}
			else
			{
				//Replace the data of the PLTE chunk and recompute its CRC
				patchPalette(currentPng,currentPaletteData,currentPaletteIndex, currentStride);

				//create the modified image
				sheetImageCache[currentSheet][currentPaletteIndex] = Image.createImage( sheetPngData[currentSheet], 0, sheetPngData[currentSheet].length );
				
				currentImage = sheetImageCache[currentSheet][currentPaletteIndex];

				// Once all images have been cached, release all raw data.
				for (int i = 0; i < currentPaletteCount; i++) {
					// Stops while any palette of this sheet has not been decoded yet, because the
					// raw bytes are still needed for it.
					if (sheetImageCache[currentSheet][i] == null) return;
				}
				sheetPaletteData[currentSheet] = null;
				sheetPngData[currentSheet] = null;
			}
		}
	}

	/**
	 * patchPalette
	 * patches the palette in the bitmap
	 */
	private void patchPalette(byte[] rawPng,byte[] rawPalettes,int ubPaletteIndex, int stride)
	{
		// Skips the 8-byte PNG signature; every chunk is a 4-byte length, a 4-byte type, the data
		// and a 4-byte CRC.
		int iPosition = 8;
		int iLength = 0;
		while(true)
		{
			iLength = ((rawPng[iPosition]&0xff)<<24)+((rawPng[iPosition+1]&0xff)<<16)+
					((rawPng[iPosition+2]&0xff)<<8)+(rawPng[iPosition+3]&0xff);
			if( ( rawPng[iPosition+4]=='P') &&
					( rawPng[iPosition+5]=='L') &&
					( rawPng[iPosition+6]=='T') &&
					( rawPng[iPosition+7]=='E') )
			{
				//Copy palette data into the chunk
				System.arraycopy(rawPalettes, (ubPaletteIndex*stride), rawPng, iPosition+4+4, iLength);
				//The CRC covers the chunk type and data
				iPosition+=4;
				iLength+=4;
				//update CRC
				writeChunkCrc(rawPng, iPosition, iLength);
				return;
			}
			else
			{
				// Advances past the length, type, data and CRC. A PNG without a PLTE chunk runs
				// off the array and throws.
				iPosition+=8+iLength+4;
			}
		}
	}

	/**
	 * The table-driven CRC-32 with the reflected polynomial 0xEDB88320 that PNG chunks use; it is
	 * built on first use.
	 */
	private static void initCrcTable()
	{
		crcTable = new int[256];
		int polynomial = 0xedb88320;
		for( int i=0;i<256;i++ )
		{
			int v=i;
			for( int k=0;k<8;k++)
			{
				if( ( v & 1)==1) v = polynomial ^ v>>>1;
				else v>>>=1;
			}
			crcTable[i]=v;
		}
	}

	/**
	 * Computes the CRC over size bytes from offset and writes it big-endian into the four bytes
	 * right after them.
	 */
	private static void writeChunkCrc(byte buf[], int offset, int size)
	{
		int crc = 0xffffffff;
		int end = offset + size;
		if( null == crcTable) initCrcTable();
		for (int i = offset; i < end; i++)
		{
			crc = crcTable[(crc ^ buf[i])&0xff] ^ crc>>>8;
		}
		crc = crc ^ 0xffffffff;
		buf[end] = (byte)((crc & 0xff000000)>>24);
		buf[end + 1] = (byte)((crc & 0x00ff0000)>>16);
		buf[end + 2] = (byte)((crc & 0x0000ff00)>>8);
		buf[end + 3] = (byte)( crc & 0x000000ff);
	}

	public short getFrameKey()
	{
		// Puts the sheet in the high byte and the palette in the low byte; sheet 1 with palette 3
		// gives 0x0103, which is 259.
		return (short) (((currentSheet & 0xff) << 8) | (currentPaletteIndex & 0xff));
	}

	public void drawFrame( Graphics g, int frame, int x, int y, int flip, int trans )
	{
		short sx = frameRects[frame << 1];
		short sy = frameRects[(frame << 1) + 1];

		if (currentImage == null) {
			// In shared-palette mode each image holds a single frame at index frame + frameCount *
			// palette. With 10 frames, palette 2 and frame 3 that is 23, drawn from its own
			// origin.
			GameWorld.drawRegion( g,
					currentImages[frame + frameCount * currentPaletteIndex],
					0, 0, sx, sy, x, y, flip, trans );
		} else {
			short ox = frameOffsets[frame << 1];
			short oy = frameOffsets[(frame << 1) + 1];

			GameWorld.drawRegion( g, currentImage, ox, oy, sx, sy, x, y, flip, trans );
		}
	}

	public int getWidth( int frame )
	{
		return frameRects[ frame << 1];
	}

	public int getHeight( int frame )
	{
		return frameRects[(frame << 1) + 1];
	}

	public static SpriteSheet load( DataInputStream is ) throws Exception
	{

		SpriteSheet spriteSheet = new SpriteSheet();

		//Read in frameset
		spriteSheet.frameCount = is.readShort();
		spriteSheet.frameRects = new short[ spriteSheet.frameCount << 1];
		for( int i = 0; i < spriteSheet.frameCount; i++ )
		{
			spriteSheet.frameRects[ i << 1] = is.readShort();
			spriteSheet.frameRects[( i << 1) + 1] = is.readShort();
		}
		spriteSheet.frameOffsets = new short[ spriteSheet.frameCount << 1];
		for( int i = 0; i < spriteSheet.frameCount; i++ )
		{
			spriteSheet.frameOffsets[ i << 1] = is.readShort();
			spriteSheet.frameOffsets[( i << 1) + 1] = is.readShort();
		}

		//Read in Image Sheets
		spriteSheet.sheetCount = is.readByte();
		spriteSheet.sheetPaletteCounts = new byte[ spriteSheet.sheetCount];
		spriteSheet.sheetStrides = new short[spriteSheet.sheetCount];
		spriteSheet.sheetPaletteData = new byte[spriteSheet.sheetCount][];
		spriteSheet.sheetPngData = new byte[ spriteSheet.sheetCount][];
		spriteSheet.sheetImageCache = new Image[spriteSheet.sheetCount][];
		spriteSheet.sheetFrameCache = new Image[spriteSheet.sheetCount][];

		for( int i = 0; i < spriteSheet.sheetCount; i++ )
		{
			spriteSheet.sheetPaletteCounts[i] = is.readByte();
			spriteSheet.sheetImageCache[i] = new Image[spriteSheet.sheetPaletteCounts[i]];
			spriteSheet.sheetStrides[i] = is.readShort();
			// Each sheet stores its palettes back to back, stride bytes apiece.
			spriteSheet.sheetPaletteData[i] = new byte[spriteSheet.sheetPaletteCounts[i] * spriteSheet.sheetStrides[i]];
			is.readFully(spriteSheet.sheetPaletteData[i]);

			int pngLength = is.readInt();
			spriteSheet.sheetPngData[i] = new byte[pngLength];
			is.readFully(spriteSheet.sheetPngData[i]);

			spriteSheet.sheetFrameCache[i] = new Image[spriteSheet.frameCount * spriteSheet.sheetPaletteCounts[i]];
		}

		//Initialize the state
		spriteSheet.currentPaletteIndex = -1;
		spriteSheet.currentSheet = -1;
		spriteSheet.setImage( 0, 0 );

		return spriteSheet;
	}


	/**
	 * Drops every table and image reference; the sheet cannot draw again until a new one is
	 * loaded.
	 */
	public void release() {
		frameRects = null;
		frameOffsets = null;
		sheetPaletteCounts = null;
		sheetStrides = null;
		sheetPaletteData = null;
		sheetPngData = null;
		sheetImageCache = null;
		sheetFrameCache = null;
		currentPaletteData = null;
		currentPng = null;
		currentImage = null;
		currentImages = null;
	}

}
