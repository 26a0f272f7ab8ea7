/**
 * Exports the common package, which holds the atomic file writer.
 */
module pro.javacard.beefy.common {
	exports pro.javacard.beefy.common;
}
