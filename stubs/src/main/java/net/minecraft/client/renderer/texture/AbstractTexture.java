// Stand-in for Minecraft's AbstractTexture: a GPU texture and its view, bound by id.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

public abstract class AbstractTexture implements AutoCloseable {
    protected @Nullable GpuTexture texture;
    protected @Nullable GpuTextureView textureView;

    public @Nullable GpuTexture getTexture() { return texture; }
    public @Nullable GpuTextureView getTextureView() { return textureView; }

    /**
     * Only the texture is closed here; Minecraft also closes the view.
     */
    public void releaseTextures() {
        if (texture != null) texture.close();
        texture = null;
        textureView = null;
    }

    @Override
    public void close() { releaseTextures(); }
}
