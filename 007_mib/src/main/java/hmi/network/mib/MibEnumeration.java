package hmi.network.mib;

import java.util.Objects;

/**
 * One named number of an enumerated INTEGER (or one named bit of BITS), e.g. up(1).
 */
public class MibEnumeration {

    private final int value;
    private final String name;

    public MibEnumeration(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MibEnumeration && ((MibEnumeration) o).value == value
                && Objects.equals(((MibEnumeration) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, name);
    }

    /** "name(value)", as written in SMI. */
    @Override
    public String toString() {
        return name + "(" + value + ")";
    }
}
