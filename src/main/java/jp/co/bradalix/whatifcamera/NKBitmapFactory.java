/*
 * Decodes images from app resources, content URIs, URLs and camera byte arrays into bitmaps, and
 * writes bitmaps out as JPEG. The URI and byte-array decoders first read only the image bounds to
 * choose a sample size that keeps both sides under a limit. They then decode with that size and,
 * when the orientation is nonzero, pass the result to bitmapRotate and recycle the unrotated
 * bitmap. SaveImage either registers a MediaStore row or targets a plain file URI, then compresses
 * into the stream the resolver opens. No state is kept between calls.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;

public class  NKBitmapFactory
{
	public static CGSize getImageSize(Context context, Integer resId) 
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so no pixel memory is allocated; inScaled=false reports the
		// stored pixel size instead of a density-scaled one.
		options.inJustDecodeBounds = true;
		options.inScaled=false;
	  	BitmapFactory.decodeResource(context.getResources(), resId, options);
	  	return new CGSize(options.outWidth, options.outHeight);  	
	}
	/**
	 * Scales the raw resource size by the display ratio, e.g. a 200x100 image with ratio 1.5 gives
	 * 300x150.
	 */
	public static CGSize getImageResize(Context context, Integer resId) 
	{
		float ratio = NKTools.getDisplayResizeRatio(context);
		CGSize size = getImageSize(context,resId );
		return new CGSize(size.width * ratio, size.height * ratio);
	}	
	public static Bitmap getBitmap(Context con, Integer rsc, Bitmap.Config conf, int inSampleSize)
	{
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size is used as given: 2 decodes each side at half size, 4 at a quarter.
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = conf;
        SoftReference<Bitmap> r = new SoftReference<Bitmap>(BitmapFactory.decodeResource(con.getResources(), rsc, options));
        return r.get();
	}
	
	/**
	 * Returns 1 when the stream cannot be opened or read, so callers always get a usable sample
	 * size.
	 */
	public static int getResize(Context con, Uri uri, int orientation, int max)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		int nSampleSize = 1;
		
		InputStream is;
		try {
			is = con.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			// The bounds pass consumes the stream, which is why getBitmap opens the URI a second
			// time for the real decode.
			is.close();
			// Raises the divisor one step at a time until both sides fall below max, e.g.
			// 3000x2000 with max 1000: n=3 still gives 1000, which is not below the limit, so n=4
			// gives 750x500.
			while ( ( options.outWidth/nSampleSize ) >= max || ( options.outHeight/nSampleSize ) >= max )
			{
				nSampleSize ++;
			}
			NKTools.log("inSampleSize " + nSampleSize);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return nSampleSize;
	}
	public static Bitmap getBitmap(Context con, Uri uri, Bitmap.Config config, int inSample)
	{
		Bitmap	tmp = null;
		int		orientation = NKTools.getImageOrientation(uri, con);
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// A positive value is used as given; zero or a negative value asks getResize for a size
		// that keeps both sides under 1000.
		if ( inSample> 0)
		{
			options.inSampleSize = inSample;
		}
		else
		{
			options.inSampleSize = getResize(con, uri, orientation, 1000);
		}
		options.inPreferredConfig = config;
		options.inScaled = false;
		InputStream is;
		try {
			is = con.getContentResolver().openInputStream(uri);
			SoftReference<Bitmap> r = new SoftReference<Bitmap>(BitmapFactory.decodeStream(is, null, options));
			tmp = r.get();
			is.close();
		} catch (FileNotFoundException e) {
			Log.d(NKConfig.TAG, "openInputStream failed  ***ERROR*** " + e.toString());
		} catch (IOException e) {
			Log.d(NKConfig.TAG, "closeInputStream failed  ***ERROR*** " + e.toString());
		}

		// Rotation builds a new bitmap, so the decoded one is recycled here to free its pixels
		// straight away. A stream that could not be opened or decoded leaves null.
		if ( orientation != 0 && tmp != null ) {
			Bitmap work = bitmapRotate(tmp, orientation);
			tmp.recycle();
			tmp = work;
		}		
		return tmp;
	}

	public static Bitmap getMutableBitmap(Context con, Uri uri, Bitmap.Config config, int inSample)
	{
		Bitmap	bm = getBitmap(con, uri, config, inSample);
		// An immutable decode result is replaced by a mutable copy in the same config, so callers
		// can draw on what they receive.
		if ( !bm.isMutable() )
		{	
			SoftReference<Bitmap> r = new SoftReference<Bitmap>(bm.copy(config, true));
			bm = r.get();
		}
		return bm;
	}
	
	public static Bitmap getBitmap( String url)
	{
		Bitmap	bm =null;
		BitmapFactory.Options	op = new BitmapFactory.Options();
		// Network images are always decoded at half size in RGB_565; any failure is printed and
		// null is returned.
		op.inSampleSize = 2;
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		try 
		{
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			SoftReference<Bitmap> r = new SoftReference<Bitmap>(BitmapFactory.decodeStream(is,null,op));
			bm = r.get();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}
	public	static	 Bitmap getBitmap(Context context, byte[] data, int orientation, Bitmap.Config conf) 
	{
		Bitmap bitmap;
	    BitmapFactory.Options bitmapFactoryOptions  = new BitmapFactory.Options();
	    
		NKTools.log("getBitmap orientation=" + orientation );
		// Same bounds-then-decode scheme as the URI path, using getSampleSize with a 1000-pixel
		// limit.
		bitmapFactoryOptions.inSampleSize = getSampleSize(context, data, 1000);
		
	    bitmapFactoryOptions.inPreferredConfig = conf;
	    SoftReference<Bitmap> r = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(data, 0, data.length, bitmapFactoryOptions));
	    bitmap = r.get();
		if ( orientation != 0 ) {
			Bitmap work = bitmapRotate(bitmap, orientation);
			bitmap.recycle();
			bitmap = work;
		}		
	    
		return bitmap;

	}
	/**
	 * Rotates by the given degrees with filtering; for 90 or 270 the returned width and height are
	 * swapped. A null input gives null.
	 */
	public static Bitmap bitmapRotate(Bitmap bmp, int orientation)
    {
		Bitmap	bitmap = null;
    	if ( bmp != null ) {
    		Matrix matrix = new Matrix();
    		matrix.postRotate(orientation);
            SoftReference<Bitmap> r = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0 , 0 , bmp.getWidth(), bmp.getHeight(),
    				matrix, true));
            bitmap = r.get();
    	}
		return bitmap;
    }
	
	public static  byte[] getImageByte(Bitmap bitmap) throws IOException {
		 
	    byte[] bMapArray= null;
	    ByteArrayOutputStream baos= null;
	    baos= new ByteArrayOutputStream();
	    // Quality 100 keeps the re-encoded JPEG as close as possible to the bitmap.
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	    bMapArray= baos.toByteArray();
	    baos.close();
	    return bMapArray;
	}
	
	public static  boolean SaveImage(ContentResolver contentResolver, Bitmap bitmap, 
			String strFilePath, String strFileName, Activity act ) {
		
		boolean		bAns = false;
		NKTools.log( strFilePath +  strFileName);

		Uri mImageUri;
		// With an activity, a MediaStore row whose DATA points at strFilePath is inserted and the
		// JPEG is written through its URI; without one, the file URI is written directly.
		if ( act != null ) {
			Uri ImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentValues values = new ContentValues();
		    values.put(MediaStore.Images.Media.DATA, strFilePath );
	        values.put(MediaStore.Images.Media.DISPLAY_NAME, strFileName );
			values.put(MediaStore.Images.Media.TITLE,strFileName);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			mImageUri = contentResolver.insert(ImageUri, values);
		} else {
			File   file = new File( strFilePath );
			mImageUri = Uri.fromFile(file);
		}
		try {
		    OutputStream outputStream = contentResolver.openOutputStream(mImageUri);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		    outputStream.close();
		    if ( act != null ) {
				File   file = new File( strFilePath );
				// Asks the media scanner to index the written file so galleries can see it.
				act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			}
		    bAns = true;
		} catch (Exception e) {
			NKTools.log("Savefalse");
			bAns= false;
		}
		return bAns;
	}
	private static int getSampleSize(Context con, byte[] data, int max)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int		nSampleSize = 1;
		// Same loop as getResize, applied to in-memory JPEG bytes.
		while ( ( options.outWidth/nSampleSize ) >= max || ( options.outHeight/nSampleSize ) >= max )
		{
			nSampleSize ++;
		}
		NKTools.log("inSampleSize " + nSampleSize);
		return nSampleSize;
	}
}
