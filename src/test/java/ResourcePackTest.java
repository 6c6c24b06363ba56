/*
 * Checks ResourcePack against packs built in memory and against /RP1 on the classpath. The tests
 * cover index reading with two- and four-byte entry sizes, and reading entries as bytes, as
 * streams and through ByteBuffer. They also cover choosing a pack from the high bits of an entry
 * number, palette decoding that leaves its inputs untouched, and frame tables stored column by
 * column.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcePackTest
{
	/**
	 * Images only decode once the emulated device is installed.
	 */
	@BeforeClass
	public static void device()
	{
		TestDevice.install();
	}

	/** A pack in ResourcePack's format: 2- or 4-byte sizes (wide 0 or 1), no flags set. */
	static DataInputStream pack(int wide, byte[]... entries) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: width flag, entry count, each size, one zero flag byte per entry, total length,
		// then the entries back to back.
		out.writeByte(wide);
		out.writeChar(entries.length);
		int length = 0;
		for (byte[] entry : entries)
		{
			if (wide == 1)
			{
				out.writeInt(entry.length);
			}
			else
			{
				out.writeShort(entry.length);
			}
			length += entry.length;
		}
		out.write(new byte[entries.length]);
		out.writeInt(length);
		for (byte[] entry : entries)
		{
			out.write(entry);
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void readsEntriesWithTwoAndFourByteSizes() throws IOException
	{
		// Entry 0 is 300 bytes long, so its size needs more than one byte.
		byte[] first = new byte[300];
		first[0] = 7;
		for (int wide = 0; wide < 2; wide++)
		{
			assertTrue(ResourcePack.loadIndex(pack(wide, first, new byte[] { 4, 5 }, new byte[] { 6 })));
			assertEquals(300, ResourcePack.sizeOf(0));
			assertArrayEquals(new byte[] { 4, 5 }, ResourcePack.readBytes(1));
			assertEquals(7, ResourcePack.openEntry(0).readByte());
			// Entry 2 holds a single byte, and ByteBuffer is pointed at it.
			assertEquals(1, ResourcePack.selectResource(2));
			assertEquals(6, ByteBuffer.data[ByteBuffer.offset]);
		}
	}

	@Test
	public void selectsPacksFromTheClasspath() throws IOException
	{
		// the scene of /RP1 starts with the world's width, 480
		assertEquals(480, ResourcePack.openEntry(GameMidlet.SCENE).readShort());
		assertEquals(1, ResourcePack.currentPack);
		// 0x401 >> 10 gives pack 1, so 9 << 10 asks for pack 9, which leaves no pack data loaded.
		ResourcePack.selectPack(9 << 10);
		assertEquals(9, ResourcePack.currentPack);
		assertNull(ResourcePack.data);
	}

	private static int pixel(Image image)
	{
		int[] rgb = new int[1];
		// Reads the ARGB value of pixel (1, 1).
		image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
		return rgb[0];
	}

	@Test
	public void decodesAnImageWithAPalette()
	{
		byte[] palette = ResourcePack.readBytes(0x404);
		byte[] paletteBefore = palette.clone();
		byte[] packBefore = ResourcePack.data.clone();
		assertEquals(0xff30c030, pixel(ResourcePack.getImage(0x402)));
		// The same image decodes to a different colour with palette 0x404, and the later checks
		// show that neither the pack nor the palette was changed.
		assertEquals(0xffd03030, pixel(ResourcePack.loadImage(0x402, palette)));
		assertArrayEquals(packBefore, ResourcePack.data);
		assertArrayEquals(paletteBefore, palette);
	}

	@Test
	public void readsFrameTablesColumnWise() throws IOException
	{
		// Group 1 (fields 2 to 5) absent; fields 1 and 8 two bytes wide, the rest one byte.
		int layout = 1 << 1 | 1 << 5 | 1 << 7 | 1 << 8 | 1 << 10;
		// Columns: field 0 gives -3 and 5, field 1 gives 0xfed4 = -300 and 2, fields 6 to 9
		// follow, and 0x0190 = 400 for field 8.
		byte[] table = { 0, 0, 0, 0, 20, (byte) (layout >> 8), (byte) layout, 0, 2,
				-3, 5, (byte) 0xfe, (byte) 0xd4, 0, 2, (byte) 0xf0, 7, -1, 2, 1, (byte) 0x90, 0, 9, (byte) 200, 3 };
		byte[] cut = new byte[table.length - 1];
		System.arraycopy(table, 0, cut, 0, cut.length);
		ResourcePack.loadIndex(pack(0, ResourcePack.readBytes(0x402), table, cut));
		TileFrame[] frames = ResourcePack.loadBlocks(1);
		assertArrayEquals(new short[] { -3, -300, 0, 0, 0, 0, -16, -1, 400, 200 }, frames[0].data);
		assertArrayEquals(new short[] { 5, 2, 0, 0, 0, 0, 7, 2, 9, 3 }, frames[1].data);
		// The frames take the 32-wide 0x402 image, which is packed here as entry 0.
		assertEquals(32, frames[0].image.getWidth());
		// The table cut by one byte gives null rather than throwing.
		assertNull(ResourcePack.loadBlocks(2));
	}
}
