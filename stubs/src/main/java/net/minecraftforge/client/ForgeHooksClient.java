// Stand-in for Forge's ForgeHooksClient: where the Forge-patched game hands the baked models to the mods.
package net.minecraftforge.client;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.fml.ModLoader;

public final class ForgeHooksClient {
    private ForgeHooksClient() {}

    public static void onModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
        ModLoader.postEvent(new ModelEvent.ModifyBakingResult(models));
    }
}
