/*
 * Launches the real Tilt activity under Robolectric, feeds it one orientation reading, and lets
 * its render thread draw frames into the shared BitmapSurface.frame bitmap. The test waits for
 * five posted frames, taps the panel, then waits for thirty before stopping the surface. Stopping
 * the surface before saving the bitmap keeps the thread from drawing while the PNG is written.
 * Progress is only printed; nothing is asserted.
 */
package uk.co.welvorio.Tilt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The start: Robolectric hosts the real Tilt activity in place of a device. It adds the
 * orientation sensor a device has, launches Tilt, sends a tilt reading, runs frames through
 * TiltThread on a Bitmap surface, taps the panel between them and saves the frame as target/screen.png.
 * Run with: mvn -B test -Dtest=TiltStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiltStart
{
	@Test
	public void start() throws Exception
	{
		// Tilt listens for the orientation sensor, so the sensor has to be added to the shadow
		// manager before the activity is built; otherwise no listener gets the reading sent below.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(orientation);
		Tilt tilt = Robolectric.buildActivity(Tilt.class).setup().get();
		// The panel is the only child of the content view, and its metrics size the frame bitmap.
		Tilt.Panel panel = (Tilt.Panel) ((ViewGroup) tilt.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Tilt started: panel " + panel.metrics.widthPixels + "x" + panel.metrics.heightPixels);

		// The values are azimuth, pitch and roll; the listener stores roll negated, so this prints
		// 20 and 10.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, 20, -10 }).setTimestamp(1).build());
		System.out.println("tilt reading: tiltSensorX " + tilt.tiltSensorX + ", tiltSensorY " + tilt.tiltSensorY);

		BitmapSurface.frame = Bitmap.createBitmap(panel.metrics.widthPixels, panel.metrics.heightPixels, Bitmap.Config.ARGB_8888);
		// The frame has to exist before surfaceCreated starts the thread, because each lockCanvas
		// wraps it in a new Canvas.
		panel.surfaceCreated(panel.getHolder());
		// This polls the volatile counter with no timeout, so a thread that never posts hangs the
		// run.
		while (BitmapSurface.posted < 5)
			Thread.sleep(5);
		long t = 10000;
		// In TiltTest, a down and up at the same spot on empty space adds a ball there.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, 200, 0));
		System.out.println("tap at (160, 200)");
		while (BitmapSurface.posted < 30)
			Thread.sleep(5);
		panel.surfaceDestroyed(panel.getHolder());
		System.out.println(BitmapSurface.posted + " frames drawn by TiltThread");

		// The path is relative to the working directory, so the target folder must exist, as it
		// does under Maven.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			BitmapSurface.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frame saved as target/screen.png");
	}
}
