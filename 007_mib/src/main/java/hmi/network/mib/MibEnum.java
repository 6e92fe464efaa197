package hmi.network.mib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The named-number list of an enumerated INTEGER, e.g. {@code { up(1), down(2) }}.
 */
public class MibEnum {

    /** One entry of the list. */
    public static class Entry extends MibEnumeration {

        public Entry(int value, String name) {
            super(value, name);
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    List<Entry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * @return the entry labelled name (exact match first, then ignoring case)
     * @throws MibException when no entry has that label
     */
    public Entry getEnumInt(String name) throws MibException {
        Entry entry = findByName(name);
        if (entry == null) {
            throw new MibException("No enumeration named " + name);
        }
        return entry;
    }

    Entry findByName(String name) {
        for (Entry e : entries) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        for (Entry e : entries) {
            if (e.getName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    Entry findByValue(long value) {
        for (Entry e : entries) {
            if (e.getValue() == value) {
                return e;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MibEnum && entries.equals(((MibEnum) o).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
