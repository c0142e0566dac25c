package uk.co.welvorio.Tilt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's surface: Robolectric's own holder gives no canvas, so this shadow's
 * holder hands out a canvas over the Bitmap frame and counts the frames posted back.
 */
@Implements(SurfaceView.class)
public class BitmapSurface extends ShadowSurfaceView
{
	static Bitmap frame;
	static volatile int posted;

	final FakeSurfaceHolder holder = new FakeSurfaceHolder()
	{
		@Override
		public Canvas lockCanvas(Rect dirty) { return new Canvas(frame); }

		@Override
		public void unlockCanvasAndPost(Canvas canvas) { posted++; }
	};

	@Implementation
	protected SurfaceHolder getHolder() { return holder; }
}
