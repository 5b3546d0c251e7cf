package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.WeatherGlassConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Draws the fogged panes themselves, in two layers.
 *
 * <ol>
 *   <li>A mask of the fogged panes' footprints, through which one of three post chains
 *       ({@code fog_blur_1} to {@code fog_blur_3}) blurs the main target.</li>
 *   <li>A frost surface quad per fogged pane from the block atlas, and a rim quad on panes that
 *       have window edges but no fog run.</li>
 * </ol>
 *
 * <p>Under a shader pack the blur is skipped and only the surface is drawn.</p>
 */
public final class FogBlurRenderer {
    private FogBlurRenderer() {
    }

    private static final Identifier[] CHAINS = {
            Identifier.fromNamespaceAndPath("weatherglass", "fog_blur_1"),
            Identifier.fromNamespaceAndPath("weatherglass", "fog_blur_2"),
            Identifier.fromNamespaceAndPath("weatherglass", "fog_blur_3"),
    };

    /**
     * How far off the pane's plane the mask quads sit, so they pass the depth test against the
     * pane itself.
     */
    private static final float INSET = 0.01F;

    private static final Identifier MASK_ID = Identifier.fromNamespaceAndPath(
            "weatherglass", "textures/effect/fog_mask.png");

    /**
     * White wherever fogged glass is, with the blur strength as alpha. Depth-tested, no depth
     * writes, no culling.
     */
    private static final RenderPipeline MASK_PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withVertexShader("core/position_color")
            .withFragmentShader("core/position_color")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .withLocation(Identifier.fromNamespaceAndPath("weatherglass", "pipeline/fog_mask"))
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /** The most faces each list takes in a frame. Past it the rest are left out. */
    private static final int MOST = 1024;

    private static final float[] WHOLE = {1.0F, 1.0F, 1.0F, 1.0F};

    /** The screen-sized mask the blur chains read. */
    private static final MaskTexture MASK = new MaskTexture();

    private static @Nullable GpuBuffer maskVertices;
    private static @Nullable GpuBuffer fogVertices;
    private static RenderSystem.@Nullable AutoStorageIndexBuffer indices;
    private static @Nullable CrossFrameResourcePool pool;
    private static boolean registered;

    private static RenderSystem.AutoStorageIndexBuffer indices() {
        // Created on first use and shared by the mask and surface draws.
        if (indices == null) indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        return indices;
    }

    /**
     * Marks the fog blur as drawn here.
     */
    public static void registered() {
        // Sets FogBlur's self-drawn flag so FogBlur knows this class draws the blur.
        FogBlur.setSelfDrawn(true);
    }

    /**
     * An {@link AbstractTexture} so the post chains can bind it by id. Sized to the screen and
     * reallocated when that size changes.
     */
    private static final class MaskTexture extends AbstractTexture {
        int width;
        int height;

        void resize(int w, int h) {
            // Keeps the texture while the size is unchanged. Otherwise it frees the old one before
            // creating the new one.
            if (texture != null && w == width && h == height) return;
            releaseTextures();
            texture = RenderSystem.getDevice().createTexture(
                    "Weather Glass fog mask", 5 | 8, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
            textureView = RenderSystem.getDevice().createTextureView(texture);
            width = w;
            height = h;
        }
    }

    /**
     * Per-face data that depends only on position, kept until the cache is cleared every
     * {@link #CACHE_TICKS} ticks. The fog state is refreshed once per game tick.
     *
     * <p>Keyed by face, since two faces of one block differ.</p>
     */
    private static final class Cached {
        final FogBlur.Face face;
        final float plane;

        final float u0, u1;
        final int[] light;
        final float[] distances;
        final int variant;
        final AABB box;

        long tick = Long.MIN_VALUE;
        float[] thickness = WHOLE;
        int slot = -1;
        final int edges;
        final List<float[]> strips = new ArrayList<>();

