/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry: custom model geometry
   that bakes into a BakedModel. */
package net.neoforged.neoforge.client.model.geometry;

import java.util.function.Function;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;

/**
 * Only bake is declared here, while NeoForge's interface also has default methods such as
 * resolveParents.
 */
public interface IUnbakedGeometry<T extends IUnbakedGeometry<T>> {
    BakedModel bake(IGeometryBakingContext context, ModelBaker baker, Function<Material, TextureAtlasSprite> sprites,
                    ModelState state, ItemOverrides overrides);
}
