/*
 * Hashes the command-line words with SHA-256, reads the digest as a scalar k and multiplies the
 * P-256 base point by it. A field is built from the prime p first, because the curve is created
 * through that field instance and the point through that curve instance. The scalar is an element
 * of the same field. The caller-supplied hash class reports its bit length and strength only for
 * the printout.
 */
import de.gardarix.nds.ec.math.FiniteField;
import de.gardarix.nds.protocol.constants.IHashAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashes the message given on the command line with SHA-256, takes the digest as scalar k and
 * prints k G on NIST P-256 and its affine x.
 */
public class Example {

    /** The library has no IHashAlgorithm of its own: a caller implements it, as here. */
    static class Sha256 implements IHashAlgorithm {
        /**
         * Matches the 32-byte digest that MessageDigest returns for SHA-256.
         */
        public int getBitLength() {
            return 256;
        }

        /**
         * Reported in the output only; nothing in this example reads it for a decision.
         */
        public int getSecurityStrength() {
            return 128;
        }

        /**
         * A new MessageDigest is obtained per call, so no digest state is shared between calls.
         */
        public byte[] computeHash(byte[] data) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(data);
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-256, so this branch only wraps the checked
                // exception.
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) {
        IHashAlgorithm hash = new Sha256();
        // With no arguments the joined string is empty and the digest of zero bytes is used.
        byte[] digest = hash.computeHash(String.join(" ", args).getBytes(StandardCharsets.UTF_8));

        // The hex modulus p of P-256; the curve and all elements below must come from this same
        // field object.
        FiniteField field = new FiniteField("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF");
        // The coefficients a and b of Y^2 = X^3 + a X + b, built as an inner object of the field.
        FiniteField.EllipticCurve p256 = field.new EllipticCurve(
                "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC",
                "5AC47B77C67EA89A51BE5E926F8FA706B1091A6A14EBF795564A3E73518A2CFF");
        // The base point G. The constructor rejects coordinates that are not on the curve.
        FiniteField.EllipticCurve.Point g = p256.new Point(
                "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296",
                "4FE19AAE2400F1A8BAF430290F784A84A72102FCF3280F09FFEAC1E946969D59");

        // The 64 hex digits of the digest become k. The FieldElement constructor rejects a value
        // not below p with NumberFormatException, as FieldElementTest.parseAndPrint shows with p
        // itself.
        FiniteField.FieldElement k = field.new FieldElement(HexFormat.of().formatHex(digest));
        FiniteField.EllipticCurve.Point kg = g.multiply(k);
        System.out.println("hash (" + hash.getBitLength() + " bits, strength " + hash.getSecurityStrength() + "): k = " + k);
        System.out.println("k G = " + kg);
        System.out.println("x   = " + kg.getX());
    }
}
