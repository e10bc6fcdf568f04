package com.jalroza.inventory;

public final class MainActivitySuppressedHelper {
	public static void addSuppressedQuietly(Throwable error, Throwable suppressed) {
		try {
			// Any failure, including a null suppressed, is swallowed.
			error.addSuppressed(suppressed);
		} catch (Exception ignored) {
		}
	}
}
