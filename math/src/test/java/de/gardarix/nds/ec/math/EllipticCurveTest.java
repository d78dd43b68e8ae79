/*
 * Tests curve arithmetic on P-256, secp256k1 and brainpoolP256r1. For every curve it builds a
 * field, the curve on it and the base point from one row of constants. It checks equality,
 * doubling, addition, negation and the point at infinity. Scalar multiplication is checked through
 * the group order: n G is infinity and (n - 1) G equals -G, for plain multiplication and for every
 * NAF window.
 */
package de.gardarix.nds.ec.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Curve arithmetic on P-256, secp256k1 and brainpoolP256r1, checked against known multiples of the base
 * point G and the group order n (n G is the point at infinity, (n - 1) G is -G).
 */
public class EllipticCurveTest {

    /** p, a, b, Gx, Gy, n of each curve. */
    private static final String[][] CURVES = {
        {FieldElementTest.P256,
            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC",
            "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B",
            "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296",
            "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5",
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551"},
        {FieldElementTest.SECP256K1, "0", "7",
            "79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798",
            "483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8",
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141"},
        {FieldElementTest.BRAINPOOL,
            "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9",
            "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6",
            "8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262",
            "547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997",
            "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7"}};

    /**
     * The expected output for 2 G on P-256, in the format of toString: lowercase hex coordinates
     * in parentheses, without leading zeros.
     */
    private static final String G2 = "(7cf27b188d034f7e8a52380304b51ac3c08969e277f21b35a60b48fc47669978, "
            + "7775510db8ed040293d9ac69f7430dbba7dade63ce982299e04b79d227873d1)";
    /**
     * The expected output for 6 G on P-256, reached in the tests both as 3 G + 3 G and as multiply
     * by 6.
     */
    private static final String G6 = "(b01a172a76a4602c92d3242cb897dde3024c740debb215b4c6b0aae93c2291a9, "
            + "e85c10743237dad56fec0e2dfba703791c00f7701c7e16bdfd7c48538fc77fe2)";

    /**
     * Each call builds a new field and curve, so points from two calls belong to separate
     * instances and their equals is a value comparison.
     */
    private static FiniteField.EllipticCurve curve(String[] c) {
        return new FiniteField(c[0]).new EllipticCurve(c[1], c[2]);
    }

    private static FiniteField.EllipticCurve.Point base(String[] c) {
        // Row indices 3 and 4 hold Gx and Gy.
        return curve(c).new Point(c[3], c[4]);
    }

    @Test
    public void curveFromCoefficients() {
        FiniteField.EllipticCurve curve = curve(CURVES[1]);
        // secp256k1 has a = 0 and b = 7. toString prints both coefficients even when a is zero.
        assertTrue(curve.valid());
        assertEquals("Y^2 = X^3 + 0 * X + 7", curve.toString());
        FiniteField field = new FiniteField(CURVES[0][0]);
        // With a = b = 0 the curve is singular, because 4a^3 + 27b^2 = 0, so the constructor
        // refuses it.
        assertThrows(IllegalArgumentException.class, () -> field.new EllipticCurve("0", "0"));
    }

    @Test
    public void pointOnTheCurve() {
        for (String[] c : CURVES) {
            FiniteField.EllipticCurve.Point g = base(c);
            assertFalse(g.isInfinity());
            // The row constants are uppercase, but getX prints lowercase.
            assertEquals(c[3].toLowerCase(), g.getX().toString());
            assertEquals(c[4].toLowerCase(), g.getY().toString());
            assertTrue(g.equals(base(c)));
            assertFalse(g.equals(g.twice()));
            // Using Gx as the y coordinate fails the curve equation, so the point constructor
            // throws.
            assertThrows(IllegalArgumentException.class, () -> curve(c).new Point(c[3], c[3]));
        }
        // The no-argument constructor gives the point at infinity, printed as INF.
        FiniteField.EllipticCurve.Point inf = curve(CURVES[0]).new Point();
        assertTrue(inf.isInfinity());
        assertEquals("INF", inf.toString());
    }

    @Test
    public void pointAddition() {
        FiniteField.EllipticCurve.Point g = base(CURVES[0]);
        assertEquals(G2, g.twice().toString());
        // 2G + G - G must come back to exactly 2G.
        assertEquals(G2, g.twice().add(g).subtract(g).toString());
        assertEquals("INF", g.add(g.negate()).toString());
        assertEquals("INF", g.subtract(g).toString());
        // Adding infinity leaves G unchanged.
        assertEquals(g.toString(), g.add(curve(CURVES[0]).new Point()).toString());
        FiniteField.EllipticCurve.Point inf = curve(CURVES[0]).new Point();
        assertTrue(inf.subtract(inf).isInfinity());
    }

    @Test
    public void samePointWithOtherZIsDoubled() {
        // a and b are both 3 G, reached by two routes, so their internal coordinates may carry a
        // different Z. add must still see them as the same point: it must double to get 6 G and
        // subtract to get INF.
        FiniteField.EllipticCurve.Point g = base(CURVES[0]);
        FiniteField.EllipticCurve.Point a = g.twice().add(g);
        // The scalar 3 is a field element mod p, not mod n.
        FiniteField.EllipticCurve.Point b = g.multiply(new FiniteField(CURVES[0][0]).new FieldElement("3"));
        assertEquals(G6, a.add(b).toString());
        assertEquals("INF", a.subtract(b).toString());
    }

    @Test
    public void scalarMultiplication() {
        for (String[] c : CURVES) {
            FiniteField field = new FiniteField(c[0]);
            FiniteField.EllipticCurve.Point g = base(c);
            // On each curve n is below p, so it can be stored as a field element; for P-256 the
            // two agree in their top 32 bits and n is smaller after that.
            FiniteField.FieldElement n = field.new FieldElement(c[5]);
            FiniteField.FieldElement nMinusOne = n.subtract(field.ONE);
            String minusG = g.negate().toString();
            // n G reaches infinity, and one step less gives the negation of G.
            assertTrue(g.multiply(n).isInfinity());
            assertEquals(minusG, g.multiply(nMinusOne).toString());
            // The window widths 2 to 6 are tried both ways: with the table built inside multiply
            // and with a table from precomputeNAFPoints passed in.
            for (byte w = 2; w <= 6; w++) {
                assertEquals(minusG, g.multiply(nMinusOne, w).toString());
                assertEquals(minusG, g.multiply(nMinusOne, g.precomputeNAFPoints(w), w).toString());
            }
        }
        assertEquals(G6, base(CURVES[0]).multiply(new FiniteField(CURVES[0][0]).new FieldElement("6")).toString());
    }
}
