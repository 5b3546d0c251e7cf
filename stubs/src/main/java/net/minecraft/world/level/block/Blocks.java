// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its hosts use, registered in
// BuiltInRegistries.BLOCK: air, stone, glass, tinted glass, the glass pane and all stained glass.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().noCollission()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block GLASS = register("glass", new Block(Block.Properties.of().noOcclusion()));
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(Block.Properties.of().noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Block.Properties.of()));

    static {
        // Registered without fields, unlike Minecraft's Blocks, which holds each stained glass
        // block in a field.
        for (DyeColor color : DyeColor.values()) {
            register(color.getName() + "_stained_glass", new Block(Block.Properties.of().noOcclusion()));
            register(color.getName() + "_stained_glass_pane", new IronBarsBlock(Block.Properties.of()));
        }
    }

    private Blocks() {}

    /** Makes sure the blocks above are registered. */
    public static void bootstrap() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + name, block);
    }
}
