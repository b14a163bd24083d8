/*
 * Records a closing tag with its line number, its enclosing element and its name; a null prefix is
 * stored as the empty string.
 */
package unnamed;

public class EndTag extends Tag {
    public Element parent;
    public String prefix;
    public String name;    

    public EndTag(int lineNumber, Element parent, String prefix, String name) {
        // The superclass gets null here, and the type is then set to END_TAG.
        super(lineNumber, null);
        this.type = END_TAG;
        this.parent = parent;        
        this.prefix = prefix != null ? prefix : "";
        this.name = name;
    }

    public final String getName() {
        return name;
    }
    
    public final String getPrefix() {
        return prefix;
    }    
        
    public String toString() {
        return "EndTag </" + name + ">";
    }    
}
