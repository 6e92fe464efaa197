package hmi.network.ocf;

import hmi.network.mib.table.MibTable;

import java.util.List;

/**
 * The content of an OCF (offline configuration) file: the MIB tables with their rows, and the
 * product the file is meant for. See {@link OcfParser} for the file format.
 */
public class OCFConfig {

    private final String productId;

    private final List<MibTable> tables;

    /**
     * A configuration for no particular product.
     *
     * @param tables the tables, in the order they are written
     */
    public OCFConfig(List<MibTable> tables) {
        this(null, tables);
    }

    OCFConfig(String productId, List<MibTable> tables) {
        this.productId = productId;
        this.tables = tables;
    }

    /**
     * @return the product id of the file header, or null when the file names no product
     */
    public String getProductId() {
        return productId;
    }

    /**
     * @return the tables (the list itself, not a copy); empty after {@link OcfParser#parseHeader}
     */
    public List<MibTable> getTables() {
        return tables;
    }
}
