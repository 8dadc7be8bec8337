import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	private short frameCount; 	//Number of frames in frame set.
	private short frameRects[];	//Dimensions of each frame.
	private short frameOffsets[]; //Top-left position of each frame in the sheet image (x,y).

	private byte sheetCount;
	private byte sheetFrameCounts[];
	private short sheetStrides[];
	private byte sheetPixels[][];
	private byte sheetPalettes[][];
	private Image sheetImageCache[][];
	private Image sheetFrameCache[][];

	private int currentSheet;		
	private int currentFrame;		

	private byte currentFrameCount;
	private short currentStride;

	private byte currentPixels[];
	private byte currentPalette[];

	private Image currentImage;
	private Image currentImages[];

	private boolean sharedPalette;

	private static int crcTable[];



	/**
	 * Sets current frame to render.
	 * @param eiIndex image index to set.
	 * @param ubIndex palette index to set.
	 */
	public void setFrame( int eiIndex, int ubIndex )
	{
		if( eiIndex == currentSheet && ubIndex == currentFrame )
			return;
		if (eiIndex < 0 || eiIndex >= sheetCount)
			throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");

		boolean sheetJustChanged = false;

		if( eiIndex != currentSheet )
		{
			sheetJustChanged = true;
			currentSheet = eiIndex;
			currentFrameCount = sheetFrameCounts[currentSheet];
			if (!sharedPalette)
			{
				currentStride = sheetStrides[currentSheet];
				currentPixels = sheetPixels[currentSheet];
				currentPalette = sheetPalettes[currentSheet];
			}
		}

		if (ubIndex < 0 || ubIndex >= currentFrameCount)
		{
			throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
		}
		if( ubIndex != currentFrame || sheetJustChanged )
		{
			currentFrame = ubIndex;
			currentImage = null;

			if (sharedPalette)
			{
				currentImages = sheetFrameCache[currentSheet];
			}
			else if (sheetImageCache[currentSheet][currentFrame] != null)
			{
				currentImage = sheetImageCache[currentSheet][currentFrame];
			}
			else
			{
				//Replace the data of the PLTE chunk and recompute its CRC
				patchPalette(currentPalette,currentPixels,currentFrame, currentStride);

				//create the modified image
				sheetImageCache[currentSheet][currentFrame] = Image.createImage( sheetPalettes[currentSheet], 0, sheetPalettes[currentSheet].length );
				
				currentImage = sheetImageCache[currentSheet][currentFrame];

				// Once all images have been cached, release all raw data.
				for (int i = 0; i < currentFrameCount; i++) {
					if (sheetImageCache[currentSheet][i] == null) return;
				}
				sheetPixels[currentSheet] = null;
				sheetPalettes[currentSheet] = null;
			}
		}
	}

	/**
	 * patchPalette
	 * patches the palette in the bitmap
	 */
	private void patchPalette(byte[] rawPalette,byte[] rawPixels,int ubImageIndex, int stride)
	{
		int iPosition = 8;
		int iLength = 0;
		while(true)
		{
			iLength = ((rawPalette[iPosition]&0xff)<<24)+((rawPalette[iPosition+1]&0xff)<<16)+
					((rawPalette[iPosition+2]&0xff)<<8)+(rawPalette[iPosition+3]&0xff);
			if( ( rawPalette[iPosition+4]=='P') &&
					( rawPalette[iPosition+5]=='L') &&
					( rawPalette[iPosition+6]=='T') &&
					( rawPalette[iPosition+7]=='E') )
			{
				//Copy palette data into the chunk
				System.arraycopy(rawPixels, (ubImageIndex*stride), rawPalette, iPosition+4+4, iLength);
				//The CRC covers the chunk type and data
				iPosition+=4;
				iLength+=4;
				//update CRC
				writeChunkCrc(rawPalette, iPosition, iLength);
				return;
			}
			else
			{
				iPosition+=8+iLength+4;
			}
		}
	}

	private static void initCrcTable()
	{
		crcTable = new int[256];
		int con_1 = 0xedb88320;
		for( int i=0;i<256;i++ )
		{
			int v=i;
			for( int k=0;k<8;k++)
			{
				if( ( v & 1)==1) v = con_1 ^ v>>>1;
				else v>>>=1;
			}
			crcTable[i]=v;
		}
	}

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
		return (short) (((currentSheet & 0xff) << 8) | (currentFrame & 0xff));
	}

	public void drawFrame( Graphics g, int frame, int x, int y, int flip, int trans )
	{
		short sx = frameRects[frame << 1];
		short sy = frameRects[(frame << 1) + 1];

		if (currentImage == null) {
			GameWorld.drawRegion( g,
					currentImages[frame + frameCount * currentFrame],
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
		spriteSheet.sheetFrameCounts = new byte[ spriteSheet.sheetCount];
		spriteSheet.sheetStrides = new short[spriteSheet.sheetCount];
		spriteSheet.sheetPixels = new byte[spriteSheet.sheetCount][];
		spriteSheet.sheetPalettes = new byte[ spriteSheet.sheetCount][];
		spriteSheet.sheetImageCache = new Image[spriteSheet.sheetCount][];
		spriteSheet.sheetFrameCache = new Image[spriteSheet.sheetCount][];

		for( int i = 0; i < spriteSheet.sheetCount; i++ )
		{
			spriteSheet.sheetFrameCounts[i] = is.readByte();
			spriteSheet.sheetImageCache[i] = new Image[spriteSheet.sheetFrameCounts[i]];
			spriteSheet.sheetStrides[i] = is.readShort();
			spriteSheet.sheetPixels[i] = new byte[spriteSheet.sheetFrameCounts[i] * spriteSheet.sheetStrides[i]];
			is.readFully(spriteSheet.sheetPixels[i]);

			int paletteLength = is.readInt();
			spriteSheet.sheetPalettes[i] = new byte[paletteLength];
			is.readFully(spriteSheet.sheetPalettes[i]);

			spriteSheet.sheetFrameCache[i] = new Image[spriteSheet.frameCount * spriteSheet.sheetFrameCounts[i]];
		}

		//Initialize the state
		spriteSheet.currentFrame = -1;
		spriteSheet.currentSheet = -1;
		spriteSheet.setFrame( 0, 0 );

		return spriteSheet;
	}


	public void release() {
		frameRects = null;
		frameOffsets = null;
		sheetFrameCounts = null;
		sheetStrides = null;
		sheetPixels = null;
		sheetPalettes = null;
		sheetImageCache = null;
		sheetFrameCache = null;
		currentPixels = null;
		currentPalette = null;
		currentImage = null;
		currentImages = null;
	}

}
