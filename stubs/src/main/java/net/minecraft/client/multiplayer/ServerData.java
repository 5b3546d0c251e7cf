// Stand-in for Minecraft's ServerData: the server the client is on.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) { this.ip = ip; }
}
