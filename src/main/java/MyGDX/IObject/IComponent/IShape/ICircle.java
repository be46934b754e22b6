/*
 * Holds a circle radius for an actor and reads the actor's centre, either in its parent's
 * coordinates or in stage coordinates.
 */
package MyGDX.IObject.IComponent.IShape;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;

public class ICircle
{
	public final float radius;
	public final Pos pos;

	public ICircle(Actor actor, float radius)
	{
		this.radius = radius;
		pos = new Pos(actor);
	}

	public static class Pos
	{
		private final Actor actor;

		Pos(Actor actor)
		{
			this.actor = actor;
		}

		public Vector2 GetPosition()
		{
			return new Vector2(actor.getX(Align.center), actor.getY(Align.center));
		}

		public Vector2 GetStage()
		{
			// Local (width/2, height/2) is the centre, mapped out to stage coordinates.
			return actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		}
	}
}
