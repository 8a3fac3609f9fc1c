package beldetia.clustering.chemistry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/** 
 *  This class implements a fingerprint that is similar to a Set 
 *  of bits. As with Set, the class Fingerprint contains methods 
 *  for setting, clearing, and querying the bits and methods for inspecting 
 *  the entire set of bits at once. An object of the class Fingerprint 
 *  contains a long array kept by the methods. The Fingerprint grows 
 *  according to need up to the size available in the heap memory.
 * 
 */ 
public final class Fingerprint implements Cloneable, Serializable
{
	public static final byte BITCOUNT_16_BIT[] = new byte[65536];
	
	static {
		for (int i=0; i<65536; i++) {
			BITCOUNT_16_BIT[i] = (byte)(
									   "\0\1\1\2\1\2\2\3\1\2\2\3\2\3\3\4"
									   .charAt((i>>12)&15)
									   + "\0\1\1\2\1\2\2\3\1\2\2\3\2\3\3\4"
									   .charAt((i>>8)&15)
									   + "\0\1\1\2\1\2\2\3\1\2\2\3\2\3\3\4"
									   .charAt((i>>4)&15)
									   + "\0\1\1\2\1\2\2\3\1\2\2\3\2\3\3\4"
									   .charAt(i&15));
		}
	}

	private int brightness = -1;


	/**
	 *	@serial
	 */
	private static final long serialVersionUID = 7937454467884454553L;

	
	/**
	 *	The internal field corresponding to the serialField 'bits'.
	 */
	private long[] bits;

	/**
	 * The number of bits.
	 */
	private final int nbits;
	
	/**
	 *	The number of <code>long</code>s in the <code>bits</code> array  
	 *	that are in use.
	 */
	private transient int unitsInUse = 0;

	/** 
     *  Given a bit index return unit index containing it.   
     */
    private static int unitIndex(int bitIndex) { return bitIndex >> 6; }

	/** 
     *  Given a bit index, return a long that has only that bit set in it. 
     *  @return a long that has only the <code>bitIndex</code> set.
     */
    private static long bit(int bitIndex) { return 1L << (bitIndex & 63);}
    
    /** 
     *  Drops trailing zero <code>long</code>s from the units in use. 
     */
	private void recalculateUnitsInUse()
	{
		int i;
		for (i = unitsInUse-1; i>=0; i--) if (bits[i] != 0) break;
		unitsInUse = i+1;
	}
	
   
	public long[] bits()
	{
		return bits;
	}


	public int numOfLongs()
	{
		return unitsInUse;
	}

	/** 
	 *  Creates Fingerprint.  
	 *	Whole range of <code>long</code>s is 
	 *	initially in the "not-used" state. <p>
     */
	public Fingerprint() {this(64);}

	/** 
	 *  Creates a Fingerprint with nbits of bits.  
	 *	Whole range of <code>long</code>s is 
	 *	initially in the "not-used" state. <p>
     *  @param		nbits		length of fingerprint in bits
	 *  @exception	NegativeArraySizeException	if length is negative
     */
	public Fingerprint(int nbits)
	{
		this.nbits = nbits;
		if (nbits < 0) throw new NegativeArraySizeException(Integer.toString(nbits));
		bits = new long[unitIndex(nbits-1) + 1];
	}

	/** 
	 *  Creates a Fingerprint with given bits.  
	 *	Whole range of <code>long</code>s is 
	 *	initially in the "used" state. <p>
     *  @param		nbits		length of fingerprint in bits
	 *  @exception	NegativeArraySizeException	if length is negative
     */
	public Fingerprint(int[] ibits, int nbits)
	{
		this.nbits = nbits;
		if (nbits < 0) throw new NegativeArraySizeException(Integer.toString(nbits));
		bits = new long[unitIndex(nbits-1) + 1];
		for (int i=0; i<bits.length; i++) {
			long l = (long)ibits[i*2] & 0xffffffffL;
			long h = (long)(ibits.length>i*2+1 ? ibits[i*2+1] : 0) & 0xffffffffL;
			bits[i] = (h<<32)|l;
        }
		unitsInUse = bits.length;
	}



	/**
	 * Ensures that the Fingerprint can hold at least <code>unitsRequired</code>
	 *  longs, growing the internal array if needed.
	 *	<code>unitsRequired</code> must be nonnegative. 
	 */
	private void ensureCapacity(int unitsRequired)
	{
		if (bits.length < unitsRequired) {
			// Allocate larger of doubled size or required size
			int request = Math.max(2 * bits.length, unitsRequired);
			long[] newBits = new long[request];
			System.arraycopy(bits, 0, newBits, 0, unitsInUse);
			bits = newBits;
		}
	}


	/**
	 * Returns length of the fingerprint in bits.
  	 * @return the number of bits in the fingerprint.
     */
	public int length() {return nbits;}


