package com.prisanex.VRTunnelMax;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Owns GL texture names for a list of resource ids. add() queues ids, loadTextures() uploads only
 * the ids added since the last load, and setTexture() binds by resource id through textureMap.
 */
public class GLTextures {

	private HashMap<Integer, Integer> textureMap ;
	private int[] mCropWorkspace ;
	private GL10 gl ;
	private int[] textureFiles ;
	
	private int[] textures ;
	private Context context ;
	private int textureID ;
	private int album = 0;   //Used for albumart texture load, index for albums list
	private int textureoffset = 0 ;

	
	/**
	 * With a null gl nothing is initialised, so every later method must keep its gl != null guard,
	 * and freeTexs() would fail.
	 */
	public GLTextures(GL10 gl, Context context)
	{
		if (gl != null)
		{	
		 this.gl=gl ;
		 this.context=context ;
		 textureMap = new HashMap<Integer,Integer>();
		 mCropWorkspace = new int[4];
		 // sBitmapOptions is static, so this RGB_565 setting applies to every instance and to the
		 // cube_andy fallback decode.
		 sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		}
	}
	
	public void freeTexs()
	{  
	  // Deletes every texture generated so far. It needs at least one loadTextures() call first,
	  // because textures stays null until then.
	  gl.glDeleteTextures(textures.length, textures, 0);
	}
	
	
	//Load textures that were added since the last call
	public void loadTextures(TextureType textureType)
	{

		if (gl != null)
		{	
         Bitmap bitmap = null ;

		 // This array is sized for all files, but only the slots from textureoffset onward receive
		 // new names. For example, with 5 files and offset 3, glGenTextures fills tmp_tex[3] and
		 // tmp_tex[4].
		 int[] tmp_tex = new int[textureFiles.length];
		 
		 int tmp_length = textureFiles.length - textureoffset  ;
		 
		 gl.glGenTextures(tmp_length, tmp_tex,textureoffset); // Create a texture for each new entry

		 
		 if (textures!=null) //If not the first time, copy the already created and skip the previously created ones
			{
			 int[] tmp_tex2 = new int[textureFiles.length];
			 // The old names keep their indices, so textureMap entries from earlier loads stay
			 // valid.
			 System.arraycopy(textures,0,tmp_tex2,0,textures.length);
			 System.arraycopy(tmp_tex,textureoffset,tmp_tex2,textureoffset,tmp_length);
			 textures = tmp_tex2 ;
			}
		 else
		 {textures = tmp_tex ;}

		 for(int i = textureoffset; i < textureFiles.length ; i++)
		  {              
          // Maps the resource id to its index in textures for later use
            	textureMap.put(textureFiles[i], i); 
            	// Reads from tmp_tex rather than textures. Both hold the same name for index i at
            	// this point.
            	textureID=tmp_tex[i] ; //Get texture number
	        	gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
	        	// Set pixel storage mode
	        	gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT,1) ;

	    		// Set up texture filters
	    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	    		// A mipmap minification filter, which is why buildMipmap must upload every level
	    		// down to 1 pixel. Missing levels leave the texture incomplete.
	    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);

	    		// Set up texture wrap modes
	    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
	    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

	    		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);


	    			switch (textureType)
	    			{
	    			
	    			case PNG:
	    				InputStream is = context.getResources()
	    				    .openRawResource(textureFiles[i]);
	    				try {
	    				    bitmap = BitmapFactory.decodeStream(is,null,sBitmapOptions);
		    				} finally {
	    				    try {
	    				        is.close();
	    				    } catch(IOException e) {
	    				        // Ignore.
	    				    }
	    				}
	    				break ;
	    				
	    			case ALBUMART:
	    				// Wraps the album cursor back to 0 once it runs past the end of the list.
	    				if (album > VRTunnelMax.albums.size()-1) album = 0 ;
	    				Log.d("Albums size", " "+VRTunnelMax.albums.size());
	    				// An empty album list gets the placeholder id 1 added, so get(album) below
	    				// has an entry to read.
	    				if (VRTunnelMax.albums.size()==0) {VRTunnelMax.albums.add(1);Log.d("Albums size", " "+VRTunnelMax.albums.size());}
	    				bitmap = getArtworkQuick(context, VRTunnelMax.albums.get(album), 128, 128);
	    				album ++ ;
	    				break ;
	    				
	    			}		

                	// buildMipmap recycles the bitmaps it scales from, but not the last one it
                	// uploads, which is recycled below. Reading the size before that recycle is
                	// required.
                	buildMipmap(gl, bitmap);
                	mCropWorkspace[0] = 0;
             	 mCropWorkspace[1] = bitmap.getHeight();
             	 mCropWorkspace[2] = bitmap.getWidth();
             	 // Negative height flips the crop rectangle vertically for the OES crop-rect
             	 // extension.
             	 mCropWorkspace[3] = -bitmap.getHeight();

