// Stand-in for Minecraft's DataComponentType: a kind of data an item stack can carry.
package net.minecraft.core.component;

/**
 * In this stub, types with the same name are equal; Minecraft's types compare by identity.
 */
public record DataComponentType<T>(String name) {}
