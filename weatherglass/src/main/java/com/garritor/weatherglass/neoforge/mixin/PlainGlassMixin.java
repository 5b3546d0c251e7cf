package com.garritor.weatherglass.neoforge.mixin;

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
 * Reports client-side block placements to {@link PlainGlass} and undoes the
 * claim when the placement does not go through.
 */
@Mixin(BlockItem.class)
public abstract class PlainGlassMixin {
    /**
     * Static fields carry the position from the HEAD hook to the RETURN hook of the same call.
     * They are shared by every BlockItem.
     */
    @Unique
    private static BlockPos weatherglass$placing;

    @Unique
    private static boolean weatherglass$had;

    /**
     * require = 0 keeps a missing target from failing the mixin.
     */
    @Inject(method = "place", at = @At("HEAD"), require = 0)
    private void weatherglass$beforePlace(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Only the client side is tracked. A server-side call, which in single player runs on the
        // server thread while the client's call may be between its HEAD and RETURN, leaves the
        // fields alone.
        if (context.getLevel().isClientSide()) {
            // Cleared first, so no stale position from an earlier client call is left.
            weatherglass$placing = null;
            // The copy keeps the stored position fixed if the context's position is mutable.
            BlockPos pos = context.getClickedPos().immutable();
            // The result is kept so that failed() can restore it if the placement does not go
            // through.
            weatherglass$had = PlainGlass.placing(context.getItemInHand(), pos);
            weatherglass$placing = pos;
        }
    }

    @Inject(method = "place", at = @At("RETURN"), require = 0)
    private void weatherglass$afterPlace(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
        if (weatherglass$placing != null && context.getLevel().isClientSide()) {
            // Undo the claim when the placement didn't consume the action.
            if (!cir.getReturnValue().consumesAction()) {
                PlainGlass.failed(weatherglass$placing, weatherglass$had);
            }
            // Cleared after every tracked client call, whether it succeeded or failed.
            weatherglass$placing = null;
        }
    }
}
