/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a
   level (Level with isClientSide set); entities come and go by id through addEntity/removeEntity,
   and the sky colour is plain daylight/rain math over a fixed overworld blue. A block update goes to the level
   renderer, which marks the sections around it for compiling. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelDataManager;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final DimensionSpecialEffects effects;
    private final ModelDataManager modelDataManager = new ModelDataManager(this);

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionSpecialEffects effects) {
        super(dimension, connection.registryAccess(), true);
        this.connection = connection;
        this.effects = effects;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        addFreshEntity(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) entity.setRemoved(reason);
    }

    @Override
    public void tickEntities() {
        super.tickEntities();
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft.getInstance().levelRenderer.blockChanged(this, pos, oldState, newState, flags);
    }

    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }

    /** The server's game time, as its time packet brings it. */
    @Override
    public void setGameTime(long time) {
        super.setGameTime(time);
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    public ModelDataManager getModelDataManager() {
        return modelDataManager;
    }

    public Vec3 getSkyColor(Vec3 cameraPos, float partialTick) {
        float day = (getSkyDarken(partialTick) - 0.2F) / 0.8F;
        float r = 0.47F * day;
        float g = 0.655F * day;
        float b = 1.0F * day;
        float rain = getRainLevel(partialTick);
        if (rain > 0.0F) {
            float grey = (r * 0.3F + g * 0.59F + b * 0.11F) * 0.6F;
            float keep = 1.0F - rain * 0.75F;
            r = r * keep + grey * (1.0F - keep);
            g = g * keep + grey * (1.0F - keep);
            b = b * keep + grey * (1.0F - keep);
        }
        return new Vec3(r, g, b);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
