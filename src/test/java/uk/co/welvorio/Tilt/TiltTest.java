/*
 * Robolectric tests that drive Tilt through its sensor listener, touch and key events, and surface
 * callbacks, then check the shared Balls model and the pixels drawn. Each test starts from a
 * freshly launched activity. The helpers read private fields by reflection, build touch events
 * with chosen times, and count live slots. The timing tests pin the limits: a second down within
 * 200 ms of the first down pops a ball, and a release more than 50 ms after the last move throws
 * nothing. BitmapSurface's static counter and frame carry over between tests, so they are reset
 * where needed.
 */
package uk.co.welvorio.Tilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

import javax.vecmath.Vector2f;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiltTest
{
	/**
	 * These colours must match the green theme's background pixel and the centre of its first ball
	 * image.
	 */
	static final int BACK = Color.rgb(16, 48, 24), BALL = Color.rgb(255, 214, 0);

	Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	ShadowSensorManager sensors;
	ActivityController<Tilt> controller;
	Tilt tilt;
	Tilt.Panel panel;
	Balls balls;

	@Before
	public void launch() throws Exception
	{
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(orientation);
		// Outside touch mode the panel can hold focus, which the D-pad test checks before it sends
		// keys.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		controller = Robolectric.buildActivity(Tilt.class).setup();
		tilt = controller.get();
		panel = (Tilt.Panel) ((ViewGroup) tilt.findViewById(android.R.id.content)).getChildAt(0);
		balls = (Balls) field(panel, "theBalls");
		// This gives each test a new frame the panel's size, since the static one would otherwise
		// keep the last test's drawing.
		BitmapSurface.frame = Bitmap.createBitmap(panel.metrics.widthPixels, panel.metrics.heightPixels, Bitmap.Config.ARGB_8888);
	}

	static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// would not be found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	void touch(int action, float x, float y, long time)
	{
		// The down time stays fixed at 1000, so every timing rule under test sees only the given
		// event time.
		panel.dispatchTouchEvent(MotionEvent.obtain(1000, time, action, x, y, 0));
	}

	/** A tap that adds a ball at (x, y) and leaves it at rest. */
	Ball add(float x, float y, long time)
	{
		int live = live();
		touch(MotionEvent.ACTION_DOWN, x, y, time);
		touch(MotionEvent.ACTION_UP, x, y, time + 100);
		// Checks that the tap filled exactly one slot before looking for a ball at exactly (x, y),
		// with a tolerance of 0.
		assertEquals(live + 1, live());
		for (Ball b : balls.balls)
			if (b.initialised && b.Position.epsilonEquals(new Vector2f(x, y), 0))
				return b;
		throw new AssertionError("no ball at " + x + ", " + y);
	}

	int live()
	{
		int n = 0;
		for (Ball b : balls.balls)
			if (b.initialised)
				n++;
		return n;
	}

	static void waitForPosted(int frames) throws InterruptedException
	{
		// This polls at most 5000 times with 1 ms sleeps before the assertion fails.
		for (int n = 0; BitmapSurface.posted < frames && n < 5000; n++)
			Thread.sleep(1);
		assertTrue(BitmapSurface.posted >= frames);
	}

	static void assertVector(float x, float y, Vector2f v)
	{
		assertEquals(x, v.getX(), 0.01f);
		assertEquals(y, v.getY(), 0.01f);
	}

	@Test
	public void startShowsPanelWithGreenThemeAndListensToOrientation()
	{
		assertTrue(tilt.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((tilt.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Theme green = panel.themes[panel.themeIndex];
		assertEquals("green", green.name);
		assertEquals(1000, balls.gravityScale, 0);
		assertSame(green.backgroundImage, balls.bmpBackground);
		assertEquals(BACK, green.backgroundImage.getPixel(0, 0));
		assertEquals(BALL, balls.ballBmpList[0].getPixel(32, 32));
		assertEquals(1, sensors.getListeners().size());
		controller.pause();
		assertEquals(0, sensors.getListeners().size());
		controller.resume();
		assertEquals(1, sensors.getListeners().size());
	}

	@Test
	public void tapAddsBallsUntilAllFourSlotsAreLive()
	{
		Ball first = add(60, 60, 2000);
		assertSame(balls.balls[0], first);
		// The full radius scales 88 px per 800 px of the longer screen side; a new ball's radius
		// must lie between half and all of it.
		float full = 88f * Math.max(panel.metrics.widthPixels, panel.metrics.heightPixels) / 800;
		assertTrue(first.Radius() >= full / 2 && first.Radius() <= full);
		assertSame(panel.themes[0].ballImages[0], first.bmpBall);
		add(260, 60, 3000);
		add(60, 400, 4000);
		add(260, 400, 5000);
		// A fifth down with all four slots live must not add a ball.
		touch(MotionEvent.ACTION_DOWN, 160, 230, 6000);
		assertEquals(4, live());
	}

	@Test
	public void dragMovesBallAndQuickReleaseThrowsIt()
	{
		Ball ball = add(100, 100, 2000);
		touch(MotionEvent.ACTION_DOWN, 100, 100, 3000);
		touch(MotionEvent.ACTION_MOVE, 110, 105, 3030);
		assertVector(110, 105, ball.Position);
		assertTrue(ball.manualControl);
		touch(MotionEvent.ACTION_MOVE, 125, 115, 3060);
		touch(MotionEvent.ACTION_UP, 126, 116, 3070);
		assertVector(126, 116, ball.Position);
		// The expected velocity comes from the step between the two moves: 15 px and 10 px over 30
		// ms give 500 and 333.33 px/s. The final 1 px step does not count.
		assertVector(500, 333.33f, ball.Velocity);
		assertFalse(ball.manualControl);
	}

	@Test
	public void secondDownWithin200MsPopsBall()
	{
		Ball ball = add(100, 100, 2000);
		touch(MotionEvent.ACTION_DOWN, 100, 100, 3000);
		touch(MotionEvent.ACTION_UP, 100, 100, 3050);
		// This down comes 150 ms after the down at 3000, which is inside the 200 ms window.
		touch(MotionEvent.ACTION_DOWN, 105, 100, 3150);
		assertFalse(ball.initialised);
	}

	@Test
	public void tiltReadingBecomesGravityOfLiveBalls()
	{
		Ball ball = add(160, 235, 2000);
		// The legacy listener gets roll negated, as on a device.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, 30, -90 }).setTimestamp(1).build());
		assertEquals(30, tilt.tiltSensorX, 0);
		assertEquals(90, tilt.tiltSensorY, 0);
		// Backdating by 40 ms gives an expected step of -1000·0.04 and -500·0.04, so y is about
		// -20. The check against -19 allows extra elapsed time, and x stays twice y because both
		// use the same step.
		panel.previousTime = System.currentTimeMillis() - 40;
		panel.update();
		assertVector(-1000, -500, ball.GravityAcceleration);
		assertTrue(ball.Velocity.getY() < -19);
		assertEquals(2 * ball.Velocity.getY(), ball.Velocity.getX(), 0.01f);
		assertTrue(ball.Position.getX() < 160 && ball.Position.getY() < 235);
	}

	@Test
	public void overlappingBallsArePushedApartButDraggedBallStays()
	{
		Ball a = add(160, 120, 2000), b = add(160, 350, 3000);
		// Moving b to 10 px from a forces an overlap for the next update to separate.
		b.Position = new Vector2f(170, 120);
		balls.update(10);
		assertTrue(a.Position.getX() < 160 && b.Position.getX() > 170);
		assertTrue(a.Velocity.getX() < 0 && b.Velocity.getX() > 0);

		// Holding a down on a puts it under manual control, so only b may move when they separate
		// again.
		touch(MotionEvent.ACTION_DOWN, a.Position.getX(), 120, 5000);
		Vector2f held = new Vector2f(a.Position);
		b.Position = new Vector2f(held.getX() + 10, 120);
		balls.update(10);
		assertVector(held.getX(), held.getY(), a.Position);
		assertTrue(b.Position.getX() > held.getX() + 10);
	}

	@Test
	public void surfaceStartsAndStopsFreshTiltThreads() throws Exception
	{
		// Resets the static counter, since earlier tests may have left frames counted.
		BitmapSurface.posted = 0;
		// Nulls the gravity vector so the non-null check below shows that the thread's run set it
		// again.
		balls.gravityVector = null;
		panel.surfaceCreated(panel.getHolder());
		Thread first = (Thread) field(panel, "_thread");
		waitForPosted(3);
		panel.surfaceDestroyed(panel.getHolder());
		assertFalse(first.isAlive());
		assertNotNull(balls.gravityVector);
		assertEquals(BACK, BitmapSurface.frame.getPixel(5, 5));
		int posted = BitmapSurface.posted;
		// No frame may be posted 20 ms after surfaceDestroyed returns, because the thread has
		// already stopped.
		Thread.sleep(20);
		assertEquals(posted, BitmapSurface.posted);

		panel.surfaceCreated(panel.getHolder());
		Thread second = (Thread) field(panel, "_thread");
		assertNotSame(first, second);
		waitForPosted(posted + 3);
		panel.surfaceDestroyed(panel.getHolder());
		assertFalse(second.isAlive());
	}

	@Test
	public void drawPaintsBackgroundAndEachBallOrPlainCircle() throws Exception
	{
		Ball image = add(80, 100, 2000), circle = add(240, 370, 3000);
		Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Field width = Bitmap.class.getDeclaredField("mWidth");
		width.setAccessible(true);
		// Forcing the width field to 0 makes the bitmap report zero width, which the pixel check
		// at (240, 370) expects to be drawn as a plain black circle.
		width.setInt(empty, 0);
		circle.bmpBall = empty;
		Bitmap screen = BitmapSurface.frame;
		panel.onDraw(new Canvas(screen));
		assertEquals(BACK, screen.getPixel(5, 5));
		assertEquals(BACK, screen.getPixel(screen.getWidth() - 5, screen.getHeight() - 5));
		assertEquals(BALL, screen.getPixel(80, 100));
		assertEquals(Color.BLACK, screen.getPixel(240, 370));
	}

	@Test
	public void releasedDpadKeyReloadsThemeAndClearsBalls()
	{
		assertTrue(panel.hasFocus());
		add(100, 100, 2000);
		// A centre key-up and a left key-down must leave the ball; only the left key-up reloads
		// the theme.
		tilt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		tilt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(1, live());
		tilt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(0, live());
		assertEquals(0, panel.themeIndex);
		assertSame(panel.themes[0].backgroundImage, balls.bmpBackground);
	}

	@Test
	public void initFillsFreeSlotsAndSaysWhetherAllWerePlaced()
	{
		add(100, 100, 2000);
		assertTrue(balls.init(2));
		assertEquals(3, live());
		// With one free slot left, init(2) places one ball and returns false.
		assertFalse(balls.init(2));
		assertEquals(4, live());
	}

	@Test
	public void wallsMirrorAndSlowBallsAndDropThoseBeyondTwoRadii()
	{
		Ball ball = add(160, 235, 2000);
		float r = ball.Radius();
		ball.Position = new Vector2f(r + 5, 235);
		ball.Velocity = new Vector2f(-1000, 100);
		balls.update(20);
		// update takes milliseconds: 20 ms at -1000 px/s moves the ball to r - 15, which is
		// mirrored about the wall at r to r + 15. Both velocity parts keep 90%, so (-1000, 100)
		// becomes (900, 90).
		assertVector(r + 15, 237, ball.Position);
		assertVector(900, 90, ball.Velocity);

		float bottom = panel.metrics.heightPixels - r;
		ball.Position = new Vector2f(160, bottom - 5);
		ball.Velocity = new Vector2f(0, 1000);
		balls.update(20);
		assertVector(160, bottom - 15, ball.Position);
		assertVector(0, -900, ball.Velocity);

		// Moving 2 px puts the centre at -2r - 1, beyond two radii past the left edge, so the ball
		// must be dropped instead of mirrored.
		ball.Position = new Vector2f(-2 * r + 1, 235);
		ball.Velocity = new Vector2f(-100, 0);
		balls.update(20);
		assertFalse(ball.initialised);
	}

	@Test
	public void doubleTapWindowAndReleaseRuleEndAtTheirLimits()
	{
		Ball ball = add(100, 100, 2000);
		touch(MotionEvent.ACTION_DOWN, 100, 100, 3000);
		touch(MotionEvent.ACTION_UP, 100, 100, 3100);
		// This down comes exactly 200 ms after the down at 3000, so the window has closed and the
		// ball stays.
		touch(MotionEvent.ACTION_DOWN, 100, 100, 3200);
		assertTrue(ball.initialised);

		touch(MotionEvent.ACTION_MOVE, 110, 100, 3600);
		touch(MotionEvent.ACTION_UP, 110, 100, 3650);
		// The drag is 10 px over the 400 ms since the down at 3200, which is 25 px/s. The release
		// 50 ms after the move still throws.
		assertVector(25, 0, ball.Velocity);
		touch(MotionEvent.ACTION_DOWN, 110, 100, 4000);
		touch(MotionEvent.ACTION_MOVE, 120, 100, 4010);
		// The release comes 51 ms after the last move, so the velocity is zero.
		touch(MotionEvent.ACTION_UP, 120, 100, 4061);
		assertVector(0, 0, ball.Velocity);
	}

	@Test
	public void themeRefusesFifthBallImage()
	{
		Theme green = panel.themes[0];
		Bitmap image = green.ballImages[0];
		// The theme already holds one image, so three more fill it to four.
		assertTrue(green.addBallImage(image) && green.addBallImage(image) && green.addBallImage(image));
		assertFalse(green.addBallImage(image));
		assertEquals(4, green.getTotalBallImages());
	}
}
