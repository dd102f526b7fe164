/* Stand-in for Brigadier's com.mojang.brigadier.StringReader: a cursor over a command line with readers for
   words, quoted strings, numbers and booleans. */
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * Unlike Brigadier's class, which also implements ImmutableStringReader and has readLong, this one
 * offers only int, float, double, string and boolean readers.
 */
public class StringReader {
    /**
     * These messages are fixed English text here, whereas Brigadier takes them from
     * CommandSyntaxException.BUILT_IN_EXCEPTIONS, a replaceable provider, so a program can swap in
     * its own texts.
     */
    static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer");
    static final SimpleCommandExceptionType EXPECTED_FLOAT = simple("Expected float");
    static final SimpleCommandExceptionType EXPECTED_DOUBLE = simple("Expected double");
    static final SimpleCommandExceptionType EXPECTED_BOOL = simple("Expected bool");
    static final SimpleCommandExceptionType EXPECTED_QUOTE = simple("Expected quote to start a string");
    static final SimpleCommandExceptionType UNCLOSED_QUOTE = simple("Unclosed quoted string");
    static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer '%s'");
    static final DynamicCommandExceptionType INVALID_FLOAT = dynamic("Invalid float '%s'");
    static final DynamicCommandExceptionType INVALID_DOUBLE = dynamic("Invalid double '%s'");
    static final DynamicCommandExceptionType INVALID_BOOL = dynamic("Invalid bool, expected true or false but found '%s'");
    static final DynamicCommandExceptionType INVALID_ESCAPE = dynamic("Invalid escape sequence '%s' in quoted string");
    static final DynamicCommandExceptionType EXPECTED_SYMBOL = dynamic("Expected '%s'");

    private static SimpleCommandExceptionType simple(final String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(final String format) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(String.format(format, value)));
    }

    private final String string;
    private int cursor;

    public StringReader(final StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public StringReader(final String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(final int cursor) {
        this.cursor = cursor;
    }

    public int getRemainingLength() {
        return string.length() - cursor;
    }

    public String getRead() {
        return string.substring(0, cursor);
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(final int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char peek(final int offset) {
        return string.charAt(cursor + offset);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    public static boolean isAllowedNumber(final char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    public static boolean isQuotedStringStart(final char c) {
        return c == '"' || c == '\'';
    }

    public static boolean isAllowedInUnquotedString(final char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readNumberText() {
        final int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        final int start = cursor;
        final String number = readNumberText();
        if (number.isEmpty()) throw EXPECTED_INT.createWithContext(this);
        try {
            return Integer.parseInt(number);
        } catch (final NumberFormatException e) {
            cursor = start;
            throw INVALID_INT.createWithContext(this, number);
        }
    }

    public float readFloat() throws CommandSyntaxException {
        final int start = cursor;
        final String number = readNumberText();
        if (number.isEmpty()) throw EXPECTED_FLOAT.createWithContext(this);
        try {
            return Float.parseFloat(number);
        } catch (final NumberFormatException e) {
            cursor = start;
            throw INVALID_FLOAT.createWithContext(this, number);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        final int start = cursor;
        final String number = readNumberText();
        if (number.isEmpty()) throw EXPECTED_DOUBLE.createWithContext(this);
        try {
            return Double.parseDouble(number);
        } catch (final NumberFormatException e) {
            cursor = start;
            throw INVALID_DOUBLE.createWithContext(this, number);
        }
    }

    public String readUnquotedString() {
        final int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        final char quote = peek();
        if (!isQuotedStringStart(quote)) throw EXPECTED_QUOTE.createWithContext(this);
        skip();
        final StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            final char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw INVALID_ESCAPE.createWithContext(this, String.valueOf(c));
                }
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw UNCLOSED_QUOTE.createWithContext(this);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        final int start = cursor;
        final String value = readString();
        if (value.isEmpty()) throw EXPECTED_BOOL.createWithContext(this);
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        cursor = start;
        throw INVALID_BOOL.createWithContext(this, value);
    }

    public void expect(final char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw EXPECTED_SYMBOL.createWithContext(this, String.valueOf(c));
        skip();
    }
}
