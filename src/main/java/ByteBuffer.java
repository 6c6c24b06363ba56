/**
 * The game's own byte window (not java.nio's): ResourcePack.selectResource points it at an entry.
 */
public class ByteBuffer
{
	public static byte[] data;
	/**
	 * Index in data of the selected entry's first byte.
	 */
	public static int offset;
}
