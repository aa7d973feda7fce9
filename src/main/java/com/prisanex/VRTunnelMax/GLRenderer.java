/*
 * Draws an OpenGL ES 1.x tunnel of textured cubes for a wallpaper, reading its settings from the
 * static flags on VRTunnelMax. onSurfaceCreated sets GL state, builds the cubes and the tunnel,
 * loads textures and places the cubes; it must run before onDrawFrame or getpick, which use the
 * cube array and the touch slot it allocates. onSurfaceChanged fixes the projection and
 * orientation that onDrawFrame reads. Each frame applies pending flag-driven resets, handles a
 * pending touch by a solid-colour pick pass with pixel readback, then draws the tunnel and the
 * cubes. The cube array and texture set are static, so they are shared by every renderer instance.
 */
package com.prisanex.VRTunnelMax;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLU;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds frame timing, orientation, the 15 cubes, the tunnel geometry and the loaded textures; the
 * touch slot passes one pick from getpick to the next onDrawFrame.
 */
class GLRenderer implements GLWallpaperService.Renderer {
	
	private static final String TAG = "GLRenderer";
	private long startTime;
    private long fpsStartTime;
    private long numFrames;
    private int S_height;
    private boolean landscape;    
    /**
     * Static and allocated only when null, so later surfaces reuse the same cube objects.
     */
    private static GLCube[] creeps;
    private GLViewPortSides vsides;
    private static GLTextures textures;
    private TextureType textureType;
    
    int[] view;
    int[] viewport = new int[4];
    final float[] projM = new float[16];
    final float[] rotM = new float[16];
    final float[] modelM = new float[16];
    
    String SCREENSHOT_DIR = "/screenshots";
    /**
     * Nine cube texture ids in PNG mode; a 0 entry marks a colour the settings leave off.
     */
    private static int[] cube_colors = new int[9];
    private static int[] tunnel_color = new int[10];
   
