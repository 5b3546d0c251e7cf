package com.garritor.weatherglass.forge.mixin;

import com.garritor.weatherglass.client.PlainGlass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side placement tracking for PlainGlass: the clicked position is
 * reported before place() runs, and if the placement does not consume the
 * action the recorded state is handed back to PlainGlass as failed.
 */
@Mixin(BlockItem.class)
public abstract class PlainGlassMixin {
    /**
     * Static and shared by every BlockItem: this works only if each client-side HEAD is followed by
     * its own RETURN before another client-side place() starts.
     */
    @Unique private static BlockPos weatherglass$placing;
    @Unique private static boolean weatherglass$had;

    /**
     * With require = 0, the game still loads when place cannot be matched, and tracking then does
     * not run.
     */
    @Inject(method = "place", at = @At("HEAD"),
            require = 0)
    private void weatherglass$beforePlace(BlockPlaceContext context,
                                          CallbackInfoReturnable<InteractionResult> cir) {
        // A server-side call, which in single player runs on the server thread while the client's
        // call may be between its HEAD and RETURN, leaves the fields alone.
        if (!context.m_43725_().m_5776_()) return;
        // Cleared first so no stale position from an earlier client call is left.
        weatherglass$placing = null;
        BlockPos pos = context.m_8083_().m_7949_();
        weatherglass$had = PlainGlass.placing(context.m_43722_(), pos);
        weatherglass$placing = pos;
    }

    @Inject(method = "place", at = @At("RETURN"),
            require = 0)
    private void weatherglass$afterPlace(BlockPlaceContext context,
                                         CallbackInfoReturnable<InteractionResult> cir) {
        // Fails only when HEAD recorded a position and m_19077_() is false; weatherglass$had hands
        // back PlainGlass.placing's answer.
        if (weatherglass$placing != null && context.m_43725_().m_5776_()
                && !cir.getReturnValue().m_19077_()) {
            PlainGlass.failed(weatherglass$placing, weatherglass$had);
        }
        // Cleared on the client so a later RETURN without a fresh HEAD cannot report twice.
        if (context.m_43725_().m_5776_()) weatherglass$placing = null;
    }
}
