/*
 * Keeps one shared Box2D world, steps it, and copies each dynamic body's position onto the scene2d
 * actor behind it. Bodies reach their actors through IBody user data, which the contact listener
 * also uses to pass each begin-contact to both bodies' listeners. Create must run before Step or
 * any body is made, because world is null until then. Game coordinates are pixels and physics
 * coordinates metres, converted through SCALE.
 */
package Extend.Box2D;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

public class GBox2D
{
	/**
	 * Game pixels per physics metre: 140 pixels become 1.4 metres.
	 */
	private static final float SCALE = 100f;
	public static World world;
	/**
	 * Reused by every Step, since getBodies clears and refills it.
	 */
	private static final Array<Body> bodies = new Array<>();

	public static void Create()
	{
		Box2D.init();
		world = new World(new Vector2(0, -10), true);
		world.setContactListener(new ContactListener() {
			@Override
			public void beginContact(Contact contact)
			{
				// Both bodies must carry an IBody; each side's listeners get the other body
				// together with their own fixture.
				IBody a = (IBody) contact.getFixtureA().getBody().getUserData();
				IBody b = (IBody) contact.getFixtureB().getBody().getUserData();
				for (IBodyListener listener : a.events) {
					listener.OnBeginContact(b, contact.getFixtureA(), contact);
				}
				for (IBodyListener listener : b.events) {
					listener.OnBeginContact(a, contact.getFixtureB(), contact);
				}
			}

			@Override
			public void endContact(Contact contact)
			{
			}

			@Override
			public void preSolve(Contact contact, Manifold oldManifold)
			{
			}

			@Override
			public void postSolve(Contact contact, ContactImpulse impulse)
			{
			}
		});
	}

	public static Vector2 PhysicsToGame(Vector2 v)
	{
		return new Vector2(v).scl(SCALE);
	}

	public static Vector2 GameToPhysics(Vector2 v)
	{
		return new Vector2(v).scl(1 / SCALE);
	}

	public static void Step(float delta)
	{
		world.step(delta, 8, 3);
		world.getBodies(bodies);
		for (Body body : bodies) {
			// Static and kinematic bodies are not synced; a body's position is treated as stage
			// coordinates, so a body at (1.4, 2.0) metres under a parent at stage (40, 100) puts
			// the actor centre at local (100, 100).
			if (body.getType() == BodyDef.BodyType.DynamicBody) {
				Actor actor = ((IBody) body.getUserData()).GetIActor().GetActor();
				Vector2 pos = actor.getParent().stageToLocalCoordinates(PhysicsToGame(body.getPosition()));
				actor.setPosition(pos.x, pos.y, Align.center);
			}
		}
	}
}
