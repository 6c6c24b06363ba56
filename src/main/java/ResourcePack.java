/*
 * Loads resources from numbered pack files and returns them as byte copies, streams, images or
 * tile frame tables. A resource id keeps the pack index above its low 10 bits and the index within
 * the pack in those bits. Every accessor first calls selectPack, which reads that pack's sizes,
 * flags and data blob into the shared static arrays, and then finds the entry by summing the sizes
 * before it. Images can have their PNG palette swapped in before decoding and swapped back after,
 * and loadBlocksWith builds frames on top of such an image.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourcePack
{
	private ResourcePack()
	{
	}

	/**
	 * -1 when no index is loaded, 0 right after loadIndex reads a caller's stream, otherwise the
	 * pack index that selectPack loaded.
	 */
	public static int currentPack = -1;
	
	public static int[] sizes;
	public static byte[] flags;
	/**
	 * All resources of the current pack back to back, with no offsets stored; a new array is made
	 * each time another pack is loaded.
	 */
	public static byte[] data;


	public static TileFrame[] loadBlocks(int rbi)
	{
		return loadBlocksWith(rbi,null);
	}
	
	public static TileFrame[] loadBlocksWith(int rbi, byte[] palette)
	{
		try
		{
			// The entry holds a 16-bit image resource id, one skipped byte, the table size, the
			// layout flags and the frame count, followed by the table itself.
			DataInputStream dis = openEntry(rbi);
			char iid = dis.readChar();
			dis.readByte();
			int blockTblSize = dis.readShort() - 4;
			byte[] blockTbl = new byte[blockTblSize];
			char layoutFlags = dis.readChar();
			char frameCount = dis.readChar();
			dis.readFully(blockTbl);
			if (bitFlags == null)
			{
				bitFlags = new boolean[17];
			}
			// Only the low 12 bits count frames, so there are at most 4095.
			frameCount &= 0xfff;
			for (int bit = 0; bit < 16; bit++)
			{
				// A clear bit gives true. Bits 0 to 2 mark which of the three field groups are
				// stored, and from bit 5 on, each stored field in turn says whether it takes two
				// bytes.
				bitFlags[bit] = (layoutFlags >> bit & 1) == 0;
			}
			// width in bytes (0, 1 or 2) of each of the ten fields of a frame
			int flagIx = 5;
			int field = 0;
			int[] widths = new int[10];
			// Group 0 has two fields and groups 1 and 2 have four each, ten in all. flagIx only
			// advances for stored groups; if only group 1 is stored, fields 2 to 5 use bits 5 to 8
			// and the others get width 0.
			for (int grp = 0; grp < 3; grp++)
			{
				for (int el = 0; el < (grp == 0 ? 2 : 4); el++)
				{
					widths[field++] = bitFlags[grp] ? bitFlags[flagIx++] ? 2 : 1 : 0;
				}
			}
			Image img = loadImage(iid, palette);
			TileFrame[] frames = new TileFrame[frameCount];
			// One array is refilled for every frame, and fields with width 0 read as 0.
			short[] block = new short[10];
			for (int fix = 0; fix < frameCount; fix++)
			{
				frames[fix] = new TileFrame(img);
				// fields are stored column-wise: each field's values for all frames follow each other
				for (int i = 0, pos = 0; i < block.length; i++)
				{
					int v = 0;
					int entryWidth = widths[i] - 1;
					if (entryWidth >= 0)
					{
						// This moves to the frame's value inside field i's column, and the step
						// after the read skips the rest of that column. With 3 frames of one-byte
						// fields, frame 1 reads field 0 at 1 and then moves to 3, where field 1
						// starts; two-byte fields double both steps.
						pos += (fix << entryWidth);
						if (entryWidth == 0)
						{
							v = blockTbl[pos];
							// One-byte values of fields 0, 1, 6 and 7 keep their sign (-128 to
							// 127), and the others read as 0 to 255.
							if (i > 1 && i != 6 && i != 7)
							{
								v &= 0xff;
							}
						}
						else
						{
							// Two-byte values are big-endian, and the short cast makes values over
							// 32767 negative again.
							v = ((blockTbl[pos]&0xff) << 8) | (blockTbl[pos + 1]&0xff);
						}
						pos += ((frameCount - fix) << (entryWidth));
					}
					block[i] = (short) v;
				}
				frames[fix].setData(block);
			}
			
			return frames;
		}
		catch (Exception e)
		{
		}
		// Any read or decode failure returns null instead of a partial table.
		return null;
	}

	/**
	 * Set by findChunkOffset as a second result and read right afterwards by swapData.
	 */
	private static int chunkOffset;
	
	public static Image createImage(byte[] data,int offset,int length)
	{
		return Image.createImage(data,offset,length);
	}
	
	public static Image getImage(int rbi)
	{
		return loadImage(rbi,null);
	}
	
	/**
	 * swapData exchanges bytes between data and palette, so the second call puts the original
	 * palette bytes back with a CRC recomputed over them. It also returns the caller's palette
	 * array to its own contents.
	 */
	public static Image loadImage(int rbi,byte[] palette)
	{
		selectPack(rbi);
		
		rbi &= 0x3ff;
		int ofs = offsetOf(rbi);
		swapData(data,ofs,palette);
		Image image = createImage(data,ofs,sizes[rbi]);
		swapData(data,ofs,palette);
		
		return image;
	}

    /**
     * The first palette.length bytes of the PLTE data are exchanged with palette, so palette must
     * not be longer than that data. A null palette changes nothing, and read errors are ignored.
     */
    private static void swapData(byte[] data, int ofs,byte[] palette)
    {
        if (palette == null)
            return;

        DataInputStream dis = wrapStream(data, ofs, data.length - ofs);
        try
        {
            int size = findChunkOffset(dis);
            ofs += chunkOffset;
            for (int i = 0; i < palette.length; i++)
            {
                byte t = data[ofs];
                data[ofs++] = palette[i];
                palette[i] = t;
            }
            // The decoder checks the PLTE CRC, so it is rewritten over the chunk's type and data.
            ofs += size - palette.length;
            // ofs now sits just past the chunk data, where the CRC field starts, and the loop
            // begins size + 4 bytes earlier at the type field. The CRC-32 starts from all ones,
            // uses the reflected polynomial and inverts the result at the end.
            int crc = -1;
            for (int i = ofs - size - 4; i < ofs; i++)
            {
                crc ^= data[i] & 0xff;
                for (int bit = 0; bit < 8; bit++)
                {
                    crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
                }
            }
            for (int shift = 24; shift >= 0; shift -= 8)
            {
                // The result is written big-endian over the chunk's existing CRC field.
                data[ofs++] = (byte) (~crc >> shift);
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Walks the PNG chunks and returns the PLTE data length, leaving chunkOffset at that data's
     * position from the image start; it returns -1 at IEND. With a 13-byte IHDR first, chunkOffset
     * goes 8 → 16 → 33, and a PLTE header next makes it 41.
     */
    private static int findChunkOffset(DataInputStream dis) throws IOException
    {
        dis.skip(8); // skip the header
        chunkOffset = 8;
        // check for PLTE chunk & read size
        while (true)
        {
            int cs = dis.readInt();
            int name = dis.readInt();
            chunkOffset += 8;
            if (0x504c5445 == name) // PLTE - palette chunk
            {
                return cs;
            }
            else if (0x49454e44 == name) // IEND -> end of image
            {
                return -1;
            }
            // skip this chunk
            dis.skip(cs + 4 /*crc*/);
            chunkOffset += cs + 4;
        }
    }

    public static byte[] readBytes(int rbi)
    {
        selectPack(rbi);
        
        rbi &= 0x3ff;
        byte[] copy = new byte[sizes[rbi]];
        System.arraycopy(data, offsetOf(rbi), copy, 0, copy.length);
        return copy;
    }
    
    /**
     * Points the shared ByteBuffer fields at the entry inside data without copying it, and returns
     * its length.
     */
    public static int selectResource(int rbi)
    {
        selectPack(rbi);
        
        rbi &= 0x3ff;
        ByteBuffer.data = data;
        ByteBuffer.offset = offsetOf(rbi);
        return sizes[rbi];
    }
    
	public static DataInputStream openEntry(int rbi)
	{
		selectPack(rbi);
		
		rbi &= 0x3ff;
		return wrapStream(data, offsetOf(rbi), sizes[rbi]);
	}

	// Looks for offset of resource within current pack by taking
	// sum of all previous resource sizes
	private static int offsetOf(int rbi)
	{
		int ofs = 0;
		
		// Sizes 10, 20 and 5 give offset 30 for index 2; nothing is cached, so the cost grows with
		// the index.
		for (int i = rbi-1; i >= 0; i--)
		{
			ofs += sizes[i];
		}
		return ofs;
	}

	// Looks for size of resource within current pack using 
	// size array (read first from file)
	public static int sizeOf(int rbi)
	{
		selectPack(rbi);
		return sizes[rbi&0x3ff];
	}

	// Updates current resource pack so it is the one that contains the
	// supplied resource id (rbi)
	public static void selectPack(int rbi)
	{
		// Ids below 1024 are in pack 0 and use whatever index is loaded. Id 3077 is entry 5 of
		// pack 3 (3·1024 + 5).
		int rpi = rbi >> 10; // resource pack index
		if (rpi == 0 || rpi == currentPack)
		{
			return;
		}

		// The old tables are cleared first, so if loading fails no tables remain, while
		// currentPack is still set to rpi below.
		loadIndex(null);
		if (rpi > 0)
		{
			try
			{
				// Pack files are class-path resources named RP plus the index, with an optional
				// prefix, e.g. /RP3.
				String resPack = packPrefix == null ? "/RP" + rpi : "/" + packPrefix + "RP" + rpi;
				DataInputStream dis = new DataInputStream(instance().getClass().getResourceAsStream(resPack));
				loadIndex(dis);
				dis.close();
			}
			catch (Exception pe)
			{
			}
		}
		currentPack = rpi;
	}
	
	private static String packPrefix;
	
	// call with null to clear
	public static boolean loadIndex(DataInputStream dis)
	{
		sizes = null;
		flags = null;
		data = null;

		if (dis == null)
		{
			currentPack = -1;
			return false;
		}

		// Layout: one byte whose low bit picks 2- or 4-byte sizes ((1+1)<<1 = 4 when set), a
		// 16-bit count, the big-endian sizes, one flag byte per resource, then a 32-bit data
		// length and the data.
		currentPack = 0;
		try
		{
			// read size values from supplied stream (size = 2 or 4 bytes)
			int size = (1 + (dis.read() & 0x1)) << 1;
			int nofResources = dis.readChar();
			byte[] sizeBytes = new byte[size * nofResources];
			dis.readFully(sizeBytes);

			sizes = new int[nofResources];
			int length = 0;
			for (int i = 0, ofs = 0; i < nofResources; i++)
			{
				for (int j = size - 1; j >= 0; j--)
				{
					sizes[i] |= (sizeBytes[ofs++] & 0xff) << (j << 3);
				}
				length += sizes[i];
			}

			// read flags values
			flags = new byte[nofResources];
			dis.readFully(flags);

			// read (all) data from supplied stream
			data = new byte[dis.readInt()];
			dis.readFully(data);
			return true;
		}
		catch (Exception e)		{		}
		// On a read error this returns false, and arrays assigned before the failure stay set.
		return false;
	}
	
	public static DataInputStream wrapStream(byte[] data, int offset, int length)
	{
		return new DataInputStream(new ByteArrayInputStream(data,offset,length));
	}
	
	/**
	 * Its first 16 slots are rewritten from the layout bits on every loadBlocksWith call.
	 */
	private static boolean[] bitFlags;

	private static ResourcePack instance;
	
	private static ResourcePack instance()
	{
		if (instance == null)
		{
			instance = new ResourcePack();
		}
		return instance;
	}

}
