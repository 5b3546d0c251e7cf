// Stand-in for Minecraft's ModelDebugName: names a model in error messages.
package net.minecraft.client.resources.model;

@FunctionalInterface
public interface ModelDebugName {
    String debugName();
}
