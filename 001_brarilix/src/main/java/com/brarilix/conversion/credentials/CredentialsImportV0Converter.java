package com.brarilix.conversion.credentials;

import com.brarilix.conversion.ConversionException;
import com.brarilix.data.credentials.v0.CredentialsImport;

/**
 * Converter to the V0 Schema.
 *
 */
public interface CredentialsImportV0Converter<T> {

  /**
   * Schema version, that is converted into by this converter
   *
   */
  Integer SCHEMA_VERSION = 0;

  /**
   * Method for conversion.
   *
   * @param inputObject Object to convert.
   * @return Credentials converted in V0 Schema.
   */
  CredentialsImport convert(T inputObject) throws ConversionException;
}
