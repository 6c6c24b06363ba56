import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: loads the scene of /RP1, shows it and plays its cutscene script.
 */
public class GameMidlet extends MIDlet implements Runnable
{
	// entries of pack 1
	public static final int SCRIPT = 0x400;
	public static final int SCENE = 0x401;
	public static final int SPRITE = 0x405;

	protected void startApp() throws MIDletStateChangeException
	{
		GameState gameState;
		try
		{
			gameState = new GameState(SCENE);
		}
		catch (IOException e)
		{
			// startApp may throw only MIDletStateChangeException, so the IOException's text is
			// carried in it.
			throw new MIDletStateChangeException(e.toString());
		}
		// The renderer comes before the runner: its constructor sets GameState.viewBounds and
		// Renderer.instance.
		renderer = new Renderer(gameState);
		Display.getDisplay(this).setCurrent(renderer);
		// Filled before the runner is built, since instruction 0x03 draws from this table.
		ImageTable.sprites = new Image[] { ResourcePack.getImage(SPRITE) };
		byte[] script = ResourcePack.readBytes(SCRIPT);
		runner = new ScriptRunner(script, script.length, gameState);
		new Thread(this).start();
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		boolean finished = false;
		// The loop ends when the script does; the last frame stays.
		while (!finished)
		{
			long now = System.currentTimeMillis();
			finished = runner.update((int) (now - last));
			last = now;
			renderer.tick();
			renderer.repaint();
			try
			{
				// Caps the loop near 20 passes a second; sprite durations count these passes, not
				// milliseconds.
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	private Renderer renderer;
	private ScriptRunner runner;
}
