/**
 * Exports the signing and boot package and requires the common module.
 */
module pro.javacard.beefy.sshsig {
	requires pro.javacard.beefy.common;
	exports pro.javacard.beefy.sshsig;
}
