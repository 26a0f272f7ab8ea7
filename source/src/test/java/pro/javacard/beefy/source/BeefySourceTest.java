/*
 * Tests packing a git checkout into a source bundle and restoring it. The first test packs a
 * repository with tags on two branches and a submodule, places the bundle where extractSource
 * finds it on the class path, and checks the restored clone. The other tests cover refusals for
 * dirty, shallow and submodule checkouts, and for a non-empty target directory.
 */
package pro.javacard.beefy.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeefySourceTest {

	@TempDir
	Path tmp;

	@Test
	void restoresMainWithReachableTagsAndSubmodules() throws Exception {
		try (Git sub = repo("sub"); Git top = repo("top")) {
			top.tag().setName("v1").call();
			// The side branch gets a commit and a tag that HEAD on trunk never reaches.
			top.checkout().setCreateBranch(true).setName("side").call();
			commit(top, "side.txt");
			top.tag().setName("side-only").call();
			top.checkout().setName("trunk").call();
			// submoduleAdd returns the submodule's Repository, closed at once; the next commit
			// records the submodule's HEAD.
			top.submoduleAdd().setURI(tmp.resolve("sub").toUri().toString()).setPath("lib").call().close();
			RevCommit head = top.commit().setMessage("lib").call();
			ObjectId recorded = sub.getRepository().resolve("HEAD");

			// The test classes directory is on the class path, where extractSource looks for the bundle.
			Path bundle = Path.of(getClass().getResource("/").toURI()).resolve(BeefyGit.SOURCE_ZIP_PATH);
			// Flags as the next test shows: dirty not allowed, shallow not allowed, submodules
			// allowed.
			BeefySourcePackager.pack(tmp.resolve("top"), bundle, false, false, true);
			Path out = BeefyGit.extractSource(tmp.resolve("out"));

			try (Git restored = Git.open(out.toFile())) {
				// The restored branch is main even though the source repository was on trunk.
				assertEquals("main", restored.getRepository().getBranch());
				assertEquals(head, restored.getRepository().resolve("HEAD"));
				assertEquals(top.getRepository().resolve("v1^{commit}"), restored.getRepository().resolve("v1^{commit}"));
				// Tags not reachable from HEAD are left out of the bundle.
				assertNull(restored.getRepository().resolve("side-only"));
			}
			try (Git lib = Git.open(out.resolve("lib").toFile())) {
				assertEquals(recorded, lib.getRepository().resolve("HEAD"));
			}
		}
	}

	@Test
	void refusesDirtyShallowAndSubmoduleCheckoutsUnlessAllowed() throws Exception {
		Path zip = tmp.resolve("source.zip");
		try (Git sub = repo("sub"); Git top = repo("top")) {
			top.submoduleAdd().setURI(tmp.resolve("sub").toUri().toString()).setPath("lib").call().close();
			RevCommit head = top.commit().setMessage("lib").call();
			Path dir = tmp.resolve("top");
			// Listing HEAD in .git/shallow makes JGit treat the repository as shallow.
			Files.writeString(dir.resolve(".git/shallow"), head.name() + "\n");
			Files.writeString(dir.resolve("a.txt"), "changed");

			// With only dirty checkouts refused, the modified a.txt raises IllegalStateException
			// rather than IOException.
			assertThrows(IllegalStateException.class, () -> BeefySourcePackager.pack(dir, zip, false, true, true));
			IOException shallow = assertThrows(IOException.class,
					() -> BeefySourcePackager.pack(dir, zip, true, false, true));
			assertTrue(shallow.getMessage().startsWith("Shallow checkout"), shallow.getMessage());
			IOException submodules = assertThrows(IOException.class,
					() -> BeefySourcePackager.pack(dir, zip, true, true, false));
			assertTrue(submodules.getMessage().contains("submodules"), submodules.getMessage());
			// None of the refused packs may leave a zip behind.
			assertTrue(Files.notExists(zip));

			BeefySourcePackager.pack(dir, zip, true, true, true);
			assertTrue(Files.isRegularFile(zip));
		}
	}

	@Test
	void refusesNonEmptyTarget() throws Exception {
		Files.writeString(tmp.resolve(".keep"), "");
		// tmp already holds .keep, so extraction into it is refused.
		IOException e = assertThrows(IOException.class, () -> BeefyGit.extractSource(tmp));
		assertTrue(e.getMessage().startsWith("Target directory is not empty"), e.getMessage());
	}

	/** A new repository on branch trunk with one commit. */
	private Git repo(String name) throws Exception {
		// trunk differs from main, so the first test shows that the restored branch name is not
		// copied from the source.
		Git git = Git.init().setDirectory(tmp.resolve(name).toFile()).setInitialBranch("trunk").call();
		commit(git, "a.txt");
		return git;
	}

	private static void commit(Git git, String file) throws Exception {
		Files.writeString(git.getRepository().getWorkTree().toPath().resolve(file), file);
		git.add().addFilepattern(file).call();
		git.commit().setMessage(file).call();
	}
}
