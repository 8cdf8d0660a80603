/*
 * Checks what a chosen race does in the world: the player model and morph effect, hidden armor
 * slots, max stats, base speed, and how damage, defense and element factors combine in hits. The
 * results come from console commands ('status', 'hit', 'spawn', 'respawn', 'prefs'). Races are
 * applied a moment after a command, so awaitStatus polls status instead of reading it once.
 * Several tests edit config.json through editConfig, which reloads it and waits for the answer
 * before the next step.
 */
package de.fenmenex.races;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.Console;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.fail;

/** Morph, stats, speed and combat (J7, J12, J16-J19). */
class MorphCombatTest extends StandInTest {
    /**
     * Returns the race's stats object inside the config tree, so any edit to it lands in the
     * JsonObject that editConfig writes back.
     */
    private static JsonObject race(JsonObject cfg, String race) {
        return cfg.getAsJsonObject("races").getAsJsonObject(race).getAsJsonObject("stats");
    }

    /** Asks for NAME's status until it contains the fragment (the world applies races a moment later). */
    private void awaitStatus(String name, String fragment) throws InterruptedException {
        // Up to 50 tries, 100 ms apart, plus the time each await takes. Every try consumes its
        // status line, so the next try reads a newer one.
        for (int i = 0; i < 50; i++) {
            s.run(name + " status");
            if (s.await(name + " status:").contains(fragment)) return;
            Thread.sleep(100);
        }
        fail(name + "'s status never showed " + fragment);
    }

    @Test
    void raceMorphsHidesArmorAndScalesStatsAndSpeed() throws Exception {
        s.run("join Quinn", "op Quinn", "Quinn /grace set Quinn Kweebec -");
        // Kweebec defaults against Human's 100 HP, 10 stamina, 10 mana and 5.50 speed: 85 is
        // ×0.85, 11 is ×1.1, 6.05 is 5.50 × 1.1, and 30 mana is +20.
        awaitStatus("Quinn", "model Kweebec_Sproutling | effects [GR_Morph_Kweebec_Sproutling] | hide helmet=true "
            + "cuirass=true gauntlets=true pants=true | max Health 85.00 Stamina 11.00 Mana 30.00 | baseSpeed 6.05");
        // Changing only the variant swaps both the model and the morph effect.
        s.run("Quinn /grace set Quinn Kweebec Kweebec_Seedling");
        awaitStatus("Quinn", "model Kweebec_Seedling | effects [GR_Morph_Kweebec_Seedling] |");
        // Human drops the morph, restores the Player model and visible armor, and resets the base
        // values.
        s.run("Quinn /grace set Quinn Human -");
        awaitStatus("Quinn", "model Player | effects [] | hide helmet=false cuirass=false gauntlets=false pants=false"
            + " | max Health 100.00 Stamina 10.00 Mana 10.00 | baseSpeed 5.50");
    }

    @Test
    void reloadRepatchesResistancesAndReappliesOnlinePlayers() throws Exception {
        s.run("join Rex", "join Sam", "op Rex", "Rex /grace set Sam Skeleton -", "Rex /grace set Rex Human -");
        // Rex is Human, so his hits carry no race factor of his own; Sam's Skeleton default shows
        // 90 HP before the edit.
        awaitStatus("Sam", "max Health 90.00");
        s.editConfig("Rex", c -> {
            race(c, "Skeleton").addProperty("hpMultiplier", 0.5);
            race(c, "Skeleton").getAsJsonObject("resistances").addProperty("fire", 2.0);
        });
        // The reload re-applies the online players without a rejoin: the 0.5 factor gives 50 HP,
        // and the 2.0 fire factor turns Rex's 10 Fire into 20.
        awaitStatus("Sam", "max Health 50.00");
        s.run("Rex hit Sam 10 Fire");
        s.await("Rex hit Sam with 10.00 Fire: 20.00 damage dealt");
    }

    @Test
    void damageDefenseAndElementFactorsApplyInCombat() throws Exception {
        // 'spawn rat 40' makes a mob with 40 health to hit.
        s.run("join Tia", "join Uma", "op Tia", "Tia /grace set Tia Werewolf -", "Tia /grace set Uma Skeleton -", "spawn rat 40");
        awaitStatus("Uma", "model Skeleton");
        s.run("Tia hit rat 10");
        // Werewolf deals ×1.3 to a raceless mob: 10 becomes 13, leaving 27 of 40.
        s.await("Tia hit rat with 10.00 Physical: 13.00 damage dealt, Health 27.00/40.00");
        s.run("Tia hit Uma 10 Fire", "Tia hit Uma 10 Poison", "Tia hit Uma 10 Ice");
        // Each element hit is 13 times Skeleton's factor for that element: Fire 13 × 1.3 = 16.90,
        // Poison 13 × 0.3 = 3.90, Ice 13 × 0.5 = 6.50.
        s.await("16.90 damage dealt");
        s.await("3.90 damage dealt");
        s.await("6.50 damage dealt");
        s.run("Tia /grace set Uma Trork -", "Uma hit Tia 10");
        // Trork's DMG ×1.20 gives 12, and the Werewolf's taken factor of 0.9 makes it 10.80.
        s.await("Uma hit Tia with 10.00 Physical: 10.80 damage dealt");
        s.run("Tia hit Uma 10");
        // In the other direction, 13 × Trork's DEF 0.85 = 11.05, so DEF multiplies the damage
        // taken.
        s.await("Tia hit Uma with 10.00 Physical: 11.05 damage dealt");
    }

