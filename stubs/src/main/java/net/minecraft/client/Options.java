// Stand-in for Minecraft's Options: the key bindings and the options the mod reads.
package net.minecraft.client;

import net.minecraft.world.entity.HumanoidArm;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use");
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>(HumanoidArm.RIGHT);

    public OptionInstance<HumanoidArm> mainHand() { return mainHand; }
    /** mainHand's SRG name. */
    public OptionInstance<HumanoidArm> m_232107_() { return mainHand; }
}
