/*
 * Runs a fruit-dropping merge game on a Box2D board, driven entirely by handlers that the
 * constructor registers with GameStore under string keys. Setup goes through initBoard, which
 * caches the board bounds and builds the score bar, and then startGame, which resets the
 * draw-order layers and the pending-merge list, queues saved fruits for reload and refreshes the
 * score. setupFruitPhysics gives each fruit a contact listener. When a fruit touches a checked
 * fruit of its own category, the two are replaced after the physics step by one fruit of the next
 * level, adding 2^level to the score and optionally pushing nearby bodies away. The board is saved
 * as "name:x:y;" entries on pause and wiped on game over or restart.
 */
package renrerel;

import Extend.Box2D.GBox2D;
import Extend.Box2D.IBody;
import Extend.Box2D.IBodyListener;
import Extend.Box2D.RayCast;

import MyGDX.IObject.IActor.IActor;
import MyGDX.IObject.IActor.IGroup;
import MyGDX.IObject.IComponent.IShape.ICircle;
import MyGDX.IObject.IComponent.IShape.IPoints;

import core.StatTracker;
import core.RangeLoop;
import core.GameStore;
import core.SoundManager;
import core.ActorUtils;
import core.TaskRunner;
import core.PopupDialog;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;

import utils.RandomUtils;

public class RenreRelScreen
{
	/**
	 * Assigned once, by initBoard; every method that reads root needs "newGame" to have fired
	 * first.
	 */
	private IGroup root;
	private ScoreBar scoreView;

	private final Vector2 minBound = new Vector2();
	private final Vector2 maxBound = new Vector2();

	/**
	 * Actors with a merge pending; contacts involving any of them are ignored until mergeFruits
	 * removes them, so no fruit joins two merges.
	 */
	private final List<Actor> mergingActors = new ArrayList<>();

	/**
	 * One draw-order list per fruit "number", indexed directly, so numbers must stay within 0..11;
	 * startGame recreates every list.
	 */
	@SuppressWarnings("unchecked")
	private final List<Actor>[] layers = new List[12];
	private final RayCast explosionRay = new RayCast("drop");

	public RenreRelScreen()
	{
		StatTracker.instance.trackEvent("dropfruit_first");

		// Each handler is reachable only through its key, so renaming a key here cuts the handler
		// off from its caller.
		GameStore.instance.addAction("newGame", this::initBoard);
		GameStore.instance.addAction("newFruit", this::setupFruitPhysics);
		GameStore.instance.addAction("RandomFruit", this::createRandomFruit);
		GameStore.instance.addAction("onDrop", this::resetChecked);
		GameStore.instance.addRunnable("revive", this::reviveFruits);
		GameStore.instance.addRunnable("start", this::startGame);
		GameStore.instance.addRunnable("restart", this::restartGame);
		GameStore.instance.addAction("fruit_layout", this::layoutFruit);
		GameStore.instance.addAction("fruit_layoff", this::disableFruit);

		//save the board when the game is paused
		GameStore.addLifecycleListener(GameStore.Lifecycle.onPause, "drop_fruit", this::onPauseDrop);

		PopupDialog dialog = new PopupDialog("Loading");
		GameStore.addEventListener("RequestConsent_Done", "DropFruit", dialog::show);
	}

//region save
	private void onPauseDrop()
	{
		TaskRunner.runLater(this::saveFruitLayout);
	}

	/**
	 * A fruit named i3 centred at (120.5, 300.0) gives "i3:120.5:300.0", which loadFruitDeferred
	 * splits back on ':'.
	 */
	private String serializeFruit(Actor i)
	{
		IActor iActor = IActor.GetIActor(i);
		return iActor.name
				+ ":" + i.getX(Align.center)
				+ ":" + i.getY(Align.center);
	}

	private void resetSaveData()
	{
		// Clearing the layout string makes restoreSavedFruits return early on the next start.
		GameStore.putPref("score", 0);
		GameStore.putPref("drop_fruit", "");
	}

	private void restoreSavedFruits()
	{
		String savedFruits = GameStore.getPrefString("drop_fruit", "");
		if (savedFruits.equals("")) {
			return;
		}

		// The trailing ';' written by saveFruitLayout leaves no empty last entry, because
		// String.split drops trailing empty strings.
		String[] lines = savedFruits.split(";");
		for (String line: lines) {
			TaskRunner.runLater(()-> this.loadFruitDeferred(line));
		}
	}

