/*
 * Builds every non-graphical resource in the fixed order set by fill. Key groups and menu records
 * go straight into P. Texts and sounds write "/l" and "/s" and record in C the byte offsets and
 * lengths measured while writing, with sound types going into D. blocks reads tools/words.txt once
 * as a sorted list without duplicates, and that one list and order feed the packed dictionary, the
 * letter points and the rack-word numbers. The rack-word numbers are positions in that same order.
 */
import java.io.*;
import java.util.*;
import javax.sound.sampled.*;

/**
 * The non-graphical part of the resources: key groups, texts ("/l"), sounds ("/s"), the menu
 * screens and items, letter points, default high scores, rack words and the dictionary ("/b0",
 * "/b1", "/b2"). MakeData calls fill after Art.fill; both write into the same D, P and C of "/i".
 */
public class Tables {
    /**
     * Each step writes its own ranges, so none depends on another's results: keys P[0..15]; texts
     * C[0..3] and P[1330..1334]; sounds P[2321..2341], C[4..54] and D[3875..3891]; menus
     * P[2355..2635]; blocks C[89..103].
     */
    public static void fill(byte[] d, short[] p, int[] c, File dir) throws IOException {
        keys(p);
        texts(p, c, dir);
        sounds(d, p, c, dir);
        menus(p);
        blocks(c, dir);
    }

    // ---------------------------------------------------------------------------------------
    // Keys: P[0..15], eight groups of two stored codes. keyPressed stores the MIDP key code + 10
    // (-10..64); a group code 131072 + 2k matches the two codes at P[2k]. Codes as a phone (and
    // MicroEmulator's default device) sends them: game keys UP -1, DOWN -2, LEFT -3, RIGHT -4,
    // FIRE -5, soft keys -6 (left) and -7 (right), CLEAR -8; number keys 48..57.
    // Taps on the soft-key corners come in as stored 72 (left) and 73 (right).
    // The menu lists, dialog choice and text scrolling move on the stored codes 68/69 and the
    // sliders on 70/71 (the taps on the screen's arrows), which also answer to the up, down, left
    // and right groups below; the groups also drive the carousels and focus.

    static final int UP = -1 + 10, DOWN = -2 + 10, LEFT = -3 + 10, RIGHT = -4 + 10, FIRE = -5 + 10;
    static final int SOFT_LEFT = -6 + 10, SOFT_RIGHT = -7 + 10, CLEAR = -8 + 10, NUM = 48 + 10;
    /**
     * Taps are stored as these values directly, not as a key code + 10, which puts them above
     * every stored key code.
     */
    static final int TAP_LEFT = 72, TAP_RIGHT = 73;

    /**
     * Copies the pairs in order, so group k's two codes land at P[2k] and P[2k+1]. For example the
     * up group, code 131072, is P[0] = 9 (UP) and P[1] = 60 (number key 2).
     */
    static void keys(short[] p) {
        int[] groups = {
            UP, NUM + 2,            // 131072 up
            DOWN, NUM + 8,          // 131074 down
            LEFT, NUM + 4,          // 131076 left (steps a carousel)
            RIGHT, NUM + 6,         // 131078 right
            SOFT_RIGHT, CLEAR,      // 131080 in game: pause menu; carousel screens: leave
            FIRE, TAP_LEFT,         // 131082 select / yes ([10] is sent by the intro and row taps)
            SOFT_RIGHT, TAP_RIGHT,  // 131084 back / no
            FIRE, SOFT_LEFT,        // 131086 leave the intro (holds [10], which the intro sends)
        };
        // The short cast keeps every value unchanged, since all codes here lie between 2 (CLEAR)
        // and 73.
        for (int i = 0; i < 16; i++) p[i] = (short) groups[i];
    }

    // ---------------------------------------------------------------------------------------
    // Texts: 204 labels in four groups, written one after another with writeUTF. Group g holds
    // labels P[1330+g] .. P[1331+g]-1 and starts at byte C[g] of "/l". Group 0 is loaded at
    // start and stays; 1 is the intro (dropped after it); 2 is loaded by the first menu and
    // stays; 3 is loaded for a game and dropped after it. The label numbers are fixed by the
    // code, so each group is the range that holds its users' labels.
    // Markup: \n new line; ICON n: inline picture (1..49 frames, 100..105 buttons); COLOUR 2:
    // yellow, COLOUR 0: back; CENTRE/LEFT_ALIGN/RIGHT_ALIGN alignment.

