package pro.javacard.beefy;

import java.lang.reflect.Field;

/** Gives a mojo's parameter fields the values that Maven would inject. */
final class Mojos {

    private Mojos() {
        // test helper
    }

    /** {@code namesAndValues}: field name, value, field name, value, ... */
    static <T> T inject(T mojo, Object... namesAndValues) throws ReflectiveOperationException {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Field field = mojo.getClass().getDeclaredField((String) namesAndValues[i]);
            field.setAccessible(true);
            field.set(mojo, namesAndValues[i + 1]);
        }
        return mojo;
    }
}
