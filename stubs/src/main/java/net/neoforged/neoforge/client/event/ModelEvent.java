// Stand-in for NeoForge's ModelEvent: posted on the mod buses while the block models are baked.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    /** After the bake: listeners may replace the baked models. */
    public static class ModifyBakingResult extends ModelEvent {
        private final ModelBakery.BakingResult bakingResult;
        private final MaterialBaker materialBaker;

        public ModifyBakingResult(ModelBakery.BakingResult bakingResult, MaterialBaker materialBaker) {
            this.bakingResult = bakingResult;
            this.materialBaker = materialBaker;
        }

        public ModelBakery.BakingResult getBakingResult() { return bakingResult; }
        public MaterialBaker getMaterialBaker() { return materialBaker; }
    }
}
