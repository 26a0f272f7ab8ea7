/**
 * Declares the module, which reads the common module and JGit and exports only the source package.
 */
module pro.javacard.beefy.source {
	requires pro.javacard.beefy.common;
	requires org.eclipse.jgit;
	exports pro.javacard.beefy.source;
}