    /**
     * Single slot, so a touch that arrives before the next frame replaces any pick not yet
     * handled.
     */
    private static TouchEvent[] touch_event;
    Bitmap mSavedBM;
    private static Context context;
    /**
     * Index into tunnel_color, 0 to 9 once settextures or setTunnelTex has run.
     */
    private int pref_tunnel_color = 7;
    /**
     * Width over height, set in onSurfaceChanged and used to scale the look-at offsets.
     */
    private float ratio;
    private float ratio_inv;
    private ArrayList<Integer> touchlist = new ArrayList<Integer>();

    
    GLRenderer(Context context) {
        // The field is static, so the most recently constructed renderer's context serves all
        // instances.
        this.context = context;
        landscape = false;
    }    
    
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		if (gl == null) {
			Log.d("GL","NULL!!!!!!!!!!!!!!!!!!!");
		} else {
						
			Log.d("GL","init");
			
			startTime = System.currentTimeMillis();
			fpsStartTime = startTime;
	        numFrames = 0;			
	        
			// Enable lighting, because we want to light our geometry
	        gl.glEnable(GL10.GL_LIGHTING);
	        gl.glEnable(GL10.GL_LIGHT0);
	        float ambientColor[] = { 1.0f, 1.0f, 1.0f, 1.0f };
	        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientColor, 0);
	        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, new float[]{ 1.0f, 1.0f, 1.0f, 1.0f }, 0);
	        gl.glLightf(GL10.GL_LIGHT0, GL10.GL_CONSTANT_ATTENUATION, 1f);
	        gl.glLightf(GL10.GL_LIGHT0, GL10.GL_LINEAR_ATTENUATION, 0.01f);
	        gl.glLightf(GL10.GL_LIGHT0, GL10.GL_QUADRATIC_ATTENUATION, 0.1f);
	        // w = 1 makes this a point light at the eye-space origin, placed while the modelview
	        // matrix is whatever it is at creation.
	        float lightPosition[] = { 0.f, 0.0f, 0.0f, 1.0f };
	        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION,
	        lightPosition, 0);
	        
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0);
	        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0);

			// Black Background
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f); 

			// Enables Depth Testing
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDisable(GL10.GL_BLEND);
			// Additive blending; it only takes effect where loadtextures or the pick pass enables
			// GL_BLEND.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			gl.glDepthFunc(GL10.GL_LEQUAL);			
			
			// Enable Vertex Buffers
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);
			
			// enable texture coord arrays
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);  // Enable texture-mapping.

			// Load creeps
	        if (creeps == null)  {
				
				// Fifteen cubes; the album-art path loads one texture per cube using this same
				// length.
				creeps = new GLCube[15];
				
		        for (int i = 0; i < creeps.length; i++) {
		        	creeps[i] = new GLCube(gl);
		        }
			}
	
	
			if (vsides == null) {
				vsides = new GLViewPortSides(gl);
			}
			
			// 10 textures to randomly choose from
			tunnel_color[0] = R.drawable.tunnel_red;
			tunnel_color[1] = R.drawable.tunnel_orange;
			tunnel_color[2] = R.drawable.tunnel_yellow;
			tunnel_color[3] = R.drawable.tunnel_green;
			tunnel_color[4] = R.drawable.tunnel_cyan;
			tunnel_color[5] = R.drawable.tunnel_blue;
			tunnel_color[6] = R.drawable.tunnel_darkblue;
			tunnel_color[7] = R.drawable.tunnel_violet;
			tunnel_color[8] = R.drawable.tunnel_gray;
			tunnel_color[9] = R.drawable.tunnel_white;
			
			// choose the texture type
			if (VRTunnelMax.use_album_art) {
				textureType = TextureType.ALBUMART;
	    	} else {
	     		textureType = TextureType.PNG;
	    	}
			
			// Load the textures
			loadtextures(gl);
	    	
	    	// Placement needs the cubes allocated above and settextures needs the textureType
	    	// chosen above, so this order must hold.
	    	initcreeps();
	    	settextures();
	    	
	    	// Created here, so getpick before the first onSurfaceCreated has no array to write
	    	// into.
	    	touch_event = new TouchEvent[1];
	    	touch_event[0] = null;
	        
	        
		}
      
    } 
    
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {				
    	
		if (gl != null) {		

			S_height = height;
			
			if (width > height) {
				landscape = true;
			}
			else {
				landscape = false;
			}
			Log.d("Landscape",""+landscape);
			
			// view keeps the same rectangle as the GL viewport.
			gl.glViewport(0, 0, width, height);
			view = new int[]{0, 0, width, height};
		 		        
			//Set projection
		 	gl.glMatrixMode(GL10.GL_PROJECTION);
		 	gl.glLoadIdentity();		 	
		 	
		 	ratio = (float) width / height;
		 	ratio_inv = (float) height / width;
		 	// Landscape narrows the vertical field of view to 30 degrees from 45 because the
		 	// height is the short side.
		 	if (landscape) {				 			 		
		 		GLU.gluPerspective(gl, 30.0f, ratio, 1.0f, 100);
		 	} else {
		 		GLU.gluPerspective(gl, 45.0f, ratio, 1.0f, 100);
		 	}
		}
	}    
	

	@Override
	public void onDrawFrame(GL10 gl) {
		
		if (gl != null) {		
			
			try {
				// Sleeps 5 ms before every frame, capping the frame rate below what the GPU could
				// reach.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (VRTunnelMax.INITCREEPS) {
				// only init the stars, e.g cubes
				initcreeps();
				
				// single shot update
				VRTunnelMax.INITCREEPS = false;
			}
			
			
			// reload the textures in case of switching between album art and defaults		
			if (VRTunnelMax.UPDATECREEPS) {
			
				if (VRTunnelMax.use_album_art) {
					textureType = TextureType.ALBUMART;
		    	} else {
		     		textureType = TextureType.PNG;
		    	}
												
				loadtextures(gl);
				
				settextures();
				
				for (int i = 0; i < creeps.length; i++) {
					creeps[i].setReverse(VRTunnelMax.reverse_direction);
					
					// Velocity is 0.005 plus a random share of cube_speed times 0.002; with
					// cube_speed 5 it falls in [0.005, 0.015).
					float rand = (float)(Math.random()*(VRTunnelMax.cube_speed*0.002f));
					float fixed = 0.005f;
					creeps[i].setVelocity(fixed + rand);					
				}
				
				VRTunnelMax.UPDATECREEPS = false;
			}
			
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			// Set GL_MODELVIEW transformation mode
			gl.glMatrixMode(GL10.GL_MODELVIEW);
	
			// Reset the modelview matrix
			gl.glLoadIdentity();
			
			if (landscape) {
				// In landscape the up vector is the x axis instead of y, and the offsets swap
				// which of ratio and ratio_inv scales them.
				GLU.gluLookAt(gl, -VRTunnelMax.ssZ*ratio_inv, -VRTunnelMax.ssY, -1, VRTunnelMax.sdZ, VRTunnelMax.sdY*ratio, -200.0f, 1.0f, 0.0f, 0.0f);
			} else {
				GLU.gluLookAt(gl, -VRTunnelMax.ssZ*ratio, -VRTunnelMax.ssY, -1, VRTunnelMax.sdZ, VRTunnelMax.sdY*ratio_inv, -200.0f, 0.0f, 1.0f, 0.0f);
			}
			
			// pick touched cubes by drawing them in solid colors and reading back the pixels
			if (touch_event[0] != null) {
				// Draws every cube in a flat colour keyed by its index so the pixels under the
				// touch identify it.
				for (int j=0; j<creeps.length; j++) {
					creeps[j].draw_solid(gl, j);
				}
				
				// window y runs bottom up
				int y = (int) touch_event[0].getYPos()-S_height;
				// GL window y counts from the bottom; with height 800 a touch at y 100 reads row
				// 700.
				y = -y;
		
				// 4 by 4 pixels at 4 RGBA bytes each gives 64 bytes.
				ByteBuffer pixels = ByteBuffer.allocateDirect(4 * 4 * 4);
				pixels.order(ByteOrder.nativeOrder());
				pixels.position(0);
				gl.glReadPixels((int) touch_event[0].getXPos(), y, 4, 4, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
				int p = 0;
				// p steps 0, 4 to 60, reading only the red byte of each of the 16 pixels.
				while (p < 63) {
					int c = pixels.get(p);
							
					if(c<0) {
						// Java bytes are signed, so -56 becomes 200.
						c = 256 + c;
					}
					
					if (c > 0) {
						// Red values decode as round(c/15) - 1, so a red of 30 gives index 1;
						// draw_solid's colours must match this mapping for picks to land on the
						// right cube.
						c = Math.round((float)c/15);
						
						// solid color index is offset by one
						c = c-1;
						
						if (c>=0) {
							touchlist.add(c);
						}
					}
					p = p+4;
				}
			
				// A cube hit by several of the 16 pixels is still only switched once.
				for (int j=0; j<creeps.length; j++) {										
					// rotate the picked cubes
					if (touchlist.contains(j)) {
						creeps[j].setRot(true);
					}
				}
								
				touchlist.clear();
				
				touch_event[0] = null;
				
				// Clears the pick image so it never appears in the visible frame.
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

				// restore state after the solid color pass
				gl.glEnable(GL10.GL_LIGHTING);
		        gl.glEnable(GL10.GL_LIGHT0);
				
				// Album-art mode keeps blending off, matching what loadtextures set for it.
				if (textureType == TextureType.PNG) {
					gl.glEnable(GL10.GL_BLEND);
				}
				
			}
				
			// base tunnel
			gl.glPushMatrix();
			// The tunnel sits 2 units down the view axis; the push and pop keep that shift off the
			// cubes.
			if (VRTunnelMax.show_tunnel) {
				gl.glTranslatef(0, 0, -2.0f);

				// Uses the resource id at pref_tunnel_color, one of the ten tunnel textures loaded
				// in loadtextures.
				textures.setTexture(tunnel_color[pref_tunnel_color]);				
				
				vsides.draw(gl);
			}
			gl.glPopMatrix();
			
	        if (VRTunnelMax.enable_cubes) {
	        
				// Start: Draw creeps *******************************************************
	
				for (int i = 0; i < creeps.length; i++) {
										
					textures.setTexture(creeps[i].getColor());
					creeps[i].draw(gl, startTime);
					int error = gl.glGetError();
		            if (error != GL10.GL_NO_ERROR) {
		                Log.w(TAG, "render cubes " + error);
		            }
		            
		            // texture replacement on albumart when reaches update z position
		            if (textureType != TextureType.PNG) {
			            // Exact float comparisons, so a new album-art texture is swapped in only
			            // on frames where z equals -30 (forward direction only) or -2.2 precisely.
			            if ((creeps[i].getReverse() == false) && (creeps[i].getZPos() == -30.0f)) {
			            	textures.replaceTexture(creeps[i].getColor(), textureType);
			            }
			            if (creeps[i].getZPos() == -2.2f) {
			            	textures.replaceTexture(creeps[i].getColor(), textureType);
			            }
		            }
					
				}
		        
	        }
	
			// FPS Counter
			numFrames++;
	        long now = System.currentTimeMillis();
	        long fpsElapsed = now - fpsStartTime;
	        // Logs the average every 20 seconds or more; 1200 frames over 20010 ms prints about
	        // 59.97.
	        if (fpsElapsed > 20000) {
	            float fps = numFrames * 1000f / fpsElapsed;
	            Log.d("GLRenderer", "Frames per second: " + fps + " (" + numFrames + " frames in " + fpsElapsed + " ms)");
	            fpsStartTime = System.currentTimeMillis();
	            numFrames = 0;
	        }
	        
		}
				
	}
	
		
	/**
	 * Frees the GPU buffers of every cube and of the tunnel; needs onSurfaceCreated to have built
	 * them.
	 */
	public void SurfaceDestroyed() {

		// free the hardware buffers
		for (int i = 0; i < creeps.length; i++) {
        	creeps[i].freeHardwareBuffers();
        }
		
		
		// free the hardware buffers
	 	vsides.freeHardwareBuffers();
		 	
    }
	
	
	/**
	 * Only records the touch; the pick and any rotation happen on the next onDrawFrame on the GL
	 * thread.
	 */
	public void getpick(float TouchX, float TouchY) {
		
		// only onDrawFrame uses the touch_event x,y position
		touch_event[0] = new TouchEvent(TouchX, TouchY);

	}
	
	
	
	/**
	 * Resolves the tunnel colour preference, then gives each cube a texture: a random enabled
	 * resource id in PNG mode, or its own index in album-art mode.
	 */
	public void settextures() {

		// color cube
		pref_tunnel_color = Integer.parseInt(VRTunnelMax.tunnel_color);
   		
		// Setting 11 picks one of the ten tunnel textures at random; values 1 to 10 map to indexes
		// 0 to 9.
		if  (pref_tunnel_color == 11) {		
			pref_tunnel_color = (new Random()).nextInt(10);
		}
		else {
			pref_tunnel_color = pref_tunnel_color - 1;
		}
	    	
	    if (textureType == TextureType.PNG) {
	    
			if (VRTunnelMax.cube_red) {
				cube_colors[0] = R.drawable.cube_red;
			}
			else {
				cube_colors[0] = 0;
			}

			if (VRTunnelMax.cube_orange) {
				cube_colors[1] = R.drawable.cube_orange;
			}
			else {
				cube_colors[1] = 0;
			}
			
			if (VRTunnelMax.cube_yellow) {
				cube_colors[2] = R.drawable.cube_yellow;
			}
			else {
				cube_colors[2] = 0;
			}
			
			if (VRTunnelMax.cube_green) {
				cube_colors[3] = R.drawable.cube_green;
			}
			else {
				cube_colors[3] = 0;
			}			
			
			if (VRTunnelMax.cube_cyan) {
				cube_colors[4] = R.drawable.cube_cyan;
			}
			else {
				cube_colors[4] = 0;
			}
			
			if (VRTunnelMax.cube_blue) {
				cube_colors[5] = R.drawable.cube_blue;
			}
			else {
				cube_colors[5] = 0;
			}

			if (VRTunnelMax.cube_violet) {
				cube_colors[6] = R.drawable.cube_violet;
			}
			else {
				cube_colors[6] = 0;
			}
			
			if (VRTunnelMax.cube_white) {
				cube_colors[7] = R.drawable.cube_white;
			}
			else {
				cube_colors[7] = 0;
			}
			
			if (VRTunnelMax.cube_andy) {
				cube_colors[8] = R.drawable.cube_andy;
			}
			else {
				cube_colors[8] = 0;
			}
	
			boolean allzero = true;
			for (int i = 0; i < cube_colors.length; i++) {
			    if (cube_colors[i] != 0) {
			    	allzero = false;
			        break;
			    }
			}
			
			// fall back to white when no color is enabled
			if (allzero) { 
				// Guarantees one non-zero entry so the retry loop below ends.
				cube_colors[7] = R.drawable.cube_white;
			}
	
	
			for (int i = 0; i < creeps.length; i++) {
				
				Random rand = new Random();
			    // Random choice can give several cubes the same colour.
			    int rndcolor = rand.nextInt(9);
				
				// keep trying because some of the colors are disabled
				while (cube_colors[rndcolor] == 0) { // not valid
				    rndcolor = rand.nextInt(9);
				}			    

				creeps[i].setColor(cube_colors[rndcolor]);
			}
	    }
	    else {
	    	
	    	for (int i = 0; i < creeps.length; i++) {

	    		// Index i matches the texture added as i in loadtextures for album art.
	    		creeps[i].setColor(i);

	    	}

	    }
		
	}
	
	
	/**
	 * Repeats only the tunnel part of settextures, leaving cube colours unchanged.
	 */
	public void setTunnelTex() {
		
		// color cube
		pref_tunnel_color = Integer.parseInt(VRTunnelMax.tunnel_color);
		if  (pref_tunnel_color == 11) {		
			pref_tunnel_color = (new Random()).nextInt(10);
		}
		else {
			pref_tunnel_color = pref_tunnel_color - 1;
		}
	}	
	
	
	/**
	 * Puts every cube at a random start, stops its rotation and resets direction and speed from
	 * the settings.
	 */
	public void initcreeps() {
		
        // init creeps starting position
		if (creeps[0] != null) {
	
	        for (int i = 0; i < creeps.length; i++) {
				
	    		float position_x;
	    		float position_y;
	    		float position_z;
	    		if (VRTunnelMax.show_tunnel) {
	    			// Sum of a value in [0, 0.4) and one in (-0.4, 0], so x lies in (-0.4, 0.4)
	    			// inside the tunnel and y in (-0.7, 0.7).
	    			position_x = (float)(Math.random()*0.4f) + (float)(Math.random()*-0.4f);
					position_y = (float)(Math.random()*0.7f) + (float)(Math.random()*-0.7f);
					// z falls in (-29, 1], spreading cubes along the depth of the scene.
					position_z = (float)Math.random()*-30.0f + 1.0f;
	    		} else {	    			
	    			// Without the tunnel the spread widens to (-4, 4) on both axes.
	    			position_x = (float)(Math.random()*4.0) + (float)(Math.random()*-4.0);
	    			position_y = (float)(Math.random()*4.0) + (float)(Math.random()*-4.0);
		    		position_z = (float)Math.random()*-30.0f + 1.0f;
	    		}
	    		creeps[i].setPos(position_x, position_y, position_z);
	    		
	    		// disable rotation until picked
	    		creeps[i].setRot(false);
	    		
	    		creeps[i].setReverse(VRTunnelMax.reverse_direction);
	
				float rand = (float)(Math.random()*(VRTunnelMax.cube_speed*0.002f));
				float fixed = 0.005f;
				creeps[i].setVelocity(fixed + rand);					
	        }			
			
	    }

	}

	
	
	
	
	/**
	 * Frees any previous texture set, then loads the ten tunnel textures and the cube textures for
	 * the current textureType.
	 */
	private void loadtextures(GL10 gl) {

		if (textures != null) {
			textures.freeTexs();
			Log.d("FREE","TEXTURES");
		}
		
		textures = new GLTextures(gl, context);
		
		
		// Tunnel textures
		textures.add(R.drawable.tunnel_red);
		textures.add(R.drawable.tunnel_orange);
		textures.add(R.drawable.tunnel_yellow);
		textures.add(R.drawable.tunnel_green);
		textures.add(R.drawable.tunnel_cyan);
		textures.add(R.drawable.tunnel_blue);
		textures.add(R.drawable.tunnel_darkblue);
		textures.add(R.drawable.tunnel_violet);
		textures.add(R.drawable.tunnel_gray);
		textures.add(R.drawable.tunnel_white);
		
		// Tunnel textures are always PNG, even in album-art mode.
		textures.loadTextures(TextureType.PNG);
		
    	// setting textures
		switch (textureType) {

		    case PNG:
		    	
		    	Log.d("LOADING","NEON TEXTURES");
		    	
		    	// 9 cubes
				textures.add(R.drawable.cube_red);
				textures.add(R.drawable.cube_orange);				
				textures.add(R.drawable.cube_yellow);
				textures.add(R.drawable.cube_green);
				textures.add(R.drawable.cube_cyan);
				textures.add(R.drawable.cube_blue);
				textures.add(R.drawable.cube_violet);
				textures.add(R.drawable.cube_white);
				textures.add(R.drawable.cube_andy);

				textures.loadTextures(textureType);
				
				// PNG cubes are drawn with depth testing off and additive blending on, so
				// overlapping cubes add their colours.
				gl.glDisable(GL10.GL_DEPTH_TEST);
				gl.glEnable(GL10.GL_BLEND);
		                
		 		break;
		
		    case ALBUMART:
		    	
		    	Log.d("LOADING","ALBUMART TEXTURES");
		    	
					for (int i = 0; i < creeps.length; i++) {
						// Adds the indexes 0 to 14 rather than resource ids; settextures assigns
						// cubes these same indexes.
						textures.add(i);
					}

					textures.loadTextures(textureType);
		    		
		    		// Album art is drawn opaque with depth testing, undoing the PNG settings.
		    		gl.glEnable(GL10.GL_DEPTH_TEST);
					gl.glDisable(GL10.GL_BLEND);
		    					
		    	break;
		        
		    default: break;
	   }

	}
	
	/**
	 * Does the same freeing as SurfaceDestroyed.
	 */
	public void release() {


		// free the hardware buffers
        for (int i = 0; i < creeps.length; i++) {
        	creeps[i].freeHardwareBuffers();
        }
		
        // free the hardware buffers
	 	vsides.freeHardwareBuffers();
    }
	
	
}
