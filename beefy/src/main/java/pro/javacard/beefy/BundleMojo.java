package pro.javacard.beefy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

import pro.javacard.beefy.source.DeterministicZip;

/** Collects the project's selected dependencies into META-INF/BEEFY/deps.zip. */
@Mojo(name = "bundle",
      defaultPhase = LifecyclePhase.PROCESS_CLASSES,
      requiresDependencyResolution = ResolutionScope.RUNTIME,
      threadSafe = true)
public class BundleMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Parameter(defaultValue = "${project.build.outputDirectory}", readonly = true, required = true)
    private File outputDir;

    @Parameter(defaultValue = "${reactorProjects}", readonly = true, required = true)
    private List<MavenProject> reactorProjects;

    /** Build timestamp, e.g. ${project.build.outputTimestamp}; used for the zip entry times. */
    @Parameter(defaultValue = "${project.build.outputTimestamp}", readonly = true)
    private String outputTimestamp;

    /** Glob patterns (groupId:artifactId) that must be included. Empty means include all. */
    @Parameter
    private List<String> includes = List.of();

    /** Glob patterns (groupId:artifactId) to exclude. */
    @Parameter
    private List<String> excludes = List.of();

    @Override
    public void execute() throws MojoExecutionException {
        // The TreeMap keeps entries sorted by zip entry name, whatever order the artifacts arrive
        // in. collect gives each artifact names of its own, so none replaces another.
        var entries = new TreeMap<String, Path>();
        int included = 0;
        for (Artifact a : project.getArtifacts()) {
            String ga = a.getGroupId() + ":" + a.getArtifactId();
            // Excludes are checked first, so an artifact matching both lists is left out.
            if (matchesAny(excludes, ga)) {
                continue;
            }
            // An empty include list admits every artifact that is not excluded.
            if (!includes.isEmpty() && !matchesAny(includes, ga)) {
                continue;
            }
            if (collect(a, entries)) {
                // Counts every artifact whose jar was found, including those bundled without a
                // pom.
                included++;
            }
        }

        Path beefyDir = outputDir.toPath().resolve("META-INF/BEEFY");
        Path out = beefyDir.resolve("deps.zip");
        try {
            Files.createDirectories(beefyDir);
            DeterministicZip.write(out, timeMillis(), entries);
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to write " + out, e);
        }
        getLog().info("Bundled " + included + " artifact(s) into " + out);
    }

    private boolean collect(Artifact a, Map<String, Path> entries) {
        File jar = a.getFile();
        if (jar == null || !jar.isFile()) {
            getLog().warn("No file for " + a + ", skipping");
            return false;
        }
        String base = a.getArtifactId() + "-" + a.getBaseVersion();
        // A classified jar sits beside the main jar and shares its pom.
        String jarName = base + (a.hasClassifier() ? "-" + a.getClassifier() : "");
        Path pom = pomFor(a);
        // Names already held by another group's artifact get this one's groupId in front.
        if (entries.containsKey(jarName + ".jar")
                || pom != null && !pom.equals(entries.getOrDefault(base + ".pom", pom))) {
            base = a.getGroupId() + "-" + base;
            jarName = a.getGroupId() + "-" + jarName;
        }
        entries.put(jarName + ".jar", jar.toPath());
        if (pom != null) {
            entries.put(base + ".pom", pom);
        } else {
            getLog().warn("No pom found for " + a + ", bundling jar only");
        }
        return true;
    }

    private Path pomFor(Artifact a) {
        MavenProject reactor = reactorProjects.stream()
            .filter(p -> p.getGroupId().equals(a.getGroupId())
                && p.getArtifactId().equals(a.getArtifactId())
                && p.getVersion().equals(a.getBaseVersion()))
            .findFirst().orElse(null);
        // A pom from a reactor module is preferred over one found beside the jar.
        if (reactor != null && reactor.getFile() != null) {
            return reactor.getFile().toPath();
        }
        // This is only reached after collect has checked that the artifact's file exists, so
        // getFile is non-null here.
        Path sibling = a.getFile().toPath()
            .resolveSibling(a.getArtifactId() + "-" + a.getBaseVersion() + ".pom");
        return Files.isRegularFile(sibling) ? sibling : null;
    }

    private long timeMillis() {
        if (outputTimestamp == null || outputTimestamp.isBlank()) {
            // With no timestamp, the entry times are epoch millisecond 0.
            return 0L;
        }
        // For example, "10" gives 10000 ms. A value that is neither digits nor an ISO-8601 instant
        // makes Instant.parse throw DateTimeParseException, which execute does not catch.
        String s = outputTimestamp.trim();
        // A plain number is epoch seconds; anything else is parsed as an ISO-8601 instant.
        return s.matches("\\d+") ? Long.parseLong(s) * 1000L : Instant.parse(s).toEpochMilli();
    }

    private static boolean matchesAny(List<String> patterns, String ga) {
        for (String p : patterns) {
            // matches() needs the whole group:artifact string to match, not just a part of it.
            if (glob(p).matcher(ga).matches()) {
                return true;
            }
        }
        return false;
    }

    /** A glob matching "group:artifact"; a pattern without ':' implies any artifact. */
    private static Pattern glob(String pattern) {
        // For example, "org.foo" becomes "org.foo:*", which matches every artifact in that group.
        String p = pattern.indexOf(':') < 0 ? pattern + ":*" : pattern;
        // A limit of -1 keeps trailing empty parts, so a trailing '*' still adds a final ".*". For
        // example, "org.*:core" becomes \Qorg.\E.*\Q:core\E, and only '*' acts as a wildcard.
        String[] parts = p.split("\\*", -1);
        var sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(".*");
            }
            sb.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(sb.toString());
    }
}
