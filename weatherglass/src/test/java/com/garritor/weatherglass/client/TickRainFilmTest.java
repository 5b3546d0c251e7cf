/*
 * Checks that rain draws films on glass under open sky and none on glass under a roof. The open
 * glass is meshed before any tick, so the first meshing can be checked empty while every rain
 * sprite in the atlas is still blank. Sixty ticks later, at least one rain sprite has texels and
 * the open glass draws five films, one of them a rain sprite.
 */
package com.garritor.weatherglass.client;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.client.TickTestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TickRainFilmTest {
    @BeforeAll
    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void rainRunsDownOpenGlassInTheAtlasWhileCoveredGlassGetsNoFilm() {
        var level = enter(Biome.Precipitation.RAIN);
        level.rain = 1;
        BlockPos open = new BlockPos(0, 64, 0), covered = new BlockPos(20, 64, 0);
        level.setBlock(open, Blocks.GLASS.defaultBlockState());
        level.setBlock(covered, Blocks.GLASS.defaultBlockState());
        // The stone at y 66 spans x 16 to 24 and z -4 to 4, two blocks above the glass at x 20, so
        // only that glass is roofed.
        fill(Blocks.STONE.defaultBlockState(), 16, 66, -4, 24, 66, 4);
        MC.player.setPos(2, 64, 0);
        // The first meshing finds the films; none shows before a tick has seen the rain.
        assertTrue(mesh(open).isEmpty());
        assertTrue(IntStream.range(0, FilmSprites.RAIN_COUNT).allMatch(i -> blank(FilmSprites.rainId(16, i))));

        ticks(60);

        assertFalse(IntStream.range(0, FilmSprites.RAIN_COUNT).allMatch(i -> blank(FilmSprites.rainId(16, i))));
        List<Material.Baked> films = mesh(open);
        assertEquals(5, films.size(), "four sides and the top");
        assertTrue(films.stream().anyMatch(f -> f.sprite().name().getPath().startsWith("block/rain16_")));
        assertTrue(mesh(covered).isEmpty());
    }
}
