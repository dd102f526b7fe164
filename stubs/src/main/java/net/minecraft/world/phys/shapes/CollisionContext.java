/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.CollisionContext: who is asking for a collision shape; carries the entity, if any. */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public interface CollisionContext {
    static CollisionContext empty() { return Simple.EMPTY; }

    static CollisionContext of(final Entity entity) { return new Simple(entity); }

    /** The entity this context was made for, or null for the empty context. */
    @Nullable
    default Entity getEntity() { return null; }

    /** The plain implementation: an optional entity. */
    record Simple(@Nullable Entity entity) implements CollisionContext {
        static final Simple EMPTY = new Simple(null);

        @Override
        public @Nullable Entity getEntity() { return entity; }
    }
}
