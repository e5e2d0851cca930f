/*
 * Loads the whole resource on first use into a map from reading to entries and keeps it; both
 * lookups are synchronized, so the single load and every read of the map happen under the class
 * lock. Each entry holds the hanja text and its meaning, in file order.
 */
package com.ralnelia.gkbd.automata.hanja;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hanja lookup behind TSKoreanHanja. Reads the class-path resource hanja.txt (lines
 * reading:hanja:meaning, '#' comments) once, on the first call.
 */
public class HanjaDictionary {
    /**
     * Null until the first load(); after that the same map is returned.
     */
    private static HashMap<String, ArrayList<String[]>> table;

    /**
     * Every hanja word read as text and as long as text, back to back in file order; "" if none.
     */
    public static synchronized String getHanja(String text) {
        ArrayList<String[]> entries = load().get(text);
        if (entries == null)
            return "";

        StringBuilder sb = new StringBuilder();
        for (String[] entry : entries) {
            // Entries of another length under the same reading are skipped, so a one-syllable text
            // yields only single hanja.
            if (entry[0].length() == text.length())
                sb.append(entry[0]);
        }
        return sb.toString();
    }

    /**
     * The meaning of the single hanja read as the syllable reading, e.g. "집 가"; "" if none.
     */
    public static synchronized String getMeaning(char hanja, char reading) {
        ArrayList<String[]> entries = load().get(String.valueOf(reading));
        if (entries == null)
            return "";

        String hanjaStr = String.valueOf(hanja);
        for (String[] entry : entries) {
            if (entry[0].equals(hanjaStr))
                return entry[1];
        }
        return "";
    }

    private static HashMap<String, ArrayList<String[]>> load() {
        if (table != null)
            return table;

        table = new HashMap<String, ArrayList<String[]>>();
        InputStream in = HanjaDictionary.class.getResourceAsStream("hanja.txt");
        // The empty map stays in place, so a missing resource is not looked for again.
        if (in == null)
            return table;

        // A read error ends the loop and keeps the rows read so far.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0 || line.charAt(0) == '#')
                    continue;

                // The limit of 3 keeps any further colons inside the meaning.
                String[] parts = line.split(":", 3);
                if (parts.length < 2)
                    continue;

                ArrayList<String[]> entries = table.get(parts[0]);
                if (entries == null) {
                    entries = new ArrayList<String[]>(1);
                    table.put(parts[0], entries);
                }
                entries.add(new String[] { parts[1], parts.length > 2 && parts[2].length() > 0 ? parts[2] : "" });
            }
            reader.close();
        } catch (IOException e) {
        }
        return table;
    }
}
