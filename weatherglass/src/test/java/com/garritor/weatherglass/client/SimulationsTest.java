/*
 * Unit tests of the surface simulations and pattern painters, which work on plain RGBA byte arrays
 * read back through max-alpha helpers without drawing any frame. The rain and snow surfaces are
 * ticked many times with weather and then once without it. Frost, dust and breath painters are
 * checked for where they put alpha, FogCover for matching distances on a floor and a wall, and
 * FilmLight for how it packs corner light.
 */
package com.garritor.weatherglass.client;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SimulationsTest {
    @AfterAll
    static void clean() throws Exception {
        cleanConfig();
    }

    /** Largest alpha over the given rows of an RGBA square. */
    private static int alpha(byte[] rgba, int size, int fromRow, int toRow) {
        // Covers rows fromRow up to but not including toRow of a square size texels wide; & 0xff
        // makes a 0xFF alpha count as 255 rather than -1.
        int max = 0;
        for (int y = fromRow; y < toRow; y++)
            for (int x = 0; x < size; x++) max = Math.max(max, rgba[(y * size + x) * 4 + 3] & 0xff);
        return max;
    }

    private static int alpha(byte[] rgba) {
        int max = 0;
        for (int i = 3; i < rgba.length; i += 4) max = Math.max(max, rgba[i] & 0xff);
        return max;
    }

    @Test
    void rainDrawsDropsThenDriesWhenItStops() {
        RainSurface rain = new RainSurface(RainSurface.Detail.of(16));
        boolean drew = false;
        // The |= keeps true once any of the 200 ticks has reported drawing.
        for (int i = 0; i < 200; i++) drew |= rain.tick(1f, 1f, 0);
        assertTrue(drew);
        assertTrue(rain.count() > 0);
        int wet = 0;
        // Wetness is looked for only in the first SHARED strips, while dryness is checked over all
        // STRIPS.
        for (int s = 0; s < RainSurface.SHARED; s++) wet = Math.max(wet, alpha(rain.pixels(s)));
        assertTrue(wet > 0);
        // No rain: the glass is wiped once, then the surface stays idle.
        assertTrue(rain.tick(1f, 0f, 0));
        for (int s = 0; s < RainSurface.STRIPS; s++) assertEquals(0, alpha(rain.pixels(s)));
        assertFalse(rain.tick(1f, 0f, 0));
    }

    @Test
    void snowSettlesAndClearsWithoutSnowfall() {
        SnowSurface snow = new SnowSurface(16);
        for (int i = 0; i < 400; i++) snow.tick(1f, 1f);
        assertTrue(snow.count() > 0);
        int white = 0;
        for (int s = 0; s < SnowSurface.STRIPS; s++) white = Math.max(white, alpha(snow.pixels(s)));
        assertTrue(white > 0);
        // One tick without snowfall must clear every settled flake.
        snow.tick(0f, 0f);
        assertEquals(0, snow.count());
    }

    @Test
    void frostGrowsFromExposedEdgesAndFogFollowsOpacity() {
        byte[] frost = new byte[16 * 16 * 4];
        FrostPattern.draw(frost, 16, FrostPattern.TOP, 1f, 0f);
        // TOP grows from the top edge: rows 0 and 1 carry more alpha than rows 14 and 15.
        assertTrue(alpha(frost, 16, 0, 2) > alpha(frost, 16, 14, 16));

        byte[] thin = new byte[16 * 16 * 4], thick = new byte[16 * 16 * 4];
        FrostPattern.drawFog(thin, 16, 0, 1f, 7, 100, 0);
        FrostPattern.drawFog(thick, 16, 0, 1f, 7, 200, 0);
        // Only the argument 100 against 200 differs, and the larger one must paint thicker fog.
        assertTrue(alpha(thick) > alpha(thin));
        // Only the upper bound of the variant is checked.
        assertTrue(FrostPattern.rimVariant(new BlockPos(5, 64, -3), Direction.EAST) < FrostPattern.RIM_VARIANTS);
    }

    @Test
    void dustCoatsOnlyWithDust() {
        byte[] none = new byte[32 * 32 * 4], coat = new byte[32 * 32 * 4];
        // An amount of 0 paints nothing, while 1 coats the bottom rows 30 and 31, and the bottom
        // row even on an 8-texel square.
        DustPattern.draw(none, 32, FrostPattern.BOTTOM, 0f, DustPattern.SAND);
        DustPattern.draw(coat, 32, FrostPattern.BOTTOM, 1f, DustPattern.SAND);
        assertEquals(0, alpha(none));
        assertTrue(alpha(coat, 32, 30, 32) > 0);
        byte[] small = new byte[8 * 8 * 4];
        DustPattern.draw(small, 8, FrostPattern.BOTTOM, 1f, DustPattern.SAND);
        assertTrue(alpha(small, 8, 7, 8) > 0);
    }

    @Test
    void breathFogsAroundItsSpotOnly() {
        byte[] out = new byte[16 * 16 * 4];
        // A patch centred at (0.5, 0.5) on 16 texels paints rows 7 and 8 and leaves the corner
        // texel's alpha at 0.
        BreathFog.drawPatch(out, 16, 0, 0, 0.5f, 0.5f, 1f, 3);
        assertTrue(alpha(out, 16, 7, 9) > 0);
        assertEquals(0, out[3]);
    }

    @Test
    void fogCoverMeasuresAGlassFloorInItsOwnPlaneAsItDoesAWall() {
        ClientLevel floor = new ClientLevel(), wall = new ClientLevel();
        // The floor is a 5 by 5 square at y = 64 and the wall a 5 by 5 square in the x-y plane at
        // z = 0, so both give the same distances.
        for (int a = -2; a <= 2; a++)
            for (int b = -2; b <= 2; b++) {
                floor.setBlock(new BlockPos(a, 64, b), Blocks.GLASS.defaultBlockState());
                wall.setBlock(new BlockPos(a, 64 + b, 0), Blocks.GLASS.defaultBlockState());
            }
        float[] upright = FogCover.distances(wall, new BlockPos(0, 64, 0), Direction.NORTH);
        assertTrue(upright[0] > 0);
        assertArrayEquals(upright, FogCover.distances(floor, new BlockPos(0, 64, 0), Direction.UP));
    }

    @Test
    void filmLightTakesTheLightOfOpenCellsInFront() {
        Block air = Blocks.AIR, stone = Blocks.STONE;
        BlockPos pos = new BlockPos(0, 64, 0);
        // Behind the north face (z = 1) lies bright block light; in front it is dark.
        class View implements BlockAndTintGetter {
            Block behind = air;
            public BlockState getBlockState(BlockPos p) { return (p.getZ() == 1 ? behind : air).defaultBlockState(); }
            public int getBlockLight(BlockPos p) { return p.getZ() == 1 ? 15 : 0; }
            public int getSkyLight(BlockPos p) { return p.getZ() == -1 ? 10 : 0; }
        }
        View view = new View();
        int[] corners = FilmLight.corners(view, pos, Direction.NORTH);
        // Light is packed with block light times 16 in the low bits and sky light times 16 shifted
        // left 16: FRONT gives 160 << 16 = 10485760, and BOTH adds 240 for 10486000.
        assertEquals(10 * 16 << 16, FilmLight.at(corners, FilmLight.FRONT, 0.5f, 0.5f));
        assertEquals(15 * 16 | 10 * 16 << 16, FilmLight.at(corners, FilmLight.BOTH, 0.5f, 0.5f));
        // Solid cells behind give no light.
        view.behind = stone;
        corners = FilmLight.corners(view, pos, Direction.NORTH);
        // With stone behind the face, the block light of 15 is dropped and only the sky light
        // remains.
        assertEquals(10 * 16 << 16, FilmLight.at(corners, FilmLight.BOTH, 0.5f, 0.5f));
    }
}
