/*
 * Manages a fixed pool of four balls. Touch input creates, drags, flings and removes them. update
 * applies tilt gravity, ball-to-ball collision and attraction, then lets each free ball advance,
 * and draw paints the background, the live balls and a text line. Slots are reused through the
 * initialised flag rather than by allocation. A dragged ball has manualControl set, so update
 * neither moves it nor pushes it in collisions until the finger lifts. loadTheme supplies the
 * background and the bitmaps new balls pick from, and clears every ball.
 */
package uk.co.welvorio.Tilt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.util.Random;

import javax.vecmath.Vector2f;

public class Balls 
{
	Random rand = new Random();
	/**
	 * The pool size caps how many balls can be live at once; every loop here walks all slots.
	 */
	Ball[] balls = new Ball[4];
	/**
	 * Slot of the ball under the finger, or -1 when nothing is being dragged.
	 */
	int dragIndex = -1;
	public float gravityScale;
	public float collisionFactor = 1.0f;
	int screenWidth, screenHeight;
	Bitmap[] ballBmpList = new Bitmap[1];
	Bitmap bmpBackground;
	
	String debugText = "";
	
	public Vector2f gravityVector;
	
	Vector2f eventLastPos;
	long eventLastTime;
	
	Vector2f dragVelocity;
	
	public Balls(int pScreenWidth, int pScreenHeight)
	{
		for( int n = 0; n < balls.length; n++)
		{			
			balls[n] = new Ball(pScreenWidth, pScreenHeight);
		}
		screenWidth = pScreenWidth;
		screenHeight = pScreenHeight;
		// gravity is the scaled vector handed to every live ball on each update; gravityVector is
		// the unscaled tilt direction set from outside.
		gravity = gravityVector = new Vector2f(0f, 0f);
	}
	
	public void removeAll()
	{
		for( int n = 0; n < balls.length; n++)
		{			
			balls[n].remove();
		}

	}
	
	public void loadTheme(Theme pTheme)
	{
		bmpBackground = pTheme.backgroundImage;
		gravityScale = pTheme.gravityScale;
		// Only as many bitmaps as the theme has added are copied, so the random pick for a new
		// ball stays within the filled entries.
		ballBmpList = new Bitmap[pTheme.getTotalBallImages()];
		for( int n = 0; n < pTheme.getTotalBallImages(); n++ )
		{
			ballBmpList[n] = pTheme.ballImages[n];
		}
		// Changing theme clears the arena, so no ball keeps a bitmap from the previous theme.
		removeAll();
	}
	
