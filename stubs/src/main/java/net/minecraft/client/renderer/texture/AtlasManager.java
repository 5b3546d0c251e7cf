// Stand-in for Minecraft's AtlasManager: the block atlas, stitched on first use and again on reload.
package net.minecraft.client.renderer.texture;

import net.minecraft.client.Minecraft;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class AtlasManager {
    private @Nullable TextureAtlas blocks;

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        // Only the block atlas exists here and any other id throws, while Minecraft's manager
        // holds several atlases.
        if (!id.equals(AtlasIds.BLOCKS)) throw new IllegalArgumentException("No atlas " + id);
        if (blocks == null) {
            blocks = TextureAtlas.stitch("block");
            Minecraft.getInstance().getTextureManager().register(TextureAtlas.LOCATION_BLOCKS, blocks);
        }
        return blocks;
    }

    /** Drops the atlas and its texture; the next use stitches it anew. */
    public void reload() {
        if (blocks != null) blocks.close();
        blocks = null;
    }
}
