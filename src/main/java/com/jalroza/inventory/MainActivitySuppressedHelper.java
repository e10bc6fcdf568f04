package com.jalroza.inventory;

public final class MainActivitySuppressedHelper {
	public static void addSuppressedQuietly(Throwable error, Throwable suppressed) {
		try {
			// Any lookup or invoke failure, including a null suppressed, is swallowed.
			java.lang.reflect.Method addSuppressed = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
			addSuppressed.invoke(error, suppressed);
		} catch (Exception ignored) {
		}
	}
}
