/*
 * Builds the playing field, score display and dropper, then runs the drop-and-merge loop. A click
 * on root drops the held fruit into the walled board, where its Box2D body is switched on and
 * falls; game rules come from actions looked up by name in GameStore and from each fruit's named
 * actions. Each frame drains TaskRunner queues around stage.act and the physics step. The board,
 * dropper and all share one stage origin, so a position in one holds in the others.
 */
package renrerel;

import Extend.Box2D.GBox2D;
import Extend.Box2D.IBody;

import MyGDX.IObject.IActor.IActor;
import MyGDX.IObject.IActor.IGroup;
import MyGDX.IObject.IComponent.IShape.ICircle;
import MyGDX.IObject.IComponent.IShape.IPoints;

import core.GameStore;
import core.PopupDialog;
import core.TaskRunner;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.util.List;

// Builds the actors the screen looks up, with blank placeholder art, and runs the game.
public class RenreRelGame extends ApplicationAdapter
{
	static final float WIDTH = 400, HEIGHT = 560, DROP_Y = 540;
	Stage stage;
	IGroup root, all, dropper;
	IActor held;
	private Texture white, circle;

	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("RenreRel");
		config.setWindowedMode(480, 800);
		new Lwjgl3Application(new RenreRelGame(), config);
	}

	@Override
	public void create()
	{
		GBox2D.Create();
		stage = new Stage(new FitViewport(480, 800));
		Gdx.input.setInputProcessor(stage);
		white = texture(false);
		circle = texture(true);
		PopupDialog.layer = stage.getRoot();
		PopupDialog.layer.setSize(480, 800);
		PopupDialog.style = new Label.LabelStyle(new BitmapFont(), Color.WHITE);
		TextureRegionDrawable back = new TextureRegionDrawable(white);
		// Without a zero minimum size the label background would force the texture's 128 by 128
		// size onto every label.
		back.setMinSize(0, 0);
		PopupDialog.style.background = back.tint(Color.BLACK);

		root = new IGroup("root");
		root.GetActor().setSize(480, 800);
		stage.addActor(root.GetActor());
		// refresh restores the touches that showLose disables.
		root.actions.put("refresh", ()-> root.GetActor().setTouchable(Touchable.enabled));
		root.actions.put("lose", this::showLose);
		root.GetActor().addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// x is in root coordinates, which match stage coordinates since root sits at the
				// origin.
				drop(x);
			}
		});

		IGroup board = group(root, "board", 40, 100);
		IActor img = image(board, "img", white, 0, 0, WIDTH, HEIGHT, Color.DARK_GRAY);
		IPoints points = new IPoints(img.GetActor(), List.of(new Vector2(), new Vector2(0, 0),
			new Vector2(WIDTH, 0), new Vector2(WIDTH, HEIGHT), new Vector2(0, HEIGHT)));
		img.iComponents.put("shape", points);
		// Mapped into root, hence stage, coordinates: img's (WIDTH, HEIGHT) becomes (440, 660), or
		// (4.4, 6.6) metres.
		List<Vector2> p = points.GetPoints(root.GetActor());
		ChainShape chain = new ChainShape();
		// Top-left, bottom-left, bottom-right, top-right: a static wall shaped as an open-topped
		// U.
		chain.createChain(new Vector2[] {GBox2D.GameToPhysics(p.get(4)), GBox2D.GameToPhysics(p.get(1)),
			GBox2D.GameToPhysics(p.get(2)), GBox2D.GameToPhysics(p.get(3))});
		Body wall = GBox2D.world.createBody(new BodyDef());
		wall.createFixture(chain, 0);
		chain.dispose();
		img.iComponents.put("body", new IBody(img, wall, "wall"));
		image(board, "line", white, 0, 460, WIDTH, 2, Color.RED);
		// Obtain from this group always builds a new fruit through fruit(name).
		group(board, "fruit", 0, 0).pool = this::fruit;
		all = group(board, "all", 0, 0);
		// Refreshing all destroys every fruit in it, removing each body and actor.
		all.actions.put("refresh", ()-> all.Run("destroy"));

		IGroup score = group(root, "score", 40, 700);
		image(score, "track", white, 0, 0, WIDTH, 16, Color.GRAY);
		IActor bar = image(score, "bar", white, 0, 0, 0, 16, Color.GOLD);
		// percent must be a Float; 0.5 draws the bar 200 pixels wide.
		bar.iParam.SetChangeEvent("percent", "view", ()-> bar.GetActor().setWidth(WIDTH * (float) bar.iParam.Get("percent")));
		Label label = new Label("0", PopupDialog.style);
		label.setPosition(0, 30);
		IActor lb0 = new IActor("lb0", label);
		score.GetActor().addActor(label);
		// Stored without firing, since the label already shows 0.
		lb0.iParam.Put0("count", 0);
		lb0.iParam.SetChangeEvent("count", "view", ()-> label.setText("" + lb0.iParam.Get("count")));
		// An anonymous class rather than a lambda, because run reschedules itself through this.
		lb0.actions.put("doCount", new Runnable() {
			@Override
			public void run()
			{
				int count = (int) lb0.iParam.Get("count");
				int target = (int) GameStore.instance.getOrDefault("score", 0);
				if (count != target) {
					// Moves a fifth of the gap plus one toward the score and never passes it: from
					// 0 to 4 it shows 1, 2, 3, 4; from 0 to 100 it jumps to 21.
					lb0.iParam.Set("count", count + (target - count) / 5 + Integer.signum(target - count));
					lb0.Run(this, 0.03f);
				}
			}
		});
		group(root, "control", 0, 0).GetActor().addActor(new IActor("spine", new Actor()).GetActor());

		dropper = group(root, "dropper", 40, 100);
		dropper.actions.put("create", ()-> {
			// The fruit id comes from the dropper's fruitID parameter; the new fruit's body stays
			// inactive while it is held.
			held = board.FindIGroup("fruit").Obtain((String) dropper.iParam.Get("fruitID"));
			dropper.GetActor().addActor(held.GetActor());
			held.SetPosition(new Vector2(WIDTH / 2, DROP_Y), Align.center);
		});

		// The Run calls below throw unless actions named newGame and RandomFruit are registered by
		// this point.
		new RenreRelScreen();
		GameStore.instance.Run("newGame", root);
		GameStore.instance.Run("RandomFruit", dropper);
		// Stand-in for ad consent: it answers at once.
		GameStore.fireEvent("RequestConsent_Done");
	}

	void drop(float x)
	{
		IActor fruit = held;
		float r = ((ICircle) fruit.iComponents.GetIComponent("shape")).radius;
		// Keeps the whole circle between the walls: for radius 29, a click at stage x 0 maps to
		// -40 and is clamped to 29.
		x = MathUtils.clamp(all.GetActor().stageToLocalCoordinates(new Vector2(x, 0)).x, r, WIDTH - r);
		all.GetActor().addActor(fruit.GetActor());
		// Must come before prefStart, which places the body at this actor's stage centre.
		fruit.SetPosition(new Vector2(x, DROP_Y), Align.center);
		GameStore.instance.Run("onDrop", fruit);
		fruit.RunAction("prefStart");
		GameStore.instance.Run("RandomFruit", dropper);
	}

	private IActor fruit(String name)
	{
		// Names are one letter and a number, as in i3; anything else after the first character
		// throws NumberFormatException.
		int n = Integer.parseInt(name.substring(1));
		// i3 gives radius 36 pixels, a 72-pixel image and a 0.36-metre circle.
		float r = 15 + 7 * n;
		IActor fruit = image(all, name, circle, 0, 0, 2 * r, 2 * r, Color.WHITE);
		fruit.iParam.Put0("number", n);
		ICircle shape = new ICircle(fruit.GetActor(), r);
		fruit.iComponents.put("shape", shape);
		BodyDef def = new BodyDef();
		def.active = false;
		Body body = GBox2D.world.createBody(def);
		CircleShape circleShape = new CircleShape();
		circleShape.setRadius(GBox2D.GameToPhysics(new Vector2(r, 0)).x);
		body.createFixture(circleShape, 1);
		circleShape.dispose();
		fruit.iComponents.put("body", new IBody(fruit, body, "fruit" + n));

		Runnable start = ()-> {
			// Moves the body to the actor's current stage centre before it turns dynamic, so it
			// starts where the fruit is drawn.
			body.setTransform(GBox2D.GameToPhysics(shape.pos.GetStage()), 0);
			GameStore.instance.Run("newFruit", fruit);
			GameStore.instance.Run("fruit_layout", fruit);
			body.setType(BodyDef.BodyType.DynamicBody);
			body.setActive(true);
		};
		Runnable off = ()-> {
			GameStore.instance.Run("fruit_layoff", fruit);
			GBox2D.world.destroyBody(body);
			fruit.Dispose();
		};
		// Merge and a drop share start; destroy and exp1 share off, and explosion runs off after
		// 0.2 seconds.
		fruit.actions.put("merge", start);
		fruit.actions.put("prefStart", start);
		fruit.actions.put("destroy", off);
		fruit.actions.put("exp1", off);
		fruit.actions.put("explosion", ()-> fruit.Run(off, 0.2f));
		return fruit;
	}

	private void showLose()
	{
		// Stops drops until a refresh on root enables touches again.
		root.GetActor().setTouchable(Touchable.disabled);
		PopupDialog popup = new PopupDialog("Lose");
		// Child 0 is the title label, which now ignores touches.
		popup.view.GetActor().getChild(0).setTouchable(Touchable.disabled);
		button(popup, "Revive", -60);
		button(popup, "Restart", 60);
		popup.show();
	}

	private void button(PopupDialog popup, String name, float x)
	{
		Label label = new Label(name, PopupDialog.style);
		// Relative to the popup origin, which show puts at the layer centre, so Revive lands at
		// stage (180, 400).
		label.setPosition(x, 0, Align.center);
		label.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// Revive runs the action revive and Restart runs restart, each with a null
				// argument.
				GameStore.instance.Run(name.toLowerCase(), null);
			}
		});
		popup.view.GetActor().addActor(label);
	}

	private static IGroup group(IGroup parent, String name, float x, float y)
	{
		IGroup group = new IGroup(name);
		group.GetActor().setPosition(x, y);
		parent.GetActor().addActor(group.GetActor());
		return group;
	}

	private static IActor image(IGroup parent, String name, Texture texture, float x, float y, float w, float h, Color color)
	{
		Image image = new Image(texture);
		image.setBounds(x, y, w, h);
		image.setColor(color);
		parent.GetActor().addActor(image);
		return new IActor(name, image);
	}

	private static Texture texture(boolean round)
	{
		Pixmap pixmap = new Pixmap(128, 128, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		if (round) {
			// Radius 63 leaves the corners transparent, so tinted images draw as discs.
			pixmap.fillCircle(64, 64, 63);
		}
		else {
			pixmap.fill();
		}
		Texture texture = new Texture(pixmap);
		pixmap.dispose();
		return texture;
	}

	@Override
	public void render()
	{
		// Caps each step at 1/30 second so a long frame cannot make one large physics step.
		float delta = Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f);
		TaskRunner.run(TaskRunner.later);
		stage.act(delta);
		GBox2D.Step(delta);
		// Runs only after Step returns, outside the world step and its contact callbacks.
		TaskRunner.run(TaskRunner.afterPhysics);
		ScreenUtils.clear(0.1f, 0.1f, 0.15f, 1);
		stage.draw();
	}

	@Override
	public void resize(int width, int height)
	{
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void pause()
	{
		GameStore.fireEvent(GameStore.Lifecycle.onPause.name());
		// Drained here instead of on the next render, so work queued by pause listeners runs
		// within pause.
		TaskRunner.run(TaskRunner.later);
	}
}
