// Stand-in for Cloud Firestore's read source.
package com.google.firebase.firestore;

public enum Source { DEFAULT, SERVER, CACHE }

