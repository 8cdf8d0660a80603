package de.fenmenex.races;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.protocol.packets.player.SyncPlayerPreferences;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.Entity;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.entity.StatModifiersManager;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.ResistanceModifier;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerCreativeSettings;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSettings;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One instance holds every piece of mutable state: the loaded config, the per-player caches, the
 * preview sessions and the resolved asset indexes. World threads, the scheduled executor and the
 * inbound packet adapter all read and write these fields from different threads, and the
 * per-player maps are concurrent ones. The nested page and command classes are static and reach
 * this state through the plugin reference they are given.
 */
public class FenmenexRaces extends JavaPlugin {

    // ========== CONFIG CLASSES ==========

    private static class RaceConfig {
        /**
         * Gson writes this string into config.json, so the file carries a readable note next to
         * the settings; on load it takes whatever text the file holds.
         */
        String _info = "FenmenexRaces - RP Race system. cooldownDays = real-time days a player must keep their race before being offered a change again on join.";
        /**
         * loadConfig clamps a negative value to 0. With 0, isCooldownElapsed always reports a
         * change as allowed, while handleJoinInWorld never reopens the race page on join for
         * players who already have a race, so those players then change race only through /grace.
         */
        int cooldownDays = 7;  // Real days between allowed race changes
        /**
         * ensureProgressionDefaults replaces a null value here with a default instance during
         * every load, including /grace reload.
         */
        LevelingConfig leveling = new LevelingConfig();
        /**
         * Entry order is the card order on the race list page. Built-in races that the file lacks
         * are appended by putRaceIfMissing after the file's own entries.
         */
        Map<String, RaceDef> races = new LinkedHashMap<>();
    }

    /**
     * Account-wide RPG progression. XP is earned from mob kills only (not players).
     * Points are EARNABLE, not given up-front; the per-attribute cap limits how far
     * players can min-max.
     *
     * Curve: xpToNext(level) = round(xpBase * level^xpCurveExp).
     *
     * Per-kill XP = xpPerVictimMaxHp * maxHp + xpFlatPerKill, capped by xpPerKillCap.
     * 0 disables the cap.
     */
    private static class LevelingConfig {
        String _info = "Account-wide RPG progression. XP from mob kills only (scaled by victim max HP). " +
                "xpToNext(level) = round(xpBase * level^xpCurveExp). Effective stats = race base * per-level " +
                "growth * ascension tier, then + skill allocation.";
        /**
         * When false, awardXp returns at once, the damage handler grants no kill XP and /grace
         * progress refuses to open; growth, tier and skill bonuses a player already has still
         * count in computeEffectiveStats.
         */
        boolean enabled = true;
        /**
         * Clamped to at least 1 in loadConfig. awardXp stops adding levels here, and
         * totalEarnablePoints counts levelCap - 1 level-ups, so the defaults give 10 + 4 * 49 =
         * 206 points at most.
         */
        int levelCap = 50;
        /**
         * With xpBase 100 and exponent 1.5, level 1 needs 100 XP, level 2 needs round(100 * 2^1.5)
         * = round(282.84) = 283, and level 10 needs round(3162.28) = 3162.
         */
        double xpBase = 100.0;
        double xpCurveExp = 1.5;
        /**
         * With these defaults a victim with 20 max HP yields 20 * 2.0 + 5 = 45 XP; computeKillXp
         * rounds the result and raises negatives to 0.
         */
        double xpPerVictimMaxHp = 2.0;
        double xpFlatPerKill = 5.0;
        /**
         * Any positive value caps each kill; a cap of 30 turns the 45 XP from a 20-HP victim into
         * 30.
         */
        double xpPerKillCap = 0.0;            // 0 = no cap
        /**
         * Granted by normalizePlayerData when a record is first initialized at level 1, minus any
         * points already allocated; each level-up in awardXp then adds skillPointsPerLevel.
         */
        int baseSkillPoints = 10;
        int skillPointsPerLevel = 4;
        /**
         * allocationCap floors total earnable points times this fraction: floor(206 * 0.8) = 164
         * points per attribute by default. A value of 0 or less, or 1 or more, turns the
         * per-attribute cap off.
         */
        double allocationCapPercent = 0.8;    // max % of total earnable points in any one attribute
        /**
         * False makes deallocate and respec refuse and hides the Reset Skills card on the progress
         * page; allocate is not affected.
         */
        boolean respecEnabled = true;
        SkillScaling skillScaling = new SkillScaling();
    }

    /**
     * How each allocated attribute point scales stats. Multiplier-style per-point values
     * are *added* to the relevant stat multiplier (on top of race + per-level growth +
     * ascension bonuses). Arcane gives flat mana instead of a multiplier.
     */
    private static class SkillScaling {
        float vitalityHpPerPoint   = 0.01f;   // +1% max HP per point
        float powerDamagePerPoint  = 0.01f;   // +1% outgoing damage per point
        float defenseReducPerPoint = 0.008f;  // +0.8% less incoming damage per point (capped)
        float agilitySpeedPerPoint = 0.004f;  // +0.4% movement speed per point
        float enduranceStaPerPoint = 0.01f;   // +1% stamina pool per point
        float arcaneManaPerPoint   = 2.0f;    // +2 flat max mana per point
        float wardingResistPerPoint= 0.006f;  // +0.6% Fire/Ice/Poison resist per point (capped)
        /**
         * At 0.008 per point, Defense reaches this cap at 100 points; further points change
         * neither computeEffectiveStats nor the displayed effect text.
         */
        float defenseReducCap = 0.8f;         // max 80% reduction
        /**
         * At 0.006 per point, Warding reaches this cap at 125 points, below the default
         * per-attribute cap of 164.
         */
        float wardingResistCap = 0.75f;       // max 75% resist
    }

    /**
     * Per-level growth multipliers. Applied ONCE per level above 1 (so a level-50
     * Kweebec with speedPerLevel=0.005 has +0.245 speed from leveling). 0 = no growth.
     */
    private static class StatGrowth {
        /**
         * computeEffectiveStats adds each value times (level - 1) to the race base, except
         * defensePerLevel, which is subtracted from the damage-taken factor, and manaPerLevel,
         * which adds flat mana. A block whose six values are all zero is refilled with per-race
         * defaults by ensureProgressionDefaults on each load.
         */
        float hpPerLevel = 0f;
        float damagePerLevel = 0f;
        float speedPerLevel = 0f;
        float staminaPerLevel = 0f;
        float defensePerLevel = 0f;
        float manaPerLevel = 0f;
    }

    /**
     * A node in a race's ascension tree. Tiers are arbitrary-length (not just base/
     * ascended/exalted). requiredLevel is the minimum level to ascend into the tier.
     * requiredSkills lets the player shape a specific build route if desired. forms is
     * the list of variant ids the player can become while in this tier.
     */
    private static class AscensionTier {
        String id;                                 // "base", "ascended", etc.
        String name;                               // displayed label
        /**
         * Compared with the player's level by meetsTierReq and shown on locked variant cards. Tier
         * 0 is always unlocked and nextTier starts at index 1, so the first tier's requiredLevel
         * is never checked.
         */
        int requiredLevel = 1;
        /**
         * Keys are read through allocatedPoints, so a key that is not an attribute name always
         * counts as 0 points, and a null value counts as 0 required.
         */
        Map<String, Integer> requiredSkills;       // optional: attribute -> min points
        /**
         * Only the tier the player currently holds applies, since getActiveTier returns a single
         * tier: an exalted player gets the 1.25 HP factor from that tier, not 1.12 * 1.25.
         */
        float hpMul = 1f, damageMul = 1f, defenseMul = 1f, speedMul = 1f, staminaMul = 1f;
        float manaAdd = 0f;
        /**
         * availableForms joins the forms of tier 0 through the player's unlocked tier;
         * formUnlockTier returns the first tier whose list contains a form.
         */
        List<String> forms = new ArrayList<>();
    }

    private static class RaceDef {
        /**
         * Disabled races get no card on the race list and both page handlers refuse them; /grace
         * set only checks that the race id exists.
         */
        boolean enabled = true;
        String description = "";
        /**
         * The first entry is the form taken by the direct pick action and by the - argument of
         * /grace set. Each id names the effect asset GR_Morph_<id>; an empty list, as for Human,
         * means no morph is applied.
         */
        List<RaceVariant> variants = new ArrayList<>();
        /**
         * Base profile for the race; computeEffectiveStats starts from these values before growth,
         * tier and skills are stacked on.
         */
        StatsModifiers stats = new StatsModifiers();
        /** Per-level growth multipliers. 0 = no growth. */
        StatGrowth growth = new StatGrowth();
        /** Ascension tree. null/empty = a default base/ascended/exalted tree is
         *  synthesized from variants when the config is loaded. */
        List<AscensionTier> ascension = null;
    }

    private static class RaceVariant {
        /**
         * Looked up as the effect asset GR_Morph_<id>; when that asset does not exist,
         * applyMorphEffect adds no morph and patchEffectResistances skips the variant.
         */
        String id;
        /**
         * Used only as the card title on the variant page, which falls back to id when this is
         * null.
         */
        String displayName;
        /**
         * Gson builds instances through this no-argument constructor when reading config.json.
         */
        RaceVariant() {}
        RaceVariant(String id, String displayName) { this.id = id; this.displayName = displayName; }
    }

    /**
     * The same type holds both a race's configured base values and the computed effective profile
     * stored in effectiveCache; in the latter every field is already the final value used by the
     * stat modifiers and the damage handler.
     */
    private static class StatsModifiers {
        float hpMultiplier = 1.0f;
        float damageMultiplier = 1.0f;
        float speedMultiplier = 1.0f;
        float staminaPoolMultiplier = 1.0f;
        /**
         * A damage-taken factor rather than a bonus: the damage handler multiplies incoming damage
         * by the effective value, so 0.85 means 15% less damage.
         */
        float defenseMultiplier = 1.0f;
        float manaBonus = 0.0f;   // flat max-mana addition (race's net + skills)
        Resistances resistances = new Resistances();
    }

    /** Damage-taken factors per element (1.0 = full damage). */
    private static class Resistances {
        /**
         * patchEffectResistances writes 1 minus each factor as a percent resistance into the
         * race's morph effects, so fire 0.85 becomes 0.15 and fire 1.3 becomes -0.3.
         * computeEffectiveStats copies these values unchanged, so level, tier and skills never
         * alter them.
         */
        float fire = 1.0f;
        float ice = 1.0f;
        float poison = 1.0f;
        float physical = 1.0f;
    }

    // ========== SAVED DATA ==========

    private static class PlayerRaceData {
        /**
         * Also the file name: savePlayerData writes data/<playerUuid>.json, and
         * applyStatMultipliers parses it back into a UUID to key effectiveCache.
         */
        String playerUuid;
        /**
         * Refreshed on each join by onPlayerJoin; the commands that target a player by name search
         * the online players, not this field.
         */
        String playerName;
        /**
         * Key into config.races. Null means no race chosen yet, which opens the uncloseable race
         * page on join; Human counts as a chosen race but gets no morph and no armor hiding.
         */
        String race;
        String variant;
        /**
         * Epoch milliseconds of the last chooseRace. Setting it to 0, as /grace cooldownReset
         * does, makes any cooldown count as elapsed.
         */
        long raceChosenAt;
        // ---- Leveling & progression (all optional, defaults-safe for old files) ----
        int level = 0;                                    // 0 = not yet initialized
        /**
         * awardXp subtracts each level's requirement as levels are gained and sets this to 0 at
         * the level cap.
         */
        long xp = 0;                                      // XP toward next level
        long totalXp = 0;                                 // lifetime cumulative XP
        /**
         * Raised by level-ups, deallocate and respec, lowered by allocate; normalizePlayerData and
         * /grace setlevel recompute it as earnable points minus allocated points, never below 0.
         */
        int unspentSkillPoints = 0;
        /**
         * Values are read through allocatedPoints, which treats negatives as 0; respec sums every
         * entry, including keys that are not attribute names, into the refund.
         */
        Map<String, Integer> skills;                      // attribute key -> allocated points
        /**
         * Keyed by race id, so each race keeps its own tier: switching to another race and back
         * restores the earlier tier.
         */
        Map<String, Integer> ascension;                   // raceId -> highest achieved tier index
    }

    /**
     * Replaced as a whole by loadConfig, also on /grace reload; pages and commands read
     * plugin.config each time they run, so they see the new object.
     */
    private RaceConfig config = new RaceConfig();
    /**
     * Pretty-printed output is used for both config.json and the per-player files.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Filled by loadPlayerData and cleared only in shutdown, so a record stays cached after its
     * player leaves. flushDirty, wardingReductionFor, effectiveFor and reapplyStatsScheduled read
     * only this map and never load from disk.
     */
    private final ConcurrentHashMap<UUID, PlayerRaceData> playerCache = new ConcurrentHashMap<>();
    // Active preview sessions: while a player is viewing a model for N seconds, we
    // morph them to previewRace/previewVariant. The session captures the player's
    // original race so we can snap back when the timer expires.
    private final ConcurrentHashMap<UUID, PreviewState> previewState = new ConcurrentHashMap<>();
    /**
     * Handle of the 2-second task started in start(); shutdown cancels it.
     */
    private ScheduledFuture<?> hideEnforcerTask;
    /**
     * Asset indexes resolved in start(). While one stays -1 the matching max-stat modifier is not
     * written, and kill XP requires healthStatIndex to be resolved.
     */
    private int healthStatIndex = -1;
    private int staminaStatIndex = -1;
    private int manaStatIndex = -1;
    // Cached effective (race + leveling + ascension + skill) stats. Invalidated whenever
    // the player's race/level/tier/skills change. Populated lazily by effectiveFor().
    private final ConcurrentHashMap<UUID, StatsModifiers> effectiveCache = new ConcurrentHashMap<>();
    // Player UUID set awaiting a persistence flush (throttles saves on kill-spam etc.).
    private final Set<UUID> dirtyPlayers = ConcurrentHashMap.newKeySet();
    // DamageCause asset indices for element resistance lookup in the damage system.
    private int fireCauseIndex = -1;
    /**
     * Left at -1 when the cause cannot be resolved; the damage handler compares each event's cause
     * index with these three to decide whether Warding applies.
     */
    private int iceCauseIndex = -1;
    private int poisonCauseIndex = -1;
    // Stat selectors for lookupRaceMul().
    private static final int STAT_DAMAGE = 0;   // outgoing multiplier, multiplicative
    /**
     * Selectors accepted by lookupRaceMul; any other value yields a neutral 1.0.
     */
    private static final int STAT_DEFENSE = 1;  // incoming damage multiplier, multiplicative

    // Per-player preview session. previewRace/previewVariant are the IDs being
    // previewed. originalRace/originalVariant are snapshots of what the player had
    // before the preview started, so we can morph them back.
    private static class PreviewState {
        /**
         * Only race and variant are kept for the pre-preview state; endPreview takes level, skills
         * and tiers from the live record when the preview ends.
         */
        String originalRace;
        String originalVariant;
        String previewRace;
        String previewVariant;
        /**
         * Passed to the reopened variant page so a first-join preview returns to an uncloseable
         * picker.
         */
        boolean firstJoin;
    }


    // ========== CONSTRUCTOR ==========

    public FenmenexRaces(@Nonnull JavaPluginInit init) {super(init);}

    /**
     * Config loading happens here; work that needs loaded assets, such as resolving stat and
     * damage-cause indexes and patching effects, is left to start().
     */
    @Override
    protected void setup() {
        loadConfig();
        this.getCommandRegistry().registerCommand(new GraceCommand(this));
        // Each world join goes through onPlayerJoin, which loads the player record and defers the
        // in-world work by 2 seconds.
        this.getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);

        // Damage system handler: race damage/defense multipliers, Warding and kill XP.
        this.getEntityStoreRegistry().registerSystem(new RaceDamageBoostSystem());

