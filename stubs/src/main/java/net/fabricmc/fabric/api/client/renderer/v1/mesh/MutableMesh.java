// Stand-in for Fabric API's MutableMesh: keeps the quads emitted into it, to be read back.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

public final class MutableMesh {
    private final List<QuadView> quads = new ArrayList<>();
    private final Deque<QuadTransform> transforms = new ArrayDeque<>();
    private final Quad emitter = new Quad();

    public QuadEmitter emitter() { return emitter; }

    public void forEach(Consumer<? super QuadView> action) { quads.forEach(action); }

    public int size() { return quads.size(); }

    private final class Quad implements QuadEmitter {
        private float[] xyz = new float[12];
        private float[] uv = new float[8];
        private int[] light = new int[4];
        private Direction nominal = Direction.UP;
        private Direction cull;
        private ChunkSectionLayer layer;

        @Override public float x(int i) { return xyz[i * 3]; }
        @Override public float y(int i) { return xyz[i * 3 + 1]; }
        @Override public float z(int i) { return xyz[i * 3 + 2]; }
        @Override public float u(int i) { return uv[i * 2]; }
        @Override public float v(int i) { return uv[i * 2 + 1]; }
        @Override public int lightmap(int i) { return light[i]; }
        @Override public Direction nominalFace() { return nominal; }
        @Override public Direction cullFace() { return cull; }
        @Override public ChunkSectionLayer chunkLayer() { return layer; }

        @Override public Quad pos(int i, float x, float y, float z) {
            xyz[i * 3] = x;
            xyz[i * 3 + 1] = y;
            xyz[i * 3 + 2] = z;
            return this;
        }

        @Override public Quad uv(int i, float u, float v) {
            uv[i * 2] = u;
            uv[i * 2 + 1] = v;
            return this;
        }

        @Override public Quad lightmap(int i, int lightmap) { light[i] = lightmap; return this; }
        @Override public Quad nominalFace(Direction face) { nominal = face; return this; }
        @Override public Quad cullFace(Direction face) { cull = face; return this; }
        @Override public Quad chunkLayer(ChunkSectionLayer layer) { this.layer = layer; return this; }

        /** Flag 32 (normalized): the uv run 0..1 across the sprite, and are mapped into the atlas. */
        @Override public Quad materialBake(Material.Baked material, int flags) {
            TextureAtlasSprite sprite = material.sprite();
            // Only flag 32 is acted on here. Rotation, uv lock and flips are ignored, and without
            // flag 32 the uv stay as set. Fabric reads such uv as 0..16 across the sprite and
            // still maps them into the atlas.
            if ((flags & 32) != 0) {
                for (int i = 0; i < 4; i++) {
                    uv[i * 2] = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * uv[i * 2];
                    uv[i * 2 + 1] = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * uv[i * 2 + 1];
                }
            }
            return this;
        }

        // Colour, tint, ambient occlusion and emission are taken and not kept: nothing reads them.
        @Override public Quad color(int c0, int c1, int c2, int c3) { return this; }
        @Override public Quad tintIndex(int tintIndex) { return this; }
        @Override public Quad ambientOcclusion(TriState ao) { return this; }
        @Override public Quad emissive(boolean emissive) { return this; }

        @Override public Quad emit() {
            boolean kept = transforms.stream().allMatch(t -> t.transform(this));
            if (kept) {
                Quad copy = new Quad();
                copy.xyz = xyz.clone();
                copy.uv = uv.clone();
                copy.light = light.clone();
                copy.nominal = nominal;
                copy.cull = cull;
                copy.layer = layer;
                quads.add(copy);
            }
            xyz = new float[12];
            uv = new float[8];
            light = new int[4];
            cull = null;
            layer = null;
            return this;
        }

        @Override public void pushTransform(QuadTransform transform) { transforms.push(transform); }
        @Override public void popTransform() { transforms.pop(); }
    }
}
