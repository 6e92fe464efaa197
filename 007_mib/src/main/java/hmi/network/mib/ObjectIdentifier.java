package hmi.network.mib;

import hmi.network.base.asn1.Oid;

/**
 * A node without value: OBJECT IDENTIFIER assignment, MODULE-IDENTITY or OBJECT-IDENTITY. With
 * scalar OBJECT-TYPEs below it, it is a scalar group (e.g. system).
 */
public class ObjectIdentifier extends MibAttribute {

    ObjectIdentifier(String name, Oid objectId) {
        super(name, objectId);
    }
}
