package app.hasi.assistant;

final class Flavor {
    /**
     * Holds only constants; the private constructor blocks any instance.
     */
    private Flavor() {}
    // Marca o build da Google Play.
    static final boolean PLAY = false;
}
