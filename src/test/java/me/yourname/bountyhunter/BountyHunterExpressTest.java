/*
 * Drives the bounty plugin end to end: each test feeds console lines to a scripted server (joins,
 * chat commands, GUI clicks, deaths, ticks) and checks the printed output, the saved YAML files
 * and the day's log. Before each test a fresh server starts in a new temporary folder with three
 * players, the first holding 100 money and five diamonds. Tests that need no economy or instant
 * expiry call start again in that folder.
 */
package me.yourname.bountyhunter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Drives the plugin through the stand-in server, as players and the console would. */
class BountyHunterExpressTest {
    /**
     * JUnit gives each test a new empty folder, so saved bounties and logs never carry over from
     * one test to another.
     */
    @TempDir File dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    StandInServer server;

    @BeforeEach
    void start() throws Exception { start(true, 24); }

    void start(boolean vault, int hours) throws Exception {
        Path data = Files.createDirectories(dir.toPath().resolve("plugins/BountyHunterExpress"));
        // Only the exact text time-hours: 24 is replaced, so start(true, 0) writes time-hours: 0.
        // This has to happen before start, which enables the plugin.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) { Files.writeString(data.resolve("config.yml"), new String(in.readAllBytes()).replace("time-hours: 24", "time-hours: " + hours)); }
        server = new StandInServer(dir, vault, new PrintStream(out, true));
        server.start();
        // Bob joins from his own address while Alice and Carol share the default one, which the
        // same-address test depends on.
        run("join Alice", "join Bob 10.0.0.2", "join Carol", "money Alice 100", "give Alice DIAMOND 5");
    }

    /**
     * The buffer is cleared first, so the result holds only these lines' output, including tasks
     * the server runs after each line.
     */
    String run(String... lines) { out.reset(); for (String line : lines) server.line(line); return out.toString(); }

    String file(String name) throws Exception { return Files.readString(dir.toPath().resolve("plugins/BountyHunterExpress/" + name)); }

    String log() throws Exception { return file("logs/" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + ".log"); }

    /** Alice puts 5 diamonds and the amount typed on TARGET, and confirms. */
    String bounty(String target, String amount) { return run("chat Alice /bounty set " + target, "click Alice 18", "click Alice 16", "chat Alice " + amount, "click Alice 17"); }

    @Test
    void setOpensRewardGuiWithButtons() {
        // The player's slots are listed after the GUI's, so the diamonds in her first slot showing
        // as 18 means the GUI has 18 slots.
        String s = run("chat Alice /bounty set Bob", "look Alice");
        assertTrue(s.contains("[look] Set Bounty Rewards\n  16: GOLD_INGOT x1 \"Add Money\" [Money: 0.0]\n  17: EMERALD_BLOCK x1 \"Confirm\""), s);
        assertTrue(s.contains("  18: DIAMOND x5"), s);
    }

    @Test
    void typedMoneyIsKeptAndShownWithTheItems() {
        // Raw slot 18 is her first slot, so the click moves the diamonds to the GUI's free slot 0;
        // the chat 25 answers the prompt.
        String s = run("chat Alice /bounty set Bob", "click Alice 18", "click Alice 16", "chat Alice 25", "look Alice");
        assertTrue(s.contains("[Alice] Type the amount of money in chat, or 'cancel'.\n[Alice] Money set to 25.0."), s);
        assertTrue(s.contains("  0: DIAMOND x5\n  16: GOLD_INGOT x1 \"Add Money\" [Money: 25.0]"), s);
        assertFalse(s.contains("<Alice> 25"), s);
    }

    @Test
    void confirmWithdrawsStoresLogsAndBroadcasts() throws Exception {
        assertTrue(bounty("Bob", "25").contains("[broadcast] A bounty was put on Bob!"));
        assertTrue(run("money Alice").contains("Alice: 75.0"));
        String stored = file("bounties.yml");
        for (String part : new String[] {"Bob:", "money: 25.0", "type: DIAMOND", "amount: 5", "creator: ", "timestamp: "}) assertTrue(stored.contains(part), stored);
        assertTrue(log().contains("Bounty CREATED: Alice placed bounty on Bob (Money: $25.0, Items count: 1)"));
    }

