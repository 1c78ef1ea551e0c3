/*
 * Textbook RSA on BigInteger: encrypt raises to e and decrypt raises to d, both modulo n, so
 * messages must be below n. The constructor installs a fixed key via setKey, and generateKey
 * replaces it.
 */
package newagent;

import java.math.BigInteger;
import java.security.SecureRandom;


class RSA { 
    private BigInteger n, d, e; 

    public RSA() {
    	setKey("2688956122754429419", "3", "1792637412979859563");
    }
    
    /**
     * Draws two iNBit/2-bit probable primes. e rises from 3 in steps of 2 until it is coprime with
     * (p-1)(q-1), and d is its inverse modulo that value.
     */
    public void generateKey(int iNBit) { 
		SecureRandom random = new SecureRandom(); 
		BigInteger p = new BigInteger(iNBit/2, 100, random); 
		BigInteger q = new BigInteger(iNBit/2, 100, random); 
		n = p.multiply(q); 
		BigInteger m = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)); 
		e = new BigInteger( "3" ); 
      	while (m.gcd(e).intValue()>1) e = e.add(new BigInteger("2")); 
		d = e.modInverse(m); 
		System.out.println(n+ "," +e+ "," +d);
		System.out.println(n.toString(2)); 
		System.out.println(n.toString(2).length()); 
    } 
    
    public BigInteger encrypt(BigInteger message) {
		return message.modPow(e, n); 
    } 
    
    public BigInteger decrypt(BigInteger message) {
    	return message.modPow(d, n); 
    }
    
    public void setKey(String n, String e, String d) {
    	this.n = new BigInteger(n);
    	this.e = new BigInteger(e);
    	this.d = new BigInteger(d);
    }
}
