/*
 * Drives the whole wallpaper through text commands of host.WallpaperHost and checks both the lines
 * the GL driver records in host.out and the static fields VRTunnelMax exposes. Each presented
 * frame is a line "tunnel NAME, N cubes, eye (x, y, z)" followed by one "  cube i: ..." line per
 * drawn cube, and each pick shows up as a "read pixels ..." line. The helpers cut these out of the
 * output of only the commands a test has just run.
 */
package com.prisanex.VRTunnelMax;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.ScreenGL;
import host.WallpaperHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The wallpaper, run through the host stand-in as the system would run it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WallpaperHost.ShadowEngine.class, WallpaperHost.ShadowDecoder.class, ScreenGL.ShadowGLUtils.class })
public class VRTunnelMaxTest {
    // Tunnel textures in the order of preference_tunnel_color values 1 to 10; the colour test
    // indexes them with k - 1.
    private static final String[] TUNNELS = { "tunnel_red", "tunnel_orange", "tunnel_yellow", "tunnel_green",
            "tunnel_cyan", "tunnel_blue", "tunnel_darkblue", "tunnel_violet", "tunnel_gray", "tunnel_white" };
    private final WallpaperHost host = new WallpaperHost();

    @After
    public void destroy() throws Exception {
        // Tests that never start the service skip this.
        if (host.service != null) host.line("destroy");
    }

    private List<String> run(String... lines) throws Exception {
        // Output from earlier commands is left out by remembering where host.out ended.
        int from = host.out.size();
        for (String l : lines) host.line(l);
        return new ArrayList<>(host.out.subList(from, host.out.size()));
    }

