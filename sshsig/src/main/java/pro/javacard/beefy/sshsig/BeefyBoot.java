package pro.javacard.beefy.sshsig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The Main-Class of a wrapped jar: starts the application's own main class, which the wrap goal
 * moved to the Beefy-Main-Class manifest attribute.
 */
public final class BeefyBoot {

	private BeefyBoot() {
		// entry point only
	}

	public static void main(String[] args) throws Throwable {
		// The jar this class was loaded from is the wrapped jar, whatever else is on the class path.
		Path jar = Path.of(BeefyBoot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String mainClass;
		try (JarFile jf = new JarFile(jar.toFile())) {
			Manifest mf = jf.getManifest();
			mainClass = mf == null ? null : mf.getMainAttributes().getValue("Beefy-Main-Class");
		}
		if (mainClass == null) {
			throw new IllegalStateException("No Beefy-Main-Class in the manifest of " + jar);
		}
		Method main = Class.forName(mainClass).getMethod("main", String[].class);
		try {
			main.invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			// The application's own exception comes out, not the reflective wrapper around it.
			throw e.getCause();
		}
	}
}