	/**
	 * Set a given bit. 
     * @param      bitIndex   a bit index.
     */
	public void set(int bitIndex)
	{
		if (bitIndex < 0)
			throw new IndexOutOfBoundsException(Integer.toString(bitIndex));
		int unitIndex = unitIndex(bitIndex);
		int unitsRequired = unitIndex+1;
		if (unitsInUse < unitsRequired) {
			ensureCapacity(unitsRequired);
			bits[unitIndex] |= bit(bitIndex);
			unitsInUse = unitsRequired;
		} else {
			bits[unitIndex] |= bit(bitIndex);
		}
		brightness = -1;
	}
	
	/**
	 *	Clears a given bit.
     *  @param  bitIndex  a bit index.
     */    
	public void clear(int bitIndex) 
	{
		if (bitIndex < 0) throw new IndexOutOfBoundsException(Integer.toString(bitIndex));
		int unitIndex = unitIndex(bitIndex);
		if (unitIndex>=unitsInUse) return;
		bits[unitIndex] &= ~bit(bitIndex);
		if (bits[unitsInUse-1]==0) recalculateUnitsInUse();
		brightness = -1;
	}

	/** 
     * Performs, in effect, a "bitwise and not" of a Fingerprint. 
	 * For each 1 bit in the argument, the corresponding bit 
	 * in this <code>Fingerprint</code> is cleared; that is, 
	 * each bit in the logical <code>Fingerprint</code>
     * is assigned the value: This <code>Fingerprint</code> 
	 * <code>and</code> <code>not</code> the argument.
     * @param set the argument <code>Fingerprint</code>.
     */
    public void andNot(Fingerprint set) 
    {
		// Perform logical (a & !b) on words in common
		int unitsInCommon = Math.min(unitsInUse, set.unitsInUse);
		for (int i=0; i<unitsInCommon; i++) {
            bits[i] &= ~set.bits[i];
		}
		recalculateUnitsInUse();
		brightness = -1;
	}
    /**
     * Checks the status of a given bit.
     *
     * @param  bitIndex  a bit index.
     * @return True if bit is 1, false if bit is 0. 
     */    
	public boolean get(int bitIndex) 
	{
		return (bits[bitIndex>>6] & bit(bitIndex)) != 0;
	}

		/**
     * Performs a logical <code>and</code> of this Fingerprint with the
     * argument <code>Fingerprint</code>. This Fingerprint is modified so that
     * has 1 bit in each position where both
     * the initial value of this <code>Fingerprint</code> and 
	 * the corresponding bit in the argument <code>Fingerprint</code>
     * are 1.
     * @param set A bit set.
     */
	public void and(Fingerprint set) 
	{
		if (this == set)	return;
		int oldUnitsInUse = unitsInUse;
		unitsInUse = Math.min(unitsInUse, set.unitsInUse);
		int i=0;
		for (; i<unitsInUse; i++) bits[i] &= set.bits[i];
		for (; i<oldUnitsInUse; i++) bits[i] = 0;
		if ((unitsInUse>0) && (bits[unitsInUse-1]==0)) recalculateUnitsInUse();
		brightness = -1;
    }

	/**
     * Performs a logical <code>or</code> of this Fingerprint
     * with the argument <code>Fingerprint</code>. The Fingerprint is modified 
	 * so that a bit in it has the value 1 if and only if it either already 
	 * had the value 1 or the corresponding bit in the argument 
	 * has the value 1.
     * @param set A bit set.
     */
	public void or(Fingerprint set)
	{
		if (this == set) return;
		ensureCapacity(set.unitsInUse);
		int unitsInCommon = Math.min(unitsInUse, set.unitsInUse);
		int i=0;
		for (; i<unitsInCommon; i++) {
			bits[i] |= set.bits[i];
		}
		for (; i<set.unitsInUse; i++) {
			bits[i] = set.bits[i];
		}
		if (unitsInUse < set.unitsInUse) {
			unitsInUse = set.unitsInUse;
		}
		brightness = -1;
    }
	
	/**
     * Performs a logical <code>xor</code> of this Fingerprint
     * with the argument <code>Fingerprint</code>. The Fingerprint is modified 
	 * so that a bit in it has the value 1 if and only if exactly one of 
	 * its old value and the corresponding bit in the argument 
	 * has the value 1.
     * @param set A bit set.
     */
	public void xor(Fingerprint set)
	{
		int unitsInCommon;
		if (unitsInUse >= set.unitsInUse) {
			unitsInCommon = set.unitsInUse;
		}
		else {
			unitsInCommon = unitsInUse;
			int newUnitsInUse = set.unitsInUse;
			ensureCapacity(newUnitsInUse);
			unitsInUse = newUnitsInUse;
		}
		int i=0;
		for (; i<unitsInCommon; i++) {
			bits[i] ^= set.bits[i];
		}
		for (; i<set.unitsInUse; i++) {
			bits[i] = set.bits[i];
		}
		recalculateUnitsInUse();
		brightness = -1;
    }
	
