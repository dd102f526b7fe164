/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderType: a named render type (format, mode,
   buffer size, flags, composite state) kept as data. The vanilla getters return one stable instance per argument;
   draw and state setup do nothing beyond running the (no-op) shard actions. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Every type made in this stub leaves shaderState at NO_SHADER, whereas vanilla's solid, cutout,
 * translucent, tripwire, lines, entity and text types each name their own rendertype shader.
 */
public abstract class RenderType extends RenderStateShard {
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            4194304, true, false, blockState(BLOCK_SHEET_MIPPED, NO_TRANSPARENCY));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 4194304, true, false, blockState(BLOCK_SHEET_MIPPED, NO_TRANSPARENCY));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            786432, true, false, blockState(BLOCK_SHEET, NO_TRANSPARENCY));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 786432, true, true, blockState(BLOCK_SHEET_MIPPED, TRANSLUCENT_TRANSPARENCY));
    private static final RenderType TRIPWIRE = create("tripwire", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            1536, true, true, blockState(BLOCK_SHEET_MIPPED, TRANSLUCENT_TRANSPARENCY));
    /**
     * Vanilla's lines type also carries a line-width shard and an output target; here only these
     * four shards are set, the rest keep the builder defaults.
     */
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder()
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setWriteMaskState(COLOR_DEPTH_WRITE).setCullState(NO_CULL).createCompositeState(false));
    private static final List<RenderType> CHUNK_BUFFER_LAYERS = List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);

    private static final Function<ResourceLocation, RenderType> ENTITY_SOLID =
            entity("entity_solid", NO_TRANSPARENCY, true);
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL =
            entity("entity_cutout_no_cull", NO_TRANSPARENCY, false);
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT =
            entity("entity_translucent", TRANSLUCENT_TRANSPARENCY, false);
    private static final Map<ResourceLocation, RenderType> TEXT = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static CompositeState blockState(TextureStateShard texture, TransparencyStateShard transparency) {
        return CompositeState.builder().setLightmapState(LIGHTMAP).setTextureState(texture)
                .setTransparencyState(transparency).createCompositeState(true);
    }

    private static Function<ResourceLocation, RenderType> entity(String name, TransparencyStateShard transparency,
                                                                 boolean cull) {
        Map<ResourceLocation, RenderType> made = new ConcurrentHashMap<>();
        return texture -> made.computeIfAbsent(texture, t -> create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, transparency != NO_TRANSPARENCY, CompositeState.builder()
                        .setTextureState(new TextureStateShard(t, false, false)).setTransparencyState(transparency)
                        .setCullState(cull ? CULL : NO_CULL).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                        .createCompositeState(true)));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static List<RenderType> chunkBufferLayers() {
        return CHUNK_BUFFER_LAYERS;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return ENTITY_SOLID.apply(texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return ENTITY_CUTOUT_NO_CULL.apply(texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.apply(texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return TEXT.computeIfAbsent(texture, t -> create("text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.QUADS, 786432, false, false, CompositeState.builder()
                        .setTextureState(new TextureStateShard(t, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP)
                        .createCompositeState(false)));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    /** Sets up the state, "draws" (nothing) and clears the state again. */
    public void draw(MeshData mesh) {
        // The mesh is never read here; vanilla hands it to BufferUploader.drawWithShader between
        // these two calls.
        setupRenderState();
        clearRenderState();
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        /** Stand-in only: the texture named by this type's texture shard, or null. */
        @Nullable
        public ResourceLocation texture() {
            return textureOf(state.textureState);
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final LayeringStateShard layeringState;
        final WriteMaskStateShard writeMaskState;
        final boolean outline;
        final List<RenderStateShard> states;

        CompositeState(CompositeStateBuilder b, boolean outline) {
            this.textureState = b.textureState;
            this.shaderState = b.shaderState;
            this.transparencyState = b.transparencyState;
            this.cullState = b.cullState;
            this.lightmapState = b.lightmapState;
            this.overlayState = b.overlayState;
            this.layeringState = b.layeringState;
            this.writeMaskState = b.writeMaskState;
            this.outline = outline;
            // Vanilla's list also holds depth-test, output, texturing, line and colour-logic
            // shards, so setting up a composite here touches only these eight.
            this.states = List.of(textureState, shaderState, transparencyState, cullState, lightmapState,
                    overlayState, layeringState, writeMaskState);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState" + states + ", outline=" + outline;
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
                textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                cullState = state;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                lightmapState = state;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                overlayState = state;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard state) {
                layeringState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                writeMaskState = state;
                return this;
            }

            /**
             * The flag is only stored and printed; vanilla turns it into an outline property, with
             * true meaning the type affects entity outlines.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
