package unnamed;

public final class Attributes
{
    public String key;
    public String value;   
    public Attributes parent; // linked list    
    public static final Attributes EMPTY = new Attributes(null, "", "");    
    
    public Attributes(Attributes parent, String key, String value)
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
        Attributes att = this;
        do {
            if (key.equals(att.key)) {
                return att.value;
            }
            att = att.parent;
        } while (att != null);
        return null;
    }
}
