/*
 * Returns a random integer from min to max, both inclusive.
 */
package utils;

import com.badlogic.gdx.math.MathUtils;

public class RandomUtils
{
	public static int randomInt(int min, int max)
	{
		return MathUtils.random(min, max);
	}
}
