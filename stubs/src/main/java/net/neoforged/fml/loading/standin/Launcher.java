// Stand-in host launcher: does the loader's part (discover mods, build buses, construct, load configs, post the
// loading events, boot a headless single-player world) and then reads console lines from stdin.
package net.neoforged.fml.loading.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Runs the loader's stages as named steps in a fixed order (bootstrap, discovery, enum extensions,
 * construction, configs, registry and setup events, payload handlers, then a single-player world),
 * then reads console lines until quit or end of input, sending each to a verb or, for a leading
 * slash, to the world's command runner, and finally stops the world. Unlike NeoForge, which halts
 * loading and reports the error when a mod throws during loading, each step, event post and
 * console line here prints the failure and carries on.
 */
public final class Launcher {
    /** One console verb: gets the host and the rest of the line after the verb. */
    @FunctionalInterface
    public interface ConsoleCommand {
        void run(Launcher host, String args) throws Exception;
    }

    private final PrintStream out;
    private final Map<String, ConsoleCommand> verbs = new LinkedHashMap<>();
    private final List<ModContainer> mods = new ArrayList<>();
    private final Map<String, String> verbHelp = new LinkedHashMap<>();
    private GameSession session;
    private boolean running = true;

    public Launcher(PrintStream out) {
        this.out = out;
        registerDefaultVerbs();
    }

