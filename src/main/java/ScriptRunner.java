/**
 * Parses a script into at most ten entries and runs them side by side. On each update, an inactive
 * entry decodes its next instruction through step, and an active one checks whether its
 * instruction has finished. Meanwhile it may move actors or wait on the host, a register, a timer
 * or the stop flag. Entries share this runner's byte registers and can move each other. An entry
 * that runs out of code is dropped, and opcode 0x0F sets finished, which update returns.
 */
public class ScriptRunner
{ 
	public ScriptRunner(byte[] script, int length, GameState gameState)
	{
	    int entryLength = 0;
	    boolean inEntry = false;
		this.host = gameState;
		this.registers = new byte[0xb];
		// entries are delimited by -127 (start) and -126 (end)
		for (int p = 0; p < length; p++)
		{
			byte t = script[p];
			if (t ==-126)
			{
				// The entry copies its bytes out of the shared static buffer, so the buffer can be
				// refilled for the next entry.
				entries[entryCount] = new ScriptEntry(data, entryLength, this, host);
				entryLength = 0;
				inEntry = false;
				entryCount++;
				continue;
			}
			// Bytes outside a -127 … -126 pair are ignored.
			if (inEntry)
			{
				data[entryLength++] = t;
			}
			else if (t == -127)
			{
				entryLength = 0;
				inEntry = true;
			}
		}
		// Runs each entry's setup right away. Step and dispatch alternate with delta 0 until the
		// entry stops at opcode 1 or runs out of code, and update resumes after it.
		for (int i = 0; i < entryCount; i++)
		{
			ScriptEntry ent = entries[i];
			while (opcodeOf(ent) != 1)
			{
				if (stepEntry(ent,0))
				{
					break;
				}
			}
		}
	}
	  

	public boolean update(int delta)
	{		
		for (int i = 0 ;i < entryCount; i++)
		{
			// if current selected / active entry returns true kill it off
			if (entries[i] != null && stepEntry(entries[i], delta))
			{
				// A removed entry leaves a null slot while entryCount stays the same, so every
				// loop over entries checks for null.
				entries[i] = null;
			}
		}
		return finished;
	}
	
	// Execute a step returning true once the entry has run out of code
	// if entry is active then dispatches the frame to process the active instruction
	// otherwise steps the entry to the next active instruction
	private boolean stepEntry(ScriptEntry entry,int delta)
	{
		boolean outOfCode = false;
		if (!isActive(entry))
			outOfCode = entry.step();
		else
			dispatchEntry(entry, delta);
		return outOfCode;
	}    
	
