/*
 * Implements arithmetic modulo a prime p given in hexadecimal, and elliptic-curve point arithmetic
 * on top of it. FieldElement stores a nonnegative value as little-endian 32-bit words. Its add and
 * subtract correct the result by p at most once, multiply and multiplyByWord reduce through
 * Barrett reduction with the constant m derived from p, and divide runs a binary extended
 * Euclidean loop. FieldElement, EllipticCurve and Point are inner classes, so each element, curve
 * and point reads p, m, ZERO and ONE of the FiniteField that created it and should only be
 * combined with objects from that same field. Point keeps Jacobian coordinates and builds scalar
 * multiplication from twice, add and a windowed non-adjacent form (NAF) of the scalar.
 */
package de.gardarix.nds.ec.math;

import java.security.SecureRandom;
import java.util.Random;

public class FiniteField {

    public final FieldElement p;
    /**
     * Field initializers run before the constructor body assigns p, so ZERO and ONE use the int
     * constructor, which never reads p.
     */
    public final FieldElement ZERO = new FieldElement(0);
    public final FieldElement ONE = new FieldElement(1);
    /**
     * Barrett constant: the shift-and-subtract quotient that calculateBarrettConstant computes for
     * 2^(64k) divided by p, where k is p's word count. mod() multiplies by it instead of dividing
     * by p.
     */
    private final FieldElement m;
    /**
     * Result codes of compareTo. mod relies on their order when it tests cmp >= EQ.
     */
    public static final byte LT = -1;
    public static final byte EQ = 0;
    public static final byte GT = 1;

    public FiniteField (String p)
    {
        // While this runs, this.p still reads null, so the string constructor skips its "value
        // below p" check, which p itself would fail.
        this.p = new FieldElement(p);
        // Must be set before any multiply or multiplyByWord, because both reduce through mod().
        m = this.p.calculateBarrettConstant();
    }



/**
 * Invariants kept by the arithmetic: magnitude holds unsigned words, least significant first, with
 * no high zero words and at least one word. compareTo and equals depend on this stripping. Public
 * operations return values in [0, p) when their operands are in that range.
 */
public class FieldElement {

    /**
     * Masks a sign-extended int to its unsigned 32-bit value when it is widened to long.
     */
    private static final long INT2LONG = 0xFFFFFFFFL;

    /**
     * Constructors here set only 0 or 1. Arithmetic reads it for zero shortcuts, while compareTo
     * and equals look at magnitude alone.
     */
    private byte signum; //-1 = neg; 0 = zero; 1 = pos
    private int[] magnitude;

    /**
     * Deep copy, so divide can shift and subtract its working values in place without touching the
     * caller's elements.
     */
    private FieldElement (FieldElement f)
    {
        magnitude = new int[f.magnitude.length];
        for (int i = 0; i < magnitude.length; i++)
        {
            magnitude[i] = f.magnitude[i];
        }
        signum = f.signum;
    }



    /**
     * Wraps n without copying or stripping. Callers pass an array that is already stripped and a
     * signum that matches it.
     */
    private FieldElement (int[] n, byte s)
    {
        magnitude = n;
        signum = s;
    }



    /**
     * Builds small constants. A negative n is rejected, and 0 gets signum 0.
     */
    private FieldElement (int n) throws NumberFormatException
    {
        if (n < 0)
        {
            throw new NumberFormatException ("FiniteField.FieldElement.<init>: Integer too small");
        }
        signum = 1;
        if (n == 0)
        {
            signum = 0;
        }
        magnitude = new int[1];
        magnitude[0] = n;
    }


    /**
     * Skips leading zeros, then reads the digits in chunks of 7 hex digits (28 bits), so each
     * chunk parses as a positive int. The running value is multiplied by 2^28 before each new
     * chunk is added.
     */
    public FieldElement (String hexadecimal) throws NumberFormatException
    {
        int from = 0;
        int to;
        int digit;
        int len = hexadecimal.length();

        int bitLength;

        int firstChunk;
        if (hexadecimal.length() == 0)
        {
            throw new NumberFormatException ("FiniteField.FieldElement.<init>: Length of value is 0");
        }
        else
        {
            // Character.digit returns -1 for a non-hex character, which also ends this skip. Such
            // a character then fails in parseInt or in the sign check below.
            while (from < len)
            {
                digit = Character.digit (hexadecimal.charAt(from), 16);
                if (digit != 0)
                {
                    break;
                }
                from++;
            }
            // All-zero input, such as "000", gives the single word 0 with signum 0.
            if (from == len)
            {
                magnitude = new int[1];
                signum = 0;
                return;
            }
            else
            {
                signum = 1;
            }
            // Each significant digit adds 4 bits, and the extra bit can add a spare word. For
            // example, 8 digits give (33+31)/32 = 2 words, and stripZeros removes the spare word
            // at the end.
            bitLength = 4*(len-from)+1;
            int words = (bitLength+31)/32;
            magnitude = new int[words];
            // The first chunk takes the leftover digit count, so every later chunk has exactly 7
            // digits. For "123456789" the chunks are "12" and "3456789", and 0x12·2^28 + 0x3456789
            // = 0x123456789.
            firstChunk = (len-from)%7;
            if (firstChunk == 0)
            {
                firstChunk = 7;
            }
            to = from + firstChunk;

            String operand = hexadecimal.substring (from, to);
            magnitude[0] = Integer.parseInt (operand, 16);
            // Integer.parseInt accepts a leading minus sign, which yields a negative chunk. That
            // case is rejected here.
            if (magnitude[0] < 0)
            {
                throw new NumberFormatException ("FiniteField.FieldElement.<init>: Illegal digit in value");
            }
            from = to;
            // Weight of one 7-digit chunk.
            long chunkFactor = 0x10000000;
            while (from < len)
            {
                to = from + 7;
                operand = hexadecimal.substring (from, to);
                int digits = Integer.parseInt (operand, 16);
                if (digits < 0) {
                    throw new NumberFormatException ("FiniteField.FieldElement.<init>: Illegal digit in value");
                }
                long digitsLong = digits & INT2LONG;
                long acc = 0;

                // Shifts the whole value up by 28 bits, word by word, with the high half of acc
                // carried into the next word. The word count makes the final value fit, so the
                // carry out of the top word is zero.
                for (int i = 0; i < words; i++) {
                    acc = chunkFactor * (magnitude[i] & INT2LONG) + (acc >>> 32);
                    magnitude[i] = (int) acc;
                }

                // Adds the new chunk to the lowest word and ripples the carry upward.
                acc = (magnitude[0] & INT2LONG) + digitsLong;
                magnitude[0] = (int) acc;

                for (int i = 1; i < words; i++) {
                    acc = (magnitude[i] & INT2LONG)+ (acc >>> 32);
                    magnitude [i] = (int) acc;
                }
                from = to;
            }
            magnitude = stripZeros (magnitude);
            // Rejects values of p or more, so every parsed element is already reduced.
            if ((p != null) && (this.compareTo (p) >= 0))
            {
                throw new NumberFormatException ("FiniteField.FieldElement.<init>:Value to great for underlying field");
            }
        }
    }