        Cached(ClientLevel level, FogBlur.Face face) {
            this.face = face;
            BlockPos pos = face.pos();
            Direction side = face.side();

            float[] span = FilmLayout.span(level.getBlockState(pos), side);
            // Without a span the face is skipped in render(), and the other span fields stay 0.
            this.drawn = span != null;
            this.plane = span == null ? 0F : span[0];
            // North and east faces run U the other way.
            boolean flipped = side == Direction.NORTH || side == Direction.EAST;
            // North and east faces mirror the span. A span from 0.1 to 0.3 becomes u from 0.7 to
            // 0.9.
            this.u0 = span == null ? 0F : flipped ? 1 - span[2] : span[1];
            this.u1 = span == null ? 0F : flipped ? 1 - span[1] : span[2];
            this.light = FilmLight.corners(level, pos, side);
            this.distances = FogCover.distances(level, pos, side);
            this.edges = RainExposure.windowEdges(level, pos, side);
            this.variant = FrostPattern.rimVariant(pos, side);
            this.box = new AABB(pos);
        }

        /** Whether the block has a film span on this side. */
        final boolean drawn;

        void update(long now, float cover) {
            // Runs at most once per game tick however many frames draw. The Long.MIN_VALUE start
            // makes the first call always run.
            if (tick == now) return;
            tick = now;
            slot = FogRuns.slot(face.pos(), face.side());
            float[] density = slot >= 0 ? FogRuns.density(face.pos(), face.side()) : null;
            strips.clear();
            if (density != null) {
                // Under a run the thickness is the run's own density.
                thickness = WHOLE;
                strips(strips, density, FogRuns.size());
            } else {
                thickness = FogCover.factors(distances, cover);
                // A slot without density counts as no run, so fogged() and the rim choice treat
                // the face as plain frost.
                slot = -1;
            }
        }

        /** Anything here to draw. */
        boolean fogged() {
            // A face is fogged if it has a run, or if any one corner has thickness above 0.
            return slot >= 0 || Math.max(Math.max(thickness[0], thickness[1]),
                    Math.max(thickness[2], thickness[3])) > 0F;
        }
    }

    private static final Map<FogBlur.Face, Cached> CACHE = new HashMap<>();

    /**
     * How many game ticks the cache lasts before it is rebuilt.
     */
    private static final int CACHE_TICKS = 10;

    private static long cachedAt = Long.MIN_VALUE;

    private static Cached cached(ClientLevel level, FogBlur.Face face) {
        return CACHE.computeIfAbsent(face, f -> new Cached(level, f));
    }

    /** Draws the frame's fog, adds its time to {@link FogBlur#renderNanos}, then calls {@link FogBlur#frame}. */
    public static void frame() {
        long start = System.nanoTime();
        render();
        // The time is added even when render() returns early.
        FogBlur.renderNanos += System.nanoTime() - start;
        FogBlur.frame();
    }

    /** How many fogged faces the last frame drew. */
    public static volatile int lastFaces;

    /**
     * Per frame: the visible faces with fog to draw. Reused between frames.
     */
    private static final List<Cached> SHAPES = new ArrayList<>();

    /**
     * Per frame: the visible faces with window edges and no fog run, which get a rim.
     */
    private static final List<Cached> RIMS = new ArrayList<>();

    /** The mask quads of a frame as {@code [u0, u1, v0, v1, alpha]}, beside the faces they belong to. */
    private static final List<float[]> MASK_QUADS = new ArrayList<>();
    private static final List<Cached> MASK_OWNERS = new ArrayList<>();

