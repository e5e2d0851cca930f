/*
 * Keeps a word model per handle and answers prefix lookups with ranked completions. The static
 * entry points resolve a handle through the shared instances list and pass the call to
 * synchronized instance methods, so one thread at a time touches each engine's maps. The main and
 * situation dictionaries are rebuilt from streamed bytes in the order reset, add, flush. The user
 * and follower tables are loaded from dbPath on construction, grow as words are typed, and are
 * written back only on an explicit save. getSuggestions merges all four sources, scores each
 * candidate and writes the results into a char buffer the caller supplies.
 */
package com.ralnelia.gkbd.dic;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Word suggestions behind TSSuggestAI. A handle is the index + 1 into the instances list; handle 0
 * or an unknown handle does nothing.
 *
 * Files in dbPath: user.dic (word TAB count) and ai.dic (prev TAB word TAB count), UTF-8.
 * Pack streams: dic (word TAB frequency, frequency default 1) and casedic (word TAB situationId
 * TAB weight), UTF-8; lines starting with '#' are skipped.
 */
public class SuggestEngine {
    /**
     * Cap on how many candidates one call writes, however much room out has.
     */
    private static final int MAX_SUGGESTIONS = 20;

    /**
     * The list never shrinks, so a handle stays valid for the life of the process; it is guarded
     * by its own monitor, not by any engine's.
     */
    private static ArrayList<SuggestEngine> instances = new ArrayList<SuggestEngine>();

    private String dbPath;
    /**
     * Maps a word to its frequency from the dic stream; only resetStreams followed by flushStreams
     * replaces it.
     */
    private HashMap<String, Integer> mainDic = new HashMap<String, Integer>();
    /**
     * Maps a word to (situation id to weight) from the casedic stream; a word gains the weight of
     * every id in currentSituations that it lists.
     */
    private HashMap<String, HashMap<Integer, Integer>> situations = new HashMap<String, HashMap<Integer, Integer>>();
    /**
     * Maps a word to how often it was typed; saved as user.dic.
     */
    private HashMap<String, Integer> userDic = new HashMap<String, Integer>();
    /**
     * Maps a previous word to (following word to count); saved as ai.dic. Its counts carry the
     * largest scoring factor.
     */
    private HashMap<String, HashMap<String, Integer>> aiDic = new HashMap<String, HashMap<String, Integer>>();
    /**
     * When false, the user table is neither grown nor read for suggestions, but its contents are
     * kept and still saved.
     */
    private boolean userOn = true;
    private boolean aiOn = true;
    /**
     * Ids whose casedic weights count toward scores; empty until setSituations runs.
     */
    private int[] currentSituations = new int[0];
    /**
     * Raw bytes collect here across addDicStream calls and are decoded only on flush, so a UTF-8
     * character split across two chunks still decodes whole.
     */
    private ByteArrayOutputStream dicBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream situBytes = new ByteArrayOutputStream();

    /**
     * The handle is the list size right after the add, which equals the new engine's index + 1.
     * The engine is built, and its files are read, before the lock is taken.
     */
    public static int createObject(String dbPath) {
        SuggestEngine engine = new SuggestEngine(dbPath);
        synchronized (instances) {
            instances.add(engine);
            return instances.size();
        }
    }

    /**
     * Returns null for 0, for negatives and for handles past the end; every entry point turns that
     * into a no-op or a 0/false result.
     */
    private static SuggestEngine get(int handle) {
        synchronized (instances) {
            if (handle < 1 || handle > instances.size())
                return null;
            return instances.get(handle - 1);
        }
    }

