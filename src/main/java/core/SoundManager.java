/*
 * Loads name plus .wav from internal files the first time a name is played, caches it by name and
 * plays it at the given volume.
 */
package core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;
import java.util.Map;

public class SoundManager
{
	public static final SoundManager instance = new SoundManager();
	private final Map<String, Sound> sounds = new HashMap<>();

	public void play(String name, float volume)
	{
		sounds.computeIfAbsent(name, n -> Gdx.audio.newSound(Gdx.files.internal(n + ".wav"))).play(volume);
	}
}
