package unnamed;

/**
 * One found user: id, nick, first and last name, email, "1" in needsAuth when adding needs
 * authorisation, the status, gender and age.
 */
public final class Record {
    public String id;
    public String nick;
    public String firstName;
    public String lastName;
    public String email;
    public String needsAuth;
    public String status;
    public byte gender;
    public int age;
}
