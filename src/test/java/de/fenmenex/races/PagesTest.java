/*
 * Drives the race pages by simulated clicks and checks the UI lines the server prints. 'page X
 * opened (mode)' tells which page shows and whether it can be closed, 'set #Element.Text = ...'
 * gives content, and 'bind element -> {...}' tells what a button will do. Clicks name an element
 * path such as '#RaceGrid[2] #ChooseBtnSlot[0]', so the indexes tie each test to the card order of
 * the default config. Pages are reached the way a player reaches them: first join, /grace, /grace
 * progress, or a click on another page.
 */
package de.fenmenex.races;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The race list, variant, preview and progress pages (J2-J6, J8, J10). */
class PagesTest extends StandInTest {
    @Test
    void firstJoinOpensTheListThatCannotBeClosed() {
        // A first join without a record forces the race list in CantClose mode, with the welcome
        // title.
        s.run("join Gus");
        s.await("[Gus] page RaceMainPage opened (CantClose)");
        s.await("set #PageTitle.Text = Welcome - Choose Your Race");
        // The close attempt is refused, and no race is applied in the meantime.
        s.run("Gus close", "Gus status");
        s.await("[Gus] this page can't be closed");
        s.await("Gus status: model Player | effects []");
    }

    @Test
    void raceListPicksOneVariantRacesAndOpensManyVariantOnes() {
        s.run("join Hal");
        // Trork has several variants, so its card opens the variant page; Werewolf has one, so its
        // card picks directly.
        s.await("bind #RaceGrid[2] #ChooseBtnSlot[0] -> {Action=open, Race=Trork}");
        s.await("bind #RaceGrid[7] #ChooseBtnSlot[0] -> {Action=pick, Race=Werewolf}");
        // Picking sets the race and variant and closes the page.
        s.run("Hal click #RaceGrid[7] #ChooseBtnSlot[0]");
        s.await("[Hal] You are now: Werewolf (Werewolf)");
        s.await("[Hal] page None");
        // After a cooldown reset, /grace opens a dismissable list whose subtitle names the current
        // race and variant; the Stay button keeps them and closes the list.
        s.run("op Hal", "Hal /grace cooldownReset Hal", "Hal /grace");
        s.await("[Hal] page RaceMainPage opened (CanDismiss)");
        s.await("set #SubTitle.Text = You are currently: Werewolf  /  Werewolf.");
        s.run("Hal click #StayBtnSlot[0]");
        s.await("[Hal] You keep your current race.");
        s.await("[Hal] page None");
    }

    @Test
    void variantPageLocksHigherTiersUntilAscended() {
        s.run("join Ida");
        s.await("page RaceMainPage opened");
        // #RaceGrid[2] is Trork, as the binding in the previous test shows; for a player without a
        // race, its variant page also can't be closed.
        s.run("Ida click #RaceGrid[2] #ChooseBtnSlot[0]");
        s.await("[Ida] page RaceVariantPage opened (CantClose)");
        s.await("set #VariantGrid[0] #PreviewBtnSlot[0].TextSpans = Preview (5s)");
        s.await("set #VariantGrid[0] #ChooseBtnSlot[0].TextSpans = Become this");
        s.await("set #VariantGrid[6] #ChooseBtnSlot[0].TextSpans = Locked - Lvl 15");
        // Variant 6 needs level 15 and ascension, so clicking it is refused while variant 1 can
        // still be taken.
        s.run("Ida click #VariantGrid[6] #ChooseBtnSlot[0]");
        s.await("[Ida] That form is locked. Level up and ascend this race to unlock it.");
        s.run("Ida click #VariantGrid[1] #ChooseBtnSlot[0]");
        s.await("[Ida] You are now: Trork (Trork_Warrior)");
        // setlevel alone does not unlock the variant; on the progress page the Stay button becomes
        // the ascend action, and clicking it ascends.
        s.run("op Ida", "Ida /grace setlevel Ida 15", "Ida /grace progress", "Ida click #StayBtnSlot[0]");
        s.await("[Ida] You have ascended to Ascended Trork!");
        s.run("Ida /grace cooldownReset Ida", "Ida /grace");
        s.await("page RaceMainPage opened (CanDismiss)");
        s.run("Ida click #RaceGrid[2] #ChooseBtnSlot[0]");
        // After ascension variant 6 can be chosen, and the next lock, variant 9, names level 35.
        s.await("set #VariantGrid[6] #ChooseBtnSlot[0].TextSpans = Become this");
        s.await("set #VariantGrid[9] #ChooseBtnSlot[0].TextSpans = Locked - Lvl 35");
        // Back returns to the list in the mode it was opened with.
        s.run("Ida click #BackBtnSlot[0]");
        s.await("[Ida] page RaceMainPage opened (CanDismiss)");
    }

