/*
 * Reads a boolean option of the active Iris shader pack through reflection, and only when the iris
 * or oculus mod is loaded. The methods are looked up once. Any reflection, linkage or cast error
 * sets failed, and every later call then returns false without trying again. Each option's value
 * is cached until a different pack object becomes current. what appears only in log lines.
 */
package com.ixrebex.vettura.client.render;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

public final class ShaderPackOption {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static boolean reflected;
    private static boolean failed;
    private static java.lang.reflect.Method inUse;
    private static java.lang.reflect.Method currentPack;
    private static java.lang.reflect.Method packOptions;
    private static java.lang.reflect.Method optionSet;
    private static java.lang.reflect.Method isBoolean;
    private static java.lang.reflect.Method optionValues;
    private static java.lang.reflect.Method booleanValue;
    private static Object lastPack;
    private static final Map<String, Boolean> VALUES = new HashMap<>();

    private ShaderPackOption() {}

    public static boolean on(String option, String what) {
        if (failed || (!ModList.get().isLoaded("iris") && !ModList.get().isLoaded("oculus"))) {
            return false;
        }
        try {
            if (!reflected) {
                // Set before the lookups, so a lookup that throws is not repeated; failed takes
                // over from there.
                reflected = true;
                Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
                inUse = iris.getMethod("isPackInUseQuick");
                currentPack = iris.getMethod("getCurrentPack");
                packOptions = Class.forName("net.irisshaders.iris.shaderpack.ShaderPack")
                        .getMethod("getShaderPackOptions");
                Class<?> options = Class.forName("net.irisshaders.iris.shaderpack.option.ShaderPackOptions");
                optionSet = options.getMethod("getOptionSet");
                optionValues = options.getMethod("getOptionValues");
                isBoolean = Class.forName("net.irisshaders.iris.shaderpack.option.OptionSet")
                        .getMethod("isBooleanOption", String.class);
                booleanValue = Class.forName("net.irisshaders.iris.shaderpack.option.values.OptionValues")
                        .getMethod("getBooleanValueOrDefault", String.class);
            }
            // A pack that is not in use answers false without touching the cache.
            if (!(boolean) inUse.invoke(null)) {
                return false;
            }
            Object pack = ((Optional<?>) currentPack.invoke(null)).orElse(null);
            if (pack == null) {
                return false;
            }

            // Compared by identity: a pack reloaded as a new object clears every cached value.
            if (pack != lastPack) {
                lastPack = pack;
                VALUES.clear();
            }
            Boolean v = VALUES.get(option);
            if (v == null) {
                Object o = packOptions.invoke(pack);
                // Is true only when the option exists as a boolean and is set on. An absent or
                // non-boolean option caches false and is logged only once.
                v = (boolean) isBoolean.invoke(optionSet.invoke(o), option)
                        && (boolean) booleanValue.invoke(optionValues.invoke(o), option);
                VALUES.put(option, v);
                LOGGER.info("AFL: shader pack option {} {} ({})", option, v ? "on" : "off or absent", what);
            }
            return v;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            failed = true;
            LOGGER.warn("AFL: cannot read the shader pack's options ({}): {}", what, e.toString());
            return false;
        }
    }
}
