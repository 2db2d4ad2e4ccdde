package unnamed;

/**
 * One found user: id, nick (name), first name (subtitle), last name (detail), email (note),
 * "1" in flag when adding needs authorisation, the status (ageCode), gender (level) and age
 * (offset).
 */
public final class Record {
    public String id;
    public String name;
    public String subtitle;
    public String detail;
    public String note;
    public String flag;
    public String ageCode;
    public byte level;
    public int offset;
}
