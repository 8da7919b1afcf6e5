package helpers;

/** Raises the given object: a Throwable as itself, anything else as an IllegalStateException. */
public final class ExceptionThrower {
	private ExceptionThrower() {
	}

	public static void raise(Object object) {
		if (object instanceof RuntimeException) throw (RuntimeException) object;
		if (object instanceof Error) throw (Error) object;
		throw new IllegalStateException(String.valueOf(object), object instanceof Throwable ? (Throwable) object : null);
	}
}
