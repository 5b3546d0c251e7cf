// Stand-in for Particle Rain's block list: the configured entries ("#namespace:tag" or a block id)
// and the tags and ids built from them, which the particles are drawn on (a whitelist) or not.
package pigcart.particlerain.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class Whitelist {
    public final List<String> entries;
    public boolean isWhitelist;
    public List<TagKey<Block>> tags;
    public List<Identifier> ids;

    public Whitelist(boolean isWhitelist, List<String> entries) {
        this.isWhitelist = isWhitelist;
        this.entries = List.copyOf(entries);
        populateInternalLists();
    }

    /** Builds the tags and ids again from the configured entries. */
    public void populateInternalLists() {
        tags = new ArrayList<>();
        ids = new ArrayList<>();
        for (String entry : entries) {
            if (entry.startsWith("#")) tags.add(TagKey.create(Registries.BLOCK, Identifier.parse(entry.substring(1))));
            else ids.add(Identifier.parse(entry));
        }
    }
}
