/*
 * Holds one attribute as namespace, local name and value; a null namespace becomes the empty
 * string, so toString tests it with equals and adds braces only when it is non-empty.
 */
package unnamed;

public final class Attribute {
    public String namespace;
    public String localName;
    public String value;    

    public Attribute(String namespace, String localName, String value) {
        this.namespace = namespace != null ? namespace : "";
        this.localName = localName;
        this.value = value;
    }
    
    public final String toString() {
        return (!namespace.equals("") ? "{" + namespace + "}" + localName
            : localName) + "=\"" + value + "\"";
    }    
}
