/*
 * Links a Box2D body to the IActor it moves and to the listeners told of its contacts; the
 * constructor stores itself as the body's user data, which GBox2D and RayCast cast back.
 */
package Extend.Box2D;

import MyGDX.IObject.IActor.IActor;

import com.badlogic.gdx.physics.box2d.Body;

import java.util.ArrayList;
import java.util.List;

public class IBody
{
	public final Body body;
	public final String category;
	final List<IBodyListener> events = new ArrayList<>();
	private final IActor iActor;

	public IBody(IActor iActor, Body body, String category)
	{
		this.iActor = iActor;
		this.body = body;
		this.category = category;
		body.setUserData(this);
	}

	public String GetCategory()
	{
		return category;
	}

	public void AddEvent(IBodyListener listener)
	{
		events.add(listener);
	}

	public IActor GetIActor()
	{
		return iActor;
	}
}
