/*
 * Holds an open set of interface properties for JSON binding. Jackson hands each property it reads
 * to the any-setter, which stores it in an insertion-ordered map. The any-getter writes the map's
 * entries back out as top-level properties, so a round trip keeps names, values and order.
 */
package com.brarilix.data.topology.v0;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Further properties of an interface. The schema names no fixed fields, so every
 * property of the document is kept by name, in document order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InterfaceProperties {

  /**
   * LinkedHashMap keeps insertion order, so properties are written in the order they were read or
   * set.
   */
  private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return this.additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String name, Object value) {
    // A repeated name replaces the earlier value but keeps its first position.
    this.additionalProperties.put(name, value);
  }

  @Override
  public String toString() {
    return InterfaceProperties.class.getName() + '@' + Integer.toHexString(System.identityHashCode(this))
        + "[additionalProperties=" + this.additionalProperties + ']';
  }

  @Override
  public int hashCode() {
    // Map equality and hashing ignore entry order, so two instances with the same entries in
    // another order are equal.
    return 31 + this.additionalProperties.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    return other == this || (other instanceof InterfaceProperties
        && Objects.equals(this.additionalProperties, ((InterfaceProperties) other).additionalProperties));
  }

}
