/*
 * Every call returns a new handle; the default handle allocates a heap ByteBuffer on its first
 * reserve.
 */
package unnamed;

/** Hands out read buffers; current is a heap factory unless a NativeBufferTask runs. */
public abstract class BufferFactory {
  public static BufferFactory current = new BufferFactory() {
    @Override public BufferHandle createBuffer() {
      return new ByteBufferHandle() {
        @Override public void reserve(int size) {
          // Allocates only when the needed size grows, so repeated reserves of one size allocate
          // once.
          if (buffer == null || buffer.capacity() < size) buffer = java.nio.ByteBuffer.allocate(size);
        }
      };
    }
  };

  public abstract BufferHandle createBuffer();
}
