package pro.javacard.beefy.source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.submodule.SubmoduleWalk;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Restores the bundled source inside a reproduction container.
 */
public final class BeefyGit {

	/** Source bundle path inside packaged applications. */
	public static final String SOURCE_ZIP_PATH = "META-INF/BEEFY/source.zip";

	private BeefyGit() {
		// utility class
	}

	/**
	 * Extract the bundled source repository into {@code checkoutDir}. The target
	 * must be empty (or not exist, in which case it is created).
	 *
	 * @return {@code checkoutDir}
	 */
	public static Path extractSource(Path checkoutDir) throws IOException {
		Objects.requireNonNull(checkoutDir, "checkoutDir");
		// An existing empty directory is accepted. Any entry, even a hidden one, fails before the
		// bundle is read.
		if (Files.exists(checkoutDir)) {
			try (var children = Files.list(checkoutDir)) {
				if (children.findAny().isPresent()) {
					throw new IOException("Target directory is not empty: " + checkoutDir);
				}
			}
		} else {
			Files.createDirectories(checkoutDir);
		}

		// The leading "/" makes the name absolute rather than relative to this class's package.
		try (InputStream in = BeefyGit.class.getResourceAsStream("/" + SOURCE_ZIP_PATH)) {
			if (in == null) {
				throw new IOException("Resource not found in JAR: " + SOURCE_ZIP_PATH);
			}
			Path bareDir = Files.createTempDirectory("beefy-source-bare-");
			try {
				unzipBareRepo(in, bareDir);
				try (Git bareRepo = Git.open(bareDir.toFile())) {
					// Read the branch before the repository closes. The packager links the
					// bundle's HEAD to refs/heads/main, so the top level checks out main.
					fetchAndCheckout(checkoutDir, bareDir, bareRepo.getRepository().getBranch());
				}
				restoreSubmodules(checkoutDir, bareDir);
				return checkoutDir;
			} catch (GitAPIException e) {
				throw new IOException("Failed to clone bundled source repository", e);
			} finally {
				// Only the temporary bare copy is removed, on every exit path. A failed restore
				// leaves checkoutDir partly written.
				BeefySourcePackager.deleteRecursively(bareDir);
			}
		}
	}

	/**
	 * Initialize the checkout at {@code checkoutDir}, fetch all branches and tags from
	 * the bare source and check out {@code checkoutName}.
	 */
	private static void fetchAndCheckout(Path checkoutDir, Path bareDir, String checkoutName)
			throws IOException, GitAPIException {
		// Submodule paths need not exist yet in the parent checkout.
		Files.createDirectories(checkoutDir);
		Git.init().setDirectory(checkoutDir.toFile()).call().close();
		try (Git git = Git.open(checkoutDir.toFile())) {
			// The forced refspecs copy every branch and tag from the bare source under the same
			// names.
			git.fetch()
					.setRemote(bareDir.toUri().toString())
					.setRefSpecs(
							new RefSpec("+refs/heads/*:refs/heads/*"),
							new RefSpec("+refs/tags/*:refs/tags/*"))
					.call();
			git.checkout().setName(checkoutName).call();
		}
	}

	/**
	 * Materialize each bundled submodule at its gitlink path, checked out at the
	 * recorded gitlink commit. Recurses into nested submodules.
	 */
	private static void restoreSubmodules(Path checkoutDir, Path bareDir)
			throws IOException, GitAPIException {
		// Nested bundles live at <bareDir>/.beefy-submodules/<path>, the same layout the packager
		// writes.
		Path subRoot = bareDir.resolve(BeefySourcePackager.SUBMODULE_PREFIX).toAbsolutePath().normalize();
		if (!Files.isDirectory(subRoot)) {
			return; // source bundled without submodules
		}

		Path base = checkoutDir.toAbsolutePath().normalize();
		try (Git git = Git.open(checkoutDir.toFile());
				SubmoduleWalk walk = SubmoduleWalk.forIndex(git.getRepository())) {
			while (walk.next()) {
				String path = walk.getPath();
				ObjectId gitlink = walk.getObjectId();
				if (gitlink == null) {
					continue; // no recorded commit
				}

				Path subBare = subRoot.resolve(path).normalize();
				Path subCheckout = base.resolve(path).normalize();
				// Rejects gitlink paths such as "../x" that normalize outside either root, before
				// anything is fetched or written there.
				if (!subBare.startsWith(subRoot) || !subCheckout.startsWith(base)) {
					throw new IOException("Submodule path escapes the checkout: " + path);
				}
				// Once a submodule root exists, every gitlink that has a commit must have its own
				// bundle, or the restore fails.
				if (!Files.isDirectory(subBare)) {
					throw new IOException("Submodule bundle missing for path: " + path);
				}

				// Submodules check out their recorded commit id, which leaves a detached HEAD.
				// Their nested bundles sit under subBare, where the next recursion looks.
				fetchAndCheckout(subCheckout, subBare, gitlink.name());
				restoreSubmodules(subCheckout, subBare);
			}
		}
	}

	/** Extract a ZIP InputStream directly into {@code destDir} (a bare git repository). */
	private static void unzipBareRepo(InputStream in, Path destDir) throws IOException {
		Files.createDirectories(destDir);
		try (ZipInputStream zis = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Normalizing before the prefix check catches entry names with ".." segments.
				Path outPath = destDir.resolve(entry.getName()).normalize();
				if (!outPath.startsWith(destDir)) {
					throw new IOException("Zip entry outside target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(outPath);
				} else {
					// Parents are created per file because the writer records regular files only,
					// with no directory entries.
					Path parent = outPath.getParent();
					if (parent != null) {
						Files.createDirectories(parent);
					}
					// A repeated entry name overwrites the earlier file, so the last copy wins.
					Files.copy(zis, outPath, StandardCopyOption.REPLACE_EXISTING);
				}
				zis.closeEntry();
			}
		}
	}
}
