package hmi.network.mib;

import hmi.network.base.asn1.Oid;

/**
 * A named MIB node: name, namespace (its module's name) and object identifier.
 */
public abstract class Attribute {

    private final String name;
    private final Oid objectId;
    private String namespace;

    Attribute(String name, Oid objectId) {
        this.name = name;
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the name of the module defining the node, '-' written '_'; null before the node is
     *         added to one
     */
    public String getNamespace() {
        return namespace;
    }

    void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Oid getObjectId() {
        return objectId;
    }

    /**
     * @return "MODULE.name"
     */
    public String getFullyQualifiedName() {
        return getFullyQualifiedName2().getFullyQualifiedName();
    }

    public ObjectName getFullyQualifiedName2() {
        return new ObjectName(name, namespace);
    }

    @Override
    public String toString() {
        return getFullyQualifiedName() + "(" + objectId + ")";
    }
}
