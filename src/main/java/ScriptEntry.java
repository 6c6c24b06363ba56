/**
 * Holds one script entry: its own copy of the bytecode, whose first two bytes name the entry and
 * the actor it drives, plus a cursor and the state of the instruction being run. step decodes one
 * opcode with its fixed number of byte parameters, applies any immediate effect to the game state
 * and marks the entry active. The owning runner then waits for that instruction to finish before
 * the next step.
 */
public class ScriptEntry
{
	public ScriptEntry(byte[] code, int length, ScriptRunner runner, GameState gameState)
	{
		owner = runner;
		host = gameState;
		this.code = new byte[length];
		System.arraycopy(code, 0, this.code, 0, this.code.length);
		entryId = this.code[0];
		targetId = this.code[1];
		// The bytecode proper starts after the entry id and the target actor id.
		cursor += 2;
		// This is the actor's Point object itself, not a copy.
		position = GameState.actorPositions[targetId];
	}
	
	public boolean step()
	{
		if (this.cursor == this.code.length)
		{
			return true;
		}
		opcode = code[cursor++];
		// Opcodes 0x01 and 0x0F take no parameters, and every decoded opcode leaves the entry
		// active.
		switch (opcode)
		{
		case 0x00:
			readParams(3);
			value = params[0];
			enabled = (params[1] == 1);
			owner.host.setActorEnabled(targetId, enabled);
			owner.host.setActorValue(targetId, value);
			// A mode of -1 leaves the actor's mode unchanged.
			if (params[2] != -1)
			{
				host.setActorMode(targetId, params[2]);
			}
			break;
		case 0x02:
		{
			readParams(2);
			this.target = this.findById(params[0]);
			boolean enabled = (params[1] == 1);
			owner.host.setActorEnabled(target.targetId, enabled);
			break;
		}
		case 0x03:
			readParams(2);
			this.target = findById(params[0]);
			break;
		case 0x04:
			readParams(2);
			target = findById(params[0]);
			host.setActorMode(target.targetId, params[1]);
			break;
		case 0x07:
			readParams(2);
			owner.registers[params[0]] = params[1];
			break;
		case 0x06:
			readParams(1);
			break;
		case 0x08:
			readParams(3);
			deltaX = params[1];
			deltaY = params[2];
			// The move end is measured from the position at decode time.
			startX = position.x;
			startY = position.y;
			break;
		case 0x09:
			readParams(1);
			// resolve the entry id to the actor it controls
			byte id = params[0];
			// The last matching entry wins; if none matches, the raw byte is used as the actor id.
			for (int i = 0; i < owner.entryCount; i++)
			{
				if (owner.entries[i] != null && owner.entries[i].entryId == id)
				{
					id = owner.entries[i].targetId;
				}
			}
			this.host.startActorEvent(id);
			break;
		case 0x0A:
			readParams(2);
			break;
		case 0x0D:
			readParams(2);
			this.target = this.findById(params[0]);
			this.target.value = params[1];
			break;
		case 0x0E:
		{
			readParams(1);
			boolean enabled = params[0]==1;
			host.setActorOption(targetId, enabled);
			break;
		}
		case 0x10:
		{
			readParams(1);
			boolean enabled = params[0]==1;
			host.setGlobalFlag(enabled);
			break;
		}
		case 0x11:
			readParams(2);
			deltaX=params[0];
			deltaY=params[1];
			startX=position.x;
			startY=position.y;
			break;
		case 0x12:
			readParams(8);
			deltaX=params[0];
			deltaY=params[1];
			startX=position.x;
			startY=position.y;
			break;
		}
		active = true;
		return false;
	}

	private void readParams(int count)
	{
		System.arraycopy(code, cursor, params, 0, count);
		cursor += count;
	}

	/**
	 * Id -1, or an id no entry carries, resolves to this entry itself; with duplicate ids the last
	 * one wins.
	 */
	private ScriptEntry findById(byte id)
	{
		ScriptEntry result = this;
		
		if (id != -1)
		{
			for (int i = 0; i < owner.entryCount; i++)
			{
				if (owner.entries[i] != null && owner.entries[i].entryId == id)
				{
					result = owner.entries[i];
				}
			}
		}
		return result;
	}
	
	public int startY;
	public int startX;
	public Point position;
	public GameState host;
	public int elapsed;
	public byte entryId;
	public byte targetId;
	public byte[] code;
	/**
	 * Sized for the longest parameter list, the eight bytes of opcode 0x12.
	 */
	public byte[] params = new byte[0xa];
	public byte opcode;
	public ScriptEntry target;
	public byte value;
	public boolean enabled;
	public boolean active;
	/**
	 * Stays -1 while no sprite is shown for opcode 0x03.
	 */
	public byte spriteIndex = -1;
	private int cursor = 0;
	public short deltaY;
	public short deltaX;
	public ScriptRunner owner;

}
