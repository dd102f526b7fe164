/*
 * Stand-in for the mod loader's part in Mixin (FML starts the Mixin library and loads every game
 * class through its transformer), not a part of Minecraft or NeoForge. weave() starts Mixin for one
 * side with the mod's vettura.mixins.json (its "client" list only on the client) and puts Mixin's
 * transformer between the class files and the JVM through instrumentation, so the game's classes
 * load woven. It runs before the first game class loads: main() weaves and then hands over to the
 * launcher (whose own class refers to game classes), and the tests weave before their classes are
 * looked at. MixinService is what Mixin asks for class bytes, resources and its transformer.
 */
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.neoforged.api.distmarker.Dist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

public final class Weaving {
    private static final Logger LOGGER = LoggerFactory.getLogger(Weaving.class);
    private static final String CONFIG = "vettura.mixins.json";
    /** The classes that pass through Mixin: the game's, and the mod's mixins (which Mixin keeps from loading as classes). */
    private static final String[] WOVEN = {"net/minecraft/", "com/mojang/blaze3d/", "com/ixrebex/vettura/mixin/"};
    @Nullable
    private static Dist side;
    private static Instrumentation instrumentation;

    private Weaving() {}

    /** The start: weaves for the side the arguments name (--client), then runs the launcher. */
    public static void main(String[] args) throws Exception {
        weave(Arrays.asList(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        Launcher.main(args);
    }

    /** Starts Mixin for the side and weaves every game class loaded from here on; once per JVM. */
    public static synchronized void weave(Dist dist) {
        if (side != null) {
            if (side != dist) throw new IllegalStateException("the game's classes are woven for " + side + ", not " + dist);
            return;
        }
        side = dist;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(dist == Dist.CLIENT ? MixinEnvironment.Side.CLIENT
                : MixinEnvironment.Side.SERVER);
        Mixins.addConfiguration(CONFIG);
        try {
            // The loader's own steps from Mixin's start to the game's: the phases that follow pre-init.
            java.lang.reflect.Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.INIT);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin did not reach its default phase", e);
        }
        IMixinTransformer transformer = MixinService.transformer();
        ClassLoader game = Weaving.class.getClassLoader();
        instrumentation = ByteBuddyAgent.install();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (loaded.getClassLoader() == game && woven(loaded.getName().replace('.', '/'))) {
                throw new IllegalStateException(loaded.getName() + " was loaded before Mixin could weave it");
            }
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (loader != game || name == null || !woven(name)) return null;
                try {
                    byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM would drop this and load the class as it is; the game stops on it instead.
                    LOGGER.error("Mixin could not weave {}", name, t);
                    return null;
                }
            }
        });
    }

    private static boolean woven(String name) {
        for (String prefix : WOVEN) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Logs the config and how many of its mixins are applied to the classes loaded so far. */
    static void report() {
        Set<String> mixins = new TreeSet<>();
        int classes = 0;
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            Set<String> into = new TreeSet<>();
            for (IMixinInfo mixin : Mixins.getMixinsForClass(loaded.getName())) into.add(mixin.getClassName());
            if (woven(loaded.getName().replace('.', '/'))) {
                // Injectors leave their handlers in the target, each marked with the mixin it came from.
                for (java.lang.reflect.Method method : loaded.getDeclaredMethods()) {
                    MixinMerged merged = method.getAnnotation(MixinMerged.class);
                    if (merged != null) into.add(merged.mixin());
                }
            }
            mixins.addAll(into);
            if (!into.isEmpty()) classes++;
        }
        LOGGER.info("Mixin config {} ({} side): {} mixins applied to {} classes so far {}", CONFIG, side, mixins.size(),
                classes, mixins);
    }
}
