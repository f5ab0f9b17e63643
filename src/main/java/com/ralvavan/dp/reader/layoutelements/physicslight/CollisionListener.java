package com.ralvavan.dp.reader.layoutelements.physicslight;

import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.dynamics.contacts.Contact;

import java.util.List;

/**
 * Marks the collisions of a physics element as fulfilled when their two bodies (by name, in
 * either order) meet: "contact" when they begin to touch, "contactEnd" when they part, and
 * "TouchUpInside" while they touch, its actions waiting until no body is dragged or held. The
 * controller runs the actions of the fulfilled collisions.
 */
public class CollisionListener implements ContactListener
{
    /**
     * The caller's list: the fulfilled flags set here are seen by whoever holds it.
     */
    private final List<PhysicsCollisionAction> collisions;
    private boolean pinned;
    private boolean dragged;

    public CollisionListener(List<PhysicsCollisionAction> collisions)
    {
        this.collisions = collisions;
    }

    /** A body is held in place under the finger. */
    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    /** A body is being dragged. */
    public void setDragged(boolean dragged)
    {
        this.dragged = dragged;
    }

    /** True when the finger has let go: no body is dragged or held. */
    public boolean isTouchUpInside()
    {
        return !dragged && !pinned;
    }

    @Override
    public void beginContact(Contact contact)
    {
        fulfil(contact, "contact", true);
        // Marked on contact like "contact"; whether the finger has let go is read separately from
        // isTouchUpInside.
        fulfil(contact, "TouchUpInside", true);
    }

    @Override
    public void endContact(Contact contact)
    {
        fulfil(contact, "contactEnd", true);
        // Cleared when the bodies part, so it holds only while they touch.
        fulfil(contact, "TouchUpInside", false);
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold)
    {
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse)
    {
    }

    private void fulfil(Contact contact, String collisionType, boolean fulfilled)
    {
        Object first = contact.getFixtureA().getBody().getUserData();
        Object second = contact.getFixtureB().getBody().getUserData();
        // Contacts with a body that carries no PhysicsBody, on either side, are ignored.
        if (!(first instanceof PhysicsBody) || !(second instanceof PhysicsBody))
        {
            return;
        }
        String firstName = ((PhysicsBody) first).getBodyName();
        String secondName = ((PhysicsBody) second).getBodyName();
        // Every matching collision is marked, not just the first.
        for (PhysicsCollisionAction collision : collisions)
        {
            // A "ball"/"goal" collision matches whichever fixture is the ball. The collision type
            // must not be null.
            if (collision.getCollisionType().equals(collisionType)
                    && (matches(collision, firstName, secondName) || matches(collision, secondName, firstName)))
            {
                collision.setFulfiled(fulfilled);
            }
        }
    }

    private static boolean matches(PhysicsCollisionAction collision, String firstName, String secondName)
    {
        // A collision with a null body name never matches.
        return collision.getFirstBodyName() != null && collision.getFirstBodyName().equals(firstName)
                && collision.getSecondBodyName() != null && collision.getSecondBodyName().equals(secondName);
    }
}
