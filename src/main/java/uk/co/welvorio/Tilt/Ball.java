/*
 * Simulates and draws one ball in a screen-sized arena. init sets its size, mass and motion
 * vectors and marks it live. Update then folds acceleration and gravity into velocity, and
 * velocity into position, over a frame time given in milliseconds. It applies optional
 * acceleration, speed and damping limits before bouncing the ball off the screen edges. The Nudge
 * methods let outside code push position or velocity between updates, and the initialised flag,
 * cleared by remove or by drifting far off screen, tells callers which balls are live.
 */
package uk.co.welvorio.Tilt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import javax.vecmath.Vector2f;

public class Ball
{
	public boolean usingRotation = false;
	/**
	 * init stores these vectors by reference, and Update and the Nudge methods change Position and
	 * Velocity in place.
	 */
	public Vector2f Position, Velocity, Acceleration, GravityAcceleration;
	public float Rotation = 0, RotationVelocity = 0;
	float Scale = 1.0f;
	float baseRadius = 88;
	float scaledRadius;
	public float mass = 10000;
	public float Gravitation = 0.0f;
	/**
	 * A negative limit means no limit, because Update clamps only when the limit is zero or more.
	 */
	public float SpeedLimit = -1, AccelerationLimit = -1;
	public float CoefficientOfRestitution = 0.9f;
	/**
	 * Velocity factor per millisecond; only values from 0 up to, but not including, 1 take effect,
	 * so the default of 1 means no damping.
	 */
	public float Damping = 1f;
	public boolean BorderCollision = true;
	public boolean initialised = false;
	public boolean manualControl = false;
	public long timeLastTapped = -1;
	public float screenWidth, screenHeight;
	Bitmap bmpBall;
	
	public Ball(int pScreenWidth, int pScreenHeight)
	{
		screenWidth = pScreenWidth;
		screenHeight = pScreenHeight;
	}
	
	public void draw(Canvas canvas)
	{
		Paint ballPaint = new Paint(); 
		ballPaint.setAntiAlias(true); 
		// A bitmap with a size is stretched into a square twice the radius wide, centred on
		// Position; a bitmap with zero size falls back to a plain circle.
		if(bmpBall.getWidth() > 0 && bmpBall.getHeight() > 0) 
		{
			canvas.drawBitmap(bmpBall, null, new Rect((int) ( Position.getX() - scaledRadius ), (int) ( Position.getY()- scaledRadius), (int) ( Position.getX() + scaledRadius ), (int) ( Position.getY() + scaledRadius)), ballPaint); 
		}
		else
		{
			canvas.drawCircle(Position.getX(),Position.getY(), baseRadius*Scale, ballPaint);
		}
		
	}
	
	
	public void init(float pScale, Vector2f pPosition, Vector2f pVelocity, Vector2f pAcceleration, Vector2f pGravityAcceleration) 
	{
		Scale = pScale;
		scaledRadius = Scale * baseRadius;
		
		Position = pPosition;
		Velocity = pVelocity;
		Acceleration = pAcceleration;
		GravityAcceleration = pGravityAcceleration;
		Rotation = 0;
		RotationVelocity = 0;
		// Mass grows with the square of the radius, like area: at scale 1 it is 88 squared, 7744,
		// which replaces the field's default.
		mass = (float) Math.pow(Scale * baseRadius, 2);
		initialised  = true;
	}
	
	public void remove()
	{
		initialised = false;
	}
	
	public float Radius()
	{
		return Scale * baseRadius;
	}
	
	public float DistanceFrom(Vector2f point)
	{
		// The point is copied before it is negated, so the caller's vector is unchanged; the
		// result is the length of Position minus point.
		Vector2f newPoint = new Vector2f(point.getX(), point.getY());
		newPoint.negate();
		newPoint.add(Position);
		return newPoint.length();
	}	

	public void NudgePositionByPolar(double mag, double phi)
	{
	    // Adds a displacement of length mag at angle phi in radians, measured from the x axis with
	    // y growing down the screen.
	    Position.add( new Vector2f( (float) (Math.cos(phi) * mag) , (float) (Math.sin(phi) * mag) ));	    
	}
	
	public void NudgeVelocityByPolar(double mag, double phi)
	{
	    Velocity.add( new Vector2f( (float) (Math.cos(phi) * mag) , (float) (Math.sin(phi) * mag) ));	    
	}
	
