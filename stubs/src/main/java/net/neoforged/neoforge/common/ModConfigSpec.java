// Stand-in for the host API type net.neoforged.neoforge.common.ModConfigSpec (skeleton; no registry serves it).
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue {
    }
    public static class DoubleValue {
    }
    public static class EnumValue {
    }
}
