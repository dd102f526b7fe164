/*
 * Describes one thing the workbench can make: its group, key, result stack, input stacks and time
 * in ticks. all builds the full list on the server, part creates the vehicle-part stacks used as
 * results, and write and read carry the list to the client in the menu's open data. The order of
 * the list is what recipe indices refer to, so the menu and its packets rely on the list being
 * built once per menu and sent in that order.
 */
package com.ixrebex.vettura.workbench;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.VehiclePartItem;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.vehicle.VehicleType;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/**
 * Workbench recipes, grouped by the vehicle they belong to.
 * They are built in code and the server sends its list to the client with the menu.
 */
public record WorkbenchRecipe(String group, String key, ItemStack result, List<ItemStack> inputs, int ticks)
{
    /** Not belonging to a specific hull. */
    public static final String GENERAL = "";

    /** Which job the bench shows while making this. */
    public int job() { return this.key.equals("wheel") ? WorkbenchBlockEntity.WHEEL : WorkbenchBlockEntity.PANEL; }

    /** All doable work. */
    public static List<WorkbenchRecipe> all()
    {
        final List<WorkbenchRecipe> out = new ArrayList<>();

        // General recipes; the wheel uses the T15's front left wheel as its item.
        final VehicleType t15 = VehicleType.T15;
        out.add(new WorkbenchRecipe(GENERAL, "wheel", part(t15, VehicleDamage.Part.WHEEL_FL),
                List.of(new ItemStack(Items.IRON_INGOT, 4), new ItemStack(Items.LEATHER, 2), new ItemStack(Items.COAL, 2)),
                80));

        out.add(new WorkbenchRecipe(GENERAL, "repair_kit", new ItemStack(VetturaItems.REPAIR_KIT.get()),
                List.of(new ItemStack(Items.IRON_INGOT, 5), new ItemStack(Items.RED_DYE, 1)),
                100));

        // Body panels for each vehicle type, T15 first, then sorted by id.
        final List<VehicleType> types = new ArrayList<>();
        for (final var t : VehicleType.all()) types.add(t);
        // Comparing t != T15 sorts false before true, so T15 comes first and the other types
        // follow by the text of their ids.
        types.sort(Comparator.<VehicleType, Boolean>comparing(t -> t != VehicleType.T15).thenComparing(t -> t.id.toString()));

        // A type gets only the panels its layout has, so types with fewer parts add fewer recipes.
        for (final VehicleType t : types)
            for (final VehicleDamage.Part p : new VehicleDamage.Part[] {
                    VehicleDamage.Part.HOOD, VehicleDamage.Part.TAILGATE,
                    VehicleDamage.Part.DOOR_L, VehicleDamage.Part.DOOR_R })
                if (VehicleDamage.has(t.layout, p))
                {
                    // Doors also need a glass pane.
                    final List<ItemStack> inputs = switch (p) {
                        case HOOD      -> List.of(new ItemStack(Items.IRON_INGOT, 6));
                        case TAILGATE  -> List.of(new ItemStack(Items.IRON_INGOT, 5));
                        default        -> List.of(new ItemStack(Items.IRON_INGOT, 6), new ItemStack(Items.GLASS_PANE, 1));
                    };
                    // The group is the type's id and the key is the part's item name. Parts with
                    // an ordinal below 6 take 100 ticks, the rest take 120.
                    out.add(new WorkbenchRecipe(t.id.toString(), p.item(), part(t, p),
                            inputs, p.ordinal() < 6 ? 100 : 120));
                }

        return out;
    }

    /** The part item for the given vehicle type, in its icon paint and size. */
    private static ItemStack part(final VehicleType type, final VehicleDamage.Part p)
    {
        // Used when the type has no paints; otherwise both colours come from its icon paint.
        int main = 0x7B1E1A, second = main;
        if (!type.paints.isEmpty())
        {
            final VehicleSpawnerItem.Paint paint = type.iconPaint();
            main   = paint.main();
            second = paint.second();
        }

        // size holds three values that become the x, y and z of the part's size vector.
        final double[] size = VehicleDamage.size(type.spec, type.layout, p);
        return VehiclePartItem.of(type.id.toString(), p, main, second, new Vector3f((float) size[0], (float) size[1], (float) size[2]));
    }

    /**
     * Upper limit for the menu's open data; recipes that would go past it are left out.
     */
    private static final int MAX_BYTES = 30_000;

    public static void write(final RegistryFriendlyByteBuf buf, final List<WorkbenchRecipe> list)
    {
        // Recipes are encoded into separate buffers first, so the running total can be checked
        // before anything reaches buf.
        final RegistryFriendlyByteBuf all = new RegistryFriendlyByteBuf(Unpooled.buffer(), buf.registryAccess());
        final RegistryFriendlyByteBuf each = new RegistryFriendlyByteBuf(Unpooled.buffer(), buf.registryAccess());
        int count = 0;

        for (var r : list)
        {
            each.clear();
            each.writeUtf(r.group);
            each.writeUtf(r.key);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(each, r.result);
            each.writeVarInt(r.inputs.size());
            for (var s : r.inputs) ItemStack.OPTIONAL_STREAM_CODEC.encode(each, s);
            each.writeVarInt(r.ticks);

            // A recipe's size is only known once it is encoded, so the limit is checked per recipe.
            if (buf.writerIndex() + all.readableBytes() + each.readableBytes() > MAX_BYTES)
            {
                Vettura.LOGGER.warn("Workbench: {} of {} things to make left out of the screen (too many vehicles)", list.size() - count, list.size());
                break;
            }

            all.writeBytes(each, each.readerIndex(), each.readableBytes());
            count++;
        }

        // The count comes before the recipe bytes, so read knows how many recipes to decode.
        buf.writeVarInt(count);
        buf.writeBytes(all, all.readerIndex(), all.readableBytes());
        each.release(); all.release();
    }

    public static List<WorkbenchRecipe> read(final RegistryFriendlyByteBuf buf)
    {
        // Fields are read in the order write puts them, so a change to one method must be made in
        // the other.
        final int n = buf.readVarInt();
        final List<WorkbenchRecipe> out = new ArrayList<>(n);
        for (int i = 0; i < n; ++i)
        {
            final String group = buf.readUtf(), key = buf.readUtf();
            final ItemStack result = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            final int m = buf.readVarInt();
            final List<ItemStack> inputs = new ArrayList<>(m);
            for (int j = 0; j < m; ++j) inputs.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
            // ticks is read last, after the inputs, matching write.
            out.add(new WorkbenchRecipe(group, key, result, List.copyOf(inputs), buf.readVarInt()));
        }
        return out;
    }
}
