// Stand-in for Minecraft's BakedModel (older model API), with what Forge adds to every baked model.
package net.minecraft.client.resources.model;

import net.minecraftforge.client.extensions.IForgeBakedModel;

public interface BakedModel extends IForgeBakedModel {}
