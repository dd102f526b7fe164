/* Stand-in for Minecraft 1.21.1's net.minecraft.client.server.IntegratedServer: the in-process
   singleplayer server owned by the client; all server behaviour comes from MinecraftServer. */
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Minecraft minecraft, Path serverDirectory) {
        super(serverDirectory, false);
    }
}