	private void saveFruitLayout()
	{
		// gameOver has already wiped the save, so skipping here stops the lost board from being
		// restored.
		if ((Boolean) GameStore.instance.getOrDefault("lose", Boolean.FALSE)) {
			return;
		}

		Group fruits = (Group) root.FindActor("all");

		// An empty board leaves the previous saved string untouched.
		if (fruits.getChildren().size <= 0) {
			return;
		}

		String stateString = "";
		for (Actor child : fruits.getChildren()) {
			stateString += serializeFruit(child) + ";";
		}

		GameStore.putPref("drop_fruit", stateString);
	}

	private void loadFruitDeferred(String line)
	{
		//id, x, y
		String[] prop = line.split(":");

		IGroup fruitGroup = root.FindIGroup("board").FindIGroup("fruit");
		IActor fruit = fruitGroup.Obtain(prop[0]);
		float x = Float.parseFloat(prop[1]);
		float y = Float.parseFloat(prop[2]);
		fruit.SetPosition(new Vector2(x, y), Align.center);
		// Restored fruits count as checked, so they can merge at once and their first contact
		// never runs the game-over test.
		fruit.Run("prefStart");

		fruit.iParam.Put0("checked", true);
	}
//endregion

//region layer
	private void createLayer(Integer layer)
	{
		layers[layer] = new ArrayList<>();
	}

	private void addToLayer(int layer, Actor child)
	{
		// layoutFruit can run many times for one actor, so this keeps each actor listed at most
		// once.
		if (layers[layer].contains(child)) {
			return;
		}

		layers[layer].add(child);
	}

	private void disableFruit(IActor fruit)
	{
		fruit.GetActor().setTouchable(Touchable.disabled);

		// Unboxing a missing "number" throws here, whereas layoutFruit tolerates null.
		int layer = (int) fruit.iParam.Get("number");
		layers[layer].remove(fruit.GetActor());
	}

	private void layoutFruit(IActor fruit)
	{
		fruit.GetActor().setTouchable(Touchable.enabled);
		fruit.GetActor().setRotation(0);

		Integer fruitNumber = (Integer) fruit.iParam.Get("number");
		if (fruitNumber != null) {
			addToLayer(fruitNumber, fruit.GetActor());
		}

		//larger fruits are drawn behind smaller ones
		if (fruitNumber == null || fruitNumber > 5) {
			RangeLoop.loop(layers.length - 1, 0, this::bringLayerToFront);
		}
	}

	private void bringLayerToFront(Integer index)
	{
		for (Actor child : layers[index]) {
			child.toFront();
		}
	}
//endregion

//region revive
	private void reviveFruits()
	{
		Group fruits = (Group) root.FindActor("all");
		List<Actor> highFruits = new ArrayList<>();
		for (Actor child : fruits.getChildren()) {
			// Only fruits lying wholly above revive_height are exploded.
			if (child.getY(Align.bottom) > GameStore.getConfig("revive_height", 430)) {
				highFruits.add(child);
			}
		}

		// Explosions are chained one fruit at a time. For two high fruits A and B, root runs
		// enableBoard with a 0.2 delay, A explodes with 0.1 and B with 0, so the board is
		// re-enabled only after every explosion.
		IActor iActor = root;
		Runnable anim = this::enableBoard;
		float delay = highFruits.size();

		do {
			iActor.Run(anim, delay * 0.1f);
			if (highFruits.size() <= 0) {
				break;
			}

			Actor child = highFruits.get(0);
			highFruits.remove(child);

			IActor fruit = IActor.GetIActor(child);
			anim = ()-> playExplosionAnim(fruit);
			delay = highFruits.size();
			iActor = fruit;
		}
		while (true);
	}

	private void enableBoard()
	{
		GameStore.instance.Set("lose", false);
		root.GetActor().setTouchable(Touchable.enabled);
	}

	private static void playExplosionAnim(IActor iActor)
	{
		iActor.RunAction("exp1");
	}
//endregion

//region layout
	private void applyCustomDensity(IBody iBody)
	{
		if (!GameStore.getConfig("custom_density", true)) {
			return;
		}

		// Density 1/r² gives a circle a mass of density·πr² = π whatever its radius; for example,
		// r = 0.5 gives density 4. Only the first fixture is changed.
		float size = iBody.body.getFixtureList().get(0).getShape().getRadius();
		iBody.body.getFixtureList().get(0).setDensity(1 / (size * size));
	}

