package com.brarilix.conversion.topology;

import com.brarilix.conversion.ConversionException;
import com.brarilix.data.topology.v0.TopologyImport;

/**
 * Converter to the V0 Schema.
 *
 */
public interface TopologyImportV0Converter<T> {

  /**
   * Schema version, that is converted into by this converter
   *
   */
  Integer SCHEMA_VERSION = 0;

  /**
   * Method for conversion.
   *
   * @param inputObject Object to convert.
   * @return Topology converted in V0 Schema.
   */
  TopologyImport convert(T inputObject) throws ConversionException;
}
