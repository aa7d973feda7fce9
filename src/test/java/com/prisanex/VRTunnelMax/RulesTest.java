/*
 * Runs MovingAverage and GLCube's z movement with no Android runtime; the GL proxy returns null
 * for every call, which suffices because GLCube calls only void GL methods.
 */
package com.prisanex.VRTunnelMax;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Smoothing and cube movement, outside Android. */
public class RulesTest {

    @Test
    public void movingAverageTakesItsWindowFromFifteenLessTheSize() {
        MovingAverage average = new MovingAverage();
        average.setSize(10);
        float last = 0;
        // Size 10 leaves a window of 5: 1 to 5 average 3, and adding 6 drops the 1, giving
        // (2+3+4+5+6)/5 = 4.
        for (int i = 1; i <= 5; i++) last = average.add(i);
        assertEquals(3f, last, 1e-6f);
        assertEquals(4f, average.add(6), 1e-6f);

        average.setSize(14);
        average.add(2);
        // Size 14 leaves a window of 1, so the average is just the newest value.
        assertEquals(-7f, average.add(-7), 1e-6f);

        // The largest size still keeps one value.
        average.setSize(15);
        average.add(2);
        assertEquals(5f, average.add(5), 1e-6f);
    }

    @Test
    public void cubesRespawnAtExactlyMinusThirtyOrMinusTwoPointTwo() {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> null);
        GLCube cube = new GLCube(gl);
        cube.setVelocity(0.25f);
        cube.setPos(0, 0, -10f);
        cube.draw(gl, 0);
        assertEquals(-9.75f, cube.getZPos(), 1e-6f);
        cube.draw_solid(gl, 0);
        assertEquals(-9.75f, cube.getZPos(), 1e-6f);
        cube.setPos(0, 0, -2.3f);
        cube.draw(gl, 0);
        // -2.3 + 0.25 = -2.05 is past -2.2, so the cube jumps to exactly -30; reversed, -30 - 0.25
        // = -30.25 is past -30 and gives exactly -2.2.
        assertEquals(-30.0f, cube.getZPos(), 0f);

        cube.setReverse(true);
        cube.draw(gl, 0);
        assertEquals(-2.2f, cube.getZPos(), 0f);
        cube.draw(gl, 0);
        assertEquals(-2.45f, cube.getZPos(), 1e-6f);
    }
}