	/**
     * Returns a hash code for this bit set. 
     * @return  a hash code value for this Fingerprint.
     */
    public int hashCode() {
	long h = 1234;
	for (int i = bits.length; --i >= 0; ) {
	    h ^= bits[i] * (i + 1);
	}
	
	return (int)((h >> 32) ^ h);
    }
	
	/**
     * Returns the number of bits of space actually in use by this
     * Fingerprint to represent bit values. 
     * @return  the number of bits currently in this Fingerprint.
     */
    public int size() 
    {
		return bits.length << 6;
    }
	
	/**
	 * Compares this Fingerprint to the specified object.
	 * The result is True if and only if the argument is
	 * not null and is a Fingerprint object that has
	 * bits set to the same values.
	 *
	 * @param   obj   the object to compare with.
	 * @return  True if the objects are the same;
	 *          false otherwise.
	 */
	public boolean equals(Object obj)
	{
		if ((obj != null) && (obj instanceof Fingerprint)) {
			if (this == obj) return true;
			Fingerprint set = (Fingerprint) obj;  
			int minUnitsInUse = Math.min(unitsInUse, set.unitsInUse);
			for (int i=0; i<minUnitsInUse; i++) {
				if (bits[i]!=set.bits[i]) return false;
			}
			if (unitsInUse>minUnitsInUse) {
				for (int i=minUnitsInUse; i<unitsInUse; i++) {
					if (bits[i]!=0) return false;
				}
			}
			else {
				for (int i=minUnitsInUse; i<set.unitsInUse; i++) {
					if (set.bits[i]!=0) return false;
				}
			}
			return true;
		}
		return false;	
    }
	
	/**
     * Cloning this Fingerprint produces a new <code>Fingerprint</code>
     * to be equal to it.
     * The clone of the bit set is another bit set that has exactly
     * the same contents as this bit set.
     *
     * @return     a clone of this bit set.
     */
    public Object clone() {
		Fingerprint result = null;
		try {
			result = (Fingerprint) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		result.bits = new long[bits.length];
		System.arraycopy(bits, 0, result.bits, 0, unitsInUse);
		return result;
    }
	
	private void readObject (ObjectInputStream in) 
		throws IOException, ClassNotFoundException 
	{
		in.defaultReadObject();
		unitsInUse = bits.length;
		recalculateUnitsInUse();
		brightness = -1;
	}
    
	/**
	 * Returns the number of set bits, cached until the next modification.
	 */
	public int brightness()
	{
		if (brightness>=0) return brightness;
		brightness = 0;
		for (int i=0; i<bits.length; i++) {
			brightness += BITCOUNT_16_BIT[(int)((bits[i]>>48)&0xffffL)]
				+BITCOUNT_16_BIT[(int)((bits[i]>>32)&0xffffL)]
				+BITCOUNT_16_BIT[(int)((bits[i]>>16)&0xffffL)]
				+BITCOUNT_16_BIT[(int)(bits[i]&0xffffL)];
		}
		return brightness;
	}
 
    public long getLong(int index)
	{
		return bits[index];
    }

	public static float tanimoto(Fingerprint fp1, Fingerprint fp2)
	{
		long[] bits1 = fp1.bits();
		long[] bits2 = fp2.bits();
		int len = Math.max(fp1.numOfLongs(), fp2.numOfLongs());
		int ac=0, oc =0;
		for (int i=0; i<len; i++) {
			long a = bits1[i] & bits2[i];
			long o = bits1[i] | bits2[i];
			ac+=BITCOUNT_16_BIT[(int)((a>>48)&0xffffL)]
				+BITCOUNT_16_BIT[(int)((a>>32)&0xffffL)]
				+BITCOUNT_16_BIT[(int)((a>>16)&0xffffL)]
				+BITCOUNT_16_BIT[(int)(a&0xffffL)];
			oc+=BITCOUNT_16_BIT[(int)((o>>48)&0xffffL)]
				+BITCOUNT_16_BIT[(int)((o>>32)&0xffffL)]
				+BITCOUNT_16_BIT[(int)((o>>16)&0xffffL)]
				+BITCOUNT_16_BIT[(int)(o&0xffffL)];
		}
		return (oc==0 ? 1F : ((float)ac)/oc);
	}

	public static int hamming(Fingerprint fp1, Fingerprint fp2)
	{
		long[] bits1 = fp1.bits();
		long[] bits2 = fp2.bits();
		int len = Math.max(fp1.numOfLongs(), fp2.numOfLongs());
		int xc=0;
		for (int i=0; i<len; i++) {
			long x = bits1[i] ^ bits2[i];
			xc+=BITCOUNT_16_BIT[(int)((x>>48)&0xffffL)]
				+BITCOUNT_16_BIT[(int)((x>>32)&0xffffL)]
				+BITCOUNT_16_BIT[(int)((x>>16)&0xffffL)]
				+BITCOUNT_16_BIT[(int)(x&0xffffL)];
			
		}
		return xc;
	}
}
