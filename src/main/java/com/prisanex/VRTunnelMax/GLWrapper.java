package com.prisanex.VRTunnelMax;

import javax.microedition.khronos.opengles.GL;

/**
 * Hook for substituting a GL implementation, for example a wrapper around the real one.
 */
interface GLWrapper {
    /**
     * Wraps a gl interface in another gl interface.
     * @param gl a GL interface that is to be wrapped.
     * @return either the input argument or another GL object that wraps the input argument.
     */
    GL wrap(GL gl);
};