	private void setupFruitPhysics(IActor i)
	{
		IBody iBody = (IBody) i.iComponents.GetIComponent("body");
		ICircle iCircle = (ICircle) i.iComponents.GetIComponent("shape");

		Actor line = i.IParentFind("line").GetActor();

		applyCustomDensity(iBody);
		iBody.AddEvent(new IBodyListener() {
			@Override
			public void OnBeginContact(IBody iBody2, Fixture myFixture, Contact contact)
			{
				IActor target = iBody2.GetIActor();

				// The sound needs a first-point separation above 0.01 in magnitude, so grazing
				// contacts stay silent.
				if (Math.abs(contact.getWorldManifold().getSeparations()[0]) > 0.01f) {
					SoundManager.instance.play("drop_ball", 0.2f);
				}

				if (mergingActors.contains(i.GetActor()) || mergingActors.contains(target.GetActor())) {
					return;
				}

				//touching a wall marks the fruit as checked
				if (iBody2.category.equals("wall")) {
					i.iParam.Put0("checked", true);
				}

				//use category to filter
				if (!iBody2.category.startsWith("fruit")) {
					return;
				}

				//fruit is checked
				boolean checked = (Boolean) target.iParam.Get("checked", false);
				if (!checked) {
					return;
				}

				if ((Boolean) GameStore.instance.getOrDefault("lose", false)) {
					return;
				}

				// A different-category contact runs the game-over test only once per drop, because
				// it sets checked; resetChecked, bound to "onDrop", re-arms it.
				if (!iBody.GetCategory().equals(iBody2.GetCategory())) {
					if ((Boolean) i.iParam.Get("checked", false)) {
						return;
					}

					i.iParam.Put0("checked", true);

					// Centre y minus radius is the circle's lowest edge in y-up coordinates, so
					// game over needs the whole circle at or above the line's bottom.
					float top = iCircle.pos.GetPosition().y - iCircle.radius;
					if (top >= line.getY(Align.bottom)) {
						gameOver();
					}

					return;
				}

				// This is reached only when both bodies share a category and the touched fruit is
				// checked.
				onFruitCollide(i, target, contact);

			}

		});
	}

	private void gameOver()
	{
		// best changes only when score strictly exceeds it; both values must be Integers for these
		// casts.
		if ((Integer) GameStore.instance.getOrDefault("score", 0) > (Integer) GameStore.instance.getOrDefault("best", 0)) {
			GameStore.instance.Set("best", GameStore.instance.Get("score"));
		}

		root.Run("lose");
		GameStore.instance.Set("lose", true);
		root.FindIActor("spine").RunAction("sad");

		resetSaveData();
	}

	/**
	 * The actor is moved to pos to be measured, clamped on the left, bottom and right, and then
	 * put back. The clamped centre is written into pos: with minBound.x 40, width 100 and pos.x
	 * 60, the left edge 10 becomes 40 and pos.x becomes 90.
	 */
	private void clampToBounds(Actor actor, Vector2 pos)
	{
		Vector2 relative = ActorUtils.getPosition(actor);
		ActorUtils.setAlignedPosition(actor, pos, Align.center);

		if (actor.getX() < minBound.x) {
			actor.setX(minBound.x);
		}
		if (actor.getY() < minBound.y) {
			actor.setY(minBound.y);
		}
		if (actor.getX(Align.right) > maxBound.x) {
			actor.setX(maxBound.x, Align.right);
		}

		pos.set(ActorUtils.getAlignedPosition(actor, Align.center));
		ActorUtils.setPosition(actor, relative);
	}
//endregion

//region scorebar
	class ScoreBar
	{
		/**
		 * level indexes thresholds (0..5); progress is the 0..1 fraction within it.
		 */
		public int level = 0;
		public float progress = 0f;

		private IActor scoreLabel;
		private boolean initialized;

		private final int[] thresholds = {
			GameStore.getConfig("score0", 2000),
			GameStore.getConfig("score1", 10000),
			GameStore.getConfig("score2", 20000),
			GameStore.getConfig("score3", 35000),
			GameStore.getConfig("score4", 70000),
			GameStore.getConfig("score5", 150000)
		};

		/**
		 * These initialisers read root when the bar is built, so a ScoreBar can only be created
		 * after root is set.
		 */
		private final IActor scoreBarView = root.FindIGroup("score").FindIActor("bar");
		private final IActor spineAnim = root.FindIGroup("control").FindIActor("spine");
		private final IActor scoreGroup = root.FindIGroup("score");

		public ScoreBar()
		{
		}

