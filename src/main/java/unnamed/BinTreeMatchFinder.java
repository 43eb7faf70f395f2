/*
 * Finds LZ-style matches in the sliding window using hash heads and a binary search tree kept in a
 * cyclic buffer. findMatches hashes the next 2, 3 and 4 bytes, reads earlier positions from
 * hashTable, and walks binTree to record (length, distance-1) pairs with strictly growing lengths.
 * skip makes the same updates to the table and tree without recording. Both methods call slide,
 * which advances cyclePos and rebases all stored positions before they can overflow. reset clears
 * the hash heads.
 */
package unnamed;

import java.io.IOException;

public final class BinTreeMatchFinder extends SlidingWindow {
    public int hashSize = 0;
    public int cycleSize = 0;
    public int minLen = 0;
    /**
     * Maximum number of tree nodes visited per position.
     */
    public int depthLimit = 255;
    public boolean useHash3 = true;

    /**
     * Fewer available bytes than this means no hashing, since the hash reads cur through cur+3.
     */
    public int minAvail = 4;

    public int limit;
    /**
     * Holds two child links for each cyclic position, so it has cycleSize*2 entries.
     */
    public int[] binTree;
    /**
     * Layout: [0,1024) are 2-byte heads, [1024,1024+65536) are 3-byte heads, and the main heads
     * start at hashOffset.
     */
    public int[] hashTable;
    public int hashMask;
    public int hashOffset = 65536 + 1024;

    /**
     * Slot in binTree for the current position; it wraps at cycleSize.
     */
    int cyclePos;
    // CRC-32 lookup table used for hashing.
    private static final int[] crcTable = new int[256];

    /**
     * Values at or below subValue become 0, and 0 is never greater than matchMinPos, so such
     * entries read as empty.
     */
    private static void normalize(int[] values, int count, int subValue) {
        int index = 0;
        while (index < count) {
            int value = values[index];
            values[index] = value <= subValue ? 0 : value - subValue;
            index++;
        }
    }

    @Override
    public final void reset() throws IOException {
        super.reset();
        for (int i = 0; i < this.hashSize; i++) {
            this.hashTable[i] = 0;
        }
        this.cyclePos = 0;
        reduceOffsets(-1);
    }

    @Override
    public final void slide() throws IOException {
        this.cyclePos++;
        if (this.cyclePos >= this.cycleSize) {
            this.cyclePos = 0;
        }
        super.slide();
        // Rebase all stored positions once the position reaches (1 << 30) - 1.
        if (this.pos == 1073741823) {
            int subValue = this.pos - this.cycleSize;
            // Two links per slot, so cycleSize<<1 entries are rebased.
            normalize(this.binTree, this.cycleSize << 1, subValue);
            normalize(this.hashTable, this.hashSize, subValue);
            reduceOffsets(subValue);
        }
    }

    public BinTreeMatchFinder() {
    }