    private static List<String> starting(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Cube lines "  cube i: NAME at (x, y, z)..." of the last frame in out. */
    private static List<String[]> lastCubes(List<String> out) {
        List<String> cubes = starting(out, "  cube ");
        // Only the last 15 cube lines are kept, so the last frame is taken to draw 15 cubes. The
        // regex splits a line into name, x, y, z and the rest: "  cube 3: cube_red at (0.100,
        // -0.200, -12.000) rotated 45.0" gives cube_red, 0.100, -0.200, -12.000 and " rotated
        // 45.0". With limit -1 an unrotated cube still yields an empty fifth field, so index 4
        // always exists.
        return cubes.subList(cubes.size() - 15, cubes.size()).stream()
                .map(l -> l.replaceAll("^  cube \\d+: (.*) at \\((.*), (.*), (.*)\\)(.*)$", "$1|$2|$3|$4|$5").split("\\|", -1))
                .collect(Collectors.toList());
    }

    @Test
    public void startDrawsTheTunnelAndFifteenCubesMovingAlongZ() throws Exception {
        List<String> out = run("engine wallpaper", "frames 1");
        List<String[]> first = lastCubes(out);
        List<String[]> second = lastCubes(run("frames 1"));
        // With no settings written the tunnel is tunnel_white.
        assertTrue(starting(out, "tunnel ").get(0).startsWith("tunnel tunnel_white, 15 cubes"));
        for (int i = 0; i < 15; i++) {
            assertTrue(first.get(i)[0].matches("cube_(red|orange|yellow|green|cyan|blue|violet|white)"));
            // Between two frames every cube keeps its x while its z changes.
            assertEquals(first.get(i)[1], second.get(i)[1]);
            assertNotEquals(first.get(i)[3], second.get(i)[3]);
        }
    }

    @Test
    public void tiltMovesTheEyeAndTheAxisSettingFlipsIt() throws Exception {
        run("settings preference_average_size 14", "engine wallpaper", "accel 0.5 2 9.6", "magnetic 0 30 -30", "accel 1.5 4 8.9");
        float y = VRTunnelMax.ssY, z = VRTunnelMax.ssZ;
        // The offsets must be non-zero, within 0.8 either way and rounded to four decimals.
        assertTrue(y != 0 && z != 0 && Math.abs(y) <= 0.8f && Math.abs(z) <= 0.8f);
        assertEquals(Math.round(y * 10000) / 10000f, y, 0f);
        String eye = starting(run("frames 1"), "tunnel ").get(0);
        // The frame's eye y is the negated ssY printed with three decimals, and eye z is -1.
        assertTrue(eye, eye.contains(String.format(java.util.Locale.ROOT, ", %.3f, -1.000)", -y)));

        // After the axis setting is switched on and the pose reset by a double tap, the same two
        // accelerometer readings must give both offsets negated.
        run("settings preference_axis true", "tap 1 1", "tap 1 1", "frames 1", "accel 0.5 2 9.6", "accel 1.5 4 8.9");
        assertEquals(-y, VRTunnelMax.ssY, 1e-4f);
        assertEquals(-z, VRTunnelMax.ssZ, 1e-4f);
    }

    @Test
    public void withOrientationOffNoSensorIsUsedAndTheOffsetsStayZero() throws Exception {
        List<String> out = run("settings preference_orientation false", "engine wallpaper", "accel 0.5 2 9.6",
                "magnetic 0 30 -30", "accel 1.5 4 8.9", "frames 1");
        // With orientation off the sensors are never registered, so the readings sent change
        // nothing; the regex allows -0.000 since a negative zero formats with its sign.
        assertFalse(out.contains("sensors on"));
        assertEquals(0f, VRTunnelMax.ssY, 0f);
        assertEquals(0f, VRTunnelMax.sdZ, 0f);
        assertTrue(starting(out, "tunnel ").get(0).matches(".*eye \\(-?0\\.000, -?0\\.000, -1\\.000\\)"));
    }

    @Test
    public void doubleTapResetsTheReferencePose() throws Exception {
        run("settings preference_average_size 14", "engine wallpaper", "accel 0.5 2 9.6", "magnetic 0 30 -30", "accel 1.5 4 8.9");
        assertNotEquals(0f, VRTunnelMax.ssY, 0f);
        // After the double tap and one frame, the same 1.5 4 8.9 reading that gave a non-zero ssY
        // now gives zero on both axes.
        run("tap 1 1", "tap 1 1", "frames 1", "accel 1.5 4 8.9");
        assertEquals(0f, VRTunnelMax.ssY, 0f);
        assertEquals(0f, VRTunnelMax.ssZ, 0f);
    }

    private static Set<Integer> rotating(List<String> out) {
        Set<Integer> r = new HashSet<>();
        List<String[]> cubes = lastCubes(out);
        // Only cubes drawn after glRotatef get the " rotated" suffix, and GLCube rotates only once
        // picked.
        for (int i = 0; i < 15; i++) if (cubes.get(i)[4].startsWith(" rotated")) r.add(i);
        return r;
    }

    @Test
    public void tapPicksTheCubeWhoseRedIsUnderIt() throws Exception {
        // screen 60 0 0 sets the red that the next glReadPixels reports.
        run("engine wallpaper", "screen 60 0 0", "tap 240 300");
        // The finger lifts a little further on, before the GL thread picks.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 310, 0);
        host.engine.onTouchEvent(up);
        up.recycle();
        List<String> out = run("frames 1");
        // The 4x4 read is at x 240, the ACTION_DOWN point, not the 250 of the later ACTION_UP. Red
        // 60 is (j + 1) * 15 for j = 3, the colour draw_solid gives cube 3.
        assertTrue(out.contains("read pixels 4x4 at (240, 500): red 60"));
        // A picked cube keeps turning, so the sets checked below grow rather than move.
        assertEquals(Set.of(3), rotating(out));
        // A red slightly off rounds to the nearest cube: 47 / 15 = 3.13 gives cube 2.
        assertEquals(Set.of(2, 3), rotating(run("screen 47 0 0", "wait 300", "tap 10 10", "frames 1")));
        // Black is the background: nothing is picked.
        assertEquals(Set.of(2, 3), rotating(run("wait 300", "tap 20 20", "frames 1")));
    }

    @Test
    public void aChangeOnTheSettingsScreenReachesTheWallpaperAndItsNextFrame() throws Exception {
        run("engine wallpaper", "frames 1");
        List<String> out = run("settings preference_tunnel_color 1", "settings preference_red_cube false",
                "settings preference_cube_speed 100", "frames 1");
        // Settings land in VRTunnelMax's static fields: the tunnel colour as the string "1", the
        // cube speed as an int.
        assertEquals("1", VRTunnelMax.tunnel_color);
        assertFalse(VRTunnelMax.cube_red);
        assertEquals(100, VRTunnelMax.cube_speed);
        // Colour 1 is tunnel_red, and with red cubes off no cube in the next frame uses cube_red.
        assertTrue(starting(out, "tunnel ").get(0).startsWith("tunnel tunnel_red,"));
        for (String[] cube : lastCubes(out)) assertNotEquals("cube_red", cube[0]);
    }

    @Test
    public void tunnelColoursOneToTenMapInOrderAndElevenIsRandom() throws Exception {
        run("engine wallpaper");
        for (int k = 1; k <= 10; k++) {
            String frame = starting(run("settings preference_tunnel_color " + k, "frames 1"), "tunnel ").get(0);
            assertTrue(frame, frame.startsWith("tunnel " + TUNNELS[k - 1] + ","));
        }
        String frame = starting(run("settings preference_tunnel_color 11", "frames 1"), "tunnel ").get(0);
        // Colour 11 gives one of the ten tunnels, without fixing which.
        assertTrue(Arrays.asList(TUNNELS).contains(frame.split("[ ,]")[1]));
    }

    @Test
    public void whiteCubesWhenEveryColourIsOff() throws Exception {
        run("engine wallpaper");
        for (String c : new String[] { "red", "orange", "yellow", "green", "cyan", "blue", "violet", "white", "andy" }) {
            run("settings preference_" + c + "_cube false");
        }
        // Even with white itself switched off, every cube falls back to cube_white.
        for (String[] cube : lastCubes(run("frames 1"))) assertEquals("cube_white", cube[0]);
    }

    @Test
    public void albumArtComesFromTheMusicOnExternalStorageWithCubeAndyWhereArtIsMissingOrBroken() throws Exception {
        // A file that is not an image, for the broken-art case.
        Files.write(Paths.get("target/not-an-image.png"), "not an image".getBytes());
        // The repeated 7 ends up once, 5 (second value 0) is left out, and 12 (no file) and 4
        // (undecodable file) stay in the album list while their cubes draw cube_andy, as the set
        // below requires.
        List<String> out = run("music 7 1 examples/art/seven.png", "music 7 1 examples/art/seven.png", "music 5 0",
                "music 9 1 examples/art/nine.png", "music 12 1", "music 4 1 target/not-an-image.png",
                "settings preference_use_album_art true", "engine wallpaper", "frames 1");
        assertEquals(Arrays.asList(7, 9, 12, 4), VRTunnelMax.albums);
        Set<String> textures = lastCubes(out).stream().map(c -> c[0]).collect(Collectors.toSet());
        assertEquals(Set.of("album 7", "album 9", "cube_andy"), textures);

        run("music 3 1", "settings preference_rescan_albums true");
        // A rescan appends the newly added album 3 after the existing ones.
        assertEquals(Arrays.asList(7, 9, 12, 4, 3), VRTunnelMax.albums);
        run("visible false", "visible true");
        // Becoming visible again clears the rescan flag both in memory and in the stored
        // preferences; getBoolean's default of true means only a stored false passes.
        assertFalse(VRTunnelMax.rescan_albums);
        assertFalse(host.service.getSharedPreferences(VRTunnelMax.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(VRTunnelMax.PREFERENCE_RESCAN_ALBUMS, true));
    }

    @Test
    public void withoutExternalStorageTheWallpaperStartsWithNoAlbumsAndARescanFindsThem() throws Exception {
        WallpaperHost.MediaStore.mounted = false;
        // Storage comes back only long after the start, so the start must not wait for it.
        new Thread(() -> {
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                return;
            }
            WallpaperHost.MediaStore.mounted = true;
        }).start();
        // The start completes and draws 15 cubes while storage is still unmounted, with no albums.
        assertEquals(15, lastCubes(run("music 7 1", "engine wallpaper", "frames 1")).size());
        assertEquals(List.of(), VRTunnelMax.albums);
        WallpaperHost.MediaStore.mounted = true;
        run("settings preference_rescan_albums true");
        // Once storage is mounted, a rescan finds album 7.
        assertEquals(List.of(7), VRTunnelMax.albums);
    }

    @Test
    public void hiddenUnregistersTheSensorsAndDrawsOnlyWhenDirty() throws Exception {
        run("engine wallpaper");
        List<String> out = run("visible false", "frames 1");
        // Hidden, the sensors are unregistered and a frame request draws nothing.
        assertTrue(out.contains("sensors off"));
        assertTrue(out.contains("no frame drawn"));
        out = run("visible true", "frames 1");
        assertTrue(out.contains("sensors on"));
        // Back in view, the sensors return and these two commands present two frames.
        assertEquals(2, starting(out, "tunnel ").size());
    }

    @Test
    public void showTunnelChangesReinitialiseTheCubesOncePerTransition() throws Exception {
        run("engine wallpaper", "settings preference_show_tunnel false", "visible false");
        List<String> out = run("visible true", "frames 1");
        // With the tunnel off no tunnel is drawn, and at least one cube sits outside |x| <= 0.4.
        assertTrue(starting(out, "tunnel ").get(0).startsWith("tunnel none"));
        assertTrue(lastCubes(out).stream().anyMatch(c -> Math.abs(Float.parseFloat(c[1])) > 0.4f));
        List<String[]> before = lastCubes(out);
        List<String[]> after = lastCubes(run("visible false", "visible true", "frames 1"));
        // A hide and show with no setting change keeps every cube's x, so the cubes were not laid
        // out again.
        for (int i = 0; i < 15; i++) assertEquals(before.get(i)[1], after.get(i)[1]);

        out = run("settings preference_show_tunnel true", "visible false", "visible true", "frames 1");
        assertFalse(starting(out, "tunnel ").get(0).startsWith("tunnel none"));
        // Turning the tunnel back on lays the cubes out again within |x| <= 0.4 and |y| <= 0.7.
        assertTrue(lastCubes(out).stream().allMatch(c -> Math.abs(Float.parseFloat(c[1])) <= 0.4f
                && Math.abs(Float.parseFloat(c[2])) <= 0.7f));
    }

    @Test
    public void aPreviewFollowedByTheWallpaperRaisesUpdatecreepsOnce() {
        // Builds the service and engines directly instead of through host commands, so each
        // callback's effect on UPDATECREEPS can be checked alone.
        Robolectric.setupContentProvider(WallpaperHost.MediaStore.class, "media");
        VRTunnelMax service = Robolectric.setupService(VRTunnelMax.class);
        VRTunnelMax.UPDATECREEPS = false;
        WallpaperHost.ShadowEngine.preview = true;
        WallpaperService.Engine preview = service.onCreateEngine();
        preview.onCreate(preview.getSurfaceHolder());
        preview.onVisibilityChanged(true);
        // A preview engine becoming visible leaves UPDATECREEPS false.
        assertFalse(VRTunnelMax.UPDATECREEPS);
        preview.onDestroy();
        WallpaperHost.ShadowEngine.preview = false;
        WallpaperService.Engine wallpaper = service.onCreateEngine();
        wallpaper.onCreate(wallpaper.getSurfaceHolder());
        wallpaper.onVisibilityChanged(true);
        // The wallpaper engine raises it on its first visibility only: cleared by hand, it stays
        // false when visibility is reported again.
        assertTrue(VRTunnelMax.UPDATECREEPS);
        VRTunnelMax.UPDATECREEPS = false;
        wallpaper.onVisibilityChanged(true);
        assertFalse(VRTunnelMax.UPDATECREEPS);
        wallpaper.onDestroy();
    }
}
