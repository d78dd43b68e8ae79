/*
 * Tests FiniteField elements against BigInteger as the reference on five primes. forEachPair draws
 * 300 pairs per prime from a seeded Random, with p - 1 and zero included. It hands each pair to a
 * check both as BigInteger and as FieldElement. Every result is read back through toString as hex
 * and compared with the BigInteger value mod p. Separate tests cover parsing, random elements,
 * comparison, bit access and width-w NAF recoding.
 */
package de.gardarix.nds.ec.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/**
 * Field arithmetic checked against java.math.BigInteger on the moduli of P-256, secp256k1,
 * brainpoolP256r1, a one-word prime with the high bit set and a small one without.
 */
public class FieldElementTest {

    static final String P256 = "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF";
    static final String SECP256K1 = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F";
    static final String BRAINPOOL = "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377";
    /**
     * A one-word prime with the high bit set and a small prime without it cover short moduli
     * beside the 256-bit ones.
     */
    static final String[] PRIMES = {P256, SECP256K1, BRAINPOOL, "FFFFFFFB", "65"};

    /**
     * The fixed seed makes every run draw the same pairs.
     */
    private final Random random = new Random(42);

    static BigInteger big(FiniteField.FieldElement e) {
        // toString gives hex without a prefix, so radix 16 parses it back exactly.
        return new BigInteger(e.toString(), 16);
    }

    private BigInteger below(BigInteger p) {
        // Eight extra random bits before mod keep the bias toward small residues low. For p = 0x65
        // (7 bits), 15 random bits give 32768 values folded onto 101 residues.
        return new BigInteger(p.bitLength() + 8, random).mod(p);
    }

    private interface Check {
        void run(FiniteField field, BigInteger p, BigInteger x, BigInteger y,
                FiniteField.FieldElement fx, FiniteField.FieldElement fy);
    }

    /** Runs the check on random pairs below each prime, p - 1 and zero among them. */
    private void forEachPair(Check check) {
        for (String hex : PRIMES) {
            FiniteField field = new FiniteField(hex);
            BigInteger p = new BigInteger(hex, 16);
            for (int t = 0; t < 300; t++) {
                // t = 0 gives x = y = p - 1, the largest element, and t = 1 pairs a random x with
                // y = 0.
                BigInteger x = (t == 0) ? p.subtract(BigInteger.ONE) : below(p);
                BigInteger y = (t == 1) ? BigInteger.ZERO : (t == 0) ? x : below(p);
                check.run(field, p, x, y, field.new FieldElement(x.toString(16)),
                        field.new FieldElement(y.toString(16)));
            }
        }
    }

    @Test
    public void fieldFromHexModulus() {
        FiniteField field = new FiniteField(P256);
        assertEquals(P256.toLowerCase(), field.p.toString());
        assertEquals("0", field.ZERO.toString());
        assertEquals("1", field.ONE.toString());
    }

    @Test
    public void parseAndPrint() {
        FiniteField field = new FiniteField(P256);
        // Uppercase digits and leading zeros are accepted, and the output is lowercase without
        // leading zeros.
        assertEquals("1000000000000000000000000f", field.new FieldElement("0001000000000000000000000000F").toString());
        assertEquals("0", field.new FieldElement("0000").toString());
        assertThrows(NumberFormatException.class, () -> field.new FieldElement(""));
        assertThrows(NumberFormatException.class, () -> field.new FieldElement("12G4"));
        assertThrows(NumberFormatException.class, () -> field.new FieldElement("-5"));
        // A value equal to p is out of range and is rejected like the malformed strings.
        assertThrows(NumberFormatException.class, () -> field.new FieldElement(P256));
    }

    @Test
    public void randomElementsAreBelowPAndVary() {
        for (String hex : PRIMES) {
            FiniteField field = new FiniteField(hex);
            BigInteger p = new BigInteger(hex, 16);
            Set<BigInteger> tops = new HashSet<>();
            for (int t = 0; t < 200; t++) {
                // The no-argument constructor draws a random element.
                BigInteger r = big(field.new FieldElement());
                assertTrue(hex + ": " + r.toString(16), r.compareTo(p) < 0);
                // The top 32 bits are kept, or the whole value when p is shorter than 32 bits, so
                // that 200 draws must give more than 20 distinct results.
                tops.add(r.shiftRight(Math.max(0, p.bitLength() - 32)));
            }
            assertTrue(hex, tops.size() > 20);
        }
    }

