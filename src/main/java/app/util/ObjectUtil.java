package app.util;

import java.util.Objects;

public final class ObjectUtil {
    public static int hash(Object... values) {
        return Objects.hash(values);
    }
}
