import javax.microedition.lcdui.Image;

/**
 * One frame of a sheet: the image and the ten fields of its frame table row.
 */
public class TileFrame
{
	public TileFrame(Image image)
	{
		this.image = image;
	}

	public void setData(short[] block)
	{
		// The caller refills block for every frame, so the values are copied.
		System.arraycopy(block, 0, data, 0, data.length);
	}

	public Image image;
	/**
	 * Always ten fields; setData's block must hold at least ten or arraycopy throws.
	 */
	public short[] data = new short[10];
}
