package unnamed;

/**
 * A request code for Settings.request: 159 searches again, 161 adds a group.
 */
public final class Request {
    public final int code;
    public final int arg;
    public final boolean flag;

    public Request(int code, int arg, boolean flag) {
        this.code = code;
        this.arg = arg;
        this.flag = flag;
    }

    public static Request create(int code, int arg) {
        return new Request(code, arg, false);
    }
}
