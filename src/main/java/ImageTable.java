import javax.microedition.lcdui.Image;

/**
 * Null until GameMidlet.startApp fills it before building the script runner.
 */
public class ImageTable
{
	/**
	 * The sprite images that script instruction 0x03 shows.
	 */
	public static Image[] sprites;
}
