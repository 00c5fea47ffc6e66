/*
 * Plain holder the native repair calls return; flawsDetect starts at -1 until set.
 */
package com.belvanex.xyzndk.repair;

public class XyzStlData
{
    public int flawsDetect = -1;
    public int facets_num;
    public float[] vertex_array;
}
