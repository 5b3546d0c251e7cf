// Stand-in for Minecraft's KeyMapping: a key binding, held down or not.
package net.minecraft.client;

public class KeyMapping {
    private boolean down;

    public KeyMapping(String name) {}

    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
}
