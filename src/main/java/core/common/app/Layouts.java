package core.common.app;

public final class Layouts {
    public static final int keyboard = R.layout.keyboard;
    public static final int alert_dialog_error_connection = R.layout.alert_dialog_error_connection;
}