    /**
     * Draws a random element with SecureRandom. The words below the top are uniform, and the top
     * word is drawn strictly below p's top word, so the result is always below p.
     */
    public FieldElement ()
    {
        Random rand = new SecureRandom();
        int pLength = p.magnitude.length;
        int top = pLength- 1;
        magnitude = new int[pLength];
        for (int i = 0; i < top; i++) {
            magnitude[i] = rand.nextInt ();
        }
        // nextInt(bound) needs a positive bound, and a top word with its high bit set is negative
        // as an int.
        if (p.magnitude[top] > 0) {
            magnitude[top] = rand.nextInt(p.magnitude[top]);
        }
        else {
            // Bounds the low 31 bits by those of p's top word, then sets the high bit on a coin
            // flip. Either way the word stays below p's top word as an unsigned value.
            magnitude[top] = rand.nextInt(p.magnitude[top] & 0x7FFFFFFF);
            if (rand.nextInt(2) > 0) {
                magnitude[top] = (magnitude[top] | 0x80000000);
            }
        }

        magnitude = stripZeros (magnitude);
        signum = 0;
        if ((magnitude.length != 1) || (magnitude[0] != 0))
        {
            signum = 1;
        }
    }





/**
 * Returns the sum of this and rhs.
 * @param rhs - the FieldElement to be added to this FieldElement.
 * @return the sum of this and rhs.
 */
    public FieldElement add (final FieldElement rhs) {
        // A zero operand returns the other operand object itself, not a copy.
        if (this.signum == 0) {
            return rhs;
        }
        if (rhs.signum == 0) {
            return this;
        }
        int[] sum;
        // The private add needs the longer array as its first argument.
        if (this.magnitude.length > rhs.magnitude.length)
        {
            sum = add (magnitude, rhs.magnitude);
        }
        else
        {
            sum = add (rhs.magnitude, magnitude);
        }
        FieldElement val = new FieldElement (sum, (byte) 1);
        // With both operands below p the sum is below 2p, so one subtraction of p is enough. A sum
        // equal to p becomes zero.
        byte cmp = val.compareTo (p);

        if (cmp == EQ) {
            return new FieldElement (new int [1], (byte) 0);
        }

        if (cmp == GT) {
            val.magnitude = this.subtract (val.magnitude, p.magnitude);
        }
        return val;
    }

    /**
     * Requires a to be at least as long as b. Adds the common words with the carry kept in the
     * high half of sum, then ripples a carry through a's remaining words. A word that becomes 0
     * after +1 passes the carry on, so {0xFFFFFFFF, 0xFFFFFFFF} + {1} gives {0, 0, 1}.
     */
    private int[] add (int[]a, int[] b) {
        long sum = 0;
        int[] res = new int[a.length + 1];
        int i = 0;
        for (; i < b.length; i++) {
            sum = (sum >>> 32) + (a[i] & INT2LONG)
                    + (b[i] & INT2LONG);
            res[i] = (int) sum;
        }
        boolean carry = (sum >>> 32) != 0;
        while ((i < a.length) && carry) {
            carry = (res[i] = a[i] + 1) == 0;
            i++;
        }
        // A new top word is needed only when every remaining word of a overflowed.
        if (carry) {
            res[a.length] = 1;
        }
        while (i < a.length) {
            res[i] = a[i];
            i++;
        }
        res = stripZeros (res);
        return res;

    }

/**
 * Subtracts rhs of this and returns the result.
 * @param rhs - the FieldElement to be subtracted from this FieldElement
 * @return the difference of this and rhs
 */

    public FieldElement subtract (final FieldElement rhs) {
        int[] res;
        // Equal operands give zero. A smaller this wraps around as p - (rhs - this); with p = 7, 2
        // - 5 gives 7 - 3 = 4.
        byte cmp = this.compareTo (rhs);
        if (cmp == EQ) {
            return new FieldElement (0);
        }
        else if (cmp == GT) {
            res = subtract (this.magnitude, rhs.magnitude);
        }
        else {
            int[] temp = subtract (rhs.magnitude, magnitude);
            res = subtract (p.magnitude, temp);
        }
        return new FieldElement (res, (byte) 1);
    }

