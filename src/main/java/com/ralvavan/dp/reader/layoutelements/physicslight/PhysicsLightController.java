/*
 * Runs a jbox2d simulation whose bodies mirror layout elements on screen. It converts view pixels
 * to world units at 0.02 per pixel and back at 50 per unit, with the y axis flipped. createWorld
 * builds the world, four static walls on the edges of the world element, and a Box2D body with
 * circle or box fixtures for each described body that has an element. setPaused then puts
 * stepRunnable on one static scheduler thread shared by every controller. Each tick steps the
 * world, copies body positions into the descriptions and posts updateRunnable, which moves views
 * or bodies and fires actions for fulfilled collisions. Touch, drag and enable calls steer single
 * bodies, while reset and resetBodies tear down or restart the scene.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.utils.SafeHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledFuture;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class PhysicsLightController
{
    private ScheduledFuture scheduledFuture = null;
    /**
     * Starts true, so nothing is stepped until the first setPaused(false); each tick also checks
     * it.
     */
    private boolean paused = true;
    /**
     * Milliseconds between ticks, about 62 a second, while each world step always advances a fixed
     * 1/60 s.
     */
    private long frameDelay;
    private World world;
    private LEPhysicsLightDescription description;
    private HashMap<String, LayoutElement<?>> elements;
    private LEPhysicsLight physicsLight;
    /**
     * Becomes the world gravity vector as is, in world units, after each step when the description
     * turns the accelerometer on.
     */
    private PointF tilt;
    /**
     * True while there is no world whose bodies reset must destroy; createWorld clears it and
     * reset sets it again.
     */
    private boolean stopped;
    /**
     * Extra factor used only when mapping body positions back to view pixels; resetBodies puts it
     * back to 1.
     */
    private Double scale;
    /**
     * While pinned, drag input does not move the body, and releaseDrag and stopDragging zero its
     * velocity; the collision listener gets the same value.
     */
    private boolean pinned;
    private CollisionListener collisionListener;
    private Animation bounceAnimation;
    /**
     * Set from outside; with paused it decides whether a tick steps the world, and it gates the
     * bounce of draggable bodies.
     */
    private boolean running;
    /**
     * Set at the end of createWorld, also when body creation stopped early on an interrupt.
     */
    private boolean initialized;

    /**
     * Static, so one worker thread serves the ticks of every controller, and cancelAll affects all
     * of them.
     */
    private static TaskScheduler scheduler = new TaskScheduler();
    /**
     * View changes such as updateRunnable, bounce starts and pivot setup are posted here, so they
     * run on this handler's thread and not on the scheduler's worker.
     */
    private final Handler handler = SafeHandler.getInstance().createHandler();

    // Drag'n'drop specific
    private PhysicsBody draggedBody;
    /**
     * Set by applyDragForce in drag-and-drop mode; while true, startBounceAnimation starts
     * nothing. Cleared by reset and resetBodies.
     */
    private boolean dragActive;

    /**
     * Only stores state and builds the bounce animation; no world exists until createWorld. The
     * collision listener receives the description's collision list here.
     */
    public PhysicsLightController(LEPhysicsLightDescription description, HashMap<String, LayoutElement<?>> layoutElementToLayer, LEPhysicsLight physicsLightElt)
    {
        this.running = false;
        this.dragActive = false;
        this.initialized = false;
        physicsLight = physicsLightElt;
        elements = layoutElementToLayer;

        this.description = description;
        createBounceAnimation();

        this.tilt = new PointF();
        this.stopped = true;
        this.scale = 1.0;
        this.pinned = false;
        this.collisionListener = new CollisionListener(this.description.getCollisionList());
        this.frameDelay = 16;
    }
    /**
     * Drops every pending task of every controller and stops the shared worker; a later
     * scheduleRepeating starts a new one.
     */
    public static void cancelAll()
    {
        scheduler.tasks.clear();
        if (scheduler.worker != null)
        {
            scheduler.worker.interrupt();
            scheduler.worker = null;
        }
    }
    /**
     * Builds a pulse only when the start size is not 1. The view scales about its centre from that
     * size to full size over 900 ms and back, forever, so 1.2 shrinks from 120% to 100% and grows
     * again. With 1 the field stays null and startBounceAnimation does nothing.
     */
    private void createBounceAnimation()
    {
        if (this.description.getStartBounceSize() != 1){
            bounceAnimation = new ScaleAnimation(this.description.getStartBounceSize(),1,this.description.getStartBounceSize(),1,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            bounceAnimation.setDuration(900);
            bounceAnimation.setRepeatMode(Animation.REVERSE);
            bounceAnimation.setRepeatCount(Animation.INFINITE);
        }
    }
    public void setTilt(PointF tilt)
    {
        this.tilt = tilt;
    }

    public void setScale(double scale)
    {
        this.scale = scale;
    }

    /**
     * Keeps the listener's flag in step with the controller's own.
     */
    public void setPinned(boolean val)
    {
        this.pinned = val;
        this.collisionListener.setPinned(val);
    }

    /**
     * Must run before setPaused(false), since step does nothing while world is null.
     */
    public void createWorld()
    {
        stopped = false;

        // Define the gravity vector.
        Vec2 gravity = new Vec2(0.0f, -description.getGravity());

        // Construct a world object, which will hold and simulate the rigid bodies.
        world = new World(gravity);
        // Continuous collision keeps fast bodies from passing through the thin walls, and with
        // sleep off, resting bodies keep reacting to gravity set from tilt.
        world.setContinuousPhysics(true);
        world.setAllowSleep(false);

        // Without a collision list no contact callbacks are delivered.
        if (description.getCollisionList()!=null)
            world.setContactListener(collisionListener);

        // Set World bounds (immovable)
        createWorldBounds();

        // Each body needs a layout element under its image id; a body without one is skipped and
        // gets no Box2D body.
        for (PhysicsBody physicsBody : description.getBodyList())
        {
            // Thread.interrupted clears the flag, so an interrupt caught by the shape loop below
            // only ends that body's shapes and this loop keeps going.
            if (Thread.interrupted()){
                Log.d("DEBUG", "Interrupting world creation..");
                break;
            }


            // Get the Image element associated with this Physic body
            BodyDef bodyDef = new BodyDef();
            final LayoutElement<?> element = elements.get(physicsBody.getIdImg());
            if (element != null){
                // Draggable elements carry the body name as their tag and block other gestures, so
                // a touch can pick the matching body.
                if (physicsBody.isDraggable()){
                    element.setTag(physicsBody.getBodyName());
                    element.setBlockGesture(true);
                    element.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            // Matches by reference against the tag set from getBodyName above;
                            // returning false leaves the event to the element's other handling.
                            for (PhysicsBody body : getBodyList())
                            {
                                if (body.getBodyName() == v.getTag())
                                    draggedBody = body;
                            }
                            return false;
                        }
                    });
                }

                // Define body size and position
                // Remember to divide position and size by Max Drawable Size
                physicsBody.setPos(new PointF((float) (element.getBounds().origin.x + element.getBounds().size.width / 2), (float) -(element.getBounds().origin.y + element.getBounds().size.height / 2)));
                // The position above is the element's centre in pixels with y negated, so y grows
                // upward as in Box2D. Bounds at (100, 200) sized 40 x 60 give (120, -230), which
                // the 0.02 scaling below turns into (2.4, -4.6). Origin and current copies keep
                // this starting pixel position.
                physicsBody.setPosOrigin(physicsBody.getPos());
                physicsBody.setPosCurrent(physicsBody.getPos());

                physicsBody.setSize(new Point((int) element.getBounds().size.width, (int) element.getBounds().size.height));

                // A disabled body is parked at a random point with both coordinates in [1, 3),
                // after keeping its real position in posCurrent, in world units, so it can be
                // restored when enabled.
                if (!physicsBody.isEnable()){
                    float rand = ((float) Math.random())*2+1;
                    physicsBody.setPosCurrent(new PointF(physicsBody.getPos().x * 0.02f, physicsBody.getPos().y * 0.02f));
                    physicsBody.setPos(new PointF(rand, rand));
                }

                // Apply the default definition.
                bodyDef.position.set(physicsBody.getPos().x * 0.02f, physicsBody.getPos().y * 0.02f);
                // Degrees become radians, so 90 becomes about 1.571.
                bodyDef.angle = (float)(physicsBody.getAngle() * Math.PI / 180);

                // Create an object reference with the the definition and add
                // it to our physics world.
                Body body;
                // Static bodies are not moved by forces; both branches store the PhysicsBody as
                // user data, which step reads back to copy positions.
                if (physicsBody.isStatic())
                {
                    bodyDef.type = BodyType.STATIC;
                    bodyDef.userData = physicsBody;
                    body = world.createBody(bodyDef);
                }
                else
                {
                    bodyDef.type = BodyType.DYNAMIC;
                    bodyDef.userData = physicsBody;
                    body = world.createBody(bodyDef);
                }

                // Repeats the position and angle of bodyDef on the new body.
                body.setTransform(new Vec2(physicsBody.getPos().x * 0.02f, physicsBody.getPos().y * 0.02f), bodyDef.angle);
                body.setFixedRotation(physicsBody.isFixedRot());
                // Rotating elements get their pivot at their centre, set through the handler like
                // the other view changes.
                if (!physicsBody.isFixedRot()){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        handler.post(new Runnable()
                        {
                            @SuppressLint("NewApi")
                            @Override
                            public void run()
                            {
                                element.setPivotX((float) (element.getBounds().size.width / 2));
                                element.setPivotY((float) (element.getBounds().size.height / 2));
                            }
                        });
                    }
                }
                // Maze mode swaps the roles: linear damping is fixed at 0.2 and the description's
                // linear damping goes to angular damping. Otherwise angular damping is fixed at
                // 0.1.
                if(!description.isMaze()){
                    body.setLinearDamping(physicsBody.getLinearDamping());
                    body.setAngularDamping(0.1f);
                } else {
                    body.setLinearDamping(0.2f);
                    body.setAngularDamping(physicsBody.getLinearDamping());
                }
                // Bullet mode gives draggable bodies continuous collision against other moving
                // bodies, so a fast drag does not pass through them.
                if (physicsBody.isDraggable()){
                    body.setBullet(true);
                }
                // Later code reaches the Box2D body only through this link.
                physicsBody.setBody(body);

                for (PhysicsShape shape : physicsBody.getShapeList())
                {
                    if (Thread.interrupted()){
                        Log.d("DEBUG", "Interrupting shapes creation....");
                        break;
                    }
                    // Define the shape definition, and set its
                    // attributes.
                    FixtureDef fixtureDef = null;
                    // Shapes with no type, or with a type other than circle or square, add no
                    // fixture.
                    if (shape.getType()!=null){
                        switch (shape.getType()){
                            case CIRCLE:
                                fixtureDef = createCircleFixture(shape, element, physicsBody);
                                if (fixtureDef != null)
                                    body.createFixture(fixtureDef);
                                break;
                            case SQUARE:
                                fixtureDef = createSquareFixture(shape, element, physicsBody);
                                if (fixtureDef != null)
                                    body.createFixture(fixtureDef);
                                break;
                        }
                    }

                }
            }
        }
        initialized = true;
    }

    /**
     * Returns null only when a compound shape's frame element is missing, and the caller then adds
     * nothing. The element is read without a check, so a simple shape needs a non-null one, as
     * createWorld passes.
     */
    public FixtureDef createCircleFixture(PhysicsShape shape, LayoutElement<?> element, PhysicsBody body)
    {
        if (!shape.getIsCompound())
        {
            // Simple shape: a circle inscribed in the element and centred on the body, so 40 x 60
            // gives a diameter of 40 pixels.
            if (element.getBounds().size.width <= element.getBounds().size.height)
                shape.setSizeCircle((float) element.getBounds().size.width);
            else if (element.getBounds().size.height <= element.getBounds().size.width)
                shape.setSizeCircle((float) element.getBounds().size.height);
            shape.setOffset(new PointF(0f, 0f));
        }
        else
        {
            LayoutElement<?> frameElement = elements.get(shape.getIdFrame());
            if (frameElement == null)
                return null;
            // Compound shape: the smaller side of the frame sets the diameter, and the offset is
            // the frame centre minus the body's current position, with y flipped. For a body at
            // (120, -230) and a frame at (110, 210) sized 20 x 20, the centre is (120, 220) and
            // the offset is (0, -(220 - 230)) = (0, 10).
            if (frameElement.getBounds().size.width <= frameElement.getBounds().size.height)
            {
                shape.setSizeCircle((float) frameElement.getBounds().size.width);
                shape.setOffset(new PointF((float) (frameElement.getBounds().origin.x + frameElement.getBounds().size.width / 2 - body.getPosCurrent().x),
                        (float) -(frameElement.getBounds().origin.y + frameElement.getBounds().size.height / 2 + body.getPosCurrent().y)));
            }
            else if (frameElement.getBounds().size.height <= frameElement.getBounds().size.width)
            {
                shape.setSizeCircle ((float) frameElement.getBounds().size.height);
                shape.setOffset(new PointF((float)(frameElement.getBounds().origin.x + frameElement.getBounds().size.width / 2 - body.getPosCurrent().x),
                        (float)-(frameElement.getBounds().origin.y + frameElement.getBounds().size.height / 2 + body.getPosCurrent().y)));
            }

        }

        // Set Circle attributes
        CircleShape boundingCircle = new CircleShape();
        // Half the diameter in world units, so 40 pixels give a radius of 0.4.
        boundingCircle.m_radius = (shape.getSizeCircle() / 2) * 0.02f;
        boundingCircle.m_p.set(shape.getOffset().x * 0.02f, shape.getOffset().y * 0.02f);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = boundingCircle;
        fixtureDef.density = shape.getDensity();
        fixtureDef.friction = shape.getFriction();
        fixtureDef.restitution = shape.getElasticity();
        // Elasticity maps to Box2D restitution; sensors report contacts without any physical
        // response.
        fixtureDef.isSensor = shape.getIsSensor();

        // Outside maze mode the body's collision type is the fixture's category and its filter
        // list is the mask of categories it meets. In a maze every fixture keeps the default
        // filter.
        if(!description.isMaze()){
            fixtureDef.filter.maskBits = body.getFilterList();
            fixtureDef.filter.categoryBits = body.getCollisionType();
        }

        return fixtureDef;
    }

    /**
     * Same flow as the circle case, but the box takes the full size of the element or frame. Null
     * is returned when either is missing.
     */
    public FixtureDef createSquareFixture(PhysicsShape shape, final LayoutElement<?> element, PhysicsBody body)
    {
        if (element == null)
            return null;
        if (!shape.getIsCompound())
        {
            shape.setSizeSquare(element.getBounds().size);
            shape.setOffset(new PointF(0f, 0f));
        }
        else
        {
            LayoutElement<?> frameElement = elements.get(shape.getIdFrame());
            if (frameElement == null)
                return null;
            shape.setSizeSquare(frameElement.getBounds().size);
            shape.setOffset(new PointF((float) (frameElement.getBounds().origin.x + frameElement.getBounds().size.width / 2 - body.getPosCurrent().x),
                    (float) -(frameElement.getBounds().origin.y + frameElement.getBounds().size.height / 2 + body.getPosCurrent().y)));
        }

        PolygonShape polygonDef = new PolygonShape();
        // setAsBox takes half extents, so 40 x 60 pixels become 0.4 x 0.6 around the offset, with
        // no extra rotation.
        Vec2 transform = new Vec2(shape.getOffset().x * 0.02f, shape.getOffset().y * 0.02f);
        polygonDef.setAsBox((float) (shape.getSizeSquare().width * 0.02f) / 2, (float) (shape.getSizeSquare().height * 0.02f) / 2, transform, 0);

        // Create the fixtureDef object.
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = polygonDef;
        fixtureDef.density = shape.getDensity();
        fixtureDef.friction = shape.getFriction();
        fixtureDef.restitution = shape.getElasticity();
        fixtureDef.isSensor = shape.getIsSensor();
        if (!description.isMaze()){
            fixtureDef.filter.categoryBits = body.getCollisionType();
            fixtureDef.filter.maskBits = body.getFilterList();
        }

        return fixtureDef;
    }

    /**
     * Needs an element under the world id, whose bounds are read without a check. Each wall is a
     * static box 0.02 units thick on one edge. For bounds at (0, 0) sized 800 x 600, the bottom
     * sits at (8, -12) and the top at (8, 0), each with half width 16. The left and right walls
     * sit at x 0 and 16, both at y -6 with half height 12. All four share one PhysicsBody, which
     * links only the bottom body and is appended to the description's list.
     */
    public void createWorldBounds()
    {
        // Create an immovable Body whose edges are formed of 4 thin polygon shapes
        LayoutElement<?> bg = elements.get(description.getIdWorld());

        final PhysicsBody bodyWorld = new PhysicsBody();
        bodyWorld.setBodyName("world");
        bodyWorld.setEnable(true);
        bodyWorld.setWasEnable(true);
        bodyWorld.setStatic(true);
        bodyWorld.setIdBody(description.getIdWorld());

        //Body Bottom
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;
        bodyDef.position.set((float) (bg.getBounds().origin.x * 0.02f + bg.getBounds().size.width / 2 * 0.02f), (float) (-bg.getBounds().size.height * 0.02f - bg.getBounds().origin.y * 0.02f));
        bodyDef.userData = bodyWorld;
        FixtureDef fixtureDef = new FixtureDef();
        PolygonShape polygonDef = new PolygonShape();
        fixtureDef.shape = polygonDef;
        // Category and mask of -1 set every bit, so the walls meet any category the bodies use.
        fixtureDef.filter.categoryBits = -1;
        fixtureDef.filter.maskBits = -1;
        polygonDef.setAsBox((float)bg.getBounds().size.width*0.02f, 0.02f);
        Body body = world.createBody(bodyDef);
        body.createFixture(fixtureDef);

        //Body Left
        bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;
        bodyDef.position.set((float) (bg.getBounds().origin.x * 0.02f), (float) (-bg.getBounds().size.height / 2 * 0.02f - bg.getBounds().origin.y * 0.02f));
        bodyDef.userData = bodyWorld;
        fixtureDef = new FixtureDef();
        polygonDef = new PolygonShape();
        fixtureDef.shape = polygonDef;
        fixtureDef.filter.categoryBits = -1;
        fixtureDef.filter.maskBits = -1;
        polygonDef.setAsBox(0.02f, (float)bg.getBounds().size.height*0.02f);
        world.createBody(bodyDef).createFixture(fixtureDef);

        //Body Right
        bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;
        bodyDef.userData = bodyWorld;
        bodyDef.position.set((float) (bg.getBounds().origin.x * 0.02f + bg.getBounds().size.width * 0.02f), (float) (-bg.getBounds().size.height / 2 * 0.02f - bg.getBounds().origin.y * 0.02f));
        fixtureDef = new FixtureDef();
        polygonDef = new PolygonShape();
        fixtureDef.shape = polygonDef;
        fixtureDef.filter.categoryBits = -1;
        fixtureDef.filter.maskBits = -1;
        polygonDef.setAsBox(0.02f, (float)bg.getBounds().size.height*0.02f);
        world.createBody(bodyDef).createFixture(fixtureDef);

        //Body Top
        bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;
        bodyDef.userData = bodyWorld;
        bodyDef.position.set((float) (bg.getBounds().origin.x * 0.02f + bg.getBounds().size.width / 2 * 0.02f), (float) (-bg.getBounds().origin.y * 0.02f));
        fixtureDef = new FixtureDef();
        polygonDef = new PolygonShape();
        fixtureDef.shape = polygonDef;
        fixtureDef.filter.categoryBits = -1;
        fixtureDef.filter.maskBits = -1;
        polygonDef.setAsBox((float)bg.getBounds().size.width*0.02f, 0.02f);
        world.createBody(bodyDef).createFixture(fixtureDef);

        bodyWorld.setBody(body);
        description.getBodyList().add(bodyWorld);
    }

    /**
     * Only a real change touches the scheduler. Unpausing puts the tick on the scheduler at once,
     * and it then recurs frameDelay ms after each run ends.
     */
    public synchronized void setPaused(boolean pause)
    {
        if (pause != paused)
        {
            if (pause)
                scheduler.cancel(stepRunnable);
            else
                scheduler.scheduleRepeating(0, frameDelay, stepRunnable);

            this.paused = pause;
        }
    }

    /**
     * Advances a fixed 1/60 s with 10 velocity and 10 position iterations, whatever the real
     * interval. Gravity set from tilt here takes effect on the next step.
     */
    private void step() throws Throwable
    {
        // Does nothing until createWorld has set the world. The view update goes to the front of
        // the handler's queue, so views follow the latest step before other pending work.
        if (world != null)
        {
            world.step(1f / 60f, 10, 10);

            // Updated PhysicsLightElement position and angle
            if (description.getAccelerometer())
            {
                Vec2 gravity = world.getGravity();
                gravity.set(tilt.x,tilt.y);
                world.setGravity(gravity);
            }

                // Each Box2D body with user data writes its centre, in world units, into its
                // PhysicsBody's pos, which updateRunnable reads.
                for (Body node = world.getBodyList(); node != null; node = node.getNext())
                {
                    if (node.getUserData() != null)
                    {
                        PhysicsBody physicsBody = (PhysicsBody) node.getUserData();

                        PointF currentPos = physicsBody.getPos();
                        currentPos.set(node.getPosition().x, node.getPosition().y);
                        physicsBody.setPos(currentPos);
                        // In drag-and-drop mode every tick asks again for the bounce of each
                        // draggable body; the posted check ignores it while an animation is set.
                        if (description.isDragNDrop() && physicsBody.isDraggable() && running)
                        {
                            startBounceAnimation(physicsBody.getIdImg());
                        }
                    }
                }

            // Update the views
            handler.postAtFrontOfQueue(updateRunnable);
        }
    }

    /**
     * Skipped in drag-and-drop mode and below API 11. The angle is negated because Box2D turns
     * counter-clockwise with y up, while a view's rotation turns clockwise on screen.
     */
    @SuppressLint("NewApi")
    public void applyRotation(LayoutElement<?> elt, PhysicsBody physicsBody, float degree)
    {
        if (!description.isDragNDrop() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            elt.setPivotX((float) (elt.getBounds().size.width / 2));
            elt.setPivotY((float) (elt.getBounds().size.height / 2));
            elt.setRotation(-degree);
            physicsBody.setPreviousAngle(degree);
        }
    }


    /**
     * Runs on the handler's thread after each step. Any exception is printed and the rest of that
     * frame is dropped; the next post runs afresh.
     */
    private Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                List<PhysicsBody> pBodies = description.getBodyList();
                for (int i = 0; i < pBodies.size(); i++)
                {
                    PhysicsBody physicsBody = pBodies.get(i);
                    LayoutElement<?> view = elements.get(physicsBody.getIdImg());

                    if (view != null && physicsBody.getPos() != null && view.getBounds() != null)
                    {

                        // First case, moving bodies follow physics. The pixel origin is the world
                        // position times 50 times scale, less half the size. With (2.4, -4.6),
                        // scale 1 and size 40 x 60 this gives (100, 200), the start bounds again.
                        if (physicsBody.isEnable() && !physicsBody.isStatic() && (!description.isDragNDrop() || physicsBody.isDraggable())){
                            Constants.Rect frame = view.getBounds();
                            frame.origin.x = physicsBody.getPos().x * 50.0f * scale - view.getBounds().size.width / 2;
                            frame.origin.y = -(physicsBody.getPos().y * 50.0f * scale) - view.getBounds().size.height / 2;
                            view.setBounds(frame);
                            applyRotation(view, physicsBody, (float) (physicsBody.getBody().getAngle() * 180 / Math.PI));
                        } else if (description.isDragNDrop() && (!physicsBody.isDraggable())){
                            PointF pos = physicsBody.getPos();
                            pos.set((float) (view.getBounds().origin.x+view.getBounds().size.width/2), (float) -(view.getBounds().origin.y+view.getBounds().size.height/2));
                            physicsBody.setPos(pos);
                            physicsBody.setPosCurrent(pos);

                        Point size = physicsBody.getSize();
                        size.set((int)view.getBounds().size.width, (int)view.getBounds().size.height);
                        physicsBody.setSize(size);

                            // A disabled one is parked instead at a random point, both coordinates
                            // in [1, 3) before the 0.02 scaling.
                            if (physicsBody.isEnable() == false){
                                float rand = ((float) Math.random())*2+1;
                                pos = physicsBody.getPos();
                                pos.set(rand, rand);
                                physicsBody.setPos(pos);
                                physicsBody.setPosCurrent(pos);

                            }
                            Transform jt = physicsBody.getBody().getTransform();
                            jt.p.set(physicsBody.getPosCurrent().x * 0.02f, physicsBody.getPosCurrent().y * 0.02f);
                            physicsBody.getBody().setTransform(jt.p, 0.0f);
                        } else {
                            // All other cases, such as disabled bodies or static ones outside
                            // drag-and-drop, place the view from posCurrent with the same times 50
                            // times scale mapping.
                            Constants.Rect frame = view.getBounds();
                            frame.origin.x = physicsBody.getPosCurrent().x * 50.0f * scale - view.getBounds().size.width / 2;
                            frame.origin.y = -(physicsBody.getPosCurrent().y * 50.0f * scale) - view.getBounds().size.height / 2;
                            view.setBounds(frame);
                            applyRotation(view, physicsBody,  (float) (physicsBody.getBody().getAngle() * 180 / Math.PI));
                        }
                    }
                }

                // Fulfilled entries run their actions once and are reset. Contact and contact-end
                // run right away, and TouchUpInside waits until the listener reports a touch-up
                // inside. Any other type stays fulfilled.
                if (description.getCollisionList() != null)
                {
                    List<PhysicsCollisionAction> pCollisions = description.getCollisionList();
                    for (int i = 0; i < pCollisions.size(); i++)
                    {
                        PhysicsCollisionAction collision = pCollisions.get(i);
                        if (collision.isFulfiled())
                        {
                            if (physicsLight !=null)
                            {
                                if (collision.getCollisionType().equals("contact") || collision.getCollisionType().equals("contactEnd"))
                                {
                                    physicsLight.performOnAveActions(description.getAction().getAveActionsList(collision));
                                    collision.setFulfiled(false);
                                } else {
                                    if (collision.getCollisionType().equals("TouchUpInside") && collisionListener.isTouchUpInside()){
                                        physicsLight.performOnAveActions(description.getAction().getAveActionsList(collision));
                                        collision.setFulfiled(false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    };

    /**
     * Returns the description's own list, wall entry included.
     */
    public List<PhysicsBody> getBodyList()
    {
        return description.getBodyList();
    }

    /**
     * Stops this controller's ticks and drops a pending view update; the world and its bodies stay
     * until reset.
     */
    public void destroy()
    {
        if (bounceAnimation != null){
            bounceAnimation.cancel();
        }
        if (scheduledFuture != null)
        {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        scheduler.cancel(stepRunnable);
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Destroys every Box2D body when a world exists, clearing user data first so no body maps back
     * to a PhysicsBody. Once stopped is set a second call does nothing. An exception is swallowed
     * and leaves stopped as it was.
     */
    public void reset()
    {
        try
        {
            if (!stopped)
            {
                world.clearForces();
                Body node = world.getBodyList();
                while (node != null)
                {
                    node.setUserData(null);
                    world.destroyBody(node);
                    node = node.getNext();
                }
            }

            stopped = true;
            dragActive = false;
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Unless pinned, the body's velocity is set straight from the force with x negated, so (3, 2)
     * becomes (-3, 2). In drag-and-drop mode it also marks the drag active, which blocks new
     * bounces, and clears the view's animation unless an alpha animation is running.
     */
    public void applyDragForce(PointF force)
    {
        if (draggedBody != null)
        {
            if(!pinned){
            collisionListener.setDragged(true);
            draggedBody.getBody().setLinearVelocity(new Vec2(-force.x, force.y));
            }
            if (description.isDragNDrop()){
                dragActive = true;
                // Needs a view under the dragged body's image id.
                if (!elements.get(draggedBody.getIdImg()).isRunningAlphaAnimation()){
                    elements.get(draggedBody.getIdImg()).setAnimation(null);
                }
            }
        }
    }

    /**
     * Acts only for a body that is not droppable, and only while pinned: the body is stopped and
     * woken so the simulation picks it up again.
     */
    public void releaseDrag(){

        if (draggedBody != null && !draggedBody.isDropable())
        {
            if (pinned){
                draggedBody.getBody().setLinearVelocity(new Vec2(0f, 0f));
                draggedBody.getBody().setAwake(true);
            }
        }
    }

    /**
     * Like releaseDrag, but whether or not the body is droppable.
     */
    public void stopDragging(){
        if (draggedBody != null && pinned){
            draggedBody.getBody().setLinearVelocity(new Vec2(0f, 0f));
            draggedBody.getBody().setAwake(true);
        }
    }
    public void clearDraggedBody()
    {
        draggedBody = null;
    }

    public boolean hasDraggedBody()
    {
        return draggedBody != null;
    }

    public PhysicsBody getDraggedBody()
    {
        return draggedBody;
    }

    public LEPhysicsLight getPhysicsLight ()
    {
        return physicsLight;
    }

    /**
     * Affects each entry with that name that has a Box2D body. Enabling moves the body to
     * posCurrent, taken as world units, reactivates it and zeroes its speed. Disabling saves pos
     * in posCurrent, moves the body to a random point with x in [0, 3) and y in [1, 4), and
     * deactivates it so it neither moves nor collides.
     */
    public synchronized void setBodyEnabled(String currentBodyName, boolean enabled)
    {
        if (enabled)
        {
            for (PhysicsBody currentBody : description.getBodyList())
            {
                if (currentBody.getBodyName().equals(currentBodyName) && currentBody.getBody() != null)
                {
                    final Vec2 targetPosition = new Vec2(currentBody.getPosCurrent().x, currentBody.getPosCurrent().y);

                    currentBody.getBody().setTransform(targetPosition, 0);

                    currentBody.getBody().setActive(true);
                    currentBody.getBody().setAwake(true);
                    final Vec2 velocity = new Vec2(0f, 0f);
                    currentBody.getBody().setLinearVelocity(velocity);

                    currentBody.setEnable(true);
                }
            }
        }
        else
        {
            for (PhysicsBody currentBody : description.getBodyList())
            {
                if (currentBody.getBodyName().equals(currentBodyName) && currentBody.getBody() != null)
                {
                    // pos holds the last stepped position in world units, so posCurrent keeps the
                    // world position to return to.
                    currentBody.setPosCurrent(currentBody.getPos());
                    // Named velocity but used as the parking position for the transform below.
                    final Vec2 velocity = new Vec2((float) (Math.random() * 3f), (float) (Math.random() * 3f + 1));
                    currentBody.getBody().setTransform(velocity, 0);

                    currentBody.getBody().setActive(false);
                    currentBody.getBody().setAwake(false);
                    currentBody.setEnable(false);
                }
            }
        }
    }

    /**
     * Puts scale back to 1 and the views back to their initial bounds. Non-wall bodies whose
     * wasEnable flag is set but which are disabled now are enabled again. Each non-wall body is
     * then stopped and placed at the world origin with angle 0, and the dragged body is dropped.
     */
    public void resetBodies()
    {
        dragActive = false;
        scale = 1.0;

        List<PhysicsBody> pBodies = description.getBodyList();
        for (int i = 0; i < pBodies.size(); i++)
        {
            PhysicsBody physicsBody = pBodies.get(i);
            LayoutElement<?> view = elements.get(physicsBody.getIdImg());
            if (view != null)
                view.initBounds();
        }

        for (PhysicsBody currentBody : description.getBodyList())
        {
            // The walls (the entries whose body id is the world's) are left as they are.
            if (currentBody.getBody()!= null && !description.getIdWorld().equals(currentBody.getIdBody()))
            {
                if (currentBody.isWasEnable() && !currentBody.isEnable()){
                    // posOrigin is in pixels, so it is scaled by 0.02 into the world units
                    // setBodyEnabled uses: (120, -230) becomes (2.4, -4.6).
                    currentBody.setPosCurrent(new PointF(currentBody.getPosOrigin().x * 0.02f, currentBody.getPosOrigin().y * 0.02f));
                    setBodyEnabled(currentBody.getBodyName(), true);
                }
                // An ArrayIndexOutOfBoundsException from these calls is logged, and the loop moves
                // on to the next body.
                try
                {
                    currentBody.getBody().setLinearVelocity(new Vec2());
                    currentBody.getBody().setTransform(new Vec2(), 0);
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    Log.w("Physics", "Bug with transform");
                    e.printStackTrace();
                }
            }
        }
        draggedBody = null;
    }

    public CollisionListener getCollisionListener()
    {
        return this.collisionListener;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    /**
     * The element is looked up now and must exist. The posted check starts the bounce only if the
     * view has no animation, a bounce exists, the view is shown and no drag is active.
     */
    public void startBounceAnimation(final String idImg )
    {
        final LayoutElement<?> element = elements.get(idImg);
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (element.getAnimation() == null && bounceAnimation != null && element.isShown() && !dragActive){
                    element.startAnimation(bounceAnimation);
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Single-thread timer keyed by due time in milliseconds. The worker always takes the earliest
     * entry, and repeating tasks go back in after each run.
     */
    static class TaskScheduler
    {
        final ConcurrentNavigableMap<Long, ScheduledTask> tasks = new ConcurrentSkipListMap<Long, ScheduledTask>();

        Thread worker;

        /**
         * The task taken off the map that is being waited on or run. removeTask marks it cancelled
         * so it is not put back.
         */
        ScheduledTask current;

        /**
         * Bumps the key one millisecond at a time until free, so a task due at 1000 while 1000 and
         * 1001 are taken lands at 1002.
         */
        private void schedule(long timeMillis, ScheduledTask operation)
        {
            synchronized (tasks)
            {
                while (tasks.containsKey(timeMillis))
                    timeMillis++;

                tasks.put(timeMillis, operation);
            }
        }

        private void removeTask(Runnable task)
        {
            synchronized (tasks)
            {
                // The skip list's iterator is weakly consistent, so removing entries during the
                // walk does not throw.
                for (Map.Entry<Long, ScheduledTask> entry : tasks.entrySet())
                    if (entry.getValue().task == task)
                        tasks.remove(entry.getKey());
                if (current != null && current.task == task)
                    current.cancelled = true;
            }
        }

        Runnable workerLoop = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (!Thread.interrupted())
                    {
                        // Checks every 50 ms while empty; an interrupt from cancel ends this sleep
                        // and the thread.
                        while (tasks.isEmpty())
                            Thread.sleep(50);

                            Map.Entry<Long, ScheduledTask> entry;
                            synchronized (tasks)
                            {
                                // The earliest entry leaves the map before its wait and run, so
                                // until it is put back it is reachable only through current.
                                entry = tasks.pollFirstEntry();
                                current = entry != null ? entry.getValue() : null;
                            }

                            if (entry != null)
                            {
                                long now = System.currentTimeMillis();
                                long time = entry.getKey();
                                ScheduledTask operation = entry.getValue();

                                // Sleeps until due; a task already late runs at once.
                                long offset = time - now;
                                if (offset > 0)
                                    Thread.sleep(offset);

                                // An exception from a task is ignored and that task is not put
                                // back.
                                try
                                {
                                    operation.task.run();

                                    synchronized (tasks)
                                    {
                                        // Repeats at a fixed delay after the run ends: a 16 ms
                                        // task finishing at 1005 is next due at 1021, so slow runs
                                        // stretch the interval.
                                        if (operation.period > 0 && !operation.cancelled)
                                            schedule(System.currentTimeMillis() + operation.period, operation);
                                    }
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                    }
                }
                catch (InterruptedException e)
                {

                }
            }
        };

        /**
         * Starts the worker on first use. The first run is due offset ms from now.
         */
        public void scheduleRepeating(long offset, long period, Runnable task)
        {
            synchronized (tasks)
            {
                if (worker == null)
                {
                    worker = new Thread(workerLoop);
                    worker.setName("AF-Physics-Scheduler");
                    worker.start();
                }

                schedule(System.currentTimeMillis() + offset, new ScheduledTask(period, task));
            }
        }

        /**
         * Removes the task and, once nothing is left queued, interrupts and forgets the worker.
         */
        public void cancel(Runnable task)
        {
            synchronized (tasks)
            {
                removeTask(task);

                if (tasks.isEmpty() && worker != null)
                {
                    worker.interrupt();
                    worker = null;
                }
            }
        }

        /**
         * A period of 0 or less means the task runs once.
         */
        class ScheduledTask
        {
            long period;
            Runnable task;
            boolean cancelled;

            ScheduledTask(long period, Runnable task)
            {
                this.period = period;
                this.task = task;
            }

            /**
             * Equal when the periods match and both hold the very same Runnable instance.
             */
            @Override
            public boolean equals(Object o)
            {
                return o != null && o instanceof ScheduledTask && period == ((ScheduledTask) o).period && task == ((ScheduledTask) o).task;
            }
        }
    }



    /**
     * The tick this controller puts on the shared scheduler. Any Throwable from a step is printed
     * and the run returns normally, so the scheduler keeps repeating it.
     */
    Runnable stepRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The worker keeps ticking while not running; a tick just does nothing until
                // setRunning(true) and unpausing.
                // Steps take turns with the pause and with a body taken out or put back, which come
                // from the main thread: the world ignores a body moved while it steps, and a step
                // under way when the pause came would move the views after it.
                synchronized (PhysicsLightController.this)
                {
                    if (running && !paused)
                        step();
                }
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }
    };
}
