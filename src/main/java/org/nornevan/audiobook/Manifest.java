/*
 * Holds the custom permission name string declared by the app.
 */
package org.nornevan.audiobook;

/** Permission names declared by the app. */
public final class Manifest {
    public static final class permission {
        public static final String CONTROL = "org.nornevan.audiobook.CONTROL";
    }
}
