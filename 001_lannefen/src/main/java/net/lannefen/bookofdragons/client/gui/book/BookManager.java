package net.lannefen.bookofdragons.client.gui.book;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.lannefen.bookofdragons.client.gui.book.data.RiderManual;
import net.lannefen.bookofdragons.client.gui.book.spread.DragonListSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.DragonPageSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.DragonRelationsSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.DragonSpeciesSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.EditableBookSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.IBookSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.IndexSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.PaintedListSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.RiderManualSpread;
import net.lannefen.bookofdragons.client.gui.book.spread.SpeciesPagesSpread;
import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.entity.base.dragon.DragonClass;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.SaveNotesMessage;
import net.lannefen.bookofdragons.network.message.SyncTamedDragonsMessage;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Orquesta las spreads del libro: índice, manual, bestiario por clases,
 * lista de dragones domados, si hay uno abierto su bloque de páginas, y los dragones pintados.
 * Cada spread lleva una clave para conservar la posición al reconstruir.
 */
public class BookManager {

    /**
     * Spreads in reading order, kept parallel to keys; index 0 is always the index spread.
     */
    private final List<IBookSpread> spreads = new ArrayList<>();

    /** Clave de cada spread, en el mismo orden que {@link #spreads}. */
    private final List<String> keys = new ArrayList<>();

    /** Clases presentes, con el rango de spreads de cada una (para las pestañas). */
    private final List<BookTabs.Tab> tabs = new ArrayList<>();

    /**
     * One pad per species, created in the first init and kept across every rebuild.
     */
    private final Map<DragonType, NotesPad> pads = new EnumMap<>(DragonType.class);
    /**
     * Per-dragon pads, created lazily by dragonPad and kept for the life of this manager.
     */
    private final Map<UUID, NotesPad> dragonPads = new HashMap<>();

    /** Especies con variantes vistas: sus notas empiezan en la spread siguiente a la naturaleza. */
    private final Set<String> shifted = new HashSet<>();

    /**
     * Null until a dragon is opened. Its block is only built while that dragon is still owned.
     */
    private UUID openDragon;

    // Las especies desplazadas usan ":pages:" para no chocar con la clave de la naturaleza.
    private String notesKey(String prefix, int first) {
        // Example: a shifted species' spread starting at page 0 gets "<type>:pages:0", because
        // "<type>:notes:0" is already its nature spread.
        return (shifted.contains(prefix) ? ":pages:" : ":notes:") + first;
    }

    private int currentIndex = 0;
    /**
     * -1 until the first build records the registry version.
     */
    private int builtFor = -1;
    /** The painted-dragons version the painted chapter was last built for. */
    private int paintedFor = -1;

