/*
 * Encodes fixed-width symbols bit by bit through a range coder, using a binary tree of adaptive
 * probabilities kept in a flat array. The node index starts at 1 and becomes 2*index+bit after
 * each bit, so each bit's probability depends on the bits coded before it. getPrice walks the same
 * path as encode to estimate the cost without coding anything.
 */
package unnamed;

import java.io.IOException;

public final class BitTreeEncoder
{
  public short[] models;
  public int numBits;

  public BitTreeEncoder(int numBits)
  {
    this.numBits = numBits;
    // Indexes 1 to (1<<numBits)-1 hold tree nodes; index 0 is not used.
    this.models = new short[1 << numBits];
  }

  public final void encode(RangeCoder rc, int symbol)
    throws IOException
  {
    int m = 1;

    int i = this.numBits;
    while(i != 0)
    {
      --i;
      int bit = symbol >>> i & 1;
      rc.encodeBit(this.models, m, bit);
      // Example: with numBits 3, symbol 6 (binary 110) codes its bits from high to low using nodes
      // 1, 3 and 7.
      m = m << 1 | bit;
    }

  }

  public final void encodeReverse(RangeCoder rc, int value) throws IOException
  {
	  // Bits go from low to high here: value 6 with numBits 3 codes bits 0, 1, 1 through nodes 1,
	  // 2 and 5.
	  int v = value;
	  int mPos = 1;
	  for (int i = 0; i < this.numBits; i++)
	  {
		  int mBit = (v & 1);
		  
		  rc.encodeBit(this.models, mPos, mBit);
		  
		  mPos = (mPos << 1) | mBit;
		  v >>= 1;
	  }
  }

  public final int getPrice(int symbol)
  {
    int price = 0;
    int m = 1;

    int bits = this.numBits;
    while(bits != 0)
    {
      --bits;
      int bit = symbol >>> bits & 1;
      price += RangeCoder.getBitPrice(this.models[m], bit);
      m = (m << 1) + bit;
    }

    return price;
  }

  /**
   * Does the same as encodeReverse but on an array the caller passes in, with the tree's root node
   * at offs + 1, so several trees can share one array.
   */
  public static void encodeReverseArray(short[] probs, int offs, RangeCoder rc, int numBits, int value) throws IOException
  {
	  int mPos = 1;
	  for (int i = 0; i < numBits; i++)
	  {
		  int mBit = (value & 1);
		  
		  rc.encodeBit(probs, offs + mPos, mBit);
		  
		  mPos = (mPos << 1) | mBit;
		  value >>= 1;
	  }
  }

}
