// Stand-in for FML's FMLEnvironment: the side the loader runs; the stand-in loader runs a client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Always CLIENT in this stub, unlike FML, which sets it from the side the game launched.
     */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
