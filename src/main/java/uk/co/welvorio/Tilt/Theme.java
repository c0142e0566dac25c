/*
 * Holds one visual theme: a background bitmap, up to four ball bitmaps counted by totalBallImages,
 * and the scale Balls applies to tilt gravity.
 */
package uk.co.welvorio.Tilt;

import android.graphics.Bitmap;

public class Theme {
	
	public Theme(String pName) { name = pName; }
	public String name = "";
	Bitmap backgroundImage;
	final int maxBallImages = 4;
	Bitmap[] ballImages = new Bitmap[maxBallImages];
		
	int totalBallImages = 0;

	public int getTotalBallImages() { return totalBallImages; }
	public void setBackgroundImage(Bitmap pBackgroundImage) { backgroundImage = pBackgroundImage; }
	public boolean addBallImage(Bitmap pImage) 
	{
		// Once four images are held, a further image is refused with false and not stored.
		if(totalBallImages == maxBallImages)
			return false;
		else
		{
			ballImages[totalBallImages] = pImage;
			totalBallImages++;
			return true;
		}
	}

	public float gravityScale = 0;
}
