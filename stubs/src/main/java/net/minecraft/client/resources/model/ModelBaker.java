// Stand-in for Minecraft's ModelBaker: what a model bakes with, here its materials.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.sprite.MaterialBaker;

public interface ModelBaker {
    MaterialBaker materials();
}
