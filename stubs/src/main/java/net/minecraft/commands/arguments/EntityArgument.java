/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.EntityArgument (with its selector
   parser and EntitySelector): a player name or a target selector @s, @p, @r, @a or @e with the
   options type= (! for not), limit=, sort= (nearest, furthest, random, arbitrary) and distance=
   (a range such as ..12, 3.. or 3..12, from the source's position), resolved in the source's level. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY =
        new SimpleCommandExceptionType(Component.translatable("argument.entity.toomany"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND =
        new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS =
        new SimpleCommandExceptionType(Component.translatable("argument.player.entities"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
        new DynamicCommandExceptionType(o -> Component.translatable("argument.entity.options.unknown", o));
    private static final DynamicCommandExceptionType ERROR_INVALID_TYPE =
        new DynamicCommandExceptionType(o -> Component.translatable("argument.entity.options.type.invalid", o));
    private static final SimpleCommandExceptionType ERROR_SELECTOR =
        new SimpleCommandExceptionType(Component.translatable("argument.entity.selector.missing"));

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // Returns the first match even when several are found, where Minecraft throws
        // ERROR_NOT_SINGLE_ENTITY.
        List<? extends Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found.get(0);
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<? extends Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        Selector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw ERROR_SELECTOR.createWithContext(reader);
            char kind = reader.read();
            selector = switch (kind) {
                case 's' -> new Selector(true, false, 1, Sort.ARBITRARY);
                case 'p' -> new Selector(false, true, 1, Sort.NEAREST);
                case 'r' -> new Selector(false, true, 1, Sort.RANDOM);
                case 'a' -> new Selector(false, true, Integer.MAX_VALUE, Sort.ARBITRARY);
                // This @e keeps entities that are not alive, which Minecraft's @e skips.
                case 'e' -> new Selector(false, false, Integer.MAX_VALUE, Sort.ARBITRARY);
                // @n, which Minecraft 1.21 reads as the nearest entity, falls into this error
                // here.
                default -> {
                    reader.setCursor(reader.getCursor() - 1);
                    throw ERROR_SELECTOR.createWithContext(reader);
                }
            };
            if (reader.canRead() && reader.peek() == '[') options(reader, selector);
        } else {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            selector = new Selector(false, true, 1, Sort.ARBITRARY);
            // A name matches only exactly and only within the source's level; Minecraft looks the
            // player up server-wide and ignores case.
            selector.name = reader.getString().substring(start, reader.getCursor());
        }
        if (single && selector.limit > 1) throw ERROR_NOT_SINGLE_ENTITY.createWithContext(reader);
        if (playersOnly && !selector.players && !selector.self) throw ERROR_ONLY_PLAYERS.createWithContext(reader);
        return selector;
    }

    private static void options(StringReader reader, Selector selector) throws CommandSyntaxException {
        reader.expect('[');
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            String option = reader.readUnquotedString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            switch (option) {
                case "type" -> {
                    boolean not = reader.canRead() && reader.peek() == '!';
                    if (not) reader.skip();
                    int at = reader.getCursor();
                    // Entity type tags written with # are not read here, unlike Minecraft.
                    ResourceLocation id = ResourceLocationArgument.id().parse(reader);
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
                    if (type == null) {
                        reader.setCursor(at);
                        throw ERROR_INVALID_TYPE.createWithContext(reader, id.toString());
                    }
                    if (not) selector.notTypes.add(type);
                    else selector.type = type;
                }
                // Any int is taken here; Minecraft rejects a limit below 1.
                case "limit" -> selector.limit = reader.readInt();
                // An unknown name throws IllegalArgumentException from valueOf, not a command
                // syntax error as in Minecraft.
                case "sort" -> selector.sort = Sort.valueOf(reader.readUnquotedString().toUpperCase(java.util.Locale.ROOT));
                case "distance" -> {
                    // Negative bounds are accepted here; Minecraft rejects them.
                    if (!(reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.')) selector.minDistance = number(reader);
                    if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') {
                        reader.skip();
                        reader.skip();
                        if (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') selector.maxDistance = number(reader);
                    } else {
                        selector.maxDistance = selector.minDistance;
                    }
                }
                // Minecraft accepts many more options; here any option but these four lands in
                // this error.
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            }
        }
        reader.expect(']');
    }

    /** A number that stops before a ".." range marker. */
    private static double number(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '-'
                || reader.peek() == '.' && !(reader.canRead(2) && reader.peek(1) == '.'))) {
            reader.skip();
        }
        try {
            return Double.parseDouble(reader.getString().substring(start, reader.getCursor()));
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw ERROR_SELECTOR.createWithContext(reader);
        }
    }

    public enum Sort { NEAREST, FURTHEST, RANDOM, ARBITRARY }

    /** A parsed selector (Minecraft's EntitySelector): what it picks, found against a command source. */
    public static final class Selector {
        final boolean self;
        final boolean players;
        int limit;
        Sort sort;
        String name;
        EntityType<?> type;
        final List<EntityType<?>> notTypes = new ArrayList<>();
        double minDistance = 0;
        double maxDistance = Double.MAX_VALUE;

        Selector(boolean self, boolean players, int limit, Sort sort) {
            this.self = self;
            this.players = players;
            this.limit = limit;
            this.sort = sort;
        }

        public List<? extends Entity> find(CommandSourceStack source) {
            Vec3 from = source.getPosition();
            List<Entity> out = new ArrayList<>();
            if (self) {
                Entity e = source.getEntity();
                if (e != null && matches(e, from)) out.add(e);
                return out;
            }
            // Only the source's level is searched; Minecraft searches every level unless a
            // position option such as distance limits it.
            for (Entity e : source.getLevel().getAllEntities()) {
                if (e.isRemoved() || !matches(e, from)) continue;
                if (players && !(e instanceof Player)) continue;
                if (name != null && !name.equals(e.getName().getString())) continue;
                out.add(e);
            }
            switch (sort) {
                case NEAREST -> out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
                case FURTHEST -> out.sort(Comparator.comparingDouble(e -> -e.distanceToSqr(from)));
                case RANDOM -> Collections.shuffle(out);
                case ARBITRARY -> { }
            }
            return out.size() > limit ? out.subList(0, limit) : out;
        }

        private boolean matches(Entity e, Vec3 from) {
            if (type != null && e.getType() != type) return false;
            if (notTypes.contains(e.getType())) return false;
            double d = Math.sqrt(e.distanceToSqr(from));
            return d >= minDistance && d <= maxDistance;
        }
    }
}
