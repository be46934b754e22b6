/*
 * An IActor over a Group that passes each named run down to every IActor child and builds new
 * IActors through the pool function.
 */
package MyGDX.IObject.IActor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.function.Function;

public class IGroup extends IActor
{
	public Function<String, IActor> pool;

	public IGroup(String name)
	{
		super(name, new Group());
	}

	@Override
	public Group GetActor()
	{
		return (Group) actor;
	}

	@Override
	public void Run(String name)
	{
		super.Run(name);
		// Iterates a copy of the children, since an action such as a removal can change the list
		// during the loop.
		for (Actor child : GetActor().getChildren().toArray()) {
			if (child.getUserObject() instanceof IActor) {
				GetIActor(child).Run(name);
			}
		}
	}

	public Actor FindActor(String name)
	{
		return GetActor().findActor(name);
	}

	public IActor FindIActor(String name)
	{
		return GetIActor(FindActor(name));
	}

	public IGroup FindIGroup(String name)
	{
		return (IGroup) FindIActor(name);
	}

	public IActor Obtain(String name)
	{
		return pool.apply(name);
	}
}
