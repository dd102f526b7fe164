/* Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping (with NeoForge's conflict-context
   extension): a named binding with real press state and a click counter. The static set/click
   methods press every mapping bound to a key, which is how a launcher or test drives input. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private IKeyConflictContext keyConflictContext;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
        this.keyConflictContext = context;
        ALL.put(name, this);
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping m : ALL.values()) {
            if (m.key.equals(key)) out.add(m);
        }
        return out;
    }

    /** Counts one click on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : bound(key)) m.clickCount++;
    }

    /** Presses or releases every mapping bound to the key (a press counts no click; see click). */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : bound(key)) m.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Queues one click on this mapping (launcher/test hook). */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue()) {
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        }
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }
}