    static final int[] GROUP_START = {0, 131, 134, 174, 204};
    /**
     * Single control characters open the markup. Y and W wrap a heading as yellow text followed by
     * the switch back to the normal colour.
     */
    static final String COLOUR = "\u001b", ICON = "\u0019";
    static final String LEFT_ALIGN = "\u0014", RIGHT_ALIGN = "\u0015", CENTRE = "\u0016";
    static final String Y = COLOUR + "2:", W = COLOUR + "0:";

    /**
     * Builds an inline picture tag: icon(104) gives the ICON character followed by "104:", where
     * the colon ends the number.
     */
    static String icon(int n) {
        return ICON + n + ":";
    }

    /**
     * Returns the labels indexed by label number. Slots never set stay empty rather than null,
     * because writeUTF would fail on null and every number must still be written so that later
     * labels keep their positions in "/l".
     */
    static String[] labels() {
        String[] l = new String[204];
        Arrays.fill(l, "");
        // soft keys (drawn as icons once the frames are loaded), options, waiting
        l[2] = "Yes";
        l[3] = "No";
        // A question built from another label: %1 takes that label, as the intro does with item
        // 9's label 132.
        l[4] = "%1?";
        l[5] = "Select";
        l[6] = "Back";
        l[7] = "OK";
        l[8] = "Exit";
        l[9] = "Resume";
        l[10] = "On";
        l[11] = "Off";
        l[19] = "Loading";
        l[25] = "Please wait...";
        // menu rows and screen titles
        l[12] = "Play";
        l[13] = "High scores";
        l[14] = "Options";
        l[15] = "Help";
        l[16] = "Achievements";
        l[17] = "Statistics";
        l[18] = "About";
        l[20] = "Sound";
        l[21] = "Vibration";
        l[22] = "Volume";
        l[23] = "Letters";
        l[24] = "Reset high scores";
        l[26] = "Reset everything";
        l[27] = "Back to game";
        l[28] = "Main menu";
        l[29] = "Continue";
        l[30] = "New game";
        l[31] = "More games";
        l[32] = "Paused";
        l[33] = "Game mode";
        // game modes 0..4
        l[34] = "Relaxed";
        l[35] = "Timed";
        l[36] = "Sprint";
        l[37] = "Word list";
        l[38] = "Daily puzzle";
        // text screens
        l[39] = Y + "How to play" + W + "\nYou get seven letters. Spell words of two to seven letters with them: "
            + "tap the letters to lay them down, then send the word. Each letter can be used once per word.\n\n"
            + Y + "Points" + W + "\nEvery letter shows its points. Coloured squares double or triple a letter, "
            + "or the whole word.\n\n"
            + Y + "Buttons" + W + "\n" + icon(104) + " shows a hint.\n" + icon(103) + " ends the game early.\n"
            + icon(100) + " opens the menu; your game is kept.\n\n"
            + Y + "Rounds" + W + "\nFind every word hidden in the letters to clear the rack. "
            + "Each game mode has its own help in the pause menu.";
        l[40] = "A word game: seven letters, hundreds of words.\n\nEvery word in the game was picked "
            + "from everyday English.";
        // Labels 41..45 are the per-mode help texts of screens 13..17 for modes 0..4. Label 46 is
        // screen 20's text.
        l[41] = "No clock, no hurry. You play three racks; find as many words as you can in each, then go on "
            + "with " + icon(101) + ".";
        l[42] = "Three racks, each against the clock. Find as many words as you can before the time runs out.";
        l[43] = "One race against the clock. Every word you find scores; keep going as long as the time lasts.";
        l[44] = "Five words are hidden in the rack. Pick a row of the list and find the word that fits it.";
        l[45] = "One puzzle a day, the same all day. Each letter counts once. You can play it once a day, "
            + "so make it count!";
        l[46] = "You have played today's puzzle.\n\nCome back tomorrow for a new one!";
        // name entry and confirmations
        l[49] = "Your name";
        // Each question is asked by an item whose param is 1: label 50 by item 5, 53 by item 7, 52
        // by item 11, 51 by item 13 and 54 by item 29.
        l[50] = "Exit the game?";
        l[51] = "Leave this game? It is saved, so you can continue it later.";
        l[52] = "Reset everything? High scores, statistics and saved games will be lost.";
        l[53] = "Reset all high scores?";
        l[54] = "Start a new game? The saved game will be lost.";
        // high-score row: rank, name, score
        l[55] = LEFT_ALIGN + "%1. %2" + RIGHT_ALIGN + "%3";
        // statistics page 0 (the counter after each label)
        l[56] = "Games played: %1";
        l[57] = "Words found: %1";
        l[58] = "Whole-rack words: %1";
        l[59] = "Hints used: %1";
        l[60] = "Words not accepted: %1";
        l[61] = "Games finished: %1";
        l[62] = "Rounds played: %1";
        l[63] = "Racks cleared: %1";
        // in-game buttons (also inline pictures 100..105 in help texts: 70, 75, 73, 69, 71, 72)
        l[69] = "Give up";
        l[70] = "Menu";
        l[71] = "Hint";
        l[72] = "Hint";
        l[73] = "Finish";
        l[74] = "Next round";
        l[75] = "Next round";
        // in-game panels
        l[82] = "OK";
        l[84] = "Yes";
        l[85] = "No";
        l[86] = "Continue";
        l[87] = "A new reward is waiting in Statistics!";
        l[88] = "%1\nAchievement unlocked:\n%2";
        // achievements 0..19: names (carousel titles) and how to earn them
        String[][] achievements = {
            {"Warm up", "Find 5 words in a row without a wrong one."},
            {"On a roll", "Find 10 words in a row without a wrong one."},
            {"Unstoppable", "Find 20 words in a row without a wrong one."},
            {"Sharp eye", "In Word list, solve five rows in a game without a wrong word."},
            {"Secret", "A secret achievement."},
            {"Never give up", "Try 1000 words that are not accepted."},
            {"Quick start", "Find a seven-letter word in the first five seconds of a game."},
            {"Clean sweep", "Clear a rack in a game without a wrong word."},
            {"Fine five", "Start a game with five perfect words."},
            {"Perfect ten", "Start a game with ten perfect words."},
            {"Perfect twenty", "Start a game with twenty perfect words."},
            {"Word collector", "Find 1000 words in all."},
            {"Word hoarder", "Find 5000 words in all."},
            {"All-rounder", "Finish five games in every game mode."},
            {"Master", "Finish ten games in every game mode."},
            {"Grand master", "Finish thirty games in every game mode."},
            {"Explorer", "Finish a game in every game mode."},
            {"Bonus hunter", "Find more than 10 bonus words."},
            {"Bonus king", "Find more than 20 bonus words."},
            {"Sprinter", "Finish a Sprint game."},
        };
        // Names fill 89..108 and descriptions fill 109..128, so achievement i uses labels 89 + i
        // and 109 + i. Achievement 4, for example, uses 93 and 113.
        for (int i = 0; i < 20; i++) {
            l[89 + i] = achievements[i][0];
            l[109 + i] = achievements[i][1];
        }
        // op 31 opens this address followed by the accepted word
        l[129] = "http://en.wiktionary.org/wiki/Special:Search?search=";

        // group 1: the intro (soft key, and the label of item 9 asked as "%1?")
        l[131] = "Skip";
        l[132] = "Turn on sound";

        // group 2: menu texts
        l[134] = "Thank you for playing!";
        // names[i] goes to label 142 + i, filling 142..151 in array order.
        String[] names = {"ALICE", "BRUNO", "CLARA", "DAVID", "EMMA", "FELIX", "GRETA", "HUGO", "IRIS", "JONAS"};
        for (int i = 0; i < 10; i++) l[142 + i] = names[i];
        l[155] = "Totals";
        l[156] = "Reward";
        l[157] = "Find %1 words in all to unlock this reward.";
        String[] rewards = {
            "Letter picker", "Word finder", "Rack reader", "Vowel juggler", "Spelling star",
            "Word smith", "Word wizard", "Lexicon legend", "Dictionary hero", "Master of words",
        };
        // Reward i (0..9) is label 158 + i and quotes (i + 1) * 100 words, so the last one, label
        // 167, says 1000. Label 157 gets its count through %1.
        for (int i = 0; i < 10; i++) {
            l[158 + i] = "Your new title:\n\n" + Y + rewards[i] + W + "\n\n" + (i + 1) * 100 + " words found!";
        }
        l[168] = "%1\n\n%2";
        // Labels 169..173 summarise modes 0..4 in one line each, in the same order as help texts
        // 41..45.
        l[169] = "No clock: three racks at your own pace.";
        l[170] = "Three racks against the clock.";
        l[171] = "One race against the clock.";
        l[172] = "Find the five hidden words.";
        l[173] = "A new puzzle every day.";

        // group 3: game texts
        l[174] = "Round";
        l[175] = "Time";
        l[176] = "Score";
        l[179] = "Go on to the next round?";
        l[181] = "You found every word! Deal new letters?";
        l[182] = "Puzzle solved! Play on with new letters?";
        l[183] = "That is the last round. End the game?";
        l[198] = "New high score: %1!";
        l[201] = "Give up this game?";
        l[202] = "%1! Look this word up on the web?";
        return l;
    }

