/*
 * Keeps a running mean of the last setSize values. While the window fills, the prior mean is
 * reweighted; once it is full, the oldest value is dropped and the mean shifts by the difference
 * over the window.
 */
package com.prisanex.VRTunnelMax;

import java.util.LinkedList;

public class MovingAverage {
    private LinkedList<Float> set;
    private int         setSize;
    private float       average;

    public MovingAverage() {
        setSize = 1;
        set = new LinkedList<Float>();
        average = 0.0f;
    }

    public void setSize(int newSize) {
        // For example, 10 gives a window of 5; 15 gives the smallest window, 1.
        this.setSize = Math.max(1, Math.abs(newSize - 15));
        // After the clear, the next add computes average*0 + num, so the old mean is discarded.
        set.clear();
    }

    public float add(float num) {
        set.add(num);

        if (set.size() <= setSize)
            average = (average * (set.size() - 1) + num) / set.size();
        else {
            float firstNum = set.remove(0);
            average += ((num - firstNum) / setSize);
        }
        return average;
    }
}// MovingAverage
