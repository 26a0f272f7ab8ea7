package pro.javacard.beefy.sshsig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import pro.javacard.beefy.common.AtomicFiles;

/**
 * Signs files in OpenSSH's SSHSIG format with a key held in the running SSH agent, so that
 * {@code ssh-keygen -Y check-novalidate -n file} accepts the signature.
 */
public final class BeefySig {

	// SSH agent protocol message numbers.
	private static final int REQUEST_IDENTITIES = 11;
	private static final int IDENTITIES_ANSWER = 12;
	private static final int SIGN_REQUEST = 13;
	private static final int SIGN_RESPONSE = 14;
	/** Asks the agent for an rsa-sha2-512 signature; SSHSIG refuses SHA-1 RSA signatures. */
	private static final int RSA_SHA2_512 = 4;

	private static final byte[] MAGIC = "SSHSIG".getBytes(StandardCharsets.US_ASCII);
	private static final String NAMESPACE = "file";
	private static final String HASH = "sha512";

	private BeefySig() {
		// utility class
	}

	/**
	 * Sign {@code file} with the agent's key {@code signer} (a public key as a .pub file writes it:
	 * {@code type base64 [comment]}) into {@code <file>.sig}.
	 */
	public static void signFile(Path file, String signer) throws IOException, GeneralSecurityException {
		String[] parts = signer.trim().split("\\s+");
		if (parts.length < 2) {
			throw new IOException("Not an SSH public key: " + signer);
		}
		byte[] keyBlob = Base64.getDecoder().decode(parts[1]);

		MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
		try (InputStream in = Files.newInputStream(file)) {
			in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), sha512));
		}
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		DataOutputStream sd = new DataOutputStream(signed);
		sd.write(MAGIC);
		writeScope(sd);
		writeString(sd, sha512.digest());

		byte[] signature = agentSign(keyBlob, signer, "ssh-rsa".equals(parts[0]) ? RSA_SHA2_512 : 0,
				signed.toByteArray());

		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream bd = new DataOutputStream(blob);
		bd.write(MAGIC);
		bd.writeInt(1);
		writeString(bd, keyBlob);
		writeScope(bd);
		writeString(bd, signature);

		String b64 = Base64.getEncoder().encodeToString(blob.toByteArray());
		StringBuilder armored = new StringBuilder("-----BEGIN SSH SIGNATURE-----\n");
		// OpenSSH wraps the armor at 70 characters, which the MIME encoder cannot do (it rounds to 68).
		for (int i = 0; i < b64.length(); i += 70) {
			armored.append(b64, i, Math.min(i + 70, b64.length())).append('\n');
		}
		armored.append("-----END SSH SIGNATURE-----\n");
		AtomicFiles.write(file.resolveSibling(file.getFileName() + ".sig"),
				os -> os.write(armored.toString().getBytes(StandardCharsets.US_ASCII)));
	}

	/** Ask the agent at $SSH_AUTH_SOCK to sign {@code data} with the key {@code keyBlob}. */
	private static byte[] agentSign(byte[] keyBlob, String signer, int flags, byte[] data) throws IOException {
		String sock = System.getenv("SSH_AUTH_SOCK");
		if (sock == null) {
			throw new IOException("SSH_AUTH_SOCK not set");
		}
		try (SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX)) {
			ch.connect(UnixDomainSocketAddress.of(sock));
			DataOutputStream out = new DataOutputStream(Channels.newOutputStream(ch));
			DataInputStream in = new DataInputStream(Channels.newInputStream(ch));

			ByteArrayOutputStream request = new ByteArrayOutputStream();
			request.write(REQUEST_IDENTITIES);
			DataInputStream ids = exchange(out, in, request.toByteArray());
			if (ids.readUnsignedByte() != IDENTITIES_ANSWER) {
				throw new IOException("The SSH agent did not list its keys");
			}
			boolean held = false;
			for (int n = ids.readInt(); n > 0 && !held; n--) {
				held = Arrays.equals(readString(ids), keyBlob);
				readString(ids); // comment
			}
			if (!held) {
				throw new IOException("The SSH agent does not hold the key " + signer);
			}

			request.reset();
			DataOutputStream rd = new DataOutputStream(request);
			rd.write(SIGN_REQUEST);
			writeString(rd, keyBlob);
			writeString(rd, data);
			rd.writeInt(flags);
			DataInputStream answer = exchange(out, in, request.toByteArray());
			// Anything but a signature, usually SSH_AGENT_FAILURE (5), is a refusal.
			if (answer.readUnsignedByte() != SIGN_RESPONSE) {
				throw new IOException("The SSH agent refused to sign with " + signer);
			}
			return readString(answer);
		}
	}

	/** Send one length-framed message and read the framed answer. */
	private static DataInputStream exchange(DataOutputStream out, DataInputStream in, byte[] message)
			throws IOException {
		out.writeInt(message.length);
		out.write(message);
		out.flush();
		byte[] answer = new byte[in.readInt()];
		in.readFully(answer);
		return new DataInputStream(new ByteArrayInputStream(answer));
	}

	/** Namespace, reserved and hash algorithm: the fields that the signed data and the blob share. */
	private static void writeScope(DataOutputStream out) throws IOException {
		writeString(out, NAMESPACE.getBytes(StandardCharsets.US_ASCII));
		writeString(out, new byte[0]);
		writeString(out, HASH.getBytes(StandardCharsets.US_ASCII));
	}

	private static void writeString(DataOutputStream out, byte[] value) throws IOException {
		out.writeInt(value.length);
		out.write(value);
	}

	private static byte[] readString(DataInputStream in) throws IOException {
		byte[] value = new byte[in.readInt()];
		in.readFully(value);
		return value;
	}
}
