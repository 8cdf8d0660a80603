// Stand-in for the Hytale server: its console, one line one action (README lists them).
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.player.SyncPlayerPreferences;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSettings;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Console {
    private static final String HELP = "Console lines: join NAME | leave NAME | op NAME | NAME /command args... | "
        + "NAME click SELECTOR | NAME close | spawn ID MAXHP | NAME hit TARGET AMOUNT [CAUSE] | "
        + "NAME prefs | NAME respawn | NAME status | stop";

    private final HytaleServer server;
    private final World world;

    public Console(HytaleServer server) {
        this.server = server;
        this.world = server.universe.getWorlds().get("default");
    }

    /** A player's uuid follows from the name, so a player keeps it across restarts. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }

    /** Carries out one line; false after "stop". */
    public boolean run(String line) {
        List<String> w = Arrays.asList(line.trim().split("\\s+"));
        if (w.get(0).isEmpty()) return true;
        try {
            String first = w.get(0);
            if (first.equals("stop")) {
                server.stop();
                return false;
            } else if (first.equals("help")) {
                server.println(HELP);
            } else if (w.size() == 2 && first.equals("join")) {
                join(w.get(1));
            } else if (w.size() == 2 && first.equals("leave")) {
                leave(w.get(1));
            } else if (w.size() == 2 && first.equals("op")) {
                server.permissions.grant(uuidOf(w.get(1)), "*");
                server.println(w.get(1) + " is now OP.");
            } else if (w.size() == 3 && first.equals("spawn")) {
                spawn(w.get(1), Float.parseFloat(w.get(2)));
            } else if (w.size() >= 2) {
                player(first, w.subList(1, w.size()), line);
            } else {
                server.println("Unknown line. " + HELP);
            }
        } catch (NumberFormatException e) {
            server.println("Not a number: " + e.getMessage() + ". " + HELP);
        }
        world.executeAndWait(() -> {});
        return true;
    }

    private void player(String name, List<String> w, String line) {
        PlayerRef pr = online(name);
        if (pr == null) return;
        Ref<EntityStore> ref = world.getEntityRef(pr.getUuid());
        Store<EntityStore> store = world.getEntityStore().getStore();
        String verb = w.get(0);
        if (verb.startsWith("/")) {
            AbstractPlayerCommand cmd = server.commands.get(verb.substring(1).toLowerCase(Locale.ROOT));
            if (cmd == null) pr.sendMessage(Message.raw("Unknown command " + verb));
            else cmd.run(pr, w.subList(1, w.size()));
        } else if (verb.equals("click") && w.size() > 1) {
            String selector = line.substring(line.indexOf("click") + 5).trim();
            world.executeAndWait(() -> store.getComponent(ref, Player.getComponentType()).getPageManager().click(ref, store, selector));
        } else if (verb.equals("close") && w.size() == 1) {
            world.executeAndWait(() -> store.getComponent(ref, Player.getComponentType()).getPageManager().close());
        } else if (verb.equals("hit") && (w.size() == 3 || w.size() == 4)) {
            hit(pr, ref, w.get(1), Float.parseFloat(w.get(2)), w.size() == 4 ? w.get(3) : "Physical");
        } else if (verb.equals("prefs") && w.size() == 1) {
            prefs(pr, ref, store);
        } else if (verb.equals("respawn") && w.size() == 1) {
            world.executeAndWait(() -> respawn(name, ref, store));
        } else if (verb.equals("status") && w.size() == 1) {
            world.executeAndWait(() -> status(name, ref, store));
        } else {
            server.println("Unknown line. " + HELP);
        }
    }

    private PlayerRef online(String name) {
        PlayerRef pr = server.universe.getPlayer(uuidOf(name));
        if (pr == null) server.println(name + " is not online.");
        return pr;
    }

    private void join(String name) {
        UUID uuid = uuidOf(name);
        if (server.universe.getPlayer(uuid) != null) {
            server.println(name + " is already online.");
            return;
        }
        PlayerRef pr = new PlayerRef(uuid, name);
        Holder<EntityStore> h = new Holder<>();
        h.putComponent(PlayerRef.getComponentType(), pr);
        h.putComponent(Player.getComponentType(), new Player(pr));
        EntityStatMap stats = new EntityStatMap();
        stats.add(stat("Health"), 100f);
        stats.add(stat("Stamina"), 10f);
        stats.add(stat("Mana"), 10f);
        h.putComponent(EntityStatMap.getComponentType(), stats);
        h.putComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        h.putComponent(PlayerSettings.getComponentType(), PlayerSettings.defaults());
        h.putComponent(MovementManager.getComponentType(),
            new MovementManager(MovementConfig.getAssetMap().getAsset("BuiltinDefault")));
        h.putComponent(PhysicsValues.getComponentType(), new PhysicsValues());
        server.universe.addPlayer(pr);
        world.executeAndWait(() -> {
            server.dispatch(new AddPlayerToWorldEvent(h));
            world.addPlayer(uuid, h);
        });
        server.println(name + " joined the world.");
    }

    private void leave(String name) {
        PlayerRef pr = online(name);
        if (pr == null) return;
        world.executeAndWait(() -> world.removePlayer(pr.getUuid()));
        server.universe.removePlayer(pr.getUuid());
        server.println(name + " left the server.");
    }

    private void spawn(String id, float maxHp) {
        Holder<EntityStore> h = new Holder<>();
        EntityStatMap stats = new EntityStatMap();
        stats.add(stat("Health"), maxHp);
        h.putComponent(EntityStatMap.getComponentType(), stats);
        h.putComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        world.executeAndWait(() -> world.addMob(id, h));
        server.println("Spawned " + id + " with " + fmt(maxHp) + " Health.");
    }

    private void hit(PlayerRef attacker, Ref<EntityStore> attackerRef, String target, float amount, String causeId) {
        int cause = -1;
        for (String c : new String[] {"Physical", "Fire", "Ice", "Poison"}) {
            if (c.equalsIgnoreCase(causeId)) cause = DamageCause.getAssetMap().getIndex(c);
        }
        if (cause < 0) {
            server.println("Unknown damage cause " + causeId + " (Physical, Fire, Ice, Poison).");
            return;
        }
        PlayerRef victim = server.universe.getPlayer(uuidOf(target));
        Ref<EntityStore> targetRef = victim != null ? world.getEntityRef(victim.getUuid()) : world.getMob(target);
        if (targetRef == null) {
            server.println("No player or mob named " + target + ".");
            return;
        }
        Store<EntityStore> store = world.getEntityStore().getStore();
        Damage damage = new Damage(new Damage.EntitySource(attackerRef), cause, amount);
        String causeName = DamageCause.getAssetMap().getAsset(cause).getId();
        world.executeAndWait(() -> {
            float left = server.damageModule.executeDamage(store, targetRef, damage);
            float max = store.getComponent(targetRef, EntityStatMap.getComponentType()).get(stat("Health")).getMax();
            server.println(attacker.getUsername() + " hit " + target + " with " + fmt(amount) + " " + causeName
                + ": " + fmt(damage.getAmount()) + " damage dealt, Health " + fmt(left) + "/" + fmt(max));
            if (left > 0f) return;
            if (victim == null) {
                world.removeMob(target);
                server.println(target + " died.");
            } else {
                respawn(target, targetRef, store);
            }
        });
    }

    /** Death: every effect ends, Health is full again. */
    private void respawn(String name, Ref<EntityStore> ref, Store<EntityStore> store) {
        store.getComponent(ref, EffectControllerComponent.getComponentType()).clearEffects();
        store.getComponent(ref, EntityStatMap.getComponentType()).get(stat("Health")).fill();
        server.println(name + " died and respawned.");
    }

    /** The client sends its preferences with all armor shown; the server keeps what passes the adapters. */
    private void prefs(PlayerRef pr, Ref<EntityStore> ref, Store<EntityStore> store) {
        SyncPlayerPreferences p = new SyncPlayerPreferences();
        if (!PacketAdapters.passInbound(pr.getPacketHandler(), p)) {
            server.println(pr.getUsername() + "'s preferences were dropped.");
            return;
        }
        world.executeAndWait(() -> {
            PlayerSettings ps = store.getComponent(ref, PlayerSettings.getComponentType());
            store.putComponent(ref, PlayerSettings.getComponentType(),
                ps.withHideFlags(p.hideHelmet, p.hideCuirass, p.hideGauntlets, p.hidePants));
        });
        server.println(pr.getUsername() + "'s preferences stored: " + flags(p.hideHelmet, p.hideCuirass, p.hideGauntlets, p.hidePants));
    }

    private void status(String name, Ref<EntityStore> ref, Store<EntityStore> store) {
        EffectControllerComponent fx = store.getComponent(ref, EffectControllerComponent.getComponentType());
        List<String> effects = new ArrayList<>();
        for (int i : fx.getActiveEffectIndexes()) effects.add(EntityEffect.getAssetMap().getAsset(i).getId());
        PlayerSettings ps = store.getComponent(ref, PlayerSettings.getComponentType());
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        server.println(name + " status: model " + (fx.getModel() == null ? "Player" : fx.getModel())
            + " | effects " + effects
            + " | " + flags(ps.hideHelmet(), ps.hideCuirass(), ps.hideGauntlets(), ps.hidePants())
            + " | max Health " + fmt(stats.get(stat("Health")).getMax())
            + " Stamina " + fmt(stats.get(stat("Stamina")).getMax())
            + " Mana " + fmt(stats.get(stat("Mana")).getMax())
            + " | baseSpeed " + fmt(store.getComponent(ref, MovementManager.getComponentType()).getSettings().baseSpeed));
    }

    private static String flags(boolean helmet, boolean cuirass, boolean gauntlets, boolean pants) {
        return "hide helmet=" + helmet + " cuirass=" + cuirass + " gauntlets=" + gauntlets + " pants=" + pants;
    }

    private static int stat(String id) { return EntityStatType.getAssetMap().getIndex(id); }

    private static String fmt(float v) { return String.format(Locale.US, "%.2f", v); }
}
