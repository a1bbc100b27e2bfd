/*
 * Runs Grande in real Robocode battles and checks what those battles leave behind. The setup
 * builds a fresh Robocode home and copies the compiled cyvotia classes and the sample robots into
 * it. It then runs four battles in a fixed order, each recorded by its own Battle listener. Every
 * battle writes into one shared data directory, so the order matters: the second battle loads the
 * memory the first one saved, and the third meets the file that was overwritten just before it.
 * Each Battle copies the stats files as soon as its run ends, because the next battle rewrites
 * them.
 */
package cyvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * Real battles in Robocode: a fresh home whose robots/ holds the built cyvotia classes and the
 * samples jar, then Grande against sample.Fire three times (the third over a corrupt memory file)
 * and once for one round against sample.SittingDuck.
 */
class GrandeBattleTest {
    /**
     * The name is compared with equals against snapshot names and result leaders, and is also used
     * to pick the robot from the repository, so it must match the engine's name exactly, asterisk
     * included.
     */
    static final String GRANDE = "cyvotia.Grande*";

    /**
     * Static, so JUnit makes one directory for the whole class: all four battles and every test
     * share the same home.
     */
    @TempDir
    static Path home;
    static RobocodeEngine engine;
    /**
     * Grande's data directory inside the copied robots tree; since the home is never recreated,
     * files in it carry over from battle to battle.
     */
    static Path data;

    /** What one battle left: results, Grande's console, radar bookkeeping and data files. */
    static final class Battle extends BattleAdaptor {
        /**
         * Left null until the battle completes; grande() reads it.
         */
        BattleResults[] results;
        final StringBuilder console = new StringBuilder();
        /**
         * turns counts only the turns with the enemy alive, and radarOnEnemy counts those of them
         * where the radar heading was within 0.3 rad of the enemy.
         */
        int turns, radarOnEnemy;
        String gunStats, moveStats;

        @Override
        public void onBattleCompleted(BattleCompletedEvent event) {
            results = event.getSortedResults();
        }

        @Override
        public void onTurnEnded(TurnEndedEvent event) {
            IRobotSnapshot[] robots = event.getTurnSnapshot().getRobots();
            // This assumes exactly two robots and picks Grande by name, so the order of the
            // snapshots does not matter.
            IRobotSnapshot me = robots[0].getName().equals(GRANDE) ? robots[0] : robots[1];
            IRobotSnapshot enemy = me == robots[0] ? robots[1] : robots[0];
            // Output is collected before the dead-enemy check, so the console holds every turn of
            // the battle.
            console.append(me.getOutputStreamSnapshot());
            if (enemy.getState() == RobotState.DEAD) return;
            // Turns the enemy lives through: the radar points at it after the first sweep.
            double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
            turns++;
            // normalRelativeAngle wraps the difference into [-pi, pi), so a radar at 6.2 rad
            // against a bearing of 0.05 still counts as near; 0.3 rad is about 17 degrees.
            if (Math.abs(robocode.util.Utils.normalRelativeAngle(me.getRadarHeading() - bearing)) < 0.3) {
                radarOnEnemy++;
            }
        }

        /**
         * Finds Grande among the sorted results; a missing entry throws an AssertionError, so the
         * test fails with a message.
         */
        BattleResults grande() {
            for (BattleResults r : results) {
                if (r.getTeamLeaderName().equals(GRANDE)) return r;
            }
            throw new AssertionError("no result for " + GRANDE);
        }
    }

    static Battle first, second, corrupt, brief;

