/*
 * Builds a named dialog group with a title label and shows it centred on a shared layer; a click
 * anywhere in it removes it and then sets endHide, which runs the listeners added through
 * addListener. layer and style must be set before use, as the constructor and show read them.
 */
package core;

import MyGDX.IObject.IActor.IGroup;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public class PopupDialog
{
	public static Group layer;
	public static Label.LabelStyle style;
	public final IGroup view;

	public PopupDialog(String name)
	{
		view = new IGroup(name);
		Label label = new Label(name, style);
		label.setPosition(0, 40, Align.center);
		view.GetActor().addActor(label);
		view.GetActor().addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				view.Dispose();
				view.iParam.Set("endHide", true);
			}
		});
	}

	public void show()
	{
		view.GetActor().setPosition(layer.getWidth() / 2, layer.getHeight() / 2);
		layer.addActor(view.GetActor());
	}

	public void addListener(String event, String key, Runnable listener)
	{
		view.iParam.SetChangeEvent(event, key, listener);
	}
}
