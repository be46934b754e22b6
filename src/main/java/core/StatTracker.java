/*
 * Records an event name by logging it under the StatTracker tag through the shared instance.
 */
package core;

import com.badlogic.gdx.Gdx;

// Stand-in for analytics: events go to the application log.
public class StatTracker
{
	public static final StatTracker instance = new StatTracker();

	public void trackEvent(String name)
	{
		Gdx.app.log("StatTracker", name);
	}
}
