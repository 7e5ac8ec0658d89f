package net.lannefen.liberanimalium.genetics.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** One sealed container held in memory: its index is decrypted when it is read, each body only when it is opened. */
public final class SequenceStore {

	/**
	 * Compared with the first four bytes read big-endian, ByteBuffer's default order.
	 */
	private static final int MAGIC = 0x4C414301;
	private static final int SALT = 16;
	private static final int NONCE = 12;
	private static final int TAG_BITS = 128;
	private static final String CIPHER = "AES/GCM/NoPadding";

	private final byte[] bytes;
	private final int dataStart;
	private final SecretKeySpec key;
	private final Map<String, Entry> entries;

	private record Entry(int offset, int length, int plainLength, boolean deflated) {
	}

	private SequenceStore(byte[] bytes, int dataStart, SecretKeySpec key, Map<String, Entry> entries) {
		this.bytes = bytes;
		this.dataStart = dataStart;
		this.key = key;
		this.entries = entries;
	}

	/** Checks the header and decrypts only the index. The key is derived from the seed, the container's salt and the namespace. */
	public static SequenceStore read(byte[] bytes, byte[] seed, String namespace) throws GeneralSecurityException, IOException {
		ByteBuffer in = ByteBuffer.wrap(bytes);
		// The fixed header is 4 + 16 + 12 + 4 = 36 bytes; anything shorter is rejected before any
		// field is read.
		if (in.remaining() < 4 + SALT + NONCE + 4 || in.getInt() != MAGIC) {
			throw new IOException("not a sealed asset container");
		}
		byte[] salt = new byte[SALT];
		in.get(salt);
		byte[] nonce = new byte[NONCE];
		in.get(nonce);
		int indexLength = in.getInt();
		int indexStart = in.position();
		// The length is a signed int, so a negative one is rejected along with one longer than the
		// bytes left.
		if (indexLength < 0 || indexLength > in.remaining()) {
			throw new IOException("the sealed asset index is cut short");
		}

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(seed, "HmacSHA256"));
		mac.update(salt);
		// HMAC-SHA256 keyed by the seed over salt then namespace gives 32 bytes, an AES-256 key.
		SecretKeySpec key = new SecretKeySpec(mac.doFinal(namespace.getBytes(StandardCharsets.UTF_8)), "AES");

		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
		// The associated data covers the magic and the salt.
		cipher.updateAAD(bytes, 0, 4 + SALT);
		// A wrong seed or namespace, or a changed magic, salt or index, fails the tag check and
		// throws here.
		byte[] index = cipher.doFinal(bytes, indexStart, indexLength);

		Map<String, Entry> entries = new HashMap<>();
		// The index is deflated before it is sealed: a count, then per entry a UTF path, offset,
		// length, plain length and deflated flag.
		try (DataInputStream data = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(index)))) {
			for (int i = 0, count = data.readInt(); i < count; i++) {
				String path = data.readUTF();
				// A path listed twice keeps its last entry.
				entries.put(path, new Entry(data.readInt(), data.readInt(), data.readInt(), data.readBoolean()));
			}
		}
		// Bodies begin right after the index; entry offsets count from there.
		return new SequenceStore(bytes, indexStart + indexLength, key, Map.copyOf(entries));
	}

	public Set<String> paths() {
		return entries.keySet();
	}

	public boolean has(String path) {
		return entries.containsKey(path);
	}

	/** Decrypts one body, inflating it when it was stored deflated; {@code null} for a path the index does not list. */
	@Nullable
	public byte[] open(String path) {
		Entry entry = entries.get(path);
		if (entry == null) {
			return null;
		}
		try {
			// Each body starts with its own 12-byte nonce, and length counts nonce, ciphertext and
			// the 16-byte tag; 100 plain bytes are stored as 128.
			int start = dataStart + entry.offset();
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, start, NONCE));
			// The path is associated data, so a body moved under another path's entry fails the
			// tag check.
			cipher.updateAAD(path.getBytes(StandardCharsets.UTF_8));
			byte[] body = cipher.doFinal(bytes, start + NONCE, entry.length() - NONCE);
			return entry.deflated() ? inflate(body, entry.plainLength()) : body;
		} catch (GeneralSecurityException | DataFormatException | IOException e) {
			// Rethrown unchecked because open declares no checked exceptions.
			throw new IllegalStateException("the sealed asset " + path + " does not open", e);
		}
	}

	/** Bounded by {@code plainLength} both as the declared size and as the buffer, so a body cannot inflate past the size its index
	 *  entry gives. */
	private static byte[] inflate(byte[] body, int plainLength) throws DataFormatException, IOException {
		// A plainLength of 0 yields an empty array without inflating anything.
		byte[] plain = new byte[plainLength];
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(body);
			int read = 0;
			while (read < plainLength && !inflater.finished()) {
				int n = inflater.inflate(plain, read, plainLength - read);
				// The input ran out before plainLength bytes were produced; the length check below
				// then fails.
				if (n == 0 && inflater.needsInput()) {
					break;
				}
				read += n;
			}
			// Only a short result is caught here; data past plainLength is left unread.
			if (read != plainLength) {
				throw new IOException("expected " + plainLength + " bytes, read " + read);
			}
			return plain;
		} finally {
			// Frees the inflater's native memory on every path, including failures.
			inflater.end();
		}
	}
}
