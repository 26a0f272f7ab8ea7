package pro.javacard.beefy.source;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pro.javacard.beefy.common.AtomicFiles;

/** Writes ZIP files deterministically: sorted entries, fixed timestamps, stored entries. */
public final class DeterministicZip {

	/** Earliest timestamp a ZIP entry can store (1980-01-01, the MS-DOS epoch). */
	private static final long DOS_EPOCH_MILLIS = 315_532_800_000L;

	private DeterministicZip() {
		// utility class
	}

	/**
	 * Write a single entry with precomputed CRC and sizes.
	 */
	public static void entry(ZipOutputStream zos, String name, long timeMillis, byte[] data, int method)
			throws IOException {
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(method);
		entry.setCrc(crc.getValue());
		entry.setSize(data.length);
		// With all of CRC, size and compressed size set before putNextEntry, the local header
		// carries them. For DEFLATED, the raw default-level size here must equal what the stream's
		// own deflater produces, or closeEntry rejects the entry.
		entry.setCompressedSize(method == ZipEntry.STORED ? data.length : deflatedSize(data));
		// A time before the DOS epoch, such as 0, is clamped to DOS_EPOCH_MILLIS so it stays within
		// the DOS date range.
		entry.setTime(Math.max(timeMillis, DOS_EPOCH_MILLIS));
		zos.putNextEntry(entry);
		zos.write(data);
		zos.closeEntry();
	}

	private static int deflatedSize(byte[] data) {
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(data);
		deflater.finish();
		byte[] scratch = new byte[8192];
		int size = 0;
		while (!deflater.finished()) {
			size += deflater.deflate(scratch);
		}
		deflater.end();
		return size;
	}

	/** Write {@code entries} (archive name to file) in sorted order, atomically. */
	public static void write(Path output, long timeMillis, Map<String, Path> entries) throws IOException {
		AtomicFiles.write(output, os -> {
			try (ZipOutputStream zos = new ZipOutputStream(os)) {
				// Copying into a TreeMap sorts names regardless of the caller's map order.
				for (var e : new TreeMap<>(entries).entrySet()) {
					entry(zos, e.getKey(), timeMillis, Files.readAllBytes(e.getValue()), ZipEntry.STORED);
				}
			}
		});
	}

	/** Write every regular file under {@code dir}, named by relative path. */
	public static void writeTree(Path dir, Path output, long timeMillis) throws IOException {
		TreeMap<String, Path> entries = new TreeMap<>();
		try (var paths = Files.walk(dir)) {
			// Directories, including empty ones, get no entry. Backslashes become '/' so Windows
			// paths give the same names.
			paths.filter(Files::isRegularFile).forEach(p -> entries
					.put(dir.relativize(p).toString().replace('\\', '/'), p));
		}
		write(output, timeMillis, entries);
	}
}
