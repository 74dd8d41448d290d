/*
 * Stand-in for the media library's error of a codec that is not configured
 * in its codec chain.
 */
package javax.media;

public class NotConfiguredInCodecChainError extends Error {
    public NotConfiguredInCodecChainError(String message) {
        super(message);
    }
}
