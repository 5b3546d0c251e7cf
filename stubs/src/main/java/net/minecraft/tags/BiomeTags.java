// Stand-in for Minecraft's BiomeTags: the biome tag the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> IS_BADLANDS = TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace("is_badlands"));

    private BiomeTags() {}
}