    /**
     * Requires a to be at least b in value and at least as long. The signed shift (borrow >> 32)
     * gives -1 after a word underflowed and 0 otherwise, and that is added into the next word. For
     * example, {0, 1} - {1} makes word 0 equal 0xFFFFFFFF with a borrow and word 1 equal 0, giving
     * {0xFFFFFFFF} after stripping.
     */
    private int[] subtract (int[] a, int[] b) {
        long borrow = 0;
        int i =0;
        int[] result = new int[a.length];
        for(; i < b.length; i++) {
            borrow = (borrow >> 32) + (a[i] & INT2LONG) - (b[i] & INT2LONG);
            result[i] = (int) borrow;
        }

        boolean bor = (borrow >> 32) != 0;

        while (bor && i < a.length) {
            // A word that was 0 becomes -1 (0xFFFFFFFF) and passes the borrow on.
            bor = (result[i] = a[i] - 1) == -1;
            i++;
        }
        while (i < a.length) {
            result[i] = a[i];
            i++;
        }

        result = stripZeros (result);
        return result;
    }



    public FieldElement multiply (final FieldElement rhs) {
        int[] c;

        if (rhs.signum == 0 || this.signum == 0) {
            return new FieldElement (0);
        }

        // Multiplying by 1 returns the other operand object unchanged, with no copy and no
        // reduction.
        if ((this.magnitude.length == 1) && (this.magnitude[0] & INT2LONG) == 1)
        {
            return rhs;
        }

        if ((rhs.magnitude.length == 1) && (rhs.magnitude[0] & INT2LONG) == 1)
        {
            return this;
        }

        // A product of two reduced values is below p², so it fits the 2k words that mod() expects.
        c = multiply (this.magnitude, rhs.magnitude);
        FieldElement val = new FieldElement (c, (byte) 1);
        return val.mod();

    }

    /**
     * Schoolbook product into x.length + y.length words, which is enough for any product. Each
     * step a·x[k] + z[zpos] + carry is at most (2^32-1)² + 2(2^32-1) = 2^64-1, so the long holds
     * it as an unsigned bit pattern and >>> extracts the carry.
     */
    private int[] multiply( int [] x, int [] y) {
        int xstop = x.length;
        int ystop = y.length;
        int[] z = new int[xstop + ystop];
        long carry;
        int zpos;
        int j;

        for (j = 0; j < ystop; j++)
        {
            long a = y [j] & INT2LONG;
            carry = 0;

            for (int k = 0; k < xstop; k++)
            {
                zpos = j + k;
                long b = (z [zpos] & INT2LONG);
                long c = carry + ((a * (x [k] & INT2LONG)) + b);

                z [zpos] = (int) c;
                carry = c >>> 32;

            }
            // The carry of row j goes to the word just above that row, which no earlier row has
            // written.
            z [j + xstop] = (int) carry;
        }
        z = stripZeros (z);
        return z;
    }

    /**
     * The factor is sign-extended when widened, so it must be nonnegative. Callers pass 3, 4, 8
     * and 27.
     */
    public FieldElement multiplyByWord (final int factor) {
        int[] result;


        long product;
        int i;
        long carry = 0;
        int max = magnitude.length;
        result = new int[max + 1];
        for (i = 0; i < max; i++)
        {
            // The word is below 2^32 and the nonnegative factor below 2^31, so product plus carry
            // fits in 63 bits.
            product = ((magnitude [i] & INT2LONG) * factor) + carry;
            result [i] = (int) product;
            carry = product >>> 32;
        }

        // A nonzero carry makes the top word nonzero, so stripping is only needed when there is no
        // carry.
        if (carry != 0)
        {
            result [max] = (int) carry;
        }
        else
        {
            result = stripZeros (result);
        }

        FieldElement val = new FieldElement (result, (byte)(result[result.length - 1] == 0 ? 0 : 1));
        // The product can exceed p by up to the factor, so it is reduced through mod().
        return val.mod();
    }

    // Binary extended Euclidean algorithm: computes this * rhs^-1 mod p
    public FieldElement divide (FieldElement rhs) throws ArithmeticException {

        // Keeps the invariants x·rhs ≡ this·a and y·rhs ≡ this·b (mod p), starting from a = rhs, b
        // = p, x = this, y = 0. When a or b reaches 1, the matching x or y equals this·rhs^-1.
        FieldElement a = new FieldElement (rhs);
        FieldElement b = new FieldElement (p);
        FieldElement x = new FieldElement (this);
        FieldElement y = new FieldElement (0);


        if (rhs.signum == 0) {
            throw new ArithmeticException ("FiniteField.FieldElement.divide: Division by zero.");
        }
        if ((rhs.magnitude.length == 1) && ((rhs.magnitude[0] & INT2LONG) == 1))
        {
            return new FieldElement (this);
        }
        if (this.signum == 0) {
            return new FieldElement(0);
        }

        // Halving a or b halves x or y modulo p, which needs p to be odd.
        while ((a.magnitude.length != 1 || (a.magnitude[0] & INT2LONG) != 1) && (b.magnitude.length != 1 || (b.magnitude[0] & INT2LONG) !=1 )) {
            while ((a.magnitude[0] & 1) == 0) {
                a.magnitude = a.rightShift (a.magnitude);
                if ((x.magnitude[0] & 1) == 0) {
                    x.magnitude = x.rightShift (x.magnitude);
                 }
                 else {
                    // An odd x is made even by adding the odd p, so the halving stays exact mod p.
                    // With p = 7, half of 3 is (3+7)/2 = 5, and 2·5 = 10 ≡ 3.
                    x.magnitude = this.add (p.magnitude, x.magnitude);
                    x.magnitude = x.rightShift (x.magnitude);
                 }
            }
            while ((b.magnitude[0] & 1) == 0) {
                b.magnitude = b.rightShift (b.magnitude);
                if ((y.magnitude[0] & 1) == 0) {
                    y.magnitude = y.rightShift (y.magnitude);
                }
                else {
                    y.magnitude = this.add (p.magnitude, y.magnitude);
                    y.magnitude = y.rightShift (y.magnitude);
                }
            }
            // Subtracting the smaller of a and b from the larger keeps both nonnegative and keeps
            // the invariant. The public subtract wraps x - y into [0, p).
            if (a.compareTo (b) >= 0)
            {
                a.magnitude = this.subtract (a.magnitude, b.magnitude);
                x = x.subtract (y);
            }
            else
            {
                b.magnitude = this.subtract (b.magnitude, a.magnitude);
                y = y.subtract (x);
            }
        }
        if (a.magnitude.length == 1 && (a.magnitude[0] & INT2LONG) == 1) {
            return x;
        }
        return y;
    }

