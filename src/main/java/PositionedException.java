/**
 * Exception with an optional position and an optional nested cause.
 *
 */
public final class PositionedException extends Exception {
	private Throwable cause;

	public PositionedException(final String s, final TextPosition p, final Throwable c)
	{
		// Absent parts are omitted, e.g. "Bad token (position:12) caused by: ...".
		super(
				(s == null ? "" : s + " ")
				+ (p == null ? "" : ("(position:" + p.getPosition() + ") "))
				+ (c == null ? "" : ("caused by: " + c))
		);

		cause = c;
	}

	public final void printStackTrace()
	{
		if (cause == null) {
			super.printStackTrace();
		} else {
			// Locks System.err so the message and the cause's trace print together.
			synchronized (System.err) {
				System.err.println(getMessage() + "; nested exception is:");
				cause.printStackTrace();
			}
		}
	}
}
