/*
 * Pairs a Real weather value with a long timestamp.
 */
package com.sellaza.main;

import com.sellaza.bean.Real;

class RealWeatherHolder{
    public Real weather;
    public long timestamp;
}
