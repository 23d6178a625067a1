package core.common.app;

public final class StringResources {
    public static final int word_separators = R.string.word_separators;
}