    @Test
    void closingWithoutConfirmingGivesItemsBack() throws Exception {
        String s = run("chat Alice /bounty set Bob", "click Alice 18", "close Alice", "look Alice");
        assertTrue(s.endsWith("[Alice] Bounty creation cancelled.\n[look] inventory of Alice\n  0: DIAMOND x5\n"), s);
        assertFalse(file("bounties.yml").contains("Bob"));
        // Reopening the GUI during a money prompt closes the first one, which returns the diamonds
        // before the gold, her slot 1 (raw 19), moves in.
        s = run("give Alice GOLD_INGOT 3", "chat Alice /bounty set Bob", "click Alice 18", "click Alice 16", "chat Alice /bounty set Bob", "click Alice 19", "close Alice", "look Alice");
        assertTrue(s.endsWith("[look] inventory of Alice\n  0: DIAMOND x5\n  1: GOLD_INGOT x3\n"), s);
    }

    @Test
    void openBountiesShowsOneHeadPerTargetAndCancelsClicks() {
        bounty("Bob", "25");
        // A second bounty on Bob with 10 money and no items, so the single head below sums 25 + 10
        // = 35.
        run("chat Alice /bounty set Bob", "click Alice 16", "chat Alice 10", "click Alice 17");
        // Op gives Alice the permission to view bounties; the click on the head must be cancelled
        // so that it stays in slot 0.
        String s = run("op Alice", "chat Alice /openbounties Alice", "click Alice 0", "look Alice");
        assertTrue(s.contains("[look] Bounties\n  0: PLAYER_HEAD x1 \"\u00a7eBob\" [Money: 35.0, - DIAMOND x5] head of Bob\n[look] inventory of Alice\n"), s);
        assertFalse(s.contains("  1: PLAYER_HEAD"), s);
    }

    @Test
    void killPaysTheKillerAndRemovesTheBounties() throws Exception {
        bounty("Bob", "25");
        String s = run("kill Bob Alice", "money Alice", "look Alice");
        // The killer's balance goes 75 + 25 = 100 and the diamonds land in her empty first slot.
        assertTrue(s.contains("[broadcast] Alice claimed the bounty on Bob!\n[money] Alice: 100.0\n[look] inventory of Alice\n  0: DIAMOND x5"), s);
        assertFalse(file("bounties.yml").contains("Bob"));
        assertTrue(log().contains("Bounty CLAIMED: Alice killed Bob (Money: $25.0)"));
        assertFalse(run("kill Bob Alice").contains("claimed"));
        // Bounties typed as bob and BOB both match Bob: the balance goes 100 − 25 − 10 + 35 = 100,
        // so one kill paid both.
        bounty("bob", "25");
        run("chat Alice /bounty set BOB", "click Alice 16", "chat Alice 10", "click Alice 17");
        assertTrue(run("kill Bob Alice", "money Alice").endsWith("claimed the bounty on bob!\n[money] Alice: 100.0\n"));
    }

    void expire() throws Exception {
        start(true, 0);
        bounty("Bob", "25");
        // At 5999 ticks the bounty is still stored; the callers' expiry assertions run after the
        // 6000th tick.
        run("tick 5999");
        assertTrue(file("bounties.yml").contains("Bob"));
        run("tick 1");
    }

    @Test
    void expiredBountiesMoveToTheirCreator() throws Exception {
        expire();
        assertFalse(file("bounties.yml").contains("Bob"));
        String expired = file("expired.yml");
        assertTrue(expired.contains("money: 25.0") && expired.contains("type: DIAMOND"), expired);
        assertTrue(log().contains("Bounty EXPIRED: Bounty on Bob expired."));
    }

    @Test
    void claimExpiredPaysOnceAndKeepsWhatIsLeft() throws Exception {
        expire();
        String s = run("chat Alice /bounty claimexpired", "close Alice", "chat Alice /bounty claimexpired", "look Alice", "money Alice");
        // Splitting yields one piece more than there are matches, so the refund line appears
        // exactly once even though the GUI was opened twice.
        assertEquals(1, s.split("You got back 25.0").length - 1, s);
        assertTrue(s.contains("[look] Expired Rewards\n  0: DIAMOND x5\n") && s.endsWith("[money] Alice: 100.0\n"), s);
        run("click Alice 0", "close Alice");
        assertTrue(file("expired.yml").contains("items: []"));
        bounty("Bob", "0");
        // The new bounty expires during these ticks while the expired-rewards GUI is open; closing
        // the GUI must keep those diamonds in expired.yml.
        run("chat Alice /bounty claimexpired", "tick 6000", "close Alice");
        assertTrue(file("expired.yml").contains("type: DIAMOND"));
    }