        // Force the armor hide flags on every inbound SyncPlayerPreferences from a
        // morphed player, so the client's own preference updates can't re-show armor
        // over the morph.
        PacketAdapters.registerInbound((PacketHandler handler, Packet packet) -> {
            // Any failure inside the adapter is swallowed and the packet still passes through
            // unchanged from that point.
            try {
                if (!(packet instanceof SyncPlayerPreferences)) return false;
                if (!(handler instanceof GamePacketHandler gph)) return false;
                PlayerRef pr = gph.getPlayerRef();
                if (pr == null) return false;
                // The cache is checked first; the file is read only for a player not yet cached.
                PlayerRaceData data = playerCache.get(pr.getUuid());
                // An uncached player goes through loadPlayerData, which reads the file or creates
                // a fresh record with no race. Either way, a race-less or Human player
                // keeps their own flags.
                if (data == null) data = loadPlayerData(pr.getUuid());
                if (data.race == null || "Human".equals(data.race)) return false;
                SyncPlayerPreferences sp = (SyncPlayerPreferences) packet;
                // The flags are written into the packet object itself, so whatever processes this
                // packet after the adapter sees hidden armor.
                sp.hideHelmet = true;
                sp.hideCuirass = true;
                sp.hideGauntlets = true;
                sp.hidePants = true;
            } catch (Exception ignored) {}
            return false;   // never block; just mutate the flags
        });
    }

    @Override
    protected void start() {
        // Each lookup has its own try, so a failure leaves only that index at -1 while the others
        // still resolve.
        try { healthStatIndex = EntityStatType.getAssetMap().getIndex("Health"); } catch (Exception ignored) {}
        try { staminaStatIndex = EntityStatType.getAssetMap().getIndex("Stamina"); } catch (Exception ignored) {}
        try { manaStatIndex = EntityStatType.getAssetMap().getIndex("Mana"); } catch (Exception ignored) {}

        // These three feed the Warding check in the damage handler; Physical is resolved only
        // inside patchEffectResistances, the one place that uses it.
        try { fireCauseIndex = DamageCause.getAssetMap().getIndex("Fire"); } catch (Exception ignored) {}
        try { iceCauseIndex = DamageCause.getAssetMap().getIndex("Ice"); } catch (Exception ignored) {}
        try { poisonCauseIndex = DamageCause.getAssetMap().getIndex("Poison"); } catch (Exception ignored) {}

        // Patch loaded morph effect assets so they carry the element resistances
        // configured in config.json.
        patchEffectResistances();

        // Background task every 2 seconds: re-applies the morph and hide flags for
        // morphed players who lost them (e.g. after death-respawn), and flushes
        // dirty player records to disk.
        hideEnforcerTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Each step is wrapped separately so a failure in the enforcer does not skip the
            // flush. An exception escaping a scheduleAtFixedRate task would stop all later runs,
            // which these catches prevent.
            try { enforceHideFlags(); } catch (Exception ignored) {}
            try { flushDirty(); } catch (Exception ignored) {}
        }, 2, 2, TimeUnit.SECONDS);
    }

    /**
     * For every race/variant in our config, write the race's resistance map
     * onto the loaded EntityEffect asset named "GR_Morph_<variantId>".
     *
     * The same arrays are placed in BOTH:
     *   - damageResistanceValuesRaw (String-keyed)
     *   - damageResistanceValues (DamageCause-keyed)
     * via reflection, since both fields are private.
     */
    private void patchEffectResistances() {
        // Any exception from the reflective lookups or the asset maps ends the whole pass through
        // the outer catch, while a failure on one effect only skips that effect.
        try {
            int fireIdx = DamageCause.getAssetMap().getIndex("Fire");
            int iceIdx = DamageCause.getAssetMap().getIndex("Ice");
            int poisonIdx = DamageCause.getAssetMap().getIndex("Poison");
            int physIdx = DamageCause.getAssetMap().getIndex("Physical");
            // A cause that cannot be resolved is left out of both maps, so the patched effects
            // carry entries only for causes that exist.
            var fireCause = fireIdx >= 0 ? DamageCause.getAssetMap().getAsset(fireIdx) : null;
            var iceCause = iceIdx >= 0 ? DamageCause.getAssetMap().getAsset(iceIdx) : null;
            var poisonCause = poisonIdx >= 0 ? DamageCause.getAssetMap().getAsset(poisonIdx) : null;
            var physCause = physIdx >= 0 ? DamageCause.getAssetMap().getAsset(physIdx) : null;

            // Resolve private fields on EntityEffect via reflection once.
            Field rawResistanceField = EntityEffect.class.getDeclaredField("damageResistanceValuesRaw");
            // getDeclaredField throws when the field is absent, which ends the pass before any
            // effect is touched.
            Field resistanceField = EntityEffect.class.getDeclaredField("damageResistanceValues");
            rawResistanceField.setAccessible(true);
            resistanceField.setAccessible(true);

            for (var raceEntry : config.races.entrySet()) {
                RaceDef def = raceEntry.getValue();
                if (def == null || def.stats == null || def.stats.resistances == null) continue;
                if (def.variants == null) continue;
                var r = def.stats.resistances;
                // Each factor becomes a resistance of 1 - factor: Skeleton's fire 1.3, ice 0.5 and
                // poison 0.3 become -0.3, 0.5 and 0.7.
                ResistanceModifier[] fMods = resistArr(1.0F - r.fire);
                ResistanceModifier[] iMods = resistArr(1.0F - r.ice);
                ResistanceModifier[] pMods = resistArr(1.0F - r.poison);
                ResistanceModifier[] physMods = resistArr(1.0F - r.physical);
                // One pair of maps is built per race, and the same map instances are assigned to
                // every variant effect of that race.
                Map<String, ResistanceModifier[]> raw = new HashMap<>();
                Map<DamageCause, ResistanceModifier[]> keyed = new HashMap<>();
                if (fireCause != null) { raw.put("Fire", fMods); keyed.put(fireCause, fMods); }
                if (iceCause != null) { raw.put("Ice", iMods); keyed.put(iceCause, iMods); }
                if (poisonCause != null) { raw.put("Poison", pMods); keyed.put(poisonCause, pMods); }
                if (physCause != null) { raw.put("Physical", physMods); keyed.put(physCause, physMods); }
                for (RaceVariant v : def.variants) {
                    if (v == null || v.id == null) continue;
                    // Variants without a loaded GR_Morph_ effect asset are skipped.
                    int effectIdx = EntityEffect.getAssetMap().getIndex("GR_Morph_" + v.id);
                    if (effectIdx < 0) continue;
                    EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIdx);
                    if (effect == null) continue;
                    try {
                        // Both fields receive entries for the same causes, one map keyed by cause
                        // name and one by cause object.
                        rawResistanceField.set(effect, raw);
                        resistanceField.set(effect, keyed);
                    } catch (Exception inner) {
                        // Suppress per-variant patch failures.
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Re-apply the race (morph, hide flags, stats, speed) for every online
     * player so changed config values reach players already in the world.
     */
    private void reapplyAllOnlinePlayers() {
        // Uncached players are loaded from disk, so every online player is reapplied, including
        // ones whose record was never cached.
        for (PlayerRef pr : Universe.get().getPlayers()) {
            UUID id = pr.getUuid();
            PlayerRaceData data = playerCache.get(id);
            if (data == null) data = loadPlayerData(id);
            // Effectively final copy for the world-thread lambda.
            final PlayerRaceData d = data;
            // Find the world + ref the player is currently in.
            for (var worldEntry : Universe.get().getWorlds().entrySet()) {
                // Worlds are searched in map order and the first valid entity ref wins; the break
                // stops after one world has queued the task.
                World w = worldEntry.getValue();
                Ref<EntityStore> er = w.getEntityRef(id);
                if (er != null && er.isValid()) {
                    // applyRace touches entity components, so it is queued on that world's thread
                    // rather than run on the calling thread.
                    w.execute(() -> {
                        try {
                            Store<EntityStore> st = w.getEntityStore().getStore();
                            applyRace(id, d, er, st);
                        } catch (Exception ignored) {}
                    });
                    break;
                }
            }
        }
    }

    /** Wrap a single percent-type resistance modifier in an array. */
    private static ResistanceModifier[] resistArr(float percent) {
        // PERCENT calculation with the given fraction; negative fractions are passed on as they
        // are.
        ResistanceModifier m =
            new ResistanceModifier(ResistanceModifier.ResistanceCalculationType.PERCENT, percent);
        return new ResistanceModifier[] { m };
    }

    /**
     * Cheap per-player check for morphed players: if the morph effect is no longer
     * active, re-apply the whole race; if it is active but the PlayerSettings hide
     * flags aren't all set, re-apply the hide flags.
     */
    private void enforceHideFlags() {
        // Runs every 2 seconds from the scheduled task. Uncached online players are loaded from
        // disk, so each pass covers all online players, and only those with a non-Human race and a
        // variant reach the world task.
        for (PlayerRef pr : Universe.get().getPlayers()) {
            UUID id = pr.getUuid();
            PlayerRaceData data = playerCache.get(id);
            if (data == null) data = loadPlayerData(id);
            if (data.race == null || "Human".equals(data.race) || data.variant == null) continue;
            final PlayerRaceData d = data;
            for (var worldEntry : Universe.get().getWorlds().entrySet()) {
                World w = worldEntry.getValue();
                Ref<EntityStore> er = w.getEntityRef(id);
                if (er != null && er.isValid()) {
                    // The checks below run later, when that world processes its queue, so they see
                    // the preview state and components as they are at that moment.
                    w.execute(() -> {
                        try {
                            // A running preview wears another form on purpose; endPreview restores
                            // the race when it ends.
                            if (previewState.containsKey(id)) return;
                            Store<EntityStore> st = w.getEntityStore().getStore();
                            // Check if the morph effect is still active.
                            EffectControllerComponent ec =
                                st.getComponent(er, EffectControllerComponent.getComponentType());
                            // Without an effect controller the morph check is skipped and only the
                            // hide flags are checked.
                            if (ec != null) {
                                boolean morphActive = false;
                                String ref = "GR_Morph_" + d.variant;
                                // When the variant has no effect asset, idx is negative,
                                // morphActive stays false, and the whole race is reapplied on
                                // every pass.
                                int idx = EntityEffect.getAssetMap().getIndex(ref);
                                if (idx >= 0) {
                                    for (int ai : ec.getActiveEffectIndexes()) {
                                        if (ai == idx) { morphActive = true; break; }
                                    }
                                }
                                if (!morphActive) {
                                    // Effect was dropped (e.g. death-respawn):
                                    // reapply morph + hide flags together.
                                    applyRace(id, d, er, st);
                                    // applyRace already writes the hide flags, so the flag check
                                    // below is not needed on this path.
                                    return;
                                }
                            }
                            // Effect active but flags not all set.
                            PlayerSettings ps = st.getComponent(er, PlayerSettings.getComponentType());
                            if (ps == null) return;
                            // Only when all four flags are already set does the pass end without
                            // writing a new PlayerSettings component.
                            if (ps.hideHelmet() && ps.hideCuirass() && ps.hideGauntlets() && ps.hidePants()) return;
                            applyHideFlags(er, st, true);
                        } catch (Exception ignored) {}
                    });
                    break;
                }
            }
        }
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a pass that is already running finish instead of interrupting it.
        if (hideEnforcerTask != null) hideEnforcerTask.cancel(false);
        // Persist all cached player data to disk before clearing the cache
        for (PlayerRaceData data : playerCache.values()) {
            // Every cached record is written here, not only dirty ones, so a record marked dirty
            // after the last flush still reaches disk.
            try { savePlayerData(data); } catch (Exception ignored) {}
        }
        // After clearing, a later loadPlayerData reads each player's file again.
        playerCache.clear();
    }

    // ========== CONFIG ==========

    private void loadConfig() {
        // Called from setup and from /grace reload; config.json sits directly in the plugin's data
        // directory, beside the data folder of player files.
        Path dir = getDataDirectory();
        Path file = dir.resolve("config.json");
        try {
            if (Files.exists(file)) {
                // Bytes are decoded with the platform default charset, matching the getBytes()
                // used when writing.
                String json = new String(Files.readAllBytes(file));
                config = gson.fromJson(json, RaceConfig.class);
                // A file with no races key, or races set to null, starts from an empty map that
                // ensureDefaultsPresent then fills.
                if (config.races == null) config.races = new LinkedHashMap<>();
            } else {
                // First run: built-in races are written to a new config.json.
                initDefaults();
                Files.createDirectories(dir);
                Files.write(file, gson.toJson(config).getBytes());
            }
        } catch (IOException e) { initDefaults(); }
        // Always make sure defaults are present (adds any missing entries)
        ensureDefaultsPresent();
        // Runs after ensureDefaultsPresent, so built-in races added just above also receive growth
        // values and a synthesized ascension tree.
        ensureProgressionDefaults();
        // The clamps run after the file is read, so hand-edited negative cooldowns and level caps
        // below 1 are corrected and then saved back.
        if (config.cooldownDays < 0) config.cooldownDays = 0;
        if (config.leveling != null && config.leveling.levelCap < 1) config.leveling.levelCap = 1;
        // Persist any additions
        saveConfig();
    }

    /**
     * Rewrites the whole file from the in-memory config, so hand formatting and keys Gson did not
     * map are not kept; write errors are dropped.
     */
    private void saveConfig() {
        try {
            Path dir = getDataDirectory();
            Files.createDirectories(dir);
            Files.write(dir.resolve("config.json"), gson.toJson(config).getBytes());
        } catch (IOException ignored) {}
    }

    private void initDefaults() {
        // Used when the file does not exist and when reading it fails; the file itself is written
        // by the saves in ensureDefaultsPresent and loadConfig.
        config = new RaceConfig();
        config.cooldownDays = 7;
        config.races = new LinkedHashMap<>();
        ensureDefaultsPresent();
    }

    /**
     * Adds every built-in race id that the config lacks on each load, so deleting a built-in race
     * from config.json brings it back; enabled set to false is what keeps it off the race list.
     * Arguments after the variants are hp, damage, speed, stamina, defense, mana, then the fire,
     * ice, poison and physical damage-taken factors.
     */
    private void ensureDefaultsPresent() {
        // Human has no variants, so applyMorphEffect never morphs it and its race card picks it
        // directly with a null variant.
        putRaceIfMissing("Human", true, "Standard human form. No morph applied.", new ArrayList<>(),
            1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 1.0f, 1.0f);
        // Kweebec, read by position: HP 0.85, damage 1.05, speed 1.1, stamina 1.1, neutral
        // defense, +20 mana, and damage-taken factors of 1.0 fire, 0.85 ice, 0.9 poison and 1.1
        // physical.
        putRaceIfMissing("Kweebec", true, "Plant-folk. Nimble, low durability.", Arrays.asList(
            new RaceVariant("Kweebec_Sproutling", "Sproutling"),
            new RaceVariant("Kweebec_Sproutling_Blue", "Sproutling (Blue)"),
            new RaceVariant("Kweebec_Sproutling_Lime", "Sproutling (Lime)"),
            new RaceVariant("Kweebec_Seedling", "Seedling"),
            new RaceVariant("Kweebec_Sapling", "Sapling"),
            new RaceVariant("Kweebec_Sapling_Brown", "Sapling (Brown)"),
            new RaceVariant("Kweebec_Sapling_Green", "Sapling (Green)"),
            new RaceVariant("Kweebec_Sapling_HardHat", "Sapling (HardHat)"),
            new RaceVariant("Kweebec_Sapling_Orange", "Sapling (Orange)"),
            new RaceVariant("Kweebec_Sapling_Pink", "Sapling (Pink)"),
            new RaceVariant("Kweebec_Sapling_Razorleaf", "Sapling (Razorleaf)"),
            new RaceVariant("Kweebec_Sapling_Red", "Sapling (Red)"),
            new RaceVariant("Kweebec_Sapling_Treesinger", "Sapling (Treesinger)"),
            new RaceVariant("Kweebec_Sapling_Yellow", "Sapling (Yellow)"),
            new RaceVariant("Kweebec_Rootling", "Rootling")
        ), 0.85f, 1.05f, 1.1f, 1.1f, 1.0f, 20.0f, 1.0f, 0.85f, 0.9f, 1.1f);
        putRaceIfMissing("Trork", true, "Brutish warriors. Tough and hard-hitting, slower.", Arrays.asList(
            new RaceVariant("Trork", "Trork"),
            new RaceVariant("Trork_Warrior", "Warrior"),
            new RaceVariant("Trork_Hunter", "Hunter"),
            new RaceVariant("Trork_Brawler", "Brawler"),
            new RaceVariant("Trork_Guard", "Guard"),
            new RaceVariant("Trork_Mauler", "Mauler"),
            new RaceVariant("Trork_Sentry", "Sentry"),
            new RaceVariant("Trork_Chieftain", "Chieftain"),
            new RaceVariant("Trork_Doctor_Witch", "Witch Doctor"),
            new RaceVariant("Trork_Shaman", "Shaman")
        ), 1.3f, 1.2f, 0.9f, 0.95f, 0.85f, 0.0f, 1.0f, 1.1f, 1.0f, 1.0f);
        putRaceIfMissing("Outlander", true, "Hardened wanderers. Balanced.", Arrays.asList(
            new RaceVariant("Outlander", "Outlander"),
            new RaceVariant("Outlander_Brute", "Brute"),
            new RaceVariant("Outlander_Hunter", "Hunter"),
            new RaceVariant("Outlander_Berserker", "Berserker"),
            new RaceVariant("Outlander_Marauder", "Marauder"),
            new RaceVariant("Outlander_Peon", "Peon"),
            new RaceVariant("Outlander_Stalker", "Stalker"),
            new RaceVariant("Outlander_Cultist", "Cultist"),
            new RaceVariant("Outlander_Priest", "Priest"),
            new RaceVariant("Outlander_Sorcerer", "Sorcerer")
        ), 1.1f, 1.1f, 1.0f, 1.0f, 1.0f, 10.0f, 1.0f, 1.0f, 1.0f, 1.0f);
        putRaceIfMissing("Goblin", true, "Small and crafty. Fast, fragile.", Arrays.asList(
            new RaceVariant("Goblin", "Goblin"),
            new RaceVariant("Goblin_Scrapper", "Scrapper"),
            new RaceVariant("Goblin_Miner", "Miner"),
            new RaceVariant("Goblin_Thief", "Thief"),
            new RaceVariant("Goblin_Lobber", "Lobber"),
            new RaceVariant("Goblin_Boss", "Boss"),
            new RaceVariant("Goblin_Duke", "Duke"),
            new RaceVariant("Goblin_Duke_Large", "Duke (Large)")
        ), 0.7f, 0.9f, 1.2f, 1.1f, 1.1f, 0.0f, 1.0f, 1.0f, 0.9f, 1.0f);
        putRaceIfMissing("Feran", true, "Winged demon-kin. Mobile, high damage.", Arrays.asList(
            new RaceVariant("Feran", "Feran"),
            new RaceVariant("Feran_Burrower", "Burrower"),
            new RaceVariant("Feran_Civilian", "Civilian"),
            new RaceVariant("Feran_Cub", "Cub"),
            new RaceVariant("Feran_Longtooth", "Longtooth"),
            new RaceVariant("Feran_Sharptooth", "Sharptooth"),
            new RaceVariant("Feran_Windwalker", "Windwalker")
        ), 1.0f, 1.2f, 1.1f, 1.0f, 0.95f, 50.0f, 0.8f, 1.0f, 1.0f, 1.0f);
        // Skeleton's fire factor 1.3 is above 1, so patchEffectResistances writes a negative fire
        // resistance of -0.3 into its morph effects.
        putRaceIfMissing("Skeleton", true, "Undead bones. Resistant to poison and frost, weak to fire.", Arrays.asList(
            new RaceVariant("Skeleton", "Skeleton"),
            new RaceVariant("Skeleton_Knight", "Knight"),
            new RaceVariant("Skeleton_Archer", "Archer"),
            new RaceVariant("Skeleton_Archmage", "Archmage"),
            new RaceVariant("Skeleton_Fighter", "Fighter"),
            new RaceVariant("Skeleton_Mage", "Mage"),
            new RaceVariant("Skeleton_Ranger", "Ranger"),
            new RaceVariant("Skeleton_Scout", "Scout"),
            new RaceVariant("Skeleton_Soldier", "Soldier"),
            new RaceVariant("Skeleton_Burnt_Knight", "Burnt Knight"),
            new RaceVariant("Skeleton_Burnt_Archer", "Burnt Archer"),
            new RaceVariant("Skeleton_Burnt_Soldier", "Burnt Soldier"),
            new RaceVariant("Skeleton_Burnt_Wizard", "Burnt Wizard"),
            new RaceVariant("Skeleton_Burnt_Alchemist", "Burnt Alchemist"),
            new RaceVariant("Skeleton_Burnt_Gunner", "Burnt Gunner"),
            new RaceVariant("Skeleton_Burnt_Lancer", "Burnt Lancer"),
            new RaceVariant("Skeleton_Burnt_Praetorian", "Burnt Praetorian"),
            new RaceVariant("Skeleton_Frost_Knight", "Frost Knight"),
            new RaceVariant("Skeleton_Frost_Archer", "Frost Archer"),
            new RaceVariant("Skeleton_Frost_Mage", "Frost Mage"),
            new RaceVariant("Skeleton_Frost_Soldier", "Frost Soldier"),
            new RaceVariant("Skeleton_Frost_Archmage", "Frost Archmage"),
            new RaceVariant("Skeleton_Frost_Fighter", "Frost Fighter"),
            new RaceVariant("Skeleton_Frost_Ranger", "Frost Ranger"),
            new RaceVariant("Skeleton_Frost_Scout", "Frost Scout"),
            new RaceVariant("Skeleton_Sand_Archer", "Sand Archer"),
            new RaceVariant("Skeleton_Sand_Guard", "Sand Guard"),
            new RaceVariant("Skeleton_Sand_Mage", "Sand Mage"),
            new RaceVariant("Skeleton_Sand_Soldier", "Sand Soldier"),
            new RaceVariant("Skeleton_Sand_Archmage", "Sand Archmage"),
            new RaceVariant("Skeleton_Sand_Assassin", "Sand Assassin"),
            new RaceVariant("Skeleton_Sand_Ranger", "Sand Ranger"),
            new RaceVariant("Skeleton_Sand_Scout", "Sand Scout"),
            new RaceVariant("Skeleton_Pirate_Captain", "Pirate Captain"),
            new RaceVariant("Skeleton_Pirate_Gunner", "Pirate Gunner"),
            new RaceVariant("Skeleton_Pirate_Striker", "Pirate Striker"),
            new RaceVariant("Skeleton_Incandescent_Fighter", "Incandescent Fighter"),
            new RaceVariant("Skeleton_Incandescent_Footman", "Incandescent Footman"),
            new RaceVariant("Skeleton_Incandescent_Mage", "Incandescent Mage"),
            new RaceVariant("Skeleton_Incandescent_Head", "Incandescent Skull")
        ), 0.9f, 1.0f, 1.0f, 1.0f, 1.0f, 40.0f, 1.3f, 0.5f, 0.3f, 1.0f);
        putRaceIfMissing("Werewolf", true, "Lycanthrope. Fast and strong.", Arrays.asList(
            new RaceVariant("Werewolf", "Werewolf")
        ), 1.2f, 1.3f, 1.2f, 1.1f, 0.9f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f);
        putRaceIfMissing("Zombie", true, "Walking dead. Tough but slow.", Arrays.asList(
            new RaceVariant("Zombie", "Zombie"),
            new RaceVariant("Zombie_Burnt", "Burnt Zombie"),
            new RaceVariant("Zombie_Frost", "Frost Zombie"),
            new RaceVariant("Zombie_Sand", "Sand Zombie"),
            new RaceVariant("Zombie_Aberrant", "Aberrant"),
            new RaceVariant("Zombie_Aberrant_Big", "Big Aberrant"),
            new RaceVariant("Zombie_Aberrant_Small", "Small Aberrant"),
            new RaceVariant("Zombie_Werewolf", "Werewolf Zombie")
        ), 1.4f, 0.9f, 0.75f, 0.8f, 0.85f, 0.0f, 1.0f, 0.7f, 0.5f, 1.0f);
        putRaceIfMissing("Ghoul", true, "Flesh-eating undead.", Arrays.asList(
            new RaceVariant("Ghoul", "Ghoul")
        ), 1.1f, 1.1f, 1.1f, 1.0f, 0.95f, 20.0f, 1.0f, 0.8f, 0.6f, 1.0f);
        putRaceIfMissing("ShadowKnight", true, "Dark armored knight.", Arrays.asList(
            new RaceVariant("Shadow_Knight", "Shadow Knight")
        ), 1.3f, 1.2f, 0.95f, 1.0f, 0.8f, 30.0f, 1.0f, 1.0f, 1.0f, 0.8f);
        // Wraith's 0.5 factors for ice, poison and physical are written as 0.5 resistances on both
        // Wraith morph effects.
        putRaceIfMissing("Wraith", true, "Ghostly being.", Arrays.asList(
            new RaceVariant("Wraith", "Wraith"),
            new RaceVariant("Wraith_Lantern", "Lantern Wraith")
        ), 0.8f, 1.1f, 1.2f, 1.2f, 0.85f, 80.0f, 1.0f, 0.5f, 0.5f, 0.5f);
        putRaceIfMissing("Hedera", true, "Vine-bound being.", Arrays.asList(
            new RaceVariant("Hedera", "Hedera")
        ), 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 40.0f, 0.8f, 1.0f, 1.2f, 1.0f);
        putRaceIfMissing("Tuluk", true, "Ancient stone-folk.", Arrays.asList(
            new RaceVariant("Tuluk", "Tuluk"),
            new RaceVariant("Tuluk_Fisherman", "Fisherman")
        ), 1.2f, 1.1f, 0.9f, 1.0f, 0.85f, 0.0f, 1.0f, 1.2f, 1.0f, 1.0f);
        putRaceIfMissing("Klops", true, "One-eyed brute.", Arrays.asList(
            new RaceVariant("Klops", "Klops"),
            new RaceVariant("Klops_Gentleman", "Gentleman"),
            new RaceVariant("Klops_Merchant", "Merchant"),
            new RaceVariant("Klops_Miner", "Miner")
        ), 1.4f, 1.2f, 0.8f, 0.9f, 0.85f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f);
        putRaceIfMissing("Scarak", true, "Insectoid raider.", Arrays.asList(
            new RaceVariant("Scarak_Defender", "Defender"),
            new RaceVariant("Scarak_Fighter", "Fighter"),
            new RaceVariant("Scarak_Fighter_Royal_Guard", "Royal Guard"),
            new RaceVariant("Scarak_Broodmother", "Broodmother"),
            new RaceVariant("Scarak_Broodmother_Young", "Young Broodmother"),
            new RaceVariant("Scarak_Louse", "Louse"),
            new RaceVariant("Scarak_Seeker", "Seeker")
        ), 0.9f, 1.1f, 1.2f, 1.1f, 1.0f, 0.0f, 1.0f, 1.0f, 0.8f, 1.0f);
        // Each call ends with a write; loadConfig saves again after its clamps, so the file ends
        // up with the final values.
        saveConfig();
    }

    /**
     * Nothing changes for an id that is already present, even if its entry is partial, so user
     * edits to an existing race survive every load.
     */
    private void putRaceIfMissing(String id, boolean enabled, String desc, List<RaceVariant> variants,
            float hp, float dmg, float spd, float sta, float def, float mana,
            float resFire, float resIce, float resPoison, float resPhys) {
        if (config.races.containsKey(id)) return;
        RaceDef d = new RaceDef();
        d.enabled = enabled;
        d.description = desc;
        d.variants = variants;
        d.stats = new StatsModifiers();
        d.stats.hpMultiplier = hp;
        d.stats.damageMultiplier = dmg;
        d.stats.speedMultiplier = spd;
        d.stats.staminaPoolMultiplier = sta;
        d.stats.defenseMultiplier = def;
        d.stats.manaBonus = mana;
        d.stats.resistances = new Resistances();
        d.stats.resistances.fire = resFire;
        d.stats.resistances.ice = resIce;
        d.stats.resistances.poison = resPoison;
        d.stats.resistances.physical = resPhys;
        config.races.put(id, d);
    }

    /**
     * Fill in any new config sections (leveling, per-race growth, per-race ascension)
     * that an older config.json doesn't have, so reverse-compat holds without wiping
     * any user edits to existing fields. Empty growth gets per-race defaults; empty
     * ascension gets a synthesized base/ascended/exalted tree derived from the race's
     * variant list.
     */
    private void ensureProgressionDefaults() {
        // Both nested blocks are created when absent so later reads of leveling and skillScaling
        // find an object after any load.
        if (config.leveling == null) config.leveling = new LevelingConfig();
        if (config.leveling.skillScaling == null) config.leveling.skillScaling = new SkillScaling();
        for (Map.Entry<String, RaceDef> e : config.races.entrySet()) {
            String id = e.getKey();
            RaceDef def = e.getValue();
            // A race entry written as null in config.json is skipped here and stays null.
            if (def == null) continue;
            if (def.growth == null) def.growth = new StatGrowth();
            // All-zero growth is treated as unset and gets the race's defaults, so a race cannot
            // keep zero growth across loads.
            if (isZeroGrowth(def.growth)) applyDefaultGrowth(id, def.growth);
            if (def.ascension == null || def.ascension.isEmpty()) {
                // The synthesized tree is saved back by loadConfig, so from then on it appears in
                // config.json and can be edited there.
                def.ascension = buildDefaultAscension(id, def);
            }
        }
    }

    private static boolean isZeroGrowth(StatGrowth g) {
        // Exact comparison with 0f: any nonzero field, however small, counts as configured.
        return g.hpPerLevel == 0f && g.damagePerLevel == 0f && g.speedPerLevel == 0f
            && g.staminaPerLevel == 0f && g.defensePerLevel == 0f && g.manaPerLevel == 0f;
    }

    /** Per-race personality for level growth. Humans + Outlanders scale evenly; Goblins
     *  go fast/fragile, Trorks scale tough, Skeletons scale toward mana, etc. Users can
     *  override any of these in config.json. */
    private static void applyDefaultGrowth(String raceId, StatGrowth g) {
        // Only the fields a race lists are set; the others stay 0. Example for a level-50 Trork:
        // the HP factor rises by 0.012 * 49 = 0.588, from 1.3 to 1.888 before tier and skills.
        switch (raceId) {
            case "Human":      g.hpPerLevel = 0.006f; g.damagePerLevel = 0.005f; g.speedPerLevel = 0.002f; g.staminaPerLevel = 0.004f; g.manaPerLevel = 0.3f; break;
            case "Kweebec":    g.speedPerLevel = 0.005f; g.staminaPerLevel = 0.005f; g.manaPerLevel = 0.5f; g.damagePerLevel = 0.003f; break;
            case "Trork":      g.hpPerLevel = 0.012f; g.damagePerLevel = 0.006f; g.defensePerLevel = 0.002f; break;
            case "Outlander":  g.hpPerLevel = 0.007f; g.damagePerLevel = 0.005f; g.staminaPerLevel = 0.003f; break;
            case "Goblin":     g.speedPerLevel = 0.006f; g.staminaPerLevel = 0.005f; g.damagePerLevel = 0.004f; break;
            case "Feran":      g.damagePerLevel = 0.007f; g.speedPerLevel = 0.004f; g.manaPerLevel = 0.5f; break;
            case "Skeleton":   g.manaPerLevel = 0.7f; g.damagePerLevel = 0.004f; g.speedPerLevel = 0.002f; break;
            case "Werewolf":   g.hpPerLevel = 0.007f; g.damagePerLevel = 0.008f; g.speedPerLevel = 0.005f; break;
            case "Zombie":     g.hpPerLevel = 0.014f; g.defensePerLevel = 0.0025f; break;
            case "Ghoul":      g.hpPerLevel = 0.006f; g.damagePerLevel = 0.005f; g.speedPerLevel = 0.004f; break;
            case "ShadowKnight": g.hpPerLevel = 0.010f; g.damagePerLevel = 0.006f; g.defensePerLevel = 0.003f; g.manaPerLevel = 0.4f; break;
            case "Wraith":     g.manaPerLevel = 1.0f; g.speedPerLevel = 0.005f; g.damagePerLevel = 0.004f; break;
            case "Hedera":     g.manaPerLevel = 0.7f; g.hpPerLevel = 0.005f; break;
            case "Tuluk":      g.hpPerLevel = 0.012f; g.defensePerLevel = 0.003f; break;
            case "Klops":      g.hpPerLevel = 0.013f; g.damagePerLevel = 0.006f; break;
            case "Scarak":     g.speedPerLevel = 0.005f; g.damagePerLevel = 0.004f; g.staminaPerLevel = 0.004f; break;
            // Future / unknown races get a safe neutral moderate growth.
            default:           g.hpPerLevel = 0.006f; g.damagePerLevel = 0.004f; break;
        }
    }

    /** Synthesize a base/ascended/exalted tree from a race's existing variant list so
     *  existing installs get unlockable forms without manual editing. */
    private static List<AscensionTier> buildDefaultAscension(String raceId, RaceDef def) {
        // Forms are split by position in the variant list: the first 60% go to base, up to 85% to
        // ascended, the rest to exalted, each cutoff rounded. For Kweebec's 15 variants the
        // cutoffs are round(9.0) = 9 and round(12.75) = 13, giving 9, 4 and 2 forms.
        List<AscensionTier> tiers = new ArrayList<>();
        List<String> allForms = new ArrayList<>();
        if (def.variants != null) {
            for (RaceVariant v : def.variants) if (v != null && v.id != null) allForms.add(v.id);
        }
        // With a single variant both cutoffs become 1, so base gets it and the other two tiers are
        // empty.
        int total = allForms.size();
        // Split distribution: base always has the default, ascended covers mid forms,
        // exalted has the top few. For races with a single variant, everything goes to base.
        int baseCutoff = Math.max(1, (int) Math.round(total * 0.60));
        int ascCutoff = Math.max(baseCutoff, (int) Math.round(total * 0.85));
        // These clamps matter only for an empty variant list, where baseCutoff is forced to 1;
        // Human then gets three tiers with no forms that still carry their stat multipliers.
        if (baseCutoff > total) baseCutoff = total;
        if (ascCutoff > total) ascCutoff = total;

        AscensionTier base = new AscensionTier();
        base.id = "base"; base.name = raceId; base.requiredLevel = 1;
        // subList views are copied into new lists so each tier owns its list and editing one does
        // not change allForms or another tier.
        base.forms = new ArrayList<>(allForms.subList(0, Math.min(baseCutoff, total)));
        tiers.add(base);

        AscensionTier asc = new AscensionTier();
        // Level 15 and 35 gates; requiredSkills stays null, so level alone decides.
        asc.id = "ascended"; asc.name = "Ascended " + raceId; asc.requiredLevel = 15;
        // defenseMul below 1 lowers the damage-taken factor, so this tier alone means 6% less
        // incoming damage.
        asc.hpMul = 1.12f; asc.damageMul = 1.12f; asc.defenseMul = 0.94f; asc.speedMul = 1.05f; asc.staminaMul = 1.08f; asc.manaAdd = 10f;
        asc.forms = new ArrayList<>(allForms.subList(Math.min(baseCutoff, total), Math.min(ascCutoff, total)));
        tiers.add(asc);

        AscensionTier exa = new AscensionTier();
        exa.id = "exalted"; exa.name = "Exalted " + raceId; exa.requiredLevel = 35;
        exa.hpMul = 1.25f; exa.damageMul = 1.25f; exa.defenseMul = 0.88f; exa.speedMul = 1.10f; exa.staminaMul = 1.15f; exa.manaAdd = 25f;
        exa.forms = new ArrayList<>(allForms.subList(Math.min(ascCutoff, total), total));
        tiers.add(exa);
        return tiers;
    }

    // ========== DATA MANAGEMENT ==========

    private Path getPlayerFile(UUID uuid) {
        // Matches the path savePlayerData builds from playerUuid, so loading and saving use the
        // same file.
        return getDataDirectory().resolve("data").resolve(uuid.toString() + ".json");
    }

    private PlayerRaceData loadPlayerData(UUID uuid) {
        // Cache first: once cached, a record is not read from disk again while the plugin runs, so
        // edits made to the file in the meantime are not seen.
        PlayerRaceData data = playerCache.get(uuid);
        if (data != null) return data;
        Path file = getPlayerFile(uuid);
        boolean unreadable = false;
        try {
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file));
                // An empty file parses to null and falls through to a fresh record, which the next
                // flush then writes over the file.
                data = gson.fromJson(json, PlayerRaceData.class);
                if (data != null) {
                    // Older files whose level is 0 get level 1, empty maps and their initial
                    // points here.
                    normalizePlayerData(uuid, data);
                    playerCache.put(uuid, data);
                    return data;
                }
            }
        } catch (Exception e) { unreadable = true; }
        // Fresh player: empty, null race (will prompt). Progression is normalized,
        // which grants the initial skill points.
        data = new PlayerRaceData();
        // A file that does not exist or parses to null leads here. The fresh record is cached and
        // marked dirty by normalizePlayerData, so the flush writes it within about 2 seconds. A
        // file that cannot be read is kept: the fresh record is neither cached nor marked dirty,
        // and the next load reads the file again.
        data.playerUuid = uuid.toString();
        // A null race is what makes handleJoinInWorld open the uncloseable race page.
        data.race = null;
        data.variant = null;
        data.raceChosenAt = 0;
        // Passing null as uuid keeps normalizePlayerData from marking the record dirty.
        normalizePlayerData(unreadable ? null : uuid, data);
        if (!unreadable) playerCache.put(uuid, data);
        return data;
    }

    private void savePlayerData(PlayerRaceData data) {
        // Writes on the caller's thread: UI handlers and commands call this directly, the
        // scheduled task through flushDirty. Failures are dropped without any message.
        try {
            Path dir = getDataDirectory().resolve("data");
            Files.createDirectories(dir);
            Files.write(dir.resolve(data.playerUuid + ".json"), gson.toJson(data).getBytes());
        } catch (Exception ignored) {}
    }

    // ========== PLAYER JOIN ==========

    private void onPlayerJoin(AddPlayerToWorldEvent event) {
        try {
            // Only cache and file work happens here; every entity change is deferred to the world
            // thread.
            PlayerRef pr = event.getHolder().getComponent(PlayerRef.getComponentType());
            if (pr == null) return;
            UUID uuid = pr.getUuid();
            String name = pr.getUsername();

            // Load player data — this is safe outside world thread (just file/cache access)
            PlayerRaceData data = loadPlayerData(uuid);
            // The stored name is refreshed on every join, so the file shows the current username.
            // The flush writes it, and it skips a record that an unreadable file kept out of the cache.
            if (data.playerName == null || !data.playerName.equals(name)) {
                data.playerName = name;
                markDirty(uuid);
            }

            // Schedule ALL in-world work to run ON the world thread with a delay
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                // handleJoinInWorld looks the entity up again when it runs, 2 seconds after the
                // event, instead of keeping a reference from the event.
                try {
                    handleJoinInWorld(uuid);
                } catch (Exception ignored) {}
            }, 2, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    private void handleJoinInWorld(UUID uuid) {
        // Runs on the scheduler thread. The record is read here, before the world task, and
        // captured by the lambda.
        PlayerRaceData data = loadPlayerData(uuid);
        PlayerRef playerRef = Universe.get().getPlayer(uuid);

        // Worlds are searched for the first valid ref; a player who is in no world at that moment
        // gets nothing applied and no page.
        for (var worldEntry : Universe.get().getWorlds().entrySet()) {
            World world = worldEntry.getValue();
            Ref<EntityStore> entityRef = world.getEntityRef(uuid);
            if (entityRef != null && entityRef.isValid()) {

                world.execute(() -> {
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    Player player = store.getComponent(entityRef, Player.getComponentType());

                    if (data.race == null) {
                        // First time: apply default, then prompt
                        PlayerRaceData defaultData = new PlayerRaceData();
                        // A blank record with no race: applyRace then strips any GR_Morph_ effect,
                        // clears the armor flags and resets the stat modifiers and speed to
                        // neutral before the page opens.
                        defaultData.playerUuid = uuid.toString();
                        applyRace(uuid, defaultData, entityRef, store);
                        // Drops any leftover preview session, so a pending endPreview finds none
                        // and does not restore an old morph.
                        previewState.remove(uuid);

                        // firstJoin true makes the page CantClose, so the player has to pick a
                        // race.
                        player.getPageManager().openCustomPage(entityRef, store,
                            new RaceMainPage(playerRef, this, true));
                    } else {
                        // Returning player. A cooldown of 0 days never re-prompts on join.
                        long cooldownMs = config.cooldownDays * 24L * 60L * 60L * 1000L;
                        // Example: the default 7 days is 604,800,000 ms, so a race chosen 8 days
                        // ago qualifies. A cooldown of 0 gives cooldownMs 0 and never qualifies,
                        // unlike isCooldownElapsed, which treats 0 as always elapsed.
                        boolean canChange = cooldownMs > 0
                            && System.currentTimeMillis() - data.raceChosenAt >= cooldownMs;
                        if (canChange) {
                            // Apply their existing race FIRST so they don't get the Human
                            // morph sneaking in between join and the page landing
                            applyRace(uuid, data, entityRef, store);

                            // Defer the page open so the morph is processed first
                            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                                // Find the player's (potentially new) entity handle
                                for (var w : Universe.get().getWorlds().entrySet()) {
                                    var w2 = w.getValue();
                                    Ref<EntityStore> r = w2.getEntityRef(uuid);
                                    if (r != null && r.isValid()) {
                                        w2.execute(() -> {
                                            Store<EntityStore> s2 = w2.getEntityStore().getStore();
                                            Player p2 = s2.getComponent(r, Player.getComponentType());
                                            if (p2 != null) {
                                                // Returning players get the dismissable page with
                                                // the stay button.
                                                p2.getPageManager().openCustomPage(r, s2,
                                                    new RaceMainPage(playerRef, this, false));
                                            }
                                        });
                                        break;
                                    }
                                }
                            }, 500, TimeUnit.MILLISECONDS);
                        } else {
                            // Still within the cooldown: the stored race is applied and no page
                            // opens.
                            applyRace(uuid, data, entityRef, store);
                        }
                    }
                });
                break;
            }
        }
    }

    // ========== APPLY RACE ==========

    /**
     * Apply the player's stored race/variant to their entity: morph (via the
     * GR_Morph_ effect), PlayerSettings hide-flags, the HP/stamina/mana
     * modifiers and the movement speed. Damage and defense multipliers are
     * applied by the Damage system handler.
     */
    private void applyRace(UUID uuid, PlayerRaceData data,
                           Ref<EntityStore> entityRef, Store<EntityStore> store) {
        // applyStatMultipliers also refreshes effectiveCache, so every applyRace call updates the
        // values the damage handler reads. The temporary records used by first join and previews
        // carry the player's uuid, so they overwrite that cache entry too.
        applyMorphEffect(data, entityRef, store);
        // Armor is hidden only for non-Human races; Human / no race clears the flags.
        boolean isRace = data.race != null && !"Human".equals(data.race);
        applyHideFlags(entityRef, store, isRace);
        applyStatMultipliers(entityRef, store, data);
        applyMovementSpeed(entityRef, store, data);
    }

    /**
     * Override the player's MovementSettings.baseSpeed using the effective
     * speed multiplier applied to the default movement settings.
     */
    private void applyMovementSpeed(Ref<EntityStore> entityRef,
                                    Store<EntityStore> store, PlayerRaceData data) {
        // Requires MovementManager, PhysicsValues and Player components; an entity lacking any of
        // them keeps its current speed.
        try {
            MovementManager mm = store.getComponent(entityRef,
                MovementManager.getComponentType());
            PhysicsValues pv = store.getComponent(entityRef,
                PhysicsValues.getComponentType());
            Player pl = store.getComponent(entityRef, Player.getComponentType());
            if (mm == null || pv == null || pl == null) return;

            // Reset the defaults from the builtin template, then scale only baseSpeed
            // so repeated calls never compound.
            MovementConfig template = MovementConfig.getAssetMap().getAsset("BuiltinDefault");
            if (template == null) return;
            // Worked case: with speed factor 1.2 each call yields template baseSpeed * 1.2;
            // scaling the current settings instead would give * 1.44 after a second call.
            mm.setDefaultSettings(template, pv, pl.getGameMode());
            MovementSettings ms = mm.getDefaultSettings();

            // computeEffectiveStats is called directly rather than effectiveFor, so a preview's
            // temporary record also drives the speed.
            float mul = computeEffectiveStats(data).speedMultiplier;

            // A neutral factor leaves the template speed untouched.
            if (Math.abs(mul - 1.0f) > 0.000001f) {
                ms.baseSpeed = ms.baseSpeed * mul;
            }
            // Only baseSpeed is scaled; every other template value is applied as it is.
            mm.applyDefaultSettings();

            // Push the updated settings to the client.
            try {
                PlayerRef pr = playerRef(entityRef, store);
                // If sending fails, the server-side settings stay applied.
                mm.update(pr.getPacketHandler());
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    private static PlayerRef playerRef(Ref<EntityStore> ref, Store<EntityStore> store) {
        return store.getComponent(ref, PlayerRef.getComponentType());
    }

    private void applyStatMultipliers(Ref<EntityStore> entityRef,
                                      Store<EntityStore> store, PlayerRaceData data) {
        try {
            // Applies race + per-level growth + ascension tier + skill allocation
            // to the player's Health / Stamina / Mana MAX via named modifiers.
            EntityStatMap map = store.getComponent(entityRef, EntityStatMap.getComponentType());
            // Without an EntityStatMap nothing changes, including effectiveCache.
            if (map == null) return;
            StatsModifiers sm = computeEffectiveStats(data);
            // Cache the resolved multipliers so the Damage-system handler can read
            // them in O(1).
            if (data.playerUuid != null) {
                // UUID.fromString throws on a malformed playerUuid; the inner catch keeps that
                // from skipping the stat modifiers below.
                try { effectiveCache.put(UUID.fromString(data.playerUuid), sm); } catch (Exception ignored) {}
            }
            // Each modifier is stored under a fixed key, so a later call replaces this plugin's
            // earlier modifier instead of adding a second one, and a neutral value removes it.
            // Example: a level-1 Trork in tier 0 with no skills gets a MAX multiplier of 1.3 on
            // Health.
            putOrRemoveMaxMul(map, healthStatIndex, MOD_KEY_HP, sm.hpMultiplier);
            putOrRemoveMaxMul(map, staminaStatIndex, MOD_KEY_STAMINA, sm.staminaPoolMultiplier);
            putOrRemoveMaxAdd(map, manaStatIndex, MOD_KEY_MANA, sm.manaBonus);
            // Ask the entity's stat modifier manager to recalculate right away.
            try {
                Entity e = EntityUtils.getEntity(entityRef, store);
                if (e instanceof LivingEntity le) {
                    // statModifiersManager is private, so it is read through reflection; if it
                    // cannot be read, the modifiers above stay in place and only the recalculation
                    // request is skipped.
                    var f = LivingEntity.class.getDeclaredField("statModifiersManager");
                    f.setAccessible(true);
                    StatModifiersManager mgr = (StatModifiersManager) f.get(e);
                    if (mgr != null) mgr.scheduleRecalculate();
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    // ========== RACE DAMAGE + DEFENSE ON HIT (ECS SYSTEM) ==========

    /**
     * ECS handler for Damage events:
     * 1. Attacker is a player: multiply damage by their damage multiplier.
     * 2. Victim is a player: multiply damage by their defense multiplier and
     *    apply their Warding reduction to Fire/Ice/Poison damage.
     * 3. A player lands the killing blow on a non-player: award kill XP.
     */
    public class RaceDamageBoostSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Registered in the damage module's filter group. Within one event the order is attacker
         * damage factor, defender defense factor, Warding, then the kill check, which sees the
         * amount after all three. Example: 10 damage from a level-1 Trork (1.2) becomes 12; a
         * defender with defense 0.61 takes 7.32; if it is fire and the defender has 0.3 Warding,
         * 5.12 remains.
         */
        public RaceDamageBoostSystem() { super(Damage.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            try {
                // (a) Multiply outgoing damage by attacker's race damage multiplier.
                Damage.Source src = damage.getSource();
                // Only entity sources carry a ref; any other source leaves attacker null, so there
                // is no damage bonus and no kill XP.
                Ref<EntityStore> srcRef = (src instanceof Damage.EntitySource)
                    ? ((Damage.EntitySource) src).getRef() : null;
                PlayerRef attacker = (srcRef != null && srcRef.isValid())
                    ? store.getComponent(srcRef, PlayerRef.getComponentType()) : null;
                if (attacker != null) {
                    // lookupRaceMul goes through effectiveFor, which for a player without a cached
                    // record computes and caches the neutral profile.
                    float dmgMul = lookupRaceMul(attacker.getUuid(), STAT_DAMAGE);
                    // Values within 1e-6 of 1 skip the write.
                    if (Math.abs(dmgMul - 1.0f) > 0.000001f) {
                        damage.setAmount(damage.getAmount() * dmgMul);
                    }
                }
                // (b) Victim defense + element-resistance reduction.
                Ref<EntityStore> tgtRef = chunk.getReferenceTo(index);
                // The ref of the entity this Damage event belongs to, taken from the chunk row
                // being processed.
                PlayerRef defender = (tgtRef != null && tgtRef.isValid())
                    ? store.getComponent(tgtRef, PlayerRef.getComponentType()) : null;
                if (defender != null) {
                    // Multiplicative defense mul (<1.0 reduces incoming damage).
                    float defMul = lookupRaceMul(defender.getUuid(), STAT_DEFENSE);
                    if (Math.abs(defMul - 1.0f) > 0.000001f) {
                        damage.setAmount(damage.getAmount() * defMul);
                    }
                    // Warding skill: flat reduction on Fire/Ice/Poison damage.
                    float warding = wardingReductionFor(defender.getUuid());
                    // Warding is read from playerCache; a player without a cached record gets 0
                    // and no reduction.
                    if (warding > 0f) {
                        int causeIdx = damage.getDamageCauseIndex();
                        // Matching uses the indexes resolved in start(), so Warding affects only
                        // those three causes.
                        if (causeIdx == fireCauseIndex || causeIdx == iceCauseIndex || causeIdx == poisonCauseIndex) {
                            damage.setAmount(damage.getAmount() * (1f - warding));
                        }
                    }
                }

                // (c) KILL XP — if this hit drops a non-player victim to 0 HP and the
                // attacker is a player, award kill XP scaled to the victim's max health.
                // Players are never XP targets.
                if (attacker != null && defender == null && tgtRef != null && tgtRef.isValid()
                        && healthStatIndex >= 0 && config.leveling != null && config.leveling.enabled) {
                    // Reached only when the victim is not a player and leveling is enabled, so
                    // players never earn XP from other players.
                    EntityStatMap tStats = store.getComponent(tgtRef, EntityStatMap.getComponentType());
                    if (tStats != null) {
                        EntityStatValue hp = tStats.get(healthStatIndex);
                        if (hp != null) {
                            // cur is the victim's health as it stands when the handler runs,
                            // compared with the amount after the multipliers: 8 HP taking 12 gives
                            // -4 and awards XP, while a later hit on a victim at 0 fails cur > 0
                            // and awards nothing.
                            float cur = hp.get();
                            // Only award once — the exact hit that crosses zero.
                            if (cur > 0f && cur - damage.getAmount() <= 0.0001f) {
                                // XP depends on the victim's max health, not on the damage dealt.
                                long xpGained = computeKillXp(hp.getMax());
                                // awardXp updates the record and schedules any stat reapply and
                                // level-up message itself.
                                if (xpGained > 0) awardXp(attacker.getUuid(), xpGained);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getFilterDamageGroup();
        }
    }

    /** Effective damage or defense multiplier for a player (STAT_DAMAGE / STAT_DEFENSE). */
    private float lookupRaceMul(UUID uuid, int stat) {
        StatsModifiers sm = effectiveFor(uuid);
        switch (stat) {
            case STAT_DAMAGE: return sm.damageMultiplier;
            case STAT_DEFENSE: return sm.defenseMultiplier;
            default: return 1.0f;
        }
    }

    // Names of the stat modifiers this plugin owns.
    private static final String MOD_KEY_HP      = "GR_Race_HP";
    /**
     * These names identify this plugin's modifiers in each entity's stat map; putOrRemoveMaxMul
     * and putOrRemoveMaxAdd use them both to replace and to remove, so renaming one would leave
     * modifiers stored under the old name in place.
     */
    private static final String MOD_KEY_STAMINA = "GR_Race_Stamina";
    private static final String MOD_KEY_MANA    = "GR_Race_Mana";

    // Attribute keys (stable across saves). Index order also drives the skill UI rows.
    private static final String ATTR_VITALITY  = "vitality";
    /**
     * These strings are the keys stored in each player's skills map on disk; allocatedPoints would
     * read a renamed key as 0, while respec would still refund the old entry.
     */
    private static final String ATTR_POWER     = "power";
    private static final String ATTR_DEFENSE   = "defense";
    private static final String ATTR_AGILITY   = "agility";
    private static final String ATTR_ENDURANCE = "endurance";
    private static final String ATTR_ARCANE    = "arcane";
    private static final String ATTR_WARDING   = "warding";
    /**
     * ATTR_KEYS, ATTR_NAMES, ATTR_DESCS and the case numbers in ProgressPage.effectText are
     * matched by index and must stay in the same order.
     */
    private static final String[] ATTR_KEYS     = { ATTR_VITALITY, ATTR_POWER, ATTR_DEFENSE, ATTR_AGILITY, ATTR_ENDURANCE, ATTR_ARCANE, ATTR_WARDING };
    private static final String[] ATTR_NAMES    = { "Vitality", "Power", "Defense", "Agility", "Endurance", "Arcane", "Warding" };
    private static final String[] ATTR_DESCS    = {
        "Increases your maximum health.",
        "Increases your outgoing damage.",
        "Reduces all incoming damage.",
        "Increases your movement speed.",
        "Increases your stamina pool.",
        "Increases your maximum mana.",
        "Reduces Fire / Ice / Poison damage."
    };

    /** Put a multiplicative MAX modifier, or remove it when the multiplier is neutral. */
    private static void putOrRemoveMaxMul(EntityStatMap map, int idx, String key, float mul) {
        // A negative index means the stat asset was not resolved in start(); nothing is written.
        if (idx < 0) return;
        // A factor within 1e-6 of 1 removes the modifier instead of storing a multiplier of 1.
        if (Math.abs(mul - 1.0f) < 0.000001f) {
            map.removeModifier(idx, key);
            return;
        }
        map.putModifier(idx, key,
            new StaticModifier(Modifier.ModifierTarget.MAX,
                StaticModifier.CalculationType.MULTIPLICATIVE, mul));
    }

    private static void putOrRemoveMaxAdd(EntityStatMap map, int idx, String key, float add) {
        if (idx < 0) return;
        // A bonus within 1e-6 of 0 removes the modifier; a negative bonus is stored as an additive
        // reduction of max mana.
        if (Math.abs(add) < 0.000001f) {
            map.removeModifier(idx, key);
            return;
        }
        map.putModifier(idx, key,
            new StaticModifier(Modifier.ModifierTarget.MAX,
                StaticModifier.CalculationType.ADDITIVE, add));
    }

    // ========== PROGRESSION MATH ==========
    // Leveling, skills, and ascension atop the base race profile. Effective stats
    // (computeEffectiveStats) are cached per player and recomputed only on dirty
    // events (level-up, skill alloc/dealloc, ascension, race change, join).

    /** Points the player has allocated into an attribute (never negative). */
    private static int allocatedPoints(PlayerRaceData d, String key) {
        if (d == null || d.skills == null) return 0;
        Integer v = d.skills.get(key);
        return v == null ? 0 : Math.max(0, v);
    }

    private boolean isAttr(String key) {
        // Guards allocate and deallocate against attribute keys from page events that are not one
        // of ATTR_KEYS.
        if (key == null) return false;
        for (String k : ATTR_KEYS) if (k.equals(key)) return true;
        return false;
    }

    /** Max points this character ever earns (used for the per-attribute cap). */
    private int totalEarnablePoints() {
        LevelingConfig l = config.leveling;
        if (l == null) return 0;
        // With the defaults: 10 + 4 * (50 - 1) = 206.
        return l.baseSkillPoints + l.skillPointsPerLevel * Math.max(0, l.levelCap - 1);
    }

    private int allocationCap() {
        LevelingConfig l = config.leveling;
        if (l == null) return 0;
        double pct = l.allocationCapPercent;
        if (pct <= 0 || pct >= 1) return 0; // 0 or >=1 means no cap
        // With the defaults: floor(206 * 0.8) = floor(164.8) = 164.
        return (int) Math.floor(totalEarnablePoints() * pct);
    }

    /** XP required to advance from `level` to `level+1`. */
    private long xpForLevel(int level) {
        LevelingConfig l = config.leveling;
        // Long.MAX_VALUE when the leveling block is null, so no amount of XP reaches the next
        // level.
        if (l == null) return Long.MAX_VALUE;
        // Level 0 or below is priced as level 1.
        double v = l.xpBase * Math.pow(Math.max(1, level), l.xpCurveExp);
        // Never below 1, so each pass of awardXp's level-up loop consumes at least 1 XP and the
        // loop ends.
        if (v < 1) v = 1;
        return Math.round(v);
    }

    /** Initialize progression fields on a freshly-loaded record if missing, granting
     *  the initial skill points only once (guarded by level<=0). */
    private void normalizePlayerData(UUID uuid, PlayerRaceData d) {
        // needInit holds only for level 0 or below, so the initial points are granted once per
        // record. Example: an old file with level 0 and {power: 3} becomes level 1 with 10 - 3 = 7
        // unspent points.
        if (d == null) return;
        boolean needInit = (d.level <= 0);
        if (needInit) d.level = 1;
        if (d.skills == null) d.skills = new LinkedHashMap<>();
        if (d.ascension == null) d.ascension = new LinkedHashMap<>();
        if (needInit) {
            LevelingConfig l = config.leveling;
            // Falls back to 10 and 4 when the leveling block is null; at level 1 the per-level
            // term is 0.
            int earnable = (l != null ? l.baseSkillPoints : 10)
                         + (l != null ? l.skillPointsPerLevel : 4) * Math.max(0, d.level - 1);
            int spent = 0;
            for (Integer v : d.skills.values()) spent += Math.max(0, v);
            d.unspentSkillPoints = Math.max(0, earnable - spent);
            if (uuid != null) markDirty(uuid);
        }
    }

    private void markDirty(UUID uuid) {
        if (uuid != null) dirtyPlayers.add(uuid);
    }

    /** Batched persistence: save every dirty player record and drop it from the
     *  set. Called by the background task every 2s. */
    private void flushDirty() {
        if (dirtyPlayers.isEmpty()) return;
        // Iterates a snapshot and removes each id before saving, so an id marked again during the
        // save stays in the set and is written on the next pass.
        for (UUID id : new ArrayList<>(dirtyPlayers)) {
            dirtyPlayers.remove(id);
            PlayerRaceData d = playerCache.get(id);
            // Ids without a cached record leave the set without anything being written.
            if (d == null) continue;
            try { savePlayerData(d); } catch (Exception ignored) {}
        }
    }

    private void invalidateEffective(UUID uuid) {
        // The next effectiveFor call rebuilds the entry; applyStatMultipliers also overwrites it
        // whenever applyRace runs.
        if (uuid != null) effectiveCache.remove(uuid);
    }

    @Nonnull
    private StatsModifiers effectiveFor(UUID uuid) {
        // A null uuid gets a fresh neutral profile that is not cached.
        if (uuid == null) return new StatsModifiers();
        StatsModifiers cached = effectiveCache.get(uuid);
        if (cached != null) return cached;
        // computeEffectiveStats on a null record returns the neutral profile, and that neutral
        // profile stays cached until the next invalidate or applyRace for this player.
        StatsModifiers fresh = computeEffectiveStats(playerCache.get(uuid));
        effectiveCache.put(uuid, fresh);
        return fresh;
    }

    /**
     * Resolve the final stat profile:
     *   effective = (raceBase + perLevelGrowth * (level-1)) * ascensionMultiplier + skillScaling
     * Defense is a damage-taken multiplier: growth lowers it, and the Defense skill
     * multiplies it by (1 - capped reduction).
     */
    @Nonnull
    private StatsModifiers computeEffectiveStats(PlayerRaceData d) {
        // Worked example, a level-20 Trork in the default ascended tier with 10 Vitality and 25
        // Defense points. HP: 1.3 + 0.012 * 19 = 1.528, * 1.12 = 1.711, + 10 * 0.01 = 1.811.
        // Defense: 0.85 - 0.002 * 19 = 0.812, * 0.94 = 0.763, * (1 - 25 * 0.008) = 0.611.
        StatsModifiers out = new StatsModifiers();
        if (d == null) return out;
        // A race id absent from config leaves def null: base values stay neutral, growth is
        // skipped and getActiveTier returns null, so only skills and the floors apply.
        RaceDef def = d.race == null ? null : config.races.get(d.race);
        float hp = 1f, dmg = 1f, spd = 1f, sta = 1f, defense = 1f, mana = 0f;
        Resistances res = new Resistances();
        if (def != null && def.stats != null) {
            StatsModifiers s = def.stats;
            hp = s.hpMultiplier; dmg = s.damageMultiplier; spd = s.speedMultiplier;
            sta = s.staminaPoolMultiplier; defense = s.defenseMultiplier; mana = s.manaBonus;
            // Resistances are copied from the race as they are; nothing below changes them.
            if (s.resistances != null) {
                res.fire = s.resistances.fire; res.ice = s.resistances.ice;
                res.poison = s.resistances.poison; res.physical = s.resistances.physical;
            }
        }
        // Per-level growth adds onto the race base.
        int lvl = Math.max(1, d.level);
        // Level 1 adds no growth; level 0 in an uninitialized record counts as 1.
        if (def != null && def.growth != null && lvl > 1) {
            StatGrowth g = def.growth;
            int extra = lvl - 1;
            hp  += g.hpPerLevel       * extra;
            dmg += g.damagePerLevel   * extra;
            spd += g.speedPerLevel    * extra;
            sta += g.staminaPerLevel  * extra;
            defense -= g.defensePerLevel * extra; // positive growth = less damage taken
            mana += g.manaPerLevel * extra;
        }
        // Active ascension-tier multipliers.
        AscensionTier t = getActiveTier(d);
        // Tier multipliers scale base plus growth together, and the tier's mana is added; the
        // skill bonuses added next are not scaled.
        if (t != null) {
            hp *= t.hpMul; dmg *= t.damageMul; spd *= t.speedMul; sta *= t.staminaMul; defense *= t.defenseMul;
            mana += t.manaAdd;
        }
        // Skill allocation adds on top of the multiplicative stack.
        SkillScaling s = config.leveling != null && config.leveling.skillScaling != null
            ? config.leveling.skillScaling : new SkillScaling();
        // Added after the tier multiplication, so 10 Vitality points always add exactly 0.10 to
        // the HP factor whatever the tier.
        hp   += allocatedPoints(d, ATTR_VITALITY)  * s.vitalityHpPerPoint;
        dmg  += allocatedPoints(d, ATTR_POWER)     * s.powerDamagePerPoint;
        spd  += allocatedPoints(d, ATTR_AGILITY)   * s.agilitySpeedPerPoint;
        sta  += allocatedPoints(d, ATTR_ENDURANCE) * s.enduranceStaPerPoint;
        mana += allocatedPoints(d, ATTR_ARCANE)    * s.arcaneManaPerPoint;
        // Defense behaves as a damage-taken factor (lower = better), so stack its
        // percent-based reduction on the multiplier.
        float defenseReduction = allocatedPoints(d, ATTR_DEFENSE) * s.defenseReducPerPoint;
        // Capped before use: 120 Defense points give 0.96, cut to 0.8, so defense is multiplied by
        // 0.2.
        if (defenseReduction > s.defenseReducCap) defenseReduction = s.defenseReducCap;
        defense *= (1f - defenseReduction);
        // Floor defensive invariants so progression-math edge cases can't break combat.
        if (hp < 0.1f) hp = 0.1f;
        if (spd < 0.1f) spd = 0.1f;
        if (sta < 0.1f) sta = 0.1f;
        // The damage factor may fall to 0 but not below; the other factors keep a 0.1 floor.
        if (dmg < 0f) dmg = 0f;
        // The damage-taken factor never drops below 0.05, so a defender always takes at least 5%
        // of incoming damage before Warding.
        if (defense < 0.05f) defense = 0.05f;
        out.hpMultiplier = hp; out.damageMultiplier = dmg; out.speedMultiplier = spd;
        out.staminaPoolMultiplier = sta; out.defenseMultiplier = defense; out.manaBonus = mana;
        out.resistances = res;
        return out;
    }

    /** Flat % reduction applied by Warding to Fire/Ice/Poison damage. max-capped. */
    private float wardingReductionFor(UUID uuid) {
        // Example: 50 Warding points * 0.006 = 0.30, under the 0.75 cap; the damage handler then
        // multiplies fire, ice or poison damage by 0.70.
        PlayerRaceData d = playerCache.get(uuid);
        if (d == null || config.leveling == null || config.leveling.skillScaling == null) return 0f;
        SkillScaling s = config.leveling.skillScaling;
        return Math.min(s.wardingResistCap, allocatedPoints(d, ATTR_WARDING) * s.wardingResistPerPoint);
    }

    private static String twoDecimals(float v) {
        // Locale.US keeps a period as the decimal separator whatever the server locale is.
        return String.format(Locale.US, "%.2f", v);
    }

    private String effectiveSummary(PlayerRaceData d) {
        // Computed fresh instead of read from effectiveCache, so it shows the stored record even
        // while a preview is running; mana is truncated toward zero by the int cast.
        StatsModifiers s = computeEffectiveStats(d);
        return "HP x" + twoDecimals(s.hpMultiplier)
             + "   DMG x" + twoDecimals(s.damageMultiplier)
             + "   DEF x" + twoDecimals(s.defenseMultiplier)
             + "   SPD x" + twoDecimals(s.speedMultiplier)
             + "   STA x" + twoDecimals(s.staminaPoolMultiplier)
             + "   Mana +" + (int) s.manaBonus;
    }

    private String effectiveResistSummary(PlayerRaceData d) {
        StatsModifiers s = computeEffectiveStats(d);
        // Resistance factors here are the race's base values; Warding is reported separately,
        // rounded to a whole percent, so 0.306 shows as -31%.
        Resistances r = s.resistances != null ? s.resistances : new Resistances();
        float warding = 0f;
        if (config.leveling != null && config.leveling.skillScaling != null) {
            SkillScaling sc = config.leveling.skillScaling;
            warding = Math.min(sc.wardingResistCap, allocatedPoints(d, ATTR_WARDING) * sc.wardingResistPerPoint);
        }
        String warded = (warding > 0)
            ? "   |   Warding -" + Math.round(warding * 100f) + "% Fire/Ice/Poison" : "";
        return "Resist (dmg taken)  Fire x" + twoDecimals(r.fire)
             + "  Ice x" + twoDecimals(r.ice)
             + "  Poison x" + twoDecimals(r.poison)
             + "  Phys x" + twoDecimals(r.physical)
             + warded;
    }

    // ========== KILL XP ==========

    /** XP granted for landing the killing blow on a non-player. Driven by the
     *  victim's MAX health. */
    private long computeKillXp(float maxHealth) {
        LevelingConfig l = config.leveling;
        // Example: max health 20 gives 20 * 2.0 + 5 = 45; with a cap of 30 it gives 30; a negative
        // result becomes 0, which the caller does not award.
        if (l == null) return 0;
        double v = maxHealth * l.xpPerVictimMaxHp + l.xpFlatPerKill;
        if (l.xpPerKillCap > 0 && v > l.xpPerKillCap) v = l.xpPerKillCap;
        if (v < 0) v = 0;
        return Math.round(v);
    }

    /** Award XP, roll over level-ups, refresh stats, and toast the player. Safe to
     *  call from any thread context (schedules reapply on world executor). */
    void awardXp(UUID uuid, long amount) {
        // Worked example: a level-1 player with 50 XP gains 300. The 350 covers level 1's 100,
        // leaving 250 at level 2 with 4 new points; level 2 needs 283, so the loop stops.
        if (amount <= 0 || uuid == null) return;
        LevelingConfig l = config.leveling;
        if (l == null || !l.enabled) return;
        PlayerRaceData d = playerCache.get(uuid);
        // Loads from disk when not cached, so XP granted to an uncached player still lands in a
        // record.
        if (d == null) d = loadPlayerData(uuid);
        // Initializes a fresh record before leveling so it starts at level 1 with its initial
        // points.
        if (d.level <= 0) normalizePlayerData(uuid, d);
        boolean leveledUp = false;
        int levelsGained = 0;
        if (d.level < l.levelCap) {
            d.xp += amount;
            d.totalXp += amount;
            // One large award can cross several levels in this loop, each adding
            // skillPointsPerLevel.
            while (d.level < l.levelCap) {
                long need = xpForLevel(d.level);
                if (d.xp < need) break;
                d.xp -= need;
                d.level++;
                d.unspentSkillPoints += l.skillPointsPerLevel;
                levelsGained++;
                leveledUp = true;
            }
            if (d.level >= l.levelCap) {
                // At cap: leftover progress is dropped; totalXp keeps counting.
                d.xp = 0;
            }
        } else {
            // Player at cap but still kills something — roll it into lifetime total.
            d.totalXp += amount;
        }
        // The record is not saved here; the scheduled flush writes it within about 2 seconds, so
        // rapid kills do not write the file on every hit.
        markDirty(uuid);
        if (leveledUp) {
            invalidateEffective(uuid);
            final int lvl = d.level;
            // Points reported in the message are recomputed from the number of levels gained.
            final int pointsAwarded = levelsGained * l.skillPointsPerLevel;
            // Reapply stats on the world thread (effect add/remove must happen there).
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                // The 50 ms schedule moves the reapply and the message onto the executor;
                // reapplyStatsScheduled then queues applyRace on the player's world.
                reapplyStatsScheduled(uuid);
                PlayerRef pr = Universe.get().getPlayer(uuid);
                if (pr != null) {
                    pr.sendMessage(Message.raw("Level up!  You are now level " + lvl
                        + "   (+" + pointsAwarded + " skill points)   -   /grace progress")
                    .color(Color.YELLOW));
                }
            }, 50, TimeUnit.MILLISECONDS);
        }
    }

    // ========== ASCENSION ==========

    private int getAscTierIndex(PlayerRaceData d, String raceId) {
        // 0 when the race has no entry, so every race starts at its first tier; negative stored
        // values also read as 0.
        if (d == null || d.ascension == null || raceId == null) return 0;
        Integer v = d.ascension.get(raceId);
        return v == null ? 0 : Math.max(0, v);
    }

    @Nullable
    private AscensionTier getActiveTier(PlayerRaceData d) {
        if (d == null || d.race == null) return null;
        RaceDef def = config.races.get(d.race);
        if (def == null || def.ascension == null || def.ascension.isEmpty()) return null;
        int idx = getAscTierIndex(d, d.race);
        if (idx < 0) idx = 0;
        // A stored index past the end of a shortened tree selects the last tier.
        if (idx >= def.ascension.size()) idx = def.ascension.size() - 1;
        return def.ascension.get(idx);
    }

    @Nullable
    private AscensionTier nextTier(PlayerRaceData d) {
        if (d == null || d.race == null) return null;
        RaceDef def = config.races.get(d.race);
        if (def == null || def.ascension == null) return null;
        // Uses the stored index without clamping, so an index at or past the last tier gives null
        // and no ascend button.
        int nextIdx = getAscTierIndex(d, d.race) + 1;
        if (nextIdx >= def.ascension.size()) return null;
        return def.ascension.get(nextIdx);
    }

    private boolean meetsTierReq(PlayerRaceData d, AscensionTier t) {
        if (t == null || d == null) return false;
        if (d.level < t.requiredLevel) return false;
        if (t.requiredSkills != null) {
            for (Map.Entry<String, Integer> e : t.requiredSkills.entrySet()) {
                // A null requirement value counts as 0 points required.
                int req = e.getValue() == null ? 0 : e.getValue();
                if (allocatedPoints(d, e.getKey()) < req) return false;
            }
        }
        return true;
    }

    private boolean canAscend(PlayerRaceData d) {
        AscensionTier next = nextTier(d);
        return next != null && meetsTierReq(d, next);
    }

    /** Promote the player to the next ascension tier of their current race if they
     *  meet its requirements, then reapply stats. */
    private boolean doAscend(UUID uuid) {
        // Each call moves up exactly one tier, stored under the current race only; the record is
        // saved at once instead of waiting for the flush.
        PlayerRaceData d = loadPlayerData(uuid);
        if (!canAscend(d)) return false;
        int idx = getAscTierIndex(d, d.race);
        if (d.ascension == null) d.ascension = new LinkedHashMap<>();
        d.ascension.put(d.race, idx + 1);
        savePlayerData(d);
        invalidateEffective(uuid);
        reapplyStatsScheduled(uuid);
        return true;
    }

    /** Forms the player can currently pick for a race: the forms of every unlocked
     *  tier plus any variant not assigned to a tier. */
    @Nonnull
    private LinkedHashSet<String> availableForms(PlayerRaceData d, String raceId) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        RaceDef def = config.races.get(raceId);
        if (def == null) return out;
        // If there's no ascension tree, everything in the variants list is available.
        // Once the ascension tree exists, use it strictly.
        if (def.ascension == null || def.ascension.isEmpty()) {
            if (def.variants != null) for (RaceVariant v : def.variants) out.add(v.id);
            return out;
        }
        // Example: a Kweebec at tier 0 with the default tree gets the 9 base forms; after one
        // ascension the 4 ascended forms are added.
        int unlockedIdx = getAscTierIndex(d, raceId);
        for (int i = 0; i <= unlockedIdx && i < def.ascension.size(); i++) {
            AscensionTier t = def.ascension.get(i);
            if (t.forms != null) out.addAll(t.forms);
        }
        // Safety: if a variant id isn't explicitly assigned to ANY tier's forms list
        // (config drift — new variant added after ascension tree created), treat it
        // as always-unlocked so players aren't LOCKED out of something they already had.
        HashSet<String> assigned = new HashSet<>();
        for (AscensionTier t : def.ascension) if (t.forms != null) assigned.addAll(t.forms);
        if (def.variants != null) {
            for (RaceVariant v : def.variants) if (!assigned.contains(v.id)) out.add(v.id);
        }
        return out;
    }

    /** Which tier index unlocks the given variant? 0 = base/always. */
    private int formUnlockTier(String raceId, String formId) {
        // Used only for the level label on locked cards. The first tier that lists the form wins;
        // a form in no tier, or a race without a tree, reports tier 0.
        RaceDef def = config.races.get(raceId);
        if (def == null || def.ascension == null) return 0;
        for (int i = 0; i < def.ascension.size(); i++) {
            AscensionTier t = def.ascension.get(i);
            if (t.forms != null && t.forms.contains(formId)) return i;
        }
        return 0;
    }

    // ========== SKILL ALLOCATION ==========

    /** Allocate one point into `attr`, respecting unspent points and the
     *  per-attribute cap. Saves immediately and reapplies stats. */
    private boolean allocate(UUID uuid, String attr) {
        // Checks run in order: valid key, unspent points, then the cap; with the default cap of
        // 164, a 165th point into one attribute is refused.
        if (!isAttr(attr)) return false;
        PlayerRaceData d = loadPlayerData(uuid);
        if (d.level <= 0) normalizePlayerData(uuid, d);
        if (d.unspentSkillPoints <= 0) return false;
        int cap = allocationCap();
        int current = allocatedPoints(d, attr);
        if (cap > 0 && current >= cap) return false;
        if (d.skills == null) d.skills = new LinkedHashMap<>();
        // The record is saved directly and the stats are reapplied on the world thread through
        // reapplyStatsScheduled.
        d.skills.put(attr, current + 1);
        d.unspentSkillPoints -= 1;
        savePlayerData(d);
        invalidateEffective(uuid);
        reapplyStatsScheduled(uuid);
        return true;
    }

    private boolean deallocate(UUID uuid, String attr) {
        if (!isAttr(attr)) return false;
        // Disabled respec also blocks removing single points; a null leveling block allows it.
        if (config.leveling != null && !config.leveling.respecEnabled) return false;
        PlayerRaceData d = loadPlayerData(uuid);
        int current = allocatedPoints(d, attr);
        // Nothing to remove when the attribute has 0 points or a negative stored value.
        if (current <= 0) return false;
        if (d.skills == null) d.skills = new LinkedHashMap<>();
        d.skills.put(attr, current - 1);
        d.unspentSkillPoints += 1;
        savePlayerData(d);
        invalidateEffective(uuid);
        reapplyStatsScheduled(uuid);
        return true;
    }

    /** Refund every allocated point back to the unspent pool. */
    private boolean respec(UUID uuid) {
        if (config.leveling != null && !config.leveling.respecEnabled) return false;
        PlayerRaceData d = loadPlayerData(uuid);
        // An empty skills map returns false, which the page reports as nothing to respec.
        if (d.skills == null || d.skills.isEmpty()) return false;
        int total = 0;
        // Negative stored values count as 0 in the refund.
        for (Integer v : d.skills.values()) total += Math.max(0, v);
        d.skills.clear();
        d.unspentSkillPoints += total;
        savePlayerData(d);
        invalidateEffective(uuid);
        reapplyStatsScheduled(uuid);
        return true;
    }

    /** Reapply the player's race (morph, hide flags, stats, speed) on the world
     *  thread. No-op if the player isn't cached or not in any world. */
    private void reapplyStatsScheduled(UUID uuid) {
        // Uses only the cached record; a player who is not cached gets nothing reapplied.
        PlayerRaceData d = playerCache.get(uuid);
        if (d == null) return;
        for (var worldEntry : Universe.get().getWorlds().entrySet()) {
            World w = worldEntry.getValue();
            Ref<EntityStore> er = w.getEntityRef(uuid);
            if (er != null && er.isValid()) {
                w.execute(() -> {
                    try {
                        Store<EntityStore> st = w.getEntityStore().getStore();
                        // applyRace also refreshes effectiveCache from this record.
                        applyRace(uuid, d, er, st);
                    } catch (Exception ignored) {}
                });
                break;
            }
        }
    }

    /**
     * Remove any active GR_Morph_ effect on this player and, if they have a
     * non-Human race with a variant, add the matching GR_Morph_<variant>
     * effect. Must run on the world thread.
     */
    private void applyMorphEffect(PlayerRaceData data,
                                  Ref<EntityStore> entityRef, Store<EntityStore> store) {
        try {
            EffectControllerComponent eff = store.getComponent(entityRef,
                EffectControllerComponent.getComponentType());
            if (eff == null) return;

            // Remove any active GR_Morph_ effect, resetting its model change first.
            for (int ai : eff.getActiveEffectIndexes()) {
                // Every active effect whose id starts with GR_Morph_ is removed, not only the one
                // for the stored variant, so after a variant switch only the new morph is left.
                EntityEffect ae = EntityEffect.getAssetMap().getAsset(ai);
                if (ae == null) continue;
                String aid = ae.getId();
                if (aid != null && aid.startsWith("GR_Morph_")) {
                    try { eff.tryResetModelChange(entityRef, ai, store); } catch (Exception ignored) {}
                    try { eff.removeEffect(entityRef, ai, store); } catch (Exception ignored) {}
                }
            }

            // Human and race-less players end here with no morph, after any earlier morph has been
            // removed.
            if (data.race == null || "Human".equals(data.race)) return;
            if (data.variant == null) return;

            String morphId = "GR_Morph_" + data.variant;
            int morphIdx = EntityEffect.getAssetMap().getIndex(morphId);
            // A variant with no effect asset ends with no morph at all.
            if (morphIdx < 0) return;
            EntityEffect morph = EntityEffect.getAssetMap().getAsset(morphIdx);
            if (morph == null) return;

            // OVERWRITE with a very long duration keeps the morph on until it is removed here or
            // dropped by the game, which enforceHideFlags then detects.
            eff.addEffect(entityRef, morph, 1_000_000_000f,
                OverlapBehavior.OVERWRITE, store);
        } catch (Exception ignored) {}
    }

    /**
     * Replace the player's PlayerSettings with a copy whose four armor hide
     * flags (helmet, cuirass, gauntlets, pants) are set to {@code hide}, so
     * the morph isn't covered by armor.
     */
    private void applyHideFlags(Ref<EntityStore> entityRef,
                                Store<EntityStore> store, boolean hide) {
        try {
            // A player without the component gets one built from PlayerSettings.defaults().
            PlayerSettings ps = store.getComponent(entityRef, PlayerSettings.getComponentType());
            if (ps == null) ps = PlayerSettings.defaults();
            PlayerCreativeSettings cs = ps.creativeSettings();
            // A new PlayerSettings is built from the current values with only the four armor flags
            // replaced, and putComponent swaps it in; creative settings fall back to a new
            // instance when absent.
            PlayerSettings newPs = new PlayerSettings(
                ps.showEntityMarkers(),
                ps.armorItemsPreferredPickupLocation(),
                ps.weaponAndToolItemsPreferredPickupLocation(),
                ps.usableItemsItemsPreferredPickupLocation(),
                ps.solidBlockItemsPreferredPickupLocation(),
                ps.miscItemsPreferredPickupLocation(),
                cs != null ? cs : new PlayerCreativeSettings(),
                hide, hide, hide, hide,
                ps.voiceSettings()
            );
            store.putComponent(entityRef, PlayerSettings.getComponentType(), newPs);
        } catch (Exception ignored) {}
    }

    private void chooseRace(UUID uuid, String race, String variant) {
        // raceChosenAt is reset on every choice, so the cooldown restarts; the ascension map is
        // left alone, so each race keeps its own tier.
        PlayerRaceData data = loadPlayerData(uuid);
        data.race = race;
        data.variant = variant;
        data.raceChosenAt = System.currentTimeMillis();
        // Fresh character: initialize progression (grants initial skill points once).
        if (data.level <= 0) normalizePlayerData(uuid, data);
        // Saved immediately, not through the dirty flush.
        savePlayerData(data);
        invalidateEffective(uuid); // race change → effective stats changed
        // Apply effect immediately
        for (var worldEntry : Universe.get().getWorlds().entrySet()) {
            World world = worldEntry.getValue();
            Ref<EntityStore> entityRef = world.getEntityRef(uuid);
            if (entityRef != null && entityRef.isValid()) {
                // Applied on the first world holding a valid ref; an offline player only gets the
                // saved record, which handleJoinInWorld applies on the next join.
                world.execute(() -> applyRace(uuid, data, entityRef, world.getEntityStore().getStore()));
                break;
            }
        }
    }

    private boolean isCooldownElapsed(PlayerRaceData data) {
        long now = System.currentTimeMillis();
        long cooldownMs = config.cooldownDays * 24L * 60L * 60L * 1000L;
        if (cooldownMs == 0) return true;    // 0 days = no cooldown
        // Example: with 7 days and a race chosen 3 days ago this is false; raceChosenAt 0 makes it
        // true for any cooldown.
        return (now - data.raceChosenAt) >= cooldownMs;
    }

    private long cooldownRemainingDays(PlayerRaceData data) {
        long now = System.currentTimeMillis();
        long cooldownMs = config.cooldownDays * 24L * 60L * 60L * 1000L;
        long remainingMs = cooldownMs - (now - data.raceChosenAt);
        if (remainingMs < 0) return 0;
        // Ceiling division to whole days: with 7 days and a race chosen 4.5 days ago, 2.5 days
        // remain and this returns 3.
        return (remainingMs + (24L * 60L * 60L * 1000L) - 1) / (24L * 60L * 60L * 1000L);
    }

    // ========== UI ==========

    /** Escape backslashes and quotes for UI text values. */
    private static String escapeUI(String s) {
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslashes added for the quotes.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ========== PREVIEW (model-preview by briefly morphing to the variant) ==========

    /**
     * Start a model preview: morph the player to {@code previewVariant} without
     * persisting anything, open the inventory page so they can see the model,
     * then after 5 seconds morph back to the original race and return the user
     * to the variant picker.
     *
     * State is kept in {@link #previewState}; a new preview overwrites the
     * stored session.
     */
    void startPreview(UUID uuid, String raceId, String previewRace, String previewVariant, boolean firstJoin) {
        try {
            // The session is stored before the morph is queued, so the enforcer already skips this
            // player when the world task runs.
            PlayerRaceData data = loadPlayerData(uuid);
            PreviewState state = new PreviewState();
            state.originalRace = data.race;
            state.originalVariant = data.variant;
            state.previewRace = previewRace;
            state.previewVariant = previewVariant;
            state.firstJoin = firstJoin;
            // A preview never changes the stored record, so a second preview still captures the
            // player's real race and variant.
            previewState.put(uuid, state);

            // Temporary record carrying the preview race for applyRace(); it is
            // never saved.
            PlayerRaceData live = new PlayerRaceData();
            live.playerUuid = data.playerUuid;
            live.playerName = data.playerName;
            live.race = previewRace;
            live.variant = previewVariant;
            live.raceChosenAt = data.raceChosenAt;
            // Share the real progression so previewed stats reflect the player's level.
            live.level = data.level;
            live.xp = data.xp;
            live.totalXp = data.totalXp;
            live.unspentSkillPoints = data.unspentSkillPoints;
            // These are the same map objects as in the stored record, not copies.
            live.skills = data.skills;
            live.ascension = data.ascension;

            for (var worldEntry : Universe.get().getWorlds().entrySet()) {
                var world = worldEntry.getValue();
                Ref<EntityStore> entityRef = world.getEntityRef(uuid);
                if (entityRef != null && entityRef.isValid()) {
                    world.execute(() -> {
                        try {
                            Store<EntityStore> store = world.getEntityStore().getStore();
                            // applyRace with the temporary record also writes the previewed race's
                            // stats into effectiveCache for this uuid, so the damage handler uses
                            // that race's factors until endPreview reapplies the stored race.
                            applyRace(uuid, live, entityRef, store);

                            // Open the inventory so the player sees the previewed model.
                            Player player = store.getComponent(entityRef, Player.getComponentType());
                            if (player != null) {
                                // endPreview later sets the page back to None and reopens the
                                // variant picker.
                                player.getPageManager().setPage(entityRef, store, Page.Inventory);
                            }
                        } catch (Exception ignored) {}
                    });
                    break;
                }
            }

            // Snap back after 5 seconds; the ref is looked up again at that time.
            // raceId is the race whose picker reopens afterwards; previewRace is the race that was
            // shown. Each scheduled call ends whatever session is stored for the player at the
            // moment it runs.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> endPreview(uuid, raceId), 5, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    private void endPreview(UUID uuid, String raceId) {
        // remove hands the session to one caller only, so once a pick or an earlier scheduled call
        // has taken it, the others return here.
        PreviewState state = previewState.remove(uuid);
        if (state == null) return; // already ended (e.g. a variant was picked)
        try {
            PlayerRaceData current = loadPlayerData(uuid);
            PlayerRaceData original = new PlayerRaceData();
            original.playerUuid = uuid.toString();
            original.race = state.originalRace;
            original.variant = state.originalVariant;
            // Progression comes from the current record, so levels or skills gained during the 5
            // seconds are included.
            original.level = current.level;
            original.xp = current.xp;
            original.totalXp = current.totalXp;
            original.unspentSkillPoints = current.unspentSkillPoints;
            original.skills = current.skills;
            original.ascension = current.ascension;

            // Only snap back if the player is still online.
            PlayerRef pr = Universe.get().getPlayer(uuid);
            // An offline player's session is still removed; the join flow applies the stored race
            // when they return.
            if (pr == null) return;

            for (var worldEntry : Universe.get().getWorlds().entrySet()) {
                var world = worldEntry.getValue();
                Ref<EntityStore> entityRef = world.getEntityRef(uuid);
                if (entityRef != null && entityRef.isValid()) {
                    world.execute(() -> {
                        try {
                            Store<EntityStore> store = world.getEntityStore().getStore();
                            applyRace(uuid, original, entityRef, store);
                            Player player = store.getComponent(entityRef, Player.getComponentType());
                            if (player != null) {
                                // Close the inventory first, then reopen the
                                // variant picker so the user drops right back
                                // into the flow.
                                player.getPageManager().setPage(entityRef, store, Page.None);
                                // The picker opens 200 ms after the page is set to None, again on
                                // the world thread with a freshly looked-up ref.
                                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                                    // Re-acquire the world after the page change.
                                    for (var we : Universe.get().getWorlds().entrySet()) {
                                        var w2 = we.getValue();
                                        Ref<EntityStore> er2 = w2.getEntityRef(uuid);
                                        if (er2 != null && er2.isValid()) {
                                            w2.execute(() -> {
                                                try {
                                                    Store<EntityStore> st2 = w2.getEntityStore().getStore();
                                                    Player pl2 = st2.getComponent(er2, Player.getComponentType());
                                                    if (pl2 != null) {
                                                        // raceId is the race of the page that started the
                                                        // preview; firstJoin keeps the picker uncloseable
                                                        // for a first-time player.
                                                        pl2.getPageManager().openCustomPage(er2, st2,
                                                            new RaceVariantPage(pr, this, raceId, state.firstJoin));
                                                    }
                                                } catch (Exception ignored) {}
                                            });
                                            break;
                                        }
                                    }
                                }, 200, TimeUnit.MILLISECONDS);
                            }
                        } catch (Exception ignored) {}
                    });
                    break;
                }
            }
        } catch (Exception ignored) {}
    }

    /** Close the player's open page after a short delay, on the world thread. */
    private void closeCustomPageDelayed(UUID uuid) {
        // Waits 100 ms, then sets the page to None on the player's world thread; a player in no
        // world is skipped.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            for (var we : Universe.get().getWorlds().entrySet()) {
                var world = we.getValue();
                Ref<EntityStore> entityRef = world.getEntityRef(uuid);
                if (entityRef != null && entityRef.isValid()) {
                    world.execute(() -> {
                        try {
                            Store<EntityStore> store = world.getEntityStore().getStore();
                            Player p = store.getComponent(entityRef, Player.getComponentType());
                            if (p != null) p.getPageManager().setPage(entityRef, store, Page.None);
                        } catch (Exception ignored) {}
                    });
                    break;
                }
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    // ========== ADMIN = OP ONLY ==========

    private static boolean isOp(PlayerRef playerRef) {
        try {
            // Only a holder of the wildcard permission counts; any exception from the permissions
            // module denies.
            return PermissionsModule.get().hasPermission(playerRef.getUuid(), "*");
        } catch (Exception e) { return false; }
    }

    // ========== UI DATA ==========

    public static class RaceEventData {
        /**
         * Keys must match the names the pages pass to EventData.of and append: Action, Race,
         * Variant and Attr.
         */
        public static final BuilderCodec<RaceEventData> CODEC =
            BuilderCodec.builder(RaceEventData.class, RaceEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
            .append(new KeyedCodec<>("Race", Codec.STRING), (d, v) -> d.race = v, d -> d.race).add()
            .append(new KeyedCodec<>("Variant", Codec.STRING), (d, v) -> d.variant = v, d -> d.variant).add()
            .append(new KeyedCodec<>("Attr", Codec.STRING), (d, v) -> d.attr = v, d -> d.attr).add()
            .build();

        /**
         * Values are matched by string comparison in the page that bound them: stay, pick and open
         * on the race list; back, locked, pickVariant and preview on the variant page; noop,
         * alloc, dealloc, ascend and respec on the progress page.
         */
        private String action = "";
        private String race = "";
        private String variant = "";
        /** Skill-allocation attribute key (vitality/power/defense/agility/endurance/arcane/warding). */
        private String attr = "";
    }

    // ========== UI PAGES ==========

    /** Race list: one card per enabled race, plus a "stay" button when not first join. */
    public static class RaceMainPage extends InteractiveCustomUIPage<RaceEventData> {
        /**
         * Each build reloads the player record, so the subtitle shows the current race.
         */
        private final FenmenexRaces plugin;
        private final PlayerRef playerRef;
        private final UUID uuid;
        private final boolean firstJoin;

        public RaceMainPage(PlayerRef playerRef, FenmenexRaces plugin, boolean firstJoin) {
            // First join uses CantClose, so the page cannot be dismissed until a race is chosen;
            // otherwise CanDismiss.
            super(playerRef, firstJoin ? CustomPageLifetime.CantClose : CustomPageLifetime.CanDismiss,
                RaceEventData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.uuid = playerRef.getUuid();
            this.firstJoin = firstJoin;
        }

        public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events,
                          Store<EntityStore> store) {
            PlayerRaceData data = plugin.loadPlayerData(uuid);
            cmd.append("Pages/RaceSelectionPage.ui");
            cmd.set("#PageTitle.Text", firstJoin ? "Welcome - Choose Your Race" : "Change Your Race");
            String subtitle;
            if (firstJoin) {
                subtitle = "Pick a race to begin. You may change it again after " + plugin.config.cooldownDays + " day(s).";
            } else {
                // Variant ids are shown with underscores replaced by spaces.
                subtitle = "You are currently: " + (data.race == null ? "Unknown" : data.race)
                    + (data.variant == null ? "" : "  /  " + data.variant.replace("_", " "))
                    + ".  You may keep your race, or pick a new one.";
            }
            cmd.set("#SubTitle.Text", escapeUI(subtitle));
            if (!firstJoin) {
                // The stay button is offered only on the non-first-join page.
                cmd.append("#StayBtnSlot", "Pages/RacePrimaryButton.ui");
                cmd.set("#StayBtnSlot[0].TextSpans", Message.raw(">>> STAY AS YOU ARE <<<").color(Color.GREEN));
                events.addEventBinding(CustomUIEventBindingType.Activating, "#StayBtnSlot[0]",
                    EventData.of("Action", "stay"), false);
            }
            cmd.clear("#RaceGrid");
            // row counts only enabled races, so it always equals the index of the card just
            // appended to #RaceGrid; the selectors below depend on that.
            int row = 0;
            for (Map.Entry<String, RaceDef> e : plugin.config.races.entrySet()) {
                String raceId = e.getKey();
                RaceDef def = e.getValue();
                if (!def.enabled) continue;
                String card = "#RaceGrid[" + row + "]";
                cmd.append("#RaceGrid", "Pages/RaceCard.ui");
                cmd.set(card + " #Name.Text", escapeUI(raceId));
                // Cards show the race's configured base stats, not the player's effective values.
                cmd.set(card + " #StatLine.Text", escapeUI(formatCombatLine(def.stats)));
                cmd.set(card + " #DescLine.Text", escapeUI(formatResistLine(def.stats)));
                cmd.append(card + " #ChooseBtnSlot", "Pages/RacePrimaryButton.ui");
                // One variant, or none as for Human, makes the button pick directly.
                boolean multi = def.variants != null && def.variants.size() > 1;
                String label = multi ? "Choose (" + def.variants.size() + ")" : "Choose";
                cmd.set(card + " #ChooseBtnSlot[0].TextSpans", Message.raw(label).color(Color.WHITE));
                // Races with several variants open the variant picker; others are picked directly.
                String action = multi ? "open" : "pick";
                events.addEventBinding(CustomUIEventBindingType.Activating, card + " #ChooseBtnSlot[0]",
                    EventData.of("Action", action).append("Race", raceId), false);
                row++;
            }
        }

        private String formatCombatLine(StatsModifiers s) {
            if (s == null) return "";
            // Mana is shown only when nonzero, truncated to an integer.
            return "HP " + fmtMul(s.hpMultiplier)
                + "   DMG " + fmtMul(s.damageMultiplier)
                + "   DEF " + fmtMul(s.defenseMultiplier)
                + "   SPD " + fmtMul(s.speedMultiplier)
                + "   STA " + fmtMul(s.staminaPoolMultiplier)
                + (s.manaBonus != 0f ? "   Mana+" + (int) s.manaBonus : "");
        }

        private String formatResistLine(StatsModifiers s) {
            if (s == null || s.resistances == null) return "";
            return "Fire " + fmtMul(s.resistances.fire)
                + "   Ice " + fmtMul(s.resistances.ice)
                + "   Poison " + fmtMul(s.resistances.poison)
                + "   Physical " + fmtMul(s.resistances.physical);
        }

        private String fmtMul(float v) {
            // Two decimals with a trailing x, e.g. 0.85x.
            return String.format(Locale.US, "%.2fx", v);
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, RaceEventData data) {
            // stay changes nothing in the record; it only closes the page after 100 ms.
            if ("stay".equals(data.action)) {
                playerRef.sendMessage(Message.raw("You keep your current race."));
                plugin.closeCustomPageDelayed(uuid);
                return;
            }
            String race = data.race;
            if (race == null || race.isEmpty()) return;
            // The race from the event is checked against the current config, so a disabled or
            // unknown race is ignored.
            RaceDef def = plugin.config.races.get(race);
            if (def == null || !def.enabled) return;
            if ("pick".equals(data.action)) {
                // pick takes the first variant, or null for a race with no variants such as Human.
                String variant = def.variants != null && !def.variants.isEmpty() ? def.variants.get(0).id : null;
                // As on the variant page, a running preview is dropped so it does not morph back.
                plugin.previewState.remove(uuid);
                plugin.chooseRace(uuid, race, variant);
                playerRef.sendMessage(Message.raw("You are now: " + race + (variant != null ? " (" + variant + ")" : "")));
                plugin.closeCustomPageDelayed(uuid);
                return;
            }
            if ("open".equals(data.action)) {
                // The variant page opens after 200 ms on the world thread, with this page's
                // firstJoin, so a first-time player still cannot close it.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    for (var we : Universe.get().getWorlds().entrySet()) {
                        var world = we.getValue();
                        Ref<EntityStore> entityRef = world.getEntityRef(uuid);
                        if (entityRef != null && entityRef.isValid()) {
                            world.execute(() -> {
                                Store<EntityStore> st = world.getEntityStore().getStore();
                                Player p = st.getComponent(entityRef, Player.getComponentType());
                                if (p != null) {
                                    p.getPageManager().openCustomPage(entityRef, st,
                                        new RaceVariantPage(playerRef, plugin, race, firstJoin));
                                }
                            });
                            break;
                        }
                    }
                }, 200, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Variant picker for one race: preview / choose unlocked forms, locked forms show their level. */
    public static class RaceVariantPage extends InteractiveCustomUIPage<RaceEventData> {
        private final FenmenexRaces plugin;
        private final PlayerRef playerRef;
        private final UUID uuid;
        /**
         * The race this page lists; the handlers also receive a race in the event data, and that
         * value is the one checked and chosen.
         */
        private final String raceId;
        private final boolean firstJoin;

        public RaceVariantPage(PlayerRef playerRef, FenmenexRaces plugin, String raceId, boolean firstJoin) {
            super(playerRef, firstJoin ? CustomPageLifetime.CantClose : CustomPageLifetime.CanDismiss,
                RaceEventData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.uuid = playerRef.getUuid();
            this.raceId = raceId;
            this.firstJoin = firstJoin;
        }

        public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events,
                          Store<EntityStore> store) {
            // A race absent from config when the page builds leaves it without content.
            RaceDef def = plugin.config.races.get(raceId);
            if (def == null) return;
            cmd.append("Pages/RaceVariantPage.ui");
            cmd.set("#PageTitle.Text", "Choose Variant - " + raceId);
            cmd.set("#SubTitle.Text", escapeUI(def.description));
            cmd.append("#BackBtnSlot", "Pages/RaceSecondaryButton.ui");
            cmd.set("#BackBtnSlot[0].TextSpans", Message.raw("<< Back to Race List").color(Color.YELLOW));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#BackBtnSlot[0]",
                EventData.of("Action", "back"), false);
            PlayerRaceData data = plugin.loadPlayerData(uuid);
            // Unlocked forms are computed once per build from the stored record.
            LinkedHashSet<String> unlocked = plugin.availableForms(data, raceId);
            cmd.clear("#VariantGrid");
            if (def.variants == null) return;
            // Every variant gets a card, so i is also the card's index in #VariantGrid.
            for (int i = 0; i < def.variants.size(); i++) {
                RaceVariant v = def.variants.get(i);
                String card = "#VariantGrid[" + i + "]";
                cmd.append("#VariantGrid", "Pages/RaceCard.ui");
                cmd.set(card + " #Name.Text", escapeUI(v.displayName != null ? v.displayName : v.id));
                cmd.set(card + " #StatLine.Text", "Model: " + escapeUI(v.id));
                // Unlocked forms get Preview and Become buttons; locked ones a single button that
                // only sends a message.
                if (unlocked.contains(v.id)) {
                    cmd.set(card + " #DescLine.Text", "");
                    cmd.append(card + " #PreviewBtnSlot", "Pages/RaceSecondaryButton.ui");
                    cmd.set(card + " #PreviewBtnSlot[0].TextSpans", Message.raw("Preview (5s)").color(Color.CYAN));
                    events.addEventBinding(CustomUIEventBindingType.Activating, card + " #PreviewBtnSlot[0]",
                        EventData.of("Action", "preview").append("Race", raceId).append("Variant", v.id), false);
                    cmd.append(card + " #ChooseBtnSlot", "Pages/RacePrimaryButton.ui");
                    cmd.set(card + " #ChooseBtnSlot[0].TextSpans", Message.raw("Become this").color(Color.GREEN));
                    events.addEventBinding(CustomUIEventBindingType.Activating, card + " #ChooseBtnSlot[0]",
                        EventData.of("Action", "pickVariant").append("Race", raceId).append("Variant", v.id), false);
                } else {
                    int tierIdx = plugin.formUnlockTier(raceId, v.id);
                    // reqLevel starts at 1 and is taken from the unlocking tier's requiredLevel;
                    // forms in tier 0 are always unlocked, so locked cards show a higher tier's
                    // level.
                    int reqLevel = 1;
                    if (def.ascension != null && tierIdx >= 0 && tierIdx < def.ascension.size()) {
                        reqLevel = def.ascension.get(tierIdx).requiredLevel;
                    }
                    cmd.set(card + " #DescLine.Text", escapeUI("Unlocks by ascending  (Level " + reqLevel + ")"));
                    cmd.append(card + " #ChooseBtnSlot", "Pages/RaceSecondaryButton.ui");
                    cmd.set(card + " #ChooseBtnSlot[0].TextSpans", Message.raw("Locked - Lvl " + reqLevel).color(Color.GRAY));
                    events.addEventBinding(CustomUIEventBindingType.Activating, card + " #ChooseBtnSlot[0]",
                        EventData.of("Action", "locked").append("Race", raceId).append("Variant", v.id), false);
                }
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, RaceEventData data) {
            if ("back".equals(data.action)) {
                // Back reopens the race list after 200 ms with the same firstJoin setting.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    for (var we : Universe.get().getWorlds().entrySet()) {
                        var world = we.getValue();
                        Ref<EntityStore> entityRef = world.getEntityRef(uuid);
                        if (entityRef != null && entityRef.isValid()) {
                            world.execute(() -> {
                                Store<EntityStore> st = world.getEntityStore().getStore();
                                Player p = st.getComponent(entityRef, Player.getComponentType());
                                if (p != null) {
                                    p.getPageManager().openCustomPage(entityRef, st,
                                        new RaceMainPage(playerRef, plugin, firstJoin));
                                }
                            });
                            break;
                        }
                    }
                }, 200, TimeUnit.MILLISECONDS);
                return;
            }
            if ("locked".equals(data.action)) {
                playerRef.sendMessage(Message.raw("That form is locked. Level up and ascend this race to unlock it.  (/grace progress)"));
                return;
            }
            if ("pickVariant".equals(data.action)) {
                // Event values come from the client, so race and form are checked again against
                // the config and the player's unlocked forms before anything changes.
                if (data.variant == null || data.variant.isEmpty()) return;
                if (!isEnabledRace(data.race)) return;
                PlayerRaceData d = plugin.loadPlayerData(uuid);
                if (!plugin.availableForms(d, data.race).contains(data.variant)) {
                    playerRef.sendMessage(Message.raw("That form is locked. Ascend this race to unlock it."));
                    return;
                }
                // The preview session is dropped before choosing, so the pending endPreview finds
                // nothing and does not restore the old race.
                plugin.previewState.remove(uuid);
                plugin.chooseRace(uuid, data.race, data.variant);
                playerRef.sendMessage(Message.raw("You are now: " + data.race + " (" + data.variant + ")"));
                plugin.closeCustomPageDelayed(uuid);
                return;
            }
            if ("preview".equals(data.action)) {
                if (data.variant == null || data.variant.isEmpty()) return;
                if (!isEnabledRace(data.race)) return;
                PlayerRaceData d = plugin.loadPlayerData(uuid);
                if (!plugin.availableForms(d, data.race).contains(data.variant)) {
                    playerRef.sendMessage(Message.raw("That form is locked. Ascend this race to unlock it."));
                    return;
                }
                // raceId, the page's race, is where the picker returns afterwards; data.race is
                // the race morphed into.
                plugin.startPreview(uuid, raceId, data.race, data.variant, firstJoin);
            }
        }

        private boolean isEnabledRace(String race) {
            // Empty or unknown races, and disabled ones, are rejected.
            if (race == null || race.isEmpty()) return false;
            RaceDef def = plugin.config.races.get(race);
            return def != null && def.enabled;
        }
    }

    /** Progression panel: level/XP, ascension button, stat summary and skill allocation rows. */
    public static class ProgressPage extends InteractiveCustomUIPage<RaceEventData> {
        private final FenmenexRaces plugin;
        private final PlayerRef playerRef;
        private final UUID uuid;

        /**
         * Always dismissable; every handled action except noop rebuilds the page through reopen.
         */
        public ProgressPage(PlayerRef playerRef, FenmenexRaces plugin) {
            super(playerRef, CustomPageLifetime.CanDismiss, RaceEventData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.uuid = playerRef.getUuid();
        }

        public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events,
                          Store<EntityStore> store) {
            PlayerRaceData data = plugin.loadPlayerData(uuid);
            // Falls back to default instances so the page renders even when the leveling block is
            // null.
            LevelingConfig leveling = plugin.config.leveling != null ? plugin.config.leveling : new LevelingConfig();
            SkillScaling scaling = leveling.skillScaling != null ? leveling.skillScaling : new SkillScaling();
            cmd.append("Pages/RaceSelectionPage.ui");
            cmd.set("#PageTitle.Text", "Race Progress");
            // At or above the cap the XP counter reads MAX LEVEL; below it shows xp against
            // xpForLevel, e.g. 250 / 283 at level 2.
            String xpText = data.level >= leveling.levelCap ? "MAX LEVEL"
                : data.xp + " / " + plugin.xpForLevel(data.level) + " XP";
            String raceText;
            if (data.race == null) {
                raceText = "No race yet";
            } else {
                AscensionTier active = plugin.getActiveTier(data);
                String tierName = active != null ? active.name : data.race;
                raceText = "Race: " + data.race + "   Tier: " + tierName;
            }
            cmd.set("#SubTitle.Text", escapeUI("Level " + Math.max(1, data.level) + "   |   " + xpText
                + "   |   Unspent points: " + data.unspentSkillPoints + "   |   " + raceText));
            // The ascend button reuses #StayBtnSlot; with no next tier the slot stays empty.
            AscensionTier next = plugin.nextTier(data);
            if (next != null) {
                cmd.append("#StayBtnSlot", "Pages/RacePrimaryButton.ui");
                if (plugin.canAscend(data)) {
                    cmd.set("#StayBtnSlot[0].TextSpans",
                        Message.raw(">>> ASCEND to " + next.name + " <<<").color(Color.ORANGE));
                    events.addEventBinding(CustomUIEventBindingType.Activating, "#StayBtnSlot[0]",
                        EventData.of("Action", "ascend"), false);
                } else {
                    cmd.set("#StayBtnSlot[0].TextSpans",
                        Message.raw("Next ascension: " + next.name + "   (Level " + next.requiredLevel
                            + reqSkillsText(next) + ")").color(Color.GRAY));
                    // Unmet requirements still bind the button, but to noop, on which the handler
                    // returns without a reopen.
                    events.addEventBinding(CustomUIEventBindingType.Activating, "#StayBtnSlot[0]",
                        EventData.of("Action", "noop"), false);
                }
            }
            cmd.clear("#RaceGrid");
            // The cap is shown on each attribute row when positive; allocate enforces it.
            int cap = plugin.allocationCap();
            // Card 0 is the stat summary, cards 1 to 7 the attributes in ATTR_KEYS order, and card
            // 8 the respec card when respec is enabled.
            int row = 0;
            // First card: current effective stats.
            String summary = "#RaceGrid[" + row + "]";
            cmd.append("#RaceGrid", "Pages/RaceCard.ui");
            cmd.set(summary + " #Name.Text", escapeUI("Your Stats" + (data.race != null ? "  -  " + data.race : "")));
            cmd.set(summary + " #StatLine.Text", escapeUI(plugin.effectiveSummary(data)));
            cmd.set(summary + " #DescLine.Text", escapeUI(plugin.effectiveResistSummary(data)));
            row++;
            // i and row advance together, keeping row one ahead of i.
            for (int i = 0; i < ATTR_KEYS.length; i++, row++) {
                String key = ATTR_KEYS[i];
                int points = allocatedPoints(data, key);
                String card = "#RaceGrid[" + row + "]";
                cmd.append("#RaceGrid", "Pages/RaceCard.ui");
                cmd.set(card + " #Name.Text", escapeUI(ATTR_NAMES[i]));
                String capText = cap > 0 ? "  (cap " + cap + ")" : "";
                cmd.set(card + " #StatLine.Text",
                    escapeUI("Points: " + points + capText + "     " + effectText(i, points, scaling)));
                cmd.set(card + " #DescLine.Text", escapeUI(ATTR_DESCS[i]));
                cmd.append(card + " #PreviewBtnSlot", "Pages/RaceSecondaryButton.ui");
                cmd.set(card + " #PreviewBtnSlot[0].TextSpans", Message.raw("-  Remove").color(Color.WHITE));
                // Remove uses the secondary slot and Add the primary slot of the shared card
                // layout.
                events.addEventBinding(CustomUIEventBindingType.Activating, card + " #PreviewBtnSlot[0]",
                    EventData.of("Action", "dealloc").append("Attr", key), false);
                cmd.append(card + " #ChooseBtnSlot", "Pages/RacePrimaryButton.ui");
                cmd.set(card + " #ChooseBtnSlot[0].TextSpans", Message.raw("+  Add").color(Color.GREEN));
                events.addEventBinding(CustomUIEventBindingType.Activating, card + " #ChooseBtnSlot[0]",
                    EventData.of("Action", "alloc").append("Attr", key), false);
            }
            if (leveling.respecEnabled) {
                String card = "#RaceGrid[" + row + "]";
                cmd.append("#RaceGrid", "Pages/RaceCard.ui");
                cmd.set(card + " #Name.Text", "Reset Skills");
                cmd.set(card + " #StatLine.Text", "Refund every allocated point back to your pool.");
                cmd.set(card + " #DescLine.Text", "");
                cmd.append(card + " #ChooseBtnSlot", "Pages/RaceSecondaryButton.ui");
                cmd.set(card + " #ChooseBtnSlot[0].TextSpans", Message.raw("Respec").color(Color.YELLOW));
                events.addEventBinding(CustomUIEventBindingType.Activating, card + " #ChooseBtnSlot[0]",
                    EventData.of("Action", "respec"), false);
            }
        }

        private String reqSkillsText(AscensionTier t) {
            // Example: {power: 10} renders as ", power 10", appended after the level in the gray
            // label.
            if (t.requiredSkills == null || t.requiredSkills.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> e : t.requiredSkills.entrySet()) {
                sb.append(", ").append(e.getKey()).append(" ").append(e.getValue());
            }
            return sb.toString();
        }

        /** Effect text for attribute row `attrIdx` (ATTR_KEYS order) at `points` points. */
        private String effectText(int attrIdx, int points, SkillScaling s) {
            // Cases follow ATTR_KEYS order. Example: 25 Defense points show -20% and 50 Warding
            // points show -30%; capped attributes show the capped value.
            switch (attrIdx) {
                case 0: return "+" + pct(points * s.vitalityHpPerPoint) + " Max HP";
                case 1: return "+" + pct(points * s.powerDamagePerPoint) + " Damage";
                case 2: return "-" + pct(Math.min(s.defenseReducCap, points * s.defenseReducPerPoint)) + " Dmg taken";
                case 3: return "+" + pct(points * s.agilitySpeedPerPoint) + " Speed";
                case 4: return "+" + pct(points * s.enduranceStaPerPoint) + " Stamina";
                case 5: return "+" + (int) (points * s.arcaneManaPerPoint) + " Mana";
                case 6: return "-" + pct(Math.min(s.wardingResistCap, points * s.wardingResistPerPoint)) + " Fire/Ice/Poison";
                default: return "";
            }
        }

        private String pct(float v) {
            // Rounded to a whole percent: 10 Agility points give 0.04, shown as 4%.
            return String.format(Locale.US, "%.0f%%", v * 100f);
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, RaceEventData data) {
            // Each failing action is reported as a message; reopen then rebuilds the page with
            // current values, also after a failure.
            String action = data.action;
            if ("noop".equals(action)) return;
            if ("alloc".equals(action)) {
                if (!plugin.allocate(uuid, data.attr)) {
                    playerRef.sendMessage(Message.raw("Cannot add a point there (no points left, or attribute cap reached)."));
                }
            } else if ("dealloc".equals(action)) {
                if (!plugin.deallocate(uuid, data.attr)) {
                    playerRef.sendMessage(Message.raw("Cannot remove a point (none allocated, or respec disabled)."));
                }
            } else if ("ascend".equals(action)) {
                if (plugin.doAscend(uuid)) {
                    PlayerRaceData d = plugin.loadPlayerData(uuid);
                    // The record is read again after doAscend to name the tier just reached.
                    AscensionTier active = plugin.getActiveTier(d);
                    playerRef.sendMessage(Message.raw("You have ascended"
                        + (active != null ? " to " + active.name : "") + "!").color(Color.ORANGE));
                } else {
                    playerRef.sendMessage(Message.raw("You do not meet the ascension requirements yet."));
                }
            } else if ("respec".equals(action)) {
                if (plugin.respec(uuid)) {
                    playerRef.sendMessage(Message.raw("Your skill points have been refunded."));
                } else {
                    playerRef.sendMessage(Message.raw("Nothing to respec (or respec is disabled)."));
                }
            }
            reopen();
        }

        /** Rebuild the page so it shows the updated values. */
        private void reopen() {
            // Opens a new ProgressPage 150 ms later on the player's world thread instead of
            // updating the current one.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                for (var we : Universe.get().getWorlds().entrySet()) {
                    var world = we.getValue();
                    Ref<EntityStore> entityRef = world.getEntityRef(uuid);
                    if (entityRef != null && entityRef.isValid()) {
                        world.execute(() -> {
                            try {
                                Store<EntityStore> st = world.getEntityStore().getStore();
                                Player p = st.getComponent(entityRef, Player.getComponentType());
                                if (p != null) {
                                    p.getPageManager().openCustomPage(entityRef, st,
                                        new ProgressPage(playerRef, plugin));
                                }
                            } catch (Exception ignored) {}
                        });
                        break;
                    }
                }
            }, 150, TimeUnit.MILLISECONDS);
        }
    }

    // ========== COMMANDS ==========

    public static class GraceCommand extends AbstractPlayerCommand {
        private final FenmenexRaces plugin;

        public GraceCommand(FenmenexRaces plugin) {
            super("grace", "FenmenexRaces - RP race system");
            // requireNoPermission lets every player run /grace and its subcommands; the admin
            // subcommands check isOp inside execute.
            this.requireNoPermission();
            this.plugin = plugin;
            this.addSubCommand(new InfoCommand(plugin));
            this.addSubCommand(new ProgressCommand(plugin));
            this.addSubCommand(new SetCommand(plugin));
            this.addSubCommand(new ReloadCommand(plugin));
            this.addSubCommand(new CooldownResetCommand(plugin));
            this.addSubCommand(new AddXpCommand(plugin));
            this.addSubCommand(new SetLevelCommand(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                              @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            // The cooldown applies to Human too, since only a null race skips it; with a cooldown
            // of 0 days isCooldownElapsed is always true.
            PlayerRaceData data = plugin.loadPlayerData(uuid);

            // Check if cooldown has elapsed
            if (data.race != null && !plugin.isCooldownElapsed(data)) {
                // Remaining days are rounded up, so 2.5 days show as 3.
                long daysLeft = plugin.cooldownRemainingDays(data);
                playerRef.sendMessage(Message.raw("You can change your race in " + daysLeft + " day(s)."));
                return;
            }

            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player != null) {
                    // Opened as a non-first-join page: dismissable and with the stay button.
                    player.getPageManager().openCustomPage(ref, store,
                        new RaceMainPage(playerRef, plugin, false));
                }
            } catch (Exception ignored) {}
        }
    }

    public static class InfoCommand extends AbstractPlayerCommand {
        private final FenmenexRaces plugin;

        public InfoCommand(FenmenexRaces plugin) {
            super("info", "Show your current race and cooldown");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                              @Nonnull World world) {
            PlayerRaceData data = plugin.loadPlayerData(playerRef.getUuid());
            if (data.race == null) {
                playerRef.sendMessage(Message.raw("You have not chosen a race yet. Rejoin to select one."));
                return;
            }
            String progBlock = "";
            // Level details appear only while leveling is enabled; at the cap the XP part reads
            // (MAX).
            if (plugin.config.leveling != null && plugin.config.leveling.enabled) {
                boolean capped = data.level >= plugin.config.leveling.levelCap;
                progBlock = "  |  Level: " + Math.max(1, data.level)
                    + (capped ? " (MAX)" : " (" + data.xp + "/" + plugin.xpForLevel(data.level) + " xp)")
                    + (data.unspentSkillPoints > 0 ? "  |  " + data.unspentSkillPoints + " unspent points (/grace progress)" : "");
            }
            playerRef.sendMessage(Message.raw("Race: " + data.race
                + (data.variant != null ? "  Variant: " + data.variant : "")
                + "  |  Change in: " + (plugin.isCooldownElapsed(data) ? "now" : (plugin.cooldownRemainingDays(data) + " day(s)")) + progBlock));
            // Second message: the effective stat factors computed from the stored record.
            playerRef.sendMessage(Message.raw(plugin.effectiveSummary(data)));
        }
    }

    /** Admin command: set a player's race/variant by username. */
    public static class SetCommand extends AbstractPlayerCommand {
        private final FenmenexRaces plugin;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<String> raceArg;
        private final RequiredArg<String> variantArg;

        public SetCommand(FenmenexRaces plugin) {
            super("set", "Set a player's race (OP)");
            this.requireNoPermission();
            this.plugin = plugin;
            this.playerArg = this.withRequiredArg("player", "Target player username", ArgTypes.STRING);
            this.raceArg = this.withRequiredArg("race", "Race id (e.g. Trork)", ArgTypes.STRING);
            this.variantArg = this.withRequiredArg("variant", "Variant id (e.g. Trork_Warrior). Use - for default.", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef senderRef,
                              @Nonnull World world) {
            // The wildcard-permission check is the only guard on this command.
            if (!isOp(senderRef)) {
                senderRef.sendMessage(Message.raw("OP only."));
                return;
            }
            String targetName = this.playerArg.get(ctx);
            String race = this.raceArg.get(ctx);
            String variant = this.variantArg.get(ctx);

            // The race lookup is case-sensitive, while the variant below matches
            // case-insensitively and is stored with the config's spelling.
            RaceDef def = plugin.config.races.get(race);
            if (def == null) {
                senderRef.sendMessage(Message.raw("Unknown race: " + race));
                return;
            }

            String resolvedVariant = null;
            // For a race without variants the variant argument is ignored and null is stored.
            if (def.variants != null && !def.variants.isEmpty()) {
                if (!"-".equals(variant)) {
                    for (RaceVariant v : def.variants) {
                        if (v.id.equalsIgnoreCase(variant)) { resolvedVariant = v.id; break; }
                    }
                    if (resolvedVariant == null) {
                        senderRef.sendMessage(Message.raw("Unknown variant '" + variant + "' for race " + race));
                        return;
                    }
                } else {
                    // - selects the first variant in config order.
                    resolvedVariant = def.variants.get(0).id;
                }
            }

            PlayerRef targetRef = null;
            // Only online players are searched, by case-insensitive username.
            for (PlayerRef pr : Universe.get().getPlayers()) {
                if (targetName.equalsIgnoreCase(pr.getUsername())) { targetRef = pr; break; }
            }
            if (targetRef == null) {
                senderRef.sendMessage(Message.raw("Player not found or offline: " + targetName));
                return;
            }
            // chooseRace restarts the target's cooldown, saves and applies the race at once.
            plugin.chooseRace(targetRef.getUuid(), race, resolvedVariant);
            senderRef.sendMessage(Message.raw("Set " + targetName + " to " + race
                + (resolvedVariant != null ? " (" + resolvedVariant + ")" : "")));
        }
    }

    /** Admin command: reload config from disk. */
    public static class ReloadCommand extends AbstractPlayerCommand {
        private final FenmenexRaces plugin;

        public ReloadCommand(FenmenexRaces plugin) {
            super("reload", "Reload config (OP)");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                              @Nonnull World world) {
            if (!isOp(playerRef)) {
                playerRef.sendMessage(Message.raw("OP only."));
                return;
            }
            // The new config is loaded first because the effect patch and the reapply below both
            // read it.
            plugin.loadConfig();
            // Re-apply the (possibly new) resistance maps into the morph assets
            // and refresh currently-online players' active effects + stats.
            plugin.patchEffectResistances();
            // Reapplying runs applyStatMultipliers, which overwrites effectiveCache for each
            // online player with values from the new config.
            plugin.reapplyAllOnlinePlayers();
            playerRef.sendMessage(Message.raw("FenmenexRaces config reloaded. " + plugin.config.races.size()
                + " races defined. Online players re-applied."));
        }
    }

    /** Admin command: reset a player's cooldown so their next login prompts to change race. */
    public static class CooldownResetCommand extends AbstractPlayerCommand {
        private final FenmenexRaces plugin;
        private final RequiredArg<String> playerArg;

        public CooldownResetCommand(FenmenexRaces plugin) {
            super("cooldownReset", "Reset a player's race-change cooldown (OP)");
            this.requireNoPermission();
            this.plugin = plugin;
            this.playerArg = this.withRequiredArg("player", "Target player username", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef senderRef,
                              @Nonnull World world) {
            if (!isOp(senderRef)) {
                senderRef.sendMessage(Message.raw("OP only."));
                return;
            }
            String targetName = this.playerArg.get(ctx);
            UUID targetUuid = null;
            for (PlayerRef pr : Universe.get().getPlayers()) {
                if (targetName.equalsIgnoreCase(pr.getUsername())) { targetUuid = pr.getUuid(); break; }
            }
            if (targetUuid == null) {
                senderRef.sendMessage(Message.raw("Player not online: " + targetName));
                return;
            }
            PlayerRaceData d = plugin.loadPlayerData(targetUuid);
            // raceChosenAt 0 makes the cooldown count as elapsed, so the next join reopens the
            // race page and /grace opens it at once; a 0-day cooldown still never prompts on join.
            d.raceChosenAt = 0;
            // loadPlayerData returns the cached instance when there is one, so the change is seen
            // without a reload.
            plugin.savePlayerData(d);
            senderRef.sendMessage(Message.raw("Cooldown reset for " + targetName + "."));
        }
    }

    /** Open the RPG progression panel: level + stat allocation + ascension. */
    public static class ProgressCommand extends AbstractPlayerCommand {
        private final FenmenexRaces plugin;

        public ProgressCommand(FenmenexRaces plugin) {
            super("progress", "Open your race progression (level, skills, ascension)");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                              @Nonnull World world) {
            // Refused while leveling is disabled, although stored progression still affects stats.
            if (plugin.config.leveling == null || !plugin.config.leveling.enabled) {
                playerRef.sendMessage(Message.raw("Leveling is disabled on this server."));
                return;
            }
            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player != null) {
                    player.getPageManager().openCustomPage(ref, store,
                        new ProgressPage(playerRef, plugin));
                }
            } catch (Exception ignored) {}
        }
    }

    /** OP: grant XP to a player by username (test/admin XP tool). */
    public static class AddXpCommand extends AbstractPlayerCommand {
        private final FenmenexRaces plugin;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<String> amountArg;

        public AddXpCommand(FenmenexRaces plugin) {
            super("addxp", "Give a player XP (OP)");
            this.requireNoPermission();
            this.plugin = plugin;
            this.playerArg = this.withRequiredArg("player", "Target player username", ArgTypes.STRING);
            this.amountArg = this.withRequiredArg("amount", "XP amount (integer)", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef senderRef,
                              @Nonnull World world) {
            if (!isOp(senderRef)) { senderRef.sendMessage(Message.raw("OP only.")); return; }
            String target = this.playerArg.get(ctx);
            long amount;
            // The amount arrives as text and is parsed here; non-numbers and values of 0 or less
            // are rejected before the player lookup.
            try { amount = Long.parseLong(this.amountArg.get(ctx).trim()); }
            catch (Exception e) { senderRef.sendMessage(Message.raw("Amount must be a whole number.")); return; }
            if (amount <= 0) { senderRef.sendMessage(Message.raw("Amount must be positive.")); return; }
            UUID targetUuid = null;
            for (PlayerRef pr : Universe.get().getPlayers()) {
                if (target.equalsIgnoreCase(pr.getUsername())) { targetUuid = pr.getUuid(); break; }
            }
            if (targetUuid == null) { senderRef.sendMessage(Message.raw("Player not online: " + target)); return; }
            // awardXp handles level-ups and the level-up message, and leaves saving to the dirty
            // flush.
            plugin.awardXp(targetUuid, amount);
            senderRef.sendMessage(Message.raw("Gave " + amount + " XP to " + target + "."));
        }
    }

    /** OP: set a player's level directly. Existing allocations are kept; unspent
     *  points are recomputed from the new level's total. */
    public static class SetLevelCommand extends AbstractPlayerCommand {
        private final FenmenexRaces plugin;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<String> levelArg;

        public SetLevelCommand(FenmenexRaces plugin) {
            super("setlevel", "Set a player's level (OP)");
            this.requireNoPermission();
            this.plugin = plugin;
            this.playerArg = this.withRequiredArg("player", "Target player username", ArgTypes.STRING);
            this.levelArg = this.withRequiredArg("level", "Level (integer)", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef senderRef,
                              @Nonnull World world) {
            if (!isOp(senderRef)) { senderRef.sendMessage(Message.raw("OP only.")); return; }
            String target = this.playerArg.get(ctx);
            int level;
            try { level = Integer.parseInt(this.levelArg.get(ctx).trim()); }
            catch (Exception e) { senderRef.sendMessage(Message.raw("Level must be a whole number.")); return; }
            UUID targetUuid = null;
            for (PlayerRef pr : Universe.get().getPlayers()) {
                if (target.equalsIgnoreCase(pr.getUsername())) { targetUuid = pr.getUuid(); break; }
            }
            if (targetUuid == null) { senderRef.sendMessage(Message.raw("Player not online: " + target)); return; }
            PlayerRaceData d = plugin.loadPlayerData(targetUuid);
            LevelingConfig l = plugin.config.leveling;
            int cap = l != null ? l.levelCap : 50;
            // The level is clamped to 1 through the cap, so 999 becomes 50 with the defaults.
            if (level < 1) level = 1;
            if (level > cap) level = cap;
            // Unspent = new level's earnable total minus what is already allocated
            // (never negative; allocations themselves are left untouched).
            int earnable = (l != null ? l.baseSkillPoints : 10)
                         + (l != null ? l.skillPointsPerLevel : 4) * (level - 1);
            // Example: level 20 gives 10 + 4 * 19 = 86 earnable points; with 30 allocated, 56 stay
            // unspent, and with 100 allocated the result is 0 while the allocations stay.
            int allocated = 0;
            if (d.skills != null) for (Integer v : d.skills.values()) allocated += Math.max(0, v);
            d.level = level;
            // XP toward the next level is cleared; totalXp and ascension tiers are left as they
            // are.
            d.xp = 0;
            d.unspentSkillPoints = Math.max(0, earnable - allocated);
            plugin.savePlayerData(d);
            plugin.invalidateEffective(targetUuid);
            // The effective cache is dropped and the race reapplied so the new level's growth
            // takes effect at once.
            plugin.reapplyStatsScheduled(targetUuid);
            senderRef.sendMessage(Message.raw("Set " + target + " to level " + level
                + " (" + d.unspentSkillPoints + " unspent points)."));
        }
    }
}