	public void handleTouchEvent(MotionEvent event)
	{
		// Handle the event
		int availableIndex = -1;
		int ballIndex = -1;
		boolean popped = false;
		Vector2f point = new Vector2f(event.getX(), event.getY());
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Finds the first free slot but stops at the first live ball under the finger, so only
			// free slots before that ball count.
			for( int n = 0; n < balls.length; n++)
			{			
				if(balls[n].initialised)
				{
					if(balls[n].DistanceFrom(point) < balls[n].Radius()) 
					{
						break;
					}
				}
				else {
					if(availableIndex < 0) { availableIndex = n; }	
				}
			}

			for( int n = 0; n < balls.length; n++)
			{			
				if(balls[n].initialised)
				{
					if(balls[n].DistanceFrom(point) < balls[n].Radius()) 
					{
						// verify a double tap			
						if(balls[n].timeLastTapped + 200 > event.getEventTime() )
						{
							balls[n].initialised = false; 
							popped = true;
						}
						else
							ballIndex = n;
						balls[n].timeLastTapped = event.getEventTime();
						break;
					}
				}
			}
			if(!popped)
			{
				if(ballIndex < 0 && availableIndex >= 0)
				{
					// no ball was tapped, so add a new one if a slot is free
					balls[availableIndex].init((0.5f+0.5f*rand.nextFloat() ) * Math.max(screenWidth, screenHeight) / 800, point, new Vector2f(0,0), new Vector2f(0,0), new Vector2f(0,0));
					// The new ball's scale above is 0.5 to 1 times the larger screen side divided
					// by 800, so with a 1280 pixel side its radius runs from about 70 to 141
					// pixels; its bitmap is picked at random from the theme's list.
					setBallBmp(availableIndex, ballBmpList[rand.nextInt(ballBmpList.length)]);
					ballIndex = availableIndex;
				}
				eventLastPos = point;
				// This is reset even when no ball is held, so a release with no move in between
				// flings with zero velocity.
				dragVelocity = new Vector2f(0,0); 
				if(ballIndex >= 0)
				{
					// The ball is held still until release: update neither moves it nor nudges it.
					balls[ballIndex].manualControl = true;
					balls[ballIndex].Velocity = new Vector2f(0f,0f);
				}
			}
			dragIndex = ballIndex;
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			long deltaTime = event.getEventTime() - eventLastTime;
			if(dragIndex >= 0)
			{
				balls[dragIndex].Position = point;
				balls[dragIndex].Velocity = new Vector2f(0f,0f);				
				// Drag speed in pixels per second from the last two touch points: 10 pixels in 20
				// ms gives 500.
				dragVelocity = new Vector2f( point.getX() - eventLastPos.getX(), point.getY() - eventLastPos.getY() );
				if(deltaTime > 0)
					dragVelocity.scale( 1000f/deltaTime );
				eventLastPos = new Vector2f( event.getX(), event.getY() );
			}
		}																	
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			long deltaTime = event.getEventTime() - eventLastTime;
			if(dragIndex >= 0)
			{
				// A finger that rested more than 50 ms before lifting drops the ball dead, and a
				// quick release flings it at the last drag speed; with no time gap, the velocity
				// zeroed during the drag stays.
				if(deltaTime > 50) 
					balls[dragIndex].Velocity = new Vector2f(0f,0f);
				else if(deltaTime > 0)
					balls[dragIndex].Velocity = dragVelocity;
				balls[dragIndex].Position = point;
				balls[dragIndex].manualControl = false;
				dragIndex = -1;	
			}
		}
		// Set for every action, so the next move or release measures its time from the previous
		// event.
		eventLastTime = event.getEventTime();
		
	}
	
	public void setBallBmp(int index, Bitmap bmp)
	{
		if( index >= 0 && index < balls.length )
			balls[index].bmpBall = bmp;
	}
	
	public void setAllBallsBmp(Bitmap bmp)
	{
		for( int n = 0; n < balls.length; n++)
		{			
			if(balls[n].initialised) 
				balls[n].bmpBall = bmp;
		}
	}		
	
	public boolean init(int pCount)
	{
		for( int n = 0; pCount > 0 && n < balls.length; n++)
		{			
			if(!balls[n].initialised) 
			{
				// Start position and speed depend on how many balls are still to place: with two
				// requested, the first goes to (170, 150) moving at (20, 50) and the second to
				// (110, 100) at (10, 25).
				balls[n].init( 0.4f+0.6f*rand.nextFloat(), new Vector2f(pCount*60+50,pCount*50+50), new Vector2f(pCount*10,pCount*25), new Vector2f(0,0), new Vector2f(0,0) );
				pCount--;
			}
		}
		
		// True only if every requested ball found a free slot.
		return (pCount <= 0);
	}
	
	public float distanceBetween(int i, int j) 
	{
		return new Vector2f(balls[i].Position.getX() - balls[j].Position.getX() ,balls[i].Position.getY() - balls[j].Position.getY()).length();
	}
	
	private Vector2f gravity;
	
	public void update(int pGameTime)
	{		
	    float D, Dmax;
		double theta;

		// Recomputes the shared gravity vector in place as the tilt direction times the theme's
		// scale; every live ball receives this same object as its gravity.
		gravity.scaleAdd(gravityScale, gravityVector, new Vector2f(0,0) );
		
	    // Calculate gravity simulation
	    for (int i = 0; i < balls.length; i++)
	    {	    	
	    	if(balls[i].initialised)
	    	{
		        balls[i].GravityAcceleration = gravity;	
		        
		        for (int j = 0; j < balls.length; j++)
		        {
		        	if(balls[j].initialised)
		        	{
			            if (i != j)
			            {
			                Dmax = balls[i].Radius() + balls[j].Radius();
			                theta = Math.atan2(balls[j].Position.getY() - balls[i].Position.getY() , balls[j].Position.getX() - balls[i].Position.getX());
			                D = distanceBetween(i, j);
			                
			                // The balls overlap when the centre distance is below the sum of their
			                // radii; theta points from ball i to ball j.
			                if (D < Dmax)
			                {
			                    // ball[i] has collided with ball[j]
			                    // Handle each colliding pair only once
			                    if (j > i)
			                    {
			                        // Each ball is pushed away along the line of centres in
			                        // proportion to the overlap, the other ball's radius and the
			                        // other ball's share of the total mass, so the lighter ball
			                        // gets the larger kick.
			                        if( !balls[i].manualControl )
			                        	balls[i].NudgeVelocityByPolar(collisionFactor * balls[j].Radius() * balls[i].CoefficientOfRestitution * (Dmax - D) * (balls[j].mass/(balls[i].mass + balls[j].mass)), theta + Math.PI );
			                        if( !balls[j].manualControl )
			                        	balls[j].NudgeVelocityByPolar(collisionFactor * balls[i].Radius() * balls[j].CoefficientOfRestitution * (Dmax - D) * (balls[i].mass/(balls[i].mass + balls[j].mass)), theta );
			                        // The overlap is then split between the two positions by
			                        // scale: with equal scales, a 10 pixel overlap moves each ball
			                        // 5 pixels apart.
			                        if( !balls[i].manualControl )
			                        	balls[i].NudgePositionByPolar( balls[j].Scale / (balls[i].Scale + balls[j].Scale) * (Dmax - D), theta + Math.PI);
			                        if( !balls[j].manualControl )
			                        	balls[j].NudgePositionByPolar( balls[i].Scale / (balls[i].Scale + balls[j].Scale) * (Dmax - D), theta);
			                    }
			                }
			                else if (balls[j].Gravitation != 0 )
			                {
			                	// A non-overlapping ball with nonzero Gravitation pulls ball i
			                	// toward it with strength proportional to both masses and falling
			                	// with the square of the distance; that distance is never zero
			                	// here, because it is at least the sum of radii.
			                	if( !balls[i].manualControl )
			                		balls[i].NudgeVelocityByPolar(pGameTime*0.001f * balls[i].mass * balls[j].mass * 0.001f*balls[j].Gravitation / Math.pow(D, 2), theta );
			                }
			            }
		        	}
		        }
	    	}
	    }
	    
	    // Motion is integrated only after the whole collision pass, and held balls are skipped so
	    // they stay under the finger.
	    for (int i = 0; i < balls.length; i++)
	    	if(balls[i].initialised)
	    		if(!balls[i].manualControl)
	    			balls[i].Update(pGameTime);
	    
	    
	}
	
	public void draw(Canvas canvas)
	{
		canvas.drawBitmap(bmpBackground, null, new Rect(0, 0, screenWidth, screenHeight), null); 
		for(int n = 0; n < balls.length; n++)
		{			
			if(balls[n].initialised) 
				balls[n].draw(canvas);
		}
		Paint textPaint = new Paint(); 
		textPaint.setColor(Color.WHITE); 
		textPaint.setTextSize(16); 
		textPaint.setTextAlign(Paint.Align.LEFT); 
		textPaint.setTypeface(Typeface.SANS_SERIF); 
		textPaint.setAntiAlias(true); 
		// debugText is drawn last, so it sits above the balls.
		canvas.drawText(debugText, 1, 20, textPaint); 
	}

}
