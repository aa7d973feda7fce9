/*
 * Runs a live wallpaper service that loads settings from shared preferences into public static
 * fields and reloads them whenever any preference changes. It also collects the distinct album IDs
 * of music files on external storage. Its inner engine listens to the accelerometer and
 * magnetometer while visible and turns each pair of readings into pitch and roll. It subtracts a
 * reference pose captured on the first reading, then smooths, clamps and rounds the result. The
 * offsets go into static fields ssY, ssZ, sdY and sdZ, and the INITCREEPS and UPDATECREEPS flags
 * are raised for other code to act on. Init runs from onCreate before any engine exists, because
 * the engine reuses the renderer and preference values that Init sets up.
 */
package com.prisanex.VRTunnelMax;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.ArrayList;

public class VRTunnelMax extends  GLWallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Name of the preference file read by getSharedPreferences; all PREFERENCE_* keys below are
	 * looked up in it.
	 */
	public static  final String PREFERENCES = "com.prisanex.VRTunnelMax";
	public static  final String PREFERENCE_ORIENTATION = "preference_orientation";
	public static  final String PREFERENCE_AXIS = "preference_axis";
	public static  final String PREFERENCE_AVERAGE_SIZE = "preference_average_size";
	public static  final String PREFERENCE_ENABLE_CUBES = "preference_enable_cubes";
	public static  final String PREFERENCE_RED_CUBE = "preference_red_cube";
	public static  final String PREFERENCE_ORANGE_CUBE = "preference_orange_cube";
	public static  final String PREFERENCE_YELLOW_CUBE = "preference_yellow_cube";
	public static  final String PREFERENCE_GREEN_CUBE = "preference_green_cube";
	public static  final String PREFERENCE_CYAN_CUBE = "preference_cyan_cube";
	public static  final String PREFERENCE_BLUE_CUBE = "preference_blue_cube";
	public static  final String PREFERENCE_VIOLET_CUBE = "preference_violet_cube";
	public static  final String PREFERENCE_WHITE_CUBE = "preference_white_cube";
	public static  final String PREFERENCE_ANDY_CUBE = "preference_andy_cube";
	public static  final String PREFERENCE_TUNNEL_COLOR = "preference_tunnel_color";
	public static  final String PREFERENCE_CUBE_SPEED = "preference_cube_speed";
	public static  final String PREFERENCE_REVERSE_DIRECTION = "preference_reverse_direction";
	public static  final String PREFERENCE_USE_ALBUM_ART = "preference_use_album_art";
	public static  final String PREFERENCE_RESCAN_ALBUMS = "preference_rescan_albums";
	public static  final String PREFERENCE_SHOW_TUNNEL = "preference_show_tunnel";
	/**
	 * This class only ever sets these two flags to true; nothing here clears them.
	 */
	public static boolean INITCREEPS = false;
	public static boolean UPDATECREEPS = false;
	public static Context mContext;
	/**
	 * These starting values are replaced in Init; the stored-preference fallback for average_size
	 * is 10, not 5.
	 */
	public static int average_size = 5;
	public static boolean enable_cubes = true, cube_red = true, cube_orange = true, cube_yellow = true,
							cube_green = true, cube_cyan = true, cube_blue = true, cube_violet = true,
							cube_white = true, cube_andy = false;
	public static String tunnel_color = "10";
	public static int cube_speed = 50;
	public static boolean reverse_direction = false;
	public static boolean use_album_art = false;
	public static boolean rescan_albums = false;
	public static boolean show_tunnel = false;
	/**
	 * ssY and ssZ are smoothed offsets in radians, clamped to ±0.8 and rounded to four decimals;
	 * sdY and sdZ hold the same values in degrees.
	 */
	public static float TouchY,TouchX, sdZ, sdY, ssZ, ssY, svZ;
	/**
	 * Distinct album IDs of rows flagged as music, rebuilt by getExtAlbumList.
	 */
	public static ArrayList<Integer> albums = new ArrayList<Integer>();
	public boolean PREVIEW;
	/**
	 * One smoothing window per axis, both resized to average_size whenever preferences are read.
	 */
	private final MovingAverage movingaveragesZ = new MovingAverage();
	private final MovingAverage movingaveragesY = new MovingAverage();
	/**
	 * Reference pose; zero means "not captured yet", so a reading of exactly zero is captured
	 * again on the next event.
	 */
	private float siY = 0, siZ = 0;
	/**
	 * Starting at -1 keeps the first tap from ever counting as a double tap.
	 */
	private long lastTouchTime = -1;
	private boolean Reverse_Axis = false;
	private boolean VERTICAL = false;
	private boolean Use_Orientation = true;
	/**
	 * Records the last applied show_tunnel state so tunnel_change reports each transition once;
	 * starting "on" means a true show_tunnel causes no change at first.
	 */
	private boolean tunnel_on = true;
	private boolean tunnel_off = false;
	private GLRenderer renderer;
	private float[] mAccelerometerValues;
	private float[] mMagneticValues;
	private float mAzimuth;
	private float mRoll;
	private float mPitch;
	private SharedPreferences prefs;
	private MyEngine engine;
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("onCreate","True");
		Init();
	}
	/**
	 * Creates the renderer only once, even if called again, and must finish before onCreateEngine
	 * because the engine hands this renderer to setRenderer.
	 */
	private void Init()
	{
		mContext = this;
		if (renderer == null)
		{
			renderer = new GLRenderer(mContext);
			Log.d("Init","Renderer");
		}
        PreferenceManager.setDefaultValues(mContext, PREFERENCES, MODE_PRIVATE, R.xml.settings, false);
		prefs = getSharedPreferences(PREFERENCES,MODE_PRIVATE);
		Use_Orientation = prefs.getBoolean(PREFERENCE_ORIENTATION, true);
		Reverse_Axis = prefs.getBoolean(PREFERENCE_AXIS, false);
		average_size = prefs.getInt(PREFERENCE_AVERAGE_SIZE , 10);
		enable_cubes = prefs.getBoolean(PREFERENCE_ENABLE_CUBES, true);
		cube_red = prefs.getBoolean(PREFERENCE_RED_CUBE, true);
		cube_orange = prefs.getBoolean(PREFERENCE_ORANGE_CUBE, true);
		cube_yellow = prefs.getBoolean(PREFERENCE_YELLOW_CUBE, true);
		cube_green = prefs.getBoolean(PREFERENCE_GREEN_CUBE, true);
		cube_cyan = prefs.getBoolean(PREFERENCE_CYAN_CUBE, true);
		cube_blue = prefs.getBoolean(PREFERENCE_BLUE_CUBE, true);
		cube_violet = prefs.getBoolean(PREFERENCE_VIOLET_CUBE, true);
		cube_white = prefs.getBoolean(PREFERENCE_WHITE_CUBE, true);
		cube_andy = prefs.getBoolean(PREFERENCE_ANDY_CUBE, false);
		tunnel_color = prefs.getString(PREFERENCE_TUNNEL_COLOR, "10");
		cube_speed = prefs.getInt(PREFERENCE_CUBE_SPEED, 50);
		reverse_direction = prefs.getBoolean(PREFERENCE_REVERSE_DIRECTION, false);
		use_album_art = prefs.getBoolean(PREFERENCE_USE_ALBUM_ART, false);
		rescan_albums = prefs.getBoolean(PREFERENCE_RESCAN_ALBUMS, false);
		show_tunnel = prefs.getBoolean(PREFERENCE_SHOW_TUNNEL, true);
		// Applied after average_size is read so both windows use the stored size.
		movingaveragesZ.setSize(average_size);
		movingaveragesY.setSize(average_size);
		// Registered after the initial read so later edits arrive through
		// onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		getExtAlbumList();
	}
	public void getExtAlbumList()
	{
		 // Cleared first so a rescan drops albums that are no longer present.
		 if(!albums.isEmpty())
			 albums.clear();
		 Cursor musiccursor = this.getContentResolver().query(
		
		Media.EXTERNAL_CONTENT_URI,
		null, null, null, null); 

		boolean Provider_Available = false;
		int tries = 3;
		
		// Waits up to about three seconds for the media provider to return a usable cursor; without
		// one the album list stays empty until a rescan.
		while (!Provider_Available && tries-- > 0)
		{
			try
			{
				musiccursor.getColumnIndexOrThrow(Media.ALBUM_ID);
				Provider_Available = true;
			}
			catch(NullPointerException npe)
			{
				CharSequence text = "Waiting for External Media";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(getApplicationContext(), text, duration);
				toast.show();
				Log.d("Waiting", "for Media");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				musiccursor = this.getContentResolver().query(
						Media.EXTERNAL_CONTENT_URI,
						null, null, null, null);
			}
		}
		if (musiccursor == null)
			return;
	
		int IDcolumn = musiccursor.getColumnIndexOrThrow(Media.ALBUM_ID);
		// Rows whose IS_MUSIC value is zero are skipped below, so only music contributes albums.
		int ismusic = musiccursor.getColumnIndexOrThrow(Media.IS_MUSIC);
		
		if (musiccursor.moveToFirst()) {
			do {
				String music = musiccursor.getString(ismusic);
				String thisId = musiccursor.getString(IDcolumn);
				int musicYesNo = Integer.parseInt(music);
		
				// The contains check keeps IDs distinct; for example, rows with album IDs 7, 7, 9
				// all flagged as music yield [7, 9].
				if(musicYesNo != 0 && !albums.contains(Integer.parseInt(thisId)))
					albums.add(Integer.parseInt(thisId));
		
				} while (musiccursor.moveToNext()); // data over loop
		
			}
			musiccursor.close();
	}
	
	/**
	 * Only the latest engine is kept in the field; if construction throws, the exception is
	 * swallowed and null is returned.
	 */
	@Override
	public Engine onCreateEngine() {
		Log.d("onCreateEngine", "DEBUG STARTED");
		if(engine != null)
		{
			engine=null;
		}

		try {
			engine = new MyEngine();
		} catch (Exception ignored) {
		}
		return engine;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("onDestroy","DESTROY!!!!!");
	}
	/**
	 * Reloads every preference regardless of which key changed, then resizes both windows and
	 * raises UPDATECREEPS. When onVisibilityChanged writes rescan_albums back to false, this runs
	 * again and does not rescan.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		Use_Orientation = preferences.getBoolean(PREFERENCE_ORIENTATION, true);
		Reverse_Axis = preferences.getBoolean(PREFERENCE_AXIS, false);
		average_size = preferences.getInt(PREFERENCE_AVERAGE_SIZE , 10);
		enable_cubes = preferences.getBoolean(PREFERENCE_ENABLE_CUBES, true);
		cube_red = preferences.getBoolean(PREFERENCE_RED_CUBE, true);
		cube_orange = preferences.getBoolean(PREFERENCE_ORANGE_CUBE, true);
		cube_yellow = preferences.getBoolean(PREFERENCE_YELLOW_CUBE, true);
		cube_green = preferences.getBoolean(PREFERENCE_GREEN_CUBE, true);
		cube_cyan = preferences.getBoolean(PREFERENCE_CYAN_CUBE, true);
		cube_blue = preferences.getBoolean(PREFERENCE_BLUE_CUBE, true);
		cube_violet = preferences.getBoolean(PREFERENCE_VIOLET_CUBE, true);
		cube_white = preferences.getBoolean(PREFERENCE_WHITE_CUBE, true);
		cube_andy = preferences.getBoolean(PREFERENCE_ANDY_CUBE, false);
		tunnel_color = preferences.getString(PREFERENCE_TUNNEL_COLOR, "10");
		cube_speed = preferences.getInt(PREFERENCE_CUBE_SPEED, 50);
		reverse_direction = preferences.getBoolean(PREFERENCE_REVERSE_DIRECTION, false);
		use_album_art = preferences.getBoolean(PREFERENCE_USE_ALBUM_ART, false);
		rescan_albums = preferences.getBoolean(PREFERENCE_RESCAN_ALBUMS, false);
		show_tunnel = preferences.getBoolean(PREFERENCE_SHOW_TUNNEL, true);
		movingaveragesZ.setSize(average_size);
		movingaveragesY.setSize(average_size);
		Log.d("PrefsChanged","SET_TEXTURES");
		UPDATECREEPS = true;
		if(rescan_albums)
		{
			getExtAlbumList();
		}
	}
	
	class MyEngine extends GLEngine implements SensorEventListener {
		/**
		 * Stays null when orientation is off at creation, which is why the hide path checks it
		 * before unregistering.
		 */
		SensorManager sensorManager = null;
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			try {
				setTouchEventsEnabled(true);
				if(Use_Orientation)
				{
					
					sensorManager =(SensorManager) getSystemService(SENSOR_SERVICE);
					sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
					sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_GAME);
					Log.d("INIT SENSORMANAGER","TRUE");
				}
				Thread.sleep(1);
				// Every engine receives the same renderer instance created in Init.
				setRenderer(renderer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onTouchEvent(final MotionEvent event) {
			// Only ACTION_DOWN is handled; moves and releases are ignored.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Read now: the framework recycles the event once this call returns.
				final float x = event.getX(), y = event.getY();
				queueEvent(new Runnable() {
					@Override
					public void run() {
						// Taps at 1000 and 1200 ms are 200 ms apart, so the pose resets.
						// lastTouchTime is not updated on a double tap, so a third tap at 1400 ms
						// measures 400 ms from 1000 and picks instead.
						long thisTime = System.currentTimeMillis();
						// A double tap resets the reference orientation
						if (thisTime - lastTouchTime < 250) {
							siZ = siY = 0;
					}   else {
							lastTouchTime = thisTime;
							renderer.getpick(x, y);
							}
						}
					});
				break;
			}
		}
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		switch(event.sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			// Copied because the framework may reuse the event's values array.
			mAccelerometerValues = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			mMagneticValues = event.values.clone();
			break;
		}
		// Angles are only recomputed once both sensors have reported at least once; until then the
		// pitch and roll held from earlier are reused below.
		if(mMagneticValues != null && mAccelerometerValues != null)
		{
			
			float[] R = new float[16];
			float[] remapped = new float[16];
			float[] values = new float[3];
			float[] remappedValues = new float[3];
			
			SensorManager.getRotationMatrix(R, null, mAccelerometerValues, mMagneticValues);

            SensorManager.getOrientation(R, values);
            SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);

	        SensorManager.getOrientation(remapped, remappedValues);
            mAzimuth = values[0]; // orientation contains: azimuth, pitch and roll
            mPitch = values[1];
            mRoll = values[2];
            
            float[] yRotation = new float[4];
            float[] src = new float[] {0, 0, 1, 1};
            Matrix.multiplyMV(yRotation, 0, remapped, 0, src, 0);
            // atan2 returns radians in the range -π to π, so the thresholds below compare radian
            // values.
            float angle = (float) -Math.atan2(yRotation[0], yRotation[1]);
            
            // VERTICAL is only re-decided while no reference is captured, that is on the first
            // reading or after a double tap; for example, a pitch of -1.4 rad is past the 1.2 rad
            // limit and sets it.
            if (siY == 0)
            {
            	VERTICAL = (mRoll < -1.2) | (mRoll > 1.2) | (mPitch < -1.2) | (mPitch > 1.2);
            }
        	// The three branches cover the ranges (-1, 1), beyond ±2 and (1, 2); a value such as
        	// -1.5, or exactly ±1 or ±2, matches none and keeps the angles computed above.
        	if (VERTICAL)
        	{
        		
			    if (angle < 1 && angle > -1)
			    {
				    float[] outR = new float[16];
				    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
	
				    SensorManager.getOrientation(outR, values);
				    mAzimuth = values[0]; // orientation contains: azimuth, pitch and roll
				    mPitch = -values[2];
				    mRoll = values[1];
			    }
       		    if ((angle < -2) |(angle > 2))
       		    {
       			    float[] outR = new float[16];
       			    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
       	 
       			    SensorManager.getOrientation(outR, values);
       			    mAzimuth = values[1]; // orientation contains: azimuth, pitch and roll
       			    mPitch = -values[2];
       			    mRoll = values[1];
       			 }
			    if ((angle < 2 && angle > 1))
       		    {
       			    float[] outR = new float[16];
       			    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
       	 
       			    SensorManager.getOrientation(outR, values);
       			    mAzimuth = values[2]; // orientation contains: azimuth, pitch and roll
       			    mPitch = values[1];
       			    mRoll = -values[0];
       			}
        	}
		}
    
		// Reverse_Axis flips the sign of both axes together.
		if(!Reverse_Axis)
		{
			ssY = (mPitch);
			ssZ = (mRoll);
		} else {
			ssY = -(mPitch);
			ssZ = -(mRoll);
			}
	
		// Captures the reference pose on the first reading after a reset, so the first offset fed
		// to the averages is zero.
		if(siY == 0)
			siY = ssY;
		if(siZ == 0)
			siZ = ssZ;
		// Whatever add returns replaces the raw offset, so the clamping and rounding act on the
		// smoothed value.
		ssZ = movingaveragesZ.add(ssZ - siZ);
		ssY = movingaveragesY.add(ssY - siY);
		// Limits each offset to ±0.8 rad, about ±45.8°.
		if (ssY > 0.8f)
			ssY = 0.8f;
		else if (ssY < -0.8f)
			ssY = -0.8f;
		if (ssZ > 0.8f)
			ssZ = 0.8f;
		else if (ssZ < -0.8f)
			ssZ = -0.8f;
		// Rounds to four decimals, for example 0.123456 → 1234.56 → 1235 → 0.1235.
		ssY = ssY*10000;
		ssY =  Math.round(ssY);
		ssY = ssY/10000;
		ssZ = ssZ*10000;
		ssZ =  Math.round(ssZ);
		ssZ = ssZ/10000;
		sdY =  (float) Math.toDegrees(ssY);
		sdZ =  (float) Math.toDegrees(ssZ);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Returns true only on a transition. If show_tunnel is false on the first visible call,
	 * tunnel_off flips and this returns true; later calls return false until show_tunnel changes
	 * again.
	 */
	public boolean tunnel_change()
	{
        boolean changed = false;
	    if (show_tunnel && !tunnel_on)
        {
            tunnel_on = true;
            tunnel_off = false;
            changed = true;
        }
        else if (!show_tunnel && !tunnel_off)
        {
            tunnel_off = true;
            tunnel_on = false;
            changed = true;
        }
        return changed;
	}
	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible) 
       	{
			// PREVIEW remembers that the last visible engine was a preview, so the next
			// non-preview engine to appear raises UPDATECREEPS once.
			if (isPreview()) 
			{
				PREVIEW = true;
			}
				else
					if (PREVIEW == true)
					{
						UPDATECREEPS = true;
						PREVIEW =  false;
					}
			// Listeners are registered again on every show and removed on hide; with orientation
			// off the offsets are zeroed instead.
			if(Use_Orientation)
			{
				sensorManager =(SensorManager) getSystemService(SENSOR_SERVICE);
				sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_GAME);
			} else {
				ssY = sdY = ssZ = sdZ = 0;
				}
            if(tunnel_change())
			{
				Log.d("GLRenderer","INITCREEPS");
				INITCREEPS = true;
			}
			if (renderer != null)
			{
				if (show_tunnel )
				{
						Log.d("GLRenderer","SetTunnelTex");
						renderer.setTunnelTex();
				}
			}
			// Clears the stored rescan flag after the rescan that onSharedPreferenceChanged
			// already ran; the commit fires that listener again, which now reads false.
			if(rescan_albums)
			{
			 SharedPreferences.Editor editor = prefs.edit();
             editor.putBoolean(PREFERENCE_RESCAN_ALBUMS, false);
             editor.commit();
			}
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			Log.d("Visible","WTF");
		} else {
			// Skipped when no sensor manager was ever obtained because orientation stayed off.
			if(sensorManager != null)
			{
				sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
			}
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			Log.d("Removed","WTF");
		}
	}
	
	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.onSurfaceChanged(holder, format, width, height);
	}
}
}
