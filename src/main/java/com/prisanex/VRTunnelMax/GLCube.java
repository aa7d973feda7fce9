package com.prisanex.VRTunnelMax;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A small textured cube in 16.16 fixed point that flies along the tunnel. Each draw moves it by its
 * velocity towards the viewer (or away when reversed); it respawns at exactly -30.0f after passing
 * -2.2, or at exactly -2.2f after passing -30 when reversed.
 */
public class GLCube {

    private final IntBuffer   mVertexBuffer;
    private final IntBuffer   mTextureBuffer;
    private final GL11 gl11;
    private float x_pos, y_pos, z_pos;
    private float velocity;
    private float angle;
    private boolean reverse = false;
    private boolean rot = false;
    private int color;

	public GLCube(GL10 gl) {

    	gl11 = (GL11) gl;

        int one = 0x10000 ;
        // Half the edge, 0.0625 in 16.16 fixed point.
        int unit = one / 16 ;

        // Four vertices per face, each face drawn as one strip.
        int vertices[] = {
        		// front
        		-unit,-unit,unit,  unit,-unit,unit,  -unit,unit,unit,  unit,unit,unit,
        		// back
        		unit,-unit,-unit,  -unit,-unit,-unit,  unit,unit,-unit,  -unit,unit,-unit,
        		// left
        		-unit,-unit,-unit,  -unit,-unit,unit,  -unit,unit,-unit,  -unit,unit,unit,
        		// right
        		unit,-unit,unit,  unit,-unit,-unit,  unit,unit,unit,  unit,unit,-unit,
        		// top
        		-unit,unit,unit,  unit,unit,unit,  -unit,unit,-unit,  unit,unit,-unit,
        		// bottom
        		-unit,-unit,-unit,  unit,-unit,-unit,  -unit,-unit,unit,  unit,-unit,unit,
        };

        int textureCoords[] = new int[6 * 8];
        int face[] = { 0, one,  one, one,  0, 0,  one, 0 };
        for (int i = 0; i < 6; i++) {
        	System.arraycopy(face, 0, textureCoords, i * 8, 8);
        }

        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asIntBuffer();
        mVertexBuffer.put(vertices);
        mVertexBuffer.position(0);
        ByteBuffer tbb = ByteBuffer.allocateDirect(textureCoords.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTextureBuffer = tbb.asIntBuffer();
        mTextureBuffer.put(textureCoords);
        mTextureBuffer.position(0);
    }

	public void setPos(float x, float y, float z) {
		x_pos = x;
		y_pos = y;
		z_pos = z;
	}

	public float getZPos() {
		return z_pos;
	}

	public void setVelocity(float v) {
		velocity = v;
	}

	public void setReverse(boolean b) {
		reverse = b;
	}

	public boolean getReverse() {
		return reverse;
	}

	public void setRot(boolean b) {
		rot = b;
	}

	public void setColor(int id) {
		color = id;
	}

	public int getColor() {
		return color;
	}

	private void drawFaces(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatef(x_pos, y_pos, z_pos);
		if (rot) {
			gl.glRotatef(angle, 1, 1, 0);
		}
		gl.glVertexPointer(3, GL11.GL_FIXED, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL11.GL_FIXED, 0, mTextureBuffer);
		float normals[][] = { {0,0,1}, {0,0,-1}, {-1,0,0}, {1,0,0}, {0,1,0}, {0,-1,0} };
		for (int i = 0; i < 6; i++) {
			gl.glNormal3f(normals[i][0], normals[i][1], normals[i][2]);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * 4, 4);
		}
		gl.glPopMatrix();
	}

	/**
	 * Draws the textured cube, turning about itself since startTime once picked, then moves it.
	 */
	public void draw(GL10 gl, long startTime) {
		if (rot) {
			angle = ((System.currentTimeMillis() - startTime) * 0.1f) % 360;
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		drawFaces(gl);

		if (!reverse) {
			z_pos += velocity;
			if (z_pos > -2.2f) {
				z_pos = -30.0f;
			}
		} else {
			z_pos -= velocity;
			if (z_pos < -30.0f) {
				z_pos = -2.2f;
			}
		}
	}

	/**
	 * Draws the cube untextured and unlit in the solid red (j+1)*15 for picking; it does not move.
	 */
	public void draw_solid(GL10 gl, int j) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_BLEND);
		gl.glColor4f((j + 1) * 15 / 255f, 0, 0, 1);
		drawFaces(gl);
		gl.glColor4f(1, 1, 1, 1);
	}

	// Call this when you will no longer need the buffer object.
	public void freeHardwareBuffers(){
		gl11.glDeleteBuffers(1, mVertexBuffer);
		gl11.glDeleteBuffers(1, mTextureBuffer);
		Log.d("GLCube" , "Hardware Buffers Freed");
	}
}
