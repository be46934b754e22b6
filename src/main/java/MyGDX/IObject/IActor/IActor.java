/*
 * Wraps a scene2d actor with a name, a parameter store that runs change listeners, a component map
 * and named actions. The constructor makes the wrapper the actor's user object, so GetIActor and
 * the IGroup lookups can get from any actor back to its wrapper.
 */
package MyGDX.IObject.IActor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import java.util.HashMap;
import java.util.Map;

public class IActor
{
	public final String name;
	public final IParam iParam = new IParam();
	public final IComponents iComponents = new IComponents();
	public final Map<String, Runnable> actions = new HashMap<>();
	protected final Actor actor;

	public IActor(String name, Actor actor)
	{
		this.name = name;
		this.actor = actor;
		actor.setName(name);
		actor.setUserObject(this);
	}

	public static IActor GetIActor(Actor actor)
	{
		return (IActor) actor.getUserObject();
	}

	public Actor GetActor()
	{
		return actor;
	}

	public void SetPosition(Vector2 pos, int align)
	{
		actor.setPosition(pos.x, pos.y, align);
	}

	public void RunAction(String name)
	{
		// An unknown name runs nothing.
		actions.getOrDefault(name, ()-> {}).run();
	}

	public void Run(String name)
	{
		RunAction(name);
	}

	public void Run(Runnable runnable, float delay)
	{
		// The delay counts down in this actor's act calls, so it advances only while the actor is
		// on a stage that is acting.
		actor.addAction(Actions.delay(delay, Actions.run(runnable)));
	}

	public IActor IParentFind(String name)
	{
		// Searches each ancestor's whole subtree, nearest ancestor first, and returns null when
		// none holds an actor of that name.
		for (Group parent = actor.getParent(); parent != null; parent = parent.getParent()) {
			Actor found = parent.findActor(name);
			if (found != null) {
				return GetIActor(found);
			}
		}
		return null;
	}

	public void Dispose()
	{
		actor.remove();
	}

	public void Refresh()
	{
		Run("refresh");
	}

	public static class IParam
	{
		private final Map<String, Object> values = new HashMap<>();
		private final Map<String, Map<String, Runnable>> events = new HashMap<>();

		public void Put0(String key, Object value)
		{
			values.put(key, value);
		}

		/**
		 * Listeners for the key run on every Set, even when the value is unchanged; Put0 stores
		 * without running them.
		 */
		public void Set(String key, Object value)
		{
			values.put(key, value);
			for (Runnable event : events.getOrDefault(key, Map.of()).values()) {
				event.run();
			}
		}

		public Object Get(String key)
		{
			return values.get(key);
		}

		public Object Get(String key, Object def)
		{
			return values.getOrDefault(key, def);
		}

		public void SetChangeEvent(String key, String eventKey, Runnable event)
		{
			// A second listener with the same eventKey replaces the first.
			events.computeIfAbsent(key, k -> new HashMap<>()).put(eventKey, event);
		}
	}

	public static class IComponents extends HashMap<String, Object>
	{
		public Object GetIComponent(String name)
		{
			return get(name);
		}
	}
}
