/*
 * Each test starts a fresh server, drives it with console lines such as 'join', 'op' and '<name>
 * /grace ...', and checks the chat lines it prints. The tests cover config defaults, the OP-only
 * admin subcommands and their error answers, and what survives a restart. s.await only looks past
 * the last matched line, so the awaits must follow the order the server prints in. Two tests stop
 * the server and build a new StandIn on the same folder to check what was kept on disk.
 */
package de.fenmenex.races;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.Console;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Loading, config and the /grace commands (J1, J8, J9, J11-J15, J20). */
class AdminCommandsTest extends StandInTest {
    @Test
    void configHasDefaultsAndADeletedRaceComesBackWhileEditsStay() throws Exception {
        // config() reads config.json from disk, so this is the file the first start wrote with its
        // defaults.
        JsonObject cfg = s.config();
        assertEquals(16, cfg.getAsJsonObject("races").size());
        assertEquals(50, cfg.getAsJsonObject("leveling").get("levelCap").getAsInt());
        cfg.getAsJsonObject("races").remove("Werewolf");
        cfg.getAsJsonObject("races").getAsJsonObject("Trork").getAsJsonObject("stats").addProperty("hpMultiplier", 2.0);
        // The server stops before the file is written, so the next start on the same folder reads
        // the edited file; the new StandIn replaces s, so the @AfterEach stop shuts down the
        // second server.
        s.close();
        Files.writeString(s.dataDir().resolve("config.json"), cfg.toString());
        s = new StandIn(dir);
        JsonObject again = s.config();
        // The deleted race is expected back from the defaults, while the changed Trork multiplier
        // survives.
        assertTrue(again.getAsJsonObject("races").has("Werewolf"));
        assertEquals(2.0, again.getAsJsonObject("races").getAsJsonObject("Trork")
            .getAsJsonObject("stats").get("hpMultiplier").getAsDouble());
    }

    @Test
    void adminCommandsRefuseNonOps() {
        s.run("join Nia", "join Olaf");
        // A non-OP sends each admin subcommand, and each must answer 'OP only.' before the next
        // one is tried, because await consumes lines in order.
        for (String cmd : new String[] {"set Olaf Trork -", "reload", "cooldownReset Olaf", "addxp Olaf 10", "setlevel Olaf 5"}) {
            s.run("Nia /grace " + cmd);
            s.await("[Nia] OP only.");
        }
        // info is open to everyone; Nia has no race, so it answers with the no-race line instead
        // of a refusal.
        s.run("Nia /grace info");
        s.await("[Nia] You have not chosen a race yet.");
    }

    @Test
    void setMatchesVariantsAndAnswersMistakes() {
        s.run("join Ada", "op Ada");
        s.run("Ada /grace set Ada Elf -");
        s.await("[Ada] Unknown race: Elf");
        s.run("Ada /grace set Ada Trork Trork_Wizard");
        s.await("[Ada] Unknown variant 'Trork_Wizard' for race Trork");
        // A name that matches no online player gets its own error.
        s.run("Ada /grace set Ghost Trork -");
        s.await("[Ada] Player not found or offline: Ghost");
        // The command passes only with three arguments; when the variant is left out, the usage
        // line comes back.
        s.run("Ada /grace set Ada Trork");
        s.await("[Ada] Usage: /grace set <player> <race> <variant>");
        // Player, race and variant match regardless of case; the answer keeps the player name as
        // typed (ada) but gives the variant in its configured spelling.
        s.run("Ada /grace set ada Trork trork_WARRIOR");
        s.await("[Ada] Set ada to Trork (Trork_Warrior)");
        s.run("Ada /grace info");
        // A fresh pick starts the 7-day cooldown at level 1, with 100 XP to the next level and 10
        // points; the second line shows the Trork factors.
        s.await("[Ada] Race: Trork  Variant: Trork_Warrior  |  Change in: 7 day(s)  |  Level: 1 (0/100 xp)  |  10 unspent points");
        s.await("[Ada] HP x1.30   DMG x1.20   DEF x0.85   SPD x0.90   STA x0.95   Mana +0");
        // During the cooldown, /grace on its own only reports the days left.
        s.run("Ada /grace");
        s.await("[Ada] You can change your race in 7 day(s).");
    }

