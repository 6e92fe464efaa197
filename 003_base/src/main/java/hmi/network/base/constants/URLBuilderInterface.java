package hmi.network.base.constants;

/**
 * Builds the URL of a device web-UI page.
 */
public interface URLBuilderInterface {

    String build();
}
