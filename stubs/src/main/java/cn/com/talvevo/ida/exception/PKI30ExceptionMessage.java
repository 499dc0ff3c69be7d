/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the error
 * codes EDDSAParser raises with PKIException.
 */
package cn.com.talvevo.ida.exception;

public class PKI30ExceptionMessage {

	/** The key data is not a DER SEQUENCE, or its type disagrees with its encoding. */
	public static final String PK30E0001 = "PK30E0001";
	/** The key SEQUENCE has neither 2 (public key) nor 4 (private key) elements. */
	public static final String PK30E0002 = "PK30E0002";
	/** The key's algorithm is not Ed25519, Ed448, X25519 or X448. */
	public static final String PK30E0003 = "PK30E0003";
}
