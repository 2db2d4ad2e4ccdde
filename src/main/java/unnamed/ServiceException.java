package unnamed;

/**
 * A failure with a code and a detail, shown to the user as an alert.
 */
public final class ServiceException extends Exception {

    public final int code;
    public final int detail;

    public ServiceException(int code, int detail) {
        this(code, detail, false);
    }

    public ServiceException(int code, int detail, boolean shown) {
        super("Error " + code + "." + detail);
        this.code = code;
        this.detail = detail;
    }

    public static void showError(ServiceException e) {
        ScreenManager.showAlert(e.getMessage());
    }
}
