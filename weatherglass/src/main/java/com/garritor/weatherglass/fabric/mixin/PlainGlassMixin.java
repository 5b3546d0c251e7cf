package com.garritor.weatherglass.fabric.mixin;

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
 * On the client, hands the item in hand and the clicked position to
 * {@link PlainGlass} before {@link BlockItem#place} runs, and reports back to
 * it when the placement does not consume the action. See {@link PlainGlass}.
 */
@Mixin(BlockItem.class)
public abstract class PlainGlassMixin {

    /**
     * Set at HEAD and read at RETURN of the same client-side place call. Being static, it tracks
     * one placement at a time. Null means no client-side call is pending.
     */
    @Unique
    private static BlockPos weatherglass$placing;

    @Unique
    private static boolean weatherglass$had;

    // require=0 keeps these from hard-crashing the game if the target method
    // doesn't match.
    @Inject(method = "place", at = @At("HEAD"), require = 0)
    private void weatherglass$beforePlace(BlockPlaceContext context,
            CallbackInfoReturnable<InteractionResult> cir) {
        // A server-side call, which in single player runs on the server thread while the client's
        // call may be between its HEAD and RETURN, leaves the fields alone.
        if (!context.getLevel().isClientSide()) {
            return;
        }
        // Cleared first so no stale position from an earlier client call is left.
        weatherglass$placing = null;
        // Copied so the stored position cannot change before RETURN.
        BlockPos pos = context.getClickedPos().immutable();
        // Kept so the same result can be handed to failed() if the placement does not go through.
        weatherglass$had = PlainGlass.placing(context.getItemInHand(), pos);
        weatherglass$placing = pos;
    }

    @Inject(method = "place", at = @At("RETURN"), require = 0)
    private void weatherglass$afterPlace(BlockPlaceContext context,
            CallbackInfoReturnable<InteractionResult> cir) {
        // Only a placement that did not consume the action is reported back.
        if (weatherglass$placing != null && context.getLevel().isClientSide()
                && !cir.getReturnValue().consumesAction()) {
            PlainGlass.failed(weatherglass$placing, weatherglass$had);
        }
        // Always cleared on the client, so its next place call starts without a pending position.
        if (context.getLevel().isClientSide()) {
            weatherglass$placing = null;
        }
    }
}
