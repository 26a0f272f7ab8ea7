package pro.javacard.beefy.common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** Replaces files atomically: the new content is written beside the target, then moved over it. */
public final class AtomicFiles {

	/** Writes a file's content to the stream it is given. */
	@FunctionalInterface
	public interface Writer {
		void write(OutputStream os) throws IOException;
	}

	private AtomicFiles() {
		// utility class
	}

	/**
	 * Create a new empty file in {@code target}'s own directory, so that the later move stays on
	 * one file system and is atomic.
	 */
	public static Path createTemp(Path target) throws IOException {
		Path abs = target.toAbsolutePath();
		// A plain new file gets the usual umask; createTempFile would leave the replaced file
		// readable by its owner alone.
		return Files.createFile(abs.resolveSibling("." + abs.getFileName() + "." + UUID.randomUUID() + ".tmp"));
	}

	/** Move {@code tmp} over {@code target} atomically, replacing it. */
	public static void commit(Path tmp, Path target) throws IOException {
		Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Write {@code target} through {@code writer}. When writing fails the temp file is removed and
	 * {@code target} stays as it was.
	 */
	public static void write(Path target, Writer writer) throws IOException {
		Path tmp = createTemp(target);
		try {
			try (OutputStream os = Files.newOutputStream(tmp)) {
				writer.write(os);
			}
			commit(tmp, target);
		} catch (IOException | RuntimeException e) {
			Files.deleteIfExists(tmp);
			throw e;
		}
	}
}
