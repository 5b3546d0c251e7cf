// Stand-in for Minecraft's client: the one instance that the mod reaches.
package net.minecraft.client;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public static Minecraft getInstance() { return INSTANCE; }
}