    /**
     * Computed as ONE divided by this, so inverting zero throws ArithmeticException.
     */
    public FieldElement invert ()
    {
        return ONE.divide (this);
    }

    /**
     * Computed as 0 - this, which gives p - this for a nonzero value and keeps 0 as 0.
     */
    public FieldElement negate ()
    {
        return ZERO.subtract (this);
    }



    // Barrett reduction modulo p
    private FieldElement mod() {


        // Let b = 2^32 and k = p's word count. q1 = floor(x / b^(k-1)) and q3 = floor(q1·m /
        // b^(k+1)) estimate the quotient, and the remainder is then formed from the low k+1 words
        // only. The input must be below b^(2k), which holds for a product of two reduced values.
        int pLength = p.magnitude.length;
        int top = pLength - 1;
        int barrettLength = pLength + 1;
        int[] q1;
        int[] product;
        int[] q3;
        int[] r1;
        int[] r2;


        // A value already below p is returned as a copy.
        byte cmp = this.compareTo (p);
        if (cmp == LT) {
          return new FieldElement (this);
        }
        else {
            // q1 drops the lowest k-1 words of the value.
            q1 = new int [magnitude.length - top];
            for (int i = 0; i < (magnitude.length - top); i++) {
                q1[i] = magnitude[i + top];
            }

            product = multiply (m.magnitude, q1);
            // q3 drops the lowest k+1 words of q1·m.
            q3 = new int[product.length - barrettLength];
            for (int j = 0; j < product.length - barrettLength; j++) {
                q3[j] = product[j + barrettLength];
            }
            // r1 is the value mod b^(k+1), meaning its low k+1 words, or fewer if the value is
            // shorter.
            r1 = new int[barrettLength > magnitude.length ? magnitude.length : barrettLength];
            for (int j = 0; j < (barrettLength > magnitude.length ? magnitude.length : barrettLength); j++) {
                r1[j] = magnitude[j];
            }
            product = multiply (p.magnitude, q3);
            // r2 is q3·p mod b^(k+1).
            r2 =  new int[barrettLength > product.length ? product.length : barrettLength];
            for (int j = 0; j < (barrettLength > product.length ? product.length : barrettLength); j++) {
                r2[j] = product[j];
            }

            // r1 - r2 is taken mod b^(k+1). When r1 is smaller, b^(k+1) is added first; temp has
            // only word k+1 set to 1.
            if (compareTo (r1, r2) == LT) {
                int[] temp =  new int[barrettLength + 1];
                temp[barrettLength] = 1;
                r1 = add (temp, r1);

            }

            r1 = subtract (r1, r2);
            cmp = compareTo (r1, p.magnitude);

            // q3 can fall short of the true quotient, so p is subtracted until the remainder is
            // below p.
            while (cmp >= EQ) {
                r1 = subtract (r1, p.magnitude);
                cmp = compareTo (r1, p.magnitude);
            }
        }
        return new FieldElement (r1, (byte) (r1[r1.length - 1] == 0 ? 0 : 1));
    }



    /**
     * Halves the value. The value 1 is mapped straight to zero with signum 0.
     */
    private FieldElement rightShift () {
        if (signum == 0) {
            return new FieldElement (new int[1], (byte) 0);
        }
        if (magnitude.length == 1 && (magnitude[0] & INT2LONG) == 1)
        {
            return new FieldElement (new int[1], (byte) 0);
        }

        int [] half = rightShift (magnitude);
        return new FieldElement (half, (byte)1);
    }

    /**
     * Walks from the top word down, moving each word's low bit into the top bit of the word below
     * via temp << 31. For example, {1, 1} becomes {0x80000000, 0}, which strips to {0x80000000}.
     */
    private int[] rightShift (int[] a) {
        int temp;
        int cbit = 0;

        int nwords = a.length;
        int[] result = new int[nwords];

        for (int i = nwords - 1; i >= 0; i--) {
            temp = a[i];
            result[i] = (temp >>> 1) | cbit;
            cbit = temp << 31;
        }
        result = stripZeros (result);
        return result;
    }

    /**
     * Doubles the value and returns a new element with signum 1.
     */
    private FieldElement leftShift () {
        if (signum == 0) {
            return new FieldElement (new int[1], (byte) 0);
        }
        int[] toShift = leftShift(magnitude);
        return new FieldElement (toShift, (byte) 1);
    }

