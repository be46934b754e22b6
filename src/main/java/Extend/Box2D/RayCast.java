/*
 * Casts rays out from a centre, all in game pixels, and reports the nearest body hit in each
 * direction.
 */
package Extend.Box2D;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Fixture;

import java.util.function.BiConsumer;

public class RayCast
{
	public final String name;

	public RayCast(String name)
	{
		this.name = name;
	}

	public void Explosion(Vector2 centre, float radius, int rays, BiConsumer<IBody, Vector2> onHit)
	{
		Vector2 from = GBox2D.GameToPhysics(centre);
		for (int i = 0; i < rays; i++) {
			// Ray i ends at angle 2πi/rays on a circle of that radius: with 4 rays, at 0, π/2, π
			// and 3π/2.
			Vector2 to = GBox2D.GameToPhysics(new Vector2(radius, 0).rotateRad(MathUtils.PI2 * i / rays).add(centre));
			Fixture[] hit = {null};
			Vector2 point = new Vector2();
			GBox2D.world.rayCast((fixture, p, normal, fraction)-> {
				hit[0] = fixture;
				// Copied because the library reuses that vector for each report.
				point.set(p);
				// Returning the fraction clips the ray at each hit, so the fixture left stored is
				// the nearest one.
				return fraction;
			}, from, to);
			if (hit[0] != null) {
				onHit.accept((IBody) hit[0].getBody().getUserData(), GBox2D.PhysicsToGame(point));
			}
		}
	}
}
