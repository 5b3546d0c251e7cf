/*
 * Hooks the start of each section-group render and calls WeatherBehind.beforeTranslucent only when
 * the translucent group is about to draw, so that notice comes before any translucent chunk
 * geometry.
 */
package com.garritor.weatherglass.neoforge.mixin;

import com.garritor.weatherglass.client.WeatherBehind;
import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies {@link WeatherBehind} before the translucent section group renders. */
@Mixin(ChunkSectionsToRender.class)
public abstract class WeatherBehindSectionsMixin {

	/**
	 * With require = 0, a renderGroup signature mismatch skips this inject instead of failing, and
	 * the notice is then never sent.
	 */
	@Inject(method = "renderGroup", at = @At("HEAD"), require = 0)
	private void weatherglass$keepDepth(ChunkSectionLayerGroup group, GpuSampler textureFilter, CallbackInfo ci) {
		// Any other group returns without a call.
		if (group == ChunkSectionLayerGroup.TRANSLUCENT) {
			WeatherBehind.beforeTranslucent();
		}
	}
}
