// Stand-in for Forge's ForgeEventFactory: the game-bus events that the Forge-patched game posts
// around each client tick and for each item tooltip.
package net.minecraftforge.event;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public final class ForgeEventFactory {
    private ForgeEventFactory() {}

    public static void onPreClientTick() { MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START)); }

    public static void onPostClientTick() { MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)); }

    public static void onItemTooltip(ItemStack stack, List<Component> toolTip) {
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, toolTip));
    }
}
