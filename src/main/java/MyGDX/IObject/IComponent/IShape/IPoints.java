/*
 * Keeps points in one actor's local coordinates and re-expresses them in another actor's
 * coordinates by way of the stage.
 */
package MyGDX.IObject.IComponent.IShape;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.List;

public class IPoints
{
	private final Actor actor;
	private final List<Vector2> points;

	public IPoints(Actor actor, List<Vector2> points)
	{
		this.actor = actor;
		this.points = points;
	}

	public List<Vector2> GetPoints(Actor target)
	{
		List<Vector2> result = new ArrayList<>();
		for (Vector2 point : points) {
			// Copies each point first because the conversion writes into the vector it is given.
			result.add(target.stageToLocalCoordinates(actor.localToStageCoordinates(new Vector2(point))));
		}
		return result;
	}
}
