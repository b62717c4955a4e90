/*
 * Holds the version name and numeric version code as compile-time constants.
 */
package app.hasi.assistant;

final class BuildInfo {
    private BuildInfo() {}
    static final String VERSION = "2.3.29";
    static final int VERSION_CODE = 225;
}
