// Stand-in for Minecraft's LevelRenderer: the light lookup that films use; nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

public class LevelRenderer {
    /** Packed light at a position: the larger of the block light and its own emission, and sky. */
    public static int getLightColor(BlockAndTintGetter view, BlockPos pos) {
        int block = Math.max(view.getBlockLight(pos), view.getBlockState(pos).getLightEmission());
        return LightTexture.pack(block, view.getSkyLight(pos));
    }
}
