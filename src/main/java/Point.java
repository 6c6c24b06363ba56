/**
 * A mutable world position in shorts, which moveActor changes in place.
 */
public class Point
{
	public short x;
	public short y;
}
