// Stand-in for Minecraft's Level: a world of one dimension.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    public abstract boolean isClientSide();
    /** isClientSide's SRG name. */
    public boolean m_5776_() { return isClientSide(); }
}
