/*
 * Checks that a night window fogs on its inside, that one tick of the use key wipes a run into the
 * fog, and that the glass fogs over again later. Ticks drive FilmSprites, mesh reports which
 * sprites the glass model draws, and alpha and blank read texels straight from the block atlas.
 */
package com.garritor.weatherglass.client;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.client.TickTestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TickCondensationTest {
    @BeforeAll
    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void condensationFormsOnTheInsideAtNightAndAWipeClearsIt() {
        BlockPos glass = window();
        mesh(glass);
        // The frame index comes from FrostPattern.rimVariant for the south face, so the test names
        // the exact sprite that the mesh must draw for this glass.
        Identifier frost = FilmSprites.insideFrostId(16, 15 + 16 * FrostPattern.rimVariant(glass, Direction.SOUTH));
        ticks(20);
        assertEquals(1, FogCover.cover());
        assertFalse(blank(frost));
        assertTrue(mesh(glass).stream().anyMatch(f -> f.sprite().name().equals(frost)));

        MC.options.keyUse.setDown(true);
        ticks(1);
        MC.options.keyUse.setDown(false);
        Identifier run = FilmSprites.fogRunId(16, 0);
        assertTrue(alpha(run, 8, 8) < alpha(frost, 8, 8) / 4, "wiped open where the hand went");
        assertTrue(mesh(glass).stream().anyMatch(f -> f.sprite().name().equals(run)));

        // The wiped glass fogs over again and gives its run back.
        ticks(900);
        assertTrue(mesh(glass).stream().anyMatch(f -> f.sprite().name().equals(frost)));
        assertTrue(blank(run));
    }
}
