import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's canvas: draws the view of the GameState and the sprite that script instruction 0x03
 * shows.
 */
public class Renderer extends Canvas
{
	public Renderer(GameState gameState)
	{
		instance = this;
		host = gameState;
		// The view fills the canvas.
		GameState.viewBounds = new short[] { 0, 0, (short) getWidth(), (short) getHeight() };
		GameState.screenLeft = 0;
		GameState.screenWidth = (short) getWidth();
	}

	protected void paint(Graphics g)
	{
		short[] view = GameState.viewBounds;
		g.setClip(view[0], view[1], view[2], view[3]);
		g.setColor(0x6088c0);
		g.fillRect(view[0], view[1], view[2], view[3]);
		// Screen x is view x + world x - cameraX: with camera 304, a point at 480 lands at screen
		// x 176.
		int ox = view[0] - host.cameraX;
		int oy = view[1] - host.cameraY;
		for (int id = 0; id < host.actorFrames.length; id++)
		{
			if (host.actorEnabled[id])
			{
				// Fields 0 and 1 offset the image from the actor's point; 2 to 5 are the source
				// region in the sheet.
				TileFrame frame = host.actorFrames[id][host.actorModes[id]];
				short[] f = frame.data;
				Point p = GameState.actorPositions[id];
				g.drawRegion(frame.image, f[2], f[3], f[4], f[5], Sprite.TRANS_NONE, ox + p.x + f[0], oy + p.y + f[1],
						Graphics.TOP | Graphics.LEFT);
			}
		}
		if (sprite != null)
		{
			// The sprite's bottom sits on spriteY and its centre on spriteX + width / 2, so x 150
			// and width 16 give 158.
			g.drawImage(sprite, ox + spriteX + spriteWidth / 2, oy + spriteY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Shows image standing on (x, y) in the world, centred over width, for ticks game-loop ticks.
	 */
	public void showSprite(Image image, short x, short y, short ticks, short arg4, byte arg5, short width)
	{
		sprite = image;
		spriteX = x;
		spriteY = y;
		spriteTicks = ticks;
		spriteWidth = width;
	}

	/**
	 * Called once a game-loop tick: hides the sprite when its time is up and ends the waiting 0x03.
	 */
	public void tick()
	{
		// The decrement runs first, so a count of 1 or less hides the sprite on the next tick.
		if (sprite != null && --spriteTicks <= 0)
		{
			sprite = null;
			ScriptRunner.setStopRequested(true);
		}
	}

	/**
	 * Puts p at the view's centre, with the camera held inside the world.
	 */
	public void centerOn(Point p)
	{
		// Clamped to 0 up to world minus view: a 480 world and 176 view stop the camera at 304. A
		// world narrower than the view keeps it at 0, since max is applied last.
		host.cameraX = clamp(p.x - GameState.viewBounds[2] / 2, host.worldWidth - GameState.viewBounds[2]);
		host.cameraY = clamp(p.y - GameState.viewBounds[3] / 2, host.worldHeight - GameState.viewBounds[3]);
	}

	private static short clamp(int value, int max)
	{
		return (short) Math.max(0, Math.min(value, max));
	}

	protected void keyPressed(int keyCode)
	{
		// Any key ends the running actor event.
		host.eventActor = -1;
	}

	public static Renderer instance;
	public GameState host;
	public Image sprite;
	public short spriteX;
	public short spriteY;
	public short spriteWidth;
	public int spriteTicks;
}
