/*
 * Binds the document's single "interfaces" array to a list of Interface objects, which Jackson
 * reads and writes through the annotated getter and setter; @Valid makes bean validation descend
 * into each element.
 */
package com.brarilix.data.topology.v0;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A topology document in the V0 schema. Its interfaces are referenced by their ids, which are
 * unique within the document.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
  "interfaces"
})
public class TopologyImport {

  // Starts empty, so a document without "interfaces" gives an empty list; an explicit JSON null
  // goes through the setter and stores null, which NON_NULL then leaves out on output.
  @JsonProperty("interfaces")
  @JsonPropertyDescription("The interfaces of the topology.")
  @Valid
  private List<Interface> interfaces = new ArrayList<Interface>();

  @JsonProperty("interfaces")
  public List<Interface> getInterfaces() {
    return interfaces;
  }

  @JsonProperty("interfaces")
  public void setInterfaces(List<Interface> interfaces) {
    // Stores the given list itself, so later changes to it show through this object.
    this.interfaces = interfaces;
  }

  @Override
  public String toString() {
    return TopologyImport.class.getName() + '@' + Integer.toHexString(System.identityHashCode(this))
        + "[interfaces=" + ((this.interfaces == null) ? "<null>" : this.interfaces) + ']';
  }

  @Override
  public int hashCode() {
    // A null list hashes as 0, consistent with equals, where two null lists compare equal through
    // Objects.equals.
    return 31 + ((this.interfaces == null) ? 0 : this.interfaces.hashCode());
  }

  @Override
  public boolean equals(Object other) {
    return other == this
        || (other instanceof TopologyImport && Objects.equals(this.interfaces, ((TopologyImport) other).interfaces));
  }

}
