/*
 * Takes the pre-translucent depth copy at the moment the translucent section group begins, before
 * any translucent section writes depth.
 */
package com.garritor.weatherglass.fabric.mixin;

import com.garritor.weatherglass.client.WeatherBehind;
import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keep a copy of the depth when the translucent section group starts rendering.
 * {@code require = 0}, as in {@link WeatherBehindMixin}.
 */
@Mixin(ChunkSectionsToRender.class)
public abstract class WeatherBehindSectionsMixin {

    @Inject(
            method = "renderGroup",
            at = @At("HEAD"),
            require = 0)
    private void weatherglass$keepDepth(ChunkSectionLayerGroup group, GpuSampler atlasSampler,
                                        CallbackInfo ci) {
        // Other groups leave the copy and the kept flag untouched, so the copy is taken only from
        // the translucent group.
        if (group != ChunkSectionLayerGroup.TRANSLUCENT) return;
        // beforeTranslucent clears the kept flag first and sets it again only if weather is
        // wanted, so frames without rain skip the later swaps.
        WeatherBehind.beforeTranslucent();
    }
}
