package com.prineren.familystore;

/**
 * Package-private and final, so only this package reads it.
 */
final class LibraryAccess {
    // Access token for the library service.
    static final String TOKEN = "YOUR_LIBRARY_TOKEN";
}
