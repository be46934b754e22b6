/*
 * Drives the game headlessly: a static block fakes graphics and GL so textures and the stage can
 * be built, each test builds a fresh game from a given save string, and helpers click in stage
 * coordinates, run frames and read the board. Every frame is a fixed 1/60 second, so results
 * repeat from run to run. Assertions read GameStore values, label text, popups on the stage, the
 * children of all and messages captured from the application log.
 */
package renrerel;

import MyGDX.IObject.IActor.IActor;
import MyGDX.IObject.IActor.IGroup;

import core.GameStore;
import core.TaskRunner;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class RenreRelGameTest
{
	static final List<String> log = new ArrayList<>();
	RenreRelGame game;

	static {
		// Set before the application starts, so preference files are written under target.
		System.setProperty("user.home", "target");
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = "prefs/";
		new HeadlessApplication(new ApplicationAdapter() {}, config);
		Gdx.graphics = new MockGraphics() {
			@Override public int getWidth() { return 480; }
			@Override public int getHeight() { return 800; }
			// A fixed delta below the game's 1/30 cap keeps every frame the same length.
			@Override public float getDeltaTime() { return 1 / 60f; }
		};
		// GL stand-in: every int and status query answers 1.
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[] {GL20.class}, (p, m, args) -> {
			for (Object arg : args == null ? new Object[0] : args) {
				if (arg instanceof IntBuffer) ((IntBuffer) arg).put(0, 1);
			}
			// Other calls return an empty string, false or null.
			return m.getReturnType() == int.class ? 1 : m.getReturnType() == String.class ? "" : m.getReturnType() == boolean.class ? false : null;
		});
		Gdx.app.setApplicationLogger(new com.badlogic.gdx.backends.headless.HeadlessApplicationLogger() {
			// Keeps every logged message so tests can check the events StatTracker logged.
			@Override public void log(String tag, String message) { log.add(message); }
		});
	}

	@Before
	public void start()
	{
		TaskRunner.later.clear();
		TaskRunner.afterPhysics.clear();
		GameStore.instance.Set("score", 0);
		System.clearProperty("use_explosion");
		// Starts each test from an empty save string.
		restart("");
	}

	void restart(String save)
	{
		// Save entries look like i11:92.0:92.0; with a fruit id and two numbers, and are written
		// before the new game is created.
		GameStore.putPref("drop_fruit", save);
		game = new RenreRelGame();
		game.create();
		game.resize(480, 800);
		frames(5);
	}

	void frames(int n)
	{
		for (int i = 0; i < n; i++) game.render();
	}

	void click(float x, float y)
	{
		// Stage y points up and screen y down, so y becomes 800 - y; with a 480 by 800 screen,
		// screen and stage coordinates otherwise match.
		game.stage.touchDown((int) x, 800 - (int) y, 0, 0);
		game.stage.touchUp((int) x, 800 - (int) y, 0, 0);
	}

	IActor drop(String name, float x)
	{
		// Replaces the held fruit with the named one; the click height does not matter because
		// drop uses only x.
		IActor fruit = game.held = game.root.FindIGroup("fruit").Obtain(name);
		click(x, 300);
		// 120 frames are two seconds of play.
		frames(120);
		return fruit;
	}

	List<String> fruits()
	{
		List<String> names = new ArrayList<>();
		// Child order is draw order, first drawn first.
		for (Actor a : game.all.GetActor().getChildren()) names.add(a.getName());
		return names;
	}

	Actor popup(String name)
	{
		return game.stage.getRoot().findActor(name);
	}

	float percent()
	{
		return (float) game.root.FindIActor("bar").iParam.Get("percent");
	}

	@Test
	public void launchShowsEmptyBoardWaitingFruitAndLoading()
	{
		assertTrue(log.contains("dropfruit_first"));
		assertEquals("0", ((Label) game.root.FindActor("lb0")).getText().toString());
		assertTrue(game.held.name.matches("i[0-3]"));
		assertEquals(game.dropper.GetActor(), game.held.GetActor().getParent());
		assertTrue(fruits().isEmpty());
		assertNotNull(popup("Loading"));
		// The Loading title sits 40 above the layer centre (240, 400), so this click hits it.
		click(240, 440);
		assertNull(popup("Loading"));
	}

	@Test
	public void dropFallsInsideWallsAndBringsNextFruit()
	{
		IActor first = game.held;
		// Stage x 0 is board x -40, which is clamped to the fruit's radius.
		click(0, 300);
		assertEquals(List.of(first.name), fruits());
		assertEquals(15 + 7 * (int) first.iParam.Get("number"), first.GetActor().getX(Align.center), 0.01f);
		frames(30);
		assertTrue(first.GetActor().getY(Align.center) < RenreRelGame.DROP_Y - 10);
		assertNotSame(first, game.held);
		assertEquals(game.dropper.GetActor(), game.held.GetActor().getParent());
	}

	@Test
	public void mergeMakesNextLevelAtContactAndCountsScore()
	{
		drop("i2", 140);
		drop("i2", 140);
		assertEquals(List.of("i3"), fruits());
		// Stage x 140 minus the board's 40 gives 100.
		assertEquals(100, game.all.GetActor().getChild(0).getX(Align.center), 1f);
		assertEquals(4, GameStore.instance.Get("score"));
		assertEquals("4", ((Label) game.root.FindActor("lb0")).getText().toString());
		assertEquals(4 / 2000f, percent(), 1e-6);
	}

	@Test
	public void rankUpShowsPopupThenRunsRankEffects()
	{
		GameStore.instance.Set("score", 1998);
		restart("");
		frames(200);
		drop("i1", 140);
		drop("i1", 140);
		frames(100);
		assertNotNull(popup("RankUp"));
		click(240, 440);
		assertNull(popup("RankUp"));
		assertTrue(log.contains("rank_up_1"));
		assertEquals(0f, percent(), 1e-6);
	}

	@Test
	public void explosionPushesNeighboursAndLargeFruitExplodes()
	{
		System.setProperty("use_explosion", "true");
		// The neighbour's centre x is recorded so the later explosion's push can be measured.
		IActor neighbour = drop("i0", 190);
		float x = neighbour.GetActor().getX(Align.center);
		drop("i2", 120);
		drop("i2", 120);
		assertTrue(neighbour.GetActor().getX(Align.center) > x + 0.05f);
		drop("i9", 240);
		drop("i9", 240);
		assertEquals(516, GameStore.instance.Get("score"));
		assertFalse(fruits().contains("i10"));
	}

	void lose()
	{
		GameStore.instance.Set("score", 10);
		GameStore.instance.Set("best", 5);
		// A board stacked with large fruits, so one more drop ends the game.
		restart("i11:92.0:92.0;i11:308.0:92.0;i10:200.0:232.0;i9:200.0:395.0;");
		drop("i8", 240);
	}

	@Test
	public void gameOverStopsDropsKeepsBestAndClearsSave()
	{
		lose();
		assertEquals(true, GameStore.instance.Get("lose"));
		assertEquals(10, GameStore.instance.Get("best"));
		assertEquals(Touchable.disabled, game.root.GetActor().getTouchable());
		assertNotNull(popup("Lose"));
		game.pause();
		// After a loss, pause stores an empty save.
		assertEquals("", GameStore.getPrefString("drop_fruit", "x"));
	}

	@Test
	public void reviveExplodesHighFruitsThenAllowsDrops()
	{
		lose();
		// Popup centre (240, 400) plus the Revive offset of -60.
		click(180, 400);
		frames(60);
		// Only the dropped i8 is gone; the four saved fruits remain.
		assertEquals(List.of("i11", "i11", "i10", "i9"), fruits());
		assertEquals(false, GameStore.instance.Get("lose"));
		assertEquals(Touchable.enabled, game.root.GetActor().getTouchable());
	}

	@Test
	public void restartEmptiesBoardAndScore()
	{
		lose();
		// Popup centre plus the Restart offset of 60.
		click(300, 400);
		frames(60);
		assertTrue(fruits().isEmpty());
		assertEquals(0, GameStore.instance.Get("score"));
		assertEquals("0", ((Label) game.root.FindActor("lb0")).getText().toString());
		assertEquals(game.dropper.GetActor(), game.held.GetActor().getParent());
		assertEquals(Touchable.enabled, game.root.GetActor().getTouchable());
	}

	@Test
	public void pauseSavesBoardAndLaunchRestoresIt()
	{
		IActor fruit = drop("i3", 200);
		game.pause();
		String save = GameStore.getPrefString("drop_fruit", "");
		assertTrue(save.startsWith("i3:"));
		restart(save);
		assertEquals(List.of("i3"), fruits());
		assertEquals(fruit.GetActor().getY(Align.center), game.all.GetActor().getChild(0).getY(Align.center), 1f);
	}

	@Test
	public void largerFruitsAreDrawnBehindSmaller()
	{
		drop("i2", 60);
		drop("i7", 300);
		// The larger i7 comes first in child order, so it is drawn behind i2.
		assertEquals(List.of("i7", "i2"), fruits());
	}

	@Test
	public void rankBarLevelAndProgress()
	{
		// Each pair is a score and the expected bar fill in thousandths: 1000 gives 0.5.
		int[][] cases = {{1000, 500}, {2000, 0}, {6000, 500}, {200000, 1000}};
		for (int[] c : cases) {
			GameStore.instance.Set("score", c[0]);
			GameStore.instance.Run("start", null);
			frames(100);
			assertEquals(c[1] / 1000f, percent(), 1e-6);
		}
	}

	@Test
	public void randomFruitIsAlwaysI0ToI3()
	{
		Set<Object> ids = new HashSet<>();
		for (int i = 0; i < 200; i++) {
			// Two hundred draws should hit each of i0 to i3 and nothing else.
			GameStore.instance.Run("RandomFruit", game.dropper);
			ids.add(game.dropper.iParam.Get("fruitID"));
		}
		assertEquals(Set.of("i0", "i1", "i2", "i3"), ids);
	}

	@Test
	public void pairedFruitMergesOnce()
	{
		// Three i2 fruits side by side: only one pair merges, leaving two fruits and a score of 4.
		restart("i2:29.0:29.0;i2:87.0:29.0;i2:145.0:29.0;");
		frames(30);
		assertEquals(4, GameStore.instance.Get("score"));
		assertEquals(2, fruits().size());
	}

	@Test
	public void emptyBoardKeepsPreviousSave()
	{
		GameStore.putPref("drop_fruit", "keep");
		// Pausing with no fruits leaves the stored save as it was.
		game.pause();
		assertEquals("keep", GameStore.getPrefString("drop_fruit", ""));
	}
}