    private static void render() {
        // Reset first, so every early return reports 0.
        lastFaces = 0;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        WeatherGlassConfig config = WeatherGlassConfig.get();
        if (level == null || !config.snowOn() || !config.inside) return;

        Vec3 camera = mc.gameRenderer.mainCamera().position();
        List<FogBlur.Face> faces = FogBlur.visible(camera);
        if (faces.isEmpty()) return;
        long now = level.getGameTime();
        // Rebuilds the cache when game time moves past the window or goes backwards. With cachedAt
        // = 100 it clears again at 110. The first call always clears, since Long.MIN_VALUE + 10
        // does not overflow.
        if (now < cachedAt || now >= cachedAt + CACHE_TICKS) {
            CACHE.clear();
            cachedAt = now;
        }
        Frustum frustum = mc.gameRenderer.mainCamera().getCullFrustum();
        float cover = FogCover.cover();
        boolean rims = FilmSprites.rimVisibility() > 0F;

        SHAPES.clear();
        RIMS.clear();
        for (FogBlur.Face face : faces) {
            Cached c = cached(level, face);
            if (!c.drawn) continue;
            if (!frustum.isVisible(c.box)) continue;
            c.update(now, cover);
            // Faces past MOST in either list are left out for this frame.
            if (c.fogged() && SHAPES.size() < MOST) SHAPES.add(c);
            // Panes with a fog run get no rim.
            if (rims && c.edges != 0 && c.slot < 0 && RIMS.size() < MOST) RIMS.add(c);
        }
        if (SHAPES.isEmpty() && RIMS.isEmpty()) return;

        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        GpuTextureView depth = main.getDepthTextureView();
        // Without both target views there is nothing to draw into.
        if (depth == null || main.getColorTextureView() == null) return;

        boolean shaders = shaderPack();
        float strength = FogBlur.strength();
        // Under a shader pack the blur is skipped and only the surface is drawn.
        if (!SHAPES.isEmpty() && !shaders && config.fogBlur != 0 && strength > 0.02F) {
            blur(mc, config, main, depth, camera, strength);
        }
        fog(mc, config, main, depth, camera);
        // Counts every fogged face, including those whose surface the condensation setting skips.
        lastFaces = SHAPES.size();
    }

