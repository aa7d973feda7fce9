/*
 * Stand-in for the Android wallpaper system, the device's sensors and its media store, under
 * Robolectric. It creates the VRTunnelMax service, asks it for engines, hands them a surface and calls
 * their callbacks as the system does, sends sensor readings and touches, changes settings through the
 * settings screen, and after each line of a script prints what the wallpaper did (see the README).
 * Run as: mvn -q test -Dtest=WallpaperHost -Dscript=FILE
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SeekBarPreference;
import android.preference.TwoStatePreference;
import android.provider.MediaStore.Audio.Media;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.prisanex.VRTunnelMax.R;
import com.prisanex.VRTunnelMax.VRTunnelMax;
import com.prisanex.VRTunnelMax.VRTunnelMaxSettings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WallpaperHost.ShadowEngine.class, WallpaperHost.ShadowDecoder.class, ScreenGL.ShadowGLUtils.class })
public class WallpaperHost {
    static final List<String[]> music = new ArrayList<>();
    static final Map<Integer, File> art = new HashMap<>();
    /** Everything printed, for the tests. */
    public final List<String> out = new ArrayList<>();
    public final ScreenGL gl = new ScreenGL();
    public VRTunnelMax service;
    public WallpaperService.Engine engine;
    public VRTunnelMaxSettings settings;
    private File dir = new File(".");
    private int width = 480, height = 800;
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;
    private String state = "";

    public WallpaperHost() {
        music.clear();
        art.clear();
        MediaStore.mounted = true;
        // A device's decoder gives null for data that is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        for (Field f : R.drawable.class.getFields()) {
            try {
                gl.palette.put(f.getName(), BitmapFactory.decodeResource(
                        org.robolectric.RuntimeEnvironment.getApplication().getResources(), f.getInt(null)).getPixel(0, 0));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("script"));
        dir = script.getAbsoluteFile().getParentFile();
        for (String l : Files.readAllLines(script.toPath())) {
            line(l);
        }
    }

    private void print(String s) {
        out.add(s);
        System.out.println(s);
    }

    /** Runs one line of a script and prints what the wallpaper did. */
    public void line(String text) throws Exception {
        String[] w = text.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        print("> " + text.trim());
        switch (w[0]) {
            case "size": width = Integer.parseInt(w[1]); height = Integer.parseInt(w[2]); break;
            case "music":
                music.add(new String[] { w[1], w[2] });
                if (w.length > 3) {
                    File f = new File(dir, w[3]);
                    art.put(Integer.parseInt(w[1]), f);
                    Bitmap image = BitmapFactory.decodeFile(f.getPath());
                    if (image != null) gl.palette.put("album " + w[1], image.getPixel(0, 0));
                }
                break;
            case "settings": setting(w[1], w[2]); break;
            case "engine": engine(w[1].equals("preview")); break;
            case "visible": engine.onVisibilityChanged(Boolean.parseBoolean(w[1])); break;
            case "accel": case "magnetic":
                Sensor s = w[0].equals("accel") ? accelerometer : magnetometer;
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                        .setValues(new float[] { Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]) })
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                break;
            case "tap":
                // Only a down event is sent, with no move or up events, whereas a real touch ends
                // with an up event from the system.
                MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
                engine.onTouchEvent(e);
                e.recycle(); // as the system does once the event is handled
                break;
            case "screen": gl.screen = new int[] { Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]) }; break;
            case "wait": Thread.sleep(Long.parseLong(w[1])); break;
            case "frames": frames(Integer.parseInt(w[1])); break;
            case "destroy": closeEngine(); service.onDestroy(); service = null; break;
            default: throw new IllegalArgumentException("unknown line: " + text);
        }
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        report();
    }

    private void engine(boolean preview) throws Exception {
        if (service == null) {
            Robolectric.setupContentProvider(MediaStore.class, "media");
            service = Robolectric.setupService(VRTunnelMax.class);
            sensors = shadowOf((SensorManager) service.getSystemService(android.content.Context.SENSOR_SERVICE));
            accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
            sensors.addSensor(accelerometer);
            sensors.addSensor(magnetometer);
        }
        // Only one engine lives at a time here, because any earlier engine is destroyed first; the
        // wallpaper system can keep a preview engine alongside the running one.
        closeEngine();
        ShadowEngine.preview = preview;
        engine = service.onCreateEngine();
        int presented = gl.presented;
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
        engine.onVisibilityChanged(true);
        synchronized (gl) {
            long end = System.currentTimeMillis() + 20000;
            while (gl.presented == presented && System.currentTimeMillis() < end) gl.wait(100);
            gl.shown.clear();
        }
    }

    private void closeEngine() throws InterruptedException {
        if (engine == null) return;
        synchronized (gl) {
            gl.open = true;
            gl.notifyAll();
        }
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
        engine = null;
        synchronized (gl) {
            gl.open = false;
            gl.permits = 0;
            gl.shown.clear();
        }
    }

    private void setting(String key, String value) {
        if (settings == null) settings = Robolectric.setupActivity(VRTunnelMaxSettings.class);
        Preference p = settings.findPreference(key);
        if (p instanceof TwoStatePreference) ((TwoStatePreference) p).setChecked(Boolean.parseBoolean(value));
        else if (p instanceof ListPreference) ((ListPreference) p).setValue(value);
        else ((SeekBarPreference) p).setProgress(Integer.parseInt(value));
    }

    /** Lets the GL thread draw and present n frames, and prints them. */
    private void frames(int n) throws InterruptedException {
        synchronized (gl) {
            gl.shown.clear();
            for (int i = 0; i < n; i++) {
                int presented = gl.presented;
                gl.permits++;
                gl.notifyAll();
                long end = System.currentTimeMillis() + 3000;
                while (gl.presented == presented && System.currentTimeMillis() < end) gl.wait(50);
                if (gl.presented == presented) {
                    gl.permits = 0;
                    gl.shown.add("no frame drawn");
                    break;
                }
            }
        }
    }

    /** Waits until the GL thread has stayed idle, or waiting for the display, for 20 ms. */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 10 && gl.glThread != null && gl.glThread.isAlive() && System.currentTimeMillis() < end) {
            quiet = gl.glThread.getState() == Thread.State.WAITING ? quiet + 1 : 0;
            Thread.sleep(2);
        }
    }

    private void report() {
        synchronized (gl) {
            for (String s : gl.shown) for (String l : s.split("\n")) print(l);
            gl.shown.clear();
        }
        String now = String.format(Locale.ROOT, "ssY %.4f ssZ %.4f sdY %.2f sdZ %.2f|INITCREEPS %b UPDATECREEPS %b|albums %s|sensors %s",
                VRTunnelMax.ssY, VRTunnelMax.ssZ, VRTunnelMax.sdY, VRTunnelMax.sdZ, VRTunnelMax.INITCREEPS,
                VRTunnelMax.UPDATECREEPS, VRTunnelMax.albums,
                engine != null && sensors.hasListener((android.hardware.SensorEventListener) engine) ? "on" : "off");
        String[] was = state.split("\\|", -1), is = now.split("\\|");
        for (int i = 0; i < is.length; i++) {
            if (i >= was.length || !was[i].equals(is[i])) print(is[i]);
        }
        state = now;
    }

    /** Answers isPreview() for the engine the host made, as the wallpaper system knows it. */
    @Implements(WallpaperService.Engine.class)
    public static class ShadowEngine {
        /**
         * One flag serves every engine, so each engine reports the value set before the most
         * recent onCreateEngine call; the system fixes the answer for each engine on its own.
         */
        public static boolean preview;

        @Implementation
        protected boolean isPreview() {
            return preview;
        }
    }

    /**
     * The device's image decoder leaves a descriptor's position where it was, so that it can be decoded
     * again; Robolectric's reads it to the end.
     */
    @Implements(BitmapFactory.class)
    public static class ShadowDecoder extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect padding, BitmapFactory.Options opts) {
            FileChannel channel = new FileInputStream(fd).getChannel();
            try {
                ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - channel.position()));
                channel.read(bytes, channel.position());
                return BitmapFactory.decodeByteArray(bytes.array(), 0, bytes.position(), opts);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** Stand-in for the device's media store: the script's music rows and album art files. */
    public static class MediaStore extends ContentProvider {
        /** False while external storage is not mounted: queries then give no cursor. */
        public static boolean mounted = true;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!mounted) return null;
            // Unlike the device's media store, this ignores the uri, projection, selection,
            // arguments and sort order, and always returns every music row in script order, with
            // the columns _ID, ALBUM_ID and IS_MUSIC and ids counting from 1.
            MatrixCursor c = new MatrixCursor(new String[] { Media._ID, Media.ALBUM_ID, Media.IS_MUSIC });
            int id = 0;
            for (String[] row : music) c.addRow(new Object[] { ++id, row[0], row[1] });
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode argument is ignored and the file is always opened read-only, found only by
            // the number at the end of the uri.
            File f = art.get((int) ContentUris.parseId(uri));
            if (f == null) throw new FileNotFoundException("no album art for " + uri);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing here: insert gives null, and delete and update report zero rows,
         * whereas the device's media store stores and changes rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
