/*
 * Tests GlassBlocksScreen against three blocks registered under the prismmod namespace: two
 * non-occluding plain blocks and a pane built as IronBarsBlock. Before each test the mod's state
 * goes back to OFF, the master switch goes on and both glass lists are emptied. Tests cover search
 * by block id and by mod display name, the per-block auto, yes and no choices, the mod's off and
 * auto toggle, all-auto, the master switch, and what Done saves and applies, including a resource
 * reload.
 */
package com.garritor.weatherglass;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.ScreensDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garritor.weatherglass.client.GlassBlocks;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScreensGlassBlocksTest {
    /**
     * Registered once for the class and kept so tests can ask GlassBlocks.is about their default
     * states.
     */
    private static Block frosted, ice;
    private final WeatherGlassConfig config = WeatherGlassConfig.get();

    @BeforeAll
    static void prismMod() throws IOException {
        cleanConfig();
        frosted = Registry.register(BuiltInRegistries.BLOCK, "prismmod:frosted_glass", new Block(Block.Properties.of().noOcclusion()));
        Registry.register(BuiltInRegistries.BLOCK, "prismmod:glass_pane", new IronBarsBlock(Block.Properties.of()));
        ice = Registry.register(BuiltInRegistries.BLOCK, "prismmod:ice_window", new Block(Block.Properties.of().noOcclusion()));
        // Only prismmod gets a display name, which is what lets the search "prism mod" match all
        // its blocks.
        GlassBlocks.modNames = id -> id.equals("prismmod") ? "Prism Mod" : id;
    }

    @BeforeEach
    void offAgain() {
        open(null);
        // Reset before every test because tests switch the mod to automatic.
        GlassBlocks.setModState("prismmod", GlassBlocks.ModState.OFF);
        config.glassMods = true;
        config.glassOn = config.glassOff = List.of();
    }

    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void aSearchNarrowsTheListAndABlockChoiceWithDoneMakesItGlass() throws IOException {
        TextureAtlas atlas = MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        open(new GlassBlocksScreen(null));
        // Before any search the list shows three rows with an auto button.
        assertEquals(3, find("weatherglass.glass.auto").size());
        ((EditBox) only("weatherglass.glass.search")).setValue("ICE");
        assertEquals(1, find("weatherglass.glass.auto").size());
        assertFalse(press("weatherglass.glass.auto"), "the mod is off");

        // The mod's off button switches the mod to automatic, after which a row's auto button
        // takes clicks and turns into yes.
        press("weatherglass.glass.mod.off");
        assertTrue(press("weatherglass.glass.auto"));
        assertEquals(1, find("weatherglass.glass.yes").size());
        // A choice is not applied until Done.
        assertFalse(GlassBlocks.is(ice.defaultBlockState()));
        press("gui.done");

        assertNull(MC.screen);
        assertTrue(GlassBlocks.is(ice.defaultBlockState()));
        assertTrue(GlassBlocks.is(frosted.defaultBlockState()), "the mod is automatic now");
        assertEquals("prismmod:ice_window", saved().getProperty("glass_on"));
        assertEquals("prismmod", saved().getProperty("glass_mods_auto"));
        // A replaced block atlas shows that Done reloaded the resources.
        assertNotSame(atlas, MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS), "resources reloaded to wrap the new glass");
    }

    @Test
    void allAutoClearsTheChoicesAndTheMasterSwitchTurnsEveryOtherModsGlassOff() throws IOException {
        open(new GlassBlocksScreen(null));
        // A mod's name finds all its blocks.
        ((EditBox) only("weatherglass.glass.search")).setValue("prism mod");
        assertEquals(3, find("weatherglass.glass.auto").size());
        press("weatherglass.glass.mod.off");
        // The first two rows go from auto to yes, then the second yes goes to no, leaving one no.
        click(find("weatherglass.glass.auto").get(0), 1);
        click(find("weatherglass.glass.auto").get(1), 1);
        click(find("weatherglass.glass.yes").get(1), 1);
        assertEquals(1, find("weatherglass.glass.no").size());
        press("weatherglass.glass.all_auto");
        assertEquals(3, find("weatherglass.glass.auto").size());

        // The master switch greys every row out; Done then saves glass_mods as false and, because
        // all-auto cleared the choices, an empty glass_on.
        press("weatherglass.glass.all:");
        assertTrue(find("weatherglass.glass.auto").stream().noneMatch(w -> w.active));
        press("gui.done");
        assertFalse(GlassBlocks.is(frosted.defaultBlockState()));
        assertEquals("false", saved().getProperty("glass_mods"));
        assertEquals("", saved().getProperty("glass_on"));
    }
}
