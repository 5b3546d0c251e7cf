package com.garritor.weatherglass.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Lets the weather pass test against the depth the world had just before the translucent pass,
 * then puts the full frame depth back once the weather has drawn.
 */
public final class WeatherBehind {

    /** Depth of the main target taken just before the translucent pass. */
    @Nullable private static RenderTarget beforeTranslucent;
    /** The full frame depth, saved while the weather draws. */
    @Nullable private static RenderTarget whole;

    /**
     * Set only when a copy was taken this frame; both weather hooks do nothing while it is false.
     */
    private static boolean kept;

    private WeatherBehind() {}

    /* Only while it rains, and never with shader transparency or a shader pack. */
    private static boolean wanted(Minecraft mc) {
        return mc.level != null
                && mc.level.getRainLevel(1.0F) > 0.0F
                && !mc.gameRenderer.gameRenderState().useShaderTransparency()
                && !FogBlurRenderer.shaderPack();
    }

    /** Before the translucent pass: keep a copy of the depth drawn so far. */
    public static void beforeTranslucent() {
        // Cleared first, so a frame that stops wanting the effect never reuses the previous
        // frame's copy.
        kept = false;
        Minecraft mc = Minecraft.getInstance();
        if (!wanted(mc)) return;

        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // Both targets follow the main target's size, so depth copies line up after a resize.
        beforeTranslucent = sized(beforeTranslucent, main);
        whole = sized(whole, main);
        beforeTranslucent.copyDepthFrom(main);
        kept = true;
    }

    /** Whether depth was kept for the current weather pass. */
    public static boolean keptNow() {
        return kept;
    }

    /** Just before the weather renders: save the full depth, then put back the depth from before the translucent pass. */
    public static void beforeWeather() {
        if (!kept || beforeTranslucent == null || whole == null) return;
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Save the full depth before it is overwritten on the next line, or it would be lost.
        whole.copyDepthFrom(main);
        main.copyDepthFrom(beforeTranslucent);
    }

    /** Just after the weather renders: restore the full depth. */
    public static void afterWeather() {
        if (!kept || whole == null) return;
        // Cleared before restoring, so one kept copy is restored once; a second call does nothing.
        kept = false;
        Minecraft.getInstance().gameRenderer.mainRenderTarget().copyDepthFrom(whole);
    }

    private static RenderTarget sized(@Nullable RenderTarget target, RenderTarget main) {
        if (target == null) {
            // True asks for a depth buffer, which the depth copies need.
            return new TextureTarget("Weather Glass depth", main.width, main.height, true, GpuFormat.RGBA8_UNORM);
        }
        // Resize only when the size differs, e.g. a 1920x1080 target stays as it is while the main
        // target is 1920x1080.
        if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height);
        }
        return target;
    }
}
