/*
 * Turns a bitmap into raster data for printing, in fixed order. The bitmap is scaled to the
 * requested width and converted to ARGB_8888. Its mean brightness is then stored in the static
 * image_luma and the pixels are passed through diffuse.filterPixels. The result is thresholded to
 * 0 or 255 per pixel and handed to diffuse.convertToPrint. Along the way it records the byte width
 * and height of each row, which the getters return afterwards.
 */
package mmsl.GetPrintableImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

public class GetPrintableImage {

	/**
	 * Static, so every instance shares it; floydStein is static and reads it, so GetPrintableArray
	 * must set it before calling floydStein.
	 */
	private static int image_luma;
	private int image_width;
	private int image_height;

	private int [] prnRasterImg;
	
	public int [] GetPrintableArray(Context context, int desiredwidth,Bitmap srcBitmap)
	{
		Bitmap resizedBitmap=GetscaledImage(context,desiredwidth,srcBitmap);
		
		if(resizedBitmap.getConfig()!=Bitmap.Config.ARGB_8888)
		{
			resizedBitmap= JPEGtoRGB888(resizedBitmap);
		}
		image_luma=getBrightnessLevel(resizedBitmap);
		System.out.println("Brightness : " + image_luma);
		Bitmap modd_bmp=floydStein(resizedBitmap);
		
	

		diffuse df=new diffuse();
		df.setColorDither(false);
		df.setLevels(2);
		// The offset grows as the image gets darker: a mean brightness of 150 gives -30, and 60
		// gives 60.
		df.setBrightness(120 - image_luma);
		
		// Copies the filtered image onto a fresh ARGB_8888 bitmap, whose pixels are then read row
		// by row.
		Bitmap d_bmp =Bitmap.createBitmap(modd_bmp.getWidth(), modd_bmp.getHeight(), Bitmap.Config.ARGB_8888);
		 Canvas c = new Canvas(d_bmp);
		 Paint p = new Paint();
		 p.setColor(Color.WHITE);
		 p.setFlags(Paint.ANTI_ALIAS_FLAG);          // anti-aliasing
		 p.setTypeface(Typeface.DEFAULT_BOLD);
		 p.setTextSize(18);
		 c.drawBitmap(modd_bmp, 0, 0, p);
		
		int l_width=d_bmp.getWidth();
		int l_height=d_bmp.getHeight();
		
		System.out.println("Width : " + l_width + " Height : " + l_height);

		
		int [] pixel=new int[l_width*l_height];
		d_bmp.getPixels(pixel, 0, l_width, 0, 0, l_width, l_height);
		
		System.out.println("DBMP Config : " + d_bmp.getConfig().name());
		
		// bytes per raster row, rounded up to a whole byte
		int img_width=l_width/8 + 1;
		
		// A width of 385 keeps 385/8+1 = 49 bytes, while 384 divides exactly and gets 48 instead
		// of 49.
		if (l_width%8==0)
		{
			img_width=l_width/8;
		}
		image_width=img_width;
		image_height=l_height;		
		
		System.out.println("DBMP width : " + l_width + " Height : " + l_height );
		


		// The raw data has one entry per pixel and is sized by pixel width, not by the byte width
		// recorded above.
		prnRasterImg=df.convertToPrint(createRawMonochromeData(pixel), l_width, l_height);
		
		return prnRasterImg;
	}
	

	private int [] createRawMonochromeData(int [] pixel)
	{
		int R,G,B;
		int gray = 0;

		int  [] prnRaster = new int [pixel.length] ;

		for(int i=0;i<pixel.length ;i++)
		{
			R = Color.red(pixel[i]);
			G = Color.green(pixel[i]);
			B = Color.blue(pixel[i]);

		
			// Weighted luma; anything up to 128 becomes black, so a mid-grey of exactly 128 prints
			// black.
			gray = (int) ((0.2989 * R) + (0.5870 * G) + (0.1140 * B));
			
	        if (gray > 128)
	        	{
	        		gray = 255; //white
	        	} 
	            else 
	            {
	        	gray = 0;	//black
	            }
	       prnRaster[i]=gray;
		}
		
		return prnRaster;
	}
	
	/**
	 * Holds the bytes per row from the last GetPrintableArray call, and 0 before any call.
	 */
	public int getPrintWidth()
	{
		return image_width;
	}
	
	public int getPrintHeight()
	{
		return image_height;
	}
	
	private Bitmap GetscaledImage(Context context, int desiredwidth,Bitmap srcBitmap)
	{
		int width_tmp = srcBitmap.getWidth();
        int height_tmp = srcBitmap.getHeight();
        
        // One factor is applied to both axes, so the aspect ratio is kept: 1000x500 scaled to 384
        // gives 0.384 and a 384x192 image.
        float scale=(float)desiredwidth/width_tmp; 

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap resizedBitmap = Bitmap.createBitmap(
        		srcBitmap, 0, 0, width_tmp, height_tmp, matrix, true);
	
		return resizedBitmap;
	}

	/**
	 * Copies the pixels as packed ints into a new ARGB_8888 bitmap, which gives the later steps
	 * the format they expect.
	 */
	private Bitmap JPEGtoRGB888(Bitmap img)
	{
		int numPixels = img.getWidth() * img.getHeight();
		int [] pixels = new int [numPixels];
	
		//Get JPEG pixels.  Each int is the color values for one pixel.

		img.getPixels(pixels, 0, img.getWidth(),0, 0, img.getWidth(), img.getHeight());

		//Create a Bitmap of the appropriate format.
		Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Config.ARGB_8888);

		//Set RGB pixels.
		result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

		return result;
	}	
	
	
	
	public static Bitmap floydStein(Bitmap img)
	{
		int width=img.getWidth();
		int height=img.getHeight();
		int pixel[] =new int[width*height];

		Bitmap l_img = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		
		System.out.print(img.getConfig().name());
		
		img.getPixels(pixel, 0, width, 0, 0, width, height);
		int [] outPixel;

		diffuse df=new diffuse();
		df.setColorDither(false);
		df.setLevels(2);
		df.setBrightness(120 - image_luma);

		outPixel=df.filterPixels(width,height,pixel);

		l_img.setPixels(outPixel, 0, width, 0, 0, width, height);

		return l_img;
	}	
	
	private int getBrightnessLevel(Bitmap img)
	{
		long br=0;

		int width=img.getWidth();
		int height=img.getHeight();
		int pixel[] =new int[width*height];

		img.getPixels(pixel, 0, width, 0, 0, width, height);
		int index=0;
		
		while(index<pixel.length)
		{
			int red=(pixel[index] & 0x00FF0000)>>16;
			int green=(pixel[index] & 0x0000FF00)>>8;
			int blue=(pixel[index] & 0x000000FF);
			// A plain channel average that ignores alpha, so pure red (255,0,0) counts as 85.
			int grey=(red+green+blue)/3;
			br=br + grey;
			index++;
		}

		// Integer division truncates the mean brightness to a whole number in the range 0 to 255.
		return (int)(br/pixel.length);
	}
}
