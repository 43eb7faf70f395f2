/*
 * A final, concrete subclass of EncoderBase that declares no members.
 */
package unnamed;

public final class DefaultLzmaEncoder extends EncoderBase {
}