    /**
     * Adds a word holding 1 when the top bit of the top word is set. For example, {0x80000000}
     * becomes {0, 1}.
     */
    private int[] leftShift (int a[])
    {
        int nWords = a.length;
        int i = nWords - 1;
        int rFlag = a[i] >>> 31;

        int[] res;

        if (rFlag != 0) {
            res = new int[nWords + 1];
            res[nWords] = rFlag;
        }
        else {
            res = new int[nWords];
        }

        i = nWords - 1;
        int j = nWords - 1;
        while (i > 0) {
            // Java evaluates a[i--] before a[i], so each result word joins a word shifted left
            // with the top bit of the word below it.
            res[j--] = (a[i--] << 1) | (a[i] >>> 31);
        }

        res[j] = a[i] << 1;
        return res;
    }

    /**
     * Bit length is 32·(words - 1) plus the bit length of the top word. For example, {5, 1} gives
     * 32 + 1 = 33, and zero gives 0.
     */
    public int numBits () {
        int i  = magnitude.length;
        i--;
        return (i << 5) + numBits (magnitude[i]);
    }

    /**
     * Binary search over powers of two that returns the index of the highest set bit plus one. An
     * int with bit 31 set is negative and returns 32; 0 returns 0.
     */
    private int numBits (int bits) {
        int ret;
        if (bits < 32768) {
            if (bits < 128) {
                if (bits < 8) {
                    if (bits < 2) {
                        if (bits < 1) {
                            if (bits < 0) {
                                ret = 32;
                            } else {
                                ret = 0;
                            }
                        } else
                            ret = 1;
                    } else {
                        if (bits < 4)
                            ret = 2;
                        else
                            ret = 3;
                    }
                } else {
                    if (bits < 32) {
                        if (bits < 16)
                            ret = 4;
                        else
                            ret = 5;
                    } else {
                        if (bits < 64)
                            ret = 6;
                        else
                            ret = 7;
                    }
                }
            } else {
                if (bits < 2048) {
                    if (bits < 512) {
                        if (bits < 256)
                            ret = 8;
                        else
                            ret = 9;
                    } else {
                        if (bits < 1024)
                            ret = 10;
                        else
                            ret = 11;
                    }
                } else {
                    if (bits < 8192) {
                        if (bits < 4096)
                            ret = 12;
                        else
                            ret = 13;
                    } else {
                        if (bits < 16384)
                            ret = 14;
                        else
                            ret = 15;
                    }
                }
            }
        } else {
            if (bits < (1<<23)) {
                if (bits < (1<<19)) {
                    if (bits < (1<<17)) {
                        if (bits < (1<<16))
                            ret = 16;
                        else
                            ret = 17;
                    } else {
                        if (bits < (1<<18))
                            ret = 18;
                        else
                            ret = 19;
                    }
                } else {
                    if (bits<(1<<21)) {
                        if (bits<(1<<20))
                            ret = 20;
                        else
                            ret = 21;
                    } else {
                        if (bits<(1<<22))
                            ret = 22;
                        else
                            ret = 23;
                    }
                }
            } else {
                if (bits<(1<<27)) {
                    if (bits<(1<<25)) {
                        if (bits<(1<<24))
                            ret = 24;
                        else
                            ret = 25;
                    } else {
                        if (bits<(1<<26))
                            ret = 26;
                        else
                            ret = 27;
                    }
                } else {
                    if (bits<(1<<29)) {
                        if (bits<(1<<28))
                            ret = 28;
                        else
                            ret = 29;
                    } else {
                        if (bits<(1<<30))
                            ret = 30;
                        else
                            ret = 31;
                    }
                }
            }
        }
        return ret;
    }




    /**
     * Called on p. Divides 2^(64k), the array of 2k+1 words with only the top word set, by
     * shift-and-subtract. The first loop doubles p until it is no longer below the remainder, and
     * the step back leaves shiftedP = p·2^count below it.
     */
    private FieldElement calculateBarrettConstant() {
        int max = magnitude.length << 1;
        int[] constant = new int[max + 1];
        constant[max] = 1;
        FieldElement remainder = new FieldElement (constant, (byte) 1);
        FieldElement shiftedP = new FieldElement (this);
        FieldElement quotient = new FieldElement (0);
        int count = 0;
        while ((remainder.compareTo (shiftedP)) == GT) {
            shiftedP = shiftedP.leftShift();
            count++;
        }
        shiftedP = shiftedP.rightShift();
        count--;
        // Each round tests one quotient bit from high to low. It subtracts the shifted p from the
        // remainder and sets that bit in the quotient.
        while (count != 0) {
                if (remainder.compareTo (shiftedP) >= 0) {
                    remainder.magnitude = subtract (remainder.magnitude, shiftedP.magnitude);
                    quotient = quotient.setBit (count);
                }

            shiftedP = shiftedP.rightShift();
            count--;
        }
        return quotient;
    }


    /**
     * Drops high zero words but keeps at least one, so {3, 0, 0} becomes {3} and {0, 0} becomes
     * {0}. An array with nothing to drop is returned as the same object.
     */
    private int[] stripZeros( int[] a) {
        int len = a.length;
        while (len >= 2 && a[len - 1] == 0) {
            len--;
        }
        if (len != a.length) {
            int result[] = new int[len];
            for (int i = 0; i < len; i++) {
                result[i] = a[i];
            }
            a = result;
        }
        return a;
    }

