package core.common.app;

public final class ViewIds {
    public static final int tryToConnect = R.id.tryToConnect;
}
