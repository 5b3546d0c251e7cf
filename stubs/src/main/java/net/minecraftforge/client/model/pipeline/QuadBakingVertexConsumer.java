// Stand-in for Forge's QuadBakingVertexConsumer: takes four vertices and hands on the BakedQuad they
// make, packed in the block vertex layout (x, y, z, colour, u, v, light, normal: 8 ints a vertex).
package net.minecraftforge.client.model.pipeline;

import java.util.function.Consumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class QuadBakingVertexConsumer {
    private final Consumer<BakedQuad> quadConsumer;
    private final int[] data = new int[32];
    private int vertex;
    private TextureAtlasSprite sprite;
    private Direction direction = Direction.UP;
    private int tintIndex = -1;
    private boolean shade = true;
    private boolean ambientOcclusion = true;

    public QuadBakingVertexConsumer(Consumer<BakedQuad> quadConsumer) { this.quadConsumer = quadConsumer; }

    public void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }
    public void setDirection(Direction direction) { this.direction = direction; }
    public void setTintIndex(int tintIndex) { this.tintIndex = tintIndex; }
    public void setShade(boolean shade) { this.shade = shade; }
    public void setHasAmbientOcclusion(boolean ambientOcclusion) { this.ambientOcclusion = ambientOcclusion; }

    public QuadBakingVertexConsumer vertex(double x, double y, double z) {
        return put(0, Float.floatToRawIntBits((float) x)).put(1, Float.floatToRawIntBits((float) y))
                .put(2, Float.floatToRawIntBits((float) z));
    }

    public QuadBakingVertexConsumer color(int r, int g, int b, int a) {
        return put(3, a << 24 | b << 16 | g << 8 | r);
    }

    public QuadBakingVertexConsumer uv(float u, float v) {
        return put(4, Float.floatToRawIntBits(u)).put(5, Float.floatToRawIntBits(v));
    }

    public QuadBakingVertexConsumer uv2(int block, int sky) { return put(6, block & 0xFFFF | sky << 16); }

    public QuadBakingVertexConsumer normal(float x, float y, float z) {
        return put(7, (byte) (x * 127) & 0xFF | ((byte) (y * 127) & 0xFF) << 8 | ((byte) (z * 127) & 0xFF) << 16);
    }

    public void endVertex() {
        if (++vertex < 4) return;
        vertex = 0;
        quadConsumer.accept(new BakedQuad(data.clone(), tintIndex, direction, sprite, shade, ambientOcclusion));
    }

    private QuadBakingVertexConsumer put(int at, int value) {
        data[vertex * 8 + at] = value;
        return this;
    }
}
