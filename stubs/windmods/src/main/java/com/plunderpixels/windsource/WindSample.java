// Stand-in for WindLink's wind sample: a wind, in blocks a tick, or none known.
package com.plunderpixels.windsource;

public record WindSample(boolean known, double vx, double vz) {}
