// Stand-in for Minecraft's Material: a sprite id, and once baked, the sprite in its atlas.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public record Material(Identifier texture, boolean forceTranslucent) {
    public record Baked(TextureAtlasSprite sprite) {}
}