	private void dispatchEntry(ScriptEntry entry,int delta)
	{
        switch (opcodeOf(entry))
        {
        // Instructions that step has already applied in full finish on their first dispatch.
        case 0x01:
        	entry.active = false;
        	break;
        case 0x03:
        	// The sprite waits until the host is free, and the entry stays active until
        	// setStopRequested(true). The flag is static, so one request ends only the first 0x03
        	// entry that sees it and is then cleared.
        	if (host.isBusy())
        	{
				break;
			}
        	if (entry.spriteIndex == -1)
        	{
        		entry.spriteIndex = entry.params[1];
				int[] plane = host.getActorBounds(entry.target.targetId);
				// The sprite index is the second parameter, and the sprite goes at the target's x
				// with its y raised by bounds[3].
				Renderer.instance.showSprite(ImageTable.sprites[entry.spriteIndex], entry.target.position.x,
						(short) (entry.target.position.y - plane[3]), (short) 0x78, (short) 4, (byte) 2,
						(short) plane[2]);
        	}
			if (stopRequested)
			{
				entry.spriteIndex = -1;
				entry.active = false;
				stopRequested = false;
			}  
			break;
		case 0x04:
        	entry.active = false;
        	break;
		case 0x07:
			entry.active = false;
			break;
		case 0x0D:
			entry.active = false;
			break;
		case 0x0A:
			// Waits until the register chosen by params[0], set by some entry's opcode 0x07, holds
			// params[1].
			if (registers[entry.params[0]] == entry.params[1])
			{
				entry.active = false;
			}
			break;
		case 0x09: // wait
			if (!host.isBusy())
			{
				entry.active = false;
			}
			break;
		case 0x06: // pause
			entry.elapsed += delta;
			// params[0] counts steps of 500 delta units, so 2 ends the pause once elapsed exceeds
			// 1000.
			if (entry.elapsed > entry.params[0] * 500)
			{
				entry.elapsed = 0;
				entry.active = false;
			}
			break;
		case 0x02:
			entry.active = false;
			break;
		case 0x00:
			entry.active = false;
			break;
		case 0x08:
	        // The move ends once x reaches startX + deltaX·32 in the move direction; deltaX 2 from
	        // x 100 stops at 164 or beyond. The actor still moves on that last call, and deltaX 0
	        // never ends this way.
	        int distanceX = entry.deltaX * 32;
	        
	        if (entry.deltaX > 0)
	        {
	        	if (entry.position.x >= entry.startX + distanceX)
	        	{
		        	entry.active = false;
	        	}
	        }
	        else if (entry.deltaX < 0)
	        {
	        	if (entry.position.x <= entry.startX + distanceX)
	        	{
		        	entry.active = false;
	        	}
	        }
       	    host.moveActor(entry.targetId, entry.deltaX, entry.deltaY);
			break;
		
		case 0x10:
			entry.active = false;
			break;
			
		case 0x0E:
			entry.active = false;
			break;
			
		case 0x0F:
			finished = true;
			entry.active = false;
			break;
		
		case 0x12:
	        distanceX = entry.deltaX * 32;
	        // Unlike 0x08, deltaX 0 takes this branch and ends as soon as x is at or past startX.
	        if (entry.deltaX >= 0)
	        {
	        	if (entry.position.x >= entry.startX + distanceX)
	        	{
		        	entry.active = false;
	        	}
	        }
	        else if (entry.deltaX < 0)
	        {
	        	if (entry.position.x <= entry.startX + distanceX)
	        	{
		        	entry.active = false;
	        	}
	        }
       	    host.moveActor(entry.targetId, entry.deltaX, entry.deltaY);

			byte offsetX = entry.params[2];
			byte offsetY = entry.params[3];

			// params[4] to params[7] hold follower entry ids, with -1 meaning none. Each
			// follower's position becomes the leader's position, read after the move, plus the
			// signed offsets.
			for (int i=0;i<4;i++)
			{
				if (entry.params[4 + i] != -1)
				{
					// move followers
					for (int fix = 0; fix < entryCount; fix++)
					{
						if (entries[fix] != null && entries[fix].entryId == entry.params[4 + i])
						{
							entries[fix].position.x = (short) (entry.position.x + offsetX);
							entries[fix].position.y = (short) (entry.position.y + offsetY);
						}
					}
				}
			}
       	    break;
		case 0x11:
			Renderer.instance.centerOn(entry.position);
	        // Ends moving right when the actor's screen x (x − cameraX + viewBounds[0]) reaches
	        // screenLeft + screenWidth, or moving left when that x plus viewBounds[2] is at or
	        // below screenLeft.
	        short viewX = GameState.viewBounds[0];
	        short viewWidth = GameState.viewBounds[2];
	        
	        short cameraX = host.cameraX;
	        
	        if (entry.deltaX > 0)
	        {
	        	if ((entry.position.x-cameraX)+viewX >= GameState.screenLeft + GameState.screenWidth)
	        	{
		        	entry.active = false;
	        	}
	        }
	        else if (entry.deltaX < 0 )
	        {
	        	if (entry.position.x-cameraX+viewX+viewWidth <= GameState.screenLeft)
	        	{
		        	entry.active = false;
	        	}
	        }
       	    host.moveActor(entry.targetId, entry.deltaX, entry.deltaY);
			break;
		}
		
	}
	
	private byte opcodeOf(ScriptEntry entry)
	{
		return entry.opcode;
	}
	
	private boolean isActive(ScriptEntry entry)
	{
		return entry.active;
	}
	
	public ScriptEntry[] entries = new ScriptEntry[0xa];
	public int entryCount;
	public byte[] registers;
	/**
	 * Scratch buffer shared by all runners while parsing, so one entry can hold at most 100 bytes.
	 */
	public static byte[] data = new byte[0x64];
	public boolean finished;
	public static boolean stopRequested;

	public static void setStopRequested(boolean stopRequested)
	{
		ScriptRunner.stopRequested = stopRequested;
	}
	
	public GameState host;
}