    @Test
    void previewShowsTheFormThenReturnsToThePicker() throws InterruptedException {
        s.run("join Jon");
        s.await("page RaceMainPage opened");
        s.run("Jon click #RaceGrid[2] #ChooseBtnSlot[0]");
        s.await("page RaceVariantPage opened");
        // Preview switches to the Inventory page and applies the previewed model and morph for the
        // 5 s shown on the button.
        s.run("Jon click #VariantGrid[3] #PreviewBtnSlot[0]");
        s.await("[Jon] page Inventory");
        s.run("Jon status");
        s.await("Jon status: model Trork_Brawler | effects [GR_Morph_Trork_Brawler]");
        // When the preview ends, the page closes and the variant page comes back; with no race,
        // the model returns to Player.
        s.await("[Jon] page None");
        s.await("[Jon] page RaceVariantPage opened (CantClose)");
        s.run("Jon status");
        s.await("Jon status: model Player | effects []");
        // A player with a race keeps the previewed form for the whole 5 s, past the 2 s upkeep.
        s.run("Jon click #VariantGrid[1] #ChooseBtnSlot[0]");
        s.await("[Jon] page None");
        s.run("op Jon", "Jon /grace cooldownReset Jon", "Jon /grace");
        s.await("[Jon] page RaceMainPage opened (CanDismiss)");
        s.run("Jon click #RaceGrid[2] #ChooseBtnSlot[0]");
        s.await("page RaceVariantPage opened");
        // The second preview runs with Trork_Warrior already chosen.
        s.run("Jon click #VariantGrid[3] #PreviewBtnSlot[0]");
        s.await("[Jon] page Inventory");
        // After 3 s the previewed model must still hold, although upkeep would otherwise restore
        // the race's own morph.
        Thread.sleep(3000);
        s.run("Jon status");
        s.await("Jon status: model Trork_Brawler");
        s.await("[Jon] page None");
    }

    @Test
    void returningJoinReappliesTheRaceAndOffersTheListOnceTheCooldownPassed() {
        // Rejoining after a cooldown reset offers the dismissable list, and the Goblin_Miner model
        // is already back.
        s.run("join Kim", "op Kim", "Kim /grace set Kim Goblin Goblin_Miner", "Kim /grace cooldownReset Kim", "leave Kim", "join Kim");
        s.await("[Kim] page RaceMainPage opened (CanDismiss)");
        s.run("Kim status");
        s.await("Kim status: model Goblin_Miner");
    }

    @Test
    void graceOpensTheListForAPlayerWithoutRace() {
        // A player without a race can open the list at any time through /grace, and its title
        // differs from the first-join welcome.
        s.run("join Lea", "Lea /grace");
        s.await("[Lea] page RaceMainPage opened (CanDismiss)");
        s.await("set #PageTitle.Text = Change Your Race");
    }

    @Test
    void progressPageSpendsRemovesRespecsAndAscends() {
        s.run("join Max", "op Max", "Max /grace set Max Klops -", "Max /grace progress");
        // Header for a fresh level-1 Klops with 10 points; the Stay button shows the next tier and
        // the level it needs.
        s.await("set #SubTitle.Text = Level 1   |   0 / 100 XP   |   Unspent points: 10   |   Race: Klops   Tier: Klops");
        s.await("set #StayBtnSlot[0].TextSpans = Next ascension: Ascended Klops   (Level 15)");
        // #RaceGrid[8] is the reset card; on the other cards ChooseBtnSlot adds a point and
        // PreviewBtnSlot removes one.
        s.await("bind #RaceGrid[8] #ChooseBtnSlot[0] -> {Action=respec}");
        s.run("Max click #RaceGrid[1] #ChooseBtnSlot[0]");
        s.await("set #SubTitle.Text = Level 1   |   0 / 100 XP   |   Unspent points: 9");
        // One point in the HP card costs one unspent point; cap 164 is the limit for that
        // attribute.
        s.await("set #RaceGrid[1] #StatLine.Text = Points: 1  (cap 164)     +1% Max HP");
        s.run("Max click #RaceGrid[2] #PreviewBtnSlot[0]");
        // Removing from a card with no points is refused, and nothing changes.
        s.await("[Max] Cannot remove a point (none allocated, or respec disabled).");
        s.run("Max click #RaceGrid[1] #ChooseBtnSlot[0]");
        s.await("Unspent points: 8");
        s.run("Max click #RaceGrid[1] #PreviewBtnSlot[0]");
        s.await("Unspent points: 9");
        // Respec refunds every allocated point, back to 10.
        s.run("Max click #RaceGrid[8] #ChooseBtnSlot[0]");
        s.await("[Max] Your skill points have been refunded.");
        s.await("Unspent points: 10");
        // At level 15 the button turns into the ascend action, and clicking it updates the tier in
        // the header.
        s.run("Max /grace setlevel Max 15", "Max /grace progress");
        s.await("set #StayBtnSlot[0].TextSpans = >>> ASCEND to Ascended Klops <<<");
        s.run("Max click #StayBtnSlot[0]");
        s.await("[Max] You have ascended to Ascended Klops!");
        s.await("Tier: Ascended Klops");
    }

