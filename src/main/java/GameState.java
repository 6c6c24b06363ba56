import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's actors and camera, made from a scene entry: the world's width and height (shorts),
 * the actor count (byte), then for each actor its start x and y, its frame table entry and a
 * palette entry, -1 for none (shorts).
 */
public class GameState
{
	public GameState(int sceneRbi) throws IOException
	{
		DataInputStream dis = ResourcePack.openEntry(sceneRbi);
		worldWidth = dis.readShort();
		worldHeight = dis.readShort();
		// readByte is signed, so a count byte of 128 or more gives a negative size and the array
		// creation below throws.
		int count = dis.readByte();
		actorPositions = new Point[count];
		actorFrames = new TileFrame[count][];
		actorEnabled = new boolean[count];
		actorValues = new byte[count];
		// Modes start at 0, so each actor is drawn with frame 0 until a script sets one.
		actorModes = new byte[count];
		actorOptions = new boolean[count];
		for (int id = 0; id < count; id++)
		{
			actorPositions[id] = new Point();
			actorPositions[id].x = dis.readShort();
			actorPositions[id].y = dis.readShort();
			int frames = dis.readShort();
			int palette = dis.readShort();
			// A palette lets two actors share one sheet in other colours.
			actorFrames[id] = palette == -1 ? ResourcePack.loadBlocks(frames)
					: ResourcePack.loadBlocksWith(frames, ResourcePack.readBytes(palette));
			actorEnabled[id] = true;
		}
	}

	public void setActorEnabled(int id, boolean enabled)
	{
		actorEnabled[id] = enabled;
	}

	public void setActorValue(int id, byte value)
	{
		actorValues[id] = value;
	}

	public void setActorMode(int id, byte mode)
	{
		actorModes[id] = mode;
	}

	public void setActorOption(int id, boolean enabled)
	{
		actorOptions[id] = enabled;
	}

	public void setGlobalFlag(boolean enabled)
	{
		globalFlag = enabled;
	}

	public void moveActor(int id, int dx, int dy)
	{
		// Compound assignment narrows to short, so positions wrap past 32767 instead of failing.
		actorPositions[id].x += dx;
		actorPositions[id].y += dy;
	}

	/**
	 * The actor's box in the world from its current frame: fields 6 and 7 are its offset from the
	 * actor's point, 8 and 9 its width and height.
	 */
	public int[] getActorBounds(int id)
	{
		// actorModes[id] must index a frame of this actor. Example: fields 6 to 9 of -16, -1, 400,
		// 200 at point (100, 50) give the box 84, 49, 400, 200.
		short[] f = actorFrames[id][actorModes[id]].data;
		Point p = actorPositions[id];
		return new int[] { p.x + f[6], p.y + f[7], f[8], f[9] };
	}

	public void startActorEvent(int id)
	{
		eventActor = id;
	}

	public boolean isBusy()
	{
		return eventActor != -1;
	}

	/**
	 * Static, unlike the other actor arrays: a new GameState replaces the positions every earlier
	 * one reads.
	 */
	public static Point[] actorPositions;
	/**
	 * The view's rectangle on the screen: x, y, width, height.
	 */
	public static short[] viewBounds;
	public static short screenLeft;
	public static short screenWidth;
	public short worldWidth;
	public short worldHeight;
	public short cameraX;
	public short cameraY;
	public TileFrame[][] actorFrames;
	public boolean[] actorEnabled;
	public byte[] actorValues;
	/**
	 * The index of the frame each actor is drawn with.
	 */
	public byte[] actorModes;
	public boolean[] actorOptions;
	public boolean globalFlag;
	/**
	 * The actor whose event runs until the player presses a key, -1 for none.
	 */
	public int eventActor = -1;
}