    @Test
    void wardingCutsOnlyElementsAndDefenseHasAFloor() throws Exception {
        s.run("join Val", "join Wes", "op Val", "Val /grace set Val Human -", "Val /grace set Wes Human -");
        // Warding is set to 50% per point and defense to 100% per point with a 100% cap, so a
        // single point in each shows a clear effect.
        s.editConfig("Val", c -> {
            JsonObject sc = c.getAsJsonObject("leveling").getAsJsonObject("skillScaling");
            sc.addProperty("wardingResistPerPoint", 0.5);
            sc.addProperty("defenseReducPerPoint", 1.0);
            sc.addProperty("defenseReducCap", 1.0);
        });
        // #RaceGrid[7] is the warding card here; one point halves the three elements.
        s.run("Wes /grace progress", "Wes click #RaceGrid[7] #ChooseBtnSlot[0]");
        s.await("Points: 1  (cap 164)     -50% Fire/Ice/Poison");
        // Fire is halved to 5.00, while Physical keeps its full 10.00.
        s.run("Val hit Wes 10 Fire", "Val hit Wes 10 Physical");
        s.await("5.00 damage dealt");
        s.await("10.00 damage dealt");
        // #RaceGrid[3] takes a defense point, which at the raised values reads as 100% less damage
        // taken.
        s.run("Wes click #RaceGrid[3] #ChooseBtnSlot[0]");
        s.await("-100% Dmg taken");
        // Even at -100%, the hit of 20 still deals 1.00 rather than 0.
        s.run("Val hit Wes 20");
        s.await("Val hit Wes with 20.00 Physical: 1.00 damage dealt");
    }

    @Test
    void killingAMobGivesCappedXpAndKillingAPlayerNone() throws Exception {
        // The boar has 100 health and Human deals the full 100, so one hit kills it.
        s.run("join Xan", "join Yoa", "op Xan", "Xan /grace set Xan Human -", "spawn boar 100", "Xan hit boar 100");
        s.await("boar died.");
        // The boar gave 205 XP in all: 100 for level 2 plus 105 of the next 283.
        s.await("[Xan] Level up!  You are now level 2   (+4 skill points)");
        s.run("Xan /grace info");
        s.await("Level: 2 (105/283 xp)");
        // With the per-kill cap at 150, the bear adds exactly 150 (105 + 150 = 255), and killing
        // the player Yoa adds nothing.
        s.editConfig("Xan", c -> c.getAsJsonObject("leveling").addProperty("xpPerKillCap", 150));
        s.run("spawn bear 100", "Xan hit bear 100", "Xan hit Yoa 100", "Xan /grace info");
        s.await("bear died.");
        s.await("Yoa died and respawned.");
        s.await("Level: 2 (255/283 xp)");
    }

    @Test
    void morphedPlayersKeepTheirArmorHiddenAgainstClientPreferences() throws Exception {
        s.run("join Zed", "join Abe", "op Zed", "Zed /grace set Zed Ghoul -", "Zed /grace set Abe Human -");
        awaitStatus("Zed", "model Ghoul");
        // prefs prints the armor-hiding preferences stored for each player; the morphed Ghoul must
        // have every slot hidden, and the Human none.
        s.run("Zed prefs", "Abe prefs");
        s.await("Zed's preferences stored: hide helmet=true cuirass=true gauntlets=true pants=true");
        s.await("Abe's preferences stored: hide helmet=false cuirass=false gauntlets=false pants=false");
    }

    @Test
    void upkeepBringsTheMorphBackAfterDeathAndWritesChangedRecords() throws Exception {
        s.run("join Bea", "op Bea", "Bea /grace set Bea Wraith Wraith_Lantern");
        awaitStatus("Bea", "model Wraith_Lantern");
        // Right after respawn the plain Player model is back, so the next check waits for upkeep
        // to restore the morph.
        s.run("Bea respawn", "Bea status");
        s.await("Bea status: model Player | effects []");
        awaitStatus("Bea", "model Wraith_Lantern | effects [GR_Morph_Wraith_Lantern] | hide helmet=true");
        s.run("Bea /grace addxp Bea 42");
        Path file = s.dataDir().resolve("data/" + Console.uuidOf("Bea") + ".json");
        // Polls for up to about 5 s until upkeep has written the new totalXp; the match needs the
        // saved JSON to put a space after the colon.
        for (int i = 0; i < 50 && !Files.readString(file).contains("\"totalXp\": 42"); i++) Thread.sleep(100);
        if (!Files.readString(file).contains("\"totalXp\": 42")) fail(Files.readString(file));
    }
}
