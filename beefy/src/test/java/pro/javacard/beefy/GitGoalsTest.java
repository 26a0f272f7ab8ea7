/*
 * Runs the describe and source goals against real repositories made with JGit in a temp directory.
 * Describe is read back from the project property it sets. Source is read back as the bytes of
 * META-INF/BEEFY/source.zip under the output directory.
 */
package pro.javacard.beefy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.maven.project.MavenProject;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitGoalsTest {

    @TempDir
    Path tmp;

    @Test
    void describeGivesTagDistanceDirtyAndEmptyOutsideGit() throws Exception {
        Path repo = tmp.resolve("repo");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            commit(git, "one");
            // A lightweight tag on the first commit; the next commit puts HEAD one commit past it.
            git.tag().setName("v1").call();
            RevCommit second = commit(git, "two");

            // Expected form: the tag, the number of commits since it, then g and the
            // seven-character abbreviated commit id.
            assertEquals("v1-1-g" + second.abbreviate(7).name(), describe(repo));
            // Changing the tracked file without committing it adds the -dirty suffix.
            Files.writeString(repo.resolve("f.txt"), "changed");
            assertEquals("v1-1-g" + second.abbreviate(7).name() + "-dirty", describe(repo));
        }
        // A directory that is not a git work tree gets an empty describe value.
        assertEquals("", describe(Files.createDirectory(tmp.resolve("plain"))));
    }

    @Test
    void sourcePacksTheSameCommitToIdenticalBytes() throws Exception {
        Path repo = tmp.resolve("repo");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            commit(git, "one");
        }
        byte[] first = source(repo, tmp.resolve("first"));
        // Two packs of the same commit into different directories must match byte for byte.
        assertArrayEquals(first, source(repo, tmp.resolve("second")));
    }

    private static String describe(Path dir) throws Exception {
        MavenProject project = new MavenProject();
        Mojos.inject(new DescribeMojo(), "project", project, "baseDir", dir.toFile()).execute();
        return project.getProperties().getProperty(DescribeMojo.DESCRIBE_PROPERTY);
    }

    private static byte[] source(Path repo, Path outputDir) throws Exception {
        Mojos.inject(new SourceMojo(), "project", new MavenProject(), "baseDir", repo.toFile(),
                "outputDir", outputDir.toFile()).execute();
        return Files.readAllBytes(outputDir.resolve("META-INF/BEEFY/source.zip"));
    }

    private static RevCommit commit(Git git, String content) throws Exception {
        // Every commit rewrites the same tracked file, and its content doubles as the commit
        // message.
        File file = new File(git.getRepository().getWorkTree(), "f.txt");
        Files.writeString(file.toPath(), content);
        git.add().addFilepattern("f.txt").call();
        return git.commit().setMessage(content).call();
    }
}
