// Stand-in for Minecraft's GameRenderer: the camera, the main render target of the window
// (854 x 480, the game's first window size), and the frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;

import org.joml.Matrix4f;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final GameRenderState state = new GameRenderState();
    private final FirstPersonHandsAndItemsRenderer hands = new FirstPersonHandsAndItemsRenderer();
    private final ItemInHandRenderer itemInHand = new ItemInHandRenderer();
    private final LightTexture lightTexture = new LightTexture();
    /** What the last frame submitted. */
    public final SubmitNodeCollector submitNodes = new SubmitNodeCollector();
    private RenderTarget main;

    public Camera mainCamera() { return camera; }
    public GameRenderState gameRenderState() { return state; }

    public RenderTarget mainRenderTarget() {
        if (main == null) main = new TextureTarget("Main", 854, 480, true, GpuFormat.RGBA8_UNORM);
        return main;
    }

    /** One frame: the level seen from the camera, then the hands in first person. */
    public void render(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        submitNodes.submitted.clear();
        if (mc.level == null) return;
        // Partial tick 1 and an identity projection are used here; the game takes them from the
        // delta tracker and the camera.
        mc.levelRenderer.renderLevel(new PoseStack(), 1, System.nanoTime(), false, camera, this, lightTexture, new Matrix4f());
        if (mc.player != null && !camera.isDetached()) {
            // The hands get full brightness here; the game lights them with the packed light at
            // the player.
            hands.renderHandsWithItems(new PoseStack(), submitNodes, mc.player, LightTexture.FULL_BRIGHT);
            itemInHand.renderHandsWithItems(1, new PoseStack(), new MultiBufferSource() {}, mc.player, LightTexture.FULL_BRIGHT);
        }
    }
}