    @BeforeAll
    static void fight() throws IOException, URISyntaxException {
        Path robots = Files.createDirectories(home.resolve("robots"));
        // Relative to the working directory, so the robot must already be compiled into
        // target/classes.
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("cyvotia"))) {
            // Files.walk visits each directory before its entries, so a directory is created
            // before any file is copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                // Relativizing against target/classes keeps the cyvotia/... package path under
                // robots/.
                Path to = robots.resolve(classes.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The sample robots come from wherever sample.Fire was loaded on the test classpath.
        Path samples = Paths.get(sample.Fire.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // No replace option is needed, because the temporary home starts empty.
        Files.copy(samples, robots.resolve(samples.getFileName()));
        // A generous per-turn budget, so a slow or busy machine never makes Grande skip turns.
        Files.createDirectories(home.resolve("config"));
        Files.write(home.resolve("config/robocode.properties"), "robocode.cpu.constant=20000000\n".getBytes());
        // Writing the corrupt file below relies on the earlier battles having created this
        // directory.
        data = robots.resolve("cyvotia/Grande.data");

        RobocodeEngine.setLogMessagesEnabled(false);
        engine = new RobocodeEngine(home.toFile());
        // Five rounds against a robot with no saved memory, so this run has to save one.
        first = battle("sample.Fire", 5);
        // This run should load what the first one saved.
        second = battle("sample.Fire", 3);
        // Overwrites the saved memory, so the next battle must reject it and still win.
        Files.write(data.resolve("mem_sample.Fire.bin"), "not a memory file".getBytes());
        corrupt = battle("sample.Fire", 2);
        // One round only: the memory test expects nothing to be saved from it.
        brief = battle("sample.SittingDuck", 1);
    }

    /**
     * Each battle gets its own listener, removed afterwards so later battles do not add to it.
     * runBattle is passed true, which makes it wait until the battle ends, so the stats files read
     * afterwards are final.
     */
    static Battle battle(String opponent, int rounds) throws IOException {
        Battle b = new Battle();
        engine.addBattleListener(b);
        // The battle is on an 800 by 600 field, and the robots are picked by a comma-separated
        // list of names.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository(GRANDE + "," + opponent)), true);
        engine.removeBattleListener(b);
        // trim removes trailing whitespace, so whole-string regex matches on the stats work.
        b.gunStats = new String(Files.readAllBytes(data.resolve("gunstats.txt"))).trim();
        b.moveStats = new String(Files.readAllBytes(data.resolve("movestats.txt"))).trim();
        return b;
    }

    @AfterAll
    static void close() {
        engine.close();
    }

    static int stat(String stats, String key) {
        // \b stops a key from matching inside a longer key: "shots" cannot match in "enemy_shots"
        // or "shieldshots", because '_' and 'd' are word characters. The first match is returned.
        Matcher m = Pattern.compile("\\b" + key + "=(-?\\d+)").matcher(stats);
        assertTrue(m.find(), key + " missing in " + stats);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void fightsEveryRoundWithTheRadarLockedAndWins() {
        // Rank over all five rounds together.
        assertEquals(1, first.grande().getRank());
        assertTrue(first.grande().getFirsts() >= 3, "firsts " + first.grande().getFirsts());
        // The radar must be on the enemy for more than 90% of the turns the enemy is alive.
        assertTrue(first.radarOnEnemy > 0.9 * first.turns, first.radarOnEnemy + " of " + first.turns);
        // One summary a round after the first; the real-wave count grows since the gun is kept.
        Matcher m = Pattern.compile("\\[gun\\] round (\\d) \\| real waves (\\d+)").matcher(first.console);
        List<Integer> waves = new ArrayList<>();
        for (int round = 1; m.find(); round++) {
            // The summaries must appear in order, with no round skipped or repeated.
            assertEquals(round, Integer.parseInt(m.group(1)));
            waves.add(Integer.parseInt(m.group(2)));
        }
        assertEquals(4, waves.size(), first.console.toString());
        // Compares the last summary with the first, not each step.
        assertTrue(waves.get(3) > waves.get(0), waves.toString());
    }

    @Test
    void aimsFiresAndHits() {
        assertTrue(first.grande().getBulletDamage() > 0);
        assertTrue(stat(first.gunStats, "shots") > 0, first.gunStats);
        assertTrue(stat(first.gunStats, "hits") > 0, first.gunStats);
        // A gun that threw an exception counts in gun_crashes; none may appear in a real battle.
        assertEquals(0, stat(first.gunStats, "gun_crashes"), first.gunStats);
    }

    @Test
    void savesAndLoadsTheOpponentsMemoryAndRefusesACorruptOne() throws IOException {
        // The first battle starts with no memory file for sample.Fire.
        assertEquals(0, stat(first.gunStats, "mem_loaded"));
        assertTrue(stat(first.gunStats, "mem_saved") > 0, first.gunStats);
        assertTrue(stat(second.gunStats, "mem_loaded") > 0, second.gunStats);
        assertEquals(0, stat(corrupt.gunStats, "mem_loaded"), corrupt.gunStats);
        assertEquals(1, corrupt.grande().getRank());
        // The encoded memory starts with a 16-byte header, so a larger file holds more than a
        // header.
        assertTrue(Files.size(data.resolve("mem_sample.Fire.bin")) > 16);
        // A battle too short to save leaves no empty file that would count against the cap.
        assertEquals(0, stat(brief.gunStats, "mem_saved"), brief.gunStats);
        assertFalse(Files.exists(data.resolve("mem_sample.SittingDuck.bin")));
    }

    @Test
    void seesTheEnemyShotsWithoutAMovementError() {
        // The first number in movestats is the count of enemy shots seen, as the field list in
        // writesTheStatsFilesInTheirOrder shows.
        int shotsSeen = Integer.parseInt(first.moveStats.split(" ")[0]);
        assertTrue(shotsSeen > 0, first.moveStats);
        // (?s) lets '.' match line breaks, since the console spans many lines.
        assertTrue(first.console.toString().matches("(?s).*Round \\d start\\. So far: Enemy hit rate .*"),
                first.console.toString());
        assertFalse(first.console.toString().contains("MOVEMENT ERROR"), first.console.toString());
    }

    @Test
    void writesTheStatsFilesInTheirOrder() {
        // The match covers the whole string, so it fixes the order of the keys and allows only
        // non-negative integers as values.
        assertTrue(first.gunStats.matches("shots=\\d+ hits=\\d+ switches=\\d+ sel_Circular=\\d+ sel_Linear=\\d+"
                + " sel_HeadOn=\\d+ sel_KNN=\\d+ sel_AntiSurfer=\\d+ shotdown=\\d+ shieldshots=\\d+ shots_late=\\d+"
                + " hits_late=\\d+ mem_loaded=\\d+ mem_saved=\\d+ enemy_shots=\\d+ enemy_hits=\\d+"
                + " enemy_power_x100=\\d+ our_power_x100=\\d+ avg_distance=\\d+ gun_crashes=\\d+"), first.gunStats);
        // shotsSeen hitsTaken clashes shadowHits clashesInShadow meanUs maxUs over1500us
        assertTrue(first.moveStats.matches("\\d+( \\d+){7}"), first.moveStats);
        assertTrue(first.console.toString().contains("[gun] round 1 | real waves"), first.console.toString());
    }
}
