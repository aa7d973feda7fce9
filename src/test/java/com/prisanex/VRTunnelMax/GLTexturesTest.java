/*
 * Checks that GLTextures generates GL names only for drawables added since its last loadTextures
 * call, placing them after the names it already holds, and that setTexture binds the name each
 * drawable got. A proxy GL records every glGenTextures and glBindTexture call and hands out names
 * 1, 2, 3 in order.
 */
package com.prisanex.VRTunnelMax;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GLTexturesTest {

    @Test
    public void loadsOnlyTheTexturesAddedSinceTheLastLoad() {
        List<String> calls = new ArrayList<>();
        int[] next = { 1 };
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, (proxy, method, a) -> {
                    if (method.getName().equals("glGenTextures")) {
                        calls.add("gen " + a[0] + " at " + a[2]);
                        // Writes a[0] names into the array a[1] from offset a[2], as glGenTextures
                        // does.
                        for (int i = 0; i < (int) a[0]; i++) ((int[]) a[1])[(int) a[2] + i] = next[0]++;
                    } else if (method.getName().equals("glBindTexture")) {
                        calls.add("bind " + a[1]);
                    }
                    // Methods returning int get 0, because a proxy handler returning null for a
                    // primitive result throws NullPointerException.
                    return method.getReturnType() == int.class ? (Object) 0 : null;
                });
        GLTextures textures = new GLTextures(gl, RuntimeEnvironment.getApplication());
        textures.add(R.drawable.tunnel_red);
        textures.add(R.drawable.tunnel_blue);
        textures.loadTextures(TextureType.PNG);
        textures.add(R.drawable.cube_red);
        textures.loadTextures(TextureType.PNG);
        // The second load asks for one name at offset 2, so tunnel_red and tunnel_blue keep names
        // 1 and 2 and cube_red gets 3.
        assertEquals(List.of("gen 2 at 0", "bind 1", "bind 2", "gen 1 at 2", "bind 3"), calls);
        calls.clear();
        textures.setTexture(R.drawable.cube_red);
        textures.setTexture(R.drawable.tunnel_red);
        assertEquals(List.of("bind 3", "bind 1"), calls);
    }
}
