// Stand-in for Minecraft's Block: a block type with its id, solidity and light emission.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final boolean solid;
    private final int light;
    private final BlockState state = new BlockState(this);

    public Block(String id, boolean solid, int light) {
        this.id = id;
        this.solid = solid;
        this.light = light;
    }

    public String id() { return id; }
    public boolean solid() { return solid; }
    public int lightEmission() { return light; }
    public BlockState defaultBlockState() { return state; }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
