/*
 * A shared store for the game: a key-value map, named actions that take one argument, a static
 * event bus, saved preferences and config read from system properties. Events reuse IParam, so
 * fireEvent sets the event's key to true and runs every listener added for it, and firing again
 * runs them again.
 */
package core;

import MyGDX.IObject.IActor.IActor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class GameStore
{
	public enum Lifecycle { onPause }

	public static final GameStore instance = new GameStore();
	private static final IActor.IParam events = new IActor.IParam();
	private final Map<String, Object> values = new HashMap<>();
	private final Map<String, Consumer<Object>> actions = new HashMap<>();

	public void Set(String key, Object value)
	{
		values.put(key, value);
	}

	public Object Get(String key)
	{
		return values.get(key);
	}

	public Object getOrDefault(String key, Object def)
	{
		return values.getOrDefault(key, def);
	}

	@SuppressWarnings("unchecked")
	public <T> void addAction(String name, Consumer<T> action)
	{
		// The cast is unchecked, so the consumer receives whatever argument Run is given.
		actions.put(name, (Consumer<Object>) action);
	}

	public void addRunnable(String name, Runnable runnable)
	{
		actions.put(name, o -> runnable.run());
	}

	public void Run(String name, Object arg)
	{
		// An unregistered name throws NullPointerException here.
		actions.get(name).accept(arg);
	}

	public static void addLifecycleListener(Lifecycle lifecycle, String key, Runnable runnable)
	{
		addEventListener(lifecycle.name(), key, runnable);
	}

	public static void addEventListener(String event, String key, Runnable runnable)
	{
		events.SetChangeEvent(event, key, runnable);
	}

	public static void fireEvent(String event)
	{
		events.Set(event, true);
	}

	private static Preferences prefs()
	{
		return Gdx.app.getPreferences("RenreRel");
	}

	public static void putPref(String key, Object value)
	{
		// Flushes on every call, writing the change to storage at once.
		prefs().put(Map.of(key, value)).flush();
	}

	public static String getPrefString(String key, String def)
	{
		return prefs().getString(key, def);
	}

	// Stand-in for remote configuration: Java system properties.
	public static int getConfig(String key, int def)
	{
		// Returns def when the property is missing or not an integer.
		return Integer.getInteger(key, def);
	}

	public static float getConfig(String key, float def)
	{
		// A malformed property throws NumberFormatException.
		return Float.parseFloat(System.getProperty(key, "" + def));
	}

	public static boolean getConfig(String key, boolean def)
	{
		// Any value other than true, in any letter case, reads as false.
		return Boolean.parseBoolean(System.getProperty(key, "" + def));
	}

	public static void logEvent(String name)
	{
		StatTracker.instance.trackEvent(name);
	}
}
