/*
 * Runs the tilt game: the activity shows a full-screen surface view and feeds orientation sensor
 * readings into fields that the panel turns into a gravity direction. A render thread repeatedly
 * locks the surface canvas, has the panel advance the balls by the wall-clock time since the last
 * frame and draw them, then posts the canvas. Touches go straight to the ball pool, and d-pad keys
 * cycle themes. The thread starts when the surface is created and is stopped and joined when it is
 * destroyed. The sensor listener is dropped on pause and added back on resume.
 */
package uk.co.welvorio.Tilt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import java.util.Calendar;

import javax.vecmath.Vector2f;

public class Tilt extends Activity {
	
	/**
	 * Written by the sensor callback and read by the render thread each frame; they hold angles in
	 * degrees.
	 */
	float tiltSensorX, tiltSensorY, tiltSensorZ;
	SensorListener sl;
	SensorManager sm;

	class Panel extends SurfaceView implements SurfaceHolder.Callback {
		private TiltThread _thread;
		private Balls theBalls;
		DisplayMetrics metrics;
		private Calendar now;
		long previousTime;
		Theme[] themes = new Theme[1];
		int themeIndex;
		
		Vector2f tiltResolve(float z, float x, float y)
		{
			// Roll drives x and pitch drives y, each as the negated sine of the angle: a 30 degree
			// roll gives x of -0.5, which a gravity scale of 1000 turns into 500 pixels per second
			// squared. z is not used.
			return new Vector2f((float) -Math.sin(Math.toRadians(y)), (float) -Math.sin(Math.toRadians(x)));			
		}
		
		@Override 
		public boolean onTouchEvent(MotionEvent event) 
		{
			theBalls.handleTouchEvent(event);
			return true; 
		}
		
		public Panel(Context context) {
			super(context);
			getHolder().addCallback(this);
			_thread = new TiltThread(getHolder(), this);
			setFocusable(true);
			requestFocus();

			metrics = new DisplayMetrics(); 
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
		    now = Calendar.getInstance();
		    previousTime = now.getTimeInMillis();

			Bitmap bmpBlackBackground = BitmapFactory.decodeResource(getResources(), R.drawable.back); 
			Bitmap bmpBall = BitmapFactory.decodeResource(getResources(), R.drawable.ball); 
			themes[0] = new Theme("green");
			themes[0].gravityScale = 1000;
			themes[0].setBackgroundImage(bmpBlackBackground);
			themes[0].addBallImage(bmpBall);
			
			theBalls = new Balls(metrics.widthPixels, metrics.heightPixels);
			theBalls.loadTheme(themes[themeIndex = 0]);
			theBalls.collisionFactor = 0.4f;
			
			this.setOnKeyListener(new OnKeyListener()
			{    
			     public boolean onKey(View v ,int keyCode, KeyEvent event) 
			     {
			        if(event.getAction() == KeyEvent.ACTION_UP)
		        	{
		        		// The range covers the four d-pad direction keys; any of them moves to the
		        		// next theme, wrapping around, and loading it clears the balls.
		        		if(keyCode >= KeyEvent.KEYCODE_DPAD_UP 
		        				&& 
		        				keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT
		        					)
		        		{
		        			theBalls.loadTheme(themes[themeIndex = (themeIndex + 1) % themes.length]);
			        		return true;
		        		}
		        	}
		        
			        return false;
			     }
			});

		}
		

		public void update() 
		{
			this.now = Calendar.getInstance();
			long tCurrentTime = now.getTimeInMillis();
			
			// Milliseconds since the previous frame. The first frame counts from when the surface
			// was created.
			int gameTime = (int) (tCurrentTime - this.previousTime);

			this.previousTime = tCurrentTime;
			
			// Gravity is refreshed from the latest sensor reading before the step, so the balls
			// react within one frame.
			theBalls.gravityVector = tiltResolve(tiltSensorZ, tiltSensorX, tiltSensorY);			
			theBalls.update(gameTime);
		}
		
		@Override
		public void onDraw(Canvas canvas) 
		{			
			theBalls.draw(canvas);			
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {}

		public void surfaceCreated(SurfaceHolder holder) 
		{ 
			// Restarting the clock here keeps the first frame after a pause from covering the
			// whole time away.
			previousTime = Calendar.getInstance().getTimeInMillis();
			// A finished thread cannot be started again, so a terminated one is replaced by a new
			// thread on the same holder.
			if(_thread.getState() == Thread.State.TERMINATED)
			{
				_thread = new TiltThread(getHolder(), this);
				_thread.setRunning(true);
				_thread.start();			
			}
			else
			{
				_thread.setRunning(true);
				_thread.start();			
			}
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) 
		{ 
			// we have to tell thread to shut down & wait for it to finish, or else it might touch the Surface after we return and explode
			boolean retry = true;
			_thread.setRunning(false);
			while (retry) 
			{
				try {
					_thread.join();
					retry = false;
				} catch (InterruptedException e) {}
			}
		}
		
	}

	class TiltThread extends Thread {
		
		private Panel _panel;
		/**
		 * Volatile, so a stop request from the UI thread is seen by the loop without locking.
		 */
		private volatile boolean _run = false;
		private SurfaceHolder _surfaceHolder;
		
		public TiltThread(SurfaceHolder surfaceHolder, Panel panel) { 
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		@Override
		public void run() {
			Canvas c;
			while (_run) {
				c = null;
				try {
					// Update and draw run under the holder's lock, and the finally block posts any
					// locked canvas even if update throws; with no canvas, the step still runs but
					// nothing is drawn.
					c = _surfaceHolder.lockCanvas(null);
					synchronized (_surfaceHolder) {
						_panel.update();
						if (c != null) {
							_panel.onDraw(c);
						}
					}
				} finally {					
					if (c != null) {
						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
		
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {              
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new Panel(this));
		
		sl = new SensorListener() 
		{
			
			public void onSensorChanged(int sensor, float[] values) 
			{
				switch(sensor)
				{
				case SensorManager.SENSOR_ORIENTATION:
					// Orientation values arrive as azimuth, pitch and roll in degrees; only pitch
					// and roll affect gravity.
					tiltSensorX = values[1];
					tiltSensorY = values[2];
					tiltSensorZ = values[0];					
					break;
				}
				
			}
			public void onAccuracyChanged(int sensor, int accuracy)
			{
				
			}
		};
		
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		sm.registerListener(sl, SensorManager.SENSOR_ORIENTATION,SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering while paused stops the sensor delivering readings until onResume registers
		// the listener again.
		sm.unregisterListener(sl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sm.registerListener(sl, SensorManager.SENSOR_ORIENTATION,SensorManager.SENSOR_DELAY_NORMAL);
	}
	
}