    /**
     * Compares this FieldElement with val for magnitude.<br>
     * <tt>this.abs() < val.abs()  --> returns -1</tt><br>
     * <tt>this.abs() == val.abs()  --> returns 0</tt><br>
     * <tt>this.abs() > val.abs()  --> returns 1</tt>
     *
     * @param val - the value to compare
     * @return -1, 0, or 1 depending on whether this < val, this == val, or this > val
     */
    public byte compareTo (FieldElement val) {
        // Word counts decide first, which is correct only because both arrays are stripped. Signum
        // plays no part.
        if (magnitude.length > val.magnitude.length) {
            return GT;
        }
        if (magnitude.length < val.magnitude.length) {
            return LT;
        }
        return compareTo (magnitude, val.magnitude);
    }

    private byte compareTo (int[] f1, int[] f2) {
        // A stripped array with more words holds the larger value, e.g. a Barrett remainder above
        // b^k against p.
        if (f1.length != f2.length) {
            return (f1.length > f2.length) ? GT : LT;
        }
        // Compares from the most significant word as unsigned values, so 0x80000000, negative as
        // an int, ranks above 1.
        for (int i = f1.length - 1; i >= 0; i--) {
            if (f1[i] != f2[i]) {
                if ((f1[i] & INT2LONG) > (f2[i] & INT2LONG))
                {
                    return GT;
                }
                else
                {
                    return LT;
                }


            }
        }
        return EQ;
    }


    /**
     * Has a FieldElement parameter, so it overloads rather than overrides Object.equals. Calls
     * through an Object reference, including those from collections, do not reach it.
     */
    public boolean equals (final FieldElement val) {
        if (magnitude.length != val.magnitude.length) {
            return false;
        }
        return compareTo (magnitude, val.magnitude) == EQ;
    }


    /**
     * n >> 5 selects the word and n & 31 the bit. A negative n, or a bit above the top word, reads
     * as 0.
     */
    public boolean testBit (int n) {
        int digit = n >> 5;

        if (digit < 0 || digit >= magnitude.length) {
            return false;
        }
        return ((magnitude[digit] >> (n & 31)) & 1) != 0;
    }

    /**
     * Returns a new element and leaves this unchanged. The copy grows to word n >> 5 when needed,
     * and signum is always 1.
     */
    private FieldElement setBit (int n) {
        int digit = n >> 5;
        //Construct bitMask
        int bitMask = 1 << (n & 31);
        int max;
        max = digit + 1 >= magnitude.length ? digit + 1 : magnitude.length;
        int[] res = new int[max];
        for (int i = 0; i < magnitude.length; i++) {
            res[i] = magnitude[i];
        }

        res[digit] |= bitMask;
        return new FieldElement (res, (byte) 1);

    }

    /**
     * Writes each word as exactly 8 hex digits from the top word down, then trims leading zeros.
     * For example, {1, 0xA} gives "0000000a00000001", which trims to "a00000001".
     */
    @Override
    public String toString() {
        if (signum == 0) {
            return "0";
        }

        String res = "";
        for (int i = magnitude.length - 1; i >= 0; i--) {
            String stringLong = "0000000" + Long.toString (magnitude[i] & INT2LONG, 16);
            stringLong = stringLong.substring(stringLong.length() - 8);
            res +=  stringLong;
        }
        int counter = 0;
        while (res.substring(counter, counter + 1).equals ("0")) {
            counter++;
        }

        res = res.substring (counter, res.length());
        return res;
    }

    /**
     * Produces width-w non-adjacent form (NAF) digits, least significant first. Each nonzero digit
     * is odd with |d| ≤ 2^w - 1 and is congruent to the value mod 2^(w+1), so subtracting it makes
     * the value a multiple of 2^(w+1). For width 2 and value 7, the digits are -1, 0, 0, 1, since
     * 8 - 1 = 7. The array has numBits()+1 slots because the NAF can be one digit longer than the
     * binary form.
     */
    public byte[] toNAF (byte windowWidth) throws IllegalArgumentException {
        int max = 1 << windowWidth;
        int last =  max << 1;
        byte[] naf;
        int counter = 0;


        // Width 2 to 6 keeps each digit in a byte; width 6 gives digits from -63 to 63.
        if ((windowWidth > 6) || (windowWidth < 2)) {
            throw new IllegalArgumentException ("FiniteField.FieldElement.toNAF:Width has to be beetwen 2 and 6");
        }
        int i = numBits();
        naf = new byte[i + 1];
        FieldElement tmp = new FieldElement(this);
        while (tmp.magnitude.length != 1 || tmp.magnitude[0] != 0 ) {
            if ((tmp.magnitude[0] & 1) == 1) {
                naf[counter] = (byte) (tmp.magnitude[0] & (last - 1));
                // A set bit w means the low w+1 bits are at least 2^w, so the signed digit is that
                // value minus 2^(w+1).
                if ((naf[counter] & max) != 0) {
                    naf[counter] -= last;
                }

                if (naf[counter] < 0) {
                    int[] val =  new int[1];
                    val[0] = -naf[counter];
                    tmp.magnitude = add (tmp.magnitude, val);
                } else {
                    int[] val = new int[1];
                    val[0] = naf[counter];
                    tmp.magnitude = subtract (tmp.magnitude, val);

                }
            }
            else {
                naf[counter] = 0;
            }
            counter++;
            tmp.magnitude = rightShift (tmp.magnitude);
        }

        while (counter < i) {
            naf[counter++] = 0;
        }
        return naf;
    }





}

/**
 * Short Weierstrass curve y² = x³ + ax + b over the enclosing field. Both coefficients are parsed
 * as field elements, so values of p or more are rejected.
 */
public class EllipticCurve {

