// Stand-in for Minecraft's LevelExtractor: it builds the meshes of the level's sections; here it keeps
// which sections must be rebuilt, and how often everything was.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.SectionPos;

public class LevelExtractor {
    /** Sections to rebuild, as SectionPos longs. */
    public final Set<Long> dirty = new HashSet<>();
    public int allChanged;

    public void setSectionDirty(int x, int y, int z) { dirty.add(SectionPos.asLong(x, y, z)); }

    public void setBlocksDirty(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0 - 1 >> 4; x <= x1 + 1 >> 4; x++)
            for (int y = y0 - 1 >> 4; y <= y1 + 1 >> 4; y++)
                for (int z = z0 - 1 >> 4; z <= z1 + 1 >> 4; z++) setSectionDirty(x, y, z);
    }

    public void allChanged() { allChanged++; }
}
