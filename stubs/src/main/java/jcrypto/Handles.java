/*
 * Stands in for the native library BelrerixJCrypto (which can't be had): its table of native
 * objects, behind the long handles the wrappers hold, and its per-thread last error.
 */
package jcrypto;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.belrerix.pki.PkiException;

/**
 * A handle is a positive long, never reused, so 0 always means "none" and a freed handle stays
 * invalid. Failures set the calling thread's last error (Util.getLastError) and throw a
 * PkiException, or return 0/null where the wrapper checks for that.
 */
public final class Handles {
	/** Util.SUCCESS: the last error of a thread before anything failed. */
	public static final int SUCCESS = 1;
	public static final int ERR_FAIL = -1;
	public static final int ERR_BAD_HANDLE = -2;
	public static final int ERR_BAD_DATA = -3;
	public static final int ERR_NOT_FOUND = -4;
	/** Device.generateKeyPair reads -9 as "not supported". */
	public static final int ERR_UNSUPPORTED = -9;

	private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
	/** The log: 0 while not opened, else the lowest level written. */
	private static int logLevel = 0;
	private static int logMode;
	private static String logFile;

	private static final ConcurrentHashMap<Long, Object> TABLE = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong NEXT = new AtomicLong();
	private static final ThreadLocal<Integer> LAST_ERROR = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return SUCCESS;
		}
	};

	static {
		// BouncyCastleProvider's static key readers answer null until a provider object exists
		Algorithms.BC.getName();
	}

	private Handles() {
	}

	/** Makes a new handle for obj. */
	public static long put(Object obj) {
		long handle = NEXT.incrementAndGet();
		TABLE.put(handle, obj);
		return handle;
	}

	/** The object of a live handle of the given type, else null. */
	public static <T> T find(long handle, Class<T> type) {
		Object obj = TABLE.get(handle);
		return type.isInstance(obj) ? type.cast(obj) : null;
	}

	/** The object of a live handle of the given type, else a PkiException. */
	public static <T> T get(long handle, Class<T> type) throws PkiException {
		T obj = find(handle, type);
		if (obj == null) {
			throw fail(ERR_BAD_HANDLE, "bad handle " + handle + " for " + type.getSimpleName());
		}
		return obj;
	}

	/** Frees a handle of the given type; freeing 0, a freed handle or another type does nothing. */
	public static void free(long handle, Class<?> type) {
		Object obj = find(handle, type);
		if (obj != null) {
			TABLE.remove(handle, obj);
		}
	}

	public static int lastError() {
		return LAST_ERROR.get();
	}

	public static void setLastError(int error) {
		LAST_ERROR.set(error);
	}

	/** Sets the last error, logs the message as an error and gives the exception to throw. */
	public static PkiException fail(int error, String message) {
		setLastError(error);
		log(4, message);
		return new PkiException(message);
	}

	/** Opens the library's log (Util.openLog): level 1 DEBUG to 5 FATAL; mode 1 file, 2 console. */
	static synchronized void openLog(int level, int mode, String fileName) throws PkiException {
		if (level < 1 || level > 5 || (mode != 1 && mode != 2)) {
			throw fail(ERR_FAIL, "bad log setting");
		}
		logLevel = level;
		logMode = mode;
		logFile = fileName;
	}

	/** Writes one line to the log if it is open at level or below. */
	public static synchronized void log(int level, String message) {
		if (logLevel == 0 || level < logLevel) {
			return;
		}
		String line = new Date() + " " + LEVELS[level - 1] + " BelrerixJCrypto: " + message;
		if (logMode == 2) {
			System.err.println(line);
			return;
		}
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
			try {
				w.write(line + "\n");
			} finally {
				w.close();
			}
		} catch (IOException e) {
			// a log that cannot be written loses the line
		}
	}

	/** Writes a field of a wrapper object, as the native library does through JNI. */
	public static void setField(Object self, String name, Object value) throws PkiException {
		try {
			Field f = self.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(self, value);
		} catch (Exception e) {
			throw Handles.fail(Handles.ERR_FAIL, "cannot set " + name + ": " + e);
		}
	}
}
