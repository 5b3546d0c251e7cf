/*
 * Checks, frame by frame, how many glass faces FogBlurRenderer counted and the vertex buffer
 * labelled "Weather Glass fog vertices" on the render device, using TickTestWorld's window, mesh
 * and ticks.
 */
package com.garritor.weatherglass.client;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.client.TickTestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garritor.weatherglass.WeatherGlassConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.io.IOException;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrameFogTest {
    @BeforeAll
    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    private static Optional<GpuBuffer> fogVertices() {
        return RenderSystem.getDevice().buffers.stream().filter(b -> b.label().equals("Weather Glass fog vertices")).findFirst();
    }

    /** Frames as the level renderer ends them, with the camera at the player's eyes. */
    private static void frames(int count) {
        // The camera is copied from the player before every frame, so moving the player below
        // changes what the frames see.
        MC.gameRenderer.mainCamera().position = MC.player.getEyePosition();
        MC.gameRenderer.mainCamera().xRot = MC.player.xRot;
        MC.gameRenderer.mainCamera().yRot = MC.player.yRot;
        for (int i = 0; i < count; i++) FogBlurRenderer.frame();
    }

    @Test
    void aFrameWithFoggedGlassInViewDrawsCondensationUnlessItIsOff() {
        var glass = window();
        // Register, draw one frame, build the window's mesh, then tick 20 times so the glass is
        // fogged before the checks.
        FogBlurRenderer.registered();
        frames(1);
        mesh(glass);
        ticks(20);

        WeatherGlassConfig.get().insideFrost = false;
        frames(1);
        assertEquals(1, FogBlurRenderer.lastFaces, "the fogged face is in view");
        assertTrue(fogVertices().isEmpty(), "but no condensation is drawn on it");

        WeatherGlassConfig.get().insideFrost = true;
        frames(1);
        byte[] vertices = fogVertices().orElseThrow().bytes();
        // The condensation and the rim of the window: a quad each, 36 bytes a vertex, white at
        // full fog, its alpha the fifteenth byte.
        for (int v = 0; v < 8; v++) assertEquals((byte) 0xFF, vertices[v * 36 + 15]);
        assertEquals(0, vertices[8 * 36 + 15]);

        // Standing at z = -3 with yaw 0, the player sees the fogged face from outside, so no face
        // is counted.
        MC.player.setPos(0.5, 64, -3);
        MC.player.yRot = 0;
        frames(1);
        assertEquals(0, FogBlurRenderer.lastFaces, "seen from outside");
    }
}
