package com.garritor.weatherglass.neoforge.mixin;

import com.garritor.weatherglass.client.WeatherBehind;

import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Signals {@link WeatherBehind} before and after
 * {@code WeatherEffectRenderer.render}. The injects are {@code require = 0}
 * so a signature change does not fail loading.
 */
@Mixin(WeatherEffectRenderer.class)
public abstract class WeatherBehindMixin {

	/**
	 * If this target is not found, require = 0 skips both injects and neither signal is sent.
	 */
	@Inject(method = "render", at = @At("HEAD"), require = 0)
	private void weatherglass$beforeWeather(Vec3 cameraPos, WeatherRenderState state, CallbackInfo ci) {
		WeatherBehind.beforeWeather();
	}

	/**
	 * RETURN fires at every return point, so afterWeather pairs with beforeWeather unless render
	 * throws.
	 */
	@Inject(method = "render", at = @At("RETURN"), require = 0)
	private void weatherglass$afterWeather(Vec3 cameraPos, WeatherRenderState state, CallbackInfo ci) {
		WeatherBehind.afterWeather();
	}
}
