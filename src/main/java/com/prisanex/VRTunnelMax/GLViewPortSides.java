/*
 * Builds a four-walled textured tunnel as fixed-point vertex and texture-coordinate arrays once,
 * in the constructor; draw then hands them to GL and renders each wall as its own triangle strip.
 * The GL11 handle from the latest construction is kept in a static field for freeHardwareBuffers.
 * All values use the 16.16 format that GL_FIXED reads, so 0x10000 is 1.0.
 */
package com.prisanex.VRTunnelMax;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLViewPortSides {


    /**
     * Direct, native-order buffers holding the vertex and texture tables, rewound to position 0 so
     * GL reads from the first value.
     */
    private final IntBuffer   mVertexBuffer;
    private final IntBuffer   mTextureBuffer;
    public static GL11 gl11;


	public GLViewPortSides(GL10 gl) {
    	
    	gl11 = (GL11) gl;
    
        // buffers to be passed to gl*Pointer() functions
        // must be direct, i.e., they must be placed on the
        // native heap where the garbage collector cannot
        // move them.
        //
        // Buffers with multi-byte datatypes (e.g., short, int, float)
        // must have their byte order set to native order

        int one = 0x10000 ;
        // unit is 0.5 in 16.16 fixed point and unit2 (0xCCCD) is about 0.8, so the walls are 1.0
        // wide and about 1.6 high.
        int unit = one / 2 ;
        int unit2 = 0xCCCD ;

        // Three ints per vertex; entries 8 to 23 are the drawn walls, four corners each, running
        // from z = 0 to z = -10 (one*10).
        int vertices[] = {
        		// 0
        		-unit,-unit,0,
                // 1
                0,-unit,0,
                // 2
                -unit,0,0,
                // 3
                0,0,0,
                
        		// 4
        		-unit,-unit,-unit,
                // 5
                -unit,0,-unit,
                // 6
                0,-unit,-unit,
                // 7
                0,0,-unit,
                
        		// 8
        		-unit,-unit2,0,
                // 9
                -unit,unit2,0,
                // 10
                -unit,-unit2,-one*10,
                // 11
                -unit,unit2,-one*10,
                
        		// 12
        		unit,-unit2,-one*10,
                // 13
                unit,unit2,-one*10,
                // 14
                unit,-unit2,0,
                // 15
                unit,unit2,0,
                
        		// 16
        		-unit,unit2,0,
                // 17
                unit,unit2,0,
                // 18
                -unit,unit2,-one*10,
                // 19
                unit,unit2,-one*10,
                
                //20
                -unit,-unit2,0,
                // 21
                -unit,-unit2,-one*10,
                // 22
                unit,-unit2,0,
                // 23
                unit,-unit2,-one*10,
                
        };

        // Two ints per vertex in the same order as vertices, 24 pairs, so pair n textures vertex
        // n; 0 and one span the whole image.
        int textureCoords[] = {
                
        		0, one, 
                one, one, 
                0, 0,
                one, 0,
                
        		one, one, 
                one, 0, 
                0, one,
                0, 0,
                
        		one, one, 
                one, 0, 
                0, one,
                0, 0,
                
        		0, one, 
                0, 0, 
                one, one,
                one, 0,
                
        		one, one, 
                one, 0, 
                0, one,
                0, 0,
                
        		one, one, 
                0, one, 
                one, 0,
                0, 0

        };

        // initialize vertex Buffer
        ByteBuffer vbb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per integer)
                vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asIntBuffer();
        mVertexBuffer.put(vertices);
        mVertexBuffer.position(0);        
        // initialize texture Buffer
        ByteBuffer tbb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per int)
                textureCoords.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTextureBuffer = tbb.asIntBuffer();
        mTextureBuffer.put(textureCoords);
        mTextureBuffer.position(0);  
    }


	public void draw(GL10 gl) {
        // Only pointers and texturing are set here, so the caller must already have enabled the
        // vertex and texture-coordinate arrays and bound a texture.
        gl.glVertexPointer(3, GL11.GL_FIXED , 0, mVertexBuffer);
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glTexCoordPointer(2, GL11.GL_FIXED, 0, mTextureBuffer);
        // draw the shape
        
        gl.glNormal3f(-1,0,0);
        // Each strip draws 4 vertices from its start index: 8 is the wall at x = -0.5, 12 at x =
        // 0.5, 16 at y = unit2 and 20 at y = -unit2, each after its own normal.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 8, 4);
        gl.glNormal3f(1,0,0);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 12, 4);
        gl.glNormal3f(0,1,0);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 16, 4);
        gl.glNormal3f(0,-1,0);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 20, 4);

        // Texturing is switched off again, so later drawing is untextured unless it is re-enabled.
        gl.glDisable(GL11.GL_TEXTURE_2D);

    }
	// Call this when you will no longer need the buffer object.
	public void freeHardwareBuffers(){
		gl11.glDeleteBuffers(1, mVertexBuffer);
		gl11.glDeleteBuffers(1, mTextureBuffer);
		Log.d("Vsides" , "Hardware Buffers Freed");
	}
}
