package net.belrerix.pki;

/**
 * An object that holds native resources until free() releases them. free() may be called more
 * than once; only the first call releases anything.
 */
public interface Freeable {
	/**
	 * Implementations here clear their field after releasing it, so a second call finds nothing.
	 */
	void free();
}