    public static void resetDicStream(int handle) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.resetStreams();
    }

    public static void addDicStream(int handle, byte[] bytes, int size) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.addDic(bytes, size);
    }

    public static void addSituStream(int handle, byte[] bytes, int size) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.addSitu(bytes, size);
    }

    /**
     * True only when the engine exists and its main dictionary holds at least one word after
     * parsing.
     */
    public static boolean flushDicStream(int handle) {
        SuggestEngine engine = get(handle);
        return engine != null && engine.flushStreams();
    }

    /**
     * Returns 0 for an unknown handle without touching out.
     */
    public static int getSuggest(int handle, char[] prev, char[] prefix, char[] out, int size) {
        SuggestEngine engine = get(handle);
        return engine != null ? engine.getSuggestions(prev, prefix, out, size) : 0;
    }

    public static void clearUserDic(int handle) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.clearUser();
    }

    public static void clearAiDic(int handle) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.clearAi();
    }

    public static void enableUserDic(int handle, boolean enabled) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.enableUser(enabled);
    }

    public static void enableAiDic(int handle, boolean enabled) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.enableAi(enabled);
    }

    public static void addWordSequence(int handle, String prev, String word) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.addSequence(prev, word);
    }

    public static void addWordToUserDic(int handle, String word) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.addWord(word);
    }

    public static void saveUserDic(int handle) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.saveUser();
    }

    public static void saveAiDic(int handle) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.saveAi();
    }

    /**
     * Only the first count ids are used, and they are copied, so the caller may reuse ids
     * afterwards.
     */
    public static void setSituations(int handle, int[] ids, int count) {
        SuggestEngine engine = get(handle);
        if (engine != null)
            engine.setCurrent(ids, count);
    }

    /**
     * Both saved tables are read here; a missing or unreadable file leaves that table empty.
     */
    private SuggestEngine(String dbPath) {
        this.dbPath = dbPath;
        loadUserDic();
        loadAiDic();
    }

    /**
     * Starts a fresh load by dropping pending bytes and both pack dictionaries. Until the next
     * flush, suggestions come only from the user and follower tables.
     */
    private synchronized void resetStreams() {
        dicBytes.reset();
        situBytes.reset();
        mainDic.clear();
        situations.clear();
    }

    private synchronized void addDic(byte[] bytes, int size) {
        dicBytes.write(bytes, 0, size);
    }

    private synchronized void addSitu(byte[] bytes, int size) {
        situBytes.write(bytes, 0, size);
    }

    /**
     * Parses everything streamed since the last reset or flush. Without a reset, new lines merge
     * into the existing maps, and a later line for the same word overwrites the earlier value.
     */
    private synchronized boolean flushStreams() {
        for (String[] fields : splitLines(decode(dicBytes))) {
            // A missing or non-numeric frequency becomes 1, so a line holding only a word counts
            // as frequency 1.
            mainDic.put(fields[0], fields.length > 1 ? parseInt(fields[1], 1) : 1);
        }
        for (String[] fields : splitLines(decode(situBytes))) {
            // Lines with fewer than three fields carry no weight and are dropped.
            if (fields.length < 3)
                continue;
            HashMap<Integer, Integer> weights = situations.get(fields[0]);
            if (weights == null) {
                weights = new HashMap<Integer, Integer>();
                situations.put(fields[0], weights);
            }
            // A non-numeric id or weight becomes 0, and a repeated word/id pair keeps the last
            // weight.
            weights.put(parseInt(fields[1], 0), parseInt(fields[2], 0));
        }
        // Fresh buffers let the next add calls start a new batch without parsing these bytes
        // again.
        dicBytes = new ByteArrayOutputStream();
        situBytes = new ByteArrayOutputStream();
        return mainDic.size() > 0;
    }

    private synchronized void clearUser() {
        userDic.clear();
    }

    private synchronized void clearAi() {
        aiDic.clear();
    }

    private synchronized void enableUser(boolean enabled) {
        userOn = enabled;
    }

    private synchronized void enableAi(boolean enabled) {
        aiOn = enabled;
    }

    /**
     * Records that word followed prev. Each table is updated only if its switch is on, so with the
     * AI table off, typed words still reach the user table.
     */
    private synchronized void addSequence(String prev, String word) {
        if (aiOn) {
            HashMap<String, Integer> followers = aiDic.get(prev);
            if (followers == null) {
                followers = new HashMap<String, Integer>();
                aiDic.put(prev, followers);
            }
            increment(followers, word);
        }
        if (userOn)
            increment(userDic, word);
    }

    private synchronized void addWord(String word) {
        if (userOn)
            increment(userDic, word);
    }

    private synchronized void setCurrent(int[] ids, int count) {
        currentSituations = new int[count];
        System.arraycopy(ids, 0, currentSituations, 0, count);
    }

    /**
     * Writes up to 20 words to out, each followed by '\n', then a 0. When a non-empty prefix has
     * matches, the prefix itself comes first. prev and prefix are 0-terminated. Returns the number
     * of chars written before the 0.
     */
    private synchronized int getSuggestions(char[] prevChars, char[] prefixChars, char[] out, int size) {
        String prev = terminated(prevChars);
        String prefix = terminated(prefixChars);
        // With the AI table off, followers is null: no follower matches are added and the x100
        // term in score is 0.
        final HashMap<String, Integer> followers = aiOn ? aiDic.get(prev) : null;

        HashSet<String> words = new HashSet<String>();
        // An empty prefix means next-word prediction: only words seen after prev are offered, and
        // the main and user tables are not scanned.
        if (prefix.length() == 0) {
            if (followers != null)
                words.addAll(followers.keySet());
        } else {
            addMatches(words, mainDic.keySet(), prefix);
            if (userOn)
                addMatches(words, userDic.keySet(), prefix);
            if (followers != null)
                addMatches(words, followers.keySet(), prefix);
        }
        // The typed text is removed so it is neither scored nor duplicated when it goes back to
        // the front below.
        words.remove(prefix);

        // Scores are computed once up front because the comparator runs many times per sort.
        final HashMap<String, Integer> scores = new HashMap<String, Integer>();
        for (String word : words) {
            scores.put(word, score(word, followers));
        }
        ArrayList<String> sorted = new ArrayList<String>(words);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Higher score comes first; equal scores fall back to ascending String order, so
                // the same data always gives the same order.
                int diff = scores.get(b).compareTo(scores.get(a));
                return diff != 0 ? diff : a.compareTo(b);
            }
        });
        // The text being composed is candidate 0 and the best match candidate 1: the IME bolds
        // index 1 while composing and commits it on space when word completion is on.
        if (prefix.length() > 0 && sorted.size() > 0)
            sorted.add(0, prefix);

        // One char is held back for the terminating 0. For example, size 10 gives limit 9: after
        // writing abc and its newline, pos is 4, and a 5-letter word needing 6 more chars would
        // reach 10, so the loop stops, out[4] is set to 0 and 4 is returned.
        int limit = Math.min(size, out.length) - 1;
        int pos = 0;
        int n = 0;
        for (String word : sorted) {
            // A word is written only if it and its newline fit whole. Nothing is cut short, and
            // the first word that does not fit ends the list even when later, shorter words would
            // fit.
            if (n >= MAX_SUGGESTIONS || pos + word.length() + 1 > limit)
                break;
            word.getChars(0, word.length(), out, pos);
            pos += word.length();
            out[pos++] = '\n';
            n++;
        }
        // With size 0 or an empty out, limit is -1, so nothing is written and 0 is returned.
        if (limit >= 0)
            out[pos] = 0;
        return pos;
    }

    /**
     * Writes one word TAB count line per entry, in HashMap order, in the layout loadUserDic reads
     * back.
     */
    private synchronized void saveUser() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : userDic.entrySet()) {
            sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        writeFile("user.dic", sb.toString());
    }

    /**
     * Writes one prev TAB word TAB count line per pair, matching what loadAiDic expects.
     */
    private synchronized void saveAi() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, HashMap<String, Integer>> e : aiDic.entrySet()) {
            for (Map.Entry<String, Integer> f : e.getValue().entrySet()) {
                sb.append(e.getKey()).append('\t').append(f.getKey()).append('\t').append(f.getValue()).append('\n');
            }
        }
        writeFile("ai.dic", sb.toString());
    }

    /**
     * Weights the sources by 100, 10 and 1. For example, a word seen twice after prev, typed 3
     * times and with main frequency 5 scores 200 + 30 + 5 = 235, plus any casedic weights for the
     * current situations.
     */
    private int score(String word, HashMap<String, Integer> followers) {
        int score = 0;
        Integer count;
        if (followers != null && (count = followers.get(word)) != null)
            score += count * 100;
        if (userOn && (count = userDic.get(word)) != null)
            score += count * 10;
        if ((count = mainDic.get(word)) != null)
            score += count;
        HashMap<Integer, Integer> weights = situations.get(word);
        if (weights != null) {
            // Each current id that the word lists adds its weight once; ids the word does not list
            // add nothing.
            for (int id : currentSituations) {
                if ((count = weights.get(id)) != null)
                    score += count;
            }
        }
        return score;
    }

    private static void addMatches(HashSet<String> words, Iterable<String> source, String prefix) {
        for (String word : source) {
            if (matches(word, prefix))
                words.add(word);
        }
    }

    /**
     * True if word starts with prefix. The last prefix char is the syllable being composed, so it
     * also matches a longer syllable: one without a final matches the same initial and medial with
     * any final, and a lone initial consonant matches any syllable with that initial.
     */
    private static boolean matches(String word, String prefix) {
        // Callers pass only a non-empty prefix, since last must be at least 0 for charAt.
        int last = prefix.length() - 1;
        // Every char before the last prefix char must match exactly, and the word needs a char at
        // position last to compare against.
        if (word.length() <= last || !word.regionMatches(0, prefix, 0, last))
            return false;
        char p = prefix.charAt(last);
        char w = word.charAt(last);
        if (p == w)
            return true;
        // A char outside the precomposed Hangul syllable range can match only itself, and that
        // case was already checked above.
        if (w < 0xAC00 || w > 0xD7A3)
            return false;
        int wIndex = w - 0xAC00;
        if (p >= 0xAC00 && p <= 0xD7A3) {
            int pIndex = p - 0xAC00;
            // A syllable index is (initial * 21 + medial) * 28 + final, so index % 28 == 0 means
            // no final, and index / 28 identifies initial plus medial. For example, prefix index
            // 56 matches word index 60, because 56 / 28 and 60 / 28 are both 2.
            return pIndex % 28 == 0 && pIndex / 28 == wIndex / 28;
        }
        // A char not in COMPAT_INITIALS gives -1 and so never matches.
        int initial = COMPAT_INITIALS.indexOf(p);
        // Each initial spans 21 * 28 = 588 syllables, so initial 2 matches word indices 1176
        // through 1763.
        return initial >= 0 && initial == wIndex / (21 * 28);
    }

    /** Compatibility jamo of the 19 initial consonants, in syllable order. */
    private static final String COMPAT_INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    /**
     * Adds 1 to the key's count; a missing key starts at 1.
     */
    private static void increment(HashMap<String, Integer> table, String key) {
        Integer count = table.get(key);
        table.put(key, count == null ? 1 : count + 1);
    }

    /**
     * Reads up to the first 0 char, or the whole array if there is none.
     */
    private static String terminated(char[] chars) {
        int len = 0;
        while (len < chars.length && chars[len] != 0)
            len++;
        return new String(chars, 0, len);
    }

    private static String decode(ByteArrayOutputStream bytes) {
        try {
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** Tab-separated fields of each non-empty line not starting with '#'. */
    private static ArrayList<String[]> splitLines(String text) {
        ArrayList<String[]> result = new ArrayList<String[]>();
        // A leading byte order mark is stripped so it does not become part of the first word.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF')
            text = text.substring(1);
        for (String line : text.split("\r?\n")) {
            if (line.length() == 0 || line.charAt(0) == '#')
                continue;
            // String.split drops trailing empty fields, so a line holding a word and a tab yields
            // a single field and gets the default count where one applies.
            String[] fields = line.split("\t");
            // A line that starts with a tab has an empty first field and is dropped.
            if (fields[0].length() > 0)
                result.add(fields);
        }
        return result;
    }

    /**
     * Surrounding whitespace is ignored; an unparsable value, including one too large for an int,
     * yields fallback.
     */
    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void loadUserDic() {
        for (String[] fields : splitLines(readFile("user.dic"))) {
            // Unlike in the dic stream, a user line without a count is skipped rather than given a
            // default.
            if (fields.length > 1)
                userDic.put(fields[0], parseInt(fields[1], 1));
        }
    }

    private void loadAiDic() {
        for (String[] fields : splitLines(readFile("ai.dic"))) {
            // A line needs prev, a non-empty word and a count field; splitLines has already
            // ensured prev is non-empty.
            if (fields.length < 3 || fields[1].length() == 0)
                continue;
            HashMap<String, Integer> followers = aiDic.get(fields[0]);
            if (followers == null) {
                followers = new HashMap<String, Integer>();
                aiDic.put(fields[0], followers);
            }
            followers.put(fields[1], parseInt(fields[2], 1));
        }
    }

    private String readFile(String name) {
        File file = new File(dbPath, name);
        // A missing file reads as empty text, which loads nothing.
        if (!file.exists())
            return "";
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            char[] buf = new char[4096];
            int n;
            // An IOException during reading jumps to the catch, and whatever text was appended
            // before it is kept.
            while ((n = reader.read(buf)) > 0)
                sb.append(buf, 0, n);
            reader.close();
        } catch (IOException e) {
        }
        return sb.toString();
    }

    /**
     * The text goes to name.tmp first and is renamed onto name only after the writer closes
     * without an IOException, so a failed write leaves the earlier file in place.
     */
    private void writeFile(String name, String text) {
        File file = new File(dbPath, name);
        File temp = new File(dbPath, name + ".tmp");
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            writer.write(text);
            writer.close();
            temp.renameTo(file);
        } catch (IOException e) {
        }
    }
}
