package unnamed;

/**
 * The namespace prefixes in scope, a linked list from the innermost declaration out: each key is a
 * prefix, "" for the default namespace, and its value the namespace.
 */
public final class PrefixMap
{
    public String key;
    public String value;   
    public PrefixMap parent; // linked list    
    public static final PrefixMap EMPTY = new PrefixMap(null, "", "");    
    
    public PrefixMap(PrefixMap parent, String key, String value)
    {
        this.parent = parent;
        this.key = key;
        this.value = value;
    }

    /**
     * Walks from this entry up the parent chain, so the nearest entry with a key shadows any
     * further up. Returns null when none match.
     */
    public final String lookup(String key) {
        PrefixMap att = this;
        do {
            if (key.equals(att.key)) {
                return att.value;
            }
            att = att.parent;
        } while (att != null);
        return null;
    }
}
