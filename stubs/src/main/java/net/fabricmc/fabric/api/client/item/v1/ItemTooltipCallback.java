// Stand-in for Fabric API's ItemTooltipCallback: fired by the host after an item's tooltip lines
// are built, so listeners can change them.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(listeners -> (stack, context, flag, lines) ->
            listeners.forEach(l -> l.getTooltip(stack, context, flag, lines)));

    /** {@code context} and {@code flag} stand for the game's tooltip context and flag, which no listener here reads. */
    void getTooltip(ItemStack stack, Object context, Object flag, List<Component> lines);
}