    public final FieldElement a;
    public final FieldElement b;
    /**
     * Built once per curve, this is 1/2 mod p, used to halve Y3 in Point.add. It needs p to be
     * odd.
     */
    private final FieldElement inverseOfTwo = (new FieldElement (2)).invert();


    public EllipticCurve (String a, String b) throws IllegalArgumentException
    {
        this.a = new FieldElement(a);
        this.b = new FieldElement(b);
        if (!valid())
        {
            throw new IllegalArgumentException ("FiniteField.EllipticCurve.<init>: Not a valid curve.");
        }
    }

    /**
     * Computes 4a³ + 27b² mod p; a zero value marks the curve as singular.
     */
    public boolean valid ()
    {
        FieldElement res = ((a.multiply(a)).multiply(a)).multiplyByWord(4).add((b.multiply(b)).multiplyByWord (27));
        return !res.equals(ZERO);
    }

    @Override
    public String toString()
    {
        return "Y^2 = X^3 + " + a.toString() + " * X + " + b.toString();
    }


    /**
     * Holds Jacobian (X, Y, Z), which stands for the affine point (X/Z², Y/Z³). The point at
     * infinity has inf set and null coordinates.
     */
    public class Point
    {
        private FieldElement x;
        private FieldElement y;
        private FieldElement z;
        private boolean inf = false;

        public Point ()
        {
            inf = true;
            x = null;
            y = null;
            z = null;
        }

        /**
         * Takes affine coordinates with Z = 1 and rejects points that fail the curve equation.
         */
        public Point (String x, String y) throws IllegalArgumentException
        {
            this.x = new FieldElement(x);
            this.y = new FieldElement (y);
            this.z = new FieldElement (1);
            if (!onCurve())
            {
                throw new IllegalArgumentException ("FiniteField.EllipticCurve.Point.<init>: Point not on curve.");
            }
        }

        /**
         * Unlike the public constructor, this one does not check that the point is on the curve.
         */
        private Point (String x, String y, String z)
        {
            this.x = new FieldElement(x);
            this.y = new FieldElement(y);
            this.z = new FieldElement(z);
        }

        /**
         * Copies each coordinate, so a point never shares element objects with its caller.
         */
        private Point (FieldElement x, FieldElement y, FieldElement z)
        {
            this.x = new FieldElement (x);
            this.y = new FieldElement (y);
            this.z = new FieldElement (z);
        }

        private Point (Point p)
        {
            this.x = new FieldElement (p.x);
            this.y = new FieldElement (p.y);
            this.z = new FieldElement (p.z);
        }

        /**
         * Converts to affine, with one field inversion inside divide.
         */
        public FieldElement getX ()
        {
            return x.divide(z.multiply (z));
        }

        public FieldElement getY ()
        {
            return y.divide((z.multiply (z)).multiply (z));
        }

        public boolean isInfinity ()
        {
            return inf;
        }



        /**
         * Checks the Jacobian form Y² = X³ + aXZ⁴ + bZ⁶, which is the affine equation after
         * substituting x = X/Z² and y = Y/Z³ and multiplying through by Z⁶.
         */
        private boolean onCurve ()
        {
            if (inf)
            {
                return true;
            }
            FieldElement tmpz = (z.multiply (z));
            FieldElement tmpz2 = (tmpz.multiply (tmpz));
            FieldElement tmpz3 = (tmpz2.multiply (tmpz));
            FieldElement tmp1 = (y.multiply (y));
            FieldElement tmp2 = (x.multiply (x.multiply (x))).add((a.multiply (x.multiply (tmpz2)))).add(b.multiply (tmpz3));
            return tmp1.equals(tmp2);
        }


        /**
         * Infinity is the identity, and results are always new Point objects. Otherwise c and d
         * are both X's brought to a common Z (X1·Z2², X2·Z1²), g and h are both Y's (Y1·Z2³,
         * Y2·Z1³), and e and i are their differences.
         */
        public Point add (Point rhs)
        {
            if (inf) {
                if (rhs.inf) {
                    return new Point();
                }
                return new Point (rhs);
            }
            if (rhs.inf)
            {
                return new Point (this);
            }

            // Compares raw Jacobian coordinates, so the same affine point with a different Z skips
            // this branch and is doubled below, where e = 0 and i = 0.
            if (this.equals(rhs))
            {
               return twice ();
            }

            FieldElement aa = (z.multiply (z));
            FieldElement bb = (rhs.z.multiply (rhs.z));
            FieldElement c = (x.multiply (bb));
            FieldElement d = (rhs.x.multiply (aa));
            FieldElement e = ((c.subtract (d)));
            FieldElement f = (c.add (d));
            FieldElement g = (y.multiply (bb.multiply (rhs.z)));
            FieldElement h = (rhs.y.multiply (aa.multiply (z)));
            FieldElement i = (g.subtract (h));
            FieldElement j = (g.add (h));
            FieldElement ee = (e.multiply (e));
            FieldElement z3 = ((z.multiply(rhs.z).multiply(e)));
            // Z3 is zero when e = 0, that is, when the affine x-coordinates agree. With i = 0 the
            // y-coordinates agree too and the sum is twice this point, else it is infinity.
            if (z3.equals(ZERO))
            {
                return i.equals(ZERO) ? twice () : new Point();
            }

            FieldElement x3 = ((i.multiply(i)).subtract (f.multiply ( ee)));

            // X3 = i² - f·e² and Y3 = ((f·e² - 2X3)·i - j·e³)/2, with the halving done by
            // multiplying by inverseOfTwo.
            FieldElement y3 = ((f.multiply((ee))).subtract(x3.add (x3))).multiply ( i).subtract (j.multiply ((ee.multiply (e)))).multiply (inverseOfTwo);

            return new Point (x3, y3, z3);

        }


