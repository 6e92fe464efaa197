/*
 * A one-way Converter that turns "module/port" display text into an interface-index string,
 * assuming four ports per module. The fixed text "not-available-if|0" maps to 0, and
 * toDisplayString is unsupported.
 */
package hmi.network.sql.impl;

import hmi.network.mib.Converter;

class MspConverter implements Converter {
    private static final String NOT_AVAILABLEIF_OR_0 = "not-available-if|0";

    @Override
    public String toDisplayString(String asn1String) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toAsn1String(String displayString) {
        Integer ifIndex = null;

        try {
            if (displayString.equals(MspConverter.NOT_AVAILABLEIF_OR_0)) {
                ifIndex = 0;
            }
            else {

                // The port is parsed first, so a non-numeric port throws NumberFormatException out
                // of the method. Text without '/' fails at index 1 and is reported by the outer
                // catch. For example, "2/3" gives (2 - 1) * 4 + 3 = 7.
                int port = Integer.parseInt(displayString.split("/")[1]);
                try {
                    int module = Integer.parseInt(displayString.split("/")[0]);
                    // "module/port" maps to an interface index with four ports per module
                    ifIndex = (module - 1) * 4 + port;
                }
                catch (NumberFormatException e) {
                    // A non-numeric module with a numeric port always yields 29.
                    ifIndex = 29;
                }
            }
        }
        catch (IndexOutOfBoundsException e) {
            throw new RuntimeException("MspConverter, cannot convert value: " + displayString);
        }

        return ifIndex.toString();
    }

    @Override
    public String getName() {
        return "ifname";
    }
}
