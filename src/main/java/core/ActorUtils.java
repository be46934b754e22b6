/*
 * Reads and sets an actor's position as a new Vector2, either at its bottom-left corner or at the
 * point chosen by Align flags.
 */
package core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;

public class ActorUtils
{
	public static Vector2 getPosition(Actor actor)
	{
		return getAlignedPosition(actor, Align.bottomLeft);
	}

	public static void setPosition(Actor actor, Vector2 pos)
	{
		actor.setPosition(pos.x, pos.y);
	}

	public static Vector2 getAlignedPosition(Actor actor, int align)
	{
		return new Vector2(actor.getX(align), actor.getY(align));
	}

	public static void setAlignedPosition(Actor actor, Vector2 pos, int align)
	{
		actor.setPosition(pos.x, pos.y, align);
	}
}
