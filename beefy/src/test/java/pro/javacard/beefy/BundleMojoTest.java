/*
 * Tests the bundle goal by running it over five fake resolved dependencies and reading back the
 * names and times of the entries in META-INF/BEEFY/deps.zip. Each dependency is a one-line jar
 * with a pom beside it in a temp repository. The first test checks which files go in and how a
 * name clash between two groups is kept apart. The second checks include and exclude patterns and
 * both accepted forms of the output timestamp.
 */
package pro.javacard.beefy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleMojoTest {

    /** 2026-01-01T00:00:00Z */
    private static final long NEW_YEAR_SECONDS = 1_767_225_600L;

    @TempDir
    Path tmp;

    @Test
    void bundlesSelectedJarsWithTheirPoms() throws Exception {
        // Empty includes with one exclude: all artifacts but com.other:skip are expected, and the
        // classified core shares core-1.0.pom, which appears once.
        Map<String, Long> entries = bundle(List.of(), List.of("com.other:*"), null);
        // Another group's core and a classified core keep names of their own.
        assertEquals(Set.of("core-1.0.jar", "core-1.0.pom", "core-1.0-tests.jar", "org.other-core-1.0.jar",
                "org.other-core-1.0.pom", "util-2.0-SNAPSHOT.jar", "util-2.0-SNAPSHOT.pom"), entries.keySet());
    }

    @Test
    void selectsByGlobsWithExcludesWinningAndReadsBothTimestampForms() throws Exception {
        // A pattern without ':' takes the whole group; the exclude beats the group's include.
        Map<String, Long> entries = bundle(List.of("org.example", "*:sk*"), List.of("org.example:util"),
                String.valueOf(NEW_YEAR_SECONDS));
        // The org.example group brings core, its tests jar and util; the exclude drops util, and
        // *:sk* adds skip from com.other.
        assertEquals(Set.of("core-1.0.jar", "core-1.0.pom", "core-1.0-tests.jar", "skip-1.0.jar", "skip-1.0.pom"),
                entries.keySet());
        // A timestamp given in epoch seconds comes back as milliseconds in the entry's time.
        assertEquals(NEW_YEAR_SECONDS * 1000, entries.get("core-1.0.jar"));
        // The same instant as an ISO-8601 string; with empty includes and excludes, core is still
        // selected.
        entries = bundle(List.of(), List.of(), "2026-01-01T00:00:00Z");
        assertEquals(NEW_YEAR_SECONDS * 1000, entries.get("core-1.0.jar"));
    }

    /** Runs the goal over five dependencies; returns the zip's entry names with their times. */
    private Map<String, Long> bundle(List<String> includes, List<String> excludes, String timestamp)
            throws Exception {
        MavenProject project = new MavenProject();
        // Resolution order, as Maven keeps it.
        project.setArtifacts(new LinkedHashSet<>(List.of(artifact("org.example", "core", "1.0", null),
                artifact("org.other", "core", "1.0", null), artifact("org.example", "core", "1.0", "tests"),
                artifact("org.example", "util", "2.0-20260101.120000-1", null),
                artifact("com.other", "skip", "1.0", null))));
        // deps.zip is expected at META-INF/BEEFY/deps.zip below this output directory.
        Path out = tmp.resolve("classes");
        Mojos.inject(new BundleMojo(), "project", project, "outputDir", out.toFile(),
                "reactorProjects", List.of(), "outputTimestamp", timestamp,
                "includes", includes, "excludes", excludes).execute();
        // A TreeMap keeps the names sorted; the tests compare only the key set and single times.
        Map<String, Long> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(out.resolve("META-INF/BEEFY/deps.zip").toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                entries.put(e.getName(), e.getTime());
            }
        }
        return entries;
    }

    /** A resolved artifact whose jar has its pom beside it, as in a local repository. */
    private Artifact artifact(String group, String id, String version, String classifier) throws Exception {
        Artifact a = new DefaultArtifact(group, id, version, "compile", "jar", classifier,
                new DefaultArtifactHandler("jar"));
        Path dir = Files.createDirectories(tmp.resolve("repo").resolve(group).resolve(id));
        // Jar names use the base version, so the snapshot's file is util-2.0-SNAPSHOT.jar; a
        // classifier goes after the version.
        String jar = id + "-" + a.getBaseVersion() + (classifier == null ? "" : "-" + classifier) + ".jar";
        a.setFile(Files.writeString(dir.resolve(jar), id).toFile());
        // The pom name never carries the classifier, so core and its tests jar share one pom file.
        Files.writeString(dir.resolve(id + "-" + a.getBaseVersion() + ".pom"), "<project/>");
        return a;
    }
}