    @Test
    void allocationStopsAtTheCapAndWhenNoPointsAreLeft() throws Exception {
        s.run("join Ned", "op Ned");
        // Level cap 1 with 2 base points and a 0.5 cap percent leaves each attribute a cap of 1.
        s.editConfig("Ned", c -> {
            JsonObject l = c.getAsJsonObject("leveling");
            l.addProperty("levelCap", 1);
            l.addProperty("baseSkillPoints", 2);
            l.addProperty("allocationCapPercent", 0.5);
        });
        s.run("Ned /grace setlevel Ned 1", "Ned /grace progress", "Ned click #RaceGrid[1] #ChooseBtnSlot[0]");
        s.await("Points: 1  (cap 1)");
        // A second point on the capped card is refused, another card takes the last point, and
        // after that every card refuses.
        s.run("Ned click #RaceGrid[1] #ChooseBtnSlot[0]");
        s.await("[Ned] Cannot add a point there (no points left, or attribute cap reached).");
        s.run("Ned click #RaceGrid[2] #ChooseBtnSlot[0]");
        s.await("Unspent points: 0");
        s.run("Ned click #RaceGrid[3] #ChooseBtnSlot[0]");
        s.await("[Ned] Cannot add a point there (no points left, or attribute cap reached).");
    }

    @Test
    void respecDisabledRefusesRemovalAndHidesTheResetCard() throws Exception {
        s.run("join Oda", "op Oda", "Oda /grace set Oda Human -");
        // With respec off, adding still works, but removing is refused and the page is redrawn.
        s.editConfig("Oda", c -> c.getAsJsonObject("leveling").addProperty("respecEnabled", false));
        s.run("Oda /grace progress", "Oda click #RaceGrid[1] #ChooseBtnSlot[0]");
        s.await("Unspent points: 9");
        s.run("Oda click #RaceGrid[1] #PreviewBtnSlot[0]");
        s.await("[Oda] Cannot remove a point (none allocated, or respec disabled).");
        s.await("page ProgressPage opened");
        // rest() only sees lines already printed after the awaited page line, and none of them may
        // carry the reset card's text.
        assertFalse(s.rest().contains("Reset Skills"));
    }

    @Test
    void ascensionWaitsForRequiredSkillsAndLevelingCanBeOff() throws Exception {
        // Tuluk at level 20 already meets the level for its next tier.
        s.run("join Pia", "op Pia", "Pia /grace set Pia Tuluk -", "Pia /grace setlevel Pia 20");
        s.editConfig("Pia", c -> {
            JsonObject skills = new JsonObject();
            skills.addProperty("power", 1);
            // Adds a requirement of power 1 to the ascension entry at index 1.
            c.getAsJsonObject("races").getAsJsonObject("Tuluk").getAsJsonArray("ascension").get(1)
                .getAsJsonObject().add("requiredSkills", skills);
        });
        s.run("Pia /grace progress");
        // Until the skill is met, the button lists both the level and the skill and is bound to
        // noop.
        s.await("set #StayBtnSlot[0].TextSpans = Next ascension: Ascended Tuluk   (Level 15, power 1)");
        s.await("bind #StayBtnSlot[0] -> {Action=noop}");
        // One point in #RaceGrid[2] meets power 1, so the button becomes the ascend action.
        s.run("Pia click #RaceGrid[2] #ChooseBtnSlot[0]");
        s.await("set #StayBtnSlot[0].TextSpans = >>> ASCEND to Ascended Tuluk <<<");
        // With leveling off, /grace progress only answers with the disabled line.
        s.editConfig("Pia", c -> c.getAsJsonObject("leveling").addProperty("enabled", false));
        s.run("Pia /grace progress");
        s.await("[Pia] Leveling is disabled on this server.");
    }
}
