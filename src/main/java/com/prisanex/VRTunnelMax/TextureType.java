/*
 * Selects the image source for loaded textures, such as raw resources or album art.
 */
package com.prisanex.VRTunnelMax;

public enum TextureType

 {PNG, ALBUMART, CONTACTPHOTOS, GALLERYPHOTOS}