    public static void main(String[] args) throws Exception {
        // The served bus logs through log4j-api; without an implementation use its simple logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        Path gameDir = Path.of(System.getProperty("standin.gamedir", "run"));
        Dist dist = Dist.CLIENT;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gamedir" -> gameDir = Path.of(args[++i]);
                case "--server" -> dist = Dist.DEDICATED_SERVER;
                case "--client" -> dist = Dist.CLIENT;
                default -> System.out.println("[host] ignoring argument " + args[i]);
            }
        }
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = dist;
        Launcher launcher = new Launcher(System.out);
        launcher.boot();
        launcher.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        launcher.shutdown();
    }

    // ---------------------------------------------------------------- boot

    public void boot() {
        log("game dir " + FMLPaths.GAMEDIR.get() + ", side " + FMLEnvironment.dist);
        step("vanilla bootstrap", () -> {
            GameHooks.bootstrapGame();
            log("vanilla bootstrap done");
        });
        step("discover mods", this::discover);
        step("enum extensions", () -> EnumExtensions.apply(this, new ModScanner(Launcher.class.getClassLoader()).enumExtensionFiles(), Launcher.class.getClassLoader()));
        step("construct mods", this::construct);
        step("load configs", this::loadConfigs);
        step("registries", () -> ModLoading.postRegistries(this));
        step("entity attributes", () -> ModLoading.postEntityAttributes(this));
        step("spawn placements", () -> ModLoading.postSpawnPlacements(this));
        step("ticket controllers", () -> ModLoading.postTicketControllers(this));
        step("pack finders", () -> ModLoading.postPackFinders(this));
        step("common setup", () -> postSetup(FMLCommonSetupEvent::new, "FMLCommonSetupEvent"));
        if (FMLEnvironment.dist.isClient()) {
            step("client registration", () -> ModLoading.postClientRegistration(this));
            step("client setup", () -> postSetup(FMLClientSetupEvent::new, "FMLClientSetupEvent"));
        }
        // NeoForge collects the payload handlers once mod loading is done (after the setup events' enqueued work).
        step("payload handlers", () -> ModLoading.postPayloadHandlers(this));
        step("world", () -> {
            session = GameSession.start(this);
        });
        step("mixins", () -> MixinAgent.audit(this::log));
    }

    private void step(String name, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            error("step '" + name + "' failed", e);
        }
    }

    private void discover() {
        ModScanner scanner = new ModScanner(Launcher.class.getClassLoader());
        Set<String> declared = scanner.declaredModIds();
        log("mods.toml declares " + (declared.isEmpty() ? "no mods" : String.join(", ", declared)));
        Map<String, Class<?>> classes = ordered(scanner.modClasses(), declared, scanner.loadAfter());
        for (String problem : scanner.problems()) log("discovery: " + problem);
        for (String id : declared) {
            if (!classes.containsKey(id)) log("mod " + id + " is declared in neoforge.mods.toml but has no @Mod class");
        }
        ModList list = ModList.create();
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            String id = entry.getKey();
            if (!declared.isEmpty() && !declared.contains(id)) log("@Mod class " + entry.getValue().getName() + " (" + id + ") is not in any neoforge.mods.toml; loading it anyway");
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(id, bus);
            list.add(container);
            mods.add(container);
            pendingClasses.put(container, entry.getValue());
            log("found mod " + id + " (" + entry.getValue().getName() + ")");
        }
        if (mods.isEmpty()) log("no @Mod classes found on the classpath");
    }

    private final Map<ModContainer, Class<?>> pendingClasses = new LinkedHashMap<>();

    /** Mods in load order: declared order (mods.toml), then the rest, moved so each comes after what its ordering=AFTER names. */
    private static Map<String, Class<?>> ordered(Map<String, Class<?>> classes, Set<String> declared, Map<String, Set<String>> after) {
        List<String> order = new ArrayList<>();
        for (String id : declared) if (classes.containsKey(id)) order.add(id);
        for (String id : classes.keySet()) if (!order.contains(id)) order.add(id);
        List<String> result = new ArrayList<>();
        java.util.Set<String> visiting = new java.util.HashSet<>();
        for (String id : order) place(id, order, after, result, visiting);
        Map<String, Class<?>> out = new LinkedHashMap<>();
        for (String id : result) out.put(id, classes.get(id));
        return out;
    }

    private static void place(String id, List<String> order, Map<String, Set<String>> after, List<String> result, java.util.Set<String> visiting) {
        // A mod already being placed is skipped, so an ordering=AFTER cycle is broken quietly
        // wherever it is met, while NeoForge's sorter reports a cycle as a loading error; for a
        // AFTER b and b AFTER a with order [a, b], placing a visits b, b's dependency a is already
        // visiting, so the result is [b, a].
        if (result.contains(id) || !visiting.add(id)) return;
        for (String dep : after.getOrDefault(id, Set.of())) if (order.contains(dep)) place(dep, order, after, result, visiting);
        result.add(id);
    }

    private void construct() {
        for (ModContainer container : mods) {
            Class<?> type = pendingClasses.get(container);
            try {
                container.setMod(instantiate(type, container));
                log("constructed mod " + container.getModId());
            } catch (InvocationTargetException e) {
                error("constructing mod " + container.getModId(), e.getCause());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                error("constructing mod " + container.getModId(), e);
            }
        }
    }

    private static Object instantiate(Class<?> type, ModContainer container) throws ReflectiveOperationException {
        for (Constructor<?> ctor : type.getDeclaredConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            Object[] args = new Object[params.length];
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                if (params[i] == IEventBus.class) args[i] = container.getEventBus();
                else if (params[i] == ModContainer.class) args[i] = container;
                else if (params[i] == Dist.class) args[i] = FMLEnvironment.dist;
                else fits = false;
            }
            if (fits) {
                ctor.setAccessible(true);
                return ctor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(type.getName() + " has no constructor taking (IEventBus, ModContainer, Dist) in any order");
    }

    private void loadConfigs() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        for (ModContainer container : mods) {
            for (ModConfig config : container.getConfigs()) {
                // Client configs are skipped off the client, and every other type, server configs
                // included, loads here from the config directory at boot, whereas NeoForge loads
                // server configs for each world when its server starts.
                if (config.getType() == ModConfig.Type.CLIENT && !FMLEnvironment.dist.isClient()) continue;
                try {
                    config.load(configDir);
                    log("config " + config.getFileName() + " (" + config.getType().extension() + ") loaded from " + config.getFullPath());
                } catch (RuntimeException e) {
                    error("loading config " + config.getFileName(), e);
                }
            }
        }
    }

    private void postSetup(Function<ModContainer, ? extends ParallelDispatchEvent> factory, String name) {
        for (ModContainer container : mods) {
            ParallelDispatchEvent event = factory.apply(container);
            if (!postToMod(container, event, name)) continue;
            // Each mod's enqueued work runs right after its own event, in mod order on this
            // thread; NeoForge dispatches the setup events to mods in parallel and runs the
            // enqueued work on the main thread only after all mods have handled that stage.
            for (Runnable work : event.drainWork()) {
                try {
                    work.run();
                } catch (RuntimeException | LinkageError e) {
                    error(name + " enqueued work of " + container.getModId(), e);
                }
            }
            log(name + " done for " + container.getModId());
        }
    }

    // ---------------------------------------------------------------- helpers for the boot steps

    /** Posts one event on one mod's bus; prints and swallows what a listener throws. */
    boolean postToMod(ModContainer container, Event event, String name) {
        try {
            container.getEventBus().post(event);
            return true;
        } catch (RuntimeException | LinkageError e) {
            error(name + " on " + container.getModId(), e);
            return false;
        }
    }

    /** Posts a fresh event (from the factory) on every mod bus, in mod order. */
    <E extends Event> void postToAllMods(Function<ModContainer, E> factory, String name, Consumer<E> after) {
        for (ModContainer container : mods) {
            E event = factory.apply(container);
            if (postToMod(container, event, name) && after != null) after.accept(event);
        }
    }

    public List<ModContainer> mods() {
        return mods;
    }

    public GameSession session() {
        return session;
    }

    void replaceSession(GameSession session) {
        this.session = session;
    }

    public PrintStream out() {
        return out;
    }

    public void log(String line) {
        out.println("[host] " + line);
    }

    public void error(String what, Throwable e) {
        out.println("[host] ERROR " + what + ": " + e);
        Throwable t = e;
        int frames = 0;
        while (t != null && frames < 40) {
            for (StackTraceElement el : t.getStackTrace()) {
                out.println("[host]     at " + el);
                if (++frames >= 12) break;
            }
            t = t.getCause();
            if (t != null) out.println("[host]   caused by " + t);
        }
    }

    // ---------------------------------------------------------------- console

    /** Adds or replaces a console verb. */
    public void addVerb(String verb, String help, ConsoleCommand command) {
        verbs.put(verb.toLowerCase(Locale.ROOT), command);
        verbHelp.put(verb.toLowerCase(Locale.ROOT), help);
    }

    private void registerDefaultVerbs() {
        addVerb("help", "list the console verbs", (host, args) -> verbHelp.forEach((verb, help) -> out.println("  " + verb + " - " + help)));
        addVerb("quit", "stop the game", (host, args) -> running = false);
        addVerb("tick", "tick N: run N server (and client) ticks; while the player rides, with the game's three frames after each client tick", (host, args) -> {
            int n = args.isBlank() ? 1 : Integer.parseInt(args.trim());
            requireSession().tick(n);
            log("ticked " + n);
        });
        addVerb("mods", "list the loaded mods", (host, args) -> {
            for (ModContainer m : mods) out.println("  " + m.getModId() + " -> " + (m.getMod() == null ? "(not constructed)" : m.getMod().getClass().getName()));
        });
        GameSession.registerVerbs(this);
    }

    public GameSession requireSession() {
        if (session == null) throw new IllegalStateException("no world is running");
        return session;
    }

    public void console(BufferedReader in) throws Exception {
        out.println("[host] ready; type 'help' for the console verbs");
        String line;
        while (running && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            execute(line);
        }
    }

    /** Runs one console line: "/..." is a command, otherwise the first word picks the verb. */
    public void execute(String line) {
        try {
            if (line.startsWith("/")) {
                requireSession().runCommand(line.substring(1));
                return;
            }
            int space = line.indexOf(' ');
            String verb = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
            String args = space < 0 ? "" : line.substring(space + 1).strip();
            ConsoleCommand command = verbs.get(verb);
            if (command == null) {
                log("unknown verb '" + verb + "'; type 'help'");
                return;
            }
            command.run(this, args);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // A console mistake (bad id, no screen open ...) is one line; a failure inside the game keeps its trace.
            StackTraceElement[] at = e.getStackTrace();
            if (at.length > 0 && at[0].getClassName().startsWith(Launcher.class.getPackageName())) log("'" + line + "': " + e.getMessage());
            else error("'" + line + "'", e);
        } catch (Exception | LinkageError e) {
            error("'" + line + "'", e);
        }
    }

    public void shutdown() {
        if (session != null) {
            try {
                session.stop();
            } catch (RuntimeException | LinkageError e) {
                error("stopping the world", e);
            }
        }
        log("stopped");
    }
}
