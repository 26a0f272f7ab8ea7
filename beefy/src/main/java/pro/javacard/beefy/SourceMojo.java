/*
 * Packs the git source tree under the project base directory into a zip at
 * BeefyGit.SOURCE_ZIP_PATH inside the build output directory, then sets the git describe property
 * again. The three allow flags go straight to BeefySourcePackager.pack, and any exception it
 * throws fails the build as a MojoExecutionException. The describe step runs only after a
 * successful pack, because a failure throws first.
 */
package pro.javacard.beefy;

import java.io.File;
import java.nio.file.Path;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

import pro.javacard.beefy.source.BeefyGit;
import pro.javacard.beefy.source.BeefySourcePackager;

/** Bundles the project's git source tree into META-INF/BEEFY/source.zip. */
@Mojo(name = "source",
        defaultPhase = LifecyclePhase.PROCESS_CLASSES,
        threadSafe = true)
public class SourceMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Parameter(defaultValue = "${project.basedir}", readonly = true, required = true)
    private File baseDir;

    @Parameter(defaultValue = "${project.build.outputDirectory}", readonly = true, required = true)
    private File outputDir;

    /** Allow packaging a working tree with uncommitted changes. */
    @Parameter(property = "beefy.allowDirty", defaultValue = "false")
    private boolean allowDirty;

    /** Allow packaging a shallow clone. */
    @Parameter(property = "beefy.allowShallow", defaultValue = "false")
    private boolean allowShallow;

    /** Allow packaging a project with git submodules. */
    @Parameter(property = "beefy.allowSubmodules", defaultValue = "false")
    private boolean allowSubmodules;

    @Override
    public void execute() throws MojoExecutionException {
        Path out = outputDir.toPath().resolve(BeefyGit.SOURCE_ZIP_PATH);
        try {
            BeefySourcePackager.pack(baseDir.toPath(), out,
                    allowDirty, allowShallow, allowSubmodules);
            getLog().info("Bundled source into " + out);
        } catch (Exception e) {
            // The cause's message is copied into the text so that Maven's error line shows why
            // packing failed, not just the wrapper message.
            throw new MojoExecutionException("Failed to bundle source: " + e.getMessage(), e);
        }
        // Runs on every successful execution, so the property is set even when the describe goal
        // is not bound in the build.
        DescribeMojo.export(project, baseDir, getLog());
    }
}