    public void Update(int gameTime)
    {
        // Frame time arrives in milliseconds and becomes seconds, so 20 ms gives 0.02 and
        // velocities are in pixels per second.
        float elapsed = 0.001f * gameTime;
        if (usingRotation)
            Rotation += RotationVelocity * elapsed;

        // An oversized acceleration is shrunk to exactly the limit and keeps its direction.
        if (AccelerationLimit >= 0 && Acceleration.length() > AccelerationLimit)
            Acceleration.scale(AccelerationLimit / Acceleration.length());

        // Update velocity and position
        Velocity.scaleAdd(elapsed, Acceleration, Velocity);
        
        Velocity.scaleAdd(elapsed, GravityAcceleration, Velocity);
        
        if ((Velocity.length() > SpeedLimit) && SpeedLimit >= 0)
        	Velocity.scale(SpeedLimit/Velocity.length());
        
        if ((Damping < 1) && (Damping >= 0))
          	 Velocity.scale((float) Math.pow(Damping, gameTime));
        
    	// Position uses the velocity after gravity, clamping and damping, so the new velocity
    	// moves the ball within the same frame.
    	Position.scaleAdd(elapsed, Velocity, Position);

        // Collision detection
        if (BorderCollision)
        {
            // Only a ball within two radii of the screen on every side is bounced; a ball further
            // out is switched off in the else branch and its slot becomes free.
            if ((Position.getX() >= 0 - this.Radius() * 2) && (Position.getX() <= screenWidth + this.Radius() * 2) &&
                (Position.getY() >= 0 - this.Radius() * 2) && (Position.getY() <= screenHeight + this.Radius() * 2))
            {
                // Calculate elastic collisions
                if (Position.getX() <= 0 + this.Radius())
                {
                    // Left wall
                    Position.setX( 2 * (0 + this.Radius()) - Position.getX());
                    // The position above is mirrored about the line one radius from the wall, so
                    // with radius 88 a centre at x 80 moves to 96; the normal velocity reverses
                    // and both components are multiplied by the restitution factor, 0.9 by
                    // default.
                    Velocity.setX( -Velocity.getX() * CoefficientOfRestitution);
                    Velocity.setY( Velocity.getY() * CoefficientOfRestitution);
                }
                else if (Position.getX() >= screenWidth - this.Radius())
                {
                    // Right wall
                    Position.setX( 2 * (screenWidth - this.Radius()) - Position.getX());
                    Velocity.setX( -Velocity.getX() * CoefficientOfRestitution);
                    Velocity.setY( Velocity.getY() * CoefficientOfRestitution);
                }
                // The y walls are checked apart from the x walls, so a corner hit bounces on both
                // axes in the same frame.
                if (Position.getY() <= 0 + this.Radius())
                {
                    // Top wall
                    Position.setY( 2 * (0 + this.Radius()) - Position.getY());
                    Velocity.setX(Velocity.getX() * CoefficientOfRestitution);
                    Velocity.setY( -Velocity.getY() * CoefficientOfRestitution);
                }
                else if (Position.getY() >= screenHeight - this.Radius() )
                {
                    // Bottom wall
                    Position.setY( 2 * (screenHeight - this.Radius()) - Position.getY());
                    Velocity.setX( Velocity.getX()* CoefficientOfRestitution);
                    Velocity.setY( -Velocity.getY() * CoefficientOfRestitution);
                }
                // Push the ball back towards the arena if it is still outside
                if (Position.getX() <= 0 + this.Radius())
                	Velocity.add( new Vector2f( this.Radius() - Position.getX(), 0) );
                else if (Position.getX() >= screenWidth - this.Radius())
                	Velocity.add( new Vector2f(  screenWidth - this.Radius() - Position.getX(), 0) );

                // As for x, the remaining overlap in pixels is added straight to velocity, so a
                // centre still 10 pixels inside the top band gains 10 downward.
                if (Position.getY() <= 0 + this.Radius())
                	Velocity.add( new Vector2f( 0, this.Radius() - Position.getY() ) );
                else if (Position.getY() >= screenHeight - this.Radius() )
                	Velocity.add( new Vector2f( 0, screenHeight- this.Radius() - Position.getY() ) );
            }
            else
            	initialised = false;
        }
    }	
}