    public final int findMatches(int[] distances) throws IOException {
        int lenLimit;
        // Caps the match length at limit, or at the bytes left before streamPos near the end of
        // the stream.
        if (this.pos + this.limit <= this.streamPos) {
            lenLimit = this.limit;
        } else {
            lenLimit = this.streamPos - this.pos;
            if (lenLimit < this.minAvail) {
                slide();
                return 0;
            }
        }
        int matchMinPos;
        // Positions at or before this have left the cyclic tree and cannot be used.
        if (this.pos > this.cycleSize) {
            matchMinPos = this.pos - this.cycleSize;
        } else {
            matchMinPos = 0;
        }
        int cur = this.bufferOffset + this.pos;
        int hash2;
        int hash3;
        int hashValue;
        if (this.useHash3) {
            // Each hash extends the previous one: hash2 covers 2 bytes (10 bits), hash3 covers 3
            // bytes (16 bits), and hashValue covers 4 bytes masked by hashMask.
            int temp = crcTable[this.buffer[cur] & 255] ^ (this.buffer[cur + 1] & 255);
            hash2 = temp & 1023;
            temp ^= (this.buffer[cur + 2] & 255) << 8;
            hash3 = temp & 65535;
            hashValue = (temp ^ (crcTable[this.buffer[cur + 3] & 255] << 5)) & this.hashMask;
        } else {
            hashValue = (this.buffer[cur] & 255) ^ ((this.buffer[cur + 1] & 255) << 8);
            hash2 = 0;
            hash3 = 0;
        }
        int curMatch = this.hashTable[this.hashOffset + hashValue];
        int maxLen = 1;
        int offset = 0;
        if (this.useHash3) {
            int curMatch2 = this.hashTable[hash2];
            int curMatch3 = this.hashTable[hash3 + 1024];
            this.hashTable[hash2] = this.pos;
            this.hashTable[hash3 + 1024] = this.pos;
            // Only the first byte is compared here; the hash is relied on for the rest.
            if (curMatch2 > matchMinPos && this.buffer[this.bufferOffset + curMatch2] == this.buffer[cur]) {
                distances[offset++] = maxLen = 2;
                distances[offset++] = this.pos - curMatch2 - 1;
            }
            if (curMatch3 > matchMinPos && this.buffer[this.bufferOffset + curMatch3] == this.buffer[cur]) {
                if (curMatch3 == curMatch2) {
                    // Same position as the 2-byte match, so its pair is overwritten with the
                    // longer length.
                    offset -= 2;
                }
                distances[offset++] = maxLen = 3;
                distances[offset++] = this.pos - curMatch3 - 1;
                curMatch2 = curMatch3;
            }
            // When this candidate is also the main head, its pair is dropped and maxLen reset so
            // that the tree walk re-reports it with its full length.
            if (offset != 0 && curMatch2 == curMatch) {
                offset -= 2;
                maxLen = 1;
            }
        }
        this.hashTable[this.hashOffset + hashValue] = this.pos;
        // ptr1 collects smaller strings and ptr0 larger ones; the new position becomes the tree
        // root and old nodes are relinked under it.
        int ptr0 = (this.cyclePos << 1) + 1;
        int ptr1 = this.cyclePos << 1;
        int len0 = this.minLen;
        int len1 = this.minLen;
        if (this.minLen != 0 && curMatch > matchMinPos) {
            if (this.buffer[this.bufferOffset + curMatch + this.minLen] != this.buffer[cur + this.minLen]) {
                distances[offset++] = maxLen = this.minLen;
                distances[offset++] = this.pos - curMatch - 1;
            }
        }
        int count = this.depthLimit;
        while (true) {
            // Ends the walk when the candidate is too old or the depth budget is used, closing
            // both open links.
            if (curMatch <= matchMinPos || count-- == 0) {
                this.binTree[ptr1] = 0;
                this.binTree[ptr0] = 0;
                break;
            }
            int delta = this.pos - curMatch;
            // Maps a distance to a slot; for example cyclePos 5, delta 8 and cycleSize 16 give
            // slot 13, or index 26.
            int cyclicPos = (delta <= this.cyclePos ? this.cyclePos - delta : this.cyclePos - delta + this.cycleSize) << 1;
            int start = this.bufferOffset + curMatch;
            // Both subtrees share at least this many leading bytes with cur, so comparison can
            // start there.
            int len = Math.min(len0, len1);
            if (this.buffer[start + len] == this.buffer[cur + len]) {
                while (++len != lenLimit) {
                    if (this.buffer[start + len] != this.buffer[cur + len]) {
                        break;
                    }
                }
                if (maxLen < len) {
                    distances[offset++] = maxLen = len;
                    distances[offset++] = delta - 1;
                    // A match of full length cannot be told apart from cur, so the old node's
                    // children are moved to the new root and the walk stops.
                    if (len == lenLimit) {
                        this.binTree[ptr1] = this.binTree[cyclicPos];
                        this.binTree[ptr0] = this.binTree[cyclicPos + 1];
                        break;
                    }
                }
            }
            // The first differing byte, compared unsigned, decides which side the candidate goes
            // to.
            if ((this.buffer[start + len] & 255) < (this.buffer[cur + len] & 255)) {
                this.binTree[ptr1] = curMatch;
                ptr1 = cyclicPos + 1;
                curMatch = this.binTree[ptr1];
                len1 = len;
            } else {
                this.binTree[ptr0] = curMatch;
                ptr0 = cyclicPos;
                curMatch = this.binTree[ptr0];
                len0 = len;
            }
        }
        slide();
        return offset;
    }

