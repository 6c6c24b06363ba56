import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ScriptRunnerTest
{
	private GameState game;
	private Renderer renderer;
	private Point a;
	private Point b;

	/** The game as GameMidlet joins it: the /RP1 scene (A at 16,150 and B at 150,150, 16 wide) on a 176 x 176 canvas. */
	@Before
	public void scene() throws IOException
	{
		// Each test builds a fresh GameState and Renderer, which replace the static positions,
		// view bounds and Renderer.instance of the last test.
		TestDevice.install();
		game = new GameState(GameMidlet.SCENE);
		renderer = new Renderer(game);
		a = GameState.actorPositions[0];
		b = GameState.actorPositions[1];
	}

	/** A script of entries, each given as its id, its actor and its code. */
	private ScriptRunner script(int[]... entries)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] entry : entries)
		{
			// write keeps the low byte: -127 and -126 go out as 0x81 and 0x82, the marks around
			// each entry.
			out.write(-127);
			for (int value : entry)
			{
				// Each value is one byte, so -2 is written as 0xFE.
				out.write(value);
			}
			out.write(-126);
		}
		return new ScriptRunner(out.toByteArray(), out.size(), game);
	}

	@Test
	public void playsTheShippedCutscene()
	{
		ImageTable.sprites = new Image[] { ResourcePack.getImage(GameMidlet.SPRITE) };
		byte[] code = ResourcePack.readBytes(GameMidlet.SCRIPT);
		ScriptRunner runner = new ScriptRunner(code, code.length, game);
		boolean spriteShown = false;
		boolean eventHeld = false;
		// Steps as the game loop does at 50 ms a pass; the cap stops a script that never ends.
		for (int updates = 0; !runner.update(50); updates++)
		{
			renderer.tick();
			assertTrue(updates < 1000);
			if (runner.registers[0] == 0)
			{
				// B waits for register 0, which A sets once it has walked
				assertEquals(150, b.x);
			}
			spriteShown |= renderer.sprite != null;
			if (game.isBusy())
			{
				// Ten more updates without a key show that time alone does not end the event.
				for (int i = 0; i < 10; i++)
				{
					runner.update(50);
				}
				// the event holds B, so register 1 stays clear and A waits for it
				assertEquals(0, runner.registers[1]);
				assertEquals(82, a.x);
				renderer.keyPressed(0);
				eventHeld = true;
			}
		}
		assertTrue(spriteShown);
		assertTrue(eventHeld);
		assertEquals(null, renderer.sprite);
		assertFalse(ScriptRunner.stopRequested);
		// A walked off the world's right edge (480) and B followed it 24 behind up to x 148
		assertEquals(484, a.x);
		assertEquals(124, b.x);
		// The camera stops at 480 - 176 = 304 rather than following A off the world.
		assertEquals(480 - 176, game.cameraX);
		assertEquals(1, game.actorModes[0]);
		assertTrue(game.actorEnabled[1]);
	}

	@Test
	public void movesEndAtTheirThirtyTwoUnitSteps()
	{
		// right by 3 steps of 32, then left by 2
		ScriptRunner runner = script(new int[] { 0, 0, 0x01, 0x08, 0, 3, 0, 0x07, 0, 1, 0x08, 0, -2, 0, 0x07, 1, 1 });
		while (runner.registers[0] == 0)
		{
			runner.update(50);
		}
		// the update that finds x at the mark still makes its move
		assertEquals(16 + 96 + 3, a.x);
		while (runner.registers[1] == 0)
		{
			runner.update(50);
		}
		// A goes from 16 to 115, then 115 - 64 - 2 = 49: the left move also ends one move past its
		// mark.
		assertEquals(16 + 96 + 3 - 64 - 2, a.x);
	}

	@Test
	public void panEndsAtTheWorldsEdge()
	{
		ScriptRunner runner = script(new int[] { 0, 0, 0x01, 0x11, 4, 0, 0x0F });
		for (int i = 0; i < 50; i++)
		{
			runner.update(50);
		}
		// while the world allows, the camera keeps A at the view's centre
		assertEquals(a.x - 4 - 88, game.cameraX);
		while (!runner.update(50))
		{
		}
		assertEquals(480 + 4, a.x);
		assertEquals(480 - 176, game.cameraX);
	}

	@Test
	public void pauseEndsAfterHalfSecondsOfItsOperand()
	{
		ScriptRunner runner = script(new int[] { 0, 0, 0x01, 0x06, 2, 0x0F });
		// the first two updates end the 0x01 and read the pause
		runner.update(0);
		runner.update(0);
		// With the 2 read as 1000 ms, 1000 ms alone still leaves the entry active; the next
		// millisecond ends it.
		runner.update(500);
		runner.update(500);
		assertTrue(runner.entries[0].active);
		runner.update(1);
		assertFalse(runner.entries[0].active);
	}

	/**
	 * The timeout fails the test rather than hanging if a setup never stops at the code's end.
	 */
	@Test(timeout = 5000)
	public void setupThatRunsOutOfCodeEndsAndIsDropped()
	{
		// no 0x01: the setup shows A with value 5 and mode 1, then the code runs out
		ScriptRunner runner = script(new int[] { 0, 0, 0x00, 5, 1, 1 });
		// The setup runs in the constructor, before any update.
		assertEquals(1, game.actorModes[0]);
		runner.update(50);
		assertEquals(null, runner.entries[0]);
	}

	@Test
	public void spriteAimedAtAnotherEntryUsesItsOwnOperand()
	{
		ImageTable.sprites = new Image[] { ResourcePack.getImage(GameMidlet.SPRITE), ResourcePack.getImage(0x402) };
		// entry 1 crouches B (frame 1, 20 high) and reads 1 as its last params[1]; entry 0 shows sprite 0 over B
		ScriptRunner runner = script(new int[] { 0, 0, 0x01, 0x03, 1, 0 }, new int[] { 1, 1, 0x04, -1, 1, 0x01 });
		for (int i = 0; i < 4; i++)
		{
			runner.update(50);
		}
		assertSame(ImageTable.sprites[0], renderer.sprite);
		assertEquals(150, renderer.spriteX);
		assertEquals(150 - 20, renderer.spriteY);
	}
}
