package pro.javacard.beefy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

import pro.javacard.beefy.common.AtomicFiles;
import pro.javacard.beefy.source.DeterministicZip;
import pro.javacard.beefy.sshsig.BeefyBoot;
import pro.javacard.beefy.sshsig.BeefySig;

/**
 * Injects the BeefyBoot boot entry point into the built jar and signs it.
 *
 * <p>The environment variable {@code BEEFY_KEY}, if set, overrides the
 * {@code beefy.key} parameter.</p>
 */
@Mojo(name = "wrap",
        defaultPhase = LifecyclePhase.PACKAGE,
        threadSafe = true)
public class WrapMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    /** Main-Class to launch from BeefyBoot; defaults to the jar's own Main-Class. */
    @Parameter(property = "beefy.mainClass")
    private String mainClass;

    /** Signing key. Overridden by the BEEFY_KEY environment variable. */
    @Parameter(property = "beefy.key")
    private String key;

    /** Jar to wrap and sign; defaults to the project's built artifact. */
    @Parameter(property = "beefy.jar")
    private String jar;

    /** The plugin's resolved dependencies; the boot closure is taken from these. */
    @Parameter(defaultValue = "${plugin.artifacts}", readonly = true, required = true)
    private List<Artifact> pluginArtifacts;

    /** The artifact whose dependency closure holds BeefyBoot. */
    private static final String BOOT_GA = "pro.javacard:beefy-sshsig-jar";

    @Override
    public void execute() throws MojoExecutionException {
        Path target = targetJar();
        if (!Files.isRegularFile(target)) {
            throw new MojoExecutionException("Jar to wrap not found: " + target);
        }

        String fromEnv = System.getenv("BEEFY_KEY");
        // A non-blank BEEFY_KEY wins; a blank one falls back to beefy.key.
        String signer = fromEnv != null && !fromEnv.isBlank() ? fromEnv : key;
        if (signer == null || signer.isBlank()) {
            throw new MojoExecutionException("No signing key: set beefy.key or the BEEFY_KEY environment variable");
        }

        try {
            if (rewriteManifest(target, signer)) {
                getLog().info("Wrapped " + target + " with " + BeefyBoot.class.getName());
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to wrap " + target, e);
        }

        // This is checked after wrapping, so a missing agent fails the build with the jar already
        // rewritten.
        if (System.getenv("SSH_AUTH_SOCK") == null) {
            throw new MojoExecutionException("SSH_AUTH_SOCK not set; signing requires a reachable SSH agent");
        }

        try {
            BeefySig.signFile(target, signer);
        } catch (Exception e) {
            throw new MojoExecutionException("Failed to sign " + target + " with " + signer, e);
        }
        getLog().info("Signed " + target + " with " + signer);
    }

    private Path targetJar() {
        // An explicit beefy.jar wins. Next comes the project artifact's file, which stays null
        // until a packaging goal sets it. Otherwise the conventional build-directory/finalName.jar
        // path is used.
        if (jar != null) {
            return Path.of(jar);
        }
        File artifact = project.getArtifact().getFile();
        if (artifact != null) {
            return artifact.toPath();
        }
        return Path.of(project.getBuild().getDirectory(),
                project.getBuild().getFinalName() + ".jar");
    }

    /** Rewrites the manifest in place. Returns false if the jar was already wrapped. */
    private boolean rewriteManifest(Path target, String signer) throws IOException, MojoExecutionException {
        Manifest mf;
        Path tmp = null;
        try (JarFile src = new JarFile(target.toFile())) {
            mf = src.getManifest();
            if (mf == null) {
                throw new MojoExecutionException("Jar has no manifest: " + target);
            }
            Attributes main = mf.getMainAttributes();

            // A jar that is already wrapped is left untouched, so rerunning does not nest
            // BeefyBoot. execute still signs it afterwards.
            if (BeefyBoot.class.getName().equals(main.getValue(Attributes.Name.MAIN_CLASS))) {
                getLog().info(target + " already wrapped, skipping");
                return false;
            }

            // A configured mainClass wins over the manifest's entry. The manifest value is read
            // here, before it is overwritten below.
            String realMain = mainClass != null ? mainClass : main.getValue(Attributes.Name.MAIN_CLASS);
            if (realMain == null) {
                throw new MojoExecutionException("No mainClass configured and no Main-Class in manifest");
            }

            // The real entry point moves to Beefy-Main-Class, and BeefyBoot becomes Main-Class.
            main.put(Attributes.Name.MAIN_CLASS, BeefyBoot.class.getName());
            main.putValue("Beefy-Main-Class", realMain);
            main.putValue("Beefy-Signer", signer);

            // Record git describe, if known.
            String describe = project.getProperties().getProperty(DescribeMojo.DESCRIBE_PROPERTY);
            if (describe != null && !describe.isBlank()) {
                main.putValue("Git-Describe", describe);
            }

            // The new jar is written to a temp file and replaces the target only at the commit
            // below. Until then, any exception leaves the target as it was.
            tmp = AtomicFiles.createTemp(target);
            // The project's own entries are written first, so they win over same-named entries
            // from the boot closure.
            HashSet<String> written = new HashSet<>();
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
                Enumeration<JarEntry> entries = src.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    byte[] data;
                    // Only the manifest is replaced by the edited copy. Every other entry keeps
                    // its bytes, time and compression method.
                    if (JarFile.MANIFEST_NAME.equals(entry.getName())) {
                        var buf = new ByteArrayOutputStream();
                        mf.write(buf);
                        data = buf.toByteArray();
                    } else {
                        try (InputStream is = src.getInputStream(entry)) {
                            data = is.readAllBytes();
                        }
                    }
                    DeterministicZip.entry(out, entry.getName(), entry.getTime(), data, entry.getMethod());
                    written.add(entry.getName());
                }
                // Dependencies are merged after the project's entries, and each skips names that
                // are already taken.
                for (File dep : bootClosure()) {
                    mergeDependency(out, dep, written);
                }
            }
            // The wrapped jar must carry BeefyBoot itself, or it cannot start.
            String bootEntry = BeefyBoot.class.getName().replace('.', '/') + ".class";
            // Throwing here skips the commit, so the target jar is not replaced.
            if (!written.contains(bootEntry)) {
                throw new MojoExecutionException("BeefyBoot missing after merging the boot closure; "
                        + "beefy-sshsig-jar is not on the plugin's dependencies");
            }
        } catch (IOException | MojoExecutionException | RuntimeException e) {
            // Without the commit the temp file is of no use, and it must not pile up beside the target.
            if (tmp != null) {
                Files.deleteIfExists(tmp);
            }
            throw e;
        }
        // The commit runs after the try block has closed the source JarFile that reads the target.
        AtomicFiles.commit(tmp, target);
        return true;
    }

    /** Files of the boot artifact and its dependencies, as resolved for this plugin. */
    private List<File> bootClosure() {
        // Missing or non-file artifacts are dropped silently. The BeefyBoot check after merging
        // still catches a missing boot artifact.
        return pluginArtifacts.stream()
                .filter(WrapMojo::inBootClosure)
                .map(Artifact::getFile)
                .filter(f -> f != null && f.isFile())
                .toList();
    }

    /** True for the boot artifact and for anything reached through it. */
    private static boolean inBootClosure(Artifact a) {
        if (BOOT_GA.equals(a.getGroupId() + ":" + a.getArtifactId())) {
            return true;
        }
        // The trailing ':' stops an artifactId that only starts with beefy-sshsig-jar from
        // matching.
        for (String step : a.getDependencyTrail()) {
            if (step.startsWith(BOOT_GA + ":")) {
                return true;
            }
        }
        return false;
    }

    /** Copies a dependency's entries, deflated, into the jar being wrapped, skipping names already written. */
    private static void mergeDependency(ZipOutputStream out, File dep, Set<String> written) throws IOException {
        try (JarFile jf = new JarFile(dep)) {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // add returns false for a duplicate, so the first occurrence of a name wins,
                // whether it came from the project jar or an earlier dependency.
                if (entry.isDirectory() || skipFromDependency(name) || !written.add(name)) {
                    continue;
                }
                try (InputStream is = jf.getInputStream(entry)) {
                    // Dependency entries are always deflated, whatever their original method was.
                    DeterministicZip.entry(out, name, entry.getTime(), is.readAllBytes(),
                            ZipEntry.DEFLATED);
                }
            }
        }
    }

    /** Entries never carried over from a dependency: its manifest, module-info, Maven metadata and signature files. */
    private static boolean skipFromDependency(String name) {
        // A dependency's manifest and module descriptor would clash with the wrapped jar's own.
        // endsWith also catches versioned module-info entries.
        if (JarFile.MANIFEST_NAME.equals(name) || name.endsWith("module-info.class")) {
            return true;
        }
        // Signature files belong to the dependency's own manifest, which is not carried over.
        return name.startsWith("META-INF/")
                && (name.startsWith("META-INF/maven/")
                        || name.endsWith(".SF") || name.endsWith(".RSA")
                        || name.endsWith(".DSA") || name.endsWith(".EC"));
    }
}
