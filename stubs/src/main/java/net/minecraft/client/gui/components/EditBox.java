/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox: a single-line text field
   with real editing (typing, backspace/delete, cursor keys, select-all), a length limit, an input
   filter and a responder called on every change; focused by a click inside it. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox editBox, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (editBox != null) setValue(editBox.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        changed();
    }

    public String getValue() {
        return value;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= ' ' && c != 127) clean.append(c);
        }
        int room = maxLength - value.length() + (end - start);
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, start) + add + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = start + add.length();
        changed();
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int a = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int b = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (a == b) return;
        String next = value.substring(0, a) + value.substring(b);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = a;
        changed();
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!extendSelection) highlightPos = cursorPos;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            highlightPos = Math.min(highlightPos, length);
            changed();
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused();
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint < ' ' || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0;
        boolean ctrl = (modifiers & 2) != 0;
        // Only these keys are handled in this stub. Minecraft's EditBox also copies, cuts and
        // pastes with Ctrl+C, Ctrl+X and Ctrl+V, and moves or deletes by word when Ctrl is held.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 263 -> moveCursorTo(cursorPos - 1, shift);
            case 262 -> moveCursorTo(cursorPos + 1, shift);
            case 268 -> moveCursorTo(0, shift);
            case 269 -> moveCursorTo(value.length(), shift);
            case 65 -> {
                if (!ctrl) return false;
                highlightPos = 0;
                cursorPos = value.length();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // In this stub every character is treated as being as wide as "w", and scrolling and Shift
        // are ignored. For example, on a bordered box where "w" measures 6, a click 16 pixels in
        // gives (16 - 4) / 6 = 2. Minecraft measures the shown text to place the cursor, and it
        // extends the selection when Shift is held.
        int at = (int) ((mouseX - getX() - (bordered ? 4 : 0)) / Math.max(1, font.width("w")));
        moveCursorTo(at, false);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        // This stub draws only the text or the hint. Minecraft also draws the border, the cursor
        // and the selection, and it scrolls long text.
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, x, y, textColor);
        } else {
            guiGraphics.drawString(font, value, x, y, textColor);
        }
    }
}
