package litebans.api;

/** Stand-in for the LiteBans API (a paid plug-in, not the real one): a ban, mute, kick or warning. */
public class Entry {

    private final String uuid;
    private final String name;
    private final String reason;
    private final String type;

    public Entry(String uuid, String name, String reason, String type) {
        this.uuid = uuid;
        this.name = name;
        this.reason = reason;
        this.type = type;
    }

    /** The player's UUID, or an IP address for an IP ban. */
    public String getUuid() { return uuid; }

    public String getName() { return name; }

    public String getReason() { return reason; }

    /** ban, tempban, ipban, tempipban, mute, kick or warn. */
    public String getType() { return type; }
}
