// Stand-in for Minecraft's TextureAtlas: sprites stitched into one GPU texture with mip levels.
// The block atlas is stitched from every assets/<namespace>/textures/block/**.png on the class
// path (a sprite's id is namespace:block/<name>), plus a 16-pixel "missingno" that unknown ids get.
// Sprites are packed largest first in shelves; their texels go into mip level 0.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");
    /** Mip levels of the block atlas: full size down to a sixteenth. */
    public static final int MIPS = 5;

    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlasSprite getSprite(Identifier id) { return sprites.getOrDefault(id, sprites.get(MISSING)); }

    /** Stitches the sprites found under assets/<namespace>/<dir>/ on the class path. */
    public static TextureAtlas stitch(String dir) {
        Map<Identifier, BufferedImage> images = new HashMap<>();
        // The missing sprite here is fully transparent, unlike Minecraft's magenta and black
        // checkerboard.
        images.put(MISSING, new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        try {
            for (URL root : Collections.list(TextureAtlas.class.getClassLoader().getResources("assets"))) read(root, dir, images);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the sprites", e);
        }
        List<Identifier> order = new ArrayList<>(images.keySet());
        order.sort(Comparator.<Identifier>comparingInt(id -> -images.get(id).getHeight()).thenComparing(id -> id));
        long area = 0;
        for (BufferedImage image : images.values()) area += (long) image.getWidth() * image.getHeight();
        int width = Math.max(64, Integer.highestOneBit((int) Math.sqrt(area) * 2 - 1));
        TextureAtlas atlas = new TextureAtlas();
        int x = 0, y = 0, shelf = 0;
        List<int[]> places = new ArrayList<>();
        for (Identifier id : order) {
            BufferedImage image = images.get(id);
            if (x + image.getWidth() > width) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            places.add(new int[] {x, y});
            shelf = Math.max(shelf, image.getHeight());
            x += image.getWidth();
        }
        int height = y + shelf;
        atlas.texture = RenderSystem.getDevice().createTexture("Block atlas", 13, GpuFormat.RGBA8_UNORM, width, height, 1, MIPS);
        atlas.textureView = RenderSystem.getDevice().createTextureView(atlas.texture);
        byte[] texels = atlas.texture.pixels(0);
        for (int i = 0; i < order.size(); i++) {
            BufferedImage image = images.get(order.get(i));
            int[] at = places.get(i);
            atlas.sprites.put(order.get(i), new TextureAtlasSprite(order.get(i), at[0], at[1], image.getWidth(), image.getHeight(), width, height));
            for (int py = 0; py < image.getHeight(); py++)
                for (int px = 0; px < image.getWidth(); px++) {
                    int argb = image.getRGB(px, py), o = ((at[1] + py) * width + at[0] + px) * 4;
                    texels[o] = (byte) (argb >> 16);
                    texels[o + 1] = (byte) (argb >> 8);
                    texels[o + 2] = (byte) argb;
                    texels[o + 3] = (byte) (argb >>> 24);
                }
        }
        return atlas;
    }

    private static void read(URL root, String dir, Map<Identifier, BufferedImage> images) throws IOException {
        URI uri = URI.create(root.toString());
        FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
        try (jar) {
            Path assets = jar != null ? jar.getPath("/assets") : Path.of(uri);
            try (Stream<Path> files = Files.walk(assets)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path rel = assets.relativize(file);
                    String name = rel.toString().replace('\\', '/');
                    if (rel.getNameCount() < 4 || !name.endsWith(".png") || !rel.subpath(1, 3).toString().replace('\\', '/').equals("textures/" + dir)) continue;
                    // Each PNG is read whole and no .mcmeta is read, so an animated texture stays
                    // one tall sprite of all its frames, where Minecraft shows one frame at a
                    // time.
                    try (InputStream in = Files.newInputStream(file)) {
                        images.put(Identifier.fromNamespaceAndPath(rel.getName(0).toString(),
                                dir + "/" + rel.subpath(3, rel.getNameCount()).toString().replace('\\', '/').replace(".png", "")), ImageIO.read(in));
                    }
                }
            }
        }
    }
}