    @Test
    public void addSubtractNegate() {
        forEachPair((field, p, x, y, fx, fy) -> {
            assertEquals(x.add(y).mod(p), big(fx.add(fy)));
            assertEquals(x.subtract(y).mod(p), big(fx.subtract(fy)));
            assertEquals(x.negate().mod(p), big(fx.negate()));
        });
        FiniteField field = new FiniteField(P256);
        // Zero negates to zero, not to p.
        assertTrue(field.ZERO.negate().equals(field.ZERO));
    }

    @Test
    public void multiplyWithBarrettReduction() {
        forEachPair((field, p, x, y, fx, fy) -> {
            assertEquals(x.multiply(y).mod(p), big(fx.multiply(fy)));
            int word = random.nextInt(Integer.MAX_VALUE);
            // word is a non-negative int below Integer.MAX_VALUE.
            assertEquals(x.multiply(BigInteger.valueOf(word)).mod(p), big(fx.multiplyByWord(word)));
        });
        FiniteField field = new FiniteField(P256);
        FiniteField.FieldElement minusOne = field.ONE.negate();
        // (p - 1)^2 = p^2 - 2p + 1, which is 1 mod p.
        assertEquals("1", minusOne.multiply(minusOne).toString());
        // 2^288 = b^(k+1): its low k+1 words are zero, below those of q3 * p.
        FiniteField.FieldElement twoTo144 = field.new FieldElement(BigInteger.ONE.shiftLeft(144).toString(16));
        assertEquals(BigInteger.ONE.shiftLeft(288).mod(new BigInteger(P256, 16)), big(twoTo144.multiply(twoTo144)));
        assertEquals("0", field.ZERO.multiplyByWord(3).toString());
        // 3 times 0x65 is 0x12F, exactly 3p, so the reduction must give 0.
        assertEquals("0", new FiniteField("65").new FieldElement("3").multiplyByWord(0x65).toString());
    }

    @Test
    public void divideAndInvert() {
        forEachPair((field, p, x, y, fx, fy) -> {
            if (y.signum() == 0) {
                // Dividing by zero throws ArithmeticException instead of returning a value.
                assertThrows(ArithmeticException.class, () -> fx.divide(fy));
                return;
            }
            assertEquals(x.multiply(y.modInverse(p)).mod(p), big(fx.divide(fy)));
            assertEquals(y.modInverse(p), big(fy.invert()));
        });
    }

    @Test
    public void compareAndReadBits() {
        forEachPair((field, p, x, y, fx, fy) -> {
            assertEquals(x.compareTo(y), fx.compareTo(fy));
            assertEquals(x.equals(y), fx.equals(fy));
            assertEquals(x.bitLength(), fx.numBits());
            // Bits are tested up to 40 past the length of p, in steps of 7, so testBit above
            // numBits must return false.
            for (int bit = 0; bit < p.bitLength() + 40; bit += 7) {
                assertEquals(x.testBit(bit), fx.testBit(bit));
            }
        });
    }

    @Test
    public void widthNAFRebuildsTheScalar() {
        forEachPair((field, p, x, y, fx, fy) -> {
            for (byte w = 2; w <= 6; w++) {
                byte[] naf = fx.toNAF(w);
                BigInteger value = BigInteger.ZERO;
                // Starting at -w - 1 lets a nonzero digit at index 0 pass the spacing check.
                int lastNonZero = -w - 1;
                for (int i = naf.length - 1; i >= 0; i--) {
                    // Digits are stored lowest first, so the value is rebuilt from the top as
                    // value*2 + digit. For example, [-1, 0, 1] gives 1, then 2, then 3.
                    value = value.shiftLeft(1).add(BigInteger.valueOf(naf[i]));
                }
                for (int i = 0; i < naf.length; i++) {
                    if (naf[i] != 0) {
                        // Each nonzero digit must be odd and below 2^w in absolute value, with
                        // more than w places to the previous one. For w = 2 this means a digit at
                        // index 0 allows the next one only at index 3 or later.
                        assertTrue((naf[i] & 1) == 1 && Math.abs(naf[i]) < (1 << w) && i - lastNonZero > w);
                        lastNonZero = i;
                    }
                }
                assertEquals(x, value);
            }
        });
        FiniteField.FieldElement k = new FiniteField(P256).new FieldElement("1234567");
        // Widths 1, 7 and 32, outside the 2 to 6 used above, are refused.
        for (byte w : new byte[] {1, 7, 32}) {
            assertThrows(IllegalArgumentException.class, () -> k.toNAF(w));
        }
    }
}
