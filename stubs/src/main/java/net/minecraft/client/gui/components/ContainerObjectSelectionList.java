// Stand-in for Minecraft's ContainerObjectSelectionList: a scrolling list of rows holding widgets.
// Drawing places each row (centred, getRowWidth() wide, itemHeight apart, moved up by the scroll)
// and lets the rows in view place and draw their widgets; a click goes to the row under it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractWidget implements ContainerEventHandler {
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scroll;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() { return 220; }

    @Override
    public List<E> children() { return entries; }

    public void replaceEntries(Collection<E> rows) {
        entries.clear();
        entries.addAll(rows);
    }

    public double scrollAmount() { return scroll; }

    public void setScrollAmount(double amount) {
        scroll = Math.clamp(amount, 0.0, Math.max(0, entries.size() * itemHeight + 4 - height));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        int left = getX() + width / 2 - getRowWidth() / 2;
        for (int i = 0; i < entries.size(); i++) {
            E row = entries.get(i);
            row.x = left;
            row.y = getY() + 4 - (int) scroll + i * itemHeight;
            row.width = getRowWidth();
            row.height = itemHeight;
            if (row.y + itemHeight > getY() && row.y < getY() + height)
                row.extractContent(gui, mouseX, mouseY, row.isMouseOver(mouseX, mouseY), partialTick);
        }
    }

    /**
     * A click only reaches the row under it, and that row is not made focused; Minecraft's list
     * also focuses the row and handles clicks on its scrollbar.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isMouseOver(mx, my)) return false;
        for (E row : entries)
            if (row.isMouseOver(mx, my)) return row.mouseClicked(mx, my, button);
        return false;
    }

    public abstract static class Entry<E extends Entry<E>> implements ContainerEventHandler {
        int x, y, width, height;

        public int getContentX() { return x + 2; }
        public int getContentY() { return y + 2; }
        public int getContentRight() { return x + width - 2; }

        public boolean isMouseOver(double mx, double my) {
            return mx >= x && my >= y && mx < x + width && my < y + height;
        }

        public abstract void extractContent(GuiGraphicsExtractor gui, int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract List<? extends NarratableEntry> narratables();
    }
}