    /**
     * The blur: draws the fogged panes into the mask, then runs the chosen post chain over the
     * main target.
     */
    private static void blur(Minecraft mc, WeatherGlassConfig config, RenderTarget main,
                             GpuTextureView depth, Vec3 camera, float strength) {
        // Registered once, so the post chains can bind the mask by MASK_ID.
        if (!registered) {
            mc.getTextureManager().register(MASK_ID, MASK);
            registered = true;
        }
        MASK.resize(main.width, main.height);

        // Strength 1 gives 242 and strength 0.5 gives 121, so the mask never reaches full opacity.
        int alpha = Math.round(strength * 0.95F * 255F);
        // [u0, u1, v0, v1, alpha]. A face with a run is masked along the run's strips, each at
        // the strip's fog level; any other face is masked whole.
        MASK_QUADS.clear();
        MASK_OWNERS.clear();
        for (Cached c : SHAPES) {
            if (c.slot < 0) {
                MASK_QUADS.add(new float[]{c.u0, c.u1, 0, 1, alpha});
                MASK_OWNERS.add(c);
                continue;
            }
            for (float[] s : c.strips) {
                // Clips the strip to the film's span. A strip that falls wholly outside it is
                // dropped.
                float u0 = Math.max(s[0], c.u0), u1 = Math.min(s[1], c.u1);
                if (u1 > u0) {
                    // Scales by the strip's level: 242 at level 0.5 gives 121.
                    MASK_QUADS.add(new float[]{u0, u1, s[2], s[3], Math.round(alpha * s[4])});
                    MASK_OWNERS.add(c);
                }
            }
        }
        // Can happen when every strip of every run falls outside its span.
        if (MASK_QUADS.isEmpty()) return;
        // Four vertices per quad. Ten quads take 40 times the vertex size.
        int bytes = MASK_QUADS.size() * 4 * DefaultVertexFormat.POSITION_COLOR.getVertexSize();
        // The buffer only ever grows, to at least 256 vertices, so small frames do not reallocate.
        // The old buffer is closed before it is replaced.
        if (maskVertices == null || maskVertices.size() < bytes) {
            if (maskVertices != null) maskVertices.close();
            maskVertices = RenderSystem.getDevice().createBuffer(
                    () -> "Weather Glass fog mask vertices",
                    40,
                    Math.max(bytes, 256L * DefaultVertexFormat.POSITION_COLOR.getVertexSize()));
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Sized from the same count as the GPU write, so the mesh and the slice agree.
        try (ByteBufferBuilder memory = ByteBufferBuilder.exactlySized(bytes)) {
            BufferBuilder builder = new BufferBuilder(memory, PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            for (int i = 0; i < MASK_QUADS.size(); i++) {
                float[] q = MASK_QUADS.get(i);
                Cached c = MASK_OWNERS.get(i);
                maskQuad(builder, c.face.pos(), c.face.side(), c.plane, camera, (int) q[4],
                        c.thickness, q[0], q[1], q[2], q[3]);
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                encoder.writeToBuffer(maskVertices.slice(0, bytes), mesh.vertexBuffer());
            }
        }

        // Six indices per quad, from the shared sequential quad index buffer, which grows to fit.
        int indexCount = MASK_QUADS.size() * 6;
        indices().requestIndexCount(indexCount);
        GpuBuffer indexBuffer = indices().getBuffer(indexCount);

        // Clears the mask to zero each frame and tests against the main depth without writing it.
        try (RenderPass pass = encoder.createRenderPass(() -> "Weather Glass fog mask",
                MASK.getTextureView(), Optional.of(new Vector4f(0)), depth,
                OptionalDouble.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(MASK_PIPELINE));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms()
                    .writeTransform(RenderSystem.getModelViewMatrixCopy()));
            pass.setVertexBuffer(0, maskVertices.slice());
            pass.setIndexBuffer(indexBuffer, indices().type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }

        // Here fogBlur is 1 to 3 and maps to CHAINS[0] to CHAINS[2]. A value of 0 never reaches
        // this point, because render() checks for it.
        PostChain chain = mc.getShaderManager().getPostChain(CHAINS[config.fogBlur - 1],
                LevelTargetBundle.MAIN_TARGETS);
        // With no chain loaded, the mask is still drawn but nothing blurs the main target.
        if (chain == null) return;
        if (pool == null) pool = new CrossFrameResourcePool(3);
        chain.process(main, pool);
        // Ends the pool's frame after each process so the pooled targets age across frames.
        pool.endFrame();
    }

    /**
     * The surface itself: a quad per fogged pane from the block atlas, drawn as
     * {@code entityTranslucent} into the main target, then the rims.
     *
     * <p>A pane with a run shows the run's sprite; any other shows the inside frost sprite at the
     * {@link FogCover} factors.</p>
     */
    private static void fog(Minecraft mc, WeatherGlassConfig config, RenderTarget main,
                            GpuTextureView depth, Vec3 camera) {
        // Count the quads first to size the buffer.
        int drawn = 0;
        // This filter must match the one in the drawing loop below. Otherwise the quads written no
        // longer match the byte count the buffers were sized for.
        for (Cached s : SHAPES) {
            if (!config.condensationOn() && s.slot < 0) continue;
            drawn++;
        }
        int count = drawn + RIMS.size();
        if (count == 0) return;

        TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        int pixels = FilmSprites.PIXELS[FilmSprites.res(config.snowPixels)];

        RenderType type = RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS, false);
        PreparedRenderType prepared = type.prepare();
        VertexFormat format = type.format();

        int bytes = count * 4 * format.getVertexSize();
        if (fogVertices == null || fogVertices.size() < bytes) {
            if (fogVertices != null) fogVertices.close();
            fogVertices = RenderSystem.getDevice().createBuffer(
                    () -> "Weather Glass fog vertices",
                    40,
                    Math.max(bytes, 256L * format.getVertexSize()));
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (ByteBufferBuilder memory = ByteBufferBuilder.exactlySized(bytes)) {
            BufferBuilder builder = new BufferBuilder(memory, PrimitiveTopology.QUADS, format);
            for (Cached c : SHAPES) {
                // With condensation off, only panes with a run get a surface.
                if (!config.condensationOn() && c.slot < 0) continue;
                Identifier id = c.slot >= 0
                        ? FilmSprites.fogRunId(pixels, c.slot)
                        : FilmSprites.insideFrostId(pixels, c.edges + 16 * c.variant);
                fogQuad(builder, c.face.pos(), c.face.side(), c.plane, camera,
                        atlas.getSprite(id), c.light, c.thickness, c.u0, c.u1, INSET / 2);
            }
            for (Cached c : RIMS) {
                Identifier id = FilmSprites.rimId(pixels, c.edges + 16 * c.variant);
                fogQuad(builder, c.face.pos(), c.face.side(), c.plane, camera,
                        atlas.getSprite(id), c.light, WHOLE, c.u0, c.u1, INSET * 0.3F);
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                encoder.writeToBuffer(fogVertices.slice(0, bytes), mesh.vertexBuffer());
            }
        }

        int indexCount = count * 6;
        indices().requestIndexCount(indexCount);
        GpuBuffer indexBuffer = indices().getBuffer(indexCount);

        try (RenderPass pass = encoder.createRenderPass(() -> "Weather Glass fog",
                main.getColorTextureView(), Optional.empty(),
                depth, OptionalDouble.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(prepared.pipeline()));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
            // Binds the atlas and other textures the entityTranslucent type expects.
            for (PreparedRenderType.Texture texture : prepared.textures()) {
                pass.setUniform(texture.name(), texture.textureView(), texture.sampler());
            }
            pass.setVertexBuffer(0, fogVertices.slice());
            pass.setIndexBuffer(indexBuffer, indices().type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    /**
     * A quad in the fogged face's plane, set {@code inset} off it. Alpha is the frost and the
     * texture's v runs down the face.
     *
     * <p>{@code thickness} is the frost per corner, interpolated across the face by
     * {@link FogCover#at}.</p>
     */
    private static void fogQuad(BufferBuilder builder, BlockPos pos, Direction side, float plane,
                                Vec3 camera, TextureAtlasSprite sprite, int[] light,
                                float[] thickness, float u0, float u1, float inset) {
        float x0 = (float) (pos.getX() - camera.x);
        float y0 = (float) (pos.getY() - camera.y);
        float z0 = (float) (pos.getZ() - camera.z);
        // Offset against the face's axis direction.
        float depth = plane - (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? inset : -inset);

        for (int corner = 0; corner < 4; corner++) {
            // Corners run top-left, bottom-left, bottom-right, top-right in u and v, with v 0 at
            // the top (y + 1).
            float u = corner < 2 ? u0 : u1;
            float v = corner == 1 || corner == 2 ? 1F : 0F;
            float x, z;
            switch (side) {
                case SOUTH: x = x0 + u;     z = z0 + depth; break;
                // North and east run u against their axis, as the Cached span does.
                case NORTH: x = x0 + 1 - u; z = z0 + depth; break;
                case EAST:  x = x0 + depth; z = z0 + 1 - u; break;
                default:    x = x0 + depth; z = z0 + u;     break;
            }
            // Light and alpha are read at this corner's place along the face.
            float along = FilmLight.along(side, x - x0, z - z0);
            int lit = FilmLight.at(light, 0, along, 1 - v);
            int alpha = Math.round(FogCover.at(thickness, along, 1 - v) * 255F);
            // Packs white with alpha in the top byte, so alpha must stay within 0 to 255.
            builder.addVertex(x, y0 + 1 - v, z, (alpha << 24) | 0xFFFFFF,
                            sprite.getU0() + (sprite.getU1() - sprite.getU0()) * u,
                            sprite.getV0() + (sprite.getV1() - sprite.getV0()) * v,
                            OverlayTexture.NO_OVERLAY, lit,
                            side.getStepX(), 0, side.getStepZ());
        }
    }

    /**
     * A run's cells down each column as {@code [u0, u1, v0, v1, level]} strips, as fractions of
     * the face, v from the top. Cells under 0.04 are left out.
     */
    private static void strips(List<float[]> out, float[] density, int size) {
        for (int x = 0; x < size; x++) {
            int y = 0;
            while (y < size) {
                float c = density[y * size + x];
                if (c < 0.04F) {
                    y++;
                    continue;
                }
                // The level the density quantises to: cells that round alike share a strip.
                int level = Math.round(c * 8);
                int end = y + 1;
                while (end < size && Math.round(density[end * size + x] * 8) == level) end++;
                // With size 16, column 3 spans u from 0.1875 to 0.25.
                out.add(new float[]{(float) x / size, (float) (x + 1) / size,
                        (float) y / size, (float) end / size, level / 8F});
                y = end;
            }
        }
    }

    /**
     * A quad in the fogged face's plane, with v as a fraction from the top (as in
     * {@link #fogQuad}) and alpha scaled per corner by {@link FogCover#at}.
     */
    private static void maskQuad(BufferBuilder builder, BlockPos pos, Direction side, float plane,
                                 Vec3 camera, int alpha, float[] thickness,
                                 float u0, float u1, float v0, float v1) {
        float x0 = (float) (pos.getX() - camera.x);
        float y0 = (float) (pos.getY() - camera.y);
        float z0 = (float) (pos.getZ() - camera.z);
        float top = y0 + 1 - v0;       // v0 is the top, which is our high y
        // v1 is the bottom, which is the lower y.
        float bottom = y0 + 1 - v1;
        float depth = plane - (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? INSET : -INSET);
        // Turns u into a distance along the block's axis and mirrors it for north and east. There,
        // u from 0.2 to 0.5 becomes 0.5 to 0.8, so a0 stays below a1.
        float a0 = switch (side) {
            case SOUTH, WEST -> u0;
            default -> 1 - u1;
        };
        float a1 = switch (side) {
            case SOUTH, WEST -> u1;
            default -> 1 - u0;
        };
        // Heights are passed as 1 - v, measured from the bottom. Here 1 - v1 is the quad's lower
        // edge.
        int lowA0 = Math.round(alpha * FogCover.at(thickness, a0, 1 - v1));
        int lowA1 = Math.round(alpha * FogCover.at(thickness, a1, 1 - v1));
        int highA1 = Math.round(alpha * FogCover.at(thickness, a1, 1 - v0));
        int highA0 = Math.round(alpha * FogCover.at(thickness, a0, 1 - v0));

        switch (side) {
            case SOUTH, NORTH -> {
                float z = z0 + depth;
                vertex(builder, x0 + a0, bottom, z, lowA0);
                vertex(builder, x0 + a1, bottom, z, lowA1);
                vertex(builder, x0 + a1, top, z, highA1);
                vertex(builder, x0 + a0, top, z, highA0);
            }
            default -> {
                float x = x0 + depth;
                vertex(builder, x, bottom, z0 + a0, lowA0);
                vertex(builder, x, bottom, z0 + a1, lowA1);
                vertex(builder, x, top, z0 + a1, highA1);
                vertex(builder, x, top, z0 + a0, highA0);
            }
        }
    }

    private static void vertex(BufferBuilder builder, float x, float y, float z, int alpha) {
        builder.addVertex(x, y, z).setColor(0xFF, 0xFF, 0xFF, alpha);
    }

    /** Found reflectively: Iris is an optional dependency. */
    private static @Nullable Method irisInstance, irisInUse;
    private static boolean irisLooked;

    /** Whether an Iris shader pack is in use. The API is looked up once; without it this is false. */
    static boolean shaderPack() {
        if (!irisLooked) {
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisInstance = api.getMethod("getInstance");
                irisInUse = api.getMethod("isShaderPackInUse");
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException e) {
                WeatherGlass.LOG.warn(
                        "Iris found but not its API: the fog blur stays on", e);
            }
        }
        // If the lookup failed, the blur is always kept.
        if (irisInstance == null || irisInUse == null) return false;
        try {
            // getInstance is static, so it is invoked with a null receiver.
            return (boolean) irisInUse.invoke(irisInstance.invoke(null));
        } catch (ReflectiveOperationException e) {
            // A failed call counts as no shader pack, so the blur stays on.
            return false;
        }
    }
}
