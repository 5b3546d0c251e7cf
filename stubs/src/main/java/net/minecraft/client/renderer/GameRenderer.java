// Stand-in for Minecraft's GameRenderer: the camera and the main render target of the window
// (854 x 480, the game's first window size).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final GameRenderState state = new GameRenderState();
    private RenderTarget main;

    public Camera mainCamera() { return camera; }
    public GameRenderState gameRenderState() { return state; }

    public RenderTarget mainRenderTarget() {
        if (main == null) main = new TextureTarget("Main", 854, 480, true, GpuFormat.RGBA8_UNORM);
        return main;
    }
}