    /**
     * Writes every label in number order with writeUTF: a two-byte length, then modified UTF-8. A
     * reader therefore reaches label k of group g by reading labels in turn from offset C[g].
     */
    static void texts(short[] p, int[] c, File dir) throws IOException {
        String[] l = labels();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "l")));
        int g = 0;
        // Before the first label of a group is written, out.size() is that group's start. C[0] is
        // 0 and C[1] is the byte count of labels 0..130. The g < 4 test keeps these writes in
        // C[0..3] and stops reading GROUP_START once all four groups are placed.
        for (int i = 0; i < l.length; i++) {
            while (g < 4 && GROUP_START[g] == i) c[g++] = out.size();
            out.writeUTF(l[i]);
        }
        out.close();
        // P gets all five starts, the last being 204, so group 3 runs from 174 to 203.
        for (g = 0; g < 5; g++) p[1330 + g] = (short) GROUP_START[g];
    }

    // ---------------------------------------------------------------------------------------
    // Sounds 0..16 and "/s". loadSounds reads a group's sounds one after another from the offset
    // of its first sound (C[4 + first]), C[38 + j] bytes each, and passes over a type-0 sound
    // without reading; a type-3 sound becomes a prefetched "audio/x-wav" Player in
    // cachedObjects[P[2325 + j]] (nine slots). The code plays sound 4 (menu music, looped), 15 or
    // 16 (game music, looped), 0 (any button or tile tap) and the effects 5, 6, 8, 10, 12 and 14:
    // each is a silent WAV (8 kHz, 8-bit mono, every sample 128, the format's zero; music 1 s,
    // effects 100 ms), in "/s" in sound order. The other seven are never played: type 0, no bytes.
    // Group 0 (menu) is sound 4 alone; group 1 (game) is 0..16, since sound 0 plays in a game.
    // A game loads group 1 and then releases group 0, which closes and clears sound 4's slot: so
    // sound 4 has slot 8 to itself and a game's nine sounds share slots 0..7, the two game tunes
    // one (a game plays one of them; the later one's Player serves both).

    static final int[] SOUND_SLOT = {0, -1, -1, -1, 8, 1, 2, -1, 3, -1, 4, -1, 5, -1, 6, 7, 7};

    static void sounds(byte[] d, short[] p, int[] c, File dir) throws IOException {
        p[2321] = 1;
        p[2322] = 17;
        p[2323] = 4;
        p[2324] = 0;
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // For each sound: its start in "/s" goes to C[4 + j] before writing, its duration in ms to
        // C[21 + j], and after writing its byte length to C[38 + j]. A sound with no bytes
        // therefore has length 0 and the same offset as the sound after it.
        for (int j = 0; j < 17; j++) {
            boolean music = j == 4 || j == 15 || j == 16;
            // Sounds without a slot get 0 ms and no bytes. The three music sounds 4, 15 and 16 get
            // 1000 ms and the other slotted sounds get 100 ms.
            int ms = SOUND_SLOT[j] < 0 ? 0 : music ? 1000 : 100;
            c[4 + j] = s.size();
            c[21 + j] = ms;
            if (ms > 0) {
                // At 8000 one-byte mono samples per second, a millisecond is 8 bytes: 8000 bytes
                // for music and 800 for an effect.
                byte[] pcm = new byte[ms * 8];
                // (byte) 128 is -128 as a Java byte, the bit pattern that unsigned 8-bit audio
                // reads as 128, its centre level.
                Arrays.fill(pcm, (byte) 128);
                // AudioFormat(8000, 8, 1, false, false) is unsigned 8-bit mono at one byte per
                // frame, so the frame count is pcm.length. AudioSystem.write adds the WAV header,
                // so C[38 + j] counts the header as well as the samples.
                AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
                    new AudioFormat(8000, 8, 1, false, false), pcm.length), AudioFileFormat.Type.WAVE, s);
            }
            c[38 + j] = s.size() - c[4 + j];
            // The 17 types take the last bytes of D, 3875..3891: 3 for each WAV written, 0 for
            // each sound left out.
            d[3875 + j] = (byte) (ms > 0 ? 3 : 0);
            // Sounds without a slot store 0 instead of -1. They are type 0, so they are passed
            // over before any slot would be used.
            p[2325 + j] = (short) Math.max(SOUND_SLOT[j], 0);
        }
        write(new File(dir, "s"), s.toByteArray());
    }

    // ---------------------------------------------------------------------------------------
    // Menus. An item (P[2500 + 4*id]) is: type, param, flag, label.
    //   type 1: push screen <param>; 2/3: the action the code runs for the id (param 1 asks first);
    //   4: toggle saveData[param]; 5: slider on saveData[param] (0 = volume in saveData[2]).
    //   flag 0 selectable, 1 grey, 2 hidden (the code hides 7, 11, 32 in a game, 17 without URL).
    // A screen record (P[2355 + P[2477 + screen]]) is: type, title label, count, entries.
    //   type 0 list (count items, -1 = empty), 5 list that shows values (item 32), 1 text
    //   (count = kind 1: the label in the next short), 2 carousel (19, 21, 22).
    //   The title label is drawn for every screen but 0; 18 takes its title from the mode.

    static final short[][] ITEMS = {
        /*  0 */ {1, 4, 0, 14},    // Options -> screen 4
        /*  1 */ {3, 0, 0, 12},    // Play -> screen 7 (mode select)
        /*  2 */ {3, 0, 0, 15},    // Help -> screen 1
        /*  3 */ {1, 3, 0, 18},    // About -> screen 3
        /*  4 */ {1, 21, 0, 16},   // Achievements -> screen 21
        /*  5 */ {2, 1, 0, 8},     // Exit (asks label 50)
        /*  6 */ {3, 0, 0, 13},    // High scores -> screen 19
        /*  7 */ {2, 1, 0, 24},    // Reset high scores (asks label 53)
        /*  8 */ {5, 0, 0, 22},    // Volume slider
        /*  9 */ {2, 1, 0, 132},   // intro question: turn on sound? (label in group 1)
        /* 10 */ {1, 22, 0, 17},   // Statistics -> screen 22
        /* 11 */ {3, 1, 0, 26},    // Reset everything (asks label 52)
        /* 12 */ {3, 0, 0, 27},    // Back to game (also the back key on the pause menu)
        /* 13 */ {3, 1, 0, 28},    // Main menu: leave the game, saved (asks label 51)
        /* 14 */ {2, 0, 0, 6},     // Back (back key)
        /* 15 */ {2, 0, 0, 2},     // Yes in a question
        /* 16 */ {2, 0, 0, 3},     // No in a question
        /* 17 */ {2, 0, 0, 31},    // More games (the JAD's URL)
        /* 18 */ {3, 0, 0, 34},    // mode 0
        /* 19 */ {3, 0, 0, 35},    // mode 1
        /* 20 */ {3, 0, 0, 36},    // mode 2
        /* 21 */ {3, 0, 0, 37},    // mode 3
        /* 22 */ {3, 0, 0, 38},    // mode 4, daily
        /* 23 */ {4, 0, 0, 20},    // Sound on/off
        /* 24 */ {4, 1, 0, 21},    // Vibration on/off
        /* 25 */ {0, 0, 2, 0},     // unused
        /* 26 */ {0, 0, 2, 0},     // unused
        /* 27 */ {0, 0, 2, 0},     // unused
        /* 28 */ {0, 0, 2, 0},     // unused
        /* 29 */ {3, 1, 0, 30},    // New game (asks label 54; the code sets type and param)
        /* 30 */ {3, 0, 0, 29},    // Continue the saved game
        /* 31 */ {3, 0, 0, 15},    // Help for the mode being played -> screens 13..17
        /* 32 */ {3, 0, 0, 23},    // cycles saveData[4] 5, 6, 7 (no reader of it in the code)
        /* 33 */ {3, 0, 0, 27},    // leave a screen over the pause menu back to the game (unplaced)
    };

    /**
     * A record is type, title, count, then entries. Screen 7 is a list titled 33 with the five
     * items 18..22. Text screens have count 1 followed by the label to show, and carousels have
     * count 0 and no entries. Null screens get no record of their own.
     */
    static final short[][] SCREENS = {
        /*  0 main   */ {0, -1, 9, 1, 6, 0, 2, 4, 10, 3, 5, -1},  // item 17 goes in after 1
        /*  1 help   */ {1, 15, 1, 39},
        /*  2 pause  */ {0, 32, 4, 12, 0, 31, 13},
        /*  3 about  */ {1, 18, 1, 40},                          // + "\n\n" + label 134
        /*  4 options*/ {5, 14, 6, 23, 24, 8, 32, 7, 11},
        /*  5 */ null,
        /*  6 */ null,
        /*  7 modes  */ {0, 33, 5, 18, 19, 20, 21, 22},
        /*  8 */ null,
        /*  9 */ null,
        /* 10 */ null,
        /* 11 */ null,
        /* 12 */ null,
        /* 13 help mode 0 */ {1, 34, 1, 41},
        /* 14 help mode 1 */ {1, 35, 1, 42},
        /* 15 help mode 2 */ {1, 36, 1, 43},
        /* 16 help mode 3 */ {1, 37, 1, 44},
        /* 17 help mode 4 */ {1, 38, 1, 45},
        /* 18 continue */ {0, 34, 2, 30, 29},
        /* 19 scores */ {2, 13, 0},
        /* 20 daily played */ {1, 38, 1, 46},
        /* 21 achievements */ {2, 16, 0},
        /* 22 statistics */ {2, 17, 0},
    };

    /**
     * Packs the screen records back to back from P[2355]. Each screen's start, counted from 2355,
     * goes into P[2477 + screen]. Screen 0 starts at 0 and screen 1 at 12, the length of screen
     * 0's record.
     */
    static void menus(short[] p) {
        int at = 0;
        for (int s = 0; s < SCREENS.length; s++) {
            if (SCREENS[s] == null) continue;
            p[2477 + s] = (short) at;
            for (int k = 0; k < SCREENS[s].length; k++) p[2355 + at++] = SCREENS[s][k];
        }
        // The records total 82 shorts. This check fails the build once they pass 122, the room
        // left before the offset table at P[2477].
        if (at > 2477 - 2355) throw new IllegalStateException("screen records too long: " + at);
        // Screens no code opens share the help screen's record.
        for (int s = 0; s < SCREENS.length; s++) if (SCREENS[s] == null) p[2477 + s] = p[2477 + 1];
        // Items follow the 23-entry offset table, which ends at P[2499]. Item i takes P[2500 + 4i]
        // to P[2503 + 4i], so item 5 is P[2520..2523] and the 34 items end at P[2635].
        for (int i = 0; i < ITEMS.length; i++)
            for (int k = 0; k < 4; k++) p[2500 + 4 * i + k] = ITEMS[i][k];
    }

    // ---------------------------------------------------------------------------------------
    // Blocks.
    // "/b0": @0 85 ints letter points per glyph index of the code's 85-character alphabet;
    //   @340 8 ints row tops (px) of the word-list rows in mode 3; @372, @412, @452, @492, @532
    //   10 default high scores each for the tables of modes 0, 1, 3, 2, 4; @203107 20090 ints
    //   rack words (word numbers in dictionary order: 7-letter words on even entries, 4..6-letter
    //   words for refilling a part rack on odd entries), so b0 is 283467 bytes.
    // "/b1": the two intro logo frames.
    // "/b2": the dictionary (C[89..103] name block 2, offset, length of each part):
    //   words: byte 0, then each word's letters after those it shares with the one before,
    //   each word after the first preceded by that shared count (0..7); sorted by byte value.
    //   index: int per first-two-letter pair (charSet order) = offset of the count byte before
    //   the pair's first word, -1 if none. charSet: the letters in order. counts: short per
    //   letter and length 2..7 = words of that length starting with the letter.

    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6"
        + "\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00b4\u00d1\u00d2\u00d3\u00d4\u00d5"
        + "\u00d6x\u00d8\u00d9\u00da\u00db\u00dc\u00ddclr 0123456789.,?!\\-/:_+&*<>";
    /**
     * The rack table starts at RACK_OFFSET in "/b0". Its 20090 four-byte entries end the file at
     * 203107 + 80360 = 283467 bytes.
     */
    static final int RACK_ENTRIES = 20090, RACK_OFFSET = 203107;

    /**
     * Derives "/b2", then "/b0" and then "/b1" from the one sorted word list; "/b0"'s letter
     * points and rack words depend on that list's content and order.
     */
    static void blocks(int[] c, File dir) throws IOException {
        List<String> words = readWords(new File("tools/words.txt"));

        // dictionary
        StringBuffer letters = new StringBuffer();
        // charSet keeps only the letters A..Z that occur in some word, in alphabetical order, so n
        // can be under 26. A letter's position in charSet is its number in index and counts.
        for (char ch = 'A'; ch <= 'Z'; ch++) {
            for (String w : words) if (w.indexOf(ch) >= 0) { letters.append(ch); break; }
        }
        String charSet = letters.toString();
        int n = charSet.length();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // index has one slot per ordered pair of charSet letters, at pair = first * n + second. A
        // value of -1 marks a pair that starts no word.
        int[] index = new int[n * n];
        Arrays.fill(index, -1);
        // counts has six shorts per letter, one for each word length 2..7, at position length - 2.
        short[] counts = new short[n * 6];
        String prev = "";
        for (String w : words) {
            // shared is the length of the prefix this word has in common with the previous one;
            // the first word compares with the empty string and gets 0. After CAT, CATS stores 3
            // then S; after CATS, COT stores 1 then OT.
            int shared = 0;
            while (shared < prev.length() && shared < w.length() && prev.charAt(shared) == w.charAt(shared)) shared++;
            int first = charSet.indexOf(w.charAt(0));
            int pair = first * n + charSet.indexOf(w.charAt(1));
            // Because the words are sorted, all words of a pair are contiguous and the first one
            // seen is the pair's start. The offset is taken before its shared-count byte is
            // written, so a lookup lands on that count.
            if (index[pair] == -1) index[pair] = packed.size();
            packed.write(shared);
            for (int k = shared; k < w.length(); k++) packed.write(w.charAt(k));
            // The first letter and length pick the counter: a 5-letter word whose first letter is
            // charSet position 2 adds to counts[2 * 6 + 3].
            counts[first * 6 + w.length() - 2]++;
            prev = w;
        }
        // "/b2" holds the packed words, then index as big-endian ints, charSet one byte per
        // letter, and counts as big-endian shorts. Each part's start comes from o2.size() just
        // before that part is written.
        ByteArrayOutputStream b2 = new ByteArrayOutputStream();
        DataOutputStream o2 = new DataOutputStream(b2);
        o2.write(packed.toByteArray());
        int indexAt = o2.size();
        for (int v : index) o2.writeInt(v);
        int charSetAt = o2.size();
        o2.writeBytes(charSet);
        int countsAt = o2.size();
        for (short v : counts) o2.writeShort(v);
        write(new File(dir, "b2"), b2.toByteArray());
        // Each put stores block 2, the start and the byte length of one part: C[89..91] words,
        // C[92..94] charSet, C[95..97] index (n * n * 4 bytes) and C[101..103] counts (n * 6 * 2
        // bytes).
        put(c, 89, 2, 0, packed.size());
        put(c, 92, 2, charSetAt, n);
        put(c, 95, 2, indexAt, n * n * 4);
        put(c, 101, 2, countsAt, n * 6 * 2);

        // b0
        ByteArrayOutputStream b0 = new ByteArrayOutputStream();
        DataOutputStream o0 = new DataOutputStream(b0);
        // points[i] is the value of the glyph at ALPHABET position i, written as the 85 ints at
        // bytes 0..339.
        int[] points = letterPoints(words);
        for (int i = 0; i < 85; i++) o0.writeInt(points[i]);
        // The row tops are 0, 20, ..., 140.
        for (int r = 0; r < 8; r++) o0.writeInt(r * 20);   // rows of 16 px, 4 px apart
        // Each table's ten scores fall in tenths of its top: 400 gives 400, 360, ..., 40, and 250
        // gives 250, 225, ..., 25. i * top[t] is computed first and then divided by 10.
        int[] top = {400, 300, 200, 250, 100};              // at 372 (mode 0), 412 (1), 452 (3), 492 (2), 532 (4)
        for (int t = 0; t < 5; t++)
            for (int i = 0; i < 10; i++) o0.writeInt(top[t] - i * top[t] / 10);
        while (o0.size() < RACK_OFFSET) o0.write(0);
        // The scores end at byte 572; the zero padding above moves the rack table to exactly
        // RACK_OFFSET.
        for (int v : rackWords(words)) o0.writeInt(v);
        write(new File(dir, "b0"), b0.toByteArray());

        // b1
        ByteArrayOutputStream b1 = new ByteArrayOutputStream();
        DataOutputStream o1 = new DataOutputStream(b1);
        // "/b1" is two big-endian ints, 8 bytes.
        o1.writeInt(859);
        o1.writeInt(860);
        write(new File(dir, "b1"), b1.toByteArray());
    }

    /**
     * Stores a part's block, offset and length as the triple C[at..at + 2].
     */
    static void put(int[] c, int at, int block, int offset, int length) {
        c[at] = block;
        c[at + 1] = offset;
        c[at + 2] = length;
    }

    /**
     * Writes the whole array to f; FileOutputStream replaces any earlier contents.
     */
    static void write(File f, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
    }

    /**
     * Lines whose first non-blank character is # are skipped, and any other line may hold several
     * words separated by whitespace. Each word is upper-cased and must be 2..7 letters A..Z, or
     * the build stops with an IOException naming it. The TreeSet drops duplicates and sorts by
     * char value, which for A..Z is the byte order the packed dictionary relies on.
     */
    static List<String> readWords(File f) throws IOException {
        TreeSet<String> set = new TreeSet<String>();
        BufferedReader in = new BufferedReader(new FileReader(f));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().startsWith("#")) continue;
            StringTokenizer st = new StringTokenizer(line);
            while (st.hasMoreTokens()) {
                String w = st.nextToken().toUpperCase();
                if (w.length() < 2 || w.length() > 7 || !w.matches("[A-Z]+"))
                    throw new IOException("not a word of 2..7 letters A..Z: " + w);
                set.add(w);
            }
        }
        in.close();
        return new ArrayList<String>(set);
    }

    // Points of a letter from how often it occurs in the dictionary: 1 for the most common,
    // one more for each halving of its count (at most 10). Non-letters score 0.
    static int[] letterPoints(List<String> words) {
        int[] count = new int[26];
        // Counts every occurrence, so a letter used twice in a word counts twice. readWords
        // guarantees A..Z, which keeps charAt(k) - 'A' within 0..25.
        for (String w : words) for (int k = 0; k < w.length(); k++) count[w.charAt(k) - 'A']++;
        int max = 0;
        for (int v : count) max = Math.max(max, v);
        int[] points = new int[85];
        for (int i = 0; i < 26; i++) {
            int pts = 1;
            // Doubling v until it would pass max counts the halvings. With max 1000, a count of
            // 240 doubles to 480 and 960 (pts 3) and stops since 1920 > 1000, while the most
            // common letter keeps 1.
            for (int v = count[i]; v > 0 && v * 2 <= max && pts < 10; v *= 2) pts++;
            // A letter found in no word gets the top value 10. ALPHABET starts with A..Z, so
            // letter i lands at index i and the other 59 glyphs stay 0.
            points[ALPHABET.indexOf((char) ('A' + i))] = count[i] == 0 ? 10 : pts;
        }
        return points;
    }

    // Rack words: a fixed shuffle of the 7-letter words on even entries and of the 4..6-letter
    // words on odd entries (lengths taking turns), repeated to fill the table. A 7-letter word
    // whose letters spell fewer than RACK_MIN_WORDS dictionary words, or fewer than five of 4
    // letters or more (mode 3 takes five of those as its rows), is not dealt.
    static final int RACK_MIN_WORDS = 12;

    /**
     * Sorts word numbers into candidates: 7-letter words that pass both spelled checks, and 4-, 5-
     * and 6-letter words in three separate lists. 2- and 3-letter words are never dealt.
     */
    static int[] rackWords(List<String> words) {
        List<Integer> seven = new ArrayList<Integer>();
        List<List<Integer>> shorter = new ArrayList<List<Integer>>();
        for (int len = 4; len <= 6; len++) shorter.add(new ArrayList<Integer>());
        for (int i = 0; i < words.size(); i++) {
            int len = words.get(i).length();
            // The first check counts every word of two letters or more that the rack spells, the
            // 7-letter word itself included. The second counts only words of four letters or more.
            if (len == 7) {
                if (spelled(words, words.get(i), 2) >= RACK_MIN_WORDS && spelled(words, words.get(i), 4) >= 5) seven.add(i);
            } else if (len >= 4) {
                shorter.get(len - 4).add(i);
            }
        }
        // A fixed seed gives the same shuffles on every build with the same word list. The four
        // lists draw from one Random in turn, so a change to the seven list also shifts the
        // shuffles of the later lists.
        Random random = new Random(7);
        Collections.shuffle(seven, random);
        for (List<Integer> list : shorter) Collections.shuffle(list, random);
        int[] out = new int[RACK_ENTRIES];
        // Even entries cycle through the seven list. Odd entry e takes k = e >> 1, the list for
        // length 4 + k % 3, and position (k / 3) modulo that list's size: entries 1, 3 and 5 get
        // the first 4-, 5- and 6-letter words, and entry 7 the second 4-letter word. An empty list
        // makes the modulo throw ArithmeticException.
        for (int e = 0; e < RACK_ENTRIES; e++) {
            if ((e & 1) == 0) {
                out[e] = seven.get((e >> 1) % seven.size());
            } else {
                int k = e >> 1;
                List<Integer> list = shorter.get(k % 3);
                out[e] = list.get((k / 3) % list.size());
            }
        }
        return out;
    }

    // How many dictionary words of minLength letters or more can be spelled from the letters of
    // rack (each letter once).
    static int spelled(List<String> words, String rack, int minLength) {
        // Each long-enough word is matched against a fresh copy of the rack, removing every letter
        // it uses so each letter is used once, and counts only if all its letters were found. With
        // rack RAINBOW, RAIN counts, but ROOM fails at its second O.
        int n = 0;
        for (String w : words) {
            if (w.length() < minLength) continue;
            StringBuffer left = new StringBuffer(rack);
            int k = 0;
            for (; k < w.length(); k++) {
                int at = left.toString().indexOf(w.charAt(k));
                if (at < 0) break;
                left.deleteCharAt(at);
            }
            if (k == w.length()) n++;
        }
        return n;
    }
}
