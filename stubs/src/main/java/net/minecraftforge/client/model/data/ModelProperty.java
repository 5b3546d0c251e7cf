// Stand-in for Forge's ModelProperty: a key into ModelData.
package net.minecraftforge.client.model.data;

public class ModelProperty<T> {}
