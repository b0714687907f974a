package it.claudio.chimera.correzionedensimetro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