    /**
     * Advances num positions, at least one, keeping hash heads and tree links in step with
     * findMatches without storing any matches.
     */
    public final void skip(int num) throws IOException {
        do {
            int lenLimit;
            if (this.pos + this.limit <= this.streamPos) {
                lenLimit = this.limit;
            } else {
                lenLimit = this.streamPos - this.pos;
                if (lenLimit < this.minAvail) {
                    slide();
                    // continue still decrements num, so a short tail consumes the count.
                    continue;
                }
            }
            int matchMinPos;
            if (this.pos > this.cycleSize) {
                matchMinPos = this.pos - this.cycleSize;
            } else {
                matchMinPos = 0;
            }
            int cur = this.bufferOffset + this.pos;
            int hashValue;
            if (this.useHash3) {
                int temp = crcTable[this.buffer[cur] & 255] ^ (this.buffer[cur + 1] & 255);
                this.hashTable[temp & 1023] = this.pos;
                temp ^= (this.buffer[cur + 2] & 255) << 8;
                this.hashTable[(temp & 65535) + 1024] = this.pos;
                hashValue = (temp ^ (crcTable[this.buffer[cur + 3] & 255] << 5)) & this.hashMask;
            } else {
                hashValue = (this.buffer[cur] & 255) ^ ((this.buffer[cur + 1] & 255) << 8);
            }
            int curMatch = this.hashTable[this.hashOffset + hashValue];
            this.hashTable[this.hashOffset + hashValue] = this.pos;
            int ptr0 = (this.cyclePos << 1) + 1;
            int ptr1 = this.cyclePos << 1;
            int len0 = this.minLen;
            int len1 = this.minLen;
            int count = this.depthLimit;
            while (true) {
                if (curMatch <= matchMinPos || count-- == 0) {
                    this.binTree[ptr1] = 0;
                    this.binTree[ptr0] = 0;
                    break;
                }
                int delta = this.pos - curMatch;
                int cyclicPos = (delta <= this.cyclePos ? this.cyclePos - delta : this.cyclePos - delta + this.cycleSize) << 1;
                int start = this.bufferOffset + curMatch;
                int len = Math.min(len0, len1);
                if (this.buffer[start + len] == this.buffer[cur + len]) {
                    while (++len != lenLimit) {
                        if (this.buffer[start + len] != this.buffer[cur + len]) {
                            break;
                        }
                    }
                    if (len == lenLimit) {
                        this.binTree[ptr1] = this.binTree[cyclicPos];
                        this.binTree[ptr0] = this.binTree[cyclicPos + 1];
                        break;
                    }
                }
                if ((this.buffer[start + len] & 255) < (this.buffer[cur + len] & 255)) {
                    this.binTree[ptr1] = curMatch;
                    ptr1 = cyclicPos + 1;
                    curMatch = this.binTree[ptr1];
                    len1 = len;
                } else {
                    this.binTree[ptr0] = curMatch;
                    curMatch = this.binTree[cyclicPos];
                    ptr0 = cyclicPos;
                    len0 = len;
                }
            }
            slide();
        } while (--num != 0);
    }

    private static void initCrcTable() {
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    // The reflected CRC-32 step: shift right and XOR the polynomial when the low
                    // bit is set.
                    value = (value >>> 1) ^ -306674912;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[i] = value;
        }
    }

    static {
        initCrcTable();
    }
}
