package pro.javacard.beefy.source;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.submodule.SubmoduleWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Bundles a git repository into a deterministic source ZIP for reproducible
 * builds. Only HEAD and the tags reachable from it are bundled. Submodules are
 * bundled as one bare repository per gitlink at their recorded commits; shallow
 * checkouts are marked as shallow at the HEAD commit.
 */
public final class BeefySourcePackager {

	/** Bundle path root for submodule bare repositories. */
	static final String SUBMODULE_PREFIX = ".beefy-submodules";

	private BeefySourcePackager() {
		// utility class
	}

	/**
	 * Bundle the working tree at {@code sourcePath} into {@code outputZip}.
	 *
	 * @param sourcePath      a directory inside the git work tree to bundle
	 * @param outputZip       the target ZIP file path
	 * @param allowDirty      if false and the working tree has uncommitted changes, fail
	 * @param allowShallow    if false, fail on shallow checkouts
	 * @param allowSubmodules if false, fail when the repository has submodules
	 * @throws IOException if the git repository cannot be opened or bundling fails
	 */
	public static void pack(Path sourcePath, Path outputZip, boolean allowDirty, boolean allowShallow,
			boolean allowSubmodules) throws IOException {
		Path out = outputZip.toAbsolutePath().normalize();
		Path src = sourcePath.toAbsolutePath().normalize();

		// Ensure output directory exists.
		Path parent = out.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}

		// Locate the git repository root via JGit's FileRepositoryBuilder.
		RepoInfo repo = findGitRepo(src);
		System.out.println("BeefySourcePackager: workTree = " + repo.workTree());
		System.out.println("BeefySourcePackager: gitDir   = " + repo.gitDir());

		Path bareDir = Files.createTempDirectory("beefy-source-bare-");