	        	 bitmap.recycle();
	        	 ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
                     GL11Ext.GL_TEXTURE_CROP_RECT_OES, mCropWorkspace, 0);
	        	int error = gl.glGetError();
	            if (error != GL10.GL_NO_ERROR) {
	                Log.w("VboCube", "Texture Load GLError: " + error);
	            }
	        	
	        }
		 // The next call starts from here, so only ids added afterwards get new textures.
		 textureoffset= textures.length ;
		}
	}
	
	//Replace the image of the currently bound texture with the next album art
		public void replaceTexture(int id, TextureType textureType)
		{

			if (gl != null)
			{
				Bitmap bitmap = null;
				

		    	switch (textureType)
	    			{
	    			
	    			case ALBUMART:
	    			    // Moves to the next album before loading, then wraps to 0 past the end.
	    			    album ++ ;
	    				if (album > VRTunnelMax.albums.size()-1) album = 0 ;
	    				bitmap = getArtworkQuick(context, VRTunnelMax.albums.get(album), 128, 128);
	    				break ;
	    				
	    			}		

            	buildMipmap(gl, bitmap);
            	bitmap.recycle();
	  
			}
		}
		
	/**
	 * Bind failures such as an unknown id are swallowed, which leaves the previous binding active.
	 */
	public void setTexture(int id)
	{	
		if (gl != null)
		{	
			try{	
			int textureid =  textureMap.get(id) ; 
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureid]);
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Appends one id by copying the whole array. The new id is uploaded on the next
	 * loadTextures().
	 */
	public void add(int resource)
	{
		if(textureFiles!=null) {
			int[] newarray=new int[textureFiles.length+1];
			for(int i=0;i<textureFiles.length;i++)
				newarray[i]=textureFiles[i];
			newarray[textureFiles.length]=resource;
			textureFiles=newarray;
			}
		else {
			textureFiles = new int[1];
			textureFiles[0]=resource;}

	}
	
	/**
	 * Uploads level 0, then halves both sides per level, a side stopping at 1, until both are 1. For
	 * example, 128x128 gives 8 levels, from 128 down to 1, and 128x32 also gives 8.
	 */
	private void buildMipmap(GL10 gl, Bitmap bitmap) {
        int level = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // Each scaled bitmap replaces its source, and the source is recycled. The final bitmap is
        // left for the caller to recycle.
        while(height >= 1 || width >= 1) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
            
            if(height == 1 && width == 1) {
                break;
            }
            level++;
            height = Math.max(1, height / 2);
            width = Math.max(1, width / 2);
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);

         // Clean up.
            bitmap.recycle();
             bitmap = bitmap2;

        }
}

	
	/**
	 * Loads the album art for the given album from the MediaStore. Uses BitmapFactory.Options.inSampleSize
	 * (a power of two) to decode a reduced image close to the desired size, then scales the result to
	 * exactly w x h. If no album art file exists, the cube_andy resource is decoded instead.
	 */
	private static Bitmap getArtworkQuick(Context context, int album_id, int w, int h) {
	    ContentResolver res = context.getContentResolver();
	    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	    // Doubles while the next halving still exceeds both targets. For example, a 1000x1000
	    // image with a 128x128 target gives 1000 to 500 to 250, then 125 stops the loop, so
	    // inSampleSize is 4 and the 250x250 result is scaled to 128.
	    int sampleSize = 1;

	    Bitmap tmp = null;
	    Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
	    if (uri != null) {
	        ParcelFileDescriptor fd = null;
	        try {
	            fd = res.openFileDescriptor(uri, "r");

	            // First pass only reads the image bounds
	            sBitmapOptionsCache.inJustDecodeBounds = true;
	            BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);

	            int nextWidth = sBitmapOptionsCache.outWidth >> 1;
	            int nextHeight = sBitmapOptionsCache.outHeight >> 1;
	            while (nextWidth > w && nextHeight > h) {
	                sampleSize <<= 1;
	                nextWidth >>= 1;
	                nextHeight >>= 1;
	            }

	            // These options are shared, so the inJustDecodeBounds and inSampleSize set here
	            // are seen by every later caller.
	            sBitmapOptionsCache.inSampleSize = sampleSize;

	            sBitmapOptionsCache.inJustDecodeBounds = false;
	            // The same descriptor is decoded a second time.
	            Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);

	            if (b != null) {
	                if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
	                    tmp = Bitmap.createScaledBitmap(b, w, h, true);
	                    b.recycle();
	                } else {
	                    tmp = b;
	                }
	            } else {
	                // Art that can't be decoded falls back as missing art does.
	                throw new FileNotFoundException("album art can't be decoded: " + uri);
	            }
	        } catch (FileNotFoundException e) {
	        	// A missing art file falls back to the cube_andy resource at its native size, not
	        	// w x h.
	        	InputStream is = context.getResources()
	 			    .openRawResource(R.drawable.cube_andy);
	 			tmp = BitmapFactory.decodeStream(is,null,sBitmapOptions);
	 			try {
	 			    is.close();
	 			} catch (IOException e2) {
	 			    // Ignore.
	 			}
	        	
	        } finally {
	            try {
	                if (fd != null) {
	                    fd.close();
	                }
	            } catch (IOException e) {
	                // Ignore.
	            }
	        }
	    }
	    return tmp;
	}
	
	 private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	    // Shared options object reused by getArtworkQuick
	    private final static BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	    
}
