// Stand-in for Minecraft's RenderType of the older API that the Forge part uses: the chunk passes.
// m_110466_ is translucent's SRG name.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType SOLID = new RenderType("solid"), TRANSLUCENT = new RenderType("translucent");

    private final String name;

    private RenderType(String name) { this.name = name; }

    public static RenderType solid() { return SOLID; }
    public static RenderType translucent() { return TRANSLUCENT; }
    public static RenderType m_110466_() { return TRANSLUCENT; }

    @Override
    public String toString() { return name; }
}