		/**
		 * With the default thresholds, score 12000 from level 0 caps progress at 1 for levels 0
		 * and 1 and stops at level 2 with progress 0.2. Past the last threshold the level stays at
		 * 5 with progress 1.
		 */
		private void advanceLevel(int lvl, int score)
		{
			if (lvl > thresholds.length - 1) {
				return;
			}

			if (lvl > level) {
				playRankEffect(lvl);
			}

			level = lvl;
			progress = calcProgress(score);

			if (progress >= 1f) {
				advanceLevel(lvl + 1, score);
			}
		}

		private float calcProgress(int score)
		{
			// Level 0 measures from zero; higher levels measure between the previous threshold and
			// the current one.
			float value = level <= 0 ? score * 1f / thresholds[level] : (score - thresholds[level - 1]) * 1f / (thresholds[level] - thresholds[level - 1]);
			return Math.min(1f, value);
		}

		private void playRankEffect(int rank)
		{
			// initialized is true only while init() runs, so the starting rank, and any levels
			// reached by the restored score, skip the popup; later gains show it.
			if (!initialized) {
				showRankUp();
			}
			else {
				spineAnim.RunAction("rank" + rank);
				scoreGroup.Run("reset");
				scoreGroup.Run("rank" + rank);
			}
		}

		private void showRankUp()
		{
			PopupDialog popup = new PopupDialog("RankUp");
			popup.addListener("endHide", "game", ()-> onRankUpHidden(popup));
			// level has not been updated yet, so level + 1 is the new rank for a one-step gain.
			popup.view.Run("rank" + (level + 1));
			popup.show();
		}

		private void onCountChanged()
		{
			// The bar follows the animated label count, not the stored score.
			scoreView.updateScore((int) scoreLabel.iParam.Get("count"));
		}

		private void onRankUpHidden(PopupDialog popup)
		{
			root.RunAction("level_up");

			spineAnim.RunAction("rank" + level);
			scoreGroup.Run("reset");
			scoreGroup.RunAction("rank" + level);

			GameStore.logEvent("rank_up_" + level);

			popup.view.Dispose();
		}

		public void updateScore(int score)
		{
			advanceLevel(level, score);
			scoreBarView.iParam.Set("percent", progress);
		}

		public void playCount()
		{
			scoreLabel.RunAction("doCount");
		}

		public void init()
		{
			scoreLabel = root.FindIGroup("score").FindIActor("lb0");
			scoreLabel.iParam.SetChangeEvent("count", "score_game", this::onCountChanged);

			initialized = true;

			level = 0;
			// Plays rank0 through the direct path before the stored score is applied.
			playRankEffect(level);
			updateScore((Integer) GameStore.instance.getOrDefault("score", 0));

			initialized = false;
		}
	}
//endregion


	private void initBoard(IGroup iRoot)
	{
		// Later "newGame" events are ignored.
		if (root != null) {
			return;
		}
		root = iRoot;

		//caching position
		IGroup board = iRoot.FindIGroup("board");
		IActor boardBg = board.FindIActor("img");
		// The shape must have at least five points; points 1 to 4 give the bounds used by
		// clampToBounds.
		List<Vector2> points = ((IPoints) boardBg.iComponents.GetIComponent("shape"))
		.GetPoints(root.FindActor("board"));

		minBound.set(points.get(1).x, points.get(2).y);
		maxBound.set(points.get(3).x, points.get(4).y);

		scoreView = new ScoreBar();

		startGame();
	}

	private void startGame()
	{
		RangeLoop.loop(0, layers.length - 1, this::createLayer);
		mergingActors.clear();

		// Saved fruits are queued with runLater and appear only after this method returns.
		restoreSavedFruits();

		scoreView.init();
		root.FindIActor("score").Run("doCount");

		GameStore.instance.Set("lose", false);
	}

	private void restartGame()
	{
		root.Refresh();

		resetSaveData();

		GameStore.instance.Set("score", 0);
		startGame();
	}

	private void createRandomFruit(IGroup iActor)
	{
		int random = randomFruitLevel();
		iActor.iParam.Put0("fruitID", "i" + random);
		iActor.RunAction("create");
	}

//region collision
	private int randomFruitLevel()
	{
		// If randomInt covers 1 to 100 evenly, the chances are 30% for level 0, 30% for level 1,
		// 25% for level 2 and 15% for level 3.
		int random = RandomUtils.randomInt(1, 100);
		if (random <= 30) {
			return 0;
		}
		if (random <= 60) {
			return 1;
		}
		if (random <= 85) {
			return 2;
		}
		if (random <= 100) {
			return 3;
		}
		if (random <= 108) {
			return 4;
		}

		return 5;
	}

