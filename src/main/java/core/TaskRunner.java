/*
 * Queues tasks for later draining; run copies the list and clears it before running, so tasks
 * added while it runs wait for the next call.
 */
package core;

import java.util.ArrayList;
import java.util.List;

public class TaskRunner
{
	public static final List<Runnable> later = new ArrayList<>();
	public static final List<Runnable> afterPhysics = new ArrayList<>();

	public static void runLater(Runnable task)
	{
		later.add(task);
	}

	public static void runAfterPhysics(Runnable task)
	{
		afterPhysics.add(task);
	}

	public static void run(List<Runnable> tasks)
	{
		List<Runnable> now = new ArrayList<>(tasks);
		tasks.clear();
		now.forEach(Runnable::run);
	}
}
