/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderStateShard: a named piece of render state
   kept as data; setup and clear run the given (here no-op) actions. The protected constants the mod reaches by
   subclassing RenderType are present. */
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Every shard built in this stub runs NOTHING on setup and clear, so no render state ever changes;
 * in vanilla these shards make the RenderSystem calls their names say (blending, culling, depth
 * and colour masks, texture binding, lightmap, layering offset).
 */
public abstract class RenderStateShard {
    private static final Runnable NOTHING = () -> {
    };

    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency");
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentEmissiveShader);
    protected static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(GameRenderer::getRendertypeEyesShader);
    protected static final TextureStateShard BLOCK_SHEET_MIPPED =
            new TextureStateShard(ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"), false, true);
    protected static final TextureStateShard BLOCK_SHEET =
            new TextureStateShard(ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"), false, false);
    protected static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering", NOTHING, NOTHING);
    protected static final LayeringStateShard VIEW_OFFSET_Z_LAYERING =
            new LayeringStateShard("view_offset_z_layering", NOTHING, NOTHING);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }

        TransparencyStateShard(String name) {
            this(name, NOTHING, NOTHING);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // The supplier is only kept for shader(); vanilla's setup action passes it to
            // RenderSystem.setShader, while here setup leaves the current shader untouched.
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.empty();
        }

        /** Stand-in only: the shader supplier this shard would install, if any. */
        public Optional<Supplier<ShaderInstance>> shader() {
            return shader;
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            this(NOTHING, NOTHING);
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        protected boolean blur;
        protected boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Nothing is bound here; vanilla's setup binds this texture to shader slot 0 and
            // applies the blur and mipmap filter flags, which this stub only stores and prints.
            super(NOTHING, NOTHING);
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", NOTHING, NOTHING, cull);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", NOTHING, NOTHING, lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", NOTHING, NOTHING, overlay);
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", NOTHING, NOTHING);
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }

        @Override
        public String toString() {
            return name + "[writeColor=" + writeColor + ", writeDepth=" + writeDepth + "]";
        }
    }

    /** Stand-in only: the texture a texture shard names, or null. */
    @Nullable
    static ResourceLocation textureOf(EmptyTextureStateShard shard) {
        return shard.cutoutTexture().orElse(null);
    }
}