    @Test
    void reloadTakesNewCooldownDays() throws Exception {
        s.run("join Ben", "op Ben", "Ben /grace set Ben Goblin -");
        // editConfig waits for the reload answer, so the new cooldownDays is live before /grace
        // runs.
        assertEquals("[Ben] FenmenexRaces config reloaded. 16 races defined. Online players re-applied.",
            s.editConfig("Ben", c -> c.addProperty("cooldownDays", 3)));
        s.run("Ben /grace");
        s.await("[Ben] You can change your race in 3 day(s).");
    }

    @Test
    void cooldownResetPromptsOnNextJoin() {
        // The reset needs the player online, as the Nobody case shows; it takes effect on the next
        // join as a dismissable race list, and info shows 'now'.
        s.run("join Cal", "op Cal", "Cal /grace set Cal Zombie -", "Cal /grace cooldownReset Cal");
        s.await("[Cal] Cooldown reset for Cal.");
        s.run("Cal /grace cooldownReset Nobody");
        s.await("[Cal] Player not online: Nobody");
        s.run("leave Cal", "join Cal");
        s.await("[Cal] page RaceMainPage opened (CanDismiss)");
        s.run("Cal /grace info");
        s.await("Change in: now");
    }

    @Test
    void addxpRollsLevelsOverAndChecksTheAmount() {
        s.run("join Dan", "op Dan");
        s.run("Dan /grace addxp Dan lots");
        s.await("[Dan] Amount must be a whole number.");
        s.run("Dan /grace addxp Dan 0");
        s.await("[Dan] Amount must be positive.");
        // Trace from level 1: 100 XP reaches level 2, and 283 more (383 in all) reaches level 3,
        // leaving 17 of the 520 needed next. Points are 10 at level 1 plus 4 per level, which
        // gives 18.
        s.run("Dan /grace addxp Dan 400");
        s.await("[Dan] Gave 400 XP to Dan.");
        s.await("[Dan] Level up!  You are now level 3   (+8 skill points)");
        // Without a race, info only gives the no-race line, so a race is set first to see the
        // level line.
        s.run("Dan /grace set Dan Human -", "Dan /grace info");
        s.await("Level: 3 (17/520 xp)  |  18 unspent points");
    }

    @Test
    void setlevelClampsAndRecomputesPoints() {
        s.run("join Eve", "op Eve");
        // Levels clamp into 1..50; level 50 gives 10 + 49 × 4 = 206 points, and level 1 gives the
        // base 10.
        s.run("Eve /grace setlevel Eve 99");
        s.await("[Eve] Set Eve to level 50 (206 unspent points).");
        s.run("Eve /grace setlevel Eve -3");
        s.await("[Eve] Set Eve to level 1 (10 unspent points).");
        s.run("Eve /grace setlevel Eve ten");
        s.await("[Eve] Level must be a whole number.");
    }

    @Test
    void shutdownSavesAndARestartKeepsRaceAndLevel() throws Exception {
        // 150 XP reaches level 2 with 50 left over, which must come back after the restart as
        // 50/283.
        s.run("join Fay", "op Fay", "Fay /grace set Fay Feran Feran_Cub", "Fay /grace addxp Fay 150");
        s.await("Level up!");
        s.close();
        // After close() sends stop, the per-player record at data/<uuid>.json is expected to hold
        // the chosen variant.
        Path file = s.dataDir().resolve("data/" + Console.uuidOf("Fay") + ".json");
        String saved = Files.readString(file);
        assertTrue(saved.contains("\"variant\": \"Feran_Cub\""), saved);
        // A record that fails to read once is kept, not overwritten by a blank one.
        Files.writeString(file, saved.substring(0, 40));
        // The truncated record makes Fay join as raceless, so the list that can't be closed opens.
        // Waiting 2.5 s lets the 2 s upkeep run, and the file must still hold the broken 40
        // characters afterwards.
        s = new StandIn(dir);
        s.run("join Fay");
        s.await("[Fay] page RaceMainPage opened (CantClose)");
        Thread.sleep(2500);
        assertEquals(saved.substring(0, 40), Files.readString(file));
        // Once the full file is restored, info shows the saved race and level, so the record is
        // read again rather than replaced by a blank one.
        Files.writeString(file, saved);
        s.run("Fay /grace info");
        s.await("[Fay] Race: Feran  Variant: Feran_Cub  |  Change in: 7 day(s)  |  Level: 2 (50/283 xp)");
    }
}
