/*
 * Tests the wrap goal on a tiny jar whose main class, Echo, prints its arguments joined by '|'. A
 * real ssh-agent is started once for the class with a new ed25519 key, so signing goes through the
 * socket named in SSH_AUTH_SOCK. The tests check the rewritten manifest and which plugin jars are
 * bundled. They also check that ssh-keygen accepts the .sig file, that java -jar reaches Echo with
 * its arguments, and how rewrapping and failed signing behave. Child processes go through run,
 * which fails the test on a non-zero exit.
 */
package pro.javacard.beefy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.javacard.beefy.common.AtomicFiles;
import pro.javacard.beefy.source.BeefyGit;
import pro.javacard.beefy.sshsig.BeefyBoot;

class WrapMojoTest {

    /** The application that the test wraps: prints its arguments. */
    public static class Echo {
        public static void main(String[] args) {
            System.out.println(String.join("|", args));
        }
    }

    /**
     * Static, so the agent's key files last for the whole class, apart from each test's own tmp.
     */
    @TempDir
    static Path keys;

    private static Process agent;
    private static String key;

    @TempDir
    Path tmp;

    /** An ssh-agent on the socket that surefire names in SSH_AUTH_SOCK, holding a new ed25519 key. */
    @BeforeAll
    static void startAgent() throws Exception {
        Path socket = Path.of(System.getenv("SSH_AUTH_SOCK"));
        // A socket file left from an earlier run is removed before the agent binds the path.
        Files.deleteIfExists(socket);
        // -D keeps the agent in the foreground as this child process, so destroy in stopAgent ends
        // it.
        agent = new ProcessBuilder("ssh-agent", "-D", "-a", socket.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits at most 100 × 100 ms, about ten seconds, for the agent to create its socket.
        for (int i = 0; i < 100 && Files.notExists(socket); i++) {
            Thread.sleep(100);
        }
        // -N with an empty string gives the key no passphrase, so ssh-add needs no input.
        run(null, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", keys.resolve("id").toString());
        run(null, "ssh-add", keys.resolve("id").toString());
        // The public key line (type, base64, comment) is the signer value the goal receives.
        key = Files.readString(keys.resolve("id.pub")).trim();
    }

    @AfterAll
    static void stopAgent() {
        agent.destroy();
    }

    @Test
    void wrapsAndSignsTheJar() throws Exception {
        Path jar = wrap(key);
        try (JarFile wrapped = new JarFile(jar.toFile())) {
            Attributes main = wrapped.getManifest().getMainAttributes();
            // Wrapping makes BeefyBoot the entry point and moves the original Main-Class into
            // Beefy-Main-Class.
            assertEquals(BeefyBoot.class.getName(), main.getValue(Attributes.Name.MAIN_CLASS));
            assertEquals(Echo.class.getName(), main.getValue("Beefy-Main-Class"));
            assertEquals(key, main.getValue("Beefy-Signer"));
            // Copied from the describe property that wrapMojo sets on the project.
            assertEquals("v1-2-gabcdef0", main.getValue("Git-Describe"));
            // beefy-common's dependency trail passes through beefy-sshsig-jar, so AtomicFiles is
            // expected inside; beefy-source's trail does not, so BeefyGit stays out.
            assertNotNull(wrapped.getJarEntry(entryName(AtomicFiles.class)));
            assertNull(wrapped.getJarEntry(entryName(BeefyGit.class)));
        }
        // The jar goes in on stdin; check-novalidate verifies the signature in the file namespace
        // against the key embedded in it.
        String checked = run(jar, "ssh-keygen", "-Y", "check-novalidate", "-n", "file", "-s", jar + ".sig");
        assertTrue(checked.startsWith("Good \"file\" signature"), checked);
    }

    @Test
    void wrappedJarStartsTheRealMainWithItsArgs() throws Exception {
        Path jar = wrap(key);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // An argument containing a space must arrive at Echo as one element.
        assertEquals("one|two words\n", run(null, java, "-jar", jar.toString(), "one", "two words"));
    }

    @Test
    void rewrapKeepsTheRealMainAndSigningNeedsAHeldKey() throws Exception {
        Path jar = wrap(key);
        // Wrapping the already wrapped jar must not record BeefyBoot as the real main class.
        wrapMojo(jar, key).execute();
        try (JarFile wrapped = new JarFile(jar.toFile())) {
            assertEquals(Echo.class.getName(), wrapped.getManifest().getMainAttributes().getValue("Beefy-Main-Class"));
        }

        Path sig = Path.of(jar + ".sig");
        // Removing the signature first lets the last assertion show that neither failed run wrote
        // a new one.
        Files.delete(sig);
        // Without a signer key the goal is expected to fail.
        assertThrows(MojoExecutionException.class, () -> wrapMojo(jar, null).execute());
        // This second key is never added to the agent.
        run(null, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", tmp.resolve("other").toString());
        String other = Files.readString(tmp.resolve("other.pub")).trim();
        MojoExecutionException e = assertThrows(MojoExecutionException.class, () -> wrapMojo(jar, other).execute());
        // The cause carries the agent check's message, which is raised before any signature file
        // is written.
        assertTrue(e.getCause().getMessage().contains("does not hold"), e.getCause().getMessage());
        assertFalse(Files.exists(sig));
    }

    /** Builds a jar with Echo as its Main-Class and runs the goal on it. */
    private Path wrap(String signer) throws Exception {
        Path jar = tmp.resolve("app.jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Echo.class.getName());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf);
                InputStream echo = Echo.class.getResourceAsStream("/" + entryName(Echo.class))) {
            out.putNextEntry(new JarEntry(entryName(Echo.class)));
            echo.transferTo(out);
        }
        wrapMojo(jar, signer).execute();
        return jar;
    }

    /** The goal as Maven configures it, with the plugin's artifacts as ${plugin.artifacts} resolves them. */
    private static WrapMojo wrapMojo(Path jar, String signer) throws Exception {
        MavenProject project = new MavenProject();
        // A fixed describe value, so the Git-Describe check needs no repository.
        project.getProperties().setProperty(DescribeMojo.DESCRIBE_PROPERTY, "v1-2-gabcdef0");
        // The coordinate used in dependency trails to mark artifacts pulled in through the sshsig
        // jar.
        String boot = "pro.javacard:beefy-sshsig-jar:jar:1";
        List<Artifact> pluginArtifacts = List.of(
                pluginArtifact("beefy-sshsig-jar", BeefyBoot.class, List.of(boot)),
                pluginArtifact("beefy-common", AtomicFiles.class, List.of(boot, "pro.javacard:beefy-common:jar:1")),
                pluginArtifact("beefy-source", BeefyGit.class, List.of("pro.javacard:beefy-source:jar:1")));
        return Mojos.inject(new WrapMojo(), "project", project, "jar", jar.toString(), "key", signer,
                "pluginArtifacts", pluginArtifacts);
    }

    /** The plugin's dependency that holds {@code member}, reached through {@code trail}. */
    private static Artifact pluginArtifact(String id, Class<?> member, List<String> trail) throws Exception {
        Artifact a = new DefaultArtifact("pro.javacard", id, "1", "compile", "jar", null, new DefaultArtifactHandler("jar"));
        // Points the artifact at the directory or jar that holds the class on the running class
        // path.
        a.setFile(Path.of(member.getProtectionDomain().getCodeSource().getLocation().toURI()).toFile());
        a.setDependencyTrail(trail);
        return a;
    }

    private static String entryName(Class<?> type) {
        // Nested classes keep their $, as in WrapMojoTest$Echo.class.
        return type.getName().replace('.', '/') + ".class";
    }

    /** Runs a command, with {@code stdin} as its input when given; returns what it printed. */
    private static String run(Path stdin, String... command) throws Exception {
        // Error output is merged in, so a failure shows it in the assertion message.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (stdin != null) {
            pb.redirectInput(stdin.toFile());
        }
        Process p = pb.start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
