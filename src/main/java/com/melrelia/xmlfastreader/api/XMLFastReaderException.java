package com.melrelia.xmlfastreader.api;

public class XMLFastReaderException extends Exception {

	/** The serialVersionUID */
	private static final long serialVersionUID = 4143418008594587581L;

	/**
	 * Creates a new instance of <code>XMLFastReaderException</code> without detail message.
	 */
	public XMLFastReaderException() {}

	/**
	 * Constructs an instance of <code>XMLFastReaderException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public XMLFastReaderException(final String msg) {
		super(msg);
	}

	/**
	 * Creates a new instance of XMLFastReaderException.
	 * @param ex the exception to wrap
	 */
	public XMLFastReaderException(final Throwable ex) {
		super(ex);
	}

	/**
	 * Creates a new instance of XMLFastReaderException.
	 * @param msg the detail message
	 * @param ex the exception to wrap
	 */
	public XMLFastReaderException(final String msg, final Throwable ex) {
		super(msg, ex);
	}

	/**
	 * Creates a new instance of XMLFastReaderException.
	 * @param msg the detail message
	 * @param ex the exception to wrap
	 * @param enableSuppression enable suppression
	 * @param writableStackTrace writable stack trace
	 */
	public XMLFastReaderException(final String msg, final Throwable ex, final boolean enableSuppression, final boolean writableStackTrace) {
		super(msg, ex, enableSuppression, writableStackTrace);
	}

}