		try {
			// Preflight runs before anything is pushed. A rejected repository leaves only the
			// empty temp directory, which finally removes.
			ObjectId head = preflight(repo, allowDirty, allowShallow, allowSubmodules);
			long commitTimestamp = getHeadCommitTimestamp(repo);

			// Build the bare repository: HEAD and reachable tags only.
			createBareHeadOnly(repo, bareDir);

			// A shallow bundle gets a "shallow" file naming the HEAD commit.
			if (isShallow(repo)) {
				// The marker names HEAD as the shallow boundary, so readers of the bare repository
				// treat HEAD's parents as absent.
				Files.writeString(bareDir.resolve("shallow"), head.name() + "\n");
			}

			// Submodules are bundled one bare repository per gitlink, at the
			// commit the checkout records.
			if (allowSubmodules) {
				try (Git git = Git.open(repo.workTree().toFile())) {
					// Reopen from the work tree, because the bare copy has no index to supply the
					// submodule gitlinks.
					bundleSubmodules(git.getRepository(), bareDir);
				}
			}

			// HEAD's commit time becomes every entry's timestamp, so the ZIP bytes depend on the
			// commit rather than on when packing ran.
			DeterministicZip.writeTree(bareDir, out, commitTimestamp);
		} catch (GitAPIException e) {
			throw new IOException("git operation failed: " + e.getMessage(), e);
		} finally {
			deleteRecursively(bareDir);
		}
	}

	/**
	 * Safety checks before bundling. Returns the HEAD commit id.
	 *
	 * <p>LFS is reported, not rejected.
	 */
	private static ObjectId preflight(RepoInfo repo, boolean allowDirty, boolean allowShallow,
			boolean allowSubmodules) throws IOException, GitAPIException {
		try (Git git = Git.open(repo.workTree().toFile())) {
			Repository repository = git.getRepository();

			// Resolving HEAD first rejects a repository with no commits before the tree walks that
			// parse it.
			ObjectId head = repository.resolve(Constants.HEAD);
			if (head == null) {
				throw new IOException("Repository has no commits to bundle: " + repo.workTree());
			}

			if (isShallow(repo) && !allowShallow) {
				throw new IOException(
						"Shallow checkout: source bundling needs full history. Fetch it "
								+ "(actions/checkout fetch-depth: 0) or set beefy.allowShallow "
								+ "to bundle only HEAD.");
			}

			if (hasSubmodules(repository, head) && !allowSubmodules) {
				throw new IOException(
						"Repository has submodules: set beefy.allowSubmodules to bundle their content.");
			}

			if (usesLfs(repository, head)) {
				System.out.println("WARNING: repository uses Git LFS; the bundled source carries LFS "
						+ "pointers, not file contents, and will not rebuild as-is.");
			}

			// Status runs last because it scans the whole work tree. Dirty trees are reported with
			// IllegalStateException rather than IOException.
			if (!allowDirty && git.status().call().hasUncommittedChanges()) {
				throw new IllegalStateException("Repository is dirty. Run 'git status' to inspect.");
			}

			return head;
		}
	}

	/** The shallow marker file is present exactly for shallow checkouts. */
	private static boolean isShallow(RepoInfo repo) {
		return Files.isRegularFile(repo.gitDir().resolve("shallow"));
	}

	/** A gitlink (mode 160000) entry anywhere in the tree means submodules. */
	private static boolean hasSubmodules(Repository repo, ObjectId head) throws IOException {
		try (RevWalk walk = new RevWalk(repo); TreeWalk tree = new TreeWalk(repo)) {
			tree.addTree(walk.parseCommit(head).getTree());
			tree.setRecursive(true);
			while (tree.next()) {
				// Index 0 is the only tree added, the HEAD commit's tree.
				if (FileMode.GITLINK.equals(tree.getFileMode(0))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Any .gitattributes file wiring the lfs filter marks an LFS repository. */
	private static boolean usesLfs(Repository repo, ObjectId head) throws IOException {
		try (RevWalk walk = new RevWalk(repo); TreeWalk tree = new TreeWalk(repo)) {
			tree.addTree(walk.parseCommit(head).getTree());
			tree.setRecursive(true);
			while (tree.next()) {
				// Matches .gitattributes at any depth by name, using a plain substring search on
				// the decoded content.
				if (".gitattributes".equals(tree.getNameString())) {
					String content = new String(repo.open(tree.getObjectId(0)).getBytes(),
							StandardCharsets.UTF_8);
					if (content.contains("filter=lfs")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the 'git describe' version string (e.g. "v1.2.3-4-gabcdef"), or "" if
	 * the git operation fails.
	 */
	public static String describe(Path sourcePath) {
		try {
			RepoInfo repo = findGitRepo(sourcePath.toAbsolutePath().normalize());
			try (Git git = Git.open(repo.workTree().toFile())) {
				// With setAlways, an untagged history yields the abbreviated commit id instead of
				// failing.
				String described = git.describe().setTags(true).setAlways(true).call();
				// Null is mapped to the same "" as a failure.
				if (described == null) {
					return "";
				}
				boolean dirty = git.status().call().hasUncommittedChanges();
				return dirty ? described + "-dirty" : described;
			}
		} catch (IOException | GitAPIException | IllegalStateException e) {
			// findGitRepo reports a directory outside git with IllegalStateException.
			return "";
		}
	}

	private record RepoInfo(Path workTree, Path gitDir) {}

	/**
	 * Locate the git repository starting from {@code start} using JGit's
	 * FileRepositoryBuilder, which handles both regular checkouts (.git directory)
	 * and worktrees / submodules (.git gitlink file).
	 */
	private static RepoInfo findGitRepo(Path start) throws IOException {
		// readEnvironment lets GIT_DIR and related variables override the upward search from
		// start.
		FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(start.toFile()).readEnvironment();
		File gitDirFile = builder.getGitDir();
		if (gitDirFile == null) {
			throw new IllegalStateException("No .git directory found above " + start);
		}
		Path gitDir = gitDirFile.toPath().toAbsolutePath().normalize();
		try (Repository repo = builder.build()) {
			Path workTree = repo.getWorkTree().toPath().toAbsolutePath().normalize();
			return new RepoInfo(workTree, gitDir);
		}
	}

	private static long getHeadCommitTimestamp(RepoInfo repoInfo) throws IOException {
		try (Git git = Git.open(repoInfo.workTree().toFile())) {
			Repository repo = git.getRepository();
			ObjectId headId = repo.resolve(Constants.HEAD);
			if (headId == null) {
				throw new IOException("Cannot resolve HEAD");
			}
			try (RevWalk walk = new RevWalk(repo)) {
				RevCommit commit = walk.parseCommit(headId);
				// getCommitTime is in seconds. The long literal widens before multiplying, so
				// 2_000_000_000 s gives 2_000_000_000_000 ms instead of overflowing int.
				return commit.getCommitTime() * 1_000L;
			}
		}
	}

	/**
	 * Initialize {@code bareDir} as a bare repository and strip the
	 * core.precomposeunicode, core.symlinks and core.filemode settings.
	 */
	private static void initBareRepo(Path bareDir) throws IOException, GitAPIException {
		Git bareGit = Git.init().setBare(true).setDirectory(bareDir.toFile()).call();
		try (Repository bareRepo = bareGit.getRepository()) {
			StoredConfig config = bareRepo.getConfig();
			// init writes these keys from probing the local file system. Removing them keeps the
			// bundled config the same on every machine.
			config.unset(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_PRECOMPOSEUNICODE);
			config.unset(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_SYMLINKS);
			config.unset(ConfigConstants.CONFIG_CORE_SECTION, null, ConfigConstants.CONFIG_KEY_FILEMODE);
			config.save();
		}
	}

	/**
	 * Bundle submodules of {@code superRepo}'s index, each at the exact commit the
	 * checked-out tree records, without modifying the source repository.
	 */
	private static void bundleSubmodules(Repository superRepo, Path superBareDir)
			throws IOException, GitAPIException {
		try (SubmoduleWalk walk = SubmoduleWalk.forIndex(superRepo)) {
			while (walk.next()) {
				String path = walk.getPath();
				ObjectId gitlink = walk.getObjectId();
				if (gitlink == null) {
					// No recorded commit: there is no content to bundle.
					continue;
				}
				// Null means the submodule's git directory is absent, i.e. it was never
				// initialized.
				Repository subRepo = walk.getRepository();
				if (subRepo == null) {
					throw new IllegalStateException(
							"Submodule not initialized: " + path + ". Run 'git submodule update --init --recursive'.");
				}
				try (subRepo) {
					// Bundle the exact commit the checkout records.
					Path subBare = superBareDir.resolve(SUBMODULE_PREFIX).resolve(path);
					// Nested submodules land under <subBare>/.beefy-submodules/<path>, which is
					// the layout BeefyGit.restoreSubmodules walks.
					Files.createDirectories(subBare);
					createBareCommit(subRepo, subBare, gitlink);

					// Recurse into nested submodules of the submodule itself.
					bundleSubmodules(subRepo, subBare);
				}
			}
		}
	}

	/**
	 * Initialize {@code bareDir} as a bare repository holding {@code commit} as
	 * {@code refs/heads/main}, pushed from {@code sourceRepo}.
	 */
	private static void createBareCommit(Repository sourceRepo, Path bareDir, ObjectId commit)
			throws IOException, GitAPIException {
		initBareRepo(bareDir);
		String destBranch = "refs/heads/main";
		singleThreadedPack(sourceRepo);
		String remoteUri = bareDir.toUri().toString();
		// Pushing by commit id sends that commit even when no ref in the submodule points at it.
		pushRefs(Git.wrap(sourceRepo), remoteUri, List.of(new RefSpec(commit.name() + ':' + destBranch)),
				"Push submodule messages");
		pointHead(bareDir, destBranch);
	}

	/**
	 * Initialize {@code bareDir} as a bare repository and push HEAD to
	 * refs/heads/main, plus any tags reachable from HEAD.
	 */
	private static void createBareHeadOnly(RepoInfo repoInfo, Path bareDir) throws IOException, GitAPIException {
		initBareRepo(bareDir);

		try (Git sourceGit = Git.open(repoInfo.workTree().toFile())) {
			Repository repo = sourceGit.getRepository();

			singleThreadedPack(repo);

			String destBranch = "refs/heads/main";
			String remoteUri = bareDir.toUri().toString();
			System.out.println("Pushing HEAD -> " + destBranch);

			// HEAD works as the source even for a detached checkout. The destination is always
			// main, whatever the local branch is called.
			pushRefs(sourceGit, remoteUri, List.of(new RefSpec(Constants.HEAD + ':' + destBranch)),
					"Push messages");

			// Tags go in a second push after main exists.
			List<Ref> reachableTags = findTagsReachableFromHead(repo);
			if (!reachableTags.isEmpty()) {
				ArrayList<RefSpec> tagSpecs = new ArrayList<>();
				for (Ref tagRef : reachableTags) {
					// Both sides use the same name. A non-forced push is enough because the bare
					// repository starts empty.
					tagSpecs.add(new RefSpec(tagRef.getName() + ':' + tagRef.getName()));
				}
				pushRefs(sourceGit, remoteUri, tagSpecs, "Push tag messages");
			}

			pointHead(bareDir, destBranch);
		}
	}

	private static void pushRefs(Git git, String remoteUri, List<RefSpec> specs, String label)
			throws GitAPIException {
		for (PushResult result : git.push().setRemote(remoteUri).setRefSpecs(specs).call()) {
			String msg = result.getMessages();
			if (msg != null && !msg.isBlank()) {
				System.out.println(label + ": " + msg.trim());
			}
		}
	}

	/** Point the bare repository's HEAD at {@code destBranch}. */
	private static void pointHead(Path bareDir, String destBranch) throws IOException {
		try (Repository bareRepo = new FileRepositoryBuilder().setGitDir(bareDir.toFile()).build()) {
			// A symbolic link, so the bare HEAD reads as branch main.
			bareRepo.updateRef(Constants.HEAD).link(destBranch);
		}
	}

	/** Pack with a single thread. */
	private static void singleThreadedPack(Repository repo) {
		// This is set only in memory and never saved, so the source repository's config file stays
		// unchanged. One thread keeps delta search, and so the pushed pack, independent of
		// scheduling.
		repo.getConfig().setInt(ConfigConstants.CONFIG_PACK_SECTION, null, "threads", 1);
	}

	/** Tags from refs/tags that are ancestors of (or equal to) HEAD. */
	private static List<Ref> findTagsReachableFromHead(Repository repo) throws IOException {
		ObjectId headId = repo.resolve(Constants.HEAD);
		if (headId == null) {
			return List.of();
		}
		try (RevWalk walk = new RevWalk(repo)) {
			RevCommit headCommit = walk.parseCommit(headId);
			ArrayList<Ref> tags = new ArrayList<>();
			for (Ref tagRef : repo.getRefDatabase().getRefsByPrefix(Constants.R_TAGS)) {
				ObjectId objId = tagRef.getObjectId();
				if (objId == null) {
					continue;
				}
				// An annotated tag is peeled one level only. A tag of a tag fails parseCommit and
				// is skipped, as are tags of trees or blobs.
				RevObject obj = walk.parseAny(objId);
				RevCommit tagCommit;
				if (obj instanceof RevTag tagObject) {
					RevObject peeled = tagObject.getObject();
					if (peeled == null) {
						continue;
					}
					try {
						tagCommit = walk.parseCommit(peeled);
					} catch (Exception e) {
						continue;
					}
				} else if (obj instanceof RevCommit commitObject) {
					tagCommit = commitObject;
				} else {
					continue;
				}
				// Also true when the tag points at HEAD itself.
				if (walk.isMergedInto(tagCommit, headCommit)) {
					tags.add(tagRef);
				}
			}
			return tags;
		}
	}

	static void deleteRecursively(Path root) throws IOException {
		if (!Files.exists(root)) {
			return;
		}
		try (var paths = Files.walk(root)) {
			// Reverse order puts every child before its parent, since a path sorts after its own
			// prefix. Failed deletes are ignored.
			paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
				try {
					Files.deleteIfExists(p);
				} catch (IOException ignored) {
					// best effort cleanup
				}
			});
		}
	}
}
