// Stand-in for Minecraft's BuiltInRegistries: the block registry, holding the vanilla blocks of
// Blocks and whatever a host registers with Registry.register (for example another mod's glass).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {}
}