    /**
     * A later init, such as a resize, only rebuilds, so the pads and position survive. The first
     * call creates the pads from stored discovery data, or from empty data when there is no
     * player.
     */
    public void init() {
        if (!spreads.isEmpty()) {
            build();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        DragonDiscoveryData data = mc.player == null ? new DragonDiscoveryData()
                : DiscoveryStore.get(mc.player).orElse(new DragonDiscoveryData());
        for (DragonType type : DragonType.values()) {
            // The page callback fetches the pad from the map when it fires, because the pad does
            // not exist yet while its callbacks are built. Saving sends the notes to the server
            // and writes them into the local store.
            pads.put(type, new NotesPad(data.notes(type),
                    () -> pagesChanged(type.name(), pads.get(type)),
                    clean -> {
                        ControlNetwork.sendToServer(SaveNotesMessage.species(type, clean));
                        keep(stored -> stored.setNotes(type, clean));
                    }));
        }

        currentIndex = 0;
        build();
    }

    private void build() {
        // Conservar la spread actual por su clave tras reconstruir.
        String at = keys.isEmpty() ? null : keys.get(currentIndex);
        spreads.clear();
        keys.clear();
        tabs.clear();

        // 1. CREAR ÍNDICE Y MANUAL
        add("index", new IndexSpread(this));

        List<RiderManual.Page> manual = RiderManual.pages();
        // Two manual pages per spread, so the keys run manual:0, manual:2, and so on.
        for (int first = 0; first < manual.size(); first += 2) {
            add("manual:" + first, new RiderManualSpread(manual, first));
        }

        // 2. BESTIARIO (clases → fichas de especie).
        for (DragonClass dc : ClassProgress.present()) {
            // The tab starts at the index of the class's first spread, which is the next one
            // added.
            tabs.add(new BookTabs.Tab(dc, spreads.size()));
            for (DragonType type : ClassProgress.species(dc)) {
                NotesPad pad = pads.get(type);
                add(type.name() + ":identity", new DragonSpeciesSpread(type));
                List<CreatureVariant> deviants = seenVariants(type);
                add(type.name() + ":notes:0", SpeciesPagesSpread.nature(type, pad, deviants));
                // shifted is updated before notesKey runs below, and pagesChanged reads it after
                // the build.
                if (deviants.isEmpty()) {
                    shifted.remove(type.name());
                } else {
                    shifted.add(type.name());
                }
                // Without variants, the notes spreads start at page 1 (pairs 1–2, 3–4). With
                // variants they start at 0 (pairs 0–1, 2–3).
                for (int first = deviants.isEmpty() ? 1 : 0; first < pad.pageCount(); first += 2) {
                    add(type.name() + notesKey(type.name(), first), SpeciesPagesSpread.notes(type, pad, first));
                }
            }
        }

        // 3. DRAGONES (tus dragones actuales), diez por spread.
        builtFor = ClientDragonRegistry.version();
        // Ceiling division with a minimum of one: 0 or 10 dragons give 1 list spread, 11 give 2,
        // and 25 give 3.
        int listPages = Math.max(1, (ClientDragonRegistry.getDragons().size() + 10 - 1) / 10);
        for (int page = 0; page < listPages; page++) {
            add("dragons:" + page, new DragonListSpread(this, page));
        }

        // El bloque de cada dragón se añade al abrirlo ({@link #openDragon}).
        if (openDragon != null && owned(openDragon)) {
            String key = "dragon:" + openDragon;
            NotesPad pad = dragonPad(openDragon);
            add(key + ":main", new DragonPageSpread(openDragon));
            add(key + ":notes:0", new DragonRelationsSpread(openDragon, pad, 0));
            // Page 0 sits on the first relations spread. The remaining pages pair as 1–2, 3–4,
            // always under ":notes:".
            for (int first = 1; first < pad.pageCount(); first += 2) {
                add(key + ":notes:" + first, new DragonRelationsSpread(openDragon, pad, first));
            }
        }

        // 4. PINTADOS (dragones salvajes que pintaste), diez por spread, al menos una.
        paintedFor = ClientPaintedDragons.version();
        int paintedPages = Math.max(1,
                (PaintedListSpread.rows().size() + PaintedListSpread.PER_SPREAD - 1) / PaintedListSpread.PER_SPREAD);
        for (int page = 0; page < paintedPages; page++) {
            add("painted:" + page, new PaintedListSpread(page));
        }

        // A key that vanished, such as a dragon no longer owned, gives indexOf -1, which is
        // clamped to 0, the index spread.
        currentIndex = at == null ? 0 : Math.max(0, keys.indexOf(at));
    }

    private void add(String key, IBookSpread spread) {
        keys.add(key);
        spreads.add(spread);
    }

    /** Reconstruye el libro si el registro de dragones o los pintados cambiaron desde la última vez. */
    public void refresh() {
        if (builtFor != ClientDragonRegistry.version() || paintedFor != ClientPaintedDragons.version()) {
            buildIfChanged();
        }
    }

    private void buildIfChanged() {
        build();
    }

    private static boolean owned(UUID dragon) {
        for (SyncTamedDragonsMessage.TamedDragonRecord r : ClientDragonRegistry.getDragons()) {
            if (r.uuid().equals(dragon)) return true;
        }
        return false;
    }

    /**
     * Mirrors a change into the local discovery store. It does nothing without a player or a
     * store.
     */
    private static void keep(Consumer<DragonDiscoveryData> change) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            DiscoveryStore.get(mc.player).ifPresent(change);
        }
    }

    /** Variantes de la especie que el jugador ya ha visto. */
    private static List<CreatureVariant> seenVariants(DragonType type) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return List.of();
        DragonDiscoveryData k = DiscoveryStore.get(mc.player).orElse(null);
        if (k == null) return List.of();
        List<CreatureVariant> seen = new ArrayList<>();
        // Ids that fail to parse or are not registered variants are skipped. Only variants of this
        // species' entity type are kept.
        for (String id : k.seenVariants()) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            CreatureVariant variant = location == null ? null : CreatureVariants.get(location);
            if (variant != null && variant.type() == type.getEntityType()) {
                seen.add(variant);
            }
        }
        return seen;
    }

    private NotesPad dragonPad(UUID dragon) {
        // Built once per dragon. The saved notes are empty when there is no player or no store.
        return dragonPads.computeIfAbsent(dragon, id -> {
            Minecraft mc = Minecraft.getInstance();
            List<String> saved = mc.player == null ? List.of()
                    : DiscoveryStore.get(mc.player).map(stored -> stored.dragonNotes(id)).orElse(List.of());
            return new NotesPad(saved,
                    () -> pagesChanged("dragon:" + id, dragonPads.get(id)),
                    clean -> {
                        ControlNetwork.sendToServer(SaveNotesMessage.dragon(id, clean));
                        keep(stored -> stored.setDragonNotes(id, clean));
                    });
        });
    }

    /** Añade el bloque del dragón (si es tuyo) y salta a su página principal. */
    public void openDragon(UUID dragon) {
        // Dragons not owned at call time are ignored. The rebuild comes first so the dragon's
        // block exists before its key is looked up.
        if (!owned(dragon)) return;
        openDragon = dragon;
        build();
        int at = keys.indexOf("dragon:" + dragon + ":main");
        if (at >= 0) navigateTo(at);
    }

    private void pagesChanged(String prefix, NotesPad pad) {
        // The focused page is read before the rebuild. Shifted: page 4 or 5 maps to 4. Otherwise:
        // page 0 maps to 0 (the ":notes:0" spread), and page 3 or 4 maps to 3.
        int page = pad.focusedPage();
        build();
        // Tras reconstruir, situar el cursor en la spread que contiene la página enfocada.
        int first = shifted.contains(prefix) ? page - Math.floorMod(page, 2)
                : page <= 0 ? 0 : page % 2 == 1 ? page : page - 1;
        int at = keys.indexOf(prefix + notesKey(prefix, first));
        if (at >= 0) currentIndex = at;
        // Unlike navigateTo, this does not call left(). The clamp keeps the index inside the list.
        currentIndex = Math.min(currentIndex, spreads.size() - 1);
    }

    public IBookSpread getCurrent() {
        return spreads.get(currentIndex);
    }

    public List<BookTabs.Tab> tabs() { return tabs; }

    public boolean canGoNext() { return currentIndex < spreads.size() - 1; }
    public boolean canGoPrev() { return currentIndex > 0; }

    public void next() { if (canGoNext()) navigateTo(currentIndex + 1); }
    public void prev() { if (canGoPrev()) navigateTo(currentIndex - 1); }

    public void navigateTo(int index) {
        // Out-of-range and same-index targets are ignored. The outgoing spread gets left() before
        // the index moves.
        if (index < 0 || index >= spreads.size() || index == currentIndex) return;

        spreads.get(currentIndex).left();
        currentIndex = index;
    }

    public void saveAll() {
        // Covers the species pads and every dragon pad created so far, not only the open dragon's.
        List<NotesPad> all = new ArrayList<>(pads.values());
        all.addAll(dragonPads.values());
        for (NotesPad pad : all) {
            pad.unfocus();
            pad.save();
        }
    }

    public int getCurrentIndex() { return currentIndex; }
    public int size() { return spreads.size(); }
    /**
     * -1 when the manual has no pages.
     */
    public int manualStart() { return keys.indexOf("manual:0"); }
    /**
     * "dragons:0" is always built, so Math.max only guards the lookup.
     */
    public int getTamedDragonsChapterIndex() { return Math.max(0, keys.indexOf("dragons:0")); }

    /** Spread inicial de una clase en el bestiario (para abrir en su página). */
    public int classStart(DragonClass dc) {
        for (BookTabs.Tab t : tabs) if (t.dragonClass() == dc) return t.start();
        // -1 when the class has no tab, because it is not present in the bestiary.
        return -1;
    }

    // Varias spreads pueden compartir editor; se vuelca cada editor una sola vez.
    public void dumpAllEditors() {
        // Editors are deduplicated by reference, not by equals.
        IdentityHashMap<BookLayoutEditor, Boolean> seen = new IdentityHashMap<>();
        for (IBookSpread spread : spreads) {
            if (spread instanceof EditableBookSpread editable) {
                BookLayoutEditor editor = editable.getLayoutEditor();
                if (seen.putIfAbsent(editor, Boolean.TRUE) == null) editor.dump();
            }
        }
    }
}
