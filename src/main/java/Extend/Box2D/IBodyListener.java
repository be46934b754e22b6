/*
 * Callback run once per begin contact, seen from one body's side.
 */
package Extend.Box2D;

import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;

public interface IBodyListener
{
	void OnBeginContact(IBody other, Fixture mine, Contact contact);
}