	private void onFruitCollide(IActor pooledImage, IActor defPooledImage, Contact contact)
	{
		// Both fruits share a category, so the first fruit's number serves as the level of both.
		int lvl = (int) pooledImage.iParam.Get("number");

		mergingActors.add(pooledImage.GetActor());
		mergingActors.add(defPooledImage.GetActor());

		IGroup fruitGroup = root.FindIGroup("board").FindIGroup("fruit");

		// The first manifold point is converted to game coordinates and then to board-local
		// coordinates, which mergeFruits expects.
		Vector2 physicalPos = contact.getWorldManifold().getPoints()[0];
		Vector2 pos = GBox2D.PhysicsToGame(physicalPos);

		Actor board = root.FindActor("board");
		board.stageToLocalCoordinates(pos);

		// Box2D locks the world during contact callbacks, so bodies are created and destroyed only
		// after the step.
		TaskRunner.runAfterPhysics(()->{
			mergeFruits(pooledImage, defPooledImage, fruitGroup, lvl, pos);
		});

	}

	private void mergeFruits(IActor pooledImage, IActor defPooledImage, IGroup fruitGroup, int lvl, Vector2 pos)
	{
		mergingActors.remove(pooledImage.GetActor());
		mergingActors.remove(defPooledImage.GetActor());

		IActor fruit = fruitGroup.Obtain("i" + (lvl + 1));
		// pos is clamped in place and then reused for the stored positions and the new fruit.
		clampToBounds(fruit.GetActor(), pos);

		storeBoardPosition(pooledImage, pos);
		storeBoardPosition(defPooledImage, pos);

		pooledImage.Run("destroy");
		defPooledImage.Run("destroy");

		fruit.SetPosition(pos, Align.center);
		fruit.RunAction("merge");

		//spawn explosion
		if (scoreView.level < 3 && lvl == 9) {
			fruit.RunAction("explosion");
		}
		if (scoreView.level >= 3 && lvl == 10) {
			fruit.RunAction("explosion");
		}

		//add score
		GameStore.instance.Set("score", (int) GameStore.instance.getOrDefault("score", 0) + (int) Math.pow(2, lvl));
		scoreView.playCount();

		root.FindIActor("spine").RunAction("fun");

		explodeNearby(fruit);
	}

	private void storeBoardPosition(IActor n, Vector2 pos)
	{
		Actor board = root.FindActor("board");
		// Converting a copy keeps the caller's pos board-local for the second call and for
		// SetPosition.
		pos = board.localToStageCoordinates(new Vector2(pos));

		n.iParam.Put0("colX", pos.x);
		n.iParam.Put0("colY", pos.y);
	}

	private void explodeNearby(IActor fruit)
	{
		if (!GameStore.getConfig("use_explosion", false)) {
			return;
		}

		ICircle icircle = (ICircle) fruit.iComponents.GetIComponent("shape");
		Vector2 position = icircle.pos.GetStage();

		Vector2 blastPos = GBox2D.GameToPhysics(position);
		// radius is in game units, while blastPos is converted to physics units for the impulse.
		float radius = icircle.radius + GameStore.getConfig("explosion_extend", 133f);
		float blastPower = GameStore.getConfig("explosion_blastPower", 2f);

		explosionRay.Explosion(position, radius, 10, (body, point)->{
			applyExplosionImpulse(blastPos, blastPower, body, point);
		});
	}

	private static void applyExplosionImpulse(Vector2 blastPos, float blastPower,
											  IBody iBody, Vector2 point)
	{
		Vector2 rayPos = GBox2D.GameToPhysics(point);

		Vector2 diff = new Vector2(rayPos).sub(blastPos);
		float distance = diff.len();
		// A zero distance would divide by zero below.
		if (distance <= 0) {
			return;
		}

		// Inverse square falloff. With blastPower 2, distance 2 and density 4, power is 0.5 and
		// diff is scaled by 0.125, giving an impulse of length 0.25. Dividing by density makes
		// denser (smaller) fruits move less.
		float power = blastPower * (1 / distance) * (1 / distance);

		Fixture fixture = iBody.body.getFixtureList().get(0);
		float density = fixture.getDensity();
		diff.scl(power / density);
		iBody.body.applyLinearImpulse(diff, rayPos, true);
	}
//endregion

	private void resetChecked(IActor fruit)
	{
		fruit.iParam.Put0("checked", false);
	}
}
