package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.WeatherGlassConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/**
 * Renders the frost haze on glass faces.
 *
 * With no shader pack, every fogged face is masked into the blur post
 * chain, which blurs the scene where the mask allows. The frost and rim
 * sprites are then drawn translucent over the faces. While an Iris shader
 * pack is in use the blur is skipped.
 */
public final class FogBlurRenderer {
    private FogBlurRenderer() {}

    /** One post chain per blur strength setting. */
    private static final ResourceLocation[] CHAINS = {
            ResourceLocation.fromNamespaceAndPath("weatherglass", "shaders/post/fog_blur_1.json"),
            ResourceLocation.fromNamespaceAndPath("weatherglass", "shaders/post/fog_blur_2.json"),
            ResourceLocation.fromNamespaceAndPath("weatherglass", "shaders/post/fog_blur_3.json"),
    };
    /** How far the layers sit off their plane, against z-fighting. Distinct layers get distinct depths. */
    private static final float INSET = 0.01f;

    /** The most faces kept in the per-frame lists; the rest are not drawn. */
    private static final int MOST = 1024;

    /** Full thickness at every corner. */
    private static final float[] WHOLE = {1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * The chain is kept across frames and rebuilt only when the strength or the resource manager
     * changes. chainFailed stops a chain that cannot be made from being attempted and logged again
     * on every frame, until one of those changes.
     */
    @Nullable
    private static PostChain chain;
    private static int chainStrength;
    @Nullable
    private static ResourceManager chainResources;
    private static int chainWidth;
    private static int chainHeight;
    private static boolean chainFailed;

    /** What a face needs for drawing, measured once and kept for a while. */
    private static final class Cached {
        final FogBlur.Face face;
        final boolean drawn;
        final float plane;
        final float u0;
        final float u1;
        /** The light at the face's corners. */
        final int[] light;
        final float[] distances;
        final int edges;
        final int variant;
        final AABB box;

        /** The game tick of the last update. */
        long tick = Long.MIN_VALUE;
        /** Full when the face is in a haze run, else the cover's corner factors. */
        float[] thickness = WHOLE;
        /** The haze run slot, or {@code -1} when the cover is used. */
        int slot = -1;

        /** The haze run's density strips, when the face is in one. */
        final List<float[]> strips = new ArrayList<>();

        Cached(ClientLevel level, FogBlur.Face face) {
            this.face = face;
            BlockPos pos = face.pos();
            Direction side = face.side();
            float[] span = FilmLayout.span(level.getBlockState(pos), side);
            this.drawn = span != null;
            this.plane = span == null ? 0.0f : span[0];
            /* North and east faces run their u mirrored. */
            boolean flipped = side == Direction.NORTH || side == Direction.EAST;
            this.u0 = span == null ? 0.0f : flipped ? 1.0f - span[2] : span[1];
            this.u1 = span == null ? 0.0f : flipped ? 1.0f - span[1] : span[2];
            this.light = FilmLight.corners(level, pos, side);
            this.distances = FogCover.distances(level, pos, side);
            this.edges = RainExposure.windowEdges(level, pos, side);
            this.variant = FrostPattern.rimVariant(pos, side);
            this.box = new AABB(pos);
        }

        void update(long now, float cover) {
            // Several frames can fall in one game tick, so the run and cover lookups happen at
            // most once per tick.
            if (this.tick == now) return;
            this.tick = now;
            this.slot = FogRuns.slot(this.face.pos(), this.face.side());
            float[] density = this.slot >= 0 ? FogRuns.density(this.face.pos(), this.face.side()) : null;
            this.strips.clear();
            if (density != null) {
                this.thickness = WHOLE;
                // The density strips carry the haze's shape, so the corner factors stay full and
                // do not fade it a second time.
                FogBlurRenderer.strips(this.strips, density, FogRuns.size());
            } else {
                this.thickness = FogCover.factors(this.distances, cover);
                // The slot is dropped whenever there is no density, even if FogRuns gave a slot,
                // so slot >= 0 always means strips are present.
                this.slot = -1;
            }
        }

        /** Whether there is anything here to blur or to sheet. */
        boolean fogged() {
            return this.slot >= 0
                    || Math.max(Math.max(this.thickness[0], this.thickness[1]),
                    Math.max(this.thickness[2], this.thickness[3])) > 0.0f;
        }
    }

    /**
     * Entries measured from the world go stale, so the cache is cleared every CACHE_TICKS ticks.
     * It is also cleared when game time goes backwards.
     */
    private static final Map<FogBlur.Face, Cached> CACHE = new HashMap<>();
    /** Half a second of game time. */
    private static final int CACHE_TICKS = 10;
    private static long cachedAt = Long.MIN_VALUE;

    private static Cached cached(ClientLevel level, FogBlur.Face face) {
        return CACHE.computeIfAbsent(face, f -> new Cached(level, f));
    }

    private static final List<Cached> SHAPES = new ArrayList<>();
    private static final List<Cached> RIMS = new ArrayList<>();
    private static final List<float[]> MASK_QUADS = new ArrayList<>();
    private static final List<Cached> MASK_OWNERS = new ArrayList<>();

    /** Marks the haze as drawn by this renderer. */
    public static void registered() {
        FogBlur.setSelfDrawn(true);
    }

    private static boolean registered;

    /**
     * Draws the blur and the frost with the given model view, and adds the
     * time taken to the haze's render time.
     */
    public static void frame(Matrix4f modelView, @Nullable Frustum frustum, float partialTick) {
        long start = System.nanoTime();
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        // The model view is restored in finally, so an exception while drawing cannot leave later
        // rendering with this frame's matrix.
        stack.pushMatrix();
        stack.set(modelView);
        RenderSystem.applyModelViewMatrix();
        try {
            render(frustum, partialTick);
        } finally {
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
        FogBlur.renderNanos += System.nanoTime() - start;
        FogBlur.frame();
    }

    /** How many faces carried fog in the last frame. */
    public static volatile int lastFaces;

    private static void render(@Nullable Frustum frustum, float partialTick) {
        // Reset first, so every early return reports zero faces.
        lastFaces = 0;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        WeatherGlassConfig config = WeatherGlassConfig.get();
        if (level == null || !config.snowOn()) return;

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        List<FogBlur.Face> faces = FogBlur.visible(camera);
        if (faces.isEmpty()) return;

        long now = level.getGameTime();
        // now < cachedAt catches game time jumping back. The window is added to cachedAt rather
        // than subtracted from now, so the Long.MIN_VALUE start does not overflow.
        if (now >= cachedAt + CACHE_TICKS || now < cachedAt) {
            CACHE.clear();
            cachedAt = now;
        }

        float cover = FogCover.cover();
        float rims = FilmSprites.rimVisibility();
        SHAPES.clear();
        RIMS.clear();
        for (FogBlur.Face f : faces) {
            Cached c = cached(level, f);
            if (!c.drawn) continue;
            if (frustum != null && !frustum.isVisible(c.box)) continue;
            // Updated only after culling, so faces off screen cost no run or cover lookups.
            c.update(now, cover);

            // Faces past MOST are dropped for this frame in the order FogBlur.visible gives them.
            if (c.fogged() && SHAPES.size() < MOST) SHAPES.add(c);
            if (rims > 0.0f && c.edges != 0 && RIMS.size() < MOST) RIMS.add(c);
        }
        if (SHAPES.isEmpty() && RIMS.isEmpty()) return;

        RenderTarget main = mc.getMainRenderTarget();
        boolean shaders = shaderPack();
        float strength = FogBlur.strength();
        // config.fogBlur is 0 for off and otherwise 1 to 3, which indexes CHAINS as strength - 1.
        if (!SHAPES.isEmpty() && !shaders && config.fogBlur != 0 && strength > 0.02f) {
            blur(mc, config, main, camera, strength, partialTick);
        }

        fog(mc, config, camera);
        lastFaces = SHAPES.size();
    }

    /**
     * The blur chain for a strength, remade when the strength or the
     * resources change and resized along with the main target.
     */
    @Nullable
    private static PostChain chain(Minecraft mc, int strength, RenderTarget main) {
        ResourceManager resources = mc.getResourceManager();
        if ((chain != null || chainFailed) && (chainStrength != strength || chainResources != resources)) {
            if (chain != null) chain.close();
            chain = null;
            chainFailed = false;
        }
        if (chain == null && !chainFailed) {
            try {
                chain = new PostChain(mc.getTextureManager(), resources, main, CHAINS[strength - 1]);
                chainStrength = strength;
                chainResources = resources;
                // -1 matches no target width, so a new chain is always resized once before use.
                chainWidth = -1;
            } catch (Exception e) {
                WeatherGlass.LOG.warn("Weather Glass: the fog blur could not be made", e);
                chainFailed = true;
                chainStrength = strength;
                chainResources = resources;
            }
        }
        if (chain != null && (chainWidth != main.width || chainHeight != main.height)) {
            chain.resize(main.width, main.height);
            chainWidth = main.width;
            chainHeight = main.height;
        }
        return chain;
    }

    /**
     * Masks the fogged faces into the chain's mask target, depth tested
     * against the scene, then runs the blur and takes the mask's depth back
     * into the main target.
     */
    private static void blur(Minecraft mc, WeatherGlassConfig config, RenderTarget main, Vec3 camera,
                             float strength, float partialTick) {
        PostChain chain = chain(mc, config.fogBlur, main);
        if (chain == null) return;
        // Mask alpha tops out just short of opaque. For example, strength 1.0 gives round(242.25)
        // = 242 and strength 0.5 gives 121.
        int alpha = Math.round(strength * 0.95f * 255.0f);

        MASK_QUADS.clear();
        MASK_OWNERS.clear();
        for (Cached s : SHAPES) {
            if (s.slot < 0) {
                // A cover face is one quad over the pane's span at full height. Its corner
                // thickness shapes the alpha later, in maskQuad.
                MASK_QUADS.add(new float[] {s.u0, s.u1, 0.0f, 1.0f, alpha});
                MASK_OWNERS.add(s);
                continue;
            }
            for (float[] strip : s.strips) {
                // Strips span the whole face, so they are clipped to the pane's u span. A strip
                // lying wholly outside the span gives no quad.
                float u0 = Math.max(strip[0], s.u0);
                float u1 = Math.min(strip[1], s.u1);
                if (u1 > u0) {
                    MASK_QUADS.add(new float[] {u0, u1, strip[2], strip[3], Math.round(alpha * strip[4])});
                    MASK_OWNERS.add(s);
                }
            }
        }
        if (MASK_QUADS.isEmpty()) return;

        // The mask is cleared to transparent so only fogged faces let the blur through. The
        // scene's depth is copied in so faces hidden behind blocks are left out of the mask.
        RenderTarget mask = chain.getTempTarget("mask");
        mask.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        mask.clear(Minecraft.ON_OSX);
        mask.copyDepthFrom(main);
        mask.bindWrite(false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Depth writes are off so mask quads never hide one another. Blend is off, so an overlap
        // takes the last quad's alpha instead of adding up.
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        // Culling is off so a quad shows from either side of the pane.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < MASK_QUADS.size(); i++) {
            float[] q = MASK_QUADS.get(i);
            Cached s = MASK_OWNERS.get(i);
            maskQuad(buffer, s.face.pos(), s.face.side(), s.plane, camera, (int) q[4],
                    s.thickness, q[0], q[1], q[2], q[3]);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();

        chain.process(partialTick);
        // The mask still holds the scene depth copied in before the chain ran. Copying it back
        // gives the main target that depth for what is drawn after the blur.
        main.copyDepthFrom(mask);
        main.bindWrite(false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    /**
     * Draws the frost sprites on the fogged faces and the rim sprites on
     * the window edges. Faces outside a haze run are skipped unless inside
     * frost is on.
     */
    private static void fog(Minecraft mc, WeatherGlassConfig config, Vec3 camera) {
        // Counted first so that an empty buffer is never built, since buildOrThrow does not accept
        // one.
        int n = 0;
        for (Cached c : SHAPES) {
            if (!config.insideFrost && c.slot < 0) continue;
            n++;
        }
        n += RIMS.size();
        if (n == 0) return;

        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        int pixels = FilmSprites.PIXELS[FilmSprites.res(config.snowPixels)];
        RenderType type = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS, false);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, type.format());
        for (Cached s : SHAPES) {
            if (!config.insideFrost && s.slot < 0) continue;
            ResourceLocation id = s.slot >= 0
                    ? FilmSprites.fogRunId(pixels, s.slot)
                    : FilmSprites.insideFrostId(pixels, s.edges + 16 * s.variant);
            TextureAtlasSprite sprite = atlas.getSprite(id);
            fogQuad(buffer, s.face.pos(), s.face.side(), s.plane, camera, sprite, s.light, s.thickness,
                    s.u0, s.u1, INSET * 0.5f);
        }
        for (Cached s : RIMS) {
            ResourceLocation id = FilmSprites.rimId(pixels, s.edges + 16 * s.variant);
            TextureAtlasSprite sprite = atlas.getSprite(id);
            fogQuad(buffer, s.face.pos(), s.face.side(), s.plane, camera, sprite, s.light, WHOLE,
                    s.u0, s.u1, 0.003f);
        }
        type.draw(buffer.buildOrThrow());
    }

    /**
     * Lies on the pane's part of the face; {@code inset} is how far it
     * stands off the pane's plane.
     */
    private static void fogQuad(BufferBuilder buffer, BlockPos pos, Direction side, float plane, Vec3 camera,
                                TextureAtlasSprite sprite, int[] light, float[] thickness,
                                float u0, float u1, float inset) {
        float x0 = (float) (pos.getX() - camera.x);
        float y0 = (float) (pos.getY() - camera.y);
        float z0 = (float) (pos.getZ() - camera.z);
        // The offset is subtracted, so positive-facing sides move toward lower coordinates and
        // negative-facing sides toward higher ones.
        float depth = plane - (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? inset : -inset);

        for (int corner = 0; corner < 4; corner++) {
            // Corners run (u0,top), (u0,bottom), (u1,bottom), (u1,top). v is 0 at the top of the
            // block, so y is y0 + 1 - v.
            float u = (corner < 2 ? u0 : u1);
            float v = (corner == 1 || corner == 2 ? 1.0f : 0.0f);
            float x;
            float z;
            switch (side) {
                case SOUTH -> { x = x0 + u; z = z0 + depth; }
                case NORTH -> { x = x0 + (1.0f - u); z = z0 + depth; }
                case EAST -> { x = x0 + depth; z = z0 + (1.0f - u); }
                default -> { x = x0 + depth; z = z0 + u; }
            }
            // Light and thickness are sampled from the corner's actual position, not the mirrored
            // u, so they line up on both the north/east and the south/west faces.
            float along = FilmLight.along(side, x - x0, z - z0);
            int lit = FilmLight.at(light, 0, along, 1.0f - v);
            // The thickness factors lie in 0..1, so the alpha stays within 0..255 and fits the top
            // byte of the colour.
            int alpha = Math.round(FogCover.at(thickness, along, 1.0f - v) * 255.0f);

            buffer.addVertex(x, y0 + (1.0f - v), z)
                    .setColor(alpha << 24 | 0xFFFFFF)
                    .setUv(sprite.getU0() + (sprite.getU1() - sprite.getU0()) * u,
                            sprite.getV0() + (sprite.getV1() - sprite.getV0()) * v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(lit)
                    .setNormal(side.getStepX(), 0.0f, side.getStepZ());
        }
    }

    /**
     * Runs of cells in each column that share the same eighth of density:
     * {@code out} receives {@code {u0, u1, v0, v1, density}} in unit
     * extent. Cells below 0.04 are skipped.
     */
    private static void strips(List<float[]> out, float[] density, int size) {
        // density holds size × size cells, indexed y * size + x. Runs are grown down each column.
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size;) {
                float c = density[y * size + x];
                if (c < 0.04f) { y++; continue; }
                // Cells are quantised to eighths, and a run extends while the next cell rounds to
                // the same eighth. For example, 0.3 rounds to level 2 and is drawn at 0.25. A cell
                // below 0.04 can still join a run of level 0.
                int level = Math.round(c * 8.0f);
                int end = y + 1;
                while (end < size && Math.round(density[end * size + x] * 8.0f) == level) end++;
                out.add(new float[] {
                        x / (float) size, (x + 1) / (float) size,
                        y / (float) size, end / (float) size, level / 8.0f,
                });
                y = end;
            }
        }
    }

    /**
     * One mask quad over the part {@code u0..u1, v0..v1} of the face, its
     * alpha scaled by the thickness at each corner.
     */
    private static void maskQuad(BufferBuilder buffer, BlockPos pos, Direction side, float plane, Vec3 camera,
                                 int alpha, float[] thickness, float u0, float u1, float v0, float v1) {
        float x0 = (float) (pos.getX() - camera.x);
        float y0 = (float) (pos.getY() - camera.y);
        float z0 = (float) (pos.getZ() - camera.z);
        float top = y0 + (1.0f - v0);
        float bot = y0 + (1.0f - v1);
        float depth = plane - (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? INSET : -INSET);
        // These are the same along positions fogQuad uses. South and west take u directly, while
        // north and east mirror it. a0 ≤ a1 holds either way.
        float a0 = switch (side) { case SOUTH, WEST -> u0; default -> 1.0f - u1; };
        float a1 = switch (side) { case SOUTH, WEST -> u1; default -> 1.0f - u0; };

        // v grows downwards from the top, while FogCover.at takes across from the bottom, hence 1
        // - v.
        int lowA0 = Math.round(alpha * FogCover.at(thickness, a0, 1.0f - v1));
        int lowA1 = Math.round(alpha * FogCover.at(thickness, a1, 1.0f - v1));
        int highA1 = Math.round(alpha * FogCover.at(thickness, a1, 1.0f - v0));
        int highA0 = Math.round(alpha * FogCover.at(thickness, a0, 1.0f - v0));

        switch (side) {
            case SOUTH, NORTH -> {
                float z = z0 + depth;
                vertex(buffer, x0 + a0, bot, z, lowA0);
                vertex(buffer, x0 + a1, bot, z, lowA1);
                vertex(buffer, x0 + a1, top, z, highA1);
                vertex(buffer, x0 + a0, top, z, highA0);
            }
            default -> {
                float x = x0 + depth;
                vertex(buffer, x, bot, z0 + a0, lowA0);
                vertex(buffer, x, bot, z0 + a1, lowA1);
                vertex(buffer, x, top, z0 + a1, highA1);
                vertex(buffer, x, top, z0 + a0, highA0);
            }
        }
    }

    private static void vertex(BufferBuilder buffer, float x, float y, float z, int alpha) {
        buffer.addVertex(x, y, z).setColor(255, 255, 255, alpha);
    }

    private static boolean irisLooked;
    @Nullable
    private static Method irisInstance;
    @Nullable
    private static Method irisInUse;

    /** Whether Iris is running a shader pack, asked by reflection so Iris need not be present. */
    private static boolean shaderPack() {
        // The lookup runs only once. The in-use check runs every frame, since a shader pack can be
        // switched on or off while playing.
        if (!irisLooked) {
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisInstance = api.getMethod("getInstance");
                irisInUse = api.getMethod("isShaderPackInUse");
            } catch (ClassNotFoundException e) {
                /* Iris is not installed. */
            } catch (ReflectiveOperationException e) {
                WeatherGlass.LOG.warn("Iris found but not its API: the fog blur stays on", e);
            }
        }
        // Without the Iris API, the blur is kept on.
        if (irisInstance == null || irisInUse == null) return false;
        try {
            return (Boolean) irisInUse.invoke(irisInstance.invoke(null));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

}
