// Stand-in host: the loader's mixin part. A Java agent (Premain-Class of the stubs jar) that boots the served Mixin
// library through StandinMixinService, adds the configs the mods name in neoforge.mods.toml ([[mixins]]), and runs each
// game and mod class through Mixin's transformer as the class loads. A mixin that fails to apply stops the process.
package net.neoforged.fml.loading.standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.util.Annotations;

public final class MixinAgent implements ClassFileTransformer {
    /** The packages of the game, its libraries the mixins may target, and the mods. */
    private static final String[] PACKAGES = {"net/minecraft/", "com/mojang/", "mod/azure/", "net/neoforged/", "net/lannefen/"};
    private static IMixinTransformer transformer;
    private static final List<Config> CONFIGS = new ArrayList<>();
    private static final Map<String, Set<String>> APPLIED = new TreeMap<>();

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        ModScanner scanner = new ModScanner(ClassLoader.getSystemClassLoader());
        for (String config : scanner.mixinConfigs()) Mixins.addConfiguration(config);
        CONFIGS.addAll(Mixins.getConfigs());
        scanner.problems().forEach(p -> System.err.println("[mixin] " + p));
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = StandinMixinService.transformerFactory().createTransformer();
        Extensions extensions = (Extensions) transformer.getExtensions();
        extensions.add(new Applied());
        extensions.select(MixinEnvironment.getCurrentEnvironment());
        instrumentation.addTransformer(new MixinAgent());
    }

    /**
     * At the end of boot: loads the targets no class load has reached yet (Mixin's audit), then reports each mixin
     * with the classes it was applied to. Without the agent the start cannot do the mods' mixins, and says so.
     */
    public static void audit(Consumer<String> log) {
        if (transformer == null) {
            throw new IllegalStateException("mixins are not applied: start the JVM with -javaagent:<stubs jar>");
        }
        MixinEnvironment.getCurrentEnvironment().audit();
        for (Config config : CONFIGS) {
            int targets = config.getConfig().getTargets().size();
            log.accept("mixin config " + config.getName() + ": " + targets + " targets");
        }
        synchronized (APPLIED) {
            APPLIED.forEach((mixin, targets) -> log.accept("  mixin " + mixin + " applied to " + String.join(", ", targets)));
        }
    }

    /** Notes each mixin merged into a class (Mixin marks what it merges with @MixinMerged). */
    private static final class Applied implements IExtension {
        @Override public boolean checkActive(MixinEnvironment environment) { return true; }
        @Override public void preApply(ITargetClassContext context) {}
        @Override public void export(MixinEnvironment env, String name, boolean force, ClassNode node) {}

        @Override
        public void postApply(ITargetClassContext context) {
            ClassNode node = context.getClassNode();
            for (MethodNode method : node.methods) {
                AnnotationNode merged = Annotations.getVisible(method, MixinMerged.class);
                if (merged == null) continue;
                String mixin = Annotations.getValue(merged, "mixin");
                synchronized (APPLIED) {
                    APPLIED.computeIfAbsent(mixin.substring(mixin.lastIndexOf('.') + 1), k -> new TreeSet<>()).add(node.name.replace('/', '.'));
                }
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || !ours(name)) return null;
        try {
            String className = name.replace('/', '.');
            byte[] out = transformer.transformClassBytes(className, className, bytes);
            return out == bytes ? null : out;
        } catch (Throwable error) {
            // The loader fails the game when a mixin cannot apply (a missing target with require 1 among them).
            System.err.println("[mixin] applying the mixins to " + name + " failed; stopping");
            error.printStackTrace();
            System.err.flush();
            Runtime.getRuntime().halt(1);
            return null;
        }
    }

    private static boolean ours(String name) {
        for (String p : PACKAGES) if (name.startsWith(p)) return true;
        return false;
    }
}
