package stubs;

/**
 * Stands in for the Linux rootfs download's builder. placeholder: replaced by the Linux stand-in's
 * builder.
 */
public final class Rootfs {
    private Rootfs() {}

    public static byte[] tarGz() throws java.io.IOException { throw new java.io.FileNotFoundException("rootfs"); }
}
