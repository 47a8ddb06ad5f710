/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Base64, a
 * streaming Base64 encoder or decoder behind a handle. Encoding breaks lines with "\n" after
 * every 64 characters unless ENCODE_NO_NL; decoding skips whitespace, or refuses it and wants the
 * padding under DECODE_STRICT.
 */
package jcrypto;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import net.belrerix.pki.PkiException;

public final class Base64Natives {
	private static final int ENCODE_NO_NL = 0x00001;
	private static final int DECODE_STRICT = 0x00002;
	private static final int LINE = 64;

	private Base64Natives() {
	}

	/** The state of one encoder or decoder. */
	static final class Codec {
		private final boolean enc;
		private final int flag;
		/** Encoder: input bytes not yet encoded, output characters on the current line. */
		private byte[] pending = new byte[0];
		private int column = 0;
		/** Decoder: characters of an incomplete group of four; whether padding has ended the data. */
		private final StringBuilder group = new StringBuilder();
		private boolean ended = false;

		Codec(boolean enc, int flag) {
			this.enc = enc;
			this.flag = flag;
		}

		byte[] update(byte[] data, int offset, int length) throws PkiException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (enc) {
				byte[] all = new byte[pending.length + length];
				System.arraycopy(pending, 0, all, 0, pending.length);
				System.arraycopy(data, offset, all, pending.length, length);
				int whole = all.length / 3 * 3;
				encode(out, all, whole);
				pending = new byte[all.length - whole];
				System.arraycopy(all, whole, pending, 0, pending.length);
			} else {
				for (int i = offset; i < offset + length; i++) {
					char ch = (char) (data[i] & 0xff);
					if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
						if ((flag & DECODE_STRICT) != 0) {
							throw bad();
						}
						continue;
					}
					if (ended) {
						throw bad();
					}
					group.append(ch);
					if (group.length() == 4) {
						ended = group.charAt(3) == '=';
						decode(out);
					}
				}
			}
			return out.toByteArray();
		}

		byte[] doFinal() throws PkiException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (enc) {
				encode(out, pending, pending.length);
				pending = new byte[0];
			} else if (group.length() != 0) {
				if ((flag & DECODE_STRICT) != 0) {
					throw bad();
				}
				decode(out);
			}
			return out.toByteArray();
		}

		private void encode(ByteArrayOutputStream out, byte[] data, int length) {
			byte[] chars = Base64.getEncoder().encode(Arrays.copyOf(data, length));
			for (byte ch : chars) {
				if ((flag & ENCODE_NO_NL) == 0 && column == LINE) {
					out.write('\n');
					column = 0;
				}
				out.write(ch);
				column++;
			}
		}

		private void decode(ByteArrayOutputStream out) throws PkiException {
			try {
				byte[] bytes = Base64.getDecoder().decode(group.toString());
				out.write(bytes, 0, bytes.length);
				group.setLength(0);
			} catch (IllegalArgumentException e) {
				throw bad();
			}
		}

		private static PkiException bad() {
			return Handles.fail(Handles.ERR_BAD_DATA, "bad base64 data");
		}
	}

	public static long newBase64(boolean enc, int flag) {
		return Handles.put(new Codec(enc, flag));
	}

	public static void freeBase64(long hBase64) {
		Handles.free(hBase64, Codec.class);
	}

	public static byte[] update(long hBase64, byte[] data, int offset, int length) throws PkiException {
		return Handles.get(hBase64, Codec.class).update(data, offset, length);
	}

	public static byte[] doFinal(long hBase64) throws PkiException {
		return Handles.get(hBase64, Codec.class).doFinal();
	}

	/** Decodes the rest of a memory buffer into a new one. */
	public static long decodeToStream(int flag, long hInputStream) throws PkiException {
		byte[] data = UtilNatives.readAll(hInputStream);
		return UtilNatives.newBuffer(base64(false, flag, data, 0, data.length));
	}

	public static byte[] base64(boolean enc, int flag, byte[] data, int offset, int length) throws PkiException {
		Codec codec = new Codec(enc, flag);
		byte[] head = codec.update(data, offset, length);
		byte[] tail = codec.doFinal();
		byte[] out = new byte[head.length + tail.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(tail, 0, out, head.length, tail.length);
		return out;
	}
}
