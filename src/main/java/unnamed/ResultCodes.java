package unnamed;

/**
 * response parses the body only for CODE_PARSE_ADS, and the other two ids are ignored.
 */
public final class ResultCodes {
    // Ids compared against the id passed with a response
    public static int CODE_SKIP_FIRST = 100;
    public static int CODE_PARSE_ADS = 101;
    public static int CODE_SKIP_SECOND = 102;
}
