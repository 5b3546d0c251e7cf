// Stand-in for WindLink's wind data API: one wind, the same everywhere, that the run sets.
package com.plunderpixels.wind.api;

import com.plunderpixels.windsource.WindSample;

import net.minecraft.world.level.Level;

public final class PlunderWindData {
    /** The wind blowing now: unknown until the run sets one. */
    public static volatile WindSample wind = new WindSample(false, 0, 0);

    private PlunderWindData() {}

    /** The wind that carries the particles of this id at this place. */
    public static WindSample targetFor(String id, Level level, double x, double y, double z) {
        return wind;
    }
}
