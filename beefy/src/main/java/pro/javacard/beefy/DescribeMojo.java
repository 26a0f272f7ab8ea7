/*
 * Runs git describe on the project base directory and stores the result as a Maven project
 * property, so later goals in the same build can read it; WrapMojo copies a non-blank value into
 * the jar manifest as Git-Describe.
 */
package pro.javacard.beefy;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

import pro.javacard.beefy.source.BeefySourcePackager;

/** Records git describe in the beefy.git.describe Maven property. */
@Mojo(name = "describe",
        defaultPhase = LifecyclePhase.INITIALIZE,
        threadSafe = true)
public class DescribeMojo extends AbstractMojo {

    public static final String DESCRIBE_PROPERTY = "beefy.git.describe";

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Parameter(defaultValue = "${project.basedir}", readonly = true, required = true)
    private File baseDir;

    @Override public void execute() {
        export(project, baseDir, getLog());
    }

    /**
     * Static so that SourceMojo can set the same property after packing source, without a
     * DescribeMojo instance.
     */
    static void export(MavenProject project, File baseDir, Log log) {
        String described = BeefySourcePackager.describe(baseDir.toPath());
        project.getProperties().setProperty(DESCRIBE_PROPERTY, described);
        // An empty result is still stored as the property value; only the log shows it as (none).
        log.info("git describe: " + (described.isEmpty() ? "(none)" : described));
    }
}
