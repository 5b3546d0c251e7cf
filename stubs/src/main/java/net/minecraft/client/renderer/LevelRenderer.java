// Stand-in for Minecraft's LevelRenderer: the light lookup that films use, and a frame of the
// level: the opaque sections, the player seen from outside, the translucent sections, the weather.
// Nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class LevelRenderer {
    private final ChunkSectionsToRender sections = new ChunkSectionsToRender();
    private final WeatherEffectRenderer weather = new WeatherEffectRenderer();
    private final PlayerModel playerModel = new PlayerModel();
    private final net.minecraft.client.model.PlayerModel<LivingEntity> olderPlayerModel = new net.minecraft.client.model.PlayerModel<>();

    /** Packed light at a position: the larger of the block light and its own emission, and sky. */
    public static int getLightColor(BlockAndTintGetter view, BlockPos pos) {
        // A block with emissive rendering does not get full brightness here, as it does in the
        // game.
        int block = Math.max(view.getBlockLight(pos), view.getBlockState(pos).getLightEmission());
        return LightTexture.pack(block, view.getSkyLight(pos));
    }

    /** The frame under the name and arguments it has in NeoForge's mappings: it renders the level. */
    public void renderLevel(GraphicsResourceAllocator allocator, DeltaTracker deltaTracker, boolean renderBlockOutline,
                            Camera camera, Matrix4f frustumMatrix, Matrix4f projectionMatrix, Matrix4f bobProjectionMatrix,
                            GpuBufferSlice fogValue, Vector4f fogColor, boolean shouldRenderSky) {
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = camera.position();
        render(allocator, deltaTracker, renderBlockOutline, cameraState, frustumMatrix, fogValue, fogColor, shouldRenderSky);
    }

    /**
     * The frame under the name and arguments it has in Forge's older mappings: the chunk layers, the
     * player seen from outside and the weather as the older game renders them, then the frame under
     * NeoForge's name.
     */
    public void renderLevel(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline,
                            Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = camera.position();
        renderChunkLayer(RenderType.solid(), poseStack, cam.x, cam.y, cam.z, projection);
        if (mc.player != null && camera.isDetached()) {
            olderPlayerModel.setupAnim(mc.player, 0, 0, 0, 0, mc.player.xRot);
            // Only the arms and sleeves are submitted here; the game draws the whole player
            // through its entity renderer.
            for (ModelPart part : new ModelPart[] { olderPlayerModel.f_102811_, olderPlayerModel.f_103375_,
                    olderPlayerModel.f_102812_, olderPlayerModel.f_103374_ }) {
                mc.gameRenderer.submitNodes.submitModelPart(part, poseStack);
            }
        }
        renderChunkLayer(RenderType.translucent(), poseStack, cam.x, cam.y, cam.z, projection);
        renderSnowAndRain(lightTexture, partialTick, cam.x, cam.y, cam.z);
        renderLevel(new GraphicsResourceAllocator() {}, DeltaTracker.ONE, renderBlockOutline, camera, poseStack.last().pose(),
                projection, projection, null, new Vector4f(), true);
    }

    private void renderChunkLayer(RenderType renderType, PoseStack poseStack, double camX, double camY, double camZ,
                                  Matrix4f projection) {}

    private void renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {}

    public void render(GraphicsResourceAllocator allocator, DeltaTracker deltaTracker, boolean renderBlockOutline,
                       CameraRenderState camera, Matrix4fc modelViewMatrix, GpuBufferSlice terrainFog,
                       Vector4f fogColor, boolean shouldRenderSky) {
        Minecraft mc = Minecraft.getInstance();
        GpuSampler atlasSampler = new GpuSampler(false);
        // Only the section groups and the weather are handled here; the game's frame also draws
        // the sky, entities, particles and clouds.
        sections.renderGroup(ChunkSectionLayerGroup.OPAQUE, atlasSampler);
        if (mc.player != null && mc.gameRenderer.mainCamera().isDetached()) {
            AvatarRenderState avatar = new AvatarRenderState();
            avatar.id = mc.player.getId();
            avatar.xRot = mc.player.xRot;
            playerModel.setupAnim(avatar);
            for (HumanoidArm arm : HumanoidArm.values()) {
                mc.gameRenderer.submitNodes.submitModelPart(playerModel.getArm(arm), new PoseStack());
            }
        }
        sections.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, atlasSampler);
        weather.render(camera.pos, new WeatherRenderState());
    }
}
