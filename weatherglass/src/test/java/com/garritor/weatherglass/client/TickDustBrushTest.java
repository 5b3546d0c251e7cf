/*
 * Checks dust on glass in a biome without precipitation. With rain and thunder both at 1, dust
 * coats the glass, and a held brush aimed at the south face first swaps that face's film for a
 * brushed sprite and then clears it. A brush run along a long glass wall opens a second window
 * without taking glass from the first. The brush is aimed by setting the client's hit result from
 * a ray cast from the player's eye.
 */
package com.garritor.weatherglass.client;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.client.TickTestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TickDustBrushTest {
    @BeforeAll
    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    /** Dust films on the south side, whose plain sprites are dust16_0_*, and brushed ones. */
    private static long dustOnTheSouth(BlockPos glass) {
        return mesh(glass).stream().map(f -> f.sprite().name().getPath())
                .filter(p -> p.startsWith("block/dust16_0_") || p.startsWith("block/dustclean16_")).count();
    }

    @Test
    void aDustStormCoatsGlassInTheDesertAndTheBrushCleansIt() {
        // Precipitation NONE keeps the biome dry, so full rain and thunder give dust on the glass
        // instead of rain films.
        var level = enter(Biome.Precipitation.NONE);
        level.rain = 1;
        level.thunder = 1;
        BlockPos glass = new BlockPos(0, 64, 0);
        level.setBlock(glass, Blocks.GLASS.defaultBlockState());
        MC.player.setPos(0.5, 64, 2.5);
        mesh(glass);
        ticks(20);
        assertFalse(blank(FilmSprites.dustId(16, false, 15)));
        assertEquals(1, dustOnTheSouth(glass));

        MC.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
        MC.player.setUsingItem(true);
        brush(0, 1);
        assertTrue(mesh(glass).stream().anyMatch(f -> f.sprite().name().equals(FilmSprites.dustCleanId(16, 0))));
        ticks(50);
        assertEquals(0, dustOnTheSouth(glass), "brushed clean");
        assertEquals(3, mesh(glass).size(), "the other sides keep their dust");
    }

    /** The brush held to the south face of the glass at x, 64, 0 for some ticks. */
    private static void brush(int x, int ticks) {
        MC.player.setPos(x + 0.5, 64, 2.5);
        // The ray runs from the eye to the block's centre, with outline shapes and no fluids; the
        // player stands at z 2.5, south of the glass, so it hits the south face.
        MC.hitResult = MC.level.clip(new ClipContext(MC.player.getEyePosition(), new Vec3(x + 0.5, 64.5, 0.5),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, MC.player));
        ticks(ticks);
    }

    @Test
    void aSecondWindowOfALongWallLeavesTheFirstWindowsGlassToIt() {
        var level = enter(Biome.Precipitation.NONE);
        level.rain = 1;
        level.thunder = 1;
        fill(Blocks.GLASS.defaultBlockState(), -80, 64, 0, 80, 64, 0);
        ticks(20);
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
        MC.player.setUsingItem(true);
        brush(0, 10);
        int end = 0;
        while (DustBrush.slot(new BlockPos(end + 1, 64, 0), Direction.SOUTH) >= 0) end++;
        BlockPos last = new BlockPos(end, 64, 0);
        int slot = DustBrush.slot(last, Direction.SOUTH);
        // Brushing the block just past that end starts a second window, and the last glass of the
        // first window must keep the slot it had.
        brush(end + 1, 1);
        assertEquals(2, DustBrush.windows());
        assertEquals(slot, DustBrush.slot(last, Direction.SOUTH));
    }
}
