package de.gardarix.nds.protocol.constants;

public interface IHashAlgorithm {

    /**
     * Returns the bitLength of the hash algorithm
     *
     * @return The bitLength of the hash algorithm
     */
    public int getBitLength();

    /**
     * Returns the security strength in bits of the hash algorithm.
     *
     * @return The security strength in bits
     */
    public int getSecurityStrength();
    
    /**
     * Hashes the given data with this algorithm and returns the resulting digest.
     */
    public byte[] computeHash(byte[] data);
}