        /**
         * Infinity has no coordinates to negate, so it is passed to add as it is.
         */
        public Point subtract (Point b)
        {
            if (b.inf)
            {
                return this.add (b);
            }
            return this.add (b.negate ());
        }

        /**
         * Jacobian doubling: M = 3X² + aZ⁴, S = 4XY², X3 = M² - 2S, Y3 = M(S - X3) - 8Y⁴ and Z3 =
         * 2YZ.
         */
        public Point twice ()
        {
            FieldElement yz;
            FieldElement fourxy2;
            FieldElement m;
            FieldElement x3;
            FieldElement y3;
            FieldElement z3;
            FieldElement xx;
            FieldElement yy;
            FieldElement yyyy;
            FieldElement zz;
            FieldElement zzzz;
            if (inf)
            {
                return new Point();
            }

            // Y = 0 means the point is its own negative, so doubling gives infinity.
            if (y.equals (ZERO))
            {
                return new Point();
            }

            yy = (y.multiply (y));
            zz = (z.multiply (z));
            xx = (x.multiply (x));
            zzzz = (zz.multiply (zz));
            m = ((xx.multiplyByWord (3)).add(a.multiply (zzzz)));
            fourxy2 = ((x.multiply (yy)).multiplyByWord (4));
            yyyy = (yy.multiply (yy));
            yz = (y.multiply (z));
            z3 = (yz.add (yz));
            x3 = ((m.multiply (m)).subtract((fourxy2.add (fourxy2))));
            y3 = ((m.multiply((fourxy2.subtract (x3)))).subtract(yyyy.multiplyByWord (8)));

            return new Point(x3, y3, z3);
        }


        /**
         * Picks the width from the cost estimate (2^(w-2) - 1) + bits/(w+1), raising it while the
         * cost does not grow. For 256 bits, widths 2 to 6 cost 85, 65, 54, 49 and 51, so width 5
         * is chosen.
         */
        public Point multiply (FieldElement k)
        {
            int bits = k.numBits();
            byte width = 2;
            byte maxWidth = 6;
            int cost = ((1 << (width - 2)) - 1) + (bits / (width + 1));

            // Increase the window width while the estimated cost does not grow
            while (width < maxWidth) {
                width++;
                int nextCost = ((1 << (width - 2)) - 1) + (bits / (width + 1));
                if (nextCost > cost) {
                    width--;
                    break;
                }
                cost = nextCost;
            }

            return multiply (k, width);
        }

        /**
         * Builds a fresh table on each call. To reuse one table for several scalars on the same
         * point, pass it to the three-argument form.
         */
        public Point multiply (FieldElement k, byte width)
        {
            Point[] pointTable = precomputeNAFPoints (width);

            return multiply (k, pointTable, width);
        }

        /**
         * Scans the NAF digits from the most significant, doubling R each step, then adding or
         * subtracting table entry (|d|-1)/2, which holds |d|·P. The table must come from
         * precomputeNAFPoints with the same width. For digits -1, 0, 0, 1 (the value 7), R goes P,
         * 2P, 4P, then 8P - P = 7P.
         */
        public Point multiply (FieldElement k, Point[] pointTable, byte width)
        {
            byte[] nafTable;
            nafTable = k.toNAF(width);

            Point R = new Point();
            for (int i = nafTable.length - 1; i >= 0; i--) {
                R = R.twice();
                if (nafTable[i] != 0) {
                    if (nafTable[i] > 0) {
                        R = R.add(pointTable[(nafTable[i] - 1) >> 1]);
                    } else {
                        R = R.subtract(pointTable[(-nafTable[i] - 1) >> 1]);
                    }
                }
            }
            return R;
        }

        /**
         * Fills entry i with (2i+1)·P by adding 2P repeatedly, giving 2^(width-1) entries. Width 3
         * gives P, 3P, 5P and 7P, which covers every odd digit that toNAF can emit for that width.
         */
        public Point[] precomputeNAFPoints (byte width)
        {
            int size = 1 << (width - 1);
            Point[] pointTable = new Point [size];
            pointTable[0] = new Point(this);
            Point p2 = twice ();
            for (int i = 1; i < size; i++) {
                pointTable[i] = pointTable[i-1].add (p2);
            }
            return  pointTable;
        }


        /**
         * Negating Y negates the affine y = Y/Z³ and leaves x unchanged.
         */
        public Point negate ()
        {
            return new Point (x, y.negate(), z);
        }



        /**
         * Two infinity points are equal, and infinity never equals a finite point. Finite points
         * must match in all three Jacobian coordinates, so (X, Y, Z) and (λ²X, λ³Y, λZ) compare
         * unequal.
         */
        public boolean equals (final Point rhs)
        {

            if (this.inf && rhs.inf) {
                return true;
            }
            if ((inf && !rhs.inf) || (!inf && rhs.inf)) {
                return false;
            }
            if ((x.compareTo(rhs.x) == EQ) && ((y.compareTo(rhs.y) == EQ)) && (z.compareTo(rhs.z) == EQ)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            // Prints "INF" for infinity; otherwise prints the affine coordinates in hex after two
            // field divisions.
            if (inf) {
                return "INF";
            }
            FieldElement temp1;
            FieldElement temp2;
            FieldElement x1;
            FieldElement y1;
            temp1 = z.multiply(z);
            temp2 = temp1.multiply(z);
            x1 = x.divide(temp1);
            y1 = y.divide(temp2);
            return "(" + x1.toString() + ", " + y1.toString() + ")";
        }

    }

}
}
