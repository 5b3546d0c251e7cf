// Stand-in for Minecraft's InteractionResult: how an interaction went.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL;

    public boolean consumesAction() { return this == SUCCESS; }
    /** consumesAction's SRG name. */
    public boolean m_19077_() { return consumesAction(); }
}
