/*
 * Holds one touch position: the x and y passed to the constructor, read back through two getters.
 */
package com.prisanex.VRTunnelMax;

public class TouchEvent {

	private float x_pos ;
	private float y_pos ;
	public TouchEvent(float TouchX, float TouchY)
	{
	this.x_pos = TouchX ;
	this.y_pos = TouchY ;
	}
	
	public float getXPos()
	{return this.x_pos ;}
	
	public float getYPos()
	{return this.y_pos ;}
}