    @Test
    void tabCompletion() {
        // A trailing space leaves an empty last word, which matches every choice; set leaves out
        // the player who is typing, and openbounties offers names only to an op.
        assertEquals("[tab] [set, claimexpired]\n[tab] [claimexpired]\n[tab] [Bob, Carol]\n[tab] [Carol]\n[tab] []\n[tab] [Alice, Bob, Carol]\n",
            run("tab Alice /bounty ", "tab Alice /bounty C", "tab Alice /bounty set ", "tab Alice /bounty set c", "tab Alice /openbounties ", "op Alice", "tab Alice /openbounties "));
    }

    @Test
    void commandErrors() {
        // Lines starting with Usage: come from the plugin. The bare usage for the console's bounty
        // set comes from plugin.yml and is sent because the command returned false.
        assertEquals("[Alice] You cannot put a bounty on yourself.\n[Alice] Player not found.\n[Alice] Usage: /bounty set <player> or /bounty claimexpired\n"
            + "[Alice] Usage: /bounty set <player> or /bounty claimexpired\n[console] /bounty set <player> or /bounty claimexpired\n"
            + "[Bob] You do not have permission.\n[console] Player not found.\n[console] Usage: /openbounties <player>\n",
            run("chat Alice /bounty set alice", "chat Alice /bounty set a.b", "chat Alice /bounty", "chat Alice /bounty set", "bounty set Bob",
                "chat Bob /openbounties Alice", "openbounties Zed", "openbounties"));
    }

    @Test
    void moneyPromptRefusesBadInputAndCancelReopens() {
        String s = run("chat Alice /bounty set Bob", "click Alice 16", "chat Alice 10", "click Alice 16", "chat Alice abc", "click Alice 16", "chat Alice -5",
            "click Alice 16", "chat Alice cancel", "look Alice");
        assertEquals(2, s.split("Invalid amount.").length - 1, s);
        assertTrue(s.contains("[Alice] Bounty creation cancelled.\n[look] Set Bounty Rewards\n  16: GOLD_INGOT x1 \"Add Money\" [Money: 10.0]"), s);
    }

    @Test
    void notEnoughMoneyKeepsTheGuiOpenAndStoresNothing() throws Exception {
        String s = bounty("Bob", "500") + run("look Alice", "money Alice");
        // 500 is more than the 100 balance, so the GUI stays open with the diamonds still in it.
        assertTrue(s.contains("[Alice] You do not have enough money.\n[look] Set Bounty Rewards\n  0: DIAMOND x5"), s);
        assertTrue(s.endsWith("[money] Alice: 100.0\n") && !file("bounties.yml").contains("Bob"), s);
    }

    @Test
    void emptyConfirmIsToldOnce() {
        assertEquals("[Alice] Bounty creation cancelled.\n", run("chat Alice /bounty set Bob", "click Alice 17"));
    }

    @Test
    void sameAddressKillIsLoggedAndItemsThatDoNotFitAreDropped() throws Exception {
        bounty("Carol", "0");
        // The test server never merges stacks, so these 36 single diamonds fill every slot and the
        // 5 won diamonds are dropped.
        for (int i = 0; i < 36; i++) run("give Alice DIAMOND");
        assertTrue(run("kill Carol Alice").contains("[drop] DIAMOND x5 at the feet of Alice\n[broadcast] Alice claimed the bounty on Carol!"));
        assertTrue(file("logs/cheaters.log").contains("SUSPECTED BYPASS (SAME IP): Alice killed Carol and claimed their bounty. (IP: 127.0.0.1)"));
    }

    @Test
    void deathWithoutKillerPaysNothing() throws Exception {
        bounty("Bob", "25");
        // With no killer nothing is broadcast or paid, and the bounty stays.
        assertEquals("[money] Alice: 75.0\n", run("kill Bob", "money Alice"));
        assertTrue(file("bounties.yml").contains("Bob"));
    }

    @Test
    void withoutVaultMoneyIsSkipped() throws Exception {
        start(false, 24);
        bounty("Bob", "25");
        // Without Vault the typed 25 is neither taken nor paid: the balance stays 100 and the log
        // shows $0.0.
        assertTrue(run("kill Bob Alice", "money Alice").endsWith("claimed the bounty on Bob!\n[money] Alice: 100.0\n"));
        assertTrue(log().contains("Bounty CLAIMED: Alice killed Bob (Money: $0.0)"));
    }
}
