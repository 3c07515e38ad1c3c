// Stand-in for Pherialize (not served here): PHP serialize() of a string, the one type the app passes (s:<length>:"<text>";).
package de.ailis.pherialize;

public final class Pherialize {

    private Pherialize() {
    }

    /** The length is counted in characters: the caller passes text whose characters are single ISO-8859-1 bytes. */
    public static String serialize(Object object) {
        if (!(object instanceof String)) {
            throw new IllegalArgumentException("Only strings are serialized: " + object);
        }
        String text = (String) object;
        return "s:" + text.length() + ":\"" + text + "\";";
    }
}
