// Stand-in for Minecraft's client: the one instance the mod reaches, with the level, player,
// options, chat, renderers and block atlas of a running game. A host sets it up as the game
// would: mc.level = new ClientLevel(), mc.player = new LocalPlayer() placed in it, and so on.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable Screen screen;
    /** What the crosshair points at. */
    public @Nullable HitResult hitResult;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public boolean paused;
    /** The world played here, or null on a server. */
    public @Nullable IntegratedServer singleplayerServer;
    public @Nullable ServerData currentServer;
    private final ToastManager toasts = new ToastManager();
    private final AtlasManager atlases = new AtlasManager();
    private final ShaderManager shaders = new ShaderManager();
    private final TextureManager textures = new TextureManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() { return INSTANCE; }

    /** The instance, the options and the player under their SRG names, as the Forge part reaches them;
     * a host on Forge sets f_91074_ along with player. */
    public static Minecraft m_91087_() { return INSTANCE; }
    public final Options f_91066_ = options;
    public @Nullable LocalPlayer f_91074_;

    /** Opens a screen, where the older API has it: on the client itself. */
    public void setScreen(@Nullable Screen screen) { gui.setScreen(screen); }

    public boolean isPaused() { return paused; }
    public ToastManager getToasts() { return toasts; }
    public AtlasManager getAtlasManager() { return atlases; }
    public ShaderManager getShaderManager() { return shaders; }
    public TextureManager getTextureManager() { return textures; }
    public @Nullable IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public @Nullable ServerData getCurrentServer() { return currentServer; }

    /** Queues a task for the client thread; the game runs the queue between ticks. */
    public void execute(Runnable task) { tasks.add(task); }
    /**
     * Tasks that execute queued run only when this is called, even ones queued on the client
     * thread. The game runs those at once when no task is running.
     */
    public void runAllTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }

    /** Reloads the resource packs, which rebuilds the block atlas and the block models. */
    public void reloadResourcePacks() { atlases.reload(); }
}
