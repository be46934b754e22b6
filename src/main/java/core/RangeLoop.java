/*
 * Visits every integer from from to to, both inclusive, stepping down when from is larger: loop(3,
 * 1) gives 3, 2, 1.
 */
package core;

import java.util.function.Consumer;

public class RangeLoop
{
	public static void loop(int from, int to, Consumer<Integer> body)
	{
		int step = from <= to ? 1 : -1;
		for (int i = from; i != to + step; i += step) {
			body.accept(i);
		}
	}
}
