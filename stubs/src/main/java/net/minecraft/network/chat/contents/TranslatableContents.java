// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: only what this project calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * A translation key with arguments. Resolves through {@link Language}: %s and %n$s take the
 * arguments, %% is a percent sign. With no translation and no fallback the text is the key, with
 * the arguments appended in parentheses.
 */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    @Nullable
    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    private static String argText(Object a) {
        if (a instanceof Component c) return c.getString();
        return String.valueOf(a);
    }

    @Override
    public String resolveText() {
        Language lang = Language.getInstance();
        String pattern = fallback != null ? lang.getOrDefault(key, fallback) : (lang.has(key) ? lang.getOrDefault(key) : null);
        if (pattern == null) {
            // When there is no translation, Minecraft shows only the key, run through the same
            // formatting, so the arguments in parentheses appear only in this stub.
            if (args.length == 0) return key;
            List<String> parts = new ArrayList<>();
            for (Object a : args) parts.add(argText(a));
            return key + "(" + String.join(", ", parts) + ")";
        }
        return format(pattern);
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                // A missing argument gives empty text here, so "%s and %s" with the single
                // argument "a" yields "a and ". Minecraft treats an index past the arguments as a
                // format error and shows the whole pattern unformatted.
                out.append(next < args.length ? argText(args[next]) : "");
                next++;
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
                    i = j + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args));
    }

    @Override
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
