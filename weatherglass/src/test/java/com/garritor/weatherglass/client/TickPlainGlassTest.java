/*
 * Checks glass whose item name carries "(No Weather)": its tooltip, the mark kept where it is
 * placed, the absence of weather films on it, and the mark's removal once the block is gone. Marks
 * are saved under config, one line per block giving the world, dimension and coordinates. For
 * example, a single-player save folder named My World gives local:My World|minecraft:overworld
 * 10,64,-3.
 */
package com.garritor.weatherglass.client;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.client.TickTestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TickPlainGlassTest {
    private static final Path MARKS = Path.of("config", "weatherglass-no-weather.txt");

    @BeforeAll
    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    /** A click placing the stack, told to PlainGlass around BlockItem.place as the loaders' mixins do. */
    private static void place(ItemStack stack, BlockPos pos) {
        // placing runs before the placement and returns the earlier mark state; when the placement
        // does not consume the action, failed gets that state back, so a refused click leaves the
        // mark as it was.
        boolean had = PlainGlass.placing(stack, pos);
        if (!((BlockItem) stack.getItem()).place(new BlockPlaceContext(MC.level, pos, stack)).consumesAction())
            PlainGlass.failed(pos, had);
    }

    @Test
    void glassNamedNoWeatherIsKeptFreeOfWeatherWhereItIsPlacedAndSaysSoInItsTooltip() throws IOException {
        var level = enter(Biome.Precipitation.RAIN);
        level.rain = 1;
        MC.singleplayerServer = new IntegratedServer(Path.of("saves", "My World"));
        MC.player.setPos(12, 64, -3);
        var plain = new ItemStack(new BlockItem(Blocks.GLASS));
        plain.set(DataComponents.CUSTOM_NAME, Component.literal("Kitchen (No Weather)"));
        var usual = new ItemStack(new BlockItem(Blocks.GLASS));
        assertEquals("weatherglass.no_weather.tooltip", PlainGlass.tooltip(plain).getString());
        assertNull(PlainGlass.tooltip(usual));

        BlockPos kitchen = new BlockPos(10, 64, -3), hall = new BlockPos(14, 64, -3);
        place(plain, kitchen);
        place(usual, hall);
        assertTrue(PlainGlass.has(kitchen));
        assertFalse(PlainGlass.has(hall));
        assertTrue(Files.readAllLines(MARKS).contains("local:My World|minecraft:overworld 10,64,-3"));
        mesh(kitchen);
        mesh(hall);
        ticks(20);
        // Twenty rainy ticks give the ordinary glass its films, while the marked glass draws none.
        assertTrue(mesh(kitchen).isEmpty());
        assertFalse(mesh(hall).isEmpty());

        // A click that places nothing leaves the mark as it was.
        place(usual, kitchen);
        assertTrue(PlainGlass.has(kitchen));

        // Once the glass is gone its mark goes too, within 100 ticks.
        level.setBlock(kitchen, Blocks.AIR.defaultBlockState());
        ticks(100);
        assertFalse(PlainGlass.has(kitchen));
        assertFalse(Files.readString(MARKS).contains("10,64,-3"));
    }
}
